/*
 * Stand-in for the device's credential service behind android.credentials.CredentialManager, which
 * Robolectric leaves unanswered. It keeps each request that the app makes and answers as a device
 * with no account to offer: no credential.
 */
package com.zenvivex.yourbox.host;

import android.content.Context;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialService {
    private static final List<GetCredentialRequest> requests = new CopyOnWriteArrayList<>();

    /** The requests that reached the service, oldest first. */
    public static List<GetCredentialRequest> requests() {
        return requests;
    }

    @Resetter
    public static void reset() {
        requests.clear();
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        requests.add(request);
        executor.execute(() -> callback.onError(
                new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential available")));
    }
}
