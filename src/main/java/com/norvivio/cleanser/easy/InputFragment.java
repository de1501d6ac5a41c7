/*
 * Only inflates the hand-entry layout and keeps no state, so the typed number stays in the
 * layout's views for the hosting activity to read.
 */
package com.norvivio.cleanser.easy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvivio.cleanser.R;

/**
 * The cleaner's number typed by hand (InputCleanerIDET, read by EasyConnectActivity).
 */
public class InputFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_easy_input, container, false);
    }
}
