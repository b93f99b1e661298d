/*
 * Tests the Google and Facebook sign-in modules against a MainActivity built by Robolectric.
 * Google sign-in is checked for its missing-activity, bad-input and busy answers, and for the
 * request it hands to the credential service, whose shadow records each request. Facebook sign-in
 * is checked for its bad-input answers, for the login request it starts, and for how that
 * activity's result settles the promise. A module only gets an activity once
 * bridge.context.onHostResume is called with it.
 */
package com.zenvivex.yourbox.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.facebook.react.bridge.JavaOnlyMap;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.host.ShadowCredentialService;
import com.zenvivex.yourbox.utils.PrivacyUtils;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class SignInModulesTest {
    /**
     * NONCE is 43 characters drawn from letters, digits, "-" and "_". The tests pass "short",
     * "not-a-nonce" and a number as the rejected forms.
     */
    private static final String NONCE = "abcdefghijklmnopqrstuvwxyz0123456789ABCD-_G";
    /**
     * The "1234.example.com" form is refused where this one is accepted.
     */
    private static final String CLIENT_ID = "1234-abc.apps.googleusercontent.com";

    private BridgeStandIn bridge;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The static preferences are reset before privacy agreement is marked, so the mark starts
        // from fresh preferences.
        SpUtils.preferences = null;
        Application app = RuntimeEnvironment.getApplication();
        bridge = new BridgeStandIn(app);
        PrivacyUtils.markPrivacyAgreed();
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private JsPromise googleSignIn(QDGoogleLoginModule module, String nonce, String clientId) {
        JsPromise promise = new JsPromise();
        module.signIn(JavaOnlyMap.of("nonce", nonce, "serverClientId", clientId), promise);
        return promise;
    }

    @Test
    public void googleSignInAsksCredentialManagerWithTheNonceDigestAndSettlesWithItsAnswer() throws Exception {
        QDGoogleLoginModule module = bridge.module("QDGoogleLoginModule");
        // onHostResume has not been called yet, so the module has no activity and rejects with
        // GOOGLE_NO_ACTIVITY.
        assertEquals("GOOGLE_NO_ACTIVITY", googleSignIn(module, NONCE, CLIENT_ID).await().code());

        bridge.context.onHostResume(activity);
        assertEquals("GOOGLE_INVALID_CONFIG", googleSignIn(module, "short", CLIENT_ID).await().code());
        assertEquals("GOOGLE_INVALID_CONFIG", googleSignIn(module, NONCE, "1234.example.com").await().code());

        // Both calls are made before either settles, so the second finds the first still in
        // progress.
        JsPromise first = googleSignIn(module, NONCE, CLIENT_ID);
        JsPromise second = googleSignIn(module, NONCE, CLIENT_ID);
        assertEquals("GOOGLE_SIGN_IN_BUSY", second.await().code());
        // A device with no account to offer answers that it has no credential.
        assertEquals("GOOGLE_SIGN_IN_FAILED", first.await().code());

        // %064x left-pads with zeros to 64 hex digits, the full 32 bytes of SHA-256. The signum 1
        // keeps a digest whose first bit is set positive.
        String digest = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(NONCE.getBytes(StandardCharsets.UTF_8))));
        // Only the first valid call reached the credential service; the invalid and busy calls
        // were answered before it.
        assertEquals(1, ShadowCredentialService.requests().size());
        android.os.Bundle data = ShadowCredentialService.requests().get(0).getCredentialOptions().get(0).getCredentialRetrievalData();
        // The request carries the hex digest of the nonce, not the nonce itself.
        assertEquals(digest, data.getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_NONCE"));
        assertEquals(CLIENT_ID, data.getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID"));
    }

    /**
     * Signs in and checks that FacebookActivity was started with the nonce unchanged in its login
     * request. It returns the started intent, whose request code is needed to deliver a result.
     */
    private ShadowActivity.IntentForResult facebookLogin(QDFacebookLoginModule module, JsPromise promise) {
        module.signIn(JavaOnlyMap.of("nonce", NONCE), promise);
        // Idling the main looper runs pending main-thread work before the started activity is
        // read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        LoginClient.Request request = login.intent.getBundleExtra(LoginFragment.REQUEST_KEY)
                .getParcelable(LoginFragment.EXTRA_REQUEST, LoginClient.Request.class);
        assertEquals(NONCE, request.getNonce());
        return login;
    }

    @Test
    public void facebookSignInRejectsWithTheLoginOutcomeAndLogsOut() throws Exception {
        QDFacebookLoginModule module = bridge.module("QDFacebookLoginModule");
        bridge.context.onHostResume(activity);
        JsPromise malformed = new JsPromise();
        // A malformed string counts as an invalid config, but a number in place of the nonce
        // answers FACEBOOK_SIGN_IN_FAILED instead.
        module.signIn(JavaOnlyMap.of("nonce", "not-a-nonce"), malformed);
        assertEquals("FACEBOOK_INVALID_CONFIG", malformed.await().code());
        JsPromise numeric = new JsPromise();
        module.signIn(JavaOnlyMap.of("nonce", 7.0), numeric);
        assertEquals("FACEBOOK_SIGN_IN_FAILED", numeric.await().code());

        JsPromise cancelled = new JsPromise();
        ShadowActivity.IntentForResult login = facebookLogin(module, cancelled);
        // Results reach the module through bridge.context.onActivityResult, with the request code
        // the login was started under.
        bridge.context.onActivityResult(activity, login.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("FACEBOOK_SIGN_IN_CANCELLED", cancelled.await().code());

        JsPromise failed = new JsPromise();
        login = facebookLogin(module, failed);
        // RESULT_OK with no data still fails, and afterwards there is no current access token.
        bridge.context.onActivityResult(activity, login.requestCode, Activity.RESULT_OK, null);
        assertEquals("FACEBOOK_SIGN_IN_FAILED", failed.await().code());
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
