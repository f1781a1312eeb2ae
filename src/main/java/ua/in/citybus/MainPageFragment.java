/*
 * Base class for container pages. Each page reports its id to MainActivity on start and may block
 * back presses.
 */
package ua.in.citybus;

import androidx.fragment.app.Fragment;

public abstract class MainPageFragment extends Fragment
{
	public abstract int getPageId();

	public boolean isPageBlocked()
	{
		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		((MainActivity) getActivity()).setCurrentPage(getPageId());
	}
}
