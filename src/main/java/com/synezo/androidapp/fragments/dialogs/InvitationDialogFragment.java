/*
 * Dialog with its own layout containing a token input, which shows the no-password title and
 * message with OK and Cancel buttons. The caller reads the typed token through getToken, typically
 * from the listener's okSelected.
 */
package com.synezo.androidapp.fragments.dialogs;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.synezo.androidapp.R;

public class InvitationDialogFragment extends AbstractDialogFragment {
    @Override
    protected DialogType getDialogType() {
        return DialogType.CUSTOM;
    }

    @Override
    protected int getTitle() {
        return R.string.no_password_title;
    }

    @Override
    protected int getMessage() {
        return R.string.no_password_message;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_invitation;
    }

    @Override
    protected void setTitle(View view) {
        TextView textView = (TextView) view.findViewById(R.id.dialog_invitation_title);
        textView.setText(getTitle());
    }

    @Override
    protected void setMessage(View view) {
        TextView textView = (TextView) view.findViewById(R.id.dialog_invitation_message);
        textView.setText(getMessage());
    }

    @Override
    protected void addCustomButtons(AlertDialog.Builder builder) {
        // Declared CUSTOM, but it reuses the confirmation buttons, so the listener gets the same
        // OK and Cancel callbacks.
        addConfirmationButtons(builder);
    }

    /**
     * getRootView is null until the dialog has been created, so call this from a listener callback
     * or later.
     */
    public String getToken() {
        EditText editText = (EditText) getRootView().findViewById(R.id.token_input);
        return editText.getText().toString();
    }

}
