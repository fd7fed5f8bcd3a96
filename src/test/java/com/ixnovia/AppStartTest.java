package com.ixnovia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a user does: the launcher intent from the manifest, the guide pages on
 * the first start, the splash on the next, into MainActivity with its bound service and the home
 * screen. Prints what the home screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	private ScreenTestSupport s;
	private Application app;

	@Before
	public void setUp() throws Exception {
		s = new ScreenTestSupport();
		app = s.app;
		// bindService reaches the real service.
		s.startService();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void launcherLeadsToTheHomeScreen() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity", launch);
		startAndFollow(launch).finish(); // first start: the guide pages
		MainActivity main = startAndFollow(launch); // next start: the splash
		assertNotNull("service not bound", main.getService());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
		for (String text : ScreenTestSupport.texts(main.getWindow().getDecorView())) {
			System.out.println(text);
		}
		writeScreenshot(main.getWindow().getDecorView(), new File("target/start-screen.png"));
	}

	/** Starts the intent's activity and follows what it starts until MainActivity shows. */
	private MainActivity startAndFollow(Intent intent) throws Exception {
		while (true) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			System.out.println("started " + type.getSimpleName());
			if (activity instanceof MainActivity) {
				shadowOf(Looper.getMainLooper()).idle();
				return (MainActivity) activity;
			}
			ViewPager pages = (ViewPager) activity.findViewById(R.id.viewpage_guide);
			if (pages != null && pages.getAdapter() != null) {
				// The user swipes to the last guide page and taps its start button.
				pages.setCurrentItem(pages.getAdapter().getCount() - 1);
				activity.findViewById(R.id.button_guide).performClick();
			}
			// The splash waits 3 s on its own thread.
			for (int i = 0; i < 150 && (intent = shadowOf(activity).getNextStartedActivity()) == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			assertNotNull(type.getSimpleName() + " started nothing", intent);
		}
	}

	private static void writeScreenshot(View root, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot " + file);
	}
}
