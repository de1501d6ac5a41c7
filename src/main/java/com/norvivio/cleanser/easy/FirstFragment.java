package com.norvivio.cleanser.easy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvivio.cleanser.R;

/**
 * First screen of the add-cleaner wizard: scan the cleaner's QR code (code_btn_start) or enter
 * its number (code_btn_input). Both buttons go to the listener given by the activity.
 */
public class FirstFragment extends Fragment {
    View.OnClickListener listener;

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_easy_first, container, false);
        view.findViewById(R.id.code_btn_start).setOnClickListener(listener);
        view.findViewById(R.id.code_btn_input).setOnClickListener(listener);
        return view;
    }
}
