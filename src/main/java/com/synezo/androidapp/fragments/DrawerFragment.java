/*
 * Builds the navigation drawer. Its header shows the stored user's name, email and picture, read
 * from the local database, and below it a two-entry menu leads to the prototype list and the about
 * screen. The entry marked selected comes from the visible-fragment tag, which is taken from the
 * arguments at creation and later from setTagVisibleFragment. Clicking an entry moves the
 * highlight to it and notifies the host activity, which must implement
 * OnDrawerItemSelectedListener; onAttach checks this.
 */
package com.synezo.androidapp.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synezo.androidapp.R;
import com.synezo.androidapp.adapters.DrawerMenuAdapter;
import com.synezo.androidapp.adapters.DrawerMenuItem;
import com.synezo.androidapp.sqlite.QueryDBManager;
import com.synezo.androidapp.usernote.parsers.LoginXMLParser;
import com.synezo.androidapp.utils.BitMapUtils;
import com.synezo.androidapp.utils.FileUtils;

import java.io.File;

public class DrawerFragment extends Fragment {

    public static final String ARG_VISIBLE_FRAGMENT = "argument_visible_fragment";

    protected static final String TAG_ABOUT_FRAGMENT = "tag_about_fragment";
    protected static final String TAG_PROTOTYPES_LIST_FRAGMENT = "tag_prototypes_list_fragment";

    private OnDrawerItemSelectedListener mCallback;
    private DrawerMenuAdapter adapter;
    protected View drawer;

    /**
     * Stays the prototype list tag when there are no arguments or they carry no tag.
     */
    private String tagVisibleFragment = TAG_PROTOTYPES_LIST_FRAGMENT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawer = inflater.inflate(R.layout.drawer_menu, container, false);

        Bundle args = getArguments();

        if (args != null) {
            // Read before populateDrawerList, which uses the tag to choose the initially selected
            // entry.
            tagVisibleFragment = args.getString(ARG_VISIBLE_FRAGMENT, TAG_PROTOTYPES_LIST_FRAGMENT);
        }

        fillUserData();
        populateDrawerList();

        return drawer;
    }

    /**
     * Must be called after onCreateView has built the adapter. Index 0 is the prototype entry and
     * index 1 the about entry, matching the add order in populateDrawerList. A tag that matches
     * neither leaves both unselected.
     */
    public void setTagVisibleFragment(String fragmentTag) {
        tagVisibleFragment = fragmentTag;

        adapter.getItem(0).setSelected(TAG_PROTOTYPES_LIST_FRAGMENT.equals(tagVisibleFragment));
        adapter.getItem(1).setSelected(TAG_ABOUT_FRAGMENT.equals(tagVisibleFragment));

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnDrawerItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDrawerItemSelectedListener");
        }
    }

    protected void fillUserData() {
        TextView usernameTextView = (TextView) drawer.findViewById(R.id.drawer_username);
        TextView emailTextView = (TextView) drawer.findViewById(R.id.drawer_email);
        ImageView imageView = (ImageView) drawer.findViewById(R.id.drawer_userimage);

        LoginXMLParser.User user = QueryDBManager.getUserInfo(getActivity().getApplicationContext().getContentResolver());
        // With no stored user, the header views keep what the layout gives them. A user without an
        // image file name gets the nouser placeholder.
        if (user != null) {
            usernameTextView.setText(user.name + " " + user.surname);
            emailTextView.setText(user.email);
            if (user.imageFileName != null) {
                // The stored file name is resolved against the image storage directory from
                // FileUtils before decoding.
                File imageFile = new File(FileUtils.getImageStorageDir(getActivity().getApplicationContext()), user.imageFileName);
                imageView.setImageBitmap(BitMapUtils.decodeBitmap(imageFile.getAbsolutePath(), 400, 400));
            } else {
                imageView.setImageResource(R.drawable.nouser);
            }

        }
    }

    protected void populateDrawerList() {
        ListView menuList = (ListView) drawer.findViewById(R.id.list);
        menuList.setFocusableInTouchMode(false);
        adapter = new DrawerMenuAdapter(getActivity());
        // The add order fixes the positions that setTagVisibleFragment and the click listener rely
        // on. For example, with tag tag_about_fragment, entry 0 starts unselected and entry 1
        // selected.
        adapter.add(new DrawerMenuItem(getActivity(), getString(R.string.prototypes), R.drawable.folder_green_lateral, R.drawable.folder_white_lateral, TAG_PROTOTYPES_LIST_FRAGMENT.equals(tagVisibleFragment)));
        adapter.add(new DrawerMenuItem(getActivity(), getString(R.string.about), R.drawable.about_green_lateral, R.drawable.about_white_lateral, TAG_ABOUT_FRAGMENT.equals(tagVisibleFragment)));

        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both entries are updated before notifying, so exactly one row is highlighted,
                // and then the host is told. Positions other than 0 and 1 are ignored.
                if (position == 0) {
                    adapter.getItem(position).setSelected(true);
                    adapter.getItem(1).setSelected(false);
                    adapter.notifyDataSetChanged();
                    mCallback.onPrototypeListSelected();
                } else if (position == 1) {
                    adapter.getItem(position).setSelected(true);
                    adapter.getItem(0).setSelected(false);
                    adapter.notifyDataSetChanged();
                    mCallback.onAboutSelected();
                }

            }
        });
    }


    /**
     * Callback interface that all activities using this fragment must implement
     * to receive item click callbacks.
     */
    public interface OnDrawerItemSelectedListener {
        public void onPrototypeListSelected();

        public void onAboutSelected();
    }
}
