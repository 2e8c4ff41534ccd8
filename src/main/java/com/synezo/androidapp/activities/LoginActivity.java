package com.synezo.androidapp.activities;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.activity.f_2;
import androidx.activity.result.e_2;
import androidx.fragment.app.l0_2;
import androidx.fragment.app.u_2;
import androidx.lifecycle.m_2;

import background.TaskRunner;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.internal.measurement.l4_2;
import com.synezo.androidapp.R;

import config.SignInConfig;

import dialogs.MessageDialog;
import dialogs.MessageType;

import events.TaskEvent;

import f3.z5_2;

import i2.g_2;
import i2.j_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import login.LoginCallbacks;
import login.LoginFormFragment;
import login.LoginTaskFragment;

import model.Prototype;

import network.Connectivity;

import permissions.AppPermissions;

import prefs.SecurePreferences;

import session.SessionManager;

import tasks.TaskListener;
import tasks.TaskResult;
import tasks.TaskType;

import ui.BaseActivity;
import ui.LoginScreen;

import util.AppUtils;

import y.h_2;

public class LoginActivity extends BaseActivity implements LoginCallbacks, TaskListener {

    public final static int defaultRequestCode = 0;

    /**
     * Set just before leaving for another activity; onResume clears it and shows the form, so
     * coming back lands on the login form rather than the task screen.
     */
    public boolean returnedFromLoading;

    /**
     * Copied from loginDelayPending in onPause; because onPause removes the delayed post, onResume
     * runs loginRunnable directly when this is true.
     */
    public boolean resumeLoginPending;
    /**
     * Restored from saved state; when true, openHome adds extra_login_new_credentials and starts
     * home for a result instead of finishing this activity.
     */
    public boolean newCredentials;

    /**
     * Set to true each time loginRunnable is posted with its 2000 ms delay, so a pause before it
     * fires can hand it over to onResume.
     */
    public boolean loginDelayPending;
    public final f_2 loginRunnable = new f_2(22, this);

    /**
     * Screen last passed to showFragment; its toString is used both as the fragment tag and as the
     * saved-state value that onCreate compares with "LOGIN_TASK_RUNNING".
     */
    public LoginScreen visibleFragment = LoginScreen.LOGIN_FORM;
    /**
     * Holds one fragment per LoginScreen, filled in onCreate; getTaskFragment casts the
     * LOGIN_TASK_RUNNING entry.
     */
    public final HashMap<LoginScreen, u_2> fragments = new HashMap<>();

    /**
     * Passed to openLoadingWithToken and to the large-download dialog listener after a
     * VERIFY_TOKEN result.
     */
    public final String emptyToken = "";
    /**
     * Task event held while onTaskCompleted cannot handle it; onResume replays it once and then
     * clears it.
     */
    public TaskEvent pendingEvent = null;

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity; it
     * carries the delayed loginRunnable.
     */
    public final Handler handler = new Handler();

    /**
     * Read in onActivityResult for request code 4, where its c method turns the result intent into
     * the object whose p field is used as the ID token.
     */
    public a3.f_2 signInManager;

    public g_2 googleSignInClient;

    public j2.a_2 googleApiClient;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored key_preference_logged_google entry is migrated: the entry is removed first,
        // then key_preference_logged_method is written with the encoded value "GOOGLE", each
        // through its own editor.
        SecurePreferences preferenceManager = SessionManager.getPreferences(getApplicationContext());
        if (preferenceManager.preferences.contains("key_preference_logged_google")) {
            android.content.SharedPreferences.Editor editor = preferenceManager.preferences.edit();
            editor.remove("key_preference_logged_google");
            editor.apply();

            SharedPreferences.Editor commit = preferenceManager.preferences.edit();
            commit.putString("key_preference_logged_method", preferenceManager.encode("GOOGLE"));
            commit.apply();
        }

