package com.belsarix.documentsorganizerbybarcode.browse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class CardReader {
	public int count = 0;
	private Context sContext;
	private ArrayList<String> sVold = new ArrayList<String>();
	public String[] labels;
	public String[] paths;
	

	/**
	 * ctor
	 */
	public CardReader() {
	}
	
	
	/**
	 * Finds the storage options.
	 * Checks that paths exist,
	 * are directories and can be written.
	 * @param context
	 */
	@SuppressLint("SdCardPath")
	public void findStorageOptions(final Context context) {
		// Only the application context is kept, so the reader does not hold on to an activity.
		sContext = context.getApplicationContext();
		
		// The order matters: candidates are gathered, then filtered to usable directories, then
		// turned into labels and paths.
		readVoldFile();
		
		testAndCleanList();
		
		setProperties();
	}
	
	/**
	 * Reads Volume Daemon filesystem table (Vold).
	 * Updates the sVold (StorageVolumes) array.
	 */
	@SuppressLint("SdCardPath")
	private void readVoldFile() {
		/*
		 * Scan the /system/etc/vold.fstab file and look for
		 * lines like this:
		 *
		 * dev_mount sdcard /mnt/sdcard 1 /devices/platform/s3c-sdhci.0/mmc_host/mmc0
		 *
		 * When one is found, split it into its elements
		 */
		sVold.add("/mnt/sdcard");
		// /mnt/sdcard is added first, so it sits at index 0 and takes the primary label; if the
		// fstab cannot be read, only that entry remains.
		try {
			Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"));
			while (scanner.hasNext()) {
				String line = scanner.nextLine();
				if (line.startsWith("dev_mount")) {
					// Fields are split on runs of spaces or tabs, and the third is the mount point,
					// e.g. "dev_mount sdcard /mnt/sdcard 1 ..." gives "/mnt/sdcard".
					String[] lineElements = line.split("\\s+");
					String element = lineElements[2];
	
					// Anything from the first colon on is dropped, keeping only the path.
					if (element.contains(":"))
						element = element.substring(0, element.indexOf(":"));
	
					// USB mounts and paths already listed are skipped, so each path appears once.
					if (element.contains("usb") || (sVold.contains(element)))
						continue;
	
					sVold.add(element);
				}
			}
			scanner.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tests the list of storage volumes.
	 * It removes the volumes that are not
	 * existing, writable directories.
	 */
	private void testAndCleanList() {
		int length = sVold.size();
		String vold = null;
		File mount;
		for (int i = 0; i < length; i++) {
			vold = sVold.get(i);
			
			mount = new File(vold);

			if (mount.exists() && mount.isDirectory() && mount.canWrite())
				continue;

			// After a removal the next entry shifts into slot i, so both the index and the length
			// step back to recheck that slot.
			sVold.remove(i);
			
			length--;
			i--;
		}
	}
	
	/**
	 * Sets the available properties
	 * of the volumes array.
	 */
	private void setProperties() {
		List<String> labelsList = new ArrayList<String>();
		int addition = 0;

		// Only the first path gets a primary label and the rest are numbered. With three paths and
		// a removable card: Ext_Storage1, Ext_Storage2, Ext_Storage3; otherwise Storage,
		// Ext_Storage1, Ext_Storage2.
		if (sVold.size() > 0) {
			// Removability can only be queried from API 9, and emulation only from API 11; older
			// devices label the first path Auto.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (Environment.isExternalStorageRemovable() && !Environment.isExternalStorageEmulated()) {
						labelsList.add("Ext_Storage" + (addition + 1));
						addition++;
					}
					else
						labelsList.add("Storage");
				} else {
					if (Environment.isExternalStorageRemovable()) {
						labelsList.add("Ext_Storage" + (addition + 1));
						addition++;
					}
					else
						labelsList.add("Storage");
				}
				
			} else
				labelsList.add("Auto");
			
			for (int i = 1; i < sVold.size(); ++i)
				labelsList.add("Ext_Storage" + (i + addition));
		}

		labels = new String[labelsList.size()];
		labelsList.toArray(labels);
		paths = new String[sVold.size()];
		sVold.toArray(paths);
		
		// Both arrays have one entry per path, so count equals the number of usable paths.
		count = Math.min(labels.length, paths.length);
		// Clearing lets a later call start from an empty list.
		sVold.clear();
	}
}
