/*
 * A one-method callback for a yes-or-no status, which ActionManager.run passes the ad outcome to.
 */
package com.syderix.qrscanner.common.callback;

public interface ActionCallback {
    void onAction(boolean status);
}
