package com.jaldara.gamehelper.bootmanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
