/* Stand-in for Google Play services (a sign-in service): only the members that AuthTokenTool calls. */
package com.google.android.gms.auth;

import android.content.Intent;

/** The user must grant the scope first: getIntent() asks for that consent. */
public class UserRecoverableAuthException extends GoogleAuthException
{
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent)
	{
		super(message);
		this.intent = intent;
	}

	public Intent getIntent()
	{
		return intent;
	}
}
