package com.mellatra;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.mellatra.lawyer.law.GuideActivity;
import com.mellatra.lawyer.law.LaunchActivity;
import com.mellatra.lawyer.law.LogonActivity;
import com.mellatra.lawyer.law.R;

import org.junit.Test;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first run shows the splash, then the guide, whose end leads on to sign-in. */
public class FirstRunTest extends AppTest {
	@Test
	public void splashThenGuideThenSignIn() {
		LaunchActivity launch = start(LaunchActivity.class);
		assertNotNull(launch.findViewById(R.id.launch_image));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull("nothing before the splash delay", nextStarted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Map<String, Intent> asked = new HashMap<>();
		for (Intent i; (i = nextStarted()) != null;)
			asked.put(i.getComponent().getClassName(), i);
		assertEquals(2, asked.size());
		// sign-in first, the guide on top of it
		LogonActivity signIn = start(LogonActivity.class, asked.get(LogonActivity.class.getName()));
		GuideActivity pages = start(GuideActivity.class, asked.get(GuideActivity.class.getName()));
		ViewPager pager = (ViewPager) pages.findViewById(R.id.viewpager);
		assertEquals(5, pager.getAdapter().getCount());
		assertNull("no way out before the last page", findText(pager, "立即体验"));
		pager.setCurrentItem(4, false);
		waitFor("the last page's button", () -> findText(pager, "立即体验") != null);
		click(findText(pager, "立即体验"));
		assertTrue(pages.isFinishing());
		assertFalse(signIn.isFinishing());
		assertNull(nextStarted());
		start(LaunchActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(LogonActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull("the guide comes once", nextStarted());
	}
}
