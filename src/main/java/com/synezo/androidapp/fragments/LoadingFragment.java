/*
 * Runs one of four background loading operations (a live-view update check, an update check for a
 * given prototype id, a prototype download by id, or a download by token) and reports how it ended
 * to the hosting activity as a LoadingResult. Each start method clears any stored result and
 * switches the layout between a determinate download bar and a check spinner. It then builds a
 * listener that maps each task outcome to a LoadingResultType, and executes the task. The fragment
 * is retained across activity re-creation, so a task may finish while no activity is attached; the
 * result is then kept in resultPending and delivered in onAttach. The cancel button stops any
 * unfinished task and reports CANCELED through the same path.
 */
package com.synezo.androidapp.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synezo.androidapp.R;
import com.synezo.androidapp.usernote.tasks.CheckLiveViewUpdatePendingTask;
import com.synezo.androidapp.usernote.tasks.CheckUpdatePendingTask;
import com.synezo.androidapp.usernote.tasks.DownloadPrototypeTask;
import com.synezo.androidapp.usernote.tasks.DownloadWithTokenTask;
import com.synezo.androidapp.usernote.tasks.listeners.AutoLoginTaskListener;
import com.synezo.androidapp.usernote.tasks.listeners.TaskListener;
import com.synezo.androidapp.usernote.tasks.listeners.UpdateTaskListener;

