package com.mellatra;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.mellatra.lawyer.law.LogonActivity;
import com.mellatra.lawyer.law.MainActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend replacement on the host the pom points Config at, its seed
 * data loaded afresh, and the app started fresh as a new process would be.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	public static final String LAWYER = "13800000001", UNCERTIFIED = "13800000002", PASSWORD = "123456";
	protected static Backend backend;

	static {
		try {
			// before Robolectric makes the Application, whose onCreate already calls the server
			backend = Backend.start(System.getProperty("mellatra.server", "127.0.0.1"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the static start above before Robolectric makes the first test's Application. */
	@BeforeClass
	public static void backendFirst() {
	}

	@Before
	public void startBackend() throws Exception {
		backend.store.reset();
		forgetSingletons();
	}

	/** A new process has none of the app's singletons: those of an earlier test hold its finished Application. */
	private static void forgetSingletons() throws Exception {
		String self = AppTest.class.getClassLoader().getResource("com/mellatra/MyApplication.class").getPath();
		Path root = Paths.get(self.substring(0, self.length() - "com/mellatra/MyApplication.class".length()));
		try (Stream<Path> files = Files.walk(root)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String name = root.relativize(p).toString();
				if (!name.endsWith(".class") || name.contains("$"))
					continue;
				Class<?> c = Class.forName(name.replace(File.separatorChar, '.').replaceAll("\\.class$", ""), false,
						AppTest.class.getClassLoader());
				for (Field f : c.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
						f.setAccessible(true);
						f.set(null, null);
					}
			}
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, its clock along with real time, until done; the backend's replies arrive meanwhile. Fails after 15 s. */
	protected static void waitFor(String what, BooleanSupplier done) {
		long start = System.currentTimeMillis();
		for (long ran = 0; !done.getAsBoolean(); ran += tick(start, ran))
			if (System.currentTimeMillis() > start + 15000)
				fail("timed out waiting for " + what);
	}

	/**
	 * Waits for the practice areas a screen reads once: the 20 bundled in res/raw/column, copied 4 s
	 * after start, then the server's list, which empties the table and fills it again.
	 */
	protected static void waitForPracticeAreas() {
		waitFor("the practice areas", () -> com.mellatra.bll.LawColumn.getInstance(app()).getItems().size()
				== backend.store.table("lawcolumns").size());
	}

	/** Lets the app's timers and replies run for a while of real and looper time. */
	protected static void settle(long millis) {
		long start = System.currentTimeMillis();
		for (long ran = 0; System.currentTimeMillis() < start + millis; ran += tick(start, ran))
			;
	}

	/** Runs the looper's clock on to the real time since start (ran ms of it have run; at least 20 ms), so that a slow machine's looper keeps up; returns the step. */
	private static long tick(long start, long ran) {
		long step = Math.max(20, System.currentTimeMillis() - start - ran);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		return step;
	}

	protected <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(app(), screen));
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The screen the app asks for next, or null. */
	protected static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Waits for the app to start a screen, and returns the request. */
	protected static Intent waitForStarted(String what) {
		Intent[] next = new Intent[1];
		waitFor(what, () -> (next[0] = nextStarted()) != null);
		return next[0];
	}

	/** Waits for the app to start the screen, then starts it as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Class<T> screen) {
		Intent[] seen = new Intent[1];
		waitFor(screen.getSimpleName(), () -> {
			for (Intent i; (i = nextStarted()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
					seen[0] = i;
			return seen[0] != null;
		});
		return start(screen, seen[0]);
	}

	/** Signs in on the sign-in screen as a user does, and returns the main screen it leads to. */
	protected MainActivity signIn(String account) {
		logOn(account, PASSWORD);
		return follow(MainActivity.class);
	}

	/** Types account and password on a new sign-in screen and presses its button. */
	protected LogonActivity logOn(String account, String password) {
		LogonActivity logon = start(LogonActivity.class);
		type(logon, com.mellatra.lawyer.law.R.id.et_logon_account, account);
		type(logon, com.mellatra.lawyer.law.R.id.et_logon_password, password);
		click(logon.findViewById(com.mellatra.lawyer.law.R.id.btn_logon));
		return logon;
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(View v) {
		assertNotNull("view to click", v);
		assertEquals("clickable and shown", View.VISIBLE, v.getVisibility());
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the list or grid item that shows text, once it is shown, as a finger would. */
	protected static void clickItem(View root, String text) {
		waitFor(text, () -> findText(root, text) != null);
		View v = findText(root, text);
		while (!(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int at = list.getPositionForView(v);
		list.performItemClick(v, at, list.getItemIdAtPosition(at));
		ShadowLooper.idleMainLooper();
	}

	/** The shown view whose text is exactly text. */
	protected static View findText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText())))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = findText(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** All shown texts under root, one per line. */
	protected static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
