/*
 * Reports whether each of four protections is granted and opens the system screen that grants it.
 * Accessibility, usage access, device admin and notification-listener access are checked
 * separately, and isNoEscapeFullyConfigured needs all four. The show methods start settings
 * screens for a result on the wrapped activity with a caller-chosen request code, so that
 * activity's onActivityResult receives the outcome.
 */
package com.fenvalix.ddc.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.receiver.DetoxDeviceAdminReceiver;
import com.fenvalix.ddc.service.ChallengeService;
import com.fenvalix.ddc.service.DdcAccessibilityService;
import com.fenvalix.ddc.service.DdcNotificationListener;

import java.io.Serializable;

/**
 * Checks and requests the permissions No Escape relies on.
 */
public class NoEscapeManager implements Serializable {

    /**
     * Serves as the Context for every check and as the activity that starts each settings screen.
     */
    private Activity activity;

    public NoEscapeManager(Activity activity) {
        this.activity = activity;
    }

    public boolean isNoEscapeFullyConfigured() {
        return isAccessibilityEnabled() && isAppStatEnabled() && isDeviceAdminEnabled() && isNotificationListenerEnabled();
    }

    public boolean isAccessibilityEnabled() {
        // Before Android O this check always passes, so full configuration there depends only on
        // the other three.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        } else {
            return DdcAccessibilityService.isAccessibilityEnabled(activity);
        }
    }

    public boolean isAppStatEnabled() {
        return ChallengeService.isAppStatGranted(activity);
    }

    public boolean isDeviceAdminEnabled() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity.getSystemService(activity.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(activity, DetoxDeviceAdminReceiver.class);
        // A missing DevicePolicyManager counts as not enabled rather than failing.
        return devicePolicyManager != null && devicePolicyManager.isAdminActive(deviceAdmin);
    }

    public boolean isNotificationListenerEnabled() {
        return DdcNotificationListener.hasAccessGranted(activity);

    }

    public void showNotificationListenerDialog(int requestCode) {
        Logger.logInfo("DDC: showNotificationListenerDialog() ");
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(intent, requestCode);
    }

    public void showDeviceAdminDialog(int requestCode) {
        Logger.logInfo("DDC: showDeviceAdminDialog()");
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity.getSystemService(activity.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(activity, DetoxDeviceAdminReceiver.class);
        // Does nothing when the admin is already active or the policy service is missing, so no
        // result arrives for requestCode in those cases.
        if (devicePolicyManager != null && !devicePolicyManager.isAdminActive(deviceAdmin)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
            // The system shows this explanation on its device-admin activation screen.
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.no_escape_justification));
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void showAppStatDialog(int requestCode) {
        Logger.logInfo("DDC: showAppStatDialog()");
        // Only this launcher catches failures, such as no activity handling the usage-access
        // action, and logs them; the others let exceptions reach the caller.
        try {
            Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Logger.logSevere(e);
        }
    }

    public void showAccessibilityDialog(int requestCode) {
        Logger.logInfo("DDC: showAccessibilityDialog()");
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(intent, requestCode);
    }

}
