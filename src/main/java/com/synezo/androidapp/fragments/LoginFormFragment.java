/*
 * Shows the sign-in form, prefilled from stored credentials on first creation, and forwards the
 * user's choices to the hosting activity through LoginFormFragmentListener. Sign-in can start from
 * the button or from the password field's keyboard action. Both go through performLogin, which
 * requires non-empty email and password and then hides the keyboard and hands both strings to the
 * activity; otherwise it shows an empty-field dialog. The no-password link and settings button go
 * to the activity without checks, and hiding the soft keyboard clears focus from both fields.
 */
package com.synezo.androidapp.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.synezo.androidapp.R;
import com.synezo.androidapp.fragments.dialogs.LoginEmptyFieldDialog;
import com.synezo.androidapp.utils.UserCredentialsHelper;
import com.synezo.androidapp.views.SoftKeyboardHandledLinearLayout;

public class LoginFormFragment extends Fragment implements View.OnClickListener {

	public interface LoginFormFragmentListener {

		public void onLoginRequested(String email, String password);

		public void onNoPasswordSelected();

		public void onSettingsSelected();
	}

	/**
	 * Set in onAttach; every click path uses it, so the host activity must implement the
	 * interface.
	 */
	LoginFormFragmentListener loginCallback;

	SoftKeyboardHandledLinearLayout rootView;
	EditText emailInput, passwordInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = (SoftKeyboardHandledLinearLayout) inflater.inflate(R.layout.fragment_login_form, container, false);

		View signInButton = rootView.findViewById(R.id.signIn);
		signInButton.setOnClickListener(this);

		View noPasswordLink = rootView.findViewById(R.id.nopassword_link);
		noPasswordLink.setOnClickListener(this);

		View settingsButton = rootView.findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(this);

		emailInput = (EditText) rootView.findViewById(R.id.email_input);
		passwordInput = (EditText) rootView.findViewById(R.id.password_input);
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the configured sign-in action id triggers login; other editor actions
				// return false so default handling continues.
				if (actionId == getResources().getInteger(R.integer.action_sign_in)) {
					performLogin();
					handled = true;
				}
				return handled;
			}
		});

		// Prefills only on first creation, so text restored after re-creation is not overwritten
		// by the stored values.
		if (savedInstanceState == null) {
			String email = UserCredentialsHelper.getStoredEmail(getActivity().getApplicationContext());
			String password = UserCredentialsHelper.getStoredPassword(getActivity().getApplicationContext());

			emailInput.setText(email);
			passwordInput.setText(password);
		}

		rootView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {

			@Override
			public void onSoftKeyboardShow() {
			}

			@Override
			public void onSoftKeyboardHide() {
				// Clears focus from both fields whenever the keyboard hides, so neither field
				// stays focused.
				if (emailInput != null) {
					emailInput.clearFocus();
				}
				if (passwordInput != null) {
					passwordInput.clearFocus();
				}
			}
		});

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		try {
			loginCallback = (LoginFormFragmentListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement LoginFormFragmentListener");
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.signIn) {
			performLogin();
		} else if (v.getId() == R.id.nopassword_link) {
			loginCallback.onNoPasswordSelected();
		} else if (v.getId() == R.id.settingsButton) {
			loginCallback.onSettingsSelected();
		}
	}

	private void performLogin() {
		String email = getEmail();
		String password = getPassword();

		if (isValidLogin(email, password)) {
			hideKeyboard();
			loginCallback.onLoginRequested(email, password);
		} else {
			showEmptyFieldDialog();
		}
	}

	private String getEmail() {
		// Looks the field up through getView() instead of using the emailInput field, so the
		// fragment's view must exist.
		EditText emailInput = (EditText) getView().findViewById(R.id.email_input);
		return emailInput.getText().toString();
	}

	private String getPassword() {
		EditText passwordInput = (EditText) getView().findViewById(R.id.password_input);
		return passwordInput.getText().toString();
	}

	private boolean isValidLogin(String email, String password) {
		boolean result = true;

		// Both must be non-empty; whitespace counts as filled, so an email of a single space
		// passes.
		if (email.length() <= 0) {
			result = false;
		}

		if (password.length() <= 0) {
			result = false;
		}

		return result;
	}

	private void hideKeyboard() {
		if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the email field's window token to hide the keyboard whichever field has focus.
			if (imm != null && emailInput != null) {
				imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
			}
		}
	}
	
	/**
	 * Method used to show the dialog when the user left an empty field. 
	 */
	private void showEmptyFieldDialog() {
		DialogFragment newFragment = new LoginEmptyFieldDialog();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(newFragment, "empty_field");
		// Committed allowing state loss so the dialog can still be added after the activity has
		// saved its state, at the cost of the dialog not being restored.
		transaction.commitAllowingStateLoss();
	}
}
