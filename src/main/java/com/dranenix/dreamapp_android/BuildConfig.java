package com.dranenix.dreamapp_android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.dranenix.dreamapp_android.lalaelcom";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "lalaelcom";
	public static final int VERSION_CODE = 51;
	public static final String VERSION_NAME = "0.2.17";
}
