/*
 * Shows a title-less screen, keeps the launching intent's "token" extra in a static field, and
 * opens ReportFault from the fault button.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class ControllerActivity extends Activity {

	public static String mUserToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.controller_activity);

		// Overwrites the shared static on each creation; it is null if the intent has no "token"
		// extra.
		mUserToken = getIntent().getStringExtra("token");

		Button cmdFault = (Button) findViewById(R.id.cmdFault);
		cmdFault.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ControllerActivity.this, ReportFault.class);
				startActivity(intent);
			}
		});
	}
}
