package ua.in.citybus.tutorial;

/**
 * Where a showcase queue keeps how many of its slides were shown.
 */
public interface ProgressStore {

	/**
	 * Stored once the queue is done; a count of shown slides is never negative.
	 */
	int FINISHED = -1;

	int getProgress();

	void setProgress(int progress);

	void markFinished();
}
