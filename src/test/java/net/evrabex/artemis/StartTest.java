/*
 * Checks how MobiActivity starts: the launcher path loads the native engine and mounts the GL
 * view, a missing engine library shows an error dialog and finishes, and ReLinker's extraction
 * fallback still loads every library. Other tests read the EGL config chosen for the GL view and
 * the touch calls that reach the engine. start() and launch() are shared with the other test
 * classes, and the static Engine.calls is cleared before each test so earlier records do not leak
 * in.
 */
package net.evrabex.artemis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import com.getkeepsafe.relinker.ApkLibraryInstaller;
import com.getkeepsafe.relinker.ReLinkerInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.Activity.class, Engine.GLView.class, Engine.Store.class})
public class StartTest {
	// Launches through the launcher intent of the app's own package, runs the activity through
	// setup(), then gives it window focus.
	static ActivityController<MobiActivity> start() {
		MobiApplication app = (MobiApplication) RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MobiActivity> game = Robolectric.buildActivity(MobiActivity.class, intent).setup();
		game.get().onWindowFocusChanged(true);
		return game;
	}

	static MobiActivity launch() {
		return start().get();
	}

	@Before
	public void clear() {
		Engine.calls.clear();
	}

	@Test
	public void launcherStartsTheGame() {
		MobiActivity game = launch();
		assertSame(RuntimeEnvironment.getApplication(), MobiApplication.getInstance());
		assertTrue(game.isNativeLibLoaded());
		ViewGroup frame = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(game.getGLSurfaceView(), frame.getChildAt(0));
		assertTrue(Engine.calls.contains("nativeSetFilesDir " + game.getFilesDir().getAbsolutePath()));
	}

	// Reports every library except cgame as loaded, so only the engine library is missing.
	public static class MissingEngine extends MobiActivity {
		@Override
		protected boolean MobiLoadLibrary(String libName) {
			return !libName.equals("cgame");
		}
	}

	@Test
	public void missingEngineShowsLoadingErrorAndExits() {
		MobiActivity game = Robolectric.buildActivity(MissingEngine.class).setup().get();
		assertFalse(game.isNativeLibLoaded());
		assertNull(game.getGLSurfaceView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Loading Error", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The main looper is idled so any work queued by the click runs before isFinishing is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	// a device whose plain load fails: ReLinker extracts each library from the APK and loads it from there
	@Implements(className = "com.getkeepsafe.relinker.SystemLibraryLoader")
	public static class PlainLoadFails {
		@Implementation protected void loadLibrary(String name) { throw new UnsatisfiedLinkError(name); }
		/**
		 * Records only the file name, such as libcgame.so, and loads nothing.
		 */
		@Implementation protected void loadPath(String path) { Engine.call("loadPath", new File(path).getName()); }
	}

	@Implements(ApkLibraryInstaller.class)
	public static class Extraction {
		@Implementation protected void installLibrary(Context context, String[] abis, String name, File to, ReLinkerInstance relinker) {
			Engine.call("installLibrary", name);
		}
	}

	@Test
	@Config(shadows = {PlainLoadFails.class, Extraction.class})
	public void engineLoadsThroughTheExtractionFallback() {
		assertTrue(launch().isNativeLibLoaded());
		// containsAll ignores order and any other entries; the recorded calls are the failure
		// message.
		assertTrue(Engine.calls.toString(), Engine.calls.containsAll(Arrays.asList("installLibrary libfmod.so",
				"installLibrary libfmodstudio.so", "installLibrary libcgame.so", "loadPath libcgame.so")));
	}

	// Reads, by reflection, an int field such as mRedSize from the GLSurfaceView's private EGL
	// config chooser; it depends on those internal field names and throws if they differ.
	static int chosen(GLSurfaceView view, String size) throws Exception {
		Field field = GLSurfaceView.class.getDeclaredField("mEGLConfigChooser");
		field.setAccessible(true);
		Object chooser = field.get(view);
		Field sizeField = chooser.getClass().getDeclaredField(size);
		sizeField.setAccessible(true);
		return sizeField.getInt(chooser);
	}

	@Test
	public void glViewPicks32BitsOnlyWhenAsked() throws Exception {
		MobiActivity game = launch();
		assertEquals(5, chosen(game.getGLSurfaceView(), "mRedSize"));
		assertEquals(0, chosen(game.getGLSurfaceView(), "mAlphaSize"));
		// Defaults are 5 red bits and no alpha; after enabling 32-bit rendering, CreateGLView
		// builds a new view asking for 8 bits each, so getGLSurfaceView is read again.
		game.Set32bitsRendering(true);
		game.CreateGLView();
		assertEquals(8, chosen(game.getGLSurfaceView(), "mRedSize"));
		assertEquals(8, chosen(game.getGLSurfaceView(), "mAlphaSize"));
	}

	// Builds one two-pointer event with ids 0 and 1 at x 10 and 30, y 0; the trailing arguments
	// give zero meta state, buttons, device, edge flags, source and flags, and precision 1.
	static MotionEvent twoFingers(int action) {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = 10; at[1].x = 30;
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineWithMultitouchOrOnlyTheFirst() throws Exception {
		MobiActivity game = launch();
		GameGLSurfaceView view = game.getGLSurfaceView();
		// Pointer index 1 shifted into the action marks the second finger, so the begin call
		// carries id 1 at 30.0, 0.0, while the move reports both pointers as id, x and y arrays.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE));
		assertTrue(Engine.calls.toString(), Engine.waitFor("nativeTouchesBegin 1 30.0 0.0"));
		assertTrue(Engine.waitFor("nativeTouchesMove [0, 1] [10.0, 30.0] [0.0, 0.0]"));

		// With multitouch off, the move reports only pointer 0, and lifting the second finger
		// produces no end call.
		MobiActivity.SetMultitouchEnabled(false);
		Engine.calls.clear();
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE));
		assertTrue(Engine.waitFor("nativeTouchesMove [0] [10.0] [0.0]"));
		assertFalse(Engine.calls.contains("nativeTouchesEnd 1 30.0 0.0"));
	}
}
