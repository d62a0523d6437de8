/*
 * Checks that a purchase the store does not pay for prints "unpaid" and shows a refusal Toast, and
 * that a paid purchase shows none.
 */
package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvitia.galaxy2.GameTest;
import com.syvitia.galaxy2.InvokeHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends GameTest
{
	@Test
	public void purchaseIsRefusedUnlessPaid()
	{
		InvokeHelper.BuyProduct("gems100", 42);
		assertTrue(printed.toString().contains("Billing gems100 for 42: unpaid"));
		assertEquals("Purchase refused", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// setPaid is package-private, so the test sits in this package; the finally block resets
		// it because the static flag outlives the test.
		Billing.setPaid(true);
		try
		{
			InvokeHelper.BuyProduct("gems100", 42);
		} finally
		{
			Billing.setPaid(false);
		}
		assertTrue(printed.toString().contains("Billing gems100 for 42: paid"));
		// After the reset, a paid purchase must leave no new Toast.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
