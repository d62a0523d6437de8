package com.syvitia.galaxyonline2s_tw;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	public static final class permission {
		/**
		 * Permission name scoped to this package's C2D messaging.
		 */
		public static final String C2D_MESSAGE="com.syvitia.galaxyonline2s_tw.permission.C2D_MESSAGE";
	}
}
