/*
 * Declares a single no-argument callback, onRename, for implementers to handle.
 */
package com.fenvalix.ddc.activity;

public interface RenameHandler {

	void onRename();
}
