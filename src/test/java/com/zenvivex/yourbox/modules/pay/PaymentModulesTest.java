/*
 * Tests the Google Play Billing and Stripe PaymentSheet modules under Robolectric without Play
 * Billing. Billing calls that need it must reject with a "BILLING_" code, and purchase updates
 * handed straight to onPurchasesUpdated must reach JavaScript as "GooglePlayPurchaseUpdated"
 * events. The Stripe test follows the sheet from its input checks through launch to its result. It
 * covers a host activity recreated while the sheet is open and a host destroyed before the sheet
 * is presented.
 */
package com.zenvivex.yourbox.modules.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.paymentsheet.PaymentSheetActivity;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentModulesTest {
    private Application app;
    private BridgeStandIn bridge;
    private MainActivity activity;

    @Before
    public void setUp() {
        SpUtils.preferences = null;
        app = RuntimeEnvironment.getApplication();
        bridge = new BridgeStandIn(app);
        activity = ViewHost.mainActivity(bridge);
    }

    /**
     * Waits for the promise, then requires a rejection whose code begins with "BILLING_". The code
     * itself is the assertion message, so a failure shows which code came back.
     */
    private static void assertUnpaid(JsPromise promise) throws InterruptedException {
        promise.await();
        assertTrue(promise.isRejected());
        assertTrue(promise.code(), promise.code().startsWith("BILLING_"));
    }

    @Test
    public void billingWithoutPlayBillingAnswersUnpaid() throws Exception {
        QDGooglePlayBillingModule module = bridge.module("QDGooglePlayBilling");
        JsPromise none = new JsPromise();
        // A list holding only "" and null resolves to an empty array instead of rejecting like a
        // real product ID does.
        module.getProducts(JavaOnlyArray.of("", null), none);
        assertEquals(0, ((ReadableArray) none.await().value()).size());

        JsPromise products = new JsPromise();
        module.getProducts(JavaOnlyArray.of("coins_100"), products);
        assertUnpaid(products);
        JsPromise owned = new JsPromise();
        module.getPurchases(owned);
        assertUnpaid(owned);
        JsPromise consumed = new JsPromise();
        module.consumePurchase("token", consumed);
        assertUnpaid(consumed);

        JsPromise purchase = new JsPromise();
        JsPromise another = new JsPromise();
        module.startPurchase("coins_100", "offer", "1990000", "USD", "account", "profile", purchase);
        // Both purchases are started before either settles. The second rejects with BUSY, while
        // the first still ends unpaid. The price is passed as the string "1990000".
        module.startPurchase("coins_100", "offer", "1990000", "USD", "account", "profile", another);
        assertEquals("BUSY", another.await().code());
        assertUnpaid(purchase);
    }

    @Test
    public void eachPurchaseUpdateReachesJavaScript() throws Exception {
        QDGooglePlayBillingModule module = bridge.module("QDGooglePlayBilling");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        module.onPurchasesUpdated(ok, List.of(
                new Purchase("{\"productIds\":[\"coins_100\"],\"purchaseToken\":\"t1\",\"orderId\":\"o1\",\"purchaseState\":1,"
                        + "\"quantity\":1,\"obfuscatedAccountId\":\"a\",\"obfuscatedProfileId\":\"p\"}", "sig1"),
                new Purchase("{\"productIds\":[\"coins_500\"],\"purchaseToken\":\"t2\",\"purchaseState\":4}", "sig2")));
        // Idling the main looper lets pending main-thread work run before the events are read.
        ShadowLooper.idleMainLooper();
        List<Object> updates = bridge.events("GooglePlayPurchaseUpdated");
        assertEquals(2, updates.size());
        ReadableMap first = (ReadableMap) updates.get(0);
        assertEquals("coins_100", first.getArray("productIds").getString(0));
        assertEquals("t1", first.getString("purchaseToken"));
        assertEquals("purchased", first.getString("status"));
        assertEquals("p", first.getString("profileId"));
        assertEquals("sig1", first.getString("signature"));
        assertEquals("pending", ((ReadableMap) updates.get(1)).getString("status"));
    }

    @Test
    public void stripeSheetChecksItsInputAndResolvesWithTheSheetResult() throws Exception {
        QDStripeModule module = bridge.module("QDStripeModule");
        module.initSDK("pk_test_123");
        // initSDK stores the key in PaymentConfiguration.
        assertEquals("pk_test_123", PaymentConfiguration.getInstance(app).getPublishableKey());

        JsPromise empty = new JsPromise();
        // An empty client secret rejects with invalid_params.
        module.presentPaymentSheet("", "Shop", empty);
        assertEquals("invalid_params", empty.await().code());

        JsPromise sheet = new JsPromise();
        module.presentPaymentSheet("pi_1_secret_2", "Shop", sheet);
        ShadowLooper.idleMainLooper();
        // The sheet is started for result from the current host activity.
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaymentSheetActivity.class.getName(), shown.intent.getComponent().getClassName());
        // The sheet closes with no result from a payment service: unpaid.
        shadowOf(activity).receiveResult(shown.intent, Activity.RESULT_CANCELED, null);
        ReadableMap result = (ReadableMap) sheet.await().value();
        assertEquals("failed", result.getString("status"));

        // The host is recreated while the sheet is open; the sheet's result still reaches JS.
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        // The new activity becomes the current host before the sheet is presented.
        bridge.context.onHostResume(host.get());
        JsPromise recreated = new JsPromise();
        module.presentPaymentSheet("pi_1_secret_2", "Shop", recreated);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult open = shadowOf(host.get()).getNextStartedActivityForResult();
        // recreate replaces the activity instance. The result is then dispatched through the new
        // instance's ActivityResultRegistry under the old request code, and the promise must still
        // settle with "failed".
        host.recreate();
        bridge.context.onHostResume(host.get());
        ShadowLooper.idleMainLooper();
        host.get().getActivityResultRegistry().dispatchResult(open.requestCode, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("failed", ((ReadableMap) recreated.await().value()).getString("status"));

        // After onHostDestroy there is no current activity, so presenting rejects with
        // no_activity.
        bridge.context.onHostDestroy();
        JsPromise noActivity = new JsPromise();
        module.presentPaymentSheet("pi_1_secret_2", "Shop", noActivity);
        assertEquals("no_activity", noActivity.await().code());
    }
}
