package net.belralia.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.widget.EditText;
import android.widget.ListView;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import net.belralia.client.Statistics;
import net.belralia.client.caching.MainCache;
import net.belralia.client.caching.MainPool;
import net.belralia.platform.android.ContactInfoListActivity;
import net.belralia.platform.android.TextEntryActivity;
import net.belralia.platform.android.biNuApp;
import net.belralia.platform.android.biNuMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the Android device that hosts the app: Robolectric runs biNuMainActivity, and this
 * class does the host's part, keeping the main looper running and handing the user's taps, swipes
 * and keys to the app. It reports each activity the app starts and each toast it shows.
 * Runs inside a Robolectric sandbox (see Launcher and the tests).
 */
public class Device {
	private final PrintStream out;
	private ActivityController<biNuMainActivity> main;
	/** The activities on screen, the main one first, each with the activity that started it. */
	private final List<Activity> stack = new ArrayList<>();
	private final Map<Activity, Activity> requesters = new HashMap<>();
	private final Map<Activity, Intent> requests = new HashMap<>();
	/** A contact pick the app waits for: the activity that asked, and its intent. */
	private Activity picker;
	private Intent pick;
	private int toastsSeen;
	/** Every activity the app has started, in order. */
	public final List<Intent> started = new ArrayList<>();
	private boolean exitReported;

	private static volatile boolean exited;

	public Device(PrintStream out) {
		this.out = out;
		exited = false;
		if (!(System.getSecurityManager() instanceof ExitGuard)) {
			System.setSecurityManager(new ExitGuard());
		}
	}

