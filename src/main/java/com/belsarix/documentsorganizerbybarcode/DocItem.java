/*
 * Holds one barcode record: a name, a barcode, a type code, optional info, and a list of document
 * paths that addPath keeps free of null paths and exact duplicates.
 */
package com.belsarix.documentsorganizerbybarcode;

import java.util.ArrayList;

public class DocItem
{
		
	public String _name=null;	
	public String _barcode=null;
	public int _barcodeType=0;
	public String _info=null;
	
	
	public ArrayList<DocPath> _docs=new ArrayList<DocPath>();
	
	/**
	 * Removes only the first path equal to p, ignoring case; null entries are skipped.
	 */
	public void removePath(String p)
	{
		
		if(p==null)
			return;
		
		try
		{
			int count=_docs.size();		
			if(count<=0)
				return;
						
			for(int i=0;i<count;i++)
			{
				DocPath dp=_docs.get(i);
								
				if(dp==null)
					continue;
				
				if(dp._path==null)
					continue;
				
				if(dp._path.compareToIgnoreCase(p)==0)
				{
					_docs.remove(i);
					break;
				}				
			}			
			
		}
		catch(Throwable thr)
		{			
		}		
	}
	
	public void addPath(DocPath p)
	{
		if(p==null)
			return;
		if(p._path==null)
			return;
		
		int count=_docs.size();
		
		if(count<=0)
		{
			_docs.add(p);
			return;
		}
		
		// Once the list holds more than 300 paths, new ones are ignored, so the list tops out at
		// 301.
		if(count>300)
			return;
		
		// The duplicate check is case-sensitive, unlike the match in removePath.
		for(int i=0;i<count;i++)
		{
			DocPath dp=_docs.get(i);
			if((dp==null))
				continue;
			
			if(dp._path.compareTo(p._path)==0)
				return;
		}
		
		_docs.add(p);		
	}
	
			
	public void clearDocuments()
	{
		_docs.clear();				
	}
		
	public int getDocumentsCount()
	{
		return _docs.size();
	}
	
	public DocPath getDocument(int index)
	{
		if(index<0)
			return null;
		if(index>=_docs.size())
			return null;
		
		return _docs.get(index);		
	}
		
	public boolean isValid()
	{
		if(_name==null)
			return false;
		if(_barcode==null)
			return false;
		
		return true;
	}
	
	/**
	 * Copies all fields and replaces the path list with the other item's non-null entries; the
	 * DocPath objects are shared, not copied.
	 */
	public void copyFrom(DocItem other)
	{
		if(other==null || other==this)
			return;
		
		_name=other._name;	
		_barcode=other._barcode;
		_barcodeType=other._barcodeType;
		_info=other._info;		
		
		int l=other._docs.size();		
	
		_docs.clear();
		
		for(int i=0;i<l;i++)
		{
			DocPath path=other._docs.get(i);
			if(path!=null)
				_docs.add(path);
		}
	}
	
	
}
