package com.syvitia.galaxy2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class NetTool
{
	/**
	 * Fetches the page and returns its body decoded in charset. An unreachable server or an
	 * error status throws IOException.
	 */
	public static String getHtml(String url, String charset) throws IOException
	{
		InputStream in = new URL(url).openConnection().getInputStream();
		try
		{
			Scanner scanner = new Scanner(in, charset).useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally
		{
			in.close();
		}
	}
}
