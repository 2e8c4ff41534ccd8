/*
 * Holds one drawer menu entry: its label, two icon bitmaps decoded from resources in the
 * constructor, and a mutable selected flag that decides which bitmap getBitmap returns.
 */
package com.synezo.androidapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class DrawerMenuItem {

    final String mName;
    final Bitmap mBitmap;
    final Bitmap mBitmapSelected;
    boolean mSelected;

    public DrawerMenuItem(Context c, String name, int resID, int resIDselected, boolean selected) {
        mName = name;
        mBitmap = BitmapFactory.decodeResource(c.getResources(), resID);
        mBitmapSelected = BitmapFactory.decodeResource(c.getResources(), resIDselected);
        mSelected = selected;
    }

    public String getName() {
        return mName;
    }

    public Bitmap getBitmap() {
        return isSelected() ? mBitmapSelected : mBitmap;
    }

    public boolean isSelected() {
        return mSelected;
    }

    /**
     * Only changes the flag. A list shows the change after notifyDataSetChanged makes it redraw.
     */
    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
