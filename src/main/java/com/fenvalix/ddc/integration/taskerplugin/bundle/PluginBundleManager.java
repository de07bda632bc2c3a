package com.fenvalix.ddc.integration.taskerplugin.bundle;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.fenvalix.ddc.integration.taskerplugin.Constants;

/**
 * Builds and checks the settings bundle that the plug-in host stores and hands back when the
 * setting fires.
 */
public final class PluginBundleManager {

    public static final String BUNDLE_EXTRA_INT_VERSION_CODE =
            "com.fenvalix.ddc.taskerplugin.extra.INT_VERSION_CODE"; //$NON-NLS-1$
    
    /**
     * The action string of the chosen DdcAction or DdcEvent.
     */
    public static final String BUNDLE_EXTRA_EVENT =
            "com.fenvalix.ddc.taskerplugin.extra.EVENT"; //$NON-NLS-1$

    /**
     * Method to verify the content of the bundle are correct.
     * 
     * <p>This method will not mutate {@code bundle}.</p>
     * 
     * @param bundle bundle to verify. May be null, which will always return false.
     * @return true if the Bundle is valid, false if the bundle is invalid.
     */
    @SuppressWarnings("nls")
    public static boolean isBundleValid(final Bundle bundle) {
        // A null bundle is rejected before any logging.
        if (null == bundle) {
            return false;
        }

        /*
         * Make sure the required extras exist and no others.
         */
        {
            // Only presence is checked here; an unknown value passes and is resolved later by
            // findByAction.
            if (!bundle.containsKey(BUNDLE_EXTRA_EVENT)) {
                Log.e("DDC",
                        String.format("bundle must contain extra %s", BUNDLE_EXTRA_EVENT));
                return false;
            }

            if (!bundle.containsKey(BUNDLE_EXTRA_INT_VERSION_CODE)) {
                Log.e("DDC",
                        String.format("bundle must contain extra %s",
                                BUNDLE_EXTRA_INT_VERSION_CODE));
                return false;
            }

            // Exactly two keys are allowed, so any new extra must also raise this count, or every
            // bundle is rejected.
            if (2 != bundle.keySet().size()) {
                Log.e("DDC", String.format(
                        "bundle must contain 2 keys, but currently contains %d keys: %s",
                        bundle.keySet().size(), bundle.keySet()));
                return false;
            }
        }

        /*
         * Check each key.
         */
        {
        	// check extra version
            if (bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 0) != bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE,
                    1)) {
                // The two reads use different defaults; they disagree only when each fell back to
                // its default, meaning the value is not an int.
                Log.e("DDC",
                        String.format(
                                "bundle extra %s appears to be the wrong type.  It must be an int", //$NON-NLS-1$
                                BUNDLE_EXTRA_INT_VERSION_CODE));
                return false;
            }
        }
        return true;
    }

    /**
     * @param context Application context.
     * @param action The action string of the DdcAction or DdcEvent to store in the bundle.
     * @return A plug-in bundle.
     */
    public static Bundle generateBundle(final Context context, final String action) {

        final Bundle result = new Bundle();
        // generateBundle writes exactly the two keys isBundleValid requires.
        result.putInt(BUNDLE_EXTRA_INT_VERSION_CODE,
                Constants.getVersionCode(context));
        result.putString(BUNDLE_EXTRA_EVENT, action);
        return result;
    }

    /**
     * Private constructor prevents instantiation
     * 
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private PluginBundleManager() {
        throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
    }

}
