// Stand-in for AndroidX Credential Manager: a sign-in request, with the Google option that the app adds.
package androidx.credentials;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;

public class GetCredentialRequest {

    final GetSignInWithGoogleOption option;

    private GetCredentialRequest(GetSignInWithGoogleOption option) {
        this.option = option;
    }

    public static class Builder {

        private GetSignInWithGoogleOption option;

        public Builder addCredentialOption(GetSignInWithGoogleOption option) {
            this.option = option;
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest(option);
        }
    }
}
