/*
 * Runs the game's Android activity, which starts the native engine and then serves the engine's
 * requests for logins, account binding, friend lists, purchases, web pages, ads, email and device
 * facts. onCreate registers the activity as InvokeHelper.instance before loading the library, so
 * later calls through InvokeHelper reach it. The guest login fetches a key over HTTP on its own
 * thread. Google work goes through AuthTokenTool on the UI thread and comes back through
 * onActivityResult and the on… callbacks. Facebook work calls stubs.Facebook synchronously and
 * reports each outcome straight to InvokeHelper. startSendRequestFilter must run before
 * endSendRequestFilter, because the two share mExcludeId.
 */
package com.syvitia.galaxy2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvitia.galaxyonline2s_tw.R;

import org.json.JSONObject;

import stubs.Ads;
import stubs.Billing;
import stubs.Facebook;

/**
 * The game's activity: starts the native engine and does the work that the engine asks for
 * through InvokeHelper, answering through InvokeHelper's native callbacks.
 */
public class GalaxyOnline2 extends Activity
{
	/**
	 * Format template whose %1$s placeholder requestGuestLogin fills with the device's ANDROID_ID.
	 */
	private static String IGG_GUEST_LOGIN = "http://cgi.publisher.example:9000/public/GuestLogin?device_id=%1$s&m_game_id=YOUR_GAME_ID";

