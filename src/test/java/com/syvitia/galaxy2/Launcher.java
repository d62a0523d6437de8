package com.syvitia.galaxy2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs GalaxyOnline2 under Robolectric, the Android host, and plays the engine's part.
 * Each line that it reads (standard input, or the file named), such as "RequestBindGoogleAccount 42 key7",
 * calls the InvokeHelper static method of that name with the words converted to its parameter
 * types (the last takes the rest of the line) and prints what it returns; "Facebook.signIn 7 Ann
 * url token" calls a static method of a stand-in in stubs/. It waits for the work that a line
 * starts, until nothing more is printed, before it reads the next.
 */
public class Launcher extends GameTest
{
	public static void main(String[] args)
	{
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("robolectric.logging", "target/logcat.txt");
		System.setProperty("launcher.input", args.length > 0 ? args[0] : "");
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception
	{
		String input = System.getProperty("launcher.input");
		BufferedReader reader = new BufferedReader(input.isEmpty() ? new InputStreamReader(System.in) : new FileReader(input));
		PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
		settle(console);
		for (String line; (line = reader.readLine()) != null; settle(console))
		{
			if (line.isBlank()) continue;
			String[] words = line.trim().split("\\s+", 2);
			int dot = words[0].indexOf('.');
			try
			{
				Class<?> type = dot < 0 ? InvokeHelper.class : Class.forName("stubs." + words[0].substring(0, dot));
				Method method = null;
				for (Method each : type.getMethods())
					if (each.getName().equals(words[0].substring(dot + 1))) method = each;
				Class<?>[] types = method.getParameterTypes();
				String[] values = words.length > 1 ? words[1].split("\\s+", types.length) : new String[0];
				Object[] args = new Object[types.length];
				for (int i = 0; i < args.length; i++)
					args[i] = types[i] == int.class ? Integer.valueOf(values[i])
							: types[i] == long.class ? Long.valueOf(values[i])
							: types[i] == boolean.class ? Boolean.valueOf(values[i]) : values[i];
				Object result = method.invoke(null, args);
				if (method.getReturnType() != void.class) System.out.println(result);
			} catch (Exception e)
			{
				System.out.println(line + ": " + (e.getCause() != null ? e.getCause() : e));
			}
		}
	}

	/** Hands on what was printed until nothing more is, for half a second. */
	private void settle(PrintStream console) throws InterruptedException
	{
		for (int quiet = 0; quiet < 5; quiet++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			synchronized (printed)
			{
				if (printed.size() == 0) continue;
				console.print(printed.toString());
				printed.reset();
				quiet = -1;
			}
		}
	}
}
