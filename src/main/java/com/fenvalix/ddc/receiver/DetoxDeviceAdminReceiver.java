package com.fenvalix.ddc.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component of No Escape: while it is active the app cannot be uninstalled.
 * NoEscapeManager and SettingsActivity turn it on and off through DevicePolicyManager.
 */
public class DetoxDeviceAdminReceiver extends DeviceAdminReceiver {
}
