package com.umeng.fb;

/** Stand-in for Umeng's feedback SDK: how a reply to a feedback would be announced. */
public enum NotificationType {
	AlertDialog
}
