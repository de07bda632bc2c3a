/*
 * Reads and writes the pass-through Bundle that a plug-in event intent carries and tags it with a
 * random message ID. addPassThroughMessageID creates the Bundle when retrievePassThroughData finds
 * none, and both methods use the same extra key.
 */
package com.fenvalix.ddc.integration.taskerplugin;

import android.content.Intent;
import android.os.Bundle;

import java.util.Random;

/**
 * Tasker's additions to the plug-in protocol.
 */
public final class TaskerPlugin {

    /**
     * Event plug-ins: data handed from the REQUEST_QUERY broadcast through Tasker to the
     * QUERY_CONDITION broadcast that follows it.
     */
    public static final class Event {

        private static final String EXTRA_PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
        private static final String PASS_THROUGH_MESSAGE_ID = "net.dinglisch.android.tasker.MESSAGE_ID";

        /**
         * One generator is shared by all calls, so the IDs are drawn from a single sequence.
         */
        private static final Random RANDOM = new Random();

        /**
         * Puts a new random message ID into the intent's pass-through data, adding the
         * pass-through Bundle if the intent has none.
         *
         * @return the message ID
         */
        public static int addPassThroughMessageID(final Intent intent) {
            Bundle data = retrievePassThroughData(intent);
            if (data == null) {
                data = new Bundle();
                intent.putExtra(EXTRA_PASS_THROUGH_DATA, data);
            }
            // nextInt(Integer.MAX_VALUE) gives a value from 0 to Integer.MAX_VALUE - 1, so the ID
            // is never negative.
            final int id = RANDOM.nextInt(Integer.MAX_VALUE);
            // This overwrites any ID that an earlier call left in the same Bundle.
            data.putInt(PASS_THROUGH_MESSAGE_ID, id);
            return id;
        }

        /**
         * @return the intent's pass-through Bundle itself (changes to it change the intent), or
         * null if it has none
         */
        public static Bundle retrievePassThroughData(final Intent intent) {
            return intent.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
        }

        private Event() {
        }
    }

    private TaskerPlugin() {
    }
}