	/**
	 * On a device biNuApp.platformShutDown ends the process; here its System.exit is refused (the
	 * app swallows the refusal) and reported, so the run goes on and shows it.
	 */
	private static class ExitGuard extends SecurityManager {
		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
				if (e.getClassName().equals(biNuApp.class.getName())) {
					exited = true;
					throw new SecurityException("app exit");
				}
			}
		}
	}

	/** True once the app has shut itself down. */
	public boolean exited() {
		return exited;
	}

	public biNuApp app() {
		return (biNuApp) RuntimeEnvironment.getApplication();
	}

	public biNuMainActivity activity() {
		return main.get();
	}

	/** Builds and shows the main activity; its first layout reports the view size to the app. */
	public void start() {
		Robolectric.setupContentProvider(ContactsProvider.class, Contacts.AUTHORITY);
		main = Robolectric.buildActivity(biNuMainActivity.class).setup();
		stack.add(main.get());
		pass(100);
	}

	/** Lets the app's threads run for ms of real time while the main looper keeps pace. */
	public void pass(long ms) {
		long end = System.currentTimeMillis() + ms;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long last = System.currentTimeMillis();
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			// On a device the main looper runs by itself; here its tasks run only when idled, in
			// these steps of about 10 ms.
			looper.idleFor(Duration.ofMillis(now - last));
			last = now;
			if (main != null && app().getMainView().isDirty()) {
				screen();
			}
			report();
		} while (System.currentTimeMillis() < end);
	}

	private void touch(int action, long down, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		app().getMainView().dispatchTouchEvent(e);
		e.recycle();
	}

	public void tap(int x, int y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		touch(MotionEvent.ACTION_UP, down, x, y);
		pass(100);
	}

	/** A quick vertical fling over half the screen: up moves the finger towards the top. */
	public void swipe(boolean up) {
		View view = app().getMainView();
		float x = view.getWidth() / 2f;
		float from = view.getHeight() * (up ? 0.75f : 0.25f);
		float to = view.getHeight() * (up ? 0.25f : 0.75f);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, from);
		for (int i = 1; i <= 5; i++) {
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
			touch(i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, down, x, from + (to - from) * i / 5);
		}
		pass(100);
	}

	public void key(String name) {
		int code = keyCode(name);
		Activity activity = top();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		pass(100);
	}

	static int keyCode(String name) {
		switch (name) {
			case "star": return KeyEvent.KEYCODE_STAR;
			case "pound": return KeyEvent.KEYCODE_POUND;
			case "menu": return KeyEvent.KEYCODE_MENU;
			case "back": return KeyEvent.KEYCODE_BACK;
			case "up": return KeyEvent.KEYCODE_DPAD_UP;
			case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
			case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
			case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
			case "center": return KeyEvent.KEYCODE_DPAD_CENTER;
			default:
				if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
					return KeyEvent.KEYCODE_0 + (name.charAt(0) - '0');
				}
				throw new IllegalArgumentException("unknown key " + name);
		}
	}

	/**
	 * The screen as the user sees it. Like a device's display, the host draws the window again
	 * whenever the app has invalidated its view.
	 */
	public Bitmap screen() {
		View view = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public void shot(String file) throws Exception {
		try (FileOutputStream f = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		out.println("shot " + file);
	}

	/** The activity on top of the screen. */
	public Activity top() {
		return stack.get(stack.size() - 1);
	}

	/**
	 * As Android does: builds the app's own activities that an activity starts for a result, and
	 * hands each result back to the activity that asked when the started one finishes.
	 */
	private void manageActivities() {
		IntentForResult r;
		// the activity on top is the one that asks
		while ((r = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			Activity activity = top();
			if (r.intent.getComponent() != null) {
				Class<? extends Activity> cls = r.intent.getComponent().getClassName().equals(
						TextEntryActivity.class.getName()) ? TextEntryActivity.class : ContactInfoListActivity.class;
				Activity started = Robolectric.buildActivity(cls, r.intent).setup().windowFocusChanged(true).get();
				stack.add(started);
				requesters.put(started, activity);
				requests.put(started, r.intent);
			} else {
				// An implicit pick opens nothing here, unlike Android, which starts an activity
				// that handles the intent; the "pick" action answers it.
				picker = activity;
				pick = r.intent;
			}
		}
		while (stack.size() > 1 && top().isFinishing()) {
			Activity done = stack.remove(stack.size() - 1);
			shadowOf(requesters.remove(done)).receiveResult(requests.remove(done), shadowOf(done).getResultCode(),
					shadowOf(done).getResultIntent());
		}
	}

	/** Prints the activities started and the toasts shown since the last report. */
	public void report() {
		manageActivities();
		if (exited && !exitReported) {
			exitReported = true;
			out.println("app exited");
		}
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			started.add(intent);
			out.println("started " + intent.getAction() + " " + intent.getData()
					+ (intent.getComponent() == null ? "" : " " + intent.getComponent().getShortClassName()));
		}
		List<Toast> toasts = shadowOf(app()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			out.println("toast " + ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Stops the app as it does on exit, without ending the run, then starts it again on the same
	 * files as a new process would: with empty memory caches, a new biNuApp.onCreate and a new
	 * main activity.
	 */
	public void restart() {
		app().platformShutDown();
		pass(300);
		stack.clear();
		MainCache.clearAll();
		MainPool.reset();
		for (int[] row : Statistics.getRawSet()) {
			row[1] = 0;
		}
		exited = false;
		exitReported = false;
		app().onCreate();
		start();
	}

	/** Stops the app's controller, as the app does on exit, so its threads and timers end. */
	public void stop() {
		app().getController().stopApplication();
		pass(50);
	}

	/** Runs one action line; returns false for an unknown action. */
	public boolean act(String line) throws Exception {
		String[] w = line.trim().split("\\s+");
		switch (w[0]) {
			case "tap": tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			case "swipe": swipe(w[1].equals("up")); break;
			case "key": key(w[1]); break;
			case "wait": pass(Long.parseLong(w[1])); break;
			case "shot": shot(w[1]); break;
			case "type": {
				EditText field = top().findViewById(200 + Integer.parseInt(w[1]));
				field.requestFocus();
				// Robolectric's activity reports the focus it is told, as a device's reports the real one
				shadowOf(top()).setCurrentFocus(field);
				field.setText(w.length > 2 ? line.trim().split("\\s+", 3)[2] : "");
				pass(100);
				break;
			}
			case "press":
				top().findViewById(w[1].equals("ok") ? 3 : w[1].equals("back") ? 2 : 4).performClick();
				pass(300);
				break;
			case "restart": restart(); break;
			case "statistics":
				// what the heartbeat does after its long period
				app().getController().captureStatistics();
				pass(300);
				break;
			case "leave":
				main.pause().stop();
				pass(300);
				break;
			case "return":
				main.restart().start().resume();
				pass(300);
				break;
			case "pick":
				shadowOf(picker).receiveResult(pick, Activity.RESULT_OK,
						new Intent().setData(Uri.withAppendedPath(People.CONTENT_URI, w[1])));
				pass(300);
				break;
			case "tap-item": {
				ListView list = ((ListActivity) top()).getListView();
				int item = Integer.parseInt(w[1]);
				list.performItemClick(list.getChildAt(item), item, item);
				pass(300);
				break;
			}
			default: return false;
		}
		return true;
	}
}
