/*
 * Runs the game as one full-screen Android activity: its constructor loads the native libraries,
 * onCreate builds a frame layout around a GL surface view, and from then on file paths, display
 * data, input and lifecycle events are passed to native methods. Most helpers are static and reach
 * the live activity through mInstance, which the constructor sets, so they expect an activity to
 * exist before they are called. Pausing and resuming of the GL view and the accelerometer depend
 * on window focus and on whether the device is locked or asleep. Other static entry points show
 * dialogs, open browser or store pages, drive the vibrator, start purchases through
 * MobiGooglePlayBilling, and schedule or cancel local notifications as WorkManager jobs that share
 * one tag.
 */
package net.evrabex.artemis;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;

import com.getkeepsafe.relinker.ReLinker;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.evrabex.artemis.billing.MobiGooglePlayBilling;

import org.json.JSONObject;

/**
 * The activity is its own accelerometer listener, so onSensorChanged starts receiving readings
 * once startAccelerometer or the resume path registers it.
 */
public class MobiActivity extends Activity implements SensorEventListener {

	// Game activity: manages the OpenGL surface, the native libraries, web pages,
	// the store, haptics and local notifications.
	
	public static MobiActivity mInstance = null;
	
	/**
	 * LoadNativeLibraries sets this during construction, and it stays true only if every library
	 * in that sequence loaded. It guards the native calls in onBackPressed, key, sensor and stop
	 * handling, so a failed load leads to the error dialog in onCreate instead of calls into
	 * missing code.
	 */
	protected boolean m_NativeLibLoaded = false;

	/**
	 * Reports the flag that native code sets through setNativeLoadingDone; it is false until that
	 * call arrives.
	 */
	public boolean isNativeGameLoaded() {
		return m_NativeGameLoaded;
	}

	public boolean isNativeLibLoaded() {
		return m_NativeLibLoaded;
	}

	protected boolean m_NativeGameLoaded = false;
	
	/**
	 * handleIntent sets this when an intent carries the mobi_notification extra, and onStop clears
	 * it, so it describes only the current visible session.
	 */
	protected static boolean m_OpenFromNotification = false;
	/**
	 * Keeps this placeholder text until a notification intent arrives. After that it holds the
	 * mobi_notification_id extra, which is null if the intent did not include that extra, and
	 * nothing resets it afterwards.
	 */
	protected static String m_OpenFromNotificationID = "never assigned java";
	
	/**
	 * A single shared buffer that getSafeInsets overwrites in place on each call, so a caller that
	 * keeps the array sees later values.
	 */
	static final int[] m_SafeInsets = new int[4];
	
	public static boolean isOpenedFromNotification() {
		return m_OpenFromNotification;
	}
	
	public static String getOpenedFromNotificationID() {
		return m_OpenFromNotificationID;
	}
	
	/**
	 * Read by getActivityClass. If nothing has registered a class by the time onCreate runs,
	 * onCreate records MobiActivity itself.
	 */
	private static Class<? extends Activity> m_activityClass = null; 
	
	/**
	 * A static route for callers without an activity reference; it does nothing while no activity
	 * has been constructed.
	 */
	public static void ExternalUpdateSafeAreaInsets() {
		if (MobiActivity.getInstance() != null) {
			MobiActivity.getInstance().UpdateSafeAreaInsets();
		}		
	}
	
	/**
	 * Sends the display cutout's safe insets to native in the order top, right, bottom, left.
	 * Nothing is sent below Android P, when the decor view has no root insets yet, or when the
	 * cutout has no bounding rectangles; in those cases native keeps the values it last received.
	 */
	@TargetApi(Build.VERSION_CODES.P)
	public void UpdateSafeAreaInsets() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			
			WindowInsets windowInsets = null;
			// The insets are read through the static instance's decor view. getRootWindowInsets
			// returns null before the view is attached, and that skips the update.
			if (getWindow() != null && MobiActivity.mInstance != null && MobiActivity.mInstance.getWindow() != null) {
				View decorView = MobiActivity.mInstance.getWindow().getDecorView();
				
				if (decorView != null) {
					windowInsets = decorView.getRootWindowInsets();
				}
			}
			
