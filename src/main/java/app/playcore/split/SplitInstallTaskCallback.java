/*
 * Receives the outcome of a module fetch: success, an error code, or cancellation.
 */
package app.playcore.split;

public interface SplitInstallTaskCallback {
    void onSuccess();
    void onError(int errorCode);
    void onCancel();
}
