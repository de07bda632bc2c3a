/*
 * Maps each command this app can take to a broadcast action string and a label built from string
 * resources. The labels, the positions and the action strings all follow the declaration order of
 * values(), so a label list, a selected index and a stored action string can be converted into one
 * another. execute turns a constant back into a broadcast that goes only to this app's own
 * package.
 */
package com.fenvalix.ddc.integration.taskerplugin;

import android.content.Context;
import android.content.Intent;

import com.fenvalix.ddc.R;

public enum DdcAction {

    /**
     * The label is the start string, a colon and a space, then the challenge title, for example
     * start plus title E gives "<start>: <title E>".
     */
    START_DETOX_EASY("com.fenvalix.ddc.START_DETOX_EASY") {
        public String getLabel(Context ctx) {
            return ctx.getString(R.string.start) + ": " + ctx.getString(R.string.challenge_title_E);
        }
    } ,
    START_DETOX_MEDIUM("com.fenvalix.ddc.START_DETOX_MEDIUM") {
        public String getLabel(Context ctx) {
            return ctx.getString(R.string.start) + ": " + ctx.getString(R.string.challenge_title_M);
        }
    } ,
    START_DETOX_HARD("com.fenvalix.ddc.START_DETOX_HARD") {
        public String getLabel(Context ctx) {
            return ctx.getString(R.string.start) + ": " + ctx.getString(R.string.challenge_title_H);
        }
    } ,
    /**
     * Unlike the start commands, the label is only the stop string, and the action string drops
     * the second DETOX of the constant name.
     */
    STOP_DETOX_DETOX("com.fenvalix.ddc.STOP_DETOX") {
        public String getLabel(Context ctx) {
            return ctx.getString(R.string.stop);
        }
    };

    private final String action;

    private DdcAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void execute(Context ctx) {
        Intent intent = new Intent(getAction());
        // setPackage limits delivery to receivers in ctx's package, so the broadcast does not go
        // to other apps.
        intent.setPackage(ctx.getPackageName());

        ctx.sendBroadcast(intent);
    }

    public abstract String getLabel(Context ctx);


    /**
     * Labels are rebuilt from ctx's current resources, so a label saved under another language
     * finds nothing and returns null. A null label also returns null. If two labels were equal,
     * the first declared constant would be returned.
     */
    public static DdcAction findByLabel(Context ctx, String label) {
        for (DdcAction ddcAction : DdcAction.values()) {
            if (ddcAction.getLabel(ctx).equals(label)) {
                return ddcAction;
            }
        }

        return null;
    }

    public static String[] getLabels(Context ctx) {
        DdcAction[] values = DdcAction.values();
        int length = values.length;
        String[] labels = new String[length];

        for (int i = 0; i < length; i++) {
            labels[i] = values[i].getLabel(ctx);
        }

        return labels;
    }

    /**
     * Gives the same value as ordinal(), which is the index of this constant's label in getLabels.
     */
    public int getPosition() {
        DdcAction[] values = DdcAction.values();

        for (int i = 0; i < values.length; i++) {
            if (values[i] == this) {
                return i;
            }
        }

        throw new IllegalArgumentException(this + " not found");
    }


	/**
	 * The match is exact and case-sensitive, and a null or unknown action returns null.
	 */
	public static DdcAction findByAction(String action) {
		 for (DdcAction ddcAction : DdcAction.values()) {
	            if (ddcAction.getAction().equals(action)) {
	                return ddcAction;
	            }
	        }
		return null;
	}
}
