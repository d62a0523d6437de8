package com.syvitia.galaxy2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.PublisherServer;

/**
 * Starts GalaxyOnline2 on a device with an id and its external storage mounted, and collects what the
 * engine stand-in and the other stand-ins print.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
	private static HttpServer publisher;
	protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	protected GalaxyOnline2 game;

	@Before
	public void startGame() throws Exception
	{
		System.setOut(new PrintStream(printed, true));
		forget(AuthTokenTool.class, "instance");
		forget(Caches.class, "manager");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e7c0d2b9f4e61");
		game = Robolectric.buildActivity(GalaxyOnline2.class).setup().get();
	}

	/** The game's http requests go through the proxy setting to the publisher's stand-in, or to no server. */
	protected static void publisher(boolean up) throws IOException
	{
		if (publisher == null) publisher = PublisherServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", up ? String.valueOf(publisher.getAddress().getPort()) : "1");
	}

	/** Logs the device in as a guest on the publisher's stand-in and gives the key that it issued. */
	protected String guestKey() throws Exception
	{
		publisher(true);
		printed.reset();
		InvokeHelper.RequestGuestLogin();
		await("invokeGuestLoginSuccess ");
		return printed.toString().split("invokeGuestLoginSuccess ")[1].split(" ")[0];
	}

	/** Singletons outlive a test in Robolectric's class loader. */
	private static void forget(Class<?> type, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Runs the main looper until the output holds text, for ten seconds at most. */
	protected void await(String text) throws InterruptedException
	{
		for (int i = 0; i < 500 && !printed.toString().contains(text); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(printed.toString(), printed.toString().contains(text));
	}
}
