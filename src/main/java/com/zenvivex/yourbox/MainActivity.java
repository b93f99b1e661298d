/*
 * The launcher and React Native host activity. Until the user has agreed to the privacy policy it
 * hands over to PrivacyActivity and closes. Each start runs the signature check off the main
 * thread through MainActivityRunner: on an unsigned or re-signed build initSecurity throws, and
 * the uncaught exception ends the app; past it, the anti-debug and integrity checks run 500 ms
 * later. Activity results go to ActivityUtil's callbacks, and the
 * orientation that JavaScript locked is applied again whenever the activity comes back. Launch
 * intents (a clicked push notification among them) go to the push receiver proxy; on a cold start,
 * before React Native has built the push module, the default proxy is registered here.
 */
package com.zenvivex.yourbox;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.evsavel.push.RNRemotePushModule;
import com.evsavel.sec.SecurityToast;
import com.evsavel.sec.e.PackageConfig;
import com.evsavel.push.utils.BasePushReceiverProxy;
import com.evsavel.push.utils.DefaultPushReceiverProxy;
import com.reactnativenavigation.NavigationActivity;
import com.reactnativenavigation.NavigationApplication;
import com.zenvivex.yourbox.security.AppSignatureVerifier;
import com.zenvivex.yourbox.utils.ActivityUtil;
import com.zenvivex.yourbox.utils.OrientationHelper;
import com.zenvivex.yourbox.utils.PrivacyUtils;

public class MainActivity extends NavigationActivity {

    public static void initSecurity() {
        AppSignatureVerifier.enforceSignature(NavigationApplication.instance);
        PackageConfig.init(NavigationApplication.instance, BuildConfig.DEBUG);
        SecurityToast.delayedCheck(NavigationApplication.instance);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(new MainActivityRunner(), "signature-check").start();
        if (!PrivacyUtils.isPrivacyAgreed()) {
            startActivity(new Intent(this, PrivacyActivity.class));
            finish();
        }
        handPushIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handPushIntent(intent);
    }

    private void handPushIntent(Intent intent) {
        if (RNRemotePushModule.getPushReceiverProxy() == null) {
            RNRemotePushModule.setPushReceiverProxy(new DefaultPushReceiverProxy(getApplicationContext()));
        }
        if (RNRemotePushModule.getPushReceiverProxy() instanceof BasePushReceiverProxy) {
            ((BasePushReceiverProxy) RNRemotePushModule.getPushReceiverProxy()).onAppNewIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        OrientationHelper.applyRequestedOrientation(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityUtil.INSTANCE.onActivityResult(requestCode, resultCode, data);
    }
}
