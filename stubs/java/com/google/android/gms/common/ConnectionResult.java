/* Stand-in for Google Play services (a sign-in service): only the members that AuthTokenTool calls. */
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
}
