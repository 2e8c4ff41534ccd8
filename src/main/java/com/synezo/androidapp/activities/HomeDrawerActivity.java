/*
 * Hosts the home screen: a navigation drawer whose menu swaps fragments in one frame, with a
 * header that shows the stored user. onCreate builds the drawer toggle and fills the fragments
 * map. It then selects the first menu item, which goes through selectMenuItem and showScreen, and
 * fills the header from the first row of the user table. showScreen logs an analytics screen view
 * and replaces the frame only when the requested screen differs from currentScreen. selectMenuItem
 * restyles the menu titles and finally calls the drawer's c().
 */
package com.synezo.androidapp.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;
import base.MenuStyles;
import base.Screen;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.synezo.androidapp.R;
import com.synezo.androidapp.sqlite.JIMContentProvider;

import d.c_2;
import d.f_2;

import dialogs.DialogType;
import dialogs.MessageDialogFragment;

import fragments.AboutFragment;
import fragments.PrototypeListFragment;

import java.io.File;
import java.util.HashMap;

import model.User;

import persistence.PersistenceManager;

import tasks.TaskManager;

import utils.AppUtils;

import w3.a_2;

/**
 * Activity with the main navigation drawer.
 */
public class HomeDrawerActivity extends BaseActivity implements a_2 {

    /**
     * Position in the navigation menu of the item that onCreate selects and checks at startup, so
     * the first menu entry decides the opening screen.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Starts as ABOUT, so a request to show ABOUT before any other screen has been shown returns
     * without starting a fragment transaction.
     */
    public Screen currentScreen = Screen.ABOUT;
    /**
     * Maps each Screen to the Fragment shown for it. It is filled once in onCreate and read by
     * showScreen, so every Screen passed to showScreen needs an entry here.
     */
    public final HashMap fragments = new HashMap<>();

