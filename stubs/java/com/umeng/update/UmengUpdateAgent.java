package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Umeng's update SDK (a vendor cloud service). There is no update server and no
 * newer version: update() answers the listener on the main thread from the phone's network state,
 * 3 without a network, 2 when only Wi-Fi is allowed and the network is not Wi-Fi, else 1.
 */
public class UmengUpdateAgent {

	private static boolean autoPopup = true;
	private static boolean onlyWifi = true;
	private static UmengUpdateListener listener;

	public static void setUpdateAutoPopup(boolean autoPopup) {
		UmengUpdateAgent.autoPopup = autoPopup;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		UmengUpdateAgent.onlyWifi = onlyWifi;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		UmengUpdateAgent.listener = listener;
	}

	public static void update(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		final int status;
		if (network == null || !network.isConnected()) {
			status = 3;
		} else if (onlyWifi && network.getType() != ConnectivityManager.TYPE_WIFI) {
			status = 2;
		} else {
			status = 1;
		}
		final UmengUpdateListener told = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (told != null) {
					told.onUpdateReturned(status, null);
				}
			}
		});
	}

	/**
	 * The response is ignored here and the dialog always shows the same fixed text, whereas the
	 * library's agent builds its dialog from the response's update details.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
		new AlertDialog.Builder(context).setTitle("Update")
				.setMessage("A newer version is available").setPositiveButton("OK", null).show();
	}
}
