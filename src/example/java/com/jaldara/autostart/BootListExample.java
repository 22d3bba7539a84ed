/*
 * Launches the boot manager on a rooted test phone that has the example apps installed, then
 * prints the window title, the header line, both tab labels and every list row, so the screen can
 * be read without asserting anything. Phone.set has to run before the launch, because the markers
 * it writes decide what su answers.
 */
package com.jaldara.autostart;

import android.widget.TextView;

import com.jaldara.gamehelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays a rooted phone with a few apps that start at boot, launches the
 * boot manager and prints what its screen shows. Run it with mvn -q test -Dtest=BootListExample.
 */
@RunWith(RobolectricTestRunner.class)
public class BootListExample {

	@Test
	public void start() throws Exception {
		Phone.set(true, true);
		Phone.installExampleApps();
		LBEcloseBroActivity activity = Phone.launch();

		System.out.println("title:  " + activity.getTitle());
		System.out.println("header: " + activity.mzw_boot_describe.getText());
		print(activity, "tab:    ", R.id.mzw_boot_tab_user);
		print(activity, "tab:    ", R.id.mzw_boot_tab_system);
		for (String line : Phone.screen(activity)) {
			System.out.println("list:   " + line);
		}
	}

	private static void print(LBEcloseBroActivity activity, String label, int id) {
		TextView tab = activity.findViewById(id);
		// A tab counts as shown when it has a background; the tests expect the active tab to carry
		// the biaoti drawable and the other tab none.
		System.out.println(label + tab.getText() + (tab.getBackground() != null ? " (shown)" : ""));
	}
}
