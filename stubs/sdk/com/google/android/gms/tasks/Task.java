// Stand-in for Play services' Task: an already finished task, whose listeners run at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;
    private final Exception error;

    public interface OnCompleteListener<T> { void onComplete(Task<T> task); }
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(Exception e); }

    private Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> forResult(T result) { return new Task<>(result, null); }
    public static <T> Task<T> forException(Exception error) { return new Task<>(null, error); }
    public boolean isComplete() { return true; }
    public boolean isSuccessful() { return error == null; }
    public Exception getException() { return error; }

    public T getResult() {
        if (error != null) throw new RuntimeExecutionException(error);
        return result;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (type.isInstance(error)) throw type.cast(error);
        return getResult();
    }

    /**
     * Listeners run at once on the caller's thread; Play services' Task posts them to the main
     * thread.
     */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) { listener.onComplete(this); return this; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (error == null) listener.onSuccess(result);
        return this;
    }

    /**
     * The activity is ignored; Play services removes such listeners when the activity stops.
     */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) listener.onFailure(error);
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }
}
