/*
 * Checks the root commands sent by switching, optimizing and the launch-time preparation. Each
 * check records the su log size before the action and then waits until the expected lines appear
 * after that offset. Blocking uses pm disable when the ROM lists features and aqx setboot with 2
 * when it does not; allowing uses pm enable or setboot 1. Further cases cover an ended process,
 * tabs tapped before the probes answer, no root, and the copy helper writeToDisk.
 */
package com.jaldara.autostart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.jaldara.autostart.adapter.CloseAdapter_syss;
import com.jaldara.autostart.dao.AppsData;
import com.jaldara.gamehelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** The jobs that send commands to the root shell, read back from what the su stand-in logged. */
@RunWith(RobolectricTestRunner.class)
public class RootJobsTest {

	private static final String NOTES = "com.example.notes";
	private static final String BOOT = NOTES + ".BootReceiver";
	private static final String SYNC = NOTES + ".SyncReceiver";

	private LBEcloseBroActivity launchWithExampleApps(boolean root, boolean lbe) throws Exception {
		Phone.set(root, lbe);
		Phone.installExampleApps();
		return Phone.launch();
	}

	/** Clicks the app's switch and waits for the commands and the success toast. */
	private void toggle(LBEcloseBroActivity activity, String app, String... commands) {
		// The offset is taken before the click, so only this toggle's commands match, and toasts
		// are reset so an earlier Done cannot end the wait.
		long offset = Phone.logSize();
		ShadowToast.reset();
		Phone.switchOf(activity, app).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog must already be showing right after the click, before any looper
		// pass has run.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Phone.waitForLog(offset, commands);
		Phone.waitUntil(() -> ShadowToast.showedToast("Done"));
		assertFalse(progress.isShowing());
	}

	@Test
	public void toggleBlocksAndAllowsEveryReceiverWithPm() throws Exception {
		LBEcloseBroActivity activity = launchWithExampleApps(true, true);

		toggle(activity, "Notes", "pm disable '" + NOTES + "/" + BOOT + "'",
				"pm disable '" + NOTES + "/" + SYNC + "'");

		// Notes goes to the end of the blocked group, after Weather, and the header count rises
		// from 1 to 2.
		assertEquals(List.of("# Allowed at boot (0)", "# Blocked at boot (2)", "Weather off",
				"Notes off"), Phone.screen(activity));
		assertEquals("2 apps are blocked from starting at boot",
				activity.mzw_boot_describe.getText().toString());

		toggle(activity, "Notes", "pm enable '" + NOTES + "/" + BOOT + "'",
				"pm enable '" + NOTES + "/" + SYNC + "'");

		assertEquals(List.of("# Allowed at boot (1)", "Notes on", "# Blocked at boot (1)",
				"Weather off"), Phone.screen(activity));
	}

	@Test
	public void toggleOnRomWithoutFeaturesUsesAqx() throws Exception {
		LBEcloseBroActivity activity = launchWithExampleApps(true, false);

		// Without features the aqx tool is used instead of pm: 2 blocks both Notes receivers and 1
		// allows Weather's.
		toggle(activity, "Notes", "/data/local/aqx setboot '" + NOTES + "' '" + BOOT + "' 2",
				"/data/local/aqx setboot '" + NOTES + "' '" + SYNC + "' 2");
		toggle(activity, "Weather",
				"/data/local/aqx setboot 'com.example.weather' 'com.example.weather.OnBoot' 1");

		assertEquals(List.of("# Allowed at boot (1)", "Weather on", "# Blocked at boot (1)",
				"Notes off"), Phone.screen(activity));
	}

	@Test
	public void toggleAfterTheShellEndedFailsOnceThenStartsANewShell() throws Exception {
		LBEcloseBroActivity activity = launchWithExampleApps(true, true);
		toggle(activity, "Notes", "pm disable '" + NOTES + "/" + BOOT + "'");
		// Reads the static field p by reflection, casts it to Process, then ends it and waits for
		// it to exit before the next toggle.
		Field shell = CloseBroTask.class.getDeclaredField("p");
		shell.setAccessible(true);
		Process ended = (Process) shell.get(null);
		ended.destroy();
		ended.waitFor();
		ShadowToast.reset();

		Phone.switchOf(activity, "Notes").performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// This toggle is expected to fail: the dialog closes, but no Done toast appears.
		Phone.waitUntil(() -> !progress.isShowing());
		assertFalse(ShadowToast.showedToast("Done"));

		// The next try must succeed with the same command, so one failure must not leave toggling
		// broken.
		toggle(activity, "Notes", "pm disable '" + NOTES + "/" + BOOT + "'");
	}

