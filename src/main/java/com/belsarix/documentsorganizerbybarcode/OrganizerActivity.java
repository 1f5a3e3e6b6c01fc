/*
 * Runs the organizer's home screen and, on the same layout, a camera screen that embeds the
 * scanner engine and its overlay, along with the dialogs for the EULA, rating, inventory, file
 * browser, labels and purchases. onCreate loads the purchase state and the inventory, then runs
 * started at once or after the EULA is agreed. startScan asks for the camera permission, builds
 * and wires the engine on first use, and prepares the camera. A result reaches onScanResult and is
 * handed to scanned through runOnUiThread. Files picked in the browser wait in _assignPaths until
 * the next scanned document takes them.
 */
package com.belsarix.documentsorganizerbybarcode;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.belsarix.barcodescansdk.BelsarixSDKListener;
import com.belsarix.barcodescansdk.CustomTextureView;
import com.belsarix.barcodescansdk.ScanEngine;
import com.belsarix.documentsorganizerbybarcode.billing.IabException;
import com.belsarix.documentsorganizerbybarcode.billing.Store;
import com.belsarix.documentsorganizerbybarcode.ui.ConfirmDlg;
import com.belsarix.documentsorganizerbybarcode.ui.RateDlg;

import java.io.File;

/**
 * The organizer's start: the home screen, the camera screen of the embedded scanner, and the
 * dialogs for the inventory, the device browser, the labels and the unlock offer.
 */
