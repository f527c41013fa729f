package net.evrabex.artemis;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game as Android does, with Robolectric as the host: the manifest's launcher intent, through
 * MobiApplication and MobiActivity to resumed with window focus; then prints what the screen holds.
 * Not part of the test run: mvn -q test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity game = Robolectric.buildActivity(launcher, launch).setup().get();
		game.onWindowFocusChanged(true);

		print(game.findViewById(android.R.id.content), "");
		System.out.println("isNativeLibLoaded: " + ((MobiActivity) game).isNativeLibLoaded());
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
