/*
 * Contract for a job that can be started and given a listener for its progress.
 */
package bizo.old.face;

public interface ITask {
	void start();
	void setListener(ITaskProgressListener listener);
}
