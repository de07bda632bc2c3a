/*
 * Lets the app add key/value pairs to reports; ErrorReporter.buildReport reads getAdditionalData
 * and prints each pair as "key: value".
 */
package com.fenvalix.common.error;

import com.fenvalix.common.logging.Logger;

import java.util.Map;
import java.util.Set;

/**
 * Supplies what the app adds to a report: key/value data. The app has no further log sources.
 */
public interface IAdditionalDataProvider {

    Map<String, String> getAdditionalData();

    Set<Logger.LogConfig> getAdditionalLogs();
}
