// Stand-in for AndroidX Credential Manager: a sign-in request that the user cancelled.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {

    public GetCredentialCancellationException(String message) {
        super(message);
    }
}
