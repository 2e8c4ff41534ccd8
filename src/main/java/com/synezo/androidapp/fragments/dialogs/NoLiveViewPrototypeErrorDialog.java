/*
 * Warning dialog with a single OK button that shows the no-live-view title and message.
 */
package com.synezo.androidapp.fragments.dialogs;

import com.synezo.androidapp.R;

public class NoLiveViewPrototypeErrorDialog extends AbstractDialogFragment {
    @Override
    protected DialogType getDialogType() {
        return DialogType.WARNING;
    }

    @Override
    protected int getTitle() {
        return R.string.error_no_live_view_title;
    }

    @Override
    protected int getMessage() {
        return R.string.error_no_live_view_message;
    }

}
