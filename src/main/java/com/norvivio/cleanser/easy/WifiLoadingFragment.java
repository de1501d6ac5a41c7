/*
 * Shows the easy-setup waiting screen: an image picked by the cleaner type and six dots faded in
 * turn. Each dot starts 500 ms after the previous one and is given the time left of a shared 3000
 * ms window, so all six animations end together.
 */
package com.norvivio.cleanser.easy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norvivio.cleanser.R;

public class WifiLoadingFragment extends Fragment {
    /**
     * Only 1 and 2 change the image; 0, the value left by the no-argument constructor, keeps the
     * layout's default.
     */
    int type = 0;

    /** For the system, which re-creates the fragment with this after a rotation or restore. */
    public WifiLoadingFragment() {
    }

    /**
     * The type is kept only in this field, not in the arguments Bundle, so a fragment the system
     * re-creates uses type 0.
     */
    public WifiLoadingFragment(int cleanerType) {
        this.type = cleanerType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_easy_wifi_loading, container, false);
        ImageView cleanerType = (ImageView)view.findViewById(R.id.cleanertype);
        ImageView dot_1, dot_2, dot_3, dot_4, dot_5, dot_6;
        if(type == 1){
            cleanerType.setImageResource(R.drawable.esay_connect_img41);
        }else if(type == 2){
            cleanerType.setImageResource(R.drawable.easy_connect_loading_angel);
        }


        // Worked case: dot 4 waits 1500 ms and then runs for 3000 - 1500 = 1500 ms, ending at 3000
        // ms like the others.
        Long duration = 3000L;
        dot_1 = (ImageView) view.findViewById(R.id.dot1);
        setDotAnimation(dot_1, 0L, duration - 0L);
        dot_2 = (ImageView) view.findViewById(R.id.dot2);
        setDotAnimation(dot_2, 500L, duration - 500L);
        dot_3 = (ImageView) view.findViewById(R.id.dot3);
        setDotAnimation(dot_3, 1000L, duration - 1000L);
        dot_4 = (ImageView) view.findViewById(R.id.dot4);
        setDotAnimation(dot_4, 1500L, duration - 1500L);
        dot_5 = (ImageView) view.findViewById(R.id.dot5);
        setDotAnimation(dot_5, 2000L, duration - 2000L);
        dot_6 = (ImageView) view.findViewById(R.id.dot6);
        setDotAnimation(dot_6, 2500L, duration - 2500L);

        return view;
    }

    private void setDotAnimation(ImageView dot, Long startOffset, Long duration) {
        // Each dot gets its own copy of the animation, so setting one offset and duration does not
        // change another dot.
        Animation dot_anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fading_dots);
        dot_anim.setStartOffset(startOffset);
        dot_anim.setDuration(duration);
        // setAnimation only attaches the animation, which starts when the view is next drawn, so
        // it begins once the fragment's view is shown.
        dot.setAnimation(dot_anim);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
