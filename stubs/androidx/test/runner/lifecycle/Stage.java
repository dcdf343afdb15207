// Stand-in for androidx.test:monitor, which Robolectric calls and no registry here serves: only the members it calls.
package androidx.test.runner.lifecycle;

public enum Stage {
    PRE_ON_CREATE, CREATED, STARTED, RESUMED, PAUSED, STOPPED, RESTARTED, DESTROYED
}
