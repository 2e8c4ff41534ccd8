/*
 * Warning dialog with a single OK button that shows the no-prototype title and message.
 */
package com.synezo.androidapp.fragments.dialogs;

import com.synezo.androidapp.R;

public class NoPrototypeErrorDialog extends AbstractDialogFragment {

    @Override
    protected DialogType getDialogType() {
        return DialogType.WARNING;
    }

    @Override
    protected int getTitle() {
        return R.string.error_no_prototype_title;
    }

    @Override
    protected int getMessage() {
        return R.string.error_no_prototype_message;
    }

}
