// Stand-in for AndroidX Credential Manager on a device signed in to a Google account: a Google sign-in request
// gets an ID token made for the server client id that it asks for. Clearing forgets the credential handed out.
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public class CredentialManager {

    private Credential handedOut;

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                   CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String claims = "{\"aud\":\"" + request.option.getServerClientId() + "\",\"iss\":\"https://accounts.google.com\"}";
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        Bundle data = new Bundle();
        data.putString(GoogleIdTokenCredential.ID_TOKEN_KEY, Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "." + Base64.encodeToString(claims.getBytes(), flags) + ".");
        handedOut = new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
        GetCredentialResponse response = new GetCredentialResponse(handedOut);
        executor.execute(() -> callback.onResult(response));
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor,
                                          CredentialManagerCallback<Void, ClearCredentialException> callback) {
        handedOut = null;
        executor.execute(() -> callback.onResult(null));
    }
}
