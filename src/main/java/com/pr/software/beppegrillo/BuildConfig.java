package com.pr.software.beppegrillo;

public final class BuildConfig {
	public final static boolean DEBUG = false;
	public final static String APPLICATION_ID = "com.pr.software.beppegrillo";
	public final static String BUILD_TYPE = "release";
	public final static String FLAVOR = "beppe";
	public final static int VERSION_CODE = 36;
	public final static String VERSION_NAME = "2.3.8";
}
