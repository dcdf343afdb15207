// Stand-in for androidx.test:monitor, which Robolectric calls and no registry here serves: only the members it calls.
package androidx.test.internal.runner.intent;

import android.content.Intent;
import androidx.test.runner.intent.IntentMonitor;

public final class IntentMonitorImpl implements IntentMonitor {
    /**
     * Empty in this stub; the real monitor passes each intent to its registered callbacks.
     */
    public void signalIntent(Intent intent) {
    }
}
