package com.app.fastmeteo;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
