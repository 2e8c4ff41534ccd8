/*
 * Warning dialog with a single OK button that shows the WiFi-restricted download title and
 * message.
 */
package com.synezo.androidapp.fragments.dialogs;

import com.synezo.androidapp.R;

public class DownloadWiFiRestrictedDialog extends AbstractDialogFragment {
    @Override
    protected DialogType getDialogType() {
        return DialogType.WARNING;
    }

    @Override
    protected int getTitle() {
        return R.string.download_WiFi_restricted_title;
    }

    @Override
    protected int getMessage() {
        return R.string.download_WiFi_restricted_message;
    }

}
