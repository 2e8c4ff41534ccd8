/*
 * Checks the screen reached after signing in and the settings screen. It covers the phone drawer
 * (user header, slide button, menu switching the content, back, recreation), the fixed drawer on
 * large screens, the About page buttons, and whether the server options appear depending on where
 * settings are opened. Each test signs in through AppTest's seeded user, or uses the login form,
 * and reads the result from views, fragment tags and started intents.
 */
package com.synezo.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synezo.androidapp.activities.DrawerActivity;
import com.synezo.androidapp.adapters.DrawerMenuItem;
import com.synezo.androidapp.activities.MainActivity;
import com.synezo.androidapp.activities.SettingsActivity;
import com.synezo.androidapp.utils.NetworkAccessibilityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class DrawerSettingsTest extends AppTest {

    private static ListView menu(DrawerActivity drawer) {
        // The drawer menu is the list inside the fragment tagged "tag_drawer_fragment".
        return (ListView) drawer.getFragmentManager().findFragmentByTag("tag_drawer_fragment").getView().findViewById(R.id.list);
    }

    private static void select(ListView menu, int position) {
        // The row view comes from the adapter, and the position doubles as the id. idleFor(0) then
        // runs the fragment work the click posted.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        idleFor(0);
    }

    private static String shownContent(DrawerActivity drawer) {
        // The shown screen is known by the tag of the fragment in the content container.
        return drawer.getFragmentManager().findFragmentById(R.id.content_fragment_container).getTag();
    }

    @Test
    public void phoneDrawerShowsUserSwitchesScreensAndSlides() {
        DrawerActivity drawer = signIn(DrawerActivity.class);

        // The header joins name and surname with a space and shows the email of the seeded user.
        assertEquals("Ann Lee", ((TextView) drawer.findViewById(R.id.drawer_username)).getText().toString());
        assertEquals("ann@example.com", ((TextView) drawer.findViewById(R.id.drawer_email)).getText().toString());
        ImageView picture = (ImageView) drawer.findViewById(R.id.drawer_userimage);
        // AppTest writes no picture for the user, so the default drawable is expected.
        assertEquals(R.drawable.nouser, shadowOf(picture.getDrawable()).getCreatedFromResId());

        // The slide button opens the drawer and disables the list under it.
        assertTrue(drawer.isCloseable());
        drawer.findViewById(R.id.BtnSlide).performClick();
        assertTrue(drawer.isDrawerOpened());
        // With the drawer open, the search button of the list underneath is disabled.
        assertFalse(drawer.findViewById(R.id.search_button).isEnabled());

        ListView menu = menu(drawer);
        // Position 1 is About and position 0 is the prototype list, as the asserts below show.
        select(menu, 1);
        assertEquals("tag_about_fragment", shownContent(drawer));
        assertFalse(drawer.isDrawerOpened());
        // The clicked menu entry is marked as selected.
        assertTrue(((DrawerMenuItem) menu.getAdapter().getItem(1)).isSelected());

        // Back from About selects the list again (Robolectric's Activity.onBackPressed only
        // finishes, so the fragment pop itself is the host's and not checked here).
        select(menu, 0);
        assertEquals("tag_prototypes_list_fragment", shownContent(drawer));
        // Back on the list with the drawer closed, search is enabled again.
        assertTrue(drawer.findViewById(R.id.search_button).isEnabled());
        select(menu, 1);
        drawer.onBackPressed();
        // Going back from About marks the list entry as selected and clears About.
        assertTrue(((DrawerMenuItem) menu.getAdapter().getItem(0)).isSelected());
        assertFalse(((DrawerMenuItem) menu.getAdapter().getItem(1)).isSelected());

        // Recreated, the screen keeps one drawer.
        ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class, drawer.getIntent()).setup();
        controller.recreate();
        // One child in the container means that restoring state did not add a second drawer.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.drawer_fragment_container)).getChildCount());
    }

    /**
     * The "large" qualifier makes Utils.isPhone return false, so the drawer is laid out beside the
     * content.
     */
    @Test
    @Config(qualifiers = "large")
    public void largeScreenDrawerStandsBesideContent() {
        DrawerActivity drawer = signIn(DrawerActivity.class);

        assertFalse(drawer.isCloseable());
        assertNotNull(drawer.getFragmentManager().findFragmentById(R.id.drawerFragment));
        // The slide button is kept in the layout but INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, drawer.findViewById(R.id.BtnSlide).getVisibility());
        assertEquals("Ann Lee", ((TextView) drawer.findViewById(R.id.drawer_username)).getText().toString());
    }

    @Test
    public void aboutButtonsOpenTheirPages() {
        DrawerActivity drawer = signIn(DrawerActivity.class);
        // About is opened directly instead of through the menu.
        drawer.onAboutSelected();
        idleFor(0);

        int[] buttons = {R.id.facebookButton, R.id.twitterButton, R.id.linkedinButton, R.id.googleplusButton};
        // Pages are matched to buttons by index and checked by prefix, since the full links carry
        // paths after these roots.
        String[] pages = {"https://www.facebook.com/", "https://twitter.com/", "http://linkedin.com/", "https://plus.google.com/"};
        for (int i = 0; i < buttons.length; i++) {
            drawer.findViewById(buttons[i]).performClick();
            Intent page = nextStarted(drawer);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            // The data string is the failure message, so a mismatch shows the actual link.
            assertTrue(page.getDataString(), page.getDataString().startsWith(pages[i]));
        }

        // With the app installed, its own page opens in it.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Once this package is installed, the first button opens a URI in that app's own scheme
        // instead of a web page.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        drawer.findViewById(R.id.facebookButton).performClick();
        assertTrue(nextStarted(drawer).getDataString().startsWith("fb://profile/"));
    }

    @Test
    public void settingsFromLoginFormSetTheServerAndWifiOnly() {
        // Clearing the preferences removes the server URL that AppTest set, so only the settings
        // screen can set it here.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        MainActivity main = startMain().get();
        main.findViewById(R.id.settingsButton).performClick();
        // The login screen's intent does not set the hide extra to false, so the server
        // preferences are present to be edited.
        SettingsActivity settings = launch(SettingsActivity.class, nextStarted(main));

        ((CheckBoxPreference) settings.findPreference(app.getString(R.string.key_check_custom_server))).setChecked(true);
        ((EditTextPreference) settings.findPreference(app.getString(R.string.key_url_server))).setText("http://127.0.0.1:" + port);
        ((CheckBoxPreference) settings.findPreference(app.getString(R.string.key_check_restrict_wifi))).setChecked(true);
        // The wifi-only box takes effect at once: mobile downloads are refused.
        assertFalse(NetworkAccessibilityManager.isMobileDownloadAllowed(app));

        typeCredentials(main, "ann@example.com", "secret");
        main.findViewById(R.id.signIn).performClick();
        // Sign-in can reach the drawer only if the server URL set through the screen is used.
        assertEquals(DrawerActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void settingsFromDrawerHideServerOptions() {
        DrawerActivity drawer = signIn(DrawerActivity.class);
        drawer.findViewById(R.id.settings).performClick();
        // Opened from the drawer, the whole server category is removed, so both server preferences
        // are gone but the wifi option stays.
        SettingsActivity settings = launch(SettingsActivity.class, nextStarted(drawer));

        assertNull(settings.findPreference(app.getString(R.string.key_check_custom_server)));
        assertNull(settings.findPreference(app.getString(R.string.key_url_server)));
        assertNotNull(settings.findPreference(app.getString(R.string.key_check_restrict_wifi)));
    }
}
