/*
 * Runs login and token-check work on behalf of the hosting activity and reports one LoginResult
 * through the LoginTaskFragmentListener that the activity implements. startLoginTask chains a
 * LoginTask into a FetchAllPrototypesTask and reports LOGIN_OK only once both succeed.
 * startCheckTokenTask runs a CheckValidTokenTask and attaches its prototype on success. The
 * fragment retains its instance, so a result that arrives while no activity is attached is parked
 * in resultPending and delivered in the next onAttach. Both start methods need an attached
 * activity, since they take the application context from getActivity().
 */
package com.synezo.androidapp.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synezo.androidapp.R;
import com.synezo.androidapp.usernote.tasks.CheckValidTokenTask;
import com.synezo.androidapp.usernote.tasks.FetchAllPrototypesTask;
import com.synezo.androidapp.usernote.tasks.LoginTask;
import com.synezo.androidapp.usernote.tasks.listeners.AutoLoginTaskListener;
import com.synezo.androidapp.usernote.tasks.listeners.TaskListener;

public class LoginTaskFragment extends Fragment{

	public interface LoginTaskFragmentListener {
		void onLoginEnd(LoginResult result);
	}
	
	public enum LoginResultType {
		LOGIN_OK, FETCH_FAIL, TOKEN_OK, LOGIN_FAIL, TOKEN_FAIL, USERNOTE_UNREACHABLE
	};
	
	/**
	 * Outcome handed to the listener. The private constructor means only this fragment builds
	 * results, and extraParameter stays null except for TOKEN_OK, where it holds the prototype
	 * from the token check.
	 */
	public class LoginResult{
		
		Object extraParameter;
		LoginResultType type;
		
		private LoginResult(LoginResultType type) {
			this.type = type;
			extraParameter = null;
		}

		public Object getExtraParameter() {
			return extraParameter;
		}

		public void setExtraParameter(Object extraParameter) {
			this.extraParameter = extraParameter;
		}

		public LoginResultType getType() {
			return type;
		}
	}
	
	LoginTask loginTask;
	CheckValidTokenTask checkTokenTask;
	LoginTaskFragmentListener callback;
	
	/**
	 * Holds at most one undelivered result; while detached, a later result overwrites an earlier
	 * one.
	 */
	private LoginResult resultPending = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, its running tasks and resultPending across activity recreation, so
		// a result can outlive the activity that started the task.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login_task, container, false);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement LoginTaskFragmentListener, or this cast throws
		// ClassCastException.
		callback = (LoginTaskFragmentListener) activity;
		
		// Delivers a result that finished while no activity was attached, then clears it so it is
		// reported only once.
		if (resultPending != null){
			callback.onLoginEnd(resultPending);
			resultPending = null;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}

	public void startLoginTask(String email, String password){
		
		// Drops any undelivered result from an earlier attempt so it cannot be reported for this
		// one.
		resultPending = null;
		
		TaskListener loginTaskListener = new TaskListener() {

			@Override
			public void onUsernoteUnreachable() {
				LoginResult result = new LoginResult(LoginResultType.USERNOTE_UNREACHABLE);
				if (callback != null){
					callback.onLoginEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onUnsuccessfulExecute() {
				LoginResult result = new LoginResult(LoginResultType.LOGIN_FAIL);
				if (callback != null){
					callback.onLoginEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onSuccessfulExecute() {
				
				// Fetch prototypes
				AutoLoginTaskListener fetchTaskListener = new AutoLoginTaskListener(){

					@Override
					public void onUsernoteUnreachable() {
						fetchFailed();
					}

					@Override
					public void onUnsuccessfulExecute() {
						fetchFailed();
					}

					@Override
					public void onSuccessfulExecute() {
						LoginResult result = new LoginResult(LoginResultType.LOGIN_OK);
						if (callback != null){
							callback.onLoginEnd(result);
						} else {
							resultPending = result;
						}
					}
					
					private void fetchFailed(){
						LoginResult result = new LoginResult(LoginResultType.FETCH_FAIL);
						if (callback != null){
							callback.onLoginEnd(result);
						} else {
							resultPending = result;
						}
					}

					@Override
					public void onAutoLoginFail() {
						LoginResult result = new LoginResult(LoginResultType.LOGIN_FAIL);
						if (callback != null){
							callback.onLoginEnd(result);
						} else {
							resultPending = result;
						}
					}

					@Override
					public void onProgressUpdate(int percentage) {}
					
				};
				
				// When the fragment has been detached there is no context for the fetch, so the
				// login is reported as FETCH_FAIL.
				if (getActivity() == null){
					LoginResult result = new LoginResult(LoginResultType.FETCH_FAIL);
					if (callback != null){
						callback.onLoginEnd(result);
					} else {
						resultPending = result;
					}
				} else {
					FetchAllPrototypesTask fetchTask = new FetchAllPrototypesTask(getActivity().getApplicationContext(), fetchTaskListener);
					fetchTask.execute();
				}
			}

			@Override
			public void onProgressUpdate(int percentage) {}
		};
		
		// getActivity() must be non-null here, so this method is only valid while the fragment is
		// attached.
		loginTask = new LoginTask(getActivity().getApplicationContext(), loginTaskListener);
		loginTask.execute(email, password);
	}
	
	public void startCheckTokenTask(String token){
		
		resultPending = null;
		
		TaskListener checkTokenTaskListener = new TaskListener() {
			
			@Override
			public void onUsernoteUnreachable() {
				LoginResult result = new LoginResult(LoginResultType.USERNOTE_UNREACHABLE);
				if (callback != null){
					callback.onLoginEnd(result);
				} else {
					resultPending = result;
				}
			}
			
			@Override
			public void onUnsuccessfulExecute() {
				LoginResult result = new LoginResult(LoginResultType.TOKEN_FAIL);
				if (callback != null){
					callback.onLoginEnd(result);
				} else {
					resultPending = result;
				}
			}
			
			@Override
			public void onSuccessfulExecute() {
				LoginResult result = new LoginResult(LoginResultType.TOKEN_OK);
				// Reads the prototype from the checkTokenTask field, which holds the task created
				// by the latest startCheckTokenTask call.
				result.setExtraParameter(checkTokenTask.getPrototype());
				if (callback != null){
					callback.onLoginEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onProgressUpdate(int percentage) {}
		};
		
		checkTokenTask = new CheckValidTokenTask(getActivity().getApplicationContext(), checkTokenTaskListener);
		checkTokenTask.execute(token);
	}

}
