/*
 * Bridges Google Play Billing for one-time in-app products to React Native JavaScript: it loads
 * product offers, launches a purchase, lists owned purchases and consumes them. Every public entry
 * point goes through connected(), which moves to the UI thread and either runs the work at once or
 * queues it until the single BillingClient finishes connecting. One purchase at a time is tracked
 * by purchasePromise, purchasingProduct and purchasingProfile. That purchase is settled by
 * onPurchasesUpdated, by a recheck when the app resumes, or by a failure path, and each path
 * clears purchasePromise so the promise settles once. Every purchase update is also broadcast to
 * JavaScript as a "GooglePlayPurchaseUpdated" event.
 */
package com.zenvivex.yourbox.modules.pay;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QDGooglePlayBillingModule extends ReactContextBaseJavaModule
    implements PurchasesUpdatedListener, LifecycleEventListener {
  /**
   * Built once with this module as its listener, so every purchase result from Play arrives in
   * onPurchasesUpdated.
   */
  private final BillingClient client;
  /**
   * Set on teardown; connected() then rejects new calls instead of queueing or reconnecting.
   */
  private boolean destroyed;
  /**
   * True while a startConnection call is outstanding, so later calls only queue and never start a
   * second connection.
   */
  private boolean connecting;
  /**
   * Promise of the single purchase in flight, or null; while it is non-null, startPurchase rejects
   * with BUSY.
   */
  private Promise purchasePromise;
  /**
   * Product and profile id of the purchase in flight; incoming purchases are matched against them
   * to decide which one settles purchasePromise.
   */
  private String purchasingProduct;
  private String purchasingProfile;
  /**
   * Actions waiting for the connection; only touched on the UI thread and drained when setup
   * finishes or on teardown.
   */
  private final List<Runnable> connectionQueue = new ArrayList<>();

  public QDGooglePlayBillingModule(ReactApplicationContext context) {
    super(context);
    client =
        BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build();
    // Registering lets onHostResume recheck an unsettled purchase when the app returns to the
    // foreground.
    context.addLifecycleEventListener(this);
  }

  @Override
  public String getName() {
    return "QDGooglePlayBilling";
  }

  @ReactMethod
  public void getProducts(ReadableArray productIds, Promise promise) {
    // Builds a de-duplicated list and drops null and empty ids; for example ["a", "", "a", "b"]
    // becomes ["a", "b"].
    List<String> ids = new ArrayList<>();
    for (int index = 0; index < productIds.size(); index++) {
      String productId = productIds.getString(index);
      if (productId != null && !productId.isEmpty() && !ids.contains(productId))
        ids.add(productId);
    }
    // With no valid ids the promise resolves to an empty array without touching the billing
    // connection.
    if (ids.isEmpty()) {
      promise.resolve(Arguments.createArray());
      return;
    }
    connected(
        promise,
        () ->
            queryProducts(
                ids,
                (result, details) -> {
                  if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    reject(promise, result);
                    return;
                  }
                  WritableArray products = Arguments.createArray();
                  for (ProductDetails detail : details.getProductDetailsList()) {
                    ProductDetails.OneTimePurchaseOfferDetails offer = detail.getOneTimePurchaseOfferDetails();
                    // Products without a one-time offer are skipped, so the result can be shorter
                    // than the requested id list.
                    if (offer == null) continue;
                    WritableMap product = Arguments.createMap();
                    product.putString("productId", detail.getProductId());
                    product.putString("formattedPrice", offer.getFormattedPrice());
                    product.putString("currency", offer.getPriceCurrencyCode());
                    // startPurchase compares Long.toString of the current price with the string it
                    // is given, so JavaScript must pass this exact string back; a price of 1.99
                    // arrives as "1990000".
                    product.putString(
                        "priceAmountMicros", Long.toString(offer.getPriceAmountMicros()));
                    product.putString("offerToken", offer.getOfferToken());
                    products.pushMap(product);
                  }
                  promise.resolve(products);
                }));
  }

  @ReactMethod
  public void startPurchase(
      String productId,
      String offerToken,
      String expectedPriceMicros,
      String expectedCurrency,
      String obfuscatedAccountId,
      String obfuscatedProfileId,
      Promise promise) {
    connected(
        promise,
        () -> {
          // Only one purchase can be tracked, because the matching state lives in single fields.
          if (purchasePromise != null) {
            promise.reject("BUSY", "A purchase is already in progress");
            return;
          }
          if (getCurrentActivity() == null) {
            promise.reject("NO_ACTIVITY", "No foreground activity");
            return;
          }
          // State is claimed before the asynchronous product query, so a second startPurchase
          // arriving meanwhile gets BUSY.
          purchasePromise = promise;
          purchasingProduct = productId;
          purchasingProfile = obfuscatedProfileId;
          // The product is queried again so the flow is built from current ProductDetails rather
          // than from caller values. Its handling is posted back to the UI thread, where all
          // module state is read and written.
          queryProducts(Collections.singletonList(productId), (queryResult, products) -> {
          UiThreadUtil.runOnUiThread(() -> {
          // Ignore the result if this purchase was already settled or replaced
          if (purchasePromise != promise) return;
          if (queryResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            failPurchase(queryResult);
            return;
          }
          // An unknown id yields an empty list, which gives null details and ends in the
          // PRICE_CHANGED rejection below.
          ProductDetails details =
              products.getProductDetailsList().isEmpty()
                  ? null
                  : products.getProductDetailsList().get(0);
          // For example, if the caller showed "1990000" and "USD" but Play now reports 2490000
          // micros, the string comparison fails and no purchase screen opens.
          ProductDetails.OneTimePurchaseOfferDetails offer =
              details == null ? null : details.getOneTimePurchaseOfferDetails();
          // Refuse to buy if the offer differs from what the caller showed to the user
          if (offer == null
              || !Long.toString(offer.getPriceAmountMicros()).equals(expectedPriceMicros)
              || !offer.getPriceCurrencyCode().equals(expectedCurrency)
              || !offer.getOfferToken().equals(offerToken)) {
            // The promise is rejected directly here rather than through failPurchase, so the state
            // is cleared by hand first.
            purchasePromise = null;
            purchasingProduct = null;
            promise.reject("PRICE_CHANGED", "Google Play product or price changed; reload products");
            return;
          }
          // The activity is checked again because it can go away while the product query runs.
          if (getCurrentActivity() == null) {
            purchasePromise = null;
            purchasingProduct = null;
            promise.reject("NO_ACTIVITY", "No foreground activity");
            return;
          }
          BillingFlowParams.ProductDetailsParams params =
              BillingFlowParams.ProductDetailsParams.newBuilder()
                  .setProductDetails(details)
                  .setOfferToken(offer.getOfferToken())
                  .build();
          // The account and profile ids travel with the purchase; the profile id is what later
          // matching uses to link a returned purchase to this call.
          BillingFlowParams flow =
              BillingFlowParams.newBuilder()
                  .setProductDetailsParamsList(Collections.singletonList(params))
                  .setObfuscatedAccountId(obfuscatedAccountId)
                  .setObfuscatedProfileId(obfuscatedProfileId)
                  .build();
          // An OK launch result only means the purchase screen opened; the promise stays pending
          // until onPurchasesUpdated or the resume check settles it.
          BillingResult launchResult = client.launchBillingFlow(getCurrentActivity(), flow);
          if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) failPurchase(launchResult);
          });
          });
        });
  }

  @ReactMethod
  public void getPurchases(Promise promise) {
    // Resolves with every owned in-app purchase, each shaped by purchaseMap.
    connected(promise, () -> queryOwnedPurchases(this, promise));
  }

  @ReactMethod
  public void consumePurchase(String purchaseToken, Promise promise) {
    // Consuming is what lets a one-time product be bought again; on success the promise resolves
    // with null.
    connected(promise, () -> consumePurchaseAsync(this, purchaseToken, promise));
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    // Handling moves to the UI thread, so all reads and writes of purchase state happen on one
    // thread.
    UiThreadUtil.runOnUiThread(() -> handlePurchaseUpdate(this, result, purchases));
  }

  @Override
  public void onHostResume() {
    // A pending purchase may have completed while the app was in the background
    if (!client.isReady() || purchasePromise == null) return;
    // Results go through handleResumedPurchases, which passes on only purchases of the current
    // product and profile.
    client.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
        (result, purchases) -> handleResumedPurchases(this, result, purchases));
  }

  @Override public void onHostPause() {}
  @Override public void onHostDestroy() {}

  @Override
  public void onCatalystInstanceDestroy() {
    // Setting the flag first makes any connected() call that runs after this point reject instead
    // of queueing.
    destroyed = true;
    getReactApplicationContext().removeLifecycleEventListener(this);
    // Cleanup is posted to the UI thread, behind any work already posted there, so it sees the
    // same state as the other handlers.
    UiThreadUtil.runOnUiThread(() -> {
      if (purchasePromise != null) purchasePromise.reject("UNAVAILABLE", "Billing module closed");
      purchasePromise = null;
      client.endConnection();
      // Ending the connection first makes client.isReady() false, so each queued action rejects
      // its own promise with BILLING_UNAVAILABLE instead of running.
      for (Runnable runnable : new ArrayList<>(connectionQueue)) runnable.run();
      connectionQueue.clear();
    });
    super.onCatalystInstanceDestroy();
  }

  // Runs the action once the billing client is connected, queueing it while a connection is set up
  private void connected(Promise promise, Runnable runnable) {
    // Queued actions check readiness again when they run, so a failed setup rejects each waiting
    // promise on its own.
    UiThreadUtil.runOnUiThread(() -> {
      if (destroyed) {
        promise.reject("UNAVAILABLE", "Billing module closed");
        return;
      }
      if (client.isReady()) {
        runnable.run();
        return;
      }
      connectionQueue.add(() -> {
        if (client.isReady()) runnable.run();
        else promise.reject("BILLING_UNAVAILABLE", "Google Play Billing unavailable");
      });
      // Only the first caller starts a connection; later callers join the queue and are drained by
      // the same setup callback.
      if (connecting) return;
      connecting = true;
      client.startConnection(new BillingClientStateListener() {
        // Nothing happens on disconnect; the next connected() call checks isReady and reconnects
        // if needed.
        @Override public void onBillingServiceDisconnected() {}
        @Override public void onBillingSetupFinished(BillingResult result) {
          UiThreadUtil.runOnUiThread(() -> {
            connecting = false;
            // Copying and clearing before the loop means the loop never walks a list that a
            // running action might change.
            List<Runnable> queued = new ArrayList<>(connectionQueue);
            connectionQueue.clear();
            for (Runnable next : queued) next.run();
          });
        }
      });
    });
  }

  /**
   * Builds one INAPP entry per id; callers that touch module state in the listener post back to
   * the UI thread.
   */
  private void queryProducts(List<String> productIds, ProductDetailsResponseListener listener) {
    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
    for (String productId : productIds)
      products.add(
          QueryProductDetailsParams.Product.newBuilder()
              .setProductId(productId)
              .setProductType(BillingClient.ProductType.INAPP)
              .build());
    client.queryProductDetailsAsync(
        QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
  }

  /**
   * Turns a failed result into a promise code: a user cancel becomes "USER_CANCELED", anything
   * else becomes "BILLING_" plus the number, so response code 7 gives "BILLING_7".
   */
  private void reject(Promise promise, BillingResult result) {
    boolean userCanceled =
        result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED;
    promise.reject(
        userCanceled ? "USER_CANCELED" : "BILLING_" + result.getResponseCode(),
        result.getDebugMessage());
  }

  /**
   * Reads and clears the state before rejecting, so a second failure or a late update finds
   * nothing to settle; a null promise is ignored.
   */
  private void failPurchase(BillingResult result) {
    Promise promise = purchasePromise;
    purchasePromise = null;
    purchasingProduct = null;
    if (promise != null) reject(promise, result);
  }

  private WritableMap purchaseMap(Purchase purchase) {
    WritableMap map = Arguments.createMap();
    WritableArray products = Arguments.createArray();
    for (String productId : purchase.getProducts()) products.pushString(productId);
    map.putArray("productIds", products);
    map.putString("purchaseToken", purchase.getPurchaseToken());
    map.putString("orderId", purchase.getOrderId());
    // Any state other than PURCHASED is reported as "pending".
    map.putString(
        "status",
        purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
            ? "purchased"
            : "pending");
    map.putString("originalJson", purchase.getOriginalJson());
    map.putString("signature", purchase.getSignature());
    map.putInt("quantity", purchase.getQuantity());
    // Account fields are set only when Play returned identifiers; otherwise those keys are absent
    // from the map.
    AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
    if (accountIdentifiers != null) {
      map.putString("accountId", accountIdentifiers.getObfuscatedAccountId());
      map.putString("profileId", accountIdentifiers.getObfuscatedProfileId());
    }
    return map;
  }

  /**
   * Runs only after connected() has confirmed readiness, and hands Play's answer to
   * resolvePurchases.
   */
  static void queryOwnedPurchases(QDGooglePlayBillingModule module, Promise promise) {
    module.client.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build(),
        (result, queryPurchases) -> resolvePurchases(module, promise, result, queryPurchases));
  }

  static void resolvePurchases(
      QDGooglePlayBillingModule module,
      Promise promise,
      BillingResult result,
      List<Purchase> queryPurchases) {
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      module.reject(promise, result);
      return;
    }
    WritableArray purchases = Arguments.createArray();
    // An empty owned list resolves to an empty array.
    for (Purchase purchase : queryPurchases) purchases.pushMap(module.purchaseMap(purchase));
    promise.resolve(purchases);
  }

  static void handleResumedPurchases(
      QDGooglePlayBillingModule module, BillingResult result, List<Purchase> queryPurchases) {
    // A failed query is dropped; the purchase promise stays open for a later update.
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
    List<Purchase> matches = new ArrayList<>();
    for (Purchase purchase : queryPurchases) {
      AccountIdentifiers ids = purchase.getAccountIdentifiers();
      // A purchase counts only if it holds the product being bought and carries the profile id
      // given to startPurchase; the same product bought under another profile is ignored.
      if (purchase.getProducts().contains(module.purchasingProduct)
          && ids != null
          && module.purchasingProfile != null
          && module.purchasingProfile.equals(ids.getObfuscatedProfileId()))
        matches.add(purchase);
    }
    // Matches go through onPurchasesUpdated with the OK result, so they are emitted and settle the
    // promise just as a live update would.
    if (!matches.isEmpty()) module.onPurchasesUpdated(result, matches);
  }

  static void consumePurchaseAsync(
      QDGooglePlayBillingModule module, String purchaseToken, Promise promise) {
      module.client.consumeAsync(
        ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
        (result, consumedToken) -> resolveConsume(module, promise, result, consumedToken));
  }

  static void resolveConsume(
      QDGooglePlayBillingModule module,
      Promise promise,
      BillingResult result,
      String consumedToken) {
    // Any other code becomes a rejection through reject().
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) promise.resolve(null);
    else module.reject(promise, result);
  }

  static void handlePurchaseUpdate(
      QDGooglePlayBillingModule module, BillingResult result, List<Purchase> purchases) {
    // A failed update, including a user cancel, rejects the open purchase with the mapped code and
    // emits no event.
    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      module.failPurchase(result);
      return;
    }

    if (purchases != null) {
      for (Purchase purchase : purchases) {
        // Every purchase is emitted, whether or not it belongs to the open purchase, so listeners
        // also see purchases that finish later.
        module.getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("GooglePlayPurchaseUpdated", module.purchaseMap(purchase));
        // The first purchase that matches product and profile resolves the promise and clears
        // purchasePromise, so later matches in the same list only emit events.
        if (module.purchasePromise != null
            && purchase.getProducts().contains(module.purchasingProduct)
            && purchase.getAccountIdentifiers() != null
            && module.purchasingProfile != null
            && module.purchasingProfile.equals(
                purchase.getAccountIdentifiers().getObfuscatedProfileId())) {
          Promise promise = module.purchasePromise;
          module.purchasePromise = null;
          module.purchasingProduct = null;
          promise.resolve(module.purchaseMap(purchase));
        }
      }
    }

    // An OK update with no purchases is rejected rather than left open; a non-empty list with no
    // match leaves the promise open for a later update or the resume check.
    if (module.purchasePromise != null && (purchases == null || purchases.isEmpty())) {
      Promise promise = module.purchasePromise;
      module.purchasePromise = null;
      module.purchasingProduct = null;
      promise.reject("EMPTY_PURCHASE", "Google Play returned no matching purchase");
    }
  }
}
