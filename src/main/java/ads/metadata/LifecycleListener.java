/*
 * Callbacks receiving an operation on create, start, stop, and error.
 */
package ads.metadata;

public interface LifecycleListener {
    void onCreate(Operation operation);

    void onError(Operation operation, Throwable error);

    void onStart(Operation operation);

    void onStop(Operation operation);
}