        // Initializing Google sign-in
        this.signInManager = new a3.f_2(this, new j_2());
        {
            // Builds ID-token options for the googleServerID string resource and combines them
            // with the remaining fields of the request builder to create the client.
            i2.a_2 requestBuilder = g_2.c();
            String idTokenServerId = this.getString(R.string.googleServerID);
            l4.b_2.f(idTokenServerId);
            i2.b_2 idTokenOptions = new i2.b_2(true, idTokenServerId, null, false, null, null, false);
            this.googleSignInClient =
                    new g_2(
                            requestBuilder.a,
                            idTokenOptions,
                            requestBuilder.d,
                            requestBuilder.e,
                            requestBuilder.f,
                            requestBuilder.b,
                            requestBuilder.c);
        }
        GoogleSignInOptions googleSignInOptions;
        {
            // Starts from the default GoogleSignInOptions and copies its scopes, flags, account,
            // hosted domain, extensions and session id, so the rebuilt options differ only in
            // server client ID and scopes.
            GoogleSignInOptions defaultSignInOptions = GoogleSignInOptions.t;
            new HashSet();
            new HashMap();
            googleSignInOptions = defaultSignInOptions;
            l4.b_2.j(googleSignInOptions);
            {
                HashSet<Scope> scopes = new HashSet<>(defaultSignInOptions.k);
                boolean isIdTokenRequested = defaultSignInOptions.n;
                boolean isAuthCodeRequested = defaultSignInOptions.o;
                String serverClientId = defaultSignInOptions.p;
                Account account = defaultSignInOptions.l;
                String hostedDomain = defaultSignInOptions.q;
                HashMap extensionsMap =
                        GoogleSignInOptions.e(defaultSignInOptions.r);
                String logSessionId = defaultSignInOptions.s;

                String requestedServerClientId = this.getString(R.string.googleServerID);
                l4.b_2.f(requestedServerClientId);
                // Passes only when the defaults have no server client ID or the same one as the
                // resource; a different one fails with the given message.
                l4.b_2.b(
                        "two different server client ids provided",
                        serverClientId == null || serverClientId.equals(requestedServerClientId));
                // The scope set is adjusted with fixed constants: one is added, a second is
                // removed when a third is present, and another is added when there is no account
                // or the set is not empty.
                scopes.add(GoogleSignInOptions.u);
                if (scopes.contains(GoogleSignInOptions.x)) {
                    Scope requiredScope = GoogleSignInOptions.w;
                    if (scopes.contains(requiredScope)) {
                        scopes.remove(requiredScope);
                    }
                }
                if (account == null || !scopes.isEmpty()) {
                    scopes.add(GoogleSignInOptions.v);
                }

                // Options rebuilt from the copied fields, the adjusted scopes and the server
                // client ID from resources; these are the options handed to googleApiClient.
                GoogleSignInOptions googleSignInOptions2 =
                        new GoogleSignInOptions(
                                3,
                                new ArrayList<>(scopes),
                                account,
                                true,
                                isIdTokenRequested,
                                isAuthCodeRequested,
                                requestedServerClientId,
                                hostedDomain,
                                extensionsMap,
                                logSessionId);
                e_2 hashMap = h2.b_2.a;

                l5.d_2 clientOptionsBuilder = new l5.d_2(23);
                l4_2 builder = new l4_2(18);
                {

                    builder.c_3 = clientOptionsBuilder;

                    // The client builder is bound to the main looper; a null looper fails with the
                    // given message.
                    Looper mainLooper = this.getMainLooper();
                    l4.b_2.i(mainLooper, "Looper must not be null.");
                    builder.d_3 = mainLooper;
                }
                m2.d_2 client = builder.i();
                this.googleApiClient = new j2.a_2(this, this, hashMap, googleSignInOptions2, client);
            }
        }

