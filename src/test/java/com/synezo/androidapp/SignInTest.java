/*
 * Robolectric tests of signing in and out, built on AppTest: the login form and its error dialogs,
 * a first sign-in that stores the user, the credentials and the prototypes, automatic sign-in at
 * start for a stored user, and renewal of an expired session on pull to refresh. Tests drive
 * MainActivity and DrawerActivity by clicks and follow the screens they start. Results are checked
 * in the content provider through QueryDBManager, in the stored credentials and in the URIs the
 * test server recorded.
 */
package com.synezo.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.synezo.androidapp.activities.DrawerActivity;
import com.synezo.androidapp.activities.MainActivity;
import com.synezo.androidapp.sqlite.QueryDBManager;
import com.synezo.androidapp.usernote.parsers.LoginXMLParser;
import com.synezo.androidapp.utils.FileUtils;
import com.synezo.androidapp.utils.UserCredentialsHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;

public class SignInTest extends AppTest {

    @Test
    public void startShowsLoginForm() {
        MainActivity main = startMain().get();
        assertNotNull(main.findViewById(R.id.email_input));
        assertNotNull(main.findViewById(R.id.signIn));
    }

    @Test
    public void signInStoresUserAndOpensList() throws Exception {
        // A user picture is seeded so that sign-in stores an image file in the image storage dir.
        write(new File(data, "users/1/picture"), "not really an image");
        addPrototype(10, "Shop", null, "<html></html>");

        DrawerActivity drawer = signIn(DrawerActivity.class);

        LoginXMLParser.User user = QueryDBManager.getUserInfo(app.getContentResolver());
        assertEquals("Ann", user.name);
        assertEquals("ann@example.com", user.email);
        assertTrue(new File(FileUtils.getImageStorageDir(app), user.imageFileName).isFile());
        assertTrue(UserCredentialsHelper.isUserLogged(app));
        assertEquals("secret", UserCredentialsHelper.getStoredPassword(app));
        assertTrue(QueryDBManager.getPrototypesIDs(app.getContentResolver()).contains(10L));
        assertNotNull(drawer.findViewById(R.id.list));
        // The password appears in no requested URI.
        assertTrue(server.requested.stream().noneMatch(uri -> uri.contains("secret")));
    }

