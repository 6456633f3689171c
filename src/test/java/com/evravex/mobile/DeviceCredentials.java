package com.evravex.mobile;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Plays the device's credential service, which never answers under Robolectric: a test sets the
 * credential it returns (type and data), or "no credential" with a null type.
 */
@Implements(value = CredentialManager.class, minSdk = 34, isInAndroidSdk = false)
public class DeviceCredentials {
    static boolean answers;
    static String type;
    static Bundle data;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (!answers) return;
        executor.execute(() -> {
            if (type == null) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "none"));
            } else {
                callback.onResult(new GetCredentialResponse(new Credential(type, data)));
            }
        });
    }
}
