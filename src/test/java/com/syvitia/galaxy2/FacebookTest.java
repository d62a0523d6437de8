/*
 * Drives each Facebook call through InvokeHelper and checks the lines it prints in order. Before
 * each test, user 7 is signed in with friends 8 and 9.
 */
package com.syvitia.galaxy2;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import stubs.Facebook;

public class FacebookTest extends GameTest
{
	@Before
	public void signIn()
	{
		// signIn forgets earlier friends, so friends are added after it.
		Facebook.signIn(7, "Ann", "http://pics.example/7", "fbTok");
		Facebook.addFriend(8, "Bob", "http://pics.example/8");
		Facebook.addFriend(9, "Cy", "http://pics.example/9");
	}

	@Test
	public void logsInTheUser()
	{
		InvokeHelper.RequestFacebookLogin();
		assertTrue(printed.toString().contains("invokeUsername Ann\ninvokeFacebookLoginSuccess 7 Ann http://pics.example/7\n"));
	}

	@Test
	public void listsTheFriends()
	{
		InvokeHelper.RequestFacebookFriends();
		assertTrue(printed.toString().contains("invokeAddFriend 8 Bob http://pics.example/8\ninvokeAddFriend 9 Cy http://pics.example/9\ninvokeAddFriendsEnd\n"));
	}

	@Test
	public void sendsRequestsToOneFriendOrToAllButOne()
	{
		InvokeHelper.SendRequest(8, "come");
		// Excludes friend 8; the next call then reaches only friend 9.
		InvokeHelper.StartSendRequestFilter(8);
		InvokeHelper.EndSendRequestFilter("join");
		assertTrue(printed.toString().contains("Facebook request to 8: come\ninvokeFinishRequest 8\ninvokeFinishRequestEnd\n"
				+ "Facebook request to 9: join\ninvokeFinishRequest 9\ninvokeFinishRequestEnd\n"));
	}

	@Test
	public void postsOnTheWall()
	{
		InvokeHelper.PostOnWall("won", "cap", "http://game.example", "http://pics.example/w");
		assertTrue(printed.toString().contains("Facebook wall post of 7: won cap http://game.example http://pics.example/w"));
	}

	@Test
	public void clearedTokenFailsLoginUntilSignedInAgain()
	{
		InvokeHelper.ClearFacebookToken();
		InvokeHelper.RequestFacebookLogin();
		assertTrue(printed.toString().contains("invokeFacebookLoginFailed -1"));
		// Calls the @Before method again to sign user 7 back in.
		signIn();
		InvokeHelper.RequestFacebookLogin();
		assertTrue(printed.toString().contains("invokeFacebookLoginSuccess 7 "));
	}

	@Test
	public void bindsTheGuestKeyOnThePublishersServer() throws Exception
	{
		// guestKey has the publisher server issue a real key, so the bind succeeds.
		InvokeHelper.RequestBindFacebookAccount("42", guestKey());
		await("invokeBindFacebookSuccess");
	}

	@Test
	public void bindErrors() throws Exception
	{
		publisher(true);
		// A key the running publisher never issued gives -4.
		InvokeHelper.RequestBindFacebookAccount("42", "never-issued");
		await("invokeBindFacebookError -4");
		// Routes requests to port 1, where nothing answers, which gives -3.
		publisher(false);
		InvokeHelper.RequestBindFacebookAccount("42", "key");
		await("invokeBindFacebookError -3");
		// With nobody signed in, the bind fails with -1.
		Facebook.signOut();
		InvokeHelper.RequestBindFacebookAccount("42", "key");
		await("invokeBindFacebookError -1");
	}
}