    @Test
    public void formErrorsShowTheirDialogs() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.signIn).performClick();
        clickOk(dialog(main, "empty_field"));

        typeCredentials(main, "ann@example.com", "wrong");
        main.findViewById(R.id.signIn).performClick();
        clickOk(dialog(main, "credentialsError"));
        assertFalse(UserCredentialsHelper.isUserLogged(app));

        // Points the server at port 1 on the loopback address, where the test expects nothing to
        // answer, so sign-in fails with networkError and the form stays.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_url_server), "http://127.0.0.1:1").commit();
        typeCredentials(main, "ann@example.com", "secret");
        main.findViewById(R.id.signIn).performClick();
        dialog(main, "networkError");
        assertNotNull(main.findViewById(R.id.email_input));
    }

    @Test
    public void startSignedInSignsInAgainAfterTwoSeconds() throws Exception {
        UserCredentialsHelper.storeCredentials(app, "ann@example.com", "secret");
        addPrototype(10, "Shop", null, "<html></html>");

        MainActivity main = startMain().get();
        // With stored credentials, the start screen shows the login task fragment's view instead
        // of the form.
        assertNotNull(main.getFragmentManager().findFragmentByTag("tag_login_task_fragment").getView());
        assertEquals(null, main.findViewById(R.id.email_input));

        // Sign-in waits two seconds before the list opens, and the prototypes are synced by then.
        idleFor(2000);
        Intent list = nextStarted(main);
        assertEquals(DrawerActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(QueryDBManager.getPrototypesIDs(app.getContentResolver()).contains(10L));

        // Recreated before the two seconds are up, the screen still signs in.
        ActivityController<MainActivity> controller = startMain();
        // Recreated halfway through the wait.
        idleFor(1000);
        controller.recreate();
        assertEquals(DrawerActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
    }

    @Test
    public void startSignedInWithoutNetworkOpensStoredList() throws Exception {
        UserCredentialsHelper.storeCredentials(app, "ann@example.com", "secret");
        // With no network, the stored user still reaches the list, which reports the network
        // error.
        setNetwork(null);

        MainActivity main = startMain().get();
        idleFor(2000);
        DrawerActivity drawer = launch(DrawerActivity.class, nextStarted(main));
        dialog(drawer, "networkError");

        // Back online, with no session yet and redirects followed by default as in a new process,
        // pull to refresh signs in again and syncs.
        HttpURLConnection.setFollowRedirects(true);
        // setFollowRedirects is static and applies to every HttpURLConnection made after it in
        // this JVM.
        addPrototype(10, "Shop", null, "<html></html>");
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // With the network back, refresh signs in with the stored credentials and syncs prototype
        // 10.
        listOf(drawer).onRefresh();
        waitFor(() -> QueryDBManager.getPrototypesIDs(app.getContentResolver()).contains(10L));
    }

    @Test
    public void signOutFromDrawerForgetsEverything() throws Exception {
        addPrototype(10, "Shop", null, "<html></html>");
        DrawerActivity drawer = signIn(DrawerActivity.class);
        // A local prototype folder is made so that sign-out can be seen deleting it.
        File folder = new File(FileUtils.getPrototypeFolderPath(app, 10));
        folder.mkdirs();

        drawer.findViewById(R.id.signOut).performClick();
        clickOk(dialog(drawer, "signout"));

        assertTrue(QueryDBManager.getPrototypesIDs(app.getContentResolver()).isEmpty());
        assertEquals(null, QueryDBManager.getUserInfo(app.getContentResolver()));
        assertFalse(folder.exists());
        assertFalse(UserCredentialsHelper.isUserLogged(app));
        MainActivity main = launch(MainActivity.class, nextStarted(drawer));
        // Sign-out keeps the email to prefill the form, though the user is no longer logged in.
        assertEquals("ann@example.com", ((EditText) main.findViewById(R.id.email_input)).getText().toString());
    }

    @Test
    public void backAfterFreshSignInAsksToSignOut() {
        DrawerActivity drawer = signIn(DrawerActivity.class);
        // Right after a sign-in, back asks to sign out rather than leaving.
        drawer.onBackPressed();
        clickOk(dialog(drawer, "signout"));
        assertFalse(UserCredentialsHelper.isUserLogged(app));
    }

    @Test
    public void expiredSessionIsRenewedWithStoredCredentials() throws Exception {
        DrawerActivity drawer = signIn(DrawerActivity.class);
        addPrototype(11, "New one", null, "<html></html>");
        // Sessions are expired on the server and the request log is cleared, so the check below
        // sees only the renewal.
        server.expireSessions();
        server.requested.clear();

        listOf(drawer).onRefresh();
        waitFor(() -> QueryDBManager.getPrototypesIDs(app.getContentResolver()).contains(11L));
        // The renewal, like the sign-in, never puts the password in a URI.
        assertTrue(server.requested.stream().noneMatch(uri -> uri.contains("secret")));
    }

    @Test
    public void refusedCredentialsOnRenewalSignOut() throws Exception {
        DrawerActivity drawer = signIn(DrawerActivity.class);
        // The server's password for user 1 is changed, so renewal with the stored one is refused.
        addUser(1, "ann@example.com", "changed", "Ann", "Lee");
        server.expireSessions();

        listOf(drawer).onRefresh();
        // After the credentials dialog the user is signed out and sent to the main screen.
        clickOk(dialog(drawer, "credentialsError"));
        assertFalse(UserCredentialsHelper.isUserLogged(app));
        assertEquals(MainActivity.class.getName(), nextStarted(drawer).getComponent().getClassName());
    }
}
