package bizo.old.face;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Runs one task at a time behind a progress dialog that shows the task's progress text. On
 * completion the dialog is dismissed and the result goes to the listener.
 */
public class TaskManager {
	private Activity activity;
	private ITaskProgressListener listener;
	private ProgressDialog dialog;
	private boolean working;

	public TaskManager(Activity activity, ITaskProgressListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void startTask(ITask task) {
		working = true;
		dialog = new ProgressDialog(activity);
		dialog.setCancelable(false);
		task.setListener(new ITaskProgressListener() {
			@Override
			public void onProgress(String message) {
				dialog.setMessage(message);
				listener.onProgress(message);
			}

			@Override
			public void onComplete(TaskResult result) {
				working = false;
				dismissDialog();
				listener.onComplete(result);
			}
		});
		dialog.show();
		task.start();
	}

	public boolean isWorking() {
		return working;
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
