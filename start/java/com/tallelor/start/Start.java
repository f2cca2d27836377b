package com.tallelor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: hosts the app under Robolectric as the Android host would. It starts the manifest's
 * launcher activity (or the activity named first on the command line, with --data and --extra),
 * starts the activities the app asks for and hands their results back, puts the current tab's
 * activity into its tab, lets the main looper run, and prints what the screen shows after each step.
 * --cloud URL points the store's cloud server at this machine. Steps: --click TEXT, --tap X,Y, --key menu|back, --edit N=TEXT, --wait MS, --png FILE; --qualifiers Q
 * sets the device (e.g. w1280dp-h800dp-land for a tablet).
 */
public class Start {

	public static void main(String[] args) {
		System.setProperty("start.args", String.join("\n", split(args)));
		Result result = new JUnitCore().run(Host.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Maven hands the steps over as one string: split it at spaces, keeping 'quoted words' together. */
	private static List<String> split(String[] args) {
		List<String> out = new ArrayList<String>();
		for (String arg : args) {
			StringBuilder word = null;
			boolean quoted = false;
			for (char c : arg.toCharArray()) {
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
			if (word != null) out.add(word.toString());
		}
		return out;
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {
		private final List<Activity> stack = new ArrayList<Activity>();
		private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
		private final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();
		private final Map<String, Activity> tabs = new HashMap<String, Activity>();
		private final Map<Activity, View> tabRoots = new HashMap<Activity, View>();

		@Test
		public void run() throws Exception {
			String[] args = System.getProperty("start.args", "").split("\n");
			int i = 0;
			String first = args.length > 0 ? args[0] : "";
			Intent intent;
			if (!first.isEmpty() && !first.startsWith("--")) {
				intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), first);
				i++;
			} else {
				intent = RuntimeEnvironment.getApplication().getPackageManager()
						.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			}
			List<String> launchOptions = Arrays.asList("--data", "--extra", "--cloud", "--qualifiers");
			for (; i + 1 < args.length && launchOptions.contains(args[i]); i += 2) {
				if (args[i].equals("--data")) {
					intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(args[i + 1]));
				} else if (args[i].equals("--extra")) {
					String[] kv = args[i + 1].split("=", 2);
					if (kv[1].equals("true") || kv[1].equals("false")) {
						intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
					} else {
						intent.putExtra(kv[0], kv[1]);
					}
				} else if (args[i].equals("--cloud")) {
					com.tallelor.android.Settings.cloudServer = args[i + 1];
				} else {
					// the app starts on that device: its application is created anew
					RuntimeEnvironment.setQualifiers(args[i + 1]);
					RuntimeEnvironment.getApplication().onCreate();
				}
			}
			launch(intent, null);
			settle();
			print("start");
			for (; i + 1 < args.length; i += 2) {
				step(args[i], args[i + 1]);
				settle();
				print(args[i] + " " + args[i + 1]);
			}
		}

		private void step(String name, String value) throws Exception {
			View root = top().getWindow().getDecorView();
			if (name.equals("--click")) {
				View v = find(dialogRoot() != null ? dialogRoot() : root, value);
				if (v == null) throw new IllegalArgumentException("no visible view shows '" + value + "'");
				if (!v.isClickable() && v.getParent() instanceof android.widget.AdapterView) {
					android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
					int position = list.getPositionForView(v);
					list.performItemClick(v, position, list.getItemIdAtPosition(position));
				} else {
					v.performClick();
				}
			} else if (name.equals("--tap")) {
				String[] xy = value.split(",");
				float x = Float.parseFloat(xy[0]);
				float y = Float.parseFloat(xy[1]);
				long now = SystemClock.uptimeMillis();
				root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
			} else if (name.equals("--key")) {
				int code = value.equals("menu") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK;
				if (!top().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)) && code == KeyEvent.KEYCODE_BACK) {
					top().onBackPressed();
				}
			} else if (name.equals("--edit")) {
				String[] kv = value.split("=", 2);
				List<EditText> edits = new ArrayList<EditText>();
				collectEdits(root, edits);
				edits.get(Integer.parseInt(kv[0])).setText(kv[1]);
			} else if (name.equals("--wait")) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(value)));
			} else if (name.equals("--png")) {
				writePng(root, value);
			}
		}

		/** Starts an activity of the app, as the host would, or reports an intent that another app takes. */
		private void launch(Intent intent, Activity caller) throws Exception {
			ComponentName c = intent.getComponent();
			if (c == null || !c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				System.out.println("[host] handed to another app: " + intent);
				return;
			}
			Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
			Activity a = Robolectric.buildActivity(cls, intent).setup().get();
			stack.add(a);
			callers.put(a, caller);
			System.out.println("[host] started " + cls.getSimpleName());
		}

		/** Runs the looper and carries out what the app asked of the host until nothing is left. */
		private void settle() throws Exception {
			for (int round = 0; round < 20; round++) {
				shadowOf(Looper.getMainLooper()).idle();
				hostTab();
				boolean changed = false;
				for (Activity a : new ArrayList<Activity>(live())) {
					org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
					if (next != null) {
						int before = stack.size();
						launch(next.intent, a);
						if (stack.size() > before && next.requestCode >= 0) {
							requestCodes.put(top(), next.requestCode);
						}
						changed = true;
					}
				}
				if (stack.size() > 1 && top().isFinishing()) {
					Activity done = stack.remove(stack.size() - 1);
					System.out.println("[host] finished " + done.getClass().getSimpleName());
					Integer code = requestCodes.remove(done);
					Activity to = callers.remove(done);
					if (code != null && to != null) {
						shadowOf(to).receiveResult(new Intent(to, done.getClass()), shadowOf(done).getResultCode(),
								shadowOf(done).getResultIntent());
					}
					changed = true;
				}
				if (!changed) return;
			}
		}

		private List<Activity> live() {
			List<Activity> all = new ArrayList<Activity>(stack);
			all.addAll(tabs.values());
			return all;
		}

		/** Puts the current tab's activity into the tab content, as the real TabHost does. */
		private void hostTab() throws Exception {
			if (!(stack.get(0) instanceof TabActivity)) return;
			TabActivity main = (TabActivity) stack.get(0);
			String tag = main.getTabHost().getCurrentTabTag();
			if (tag == null) return;
			Activity tab = tabs.get(tag);
			if (tab == null) {
				Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				tab = Robolectric.buildActivity(cls, intent).setup().get();
				tabs.put(tag, tab);
			}
			FrameLayout content = (FrameLayout) main.findViewById(android.R.id.tabcontent);
			ViewGroup tabContent = (ViewGroup) tab.findViewById(android.R.id.content);
			if (!tabRoots.containsKey(tab) && tabContent.getChildCount() > 0) {
				tabRoots.put(tab, tabContent.getChildAt(0));
			}
			View tabRoot = tabRoots.get(tab);
			if (tabRoot != null && tabRoot.getParent() != content) {
				for (View other : tabRoots.values()) {
					if (other.getParent() == content) content.removeView(other);
				}
				((ViewGroup) tabRoot.getParent()).removeView(tabRoot);
				content.addView(tabRoot);
			}
		}

		private Activity top() {
			return stack.get(stack.size() - 1);
		}

		private View dialogRoot() {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
		}

		private void print(String step) {
			System.out.println("==== after " + step + ": " + top().getClass().getSimpleName()
					+ (top().isFinishing() ? " (finishing)" : ""));
			if (stack.get(0) instanceof TabActivity) {
				TabHost host = ((TabActivity) stack.get(0)).getTabHost();
				StringBuilder tabs = new StringBuilder();
				List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadowOf(host), "tabSpecs");
				for (TabHost.TabSpec spec : specs) {
					ShadowTabHost.ShadowTabSpec tab = shadowOf(spec);
					tabs.append(" [").append(tab.getIndicatorLabel());
					if (tab.getIndicatorIcon() instanceof BitmapDrawable) {
						Bitmap icon = ((BitmapDrawable) tab.getIndicatorIcon()).getBitmap();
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

		private void writePng(View root, String file) throws Exception {
			int w = root.getResources().getDisplayMetrics().widthPixels;
			int h = root.getResources().getDisplayMetrics().heightPixels;
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			View dialog = dialogRoot();
			if (dialog != null) {
				android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
				canvas.translate((w - dialog.getWidth()) / 2f, (h - dialog.getHeight()) / 2f);
				dialog.draw(canvas);
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("[host] wrote " + file);
		}
	}
}
