/*
 * Keeps an in-memory set of barcode-keyed document items and persists it as XML. Items live in two
 * structures at once: a map from barcode to item for lookup, and a list for indexed, sortable
 * access. addItem and removeRecord update both. load() clears the state and reads the main file,
 * or the backup, through DocInventoryParser, which calls addItem for each item and sets the code
 * counter and start day; it then refreshes the backup. save() writes the same XML back with
 * XmlWrite, into a folder on external storage when it is mounted and into app-private storage
 * otherwise.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class DocInventory {

	/**
	 * Barcode type codes stored in each item's barcodetype attribute; the parser maps any value
	 * outside 0 to 6 to CODE128.
	 */
	public static final int CODE128=0;
	public static final int CODE39=1;
	public static final int EAN_13=2;
	public static final int EAN_8=3;
	public static final int UPCA=4;
	public static final int UPCE=5;
	public static final int INTERLEAVED=6;

	private static final String FOLDER="DocumentOrganizer";
	
	public static final String MAIN_FILE="inventory.dbo";
	private static final String BACKUP_FILE="inventory.bak";
	
	/**
	 * Incremented only when addItem adds a new barcode, decremented by removeRecord, and reset by
	 * clear().
	 */
	private int _count=0;
	
	/**
	 * Barcode-to-item map. It is null until the first addItem or saveInventory and is set back to
	 * null by clear(), so readers check for null.
	 */
	protected HashMap<String,DocItem> _data=null;
	
	/**
	 * Holds the same item objects as _data, in insertion order until sortAZ or getItemsArray sorts
	 * them; get(index) reads this list.
	 */
	private ArrayList<DocItem> _dataList=new ArrayList<DocItem>();
	
	protected CompAZ _comparatorAZ=new CompAZ();
	
	private XmlWrite _xml=null;
	
	/**
	 * Last issued code number. It is written as lastcode and restored by the parser, which uses
	 * 100 when the attribute is not a number.
	 */
	protected int _codeNum=100;
	
	/**
	 * Day number from dp() taken at construction. It is written as sd, overwritten when a file is
	 * loaded, and used by dayCheck as the starting point.
	 */
	protected int _startDay=-1;
	
	public DocInventory()
	{		
		_startDay=dp();
	}
	
	/**
	 * Pre-increments, so with the default of 100 the first call returns 101.
	 */
	public int getNextCodeNum()
	{
		_codeNum++;
		return _codeNum;
	}
		
	public void sortAZ()
	{
		sortItems(_dataList,_comparatorAZ);
	}
	
	private void sortItems(ArrayList<DocItem> items,
			Comparator<DocItem> cmpr)
	{
		if(items==null)
			return;
		if(cmpr==null)
			return;
		
		Collections.sort(items,cmpr);		
	}
	
	/**
	 * Empties both collections and the counter but keeps _codeNum and _startDay; any exception is
	 * swallowed.
	 */
	public void clear()
	{
		try
		{
			if(_data!=null)
			{
				_data.clear();
				_data=null;
			}
			_dataList.clear();
			_count=0;
			System.gc();
		}
		catch(Throwable thr)
		{	
		}
	}
		
	
	/**
	 * Returns the external-storage path of the main file only when storage is mounted and the file
	 * exists there; otherwise null, even when the file exists in private storage.
	 */
	public String getFilePath()
	{
		try
		{
			String dup;
			dup=Environment.getExternalStorageState();
			if(!Environment.MEDIA_MOUNTED.equals(dup))
			{
				return null;
			}
			
			String path=Environment.getExternalStorageDirectory().getAbsolutePath()+
							"/"+FOLDER+"/";
			String filePath=path+MAIN_FILE;
			
			File file=new File(filePath);
			if(file.exists())
				return filePath;
						
		}
		catch(Throwable thr)
		{			
		}
		
		return null;
	}
	
	/**
	 * Tries the main file first and the backup second. If parsing the main file throws, the
	 * partial data is cleared and the backup is parsed instead. Returns false when no stream opens
	 * or the backup parse fails. After a successful load from the main file, the data is written
	 * to the backup so it mirrors the last readable state.
	 */
	public boolean load(Context ctx)
	{
		clear();
		
		InputStream stream=null;
		
		boolean fromBackup=false;
		
		try
		{
			stream=getStreamForLoad(ctx, MAIN_FILE);
		}
		catch(Throwable thr)
		{		
		}
		if(stream==null)
		{
			stream=null;
			try
			{
				stream=getStreamForLoad(ctx, BACKUP_FILE);
			}
			catch(Throwable thr)
			{		
			}
			if(stream!=null)
			{
				fromBackup=true;
			}										
		}
				
		if(stream==null)
			return false;
		
		boolean done=false;
		try
		{
			loadInventory(stream);
			done=true;
		}
		catch(Throwable thr)
		{				
			if(fromBackup)
			{	
				clear();
				return false;
			}
			done=false;
		}
		
		if(!done)
		{
			// what the main file gave before it failed is dropped
			clear();
			stream=null;
			try
			{
				stream=getStreamForLoad(ctx, BACKUP_FILE);
			}
			catch(Throwable thr)
			{		
			}
			if(stream!=null)
			{
				fromBackup=true;
			}
			try
			{
				loadInventory(stream);
				done=true;
			}
			catch(Throwable thr)
			{
				clear();
				return false;
			}
		}
		
		// Skipped after a backup load so the backup is not rewritten from itself.
		if(done && !fromBackup)
			save(ctx, BACKUP_FILE);
		
		return true;
	}
	
	
	/**
	 * If the factory, parser or reader cannot be created, this returns without loading anything
	 * and leaves the inventory empty. A parse error is thrown on, so load() tries the backup.
	 */
	private void loadInventory(InputStream stream)  throws IOException
	{
	    SAXParserFactory sac=null;	    
		try
		{
			sac=SAXParserFactory.newInstance();
		}
		catch (Throwable thr)
		{			
		}		
		if(sac==null)
			return;
		// The parser reads elements by localName, which only a namespace-aware parser fills.
		sac.setNamespaceAware(true);

		// External entities are not needed by the inventory format
		try
		{
			sac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(Throwable thr)
		{
		}

		SAXParser spp=null;
		try
		{
		    spp=sac.newSAXParser();		    
		}
		catch(Throwable thr)
		{			
		}
		if(spp==null)
			return;
		
		XMLReader xrd=null;
		
		try
		{		
			xrd=spp.getXMLReader();
		}
		catch(Throwable thr)
		{
		}
		
		if(xrd==null)
			return;
		
		DocInventoryParser docParser=new DocInventoryParser();
		
		docParser.setInventory(this);
		
		try
		{
			docParser.parse(xrd, stream);
		}
		catch(Throwable thr)
		{
			throw new IOException(thr);
		}
		
		docParser.setInventory(null);		
	}	
	
	
	/**
	 * Returns false if the stream cannot be opened or writing throws; name picks the target, such
	 * as MAIN_FILE or BACKUP_FILE.
	 */
	public boolean save(Context ctx,String name)
	{
		OutputStream stream=null;
		
		try
		{
			stream=getStreamForSave(ctx, name);
		}
		catch(Throwable thr)
		{
		}
				
		if(stream==null)
			return false;
		
		try
		{
			saveInventory(stream);
			return true;
		}
		catch(Throwable thr)
		{			
			return false;
		}
	}
	
	private void saveInventory(OutputStream stream)  throws IOException
	{
		// An empty inventory is written too, so that lastcode and sd are kept.
		if(_data==null)
			_data=new HashMap<String,DocItem>();
		if(stream==null)
			return;
		
		// The finally block flushes and closes both streams and drops _xml even when writing
		// throws, so the write helpers only have a writer during a save.
		BufferedOutputStream bstream =new BufferedOutputStream(stream);
		
		try
		{		
			_xml=new XmlWrite(bstream);
			
			_xml.writeHeader();
			
			writeInventory();		
		}
		finally
		{			
			bstream.flush();
			bstream.close();
			stream.close();
			
			_xml=null;
		}				
			
	}
	
	/**
	 * Writes an inventory element carrying lastcode and sd, then one item element per map entry.
	 * Items come out in HashMap iteration order, not in the list's sorted order.
	 */
	private void writeInventory()
	{
		Iterator<Map.Entry<String,DocItem>> it=_data.entrySet().iterator();
		
		_xml.startTag("inventory");
		_xml.addAttribute("lastcode", _codeNum);
		
		_xml.addAttribute("sd", _startDay);
		
		_xml.closeTag();
				
		while (it.hasNext())
		{
			Map.Entry<String, DocItem> entry = it.next();
			if(entry==null)
				continue;
			DocItem item = entry.getValue();
			if(item==null)
				continue;
						
			writeItem(item);
		}
		
		_xml.endTag();
	}
		
	
	/**
	 * Items without a name or barcode are left out of the file. info is written only when present,
	 * and each document becomes a self-closing doc child.
	 */
	private void writeItem(DocItem it)
	{		
		if(it==null)
			return;
		
		if(!it.isValid())
			return;
		
		_xml.startTag("item");
		_xml.addAttribute("name", it._name);
		_xml.addAttribute("barcode", it._barcode);
			
		_xml.addAttribute("barcodetype", it._barcodeType);
		
		if(it._info!=null)
			_xml.addAttribute("info", it._info);
		_xml.closeTag();
				
		int count=it.getDocumentsCount();
		
		for(int i=0;i<count;i++)
		{
			DocPath dp=it.getDocument(i);
			
			writePath(dp);
		}
		
		_xml.endTag();
	}
	
	private void writePath(DocPath dp)
	{
		if(dp==null)
			return;
		
		if(dp._path==null)
			return;
		
		_xml.startTag("doc");
		
		_xml.addAttribute("path", dp._path);
		
		_xml.closeAndEndTag();
	}
	
	
	/**
	 * When storage is not mounted, the private file is deleted and reopened. Otherwise the folder
	 * is created if missing, and any existing file is deleted and recreated, so each save replaces
	 * the file instead of appending to it.
	 */
	private OutputStream getStreamForSave(Context ctx,String name) throws IOException
	{
		String dup=Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(dup))
		{			
			try
			{
				ctx.deleteFile(name);
			}
			catch(Throwable thr)
			{			
			}
			
			return ctx.openFileOutput(name, Context.MODE_PRIVATE);			
		}
		
		String path=Environment.getExternalStorageDirectory().getAbsolutePath()+
					"/"+FOLDER;
 
		String filePath=path+"/"+name;
		
		File file=new File(path);
		if(!file.exists())
		{
			file.mkdir();
		}
		
		file=new File(filePath);
		if(file.exists())
		{
			file.delete();			
		}
			
		file.createNewFile();
		
		return new FileOutputStream(file);		
	}
	
	/**
	 * Reads from private storage when external storage is not mounted, where openFileInput throws
	 * if the file is absent. On external storage a missing file gives null, which load() treats as
	 * not found.
	 */
	private InputStream getStreamForLoad(Context ctx,String name) throws IOException
	{
		String dup=null;
		String path=null;
		dup=Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(dup))
		{
			return ctx.openFileInput(name);		
		}
		
		path=Environment.getExternalStorageDirectory().getAbsolutePath()+
				"/"+FOLDER+"/";
 
		String filePath=path+name;
		
		File file=new File(filePath);
		if(file.exists())
		{
			file.createNewFile();			
		}
		else
		{
			return null;
		}
		
		return new FileInputStream(file);		
	}
	
	
	/**
	 * Formats today as two-digit day, two-digit month and four-digit year separated by slashes;
	 * day 5 of March gives 05/03/ followed by the year.
	 */
	public String curentDate()
	{
		Calendar cal=Calendar.getInstance();
		
		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
		
		return sdf.format(cal.getTime());			
	}
	
	
	/**
	 * Items are keyed by barcode. A new barcode adds the item itself to both map and list. A known
	 * barcode updates the stored object in place with copyFrom, so the list keeps the same object
	 * and gets no duplicate entry.
	 */
	public void addItem(DocItem item)
	{
		if(item==null)
			return;
		if(_data==null)
		{
			_data=new HashMap<String,DocItem>();
		}
		
		DocItem existing=findProduct(item._barcode);
		DocItem newIt=null;
		
		boolean isNew=false;
		
		if(existing==null)
		{
			_count++;
			isNew=true;
			newIt=item;
		}
		else
		{
			existing.copyFrom(item);
			newIt=existing;			
		}
		_data.put(newIt._barcode, newIt);
		
		if(isNew)
			_dataList.add(newIt);
		
	}
	
	
	/**
	 * Removes the item from both collections. Returns false for a null barcode, an empty inventory
	 * or an unknown barcode.
	 */
	public boolean removeRecord(String barcode)
	{
		if(barcode==null)
			return false;
		
		if(_data==null)
			return false;
		
		DocItem it=findProduct(barcode);
		if(it==null)
			return false;
		
		_data.remove(barcode);
		_dataList.remove(it);
		
		_count--;
		
		return true;
	}
	
	
	/**
	 * Returns null when the map is missing or has no entry for the barcode.
	 */
	public DocItem findProduct(String barcode)
	{
		if(_data==null)
			return null;
		
		if(!_data.containsKey(barcode))			
			return null;
		
		DocItem pi=_data.get(barcode);
		
		return pi;		
	}
	
	/**
	 * Counts map entries; 0 before anything is added or after clear().
	 */
	public int getNumberOfRecords()
	{
		if(_data==null)
			return 0;
		
		return _data.size();
	}

	public int getListCount()
	{
		return _dataList.size();
	}
	
	public DocItem get(int index)
	{
		if(index<0)
			return null;
		if(index>=_dataList.size())
			return null;
			
		return _dataList.get(index);		
	}
	
	/**
	 * Sorts the shared list A to Z first, so indices used with get() change afterwards. Returns
	 * null when the list is empty, and a null entry becomes an empty string.
	 */
	public String[] getItemsArray()
	{
		sortAZ();
		
		int count=_dataList.size();
		
		if(count<=0)
			return null;
		
		String ids[]=new String[count];
		for(int i=0;i<ids.length;i++)
		{
			DocItem item=_dataList.get(i);
			
			if(item!=null)
				ids[i]=item._name;
			else
				ids[i]="";
		}
		
		return ids;
	}
	
	
	// Days elapsed since 1 February 2000 (Calendar months are zero-based)
	protected int dp()
	{
		long days=0;
		try
		{
			Calendar cal=Calendar.getInstance();
			Date today=cal.getTime(); 
			
			cal.set(Calendar.YEAR, 2000);
			cal.set(Calendar.MONTH, 1);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
					
			Date baseDate=cal.getTime();
			
			long diff=today.getTime()-baseDate.getTime();
		 
			// Converts milliseconds to seconds, then to whole days by truncating division. For
			// example, 2 days and 1 hour is 176,400,000 ms, which is 176,400 s, which gives 2
			// days.
			days=diff/1000;
			days/=86400;
		}
		catch(Throwable thr)
		{			
			return 0;
		}
		
		return (int)days;
	}
	
	// True while no more than five days have passed since the start day
	public boolean dayCheck()
	{
		// Fails for a negative start day or a current day before the start. For example, with a
		// start of 100 the check passes on days 100 to 105 and fails on day 106.
		if(_startDay<0)
			return false;
	 
		int currentDay=dp();
		if(currentDay<0)
			return false;
		if((currentDay-_startDay)<0)
			return false;
		if((currentDay-_startDay)>5)
			return false;
		
		return true;
	}
	
	
	/**
	 * Sorts by name ignoring case; null items and items with null names sort after all named ones.
	 */
	static class CompAZ implements Comparator<DocItem>  
	{
   	    @Override
   	    public int compare(DocItem object1, DocItem object2)
	    { 
   	    	if(object1==null)   		
   	    		return 1;
   	    	if(object2==null)
   	    		return -1;
   	    
   	    	String s1=object1._name;
   	    	String s2=object2._name;   		
   	    	if(s1==null)
   	    		return 1;
   	    	if(s2==null)
   	    		return -1;   	    	
   	    	return s1.compareToIgnoreCase(s2);
	   }
	}
	
}
