/*
 * Checks in Robolectric that UserCredentialsHelper stores credentials in preferences in a form
 * that hides the email, and that an email stored as plain text makes getStoredEmail throw.
 */
package com.synezo.androidapp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.synezo.androidapp.utils.UserCredentialsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void storedCredentialsAreObscuredAndUnreadableOnesFail() {
        UserCredentialsHelper.storeCredentials(app, "ann@example.com", "secret");
        assertTrue(UserCredentialsHelper.isUserLogged(app));
        // The stored value must not contain ann, so it is not the plain address.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(app)
                .getString(UserCredentialsHelper.KEY_PREF_EMAIL, "").contains("ann"));

        // A plain address written straight to the preference cannot be read back, and the
        // exception message names it.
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
