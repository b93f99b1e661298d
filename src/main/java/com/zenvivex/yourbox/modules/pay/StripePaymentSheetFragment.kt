/*
 * Hosts a Stripe PaymentSheet in a headless fragment and turns its outcome into a resolved
 * promise. onCreate builds the sheet with a result callback, and onResume starts it once.
 * onSheetResult maps the result to a status map and detaches the fragment, while onDestroy
 * resolves canceled if nothing was delivered yet, unless the host is only being recreated. The
 * resultDelivered flag makes the promise settle exactly once.
 */
package com.zenvivex.yourbox.modules.pay

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult

class StripePaymentSheetFragment : Fragment {
    private var paymentSheet: PaymentSheet? = null
    private var sheetLaunched: Boolean = false
    private var resultDelivered: Boolean = false
    private var clientSecret: String? = null
    private var merchantName: String? = null
    private var promise: Promise? = null

    /**
     * Used when the system recreates the fragment; the fields then stay null, and onCreate treats
     * that as a signal to remove itself, unless it takes over the promise of the fragment that it
     * replaces.
     */
    constructor()

    constructor(clientSecret: String, merchantName: String, promise: Promise) : this() {
        this.clientSecret = clientSecret
        this.merchantName = merchantName
        this.promise = promise
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated with its host while the sheet is open, it takes over the promise of the
        // fragment it replaces and registers for the sheet's result again; the sheet stays open.
        if (clientSecret == null && savedInstanceState != null && handedOver != null) {
            promise = handedOver
            handedOver = null
            paymentSheet = PaymentSheet(this) { result ->
                onSheetResult(result)
            }
            return
        }
        val clientSecretValue = clientSecret
        if (clientSecretValue == null) {
            removeFragment()
            return
        }
        // PaymentSheet is created in onCreate, before the fragment starts, because it registers
        // for an activity result.
        paymentSheet = PaymentSheet(this) { result ->
            onSheetResult(result)
        }
    }

    override fun onResume() {
        super.onResume()
        val clientSecretValue = clientSecret ?: return
        // onResume runs again when the sheet closes or the app returns to the foreground, and this
        // flag keeps the call below to a single run.
        if (sheetLaunched) return
        sheetLaunched = true
        val configuration = PaymentSheet.Configuration(merchantName ?: "")
        paymentSheet?.presentWithPaymentIntent(clientSecretValue, configuration)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs when the fragment goes away without a sheet result, for example when the activity
        // finishes, so JS still gets status canceled. When the activity is only being recreated,
        // the promise goes to the fragment that replaces this one.
        if (!resultDelivered && activity?.isChangingConfigurations == true) {
            handedOver = promise
            promise = null
            return
        }
        if (!resultDelivered) {
            resultDelivered = true
            val result = Arguments.createMap()
            result.putString("status", "canceled")
            promise?.resolve(result)
            promise = null
        }
    }

    /**
     * Failed also carries the error's localized message, while Completed and Canceled send only
     * status.
     */
    private fun onSheetResult(result: PaymentSheetResult) {
        if (!resultDelivered) {
            resultDelivered = true
            val map = Arguments.createMap()
            when (result) {
                is PaymentSheetResult.Completed -> {
                    map.putString("status", "completed")
                }
                is PaymentSheetResult.Canceled -> {
                    map.putString("status", "canceled")
                }
                is PaymentSheetResult.Failed -> {
                    map.putString("status", "failed")
                    map.putString("message", result.error.localizedMessage)
                }
            }
            promise?.resolve(map)
            promise = null
        }
        // Runs even when a result was already delivered, so the fragment is always detached once
        // the sheet reports.
        removeFragment()
    }

    companion object {
        /**
         * The promise of a fragment destroyed while its host is recreated, until the fragment that
         * replaces it takes it.
         */
        private var handedOver: Promise? = null
    }

    private fun removeFragment() {
        val activity = this.activity ?: return
        val fm = activity.supportFragmentManager ?: return
        fm.beginTransaction()
            .remove(this)
            .commitAllowingStateLoss()
    }
}
