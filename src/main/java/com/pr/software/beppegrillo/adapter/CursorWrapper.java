/*
 * Thin wrapper over an Android Cursor that reads the current row's values by column name instead
 * of index; callers position it first with moveToPosition.
 */
package com.pr.software.beppegrillo.adapter;

import android.database.Cursor;

public class CursorWrapper {

	private Cursor mCursor;
	
	public CursorWrapper(Cursor cursor)
	{
		mCursor = cursor;
	}
	
	public Cursor getBackingCursor()
	{
		return mCursor;
	}

	public String getString(String column)
	{
		int columnId = mCursor.getColumnIndex(column);
		return mCursor.getString(columnId);
	}
	
	public Long getLong(String column)
	{
		int columnId = mCursor.getColumnIndex(column);
		return mCursor.getLong(columnId);
	}

	public boolean moveToPosition(int position)
	{
		return mCursor.moveToPosition(position);
	}
	
	public boolean getBoolean(String column)
	{
		int columnId = mCursor.getColumnIndex(column);
		// Only a stored 1 counts as true; 0 or any other integer reads as false.
		return (mCursor.getInt(columnId) == 1);
	}
}
