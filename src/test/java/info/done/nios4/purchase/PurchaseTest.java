/*
 * Checks that scripts on a local database are neither available nor purchasable until the purchase
 * flag is set, and that setting the flag makes them available.
 */
package info.done.nios4.purchase;

import android.content.Context;

import info.done.nios4.master.Database;
import info.done.nios4.script.ScriptUtils;
import info.done.syncone.Syncone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The billing stand-in answers unpaid, so the checks that rest on a purchase stay in force. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void scriptsOnALocalDatabaseNeedTheUnlock() {
		Database local = new Database();
		local.name = "purchase_local";
		local.local = true;
		Syncone syncone = local.syncone(context);
		assertFalse(ScriptUtils.areScriptsAvailable(syncone));
		// no billing here: nothing can be bought
		assertFalse(ScriptUtils.areScriptsPurchasable(syncone));

		// Setting the flag is the only change between the two availability checks, so it alone
		// switches scripts on for the same syncone.
		PurchaseUnlock.setPurchased(context, true);
		assertTrue(ScriptUtils.areScriptsAvailable(syncone));
	}
}
