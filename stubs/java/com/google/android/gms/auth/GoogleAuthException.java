/* Stand-in for Google Play services (a sign-in service): only the members that AuthTokenTool calls. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
	public GoogleAuthException(String message)
	{
		super(message);
	}
}
