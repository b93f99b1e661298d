/*
 * The application. Its ReactNativeHost lists the React Native packages of the app and loads the
 * JavaScript bundle from where CodePushChannelConfig points. onCreate sets up CodePush, the
 * monitoring engine (started once the user has agreed to the privacy policy), the OkHttp client
 * hook and the activity stack that ActivityUtil keeps.
 */
package com.zenvivex.yourbox;

import android.app.Activity;
import android.os.Bundle;

import com.dorritro.RNQdAliOssPackage;
import com.evsavel.encrypt.DorritroPrivateEncryptPackage;
import com.evsavel.ext.barcode.RNCodeScannerPackage;
import com.evsavel.ext.loading.RNLoadingPackage;
import com.evsavel.imagepreview.RNImagePreviewPackage;
import com.evsavel.mediapicker.MediaPickerPackage;
import com.evsavel.push.RNRemotePushPackage;
import com.evsavel.toolkit.RNToolkitPackage;
import com.evsavel.trace.RNTraceEventPackage;
import com.evsavel.shadow.ShadowPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.shell.MainReactPackage;
import com.microsoft.codepush.react.CodePush;
import com.pritanix.sideMaskVideo.SideMaskVideoPackage;
import com.reactnativedocumentpicker.RNDocumentPickerPackage;
import com.reactnativenavigation.NavigationApplication;
import com.zenvivex.yourbox.configs.CodePushChannelConfig;
import com.zenvivex.yourbox.modules.CustomPackage;
import com.zenvivex.yourbox.opensdk.volcengine.VolcanoEngine;
import com.zenvivex.yourbox.utils.ActivityUtil;
import com.zenvivex.yourbox.utils.PrivacyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class MainApplication extends NavigationApplication {
    /** Upper bound for one whole HTTP call made by React Native's networking module. */
    public static final long CALL_TIMEOUT_SECONDS = 60;

    /**
     * Set only in onCreate, and getPackages and getJSBundleFile read it, so before onCreate they
     * would see null.
     */
    private CodePush codePush;
    /**
     * Created in onCreate and handed out by getVolcanoEngine; PrivacyActivity.startVolcanoEngine
     * calls methods on it, so it must exist before monitoring starts.
     */
    private VolcanoEngine volcanoEngine;

    /**
     * Built when the application object is constructed, but its methods run only when React Native
     * calls them, which is why they can read fields that onCreate fills later.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // BuildConfig.DEBUG is a constant false, so developer support and its packager
            // connection stay off.
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // A fresh list is built on each call. It adds the CodePush instance made in onCreate
            // rather than a new one, so the package and the bundle resolution share that instance.
            List<ReactPackage> packages = new ArrayList<>();
            packages.add(new MainReactPackage());
            packages.add(codePush);
            packages.add(new ShadowPackage());
            packages.add(new SideMaskVideoPackage());
            packages.add(new RNLoadingPackage());
            packages.add(new CustomPackage());
            packages.add(new MediaPickerPackage());
            packages.add(new RNImagePreviewPackage());
            packages.add(new RNRemotePushPackage());
            packages.add(new RNToolkitPackage());
            packages.add(new RNTraceEventPackage());
            packages.add(new DorritroPrivateEncryptPackage());
            packages.add(new RNQdAliOssPackage());
            packages.add(new RNCodeScannerPackage());
            packages.add(new RNDocumentPickerPackage());
            return packages;
        }

        @Override
        protected String getJSBundleFile() {
            // CodePushChannelConfig decides the bundle path from this application and the same
            // CodePush instance.
            return CodePushChannelConfig.resolveBundlePath(MainApplication.this, codePush);
        }

        @Override
        protected String getJSMainModuleName() {
            // Name of the entry module that the packager serves in developer mode.
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    public VolcanoEngine getVolcanoEngine() {
        return volcanoEngine;
    }

    /**
     * Static so that any OkHttp builder can be given the limit. OkHttp's callTimeout bounds the
     * whole call, from connecting to reading the body, at 60 seconds, unlike its per-step
     * timeouts.
     */
    public static void setCallTimeout(OkHttpClient.Builder builder) {
        builder.callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that the host's getPackages and getJSBundleFile find it.
        codePush = CodePushChannelConfig.createCodePush(this);
        volcanoEngine = new VolcanoEngine(this);
        // React Native's networking module hands its OkHttp builder to this configurer when it
        // creates its client, so the configurer must be registered before that module is built.
        NetworkingModule.setCustomClientBuilder(new OkHttpClientConfigurer());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Added on creation and again on each resume, so addActivity sees the same
                // activity many times; removal comes only on destroy.
                ActivityUtil.addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ActivityUtil.addActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Without this the stack would keep holding destroyed activities.
                ActivityUtil.removeActivity(activity);
            }
        });
        // Consent given on an earlier start: monitoring starts with the app. On the first start
        // PrivacyActivity starts it once the user agrees.
        if (PrivacyUtils.isPrivacyAgreed()) {
            // Runs directly on the main thread during startup, before any activity is created.
            new PrivacyActivityRunner().run();
        }
    }
}
