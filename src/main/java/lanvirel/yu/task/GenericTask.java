/*
 * Adapts AsyncTask to a TaskListener. The background step is delegated to _doInBackground. Each
 * main-thread callback that AsyncTask makes is passed on with the task itself as the first
 * argument.
 */
package lanvirel.yu.task;

import android.os.AsyncTask;

/**
 * Runs the subclass's _doInBackground and hands each step of its life cycle to the listener.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {

	/**
	 * Stays null until setListener is called, and every callback is skipped while it is null. Set
	 * it before execute, or onPreExecute is missed.
	 */
	private TaskListener listener;

	protected abstract TaskResult _doInBackground(TaskParams... params);

	public void setListener(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected TaskResult doInBackground(TaskParams... params) {
		return _doInBackground(params);
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) listener.onPreExecute(this);
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		if (listener != null) listener.onPostExecute(this, result);
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// Only the first published value is passed on; publishProgress() with no values passes
		// null.
		if (listener != null) listener.onProgressUpdate(this, values.length > 0 ? values[0] : null);
	}

	@Override
	protected void onCancelled() {
		if (listener != null) listener.onCancelled(this);
	}
}
