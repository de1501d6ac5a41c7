/*
 * Offers two choices: Reconfigure closes this screen, and APconfigure opens ApConfig and then
 * closes this screen, so going back from ApConfig does not return here.
 */
package com.peldavik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.norvivio.cleanser.R;

public class timerout extends Activity {
	
	Button Reconfigure , APconfigure;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_out);
		
		Reconfigure = (Button)findViewById(R.id.reconfigure);
		Reconfigure.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		APconfigure = (Button)findViewById(R.id.apconfigure);
		APconfigure.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//jump to the ap config
				Intent intent = new Intent();
				intent.setClass(timerout.this, ApConfig.class);
				startActivity(intent);
				finish();
			}
		});
		
		
	}
}
