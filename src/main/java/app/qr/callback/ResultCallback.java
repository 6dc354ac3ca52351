/*
 * A one-method callback for a yes-or-no outcome, which AdManager's interstitial reports to
 * ActionManager.
 */
package app.qr.callback;

public interface ResultCallback {
    void onResult(boolean result);
}
