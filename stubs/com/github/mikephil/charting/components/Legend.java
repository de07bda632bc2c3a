/*
 * Stand-in for MPAndroidChart's Legend (MPAndroidChart is served only by JitPack, not by Maven
 * Central). The app switches it off and sets its text colour; it keeps those settings and is never
 * drawn.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
