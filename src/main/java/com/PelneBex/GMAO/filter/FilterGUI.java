package com.PelneBex.GMAO.filter;

/**
 * An editor panel for one kind of filter, converted to and from that filter's state.
 */
public interface FilterGUI
{
	public FilterState getFilterState();

	/**
	 * The state must be the kind this editor handles.
	 */
	public void setFilterState(FilterState state);
}
