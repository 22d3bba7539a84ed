/*
 * Checks the boot screen's own controls with root refused: hiding and showing the header through
 * its buttons and scroll events, a SlideButton built in code, the options menu with its update
 * answers, and which clicks close the screen.
 */
package com.jaldara.autostart;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.jaldara.gamehelper.R;
import com.jaldara.gamehelper.lib.GlobalApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The screen's own controls: the collapsing header, the options menu and the title bar. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Before
	public void phoneWithoutRoot() throws Exception {
		Phone.set(false, true);
	}

	@Test
	public void headerCollapsesAndExpandsByButtonsAndScrolling() {
		// Twelve apps make the list long enough to scroll away from the first row.
		for (int i = 0; i < 12; i++) {
			Phone.install("com.example.app" + i, "App " + i, 0, 10080 + i, "com.example.app" + i + ".Boot");
		}
		LBEcloseBroActivity activity = Phone.launch();
		View header = activity.findViewById(R.id.mzw_gh_installer_listview_tag);
		View floating = activity.findViewById(R.id.mzw_boot_list_hide);
		ExpandableListView list = activity.findViewById(R.id.mzw_exlist);
		// The scroll listener is taken from the shadow so that scroll states can be sent directly,
		// without touch events.
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();

		activity.findViewById(R.id.mzw_boot_head_hide).performClick();
		assertEquals(View.GONE, header.getVisibility());
		assertEquals(View.VISIBLE, floating.getVisibility());
		floating.performClick();
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(View.GONE, floating.getVisibility());

		activity.findViewById(R.id.mzw_boot_head_hide).performClick();
		// Starting a touch scroll brings the hidden header back.
		scroll.onScrollStateChanged(list, SCROLL_STATE_TOUCH_SCROLL);
		assertEquals(View.VISIBLE, header.getVisibility());

		scroll.onScrollStateChanged(list, SCROLL_STATE_IDLE);
		scroll.onScrollStateChanged(list, SCROLL_STATE_IDLE);
		// setSelection takes effect on layout, so the wait runs the looper until the first visible
		// row has moved.
		list.setSelection(8);
		Phone.waitUntil(() -> list.getFirstVisiblePosition() > 0);
		scroll.onScrollStateChanged(list, SCROLL_STATE_IDLE);
		list.setSelection(0);
		Phone.waitUntil(() -> list.getFirstVisiblePosition() == 0);
		scroll.onScrollStateChanged(list, SCROLL_STATE_IDLE);
		scroll.onScrollStateChanged(list, SCROLL_STATE_IDLE);
		assertEquals(View.VISIBLE, header.getVisibility());
		// The third idle state in a row at the top hides the header again; the two before it leave
		// it shown.
		scroll.onScrollStateChanged(list, SCROLL_STATE_IDLE);
		assertEquals(View.GONE, header.getVisibility());
		assertEquals(View.VISIBLE, floating.getVisibility());

		floating.performClick();
		// Expanding through the floating button sets the static isExpd flag.
		assertTrue(LBEcloseBroActivity.isExpd);
	}

	@Test
	public void switchMadeInCodeOpensAndClosesOnClick() {
		Context context = RuntimeEnvironment.getApplication();
		// Both the one-argument constructor and the four-argument one with true must give a
		// working switch.
		for (SlideButton slide : List.of(new SlideButton(context),
				new SlideButton(context, null, 0, true))) {
			// open with these flags is expected to make the second child visible, and a click then
			// hides it.
			slide.open(false, false, true);
			assertEquals(View.VISIBLE, slide.getChildAt(1).getVisibility());
			slide.performClick();
			assertEquals(View.GONE, slide.getChildAt(1).getVisibility());
		}
	}

	private static Menu pressMenu(LBEcloseBroActivity activity) {
		View decor = activity.getWindow().getDecorView();
		// A down and an up of the menu key act as a user press, and an idle pass follows before
		// the menu is read.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Phone.waitUntil(() -> true);
		return shadowOf(activity).getOptionsMenu();
	}

	@Test
	public void menuOpensFeedbackAndChecksForUpdates() {
		LBEcloseBroActivity activity = Phone.launch();
		Menu menu = pressMenu(activity);
		assertEquals(2, menu.size());
		assertEquals("Feedback", menu.findItem(1).getTitle());
		assertEquals("Check for updates", menu.findItem(2).getTitle());

		shadowOf(activity).clickMenuItem(1);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		shadowOf(activity).clickMenuItem(2);
		// The checking toast appears at once; the answer arrives later as a posted callback, hence
		// the wait.
		assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
		Phone.waitUntil(() -> ShadowToast.showedToast("This is the newest version"));

		ConnectivityManager network = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the update agent reports status 3, which the screen turns into
		// the failure toast.
		shadowOf(network).setActiveNetworkInfo(null);
		shadowOf(activity).clickMenuItem(2);
		Phone.waitUntil(() -> ShadowToast.showedToast("No network: the update check failed"));
	}

	@Test
	public void menuIsEmptyInOtherBuilds() {
		// BUILDTYPE is a static shared by all tests, so the finally block restores 0 even when the
		// assert fails.
		GlobalApplication.BUILDTYPE = 1;
		try {
			assertEquals(0, pressMenu(Phone.launch()).size());
		} finally {
			GlobalApplication.BUILDTYPE = 0;
		}
	}

	@Test
	public void onlyTheTitleBarGoesBack() {
		LBEcloseBroActivity activity = Phone.launch();

		activity.findViewById(R.id.mzw_boot_tab_system).performClick();
		activity.findViewById(R.id.mzw_boot_tab_user).performClick();
		// The tabs and the optimization button go through the same click handling but must not
		// finish the screen; only boot_title does.
		activity.findViewById(R.id.mzw_boot_head_Optimization).performClick();
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.boot_title).performClick();
		assertTrue(activity.isFinishing());
	}
}
