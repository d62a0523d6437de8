/* Stand-in for Google Play services (a sign-in service): only the members that AuthTokenTool calls. */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil
{
	/** The stand-in is always there. */
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}
}
