package net.evrabex.artemis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherStartsTheGame() {
		MobiApplication app = (MobiApplication) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MobiActivity> c = Robolectric.buildActivity(MobiActivity.class, launch).setup();
		c.get().onWindowFocusChanged(true);
		MobiActivity a = c.get();
		assertTrue(a.isNativeLibLoaded());
		FrameLayout content = (FrameLayout) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content.getChildAt(0) instanceof GameGLSurfaceView);
		a.getGLSurfaceView().handleOnStop();
		c.pause().stop();
	}
}
