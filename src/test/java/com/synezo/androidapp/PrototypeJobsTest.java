/*
 * Robolectric tests of the prototype list, the loading screen that downloads a prototype, the
 * viewer that shows it and the invitation-token path, all run on the setup inherited from AppTest.
 * Each test seeds prototypes with addPrototype, signs in or starts the main screen, then drives
 * the UI by clicks and list taps, following each started screen with nextStarted and launch.
 * Background work is awaited with waitFor, or held and released with holdTasks and runHeld so that
 * an activity can be recreated while a task is in flight. Results are checked in the views, in the
 * content provider through QueryDBManager, and in the files under FileUtils' storage paths.
 */
package com.synezo.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synezo.androidapp.activities.DrawerActivity;
import com.synezo.androidapp.activities.LoadingActivity;
import com.synezo.androidapp.activities.MainActivity;
import com.synezo.androidapp.activities.PrototypeActivity;
import com.synezo.androidapp.sqlite.JIMContentProvider;
import com.synezo.androidapp.sqlite.QueryDBManager;
import com.synezo.androidapp.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

public class PrototypeJobsTest extends AppTest {

    /**
     * Looks up the ListView inside the fragment that listOf returns, fresh on each call, so
     * callers always read the current adapter.
     */
    private static ListView list(Activity drawer) {
        return (ListView) listOf(drawer).getView().findViewById(R.id.list);
    }

    private static void waitForRows(Activity drawer, int rows) {
        // Polls until the list has an adapter holding exactly rows items; the null check lets it
        // wait through the time before the first load sets an adapter, and with rows 0 it matches
        // an empty adapter, not a missing one.
        waitFor(() -> list(drawer).getAdapter() != null && list(drawer).getAdapter().getCount() == rows);
    }

