/*
 * Checks the download calls against a local HTTP server, waiting for each completion callback and
 * then reading the cached file. Under /files/, each response body is the request's own path, so
 * the content check needs no fixture files. Under /cut/, the response breaks off partway. Any
 * other path gets a 404.
 */
package com.syvitia.galaxy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.Facebook;

public class DownloadTest extends GameTest
{
	private HttpServer server;
	private String files;

	/**
	 * Serves the bytes of each file's own name under /files/; under /cut/ the connection drops after
	 * them; any other path answers 404.
	 */
	@Before
	public void serve() throws Exception
	{
		// Port 0 lets the system pick a free port; the base URL on 345 uses the port that was
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/cut/", exchange -> {
			// A length of 0 asks for a chunked body, and throwing from the handler ends the
			// exchange before that body is finished, so the client sees a broken response.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(exchange.getRequestURI().getPath().getBytes());
			exchange.getResponseBody().flush();
			throw new IOException("cut");
		});
		server.start();
		files = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	/** The file that the callback names holds the served bytes, in the cache. */
	private void cached(String callback, String url) throws Exception
	{
		await(callback);
		// The cached path is the word right after the callback text. For "invokeLeaderImgLoadOver
		// <url> <path> 42", that word is <path>.
		String path = printed.toString().split(callback)[1].split("\\s")[0];
		assertTrue(path.startsWith(Caches.getInstance().getRoot()));
		// The file must hold the URL's path, which is what the server sent for it.
		assertEquals(new java.net.URL(url).getPath(), new String(Files.readAllBytes(Paths.get(path))));
	}

	@Test
	public void leaderImage() throws Exception
	{
		InvokeHelper.downLoadLeaderImg(files + "leader.png", 42);
		cached("invokeLeaderImgLoadOver " + files + "leader.png ", files + "leader.png");
		// The id passed to the download comes back as the last word of the callback.
		assertTrue(printed.toString().contains(" 42\n"));
	}

	@Test
	public void promotionImage() throws Exception
	{
		InvokeHelper.downLoadPromotionImg(files + "promo.png");
		cached("invokePromotionImgOver true ", files + "promo.png");
	}

	@Test
	public void facebookImage() throws Exception
	{
		// Signing in gives user 7 a picture URL, which DownloadFacebookImage looks up by id.
		Facebook.signIn(7, "Ann", files + "ann.png", "fbTok");
		InvokeHelper.DownloadFacebookImage(7);
		cached("invokeImageLoadOver " + files + "ann.png ", files + "ann.png");
	}

	@Test
	public void fileWithProgress() throws Exception
	{
		File target = new File(Caches.getInstance().getRoot(), "update.zip");
		InvokeHelper.downLoadFile(files + "update.zip", target.getPath());
		// Both progress numbers are 17, the byte length of "/files/update.zip", which arrives in
		// one piece.
		await("invokeDownLoadFileing 17 17\ninvokeDownLoadFileOver 0");
		assertEquals("/files/update.zip", new String(Files.readAllBytes(target.toPath())));
	}

	@Test
	public void missingOrCutFilesFail() throws Exception
	{
		// "/missing" does not sit under /files/, so the server answers 404.
		String missing = files.replace("/files/", "/missing");
		InvokeHelper.downLoadPromotionImg(missing);
		await("invokePromotionImgOver false null");
		// Cleared so that the second wait cannot match the first failure's output.
		printed.reset();
		InvokeHelper.downLoadPromotionImg(files.replace("/files/", "/cut/") + "promo.png");
		await("invokePromotionImgOver false null");
		InvokeHelper.downLoadFile(missing, new File(Caches.getInstance().getRoot(), "x").getPath());
		// A failed file download reports -1.
		await("invokeDownLoadFileOver -1");
	}
}
