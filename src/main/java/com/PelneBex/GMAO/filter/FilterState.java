package com.PelneBex.GMAO.filter;

/**
 * The settings of one filter applied to a bubble or a style.
 * <p>
 * Each state persists itself as semicolon-separated key:value pairs starting with
 * "class:&lt;simple class name&gt;", e.g. "class:ShadowFilterState;color:-16777216;...", which
 * fromString reads to rebuild the right kind. Bubble filter lists are also written with
 * java.beans.XMLEncoder, so every concrete state needs a public no-arg constructor and get/set
 * pairs for its settings.
 */
public abstract class FilterState
{
	/**
	 * @return "class:&lt;simple class name&gt;" followed by ";key:value" pairs
	 */
	public abstract String persistToString();

	/**
	 * Sets the fields named in a string written by persistToString; keys that are absent keep
	 * their values.
	 */
	public abstract void reconstituteFromString(String info);

	/**
	 * @return the margin the filter needs beyond the source image, in the order left, right, up,
	 * down; never negative
	 */
	public abstract int[] getExtraSizes();

	/**
	 * Rebuilds a state from a persistToString string, choosing the class by its "class:" entry.
	 * Returns null when that entry is missing or names no known state.
	 */
	public static FilterState fromString(String info)
	{
		String className = null;
		if(info.startsWith("class:"))
		{
			int end = info.indexOf(';');
			className = end == -1 ? info.substring(6) : info.substring(6, end);
		}
		FilterState state = null;
		if("ShadowFilterState".equals(className))
			state = new ShadowFilterState();
		else if("OutlineFontFilterState".equals(className))
			state = new OutlineFontFilterState();
		if(state != null)
			state.reconstituteFromString(info);
		return state;
	}
}
