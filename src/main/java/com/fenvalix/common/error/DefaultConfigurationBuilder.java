package com.fenvalix.common.error;

import android.content.Context;
import android.os.Handler;

/**
 * The configuration of the ErrorReporter, made by its Builder.
 */
public class DefaultConfigurationBuilder {

    private final Context context;
    private final Handler handler;
    private final String appName;
    private final String[] recipients;
    private final boolean lockupDetection;
    private final IAdditionalDataProvider additionalDataProvider;

    private DefaultConfigurationBuilder(Builder builder) {
        this.context = builder.context;
        this.handler = builder.handler;
        this.appName = builder.appName;
        this.recipients = builder.recipients;
        this.lockupDetection = builder.lockupDetection;
        this.additionalDataProvider = builder.additionalDataProvider;
    }

    public Context getContext() {
        return context;
    }

    /**
     * A handler on the thread that lockup detection watches.
     */
    public Handler getHandler() {
        return handler;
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

    public boolean isLockupDetection() {
        return lockupDetection;
    }

    /**
     * Null when none was given.
     */
    public IAdditionalDataProvider getAdditionalDataProvider() {
        return additionalDataProvider;
    }

    public static class Builder {
        private final Context context;
        private final Handler handler;
        private final String appName;
        private final String[] recipients;
        private boolean lockupDetection = true;
        private IAdditionalDataProvider additionalDataProvider;

        public Builder(Context context, Handler handler, String appName, String[] recipients) {
            this.context = context;
            this.handler = handler;
            this.appName = appName;
            this.recipients = recipients;
        }

        /**
         * On by default: a report is kept when the handler's thread stops answering.
         */
        public Builder withLockupDatection(boolean lockupDetection) {
            this.lockupDetection = lockupDetection;
            return this;
        }

        public Builder withAdditionalDataProvider(IAdditionalDataProvider additionalDataProvider) {
            this.additionalDataProvider = additionalDataProvider;
            return this;
        }

        public DefaultConfigurationBuilder build() {
            return new DefaultConfigurationBuilder(this);
        }
    }
}
