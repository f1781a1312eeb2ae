package ua.in.citybus.tutorial;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Shows showcases one at a time in enqueue order. The next one appears only after the current one
 * detaches with its flag set.
 */
public class ShowcaseQueue implements DetachListener {

	/**
	 * Where to check/save showcase status.
	 */
	ProgressStore statusStore;

	/**
	 * Whether to restore progress.
	 */
	private boolean restoring = false;

	/**
	 * Used to build showcase views.
	 */
	Activity activity;

	/**
	 * Navigation queue.
	 */
	Queue<TutorialShowcase> pending;

	/**
	 * Slide counter.
	 */
	private int shownCount = 0;

	/**
	 * Optional callbacks.
	 */
	private ShowingListener showListener = null;
	private DismissListener dismissListener = null;

	/**
	 * Constructor.
	 *
	 * @param activity the context to show slides
	 */
	public ShowcaseQueue(Activity activity) {
		this.activity = activity;
		this.pending = new LinkedList<>();
	}

	/**
	 * Builds and shows the next slide in the tutorial.
	 */
	private void showNext() {
		// Show next slide, if any
		if (pending.size() > 0 && !activity.isFinishing()) {
			TutorialShowcase showcase = pending.remove();
			// The listener is registered before show, so the detach of this slide comes back here.
			showcase.setDetachedListener(this);
			showcase.show(activity);
			if (showListener != null) {
				showListener.onShowing(showcase, shownCount);
			}
		} else if (restoring) {
			// Mark all slides finished
			statusStore.markFinished();
		}
	}

	public ShowcaseQueue enqueue(TutorialShowcase showcase){
		pending.add(showcase);
		return this;
	}

	public void clear() {
		pending.clear();
	}

	@Override
	public void onDetached(TutorialShowcase showcase, boolean shown) {
		// Unregistering first means a repeated detach of the same showcase cannot advance the
		// queue twice.
		showcase.setDetachedListener(null);
		if (shown) {
			// Save progress of this slide
			if (dismissListener != null) {
				dismissListener.onDismissed(showcase, shownCount);
			}
			shownCount++;
			if (statusStore != null) {
				statusStore.setProgress(shownCount);
			}
			// Show the next slide
			showNext();
		}
	}

	/**
	 * Checks whether the tutorial was shown before.
	 *
	 * @return true if the tutorial was shown to the user
	 */
	public boolean isFinished() {
		return statusStore.getProgress() == ProgressStore.FINISHED;
	}

	/**
	 * Starts showcase sequence, restoring progress if requested and not finished.
	 */
	public void start() {
		// Check if we need to start from beginning
		if (restoring) {
			// Check if all slides are shown
			if (isFinished()) {
				return;
			}
			// Determine the actual queue state
			shownCount = statusStore.getProgress();
			// Restoring drops the first shownCount slides. For example, progress 2 skips the first
			// two, so slides must be enqueued in the same order each time. poll on an empty queue
			// returns null, so extra polls are harmless.
			if (shownCount > 0) {
				for (int i = 0; i < shownCount; i++) {
					pending.poll();
				}
			}
		}
		// Start showcase presentation, if any
		if (pending.size() > 0) {
			showNext();
		}
	}

	/**
	 * A listener for showcase slide that is about to be displayed.
	 */
	public interface ShowingListener {
		void onShowing(TutorialShowcase showcase, int shownCount);
	}

	/**
	 * A listener for showcase slide that was just dismissed.
	 */
	public interface DismissListener {
		void onDismissed(TutorialShowcase showcase, int shownCount);
	}

}
