package com.syratix.ymm;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String VERSION_NAME = "1.0.8";
	public static final String APPLICATION_ID = "com.syratix.ymm";
	public static final String BUILD_TYPE = "release";
	public static final String OAK = "YOUR_OAK";
	public static final String UTSVersion = "43314630353236";
	public static final int VERSION_CODE = 110;
}
