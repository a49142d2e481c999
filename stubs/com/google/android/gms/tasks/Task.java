// Stand-in for Play services' Task (see com.google.android.gms.auth.api.signin.GoogleSignInAccount):
// an already finished task.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> done(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failed(Exception exception) {
        return new Task<>(null, exception);
    }

    /** getResult: throws the task's exception when it is of the given type. */
    public <X extends Throwable> T k(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception))
                throw exceptionType.cast(exception);
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
