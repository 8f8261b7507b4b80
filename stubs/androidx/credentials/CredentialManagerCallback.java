// Stand-in for AndroidX Credential Manager: hears a request's outcome.
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {

    void onResult(R result);

    void onError(E e);
}
