package com.jalderen.myserials.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * Spinner adapter that shows one drawable per position, closed and in the drop-down. The position
 * is the section's icon number.
 */
public class AdtSpinnerImage extends ArrayAdapter<Integer> {

    public AdtSpinnerImage(Context context, Integer[] images) {
        super(context, 0, images);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
        int padding = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        image.setPadding(padding, padding, padding, padding);
        image.setImageResource(getItem(position));
        return image;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
