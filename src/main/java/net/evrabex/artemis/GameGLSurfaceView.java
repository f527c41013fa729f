package net.evrabex.artemis;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The screen the engine draws on. The engine's calls run on the GL thread: the renderer's own
 * callbacks, and the touches, stop and orientation queued from the UI thread.
 */
public class GameGLSurfaceView extends GLSurfaceView {

	private Cocos2dxEditText mCocos2dxEditText = null;

	private boolean m_MultitouchEnabled = true;

	// use32bits picks an RGBA 8-8-8-8 surface, otherwise RGB 5-6-5
	public GameGLSurfaceView(final Context context, final boolean use32bits) {
		super(context);
		setEGLContextClientVersion(2);
		if (use32bits) {
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		} else {
			setEGLConfigChooser(5, 6, 5, 0, 16, 0);
		}
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
				nativeOnSurfaceCreated();
			}

			@Override
			public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
				nativeOnSurfaceChanged(width, height);
			}

			@Override
			public void onDrawFrame(final GL10 gl) {
				nativeRender();
			}
		});
	}

	public void setCocos2dxEditText(final Cocos2dxEditText editText) {
		mCocos2dxEditText = editText;
	}

	public void SetMultitouchEnabled(final boolean enabled) {
		m_MultitouchEnabled = enabled;
	}

	public void handleOnStop() {
		queueEvent(() -> nativeOnStop());
	}

	public void onOrientationChanged(final int orientation) {
		queueEvent(() -> nativeOnOrientationChanged(orientation));
	}

	/**
	 * Every pointer goes to the engine, or only the first one (index 0) while multitouch is off.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final int index = event.getActionIndex();
		if (!m_MultitouchEnabled && index > 0) {
			return true;
		}
		final int count = m_MultitouchEnabled ? event.getPointerCount() : 1;
		final int[] ids = new int[count];
		final float[] xs = new float[count];
		final float[] ys = new float[count];
		for (int i = 0; i < count; i++) {
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}

		final Runnable toEngine;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			toEngine = () -> nativeTouchesBegin(ids[index], xs[index], ys[index]);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			toEngine = () -> nativeTouchesEnd(ids[index], xs[index], ys[index]);
			break;
		case MotionEvent.ACTION_MOVE:
			toEngine = () -> nativeTouchesMove(ids, xs, ys);
			break;
		case MotionEvent.ACTION_CANCEL:
			toEngine = () -> nativeTouchesCancel(ids, xs, ys);
			break;
		default:
			return true;
		}
		queueEvent(toEngine);
		return true;
	}

	private static native void nativeOnSurfaceCreated();
	private static native void nativeOnSurfaceChanged(int width, int height);
	private static native void nativeRender();
	private static native void nativeOnStop();
	private static native void nativeOnOrientationChanged(int orientation);
	private static native void nativeTouchesBegin(int id, float x, float y);
	private static native void nativeTouchesEnd(int id, float x, float y);
	private static native void nativeTouchesMove(int[] ids, float[] xs, float[] ys);
	private static native void nativeTouchesCancel(int[] ids, float[] xs, float[] ys);
}