public class OrganizerActivity extends AppCompatActivity implements
EULADlg.EULAListener,
FBListener,
RateDlg.RateDlgResultListener,
ConfirmDlg.ConfirmDlgResultListener,
DocItemDlg.DocItemDlgListener,
BelsarixSDKListener {

	/**
	 * Receives the paths picked when the browser was opened by startFB; onPathsSelected passes
	 * them on once and then drops the listener.
	 */
	public interface FBReslutListener {
		void onPathsSelected(String[] paths);
	}

	public interface GetItemListener {
		void onDocItemSelected(DocItem item);
	}

	/**
	 * _isPro is set when either product counts as purchased; the two price fields are not set
	 * anywhere in this class.
	 */
	public static class ProductInfo {
		public boolean _isPro = false;
		public String _proPrice = null;
		public String _yearPrice = null;
	}

	public static final String SKU_PRO = "pro";
	public static final String SKU_YEAR = "year";
	/**
	 * Context number passed to ConfirmDlg; actionConfirmed ignores a confirmation that carries any
	 * other value.
	 */
	private static final int CLEAR_INVENTORY = 501;
	private static final int PERMISSIONS_STORAGE = 100;
	private static final int PERMISSIONS_CAMERA = 101;
	/** The rating is asked on every RATE_STARTS-th start until it is rated or refused. */
	private static final int RATE_STARTS = 5;
	/**
	 * The popup is shown only on exactly the third start, which is not a rating start.
	 */
	private static final int POPUP_START = 3;

	public ProductInfo _productInfo = new ProductInfo();
	private Store _store = new Store();
	private DocInventory _inventory = new DocInventory();
	private ScanEngine _engine = null;
	private DetailsDrawer _details = new DetailsDrawer();
	private String _lastFolder = null;
	/**
	 * Null while the browser is in browse mode, so selections made there go nowhere.
	 */
	private FBReslutListener _fbResultListener = null;
	private FBDlg _fbDlg = null;
	private InventoryDlg _inventoryDlg = null;
	/** Files that the browser assigns to the next scanned barcode. */
	private String[] _assignPaths = null;
	/** Maps the scanner's types (BarcodeDrawer.TYPE_*) to the stored DocInventory types. */
	private static final int[] STORED_TYPES = {DocInventory.EAN_13, DocInventory.EAN_8,
			DocInventory.UPCA, DocInventory.UPCE, DocInventory.CODE128, DocInventory.CODE39,
			DocInventory.INTERLEAVED};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_organizer);
		mainView().init(this);
		_details.init(this);
		// A purchase of either product unlocks the app.
		_productInfo._isPro = _store.isPurchased(SKU_PRO) || _store.isPurchased(SKU_YEAR);
		_inventory.load(this);

		// Until the EULA has been agreed once, started waits for onEULAagree, and disagreeing
		// finishes the activity.
		if (!prefs().getBoolean("eula", false)) {
			EULADlg.show(this, this);
		} else {
			started();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the camera and stops the scanner's worker whenever the activity leaves the
		// foreground, then saves the inventory.
		stopScan();
		save();
	}

	private SharedPreferences prefs() {
		return getPreferences(Activity.MODE_PRIVATE);
	}

	private MainView mainView() {
		return (MainView)findViewById(R.id.mainview);
	}

	private View cameraScreen() {
		return findViewById(R.id.camera);
	}

	private CustomTextureView overlay() {
		return (CustomTextureView)findViewById(R.id.custom);
	}

	/** After the EULA: storage access, then the rating prompt or the popup when their start comes. */
	private void started() {
		askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_STORAGE);
		SharedPreferences prefs = prefs();
		// The counter is stored before it is checked. With RATE_STARTS 5, the rating dialog comes
		// on starts 5, 10, 15 and so on, as long as the stored choice is still LATER, which is
		// also the default before any choice.
		int starts = prefs.getInt("starts", 0) + 1;
		prefs.edit().putInt("starts", starts).apply();
		if (starts % RATE_STARTS == 0 && prefs.getInt("rated", RateDlg.LATER) == RateDlg.LATER) {
			new RateDlg(this, this).show();
		} else if (starts == POPUP_START) {
			new PopupDlg(this).show();
		}
	}

	/** True when the permission is already granted; otherwise it is asked for. */
	private boolean askPermission(String permission, int requestCode) {
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
			return true;
		// The answer arrives later in onRequestPermissionsResult, so a false return tells the
		// caller to stop and wait.
		ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, as when the request is interrupted, counts as refused.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (requestCode == PERMISSIONS_CAMERA) {
			// A granted camera permission resumes startScan, which returned early while the
			// request was pending.
			if (granted)
				startScan();
			else
				msg("No permission to use the camera!");
		} else if (requestCode == PERMISSIONS_STORAGE && !granted) {
			msg("No permission to use the storage!");
		}
	}

	@Override
	public void onEULAagree() {
		prefs().edit().putBoolean("eula", true).apply();
		started();
	}

	@Override
	public void onEULAdisagree() {
		finish();
	}

	@Override
	public void onrated(int result) {
		// Storing any choice other than LATER stops started from asking again.
		prefs().edit().putInt("rated", result).apply();
		if (result == RateDlg.RATED)
			openUri(Uri.parse("market://details?id=" + getPackageName()), null);
	}

	public void msg(String text) {
		// Any failure to show the toast is swallowed, so a call to msg never throws.
		try {
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		} catch (Throwable t) {
		}
	}

	public void save() {
		if (!_inventory.save(this, DocInventory.MAIN_FILE))
			msg("The inventory could not be saved");
	}

	public String getNextBarcode() {
		return String.valueOf(_inventory.getNextCodeNum());
	}

	/** Opens a linked file with another app, as the browser does. */
	public void openPath(String path) {
		if (path == null)
			return;
		String type = null;
		// The MIME type comes from the lowercased text after the last dot. With no dot or an
		// unknown extension, an empty type is passed on.
		int dot = path.lastIndexOf('.');
		if (dot >= 0)
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
		try {
			// A path the provider cannot serve throws, and that is reported in the same way as a
			// missing app.
			Uri uri = FileProvider.getUriForFile(this, "com.belsarix.documentsorganizerbybarcode.provider", new File(path));
			openUri(uri, type == null ? "" : type);
		} catch (Throwable t) {
			msg(getString(R.string.no_app));
		}
	}

	private void openUri(Uri uri, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A null type sets only the data and leaves the type to the receiving side. The grant
		// flags let the receiving app open a provider URI.
		if (type == null)
			intent.setData(uri);
		else
			intent.setDataAndType(uri, type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			msg(getString(R.string.no_app));
		}
	}

	/** The browser in select mode; its selected paths go to the listener. */
	public void startFB(FBReslutListener listener) {
		_fbResultListener = listener;
		_fbDlg = new FBDlg(this, this, true, _lastFolder);
		_fbDlg.show();
	}

	/** The browser in browse mode, from the folder where it was last closed. */
	public void openFB() {
		_fbResultListener = null;
		_fbDlg = new FBDlg(this, this, false, _lastFolder);
		_fbDlg.show();
	}

	@Override
	public void onPathsSelected(String[] paths) {
		// The listener is cleared after one delivery.
		if (_fbResultListener != null)
			_fbResultListener.onPathsSelected(paths);
		_fbResultListener = null;
	}

	/** The selected files go to the document of the barcode scanned next. */
	@Override
	public void assignToBarcode(String[] paths) {
		// The browser closes and the camera screen opens. The paths wait until scanned uses them
		// or Back clears them.
		_assignPaths = paths;
		if (_fbDlg != null)
			_fbDlg.dismiss();
		startScan();
	}

	@Override
	public void onDlgClose(String dir) {
		// Kept only in memory, so both browser modes reopen here until the activity is recreated.
		_lastFolder = dir;
	}

	public void showInventory() {
		_inventoryDlg = new InventoryDlg(this, _inventory);
		_inventoryDlg.show();
	}

	public void askToClearInventory() {
		new ConfirmDlg(this, this, CLEAR_INVENTORY, "All items will be removed. Do you want to proceed?").show();
	}

	@Override
	public void actionConfirmed(int ctx) {
		if (ctx != CLEAR_INVENTORY)
			return;
		// The cleared inventory is saved at once, and an open inventory dialog is refreshed and
		// redrawn.
		_inventory.clear();
		save();
		if (_inventoryDlg != null && _inventoryDlg.isShowing()) {
			InventoryView view = _inventoryDlg.inventoryView();
			view.setInventory(_inventory);
			view.redraw();
		}
	}

	public void labels() {
		new LabelsDlg(this).show();
	}

	public void getItemForLabel(GetItemListener listener) {
		DocItemDlgSelect.show(this, _inventory, listener);
	}

	public void showAbout() {
		new AboutDlg(this).show();
	}

	public void gotoBelsarix() {
		openUri(Uri.parse("https://www.belsarix.com"), null);
	}

	public void goPro() {
		new GoProDialog(this).show();
	}

	public void startPurchasePRO() {
		purchase(SKU_PRO);
	}

	public void startPurchaseYEAR() {
		purchase(SKU_YEAR);
	}

	private void purchase(String sku) {
		try {
			_store.purchase(sku);
			// A failed purchase shows the store's message and leaves _isPro unchanged.
			_productInfo._isPro = _store.isPurchased(sku);
		} catch (IabException e) {
			msg(e.getMessage());
		}
	}

	/** The five-day trial for a user who has not unlocked the app. */
	public boolean funIsOver() {
		// A pro user is never out of the trial; for everyone else, the inventory's day check
		// decides.
		return !_productInfo._isPro && !_inventory.dayCheck();
	}

	public boolean funIsOver2() {
		return false;
	}

	/** Shows the camera screen, wired as CameraActivity wires it, and starts scanning. */
	public void startScan() {
		if (!askPermission(Manifest.permission.CAMERA, PERMISSIONS_CAMERA))
			return;
		// The engine is built and wired only once. Later calls reuse it and only reopen the
		// camera, because prepare does nothing while a camera is open.
		if (_engine == null) {
			_engine = new ScanEngine();
			_engine.attach(this);
			_engine.initialize();
			// This runs before overlay.init, which is the order the engine's setter requires.
			_engine.setCustomInfoDraw(_details);
			((TextureView)findViewById(R.id.texture)).setSurfaceTextureListener(_engine.getSurfaceTextureListener());
			CustomTextureView overlay = overlay();
			overlay.setSDKListener(this);
			overlay.init(this, _engine);
			overlay.setHasTorch(_engine.hasTorch());
			overlay.setAnalyzer(_engine.getScanner());
		}
		// Hides any document name left over from the previous scan.
		_details.mustDraw(false);
		cameraScreen().setVisibility(View.VISIBLE);
		_engine.prepare();
	}

	/** Back from a dialog to the camera screen: the next barcode is read, as on the first scan. */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus while the camera screen is visible, for example after DocItemDlg closes,
		// restarts scanning on the camera that scanned released.
		if (hasFocus && _engine != null && cameraScreen().getVisibility() == View.VISIBLE)
			startScan();
	}

	private void stopScan() {
		if (_engine != null)
			_engine.pause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the camera screen closes that screen instead of the activity, and drops any
		// pending file assignment.
		if (keyCode == KeyEvent.KEYCODE_BACK && cameraScreen().getVisibility() == View.VISIBLE) {
			stopScan();
			cameraScreen().setVisibility(View.GONE);
			_assignPaths = null;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The scanner overlay gets no extra actions: both texts are null and both handlers do nothing.
	 */
	@Override
	public String getAction1Text() {
		return null;
	}

	@Override
	public String getAction2Text() {
		return null;
	}

	@Override
	public void onAction1() {
	}

	@Override
	public void onAction2() {
	}

	/** Arrives on the decoder thread: the scanned document is looked up on the UI thread. */
	@Override
	public void onScanResult(final String code, String typeName) {
		if (code == null)
			return;
		// resultType indexes STORED_TYPES and must stay within its seven entries; for example,
		// index 4 is stored as CODE128. It is read here, before the hop to the UI thread.
		final int type = STORED_TYPES[_engine.getScanner().resultType];
		runOnUiThread(new Runnable() {
			public void run() {
				scanned(code, type);
			}
		});
	}

	private void scanned(String code, int type) {
		// The camera is released first, so no more frames are fed while the item dialog is open.
		stopScan();
		DocItem item = _inventory.findProduct(code);
		// A known barcode shows its document name on the overlay. An unknown one gets a new item
		// with an empty name and the scanned type.
		if (item != null) {
			_details.setDetails(item._name);
			_details.mustDraw(true);
			overlay().postInvalidate();
		} else {
			item = new DocItem();
			item._name = "";
			item._barcode = code;
			item._barcodeType = type;
		}
		// Pending files are attached and used only once. A valid item is stored and saved straight
		// away, and the dialog opens in every case.
		if (_assignPaths != null) {
			for (String path : _assignPaths) {
				DocPath doc = new DocPath();
				doc._path = path;
				item.addPath(doc);
			}
			_assignPaths = null;
			if (item.isValid()) {
				_inventory.addItem(item);
				save();
			}
		}
		DocItemDlg.show(this, this, item);
	}

	@Override
	public void onDocItemDialogOK(DocItem item) {
		// An invalid item is dropped without being stored or saved.
		if (!item.isValid())
			return;
		_inventory.addItem(item);
		save();
	}
}