    private static View row(Activity drawer, int position) {
        // Builds a new row view from the adapter with a null convertView instead of reading a
        // child on screen, so it needs no layout pass.
        return list(drawer).getAdapter().getView(position, null, list(drawer));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row and returns the intent of the screen that it starts. */
    private static Intent open(Activity drawer, int position) {
        ListAdapter adapter = list(drawer).getAdapter();
        // Passes the adapter's own item id, so the click listener gets the same id that a real tap
        // would carry.
        list(drawer).performItemClick(row(drawer, position), position, adapter.getItemId(position));
        return nextStarted(drawer);
    }

    private static WebView webView(Activity viewer) {
        return (WebView) viewer.findViewById(R.id.webView);
    }

    /**
     * Grows site/big.bin of the given prototype to 6 * 1024 * 1024 = 6,291,456 bytes, which the
     * confirm dialog shows as 6.0 MB, above the 5 MB mobile-data limit that the tests check; rw
     * mode creates the file if it is missing.
     */
    private void makeBig(File prototype) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(new File(prototype, "site/big.bin"), "rw")) {
            file.setLength(6 * 1024 * 1024);
        }
    }

    /** Holds the tasks that the app starts from now on, in the list returned, until runHeld. */
    private static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        // From here each AsyncTask's runnable is added to the list instead of running; the
        // override stays until runHeld is called with release.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the tasks held so far on this thread; with release, the tasks started later run as usual. */
    private static void runHeld(List<Runnable> held, boolean release) {
        if (release) {
            // Resetting the executor before running lets tasks that the held ones start run
            // normally instead of being held again.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        held.forEach(Runnable::run);
        // Clearing after the run lets the same list collect the next batch, which the live-view
        // test waits for with !held.isEmpty().
        held.clear();
    }

    private void setWifiOnly() {
        // commit rather than apply, so the setting is written before the next screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_check_restrict_wifi), true).commit();
    }

    @Test
    public void listShowsPrototypesNewestFirst() throws Exception {
        // Every file and folder of the first prototype gets a timestamp of 1000 ms after the
        // epoch, so it is older than those written now and is expected last; the Files.walk stream
        // is closed by try-with-resources because it holds directory handles open.
        try (Stream<Path> files = Files.walk(addPrototype(10, "Older", null, "a").toPath())) {
            files.forEach(path -> path.toFile().setLastModified(1000));
        }
        // An icon is seeded for prototype 11, so the list fetches it and the image check below
        // finds the file.
        write(new File(data, "prototypes/11/icon"), "icon bytes");
        addPrototype(11, "Newer", null, "b");
        // The live-view prototype is stored but kept out of the list, so three prototypes give two
        // rows.
        addPrototype(12, QueryDBManager.LIVE_VIEW_PROTOTYPE_NAME, null, "c");

        DrawerActivity drawer = signIn(DrawerActivity.class);
        waitForRows(drawer, 2);

        View first = row(drawer, 0);
        assertEquals("Newer", text(first, R.id.prototype_name));
        // Newer was just written, so its last update is today's date in dd/MM/yyyy.
        assertEquals("Last update " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(first, R.id.last_update));
        // Not yet downloaded, so the row marks an update as pending.
        assertEquals(View.VISIBLE, first.findViewById(R.id.updatePending).getVisibility());
        assertTrue(new File(FileUtils.getImageStorageDir(app), FileUtils.getPrototypeImageFileName(11)).isFile());
        assertEquals("Older", text(row(drawer, 1), R.id.prototype_name));
    }

    @Test
    public void searchFiltersByNameAndTellsWhenNothingMatches() throws Exception {
        addPrototype(10, "Shop", null, "a");
        addPrototype(11, "Bank", null, "b");
        DrawerActivity drawer = signIn(DrawerActivity.class);
        waitForRows(drawer, 2);

        drawer.findViewById(R.id.search_button).performClick();
        EditText search = (EditText) drawer.findViewById(R.id.search_input);
        assertEquals(View.VISIBLE, search.getVisibility());
        // The match ignores case: ban finds Bank and not Shop.
        search.setText("ban");
        waitForRows(drawer, 1);
        assertEquals("Bank", text(row(drawer, 0), R.id.prototype_name));

        search.setText("zzz");
        waitForRows(drawer, 0);
        // With no match the empty view shows the no-results text, not the empty-list text.
        assertEquals(app.getString(R.string.list_no_results), text(drawer.getWindow().getDecorView(), R.id.textEmptyView));

        // A second click on the search button closes the search, and the full list comes back.
        drawer.findViewById(R.id.search_button).performClick();
        waitForRows(drawer, 2);
    }

    @Test
    public void emptyListTellsSo() {
        DrawerActivity drawer = signIn(DrawerActivity.class);
        // Waits because the empty text is set only once the first load has finished.
        waitFor(() -> app.getString(R.string.list_prototypes_empty).equals(
                text(drawer.getWindow().getDecorView(), R.id.textEmptyView)));
    }

    @Test
    public void pullToRefreshSyncsWithServer() throws Exception {
        addPrototype(10, "Gone", null, "a");
        addPrototype(11, "Changed", null, "b");
        DrawerActivity drawer = signIn(DrawerActivity.class);
        waitForRows(drawer, 2);
        // A local folder for 10 is made so the check below can see the refresh delete it.
        new File(FileUtils.getPrototypeFolderPath(app, 10)).mkdirs();
        ContentValues downloaded = new ContentValues();
        downloaded.put("pendingupdate", 0);
        // Marks 11 as downloaded, so a pending flag seen later can only come from the refresh.
        app.getContentResolver().update(Uri.parse(JIMContentProvider.PROTOTYPE_CONTENT_URI + "/11"), downloaded, null, null);

        // Changes on the server side: 10 removed, 11's page touched a minute ahead so it is newer
        // than the stored copy, and 12 added.
        FileUtils.delete(new File(data, "prototypes/10"));
        new File(data, "prototypes/11/site/index.html").setLastModified(System.currentTimeMillis() + 60000);
        addPrototype(12, "Added", null, "c");
        listOf(drawer).onRefresh();

        // The sync is awaited by 12 appearing; by then 10 must be gone from the provider and from
        // disk, and 11 must be pending again.
        waitFor(() -> QueryDBManager.getPrototypesIDs(app.getContentResolver()).contains(12L));
        assertFalse(QueryDBManager.getPrototypesIDs(app.getContentResolver()).contains(10L));
        assertFalse(new File(FileUtils.getPrototypeFolderPath(app, 10)).exists());
        assertTrue(QueryDBManager.isUpdatePending(app.getContentResolver(), 11));
        // Rows for 11 and 12.
        waitForRows(drawer, 2);
    }

    @Test
    public void openDownloadsPendingUpdateThenOpensStoredCopy() throws Exception {
        addPrototype(10, "Shop", null, "<html>shop</html>");
        DrawerActivity drawer = signIn(DrawerActivity.class);
        waitForRows(drawer, 1);

        // The drawer starts the loading screen, which downloads the pending prototype and then
        // starts the viewer.
        LoadingActivity loading = launch(LoadingActivity.class, open(drawer, 0));
        PrototypeActivity viewer = launch(PrototypeActivity.class, nextStarted(loading));
        // The progress bar ends at 100 once the download is done.
        assertEquals(100, ((ProgressBar) loading.findViewById(R.id.downloadProgress)).getProgress());

        File index = new File(FileUtils.getPrototypeFolderPath(app, 10), "index.html");
        assertTrue(index.isFile());
        assertFalse(QueryDBManager.isUpdatePending(app.getContentResolver(), 10));
        assertEquals("file:///" + index.getAbsolutePath(), shadowOf(webView(viewer)).getLastLoadedUrl());

        // No update pending: the viewer opens on the stored copy without a download, offline too.
        write(index, "stored copy");
        loading = launch(LoadingActivity.class, open(drawer, 0));
        assertEquals(PrototypeActivity.class.getName(), nextStarted(loading).getComponent().getClassName());
        // The 11 characters of stored copy are still there, so the loading screen went on to the
        // viewer without downloading over them.
        assertEquals(11, index.length());
        setNetwork(null);
        // Offline with no update pending, the drawer goes straight to the viewer and skips the
        // loading screen.
        assertEquals(PrototypeActivity.class.getName(), open(drawer, 0).getComponent().getClassName());
    }

    @Test
    public void offlineWithPendingUpdateShowsNetworkDialog() throws Exception {
        addPrototype(10, "Shop", null, "a");
        DrawerActivity drawer = signIn(DrawerActivity.class);
        waitForRows(drawer, 1);
        setNetwork(null);

        // Taps with id 10 given directly; offline with an update pending, the drawer shows the
        // network dialog and starts no screen.
        list(drawer).performItemClick(row(drawer, 0), 0, 10);
        dialog(drawer, "networkError");
        assertNull(shadowOf(drawer).getNextStartedActivity());
    }

    @Test
    public void prototypeGoneFromServerIsRemoved() throws Exception {
        addPrototype(10, "Shop", null, "a");
        DrawerActivity drawer = signIn(DrawerActivity.class);
        waitForRows(drawer, 1);
        // Removing the server copy after the list has loaded makes the download find nothing.
        FileUtils.delete(new File(data, "prototypes/10"));

        LoadingActivity loading = launch(LoadingActivity.class, open(drawer, 0));
        // OK on the error closes the loading screen, and the prototype is also deleted from the
        // provider.
        clickOk(dialog(loading, "noPrototypeError"));
        assertTrue(loading.isFinishing());
        assertTrue(QueryDBManager.getPrototypesIDs(app.getContentResolver()).isEmpty());
    }

    @Test
    public void cancelAndBackLeaveLoading() throws Exception {
        addPrototype(10, "Shop", null, "a");
        DrawerActivity drawer = signIn(DrawerActivity.class);
        waitForRows(drawer, 1);
        // The same intent serves both launches, each one a fresh loading screen.
        Intent intent = open(drawer, 0);

        LoadingActivity loading = launch(LoadingActivity.class, intent);
        loading.findViewById(R.id.cancel).performClick();
        assertTrue(loading.isFinishing());

        loading = launch(LoadingActivity.class, intent);
        loading.onBackPressed();
        assertTrue(loading.isFinishing());
    }

    @Test
    public void mobileDownloadRules() throws Exception {
        // The 6 MB file puts the download over the mobile-data limit.
        makeBig(addPrototype(10, "Big", null, "a"));
        DrawerActivity drawer = signIn(DrawerActivity.class);
        waitForRows(drawer, 1);
        Intent intent = open(drawer, 0);

        // Over 5 MB on mobile data: asked first, and the download runs once agreed.
        LoadingActivity loading = launch(LoadingActivity.class, intent);
        DialogFragment confirm = dialog(loading, "confirmDownload");
        // The dialog names the size: 6,291,456 bytes shown as 6.0 MB.
        assertTrue(((TextView) confirm.getDialog().findViewById(R.id.dialog_message)).getText().toString().contains("6.0 MB"));
        clickOk(confirm);
        assertEquals(PrototypeActivity.class.getName(), nextStarted(loading).getComponent().getClassName());

        // Wi-Fi only set: mobile data refuses, Wi-Fi downloads without asking.
        new File(data, "prototypes/10/site/index.html").setLastModified(System.currentTimeMillis() + 60000);
        // Touching index.html a minute ahead made the stored copy outdated again, so the next open
        // must download once more and meet the Wi-Fi rule.
        setWifiOnly();
        // With Wi-Fi only set and mobile data in use, the loading screen refuses with a dialog
        // instead of downloading.
        clickOk(dialog(launch(LoadingActivity.class, intent), "downloadWiFiRestricted"));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        loading = launch(LoadingActivity.class, intent);
        // On Wi-Fi the big download runs straight through to the viewer, with no confirm dialog.
        assertEquals(PrototypeActivity.class.getName(), nextStarted(loading).getComponent().getClassName());
    }

    @Test
    public void liveViewDownloadsLatestSimulatedPrototype() throws Exception {
        DrawerActivity drawer = signIn(DrawerActivity.class);
        // The live-view panel starts the loading screen; with no live-view prototype on the server
        // yet, that screen shows noLiveViewError.
        drawer.findViewById(R.id.liveViewPanel).performClick();
        Intent intent = nextStarted(drawer);
        clickOk(dialog(launch(LoadingActivity.class, intent), "noLiveViewError"));

        // Recreated while the download runs, the screen still opens the prototype that the check named.
        addPrototype(12, QueryDBManager.LIVE_VIEW_PROTOTYPE_NAME, null, "live");
        // Tasks are held from here so that the activity exists before its check runs.
        List<Runnable> held = holdTasks();
        // setup runs create, start and resume; the task the screen starts is held.
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class, intent).setup();
        // Runs the check without release, so the download it leads to is held too; waitFor then
        // waits until that task is queued.
        runHeld(held, false);
        waitFor(() -> !held.isEmpty());
        // Recreates the activity while the download is still held, then runs it with release on.
        controller.recreate();
        runHeld(held, true);
        Intent viewer = nextStarted(controller.get());
        // The viewer gets id 12 from the check's result; -1 as the default makes a missing extra
        // fail.
        assertEquals(12, viewer.getLongExtra(LoadingActivity.KEY_PROTOTYPE_ID, -1));
        assertTrue(new File(FileUtils.getPrototypeFolderPath(app, 12), "index.html").isFile());
    }

    /**
     * Opens the main screen, taps the no-password link, types the token into the invitation dialog
     * and confirms; returns the controller so a test can recreate the activity or read the dialog
     * that follows.
     */
    private ActivityController<MainActivity> enterToken(String token) {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        main.findViewById(R.id.nopassword_link).performClick();
        DialogFragment invitation = dialog(main, "invitation");
        ((EditText) invitation.getDialog().findViewById(R.id.token_input)).setText(token);
        clickOk(invitation);
        return controller;
    }

    @Test
    public void invitationTokenOpensSharedPrototype() throws Exception {
        addPrototype(10, "Shared", "tok-123", "<html>shared</html>");

        // Recreated while the token is checked, the screen still downloads that token.
        List<Runnable> held = holdTasks();
        // Tasks are held before confirming, so the token check cannot finish before the
        // recreation.
        ActivityController<MainActivity> controller = enterToken("tok-123");
        controller.recreate();
        // Once released, the held check runs and the recreated activity starts the loading screen.
        runHeld(held, true);
        LoadingActivity loading = launch(LoadingActivity.class, nextStarted(controller.get()));
        PrototypeActivity viewer = launch(PrototypeActivity.class, nextStarted(loading));

        // Shared prototypes are stored in a folder named by the token, not by an id.
        File index = new File(FileUtils.getPrototypeFolderPath(app, "tok-123"), "index.html");
        assertEquals("file:///" + index.getAbsolutePath(), shadowOf(webView(viewer)).getLastLoadedUrl());
        // Opened by token, the viewer's back label reads exit_button_text.
        assertEquals(app.getString(R.string.exit_button_text), ((TextView) viewer.findViewById(R.id.backText)).getText().toString());
    }

    @Test
    public void invitationTokenRules() throws Exception {
        // Big, so the right token on mobile data asks for confirmation.
        makeBig(addPrototype(10, "Shared", "tok-123", "a"));

        // Each enterToken starts a new main screen: a wrong token gets tokenError, the right one
        // confirmDownload, and once Wi-Fi only is set, downloadWiFiRestricted.
        dialog(enterToken("wrong").get(), "tokenError");
        clickOk(dialog(enterToken("tok-123").get(), "confirmDownload"));
        setWifiOnly();
        dialog(enterToken("tok-123").get(), "downloadWiFiRestricted");
    }

    @Test
    public void viewerOverlaysControlsAndFolderCheck() throws Exception {
        addPrototype(10, "Shop", null, "<html>shop</html>");
        DrawerActivity drawer = signIn(DrawerActivity.class);
        waitForRows(drawer, 1);
        // The intent the loading screen starts is kept so the viewer can be opened twice.
        Intent intent = nextStarted(launch(LoadingActivity.class, open(drawer, 0)));
        PrototypeActivity viewer = launch(PrototypeActivity.class, intent);

        // The tip fades in and out by itself, and a tap dismisses it at once.
        View tip = viewer.findViewById(R.id.tipLayer);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // After 5 s of idle time the tip has faded out.
        idleFor(5000);
        assertEquals(View.GONE, tip.getVisibility());
        // A second viewer shows the tip again, for the tap check.
        PrototypeActivity second = launch(PrototypeActivity.class, intent);
        tip = second.findViewById(R.id.tipLayer);
        tip.performClick();
        assertEquals(View.GONE, tip.getVisibility());
        // Back closes the viewer.
        second.findViewById(R.id.backContainer).performClick();
        assertTrue(second.isFinishing());

        // A two-finger tap shows the controls.
        long now = SystemClock.uptimeMillis();
        // Pointer ids 0 and 1, both at 0,0.
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Pointer down (5) or up (6) with pointer index 1 in the index bits: 5 | (1 << 8) = 261
        // and 6 | (1 << 8) = 262, the second finger going down and then up.
        int down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        for (int action : new int[] {down, up}) {
            // obtain arguments: down and event time now, 2 pointers, no meta or button state,
            // precisions 1, device 0, no edge flags, source 0 and flags 0.
            webView(viewer).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.controlsLayer).getVisibility());

        // A pinch whose moves each carry one earlier sample is no tap.
        viewer.findViewById(R.id.controlsLayer).performClick();
        // The controls were hidden by the click above; this pointer down starts a new gesture.
        webView(viewer).dispatchTouchEvent(MotionEvent.obtain(now, now, down, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        coords[1].x = 40;
        // addBatch moves the x = 0 sample into history and makes x = 40 the current one for
        // pointer 1, so the move carries one earlier sample and a shift of 40.
        move.addBatch(now, coords, 0);
        webView(viewer).dispatchTouchEvent(move);
        webView(viewer).dispatchTouchEvent(MotionEvent.obtain(now, now, up, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The shift makes this a pinch, so the controls stay hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.controlsLayer).getVisibility());

        WebViewClient client = shadowOf(webView(viewer)).getWebViewClient();
        String folder = FileUtils.getPrototypeFolderPath(app, 10);
        // A file inside the prototype's folder loads as usual (null), while a path that climbs out
        // with .. into folder 11 gets a response from the client instead.
        assertNull(client.shouldInterceptRequest(webView(viewer), "file://" + folder + "/index.html"));
        assertNotNull(client.shouldInterceptRequest(webView(viewer), "file://" + folder + "/../11/index.html"));

        viewer.findViewById(R.id.refreshContainer).performClick();
        // Refresh starts the loading screen for the same prototype id and closes the viewer.
        Intent refresh = nextStarted(viewer);
        assertEquals(LoadingActivity.class.getName(), refresh.getComponent().getClassName());
        assertEquals(10, refresh.getLongExtra(LoadingActivity.KEY_PROTOTYPE_ID, -1));
        assertTrue(viewer.isFinishing());
    }
}
