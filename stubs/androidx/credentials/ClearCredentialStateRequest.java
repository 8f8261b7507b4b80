// Stand-in for AndroidX Credential Manager: a request to forget the credential state.
package androidx.credentials;

public class ClearCredentialStateRequest {
}
