/*
 * Checks Google login and account binding through AuthTokenTool, using accounts and tokens placed
 * in Robolectric's AccountManager. Tokens are stored per scope, and LOGIN and BIND use different
 * scopes, so an account with a login token has no bind token. chooser() runs the main looper, so
 * an account picker posted with runOnUiThread is shown before the test clicks it.
 */
package com.syvitia.galaxy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class GoogleTest extends GameTest
{
	private static final String LOGIN = "oauth2:https://www.googleapis.com/auth/plus.me";
	private static final String BIND = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	private Account account(String name, String scope, String token)
	{
		// The type "com.google" is the account type that GoogleAuthUtil.getToken searches.
		Account account = new Account(name, "com.google");
		shadowOf(AccountManager.get(game)).addAccount(account);
		// A null token leaves nothing stored, so getToken asks for consent.
		if (token != null) AccountManager.get(game).setAuthToken(account, scope, token);
		return account;
	}

	private AlertDialog chooser()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void oneAccountLogsIn() throws Exception
	{
		account("ann@example.org", LOGIN, "tokAnn");
		InvokeHelper.RequestGoogleLogin();
		// With a single account, the login completes without a chooser.
		await("invokeGoogleLoginSuccess tokAnn");
	}

	@Test
	public void chooserLogsInThePickedAccountOrCancels() throws Exception
	{
		account("ann@example.org", LOGIN, "tokAnn");
		account("bob@example.org", LOGIN, "tokBob");
		InvokeHelper.RequestGoogleLogin();
		// Item 1 is the second account, so bob's token is the one sent.
		shadowOf(chooser()).clickOnItem(1);
		await("invokeGoogleLoginSuccess tokBob");
		InvokeHelper.RequestGoogleLogin();
		// Cancelling the chooser gives -1.
		chooser().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await("invokeGoogleLoginFailed -1");
	}

	@Test
	public void noAccountFailsTheLogin() throws Exception
	{
		InvokeHelper.RequestGoogleLogin();
		await("invokeGuestLoginFailed");
	}

	@Test
	public void consentRequestedThenGrantedLogsIn() throws Exception
	{
		Account account = account("ann@example.org", LOGIN, null);
		InvokeHelper.RequestGoogleLogin();
		IntentForResult request = null;
		// Polls because the token fetch runs off the main thread, and the consent activity starts
		// only after that fetch fails.
		for (int i = 0; i < 500 && request == null; i++, Thread.sleep(20))
			request = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(AuthTokenTool.REQUEST_CODE_RECOVER_FROM_AUTH_ERROR, request.requestCode);
		AccountManager.get(game).setAuthToken(account, LOGIN, "tokAnn");
		// Storing the token and then returning RESULT_OK goes through onActivityResult to
		// handleAuthorizeResult, which leads to the successful login.
		shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		await("invokeGoogleLoginSuccess tokAnn");
	}

	@Test
	public void bindsTheGuestKeyOnThePublishersServer() throws Exception
	{
		String key = guestKey();
		account("ann@example.org", BIND, "tokAnn");
		InvokeHelper.RequestBindGoogleAccount("42", key);
		// Binding shows the chooser even for a single account.
		shadowOf(chooser()).clickOnItem(0);
		await("invokeBindGoogleAccountSuccess");
	}

	@Test
	public void bindErrors() throws Exception
	{
		// With no account, the bind fails with -1; cancelling the chooser on 773 gives -2.
		InvokeHelper.RequestBindGoogleAccount("42", "key");
		await("invokeBindGoogleAccountError -1");
		Account ann = account("ann@example.org", BIND, "tokAnn");
		InvokeHelper.RequestBindGoogleAccount("42", "key");
		chooser().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await("invokeBindGoogleAccountError -2");
		publisher(true);
		// An unknown key on a reachable publisher gives -4; on 780 an unreachable publisher gives
		// -3.
		InvokeHelper.RequestBindGoogleAccount("42", "never-issued");
		shadowOf(chooser()).clickOnItem(0);
		await("invokeBindGoogleAccountError -4");
		publisher(false);
		InvokeHelper.RequestBindGoogleAccount("42", "key");
		shadowOf(chooser()).clickOnItem(0);
		await("invokeBindGoogleAccountError -3");
		// A failed token fetch stops the bind, rather than binding with the token of an earlier one.
		publisher(true);
		printed.reset();
		InvokeHelper.RequestBindGoogleAccount("42", "never-issued");
		AlertDialog dialog = chooser();
		// Removing the account after the chooser opens makes the token fetch fail, which is
		// expected to give -5.
		AccountManager.get(game).removeAccountExplicitly(ann);
		shadowOf(dialog).clickOnItem(0);
		await("invokeBindGoogleAccountError -5");
		CountDownLatch bound = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so once this latch task runs, any
		// earlier task on it has finished; a bind that went on anyway would have printed -4 by
		// then.
		AsyncTask.SERIAL_EXECUTOR.execute(bound::countDown);
		bound.await(10, TimeUnit.SECONDS);
		assertFalse(printed.toString(), printed.toString().contains("invokeBindGoogleAccountError -4"));
	}
}