			if (windowInsets != null) {
				DisplayCutout cutout = windowInsets.getDisplayCutout();
				if (cutout != null) {
					List<Rect> boundingRects = cutout.getBoundingRects();
					if (boundingRects != null && boundingRects.size() != 0) {
						int bottom = cutout.getSafeInsetBottom();
						int left = cutout.getSafeInsetLeft(); 
						int right = cutout.getSafeInsetRight();
						int top = cutout.getSafeInsetTop(); 

						if (MobiBuildConfig.DEBUG) {
							Log.e(TAG,"UpdateSafeAreaInsets top : " + top + ", left : " + left + ", bottom : " + bottom + ", righgt " + right);
						}
						
						// This argument order differs from getSafeInsets, which stores bottom,
						// left, right, top. For example, a 90 px top notch arrives here as (90, 0,
						// 0, 0).
						nativeSetSafeAreaInsets(top, right, bottom, left);
					}
				}
			}
		}
	}

	// returns the cutout safe insets as bottom, left, right, top (all 0 when there is no cutout)
	@TargetApi(Build.VERSION_CODES.P)
	public static int[] getSafeInsets() {
		// All four slots are zeroed first, so a device without a cutout, or a system older than P,
		// gets zeros instead of values left over from an earlier call.
		m_SafeInsets[3] = 0;
		m_SafeInsets[2] = 0;
		m_SafeInsets[1] = 0;
		m_SafeInsets[0] = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

			WindowInsets windowInsets = null;
			if (MobiActivity.mInstance != null && MobiActivity.mInstance.getWindow() != null) {
				View decorView = MobiActivity.mInstance.getWindow().getDecorView();

				if (decorView != null) {
					windowInsets = decorView.getRootWindowInsets();
				}
			}

			if (windowInsets != null) {
				DisplayCutout cutout = windowInsets.getDisplayCutout();
				if (cutout != null) {
					List<Rect> boundingRects = cutout.getBoundingRects();
					if (boundingRects != null && boundingRects.size() != 0) {
						// Index 0 holds bottom and index 3 holds top, so a phone with only a 90 px
						// top notch yields {0, 0, 0, 90}.
						m_SafeInsets[0] = cutout.getSafeInsetBottom();
						m_SafeInsets[1] = cutout.getSafeInsetLeft();
						m_SafeInsets[2] = cutout.getSafeInsetRight();
						m_SafeInsets[3] = cutout.getSafeInsetTop();
					}
				}
			}
		}
		return m_SafeInsets;
	}

	// refresh the safe area insets each time the layout changes
	private void listenLayoutChange() {
		// The listener is attached only on P and later, where cutout insets exist. It has to run
		// after CreateGLView, because mFrameLayout is null before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			mFrameLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// Every layout pass, including the first attach and each rotation, reads the
					// insets again, so native receives values as soon as the decor view has root
					// insets.
					UpdateSafeAreaInsets();
				}
			});
		}
	}

	// go back to immersive mode when the system bars are shown again
	public void listenSystemUiVisibilityChange() {
		// Whenever the fullscreen flag is cleared, for example after a swipe reveals the status
		// bar, the immersive flags are applied again.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					setImmersive(true);
				}
			}
		});
	}

	/**
	 * Setup follows a fixed order: attach to the application object, stop with a dialog if the
	 * native libraries failed, build the GL view and its listeners, give native its file
	 * directories, then clear notifications, read the launch intent and start billing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MobiActivity.LogMessageToCrashReporter("MobiActivity onCreate start");
		
		MobiActivity.LogDebug("onCreate UUID="+Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		// The no-title feature has to be requested before CreateGLView calls setContentView,
		// because the window rejects feature requests once content has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);

		// Lets the application object track this activity. If the application object is missing,
		// the activity still runs and only an error is logged.
		if(MobiApplication.getInstance() != null){
			MobiApplication.getInstance().AttachMobiActivity(this);
		}
		else{
			MobiActivity.LogError("MobiApplication instance is null, can't attach MobiActivity!!");
		}

		// The constructor loaded the libraries before onCreate. On failure this branch shows a
		// dialog and returns early, leaving mGLView null, so the resume and pause handlers skip
		// all GL work.
		if(!m_NativeLibLoaded){
			// we failed to load libs, prompt
			AlertDialog dialog = new AlertDialog.Builder(mInstance).create();
			dialog.setTitle("Loading Error");
			// The dialog text is fixed English and does not follow getLanguage.
			dialog.setMessage("Your device failed to load Zombie Tsunami\n"+
					"Try to clean up some memory, update everything and restart your device.\n\n"+
 					"We hope you will be able to play Zombie Tsunami");

			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
		    {
				// Pressing OK leaves through exitThisGame, which finishes the activity and removes
				// its task.
				public void onClick(DialogInterface dialog, int id)
		        {
					// quit the game
					exitThisGame();
		        }
		    });

			dialog.show();
			return;
		}
		
		// A subclass that registered its own class before this point keeps it; otherwise
		// MobiActivity is recorded, so getActivityClass never returns null afterwards.
		if (m_activityClass == null) {
			MobiActivity.LogError("the activity class is not set!!!! revert to default");
			setActivityExtendedClass(MobiActivity.class);
		}
		
		// This must come before the two listener calls below, which attach to mFrameLayout and to
		// the decor view that this call sets up.
		CreateGLView();

		mInstance.listenLayoutChange();
		mInstance.listenSystemUiVisibilityChange();
		
		// Native receives the internal files directory, created if needed. If getFilesDir returns
		// null, the path from getMobiDefaultFilesDir is created and passed instead.
		if(getFilesDir()!=null){
			getFilesDir().mkdirs();
			nativeSetFilesDir(getFilesDir().getAbsolutePath());
		}
		else{
			MobiActivity.LogError("can't find data path with getFilesDir, creating it at : " + getMobiDefaultFilesDir());
			(new File(getMobiDefaultFilesDir()+"/")).mkdirs();
			nativeSetFilesDir(getMobiDefaultFilesDir());
		}

		// An external path is passed only when storage is mounted and getExternalFilesDir returns
		// a directory. Any exception in this step is logged to the crash reporter and ignored, so
		// native may never receive an external path.
		String sdState = Environment.getExternalStorageState();

		try {
			// can be null when no sdcard is inserted in device
			if (Environment.MEDIA_MOUNTED.equals(sdState) && (getExternalFilesDir(null) != null)) {
				getExternalFilesDir(null).mkdirs();
				nativeSetExternalFilesDir(getExternalFilesDir(null).getAbsolutePath());
			}	
		} catch (Exception e) {
			MobiActivity.LogMessageToCrashReporter("MobiActivity getExternalFilesDir failed " + e);
		}

		// Called only after both directory paths above have been handed to native.
		nativeMakeFilesDirIfNeeded();
		
		// At launch, cancels every queued notification job and every notification already posted;
		// see clearLocalNotifications.
		clearLocalNotifications();
		
		// The launch intent is checked here, and later intents are checked in onNewIntent; both go
		// through handleIntent.
		handleIntent(getIntent());
		
		// Only the Google vendor build creates the billing object. Other builds leave
		// m_GooglePlayBilling null, so the static store helpers either do nothing or report that
		// the store is not connected.
		if (MobiBuildConfig.TARGET_VENDOR == MobiBuildConfig.TARGET_VENDOR_GOOGLE) {
			setupGoogleInAppPurchase();
		} 
		else if(MobiBuildConfig.TARGET_VENDOR == MobiBuildConfig.TARGET_VENDOR_ZPLAY){
			//nothing to do
		} 
		else {
			MobiActivity.LogError("No In App Purchase system initialized!");
		}
		MobiActivity.LogMessageToCrashReporter("MobiActivity onCreate done");
	}

	/**
	 * Receives intents delivered to the activity while it already exists, such as a notification
	 * tap while the game is running.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * Only marks the session as opened from a notification. An intent without the extra leaves the
	 * earlier values unchanged; onStop clears the flag, but the id is never reset.
	 */
	private void handleIntent(final Intent intent){
		if(intent != null ){
			final boolean isMobiNotification = intent.getBooleanExtra("mobi_notification", false);
			if(isMobiNotification){
				m_OpenFromNotification = true;
				m_OpenFromNotificationID = intent.getStringExtra("mobi_notification_id");
			}
		}
	}
	
	/**
	 * Called from both onResume and onWindowFocusChanged, whose order varies. The GL view and the
	 * accelerometer resume only when the window has focus and the device is neither locked nor
	 * asleep; otherwise the GL view is paused, so gaining focus on a lock screen keeps rendering
	 * stopped.
	 */
	private void MobiActivityResume(){

		if (mGLView == null) {
			// not ready yet
			return;
		}
		final boolean deviceDisabled = isDeviceLocked() || isDeviceAsleep();

		if (m_hasFocus && !deviceDisabled) {
			setImmersive(true);
			
			if (this.mSensorManager!=null){	
				// Registers again at the normal rate. A sensor manager exists only after
				// startAccelerometer has created it, and stopAccelerometer sets it back to null,
				// which skips this step.
				this.mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			}

			mGLView.onResume();
		}
		else{
			mGLView.onPause();
		}
	}
	
	/**
	 * Uses the static instance rather than this, so a constructed activity is required. Returns
	 * true while the keyguard restricts input.
	 */
	private static boolean isDeviceLocked(){
		KeyguardManager kgMgr = (KeyguardManager)getInstance().getSystemService(Context.KEYGUARD_SERVICE);
		return kgMgr.inKeyguardRestrictedInputMode();
	}
	
	/**
	 * A missing PowerManager counts as awake, so only a screen that reports non-interactive counts
	 * as asleep.
	 */
	private static boolean isDeviceAsleep(){
		PowerManager powerManager = (PowerManager) getInstance().getSystemService(Context.POWER_SERVICE);
		if(powerManager == null){
			return false;
		}
		return !powerManager.isInteractive();
	}

	/**
	 * Matches the product name exactly against sdk, or by the fragments _sdk and sdk_. For
	 * example, a product named sdk_phone_x86 matches. A null product gives false.
	 */
	private static boolean isAndroidEmulator() {
		String product = Build.PRODUCT;
		if (product != null) {
			return product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
		}
		return false;
	}
	
	@Override
	public void onStart() {
		MobiActivity.LogMessageToCrashReporter("MobiActivity onStart start");
		MobiActivity.LogDebug("onStart()");
		super.onStart();
		MobiActivity.LogMessageToCrashReporter("MobiActivity onStart done");
	}
	
	/**
	 * Every result is ignored; the call is only logged, and only in debug builds.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MobiActivity.LogDebug("onActivityResult()");
	}

	/**
	 * Returning true without adding items keeps the options menu empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * The notification flag is cleared before the native stop call, so a later resume reports a
	 * normal launch unless a new notification intent arrives.
	 */
	@Override
	public void onStop() {
		MobiActivity.LogMessageToCrashReporter("MobiActivity onStop start");
		MobiActivity.LogDebug("onStop()");
		
		// reset any notification specific data
		m_OpenFromNotification = false;
		
		MobiActivityStop();

		MobiActivity.LogMessageToCrashReporter("MobiActivity onStop done");
		
		super.onStop();
	}
	
	// call native stop only when the application does not handle the activity lifecycle callbacks
	private void MobiActivityStop() {
		// When the application object reports that it handles the activity lifecycle callbacks,
		// this activity skips the native stop call and leaves it to that handling.
		if (MobiApplication.getInstance() != null && MobiApplication.getInstance().HasMobiActivityLifecycleCallbacks()) {
			return;
		}
		
		CallNativeOnStop();
	}
	
	/**
	 * m_isPaused is set first; stopping sensor updates and pausing the GL view are both skipped if
	 * onCreate returned before the view was created.
	 */
	@Override
	protected void onPause() {
		MobiActivity.LogMessageToCrashReporter("MobiActivity onPause start");
		MobiActivity.LogDebug("onPause()");
		m_isPaused = true;
		if (mGLView != null) {
			if (this.mSensorManager != null) {
				 this.mSensorManager.unregisterListener(this);
			}
			 this.mGLView.onPause();
		}

		MobiActivity.LogMessageToCrashReporter("MobiActivity onPause done");
		super.onPause();
	}

	/**
	 * The immersive flags are applied here, and again in MobiActivityResume when the window has
	 * focus. The GL view itself waits for focus, which may arrive after this call.
	 */
	@Override
	protected void onResume() {
		MobiActivity.LogDebug("onResume()");
		MobiActivity.LogMessageToCrashReporter("MobiActivity onResume start");
		
		m_isPaused = false;
		super.onResume();
		setImmersive(true);
		MobiActivityResume();	
		MobiActivity.LogMessageToCrashReporter("MobiActivity onResume done");
	}
	
	// always hides the system bars, whatever the flag
	@Override
	public void setImmersive(final boolean bImmersive) {
		MobiActivity.LogDebug("setImmersive " + bImmersive);
		// The flag argument is only logged; every call sets the same flags. IMMERSIVE_STICKY lets
		// bars that were swiped in hide again on their own, and the LAYOUT flags keep content laid
		// out behind the bars so the surface size stays stable.
		getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Native gets the first chance to handle the back key, but only when the libraries are loaded.
	 * Otherwise the default handling runs, which finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		// native will return false if there 's nothing to do with the back
		if(m_NativeLibLoaded && nativeOnBackPressed() == true){
			return;
		}

		// if back was not consumed by native, let's continue
		super.onBackPressed();
	}

	
	/**
	 * Focus changes drive MobiActivityResume because a window can be resumed yet unfocused, for
	 * example behind a system dialog.
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		Log.d(TAG, "onWindowFocusChanged() hasFocus=" + hasFocus);
		
		super.onWindowFocusChanged(hasFocus);
		m_hasFocus = hasFocus;
		MobiActivityResume();
	}
	
	/**
	 * After the framework teardown the whole process is killed, so static state such as mInstance
	 * and the notification fields never outlives this activity.
	 */
	@Override
	public void onDestroy() {
		MobiActivity.LogMessageToCrashReporter("MobiActivity onDestroy start");
		MobiActivity.LogDebug("onDestroy()");
		MobiActivity.LogMessageToCrashReporter("MobiActivity onDestroy done");
		super.onDestroy();

        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(MobiBuildConfig.DEBUG) {
			LogDebug("onConfigurationChanged(" + newConfig+")");
		}
		super.onConfigurationChanged(newConfig);
	}
	///////////////////////////////
	// exit the game
	
	public void exitThisGame() {
		MobiActivity.LogMessageToCrashReporter("MobiActivity exitThisGame");
		
		MobiActivity.LogDebug("call finish()");
		// Removes the task from recents as well as finishing the activity; onDestroy then ends the
		// process.
		finishAndRemoveTask();
	}
	
	/**
	 * These bindings are resolved from the libraries loaded in the constructor. Calling one whose
	 * library failed to load throws UnsatisfiedLinkError, which is why several callers first check
	 * m_NativeLibLoaded.
	 */
	private static native boolean nativeOnBackPressed();
	public static native void nativeMakeFilesDirIfNeeded();
	public static native void nativeSetExternalFilesDir(String extFilesDir);
	public static native void nativeSetFilesDir(String filesDir);
	public static native void nativeExit();
	private static native void nativeSetDisplayDpi(int dpi);
	private static native void nativeSetAcceleration(float x, float y, float z);
	private static native void nativeOnButton1Pressed();
	private static native void nativeOnButton2Pressed();
	private static native void nativeOnButton3Pressed();
	/**
	 * The arguments run top, right, bottom, left, matching the call in UpdateSafeAreaInsets.
	 */
	public static native void nativeSetSafeAreaInsets(int top, int right, int bottom, int left);


	///////////////////////////////
	// Activity redirection
	
	public MobiActivity() {
		super();
		// The instance is published before the libraries load, so every static helper can find
		// this activity. Any activity constructed later replaces it.
		mInstance = this;
		// The libraries load during construction, before onCreate, so onCreate can test
		// m_NativeLibLoaded. MobiLoadLibrary passes the application object to ReLinker, so that
		// object has to exist by then.
		LoadNativeLibraries();
	}

	public static MobiActivity getInstance() {
		return mInstance;
	}

	
	/**
	 * Null until CreateGLView runs.
	 */
	public FrameLayout getFrameLayout(){
		return this.mFrameLayout;
	}
	
	///////////////////////////////
	// choose activity class to launch
	
	protected static void setActivityExtendedClass( Class<? extends Activity> activityClass )
	{
		// Stored statically, so the choice applies to every later getActivityClass call in the
		// process.
		m_activityClass = activityClass;
	}

	/* Can be used to add to allow in-app purchase possible
	 * To enable it and call setIabPublicKey(key) in derived activity */ 
	
	public void setIabPublicKey(final String key) {
		// Must be set before onCreate reaches setupGoogleInAppPurchase, because the key is handed
		// to MobiGooglePlayBilling only when that object is constructed.
		this.iabPublicKey = key;
	}

	public String getIabPublicKey() {
		return iabPublicKey;
	}

	public void setNotificationIcon(final int resourceId) {
		this.notificationIcon = resourceId;
	}
	
	public int getNotificationIcon() {
		return notificationIcon;
	}

	protected String iabPublicKey;

	public int notificationIcon;

	// OpenGL surface for creating the GLview
	private GameGLSurfaceView mGLView = null;

	public GameGLSurfaceView getGLSurfaceView() {
		return mGLView;
	}

	// accelerometer

	private SensorManager mSensorManager = null;
	/**
	 * Fetched by startAccelerometer; it is null on a device without an accelerometer.
	 */
	private Sensor mAccelerometer;

	// lifecycle state

	private boolean m_isPaused = true;
	/**
	 * Only onWindowFocusChanged updates this. It starts false, so the GL view stays paused until
	 * the window first gains focus.
	 */
	private boolean m_hasFocus = false;
	private boolean m_ActivityStopped;

	// for the store

	public  MobiGooglePlayBilling m_GooglePlayBilling;
	
	/**
	 * Returns -1 when there is no activity, no window service or no default display; otherwise it
	 * returns a Surface rotation constant from 0 to 3.
	 */
	public static int getDisplayRotation(){
		if (mInstance == null) {
			return -1;
		}
		if (getInstance().getSystemService(Context.WINDOW_SERVICE) == null) {
			return -1;
		}
		if (((WindowManager)getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay() == null) {
			return -1;
		}
		
		return ((WindowManager)getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}
	
	public int getRotation() {
		return m_rotation;
	}

	/**
	 * Holds whatever setRotation last stored, or -1 until then. It is separate from the live value
	 * that getDisplayRotation reads.
	 */
	private int m_rotation = -1;
	
	public void setRotation(int rot) {
		m_rotation = rot;
	}

	/**
	 * Uses the static instance without a null check, so it needs a constructed activity. The value
	 * is the per-app heap budget in megabytes.
	 */
	public static int getMemoryClass() {
		ActivityManager am = (ActivityManager) mInstance.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getMemoryClass();
	}

	/**
	 * CreateGLView sets this from getAssets; it is null until then.
	 */
	public static AssetManager sAssetManager;

	// native library loader

	private static final String TAG = "MobiActivity"; // for Log

	/**
	 * Used only when getFilesDir returns null in onCreate.
	 */
	protected String getMobiDefaultFilesDir() {
		return "/data/data";
	}

	/**
	 * Starts at true and ANDs in each load result, so one failure leaves the flag false; for
	 * example, true, true, false gives false. Every library is still attempted after a failure, in
	 * the order fmod, fmodstudio, cgame, using the L-suffixed names in debug builds.
	 */
	protected void LoadNativeLibraries() {
		try {
			m_NativeLibLoaded = true;

			if(MobiBuildConfig.DEBUG) {
				m_NativeLibLoaded &= MobiLoadLibrary("fmodL");
			}
			else{
				m_NativeLibLoaded &= MobiLoadLibrary("fmod");
			}

			if(MobiBuildConfig.DEBUG) {
				m_NativeLibLoaded &= MobiLoadLibrary("fmodstudioL");
			}
			else{
				m_NativeLibLoaded &= MobiLoadLibrary("fmodstudio");
			}

			if (MobiBuildConfig.DEBUG) {
				Log.i("mobi-info", "fmod loaded");
			}

			m_NativeLibLoaded &= MobiLoadLibrary("cgame");

			if (MobiBuildConfig.DEBUG) {
				Log.d(TAG, "lib loaded result m_NativeLibLoaded = "+m_NativeLibLoaded);
			}
		} catch (Exception e) {
			// failed to load libs
			Log.e(TAG, "Error while loading library " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Reached through the static setNativeLoadingDone, which checks for an instance first.
	 */
	public void InternalSetNativeLoadingDone(boolean nativeGameLoaded) {
		if (MobiBuildConfig.DEBUG) {
			Log.d(TAG, "setNativeLoadingDone : " + nativeGameLoaded);
		}

		m_NativeGameLoaded = nativeGameLoaded;
	}
	

	/**
	 * Tries three loaders in turn and returns true at the first success: plain ReLinker, recursive
	 * ReLinker, then System.loadLibrary. The first two tries catch Exception; the last catches
	 * both UnsatisfiedLinkError and Exception and returns false.
	 */
	protected boolean MobiLoadLibrary(final String libName) {
		try {
			// first, try ReLinker loadlibrary

			if (MobiBuildConfig.DEBUG) {
				Log.i("mobi-info", "Loading game lib : " + libName);
			}
			ReLinker.loadLibrary(MobiApplication.getInstance(), libName);
			if (MobiBuildConfig.DEBUG) {
				Log.i("mobi-info", "Loading done for game lib : " + libName);
			}
			return true;
		} catch (Exception e) {
			if (MobiBuildConfig.DEBUG) {
				Log.e("mobi-info", "Loading error for game lib : " + libName + " : " + Log.getStackTraceString(e));
			}
		}

		// Recursive mode has ReLinker load the library's dependencies as well.
		try {
			// second, retry with recursive loadlibrary
			ReLinker.recursively().loadLibrary(MobiApplication.getInstance(), libName);
			if (MobiBuildConfig.DEBUG) {
				Log.i("mobi-info", "Loading done recursively for game lib : " + libName);
			}
			return true;
		} catch (Exception e) {
			if (MobiBuildConfig.DEBUG) {
				Log.e("mobi-info", "Loading error again (2nd try) for game lib : " + libName
						+ " : " + Log.getStackTraceString(e));
			}
		}

		try {
			// third, retry with System.loadLibrary as a last resort
			System.loadLibrary(libName);
			return true;
		} catch (UnsatisfiedLinkError e) {
			if (MobiBuildConfig.DEBUG) {
				Log.e("mobi-info", "Loading error again and again (3rd try with default System.loadLibrary) for game lib : "
						+ libName + " : " + Log.getStackTraceString(e));
			}
			return false;
		} catch (Exception e) {
			if (MobiBuildConfig.DEBUG) {
				Log.e("mobi-info", "Loading error again and again (3rd try with default System.loadLibrary) for game lib : "
						+ libName + " : " + Log.getStackTraceString(e));
			}
			return false;
		}
	}


	/**
	 * Every LogMessageToCrashReporter message ends here. It does nothing in this class, but it is
	 * protected, so a subclass can override it to receive those messages.
	 */
	protected void InternalLogMessageToCrashReporter(String msg) {
	}

	
	/**
	 * Returns null instead of throwing when the text is not valid Base64; decodeXor then throws a
	 * NullPointerException when it reads that array's length.
	 */
	private byte[] base64Decode(final String value) {
		byte[] data = null;
		
		try {
			data = Base64.decode(value, Base64.DEFAULT);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}

	/**
	 * Repeats the key cyclically: byte i is XORed with key[i % key length], so with a 3-byte key
	 * the fifth byte (index 4) uses key[1]. The output has the same length as the input, and the
	 * key must not be empty. Applying the function twice with the same key returns the original
	 * bytes, which is why encodeXor and decodeXor can share it.
	 */
	private byte[] xorWithKey(final byte[] encryptedData, final byte[] keyData) {
		byte[] decryptedData = new byte[encryptedData.length];
		
		for (int i = 0; i < encryptedData.length; i++) {
			decryptedData[i] = (byte) (encryptedData[i] ^ keyData[i % keyData.length]);
		}
		
		return decryptedData;
	}
	
	/**
	 * Removes all whitespace, including the line breaks that Base64.DEFAULT inserts every 76
	 * output characters, so the result is a single line.
	 */
	private String base64Encode(final byte[] data) {
		return new String(Base64.encode(data, Base64.DEFAULT)).replaceAll("\\s", "");
	}

	/**
	 * Reverses encodeXor: Base64-decode, then XOR with the key's bytes. Both getBytes and new
	 * String use the platform default charset, so a round trip depends on both sides using the
	 * same charset.
	 */
	public String decodeXor(final String obfuscatedString, final String key) {
		byte[] encryptedData = base64Decode(obfuscatedString);	
		byte[] decryptedData = xorWithKey(encryptedData, key.getBytes());	
		
		return new String(decryptedData);
	}
	
	/**
	 * XORs the input's bytes with the key and returns the result as single-line Base64, the form
	 * decodeXor expects.
	 */
	public String encodeXor(final String inputStr, final String key) {	
		byte[] decryptedData = inputStr.getBytes();		
		byte[] encryptedData = xorWithKey(decryptedData, key.getBytes());
		
		return base64Encode(encryptedData);
	}


	/**
	 * Forwards the stop to the GL view only when the libraries loaded and the view exists. The
	 * method is public, so code outside this activity can call it directly.
	 */
	public void CallNativeOnStop() {

		if (MobiBuildConfig.DEBUG) {
			MobiActivity.LogDebug("CallNativeOnStop");
		}
		
		if ( m_NativeLibLoaded && mGLView != null) {
			mGLView.handleOnStop();
		}
	}

	/**
	 * Gives native the display density before the surface view exists, then builds the view tree:
	 * a full-screen frame layout holding the GL view, set as the content view. The edit text is
	 * configured and handed to the GL view, but it is not added to the layout here.
	 */
	public void CreateGLView() {
		MobiActivity.LogMessageToCrashReporter("MobiActivity CreateGLView start");
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nativeSetDisplayDpi(dm.densityDpi);

		// m_32bitsRendering is read only here, so Set32bitsRendering has to be called before
		// onCreate runs this method.
		mGLView = new GameGLSurfaceView(this, m_32bitsRendering);

		sAssetManager = getAssets();
		
		// hide status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		mFrameLayout = new FrameLayout(this);
		mFrameLayout.setLayoutParams(framelayout_params);

		// Cocos2dxEditText layout
		ViewGroup.LayoutParams edittext_layout_params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		Cocos2dxEditText edittext = new Cocos2dxEditText(this);
		edittext.setLayoutParams(edittext_layout_params);
		edittext.setSingleLine();
		edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edittext.setFocusableInTouchMode(true);

		mFrameLayout.addView(mGLView);

		mGLView.setCocos2dxEditText(edittext);

		setContentView(mFrameLayout);
		setImmersive(true);

		// Keeps the surface behind the window instead of above other views, and the OPAQUE format
		// means the surface has no alpha to blend.
		mGLView.setZOrderOnTop(false);

		mGLView.getHolder().setFormat(PixelFormat.OPAQUE);

		MobiActivity.LogMessageToCrashReporter("MobiActivity CreateGLView done");
	}

	private boolean m_32bitsRendering = false;

	protected FrameLayout mFrameLayout = null;

	public void Set32bitsRendering(final boolean shouldUse32bits) {
		m_32bitsRendering = shouldUse32bits;
	}
	
	/**
	 * True only on P and later, and only when the window's layoutInDisplayCutoutMode is
	 * SHORT_EDGES. It reads the mode without changing it.
	 */
	public static boolean isCutoutEnabled(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			final Window window = mInstance.getWindow();
			final WindowManager.LayoutParams attributes = window.getAttributes();
			if (attributes.layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Before Android M this always reports false.
	 */
	public static boolean isScreenRound() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return mInstance.getResources().getConfiguration().isScreenRound();
		}
		return false;
	}

	/**
	 * Axis ids 0 to 3 carry the left stick, right stick, hat and the trigger pair, as sent by
	 * dispatchGenericMotionEvent.
	 */
	private static native void nativeDraggedEvent(int deviceId, int axisId,
			float axisX, float axisY);

	private static native void nativePressedEvent(int deviceId, int keyId, boolean pressed);

	// map gamepad keys to native button ids
	public boolean dispatchKeyEvent(KeyEvent event) {

		// A value of -1 means the key is not a gamepad key; such events fall through to the normal
		// dispatch at the end.
		int gamePadButtonID = -1;

		// Button ids are fixed: face buttons A, B, C, X, Y, Z are 1 to 6; start, select and mode
		// are 7 to 9; right and left thumb clicks are 10 and 11; L1, R1, L2, R2 are 12 to 15;
		// d-pad up, down, left, right and center are 16 to 20.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) {
			gamePadButtonID = 1;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
			gamePadButtonID = 2;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_C) {
			gamePadButtonID = 3;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X) {
			gamePadButtonID = 4;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_Y) {
			gamePadButtonID = 5;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_Z) {
			gamePadButtonID = 6;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_START) {
			gamePadButtonID = 7;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT) {
			gamePadButtonID = 8;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_MODE) {
			gamePadButtonID = 9;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_THUMBR) {
			gamePadButtonID = 10;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_THUMBL) {
			gamePadButtonID = 11;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1) {
			gamePadButtonID = 12;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1) {
			gamePadButtonID = 13;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2) {
			gamePadButtonID = 14;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2) {
			gamePadButtonID = 15;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
			gamePadButtonID = 16;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
			gamePadButtonID = 17;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
			gamePadButtonID = 18;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
			gamePadButtonID = 19;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			gamePadButtonID = 20;
		}

		// Mapped keys are consumed even when the libraries are not loaded, so they never reach the
		// default handling. Any action other than ACTION_DOWN, including ACTION_MULTIPLE, is
		// reported as a release.
		if (gamePadButtonID >= 0) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if(m_NativeLibLoaded){
					nativePressedEvent(event.getDeviceId(), gamePadButtonID,
						true);
				}
			} else {
				if(m_NativeLibLoaded){
					nativePressedEvent(event.getDeviceId(), gamePadButtonID,
						false);
				}
			}
			return true;
		}

		return super.dispatchKeyEvent(event);

	}

	// accelerometer values are forwarded to native
	public void onSensorChanged(SensorEvent event) {
		// Raw x, y, z acceleration in m/s², gravity included, is passed through unchanged.
		if(m_NativeLibLoaded){
			nativeSetAcceleration(event.values[0], event.values[1],	event.values[2]);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Handles only joystick-class ACTION_MOVE events; every other generic motion event returns
	 * false.
	 */
	public boolean dispatchGenericMotionEvent(MotionEvent event) {

		// Check that the event came from a game controller
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
				&& event.getAction() == MotionEvent.ACTION_MOVE) {

			float LX = event.getAxisValue(MotionEvent.AXIS_X);
			// The Y axes are negated so that up is positive, because Android reports stick-up as
			// negative. For example, a stick pushed fully up reads AXIS_Y -1 and is sent as 1.
			float LY = -event.getAxisValue(MotionEvent.AXIS_Y);

			float RX = event.getAxisValue(MotionEvent.AXIS_Z);
			float RY = -event.getAxisValue(MotionEvent.AXIS_RZ);

			float HatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
			float HatY = -event.getAxisValue(MotionEvent.AXIS_HAT_Y);

			float L2 = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
			float R2 = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);

			// Every move event sends all four pairs, even when only one axis changed.
			nativeDraggedEvent(event.getDeviceId(), 0, LX, LY);
			nativeDraggedEvent(event.getDeviceId(), 1, RX, RY);
			nativeDraggedEvent(event.getDeviceId(), 2, HatX, HatY);
			nativeDraggedEvent(event.getDeviceId(), 3, L2, R2);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates the sensor manager only on the first call and registers at the GAME rate; a second
	 * call while it is running does nothing. Later, MobiActivityResume registers again with
	 * SENSOR_DELAY_NORMAL.
	 */
	public static void startAccelerometer() {
		if (mInstance.mSensorManager == null) {
			mInstance.mSensorManager = (SensorManager) mInstance.getSystemService(Context.SENSOR_SERVICE);
			mInstance.mAccelerometer = mInstance.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mInstance.mSensorManager.registerListener(mInstance, mInstance.mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * Setting the manager to null marks the sensor as stopped, so resume no longer registers it,
	 * and the next startAccelerometer sets it up again.
	 */
	public static void stopAccelerometer() {
		if (mInstance.mSensorManager != null) {
			mInstance.mSensorManager.unregisterListener(mInstance);
			mInstance.mSensorManager = null;
		}
	}

	// listen for orientation changes (Portrait to landscape for instance)
	public static void listenOrientationChange() {
		if (mInstance == null) {
			MobiActivity.LogError("listenOrientationChange with null instance!");
			return;
		}
		// The listener is not stored anywhere, and each call creates and enables another one.
		OrientationEventListener orientationEventListener = new OrientationEventListener(mInstance.getApplicationContext()) {
			@Override
			public void onOrientationChanged(int orientation) {
				// The orientation in degrees from 0 to 359, or ORIENTATION_UNKNOWN when the device
				// lies flat, is forwarded to the GL view whenever that view exists.
				GameGLSurfaceView glView = mInstance.getGLSurfaceView();
				if (glView != null) {
					glView.onOrientationChanged(orientation);
				}
			}
		};

		if (orientationEventListener.canDetectOrientation()) {
			orientationEventListener.enable();
		}
	}

	public static int GetAndroidSdkVersion(){
		return Build.VERSION.SDK_INT;
	}

	public static String GetAndroidSystemVersion(){
		return Build.VERSION.RELEASE;
	}

	public static void exitGame(){
		if (mInstance != null){
			mInstance.exitThisGame();
		}
	}

	public static String getLanguage(){
		return Locale.getDefault().getLanguage();
	}

	public static String getCountry(){
		return Locale.getDefault().getCountry();
	}


	/**
	 * If no app handles the VIEW intent, an alert is shown instead of an exception escaping. The
	 * static instance must exist.
	 */
	public static void openUrl(final String url){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(url));
		try
		{
			mInstance.startActivity(browserIntent);
		}
		catch ( final ActivityNotFoundException exc )
		{
			gameAlert("No browser found", "There is no browser applications installed.");
		}
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread, such as the GL thread. Pressing
	 * OK only closes the dialog.
	 */
	public static void gameAlert(final String title, final String message) {
		mInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(mInstance).create();
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
											int id) {
								return;
							}
						});

				alertDialog.show();
			}
		});
	}

	/**
	 * A null title, message or button text leaves that part out. Each button calls its own native
	 * callback: button1 is positive, button2 neutral, button3 negative. With isModal, the back key
	 * and outside taps cannot dismiss the dialog, so the user has to press a button.
	 */
	public static void threeButtonsAlert(final String title, final String message, final String button1Text, final String button2Text, final String button3Text, final boolean isModal){
		MobiActivity.LogMessageToCrashReporter("MobiActivity threeButtonsAlert title : " + title + ", message : " + message);
		if (mInstance == null) {
			MobiActivity.LogMessageToCrashReporter("MobiActivity threeButtonsAlert instance is null");
			return;
		}
		mInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mInstance, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

				if (isModal){
					alertDialog.setCancelable(false);
				}

				if (title != null) {
					alertDialog.setTitle(title);
				}
				if (message != null) {
					alertDialog.setMessage(message);
				}

				if (button1Text != null) {
					alertDialog.setPositiveButton(button1Text,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									nativeOnButton1Pressed();
								}
							});
				}

				if (button2Text != null) {
					alertDialog.setNeutralButton(button2Text,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									nativeOnButton2Pressed();
								}
							});
				}

				if (button3Text != null) {
					alertDialog.setNegativeButton(button3Text,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									nativeOnButton3Pressed();
								}
							});
				}

				alertDialog.create().show();
			}
		});
	}

	///////////////////////////////
	// Activity redirection
	public static Class<? extends Activity> getActivityClass() {
		// MobiActivity is returned until a subclass registers its own class.
		if (m_activityClass!=null)
		{
			return m_activityClass;
		}
		return MobiActivity.class;
	}

	/**
	 * The prefix check is case-sensitive. For example, manufacturer Foo with model Foo X1 returns
	 * Foo X1, and model X1 also returns Foo X1, but model foo X1 returns Foo foo X1.
	 */
	public static String getDeviceModel() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    if (model.startsWith(manufacturer)) {
	        return model;
	    } else {
	        return manufacturer + " " + model;
	    }
	}
	
	/**
	 * Returns {width, height} in pixels as reported by Display.getSize, which may leave out areas
	 * taken by system decorations.
	 */
	public static int[] getScreenSize(){
		Display display = getInstance().getWindowManager().getDefaultDisplay();
		int[] displaySize = new int[2];

		Point screenSize = new Point();
		display.getSize(screenSize);
		displaySize[0] = screenSize.x;
		displaySize[1] = screenSize.y;
		return displaySize;
	}
	
	public static void setServerParams(final String rawServerParam)
	{
	}
	
	
	// for vibrations

	@TargetApi(Build.VERSION_CODES.O)
	public static void vibrate(final int amplitude, final int duration) {
		// Below Android O the amplitude is ignored and only the duration in milliseconds is used.
		final Vibrator myVibrator = (Vibrator) mInstance.getSystemService(Context.VIBRATOR_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The amplitude is clamped to 1..255, because createOneShot rejects 0 and values above
			// MAX_AMPLITUDE; for example, 300 becomes 255 and 0 becomes 1.
			VibrationEffect vibe = VibrationEffect.createOneShot(duration, Math.max(1, Math.min(VibrationEffect.MAX_AMPLITUDE, amplitude)));
			myVibrator.vibrate(vibe);
		} else {
			myVibrator.vibrate(duration);
		}
	}

	/**
	 * True only on Android O or later with a vibrator that has amplitude control; any exception
	 * counts as unsupported.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static boolean IsHapticWaveFormSupported() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				final Vibrator myVibrator = (Vibrator) getInstance().getSystemService(Context.VIBRATOR_SERVICE);
				if (myVibrator == null) {
					LogError("CanPlayHapticWaveForm vibrator is null");
					return false;
				}
				
				if (myVibrator.hasAmplitudeControl()) {
					return true;
				}

				return false;
			}
			catch(final Exception e) {
				LogError("IsHapticWaveFormSupported exception : " + e.toString());
				return false;
			}
		}
		return false;
	}

	/**
	 * Applies the same test as IsHapticWaveFormSupported but logs the reason whenever it returns
	 * false.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static boolean IsHapticFeedbackFullySupported() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				final Vibrator myVibrator = (Vibrator) getInstance().getSystemService(Context.VIBRATOR_SERVICE);
				if (myVibrator == null) {
					LogError("IsHapticFeedbackSupportedWithAmplitudeControl vibrator is null");
					return false;
				}
				
				if (!myVibrator.hasAmplitudeControl()) {
					LogError("IsHapticFeedbackSupportedWithAmplitudeControl vibrator does not have amplitude control");
					return false;
				}
				
				return true;
			}
			catch(final Exception e) {
				LogError("IsHapticFeedbackFullySupported exception : " + e.toString());
				return false;
			}
		}
		return false;		
	}	
	
	/**
	 * Cancels whatever vibration is running, including a repeating waveform. It does nothing below
	 * Android O.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static void HapticStop() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				final Vibrator myVibrator = (Vibrator) getInstance().getSystemService(Context.VIBRATOR_SERVICE);
				if (myVibrator == null) {
					LogError("HapticFeedback vibrator is null");
					return;
				}
				myVibrator.cancel();
			}
			catch(final Exception e) {
				LogError("HapticWaveForm exception : " + e.toString());
			}
		}
	}

	
	/**
	 * Plays only on devices with amplitude control; on other devices nothing happens. timings and
	 * amplitudes must have the same length, and repeat is an index into them or -1 to play once.
	 * Invalid input makes createWaveform throw, which is caught and logged.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static void HapticWaveForm(final long[] timings, final int[] amplitudes, final int repeat) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				final Vibrator myVibrator = (Vibrator) getInstance().getSystemService(Context.VIBRATOR_SERVICE);
				if (myVibrator == null) {
					LogError("HapticFeedback vibrator is null");
					return;
				}
				
				VibrationEffect combinedWaveForm = null;

				if (myVibrator.hasAmplitudeControl()) {
					combinedWaveForm = VibrationEffect.createWaveform(timings, amplitudes, repeat);
				}

				if (combinedWaveForm != null) myVibrator.vibrate(combinedWaveForm);
			}
			catch(final Exception e) {
				LogError("HapticWaveForm exception : " + e.toString());
			}
		}
	}

	/**
	 * Builds a two-step waveform: silence for delay seconds, then the given amplitude for duration
	 * seconds. For example, amplitude 0.5, duration 0.02 and delay 0.1 give timings {100, 20} ms
	 * and amplitudes {0, 127}.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static void HapticFeedback(final float amplitude, final float sharpness, final float duration, final float delay) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final Vibrator myVibrator = (Vibrator) getInstance().getSystemService(Context.VIBRATOR_SERVICE);
			if (myVibrator == null) {
				LogError("HapticFeedback vibrator is null");
				return;
			}
			
			// Scales the 0..1 input to 0..255 with truncation; the next line then clamps the
			// result to 1..255, so zero or negative input still vibrates faintly.
			int iAmplitude = (int)(amplitude * VibrationEffect.MAX_AMPLITUDE);
			iAmplitude = Math.max(1, Math.min(VibrationEffect.MAX_AMPLITUDE, iAmplitude));
			
			// Seconds become whole milliseconds by truncation, so 0.0009 s gives 0, which the
			// check below replaces with 10 ms.
			long lDuration = (long)(duration * 1000);
			if (lDuration == 0) {
				// to avoid throwing exceptions if called with 0 duration
				lDuration = 10;
			}
			
			final long timings[] = new long[2];
			int amplitudes[] = new int[2];

			timings[1] = lDuration;
			amplitudes[1] = iAmplitude;			
			
			// The delay is converted the same way but has no zero substitute, so a zero delay
			// starts the vibration at once.
			timings[0] = (long)(delay * 1000);
			amplitudes[0] = 0;

			try {
				VibrationEffect combinedWaveForm = null;

				// Without amplitude control the amplitude array cannot be used, so the
				// timings-only form alternates off and on: off for the delay, then on for the
				// duration.
				if (myVibrator.hasAmplitudeControl()) {
					combinedWaveForm = VibrationEffect.createWaveform(timings, amplitudes, -1);
				}
				else if (amplitude >= 0.9f) {
					// if vibrations have no amplitude control, only play ones above 0.9 amplitude
					combinedWaveForm = VibrationEffect.createWaveform(timings, -1);
				}
				
				if (combinedWaveForm != null) myVibrator.vibrate(combinedWaveForm);
			}
			catch(final Exception e) {
				LogError("HapticFeedback exception : " + e.toString());
			}
		}
	}

	// send a haptic flag
	
	public static void HapticImpactFeedback(int flag, float amplitude) {
		// The runtime checks guard each newer call: O for the method as a whole, R for the
		// composition queries and primitives, Q for predefined effects.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				final Vibrator myVibrator = (Vibrator) getInstance().getSystemService(Context.VIBRATOR_SERVICE);
				if (myVibrator == null) {
					LogError("HapticFeedback vibrator is null");
					return;
				}

				// Both support flags stay false below Android R, so older devices fall through to
				// the amplitude waveform or get no vibration.
				boolean isPrimitiveSupported = false;
				boolean isPreDefinedEffectSupported = false;


				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					isPrimitiveSupported = myVibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK, 
																				VibrationEffect.Composition.PRIMITIVE_TICK,
																				VibrationEffect.Composition.PRIMITIVE_LOW_TICK);


					// areAllEffectsSupported returns a three-way answer; only a definite YES
					// counts here.
					isPreDefinedEffectSupported = myVibrator.areAllEffectsSupported(
						VibrationEffect.EFFECT_TICK, 
						VibrationEffect.EFFECT_CLICK, 
						VibrationEffect.EFFECT_HEAVY_CLICK, 
						VibrationEffect.EFFECT_DOUBLE_CLICK) == Vibrator.VIBRATION_EFFECT_SUPPORT_YES;
				}

				VibrationEffect combinedWaveForm = null;

				int effect = VibrationEffect.EFFECT_HEAVY_CLICK;
				int primitive = VibrationEffect.Composition.PRIMITIVE_TICK;
				long legacyDuration = 10;

				// Flags 0 to 4 each choose an effect, a primitive and a fallback duration in ms.
				// For example, flag 2 maps to HEAVY_CLICK, PRIMITIVE_CLICK and 10 ms.
				if (flag == 0) {
					effect = VibrationEffect.EFFECT_TICK;
					primitive = VibrationEffect.Composition.PRIMITIVE_LOW_TICK;
					legacyDuration = 4;
				}
				else if (flag == 1) {
					effect = VibrationEffect.EFFECT_CLICK;
					primitive = VibrationEffect.Composition.PRIMITIVE_TICK;
					legacyDuration = 8;
				}
				else if (flag == 2) {
					effect = VibrationEffect.EFFECT_HEAVY_CLICK;
					primitive = VibrationEffect.Composition.PRIMITIVE_CLICK;
					legacyDuration = 10;					
				}
				else if (flag == 3) {
					effect = VibrationEffect.EFFECT_CLICK;
					primitive = VibrationEffect.Composition.PRIMITIVE_LOW_TICK;
					legacyDuration = 10;					
				}
				else if (flag == 4) {
					effect = VibrationEffect.EFFECT_TICK;
					primitive = VibrationEffect.Composition.PRIMITIVE_TICK;
					legacyDuration = 5;						
				}
				else {
					effect = -1;
					primitive = -1;
					legacyDuration = 0;
				}

				// Tries the options in priority order: a composed primitive scaled by the
				// amplitude; then a predefined effect, but only when amplitude control is absent;
				// then a manual waveform when amplitude control is present. A device without
				// supported primitives, predefined effects or amplitude control gets no vibration.
				if (isPrimitiveSupported) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						// addPrimitive expects a scale between 0 and 1, so an amplitude outside
						// that range throws, and the exception is caught and logged below.
						combinedWaveForm = VibrationEffect.startComposition().addPrimitive(primitive, amplitude).compose();
					}
				}
				else if (isPreDefinedEffectSupported && !myVibrator.hasAmplitudeControl()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						combinedWaveForm = VibrationEffect.createPredefined(effect);
					}
				}
				else if (myVibrator.hasAmplitudeControl()) {
					// boost the amplitude using a power function to have more saturation 
					// (range for feedbakc generation Basic can be pretty light for soft touches)
					int iAmplitude = Math.max(1, Math.min(VibrationEffect.MAX_AMPLITUDE, (int) ( VibrationEffect.MAX_AMPLITUDE * (1.0f - (float)Math.pow( 1.0f - amplitude, 1.5) ) )) );

					// For amplitude 0.5, the boost above gives 255 × (1 − 0.5^1.5) ≈ 164 instead
					// of 127. The waveform then plays 0 ms of silence followed by legacyDuration
					// ms at that level.
					final long timings[] = new long[2];
					int amplitudes[] = new int[2];

					timings[0] = 0;
					timings[1] = legacyDuration;
					amplitudes[0] = 0;
					amplitudes[1] = iAmplitude;			

					combinedWaveForm = VibrationEffect.createWaveform(timings, amplitudes, -1);
				}
				
				if (combinedWaveForm != null) myVibrator.vibrate(combinedWaveForm);			
			}
			catch(final Exception e) {
				LogError("HapticImpactFeedback exception : " + e.toString());
			}
		}
	}	
	
	/**
	 * Flag 0 plays REJECT, flags 1 and 2 both play CONFIRM, and any other flag plays nothing. The
	 * call goes through the GL view, so nothing happens before that view exists.
	 */
	public static void HapticNotificationFeedback(int flag) {
		if (getInstance() != null && getInstance().mGLView != null) {
			try {
				if (flag == 0) {
					getInstance().mGLView.performHapticFeedback(HapticFeedbackConstants.REJECT);
				}
				else if (flag == 1) {
					getInstance().mGLView.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
				}
				else if (flag == 2) {
					getInstance().mGLView.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
				}
			}
			catch(final Exception e) {
				LogError("HapticNotificationFeedback exception : " + e.toString());
			}
		}
	}

	/**
	 * Plays the text-handle-move feedback through the GL view; it does nothing before the view
	 * exists.
	 */
	public static void HapticSelectionFeedback() {
		if (getInstance() != null && getInstance().mGLView != null) {
			try {
				getInstance().mGLView.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE);
			}
			catch(final Exception e) {
				LogError("HapticSelectionFeedback exception : " + e.toString());
			}
		}
	}
		

	///////////////////////////////
	// store
	public void setupGoogleInAppPurchase() {
		MobiActivity.LogDebug("setupGoogleInAppPurchase()");
		// This is the only place the billing object is created, and any earlier instance is
		// replaced.
		m_GooglePlayBilling = new MobiGooglePlayBilling(this, iabPublicKey);
	}

	/**
	 * The SKU is lower-cased before it is registered; getSkuPrice and the tracking call pass their
	 * argument unchanged.
	 */
	public static void addproductID(final String sku) {
		if (mInstance != null && mInstance.m_GooglePlayBilling != null) {
			mInstance.m_GooglePlayBilling.addInAppSku(sku.toLowerCase());
		}
	}

	/**
	 * Returns an empty string when billing is not set up.
	 */
	public static String getSkuPrice(final String sku) {
		if (mInstance != null && mInstance.m_GooglePlayBilling != null) {
			return mInstance.m_GooglePlayBilling.getSkuPrice(sku);
		}
		return "";
	}

	public static void onPurchaseVerificationSucceedForTracking(String sku) {
		if (mInstance != null && mInstance.m_GooglePlayBilling != null) {
			mInstance.m_GooglePlayBilling.onPurchaseVerificationSucceedForTracking(sku);
		}
	}

	/**
	 * Adds isConsumable to the JSON object passed in jscallback, or to a new object when
	 * jscallback is null or the text null, and forwards the result as custom data. For example,
	 * {"cb":1} for a consumable item becomes {"cb":1,"consumable":true}. If parsing fails,
	 * customData stays empty and the purchase still goes ahead.
	 */
	public static void purchase(final String sku, final boolean isConsumable, final String jscallback) {
		if(MobiBuildConfig.TARGET_VENDOR == MobiBuildConfig.TARGET_VENDOR_GOOGLE){
			String customData = "";

			try {
				JSONObject json = null;
				if (jscallback != null && !jscallback.equals("null")) {
					json = new JSONObject(jscallback);
				} else {
					json = new JSONObject();
				}
				json.put("consumable", isConsumable);
				customData = json.toString();

			} catch (final Exception e) {
				if (MobiBuildConfig.DEBUG) {
					final String strStackTrace = Log.getStackTraceString(e);
					Log.e("mobi-activity", strStackTrace);
				}
			}
			// The SKU is lower-cased here, matching how addproductID registers it.
			purchaseWithGoogle(sku.toLowerCase(), isConsumable, customData);
		}
		else if(MobiBuildConfig.TARGET_VENDOR == MobiBuildConfig.TARGET_VENDOR_ZPLAY){

		}
		else{
			Log.e("mobi-activity", "purchase: no vendor specified ("+MobiBuildConfig.TARGET_VENDOR+"), can't purchase "+sku+(isConsumable?" (consumable)":" (not consumable)") );
		}

	}

	/**
	 * When billing is missing or its setup has not finished, an alert tells the user and the
	 * billing object is told the SKU failed. Otherwise the billing flow launches on the UI thread.
	 */
	public static void purchaseWithGoogle(final String sku, final boolean isConsumable, final String jscallback) {
		MobiActivity.LogDebug("start google purchase "+sku+"(consumable = "+isConsumable+")");

		if (mInstance == null || mInstance.m_GooglePlayBilling == null || !mInstance.m_GooglePlayBilling.IsBillingSetupDone()) {
			MobiActivity.LogError("Cannot buy "+sku+": store not initialized" );
			MobiActivity.gameAlert("Not connected", "You must be connected to the Google Play Store to buy items");
			if (mInstance.m_GooglePlayBilling != null) {
				mInstance.m_GooglePlayBilling.OnPurchaseExceptionForSku(sku);
			}
			return;
		}

		mInstance.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// The SKU is recorded before the launch, so GetTrackingLastPurchaseSku names
					// it even if the launch throws.
					mInstance.m_trackingLastPurchaseSku = sku;
					mInstance.m_GooglePlayBilling.launchBillingFlow(mInstance,sku,isConsumable);
				} catch (final Exception e) {
					MobiActivity.LogError(Log.getStackTraceString(e));
					mInstance.m_GooglePlayBilling.OnPurchaseExceptionForSku(sku);
				}
			}
		});
	}
	
	/**
	 * Runs the final SKU and purchase setup on the UI thread, passing true; without a billing
	 * object it only logs an error.
	 */
	public static void verifyPurchaseAtInit() {
		MobiActivity.LogDebug("verifyPurchaseAtInit");
		
		if (mInstance != null && mInstance.m_GooglePlayBilling != null) {
			mInstance.runOnUiThread(new Runnable() {
				public void run() {
					mInstance.m_GooglePlayBilling.FinalSetupSkuAndPurchase(true);
				}
			});
		} else {
			MobiActivity.LogError("m_GooglePlayBilling is null!");
		}		
	}

	/**
	 * Works in two asynchronous steps: request a ReviewInfo, then launch the review flow on the
	 * current activity. Completion of the launch task does not say whether a review was written,
	 * so it is only logged.
	 */
	public static void reviewAppInGame() {
		ReviewManager manager = ReviewManagerFactory.create(MobiApplication.getInstance());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                if (reviewInfo != null) {

                    // getInstance is read only when the first task completes, so the flow attaches
                    // to whichever activity is current at that moment.
                    Task<Void> flow = manager.launchReviewFlow(getInstance(), reviewInfo);

                    flow.addOnCompleteListener(flowTask -> {
                        LogDebug("Review Flow Finished");
                    });
                }
            } else {
                Exception exception = task.getException();
                if (exception instanceof ReviewException) {
					LogError("reviewAppInGame Error " + ((ReviewException) exception).getErrorCode());
                    // Handle error requesting a ReviewInfo
                } else {
					LogError("Unexpected error: " + exception);
                    // Handle unexpected error
                }
            }
        });
	}

	/**
	 * Tries the market: scheme first, which a store app handles, and falls back to the web page
	 * when no app handles it.
	 */
	public static void goToMarket(){
		Uri marketUri = Uri.parse("market://details?id="+mInstance.getPackageName());
		Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		// NO_HISTORY and MULTIPLE_TASK keep the store page out of this task's back stack and open
		// it in a task of its own.
		goToMarketIntent.addFlags(
				Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		try	{
			mInstance.startActivity(goToMarketIntent);
		} catch (final ActivityNotFoundException e) {
			mInstance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+mInstance.getPackageName())));
		}
	}

	/**
	 * Returns 0.0.1 only when the package lookup fails; otherwise it returns the manifest's
	 * versionName.
	 */
	public static String getBundleVersion() {
		// return string for version number

		String version = "0.0.1";
		try {
			PackageInfo pInfo = mInstance.getPackageManager().getPackageInfo(
					mInstance.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			LogError(Log.getStackTraceString(e));
		}

		return version;
	}

	/**
	 * Ignored while no activity exists, so a status sent before construction is lost.
	 */
	public static void setNativeLoadingDone(final boolean status){
		if (mInstance == null ) {
			return;
		}
		mInstance.InternalSetNativeLoadingDone(status);
	}

	private String m_trackingLastPurchaseSku = "";

	public String GetTrackingLastPurchaseSku(){
		return m_trackingLastPurchaseSku;
	}

	//class providing data to workmanager
	private static Class<? extends Worker> m_NotifyingWorkerClass;
	/**
	 * Logs an error and returns null when SetNotifyingWorkerClass has never been called.
	 */
	public static Class<? extends Worker> GetLocalNotifAlarmReceiverClass() {
		if(m_NotifyingWorkerClass != null) {
			return m_NotifyingWorkerClass;
		}
		LogError("m_NotifyingWorkerClass is not set!");
		return m_NotifyingWorkerClass;
	}

	public static void SetNotifyingWorkerClass(Class<? extends Worker> notifyingWorkerClass) {
		MobiActivity.m_NotifyingWorkerClass = notifyingWorkerClass;
	}

	/**
	 * Every notification job carries this tag, so clearLocalNotifications can cancel them all in
	 * one call; a subclass can override it.
	 */
	protected String getGameJobsTag(){
		return "EvrabexJobTag";
	}

	/**
	 * Schedules one WorkManager job that runs the registered worker class after the delay, passing
	 * NOTIF_ID, TITLE, MESSAGE and, when present, LONG_MESSAGE as input data. A request is dropped
	 * with a log when there is no activity or worker class, or when the title exceeds 255 or the
	 * message 512 characters. Jobs are enqueued, not unique, so scheduling the same id twice
	 * creates two jobs.
	 */
	public static void scheduleLocalNotification(String notif_id, String title, String msg, String msgBig, double timeInS) {
		try {
			if (mInstance != null && MobiActivity.m_NotifyingWorkerClass != null
					&& title != null && title.length() <= 255
					&& msg != null && msg.length() <= 512) {

				Data.Builder dataBuilder = new Data.Builder()
						.putString("NOTIF_ID", notif_id)
						.putString("TITLE", title)
						.putString("MESSAGE", msg);
				if (msgBig != null) {
					dataBuilder.putString("LONG_MESSAGE", msgBig);
				}
				Data values = dataBuilder.build();

				// The delay is truncated to whole seconds; for example, 90.9 becomes 90, and any
				// value below 1 runs with no delay. Java's cast caps values above
				// Integer.MAX_VALUE at that maximum.
				int seconds = (int) timeInS;
				LogInfo("Scheduling notification " + notif_id + " in " + seconds + ": " + title + "/" + msg);

				OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MobiActivity.m_NotifyingWorkerClass)
						.setInitialDelay(seconds, TimeUnit.SECONDS)
						.addTag(mInstance.getGameJobsTag())
						.setInputData(values)
						.build();

				WorkManager.getInstance(mInstance.getApplicationContext()).enqueue(work);

			} else {
				LogError("scheduleLocalNotification problem, skip");
			}
		} catch ( final Exception e) {
			LogError("scheduleLocalNotification crash");
			LogError(Log.getStackTraceString(e));
		}
	}


	/**
	 * Cancels every pending job that has the game tag, then every notification this app has
	 * posted. Nothing happens when there is no activity or when WorkManager has not been
	 * initialized in this process.
	 */
	public static void clearLocalNotifications() {
		if (mInstance == null) {
			LogDebug("clearLocalNotifications error, instance is null");
			return;
		}

		if(!WorkManager.isInitialized()) {
			LogDebug("clearLocalNotifications error, WorkManager not initialized");
			return;
		}

		LogDebug("clearLocalNotifications, tag:" + mInstance.getGameJobsTag());

		WorkManager workManager = WorkManager.getInstance(mInstance.getApplicationContext());
		if (workManager != null) {
			workManager.cancelAllWorkByTag(mInstance.getGameJobsTag());
			final NotificationManager notificationManager = (NotificationManager) mInstance.getSystemService(NOTIFICATION_SERVICE);
			if(notificationManager != null) {
				notificationManager.cancelAll();
			}
		}
	}

	private static final int STORE_REQUEST_CODE = 123;

	/**
	 * Before Android 13 notifications need no runtime permission, so true is returned; without an
	 * activity the result is false.
	 */
	public static boolean hasPermissionNotification() {
		if (mInstance == null ) {
			return false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return ContextCompat.checkSelfPermission(mInstance, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
		} else {
			return true;
		}
	}

	/**
	 * The request is asynchronous and uses request code 1, so hasPermissionNotification reflects
	 * the user's choice only after they answer the system dialog.
	 */
	public static void askPermissionNotification() {
		if (mInstance == null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (!hasPermissionNotification()) {
				ActivityCompat.requestPermissions(mInstance, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
			}
		}
	}

	/**
	 * Goes through the instance and its GL view without null checks, so onCreate must have created
	 * the view first.
	 */
	public static void SetMultitouchEnabled(boolean enabled)
	{
		MobiActivity.getInstance().getGLSurfaceView().SetMultitouchEnabled(enabled);
	}

	/**
	 * Reads the integer versionCode from the package info; 0 is returned when the lookup fails.
	 */
	public static int getBuildNumber() {
		int buildNumber = 0;
		try {
			PackageInfo pInfo = mInstance.getPackageManager().getPackageInfo(
					mInstance.getPackageName(), 0);
			buildNumber = pInfo.versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			LogError(Log.getStackTraceString(e));
		}

		return buildNumber;
	}

	public static String getBuildNumberAsString() {
		return String.valueOf(getBuildNumber());
	}

	// falback function for logging
	public static void LogInfo(final String message) {
		// The one-argument forms use the MobiActivity tag.
		LogInfo(TAG, message);
	}
	public static void LogDebug(final String message) {
		LogDebug(TAG, message);
	}
	public static void LogError(final String message) {
		LogError(TAG, message);
	}

	// with debug only
	public static void LogInfo(final String tag, final String message) {
		// All three tagged forms write only in debug builds; release builds drop the message.
		if (MobiBuildConfig.DEBUG) {
			Log.i(tag, message);
		}
	}
	public static void LogDebug(final String tag, final String message) {
		if (MobiBuildConfig.DEBUG) {
			Log.d(tag, message);
		}
	}
	public static void LogError(final String tag, final String message) {
		if (MobiBuildConfig.DEBUG) {
			Log.e(tag, message);
		}
	}

	public static void LogMessageToCrashReporter(final String message) {
		LogMessageToCrashReporter(message, true);
	}

	/**
	 * Skipped entirely while no activity exists, including any call made before the constructor
	 * has run. With withThreadName, the current thread's name and id are appended in parentheses
	 * before the message reaches InternalLogMessageToCrashReporter.
	 */
	public static void LogMessageToCrashReporter(final String message, final boolean withThreadName) {
		if (MobiActivity.getInstance() == null) {
			return;
		}

		if (withThreadName) {
			String threadName = "";
			long threadId = -1;

			if (Thread.currentThread() != null) {
				threadName = Thread.currentThread().getName();
				threadId = Thread.currentThread().getId();
			}

			String finalMessage = message + " (thread : " + threadName + ", id : " + threadId + ")";
			MobiActivity.getInstance().InternalLogMessageToCrashReporter(finalMessage);
		}
		else {
			MobiActivity.getInstance().InternalLogMessageToCrashReporter(message);
		}
	}

}
