/*
 * Checks an intent's extras or a Bundle by reading every value, and empties them on the first
 * failure. The Intent overload checks a copy of the extras and then drops the intent's own extras.
 * Both overloads return true only when something was removed.
 */
package com.fenvalix.ddc.integration.taskerplugin.bundle;

import android.content.Intent;
import android.os.Bundle;

import com.fenvalix.common.logging.Logger;

/**
 * Guards against extras another app put in that cannot be read here, such as a private
 * Serializable or Parcelable whose class this app lacks: reading one would throw later, at an
 * arbitrary read.
 */
public final class BundleScrubber {

    /**
     * Removes all extras of the intent if any of them cannot be read.
     *
     * @return true if the extras were removed
     */
    public static boolean scrub(final Intent intent) {
        if (null == intent) {
            return false;
        }
        // getExtras() is a copy, so the intent's own extras are replaced separately.
        if (scrub(intent.getExtras())) {
            intent.replaceExtras((Bundle) null);
            return true;
        }
        return false;
    }

    /**
     * Clears the bundle if any of its values cannot be read.
     *
     * @return true if the bundle was cleared
     */
    @SuppressWarnings("deprecation")
    public static boolean scrub(final Bundle bundle) {
        if (null == bundle) {
            return false;
        }
        try {
            // Reading every value makes the bundle unparcel it; BadParcelableException is a
            // RuntimeException.
            for (final String key : bundle.keySet().toArray(new String[0])) {
                bundle.get(key);
            }
        } catch (final RuntimeException e) {
            Logger.logSevere("Tasker: unreadable extras dropped", e);
            // The bundle is cleared rather than left as it is, so later reads see an empty bundle
            // instead of throwing.
            bundle.clear();
            return true;
        }
        return false;
    }

    private BundleScrubber() {
    }
}
