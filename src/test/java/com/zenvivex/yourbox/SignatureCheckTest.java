/*
 * Checks that the signature check refuses the Robolectric build, both directly and through
 * MainActivity.initSecurity, and fixes the hex format used for digests.
 */
package com.zenvivex.yourbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.zenvivex.yourbox.security.AppSignatureVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureCheckTest {
    @Test
    public void anUnsignedBuildIsRefused() {
        assertFalse(AppSignatureVerifier.hasValidSignature(RuntimeEnvironment.getApplication()));
        SecurityException refused = assertThrows(SecurityException.class, MainActivity::initSecurity);
        assertEquals("Application signature verification failed", refused.getMessage());
    }

    @Test
    public void digestsAreComparedAsUppercaseHex() {
        // Each byte becomes two uppercase digits with the leading zero kept, and negative bytes
        // are read unsigned: 0→00, 15→0F, -1→FF, 127→7F, -128→80.
        assertEquals("000FFF7F80", AppSignatureVerifier.toHexString(new byte[]{0, 15, -1, 127, -128}));
    }
}
