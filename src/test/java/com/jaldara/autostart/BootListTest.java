/*
 * Checks what the boot manager shows right after launch. Apps with boot receivers are sorted into
 * an allowed group and a blocked group with counts, the header shows the blocked count, each
 * package gets one row however many receivers it has, and the system tab lists system apps. Every
 * test starts from a rooted phone with features and reads the rows back through Phone.screen.
 */
package com.jaldara.autostart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jaldara.autostart.dao.AppsData;
import com.jaldara.gamehelper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Opening the screen: the boot list, its groups, counts and merge rule, and the system tab. */
@RunWith(RobolectricTestRunner.class)
public class BootListTest {

	/**
	 * Runs before each test, so every launch sees su granting root; tests that install no apps
	 * therefore get two empty groups rather than an error.
	 */
	@Before
	public void rootedPhone() throws Exception {
		Phone.set(true, true);
	}

	@Test
	public void launchListsUserAppsByStateMergedByPackage() {
		Phone.installExampleApps();

		LBEcloseBroActivity activity = Phone.launch();

		// Notes has two allowed receivers but appears once, Weather's only receiver is disabled so
		// it lands in the blocked group, and Vendor sync is a system app, so it stays off the user
		// tab.
		assertEquals(List.of("# Allowed at boot (1)", "Notes on", "# Blocked at boot (1)",
				"Weather off"), Phone.screen(activity));
		assertEquals("1 apps are blocked from starting at boot",
				activity.mzw_boot_describe.getText().toString());
	}

	@Test
	public void phoneWithoutBootReceiversShowsTwoEmptyGroups() {
		LBEcloseBroActivity activity = Phone.launch();

		assertEquals(List.of("# Allowed at boot (0)", "# Blocked at boot (0)"),
				Phone.screen(activity));
		assertEquals("0 apps are blocked from starting at boot",
				activity.mzw_boot_describe.getText().toString());
	}

	@Test
	public void appWithMoreThanSixReceiversKeepsTheFirstSixAndIsListedOnce() {
		// Seven receivers, one more than AppsData can hold in receiveName through receiveName5.
		String[] receivers = new String[7];
		for (int i = 0; i < receivers.length; i++) {
			receivers[i] = "com.example.big.R" + i;
		}
		Phone.install("com.example.big", "Big", 0, 10070, receivers);

		ExpandableListView list = Phone.launch().findViewById(R.id.mzw_exlist);

		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		AppsData big = (AppsData) list.getExpandableListAdapter().getChild(0, 0);
		// Only the first six names, in install order, are kept; R6 is dropped and the app is still
		// a single row.
		assertEquals(List.of(receivers).subList(0, 6), List.of(big.getReceiveName(),
				big.getReceiveName1(), big.getReceiveName2(), big.getReceiveName3(),
				big.getReceiveName4(), big.getReceiveName5()));
	}

	@Test
	public void styledLabelsAndSystemAppsSharingALabelAreEachListed() {
		// The user app and one system app share this bold label, and a second system app uses the
		// plain text Clock; the user tab must show only the user app, and the system tab both
		// system apps as separate rows.
		SpannableString clock = new SpannableString("Clock");
		clock.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
		Phone.install("com.example.clock", clock, 0, 10071, "com.example.clock.Boot");
		Phone.install("com.vendor.clock", clock, ApplicationInfo.FLAG_SYSTEM, 10072,
				"com.vendor.clock.Boot");
		Phone.install("com.vendor.alarm", "Clock", ApplicationInfo.FLAG_SYSTEM, 10073,
				"com.vendor.alarm.Boot");
		LBEcloseBroActivity activity = Phone.launch();

		assertEquals(List.of("# Allowed at boot (1)", "Clock on", "# Blocked at boot (0)"),
				Phone.screen(activity));
		activity.findViewById(R.id.mzw_boot_tab_system).performClick();
		assertEquals(List.of("# Allowed at boot (2)", "Clock on", "Clock on",
				"# Blocked at boot (0)"), Phone.screen(activity));
	}

	@Test
	public void systemTabListsSystemAppsAboveUid10000WithoutOptimization() {
		Phone.installExampleApps();
		// A system app with uid 1000, below 10000, so the system tab leaves it out and shows only
		// Vendor sync.
		Phone.install("com.example.core", "Core", ApplicationInfo.FLAG_SYSTEM, 1000,
				"com.example.core.Starter");
		LBEcloseBroActivity activity = Phone.launch();
		TextView user = activity.findViewById(R.id.mzw_boot_tab_user);
		TextView system = activity.findViewById(R.id.mzw_boot_tab_system);

		system.performClick();
		// One idle pass lets the tab switch and any posted list update run before the screen is
		// read.
		Phone.waitUntil(() -> true);

		assertEquals(List.of("# Allowed at boot (1)", "Vendor sync on", "# Blocked at boot (0)"),
				Phone.screen(activity));
		// Optimization is expected to be disabled on the system tab and enabled again on the user
		// tab.
		assertFalse(activity.findViewById(R.id.mzw_boot_head_Optimization).isEnabled());
		assertEquals(R.drawable.biaoti, shadowOf(system.getBackground()).getCreatedFromResId());
		assertNull(user.getBackground());

		user.performClick();
		Phone.waitUntil(() -> true);

		assertEquals(List.of("# Allowed at boot (1)", "Notes on", "# Blocked at boot (1)",
				"Weather off"), Phone.screen(activity));
		assertTrue(activity.findViewById(R.id.mzw_boot_head_Optimization).isEnabled());
		assertEquals(R.drawable.biaoti, shadowOf(user.getBackground()).getCreatedFromResId());
		assertNull(system.getBackground());
	}
}
