/*
 * Shows the activity_person layout under an action bar and adds no behaviour of its own.
 */
package com.norvivio.cleanser;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class PersonActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
    }

}
