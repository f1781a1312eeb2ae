package ua.in.citybus;

import ua.in.citybus.sumy.R;

/**
 * Attribute arrays of the app's own views. CustomSeekBar indices: 0 header, 1 max, 2 min, 3 scale,
 * 4 scalePrecision, 5 showHeader, 6 stepSize, 7 value.
 */
public final class ViewAttrs
{
	/**
	 * The indices listed above must match the attribute order of this styleable.
	 */
	public static final int[] CustomSeekBar = R.styleable.CustomSeekBar;

	private ViewAttrs()
	{
	}
}
