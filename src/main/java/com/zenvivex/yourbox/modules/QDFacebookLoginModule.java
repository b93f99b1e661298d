/*
 * Bridges Facebook Login to JavaScript with at most one sign-in in flight. signIn validates the
 * request on the UI thread, stores its promise in pending and starts a public_profile login that
 * carries the nonce. The activity result reaches the SDK through listener and callbacks, and the
 * registered FacebookCallback settles the stored promise via takePending. Every outcome logs the SDK session
 * out, so only the token string handed to JavaScript outlives the flow.
 */
package com.zenvivex.yourbox.modules;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginConfiguration;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;

import java.util.Collections;

public final class QDFacebookLoginModule extends ReactContextBaseJavaModule {
    /**
     * Exactly 43 characters from letters, digits, underscore and hyphen; shorter, longer or other
     * characters are rejected.
     */
    private static final String FACEBOOK_NONCE_PATTERN = "[A-Za-z0-9_-]{43}";

    private final CallbackManager callbacks = CallbackManager.Factory.create();
    /**
     * Without this forwarding the SDK never sees the login activity's result and the
     * FacebookCallback never fires.
     */
    private final BaseActivityEventListener listener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            callbacks.onActivityResult(requestCode, resultCode, data);
        }
    };
    /**
     * Promise of the sign-in in progress, null when idle; cleared only through takePending, so
     * each promise is settled at most once.
     */
    private Promise pending;

    public QDFacebookLoginModule(ReactApplicationContext context) {
        super(context);
        context.addActivityEventListener(listener);
        LoginManager.getInstance().registerCallback(callbacks, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // Taking the promise first clears the busy state even when the token is missing or
                // nobody is waiting.
                Promise promise = takePending();
                String token = result.getAccessToken() == null ? null : result.getAccessToken().getToken();
                LoginManager.getInstance().logOut();
                // No waiting promise, for example after teardown, means the result is simply
                // dropped.
                if (promise == null) return;
                if (token == null || token.isEmpty()) {
                    promise.reject("FACEBOOK_INVALID_CREDENTIAL", "Facebook returned no credential.");
                    return;
                }
                WritableMap response = Arguments.createMap();
                response.putString("identityToken", token);
                response.putString("credentialType", "access");
                promise.resolve(response);
            }

            @Override
            public void onCancel() {
                fail("FACEBOOK_SIGN_IN_CANCELLED", "Facebook sign-in was cancelled.");
            }

            @Override
            public void onError(FacebookException exception) {
                fail("FACEBOOK_SIGN_IN_FAILED", "Facebook sign-in failed. Please try again.");
            }
        });
    }

    @NonNull
    @Override
    public String getName() {
        return "QDFacebookLoginModule";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Drops any waiting promise without settling it, then detaches the listener and callback
        // registered in the constructor.
        takePending();
        getReactApplicationContext().removeActivityEventListener(listener);
        LoginManager.getInstance().unregisterCallback(callbacks);
        LoginManager.getInstance().logOut();
        super.onCatalystInstanceDestroy();
    }

    @ReactMethod
    public void signIn(ReadableMap request, Promise promise) {
        // Both the busy check and the assignment of pending happen inside this UI-thread block, so
        // a second call made before the first finishes is rejected as busy.
        UiThreadUtil.runOnUiThread(() -> {
            if (pending != null) {
                promise.reject("FACEBOOK_SIGN_IN_BUSY", "Facebook sign-in is already in progress.");
                return;
            }
            Activity activity = getCurrentActivity();
            if (activity == null || activity.isFinishing()) {
                promise.reject("FACEBOOK_NO_ACTIVITY", "Unable to present Facebook sign-in.");
                return;
            }
            try {
                String nonce = request.getString("nonce");
                if (nonce == null || !nonce.matches(FACEBOOK_NONCE_PATTERN)) {
                    promise.reject("FACEBOOK_INVALID_CONFIG", "Invalid Facebook challenge.");
                    return;
                }
                // Stored before the login starts so the callback can find it; the logOut first
                // clears any session left over from earlier. The login carries the nonce, so its
                // credential is bound to the challenge.
                pending = promise;
                LoginManager manager = LoginManager.getInstance();
                manager.logOut();
                manager.logIn(activity, new LoginConfiguration(Collections.singletonList("public_profile"), nonce));
            } catch (Exception exception) {
                // A request that fails before pending is set is rejected through it all the same.
                pending = promise;
                fail("FACEBOOK_SIGN_IN_FAILED", "Unable to initialize Facebook sign-in.");
            }
        });
    }

    /**
     * Shared by cancel, error and setup failure: clears pending, logs out, and rejects only if a
     * promise was waiting.
     */
    private void fail(String code, String message) {
        Promise promise = takePending();
        LoginManager.getInstance().logOut();
        if (promise != null) promise.reject(code, message);
    }

    private Promise takePending() {
        Promise promise = pending;
        pending = null;
        return promise;
    }
}