        // When Android version is Marshmallow or up check if the WRITE_EXTERNAL_STORAGE is granted
        // and if not requested
        if (Build.VERSION.SDK_INT
                        >= 23 // When Android version is Marshmallow (API 23) or up
                && h_2.a(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // Requests the storage permissions with request code 1, only on API 23 and above and
            // only when the check does not return 0.
            x.e_2.d(this, AppPermissions.storagePermissions, 1);
        }
        if (AppUtils.shouldLockPortrait(getApplicationContext())) {
            // 1 is the portrait screen orientation constant.
            this.setRequestedOrientation(1);
        }
        {
            // The "tokenID" key gets the empty string here; openLoadingWithToken later writes the
            // real token under the same key.
            s4.c_2.a().d("tokenID", "");
        }
        this.setContentView(R.layout.login_main);
        fragments.put(LoginScreen.LOGIN_FORM, new LoginFormFragment());
        {
            String fragmentTag = "LOGIN_TASK_RUNNING";
            // Reuses a task fragment that the fragment manager still holds under this tag, so a
            // re-created activity does not add a second task fragment.
            u_2 fragment = this.s.z().B(fragmentTag);
            fragments.put(
                    LoginScreen.LOGIN_TASK_RUNNING,
                    fragment == null ? new LoginTaskFragment() : fragment);
        }

        Uri data = this.getIntent().getData();

        // Only a URI whose scheme is justinmindapp and whose host is signinsaml, compared in lower
        // case, takes the SAML branch; no data or any other link takes the normal start path.
        if (data == null
                || !data.getScheme().toLowerCase().equals("justinmindapp")
                || !data.getHost().toLowerCase().equals("signinsaml")) {
            // Restored state only restores visibleFragment and newCredentials; no fragment is
            // shown and loginRunnable is not posted on this path.
            if (savedInstanceState != null) {
                this.visibleFragment =
                        savedInstanceState
                                .getString("state_visible_fragment")
                                .equals("LOGIN_TASK_RUNNING")
                                ? LoginScreen.LOGIN_TASK_RUNNING
                                : LoginScreen.LOGIN_FORM;
                this.newCredentials = savedInstanceState.getBoolean("state_new_credentials");

            } else if (SessionManager.hasSession(this.getApplicationContext())) {
                // With a stored session, the task screen is shown and loginRunnable runs after
                // 2000 ms unless onPause removes it first.
                showFragment(LoginScreen.LOGIN_TASK_RUNNING, true);

                loginDelayPending = true;
                handler.postDelayed(loginRunnable, 2000L);
            } else {
                showLoginForm();
            }

        } else {
            // All three query parameters must be present and non-empty; for example, a link with
            // username and accountId but an empty token falls back to the form.
            String username = data.getQueryParameter("username");
            String accounTid = data.getQueryParameter("accountId");
            String token = data.getQueryParameter("token");
            if (username != null
                    && !username.isEmpty()
                    && accounTid != null
                    && !accounTid.isEmpty()
                    && token != null
                    && !token.isEmpty()) {
                // The SAML values are saved as the session before the same delayed start as the
                // stored-session path.
                SessionManager.saveSamlSession(this.getApplicationContext(), username, accounTid, token);
                showFragment(LoginScreen.LOGIN_TASK_RUNNING, true);
                loginDelayPending = true;
                handler.postDelayed(loginRunnable, 2000L);
            } else {
                showLoginForm();
            }
        }

    } // onCreate