public class LoadingFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set from the attached activity in onAttach and cleared in onDetach; every result path checks
	 * it for null to choose between delivering the result at once and storing it.
	 */
	LoadingTaskFragmentListener callback;
	private ProgressBar progressBar;
	private View rootView;
	/**
	 * Mirrors the last mode passed to updateUI: true while the download bar is shown, false while
	 * the check spinner is shown.
	 */
	private boolean isDownloading;
	// Result kept while no activity is attached
	private LoadingResult resultPending = null;

	/**
	 * Each task field holds the last task of its kind started here so cancelPrototypeLoad can
	 * reach it; a field is nulled only when cancel finds that task not finished.
	 */
	DownloadPrototypeTask downloadTask;
	DownloadWithTokenTask downloadWithTokenTask;
	CheckUpdatePendingTask checkUpdatePendingTask;
	CheckLiveViewUpdatePendingTask checkLiveViewUpdatePendingTask;

	/**
	 * Interface implemented by the loading task fragment listener.
	 * 
	 */
	public interface LoadingTaskFragmentListener {

		/**
		 * Receives the outcome of a loading run, either when it happens or, if it happened while
		 * detached, at the next onAttach.
		 */
		void onLoadEnd(LoadingResult result);
	}

	/**
	 * Enum used to reflect the result of the loading run
	 * 
	 */
	public enum LoadingResultType {
		/**
		 * DOWNLOAD_OK and DOWNLOAD_FAIL come from the two download runs, the CHECK_ values from
		 * the two update checks, and CANCELED only from cancelPrototypeLoad; AUTO_LOGIN_FAIL is
		 * produced by every run except the token download, whose listener does not handle it.
		 */
		DOWNLOAD_OK, DOWNLOAD_FAIL, CHECK_PROTOTYPE_NO_EXISTS, CHECK_UPDATE_PENDING, CHECK_NO_UPDATE_PENDING, AUTO_LOGIN_FAIL, USERNOTE_UNREACHABLE, CANCELED
	}

	/**
	 * Encapsulates the result of the load task together with any extra information that might need to be returned
	 * 
	 */
	public class LoadingResult {

		/**
		 * Set only by the live-view check's success path, where it carries the checked prototype's
		 * id; every other result leaves it null.
		 */
		LoadingResultType type;
		Object extraParameter;

		/**
		 * Private, so results are created only by the enclosing fragment's code.
		 */
		private LoadingResult(LoadingResultType type) {
			this.type = type;
			extraParameter = null;
		}

		public Object getExtraParameter() {
			return extraParameter;
		}

		public void setExtraParameter(Object extraParameter) {
			this.extraParameter = extraParameter;
		}

		public LoadingResultType getType() {
			return type;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this instance, its task fields and any pending result alive when the activity is
		// re-created, which lets a running task report to the new activity through onAttach.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_loading, container, false);
		rootView.findViewById(R.id.cancel).setOnClickListener(this);

		progressBar = (ProgressBar) rootView.findViewById(R.id.downloadProgress);
		// The download bar is determinate with a maximum of 100; download listeners pass their
		// progress straight to setProgress, so a reported 50 shows the bar half full.
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement LoadingTaskFragmentListener, or this cast throws
		// ClassCastException.
		callback = (LoadingTaskFragmentListener) activity;

		// Delivers a result that arrived while detached, then clears it so it is delivered only
		// once.
		if (resultPending != null) {
			callback.onLoadEnd(resultPending);
			resultPending = null;
		}
	}

	@Override
	public void onDetach() {

		super.onDetach();

		// Cleared so results arriving before the next attach are stored in resultPending rather
		// than sent to the old activity.
		callback = null;
	}

	/**
	 * Switches between download mode (download label, determinate bar) and check mode (check
	 * label, spinner); it reads rootView, so onCreateView must have run first.
	 */
	public void updateUI(boolean downloading) {

		TextView label = (TextView) rootView.findViewById(R.id.loadingMessage);
		ProgressBar checkProgress = (ProgressBar) rootView.findViewById(R.id.checkUpdateProgress);

		label.setText(downloading ? R.string.downloading_prototype : R.string.checking_update_pending);
		progressBar.setVisibility(downloading ? ProgressBar.VISIBLE : ProgressBar.GONE);
		checkProgress.setVisibility(!downloading ? ProgressBar.VISIBLE : ProgressBar.GONE);

		isDownloading = downloading;
	}

	/**
	 * Method to know if the download task is running.
	 * 
	 * @return isDownloading is used to indicate if the fragment is showing the download process.
	 */
	public boolean isDownloading() {

		return isDownloading;
	}

	public void startLiveViewCheckingUpdateTask() {
		// Drops any result left from an earlier run so it is not delivered on the next attach.
		this.resultPending = null;
		updateUI(false);

		UpdateTaskListener checkUpdateListener = new UpdateTaskListener() {
			@Override
			public void onUsernoteUnreachable() {
				LoadingResult result = new LoadingResult(LoadingResultType.USERNOTE_UNREACHABLE);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onUnsuccessfulExecute() {
				LoadingResult result = new LoadingResult(LoadingResultType.CHECK_PROTOTYPE_NO_EXISTS);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onSuccessfulExecute() {

				// A success reported without a flag is treated as an update pending.
				onSuccessfulExecute(true);
			}

			@Override
			public void onSuccessfulExecute(boolean downloadPending) {
				LoadingResult result = new LoadingResult(downloadPending ?
						LoadingResultType.CHECK_UPDATE_PENDING :
						LoadingResultType.CHECK_NO_UPDATE_PENDING);
				// Reads the prototype from the running task, so the result carries the id of the
				// prototype this check looked at.
				result.setExtraParameter(checkLiveViewUpdatePendingTask.getPrototype().id);

				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onAutoLoginFail() {
				LoadingResult result = new LoadingResult(LoadingResultType.AUTO_LOGIN_FAIL);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			// Progress is ignored in check mode, where a spinner is shown instead of the bar.
			@Override
			public void onProgressUpdate(int progress) {
			}
		};

		// getActivity() must be non-null here, so this start method has to be called while
		// attached; the task only receives the application context.
		checkLiveViewUpdatePendingTask = new CheckLiveViewUpdatePendingTask(getActivity().getApplicationContext(), checkUpdateListener);
		checkLiveViewUpdatePendingTask.execute();
	}

	/**
	 * Method that starts the asynctask to check if the prototype was modified
	 * 
	 * @param prototypeId the id of the prototype to be checked
	 */
	public void startCheckingUpdateTask(long prototypeId) {

		resultPending = null;
		updateUI(false);

		UpdateTaskListener checkUpdateListener = new UpdateTaskListener() {

			@Override
			public void onUsernoteUnreachable() {

				LoadingResult result = new LoadingResult(LoadingResultType.USERNOTE_UNREACHABLE);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onUnsuccessfulExecute() {
				LoadingResult result = new LoadingResult(LoadingResultType.CHECK_PROTOTYPE_NO_EXISTS);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onSuccessfulExecute() {

				onSuccessfulExecute(true);
			}

			@Override
			public void onSuccessfulExecute(boolean updatePending) {
				
				// Unlike the live-view check, no extra parameter is set, since the caller passed
				// the prototype id in.
				LoadingResult result = new LoadingResult(
						updatePending ? LoadingResultType.CHECK_UPDATE_PENDING : LoadingResultType.CHECK_NO_UPDATE_PENDING);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onAutoLoginFail() {

				LoadingResult result = new LoadingResult(LoadingResultType.AUTO_LOGIN_FAIL);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onProgressUpdate(int percentage) {
			}
		};

		checkUpdatePendingTask = new CheckUpdatePendingTask(getActivity().getApplicationContext(), checkUpdateListener);
		checkUpdatePendingTask.execute(prototypeId);
	}

	public void startDownloadTask(long prototypeId) {
		this.resultPending = null;
		updateUI(true);

		AutoLoginTaskListener downloadTaskListener = new AutoLoginTaskListener() {

			@Override
			public void onUsernoteUnreachable() {
				LoadingResult result = new LoadingResult(LoadingResultType.USERNOTE_UNREACHABLE);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onUnsuccessfulExecute() {
				LoadingResult result = new LoadingResult(LoadingResultType.DOWNLOAD_FAIL);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onSuccessfulExecute() {
				LoadingResult result = new LoadingResult(LoadingResultType.DOWNLOAD_OK);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onAutoLoginFail() {
				LoadingResult result = new LoadingResult(LoadingResultType.AUTO_LOGIN_FAIL);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onProgressUpdate(int progress) {
				// Progress goes to the bar whose maximum is 100; this is the only listener kind
				// besides the token download that updates it.
				progressBar.setProgress(progress);
			}
		};

		downloadTask = new DownloadPrototypeTask(getActivity().getApplicationContext(), downloadTaskListener);
		downloadTask.execute(prototypeId);
	}

	public void startDownloadWithTokenTask(String token) {
		this.resultPending = null;
		updateUI(true);

		// A plain TaskListener: this run maps unreachable, failure and success only, with no
		// auto-login failure outcome.
		TaskListener downloadTaskListener = new TaskListener() {

			@Override
			public void onUsernoteUnreachable() {
				LoadingResult result = new LoadingResult(LoadingResultType.USERNOTE_UNREACHABLE);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onUnsuccessfulExecute() {
				LoadingResult result = new LoadingResult(LoadingResultType.DOWNLOAD_FAIL);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onSuccessfulExecute() {
				LoadingResult result = new LoadingResult(LoadingResultType.DOWNLOAD_OK);
				if (callback != null) {
					callback.onLoadEnd(result);
				} else {
					resultPending = result;
				}
			}

			@Override
			public void onProgressUpdate(int progress) {
				progressBar.setProgress(progress);
			}
		};

		downloadWithTokenTask = new DownloadWithTokenTask(getActivity().getApplicationContext(), downloadTaskListener);
		downloadWithTokenTask.execute(token);
	}

	/**
	 * Method to use when the cancel button from the downloading/checking updates screen is pressed.
	 * 
	 */
	public void cancelPrototypeLoad() {

		// Any task whose status is not FINISHED (pending or running) is cancelled with
		// interruption allowed and its field dropped; the same check repeats for each of the four
		// task kinds.
		if (checkUpdatePendingTask != null && checkUpdatePendingTask.getStatus() != AsyncTask.Status.FINISHED) {
			checkUpdatePendingTask.cancel(true);
			checkUpdatePendingTask = null;
		}

		if (checkLiveViewUpdatePendingTask != null && checkLiveViewUpdatePendingTask.getStatus() != AsyncTask.Status.FINISHED) {
			checkLiveViewUpdatePendingTask.cancel(true);
			checkLiveViewUpdatePendingTask = null;
		}

		if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
			downloadTask.cancel(true);
			downloadTask = null;
		}

		if (downloadWithTokenTask != null && downloadWithTokenTask.getStatus() != AsyncTask.Status.FINISHED) {
			downloadWithTokenTask.cancel(true);
			downloadWithTokenTask = null;
		}

		// CANCELED is reported whether or not a task was actually running, through the same
		// deliver-or-store path as the task results.
		LoadingResult result = new LoadingResult(LoadingResultType.CANCELED);
		if (callback != null) {
			callback.onLoadEnd(result);
		} else {
			resultPending = result;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the cancel button is wired to this listener.
		if (v.getId() == R.id.cancel) {
			cancelPrototypeLoad();
		}
	}
}
