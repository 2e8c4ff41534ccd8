/*
 * Receives a dialog result: okSelected on OK, cancelSelected on Cancel or on dismissal without a
 * button press.
 */
package com.synezo.androidapp.fragments.dialogs;

public interface ConfirmationDialogListener {
    void okSelected();

    void cancelSelected();
}
