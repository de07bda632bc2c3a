package com.fenvalix.ddc;

import com.fenvalix.ddc.context.AppContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps static fields from one test to the next: each test starts the app's process-wide state anew.
 */
public final class TestApp {

    private TestApp() {
    }

    /** A fresh AppContext (as in a new process), initialised as the app's first component does. */
    public static AppContext fresh() {
        ReflectionHelpers.setStaticField(AppContext.class, "ourInstance", ReflectionHelpers.callConstructor(AppContext.class));
        ReflectionHelpers.setStaticField(AppContext.class, "initTs", -1L);
        ReflectionHelpers.setStaticField(com.fenvalix.ddc.service.ChallengeService.class, "running", new java.util.concurrent.atomic.AtomicBoolean());
        ReflectionHelpers.setStaticField(com.fenvalix.common.error.ErrorReporter.class, "instance", null);
        AppContext.initAll(RuntimeEnvironment.getApplication());
        return AppContext.getInstance();
    }
}
