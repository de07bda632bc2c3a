/*
 * Lists the two outcomes this app reports, success and failure, each with a broadcast action
 * string and a label from a string resource. It offers the same lookups as the action enum: label
 * to constant, action string to constant, and the list of labels. getPosition indexes into that
 * list in declaration order.
 */
package com.fenvalix.ddc.integration.taskerplugin;

import android.content.Context;

import com.fenvalix.ddc.R;

public enum DdcEvent {

    DETOX_SUCCESS("com.fenvalix.ddc.DETOX_SUCCESS") {
        public String getLabel(Context ctx) {
            return ctx.getString(R.string.success);
        }
    },

    DETOX_FAILED("com.fenvalix.ddc.DETOX_FAILED") {
        public String getLabel(Context ctx) {
            return ctx.getString(R.string.fail);
        }
    };

    private final String action;

    private DdcEvent(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    /**
     * Compares with labels built from ctx's current resources, so a label saved under another
     * language or a null label returns null.
     */
    public static DdcEvent findByLabel(Context ctx, String labelOfEvent) {
        for (DdcEvent ddcEvent : DdcEvent.values()) {
            if (ddcEvent.getLabel(ctx).equals(labelOfEvent)) {
                return ddcEvent;
            }
        }

        return null;
    }
    
    
    /**
     * Returns null when no action string is equal, including when action is null.
     */
    public static DdcEvent findByAction(String action) {
		 for (DdcEvent ddcEvent : DdcEvent.values()) {
	            if (ddcEvent.getAction().equals(action)) {
	                return ddcEvent;
	            }
	        }
		return null;
	}

    public abstract String getLabel(Context ctx);

    public static String[] getLabels(Context ctx) {
        DdcEvent[] values = DdcEvent.values();
        int length = values.length;
        String[] labels = new String[length];

        for (int i = 0; i < length; i++) {
            labels[i] = values[i].getLabel(ctx);
        }

        return labels;
    }

    /**
     * Equal to ordinal(), which is the index of this event's label in getLabels.
     */
    public int getPosition() {
        DdcEvent[] values = DdcEvent.values();

        for (int i = 0; i < values.length; i++) {
            if (values[i] == this) {
                return i;
            }
        }

        throw new IllegalArgumentException(this + " not found");
    }

    /**
     * Returns the constant name, for example DETOX_FAILED, not the label.
     */
    public String toString() {
        return super.toString();
    }
}
