/*
 * Common contract for looking up a country code from an Android Context.
 */
package com.fenvalix.ddc.util.locators;

import android.content.Context;

public interface ILocator {
    String getCountry(Context context);
}
