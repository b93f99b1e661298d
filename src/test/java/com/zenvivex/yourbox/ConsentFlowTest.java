/*
 * Drives the first-run consent flow. With no consent stored, MainActivity finishes itself and
 * starts PrivacyActivity, whose dialog offers agree, decline and two policy links.
 * openConsentScreen walks that path and returns the shown dialog. Each test clicks one of the
 * dialog's views, then checks the stored consent flag and the next activity the application was
 * asked to start.
 */
package com.zenvivex.yourbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.zenvivex.yourbox.utils.PrivacyUtils;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {
    private ShadowApplication app;

    @Before
    public void setUp() {
        // The static field is cleared so each test starts from the same shared state.
        SpUtils.preferences = null;
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    private AlertDialog openConsentScreen() {
        // setup() runs create, start and resume, and by then MainActivity has already chosen to
        // finish.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = app.getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        // The intent MainActivity sent is passed to PrivacyActivity so it starts as it would on a
        // device.
        Robolectric.buildActivity(PrivacyActivity.class, next).setup();
        // getLatestDialog returns the last dialog shown anywhere, which here is PrivacyActivity's
        // consent dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void agreeingRecordsConsentAndOpensMainActivity() {
        AlertDialog dialog = openConsentScreen();
        dialog.findViewById(R.id.btn_right).performClick();

        assertTrue(PrivacyUtils.isPrivacyAgreed());
        Intent next = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With consent stored, a MainActivity started from that intent stays open instead of
        // redirecting again.
        assertFalse(Robolectric.buildActivity(MainActivity.class, next).setup().get().isFinishing());
    }

    @Test
    public void decliningClosesWithoutConsent() {
        AlertDialog dialog = openConsentScreen();
        dialog.findViewById(R.id.btn_left).performClick();

        assertFalse(PrivacyUtils.isPrivacyAgreed());
        assertFalse(dialog.isShowing());
        // Null means declining started no activity at all.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void policyLinksOpenInWebActivity() {
        AlertDialog dialog = openConsentScreen();
        dialog.findViewById(R.id.tv_privacy).performClick();
        // Each click's intent is read right away, because getNextStartedActivity removes the
        // intent it returns.
        Intent privacy = app.getNextStartedActivity();
        dialog.findViewById(R.id.tv_rule).performClick();
        Intent rule = app.getNextStartedActivity();

        assertEquals(WebActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("file:///android_asset/privacy_policy.html", privacy.getStringExtra("url"));
        assertEquals("file:///android_asset/user_agreement.html", rule.getStringExtra("url"));
        // Opening a link leaves the dialog showing, so the user comes back to it to decide.
        assertTrue(dialog.isShowing());
    }
}