    /**
     * Shows the fragment mapped to the screen and records the screen view. It does nothing when
     * the screen is already current, which also keeps a repeated menu tap from replaying the
     * animation. isNewScreen decides whether the transaction runs at once or when the manager next
     * runs it.
     */
    public final void showScreen(Screen screen, boolean isNewScreen) {
        if (currentScreen != screen) {
            currentScreen = screen;

            String screenClass = screen.screenClass;
            Bundle bundle = new Bundle();
            // The analytics event carries the screen's screenClass value as its screen-class
            // parameter.
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
            FirebaseAnalytics.getInstance(this)
                .logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

            // The same fragment instance is reused each time its screen is shown, so its fields
            // survive switches between screens.
            Fragment firstFragment = (Fragment) fragments.get(currentScreen);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.nav_enter, R.anim.nav_exit);
            // The screen's toString() becomes the fragment tag, which is what onCreate's
            // findFragmentByTag lookup relies on when it reuses a fragment.
            transaction.replace(R.id.prototypes_frame, firstFragment, currentScreen.toString());
            transaction.commit();
            // commit() only schedules the transaction. Of the two callers in selectMenuItem, only
            // the PROTOTYPE_LIST path passes true.
            if (isNewScreen) {
                // Run the transaction right away
                FragmentManager fManager = getSupportFragmentManager();
                fManager.executePendingTransactions();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // While the drawer is open, a back press goes to the layout's c() instead of the default
        // back handling, so it does not leave the activity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.c();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppUtils.isPhone(getApplicationContext())) {
            //Lock this screen to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Clears the stored prototypeID each time the home screen is created.
        PersistenceManager.getInstance()
            .setValue("prototypeID", "");

        // Setup view
        setContentView(R.layout.home_drawer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().c0();

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (drawerLayout != null) {
            // Registered as a drawer listener so the toggle receives the drawer's slide and open
            // or close events.
            final f_2 drawerToggle = new f_2(this, drawerLayout, toolbar);
            drawerLayout.addDrawerListener(drawerToggle);
            // Sync the toggle with the current drawer state
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                // Sets the toggle's starting position to match the drawer: 1.0 when it starts
                // open, 0.0 when closed.
                drawerToggle.a(1.0F);
            } else {
                drawerToggle.a(0.0F);
            }
            // Chooses between the toggle's e and d values by the same open check. The value goes
            // to the delegate in the e(...) call below.
            int contentDescription = drawerLayout.isDrawerOpen(GravityCompat.START) ? drawerToggle.e : drawerToggle.d;
            c_2 toggleDelegate = drawerToggle.a;
            // The warning is logged once per toggle, because f is set to true afterwards and later
            // passes skip it.
            if (!drawerToggle.f && !toggleDelegate.h()) {
                Log.w("ActionBarDrawerToggle",
                        "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
                drawerToggle.f = true;
            }
            toggleDelegate.e(drawerToggle.c, contentDescription);
            // Colour drawn over the main content while the drawer is open.
            drawerLayout.setScrimColor(getResources().getColor(R.color.drawer_overlay));
        }

        // A new AboutFragment is made on every create.
        fragments.put(Screen.ABOUT, new AboutFragment());

        // Reuses a prototype list fragment that the fragment manager still holds under this tag,
        // for example after the activity is recreated, and creates a new one only when none is
        // found.
        Fragment prototypeListFragment =
                getSupportFragmentManager().findFragmentByTag("PROTOTYPE_LIST");
        if (prototypeListFragment == null) {
            prototypeListFragment = new PrototypeListFragment();
        }
        fragments.put(Screen.PROTOTYPE_LIST, prototypeListFragment);

        // Menu taps come back to this activity through the interface it implements.
        navigationView.setNavigationItemSelectedListener(this);

        // The default item goes through the same selectMenuItem path as a tap, which shows its
        // screen and styles its title. It is then marked checked in the menu.
        MenuItem item = navigationView.getMenu().getItem(DEFAULT_INDEX);
        selectMenuItem(item);
        item.setChecked(true);

        View navigationHeader = navigationView.getHeaderView(0);
        TextView userName = (TextView) navigationHeader.findViewById(R.id.drawer_username);
        TextView email = (TextView) navigationHeader.findViewById(R.id.drawer_email);
        ImageView userImage = (ImageView) navigationHeader.findViewById(R.id.drawer_userimage);

        ContentResolver cr = getApplicationContext().getContentResolver();
        String[] columns = {
            "_id",
            "email",
            "name",
            "surname",
            "imagefilename"
        };

        // Only the first row of the user table is read; the other columns in the projection are
        // not used.
        Cursor cursor = cr.query(
                JIMContentProvider.USER_URI, columns, null, null, null);
        User user = null;
        // With an empty table, user stays null and the header keeps the text and image from the
        // layout.
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String surname = cursor.getString(cursor.getColumnIndex("surname"));
            String emailAddress = cursor.getString(cursor.getColumnIndex("email"));
            String imageFilename = cursor.getString(cursor.getColumnIndex("imagefilename"));

            user = new User(id, name, surname, emailAddress, imageFilename);
        }
        cursor.close();

        if (user != null) {
            // Name and surname are joined with a single space.
            userName.setText((String) user.name + " " + (String) user.surname);
            email.setText((String) user.email);

            if (user.imageFilename != null) {
                // The picture is loaded from <external files dir>/images/<imagefilename>.
                File externalFilesDir = getApplicationContext().getExternalFilesDir(null);
                File saveDirectory = new File(externalFilesDir, "images");
                Bitmap image = u2.a_2.t(new File(saveDirectory, (String) user.imageFilename).getAbsolutePath());
                userImage.setImageBitmap(image);
            } else {
                // A placeholder image is shown when the user has no image filename.
                userImage.setImageResource(R.mipmap.nouser);
            }
        }
        Intent i = getIntent();
        // A caller can set this extra to true to open the home screen with the network error
        // dialog already showing.
        boolean pendingUpdate = i.getBooleanExtra("extra_log_data_update_pending", false);
        if (pendingUpdate) {
            showErrorDialog(DialogType.ERROR_NETWORK);
        }
    }

    public void settingsSelected(View v) {
        // Settings is opened with its server options hidden, using request code 0.
        Intent i = new Intent(HomeDrawerActivity.this, SettingsActivity.class);
        i.putExtra("key_extra_show_server_options", false);
        startActivityForResult(i, 0);
    }

    public void signOutSelected(View v) {
        // Sign-out is not done here. A confirmation dialog is shown, and its TaskManager listener
        // receives the user's choice.
        MessageDialogFragment confirmSignOutDialog = new MessageDialogFragment();
        confirmSignOutDialog.type = DialogType.CONFIRM_SIGNOUT;
        confirmSignOutDialog.listener = new TaskManager(this);
        showDialogFragment(confirmSignOutDialog);
    }

    /**
     * Maps a menu item to a screen: prototypes runs its transaction at once, about is scheduled.
     * Any other id changes no screen but still restyles the titles and calls the drawer's c().
     */
    public final void selectMenuItem(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.nav_prototypes) {
            showScreen(Screen.PROTOTYPE_LIST, true);
        } else if (itemId == R.id.nav_about) {
            showScreen(Screen.ABOUT, false);
        }
        NavigationView navigationView =
                (NavigationView) findViewById(R.id.nav_view);
        // Title restyling only runs on Android 9 (API 28) and above. On older versions the titles
        // keep their current look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // First every title gets the normal style, so the previously selected item loses its
            // highlight.
            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                MenuItem menuItem = navigationView.getMenu().getItem(i);
                SpannableString s
                        = new SpannableString(menuItem.getTitle());
                s.setSpan(androidx.emoji2.text.b_2.m(MenuStyles.normal(
                        getResources())), 0,
                        menuItem.getTitle().length(), 0);
                menuItem.setTitle(s);
            }
            // Then only the chosen item gets the selected style, spanning its whole title from 0
            // to its length.
            SpannableString s = new SpannableString(item.getTitle());
            s.setSpan(androidx.emoji2.text.b_2.m(MenuStyles.selected(
                    getResources())), 0,
                    item.getTitle().length(), 0);
            item.setTitle(s);
        }


        // Called after every selection, including the one onCreate makes at startup.
        final DrawerLayout drawerLayout =
                (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.c();
        }
    }
}
