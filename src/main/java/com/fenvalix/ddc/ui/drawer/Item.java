/*
 * Drawer list entry that reports whether it is a section.
 */
package com.fenvalix.ddc.ui.drawer;

public interface Item {
	public boolean isSection();
}
