/*
 * Stand-in for MPAndroidChart's Description (MPAndroidChart is served only by JitPack, not by Maven
 * Central). The app only switches it off, so it holds no text and is never drawn.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
