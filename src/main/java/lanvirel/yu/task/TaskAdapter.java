package lanvirel.yu.task;

/**
 * A TaskListener with empty callbacks; subclasses give getName and override what they need.
 */
public abstract class TaskAdapter implements TaskListener {

	/**
	 * Only the name must be given. The callbacks below may stay empty.
	 */
	public abstract String getName();

	public void onPreExecute(GenericTask task) {
	}

	public void onPostExecute(GenericTask task, TaskResult result) {
	}

	public void onProgressUpdate(GenericTask task, Object param) {
	}

	public void onCancelled(GenericTask task) {
	}
}
