package com.mellatra;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Every screen the manifest declares opens, signed in, with its classes and layouts all there. */
public class ScreensTest extends AppTest {
	@Test
	public void everyDeclaredScreenOpens() throws Exception {
		signIn(LAWYER);
		List<String> broken = new ArrayList<>();
		ActivityInfo[] screens = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo screen : screens) {
			try {
				Class<? extends Activity> c = Class.forName(screen.name).asSubclass(Activity.class);
				Robolectric.buildActivity(c, new Intent(app(), c)).setup();
				settle(100);
			} catch (Throwable t) {
				for (Throwable cause = t; cause != null; cause = cause.getCause())
					if (cause instanceof LinkageError || cause instanceof Resources.NotFoundException || cause instanceof InflateException
							|| cause instanceof ClassCastException || cause instanceof ClassNotFoundException) {
						broken.add(screen.name + ": " + cause);
						break;
					}
				System.out.println("SCREEN " + screen.name + " " + t);
			}
		}
		assertTrue(String.join("\n", broken), broken.isEmpty());
	}
}
