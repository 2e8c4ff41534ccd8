/*
 * Confirmation dialog with OK and Cancel whose message text is formatted with a download size.
 */
package com.synezo.androidapp.fragments.dialogs;

import android.view.View;
import android.widget.TextView;

import com.synezo.androidapp.R;
import com.synezo.androidapp.utils.Utils;

public class ConfirmDownload3GDialog extends AbstractDialogFragment {

    /**
     * Read while the dialog is being created, so setDownloadSize must be called before it is
     * shown, or 0 is used.
     */
    long downloadSize = 0;

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    @Override
    protected DialogType getDialogType() {
        return DialogType.CONFIRMATION;
    }

    @Override
    protected int getTitle() {
        return R.string.download_3G_confirmation_title;
    }

    @Override
    protected int getMessage() {
        return R.string.download_3G_confirmation_message;
    }

    @Override
    protected void setMessage(View view) {
        TextView textView = (TextView) view.findViewById(R.id.dialog_message);
        // The message resource is a format string whose argument is the size text from
        // Utils.humanReadableByteCount.
        String message = getString(getMessage(), Utils.humanReadableByteCount(downloadSize));
        textView.setText(message);
    }
}
