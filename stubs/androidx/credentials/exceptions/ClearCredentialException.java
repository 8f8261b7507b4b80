// Stand-in for AndroidX Credential Manager: clearing the credential state failed.
package androidx.credentials.exceptions;

public class ClearCredentialException extends Exception {
}
