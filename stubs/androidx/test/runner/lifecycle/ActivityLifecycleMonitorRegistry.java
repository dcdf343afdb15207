// Stand-in for androidx.test:monitor, which Robolectric calls and no registry here serves: only the members it calls.
package androidx.test.runner.lifecycle;

public final class ActivityLifecycleMonitorRegistry {
    private static ActivityLifecycleMonitor instance;

    public static void registerInstance(ActivityLifecycleMonitor monitor) {
        instance = monitor;
    }

    /**
     * Gives null when none is registered; the real registry throws IllegalStateException.
     */
    public static ActivityLifecycleMonitor getInstance() {
        return instance;
    }
}
