/*
 * Callbacks a task uses to report progress messages and its final result.
 */
package bizo.old.face;

public interface ITaskProgressListener {
	void onProgress(String message);
	
	void onComplete(TaskResult code);
}
