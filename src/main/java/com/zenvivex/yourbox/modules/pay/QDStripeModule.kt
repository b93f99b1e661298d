/*
 * Bridges React Native to Stripe's PaymentSheet. JS first calls initSDK with a publishable key,
 * then presentPaymentSheet. presentPaymentSheet checks its input, passes the client secret,
 * merchant name and promise to a new StripePaymentSheetFragment, and attaches that fragment to the
 * current activity without a container view. From then on the fragment owns the promise and
 * settles it.
 */
package com.zenvivex.yourbox.modules.pay

import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.stripe.android.PaymentConfiguration

class QDStripeModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        /**
         * Tag passed along with each new host fragment.
         */
        private const val FRAGMENT_TAG = "qd_stripe_payment_sheet"
    }

    override fun getName(): String = "QDStripeModule"

    @ReactMethod
    fun initSDK(publishableKey: String) {
        // Stores the key for the whole app, and PaymentSheet reads it from PaymentConfiguration,
        // so this must run before presentPaymentSheet.
        PaymentConfiguration.init(reactContext, publishableKey)
    }

    @ReactMethod
    fun presentPaymentSheet(clientSecret: String, merchantName: String, promise: Promise) {
        if (clientSecret.isEmpty()) {
            promise.reject("invalid_params", "clientSecret is empty")
            return
        }
        // Only a FragmentActivity can host the fragment, so any other activity type, or no
        // activity, rejects with no_activity.
        val activity = getCurrentActivity() as? FragmentActivity
        if (activity == null) {
            promise.reject("no_activity", "No current FragmentActivity")
            return
        }
        // React methods run off the main thread, so the fragment is built and attached on the UI
        // thread, and any exception there rejects with present_failed.
        UiThreadUtil.runOnUiThread {
            try {
                val fragment = StripePaymentSheetFragment(clientSecret, merchantName, promise)
                val fm = activity.supportFragmentManager
                // Headless add (no container view) of the sheet host fragment
                fm.beginTransaction()
                    .add(fragment, FRAGMENT_TAG)
                    .commitAllowingStateLoss()
            } catch (e: Exception) {
                promise.reject("present_failed", e.localizedMessage, e)
            }
        }
    }
}
