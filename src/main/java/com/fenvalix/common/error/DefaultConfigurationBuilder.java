/*
 * Holds the ErrorReporter settings: app name, report recipients and an optional provider of extra
 * report data. The nested Builder collects them and build() copies them into an instance whose
 * fields never change afterwards. ErrorReporter reads them each time it builds or sends a report.
 */
package com.fenvalix.common.error;

import android.content.Context;
import android.os.Handler;

/**
 * The configuration of the ErrorReporter, made by its Builder.
 */
public class DefaultConfigurationBuilder {

    private final String appName;
    private final String[] recipients;
    private final IAdditionalDataProvider additionalDataProvider;

    /**
     * Only Builder.build reaches this constructor. The recipients array is stored by reference, so
     * later changes to the caller's array show in every report sent.
     */
    private DefaultConfigurationBuilder(Builder builder) {
        this.appName = builder.appName;
        this.recipients = builder.recipients;
        this.additionalDataProvider = builder.additionalDataProvider;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * The e-mail addresses reports are sent to.
     */
    public String[] getRecipients() {
        return recipients;
    }

    /**
     * Null when none was given.
     */
    public IAdditionalDataProvider getAdditionalDataProvider() {
        return additionalDataProvider;
    }

    public static class Builder {
        private final String appName;
        private final String[] recipients;
        /**
         * This is the only Builder field not set in the constructor, so it stays null unless
         * withAdditionalDataProvider is called before build.
         */
        private IAdditionalDataProvider additionalDataProvider;

        /**
         * Context and handler are not kept: ErrorReporter.initialize gets the context, and the
         * handler's thread would only matter to lockup detection, which this reporter has not.
         */
        public Builder(Context context, Handler handler, String appName, String[] recipients) {
            this.appName = appName;
            this.recipients = recipients;
        }

        /**
         * The app turns lockup detection off, and this reporter has none.
         */
        public Builder withLockupDatection(boolean lockupDetection) {
            return this;
        }

        public Builder withAdditionalDataProvider(IAdditionalDataProvider additionalDataProvider) {
            this.additionalDataProvider = additionalDataProvider;
            return this;
        }

        /**
         * Each call makes a new instance from the Builder's current values. A Builder can be
         * changed and built again without affecting configurations already built.
         */
        public DefaultConfigurationBuilder build() {
            return new DefaultConfigurationBuilder(this);
        }
    }
}