    @Override
    public final void onPause() {
        super.onPause();
        // Must be copied before removeCallbacks, because once the post is removed the flag is the
        // only record that the runnable still has to run.
        this.resumeLoginPending = this.loginDelayPending;
        handler.removeCallbacks(loginRunnable);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // onTaskCompleted is called while pendingEvent is still set, which makes its first check
        // pass; the field is cleared only afterwards.
        TaskEvent event = this.pendingEvent;
        if (event != null) {
            onTaskCompleted(event);
            this.pendingEvent = null;
        }
        if (this.resumeLoginPending) {
            loginRunnable.run();
        }
        // Reached after Home or Loading was started from here; the flag is reset so the form is
        // shown only once per return.
        if (this.returnedFromLoading) {
            this.returnedFromLoading = false;
            showLoginForm();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is re-created.
        outState.putString("state_visible_fragment", visibleFragment.toString());
        outState.putBoolean("state_new_credentials", newCredentials);
    }

    @Override
    public final void onActivityResult(
            final int requestCode, final int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        MessageType errorType = MessageType.ERROR_GOOGLE_SIGNIN;

        try {
            String idToken;
            // Request code 4 gets the token through signInManager; request code 5 reads a
            // GoogleSignInAccount and uses its l field, or null when there is no account, which
            // signInWithGoogleToken answers with the form and a Google sign-in error; other
            // request codes do nothing.
            if (requestCode == 4) {
                idToken = this.signInManager.c(result).p;

                signInWithGoogleToken(idToken);

            } else if (requestCode == 5) {
                GoogleSignInAccount userAcc =
                        (GoogleSignInAccount) l4.b_2.C(result).f();

                if (userAcc == null) {
                    idToken = null;
                } else {
                    idToken = userAcc.l;
                }
                signInWithGoogleToken(idToken);
            }
        } catch (m2.c_2 e) {
            // Branches on e.j.k: 7 shows the network error, 16 leaves the screen as it is, and any
            // other value shows the form with the Google sign-in error.
            switch (e.j.k) {
                case 7:
                    {
                        showNetworkError();
                        break;
                    }
                case 16:
                    {
                        break;
                    }
                default:
                    {
                        this.showLoginForm();
                        showMessage(errorType);
                    }
            }
        } catch (Exception e) {
            this.showLoginForm();
            showMessage(errorType);
        }
    }

    /**
     * With a token, shows the task screen and starts GOOGLE_SIGN_IN with the arguments {"user",
     * token} on the task fragment's context and listener; a null token shows the form with
     * ERROR_GOOGLE_SIGNIN instead.
     */
    public final void signInWithGoogleToken(String token) {
        this.prepareLogin();
        if (token != null) {
            this.showFragment(LoginScreen.LOGIN_TASK_RUNNING, true);

            LoginTaskFragment fragment = this.getTaskFragment();

            {
                TaskRunner asyncTask = new TaskRunner();
                Context context = fragment.r();
                TaskType className = TaskType.GOOGLE_SIGN_IN;
                TaskListener taskListener = fragment.taskListener;
                int googleMode = SignInConfig.googleMode;

                String[] args = {"user", token};
                asyncTask.start(context, className, taskListener, args);
            }

        } else {
            this.showLoginForm();
            showMessage(MessageType.ERROR_GOOGLE_SIGNIN);
        }
    }

    @Override
    public final void onTaskCompleted(TaskEvent evt) {
        // The first check lets a replayed event through, because onResume calls here before
        // clearing pendingEvent; when neither condition holds, the event is stored and handled on
        // the next onResume.
        if (this.pendingEvent != null
                || e.f.compareTo(m_2.RESUMED) >= 0) {

            TaskType className = (TaskType) evt.type;
            TaskType loginTask = TaskType.LOGIN;
            TaskType getAllTask = TaskType.FETCH_ALL_PROTOTOTYPES;
            MessageType errorType = MessageType.ERROR_INTERNAL;
            TaskResult result;

            // LOGIN and SAML_AUTO_SIGN_IN share one handling: ordinal 0 continues the flow,
            // ordinals 1, 4, 5 and 6 go to handleLoginError, 2 shows the network error and 3 shows
            // the internal error.
            if (className == loginTask || className == TaskType.SAML_AUTO_SIGN_IN) {
                result = (TaskResult) evt.result;
                switch (result.ordinal()) {
                    case 0:
                        {
                            {
                                Uri data = this.getIntent().getData();

                                // When the launching intent carries a prototype link, it is
                                // forwarded to LoadingPrototypeActivity and this activity
                                // finishes; otherwise FETCH_ALL_PROTOTOTYPES is chained on the
                                // task fragment.
                                if (AppUtils.isPrototypeLink(data)) {
                                    this.returnedFromLoading = true;

                                    Intent intent =
                                            new Intent(this, LoadingPrototypeActivity.class);
                                    intent.setData(data);
                                    this.startActivity(intent);
                                    this.finish();

                                } else {
                                    LoginTaskFragment fragment = this.getTaskFragment();

                                    {
                                        TaskRunner asyncTask = new TaskRunner();
                                        Context context = fragment.r();
                                        TaskType nextTask = getAllTask;
                                        TaskListener taskListener = fragment.taskListener;

                                        Void[] args = {};
                                        asyncTask.start(context, nextTask, taskListener, args);
                                    }
                                }
                                break;
                            }
                        }

                    case 1:
                    case 4:
                    case 5:
                    case 6:
                        {
                            this.handleLoginError(result);
                            break;
                        }
                    case 2:
                        {
                            this.showNetworkError();
                            break;
                        }
                    case 3:
                        {
                            this.showLoginForm();
                            showMessage(errorType);
                            break;
                        }
                }

            } else if (className == getAllTask) {
                result = (TaskResult) evt.result;
                switch (result.ordinal()) {
                    case 0:
                        {
                            this.openHome(false);
                            break;
                        }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        {
                            this.openHome(true);
                            break;
                        }
                }

            } else if (className == TaskType.VERIFY_TOKEN) {
                result = (TaskResult) evt.result;
                switch (result.ordinal()) {
                    case 0:
                        {
                            // The first isConnected call, with false, opens loading directly;
                            // failing that, the call with true leads to the Wi-Fi preference and
                            // size checks; if neither passes, the network error is shown.
                            if (Connectivity.isConnected(this.getApplicationContext(), false)) {
                                this.openLoadingWithToken(emptyToken);
                            } else {
                                if (Connectivity.isConnected(this.getApplicationContext(), true)) {
                                    Context applicationContext = this.getApplicationContext();
                                    // Reads the restrict-Wi-Fi setting from default shared
                                    // preferences, defaulting to false when it was never set.
                                    boolean wifiSetting =
                                            PreferenceManager.getDefaultSharedPreferences(applicationContext)
                                                    .getBoolean(
                                                            applicationContext.getString(
                                                                    R.string.key_check_restrict_wifi),
                                                            false);
                                    if (wifiSetting) {
                                        this.showLoginForm();
                                        showMessage(MessageType.WARNING_WIFI_RESTRICTED);

                                    } else {
                                        // The event extras must hold a Prototype under
                                        // key_extra_prototype for this branch.
                                        HashMap<String, Object> eventHashMap =
                                                (HashMap<String, Object>)
                                                        evt.extras;
                                        Prototype verifiedToken =
                                                (Prototype)
                                                        eventHashMap.get("key_extra_prototype");

                                        long prototypeSize = verifiedToken.size;
                                        // Sizes above 5242880 ask for confirmation first; for
                                        // example, 6000000 opens the dialog with that size in its
                                        // arguments, while 4000000 opens loading at once.
                                        if (prototypeSize > 5242880L) {
                                            z5_2 downloadListener =
                                                    new z5_2(this, 17, emptyToken);
                                            MessageDialog dialog = new MessageDialog();
                                            dialog.type = MessageType.CONFIRM_DOWNLOAD_USING_3G;
                                            dialog.listener = downloadListener;
                                            Bundle bundle = new Bundle();
                                            bundle.putLong("key_download_size_argument", prototypeSize);
                                            dialog.Y(bundle);
                                            this.showDialogFragment(dialog);

                                        } else {
                                            this.openLoadingWithToken(emptyToken);
                                        }
                                    }
                                } else {
                                    this.showNetworkError();
                                }
                            }
                            break;
                        }
                    // These ordinals all show ERROR_INVALID_TOKEN rather than the per-result
                    // messages used for login.
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                        {
                            this.showLoginForm();
                            showMessage(MessageType.ERROR_INVALID_TOKEN);
                            break;
                        }
                    case 2:
                        {
                            this.showNetworkError();
                            break;
                        }
                    case 3:
                        {
                            this.showLoginForm();
                            showMessage(errorType);
                            break;
                        }
                }

            } else if (className == TaskType.GOOGLE_SIGN_IN) {
                result = (TaskResult) evt.result;
                switch (result.ordinal()) {
                    case 0:
                        {
                            {
                                Uri data = this.getIntent().getData();

                                if (AppUtils.isPrototypeLink(data)) {
                                    this.returnedFromLoading = true;

                                    Intent intent =
                                            new Intent(this, LoadingPrototypeActivity.class);
                                    intent.setData(data);
                                    this.startActivity(intent);
                                    this.finish();

                                } else {
                                    LoginTaskFragment fragment = this.getTaskFragment();

                                    {
                                        TaskRunner asyncTask = new TaskRunner();
                                        Context context = fragment.r();
                                        TaskType nextTask = getAllTask;
                                        TaskListener taskListener = fragment.taskListener;

                                        Void[] args = {};
                                        asyncTask.start(context, nextTask, taskListener, args);
                                    }
                                }
                                break;
                            }
                        }

                    case 1:
                    case 4:
                    case 5:
                    case 6:
                        {
                            this.handleLoginError(result);
                            break;
                        }
                    case 2:
                        {
                            this.showNetworkError();
                            break;
                        }
                    case 3:
                        {
                            this.showLoginForm();
                            showMessage(errorType);
                            break;
                        }
                }
            }
        } else {
            this.pendingEvent = evt;
        }
    }

    @Override
    public final void onTaskUpdate(Integer errorCode) {}

    /**
     * Returns the fragment stored under LOGIN_TASK_RUNNING in onCreate, either the one found by
     * tag or a new LoginTaskFragment.
     */
    public final LoginTaskFragment getTaskFragment() {
        return (LoginTaskFragment)
                this.fragments.get(LoginScreen.LOGIN_TASK_RUNNING);
    }

    /**
     * Sets returnedFromLoading so the form shows on return; with newCredentials the home activity
     * is started for result with request code 2 and this activity stays, otherwise it is started
     * and this activity finishes.
     */
    public final void openHome(final boolean updateData) {

        this.returnedFromLoading = true;

        Intent intent = new Intent(this, HomeDrawerActivity.class);

        if (updateData) {
            intent.putExtra("extra_log_data_update_pending", true);
        }
        if (this.newCredentials) {
            intent.putExtra("extra_login_new_credentials", true);
        }
        if (!this.newCredentials) {
            startActivity(intent);
            finish();
        } else {
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Stores the token under "tokenID", passes it as key_extra_token_id and starts loading for
     * result with request code 1, without finishing this activity.
     */
    public final void openLoadingWithToken(String token) {
        this.returnedFromLoading = true;

        {
            s4.c_2.a().d("tokenID", token);
        }
        Intent intent = new Intent(this, LoadingPrototypeActivity.class);
        intent.putExtra("key_extra_token_id", token);
        this.startActivityForResult(intent, 1);
    }

    /**
     * Records the screen, then builds a transaction with the login_main container, the screen's
     * fragment and the screen name as tag; when the flag is true, two further fragment-manager
     * calls run after it.
     */
    public final void showFragment(LoginScreen id, boolean addToBackStack) {
        this.visibleFragment = id;
        u_2 fragment = this.fragments.get(id);
        s5.c_2 s = this.s;

        {
            l0_2 fragmentManager = s.z();

            androidx.fragment.app.a_2 backStackEntry = new androidx.fragment.app.a_2(fragmentManager);
            backStackEntry.g(R.id.login_main, fragment, visibleFragment.toString());
            backStackEntry.d(false);

            if (addToBackStack) {
                l0_2 manager = s.z();
                manager.x(true);
                manager.C();
            }
        }
    }

    /**
     * The form is shown before the message; NO_ACCESS and NO_ACCOUNT have their own messages and
     * every other result is reported as a credentials error.
     */
    public final void handleLoginError(TaskResult error) {
        this.showLoginForm();

        if (error == TaskResult.NO_ACCESS) {
            showMessage(MessageType.ERROR_NO_ACCESS);

        } else if (error == TaskResult.NO_ACCOUNT) {
            showMessage(MessageType.ERROR_NO_ACCOUNT);

        } else {
            showMessage(MessageType.ERROR_CREDENTIALS);
        }
    }

    public final void showLoginForm() {
        this.showFragment(LoginScreen.LOGIN_FORM, false);
    }

    /**
     * Shows the form first so the network message appears over it.
     */
    public final void showNetworkError() {
        this.showLoginForm();
        showMessage(MessageType.ERROR_NETWORK);
    }

    /**
     * Online, starts LOGIN with {username, password}; offline with a stored session it opens home
     * with updateData set, and offline without a session it shows the network error.
     */
    public final void loginWithCredentials(String username, String password) {
        this.prepareLogin();
        if (Connectivity.isConnected(this.getApplicationContext(), true)) {
            {
                LoginTaskFragment fragment = this.getTaskFragment();
                TaskRunner asyncTask = new TaskRunner();
                Context context = fragment.r();
                TaskType className = TaskType.LOGIN;
                TaskListener taskListener = fragment.taskListener;

                String[] args = new String[] {username, password};
                asyncTask.start(context, className, taskListener, args);
            }

        } else {
            if (SessionManager.hasSession(this.getApplicationContext())) {
                this.openHome(true);
            } else {
                showNetworkError();
            }
        }
    }
}
