/*
 * A title bar's listener, with one method for the back button and one for each of the two action
 * buttons.
 */
package app.qr.scanner.core.listener;

/**
 * Receives the clicks of TitleView's buttons.
 */
public interface TitleListener {
    void onBackClick();

    void onOperateClick();

    void onSubOperateClick();
}