	/**
	 * Cleared when the consent activity's result comes back in onActivityResult.
	 */
	public boolean mDialogIsShown = false;
	/** The friend that endSendRequestFilter leaves out. */
	private long mExcludeId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before the library loads and initJVM runs, so static code such as facebookBind can
		// reach this activity through InvokeHelper.instance.
		InvokeHelper.instance = this;
		// Java maps the name "game" to the platform's library file name, for example libgame.so on
		// Android.
		System.loadLibrary("game");
		InvokeHelper.initJVM();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the consent-recovery request code that AuthTokenTool uses is handled here; any
		// other result goes only to super.
		if (requestCode == AuthTokenTool.REQUEST_CODE_RECOVER_FROM_AUTH_ERROR)
		{
			mDialogIsShown = false;
			AuthTokenTool.getInstance(this).handleAuthorizeResult(resultCode, data);
		}
	}

	public String getAuid()
	{
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** Asks the publisher's server for this device's guest access key, off the main thread. */
	public void requestGuestLogin()
	{
		// Read once on the calling thread and captured, so the id sent to the server is the same
		// one reported with the key.
		final String deviceId = getAuid();
		new Thread(new Runnable() {
			public void run()
			{
				try
				{
					// The request runs on a new thread because Android does not allow network
					// access on the main thread.
					String json = NetTool.getHtml(String.format(IGG_GUEST_LOGIN, deviceId), "UTF-8");
					// Expects a body shaped like {"result":{"0":{"access_key":"k"}}}, which gives
					// "k".
					JSONObject json0 = new JSONObject(json).getJSONObject("result").getJSONObject("0");
					InvokeHelper.invokeGuestLoginSuccess(json0.getString("access_key"), deviceId);
				} catch (Exception e)
				{
					// Any failure, whether network, HTTP status, bad JSON or a missing key, ends
					// here as one guest-login failure.
					e.printStackTrace();
					InvokeHelper.invokeGuestLoginFailed();
				}
			}
		}).start();
	}

	public void getLoginServer()
	{
		InvokeHelper.invokeInitLoginServer(getString(R.string.login_server_address), getResources().getInteger(R.integer.login_server_port));
	}

	public void requestGoogleAccountLogin()
	{
		// AuthTokenTool is run on the UI thread because it shows dialogs; with several accounts
		// the tests pick from its chooser.
		runOnUiThread(new Runnable() {
			public void run()
			{
				AuthTokenTool.getInstance(GalaxyOnline2.this).requestToken();
			}
		});
	}

	public void requestBindGoogleAccount(final String id, final String key)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				AuthTokenTool.getInstance(GalaxyOnline2.this).requestBindGoogle(id, key);
			}
		});
	}

	public void onGetGoogleAccountFinishCallBack(String token, String email)
	{
		// The third argument is always an empty string.
		InvokeHelper.invokeGoogleLoginSuccess(token, email, "");
	}

	public void onGoogleLoginFailed(int code)
	{
		InvokeHelper.invokeGoogleLoginFailed(code);
	}

	public void onGuestLoginFailed()
	{
		// GoogleTest expects this message when a Google login finds no account.
		InvokeHelper.invokeGuestLoginFailed();
	}

	public void onRequestBindSuccess()
	{
		InvokeHelper.invokeBindGoogleAccountSuccess();
	}

	public void onRequestBindError(int code)
	{
		InvokeHelper.invokeBindGoogleAccountError(code);
	}

	public void requestFacebookAccountLogin()
	{
		Facebook.User user = Facebook.login();
		// A null user means nobody is signed in; the engine then gets code -1 and no name.
		if (user == null)
		{
			InvokeHelper.invokeFacebookLoginFailed(-1);
			return;
		}
		// The name is sent before the success callback, and FacebookTest checks that order.
		InvokeHelper.invokeUsername(user.name);
		InvokeHelper.invokeFacebookLoginSuccess(String.valueOf(user.id), user.name, user.pictureUrl);
	}

	public void requestBindFacebookAccount(String id, String key)
	{
		AuthTokenTool.getInstance(this).requestBindFacebook(id, key);
	}

	/** Binds the guest account to the signed-in Facebook user, signing in first. */
	public static void facebookBind()
	{
		// Because the method is static, it reaches the activity through InvokeHelper.instance, so
		// onCreate must already have run.
		Facebook.User user = Facebook.login();
		if (user == null)
			InvokeHelper.instance.onBindFacebookError(-1);
		else
			AuthTokenTool.getInstance(InvokeHelper.instance).bindFacebookAccount(user.token);
	}

	/** 0 is success, any other code an error. */
	public void onBindFacebookError(int code)
	{
		// Code 0 takes the success path; any other code is passed on unchanged, for example -3
		// becomes invokeBindFacebookError -3.
		if (code == 0)
			InvokeHelper.invokeBindFacebookSuccess();
		else
			InvokeHelper.invokeBindFacebookError(code);
	}

	public void requestFriends()
	{
		// friends() is empty when nobody is signed in; then only the end marker goes out.
		for (Facebook.User friend : Facebook.friends())
			InvokeHelper.invokeAddFriend(String.valueOf(friend.id), friend.name, friend.pictureUrl);
		InvokeHelper.invokeAddFriendsEnd();
	}

	public void sendRequest(long fid, String text)
	{
		Facebook.sendRequest(fid, text);
		InvokeHelper.invokeFinishRequest(fid);
		// A single request still ends with the end marker, so the engine finishes one request the
		// same way as many.
		InvokeHelper.invokeFinishRequestEnd();
	}

	public void startSendRequestFilter(long excludeId)
	{
		// Kept until the next call; if no call was ever made, the field's default 0 is the
		// excluded id.
		mExcludeId = excludeId;
	}

	/** Sends the request to every friend but the one that startSendRequestFilter left out. */
	public void endSendRequestFilter(String text)
	{
		for (Facebook.User friend : Facebook.friends())
		{
			// With 8 excluded and friends 8 and 9, only 9 gets the request and a finish callback.
			if (friend.id == mExcludeId) continue;
			Facebook.sendRequest(friend.id, text);
			InvokeHelper.invokeFinishRequest(friend.id);
		}
		// Sent even when every friend was skipped.
		InvokeHelper.invokeFinishRequestEnd();
	}

	public void postWall(String text, String utr1, String utr2, String pictureUrl)
	{
		Facebook.post(text, utr1, utr2, pictureUrl);
	}

	public void clearFacebookToken()
	{
		Facebook.signOut();
	}

	/** Nothing is granted unless the store was paid; the player is told so. */
	public void buyItem(final String productId, final long iggId)
	{
		// The Toast must be shown from the UI thread. Neither outcome sends a callback to the
		// engine.
		runOnUiThread(new Runnable() {
			public void run()
			{
				if (!Billing.purchase(productId, iggId))
					Toast.makeText(GalaxyOnline2.this, "Purchase refused", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Opens the page in the device's browser. */
	public void openUrl(String url)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Shows the page inside the game. */
	public void showURL(int type, final String url)
	{
		// The WebView and Dialog are views, so they are created on the UI thread, and a new pair
		// is made on each call.
		runOnUiThread(new Runnable() {
			public void run()
			{
				WebView view = new WebView(GalaxyOnline2.this);
				view.loadUrl(url);
				Dialog dialog = new Dialog(GalaxyOnline2.this);
				dialog.setContentView(view);
				dialog.show();
			}
		});
	}

	public void showOffers()
	{
		Ads.showOffers();
	}

	public void showMetapsOffers(String iggId)
	{
		Ads.showMetapsOffers(iggId);
	}

	public void postAdxInfo(boolean first, int day)
	{
		Ads.postAdxInfo(first, day);
	}

	public void sendEmail(String recipient)
	{
		// The recipient is appended to "mailto:", so the intent goes to apps that send mail.
		startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipient)));
	}

	/** The manifest's versionName. */
	public String getAppVersion()
	{
		try
		{
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e)
		{
			// Returned when the package manager cannot find this app's own package.
			return "1.0";
		}
	}
}
