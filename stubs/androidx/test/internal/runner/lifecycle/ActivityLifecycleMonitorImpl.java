// Stand-in for androidx.test:monitor, which Robolectric calls and no registry here serves: only the members it calls.
package androidx.test.internal.runner.lifecycle;

import android.app.Activity;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.Stage;

public final class ActivityLifecycleMonitorImpl implements ActivityLifecycleMonitor {
    /**
     * Empty in this stub; the real monitor records the stage and notifies its registered
     * callbacks.
     */
    public void signalLifecycleChange(Stage stage, Activity activity) {
    }
}
