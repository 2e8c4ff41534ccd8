package com.synezo.androidapp.usernote.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.synezo.androidapp.sqlite.JIMContentProvider;
import com.synezo.androidapp.sqlite.QueryDBManager;
import com.synezo.androidapp.usernote.parsers.LoginXMLParser;
import com.synezo.androidapp.usernote.tasks.listeners.AutoLoginTaskListener;
import com.synezo.androidapp.utils.NetworkAccessibilityManager;
import com.synezo.androidapp.utils.UserCredentialsHelper;
import com.synezo.androidapp.utils.UsernoteServerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public abstract class AbstractAutoLoginTask<Params, Progress>  extends AsyncTask<Params, Progress, Integer>{

    /* Indicates the type of the result */
    protected enum TaskResult {
        NOT_REACH(0), OK(1), NO_UPDATE(2), FAIL(-1), AUTO_LOGIN_FAIL(-2);

        private int code;

        private TaskResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static TaskResult getTaskResult(Integer code) {
            for(TaskResult taskResult:values()) {
                if(taskResult.code == code) {
                    return taskResult;
                }
            }

            return NOT_REACH;
        }
    }

    private static final String PARAM_APP_VERSION = "appVersion";

    private static final String LOGIN_URL = "api/signin.action";

    private Context context;
    private AutoLoginTaskListener listener;
    private HttpURLConnection conn;

    /*
    * This flag is used to indicate that the session expired, then this task
    * will do login and then connects again to Usernote
    * */
    private boolean loginSessionExpired;

    public AbstractAutoLoginTask(Context context, AutoLoginTaskListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public AutoLoginTaskListener getListener() {
        return listener;
    }

    public HttpURLConnection getConn() {
        return conn;
    }

    protected abstract boolean hasURLParameters();

    protected abstract String getActionURL(Params... params);

    protected abstract TaskResult processInputStream(InputStream is);

    @Override
    protected Integer doInBackground(Params... params) {
        InputStream is;
        TaskResult taskResult = TaskResult.NOT_REACH;

        try {
            boolean loginFailed = doConnect(params);

            if(loginFailed) {
                return TaskResult.AUTO_LOGIN_FAIL.getCode();
            }

            /*Once we have connected to the Usernote server, we proceed to
            obtain the InputStream and process it*/
            if (conn != null) {
                if((is = getInputStream(conn)) != null){
                    taskResult = processInputStream(is);
                    is.close();
                }
            } else {
                taskResult = TaskResult.FAIL;
            }
        } catch (IOException e) {
            /* This exception will be caught
            * when the conn.disconnect() is executed */
        } finally {
            closeConnection();
        }

        return taskResult.getCode();
    }

    /**
     * Performs the connection to Usernote server
     *
     * @param params used to build the URL of the action
     * @return true if there was a login fail
     * @throws IOException
     */
    protected boolean doConnect(Params... params) throws IOException {
        conn = null;
        loginSessionExpired = false;

        /*
        * Construct the URL with the given parameters and
        * establishes the URL connection
        *
        * If the response is not OK, the conn will be null
        * */
        conn = connectToUsernote(params);

        /*Usernote server indicates that the session expired*/
        if (loginSessionExpired) {

            //Try to login the user
            LoginSessionExpiredResult loginSessionResult =
                    doLogin();

            switch (loginSessionResult) {
                case OK:
                    //Login OK: try to reconnect once
                    conn = connectToUsernote(params);
                    break;

                case UNREACHABLE:
                    //Connection cannot be done
                    conn = null;
                    break;

                case FAIL:
                    //The login failed: notify that the auto-login fails
                    conn = null;
                    return true;
            }
        }
        return false;
    }

    protected HttpURLConnection connectToUsernote(Params... params)
            throws IOException{
        HttpURLConnection conn;
        String charset = "UTF-8";

        /* Construct URL using common URL and action URL*/
        URL url = new URL(UsernoteServerHelper.getUsernoteURL(context)
                + getActionURL(params) + getExtraParameters(hasURLParameters(), getContext()));

        conn = (HttpURLConnection) url.openConnection();
        // Set on this connection, whatever the global setting that a login leaves: the 302 to
        // "?signinAgain" must reach the check below.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept-Charset", charset);
        conn.setReadTimeout(30000 /* milliseconds */);
        conn.setConnectTimeout(25000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();

        int status = conn.getResponseCode();

        if (status != HttpURLConnection.HTTP_OK) {
            if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = conn.getHeaderField("location");

                if (location != null && location.endsWith("?signinAgain")) {
                    loginSessionExpired = true;
                }
            }

            conn.disconnect();
            return null;
        }

        return conn;
    }

    protected InputStream getInputStream(HttpURLConnection conn) {
        InputStream is = null;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            //Maintains the inputstream in null
        }
        return is;
    }

    protected LoginSessionExpiredResult doLogin() {
        LoginSessionExpiredResult result = LoginSessionExpiredResult.UNREACHABLE;

        //If we have the network available and the user credentials are stored
        if (NetworkAccessibilityManager.isNetworkAvailable(getContext())
                && UserCredentialsHelper.isUserLogged(context)) {
            String user = UserCredentialsHelper.getStoredEmail(getContext());
            String password = UserCredentialsHelper.getStoredPassword(getContext());

            HttpURLConnection loginConn = null;
            InputStream is = null;
            try {
                loginConn = loginConnection(user, password);
                //The login request was refused
                if (loginConn == null) {
                    return LoginSessionExpiredResult.FAIL;
                }

                /*If there are any errors when opening the inputStream,
                * doLogin method maintains the inputStream in null*/
                if ((is = getInputStream(loginConn)) != null) {
                    LoginXMLParser loginXMLParser = new LoginXMLParser(context);

                    result = LoginSessionExpiredResult.UNREACHABLE;
                    LoginXMLParser.User loggeduser = loginXMLParser.parseUser(is);

                    if (loggeduser != null) {
                        //The credential are OK
                        updateDB(loggeduser);
                        UserCredentialsHelper.storeCredentials(context, user, password);

                        result = LoginSessionExpiredResult.OK;

                        Crashlytics.setUserName(loggeduser.name + " " + loggeduser.surname);
                        Crashlytics.setUserEmail(user);
                    } else {
                        //The credential are wrong
                        result = LoginSessionExpiredResult.FAIL;
                    }

                    try {
                        is.close();
                    } catch (IOException e) {
                        //Ignore this error
                    }
                }

                loginConn.disconnect();
            } catch (KeyManagementException | NoSuchAlgorithmException | IOException e) {
                //The result is maintained as it was
            }
        }

        return result;
    }

    protected void closeConnection() {
        if (conn != null) {
            conn.disconnect();
            conn = null;
        }
    }

    public static String getExtraParameters(boolean existParameters, Context context) {
        String charset = "UTF-8";
        String parameters = existParameters ? "&" : "?";

        try {
            parameters += String.format(PARAM_APP_VERSION+"=%s",
                            URLEncoder.encode(getAppVersion(context), charset));
        } catch (UnsupportedEncodingException e) {
            // Ignore this error
        }

        return parameters;
    }

    private static String getAppVersion(Context context) {
        String appVersion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //If the package name is not found, we don't pass any version. Ignore this error
        }

        return appVersion;
    }

    @Override
    protected void onPostExecute(Integer result) {
        TaskResult taskResult = TaskResult.getTaskResult(result);

        switch (taskResult) {
            case AUTO_LOGIN_FAIL:
                listener.onAutoLoginFail();
                break;
            case NOT_REACH:
                listener.onUsernoteUnreachable();
                break;
            case OK:
                listener.onSuccessfulExecute();
                break;
            case FAIL:
                listener.onUnsuccessfulExecute();
                break;
        }
    }

    private String getLoginQuery(String username, String password)
            throws UnsupportedEncodingException {
        String charset = "UTF-8";

        String paramsUser = String.format("username=%s&password=%s",
                URLEncoder.encode(username, charset),
                URLEncoder.encode(password, charset));

        return paramsUser;
    }

    private HttpURLConnection loginConnection(String user, String password)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        //Manage the session cookies
        CookieHandler.setDefault( new CookieManager( null, CookiePolicy.ACCEPT_ALL ) );

        String charset = "UTF-8";

        URL url = new URL(UsernoteServerHelper.getUsernoteURL(context)
                + LOGIN_URL + getExtraParameters(false, getContext()));

        //Set up the connection
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Accept-Charset", charset);
        HttpURLConnection.setFollowRedirects(true);
        conn.setReadTimeout(30000 /* milliseconds */);
        conn.setConnectTimeout(30000 /* milliseconds */);
        // The credentials go in a POST body, so they stay out of the URL and the logs that keep it
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
        OutputStream out = conn.getOutputStream();
        out.write(getLoginQuery(user, password).getBytes(charset));
        out.close();
        conn.connect();

        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            // A server error says nothing of the credentials: doLogin reports it as unreachable
            if (status >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new IOException("Server error " + status);
            }
            return null;
        }

        return conn;
    }

    private boolean isNewUser(long newUserID) {
        return !QueryDBManager.isLoggedUserID(context.getContentResolver(), newUserID);
    }

    private enum LoginSessionExpiredResult {
        OK, FAIL, UNREACHABLE
    }

    private void createNewUser(LoginXMLParser.User user) {
        ContentValues values = new ContentValues();
        values.put("_id", user.id);
        values.put("email", user.email);
        values.put("name", user.name);
        values.put("surname", user.surname);
        values.put("imagefilename", user.imageFileName);
        context.getContentResolver().insert(JIMContentProvider.USER_CONTENT_URI, values);
    }

    private void updateUser(LoginXMLParser.User user) {
        ContentValues values = new ContentValues();
        values.put("email", user.email);
        values.put("name", user.name);
        values.put("surname", user.surname);
        values.put("imagefilename", user.imageFileName);

        Uri uri = Uri.parse(JIMContentProvider.USER_CONTENT_URI + "/" + user.id);
        context.getContentResolver().update(uri, values, null, null);
    }

    private void updateDB(LoginXMLParser.User user) {
        if(isNewUser(user.id)){
            createNewUser(user);
        } else {
            updateUser(user);
        }
    }
}
