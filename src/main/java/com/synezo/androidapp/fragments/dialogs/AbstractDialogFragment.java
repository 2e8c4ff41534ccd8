/*
 * Builds alert dialogs that differ only in layout, title, message and button set, which each
 * subclass supplies through overridable methods. onCreateDialog inflates the layout, fills the
 * title and then the message, adds the buttons that getDialogType selects, and restyles the
 * buttons once the dialog is shown. Button presses and plain dismissals are reported to one
 * optional ConfirmationDialogListener. The buttonClick flag keeps a button press from also
 * producing a cancel when the dialog then dismisses.
 */
package com.synezo.androidapp.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synezo.androidapp.R;

public abstract class AbstractDialogFragment extends DialogFragment {
    /**
     * Optional receiver of results; every callback checks it for null, so results are dropped
     * while it is unset.
     */
    ConfirmationDialogListener mDialogResult;

    private View rootView;
    /**
     * Set by each button handler and read in onDismiss; false at dismissal means the dialog closed
     * without a button press.
     */
    private boolean buttonClick = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Stored so subclasses can read input views later; getRootView returns null until
        // onCreateDialog has run.
        rootView = inflater.inflate(getLayoutResource(), null);

        builder.setView(rootView);
        // Subclasses can override setTitle and setMessage to target other view ids or to format
        // the text.
        setTitle(rootView);
        setMessage(rootView);
        addButtons(builder);

        AlertDialog dialog = builder.create();
        // The buttons can be fetched from the dialog only after it is shown, so their colours and
        // backgrounds are set in this listener rather than on the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @SuppressLint("NewApi")
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                Drawable negativeButtonDrawable = getResources().getDrawable(R.color.white);
                Drawable positiveButtonDrawable = getResources().getDrawable(R.color.white);

                negativeButton.setTextColor(getResources().getColor(R.color.turquoise));
                positiveButton.setTextColor(getResources().getColor(R.color.turquoise));

                // setBackground exists from API 16, so older versions use setBackgroundDrawable;
                // the NewApi suppression above covers this guarded call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    negativeButton.setBackground(negativeButtonDrawable);
                    positiveButton.setBackground(positiveButtonDrawable);
                } else {
                    negativeButton.setBackgroundDrawable(negativeButtonDrawable);
                    positiveButton.setBackgroundDrawable(positiveButtonDrawable);
                }
                negativeButton.invalidate();
                positiveButton.invalidate();
            }
        });
        return dialog;
    }

    protected View getRootView() {
        return rootView;
    }

    protected int getLayoutResource() {
        return R.layout.dialog;
    }

    protected void setTitle(View view) {
        TextView textView = (TextView) view.findViewById(R.id.dialog_title);
        textView.setText(getTitle());
    }

    protected void setMessage(View view) {
        TextView textView = (TextView) view.findViewById(R.id.dialog_message);
        textView.setText(getMessage());
    }

    private void addButtons(AlertDialog.Builder builder) {
        // Cleared on every dialog creation so a click from an earlier dialog of this fragment
        // cannot hide a later cancel.
        buttonClick = false;
        // With no default branch, CUSTOM relies on addCustomButtons, which adds nothing unless a
        // subclass overrides it.
        switch (getDialogType()) {
            case WARNING:
                addWarningButton(builder);
                break;
            case CONFIRMATION:
                addConfirmationButtons(builder);
                break;
            case CUSTOM:
                addCustomButtons(builder);
                break;
        }
    }

    protected void addWarningButton(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Set before the callback so the dismissal that follows the click does not report
                // a cancel as well.
                buttonClick = true;

                if (mDialogResult != null) {
                    mDialogResult.okSelected();
                }
            }
        });
    }

    protected void addConfirmationButtons(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                buttonClick = true;

                if (mDialogResult != null) {
                    mDialogResult.okSelected();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel also sets the flag, so a Cancel press calls cancelSelected once here and
                // not a second time from onDismiss.
                buttonClick = true;

                if (mDialogResult != null) {
                    mDialogResult.cancelSelected();
                }
            }
        });
    }

    /**
     * Hook for CUSTOM dialogs; an override may reuse addConfirmationButtons to get the standard OK
     * and Cancel handlers.
     */
    protected void addCustomButtons(AlertDialog.Builder builder) {

    }

    /**
     * Read once per dialog creation by addButtons to pick the button set.
     */
    protected abstract DialogType getDialogType();

    /**
     * String resource id that setTitle puts into the title view.
     */
    protected abstract int getTitle();

    protected abstract int getMessage();

    /**
     * Replaces any earlier listener; passing null stops results from being delivered.
     */
    public void setConfirmationListener(ConfirmationDialogListener confirmationListener) {
        mDialogResult = confirmationListener;
    }

    public enum DialogType {
        WARNING, CONFIRMATION, CUSTOM
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Dismissal without a button press, such as back or a tap outside, is reported as a
        // cancel.
        boolean cancelDialog = !buttonClick;
        if (cancelDialog && mDialogResult != null) {
            mDialogResult.cancelSelected();
        }
    }
}
