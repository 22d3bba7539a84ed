/*
 * Base for the lib's screens: onCreate asks the subclass for both ids, so getViewId and getTitleId
 * run inside super.onCreate and must not rely on fields the subclass sets after that call.
 */
package com.jaldara.gamehelper.lib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.jaldara.gamehelper.R;

/**
 * A screen of the gamehelper lib: its content view comes from getViewId() and its title from
 * getTitleId(). Subclasses call onClick first for every click; a click on the title bar goes back.
 */
public abstract class AbstractActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getViewId());
		setTitle(getTitleId());
	}

	protected abstract int getViewId();

	protected abstract int getTitleId();

	public void onClick(View v) {
		if (v.getId() == R.id.boot_title) {
			finish();
		}
	}
}
