/*
 * Tests the billing plugin against Store, a fake in-app billing service bound in place of the
 * store. Purchases of entitlements and consumables are completed through onActivityResult with the
 * plugin's own request codes. The tests also cover restores and price requests, including the
 * store disconnecting.
 */
package com.alsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.sydatro.billing.BillingPlugin;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingTest extends GameTest {
    /** A store of the test's own: it owns what it is given and sells everything at 0.99 USD. */
    static class Store extends IInAppBillingService.Stub {
        /**
         * owned and data are parallel lists: index i of each describes the same purchase, which
         * consumePurchase relies on.
         */
        final ArrayList<String> owned = new ArrayList<String>();
        final ArrayList<String> data = new ArrayList<String>();
        final List<String> consumed = new ArrayList<String>();

        void own(String sku, String token) {
            owned.add(sku);
            // Purchase data has the same JSON shape the tests pass back through purchase().
            data.add("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}");
        }

        public Bundle getSkuDetails(int version, String packageName, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                // Every requested sku is priced at 990000 micros in USD, which the price test
                // expects as "$0.99".
                details.add("{\"productId\":\"" + sku + "\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
            }
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
            Bundle bundle = new Bundle();
            // The response code is 7 for a sku already owned and 0 otherwise, and a buy intent is
            // returned either way.
            bundle.putInt("RESPONSE_CODE", owned.contains(sku) ? 7 : 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), 0));
            return bundle;
        }

        public Bundle getPurchases(int version, String packageName, String type, String token) {
            Bundle bundle = new Bundle();
            // Copies are returned, so later own or consume calls don't change a bundle already
            // handed out.
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(data));
            return bundle;
        }

        public int consumePurchase(int version, String packageName, String token) {
            consumed.add(token);
            // A purchase matches when its data contains the token, and it is removed from both
            // lists at the same index. The call always reports 0.
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).contains(token)) {
                    owned.remove(i);
                    data.remove(i);
                }
            }
            return 0;
        }
    }

    private final Store store = new Store();

    @Override
    protected void beforeStart() {
        // Binding to the store's component is answered with this Store, so it must be set before
        // the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
    }

    @Test
    public void withoutAStoreNothingIsPaid() throws Exception {
        // With the service gone, both purchases fail at once, and the restore ends right away with
        // no items.
        plugin(BillingPlugin.class).onServiceDisconnected(null);
        command("billing_purchase_consumable", "gems", 0);
        command("billing_purchase_entitlement", "sword", 0);
        command("billing_restore_purchases", "", 0);
        assertEquals(Arrays.asList(notify("billing_iap_failed", "", 0), notify("billing_iap_failed", "", 0), notify("billing_restoring_over", "", 0)),
                notifies().subList(notifies().size() - 3, notifies().size()));
    }

    private void awaitBuyIntent(int request) throws Exception {
        // Polls for up to 10 s (100 tries of 100 ms) until an intent sender has been started, then
        // checks it used the expected request code.
        for (int i = 0; i < 100 && shadowOf(game).getLastIntentSenderRequest() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(request, shadowOf(game).getLastIntentSenderRequest().requestCode);
    }

    private Intent purchase(String sku, String token) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}");
    }

    @Test
    public void entitlementIsBoughtCancelledOrAlreadyOwned() throws Exception {
        // The plugin's own request code is read so the result below is routed to the entitlement
        // purchase.
        int request = field(plugin(BillingPlugin.class), "m_EntitlementRequestID");
        command("billing_purchase_entitlement", "sword", 0);
        awaitBuyIntent(request);
        game.onActivityResult(request, Activity.RESULT_OK, purchase("sword", "t1"));
        assertTrue(notified("billing_iap_success", "sword", 0));
        // A cancelled result is reported as a failure.
        game.onActivityResult(request, Activity.RESULT_CANCELED, new Intent());
        assertTrue(notified("billing_iap_failed", "", 0));
        // With shield already owned, the store answers 7, and the plugin reports success without
        // any activity result.
        store.own("shield", "t2");
        command("billing_purchase_entitlement", "shield", 0);
        await(notify("billing_iap_success", "shield", 0));
    }

    @Test
    public void consumableIsConsumedBeforeAndAfterBuying() throws Exception {
        int request = field(plugin(BillingPlugin.class), "m_ConsumableRequestID");
        // A gems purchase owned with token t0 must be consumed before the buy intent is requested,
        // as the assertion after awaitBuyIntent checks.
        store.own("gems", "t0");
        command("billing_purchase_consumable", "gems", 0);
        awaitBuyIntent(request);
        assertEquals(Arrays.asList("t0"), store.consumed);
        game.onActivityResult(request, Activity.RESULT_OK, purchase("gems", "t3"));
        assertTrue(notified("billing_iap_success", "gems", 0));
        // The new purchase t3 is consumed after the success notification, so this polls for up to
        // 10 s.
        for (int i = 0; i < 100 && store.consumed.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList("t0", "t3"), store.consumed);
    }

    @Test
    public void restoreReportsEachOwnedItem() throws Exception {
        store.own("sword", "t1");
        store.own("shield", "t2");
        command("billing_restore_purchases", "", 0);
        await(notify("billing_restoring_over", "", 0));
        List<String> notifies = notifies();
        // Each owned item is restored in the store's order, followed by the end-of-restore
        // notification.
        assertEquals(Arrays.asList(notify("billing_iap_restored", "sword", 0), notify("billing_iap_restored", "shield", 0), notify("billing_restoring_over", "", 0)),
                notifies.subList(notifies.size() - 3, notifies.size()));
    }

    @Test
    public void pricesRequestedBeforeTheStoreConnectsAreAnsweredOnConnect() throws Exception {
        BillingPlugin billing = plugin(BillingPlugin.class);
        // Prices asked for while disconnected are held until onServiceConnected, then answered
        // with both items at $0.99.
        billing.onServiceDisconnected(null);
        command("billing_request_prices", "{\"items\":[\"gems\",\"sword\"]}", 0);
        billing.onServiceConnected(null, store);
        await(notify("billing_iap_prices", "{\"gems\":\"$0.99\",\"sword\":\"$0.99\"}", 0));
    }
}
