package com.belsarix.documentsorganizerbybarcode;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Lets the user pick one inventory item by name and hands it to the listener.
 */
public class DocItemDlgSelect {

	/**
	 * getItemsArray sorts the list, so the picked position is the item's index in the inventory.
	 */
	public static void show(OrganizerActivity organizer, final DocInventory inventory, final OrganizerActivity.GetItemListener listener) {
		try{
			String[] names=inventory.getItemsArray();
			if(names==null){
				organizer.msg("The inventory is empty");
				return;
			}
			AlertDialog.Builder dialog=new AlertDialog.Builder(organizer, R.style.FullHeightDialog);
			dialog.setTitle(R.string.document);
			dialog.setItems(names, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dlg, int which){
					listener.onDocItemSelected(inventory.get(which));
				}});
			dialog.show();
		}
		catch(Throwable t){
			t.printStackTrace();
		}
	}
}
