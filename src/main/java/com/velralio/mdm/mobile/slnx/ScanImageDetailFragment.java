/*
 * Inflates the detail layout and has Glide load the global image found at the "position" argument
 * into its ImageView.
 */
package com.velralio.mdm.mobile.slnx;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows one selected image full size, the one at argument "position" in SLNX.getGlobalImages().
 */
public class ScanImageDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scan_image_detail,
                container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
        // A missing position argument reads as 0. Glide loads asynchronously, so the view may stay
        // empty until the image arrives.
        Glide.with(getActivity()).load(SLNX.getGlobalImages().get(getArguments().getInt("position")))
                .into(imageView);
        return rootView;
    }
}
