/*
 * SAX handler that rebuilds a DocInventory from the XML that DocInventory writes. It switches
 * between two states. Outside an item, it reads the inventory attributes into the inventory's code
 * counter and start day, and an item element opens a new item. Inside an item, it collects doc
 * paths until the item's end tag, then passes a valid item to addItem and returns to the base
 * state. setInventory must be called before parsing, because the end of an item calls the
 * inventory without a null check.
 */
package com.belsarix.documentsorganizerbybarcode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DocInventoryParser extends BaseHandler
{
	
	
	private static final int STATE_BASE=0;	
	private static final int STATE_ITEM=1;
	
	/**
	 * Target of the parsed data; the loader sets it before parsing and resets it to null
	 * afterwards.
	 */
	private DocInventory _inventory=null;
		
	/**
	 * Item being built; replaced on each item start tag.
	 */
	private DocItem _item=null;
	
	private int _state=STATE_BASE;
	
	
	protected DocInventoryParser()
	{		
	}
	
	protected void setInventory(DocInventory inv)
	{
		_inventory=inv;
	}
	
	/**
	 * Dispatches by state. Inside an item only doc elements are handled, so an item tag nested in
	 * another item is ignored.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException
	{
		if(_state==STATE_ITEM)
		{
			handleStartItem(uri, localName, qName, atts);
			return;
		}
		
		if(_state==STATE_BASE)
		{
			handleStartBASE(uri, localName, qName, atts);
			return;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		if(_state==STATE_ITEM)
		{
			handleEndItem(uri, localName, qName);
			return;
		}
		
		if(_state==STATE_BASE)
		{
			handleEndBASE(uri, localName, qName);
			return;
		}
	}
	
	public void handleStartBASE(String uri, String localName, String qName,
			Attributes atts) throws SAXException
	{
		if(localName==null)
			return;
		
		if(localName.compareTo("inventory")==0)			
		{
			readInventory(atts);					
		}
		else
			if(localName.compareTo("item")==0)
			{				
				startItem(atts);				
				_state=STATE_ITEM;
			}
		
	}

	public void handleStartItem(String uri, String localName, String qName,
			Attributes atts) throws SAXException
	{
		if(localName==null)
			return;
		
		if(localName.compareTo("doc")==0)
		{
			handleDoc(atts);
		}
	}
	
	private void readInventory(Attributes atts)
	{	
		_item=new DocItem();		
		if(atts==null)
			return;
		
		try
		{		
			// Attributes are looked up with an empty namespace URI, which matches the unprefixed
			// attributes the writer produces.
			int index=atts.getIndex("", "lastcode");		
			if(index>=0)
			{
				String cs=atts.getValue(index);
				if(cs!=null)
				{
					if(_inventory!=null)
					{
						try
						{
							_inventory._codeNum=Integer.valueOf(cs);							
						}
						catch(Throwable thr)
						{
							// A lastcode that is not a number falls back to 100, the same starting
							// value as a new inventory.
							_inventory._codeNum=100;
						}
					}				
				}
			}
		}
		catch(Throwable thr)
		{			
		}
		
		try
		{
			int index=atts.getIndex("", "sd");		
			if(index>=0)
			{
				String cs=atts.getValue(index);
				if(cs!=null)
				{
					if(_inventory!=null)
					{
						try
						{
							_inventory._startDay=Integer.valueOf(cs);							
						}
						catch(Throwable thr)
						{
							// An sd that is not a number falls back to today's day number, which
							// restarts the dayCheck window.
							_inventory._startDay=_inventory.dp();
						}
					}				
				}
			}
		}
		catch(Throwable thr)
		{			
		}
		
	}
	
	
	private void startItem(Attributes atts)
	{	
		_item=new DocItem();		
		if(atts==null)
			return;
		
		try
		{		
			int index=atts.getIndex("", "name");		
			if(index>=0)
			{
				String cs=atts.getValue(index);
				if(cs!=null)
					_item._name=cs;
			}
		}
		catch(Throwable thr)
		{			
		}
	
		try
		{		
			int index=atts.getIndex("", "barcode");		
			if(index>=0)
			{
				String cs=atts.getValue(index);
				if(cs!=null)
					_item._barcode=cs;
			}
		}
		catch(Throwable thr)
		{			
		}
		
		try
		{		
			int index=atts.getIndex("", "barcodetype");		
			if(index>=0)
			{
				String cs=atts.getValue(index);
				if(cs!=null)
				{
					// A barcodetype that is not a number leaves val at 0, which is CODE128.
					int val=0;
					try
					{
						val=Integer.valueOf(cs);						
					}
					catch(Throwable thr)
					{
					}
					_item._barcodeType=getBarcodeType(val);
				}
			}
		}
		catch(Throwable thr)
		{
		}
		try
		{		
			int index=atts.getIndex("", "info");		
			if(index>=0)
			{
				String cs=atts.getValue(index);
				if(cs!=null)
					_item._info=cs;
			}
		}
		catch(Throwable thr)
		{			
		}		
	}
	
	
	private boolean isTrue(String s)
	{
		if(s==null)
			return false;
		
		if(s.compareTo("1")==0)
			return true;
		
		if(s.compareToIgnoreCase("true")==0)
			return true;
		
		return false;
	}
	
	/**
	 * A doc element without a path yields a DocPath with a null path, which addPath drops; addPath
	 * also drops duplicate paths.
	 */
	private void handleDoc(Attributes attributes)
	{
		if(_item==null)
			return;
		
		DocPath dp=new DocPath();
		
		try
		{			
			int index=attributes.getIndex("", "path");
			if(index>=0)
			{
				String v=attributes.getValue(index);
				if(v!=null)
				{
					dp._path=v;
				}
			}	
			_item.addPath(dp);
		}
		catch(Throwable thr)
		{			
		}
	}
	
	/**
	 * Only an item end tag leaves the item state. Items missing a name or barcode are discarded,
	 * and an item whose barcode is already loaded overwrites the earlier item's fields.
	 */
	public void handleEndItem(String uri, String localName, String qName)
	{
		if(localName==null)
			return;
		
		if(localName.compareTo("item")==0)
		{
			if(_item!=null)
			{								
				if(_item.isValid())
				{
					_inventory.addItem(_item);		
				}
			}				 			
			_state=STATE_BASE;
		}	
	}

	public void handleEndBASE(String uri, String localName, String qName)
	{
		
	}

	public DocInventory getInventory()
	{
		return _inventory;
	}
	
	
	private void addStringValue(int attr, Attributes attributes)
	{
		
	}
	
	/**
	 * Keeps 0 to 6 and maps anything else to CODE128; for example, 9 becomes 0.
	 */
	private int getBarcodeType(int i)
	{
		if(i<0)
			return DocInventory.CODE128;
		if(i>6)
			return DocInventory.CODE128;
		
		return i;
	}
	
	@Override
	protected void clearParsedData()
	{
		
	}
	
	
}
