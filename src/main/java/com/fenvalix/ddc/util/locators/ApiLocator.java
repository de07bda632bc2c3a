/*
 * Looks up the device's country by asking the public ip-api.com service for a JSON description of
 * the caller's IP address and reading its countryCode field. The public method catches every
 * exception, so network, parse or missing-field failures all yield null.
 */
package com.fenvalix.ddc.util.locators;

import android.content.Context;

import com.fenvalix.common.util.InputStreamUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ApiLocator implements ILocator {

    @Override
    public String getCountry(Context context) {
        try {
            return getCountry();
        } catch (Exception e) {
            return null;
        }
    }

    private String getCountry() throws Exception {
       URL url = new URL("http://ip-api.com/json");
       HttpURLConnection connection = null;
       try {
            connection = (HttpURLConnection) url.openConnection();
            InputStream is = connection.getInputStream();
            String text = InputStreamUtil.read(is);
            return new JSONObject(text).getString("countryCode");
        } finally {
            // Disconnects in the finally block even when reading or parsing throws, so the
            // connection is released on every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
