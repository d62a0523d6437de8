/*
 * Stand-in for the store's billing service: it answers unpaid. Only a test's own call, in this
 * package, sets it to pay; then it prints the purchase as its record.
 */
package stubs;

public class Billing
{
	private static boolean paid;

	static void setPaid(boolean pay)
	{
		paid = pay;
	}

	/** True when the product was paid for. */
	public static boolean purchase(String productId, long playerId)
	{
		System.out.println("Billing " + productId + " for " + playerId + (paid ? ": paid" : ": unpaid"));
		return paid;
	}
}
