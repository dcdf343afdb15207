// Stand-in for androidx.test:monitor, which Robolectric calls and no registry here serves: only the members it calls.
package androidx.test.platform.app;

import android.app.Instrumentation;
import android.os.Bundle;

public final class InstrumentationRegistry {
    private static Instrumentation instrumentation;

    public static void registerInstance(Instrumentation instrumentation, Bundle arguments) {
        InstrumentationRegistry.instrumentation = instrumentation;
    }

    /**
     * Gives null before registration in this stub; the real registry throws IllegalStateException.
     */
    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }
}
