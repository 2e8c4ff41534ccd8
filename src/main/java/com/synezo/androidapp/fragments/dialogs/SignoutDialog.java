/*
 * Confirmation dialog with OK and Cancel that shows the sign-out title and message.
 */
package com.synezo.androidapp.fragments.dialogs;

import com.synezo.androidapp.R;

public class SignoutDialog extends AbstractDialogFragment {

    @Override
    protected DialogType getDialogType() {
        return DialogType.CONFIRMATION;
    }

    @Override
    protected int getTitle() {
        return R.string.signout_confirmation_title;
    }

    @Override
    protected int getMessage() {
        return R.string.signout_confirmation_message;
    }

}
