/*
 * Starts the app under Robolectric, its host here, as a first start on a device goes:
 * MainApplication, MainActivity handing over to the consent screen, the user agreeing, MainActivity
 * again. It prints each step, the React Native packages, native modules and view managers that
 * MainApplication registers, what the signature check did, and last the security checks that
 * follow it, which end the app on this host. The README gives the command.
 */
package com.zenvivex.yourbox.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.MainApplication;
import com.zenvivex.yourbox.PrivacyActivity;
import com.zenvivex.yourbox.R;
import com.evsavel.sec.SecurityToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        BlockingQueue<String> signatureCheck = new LinkedBlockingQueue<>();
        Thread.UncaughtExceptionHandler fallback = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            if ("signature-check".equals(thread.getName())) {
                signatureCheck.add("refused: " + error);
            } else if (fallback != null) {
                fallback.uncaughtException(thread, error);
            }
        });

        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (main.isFinishing() && next != null) {
            System.out.println("MainActivity: no consent yet, opens " + next.getComponent().getClassName());
            Robolectric.buildActivity(PrivacyActivity.class, next).setup();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("PrivacyActivity: consent dialog showing = " + dialog.isShowing());
            dialog.findViewById(R.id.btn_right).performClick();
            next = shadowOf(app).getNextStartedActivity();
            System.out.println("PrivacyActivity: agreed, opens " + next.getComponent().getClassName());
            main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        }
        System.out.println("MainActivity: running = " + !main.isFinishing());

        BridgeStandIn bridge = new BridgeStandIn(app);
        List<ReactPackage> packages = BridgeStandIn.packagesOf(app);
        for (ReactPackage reactPackage : packages) {
            List<ReactPackage> one = List.of(reactPackage);
            System.out.println("package: " + reactPackage.getClass().getName());
            for (String module : bridge.moduleNames(one)) {
                System.out.println("  native module: " + module);
            }
            for (ViewManager<?, ?> manager : bridge.viewManagers(one)) {
                System.out.println("  view manager: " + manager.getName());
            }
        }

        String check = signatureCheck.poll(10, TimeUnit.SECONDS);
        System.out.println("signature check: " + (check == null ? "passed" : check));

        // Past the signature check a signed build runs the anti-debug and integrity checks 500 ms
        // later. The native verdict is absent (ShadowNativeCrypto), so they end the app as on a
        // device: the JVM ends with status -1, and Maven reports the ended fork.
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
                System.out.println("security check: empty integrity verdict, the app ended (System.exit(-1))")));
        SecurityToast.delayedCheck(app);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        System.out.println("security check: passed");
    }
}
