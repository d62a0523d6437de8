/*
 * Stand-in for Google Play services (a sign-in service): only the members that AuthTokenTool calls.
 * Tokens come from the device's own accounts of type com.google in AccountManager.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil
{
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/**
	 * The account's stored token for the scope. An account without one throws
	 * UserRecoverableAuthException asking for consent; no such account throws GoogleAuthException.
	 */
	public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException
	{
		AccountManager manager = AccountManager.get(context);
		for (Account account : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE))
		{
			if (!account.name.equals(accountName)) continue;
			String token = manager.peekAuthToken(account, scope);
			if (token == null)
			{
				Intent consent = new Intent("com.google.android.gms.auth.GRANT_CREDENTIALS");
				consent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName).putExtra("scope", scope);
				throw new UserRecoverableAuthException("NeedPermission", consent);
			}
			return token;
		}
		throw new GoogleAuthException("BadUsername");
	}

	public static void invalidateToken(Context context, String token)
	{
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
