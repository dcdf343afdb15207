// Stand-in for androidx.test:monitor, which Robolectric calls and no registry here serves: only the members it calls.
package androidx.test.runner.intent;

import android.app.Instrumentation;
import android.content.Intent;

public interface IntentStubber {
    Instrumentation.ActivityResult getActivityResultForIntent(Intent intent);
}