	@Test
	public void tabsTappedBeforeTheProbesAnswerGetRootOnceTheyDo() throws Exception {
		Phone.set(true, true);
		Phone.installExampleApps();
		// Only create runs here, so both tabs are tapped before the probes can have answered.
		ActivityController<LBEcloseBroActivity> controller = Robolectric
				.buildActivity(LBEcloseBroActivity.class).create();
		LBEcloseBroActivity activity = controller.get();
		activity.findViewById(R.id.mzw_boot_tab_user).performClick();
		activity.findViewById(R.id.mzw_boot_tab_system).performClick();
		// The rest of the lifecycle, which setup would otherwise run, is driven by hand after the
		// taps.
		controller.start().postCreate(null).resume().visible();
		View optimization = activity.findViewById(R.id.mzw_boot_head_Optimization);
		// Optimization turning enabled is the sign that root is known; it replaces the pro_vg wait
		// that launch uses.
		Phone.waitUntil(optimization::isEnabled);
		long offset = Phone.logSize();

		optimization.performClick();
		// Optimization commands are logged without quotes, unlike the quoted commands of a single
		// toggle.
		Phone.waitForLog(offset, "pm disable " + NOTES + "/" + BOOT);
	}

	@Test
	public void withoutRootNothingIsSentOrMoved() throws Exception {
		LBEcloseBroActivity activity = launchWithExampleApps(false, true);
		long offset = Phone.logSize();

		Phone.switchOf(activity, "Notes").performClick();
		activity.findViewById(R.id.mzw_boot_head_Optimization).performClick();
		// Nothing is awaited here, so a fixed real-time pause gives any stray work a chance to
		// reach the log before the asserts.
		Thread.sleep(300);
		ExpandableListAdapter adapter = activity.<ExpandableListView>findViewById(R.id.mzw_exlist)
				.getExpandableListAdapter();

		// Without root the app shows a toast, opens no dialog and sends nothing, and the groups
		// and header keep their launch state.
		assertEquals("This needs a rooted phone", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("", Phone.logSince(offset));
		assertEquals("Notes", ((AppsData) adapter.getChild(0, 0)).getName());
		assertEquals("Weather", ((AppsData) adapter.getChild(1, 0)).getName());
		assertEquals("1 apps are blocked from starting at boot",
				activity.mzw_boot_describe.getText().toString());
	}

	@Test
	public void optimizationBlocksEveryAllowedApp() throws Exception {
		// Installed before launch so that Mail is among the allowed apps that optimization blocks.
		Phone.install("com.example.mail", "Mail", 0, 10064, "com.example.mail.Boot");
		LBEcloseBroActivity activity = launchWithExampleApps(true, true);
		long offset = Phone.logSize();

		activity.findViewById(R.id.mzw_boot_head_Optimization).performClick();
		Phone.waitForLog(offset, "pm disable com.example.mail/com.example.mail.Boot",
				"pm disable " + NOTES + "/" + BOOT, "pm disable " + NOTES + "/" + SYNC);
		// Waits for the header to show 3 before reading the list, since the log lines can appear
		// before the screen has changed.
		Phone.waitUntil(() -> activity.mzw_boot_describe.getText().toString().startsWith("3 "));

		assertEquals(List.of("# Allowed at boot (0)", "# Blocked at boot (3)", "Weather off",
				"Mail off", "Notes off"), Phone.screen(activity));
	}

	@Test
	public void systemListOptimizationMovesEveryAllowedApp() throws Exception {
		LBEcloseBroActivity activity = launchWithExampleApps(true, true);
		activity.findViewById(R.id.mzw_boot_tab_system).performClick();
		Phone.waitUntil(() -> true);
		ExpandableListView list = activity.findViewById(R.id.mzw_exlist);
		long offset = Phone.logSize();

		((CloseAdapter_syss) list.getExpandableListAdapter()).optimizationTask();
		Phone.waitForLog(offset, "pm disable com.example.sync/com.example.sync.Starter");

		assertEquals(List.of("# Allowed at boot (0)", "# Blocked at boot (1)", "Vendor sync off"),
				Phone.screen(activity));
	}

	@Test
	public void optimizationOnRomWithoutFeaturesOnlySendsAqxCommands() throws Exception {
		LBEcloseBroActivity activity = launchWithExampleApps(true, false);
		long offset = Phone.logSize();

		activity.findViewById(R.id.mzw_boot_head_Optimization).performClick();
		// Optimization on the aqx path sends setboot 2 for both Notes receivers, yet the screen is
		// expected to stay as it was at launch.
		Phone.waitForLog(offset, "/data/local/aqx setboot " + NOTES + " " + BOOT + " 2",
				"/data/local/aqx setboot " + NOTES + " " + SYNC + " 2");

		assertEquals(List.of("# Allowed at boot (1)", "Notes on", "# Blocked at boot (1)",
				"Weather off"), Phone.screen(activity));
	}

	@Test
	public void startPreparesTheAqxToolsThroughSu() throws Exception {
		long offset = Phone.logSize();

		launchWithExampleApps(true, false);

		// On a ROM without features, launch is expected to chmod /data/local and the three aqx
		// files to 777 and build the odex with aqxdexopt.
		Phone.waitForLog(offset, "chmod 777 /data/local", "chmod 777 /data/local/aqx",
				"chmod 777 /data/local/aqxmanager", "chmod 777 /data/local/aqxdexopt",
				"/data/local/aqxdexopt /data/local/aqxmanager /data/local/aqxmanager.odex",
				"chmod 777 /data/local/aqxmanager.odex");
	}

	@Test
	public void writeToDiskCopiesTheStreamAndClosesIt() throws Exception {
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			// 3000 bytes whose values wrap every 256, so a copy that drops or reorders a block
			// changes the content.
			data[i] = (byte) i;
		}
		class Stream extends ByteArrayInputStream {
			boolean closed;

			Stream() {
				super(data);
			}

			public void close() {
				closed = true;
			}
		}
		Stream copied = new Stream();
		Stream failed = new Stream();
		File file = File.createTempFile("aqx", null);
		file.deleteOnExit();

		AqxManager.writeToDisk(copied, file.getPath());
		// The target's parent is a regular file, so opening it fails; the stream must still be
		// closed, and no exception may reach the test.
		AqxManager.writeToDisk(failed, new File(file, "no-such-folder/aqx").getPath());

		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		assertTrue(copied.closed && failed.closed);
	}

