/*
 * Keeps the list of chosen items and mirrors membership in each item's _selected flag; add,
 * remove, clear and addAll each set or reset that flag as they change the list. _visible turns
 * true when something is added. It turns false once the list is emptied through remove or clear.
 */
package com.belsarix.documentsorganizerbybarcode.browse;

import java.util.ArrayList;

public class Selection
{
	protected ArrayList<Item> _items = new ArrayList<Item>();
	protected boolean _visible = false;
	
	public int getItemsCount()
	{
		if(_items == null)
		{
			return 0;
		}
		return _items.size();
	}
	
	public String getItemPath(int index)
	{
		if(index < 0)
		{
			return null;
		}
		if(_items == null)
		{
			return null;
		}
		if(index >= _items.size())
		{
			return null;
		}
		Item item = _items.get(index);
		if(item == null)
		{
			return null;
		}
		return item._path;
	}
	
	/**
	 * Allows sending only when there are at most 10 items, none of them is a folder and none
	 * exceeds 200,000,000 bytes; an empty selection passes. Example: 11 small files fail on the
	 * count alone.
	 */
	public boolean canBeSend()
	{
		if(_items == null)
		{
			return false;
		}
		int size = _items.size();
		if(size > 10)
		{
			return false;
		}
		for(int i=0; i< size; i++)
		{
			Item item = _items.get(i);
			if(item == null)
			{
				continue;
			}
			if(item._type == Item.T_FOLDER)
			{
				return false;
			}
			if(item._size > 200  * 1000000)
			{
				return false;
			}
		}
		return true;
	}
	
	protected void clear()
	{
		try
		{
			if(_items == null)
			{
				return;
			}
			int size = _items.size();
			for(int i=0; i<size; i++)
			{
				Item item = _items.get(i);
				if(item != null)
				{
					item._selected = false;
				}
			}
			_items.clear();
			_visible = false;
		}
		catch(Throwable th)
		{
			
		}
	}
	
	/**
	 * Duplicates are detected through the flag, not the list. An item whose flag was already set
	 * elsewhere is therefore not added here either.
	 */
	public void add(Item item)
	{
		if(item == null)
		{
			return;
		}
		if(item._selected)
		{
			return;
		}
		_items.add(item);
		item._selected = true;
		_visible = true;
	}	
	
	/**
	 * Matches by reference, so a different Item object with an equal path is not removed. The flag
	 * is cleared even if the item was not in the list.
	 */
	public void remove(Item item)
	{
		if(item == null)
		{
			return;
		}
		try
		{
			item._selected = false;
			int size = _items.size();
			for(int i=0; i<size; i++)
			{
				Item it = _items.get(i);
				if(it == item)
				{
					_items.remove(i);
					break;
				}
			}
			if(_items.size() <=0)
			{
				_visible = false;
			}
		}
		catch(Throwable th)
		{
			th.printStackTrace();
		}
	}	
	
	public void addAll(ArrayList<Item> items)
	{
		if(items == null)
		{
			return;
		}
		try
		{
			// Replaces the current content. _visible becomes true even if every entry was null.
			// What was selected before is unmarked first, so it can be selected again.
			for(int i=0; i<_items.size(); i++)
			{
				_items.get(i)._selected = false;
			}
			_items.clear();
			int size = items.size();
			for(int i=0; i<size; i++)
			{
				Item item = items.get(i);
				if(item != null)
				{
					item._selected = true;
					_items.add(item);
				}
			}
			_visible = true;
		}
		catch(Throwable th)
		{
			th.printStackTrace();
		}
	}
}
