package com.synezo.androidapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.synezo.androidapp.utils.FileUtils;
import com.synezo.androidapp.utils.UserCredentialsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void zipEntryOutsideItsFolderIsRefused() throws Exception {
        File zip = new File(folder.newFolder("tmp"), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.putNextEntry(new ZipEntry("../../escaped.html"));
        }
        assertNull(FileUtils.unpackZip(app, zip));
        assertFalse(new File(folder.getRoot(), "escaped.html").exists());
    }

    @Test
    public void storedCredentialsAreObscuredAndUnreadableOnesFail() {
        UserCredentialsHelper.storeCredentials(app, "ann@example.com", "secret");
        assertTrue(UserCredentialsHelper.isUserLogged(app));
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(app)
                .getString(UserCredentialsHelper.KEY_PREF_EMAIL, "").contains("ann"));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(UserCredentialsHelper.KEY_PREF_EMAIL, "plain@example.com").commit();
        try {
            UserCredentialsHelper.getStoredEmail(app);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("plain@example.com"));
        }
    }
}
