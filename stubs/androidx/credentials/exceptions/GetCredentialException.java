// Stand-in for AndroidX Credential Manager: a sign-in request that failed.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {

    public GetCredentialException(String message) {
        super(message);
    }
}
