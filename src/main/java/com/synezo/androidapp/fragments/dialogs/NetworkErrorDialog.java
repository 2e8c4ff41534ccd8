/*
 * Warning dialog with a single OK button that shows the network error title and message.
 */
package com.synezo.androidapp.fragments.dialogs;

import com.synezo.androidapp.R;

public class NetworkErrorDialog extends AbstractDialogFragment {
    @Override
    protected DialogType getDialogType() {
        return DialogType.WARNING;
    }

    @Override
    protected int getTitle() {
        return R.string.error_network_title;
    }

    @Override
    protected int getMessage() {
        return R.string.error_network_message;
    }

}
