/*
 * Shows a searchable list of prototypes read from a local database, refreshes it from the network
 * on a swipe, and opens the loading or prototype screen for a tapped row. A loader builds a cursor
 * from the current filter, onLoadFinished swaps it into a SimpleCursorAdapter, and a ViewBinder
 * formats the icon, date and pending-update columns. Each filter change (search toggle, typing,
 * clearFilter) restarts the same loader so the query runs again. The fetchTask field is set for as
 * long as a network fetch runs; it blocks a second fetch, and because the instance is retained, a
 * recreated view restarts its refresh spinners.
 */
package com.synezo.androidapp.fragments;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.synezo.androidapp.JIMApplication;
import com.synezo.androidapp.R;
import com.synezo.androidapp.activities.DrawerActivity;
import com.synezo.androidapp.activities.LoadingActivity;
import com.synezo.androidapp.activities.PrototypeActivity;
import com.synezo.androidapp.fragments.dialogs.ConfirmationDialogListener;
import com.synezo.androidapp.fragments.dialogs.CredentialsErrorDialog;
import com.synezo.androidapp.fragments.dialogs.NetworkErrorDialog;
import com.synezo.androidapp.sqlite.QueryDBManager;
import com.synezo.androidapp.usernote.tasks.FetchAllPrototypesTask;
import com.synezo.androidapp.usernote.tasks.listeners.AutoLoginTaskListener;
import com.synezo.androidapp.utils.BitMapUtils;
import com.synezo.androidapp.utils.FileUtils;
import com.synezo.androidapp.utils.NetworkAccessibilityManager;
import com.synezo.androidapp.utils.SignOutUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrototypesListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Every restartLoader call uses this one id, so each restart replaces the previous query
     * rather than adding a second loader.
     */
    private static final int LOADER_ID = 0;
    /**
     * Request codes for startActivityForResult; onActivityResult handles both in the same way.
     */
    private static final int LOADING_INTENT__RESULT_ID = 1;
    private static final int PROTOTYPE_INTENT__RESULT_ID = 2;

    public static final String STATE_SEARCH_VISIBLE = "state_search_visible";

    private SimpleCursorAdapter adapter;
    SwipeRefreshLayout swipeLayout;
    SwipeRefreshLayout emptySwipeLayout;
    View rootView;
    EditText searchInput;
    /**
     * Non-null exactly while a fetch is running: onRefresh sets it and finishFetch resets it to
     * null on every outcome.
     */
    FetchAllPrototypesTask fetchTask;
    Handler handler = new Handler();
    /**
     * Null means no filtering; onCreateLoader passes it to the query when the loader is created.
     */
    private String filter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fetchTask, filter and the adapter across activity
        // recreation, so a running fetch and the active search survive a configuration change.
        setRetainInstance(true);
    }

    /**
     * Only the query is reset; searchInput keeps its text and visibility.
     */
    public void clearFilter() {
        filter = null;
        getLoaderManager().restartLoader(LOADER_ID, null, PrototypesListFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, because every init helper looks up its views through rootView.
        rootView = inflater.inflate(R.layout.prototypes, container, false);

        // Has to come before populatePrototypeList, which uses emptySwipeLayout as the list's
        // empty view; in the other order that view would still be null.
        initSwipeRefresh();

        populatePrototypeList();

        initSearchInput();

        initClickListeners();

        // INVISIBLE rather than GONE keeps the button's space in the layout when the drawer can't
        // be closed.
        if (getActivity() instanceof DrawerActivity) {
            boolean closeable = ((DrawerActivity) getActivity()).isCloseable();
            rootView.findViewById(R.id.BtnSlide).setVisibility(closeable ? View.VISIBLE : View.INVISIBLE);
        }

        return rootView;
    }

    private void initClickListeners() {
        rootView.findViewById(R.id.search_button).setOnClickListener(this);
        rootView.findViewById(R.id.liveViewPanel).setOnClickListener(this);
        rootView.findViewById(R.id.BtnSlide).setOnClickListener(this);
    }

    private void initSwipeRefresh() {
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.turquoise, R.color.turquoise_light, R.color.turquoise_lighter, R.color.turquoise_lightest);
        // A retained fetch may still be running when the view is recreated, so the spinner is
        // shown again to match.
        if (fetchTask != null) {
            swipeLayout.setRefreshing(true);
        }
        // A second refresh layout wraps the empty view, so a swipe can still start a fetch when
        // the list has no rows.
        emptySwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.empty_swipe_container);
        emptySwipeLayout.setOnRefreshListener(this);
        emptySwipeLayout.setColorScheme(R.color.turquoise, R.color.turquoise_light, R.color.turquoise_lighter, R.color.turquoise_lightest);
        if (fetchTask != null) {
            emptySwipeLayout.setRefreshing(true);
        }
    }

    private void initSearchInput() {
        searchInput = (EditText) rootView.findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text changes while the field is hidden leave the filter untouched;
                // toggleSearchVisibility sets the filter itself when it shows or hides the field.
                if (searchInput.getVisibility() == View.VISIBLE) {
                    filter = s.toString();
                    getLoaderManager().restartLoader(LOADER_ID, null, PrototypesListFragment.this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Filtering already happens on each keystroke, so the search action only hides the
                // keyboard; other actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void populatePrototypeList() {
        ListView list = (ListView) rootView.findViewById(R.id.list);
        list.setFocusableInTouchMode(false);
        list.setEmptyView(emptySwipeLayout);

        getLoaderManager().restartLoader(LOADER_ID, null, PrototypesListFragment.this);

        // Matched to uiBindTo by position: name to prototype_name, lastupdate to last_update, and
        // so on.
        String[] uiBindFrom = {"name", "lastupdate", "pendingupdate", "iconfilename"};
        int[] uiBindTo = {R.id.prototype_name, R.id.last_update, R.id.updatePending, R.id.prototype_icon};

        // Starts with no cursor; rows appear once onLoadFinished swaps in the loaded cursor. Flags
        // 0 means the adapter registers no content observer of its own.
        adapter = new SimpleCursorAdapter(
                getActivity(), R.layout.list_prototype_item,
                null, uiBindFrom, uiBindTo, 0);


        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Returning true tells the adapter this view is already bound; false, as for the
                // name column, falls back to the adapter's default text binding.
                if (view.getId() == R.id.prototype_icon) {
                    ImageView imageView = (ImageView) view;
                    String imageFileName = cursor.getString(cursor.getColumnIndex("iconfilename"));
                    if (imageFileName != null) {
                        File imageFile = new File(FileUtils.getImageStorageDir(getActivity().getApplicationContext()), imageFileName);
                        // The icon file is read from disk and decoded on each bind, with 400 and
                        // 400 passed as the size arguments.
                        imageView.setImageBitmap(BitMapUtils.decodeBitmap(imageFile.getAbsolutePath(), 400, 400));
                    } else {
                        imageView.setImageResource(R.drawable.noicon);
                    }
                    return true;
                } else if (view.getId() == R.id.last_update) {
                    TextView dateView = (TextView) view;
                    long millisDate = cursor.getLong(cursor.getColumnIndex("lastupdate"));
                    // lastupdate is read as epoch milliseconds and formatted in the default time
                    // zone; in UTC, 86400000 becomes "Last update 02/01/1970".
                    DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                    String date = "Last update " + df.format(new Date(millisDate));
                    dateView.setText(date);
                    return true;
                } else if (view.getId() == R.id.updatePending) {
                    View pendingUpdate = view;
                    // Any non-zero value counts as pending: 1 shows the marker, 0 hides it,
                    // keeping its space.
                    boolean updatePending = (cursor.getInt(cursor.getColumnIndex("pendingupdate")) != 0);
                    pendingUpdate.setVisibility(updatePending ? View.VISIBLE : View.INVISIBLE);
                    return true;
                }

                return false;
            }
        });

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the row's _id value from the cursor, which CursorAdapter requires, not the
                // list position.
                prototypeSelected(id);
            }
        });
    }

    /**
     * With a network, the loading screen runs first. Offline, a prototype with a pending update
     * can't be opened and an error is shown; otherwise it opens straight from local data.
     */
    private void prototypeSelected(long prototypeID) {
        if (NetworkAccessibilityManager.isNetworkAvailable(getActivity().getApplicationContext())) {
            navigateToLoadingActivity(prototypeID);
        } else if (QueryDBManager.isUpdatePending(getActivity().getApplicationContext().getContentResolver(), prototypeID)) {
            showNetworkErrorDialog();
        } else {
            navigateToPrototypeActivity(prototypeID);
        }
    }

    @Override
    public void onRefresh() {
        // Swipes made while a fetch is running are ignored, so only one task runs at a time.
        if (fetchTask == null) {
            Tracker t = ((JIMApplication) getActivity().getApplication()).getTracker();
            t.send(new HitBuilders.EventBuilder().setCategory("internal").setAction("swipe").setLabel("fetch prototypes").build());

            if (NetworkAccessibilityManager.isNetworkAvailable(getActivity().getApplicationContext())) {
                AutoLoginTaskListener fetchTaskListener = new AutoLoginTaskListener() {
                    @Override
                    public void onProgressUpdate(int percentage) {
                    }

                    // Shared by all four outcomes: stops both spinners, redraws the rows and
                    // clears fetchTask so the next swipe can fetch again. The null checks cover
                    // views not yet created.
                    private void finishFetch() {
                        if (swipeLayout != null) {
                            swipeLayout.setRefreshing(false);
                        }

                        if (emptySwipeLayout != null) {
                            emptySwipeLayout.setRefreshing(false);
                        }

                        // Redraws rows from the current cursor; it doesn't run the query again.
                        adapter.notifyDataSetChanged();
                        fetchTask = null;
                    }

                    @Override
                    public void onAutoLoginFail() {
                        finishFetch();
                        // The dialog signs the user out on either button, so a login failure
                        // always ends the session.
                        showCredentialsErrorDialog();
                    }

                    @Override
                    public void onUnsuccessfulExecute() {
                        finishFetch();
                        showNetworkErrorDialog();
                    }

                    @Override
                    public void onUsernoteUnreachable() {
                        finishFetch();
                        showNetworkErrorDialog();
                    }

                    @Override
                    public void onSuccessfulExecute() {
                        finishFetch();
                    }
                };

                // The application context is passed so the task holds no reference to the
                // activity.
                fetchTask = new FetchAllPrototypesTask(getActivity().getApplicationContext(), fetchTaskListener);
                fetchTask.execute();
            } else {
                showNetworkErrorDialog();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The filter is captured when the loader is created, which is why each change goes through
        // restartLoader rather than initLoader.
        return QueryDBManager.createPrototypesCursorLoader(getActivity().getApplicationContext(), filter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The check is across all prototypes, ignoring the filter: if rows exist but none match
        // "abc", the empty view says no results rather than that the list is empty.
        updateEmptyListText();

        this.adapter.swapCursor(data);

    }

    private void updateEmptyListText() {
        TextView text = (TextView) rootView.findViewById(R.id.textEmptyView);
        boolean existPrototypes = QueryDBManager.existsPrototypes(getActivity().getApplicationContext().getContentResolver());
        text.setText(existPrototypes ? R.string.list_no_results : R.string.list_prototypes_empty);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor before the loader closes it.
        adapter.swapCursor(null);
    }

    private void toggleSearchVisibility() {
        searchInput.setVisibility(searchInput.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        // Hiding the field clears the filter but keeps its text. For example, hiding it with "abc"
        // shows the full list, and showing it again filters by "abc".
        this.filter = searchInput.getVisibility() == View.VISIBLE ? searchInput.getText().toString() : null;
        getLoaderManager().restartLoader(LOADER_ID, null, PrototypesListFragment.this);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (searchInput.getVisibility() == View.VISIBLE) {
            // Needed before requestFocus, since the field can't take focus in touch mode
            // otherwise.
            searchInput.setFocusableInTouchMode(true);
            searchInput.requestFocus();
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);

            Tracker t = ((JIMApplication) getActivity().getApplication()).getTracker();
            t.send(new HitBuilders.EventBuilder().setCategory("internal").setAction("click").setLabel("show search input").build());
        } else {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    private void showNetworkErrorDialog() {
        DialogFragment newFragment = new NetworkErrorDialog();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(newFragment, "networkError");
        // Called from task callbacks that may run after the activity saved its state; a plain
        // commit would throw IllegalStateException then.
        transaction.commitAllowingStateLoss();
    }

    private void showCredentialsErrorDialog() {
        CredentialsErrorDialog newFragment = new CredentialsErrorDialog();
        newFragment.setConfirmationListener(new ConfirmationDialogListener() {
            @Override
            public void okSelected() {
                SignOutUtils.signOut(getActivity());
            }

            @Override
            public void cancelSelected() {
                SignOutUtils.signOut(getActivity());
            }
        });

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(newFragment, "credentialsError");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes just tell the drawer activity to track again; resultCode and data are not
        // read.
        switch (requestCode) {
            case LOADING_INTENT__RESULT_ID:
            case PROTOTYPE_INTENT__RESULT_ID:
                if (getActivity() instanceof DrawerActivity) {
                    ((DrawerActivity) getActivity()).trackActivity();
                }
                break;
            default:
                break;
        }
    }

    private void navigateToLoadingActivity(long prototypeID) {
        Intent loadingActivity = new Intent(getActivity(), LoadingActivity.class);
        // Both navigations pass the id under the same extra key.
        loadingActivity.putExtra("key_extra_prototype_id", prototypeID);
        startActivityForResult(loadingActivity, LOADING_INTENT__RESULT_ID);
    }

    private void navigateToPrototypeActivity(long prototypeID) {
        Intent prototypeActivity = new Intent(getActivity(), PrototypeActivity.class);
        prototypeActivity.putExtra("key_extra_prototype_id", prototypeID);
        startActivityForResult(prototypeActivity, PROTOTYPE_INTENT__RESULT_ID);
        // Runs right after the launch and only redraws the current rows.
        adapter.notifyDataSetChanged();
    }

    public void liveViewSelected() {
        Intent loadingActivity = new Intent(getActivity(), LoadingActivity.class);
        // Live view has no prototype, so it sends a flag extra instead of an id.
        loadingActivity.putExtra("key_extra_is_live_view", true);
        startActivityForResult(loadingActivity, LOADING_INTENT__RESULT_ID);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_button) {
            toggleSearchVisibility();
        } else if (v.getId() == R.id.liveViewPanel) {
            liveViewSelected();
        } else if (v.getId() == R.id.BtnSlide) {
            // Hides the keyboard and clears focus before the drawer moves, so the keyboard doesn't
            // stay over the drawer.
            if (searchInput.getVisibility() == View.VISIBLE) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                searchInput.clearFocus();
            }
            if (getActivity() instanceof DrawerActivity) {
                ((DrawerActivity) getActivity()).toggleDrawerOpen();
            }
        }
    }

    /**
     * Requires onCreateView to have run, since rootView and both swipe layouts are used directly;
     * disabling the swipe layouts also blocks refresh.
     */
    public void enableViews(boolean enabled) {
        rootView.findViewById(R.id.search_button).setEnabled(enabled);
        rootView.findViewById(R.id.liveViewPanel).setEnabled(enabled);
        rootView.findViewById(R.id.list).setEnabled(enabled);
        swipeLayout.setEnabled(enabled);
        emptySwipeLayout.setEnabled(enabled);
    }
}
