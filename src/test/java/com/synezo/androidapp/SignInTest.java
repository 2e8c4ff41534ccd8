package com.synezo.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.synezo.androidapp.activities.DrawerActivity;
import com.synezo.androidapp.activities.MainActivity;
import com.synezo.androidapp.sqlite.QueryDBManager;
import com.synezo.androidapp.usernote.parsers.LoginXMLParser;
import com.synezo.androidapp.utils.FileUtils;
import com.synezo.androidapp.utils.UserCredentialsHelper;

import org.junit.Test;

import java.io.File;

public class SignInTest extends AppTest {

    @Test
    public void startShowsLoginForm() {
        MainActivity main = startMain().get();
        assertNotNull(main.findViewById(R.id.email_input));
        assertNotNull(main.findViewById(R.id.signIn));
    }

    @Test
    public void signInStoresUserAndOpensList() throws Exception {
        write(new File(data, "users/1/picture"), "not really an image");
        addPrototype(10, "Shop", null, "<html></html>");

        DrawerActivity drawer = signIn(DrawerActivity.class);

        LoginXMLParser.User user = QueryDBManager.getUserInfo(app.getContentResolver());
        assertEquals("Ann", user.name);
        assertEquals("ann@example.com", user.email);
        assertTrue(new File(FileUtils.getImageStorageDir(app), user.imageFileName).isFile());
        assertTrue(UserCredentialsHelper.isUserLogged(app));
        assertEquals("secret", UserCredentialsHelper.getStoredPassword(app));
        // The stored credentials are not plain text.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getAll().toString().contains("secret"));
        assertTrue(QueryDBManager.getPrototypesIDs(app.getContentResolver()).contains(10L));
        assertNotNull(drawer.findViewById(R.id.list));
    }
}
