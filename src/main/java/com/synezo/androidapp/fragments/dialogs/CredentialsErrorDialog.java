/*
 * Warning dialog with a single OK button that shows the login-not-valid title and message.
 */
package com.synezo.androidapp.fragments.dialogs;

import com.synezo.androidapp.R;

public class CredentialsErrorDialog extends AbstractDialogFragment {
    @Override
    protected DialogType getDialogType() {
        return DialogType.WARNING;
    }

    @Override
    protected int getTitle() {
        return R.string.error_login_not_valid_title;
    }

    @Override
    protected int getMessage() {
        return R.string.error_login_not_valid_message;
    }

}
