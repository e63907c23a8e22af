/*
 * Declares the contract for adapters that expose their rows through a CursorWrapper, plus the list
 * entry types: posts carrying a cursor row index and id, and ad slots whose id is -1.
 */
package com.pr.software.beppegrillo.adapter;

public interface CursorInterface
{
	CursorWrapper getCursor();
	
	
	abstract class ListItem 
	{
		@Override
		public boolean equals(Object obj)
		{
			// Any two items of the same subclass are equal, and hashCode matches this by using the
			// class.
			return ((this == obj) || (obj.getClass().equals(getClass())));
		}
		
		@Override
		public int hashCode()
		{
			return getClass().hashCode();
		}
		
		public abstract long getId();
	}

	class NativeAdItem extends ListItem 
	{
		@Override
		public long getId()
		{
			return -1;
		}
	}

	class PostItem extends ListItem
	{
		public int mIndex;
		private long mId;
		
		public PostItem(int index, long id)
		{
			mIndex = index;
			mId = id;
		}
		
		@Override
		public long getId()
		{
			return mId;
		}
	}
	
	class MopubBannerItem extends ListItem
	{

		@Override
		public long getId()
		{
			return -1;
		}
	}

	class MopubMpuBannerItem extends ListItem
	{

		@Override
		public long getId()
		{
			return -1;
		}
	}
	
	
}
