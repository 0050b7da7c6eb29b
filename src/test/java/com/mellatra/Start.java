package com.mellatra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mellatra.lawyer.law.LogonActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the backend replacement, then the app as Android starts it: the manifest's
 * application, then its launcher activity, each screen the app asks for in turn, until the screen
 * settles. Where it asks, it goes through the guide and signs in with -Daccount/-Dpassword (the seeded
 * lawyer by default). It prints the screen it reached and its texts, and saves it as start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
	@Test
	public void start() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity screen = startScreen(launch);
		for (int quiet = 0; quiet < 3 && !(screen instanceof MainActivity);) {
			settle(2000);
			Intent next = nextStarted();
			if (next != null && next.getComponent() != null) {
				screen = startScreen(next);
				quiet = 0;
			} else if (screen instanceof LogonActivity) {
				type(screen, R.id.et_logon_account, System.getProperty("account", LAWYER));
				type(screen, R.id.et_logon_password, System.getProperty("password", PASSWORD));
				click(screen.findViewById(R.id.btn_logon));
			} else if (screen.findViewById(R.id.viewpager) instanceof ViewPager) {
				ViewPager guide = (ViewPager) screen.findViewById(R.id.viewpager);
				guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
				settle(200);
				click(guide.findViewWithTag(null).getRootView().findViewById(R.id.go_now));
			} else {
				quiet++;
			}
		}
		settle(3000);
		View root = screen.getWindow().getDecorView();
		System.out.println("Reached " + screen.getClass().getName() + "\n" + texts(root));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static Activity startScreen(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
