/*
 * Hosts an Android app under Robolectric and drives it from command-line words. main joins the
 * words with newlines into a system property and runs Host as a JUnit test, whose run method reads
 * the launch options, launches the first activity, then takes each step in turn, followed by
 * settle, frame and print. The activity stack, the lifecycle controllers, the callers and request
 * codes, and the tab activities are kept in Host's fields. settle launches what activities ask
 * for, pops a finishing top activity and hands its result to its caller. At the end every activity
 * is left, the root last, and --keep saves storage and preferences.
 */
package com.tallelor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The start: hosts the app under Robolectric as the Android host would. It starts the manifest's
 * launcher activity (or the activity named first on the command line, with --data and --extra),
 * starts the activities the app asks for and hands their results back, puts the current tab's
 * activity into its tab, lets the main looper run, and prints what the screen shows after each step.
 * --cloud URL points the store's cloud server at this machine. Steps: --click TEXT, --tap X,Y, --down X,Y, --move X,Y,
 * --up X,Y, --drag X1,Y1,X2,Y2, --pinch AX,AY,BX,BY,CX,CY,DX,DY, --key menu|back, --edit N=TEXT, --wait MS, --png FILE;
 * --qualifiers Q sets the device (e.g. w1280dp-h800dp-land for a tablet). Like a device, it draws the window after each
 * step and stops the app's activities at the end; --keep DIR keeps external storage and the app's preferences in DIR
 * from one start to the next.
 */
public class Start {

