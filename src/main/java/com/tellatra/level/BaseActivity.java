/*
 * An abstract activity that builds a full-screen vertical layout: a title bar of back, share,
 * feedback and help controls, followed by a body view supplied by a subclass. It runs either as an
 * ordinary activity or, when mStartFromToolbox is true, inside another activity held in
 * mHostActivity. In that mode it skips the Activity superclass lifecycle calls and does all
 * window, display and intent work through the host. Subclasses supply the body, the plugin folder
 * name, lifecycle hooks and a string array. The array is read by index: 0 title and app name, 1
 * help text, 2 description, 3 share subject, 4 share text, 5 feedback URI.
 */
package com.tellatra.level;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public abstract class BaseActivity extends Activity {

	/**
	 * Root view built lazily by getContentView; it holds the title bar and then the body.
	 */
	protected LinearLayout mContainer;

	/**
	 * Activity that owns the window, starts intents and sends broadcasts. It is this activity when
	 * standalone, and must be set through setActivity before onCreate when mStartFromToolbox is
	 * true.
	 */
	protected Activity mHostActivity;

	/**
	 * Set once in onCreate: true when the default locale's language code equals "zh".
	 */
	protected boolean mIsLangChinese;
	
	// TITLE-BAR
	static final int ID_4_BTN_BACK = 0x1001;
	/**
	 * These values double as view ids, so the click listener can tell which title-bar view was
	 * tapped.
	 */
	static final int ID_4_BTN_SHARE = 0x1002;
	static final int ID_4_BTN_FEEDBACK = 0x1003;
	static final int ID_4_BTN_HELP = 0x1004;
	static final int ID_5_BTN_HELP_BT = 0x1005;

	/**
	 * ARGB colours with full alpha.
	 */
	static final int TITLEBAR_BACKGROUND = 0xFF1E1E1E;
	static final int SCREEN_BACKGROUND = 0xFF292929;
	static final int TITLEBAR_ITEM_MARGIN = 10;
	static final int TITLEBAR_TEXT_COLOR = 0xFF0099FF;
	static final int TITLEBAR_LINE_SEPARTOR_COLOR = 0xFF6B6B6B;
	static final int TITLEBAR_LINE_SEPARTOR_WIDTH = 3;
	/**
	 * Passed to TextView.setTextSize(float), which reads it as scaled pixels.
	 */
	static final int TITLEBAR_TEXT_SIZE = 24;

	static final String TITLEBAR_IMG_BACK = "titlebar_back.png";
	static final String TITLEBAR_IMG_SHARE = "titlebar_share.png";
	static final String TITLEBAR_IMG_FEEDBACK = "titlebar_feedback.png";
	static final String TITLEBAR_IMG_HELP = "titlebar_help.png";
	
	/**
	 * Bundle key read in onCreate to choose hosted or standalone mode.
	 */
	static final String EXTRA_START_FROM_TOOLBOX = "KEY_START_FROM_OTHER_ACTIVITY";
	protected boolean mStartFromToolbox = false;

	/**
	 * Shared by every clickable title-bar view and dispatches on view id. Only ID_5_BTN_HELP_BT
	 * opens help; ID_4_BTN_HELP has no case.
	 */
	private OnClickListener mTitleBarOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case ID_4_BTN_BACK:
				onGoBack();
				break;

			case ID_4_BTN_SHARE:
				jumpShare();
				break;

			case ID_4_BTN_FEEDBACK:
				jumpFeedBack();
				break;

			case ID_5_BTN_HELP_BT:
				jumpHelp();
				break;
			}
		}
	};
	
	/**
	 * Loads a title-bar icon. Standalone, it looks up a drawable resource named after the file
	 * without its extension, so "titlebar_back.png" becomes "titlebar_back". A filename with no
	 * "." makes lastIndexOf return -1, and substring throws.
	 */
	protected final Drawable decodeBitmap(
			Context c, 
			boolean startFromToolbox, 
			String filename) {
		
		Drawable result;

		if (!startFromToolbox) {
			String filenameWithoutExtension = 
					filename.substring(0, filename.lastIndexOf("."));
			result = c.getResources().getDrawable(ResourceIdHelper.getResourceId(c, "drawable", 
					filenameWithoutExtension));
		} else {
			// Hosted mode reads the PNG from <filesDir>/<plugin apk name>/res/drawable-xhdpi/.
			DisplayMetrics dm = new DisplayMetrics(); 
			WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE); 
			wm.getDefaultDisplay().getMetrics(dm); 
			int dpi = dm.densityDpi;

			// Load the image from the unpacked plugin directory and rescale it to the device density
			String appFilesDir= c.getFilesDir().getAbsolutePath();
			BitmapDrawable bitmapDrawable = 
					new BitmapDrawable(c.getResources(), BitmapFactory.decodeFile(appFilesDir
							+ "/" + getPluginApkname()
							+ "/res/drawable-xhdpi/" + filename));
			result = bitmapDrawable;
			// Returns early so that getBitmap().getDensity() below is never called on a null
			// bitmap.
			if (bitmapDrawable.getBitmap() == null)	// missing or unreadable file: an empty 1 x 1 image
				return new BitmapDrawable(c.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			int targetDensity = bitmapDrawable.getBitmap().getDensity();
			// The target density scales the drawable's intrinsic size by dpi/240. For example, a
			// 480 dpi screen doubles it and a 160 dpi screen gives two thirds.
			targetDensity = targetDensity * dpi / DisplayMetrics.DENSITY_HIGH; 
			bitmapDrawable.setTargetDensity(targetDensity);
		}
		return result;
	}
	
	public abstract String getPluginApkname();

	public void setActivity(Activity activity) {
		mHostActivity = activity;
	}

	public final void onGoBack() {
		mHostActivity.finish();
	}

	/**
	 * Opens the feedback URI from array entry 5 through whatever app handles ACTION_VIEW for it.
	 */
	public final void jumpFeedBack() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(getStringArray()[5]));
		mHostActivity.startActivity(intent);
	}

	public final void jumpShare() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, getStringArray()[3]);
		intent.putExtra(Intent.EXTRA_TEXT, getStringArray()[4]);
		mHostActivity.startActivity(intent);
	}

	/**
	 * Sends the help texts and the display size in pixels as a broadcast rather than starting an
	 * activity. The display comes from the host when hosted, because this activity's own window is
	 * not set up then.
	 */
	public final void jumpHelp() {
		Display display;
		if (mStartFromToolbox) {
			display = mHostActivity.getWindowManager().getDefaultDisplay();
		} else {
			display = getWindowManager().getDefaultDisplay();
		}
		int width =display.getWidth();
		int height=display.getHeight();
		Intent mintent = new Intent();
		mintent.setAction("tooxbox.action.JUMP_HELP");
		mintent.putExtra("helpText", getStringArray()[1]);
		mintent.putExtra("appName", getStringArray()[0]);
		mintent.putExtra("appDescribe", getStringArray()[2]);
		mintent.putExtra("width", width);
		mintent.putExtra("height", height);
		mHostActivity.sendBroadcast(mintent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Mode must be known first, because it decides whether this activity is its own host and
		// whether super.onCreate runs.
		if (savedInstanceState != null) {
			mStartFromToolbox = savedInstanceState.getBoolean(EXTRA_START_FROM_TOOLBOX, false);
		}
		mIsLangChinese = Locale.getDefault().getLanguage().equals("zh");
		if (!mStartFromToolbox) {
			mHostActivity = this;
			super.onCreate(savedInstanceState);
		}
		// getContentView calls getLayoutBody before pluginOnCreate, so the body cannot rely on
		// state that pluginOnCreate sets.
		mHostActivity.setContentView(getContentView());
		pluginOnCreate();
	}
	
	protected View getContentView() {
		// The container is created only once, but each call adds a new title bar and body to it.
		if (mContainer == null) {
			mContainer = new LinearLayout(mHostActivity);
		}

		mContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		mContainer.setBackgroundColor(SCREEN_BACKGROUND);
		mContainer.setOrientation(LinearLayout.VERTICAL);

		mContainer.addView(getLayoutTitleBar());
		mContainer.addView(getLayoutBody());

		return mContainer;
	}
	
	/**
	 * Sizes follow a 450 x 800 reference screen, scaled by integer division. On a 1600-pixel-tall
	 * display, for example, the bar is 1600*65/800 = 130 px high.
	 */
	protected View getLayoutTitleBar() {
		Display display;
		if (mStartFromToolbox) {
			display = mHostActivity.getWindowManager().getDefaultDisplay();
		} else {
			display = getWindowManager().getDefaultDisplay();
		}
		int width =display.getWidth();
		int height=display.getHeight();

		// TITLE-BAR
		RelativeLayout titleBar = new RelativeLayout(mHostActivity);

		titleBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				height * 65 / 800));

		titleBar.setBackgroundColor(TITLEBAR_BACKGROUND);

		// BACK
		ImageView btnBack = new ImageView(mHostActivity);
		btnBack.setId(ID_4_BTN_BACK);
		btnBack.setOnClickListener(mTitleBarOnClickListener);
		btnBack.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_BACK));
		RelativeLayout.LayoutParams lpBtnBack = new RelativeLayout.LayoutParams(
				width * 50 / 450, height * 38 / 800);
		lpBtnBack.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		lpBtnBack.leftMargin = width * 12 / 450;
		btnBack.setLayoutParams(lpBtnBack);

		// LINE
		ImageView titleBarLineSepartor1 = new ImageView(mHostActivity);
		// The separator's id is the anchor that the title text's RIGHT_OF rule points to.
		titleBarLineSepartor1.setId(ID_5_BTN_HELP_BT);
		titleBarLineSepartor1
				.setBackgroundColor(TITLEBAR_LINE_SEPARTOR_COLOR);
		RelativeLayout.LayoutParams titleBarLineSepartor1Ly = new RelativeLayout.LayoutParams(
				new LayoutParams(TITLEBAR_LINE_SEPARTOR_WIDTH, height * 45
						/ 800));
		titleBarLineSepartor1Ly.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		titleBarLineSepartor1Ly.addRule(RelativeLayout.RIGHT_OF,
				ID_4_BTN_BACK);
		titleBarLineSepartor1Ly.leftMargin = width
				* 12 / 450;
		titleBarLineSepartor1Ly.rightMargin = width
				* 12 / 450;
		titleBarLineSepartor1.setLayoutParams(titleBarLineSepartor1Ly);

		// TITLE
		TextView titleBarText = new TextView(mHostActivity);
		titleBarText.setTextColor(TITLEBAR_TEXT_COLOR);
		titleBarText.setText(getStringArray()[0]);
		titleBarText.setTextSize(TITLEBAR_TEXT_SIZE);
		RelativeLayout.LayoutParams lpTitleBarText = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTitleBarText.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		lpTitleBarText.addRule(RelativeLayout.RIGHT_OF,
				ID_5_BTN_HELP_BT);
		titleBarText.setLayoutParams(lpTitleBarText);

		// LINE
		ImageView titleBarLineSepartor2 = new ImageView(mHostActivity);
		titleBarLineSepartor2.setBackgroundColor(TITLEBAR_LINE_SEPARTOR_COLOR);
		titleBarLineSepartor2.setLayoutParams(new LayoutParams(
				TITLEBAR_LINE_SEPARTOR_WIDTH, height * 45 / 800));

		// HELP
		ImageView btnHelp = new ImageView(mHostActivity);
		// The help icon has no click listener; taps in its area are meant for the transparent
		// helpBt.
		btnHelp.setId(ID_4_BTN_HELP);
		btnHelp.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_HELP));
		LinearLayout.LayoutParams lpBtnHelp = new LinearLayout.LayoutParams(
				width * 18 / 450, height * 26 / 800);
		lpBtnHelp.leftMargin = width * 12 / 450;
		lpBtnHelp.rightMargin = width * 12 / 450;
		btnHelp.setLayoutParams(lpBtnHelp);

		// SHARE
		ImageView btnShare = new ImageView(mHostActivity);
		btnShare.setId(ID_4_BTN_SHARE);
		btnShare.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_SHARE));
		LinearLayout.LayoutParams lpBtnShare = new LinearLayout.LayoutParams(
				width * 26 / 450, height * 26 / 800);
		lpBtnShare.leftMargin = width * 12 / 450;
		lpBtnShare.rightMargin = width * 12 / 450;
		btnShare.setLayoutParams(lpBtnShare);
		btnShare.setOnClickListener(mTitleBarOnClickListener);

		// FEED-BACK
		ImageView btnFeedback = new ImageView(mHostActivity);
		btnFeedback.setId(ID_4_BTN_FEEDBACK);
		btnFeedback.setBackgroundDrawable(decodeBitmap(mHostActivity, mStartFromToolbox, TITLEBAR_IMG_FEEDBACK));
		LinearLayout.LayoutParams lpBtnFeedback = new LinearLayout.LayoutParams(
				width * 26 / 450, height * 26 / 800);
		lpBtnFeedback.leftMargin = width * 12 / 450;
		lpBtnFeedback.rightMargin = width * 12 / 450;
		btnFeedback.setLayoutParams(lpBtnFeedback);
		btnFeedback.setOnClickListener(mTitleBarOnClickListener);

		// Transparent touch area over the help icon
		Button helpBt = new Button(mHostActivity);
        helpBt.setId(ID_5_BTN_HELP_BT);
        // Alpha 0 hides the button's default background while keeping it clickable.
        helpBt.getBackground().setAlpha(0);
        RelativeLayout.LayoutParams helpBtLp =
        		new RelativeLayout.LayoutParams(width * 45 / 450,height * 55 / 800);
        helpBtLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
        helpBtLp.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		helpBt.setLayoutParams(helpBtLp);
		helpBt.setOnClickListener(mTitleBarOnClickListener);


		LinearLayout.LayoutParams lpBtnContainer = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout btnContainer = new LinearLayout(mHostActivity);
		btnContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		btnContainer.setLayoutParams(lpBtnContainer);
		btnContainer.setOrientation(LinearLayout.HORIZONTAL);
		// The right-aligned row runs separator, share, feedback, help, so the help icon sits at
		// the far right.
		btnContainer.addView(titleBarLineSepartor2);
		btnContainer.addView(btnShare);
		btnContainer.addView(btnFeedback);
		btnContainer.addView(btnHelp);

		// helpBt is added first, so the views added after it are drawn on top of it.
		titleBar.addView(helpBt);
		titleBar.addView(btnBack);
		titleBar.addView(titleBarLineSepartor1);
		titleBar.addView(titleBarText);
		titleBar.addView(btnContainer);

		return titleBar;
	}

	/**
	 * pluginOnResume always runs; super.onResume runs only when standalone, since a hosted
	 * instance was never created as an activity.
	 */
	@Override
	public void onResume() {
		pluginOnResume();
		if (!mStartFromToolbox) {
			super.onResume();
		}
	}

	/**
	 * Same pattern as onResume: the plugin hook runs first, and the superclass call happens only
	 * when standalone.
	 */
	@Override
	public void onPause() {
		pluginOnPause();
		if (!mStartFromToolbox) {
			super.onPause();
		}
	}

	public abstract void pluginOnCreate();

	public abstract void pluginOnResume();

	public abstract void pluginOnPause();
	
	public abstract View getLayoutBody();
	
	/**
	 * Must hold at least six entries, because indices 0 to 5 are read directly.
	 */
	public abstract String[] getStringArray();
	
	
}
