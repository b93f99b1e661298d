/*
 * Bridges a JavaScript sign-in call to the Credential Manager's Sign in with Google flow and
 * settles the caller's promise with the returned ID token. signIn moves to the UI thread, where
 * begin validates the options, hashes the nonce, stores the promise in pending with a fresh
 * CancellationSignal, and starts the asynchronous request. The result callbacks run on the main
 * executor. Every exit path clears the shared state through takePending, so at most one request is
 * in flight and each promise is settled at most once.
 */
package com.zenvivex.yourbox.modules;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class QDGoogleLoginModule extends ReactContextBaseJavaModule {
    /**
     * The promise of the request in flight, or null when idle; while it is non-null, begin refuses
     * new calls.
     */
    private Promise pending;
    /**
     * Lets onCatalystInstanceDestroy abort the request in flight; it is always cleared together
     * with pending.
     */
    private CancellationSignal cancellation;

    public QDGoogleLoginModule(ReactApplicationContext context) {
        super(context);
    }

    @NonNull
    @Override
    public String getName() {
        return "QDGoogleLoginModule";
    }

    @ReactMethod
    public void signIn(ReadableMap options, Promise promise) {
        // Running begin on the UI thread puts every read and write of pending and cancellation on
        // the same thread as the main-executor callbacks.
        UiThreadUtil.runOnUiThread(() -> begin(options, promise));
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Cancelling and then clearing state means any callback that still arrives finds pending
        // null and leaves the promise alone.
        if (cancellation != null) {
            cancellation.cancel();
        }
        takePending();
        super.onCatalystInstanceDestroy();
    }

    private void begin(ReadableMap options, Promise promise) {
        // A second call while one is pending is rejected on its own promise, and the first request
        // keeps running.
        if (pending != null) {
            promise.reject("GOOGLE_SIGN_IN_BUSY", "Google sign-in is already in progress.");
            return;
        }
        Activity activity = getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            promise.reject("GOOGLE_NO_ACTIVITY", "Unable to present Google sign-in.");
            return;
        }
        try {
            String nonce = options.getString("nonce");
            String clientId = options.getString("serverClientId");
            // The nonce must be exactly 43 letters, digits, underscores or hyphens, and the client
            // id must end with .apps.googleusercontent.com. A null value fails here, and a throw
            // while reading the map lands in the outer catch.
            if (nonce == null || !nonce.matches("[A-Za-z0-9_-]{43}")
                || clientId == null || !clientId.endsWith(".apps.googleusercontent.com")) {
                promise.reject("GOOGLE_INVALID_CONFIG", "Invalid Google sign-in configuration.");
                return;
            }
            // The request carries the hex SHA-256 digest of the nonce, not the nonce itself
            byte[] hashed = MessageDigest.getInstance("SHA-256")
                .digest(nonce.getBytes(StandardCharsets.UTF_8));
            StringBuilder hashedNonce = new StringBuilder();
            for (byte value : hashed) {
                // Masking with 0xff turns a negative byte into 0–255 so %02x always writes two
                // digits (byte -1 gives ff); the 32 digest bytes become 64 lowercase hex
                // characters.
                hashedNonce.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            GetSignInWithGoogleOption signInOption = new GetSignInWithGoogleOption.Builder(clientId)
                .setNonce(hashedNonce.toString())
                .build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInOption)
                .build();
            // State is set only after the request is built, so a validation failure above leaves
            // the module idle.
            pending = promise;
            cancellation = new CancellationSignal();
            CredentialManager.create(getReactApplicationContext()).getCredentialAsync(
                activity,
                request,
                cancellation,
                ContextCompat.getMainExecutor(getReactApplicationContext()),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        // Taking the promise first clears the state and turns a late or repeated
                        // callback into a no-op.
                        Promise active = takePending();
                        if (active == null) return;
                        try {
                            Credential credential = response.getCredential();
                            // Only the Google ID token credential type is accepted; any other
                            // credential is rejected as invalid.
                            if (credential instanceof CustomCredential
                                && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
                                    .equals(credential.getType())) {
                                // If createFrom throws on malformed data, the catch below rejects
                                // with the invalid-token message.
                                GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(
                                    ((CustomCredential) credential).getData()
                                );
                                WritableMap result = Arguments.createMap();
                                result.putString("identityToken", googleCredential.getIdToken());
                                // The credential's getId() value is passed to JavaScript under the
                                // email key.
                                result.putString("email", googleCredential.getId());
                                active.resolve(result);
                            } else {
                                active.reject("GOOGLE_INVALID_CREDENTIAL", "Google did not return an identity token.");
                            }
                        } catch (Exception error) {
                            active.reject("GOOGLE_INVALID_CREDENTIAL", "Google returned an invalid identity token.");
                        }
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        Promise active = takePending();
                        if (active != null) {
                            // Cancellation gets its own code, so the caller can tell it apart from
                            // a real failure.
                            boolean cancelled = error instanceof GetCredentialCancellationException;
                            active.reject(
                                cancelled ? "GOOGLE_SIGN_IN_CANCELLED" : "GOOGLE_SIGN_IN_FAILED",
                                cancelled
                                    ? "Google sign-in was cancelled."
                                    : "Google sign-in failed. Check Google Play services and try again."
                            );
                        }
                    }
                }
            );
        } catch (Exception error) {
            // If getCredentialAsync threw after pending was set, this clears it so later calls are
            // not stuck as busy. The caller's promise is rejected directly because pending may
            // never have held it.
            takePending();
            promise.reject("GOOGLE_SIGN_IN_FAILED", "Unable to initialize Google sign-in.");
        }
    }

    /**
     * Returns the pending promise and resets both fields in one step; it returns null when no
     * request is active.
     */
    private Promise takePending() {
        Promise active = pending;
        pending = null;
        cancellation = null;
        return active;
    }
}
