/*
 * Holds one app's details as a mutable bean: a display name, a package name, an icon, six receiver
 * name strings, three boolean flags and a uid string. Fields are package-private, so code in this
 * package can also write them directly. Nothing is validated or derived here, and any field never
 * assigned stays null or false.
 */
package com.jaldara.autostart.dao;

import android.graphics.drawable.Drawable;

public class AppsData {
	String name;
	String packName;
	Drawable appIcon;
	/**
	 * Six separate receiver name slots rather than an array; each has its own getter and setter,
	 * and a slot never set stays null.
	 */
	String ReceiveName;
	String ReceiveName1;
	String ReceiveName2;
	String ReceiveName3;
	String ReceiveName4;
	String ReceiveName5;
	/**
	 * Plain flag with no meaning enforced here; it is false until setState is called.
	 */
	boolean state;
	boolean root;
	/**
	 * Stored as a String rather than a number, so callers must convert a numeric uid themselves.
	 */
	String uid;
	boolean app_sys;

	public boolean isApp_sys() {
		return app_sys;
	}

	public void setApp_sys(boolean app_sys) {
		this.app_sys = app_sys;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getReceiveName() {
		return ReceiveName;
	}

	public void setReceiveName(String receiveName) {
		ReceiveName = receiveName;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public String getPackName() {
		return packName;
	}

	public void setPackName(String packName) {
		this.packName = packName;
	}

	public String getReceiveName1() {
		return ReceiveName1;
	}

	public void setReceiveName1(String receiveName1) {
		ReceiveName1 = receiveName1;
	}

	public String getReceiveName2() {
		return ReceiveName2;
	}

	public void setReceiveName2(String receiveName2) {
		ReceiveName2 = receiveName2;
	}

	public String getReceiveName3() {
		return ReceiveName3;
	}

	public void setReceiveName3(String receiveName3) {
		ReceiveName3 = receiveName3;
	}

	public String getReceiveName4() {
		return ReceiveName4;
	}

	public void setReceiveName4(String receiveName4) {
		ReceiveName4 = receiveName4;
	}

	public String getReceiveName5() {
		return ReceiveName5;
	}

	public void setReceiveName5(String receiveName5) {
		ReceiveName5 = receiveName5;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
