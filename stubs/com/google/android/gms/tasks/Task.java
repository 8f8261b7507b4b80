// Stand-in for Google Play services' Task, shared by the Firebase, Play Games and review stand-ins: a task that
// has finished, with its result or its failure; listeners run at once. The short names are those that the
// Cocos2d-x version calls.
package com.google.android.gms.tasks;

import java.util.function.Consumer;

public class Task<T> {

    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        if (exception != null)
            throw new IllegalStateException(exception);
        return result;
    }

    public Task<T> addOnCompleteListener(Consumer<Task<T>> listener) {
        listener.accept(this);
        return this;
    }

    public boolean g() {
        return isSuccessful();
    }

    public T e() {
        return getResult();
    }

    public Task<T> a(Consumer<Task<T>> listener) {
        return addOnCompleteListener(listener);
    }

    // Runs the listener only on success.
    public Task<T> e(Consumer<T> listener) {
        if (isSuccessful())
            listener.accept(result);
        return this;
    }
}
