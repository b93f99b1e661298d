/*
 * Drives the encrypt module through the bridge under Robolectric and checks the anti-inject guard.
 * A helper gives each promise-taking call a fresh JsPromise and blocks on its result, so each
 * cipher call can be asserted as a plain string. The second test compares the guard's answer
 * outside the Xposed bridge's main entry with its answer inside it.
 */
package com.evsavel.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evsavel.encrypt.p.a.c.DorritroPrivateEncryptModule;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.host.ShadowNativeCrypto;
import com.zenvivex.yourbox.utils.SpUtils;

import de.robv.android.xposed.XposedBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class SecurityChecksTest {

    /**
     * Blocks until the call settles the promise. The cast expects a String value, so a non-string
     * result fails the test here.
     */
    private static String resolved(java.util.function.Consumer<JsPromise> call) throws Exception {
        JsPromise promise = new JsPromise();
        call.accept(promise);
        return (String) promise.await().value();
    }

    @Test
    public void theCipherMethodsResolveWhatTheRefusingNativeGivesAndUpdateEnvSetsTheFlag() throws Exception {
        // Resets the static preferences handle before the module is taken from the bridge.
        SpUtils.preferences = null;
        Application app = RuntimeEnvironment.getApplication();
        DorritroPrivateEncryptModule module = new BridgeStandIn(app).module("DorritroPrivateEncryptModule");
        // The flag starts at zero, so the updateEnv checks below measure a change the module made.
        assertEquals(0, ShadowNativeCrypto.debugFlag);

        // The shadowed native side gives an empty string for every call, including an input that
        // is not hex.
        assertEquals("", resolved(p -> module.decrypt("0aff", p)));
        assertEquals("", resolved(p -> module.decrypt("not hex", p)));
        assertEquals("", resolved(p -> module.encrypt("Cv8=", p)));
        assertEquals("", resolved(p -> module.decryptKey("0aff", "https://api", "app", "c=1", p)));
        assertEquals("", resolved(p -> module.encryptKey("Cv8=", "https://api", "app", "c=1", p)));

        // Env "2" sets the native debug flag to 1, and env "1" clears it back to 0.
        module.updateEnv("2");
        assertEquals(1, ShadowNativeCrypto.debugFlag);
        module.updateEnv("1");
        assertEquals(0, ShadowNativeCrypto.debugFlag);
    }

    @Test
    public void isInjectFindsAnXposedFrame() {
        // Called directly, the guard finds no Xposed frame and reports false. Run through
        // XposedBridge.main, that frame is on the stack, so it reports true.
        assertFalse(AntiDebugGuard.isInject());
        assertTrue(XposedBridge.main(AntiDebugGuard::isInject));
    }
}
