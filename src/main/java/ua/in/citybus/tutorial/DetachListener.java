/*
 * Detach callback; ShowcaseQueue shows its next tip only when the flag is true.
 */
package ua.in.citybus.tutorial;

public interface DetachListener {
	void onDetached(TutorialShowcase showcase, boolean wasDismissed);
}