	public static void main(String[] args) {
		// The words travel through a system property because the test runner takes no arguments;
		// Host.run splits them again at newlines, so a word holding a newline would become two.
		System.setProperty("start.args", String.join("\n", split(args)));
		// Host.run is the only test, so the result holds at most its one failure.
		Result result = new JUnitCore().run(Host.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		// The exit status is 0 only when the run threw nothing.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Maven hands the steps over as one string: split it at spaces, keeping 'quoted words' together. */
	private static List<String> split(String[] args) {
		// Each arg is split on its own, and quoting does not carry over from one arg to the next;
		// for example "--click 'Log in' --wait 500" gives --click, Log in, --wait and 500, with
		// the quotes dropped.
		List<String> out = new ArrayList<String>();
		for (String arg : args) {
			// A null word means no word has started yet, so a run of spaces adds nothing.
			StringBuilder word = null;
			boolean quoted = false;
			for (char c : arg.toCharArray()) {
				// A quote toggles quoting and also starts a word, so '' on its own gives an empty
				// word rather than nothing.
				if (c == '\'') {
					quoted = !quoted;
					if (word == null) word = new StringBuilder();
				} else if (c == ' ' && !quoted) {
					if (word != null) out.add(word.toString());
					word = null;
				} else {
					if (word == null) word = new StringBuilder();
					word.append(c);
				}
			}
			// The last word is kept even if a quote was left open.
			if (word != null) out.add(word.toString());
		}
		return out;
	}

	/**
	 * The Robolectric runner supplies the Android classes, and native graphics lets frame draw
	 * real pixels into a bitmap.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {
		/**
		 * The app's activities in start order: index 0 is the one launched first and the last is
		 * the top; tab activities are not held here.
		 */
		private final List<Activity> stack = new ArrayList<Activity>();
		/**
		 * Only activities started with a request code of 0 or more have an entry, read when they
		 * finish.
		 */
		private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
		/**
		 * Maps each activity to the one that started it, null for the first.
		 */
		private final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();
		private final Map<String, Activity> tabs = new HashMap<String, Activity>();
		/**
		 * The first content view of each tab activity, moved into the tab host's content.
		 */
		private final Map<Activity, View> tabRoots = new HashMap<Activity, View>();
		/**
		 * leave removes an activity's entry, so each activity can be left once.
		 */
		private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
		/**
		 * The bitmap drawn by the latest frame, which --png writes out.
		 */
		private Bitmap screen;
		/**
		 * Set on each ACTION_DOWN and used by every later event of that gesture.
		 */
		private long downTime;

		@Test
		public void run() throws Exception {
			// With no args this gives one empty word, so the launcher intent is used.
			String[] args = System.getProperty("start.args", "").split("\n");
			int i = 0;
			String first = args.length > 0 ? args[0] : "";
			Intent intent;
			// A first word that is not an option names the activity class to start.
			if (!first.isEmpty() && !first.startsWith("--")) {
				intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), first);
				i++;
			} else {
				intent = RuntimeEnvironment.getApplication().getPackageManager()
						.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			}
			List<String> launchOptions = Arrays.asList("--data", "--extra", "--cloud", "--qualifiers", "--keep");
			String keep = null;
			boolean recreate = false;
			// Options are read in pairs only while they come first; the first word that is not an
			// option ends them and begins the steps. For example, "--data x --click OK" leaves i
			// at 2.
			for (; i + 1 < args.length && launchOptions.contains(args[i]); i += 2) {
				if (args[i].equals("--data")) {
					intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(args[i + 1]));
				} else if (args[i].equals("--extra")) {
					// Splitting with a limit of 2 keeps any later '=' in the value; a value with
					// no '=' throws when kv[1] is read.
					String[] kv = args[i + 1].split("=", 2);
					if (kv[1].equals("true") || kv[1].equals("false")) {
						intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
					} else {
						intent.putExtra(kv[0], kv[1]);
					}
				} else if (args[i].equals("--cloud")) {
					com.tallelor.android.Settings.cloudServer = args[i + 1];
				} else if (args[i].equals("--keep")) {
					keep = args[i + 1];
					// Restoring happens before the application's onCreate below, so the app finds
					// what was kept.
					restore(new File(keep));
					recreate = true;
				} else {
					RuntimeEnvironment.setQualifiers(args[i + 1]);
					recreate = true;
				}
			}
			// The application is created again only after --qualifiers or --keep.
			if (recreate) {
				// the app starts on that device, or with what it kept: its application is created anew
				RuntimeEnvironment.getApplication().onCreate();
			}
			launch(intent, null);
			settle();
			frame();
			print("start");
			// Steps come in name and value pairs; a last word without a value is ignored.
			for (; i + 1 < args.length; i += 2) {
				step(args[i], args[i + 1]);
				settle();
				frame();
				print(args[i] + " " + args[i + 1]);
			}
			// the user leaves the app: its activities pause, stop and are destroyed, the top one first
			for (int n = stack.size() - 1; n > 0; n--) {
				leave(stack.get(n));
			}
			for (Activity tab : tabs.values()) {
				leave(tab);
			}
			leave(stack.get(0));
			System.out.println("[host] left the app");
			if (keep != null) {
				save(new File(keep));
			}
		}

		private void step(String name, String value) throws Exception {
			// The top activity's window; --click and --key use a showing dialog's window in its
			// place.
			View root = top().getWindow().getDecorView();
			if (name.equals("--click")) {
				View v = find(dialogRoot() != null ? dialogRoot() : root, value);
				if (v == null) throw new IllegalArgumentException("no visible view shows '" + value + "'");
				// A row that is not clickable inside an AdapterView gets the list's item click,
				// with the position and id the list gives for that view.
				if (!v.isClickable() && v.getParent() instanceof android.widget.AdapterView) {
					android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
					int position = list.getPositionForView(v);
					list.performItemClick(v, position, list.getItemIdAtPosition(position));
				} else {
					v.performClick();
				}
			} else if (name.equals("--tap")) {
				float[] p = numbers(value);
				// Only 50 ms of looper time passes between down and up, so the app sees a short
				// press.
				touch(root, MotionEvent.ACTION_DOWN, p);
				pass(50);
				touch(root, MotionEvent.ACTION_UP, p);
			} else if (name.equals("--down")) {
				touch(root, MotionEvent.ACTION_DOWN, numbers(value));
			} else if (name.equals("--move")) {
				touch(root, MotionEvent.ACTION_MOVE, numbers(value));
			} else if (name.equals("--up")) {
				touch(root, MotionEvent.ACTION_UP, numbers(value));
			} else if (name.equals("--drag")) {
				float[] p = numbers(value);
				// The drag makes five moves, 40 ms apart, to evenly spaced points; for 0,0,100,50
				// the moves land at (20,10), (40,20) and so on up to (100,50).
				touch(root, MotionEvent.ACTION_DOWN, p[0], p[1]);
				for (int n = 1; n <= 5; n++) {
					pass(40);
					touch(root, MotionEvent.ACTION_MOVE, p[0] + (p[2] - p[0]) * n / 5, p[1] + (p[3] - p[1]) * n / 5);
				}
				touch(root, MotionEvent.ACTION_UP, p[2], p[3]);
			} else if (name.equals("--pinch")) {
				// two fingers from A and B to C and D
				float[] p = numbers(value);
				// Puts pointer index 1 into the action's index bits, so the second finger goes
				// down and up.
				int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				touch(root, MotionEvent.ACTION_DOWN, p[0], p[1]);
				touch(root, MotionEvent.ACTION_POINTER_DOWN | second, p[0], p[1], p[2], p[3]);
				for (int n = 1; n <= 5; n++) {
					pass(100);
					float[] at = new float[4];
					for (int k = 0; k < 4; k++) {
						// Each coordinate moves linearly from the first four numbers to the last
						// four; at n = 5, at equals C and D.
						at[k] = p[k] + (p[k + 4] - p[k]) * n / 5;
					}
					touch(root, MotionEvent.ACTION_MOVE, at);
				}
				touch(root, MotionEvent.ACTION_POINTER_UP | second, p[4], p[5], p[6], p[7]);
				touch(root, MotionEvent.ACTION_UP, p[4], p[5]);
			} else if (name.equals("--key")) {
				// a key down and a key up to the top window, a dialog if one is up
				int code = value.equals("menu") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK;
				View window = dialogRoot() != null ? dialogRoot() : root;
				long now = SystemClock.uptimeMillis();
				window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
				// The up event's time is 50 ms after the down's, but both are dispatched at once.
				window.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
			} else if (name.equals("--edit")) {
				String[] kv = value.split("=", 2);
				List<EditText> edits = new ArrayList<EditText>();
				// N counts the visible EditTexts of the top activity's window in depth-first
				// order, starting at 0; a dialog's fields are not counted.
				collectEdits(root, edits);
				edits.get(Integer.parseInt(kv[0])).setText(kv[1]);
			} else if (name.equals("--wait")) {
				pass(Long.parseLong(value));
			} else if (name.equals("--png")) {
				writePng(value);
			}
		}

		/**
		 * Parses comma-separated floats, for example "10,20.5" to {10, 20.5}; a bad number throws
		 * NumberFormatException.
		 */
		private static float[] numbers(String value) {
			String[] parts = value.split(",");
			float[] out = new float[parts.length];
			for (int n = 0; n < parts.length; n++) {
				out[n] = Float.parseFloat(parts[n]);
			}
			return out;
		}

		/**
		 * Advances the main looper's clock by ms and runs the tasks that fall due in that time.
		 */
		private static void pass(long ms) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		}

		/** One touch event of one or two fingers (x, y each) to the window. */
		private void touch(View root, int action, float... xy) {
			long now = SystemClock.uptimeMillis();
			if (action == MotionEvent.ACTION_DOWN) downTime = now;
			// One pointer for each x,y pair, with id k for pair k.
			int n = xy.length / 2;
			PointerProperties[] properties = new PointerProperties[n];
			PointerCoords[] coords = new PointerCoords[n];
			for (int k = 0; k < n; k++) {
				properties[k] = new PointerProperties();
				properties[k].id = k;
				properties[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
				coords[k] = new PointerCoords();
				coords[k].x = xy[2 * k];
				coords[k].y = xy[2 * k + 1];
				coords[k].pressure = 1;
				coords[k].size = 1;
			}
			root.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}

		/** Starts an activity of the app, as the host would, or reports an intent that another app takes. */
		private void launch(Intent intent, Activity caller) throws Exception {
			ComponentName c = intent.getComponent();
			// An intent with no component, or one for another package, is only printed, so the
			// stack does not grow, and settle checks for that by comparing sizes.
			if (c == null || !c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				System.out.println("[host] handed to another app: " + intent);
				return;
			}
			Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
			// setup takes the activity through create, start and resume and makes it visible, as a
			// device would before the user sees it.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			Activity a = controller.get();
			controllers.put(a, controller);
			stack.add(a);
			callers.put(a, caller);
			System.out.println("[host] started " + cls.getSimpleName());
		}

		/** Runs the looper and carries out what the app asked of the host until nothing is left. */
		private void settle() throws Exception {
			// At most 20 rounds, so an app that keeps starting activities cannot hold the host
			// forever; a round that changes nothing ends it early.
			for (int round = 0; round < 20; round++) {
				runLooper();
				hostTab();
				boolean changed = false;
				// Iterates over a copy because launch adds to stack while the loop runs.
				for (Activity a : new ArrayList<Activity>(live())) {
					// Takes at most one started intent from each activity per round; any others
					// wait for a later round.
					org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
					if (next != null) {
						int before = stack.size();
						launch(next.intent, a);
						// A plain startActivity is recorded with request code -1, so it gets no
						// entry and no result.
						if (stack.size() > before && next.requestCode >= 0) {
							requestCodes.put(top(), next.requestCode);
						}
						changed = true;
					}
				}
				// Only the top activity is popped, once per round, and never the root.
				if (stack.size() > 1 && top().isFinishing()) {
					Activity done = stack.remove(stack.size() - 1);
					System.out.println("[host] finished " + done.getClass().getSimpleName());
					Integer code = requestCodes.remove(done);
					Activity to = callers.remove(done);
					if (code != null && to != null) {
						// Delivers the finished activity's result code and data to its caller, as
						// onActivityResult would get them.
						shadowOf(to).receiveResult(new Intent(to, done.getClass()), shadowOf(done).getResultCode(),
								shadowOf(done).getResultIntent());
					}
					leave(done);
					changed = true;
				}
				if (!changed) return;
			}
		}

		/**
		 * Runs what is due on the main looper, then, as time passes on a device before the user's next step, the work
		 * it schedules a frame or two ahead (a page flip's animation steps), but not what waits longer (a long tap).
		 */
		private static void runLooper() {
			// Runs every task due now before looking at later ones.
			shadowOf(Looper.getMainLooper()).idle();
			for (int frame = 0; frame < 200; frame++) {
				long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
				// A next time of 0 means nothing is scheduled. A task at now + 16 is run by
				// pass(16), while one at now + 500 waits for the next step; there are at most 200
				// such frames.
				if (next == 0 || next - SystemClock.uptimeMillis() > 50) return;
				pass(Math.max(0, next - SystemClock.uptimeMillis()));
			}
		}

		private List<Activity> live() {
			List<Activity> all = new ArrayList<Activity>(stack);
			all.addAll(tabs.values());
			return all;
		}

		/** Puts the current tab's activity into the tab content, as the real TabHost does. */
		private void hostTab() throws Exception {
			// Tabs are hosted only when the root activity is a TabActivity.
			if (!(stack.get(0) instanceof TabActivity)) return;
			TabActivity main = (TabActivity) stack.get(0);
			String tag = main.getTabHost().getCurrentTabTag();
			if (tag == null) return;
			Activity tab = tabs.get(tag);
			if (tab == null) {
				// Each tag's activity is built once, from its tab spec's content intent, and
				// reused whenever the tab is chosen again.
				Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
				tab = controller.get();
				controllers.put(tab, controller);
				tabs.put(tag, tab);
			}
			FrameLayout content = (FrameLayout) main.findViewById(android.R.id.tabcontent);
			ViewGroup tabContent = (ViewGroup) tab.findViewById(android.R.id.content);
			// The root is recorded once the activity has a content child, and kept even after it
			// has moved into the tab host.
			if (!tabRoots.containsKey(tab) && tabContent.getChildCount() > 0) {
				tabRoots.put(tab, tabContent.getChildAt(0));
			}
			View tabRoot = tabRoots.get(tab);
			// When the current tab changes, the other tab roots are taken out of the content, and
			// this one is detached from its own window before it is added, since a view can have
			// only one parent.
			if (tabRoot != null && tabRoot.getParent() != content) {
				for (View other : tabRoots.values()) {
					if (other.getParent() == content) content.removeView(other);
				}
				if (tabRoot.getParent() != null) ((ViewGroup) tabRoot.getParent()).removeView(tabRoot);
				content.addView(tabRoot);
			}
		}

		/** Pauses, stops and destroys an activity, as a device does when it finishes or the user leaves. */
		private void leave(Activity a) {
			controllers.remove(a).pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}

		/** Draws the window, as a device does after a change: the app's views draw themselves. */
		private void frame() {
			View root = top().getWindow().getDecorView();
			// Draws at the display size the current qualifiers give.
			int w = root.getResources().getDisplayMetrics().widthPixels;
			int h = root.getResources().getDisplayMetrics().heightPixels;
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
			screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(screen));
			// Runs what the app posted while measuring, laying out or drawing.
			shadowOf(Looper.getMainLooper()).idle();
		}

		/** Fills external storage and the app's preferences from what an earlier start kept in dir. */
		private void restore(File dir) throws Exception {
			// The kept storage folder is copied over whatever external storage already holds.
			File storage = new File(dir, "storage");
			if (storage.isDirectory()) {
				copy(storage.toPath(), Environment.getExternalStorageDirectory().toPath());
			}
			File[] kept = new File(dir, "shared_prefs").listFiles();
			for (File file : kept == null ? new File[0] : kept) {
				// A file's name without ".xml" is the name of its preferences.
				String name = file.getName().replaceAll("\\.xml$", "");
				SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).edit();
				try (FileInputStream in = new FileInputStream(file)) {
					// readMapXml returns typed values, and each is put back under its own type;
					// any other value is put as a String.
					for (Map.Entry<String, ?> e : XmlUtils.readMapXml(in).entrySet()) {
						Object v = e.getValue();
						if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
						else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
						else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
						else if (v instanceof Float) editor.putFloat(e.getKey(), (Float) v);
						else if (v instanceof Set) editor.putStringSet(e.getKey(), (Set<String>) v);
						else editor.putString(e.getKey(), (String) v);
					}
				}
				// commit writes before the app's onCreate reads the preferences.
				editor.commit();
			}
		}

		/** Keeps external storage and the app's preferences in dir, in place of what it held. */
		private void save(File dir) throws Exception {
			// The kept folders are replaced, not merged: walking in reverse order deletes each
			// file before its directory, so every directory is empty when it is deleted.
			for (String part : new String[] { "storage", "shared_prefs" }) {
				Path kept = new File(dir, part).toPath();
				if (Files.exists(kept)) {
					try (Stream<Path> old = Files.walk(kept)) {
						old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
					}
				}
			}
			copy(Environment.getExternalStorageDirectory().toPath(), new File(dir, "storage").toPath());
			// The preferences are copied from the app's data directory only if it has any.
			File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
			if (prefs.isDirectory()) {
				copy(prefs.toPath(), new File(dir, "shared_prefs").toPath());
			}
			System.out.println("[host] kept storage and preferences in " + dir);
		}

		private static void copy(Path from, Path to) throws Exception {
			try (Stream<Path> files = Files.walk(from)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					// The relative part is resolved as a string, so from and to need not share a
					// file system.
					Path target = to.resolve(from.relativize(p).toString());
					// A walk gives each directory before its contents, so a target directory
					// exists before files are copied into it.
					if (Files.isDirectory(p)) Files.createDirectories(target);
					else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}

		private Activity top() {
			return stack.get(stack.size() - 1);
		}

		private View dialogRoot() {
			// The latest dialog counts only while it is still showing.
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
		}

		private void print(String step) {
			System.out.println("==== after " + step + ": " + top().getClass().getSimpleName()
					+ (top().isFinishing() ? " (finishing)" : ""));
			if (stack.get(0) instanceof TabActivity) {
				TabHost host = ((TabActivity) stack.get(0)).getTabHost();
				StringBuilder tabs = new StringBuilder();
				// Reads the shadow's private list of tab specs by reflection.
				List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadowOf(host), "tabSpecs");
				for (TabHost.TabSpec spec : specs) {
					ShadowTabHost.ShadowTabSpec tab = shadowOf(spec);
					tabs.append(" [").append(tab.getIndicatorLabel());
					if (tab.getIndicatorIcon() instanceof BitmapDrawable) {
						Bitmap icon = ((BitmapDrawable) tab.getIndicatorIcon()).getBitmap();
						// Prints the colour of the icon's centre pixel as six hex digits, with the
						// alpha masked off.
						tabs.append(String.format(" icon #%06x", icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2) & 0xffffff));
					}
					tabs.append("]");
				}
				System.out.println("tabs:" + tabs + ", current: " + host.getCurrentTabTag());
			}
			StringBuilder sb = new StringBuilder();
			texts(top().getWindow().getDecorView(), sb);
			System.out.println("screen: " + sb);
			if (dialogRoot() != null) {
				sb = new StringBuilder();
				texts(dialogRoot(), sb);
				System.out.println("dialog: " + sb);
			}
		}

		private static void texts(View v, StringBuilder sb) {
			// A view that is not visible hides its whole subtree.
			if (v.getVisibility() != View.VISIBLE) return;
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				sb.append(" [").append(((TextView) v).getText());
				if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " (checked)" : " (unchecked)");
				sb.append("]");
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					texts(((ViewGroup) v).getChildAt(i), sb);
				}
			}
		}

		/**
		 * Depth-first, returns the first visible TextView whose text equals the given text
		 * exactly; if it is not clickable, clickableParent chooses what gets the click.
		 */
		private static View find(View v, String text) {
			if (v.getVisibility() != View.VISIBLE) return null;
			if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
				return v.isClickable() || !(v.getParent() instanceof View) ? v : clickableParent(v);
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					View found = find(((ViewGroup) v).getChildAt(i), text);
					if (found != null) return found;
				}
			}
			return null;
		}

		/**
		 * Climbs to the first clickable ancestor, but stops at a direct child of an AdapterView;
		 * if neither is found, the TextView itself is returned.
		 */
		private static View clickableParent(View v) {
			View p = v;
			while (p.getParent() instanceof View && !p.isClickable()) {
				if (p.getParent() instanceof android.widget.AdapterView) return p;
				p = (View) p.getParent();
			}
			return p.isClickable() || p.getParent() instanceof android.widget.AdapterView ? p : v;
		}

		private static void collectEdits(View v, List<EditText> out) {
			if (v.getVisibility() != View.VISIBLE) return;
			if (v instanceof EditText) out.add((EditText) v);
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					collectEdits(((ViewGroup) v).getChildAt(i), out);
				}
			}
		}

		private void writePng(String file) throws Exception {
			Bitmap bitmap = screen;
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			View dialog = dialogRoot();
			if (dialog != null) {
				android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
				// Draws a showing dialog centred on the screen bitmap itself, so the dialog stays
				// in that bitmap until the next frame replaces it.
				canvas.translate((w - dialog.getWidth()) / 2f, (h - dialog.getHeight()) / 2f);
				dialog.draw(canvas);
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality argument has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("[host] wrote " + file);
		}
	}
}
