package bizo.old.face;

/**
 * Outcome of an ITask: whether it completed and succeeded, a message, and the produced object.
 */
public class TaskResult {
	private boolean completed;
	private boolean successful;
	private String message;
	private Object result;

	public TaskResult(boolean completed, boolean successful, String message) {
		this.completed = completed;
		this.successful = successful;
		this.message = message;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
