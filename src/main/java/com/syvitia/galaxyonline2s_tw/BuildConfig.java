package com.syvitia.galaxyonline2s_tw;

/** Automatically generated file. DO NOT MODIFY 
 *  com.syvitia.galaxyonline2s_tw */
public final class BuildConfig {
	public final static boolean DEBUG = false;
}
