/*
 * Renders drawer menu entries as list rows, inflating a row layout or reusing a recycled one, and
 * styles each row from its item's selected flag. A selected item gets a turquoise background,
 * white text and a white arrow; an unselected one gets no background, the drawer text colour and a
 * grey arrow.
 */
package com.synezo.androidapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synezo.androidapp.R;

public class DrawerMenuAdapter extends ArrayAdapter<DrawerMenuItem> {
    private final LayoutInflater mInflater;

    public DrawerMenuAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own row layout. Items are supplied
        // later through add.
        super(context, 0);
        mInflater = LayoutInflater.from(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup v;
        if (convertView == null) {
            v = (ViewGroup) mInflater.inflate(R.layout.list_menu_item, parent, false);
        } else {
            v = (ViewGroup) convertView;
        }

        final DrawerMenuItem dmi = getItem(position);

        final View panel = v.findViewById(R.id.menuItemPanel);
        final ImageView iconView = (ImageView) v.findViewById(R.id.menuItemIcon);
        final ImageView arrowIcon = (ImageView) v.findViewById(R.id.arrowIcon);
        final TextView nameView = (TextView) v.findViewById(R.id.menuItemName);

        // Each styled property is set in both branches. This way a recycled row that showed a
        // selected item loses its highlight, and resource 0 clears the background.
        panel.setBackgroundResource(dmi.isSelected() ? R.color.turquoise : 0);
        iconView.setImageBitmap(dmi.getBitmap());
        nameView.setText(dmi.getName());
        nameView.setTextColor(dmi.isSelected() ? nameView.getResources().getColor(R.color.white) : nameView.getResources().getColor(R.color.drawer_text));
        arrowIcon.setImageDrawable(dmi.isSelected() ? arrowIcon.getResources().getDrawable(R.drawable.arrow_white) : arrowIcon.getResources().getDrawable(R.drawable.arrow_grey));

        return v;
    }
}
