package com.norvivio.cleanser.easy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvivio.cleanser.R;

/**
 * What to do on the purifier before pairing, per type (1 for numbers starting "01", 2 for "03").
 */
public class ConnectFragment extends Fragment {
    int type = 1;

    /** For the system, which re-creates the fragment with this after a rotation or restore. */
    public ConnectFragment() {
    }

    public ConnectFragment(int cleanerType) {
        this.type = cleanerType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_easy_connect, container, false);
        ImageView img = (ImageView) view.findViewById(R.id.connect_cleaner_img);
        TextView tip = (TextView) view.findViewById(R.id.connect_tip);
        if (type == 2) {
            img.setImageResource(R.drawable.easy_connect_loading_angel);
            tip.setText("请接通净化器电源，同时按住电源键和风速键5秒，听到“嘀”声后WiFi指示灯快速闪烁，然后点击“下一步”。");
        } else {
            img.setImageResource(R.drawable.esay_connect_img41);
            tip.setText("请接通净化器电源，长按WiFi键5秒，直到WiFi指示灯快速闪烁，然后点击“下一步”。");
        }
        return view;
    }
}