	@Test
	public void closeAllBroTaskBlocksEveryReceiverOfEachApp() throws Exception {
		LBEcloseBroActivity activity = launchWithExampleApps(true, true);
		AppsData notes = new AppsData();
		notes.setPackName(NOTES);
		notes.setReceiveName(BOOT);
		notes.setReceiveName1(SYNC);
		AppsData mail = new AppsData();
		mail.setPackName("com.example.mail");
		mail.setReceiveName("com.example.mail.Boot");
		long offset = Phone.logSize();

		// With the second argument true, every receiver of every listed app gets a quoted pm
		// disable.
		new CloseAllBroTask(activity, true, true).execute(List.of(notes, mail));
		Phone.waitForLog(offset, "pm disable '" + NOTES + "/" + BOOT + "'",
				"pm disable '" + NOTES + "/" + SYNC + "'",
				"pm disable 'com.example.mail/com.example.mail.Boot'");
		Phone.waitUntil(() -> ShadowToast.showedToast("Done"));

		new CloseAllBroTask(activity, false, true).execute(List.of(notes, mail));
		// With it false the same apps get aqx setboot 2; the offset is not moved, so lines from
		// the first run also count.
		Phone.waitForLog(offset, "/data/local/aqx setboot '" + NOTES + "' '" + SYNC + "' 2",
				"/data/local/aqx setboot 'com.example.mail' 'com.example.mail.Boot' 2");
	}
}
