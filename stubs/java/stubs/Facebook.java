/*
 * Stand-in for the Facebook SDK, a sign-in service: it holds the signed-in user and that user's
 * friends, which a run or a test sets, and prints the app requests and wall posts that it is sent.
 */
package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Facebook
{
	public static class User
	{
		public final long id;
		public final String name, pictureUrl, token;

		User(long id, String name, String pictureUrl, String token)
		{
			this.id = id;
			this.name = name;
			this.pictureUrl = pictureUrl;
			this.token = token;
		}
	}

	private static User user;
	private static final List<User> friends = new ArrayList<User>();

	/** Signs a user in with an access token; the friends of the last user are forgotten. */
	public static void signIn(long id, String name, String pictureUrl, String token)
	{
		user = new User(id, name, pictureUrl, token);
		friends.clear();
	}

	public static void addFriend(long id, String name, String pictureUrl)
	{
		friends.add(new User(id, name, pictureUrl, null));
	}

	/** The signed-in user, or null: then the login fails. */
	public static User login()
	{
		return user;
	}

	public static void signOut()
	{
		user = null;
	}

	public static List<User> friends()
	{
		return user == null ? Collections.<User>emptyList() : friends;
	}

	/** The picture of the user or of a friend, or null for anyone else. */
	public static String pictureUrl(long id)
	{
		if (user != null && user.id == id) return user.pictureUrl;
		for (User friend : friends())
			if (friend.id == id) return friend.pictureUrl;
		return null;
	}

	public static void sendRequest(long to, String text)
	{
		System.out.println("Facebook request to " + to + ": " + text);
	}

	public static void post(String text, String caption, String link, String pictureUrl)
	{
		System.out.println("Facebook wall post of " + (user == null ? null : user.id) + ": " + text + " " + caption + " " + link + " " + pictureUrl);
	}
}
