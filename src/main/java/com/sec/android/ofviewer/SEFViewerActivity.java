/*
 * Opens a multi-frame focus capture stored as an SEF file, hands its frames, depth map and meta
 * record to the native focus engine, and lets the user switch between front focus, rear focus and
 * all-in-focus renderings before saving over the file or to a new JPEG. onCreate checks storage
 * permissions, onCreateInit reads size, rotation and EXIF and shows a decoded cover image, and
 * InitAsyncTask then runs initSEF and initOutFocusEngine off the main thread. Button taps reach
 * doReFocus or doAllInFocus, which run the engine on worker threads, keep successful renderings in
 * rgbCache and post messages to mHandler, which turns the cache into mDisplayBmp on screen.
 * Actions asked for before the engine is ready are parked in mQueue and replayed in onPostExecute,
 * while effectInProgress, inEngineCall and exitingApp coordinate the main thread, the workers and
 * onDestroy.
 */
package com.sec.android.ofviewer;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.app.focusshot.Engine;
import com.samsung.app.focusshot.FocusShot;
import com.sec.android.hardware.SecHardwareInterface;
import com.sec.android.secvision.sef.SEF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SEFViewerActivity extends Activity
{
	static final String TAG = "OFViewerApp";
	/**
	 * Second log tag, used for the display-mode result and the meta-info counts logged while
	 * parsing.
	 */
	static final String TEMP = "yim";
	/**
	 * Held statically and assigned only in the tablet branch and the last layout branch of
	 * onCreateInit, where its background is replaced with a gradient.
	 */
	private static ActionBar mActionBar;
	
	/**
	 * Message codes for mHandler. Worker threads post these instead of touching views, because the
	 * Handler is created with the activity and so runs its messages on the main thread.
	 */
	private final int MSG_OUTPUT_UPDATED = 0;
	private final int MSG_SHOW_PROGRESS = 1;
	private final int MSG_HIDE_PROGRESS = 2;
	private final int MSG_SHOW_OUTPUT = 3;
	private final int MSG_SHOW_COVER = 5;
	private final int MSG_SHOW_SAVE_AS = 6;
	
	/**
	 * Preview size, computed in onCreateInit so the image fits inside SCREEN_WIDTH by
	 * SCREEN_HEIGHT; it sizes rgbCache slots, mDisplayBmp and the engine's display buffer.
	 */
	private int RGB_IMAGE_WIDTH,RGB_IMAGE_HEIGHT;	//RGB Image width,height
	private final int SCREEN_WIDTH = 1920;		//Screen width, to calculate scale factor
	private final int SCREEN_HEIGHT = 1080;		//Screen height,to calculate scale factor
	/**
	 * Value stored in mQueue when Save As is tapped before the engine is ready; onPostExecute
	 * turns it back into MSG_SHOW_SAVE_AS.
	 */
	private final int SAVE_AS_QUEUE = 10;		//If save as clicked while processing is on going
	/**
	 * Characters stripped from a typed Save As name by the dialog's input filter, together with
	 * their full-width forms.
	 */
	private final String[] INVALID_CHAR = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|", "\n"};
	private final String DEVICE_NAME = android.os.Build.DEVICE;
	
	/**
	 * Native engine handle from Engine.FocusShotCreate; zero means creation failed, and onDestroy
	 * releases it only when initialization completed.
	 */
	private long mFocusShotHandle;			//Handle for Focus Shot Engine
	/**
	 * Full-size engine output, two bytes per pixel in YUYV 4:2:2 order; the save paths compress it
	 * themselves when the engine writes no JPEG.
	 */
	private byte[] outputData;				//Buffer to store output while running engine	
	private ExifInformation mExifInformation;	//Object to hold the EXIF info of input image
	private FocusShotMetaInfo info;			//Object that wraps FocusShot_Meta_Info in SEF
	/**
	 * AF frame read from key "FocusShot_1"; set to null once the engine has been given it.
	 */
	private byte[] afData;					//AF image
	/**
	 * Further frames, slot id-2 holding key "FocusShot_<id>"; set to null once the engine has been
	 * given them.
	 */
	private byte[][] infData;				//INF images
	private byte[] depthData;				//Depth map
	/**
	 * Set by showProgressIcon and cleared by hideProgressIcon; while true, focus taps, Save and
	 * Save As are ignored.
	 */
	public boolean effectInProgress = false; //true if process is going on ,else false
	/**
	 * Runs every UI change requested by background work, in the order the messages were posted.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			// Shows the spinner and greys out the focus buttons and menu items until
			// MSG_HIDE_PROGRESS arrives.
			case MSG_SHOW_PROGRESS:
				findViewById(R.id.refocusProgress).setVisibility(View.VISIBLE);
				disableAllViews();
				break;
			case MSG_HIDE_PROGRESS:
				findViewById(R.id.refocusProgress).setVisibility(View.GONE);
				enableAllViews();
				break;
			// The bitmap is filled off the main thread; the show message is posted only after
			// prepareOutput returns, so the view never gets a half-written bitmap. outputUpdated
			// becoming true is what lets Save write the file.
			case MSG_OUTPUT_UPDATED:
				new Thread(){
					public void run(){
						prepareOutput();
						mHandler.sendEmptyMessage(MSG_SHOW_OUTPUT);
						hideProgressIcon();
						outputUpdated = true;
					}
				}.start();
				break;
			// Puts back the image decoded from the file itself, used when the selection matches
			// what the file already holds or the engine fails.
			case MSG_SHOW_COVER:
				mAnimView.setImageBitmap(mCoverBitmap);
				break;
			// The null check covers messages arriving before onCreateInit has found the view.
			case MSG_SHOW_OUTPUT:
				if(mAnimView != null)
					mAnimView.setImageBitmap(mDisplayBmp);
				break;
			// Outside the K family the file is saved at once under a timestamp name; in it, a
			// dialog lets the user type the name.
			case MSG_SHOW_SAVE_AS:
				if (!DataUtils.isKFamily()){
					saveAsAndExit();
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(SEFViewerActivity.this)
					.setTitle(getString(R.string.saveas))
					.setPositiveButton(R.string.Done, null)
					.setNegativeButton(R.string.Cancel, null);
					mSaveAsEditText = new EditText(SEFViewerActivity.this);
					mSaveAsEditText.addTextChangedListener(new CustomTextWatcher());
					// Default name from mDateFormat, fifteen characters of the form
					// yyyyMMdd_HHmmss.
					String defaultName = mDateFormat.format(new Date());
					mSaveAsEditText.setText(defaultName);
					mSaveAsEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_DONE);
					mSaveAsEditText.setSingleLine();
					// The whole default name is selected, so the first key typed replaces it
					// rather than appending.
					mSaveAsEditText.setSelection(0, defaultName.length());
					mSaveAsEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18.0f);
					Typeface font = Typeface.create("sec-roboto-light", Typeface.NORMAL);
					mSaveAsEditText.setTypeface(font);
					mSaveAsEditText.setTextColor(Color.BLACK);
					// For an InputFilter, returning null keeps the inserted text as typed, while
					// returning a string inserts that string instead; this filter returns the
					// cleaned text only when something had to be removed.
					InputFilter filter = new InputFilter() {
						@Override
						public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
							// Only the first 100 inserted characters are examined; pasting 150
							// characters checks characters 0 to 99.
							String validTxt = source.subSequence(start, (end-start) > 100 ? start + 100 : end).toString();
							// Any emoji in the insertion rejects the whole insertion by returning
							// an empty string.
							if(EmojiList.hasEmojiString(validTxt)) {
								Toast.makeText(SEFViewerActivity.this, R.string.invalid_character, Toast.LENGTH_SHORT).show();
								validTxt = "";
							} else {
								boolean invalidFlag = false;
								for (int i = 0; i < INVALID_CHAR.length; i++) {
									// Each pass removes one occurrence, and the bound is re-read
									// as the text shrinks. With "a/b/c" and "/", pass one gives
									// "ab/c", pass two gives "abc", and pass three finds none and
									// checks the full-width form.
									for(int j = 0 ; j < validTxt.length(); j++){
										int index = validTxt.indexOf(INVALID_CHAR[i]);
										if(index >= 0) {
											invalidFlag = true;
											if(index < validTxt.length()) {
												validTxt = validTxt.substring(0, index) + validTxt.substring(index + 1);
											}
										} else {
											// Also strip the full-width form of the character
											char c = INVALID_CHAR[i].charAt(0);
											// Printable ASCII 0x21 to 0x7D maps to its full-width
											// form by adding 0xFEE0, so '/' (0x2F) becomes U+FF0F;
											// '?' and the newline are not mapped.
											if(c >= 0x21 && c < 0x7E && c != 0x3F) {
												c = (char) ((int) c + 0xFEE0);
												int iDBC = validTxt.indexOf(c);
												if(iDBC >= 0) {
													invalidFlag = true;
													if(iDBC < validTxt.length()) {
														validTxt = validTxt.substring(0, iDBC) + validTxt.substring(iDBC + 1);
													}
												}
											}
										}
									}
								}
								// Something was removed: warn and insert the cleaned text. Nothing
								// removed: null keeps the user's insertion unchanged.
								if(invalidFlag == true) {
									Toast.makeText(SEFViewerActivity.this, R.string.invalid_character, Toast.LENGTH_SHORT).show();
								} else {
									validTxt = null;
								}
							}
							return validTxt;
						}
					};
					// The character filter runs first because filters apply in array order. The
					// base LengthFilter returns null when the insertion fits and the truncated
					// part otherwise, and a non-null result triggers the toast naming the limit.
					InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(Constants.EDIT_TEXT_MAX_LEN) {
						@Override
						public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
							CharSequence rst = super.filter(source, start, end, dest, dstart, dend);
							if(rst != null) {
								Toast.makeText(SEFViewerActivity.this, String.format(getResources().getString(R.string.edit_text_max_length), Constants.EDIT_TEXT_MAX_LEN), Toast.LENGTH_SHORT).show();
							}
							return rst;
						}
					};
					mSaveAsEditText.setPrivateImeOptions("inputType=filename");
					mSaveAsEditText.setFilters(new InputFilter[] {filter, lengthFilter});
					builder.setView(mSaveAsEditText);
					mSaveAsDialog = builder.create();

					// Opens the keyboard together with the dialog, so the name can be typed at
					// once.
					mSaveAsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					mSaveAsDialog.show();
					// Read after show(), once the dialog has placed the field in its layout; the
					// cast relies on that container being a FrameLayout.
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mSaveAsEditText.getLayoutParams();
					if(DataUtils.isTabletFamily()){
						int marginTabletLeftRight = getResources().getDimensionPixelSize(R.dimen.save_as_edittext_margin_tablet);
						int marginTabletTop = getResources().getDimensionPixelSize(R.dimen.save_as_edittext_margin_tablet_top);
						int marginTabletBottom = getResources().getDimensionPixelSize(R.dimen.save_as_edittext_margin_tablet_bottom);
						params.setMargins(marginTabletLeftRight,marginTabletTop,marginTabletLeftRight,marginTabletBottom);
					}else if(DataUtils.isKFamily()) {
						int margin = getResources().getDimensionPixelSize(R.dimen.save_as_edittext_margin_k);
						params.setMargins(margin,margin,margin,margin);
					} else {
						int margin = getResources().getDimensionPixelSize(R.dimen.save_as_edittext_margin);
						params.setMargins(margin,margin,margin,margin);
					}
					// Replacing the positive button's listener after show() stops the dialog from
					// closing by itself, so it stays open when the name is already taken.
					Button b = mSaveAsDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String textEntered = mSaveAsEditText.getText().toString();
							// Builds the path in the input file's folder, so input /a/b/IMG.jpg
							// with name "pic" gives /a/b/pic.jpg.
							final String saveFilePath = (new File(mFilePath))
									.getParent()
									+ "/"
									+ textEntered
									+ ".jpg";
							// An existing file is never overwritten; the toast appears and the
							// dialog remains for another name.
							if((new File(saveFilePath)).exists()){
								Toast.makeText(SEFViewerActivity.this,R.string.file_name_already_exits,Toast.LENGTH_LONG).show();
							}
							else{
								// The spinner goes up before the worker starts, and the dialog is
								// closed at once while the save continues in the background.
								showProgressIcon();
								new Thread(){
									public void run(){
										doSaveAs(saveFilePath);
										hideProgressIcon();
									}
								}.start();
								mSaveAsDialog.cancel();
							}
						}
					});
				}
				break;
			}
		}
	};
	/**
	 * Path from the "inputfile" intent extra; the save paths write beside it and
	 * saveSefOutputAndExit replaces it.
	 */
	private String mFilePath;				//Path of the Input image
	private File mSefFile;					//File object of the Input SEF image
	private FocusShot mFocusShot;			//Wrapper for engine
	private int mImageWidth,mImageHeight;	//Original Image Width,Height
	private Context mContext;				//Context
	private int mImageRotation;				//Orientation of the saved JPEG
	/**
	 * Default kernel size from Engine.getKernelSize; it becomes ofParam.s32Lens and is written
	 * into the meta record on save.
	 */
	private int mDefaultBlur;				//Lens
	private Bitmap mDisplayBmp = null;				//Bitmap to display on screen
	/**
	 * Replaced by the mode stored in the file's meta record during initSEF.
	 */
	private int mCurrentMode = Constants.SS_MODE_REFOCUS; //Current mode (All IN Focus or Refocused or COVER)
	private MenuItem mSaveAs,mSave;				//Options Menu items
	private Bitmap mCoverBitmap;				//Bitmap for cover screen
	private boolean isFocusShotEngineInitialized = false; //Flag to check Initialization status of engine
	private boolean exitingApp = false;			//Flag to check if application is closing
	/**
	 * Zero selects the front box and one the rear box; cleanResources sets it to -1 on destroy.
	 */
	private int mFocusedArea = 0;//Front = 0 , Rear = 1;
	private TextView mFrontFocus,mRearFocus,mAllFocus;//The three menu items
	private AnimImageView mAnimView;		//ImageView for animation
	private long mTime;					//Temporary variable to calculate processing time
	/**
	 * Result of the last FocusShotProcess call made by a focus worker; zero means success.
	 */
	private int mReturnCode;
	/**
	 * Set when parsing or engine setup fails; onPostExecute then shows the invalid-file toast and
	 * finishes.
	 */
	private boolean disableAll = false;		//Disable all the views when the file is not proper
	/**
	 * -1 when nothing is waiting; otherwise 0 for Save or Back, a mode constant for a focus tap,
	 * or SAVE_AS_QUEUE, replayed once the engine is ready.
	 */
	private int mQueue = -1;				//Queue for click event perfomed while processing is going on
	private LocalBroadcastReceiver mReceiver;		//Receiver for Media unmounted
	private BroadcastReceiver mLockScreeenReceiver;
	/**
	 * One slot per mode and area, indexed by Constants.getRGBCacheId; a slot is filled only after
	 * a successful engine run and then reused, so returning to an earlier choice skips the engine.
	 */
	private int[][] rgbCache = new int[3][];	//Temporary cache for storing RGB bitmaps
	/**
	 * Mode and area stored in the file; isFocusChanged compares the current choice against them.
	 */
	private int mCoverImageMode = -1,mCoverFocusedArea = -1;	//Mode and FocusedArea of the image on screen
	/**
	 * Set when the initial all-in-focus run fails; keeps the All focus button disabled and
	 * redirects a queued all-in-focus request to refocus.
	 */
	private boolean mDisableAIF = false;			//AllInFocus disable flag
	/**
	 * Kept in a field because the scanner callbacks call back into it, first to scan and then to
	 * disconnect.
	 */
	private MediaScannerConnection conn;
	private AlertDialog mSaveAsDialog;
	private EditText mSaveAsEditText;
	/**
	 * Becomes true once any rendering has been shown; Save writes the file only after that.
	 */
	private boolean outputUpdated = false;
	/**
	 * True while a native processing call runs, so onDestroy can wait before releasing the engine.
	 */
	private boolean inEngineCall = false;
	/**
	 * Cache id of the last rendering the engine ran; when a save asks for that same id, s32OpMode
	 * 2 is passed instead of 1.
	 */
	private int prevEngMode = -1;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	/**
	 * Gates onCreateInit, the wait loop in onDestroy and the layout work in
	 * onConfigurationChanged.
	 */
	private boolean permissionGranted = false;
	private LinearLayout mBottomLayout;
    /**
     * Set when the settings dialog is shown and cleared at the start of onCreateInit.
     */
    private boolean mSettingPermission =  false;
	/**
	 * Button used for the focus choices; it is focusable and fades to 40% opacity while disabled
	 * so the disabled state is visible.
	 */
	public static class CustomTextView extends Button {
		private static final float DISABLED_ALPHA = 0.4f;

		public CustomTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
			setFocusable(true);
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			this.setAlpha(enabled ? 1 : DISABLED_ALPHA);
		}
	}

    /**
     * True only when the lock screen is showing and protected by a PIN, pattern or password; a
     * missing KeyguardManager counts as not locked.
     */
    private static boolean isSecureKeyguardLocked(Activity activity) {
    	KeyguardManager kgm = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    	boolean isSecure = kgm != null && kgm.isKeyguardLocked() && kgm.isKeyguardSecure();
    	Log.d(TAG, " isSecure " + isSecure);
    	return isSecure;
    }

    /**
     * Saves the current rendering beside the input under a timestamp name on a worker thread, then
     * toasts from the UI thread; if that name already exists it only warns and saves nothing.
     */
    private void saveAsAndExit() {
		String defaultName = mDateFormat.format(new Date());
		final String saveFilePath = (new File(mFilePath)).getParent() + "/"
				+ defaultName + ".jpg";
		if((new File(saveFilePath)).exists()){
			Toast.makeText(this,R.string.file_name_already_exits,Toast.LENGTH_LONG).show();
		}
		else{
			showProgressIcon();
			new Thread(){
				public void run(){
					doSaveAs(saveFilePath);
					hideProgressIcon();
					((Activity)mContext).runOnUiThread(
							new Runnable() {
								public void run() {
									Toast.makeText(SEFViewerActivity.this,R.string.picture_saved,Toast.LENGTH_SHORT).show();
								}
							});
				}
			}.start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		permissionGranted = false;
		mContext = this;
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Runtime permission check
		if (!Build.VERSION.RELEASE.startsWith("M") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			permissionGranted = true;
		} else {
			lauchPermissionDialogue();
		}
		if (permissionGranted) {
			onCreateInit();
		}

	}

	private void onCreateInit() {
		if (mSettingPermission) {
			mSettingPermission = false;
		}
		// Layout depends on the device family; the tablet and last branches also show over the
		// lock screen, keep mBottomLayout, and give the action bar a gradient background.
		if (DataUtils.isTabletFamily()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			setContentView(R.layout.activity_sefviewer_outfocus_screen_tablet);
			mBottomLayout = (LinearLayout)findViewById(R.id.bottom_layout);
			mActionBar = getActionBar();
			mActionBar.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{android.R.color.transparent,android.R.color.transparent}));
		}else  if ((DataUtils.isZeroFamily()|| DataUtils.isNobleFamily()
				|| DataUtils.isValleyFamily() || DataUtils.isHeroFamily()) == false) {
			setContentView(R.layout.activity_sefviewer_outfocus_screen);
		}
		else if (DataUtils.isKFamily()){
			setContentView(R.layout.activity_sefviewer_outfocus_screen);
		}
		else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			setContentView(R.layout.activity_sefviewer_outfocus_screen_zero);
			mBottomLayout = (LinearLayout)findViewById(R.id.bottom_layout);
			mActionBar = getActionBar();
			mActionBar.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{getResources().getInteger(R.color.actionbar_bg),android.R.color.transparent}));
		}

		// Without an "inputfile" extra there is nothing to show, so the activity closes at once.
		if (!getIntent().hasExtra("inputfile"))
		{
			finish();
		}
		else
		{
			boolean checkDNIe = SecHardwareInterface.setmDNIeUIMode(6);
			Log.i(TEMP, "DNIeSet is " + checkDNIe);
			mFilePath = getIntent().getStringExtra("inputfile");
			mSefFile = new File(mFilePath);
			// Rotation and EXIF are read now, before any save rewrites the file, so the save paths
			// can copy them into the new JPEG.
			mImageRotation = DataUtils.getImageRotation(mFilePath);
			mExifInformation = new ExifInformation(mFilePath);
			int[] mWH = DataUtils.getDimensions(mFilePath);
			mImageWidth = mWH[0];
			mImageHeight = mWH[1];
			// Scales by the larger ratio so both sides fit: 3264x2448 gives ratios 1.7 and 2.2667,
			// scale 2.2667, and a 1440x1080 preview.
			float widthScale = (float) mImageWidth / (SCREEN_WIDTH);
			float heightScale = (float) mImageHeight / (SCREEN_HEIGHT);
			float scale = Math.max(widthScale, heightScale);
			RGB_IMAGE_WIDTH = Math.round(mImageWidth / scale);
			RGB_IMAGE_HEIGHT = Math.round(mImageHeight / scale);
			// An odd preview width is raised by one, so 1441 becomes 1442, before any preview
			// buffer is sized.
			if(RGB_IMAGE_WIDTH%2 != 0){
				RGB_IMAGE_WIDTH++;
			}
			Log.i(TAG, "RGB_IMAGE_WIDTH, RGB_IMAGE_HEIGHT "
					+ RGB_IMAGE_WIDTH + "," + RGB_IMAGE_HEIGHT);
			Log.i(TAG, "Original Image Width,Height: " + (mImageWidth) + "," + (mImageHeight));
			mDefaultBlur = Engine.getKernelSize(mImageHeight, mImageWidth);
			Log.i(TAG, "DEFAULT BLUR: " + mDefaultBlur);
			mFocusedArea = 0;

			mAnimView = (AnimImageView) findViewById(R.id.animView);
			initAllViews();
			if(( DataUtils.isZeroFamily() || DataUtils.isNobleFamily()
					|| DataUtils.isKFamily() || DataUtils.isHeroFamily()
					|| DataUtils.isValleyFamily() || DataUtils.isHeroFamily())){
				startBottommenuAnim();
			}
			// Listens for storage unmounts on file: URIs so the activity can close if its input
			// disappears.
			mReceiver = new LocalBroadcastReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addDataScheme("file");
			registerReceiver(mReceiver, filter);

			// An IOException while checking is treated the same as a non-SEF file.
			boolean isSefFile = false;
			try {
				isSefFile = SEF.isSEFFile(mSefFile);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (isSefFile)
			{
				disableAll = false;
				effectInProgress = true;
				mTime = System.currentTimeMillis();
				// The cover is decoded synchronously at preview size and shown at once, before the
				// slower parse and engine setup begin.
				mCoverBitmap = DataUtils.decodeFile(mFilePath, RGB_IMAGE_WIDTH, RGB_IMAGE_HEIGHT);
				Log.i("oftime", "Cover image decode " + (System.currentTimeMillis() - mTime) + " ms");
				mHandler.sendEmptyMessage(MSG_SHOW_COVER);
				showProgressIcon();
				// Parsing and engine setup happen on the AsyncTask's background thread; the
				// spinner stays up until it or a queued action ends.
				new InitAsyncTask().execute();
			}
			else
			{
				disableAll = true;
				Toast.makeText(this, R.string.invalid_sef_file, Toast.LENGTH_LONG).show();
				finish();
			}
			// Registered on both the valid and the invalid file path; onDestroy unregisters it
			// when set.
			registerLockScreenReceiver();
		}
	}


	/**
	 * Runs initSEF and then initOutFocusEngine in the background, refreshes the buttons after
	 * parsing, and on completion replays any action parked in mQueue or closes the activity if the
	 * file proved unusable.
	 */
	private class InitAsyncTask extends AsyncTask<Void, Integer, Void>

	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				mTime = System.currentTimeMillis();
				initSEF();
				Log.i("oftime", "Parsing Sef " + (System.currentTimeMillis() - mTime) + " ms");
				// Dropping the spinner after parsing lets taps through while the engine
				// initializes; those taps then see an uninitialized engine and park themselves in
				// mQueue.
				hideProgressIcon();
				// onProgressUpdate runs on the main thread and redraws the buttons for the mode
				// read from the meta record.
				if (!disableAll) publishProgress(1);
			}
			catch (IOException e1)
			{
				hideProgressIcon();
				disableAll = true;
				e1.printStackTrace();
			}
			// The engine is set up only when parsing produced all the data it needs.
			if (disableAll == false)
			{
				initOutFocusEngine();
			}
			// With an action waiting, the spinner stays up until onPostExecute handles it.
			if (mQueue == -1) hideProgressIcon();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Nothing is replayed or shown once the activity is closing.
			if (exitingApp) return;
			if (mQueue != -1 && disableAll == false)
			{
				switch (mQueue)
				{
					// Save and Back both park as 0, so a queued Save closes the viewer the same
					// way Back does, without writing.
					case 0:
						hideProgressIcon();
						onBackPressed();
						break;
					case Constants.SS_MODE_REFOCUS:
						doReFocus();
						break;
					// If the initial all-in-focus run failed, the request falls back to refocus
					// mode and the spinner is dropped.
					case Constants.SS_MODE_ALLINFOCUS:
						if (!mDisableAIF) doAllInFocus();
						else
						{
							setCurrentMode(Constants.SS_MODE_REFOCUS);
							hideProgressIcon();
						}
						break;
					case SAVE_AS_QUEUE:
						mHandler.sendEmptyMessage(MSG_SHOW_SAVE_AS);
						hideProgressIcon();
						break;
					default:
						break;
				}
				// Cleared after dispatch so the same action does not run twice.
				mQueue = -1;

			}
			if (disableAll)
			{
				Toast.makeText(SEFViewerActivity.this, R.string.invalid_sef_file, Toast.LENGTH_LONG).show();
				finish();
			}
			else
			{
				// Reflects a failed initial all-in-focus run on the button, then redraws icons for
				// the current mode.
				if (mDisableAIF) mAllFocus.setEnabled(false);
				setCurrentMode(mCurrentMode);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			setCurrentMode(mCurrentMode);
		}
	}

	/**
	 * Receives screen on, screen off and unlock broadcasts; only screen on changes anything, in
	 * ScreenReceiver.
	 */
	private void registerLockScreenReceiver() {
    	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    	filter.addAction(Intent.ACTION_SCREEN_OFF);
    	filter.addAction(Intent.ACTION_USER_PRESENT);
    	mLockScreeenReceiver = new ScreenReceiver();
    	registerReceiver(mLockScreeenReceiver, filter);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// The flag is added in onStart and onResume and cleared in onPause and onStop, so the
		// viewer appears over the lock screen only while it is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		if (!Build.VERSION.RELEASE.startsWith("M") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

		}
	}

	@Override
	protected void onPause()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		super.onPause();
	}
	@Override
	protected void onStart() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		super.onStart();
	}
	@Override
	protected void onStop() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		super.onStop();
	}
	/**
	 * Keeps the Save and Save As items so enableAllViews and disableAllViews can toggle them. Save
	 * gets its own icon outside the listed families, and Save As is pinned to the action bar
	 * unless the device is in the K family alone.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.ofviewer_menu, menu);
		mSave = menu.findItem(R.id.menu_save);
		mSaveAs = menu.findItem(R.id.menu_save_as);
		if (DataUtils.isZeroFamily()|| DataUtils.isHeroFamily()|| DataUtils.isTabletFamily()
				|| DataUtils.isNobleFamily()
				|| DataUtils.isValleyFamily()) {
		}else {
			mSave.setIcon(R.drawable.action_bar_icon_save);
		}
		if (DataUtils.isZeroFamily()|| DataUtils.isNobleFamily()
				|| DataUtils.isHeroFamily() || DataUtils.isValleyFamily()
				|| DataUtils.isTabletFamily() || !DataUtils.isKFamily()) {
			mSaveAs.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The action-bar home button behaves exactly like Back.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
		}
		else if (item.getItemId() == R.id.menu_save)
		{
			// Ignored while a rendering or save runs; the spinner already shows work in progress.
			if (effectInProgress) return true;
			// The engine is still loading: park the request as 0 and show the spinner until
			// onPostExecute handles it.
			if (disableAll == false && !isFocusShotEngineInitialized)
			{
				mQueue = 0;
				showProgressIcon();
				return true;
			}
			else if (!exitingApp && disableAll == false && outputUpdated && isFocusChanged())
			{
				// Set before the worker starts so a second Save or Back cannot start another save
				// or finish the activity early.
				exitingApp = true;
				new Thread()
				{
					public void run()
					{
						try
						{
							showProgressIcon();
							long time = System.currentTimeMillis();
							saveSefOutputAndExit();
							Log.i("oftime", "TOTAl SAVING TIME... " + (System.currentTimeMillis() - time) + " ms");
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// On success saveSefOutputAndExit finishes the activity itself; this
							// path covers an IOException.
							finish();
						}
					}
				}.start();
			}
			else
			{
				finish();
			}
		}
		else if (item.getItemId() == R.id.menu_save_as){
			// Same gating as Save: ignored while busy, and parked as SAVE_AS_QUEUE while the
			// engine loads.
			if (effectInProgress) return true;
			if (disableAll == false && !isFocusShotEngineInitialized){
				showProgressIcon();
				mQueue = SAVE_AS_QUEUE;
				return true;
			}else{
				mHandler.sendEmptyMessage(MSG_SHOW_SAVE_AS);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Touches views through updateAllViews, so callers are on the main thread: click handling,
	 * onProgressUpdate and onPostExecute.
	 */
	private void setCurrentMode(int mode)
	{
		mCurrentMode = mode;
		Log.i(TAG, "CURRENT MODE " + mCurrentMode);
		updateAllViews();
	}

	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "DESTROYING ACTIVITY....");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		exitingApp = true;

		// Runs on the main thread in 50 ms steps for at most about 5 seconds; it also waits while
		// initialization is still pending, so releasing the engine does not overlap the background
		// setup.
		long exitTime = System.currentTimeMillis();
		// Wait up to 5 seconds for the engine to become idle
		while (permissionGranted && (inEngineCall || (disableAll == false && isFocusShotEngineInitialized == false)))
		{
			try
			{
				Thread.sleep(50);
				if((System.currentTimeMillis()-exitTime) > 5000){
					break;
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		// Released only when setup completed; a failed setup sets disableAll and skips this.
		if (isFocusShotEngineInitialized && disableAll == false) Engine.FocusShotDeInit(mFocusShotHandle);
		if (mReceiver != null) unregisterReceiver(mReceiver);
		mReceiver = null;
		// Drops the large buffers; a worker that sees exitingApp returns before posting, and
		// prepareOutput returns early once rgbCache is null.
		cleanResources();
		if (mDisplayBmp != null) mDisplayBmp.recycle();
		if (mCoverBitmap != null) mCoverBitmap.recycle();
		if (mLockScreeenReceiver != null) unregisterReceiver(mLockScreeenReceiver);
		super.onDestroy();
	}

	/**
	 * Clears references to the frame data, output buffer, cache and meta record so their memory
	 * can be reclaimed after destroy.
	 */
	private void cleanResources()
	{
		outputData = null;
		afData = null;
		infData = null;
		depthData = null;
		mFocusedArea = -1;
		mFocusShot = null;
		rgbCache = null;
		info = null;
	}

	/**
	 * While the engine is loading, Back is parked as 0 and replayed by onPostExecute; otherwise it
	 * finishes once, with exitingApp blocking a second finish and telling workers to stop posting.
	 */
	@Override
	public void onBackPressed()
	{
		Log.i(TAG, "BACK PRESSED");
		if (disableAll == false && !isFocusShotEngineInitialized)
		{
			mQueue = 0;
			showProgressIcon();
		}
		else
		{
				if (!exitingApp)
				{
					exitingApp = true;
					finish();
				}
			}
		}
	/**
	 * Save the JPEG image by running process from last saved state
	 * @param outFilePath : path where to save the image
	 */

	private void doSaveAs(String outFilePath)
	{
		// Runs on a worker thread with the spinner up; the caller hides it after this returns.
		Log.i(TAG, "SAVING JPG..."+outFilePath);
		// Operation mode 1 for a save, or 2 when the wanted rendering is the one the engine ran
		// last; it goes back to 0 after the call.
		mFocusShot.focusShotProc.s32OpMode = 1;
		int id = Constants.getRGBCacheId(mCurrentMode, mFocusedArea);
		if (id == prevEngMode)
			mFocusShot.focusShotProc.s32OpMode = 2;
		// Tells the engine where to write its JPEG.
		mFocusShot.focusShotProc.savePath = outFilePath;
		FocusShot.FocalRunParam sFocalRunParam = mFocusShot.runParam;
		// runParam is one shared object, so every field is set again for the current mode before
		// the call rather than trusting whatever the last run left.
		if (mCurrentMode == Constants.SS_MODE_ALLINFOCUS)
		{
			sFocalRunParam.s32ProcessMode = Constants.SS_MODE_ALLINFOCUS;
			FocusShot.AIFParam aifParam = mFocusShot.aifParam;
			// Two frames for all-in-focus, matching doAllInFocus and doInitialAIF.
			aifParam.s32Frames = 2;
			sFocalRunParam.sAllFocus = aifParam;
			sFocalRunParam.sOutFocus = mFocusShot.ofParam;
			sFocalRunParam.sReFocus = mFocusShot.rfParam;
			sFocalRunParam.s32NumThreads = 4;
			sFocalRunParam.s32NumFaces = info.mHeader2.mNumberOfFaces;
			sFocalRunParam.FocusPoint = mFocusShot.point;
			sFocalRunParam.ps32Progresscallback = 0;
		}
		else
		{
			// Area 0 uses the gallery out-focus mode and area 1 the reverse-focus mode, the same
			// choice doReFocus makes.
			if (mFocusedArea ==0)
				sFocalRunParam.s32ProcessMode = Constants.SS_MODE_OUTFOCUS_GALLERY;
			else
				sFocalRunParam.s32ProcessMode = Constants.SS_MODE_REVERSEFOCUS;
			FocusShot.AIFParam aifParam = mFocusShot.aifParam;
			sFocalRunParam.sAllFocus = aifParam;
			sFocalRunParam.sOutFocus = mFocusShot.ofParam;
			sFocalRunParam.sReFocus = mFocusShot.rfParam;
			sFocalRunParam.s32NumThreads = 4;
			sFocalRunParam.s32NumFaces = info.mHeader2.mNumberOfFaces;
			sFocalRunParam.FocusPoint = mFocusShot.point;
			// FocusPoint is the same object as mFocusShot.point, so writing the stored touch
			// position here also changes the point the all-in-focus paths later pass on.
			sFocalRunParam.FocusPoint.s32X = info.mHeader2.mTouch[0];
			sFocalRunParam.FocusPoint.s32Y = info.mHeader2.mTouch[1];
			sFocalRunParam.sReFocus.sTouchPoint.s32X = 0;
			sFocalRunParam.sReFocus.sTouchPoint.s32Y = 0;
		}
		inEngineCall = true;
		mTime = System.currentTimeMillis();
		// Its return code is not read here; whether the output file exists decides the next step.
		Engine.FocusShotProcess(mFocusShotHandle, mFocusShot.runParam, 0, mFocusShot.focusShotProc);
		Log.i("oftime", "FINAL FOCUSSHOTPROCESS: " + (System.currentTimeMillis() - mTime) + " ms");
		// When the engine wrote no file, the full-size YUYV buffer is compressed to JPEG at
		// quality 100 at the same path.
		if (!(new File(outFilePath).exists())) {
			Log.i("TAG","temporary jpeg file was not created... manual creation starts");
			YuvImage img = new YuvImage(outputData,ImageFormat.YUY2,mImageWidth,mImageHeight,null);
			File f = new File(outFilePath);
			try {
				boolean ret = f.createNewFile();
				if (ret == false) {
					Log.d(TAG, " File not created");
				}
				FileOutputStream fos = new FileOutputStream(f);
				try {
					img.compressToJpeg(new Rect(0,0,mImageWidth,mImageHeight),100,fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		inEngineCall = false;
		// Remembers this rendering so a later save of the same choice can use operation mode 2.
		prevEngMode = id;
		mFocusShot.focusShotProc.s32OpMode = 0;
		try
		{
			mTime = System.currentTimeMillis();
			// Writes the input's orientation and each GPS position tag it had; tags missing from
			// the input are left unset.
			ExifInterface exif = new ExifInterface(outFilePath);
			exif.setAttribute("Orientation", "" + mImageRotation);
			if (mExifInformation.gpsAltitude != null) exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, mExifInformation.gpsAltitude);
			if (mExifInformation.gpsAltitudeRef != null) exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, mExifInformation.gpsAltitudeRef);
			if (mExifInformation.gpsLatitude != null) exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, mExifInformation.gpsLatitude);
			if (mExifInformation.gpsLatitudeRef != null) exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, mExifInformation.gpsLatitudeRef);
			if (mExifInformation.gpsLongitude != null) exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, mExifInformation.gpsLongitude);
			if (mExifInformation.gpsLongitudeRef != null) exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, mExifInformation.gpsLongitudeRef);
			if (mExifInformation.gpsProcessMethod != null) exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, mExifInformation.gpsProcessMethod);
			exif.saveAttributes();
			Log.i("oftime", "RESTORING EXIF ATTRIBUTES: " + (System.currentTimeMillis() - mTime) + " ms");
			// The scanner connects asynchronously: onMediaScannerConnected scans the new file, and
			// onScanCompleted disconnects. conn must be assigned before connect() because both
			// callbacks use it.
			conn = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient()
			{
				@Override
				public void onScanCompleted(String path, Uri uri)
				{
					Log.i("oftime", "MediaScannerConnection time: " + (System.currentTimeMillis() - mTime) + " ms");
					conn.disconnect();
				}

				@Override
				public void onMediaScannerConnected()
				{
					conn.scanFile(outFilePath, "image/jpeg");
				}
			});
			conn.connect();
			mTime = System.currentTimeMillis();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

    /** Save the focus shot output in SEF format.
     *
     *  @throws IOException Throws exception when SEF update cannot be performed.
     */
	private void saveSefOutputAndExit() throws IOException
	{
		// Runs on the Save worker thread; every path that returns normally ends by finishing the
		// activity.
		Log.i(TAG, "SAVING OUTPUT AND EXITING...");
		// Read before the file is replaced, so its media-store dates can be restored afterwards;
		// -1 means none was found.
		long dateTaken = DataUtils.getDateTaken(SEFViewerActivity.this, mFilePath);
		// The engine first writes the chosen rendering to a fixed temporary path; the SEF data is
		// then attached to that copy.
		String fileName = Constants.TEMP_FILE_PATH;
		File tempFilename = new File(fileName);
		// Same operation-mode rule as doSaveAs: 1, or 2 when the wanted rendering is the one the
		// engine ran last.
		mFocusShot.focusShotProc.s32OpMode = 1;
		int id = Constants.getRGBCacheId(mCurrentMode, mFocusedArea);
		if (id == prevEngMode)
			mFocusShot.focusShotProc.s32OpMode = 2;
		mFocusShot.focusShotProc.savePath = fileName;

		inEngineCall = true;
		mTime = System.currentTimeMillis();
		Engine.FocusShotProcess(mFocusShotHandle, mFocusShot.runParam, 0, mFocusShot.focusShotProc);
		Log.i("oftime", "FINAL FOCUSSHOTPROCESS: " + (System.currentTimeMillis() - mTime) + " ms");
		// Same fallback as doSaveAs: compress the full-size YUYV buffer when the engine produced
		// no file.
		if (!(new File(fileName).exists())) {
			Log.i("TAG","temporary jpeg file was not created... manual creation starts");
			YuvImage img = new YuvImage(outputData,ImageFormat.YUY2,mImageWidth,mImageHeight,null);
			File f = new File(fileName);
			try {
				boolean val = f.createNewFile();
				Log.i(TAG, "val is " + val);
				FileOutputStream fos = new FileOutputStream(f);
				try {
					img.compressToJpeg(new Rect(0,0,mImageWidth,mImageHeight),100,fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		inEngineCall = false;
		// Without a meta record there is nothing to update, so the viewer closes without replacing
		// the file.
		if (info == null)
		{
			finish();
			return;
		}
		try
		{
			mTime = System.currentTimeMillis();
			ExifInterface exif = new ExifInterface(fileName);
			// Unlike doSaveAs, this copy also restores the capture date and the GPS date and time
			// tags.
			exif.setAttribute("Orientation", "" + mImageRotation);
			if (mExifInformation.gpsAltitude != null) exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, mExifInformation.gpsAltitude);
			if (mExifInformation.gpsAltitudeRef != null) exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, mExifInformation.gpsAltitudeRef);
			if (mExifInformation.gpsDateStamp != null) exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, mExifInformation.gpsDateStamp);
			if (mExifInformation.dateTime != null) exif.setAttribute(ExifInterface.TAG_DATETIME, mExifInformation.dateTime);
			if (mExifInformation.gpsLatitude != null) exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, mExifInformation.gpsLatitude);
			if (mExifInformation.gpsLatitudeRef != null) exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, mExifInformation.gpsLatitudeRef);
			if (mExifInformation.gpsLongitude != null) exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, mExifInformation.gpsLongitude);
			if (mExifInformation.gpsLongitudeRef != null) exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, mExifInformation.gpsLongitudeRef);
			if (mExifInformation.gpsProcessMethod != null) exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, mExifInformation.gpsProcessMethod);
			if (mExifInformation.gpsTimeStamp != null) exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, mExifInformation.gpsTimeStamp);
			exif.saveAttributes();
			Log.i("oftime", "RESTORING EXIF ATTRIBUTES: " + (System.currentTimeMillis() - mTime) + " ms");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Update the meta info with the selected values.
		info.updateProcessMode(mCurrentMode);
		// Stores the lens value used for the renderings, which initOutFocusEngine set from
		// mDefaultBlur.
		info.updateLens(mFocusShot.ofParam.s32Lens);
		// Front gives {1, 0} and rear gives {0, 1}; initSEF reads a 1 in the second entry back as
		// the rear area.
		info.updateSelectedBoxes(new int[]{
				mFocusedArea == 0 ? 1 : 0,
				mFocusedArea == 0 ? 0 : 1});
		mTime = System.currentTimeMillis();
		// The current record is kept so it can be written back into the source if the copy to the
		// temp file fails.
		byte[] metaInfoBackup = SEF.getSEFData(mSefFile,"FocusShot_Meta_Info");
		// The updated record is written into the source file first, so copyAllSEFData carries it
		// over with the other entries.
		SEF.addSEFData(mSefFile,"FocusShot_Meta_Info",info.getMetaInfo(),0x840, 0x01);
		Log.i("oftime", "ADDING UPDATED METAINFO TO SEF: " + (System.currentTimeMillis() - mTime) + " ms");
		mTime = System.currentTimeMillis();
		// A positive result means the SEF data reached the temporary file. The original is then
		// replaced by a copy of the temp file at the same path, the temp file is removed, and
		// the media store dates are restored.
		if (SEF.copyAllSEFData(mSefFile, tempFilename) > 0)
		{
			Log.i("oftime", "COPYING SEF DATA: " + (System.currentTimeMillis() - mTime) + " ms");
			mTime = System.currentTimeMillis();
			File toSavePath = new File(mFilePath);
			// The copy goes to a file beside the original, which it replaces only once complete,
			// so a failed write leaves the original as it was.
			File partPath = new File(mFilePath + ".part");
			FileChannel inputChannel = null;
			FileChannel outputChannel = null;
			try
			{
				// Copies the whole temp file into the .part file in one transfer.
				inputChannel = new FileInputStream(new File(fileName)).getChannel();
				outputChannel = new FileOutputStream(partPath).getChannel();
				if(outputChannel.transferFrom(inputChannel, 0, inputChannel.size()) == 0) {
					Log.d(TAG," Bytes Transfer success ");
				}
			}
			finally
			{
				// Both channels are closed even if the transfer throws, which then propagates to
				// the caller.
				if (inputChannel != null) inputChannel.close();
				if (outputChannel != null) outputChannel.close();
			}
			// The finished copy takes the original's place.
			boolean val = partPath.renameTo(toSavePath);
			Log.i(TAG, " val is " + val);
			// The media-store title is the name without its last extension, so "IMG_1.jpg" becomes
			// "IMG_1".
			String title = toSavePath.getName();
			if (title.contains("."))
			{
				int index = title.lastIndexOf('.');
				title = title.substring(0, index);
			}
			long imgSize = toSavePath.length();
			Log.i("oftime", "RESTORING ORIGINAL FILE:" + (System.currentTimeMillis() - mTime) + " ms");
			// Modification time in seconds, as passed to DataUtils.saveImageInfo.
			long fileModifiedTime = System.currentTimeMillis() / 1000;
			Log.i(TAG, "MODIFIED TIME: " + fileModifiedTime);
			boolean deleted = (new File(fileName)).delete();
			Log.i(TAG, "var is " + deleted);
			// Dates are restored only when the original capture date was found.
			if (dateTaken != -1)
			{
				mTime = System.currentTimeMillis();
				DataUtils.saveImageInfo(SEFViewerActivity.this, mFilePath, dateTaken, fileModifiedTime, title, imgSize);
				Log.i("oftime", "RESTORING DATEFIELDS :" + (System.currentTimeMillis() - mTime) + " ms");
			}
		}
		else
		{
			// The copy failed: put the previous meta record back into the source and drop the temp
			// file, leaving the original image as it was.
			SEF.addSEFData(mSefFile,"FocusShot_Meta_Info",metaInfoBackup,0x840, 0x01);
			boolean val = (new File(fileName)).delete();
			Log.d(TAG, " val is " + val);
		}
		finish();
	}

    /** Process the image with out focus effect.
     */
	private void doReFocus()
	{
		// The mode is set before the readiness check, so the buttons show the choice even when the
		// request is parked.
		setCurrentMode(Constants.SS_MODE_REFOCUS);
		// Engine not ready: park the request; onPostExecute calls this method again once setup
		// ends.
		if (!isFocusShotEngineInitialized)
		{
			mQueue = Constants.SS_MODE_REFOCUS;
			showProgressIcon();
		}
		else
		{
			// Taps and Save wait while the engine runs; the result or the cover hides the progress.
			showProgressIcon();
			// Parameters are filled on the main thread before the worker starts; the worker passes
			// this same runParam object.
			FocusShot.FocalRunParam sFocalRunParam = mFocusShot.runParam;
			if (mFocusedArea == 0)
				sFocalRunParam.s32ProcessMode = Constants.SS_MODE_OUTFOCUS_GALLERY;
			else
				sFocalRunParam.s32ProcessMode = Constants.SS_MODE_REVERSEFOCUS;
			FocusShot.AIFParam aifParam = mFocusShot.aifParam;
			sFocalRunParam.sAllFocus = aifParam;
			sFocalRunParam.sOutFocus = mFocusShot.ofParam;
			sFocalRunParam.sReFocus = mFocusShot.rfParam;
			sFocalRunParam.s32NumThreads = 4;
			sFocalRunParam.s32NumFaces = info.mHeader2.mNumberOfFaces;
			sFocalRunParam.FocusPoint = mFocusShot.point;
			sFocalRunParam.FocusPoint.s32X = info.mHeader2.mTouch[0];
			sFocalRunParam.FocusPoint.s32Y = info.mHeader2.mTouch[1];
			sFocalRunParam.sReFocus.sTouchPoint.s32X = 0;
			sFocalRunParam.sReFocus.sTouchPoint.s32Y = 0;
			Log.i(TAG, "APPLYING REFOCUS AT " + sFocalRunParam.sReFocus.sTouchPoint.s32X + "," + sFocalRunParam.sReFocus.sTouchPoint.s32Y);
			sFocalRunParam.ps32Progresscallback = 0;
			mReturnCode = 0;
			Log.i(TAG, "isFocusChanged() " + isFocusChanged());
			// False when the choice matches the rendering already stored in the file, so the cover
			// is shown without running the engine.
			if (isFocusChanged())
			{
				new Thread()
				{
					public void run()
					{
						// Holding the activity monitor makes engine runs and rgbCache writes
						// happen one worker at a time.
						synchronized (SEFViewerActivity.this)
						{
							// The id is taken inside the lock from the current fields, so it
							// matches the choice at the moment the worker runs.
							int id = Constants.getRGBCacheId(mCurrentMode, mFocusedArea);
							// A cached rendering skips the engine; mReturnCode stays at the 0 set
							// before the thread started, so the cache is shown.
							if (rgbCache[id] == null)
							{
								long time = System.currentTimeMillis();
								inEngineCall = true;
								mReturnCode = Engine.FocusShotProcess(mFocusShotHandle, sFocalRunParam, 0,
										mFocusShot.focusShotProc);
								prevEngMode = id;
								inEngineCall = false;
								// When the activity is closing, the worker returns without posting
								// anything or touching the cache.
								if (exitingApp) return;
								Log.i("oftime", (mFocusedArea == 0 ? "OF" :
										"ROF") + " PROCESSING TIME " + ((System.currentTimeMillis() - time)) + " ms");
								Log.i(TAG, "FocusShotProcess returned: " + mReturnCode);
								if (mReturnCode == 0)
								{
									// The display-size result is copied out of ps32PrevBuf, which
									// the next run overwrites; prepareOutput reads the slot as
									// height by width for 90 and 270 degree rotations.
									rgbCache[id] = new int[RGB_IMAGE_WIDTH * RGB_IMAGE_HEIGHT];
									DataUtils.copyRGBArray(mFocusShot.focusShotProc.ps32PrevBuf, rgbCache[id],
											RGB_IMAGE_WIDTH, RGB_IMAGE_HEIGHT, mImageRotation);
								}
							}
							if (mReturnCode == 0)
							{
								// MSG_OUTPUT_UPDATED builds the bitmap and then hides the spinner.
								mHandler.sendEmptyMessage(MSG_OUTPUT_UPDATED);
							}
							else
							{
								// On failure the file's own image is put back and the controls are
								// released.
								mHandler.sendEmptyMessage(MSG_SHOW_COVER);
								hideProgressIcon();
							}
						}
					}
				}.start();
			}
			else
			{
				mHandler.sendEmptyMessage(MSG_SHOW_COVER);
				hideProgressIcon();
			}
		}
	}

    /** Process the Image with all in focus effect
     *
     */
	private void doAllInFocus()
	{
		Log.i(TAG, "ALL IN FOCUS");
		// Same structure as doReFocus: park the request while loading, otherwise run or reuse the
		// cached rendering on a worker thread.
		setCurrentMode(Constants.SS_MODE_ALLINFOCUS);
		if (!isFocusShotEngineInitialized)
		{
			mQueue = Constants.SS_MODE_ALLINFOCUS;
			showProgressIcon();
		}
		else
		{
			showProgressIcon();
			FocusShot.FocalRunParam sFocalRunParam = mFocusShot.runParam;
			sFocalRunParam.s32ProcessMode = Constants.SS_MODE_ALLINFOCUS;
			FocusShot.AIFParam aifParam = mFocusShot.aifParam;
			// Two frames, as in doInitialAIF and the all-in-focus save.
			aifParam.s32Frames = 2;
			sFocalRunParam.sAllFocus = aifParam;
			sFocalRunParam.sOutFocus = mFocusShot.ofParam;
			sFocalRunParam.sReFocus = mFocusShot.rfParam;
			sFocalRunParam.s32NumThreads = 4;
			sFocalRunParam.s32NumFaces = info.mHeader2.mNumberOfFaces;
			// The focus point is left as the last refocus or save set it.
			sFocalRunParam.FocusPoint = mFocusShot.point;
			sFocalRunParam.FocusPoint.s32X = mFocusShot.point.s32X;
			sFocalRunParam.FocusPoint.s32Y = mFocusShot.point.s32Y;
			sFocalRunParam.ps32Progresscallback = 0;
			mReturnCode = 0;
			if (isFocusChanged())
				{
					// As in doReFocus, the engine runs on a worker thread holding the activity
					// monitor, so the screen keeps responding.
					new Thread()
					{
					public void run()
					{
					synchronized (SEFViewerActivity.this)
					{
						// Slot id for the all-in-focus choice, computed inside the lock as in
						// doReFocus.
						int id = Constants.getRGBCacheId(mCurrentMode, mFocusedArea);
						if (rgbCache[id] == null)
						{
							long time = System.currentTimeMillis();
							inEngineCall = true;
							mReturnCode = Engine.FocusShotProcess(mFocusShotHandle, sFocalRunParam, 0,
									mFocusShot.focusShotProc);
							prevEngMode = id;
							inEngineCall = false;
							// As in doReFocus, a closing activity makes the worker return before
							// caching or posting.
							if (exitingApp) return;
							Log.i("oftime", "AIF PROCESSING TIME " + ((System.currentTimeMillis() - time)) + " ms");
							Log.i(TAG, "FocusShotProcess returned: " + mReturnCode);
							if (mReturnCode == 0)
							{
								rgbCache[id] = new int[RGB_IMAGE_WIDTH * RGB_IMAGE_HEIGHT];
								DataUtils.copyRGBArray(mFocusShot.focusShotProc.ps32PrevBuf, rgbCache[id], RGB_IMAGE_WIDTH,
										RGB_IMAGE_HEIGHT, mImageRotation);
							}
						}
						if (mReturnCode == 0)
						{
							mHandler.sendEmptyMessage(MSG_OUTPUT_UPDATED);
						}
						else
						{
							mHandler.sendEmptyMessage(MSG_SHOW_COVER);
							hideProgressIcon();
						}
					}
					}
					}.start();
			}
			else
			{
				mHandler.sendEmptyMessage(MSG_SHOW_COVER);
				hideProgressIcon();
			}
		}
	}

    /** Check to see if same focus mode is still applied.
     *
     *  @return true if the mode (and focused area) have changed. False otherwise.
     */
	private boolean isFocusChanged()
	{
		Log.i(TAG, "mCurrentMode, mFocusedArea " + mCurrentMode + "," + mFocusedArea);
		Log.i(TAG, "mCoverImageMode, mCoverFocusedArea " + mCoverImageMode + "," + mCoverFocusedArea);
		// False only when both the current choice and the stored one are all-in-focus, or both are
		// refocus with the same area. Stored refocus-front with a tap on Rear gives true and a new
		// rendering; a stored mode other than these two never matches.
		return !((mCurrentMode == Constants.SS_MODE_ALLINFOCUS && mCoverImageMode == Constants.SS_MODE_ALLINFOCUS)
				|| (mCurrentMode == Constants.SS_MODE_REFOCUS && mCurrentMode == mCoverImageMode
					&& mFocusedArea == mCoverFocusedArea));
	}

    /** Parse the SEF file and extract all the images.
     * A lot of buffers will be allocated during this activity.
     * @throws IOException SEF file open and read task may cause IOException.
     */
	private void initSEF() throws IOException
	{
		// Runs on the InitAsyncTask thread and sets disableAll instead of throwing when the
		// content is incomplete.
		Log.i(TAG, "INITIALIZING SEF.." + System.currentTimeMillis());
		int count = SEF.getSEFDataCount(mSefFile);
		String[] keyNames = SEF.listKeyNames(mSefFile);
		// At least four entries are needed: the AF frame, the meta record, the depth map and one
		// more frame. Fewer, or no key list, disables the viewer.
		if (keyNames != null && count >= 4)
		{
			for (String keyName : keyNames)
				Log.i(TAG, "SEF KEY - " + keyName);
			// Five entries give two further-frame slots, for "FocusShot_2" and "FocusShot_3".
			infData = new byte[count - 3][];

			// Two bytes per pixel, so a 4000x3000 image needs 24,000,000 bytes.
			outputData = new byte[mImageWidth * mImageHeight * 2];

			for (int i = 0; i < count && i < keyNames.length; ++i)
			{
				byte[] data = SEF.getSEFData(mSefFile, keyNames[i]);
				if (keyNames[i].equals("FocusShot_1"))
				{
					Log.i(TAG, "AF RECEIVED FROM SEF, size : " + data.length);
					afData = data;
				}
				else if (keyNames[i].equals("FocusShot_Meta_Info"))
				{
					Log.i(TAG, "META INFO RECEIVED FROM SEF, size : " + data.length);
					info = new FocusShotMetaInfo(data);
					// A 1 in the second selected-box entry means the rear area; anything else
					// means front.
					if (info.mHeader2.mSelectedFocusBox[1] == 1) mFocusedArea = 1;
					else
						mFocusedArea = 0;
					mCurrentMode = info.mHeader2.mProcessMode;
					// Stored modes other than the three handled here are treated as refocus.
					if (mCurrentMode != Constants.SS_MODE_OUTFOCUS_GALLERY && mCurrentMode != Constants.SS_MODE_ALLINFOCUS
							&& mCurrentMode != Constants.SS_MODE_REFOCUS) mCurrentMode = Constants.SS_MODE_REFOCUS;
					// Records what the stored image shows, so isFocusChanged can skip the engine
					// when the choice matches.
					mCoverFocusedArea = mFocusedArea;
					mCoverImageMode = mCurrentMode;
					Log.i(TEMP, "INFO RECEIVED : " + info.mHeader2.mReturnCode + ", " + info.mHeader2.mNumberOfInputs);
					Log.i(TAG, "METAINFO :" + info.toString());
				}
				else if (keyNames[i].equals("FocusShot_Map"))
				{
					Log.i(TAG, "DEPTH MAP RECEIVED FROM SEF, size : " + data.length);
					depthData = data;
				}
				else
				{
					Log.i(TAG, "keyNames[i] "+keyNames[i]);
					// The number after the ten-character "FocusShot_" prefix picks the slot:
					// "FocusShot_3" goes to slot 1. A non-numeric suffix is caught and logged, and
					// ids outside 2 to count-2 are ignored.
					if (keyNames[i].startsWith("FocusShot_"))
					{
						try
						{
							int id = Integer.parseInt(keyNames[i].substring(10,
									keyNames[i].length()));
							Log.i(TAG, "id = " + id);
							if (id >= 2 && id - 2 < infData.length)
							{
								infData[id - 2] = data;
								Log.i(TAG, "INF RECEIVED FROM SEF, size : " + data.length);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			// Disabled when the AF frame, the first further frame, the depth map or the meta
			// record is missing, when the record reports a non-zero return code, or when it lists
			// fewer than two inputs.
			disableAll = (afData == null || infData == null || infData.length <= 0 || infData[0] == null || depthData == null) ||
					info == null || info.mHeader2.mReturnCode != 0 ||
					info.mHeader2.mNumberOfInputs <= 1;
			Log.i(TAG, "disableAll = " + disableAll);
			Log.i(TAG, "output buffer size is " + outputData.length);
		}
		else
		{
			disableAll = true;
		}
	}

    /** Initialize the Out focus Engine.
     *
     */
	private void initOutFocusEngine()
	{
		// Runs on the InitAsyncTask thread after initSEF succeeded; any failure sets disableAll
		// and leaves isFocusShotEngineInitialized false.
		Log.i(TAG, "INITIALIZING FOCUS SHOT ENGINE");
		mFocusShot = new FocusShot();
		mTime = System.currentTimeMillis();
		// A zero handle means the engine could not be created.
		mFocusShotHandle = Engine.FocusShotCreate();
		Log.i("oftime", "Engine.FocusShotCreate " + (System.currentTimeMillis() - mTime) + " ms");
		if (mFocusShotHandle == 0) disableAll = true;
		else
		{
			// Full-size YUYV plane, two bytes per pixel per row, backed by outputData so the
			// engine writes its output there.
			FocusShot.FocalImagePlane fOutImg = mFocusShot.outdata;
			fOutImg.s32Width = mImageWidth;
			fOutImg.s32Height = mImageHeight;
			fOutImg.s32Pitch = mImageWidth * 2;
			fOutImg.s32TopLeft = 0;
			fOutImg.s32ImgFmt = Constants.SS_FORMAT_YUYV422;
			fOutImg.ps8PacData = outputData;
			fOutImg.s32FCode = 0;
			// Single-channel depth plane at half width and full height: 4000x3000 gives 2000x3000
			// with a 2000-byte row pitch.
			FocusShot.FocalImagePlane fDepthMap = mFocusShot.mapData;
			fDepthMap.s32Width = mImageWidth / 2;
			fDepthMap.s32Height = mImageHeight;
			fDepthMap.s32Pitch = mImageWidth / 2;
			fDepthMap.s32TopLeft = 0;
			fDepthMap.s32ImgFmt = Constants.SS_FORMAT_Y;
			fDepthMap.ps8PacData = depthData;
			fDepthMap.s32FCode = 1;
			mTime = System.currentTimeMillis();
			// Input count is the AF frame plus every further-frame slot, including slots left
			// empty.
			int retValue = Engine.FocusShotInit(mFocusShotHandle, fOutImg, fDepthMap, infData.length + 1, 1);
			Log.i("oftime", "Engine.FocusShotInit " + (System.currentTimeMillis() - mTime) + " ms");
			if (retValue != 0)
			{
				disableAll = true;
			}
			else
			{
				Log.i(TAG, "FocusShotSetInputFrame "+afData.length+",0,"+info.secondHeader().mFocalCodes[0]);
				mTime = System.currentTimeMillis();
				// The AF frame is input 0 with focal code 0; further frame i is input i+1 with
				// focal code i+1.
				retValue = Engine.FocusShotSetInputFrame(mFocusShotHandle, afData, afData.length, mImageWidth,
						mImageHeight, 0, info.mHeader2.mFocalCodes[0]);
				Log.i("oftime", "Engine.FocusShotSetInputFrame(af) " + (System.currentTimeMillis() - mTime) + " ms");
				if (retValue != 0)
				{
					disableAll = true;
				}
				else
				{
					// The engine has the frame now, so the Java copy is released.
					afData = null;
					for (int i = 0; i < infData.length; ++i)
					{
						// Empty slots are skipped, but later frames keep their own index and focal
						// code.
						if (infData[i] != null)
						{
							Log.i(TAG, "FocusShotSetInputFrame " + infData[i].length + "," + (i + 1)+","+info.secondHeader().mFocalCodes[i+1]);
							mTime = System.currentTimeMillis();
							retValue = Engine.FocusShotSetInputFrame(mFocusShotHandle, infData[i], infData[i].length,
									mImageWidth, mImageHeight, i + 1, info.mHeader2.mFocalCodes[i+1]);
							Log.i("oftime", "Engine.FocusShotSetInputFrame(inf) " + (System.currentTimeMillis() - mTime) + " ms");
							if (retValue != 0)
							{
								disableAll = true;
								// Leaves the engine uninitialized; with disableAll set, onDestroy
								// neither waits for it nor releases it.
								return;
							}
						}
					}
					infData = null;
					// Processing starts in operation mode 0 with the original and display sizes
					// and a display-size preview buffer shared by every later run.
					mFocusShot.focusShotProc.s32OpMode = 0;
					mFocusShot.focusShotProc.s32OrgWidth = mImageWidth;
					mFocusShot.focusShotProc.s32OrgHeight = mImageHeight;
					mFocusShot.focusShotProc.s32DispWidth = RGB_IMAGE_WIDTH;
					mFocusShot.focusShotProc.s32DispHeight = RGB_IMAGE_HEIGHT;
					mFocusShot.focusShotProc.ps32PrevBuf = new int[RGB_IMAGE_WIDTH * RGB_IMAGE_HEIGHT];
					mFocusShot.ofParam.s32Lens = mDefaultBlur;
					// The initial all-in-focus run happens before the ready flag is set, so
					// replayed actions start only after it; the flag is set even when that run
					// fails.
					if (disableAll == false) doInitialAIF();
					isFocusShotEngineInitialized = true;
					Log.i(TAG, "INITIALIZING FOCUS SHOT ENGINE DONE");
					Log.i(TAG,"IsFastJpegCodecUsed: "+Engine.IsFastJpegCodecUsed());
					// The engine has the depth map now, so the Java copy is released.
					depthData = null;
				}
			}
		}
	}

    /** Obtain an all focus image as the default screen image.
     */
	private void doInitialAIF()
	{
		// Runs on the InitAsyncTask thread; only its return code is used, and a non-zero result
		// sets mDisableAIF. Its output is neither cached nor shown.
		FocusShot.FocalRunParam sFocalRunParam = mFocusShot.runParam;
		sFocalRunParam.s32ProcessMode = Constants.SS_MODE_ALLINFOCUS;
		FocusShot.AIFParam aifParam = mFocusShot.aifParam;
		aifParam.s32Frames = 2;
		sFocalRunParam.sAllFocus = aifParam;
		sFocalRunParam.sOutFocus = mFocusShot.ofParam;
		sFocalRunParam.sReFocus = mFocusShot.rfParam;
		sFocalRunParam.s32NumThreads = 4;
		sFocalRunParam.s32NumFaces = info.mHeader2.mNumberOfFaces;
		sFocalRunParam.FocusPoint = mFocusShot.point;
		sFocalRunParam.FocusPoint.s32X = mFocusShot.point.s32X;
		sFocalRunParam.FocusPoint.s32Y = mFocusShot.point.s32Y;
		sFocalRunParam.ps32Progresscallback = 0;
		Log.i(TAG, "mFocusShot.focusShotProc.s32DispHeight " + mFocusShot.focusShotProc.s32DispHeight);
		Log.i(TAG, "mFocusShot.focusShotProc.s32DispWidth " + mFocusShot.focusShotProc.s32DispWidth);
		Log.i(TAG, "mFocusShot.focusShotProc.s32OrgWidth " + mFocusShot.focusShotProc.s32OrgWidth);
		Log.i(TAG, "mFocusShot.focusShotProc.s32OrgHeight " + mFocusShot.focusShotProc.s32OrgHeight);
		Log.i(TAG, "mFocusShot.focusShotProc.s32OpMode " + mFocusShot.focusShotProc.s32OpMode);
		Log.i(TAG, "mFocusShot.focusShotProc.ps32PrevBuf.length " + mFocusShot.focusShotProc.ps32PrevBuf.length);
		Log.i(TAG, "INITIAL ALL IN FOCUS");
		long time = System.currentTimeMillis();
		inEngineCall = true;
		mReturnCode = Engine.FocusShotProcess(mFocusShotHandle, sFocalRunParam, 0, mFocusShot.focusShotProc);
		inEngineCall = false;
		if (exitingApp) return;
		Log.i(TAG, "Engine.FocusShotProcess doInitialAIF returned " + mReturnCode);
		if (mReturnCode != 0)
		{
			mDisableAIF = true;
		}
		Log.i("oftime", "initial AllinFocus " + ((System.currentTimeMillis() - time)) + " ms");
		Log.i(TAG, "PROCESSING TIME " + ((System.currentTimeMillis() - time)) + " ms");
	}

    /** Update the RGB output buffer with the result of the out focus processing.
     */
	private void prepareOutput()
	{
		// Runs on the worker started for MSG_OUTPUT_UPDATED and fills mDisplayBmp from the current
		// choice's cache slot.
		Log.i(TAG, "PREPARING OUTPUT BITMAP mode,focused " + mCurrentMode + "," + mFocusedArea);

		int id = Constants.getRGBCacheId(mCurrentMode, mFocusedArea);
		// Returns when onDestroy has cleared the cache or the slot was never filled.
		if (rgbCache == null || rgbCache[id] == null) return;
		if (mDisplayBmp == null)
		{
			// Created once and reused; for 90 or 270 degree rotations the sides swap, so a
			// 1440x1080 preview becomes a 1080x1440 bitmap.
			if (mImageRotation == ExifInterface.ORIENTATION_ROTATE_90 || mImageRotation == ExifInterface.ORIENTATION_ROTATE_270) mDisplayBmp = Bitmap.createBitmap(RGB_IMAGE_HEIGHT, RGB_IMAGE_WIDTH, Bitmap.Config.ARGB_8888);
			else
				mDisplayBmp = Bitmap.createBitmap(RGB_IMAGE_WIDTH, RGB_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
		}
		// The row stride equals the bitmap width in each orientation, so the cache is read as
		// tightly packed rows.
		if (mImageRotation == ExifInterface.ORIENTATION_ROTATE_90 || mImageRotation == ExifInterface.ORIENTATION_ROTATE_270)
			mDisplayBmp.setPixels(rgbCache[id], 0, RGB_IMAGE_HEIGHT, 0, 0, RGB_IMAGE_HEIGHT, RGB_IMAGE_WIDTH);
		else
			mDisplayBmp.setPixels(rgbCache[id], 0, RGB_IMAGE_WIDTH, 0, 0, RGB_IMAGE_WIDTH, RGB_IMAGE_HEIGHT);
	}

	@Override
	public void finish()
	{
		Log.i(TAG, "CLOSING APP - FILE: " + mFilePath + " " + System.currentTimeMillis());
		super.finish();
		// Closing has no transition animation.
		overridePendingTransition(0, 0);
	}

    /** Turn on the progress bar.
     */
	private void showProgressIcon()
	{
		// The flag changes at once on the calling thread, so later checks see it before the
		// message runs; hasMessages keeps repeated calls to a single pending message.
		effectInProgress = true;
		if(!mHandler.hasMessages(MSG_SHOW_PROGRESS)){
			mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
		}
	}

    /** Turn off the progress bar.
     */
	private void hideProgressIcon()
	{
		// Mirror of showProgressIcon; safe to call from worker threads because only the message
		// touches views.
		effectInProgress = false;
		if(!mHandler.hasMessages(MSG_HIDE_PROGRESS)){
			mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
		}
	}

    /** Utility function to enable all the views.
     */
	private void enableAllViews()
	{
		mFrontFocus.setEnabled(true);
		mRearFocus.setEnabled(true);
		// All focus comes back only if the initial all-in-focus run succeeded.
		mAllFocus.setEnabled(!mDisableAIF);
		if(mSave != null){
			mSave.setEnabled(true);
			if (DataUtils.isZeroFamily()|| DataUtils.isNobleFamily()
					|| DataUtils.isHeroFamily() || DataUtils.isValleyFamily()
					|| DataUtils.isTabletFamily()) {
			}else {
				// Full icon opacity outside the listed families and on the K family;
				// disableAllViews uses 102 of 255, about 40%.
				mSave.getIcon().setAlpha(255);
			}
			if(DataUtils.isKFamily()){
				 mSave.getIcon().setAlpha(255);
			}
		}
		if(mSaveAs != null){
			mSaveAs.setEnabled(true);
		}

	}

    /** Utility function to disable all the views.
     */
	private void disableAllViews()
	{
		// Called for MSG_SHOW_PROGRESS so no choice or save can start while work runs.
		mFrontFocus.setEnabled(false);
		mRearFocus.setEnabled(false);
		mAllFocus.setEnabled(false);
		if(mSave != null){
			mSave.setEnabled(false);
			if (DataUtils.isZeroFamily()|| DataUtils.isNobleFamily()
					|| DataUtils.isHeroFamily() || DataUtils.isValleyFamily()
					|| DataUtils.isTabletFamily()) {
			}else {
				mSave.getIcon().setAlpha(102);
			}
			if(DataUtils.isKFamily()){
				mSave.getIcon().setAlpha(102);
			}
		}
		if(mSaveAs != null){
			mSaveAs.setEnabled(false);
		}
	}

    /** Initialize all the views with the callback listener.
     */
	private void initAllViews()
	{
		// Gives the three focus buttons the same typeface, single-line marquee text with faded
		// edges, and the shared click listener.
		Typeface font = Typeface.create("sec-roboto-light", Typeface.NORMAL);
		mFrontFocus = (TextView) findViewById(R.id.front_focus);
		mFrontFocus.setTypeface(font);
		mRearFocus = (TextView) findViewById(R.id.rear_focus);
		mRearFocus.setTypeface(font);
		mAllFocus = (TextView) findViewById(R.id.all_focus);
		mAllFocus.setTypeface(font);
		mFrontFocus.setSingleLine();
		mFrontFocus.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mFrontFocus.setHorizontalFadingEdgeEnabled(true);
		mRearFocus.setSingleLine();
		mRearFocus.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mRearFocus.setHorizontalFadingEdgeEnabled(true);
		mAllFocus.setSingleLine();
		mAllFocus.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mAllFocus.setHorizontalFadingEdgeEnabled(true);
		mFrontFocus.setOnClickListener(mOnClickListener);
		mRearFocus.setOnClickListener(mOnClickListener);
		mAllFocus.setOnClickListener(mOnClickListener);

	}

	/**
	 * 300 ms fade-in of the bottom bar, kept at full opacity afterwards; skipped when the chosen
	 * layout did not set mBottomLayout.
	 */
	private void startBottommenuAnim(){
	AlphaAnimation animation = new AlphaAnimation(0.0f,1.0f);
	animation.setDuration(300);
	animation.setFillAfter(true);
	if (mBottomLayout != null){
	mBottomLayout.startAnimation(animation);
	}
}

    /** Utility function to update all the views according to the current state.
     */
	private void updateAllViews()
	{
		// Redraws the three buttons: text colors by device family, then the selected icon for
		// all-in-focus, front or rear, with sizes from the tablet or hero dimensions where bounds
		// are set by hand.
		Rect drawableRectTablet = new Rect(
		        0,
		        0,
		        getResources().getDimensionPixelSize(R.dimen.icon_width_tablet),
		        getResources().getDimensionPixelSize(R.dimen.icon_height_tablet));
		Rect drawableRectHero = new Rect(
		        0,
		        0,
		        getResources().getDimensionPixelSize(R.dimen.icon_width_hero),
		        getResources().getDimensionPixelSize(R.dimen.icon_height_hero));
		if(DataUtils.isTabletFamily()) {
			mFrontFocus.setTextColor(getResources().getColorStateList(R.color.white));
			mRearFocus.setTextColor(getResources().getColorStateList(R.color.white));
			mAllFocus.setTextColor(getResources().getColorStateList(R.color.white));

		}else if(DataUtils.isZeroFamily() || DataUtils.isHeroFamily()
				|| DataUtils.isNobleFamily() || DataUtils.isValleyFamily()) {
			if (DataUtils.isKFamily()){
				mFrontFocus.setTextColor(getResources().getColorStateList(R.drawable.text_color_selector));
				mRearFocus.setTextColor(getResources().getColorStateList(R.drawable.text_color_selector));
				mAllFocus.setTextColor(getResources().getColorStateList(R.drawable.text_color_selector));
			}else{
				mFrontFocus.setTextColor(getResources().getColorStateList(R.drawable.text_color_selector_zero));
				mRearFocus.setTextColor(getResources().getColorStateList(R.drawable.text_color_selector_zero));
				mAllFocus.setTextColor(getResources().getColorStateList(R.drawable.text_color_selector_zero));
			}
		}else {
			mFrontFocus.setTextColor(getResources().getColorStateList(R.drawable.text_color_selector));
			mRearFocus.setTextColor(getResources().getColorStateList(R.drawable.text_color_selector));
			mAllFocus.setTextColor(getResources().getColorStateList(R.drawable.text_color_selector));
		}
		// All-in-focus shows as selected only when it is enabled; otherwise the front or rear
		// icons follow mFocusedArea.
		if (!mDisableAIF && mCurrentMode == Constants.SS_MODE_ALLINFOCUS)
		{
			if(DataUtils.isTabletFamily()) {
				Drawable d = getResources().getDrawable(R.drawable.aif_sel_tablet);
				Drawable f = getResources().getDrawable(R.drawable.ff_nor_tablet);
				Drawable r = getResources().getDrawable(R.drawable.rf_nor_tablet);
				d.setBounds(drawableRectTablet);
				f.setBounds(drawableRectTablet);
				r.setBounds(drawableRectTablet);
				mAllFocus.setCompoundDrawables(null, d, null, null);
				mFrontFocus.setCompoundDrawables(null, f, null, null);
				mRearFocus.setCompoundDrawables(null, r, null, null);
			}
			else if ((DataUtils.isZeroFamily() || DataUtils.isNobleFamily() || DataUtils.isValleyFamily()
					|| DataUtils.isKFamily() || DataUtils.isHeroFamily()) == false) {
				Drawable d = getResources().getDrawable(R.drawable.aif_sel);
				Drawable f = getResources().getDrawable(R.drawable.ff_nor);
				Drawable r = getResources().getDrawable(R.drawable.rf_nor);
				mAllFocus.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
				mFrontFocus.setCompoundDrawablesWithIntrinsicBounds(null, f, null, null);
				mRearFocus.setCompoundDrawablesWithIntrinsicBounds(null, r, null, null);
			} else if (DataUtils.isDeltaModels() == true) {
				Drawable d = getResources().getDrawable(R.drawable.aif_sel_noble);
				Drawable f = getResources().getDrawable(R.drawable.ff_nor_noble);
				Drawable r = getResources().getDrawable(R.drawable.rf_nor_noble);
				d.setBounds(drawableRectHero);
				f.setBounds(drawableRectHero);
				r.setBounds(drawableRectHero);
				mAllFocus.setCompoundDrawables(null, d, null, null);
				mFrontFocus.setCompoundDrawables(null, f, null, null);
				mRearFocus.setCompoundDrawables(null, r, null, null);
				mAllFocus.setBackgroundResource(R.drawable.selected_state_background);
				mFrontFocus.setBackgroundColor(Color.TRANSPARENT);
				mRearFocus.setBackgroundColor(Color.TRANSPARENT);
			} else if (DataUtils.isKFamily()) {
				Drawable d = getResources().getDrawable(R.drawable.aif_sel);
				Drawable f = getResources().getDrawable(R.drawable.ff_nor);
				Drawable r = getResources().getDrawable(R.drawable.rf_nor);
				mAllFocus.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
				mFrontFocus.setCompoundDrawablesWithIntrinsicBounds(null, f, null, null);
				mRearFocus.setCompoundDrawablesWithIntrinsicBounds(null, r, null, null);
			} else {
				Drawable d = getResources().getDrawable(R.drawable.aif_sel_zero);
				Drawable f = getResources().getDrawable(R.drawable.ff_nor_zero);
				Drawable r = getResources().getDrawable(R.drawable.rf_nor_zero);
				d.setBounds(drawableRectHero);
				f.setBounds(drawableRectHero);
				r.setBounds(drawableRectHero);
				mAllFocus.setCompoundDrawables(null, d, null, null);
				mFrontFocus.setCompoundDrawables(null, f, null, null);
				mRearFocus.setCompoundDrawables(null, r, null, null);
				mAllFocus.setBackgroundResource(R.drawable.selected_state_background);
				mFrontFocus.setBackgroundColor(Color.TRANSPARENT);
				mRearFocus.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		else if (mFocusedArea == 0)
		{
			// A disabled All focus button keeps whatever icon it already has.
			if (!mDisableAIF)
			{
				if (DataUtils.isTabletFamily()) {
					Drawable d = getResources().getDrawable(R.drawable.aif_nor_tablet);
					d.setBounds(drawableRectTablet);
					mAllFocus.setCompoundDrawables(null, d, null, null);
				}else if ((DataUtils.isZeroFamily() || DataUtils.isNobleFamily() || DataUtils.isValleyFamily()
						|| DataUtils.isKFamily() || DataUtils.isHeroFamily()) == false) {

					Drawable d = getResources().getDrawable(R.drawable.aif_nor);
					mAllFocus.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
				} else if (DataUtils.isDeltaModels() == true) {
					Drawable d = getResources().getDrawable(R.drawable.aif_nor_noble);
					d.setBounds(drawableRectHero);
					mAllFocus.setCompoundDrawables(null, d, null, null);
				} else if (DataUtils.isKFamily()){
					Drawable d = getResources().getDrawable(R.drawable.aif_nor);
					mAllFocus.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
				}else {
					Drawable d = getResources().getDrawable(R.drawable.aif_nor_zero);
					d.setBounds(drawableRectHero);
					mAllFocus.setCompoundDrawables(null, d, null, null);
				}
			}
			if (DataUtils.isTabletFamily()) {
				Drawable f = getResources().getDrawable(R.drawable.ff_sel_tablet);
				Drawable r = getResources().getDrawable(R.drawable.rf_nor_tablet);
				f.setBounds(drawableRectTablet);
				r.setBounds(drawableRectTablet);
				mFrontFocus.setCompoundDrawables(null, f, null, null);
				mRearFocus.setCompoundDrawables(null, r, null, null);
			}else if (!(DataUtils.isZeroFamily() || DataUtils.isNobleFamily() || DataUtils.isValleyFamily()
					|| DataUtils.isKFamily() || DataUtils.isHeroFamily())) {
				Drawable f = getResources().getDrawable(R.drawable.ff_sel);
				Drawable r = getResources().getDrawable(R.drawable.rf_nor);
				mFrontFocus.setCompoundDrawablesWithIntrinsicBounds(null, f, null, null);
				mRearFocus.setCompoundDrawablesWithIntrinsicBounds(null, r, null, null);
			} else if (DataUtils.isDeltaModels() == true) {
				Drawable f = getResources().getDrawable(R.drawable.ff_sel_noble);
				Drawable r = getResources().getDrawable(R.drawable.rf_nor_noble);
				f.setBounds(drawableRectHero);
				r.setBounds(drawableRectHero);
				mFrontFocus.setCompoundDrawables(null, f, null, null);
				mRearFocus.setCompoundDrawables(null, r, null, null);
				mFrontFocus.setBackgroundResource(R.drawable.selected_state_background);
				mAllFocus.setBackgroundColor(Color.TRANSPARENT);
				mRearFocus.setBackgroundColor(Color.TRANSPARENT);
			} else if (DataUtils.isKFamily()){
				Drawable f = getResources().getDrawable(R.drawable.ff_sel);
				Drawable r = getResources().getDrawable(R.drawable.rf_nor);
				mFrontFocus.setCompoundDrawablesWithIntrinsicBounds(null, f, null, null);
				mRearFocus.setCompoundDrawablesWithIntrinsicBounds(null, r, null, null);
			}else {
				Drawable f = getResources().getDrawable(R.drawable.ff_sel_zero);
				Drawable r = getResources().getDrawable(R.drawable.rf_nor_zero);
				f.setBounds(drawableRectHero);
				r.setBounds(drawableRectHero);
				mFrontFocus.setCompoundDrawables(null, f, null, null);
				mRearFocus.setCompoundDrawables(null, r, null, null);
				mFrontFocus.setBackgroundResource(R.drawable.selected_state_background);
				mAllFocus.setBackgroundColor(Color.TRANSPARENT);
				mRearFocus.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		else if (mFocusedArea == 1)
		{
			if (!mDisableAIF)
			{
				if (DataUtils.isTabletFamily()) {
					Drawable d = getResources().getDrawable(R.drawable.aif_nor_tablet);
					d.setBounds(drawableRectTablet);
					mAllFocus.setCompoundDrawables(null, d, null, null);
				}else if ((DataUtils.isZeroFamily() || DataUtils.isNobleFamily() || DataUtils.isValleyFamily()
						|| DataUtils.isKFamily() || DataUtils.isHeroFamily()) == false) {
					Drawable d = getResources().getDrawable(R.drawable.aif_nor);
					mAllFocus.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
				} else if (DataUtils.isDeltaModels() == true) {
					Drawable d = getResources().getDrawable(R.drawable.aif_nor_noble);
					d.setBounds(drawableRectHero);
					mAllFocus.setCompoundDrawables(null, d, null, null);
				} else if (DataUtils.isKFamily()){
					Drawable d = getResources().getDrawable(R.drawable.aif_nor);
					mAllFocus.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
				}else {
					Drawable d = getResources().getDrawable(R.drawable.aif_nor_zero);
					d.setBounds(drawableRectHero);
					mAllFocus.setCompoundDrawables(null,d,null,null);
				}
			}
			if (DataUtils.isTabletFamily()) {
				Drawable f = getResources().getDrawable(R.drawable.ff_nor_tablet);
				Drawable r = getResources().getDrawable(R.drawable.rf_sel_tablet);
				f.setBounds(drawableRectTablet);
				r.setBounds(drawableRectTablet);
				mFrontFocus.setCompoundDrawables(null, f, null, null);
				mRearFocus.setCompoundDrawables(null, r, null, null);
			}else if (!(DataUtils.isZeroFamily() || DataUtils.isNobleFamily() || DataUtils.isValleyFamily()
					|| DataUtils.isKFamily() || DataUtils.isHeroFamily())) {
				Drawable f = getResources().getDrawable(R.drawable.ff_nor);
				Drawable r = getResources().getDrawable(R.drawable.rf_sel);
				mFrontFocus.setCompoundDrawablesWithIntrinsicBounds(null, f, null, null);
				mRearFocus.setCompoundDrawablesWithIntrinsicBounds(null, r, null, null);
			} else if (DataUtils.isDeltaModels() == true) {
				Drawable f = getResources().getDrawable(R.drawable.ff_nor_noble);
				Drawable r = getResources().getDrawable(R.drawable.rf_sel_noble);
				f.setBounds(drawableRectHero);
				r.setBounds(drawableRectHero);
				mFrontFocus.setCompoundDrawables(null, f, null, null);
				mRearFocus.setCompoundDrawables(null, r, null, null);
				mRearFocus.setBackgroundResource(R.drawable.selected_state_background);
				mFrontFocus.setBackgroundColor(Color.TRANSPARENT);
				mAllFocus.setBackgroundColor(Color.TRANSPARENT);
			} else if (DataUtils.isKFamily()){
				Drawable f = getResources().getDrawable(R.drawable.ff_nor);
				Drawable r = getResources().getDrawable(R.drawable.rf_sel);
				mFrontFocus.setCompoundDrawablesWithIntrinsicBounds(null, f, null, null);
				mRearFocus.setCompoundDrawablesWithIntrinsicBounds(null, r, null, null);
			}else {
				Drawable f = getResources().getDrawable(R.drawable.ff_nor_zero);
				Drawable r = getResources().getDrawable(R.drawable.rf_sel_zero);
				f.setBounds(drawableRectHero);
				r.setBounds(drawableRectHero);
				mFrontFocus.setCompoundDrawables(null, f, null, null);
				mRearFocus.setCompoundDrawables(null, r, null, null);
				mRearFocus.setBackgroundResource(R.drawable.selected_state_background);
				mFrontFocus.setBackgroundColor(Color.TRANSPARENT);
				mAllFocus.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		else
		{
			// Reached when mFocusedArea is neither 0 nor 1, as after cleanResources sets it to -1.
			Log.i(TAG, "Unknown SS_MODE");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Before permission is granted no layout has been set, so there is no bottom bar to
		// resize.
		if (!permissionGranted){
			super.onConfigurationChanged(newConfig);
			return;
		}
		if(DataUtils.isZeroFamily()||DataUtils.isNobleFamily()
				|| DataUtils.isHeroFamily() || DataUtils.isValleyFamily()){
			// For the listed families the bottom bar width is taken again from the resources after
			// a rotation or other configuration change.
			mBottomLayout = (LinearLayout)findViewById(R.id.bottom_layout);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mBottomLayout.getLayoutParams();
			lp.width = this.getResources().getDimensionPixelSize(R.dimen.bottom_layout_width_zero);
			mBottomLayout.setLayoutParams(lp);
		}
		super.onConfigurationChanged(newConfig);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Taps are ignored while the spinner is up.
			if (!effectInProgress)
				switch (v.getId())
				{
					case R.id.front_focus:
						// Tapping the already selected area does nothing, but from all-in-focus it
						// switches back to that area.
						if (mFocusedArea == 0 && mCurrentMode != Constants.SS_MODE_ALLINFOCUS) break;
						mFocusedArea = 0;
						doReFocus();
						break;
					case R.id.rear_focus:
						if (mFocusedArea == 1 && mCurrentMode != Constants.SS_MODE_ALLINFOCUS) break;
						mFocusedArea = 1;
						doReFocus();
						break;
					case R.id.all_focus:
						// A repeat tap on All focus while it is selected does nothing.
						if (mCurrentMode != Constants.SS_MODE_ALLINFOCUS) doAllInFocus();
						break;
				}
		}
	};

	class LocalBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i(TAG, "BROADCAST RECEIVED: " + intent.getAction());
			// Any storage unmount is checked, but the activity closes only if its own input file
			// is gone.
			if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
			{
				File f = new File(mFilePath);
				if (!f.exists()) finish();
			}
		}
	}

	/**
	 * Snapshot of the input's date and GPS tags, taken before the file can be rewritten; a tag the
	 * file lacks stays null, and the save paths skip null tags.
	 */
	public static class ExifInformation
	{
		String dateTime, gpsAltitude, gpsAltitudeRef;
		String gpsDateStamp, gpsLatitude, gpsLatitudeRef;
		String gpsLongitude, gpsLongitudeRef, gpsProcessMethod, gpsTimeStamp;

		public ExifInformation(String fileName)
		{
			try
			{
				ExifInterface exif = new ExifInterface(fileName);
				dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
				gpsAltitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
				gpsAltitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
				gpsDateStamp = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
				gpsLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
				gpsLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
				gpsLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
				gpsLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
				gpsProcessMethod = exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
				gpsTimeStamp = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private class CustomTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Done is disabled while the name is empty or only spaces.
			if(mSaveAsDialog != null)
				mSaveAsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s.toString().trim()));
		}

	}
	public class ScreenReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Screen on clears the show-over-lock-screen flag; onStart and onResume add it again.
	        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	            Log.d(TAG, " Screen off ");
	        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	        }
	    }
	}

    /** Utility function to launch the permission dialogue.
     * It checks if the permission for the required feature is obtained, when it is not the
     * permission dialogues will be launched.
     */
	public void lauchPermissionDialogue() {
		// Lists whichever storage permissions are missing so only those are requested.
		int hasWritePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int hasReadPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		List<String> missingPermission = new ArrayList<>();
		if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
			permissionGranted = false;
			missingPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
			permissionGranted = false;
			missingPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if(hasReadPermission == PackageManager.PERMISSION_GRANTED && hasWritePermission == PackageManager.PERMISSION_GRANTED){
			permissionGranted = true;
		}

		// With a secure lock showing, no permission dialog is shown; the user is told to unlock,
		// and the activity closes.
		if (isSecureKeyguardLocked(this) && !permissionGranted) {
			showFinishonUnlockDialog();
		} else {
			if(!missingPermission.isEmpty()) {
				// Asked before and the system no longer offers its dialog, which happens after the
				// user declines with "don't ask again": send the user to settings instead.
				if(DataUtils.hasPermissionDialogShown(this)){
					if(shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)||
							shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						// Request code 11 is the one onRequestPermissionsResult handles.
						requestPermissions(missingPermission.toArray(new String[missingPermission.size()]), 11);
					}else{
						displayCustomDialogue();
					}
				}else{
					requestPermissions(missingPermission.toArray(new String[missingPermission.size()]), 11);
				}
			}else if(permissionGranted){

			}
		}
	}

    /** Instruct the user to go to settings to enable the required
     * permission for the application.
     */
	private void displayCustomDialogue() {
		// Not cancellable: Settings opens this package's details page and closes the viewer, and
		// Cancel closes it.
		CommonUtil commonUtil = new CommonUtil(this, this);
		AlertDialog.Builder builder = commonUtil.populateDialogue();
		builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.setData(Uri.parse("package:" + "com.sec.android.ofviewer"));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}

		});
		mSettingPermission = true;
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();


	}


 /** After getting the permission result through user interaction,
      * take actions based on the results.
      * @param requestCode request code to verify if it corresponds to the appropriate request.
      * @param permissions permission that is invoked
      * @param grantResults result of the permission request.
      */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		// After the answer, both storage permissions are needed to continue; otherwise the viewer
		// closes.
		switch (requestCode) {
			case 11: {

				boolean readPermission = false;
				// Only the missing permissions were asked, and a dismissed request gives no
				// results, so each permission's state after the answer is read.
				if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					readPermission = true;
				}
				boolean writePermission = false;
				if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					writePermission = true;
				}
				if (readPermission && writePermission) {
					permissionGranted = true;
					// onCreateInit was skipped in onCreate, so the normal setup runs now.
					onCreateInit();
				} else {
					permissionGranted = false;
					finish();
				}
				return;
			}
		}
	}

    /** Launch a dialog, if secure lock is enabled and user interaction is needed.
     */
	public void showFinishonUnlockDialog(){
		// The dialog must appear over the lock screen, so the flag is added; OK removes it again
		// and closes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.request_permission_check_to_unlock_device);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog();
				((Activity)mContext).finish();
			}
		});
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		mFinishonUnlockDialog = builder.create();
		mFinishonUnlockDialog.show();
	}
	private AlertDialog mFinishonUnlockDialog = null;

	private void dismissDialog() {
		// Clears the lock-screen flag only when this dialog is actually showing.
		if(mFinishonUnlockDialog != null && mFinishonUnlockDialog.isShowing()){
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			mFinishonUnlockDialog.dismiss();
		}
	}
}
