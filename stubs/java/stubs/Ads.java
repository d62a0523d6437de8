/* Stand-in for the ad networks (the offer wall, Metaps offers, ADX tracking): it prints each call that it receives. */
package stubs;

public class Ads
{
	public static void showOffers()
	{
		System.out.println("Ads showOffers");
	}

	public static void showMetapsOffers(String userId)
	{
		System.out.println("Ads showMetapsOffers " + userId);
	}

	public static void postAdxInfo(boolean first, int day)
	{
		System.out.println("Ads postAdxInfo " + first + " " + day);
	}
}
