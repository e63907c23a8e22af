/*
 * Abstract base for array-backed list adapters whose entries are CursorInterface.ListItem objects.
 * Each constructor only forwards its arguments to the matching ArrayAdapter constructor, and
 * concrete subclasses must still supply getCursor.
 */
package com.pr.software.beppegrillo.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class BaseListItemAdapter extends ArrayAdapter<CursorInterface.ListItem> implements CursorInterface
{
	
	/**
	 * Starts with no items; entries can be added later through the ArrayAdapter add methods.
	 */
	public BaseListItemAdapter(Context context, int resource)
	{
		super(context, resource);
	}
	
	public BaseListItemAdapter(Context context, int resource, int textViewResourceId)
	{
		super(context, resource, textViewResourceId);
	}
	
	public BaseListItemAdapter(Context context, int resource, ListItem[] objects)
	{
		super(context, resource, objects);
	}
	
	public BaseListItemAdapter(Context context, int resource, int textViewResourceId, ListItem[] objects)
	{
		super(context, resource, textViewResourceId, objects);
	}
	
	public BaseListItemAdapter(Context context, int resource, List<ListItem> objects)
	{
		super(context, resource, objects);
	}
	
	public BaseListItemAdapter(Context context, int resource, int textViewResourceId, List<ListItem> objects)
	{
		super(context, resource, textViewResourceId, objects);
	}
	
}
