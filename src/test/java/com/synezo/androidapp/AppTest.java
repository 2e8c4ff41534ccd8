/*
 * Base for Robolectric tests of the app. Before each test it marks external storage as mounted,
 * starts a PrototypeServer over a temporary data folder, turns on the custom server setting with
 * that server's URL, and seeds user 1. Helpers write the server's data files in its folder layout,
 * run the main looper until a condition holds, fake the active network, and drive the login form
 * through to the next screen. stopServer shuts the server down after each test.
 */
package com.synezo.androidapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.synezo.androidapp.activities.MainActivity;
import com.synezo.androidapp.fragments.PrototypesListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.PrototypeServer;

/**
 * Runs the app under Robolectric against the stand-in server, started in-process on a free port
 * with data that each test writes, and reached through the app's custom server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The folder is deleted after each test, so no test sees another's data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Context app;
    protected File data;
    protected PrototypeServer server;
    protected int port;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The app's storage checks need the mounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        data = folder.newFolder("data");
        server = new PrototypeServer(data);
        // The port returned here is the one put into the server URL below.
        port = server.start(0);
        // commit writes synchronously, so the setting is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_check_custom_server), true)
                .putString(app.getString(R.string.key_url_server), "http://127.0.0.1:" + port)
                .commit();
        // Every test starts with this account, and signIn logs in with its email and password.
        addUser(1, "ann@example.com", "secret", "Ann", "Lee");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void addUser(long id, String email, String password, String name, String surname) throws IOException {
        // For example, addUser(2, ...) writes data/users/2/user.properties as key=value lines.
        write(new File(data, "users/" + id + "/user.properties"),
                "email=" + email + "\npassword=" + password + "\nname=" + name + "\nsurname=" + surname + "\n");
    }

    /** A prototype of user 1 whose index.html holds body; token may be null. Returns its folder. */
    protected File addPrototype(long id, String name, String token, String body) throws IOException {
        File dir = new File(data, "prototypes/" + id);
        // The owner is always 1, the seeded user. The token line is left out when token is null.
        write(new File(dir, "prototype.properties"), "owner=1\nname=" + name + "\n" + (token != null ? "token=" + token + "\n" : ""));
        write(new File(dir, "site/index.html"), body);
        return dir;
    }

    protected static void write(File file, String text) throws IOException {
        // Files.write does not create parent folders.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, where the tasks' results arrive, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // There is a 15-second wall-clock limit. Each pass runs the main-looper tasks that are due
        // and checks the condition, then sleeps 10 ms so work on other threads can finish before
        // the next check.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("Timed out");
    }

    protected static void idleFor(long millis) {
        // This advances the looper's clock by millis and runs the tasks due by then; idleFor(0)
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void setNetwork(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null type means no active network. Otherwise the network is a connected one of that
        // ConnectivityManager type, such as TYPE_WIFI.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits for the activity to start another one and returns the intent it used. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent. getNextStartedActivity removes it
        // from the queue, so each call returns the next one started.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through its start-up callbacks until it is resumed and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the dialog fragment shown under tag. */
    protected static DialogFragment dialog(Activity activity, String tag) {
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // This checks that the dialog itself exists, not only that the fragment was added.
        assertNotNull(dialog.getDialog());
        return dialog;
    }

    protected static void clickOk(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Work posted by the click runs before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static PrototypesListFragment listOf(Activity drawer) {
        // The result is null when no fragment is shown under that tag.
        return (PrototypesListFragment) drawer.getFragmentManager().findFragmentByTag("tag_prototypes_list_fragment");
    }

    protected static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    protected static void typeCredentials(Activity main, String email, String password) {
        ((EditText) main.findViewById(R.id.email_input)).setText(email);
        ((EditText) main.findViewById(R.id.password_input)).setText(password);
    }

    /** Signs in through the login form and opens the screen that the app starts after it. */
    protected <T extends Activity> T signIn(Class<T> next) {
        MainActivity main = startMain().get();
        typeCredentials(main, "ann@example.com", "secret");
        main.findViewById(R.id.signIn).performClick();
        // The intent from the login screen is replayed to build the next activity, so it gets
        // exactly the extras the app put in.
        return launch(next, nextStarted(main));
    }
}
