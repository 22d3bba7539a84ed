/*
 * Sets up the phone the tests drive: marker files in the PHONE_DIR folder choose what su and pm
 * report, Robolectric's package manager gets apps whose receivers listen for BOOT_COMPLETED, and
 * the su log is read back by byte offset. A test calls set, installs apps, then launches.
 * waitUntil is the only loop that advances the main looper, and screen, switchOf and the log
 * helpers read state after it.
 */
package com.jaldara.autostart;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldara.gamehelper.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the rooted phone for the tests and the start: apps with boot receivers in the package
 * manager, the su and pm stand-ins' markers, and what su logged.
 */
public class Phone {

	/**
	 * PHONE_DIR must be set in the environment: without it getenv gives null, the File constructor
	 * throws, and the class fails to load.
	 */
	static final File DIR = new File(System.getenv("PHONE_DIR"));
	static final File LOG = new File(DIR, "su.log");

	/** Whether su grants root, and whether the ROM has "pm list features" (else aqx mode). */
	public static void set(boolean root, boolean lbe) throws IOException {
		DIR.mkdirs();
		// The markers are inverted: a file exists when root is refused or features are missing, so
		// set(true, true) deletes both.
		mark("noroot", !root);
		mark("nofeatures", !lbe);
	}

	private static void mark(String name, boolean on) throws IOException {
		File file = new File(DIR, name);
		if (on) {
			file.createNewFile();
		} else {
			file.delete();
		}
	}

	public static void install(String pkg, CharSequence label, int flags, int uid, String... receivers) {
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = pkg;
		// Set as nonLocalizedLabel, so the label needs no string resource and can be a styled
		// CharSequence.
		app.nonLocalizedLabel = label;
		app.flags = flags;
		app.uid = uid;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = app;
		shadowOf(pm()).installPackage(info);
		// Each receiver is registered and given a BOOT_COMPLETED filter, so the package manager
		// returns it for that broadcast; an app with no receivers is installed but has no boot
		// receiver.
		for (String name : receivers) {
			ActivityInfo receiver = new ActivityInfo();
			receiver.packageName = pkg;
			receiver.name = name;
			receiver.applicationInfo = app;
			shadowOf(pm()).addOrUpdateReceiver(receiver);
			shadowOf(pm()).addIntentFilterForReceiver(new ComponentName(pkg, name),
					new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
		}
	}

	/**
	 * Notes (two boot receivers, allowed), Weather (its receiver disabled) and Vendor sync (a
	 * system app with an app uid).
	 */
	public static void installExampleApps() {
		install("com.example.notes", "Notes", 0, 10061, "com.example.notes.BootReceiver",
				"com.example.notes.SyncReceiver");
		install("com.example.weather", "Weather", 0, 10062, "com.example.weather.OnBoot");
		// Disabling the component before launch is what puts Weather in the blocked group.
		disable("com.example.weather", "com.example.weather.OnBoot");
		install("com.example.sync", "Vendor sync", ApplicationInfo.FLAG_SYSTEM, 10063,
				"com.example.sync.Starter");
	}

	public static void disable(String pkg, String receiver) {
		pm().setComponentEnabledSetting(new ComponentName(pkg, receiver),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
	}

	private static PackageManager pm() {
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	/** Starts the screen as the launcher does and waits until the su probes have answered. */
	public static LBEcloseBroActivity launch() {
		final LBEcloseBroActivity activity = Robolectric.buildActivity(LBEcloseBroActivity.class)
				.setup().get();
		// pro_vg turning GONE is taken as the sign that the probes have answered; launch blocks
		// until then, or fails after ten seconds.
		waitUntil(() -> activity.pro_vg.getVisibility() == View.GONE);
		return activity;
	}

	/** Runs the main looper, frames included, until done holds, for ten seconds at most. */
	public static void waitUntil(BooleanSupplier done) {
		// The deadline uses wall-clock time because the awaited work may run outside the looper;
		// Thread.sleep below gives it real time to finish.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Moves the paused main looper's clock 20 ms ahead and runs everything due by then,
			// posted runnables and frame callbacks included.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// done is checked only after an idle pass, so waitUntil(() -> true) runs exactly one
			// 20 ms pass.
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("the phone did not answer in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static long logSize() {
		return LOG.length();
	}

	/** What su has logged after the offset. */
	public static String logSince(long offset) {
		try (RandomAccessFile file = new RandomAccessFile(LOG, "r")) {
			// Reads from offset to the current end: an offset at or past the end gives an empty
			// array, and a missing log file gives "" through the IOException branch.
			byte[] bytes = new byte[(int) Math.max(0, file.length() - offset)];
			file.seek(offset);
			file.readFully(bytes);
			return new String(bytes, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/** Waits until su has logged each line after the offset. */
	public static void waitForLog(long offset, String... lines) {
		// Checks that every expected line appears as a whole line after the offset, in any order
		// and not necessarily next to each other.
		waitUntil(() -> List.of(logSince(offset).split("\n")).containsAll(List.of(lines)));
	}

	/** The list as shown: "# title" for a group, "name on|off" for a row. */
	public static List<String> screen(LBEcloseBroActivity activity) {
		waitUntil(() -> true);
		ViewGroup list = activity.findViewById(R.id.mzw_exlist);
		List<String> shown = new ArrayList<>();
		// Only rows that the ExpandableListView currently holds as children are read, so rows
		// scrolled out of view are missing from the result.
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			TextView header = child.findViewById(R.id.header);
			if (header != null) {
				shown.add("# " + header.getText());
			} else {
				// A row reads as on when its switch's second child is VISIBLE, and as off for any
				// other visibility.
				shown.add(((TextView) child.findViewById(R.id.example_text_view)).getText()
						+ (switchOf(child).getChildAt(1).getVisibility() == View.VISIBLE ? " on" : " off"));
			}
		}
		return shown;
	}

	/** The switch of the row that shows this app's name. */
	public static SlideButton switchOf(LBEcloseBroActivity activity, String name) {
		ViewGroup list = activity.findViewById(R.id.mzw_exlist);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.example_text_view);
			// contentEquals compares the characters, so a styled label matches a plain name; the
			// first matching row wins.
			if (text != null && name.contentEquals(text.getText())) {
				return switchOf(list.getChildAt(i));
			}
		}
		throw new AssertionError(name + " is not shown");
	}

	private static SlideButton switchOf(View row) {
		return row.findViewById(R.id.mzw_settings_item_toggle);
	}
}
