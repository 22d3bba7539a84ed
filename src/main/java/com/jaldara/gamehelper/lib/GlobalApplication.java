/*
 * Application class whose only content is a mutable static build switch, so a test that changes it
 * must put it back.
 */
package com.jaldara.gamehelper.lib;

import android.app.Application;

/**
 * The application of the gamehelper lib. BUILDTYPE 0 is the build that carries the Feedback and
 * Check-for-updates menu.
 */
public class GlobalApplication extends Application {

	public static int BUILDTYPE = 0;
}
