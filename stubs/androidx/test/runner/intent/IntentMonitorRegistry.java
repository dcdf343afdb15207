// Stand-in for androidx.test:monitor, which Robolectric calls and no registry here serves: only the members it calls.
package androidx.test.runner.intent;

public final class IntentMonitorRegistry {
    private static IntentMonitor instance;

    public static void registerInstance(IntentMonitor monitor) {
        instance = monitor;
    }
}
