package net.evrabex.artemis;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.evrabex.artemis.billing.MobiGooglePlayBilling;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;

/** The engine as the tests see it: each native call that reaches it is recorded as a line. */
public class Engine {
	public static final List<String> calls = new CopyOnWriteArrayList<>();
	public static boolean backConsumed;

	static void call(Object... parts) {
		StringBuilder line = new StringBuilder();
		for (Object part : parts) {
			line.append(line.length() == 0 ? "" : " ").append(part instanceof float[] ? java.util.Arrays.toString((float[]) part)
					: part instanceof int[] ? java.util.Arrays.toString((int[]) part) : part);
		}
		calls.add(line.toString());
	}

	// what the GL thread runs arrives a little later
	static boolean waitFor(String line) throws InterruptedException {
		for (int i = 0; i < 250 && !calls.contains(line); i++) {
			Thread.sleep(20);
		}
		return calls.contains(line);
	}

	@Implements(MobiActivity.class)
	public static class Activity extends ShadowActivity {
		@Implementation protected static void nativeSetFilesDir(String dir) { call("nativeSetFilesDir", dir); }
		@Implementation protected static boolean nativeOnBackPressed() { call("nativeOnBackPressed"); return backConsumed; }
		@Implementation protected static void nativeSetAcceleration(float x, float y, float z) { call("nativeSetAcceleration", x, y, z); }
		@Implementation protected static void nativeOnButton1Pressed() { call("nativeOnButton1Pressed"); }
		@Implementation protected static void nativeOnButton2Pressed() { call("nativeOnButton2Pressed"); }
		@Implementation protected static void nativeOnButton3Pressed() { call("nativeOnButton3Pressed"); }
		@Implementation protected static void nativeDraggedEvent(int device, int axis, float x, float y) { call("nativeDraggedEvent", axis, x, y); }
		@Implementation protected static void nativeSetSafeAreaInsets(int top, int right, int bottom, int left) { call("nativeSetSafeAreaInsets", top, right, bottom, left); }
		@Implementation protected static void nativePressedEvent(int device, int key, boolean pressed) { call("nativePressedEvent", key, pressed); }
	}

	@Implements(GameGLSurfaceView.class)
	public static class GLView extends ShadowGLSurfaceView {
		@Implementation @Override protected void onPause() { call("onPause"); }
		@Implementation @Override protected void onResume() { call("onResume"); }
		@Implementation protected static void nativeOnStop() { call("nativeOnStop"); }
		@Implementation protected static void nativeOnOrientationChanged(int orientation) { call("nativeOnOrientationChanged", orientation); }
		@Implementation protected static void nativeTouchesBegin(int id, float x, float y) { call("nativeTouchesBegin", id, x, y); }
		@Implementation protected static void nativeTouchesEnd(int id, float x, float y) { call("nativeTouchesEnd", id, x, y); }
		@Implementation protected static void nativeTouchesMove(int[] ids, float[] xs, float[] ys) { call("nativeTouchesMove", ids, xs, ys); }
	}

	@Implements(MobiGooglePlayBilling.class)
	public static class Store {
		@Implementation protected static void nativeOnPurchaseSucceeded(String sku, String json, String signature) { call("succeeded", sku); }
		@Implementation protected static void nativeOnPurchaseFailed(String sku) { call("failed", sku); }
	}
}
