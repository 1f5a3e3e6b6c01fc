/*
 * Shows the edit dialog for one document item, with fields for name and info, barcode text with a
 * live preview, a type spinner and a list of linked files. show fills the views from the item; for
 * a new item it takes a fresh barcode from the activity. It then hands control to DlgBtnListener,
 * which edits its own copy of the item and keeps the preview, spinner and text in step. That
 * listener also handles adding files, opening them and removing them after confirmation. Only OK
 * passes the edited copy to DocItemDlgListener; cancel or dismiss only detaches the watchers.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.belsarix.barcodegenerator.BarcodeDrawer;
import com.belsarix.barcodegenerator.BarcodeGeneratorView;
import com.belsarix.documentsorganizerbybarcode.ui.ConfirmDlg;

import java.lang.ref.WeakReference;

public class DocItemDlg {

	public static void show(OrganizerActivity organizer, DocItemDlgListener listener, DocItem docItem) {
		try{
			Context context=organizer;
			View v = LayoutInflater.from(context).inflate(R.layout.itemdlg, null);
			AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.FullHeightDialog);
			dialog.setView(v);
			dialog.setTitle(R.string.document);
			
			String name="";
			String info="";
			String barcode="";
			int barcodeType=0;
			
			// A null item means a new document: the fields stay empty and the barcode comes from
			// the activity's getNextBarcode. A null info is turned into an empty string for the
			// EditText.
			if(docItem!=null){
				name=docItem._name;
				barcode=docItem._barcode;
				barcodeType=docItem._barcodeType;
				info=docItem._info;
				if(info==null)
					info="";
			}
			else{
				barcode=organizer.getNextBarcode();
			}
				
			EditText editName=(EditText)v.findViewById(R.id.name);
			editName.setText(name);
			
			EditText editInfo=(EditText)v.findViewById(R.id.info);
			editInfo.setText(info);
			
			BarcodeGeneratorView generator=(BarcodeGeneratorView)v.findViewById(R.id.barcodeGenerator);

			// The type goes to the generator before the code, so setCode runs with the stored
			// symbology already in place.
			generator.setType(convertBarcodeTypeForGenerator(barcodeType));
			generator.setCode(barcode);

			DlgBtnListener btnListener=new DlgBtnListener(listener, v, organizer, docItem);
			// initTypeSelector attaches the barcode text watcher, so the setText on barcodeView
			// below already runs through onBarcodeChanged against the generator.
			btnListener.initTypeSelector(barcodeType);
			
			FilesListView filesView=(FilesListView)v.findViewById(R.id.filelist);
			filesView.setListener(btnListener);
			filesView.setItem(docItem);
			EditText barcodeView=(EditText)v.findViewById(R.id.barcodeText);
			barcodeView.setText(barcode);

			dialog.setOnDismissListener(btnListener);
			dialog.setPositiveButton("Ok", btnListener);
			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.cancel();
				}});
			AlertDialog dlg=dialog.create();
			
			// An item that already has a name opens with the keyboard hidden; a new or unnamed
			// item opens with it shown, since the name field takes focus right after show.
			if(docItem!=null && docItem._name!=null && docItem._name.length()>0)
				dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			else
				dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			dlg.show();
			editName.requestFocus();
		}
		catch(Throwable t){
			// Any failure while building the dialog is only printed; no dialog appears and the
			// listener is never called.
			t.printStackTrace();
		}
	}

	// Maps the stored barcode type to the type code used by the generator view.
	private static int convertBarcodeTypeForGenerator(int barcodeType){
		// Values that match no case below fall back to Code 128.
		int ret=BarcodeDrawer.TYPE_CODE128;
		
		switch(barcodeType){
		case DocInventory.CODE128:
			ret=BarcodeDrawer.TYPE_CODE128;
			break;
		case DocInventory.CODE39:
			ret=BarcodeDrawer.TYPE_CODE39;
			break;
		case DocInventory.EAN_13:
			ret=BarcodeDrawer.TYPE_EAN13;
			break;
		case DocInventory.EAN_8:
			ret=BarcodeDrawer.TYPE_EAN8;
			break;
		case DocInventory.UPCA:
			ret=BarcodeDrawer.TYPE_UPCA;
			break;
		case DocInventory.UPCE:
			ret=BarcodeDrawer.TYPE_UPCE;
			break;
		case DocInventory.INTERLEAVED:
			ret=BarcodeDrawer.TYPE_INTERLEAVED25;
			break;
		}
		
		return ret;
	}

	
	public static interface DocItemDlgListener {
		public void onDocItemDialogOK(DocItem item);
	}

	/**
	 * One object serves as the listener for the buttons, dismissal, the type spinner, the file
	 * list, the file browser result and the confirm dialog. It edits _item, a copy made in the
	 * constructor, so the caller's item is untouched until OK hands over the copy. _type holds the
	 * stored type of the spinner's current choice.
	 */
	protected static class DlgBtnListener 
	implements DialogInterface.OnClickListener, 
	AdapterView.OnItemSelectedListener,
	DialogInterface.OnDismissListener,
	FilesListView.FilesListViewListener,
	OrganizerActivity.FBReslutListener,
	ConfirmDlg.ConfirmDlgResultListener
	{
		/**
		 * Request id passed to ConfirmDlg and checked in actionConfirmed to recognise the unlink
		 * question.
		 */
		private static final int REMOVE_ACTION=200;
		
		DocItemDlgListener _listener=null;
		View _dlgView=null;
		private TextWatcher _barcodeListener=new BarcodeTextListener();
		private int _type=0;
		/**
		 * Held weakly; activity() returns null once the activity is collected, and each caller
		 * then does nothing.
		 */
		WeakReference<OrganizerActivity> _activity=null;
		private DocItem _item=new DocItem();
		/**
		 * Path waiting for the user's confirmation; a second remove request before the answer
		 * replaces it.
		 */
		private String _pathToRemove=null;
		
		public DlgBtnListener(DocItemDlgListener listener,View dlgView, OrganizerActivity activity, DocItem docItem){
			_listener=listener;
			_dlgView=dlgView;
			_item.copyFrom(docItem);
			_activity=null;
			if(activity!=null)
				_activity=new WeakReference<OrganizerActivity>(activity);
		}
		private OrganizerActivity activity() {
			if(_activity==null)
				return null;
			return _activity.get();
		}
		/**
		 * Runs after OK, Cancel or any other dismissal, and only detaches listeners; _item is not
		 * reported from here.
		 */
		public void onDismiss(DialogInterface dlg){
			freemem();
		}
		
	
		/**
		 * Each path is appended as a new DocPath with only _path set, and the list view is then
		 * refilled from the whole item, not just the new paths. A null or empty array changes
		 * nothing.
		 */
		public void onPathsSelected(String[] selectedPaths){
			if(selectedPaths==null)
				return;
			
			int size=selectedPaths.length;
			
			if(size<=0)
				return;
			
			for(int i=0;i<size;++i){
				DocPath p=new DocPath();
				p._path=selectedPaths[i];
				_item.addPath(p);
			}
			FilesListView filesView=(FilesListView)_dlgView.findViewById(R.id.filelist);
			if(filesView!=null){
				filesView.addFiles(_item);
				filesView.requestLayout();
				filesView.postInvalidate();
			}
		}
		
		public void onOpenFile(String itemPath){
			if(itemPath==null)
				return;
			
			OrganizerActivity activity=activity();
			if(activity==null)
				return;
			
			activity.openPath(itemPath);
		}
		
		public void onRemoveFile(String itemPath){
			if(itemPath==null)
				return;
			
			_pathToRemove=itemPath;
			
			askToRemovePath();
		}
		
		protected void askToRemovePath(){
			try{
				OrganizerActivity activity=activity();
				if(activity==null)
					return;
				
				ConfirmDlg dlg=new ConfirmDlg(activity,this, REMOVE_ACTION, 
					activity().getString(R.string.unlink));
				dlg.show();
			}
			catch(Throwable t){
				
			}
		}
		
		/**
		 * Only REMOVE_ACTION is acted on: the pending _pathToRemove is unlinked from the copy and
		 * the list is refilled.
		 */
		public void actionConfirmed(int reqId){
			switch(reqId){
			case REMOVE_ACTION:
				removePath(_pathToRemove);
				break;
			}
		}
		
		protected void removePath(String path){
			try{
				_item.removePath(path);
				
				FilesListView filesView=(FilesListView)_dlgView.findViewById(R.id.filelist);
				if(filesView!=null){
					filesView.addFiles(_item);
					filesView.requestLayout();
					filesView.postInvalidate();
				}
			}
			catch(Throwable t){}
		}
		
		public void onAddFiles(){
			OrganizerActivity activity=activity();
			if(activity==null)
				return;
			
			// Passes this object to the activity as the receiver of the file browser's result.
			activity.startFB(this);
		}
		
		/**
		 * OK handler: an empty name or info becomes null. The barcode text is read, but when the
		 * generator view exists its getBarcodeString replaces it, so the saved code is what the
		 * preview holds. The type saved is whatever the spinner last reported through
		 * onItemSelected.
		 */
		public void onClick(DialogInterface dialog, int whichButton) {
			try{
				if(_dlgView==null)
					return;

				int barcodeType=_type;

				{
					EditText editName=(EditText)_dlgView.findViewById(R.id.name);
					String name=null;
					if(editName!=null){
						name=editName.getText().toString();
						if(name.length()<=0)
							name=null;
					}
					EditText editBarcode=(EditText)_dlgView.findViewById(R.id.barcodeText);
					String barcode=null;
					String info=null;
					if(editBarcode!=null){
						barcode=editBarcode.getText().toString();
						if(barcode.length()<=0)
							barcode=null;
						BarcodeGeneratorView barcodeView=barcodeGenerator();
						if(barcodeView!=null)
							barcode=barcodeView.getBarcodeString();
					}
					EditText editInfo=(EditText)_dlgView.findViewById(R.id.info);
					if(editInfo!=null){
						info=editInfo.getText().toString();
						if(info.length()<=0)
							info=null;
					}
					barcodeType=_type;
					
					// Listeners are detached before the fields are written and the caller
					// notified, so later edits to the text or spinner no longer reach
					// onBarcodeChanged or onItemSelected.
					freemem();
					
					_item._name=name;
					_item._barcode=barcode;
					_item._barcodeType=barcodeType;
					_item._info=info;
					
					// The caller receives this dialog's copy; a null _listener throws here and the
					// catch below hides it.
					_listener.onDocItemDialogOK(_item);
					
				}


			}
			catch(Throwable t){
			}

		}
		/**
		 * Undoes what initTypeSelector attached. It is called from both onClick and onDismiss, so
		 * after OK it runs twice; failures are ignored.
		 */
		private void freemem(){
			try{
				barcodeText().removeTextChangedListener(_barcodeListener);
				_barcodeListener=null;
				typeSelector().setOnItemSelectedListener(null);
			}
			catch(Throwable t){}
		}
		public BarcodeGeneratorView barcodeGenerator(){
			return (BarcodeGeneratorView)_dlgView.findViewById(R.id.barcodeGenerator);
		}
		public EditText barcodeText(){
			return (EditText)_dlgView.findViewById(R.id.barcodeText);
		}
		public Spinner typeSelector(){
			return (Spinner)_dlgView.findViewById(R.id.type);
		}

		/**
		 * Called once from show, before the barcode text is set. Positions map to stored types as
		 * EAN-13 0, EAN-8 1, UPC-A 2, UPC-E 3, Code 128 4, Code 39 5, Interleaved 6.
		 * onItemSelected uses the inverse, so both switches must change together.
		 */
		protected void initTypeSelector(int barcodeType){
			barcodeText().addTextChangedListener(_barcodeListener);

			Spinner s=typeSelector();

			OrganizerActivity activity=activity();

			// Without a live activity no adapter is set, but the selection and listener are still
			// applied.
			if(activity!=null){
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
						activity, R.array.types, R.layout.targetspiner);
				
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				s.setAdapter(adapter);
			}

			// Maps the stored barcode type to its position in the type list.
			int sel=0;
			// A type that matches no case keeps sel at 0, the EAN-13 entry.
			switch(barcodeType){
			case DocInventory.CODE128:
				sel=4;
				break;
			case DocInventory.CODE39:
				sel=5;
				break;
			case DocInventory.EAN_13:
				sel=0;
				break;
			case DocInventory.EAN_8:
				sel=1;
				break;
			case DocInventory.UPCA:
				sel=2;
				break;
			case DocInventory.UPCE:
				sel=3;
				break;
			case DocInventory.INTERLEAVED:
				sel=6;
				break;
			}

			s.setSelection(sel);
			// Attached after setSelection; _type changes only when onItemSelected is called.
			s.setOnItemSelectedListener(this);
		}

		/**
		 * Turns a spinner position into a stored type, keeps it in _type and retypes the preview.
		 * A position outside 0 to 6, or a missing generator, leaves both unchanged.
		 */
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			try{
				BarcodeGeneratorView generator=barcodeGenerator();
				if(generator==null)
					return;

				switch(position){
				case 0:
					_type=DocInventory.EAN_13;
					generator.setType(convertBarcodeTypeForGenerator(_type));
					break;
				case 1:
					_type=DocInventory.EAN_8;
					generator.setType(convertBarcodeTypeForGenerator(_type));
					break;
				case 2:
					_type=DocInventory.UPCA;
					generator.setType(convertBarcodeTypeForGenerator(_type));
					break;
				case 3:
					_type=DocInventory.UPCE;
					generator.setType(convertBarcodeTypeForGenerator(_type));
					break;
				case 4:
					_type=DocInventory.CODE128;
					generator.setType(convertBarcodeTypeForGenerator(_type));
					break;
				case 5:
					_type=DocInventory.CODE39;
					generator.setType(convertBarcodeTypeForGenerator(_type));
					break;	
				case 6:
					_type=DocInventory.INTERLEAVED;
					generator.setType(convertBarcodeTypeForGenerator(_type));
					break;
				}
			}
			catch(Throwable t){
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {	
		}

		/**
		 * Only afterTextChanged is used, and it reruns validation on every edit, including the
		 * edits onBarcodeChanged makes itself.
		 */
		class BarcodeTextListener implements TextWatcher{
			public void afterTextChanged(Editable s) {
				onBarcodeChanged();
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {			
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {	
			}
		}

		/**
		 * Keeps the text field consistent with the generator. Text is replaced by the generator's
		 * current _barcode when it grows past a fixed length, fails isTextValid, or is refused by
		 * setCode. That happens only when the text is at least as long as that code and differs
		 * from it; shorter text, such as after a deletion, stays as typed. The equality check ends
		 * the recursion caused by the replacing setText.
		 */
		void onBarcodeChanged(){
			try{
				EditText edit=barcodeText();
				Editable txt=edit.getText();
				String s="";
				if(txt!=null)
					s=edit.getText().toString();
				int sel;
				BarcodeGeneratorView generator=barcodeGenerator();
				// Example: with a fixed length of 8 and a stored 8-digit code, typing a ninth
				// digit sets the text back to the 8 digits; the resulting callback sees no excess
				// length and goes on to validation.
				if(generator.isFixedLenCode()){
					int n=generator.getBarcodeTextLen();
					if(s.length()>n){
						String prevCode=generator._barcode;
						if(prevCode!=null && s.length()>=prevCode.length()){
							if(s.compareTo(prevCode)==0){
								return;
							}
							edit.setText(prevCode);
						}
						return;
					}
				}

				if(generator.isTextValid(s)){
					if(!generator.setCode(s)){
						String prevBarcode=generator._barcode;
						if(prevBarcode!=null && s.length()>=prevBarcode.length()){
							if(s.compareTo(prevBarcode)==0){
								return;
							}
							edit.setText(prevBarcode);

							// The caret goes to the end of the restored code; the fixed-length
							// branch above does not move it.
							sel=prevBarcode.length();

							edit.setSelection(sel);
						}
					}
				}
				else{
					String prevBarcode=generator._barcode;
					if(prevBarcode!=null && s.length()>=prevBarcode.length()){
						if(s.compareTo(prevBarcode)==0){
							return;
						}
						edit.setText(prevBarcode);

						sel=prevBarcode.length();

						edit.setSelection(sel);
					}
				}
			}
			catch(Throwable t){
			}
		}
	}
}
