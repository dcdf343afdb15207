/*
 * Callback contract for reporting an operation's start, progress, outcome and cancellation.
 */
package lanvirel.yu.task;

public interface Feedback {
	void start(CharSequence operation);
	void update(Object progress);
	void success(CharSequence result);
	void failed(CharSequence result);
    void cancel(CharSequence cancel);
    void setIndeterminate(boolean indeterminate);
    boolean isAvailable();
}
