/*
 * Fragment whose view is chosen by the public inPCPos when the view is created. -1 inflates
 * add_equipment, and any other value inflates purification_munual, including the default 0 if
 * inPCPos is never set.
 */
package com.norvivio.cleanser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvivio.cleanser.models.Cleaner;

public class PlaceholderFragment extends Fragment {
    View.OnTouchListener gestureListener;

    public Cleaner cleaner;
    public int inPCPos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView;
        // The choice is made once per view creation, so changing inPCPos later only shows once the
        // view is rebuilt.
        if (inPCPos == -1)
            rootView = inflater.inflate(R.layout.add_equipment, container, false);
        else
            rootView = inflater.inflate(R.layout.purification_munual, container, false);
        return rootView;
    }
}
