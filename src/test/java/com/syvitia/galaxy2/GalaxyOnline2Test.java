/*
 * Checks the activity's start-up, guest login, login server, device facts, page opening, ads,
 * email and crash log, calling InvokeHelper and reading the printed output or the Robolectric
 * shadows.
 */
package com.syvitia.galaxy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GalaxyOnline2Test extends GameTest
{
	@Test
	public void startsTheEngine()
	{
		assertSame(game, InvokeHelper.instance);
		// initJVM has to be the first line printed, because onCreate calls it before anything else
		// runs.
		assertTrue(printed.toString().startsWith("initJVM"));
	}

	@Test
	public void guestLoginGivesTheDeviceItsKey() throws Exception
	{
		String key = guestKey();
		// The device id is the ANDROID_ID that GameTest sets.
		assertTrue(printed.toString().contains("invokeGuestLoginSuccess " + key + " 5a1e7c0d2b9f4e61\n"));
		// Logging the same device in again returns the same key.
		assertEquals(key, guestKey());
		publisher(false);
		InvokeHelper.RequestGuestLogin();
		await("invokeGuestLoginFailed");
	}

	@Test
	public void loginServerComesFromTheSettings()
	{
		InvokeHelper.GetLoginServer();
		assertTrue(printed.toString().contains("invokeInitLoginServer 127.0.0.1 9001"));
	}

	@Test
	public void reportsTheDevice()
	{
		assertEquals("1.0.1", InvokeHelper.getAppVersion());
		assertEquals("5a1e7c0d2b9f4e61", InvokeHelper.getDeviceId());
		// The free space is compared in MiB, for example 2 GiB usable gives 2048, with a tolerance
		// of 16 because free space can change between the two readings.
		long free = Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024);
		assertEquals(free, InvokeHelper.GetRemainSpace(), 16);
	}

	@Test
	public void opensPagesInTheBrowserOrInTheGame()
	{
		// Type 0 is expected to start a browser intent, and type 2 to show a WebView dialog.
		InvokeHelper.LoadURL(0, "http://example.org/a");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/a", intent.getDataString());
		InvokeHelper.LoadURL(2, "http://example.org/b");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The WebView is the first child of the dialog's content frame.
		WebView view = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://example.org/b", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void offersAndAdTrackingReachTheAdNetworks()
	{
		InvokeHelper.showOffers();
		InvokeHelper.showMetapsOffers("42");
		InvokeHelper.PostAdxInfo(true, 3);
		assertTrue(printed.toString().contains("Ads showOffers\nAds showMetapsOffers 42\nAds postAdxInfo true 3\n"));
	}

	@Test
	public void mailsSupport()
	{
		InvokeHelper.sendEmail("help@example.org");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto:help@example.org", intent.getDataString());
	}

	@Test
	public void crashWritesTheLastLogLinesToTheAppsErrorLog() throws Exception
	{
		InvokeHelper.nativeCrashed();
		File log = new File(InvokeHelper.PATH_ERROR_LOG);
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("onNativeCrashed"));
		// The log is removed so that a later run does not find an old crash entry.
		log.delete();
	}
}
