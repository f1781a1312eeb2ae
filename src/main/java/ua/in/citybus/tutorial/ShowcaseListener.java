package ua.in.citybus.tutorial;

/**
 * Callbacks for a single showcase appearing and disappearing on screen.
 */
public interface ShowcaseListener {

	/**
	 * Called when the showcase view is displayed
	 *
	 * @param showcaseView The view that was shown
	 */
	void onShow(TutorialShowcase showcaseView);

	/**
	 * Called when the showcase view is hidden
	 *
	 * @param showcaseView The view that was hidden
	 */
	void onHide(TutorialShowcase showcaseView);

}
