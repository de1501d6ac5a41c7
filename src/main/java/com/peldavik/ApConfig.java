/*
 * Lets the user send Wi-Fi station settings to a device reached over the phone's current Wi-Fi,
 * and list devices found by a broadcast scan. Each button listener sets one of the flags
 * Is_scan_device, Is_scan_network or Is_config and starts the shared Config_device runnable on a
 * new thread. That thread does the network work and posts a message whose what code the handler
 * built in UI_Refresh turns into toasts, dialogs or list rows. onResume decides whether the phone
 * is joined to a device by its BSSID prefix and records the gateway as dest_ip. Every HTTP step
 * goes through GetHttps with a Basic Authorization header built from the user name and password
 * fields.
 */
package com.peldavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Formatter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.rak415_scan_config.RAK415_Scan_Config;
import com.norvivio.cleanser.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class ApConfig extends Activity {
	TextView Ap_statu , Goto_netswitch , Goto_easyconfig;
	
	EditText User_name , User_Psk , Ap_ssid, Ap_psk;
	
	ImageButton Ap_eye , Ap_scan;
	
	Button Ap_config , Scan;
	
	ListView AP_Recvlist;
	
	SimpleAdapter AP_RecvlistAdapter;  
	
	ArrayList<HashMap<String, Object>> AP_RecvlistItem ;
	
	ProgressBar Ap_progress;
	
	Handler UI_Refresh_Handler = null;
	
	/**
	 * dest_ip and mac are filled only by onResume when the BSSID matches the device prefix;
	 * dest_ip is the host of every HTTP request.
	 */
	String dest_ip = "" , mac = "";
	int dest_port = 80;
	
	/**
	 * Each SSID on the sta_search.html page is the text between the first two single quotes after
	 * an occurrence of keyString, so "selectedSSIDChange('Home')" yields Home.
	 */
	String keyString = "selectedSSIDChange(";
	String keyFlag = "'";
	/**
	 * Filled by the worker thread, then read and cleared by the handler on the UI thread.
	 */
	ArrayList<String> ssids = new ArrayList();
	
	/**
	 * Replaced by the result of RAK415_Scan_Config.Scan; the handler reads its rows until one has
	 * an all-zero Mac.
	 */
	byte[][] RAK415Info = null ;
	ArrayList<RAKInfo> RAKNodes ;
	RAKInfo node = null;
	/**
	 * Message what codes posted by Config_device and switched on in the handler; each value must
	 * stay distinct.
	 */
	int SHOW_NETWORK_LIST = 0 ;
	int CONFIG_SUCCESS = 1 ;
	int SSID_IS_EMPTY = 2;
	int CONNECT_DEVICE_FAILED = 3;
	int RESET_SUCCESS = 4 ;
	int SHOW_SCAN_DEVICE = 5;
	int ERROR_CODE = 6;
	
	/**
	 * Holds the "ERROR:" text from GetHttps, set on the worker thread just before an ERROR_CODE
	 * message is posted.
	 */
	String Error = "";
	
	private WLANAPI mWifiAdmin;
	
	/**
	 * Set by onResume and gates the HTTP branch of Config_device.
	 */
	boolean Is_connect_rak = false ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apconfig);

		// Allocated here so the handler can read 100 rows even if no scan has replaced the array.
		RAK415Info = new byte[100][43];
		
		RAKNodes = new ArrayList();
		
		Ap_statu = (TextView)findViewById(R.id.ap_status);
		
		Goto_netswitch = (TextView)findViewById(R.id.gotonetswitch);
		Goto_netswitch.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		Goto_netswitch.setOnClickListener(Goto_netswitchclick);
		
		
		User_name = (EditText)findViewById(R.id.user_name);
		
		User_Psk = (EditText)findViewById(R.id.user_psk);
		
		Ap_ssid = (EditText)findViewById(R.id.ap_ssid);
		
		Ap_psk = (EditText)findViewById(R.id.ap_psk);
		
		Ap_eye = (ImageButton)findViewById(R.id.ap_eye);
		Ap_eye.setOnClickListener(Ap_eye_click);
		
		Ap_scan = (ImageButton)findViewById(R.id.ap_scan);
		Ap_scan.setOnClickListener(Ap_scan_click);

		Ap_progress = (ProgressBar)findViewById(R.id.ap_progress);
		
		Ap_config = (Button)findViewById(R.id.ap_config);
		Ap_config.setOnClickListener(Ap_config_click);
		
		Scan = (Button)findViewById(R.id.scan_module);
		Scan.setOnClickListener(Scan_module_click);
		
		
		//scanned device list
		AP_Recvlist = (ListView)findViewById(R.id.AP_Recv_list);
		AP_RecvlistItem = new ArrayList();
		// Only "id" and "info" are put by AP_AddListItem, which fill the easyconfig_id and
		// easyconfig_info views.
		AP_RecvlistAdapter = new SimpleAdapter(this, AP_RecvlistItem, R.layout.list_item, new String[] {"icon", "id","info" }, 
			new int[] {R.id.ItemIcon,R.id.easyconfig_id, R.id.easyconfig_info}); 
		AP_Recvlist.setAdapter(AP_RecvlistAdapter);
		
		mWifiAdmin = new WLANAPI(ApConfig.this);
		
		// The handler is created on the UI thread here, before any listener can start a worker, so
		// every posted message runs on the UI thread.
		UI_Refresh();
		
		
	}
	
	
	 void UI_Refresh(){
	    	UI_Refresh_Handler = new Handler(){
	    		@Override
				public void handleMessage(Message msg){
	    			if(msg.what == SHOW_NETWORK_LIST){
	    				
	    				if(ssids.size()>0){
	    					AlertDialog.Builder builder = new AlertDialog.Builder(ApConfig.this);
		    				builder.setTitle("Choose a network");
		                    // Copied into a final array because the click listener reads the names
		                    // after ssids is cleared below.
		                    final String[] networks = new String[ssids.size()];
		                    for(int n = 0; n<ssids.size();n++)
		                    {
		                            networks[n]=ssids.get(n).toString();
		                    }
		                    
		                    builder.setItems(networks, new android.content.DialogInterface.OnClickListener(){

		                            @Override
		                            public void onClick(DialogInterface dialog, int which) {
		                        	    Ap_ssid.setText(networks[which]);
		                        	    // Uses the chosen SSID as the preferences file name, so a
		                        	    // password saved by Ap_config_click for that SSID is
		                        	    // refilled; an SSID never saved gives an empty field.
		                        	    SharedPreferences easyConfig_Sp = getSharedPreferences(Ap_ssid.getText().toString(), MODE_PRIVATE);
		                        	    String psk = easyConfig_Sp.getString("psk", "");
		                        	    Ap_psk.setText(psk);
		                                dialog.dismiss();
		                                
		                            }
		                    });
		                    builder.show();
		                    
		                    // Cleared after the dialog is built so the next scan starts empty; the
		                    // dialog keeps its own copy in networks.
		                    ssids.clear();
	    				}
	    				else{
	    					DisplayToast("Get network list failed");
	    				}
	    				
	    			}
	    			else if(msg.what == CONFIG_SUCCESS){
	    				DisplayToast("Config success,reset device...");
	    			}
	    			else if(msg.what == SSID_IS_EMPTY){
	    				DisplayToast("SSID can't be empty");
	    			}
	    			else if(msg.what == CONNECT_DEVICE_FAILED){
	    				DisplayToast("Mobile phone didn't connect to RAK device");
	    			}
	    			else if(msg.what == RESET_SUCCESS){
	    				DisplayToast("Reset success");
	    				AlertDialog.Builder builder = new AlertDialog.Builder(ApConfig.this);
						builder.setMessage("Switch to the network have configured");
		              	builder.setTitle("Switch network");
		              	builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
		              		public void onClick(DialogInterface dialog, int arg1) {
		              			// Opens the system Wi-Fi settings so the user can join the network
		              			// just configured.
		              			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		              			startActivity(intent);
		              			dialog.dismiss();
		              			
		              		}});
		              	builder.create().show();
	    			}
	    			else if(msg.what == SHOW_SCAN_DEVICE){
	    				// Re-enables the button that Scan_module_click disabled while the scan
	    				// ran.
	    				Scan.setEnabled(true);
	    				// Walks at most 100 rows; a row whose Mac is all zeros ends the list, so
	    				// if row 2 is all zeros only rows 0 and 1 become list items.
	    				for(int i = 0 ; i < 100 ; i++){
	    					RAKNodes.add(new RAKInfo(RAK415Info[i]));
	    					// RAKNodes is cleared after every pass, so index i is always the node
	    					// just added.
	    					node = RAKNodes.get(i);
	    					if(node.Mac.equals("00:00:00:00:00:00"))
	    						break;
	    					
	    					AP_AddListItem(node.Ip, node.Mac);
	    				}
	    				RAKNodes.clear();
	    				
	    			}
	    			else if(msg.what == ERROR_CODE){
	    				DisplayToast(Error);
	    			}
	    			
	    			super.handleMessage(msg);
	    		}
	    	};
	    }
	
	@Override
	protected void onResume(){
		super.onResume();
		if (mWifiAdmin.Wifi_Is_Open()) {
			mWifiAdmin = new WLANAPI(ApConfig.this);
			Is_connect_rak = false;
			// Upper-cased so the match against the upper-case prefix below does not depend on
			// letter case.
			String get_mac = mWifiAdmin.getBSSID().toUpperCase();
			// Only a BSSID with this prefix counts as the device; any other leaves Is_connect_rak
			// false, so Config_device reports CONNECT_DEVICE_FAILED.
			if(get_mac.startsWith("60:C5:A8:")) {
				
				mac = get_mac; 
				
				// The gateway of the joined network is taken as the device address;
				// formatIpAddress turns the int into dotted form.
				dest_ip = Formatter.formatIpAddress(mWifiAdmin.getGateway());
				
				 
				
				Ap_statu.setTextColor(0xFFFFFFFF);
				Ap_statu.setText("Have been connected to RAK device:" + mac);
				Is_connect_rak = true;
			}
			else{
				Ap_statu.setTextColor(0xFFFF0000);
				Ap_statu.setText("Haven't been connected to RAK device");
			}
		}
		else{
			Is_connect_rak = false;
			DisplayToast("The network is unavailable, please check the network");
		}
	}
	
	
	/**
	 * Appends one row and refreshes the list; it touches the adapter, so it is called only from
	 * the handler on the UI thread.
	 */
	private void AP_AddListItem(String id,String info )
	{
		HashMap<String, Object> map;
        map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("info", info);
        AP_RecvlistItem.add(map);
        AP_RecvlistAdapter.notifyDataSetChanged();    
	}
	
	
	 View.OnClickListener Goto_easyconfig_click = new OnClickListener() {
		 
			@Override
			public void onClick(View v) {
				finish();
			}
	 };
	 View.OnClickListener Goto_netswitchclick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// jump to the cellphone network
			Intent intent = new  Intent(Settings.ACTION_WIFI_SETTINGS);  
			startActivity(intent);
		}
	};
	 
	 /**
	  * Each click flips psk_open; true shows the Wi-Fi password as plain text and false masks it.
	  */
	 boolean psk_open = false;
	 View.OnClickListener Ap_eye_click = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				psk_open = !psk_open;
				if(psk_open){
					Ap_psk.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); 
				}else{
					Ap_psk.setTransformationMethod(PasswordTransformationMethod.getInstance()); 
				}
				
			}
	 };
	 
	 
	 /**
	  * These flags are written on the UI thread and read and reset by Config_device on a worker
	  * thread.
	  */
	 boolean Is_scan_network = false;
	 View.OnClickListener Ap_scan_click = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Is_scan_network = true;
					new Thread(Config_device).start();
				}
		 };
		 
	 boolean Is_config = false;
	 View.OnClickListener Ap_config_click = new OnClickListener() {
		 
			 @Override
			 public void onClick(View v) {
				// save the password
				SharedPreferences easyConfig_Sp = getSharedPreferences(Ap_ssid.getText().toString(), MODE_PRIVATE);
				SharedPreferences.Editor easyConfig_SpEditor = easyConfig_Sp.edit();
				easyConfig_SpEditor.putString("psk", Ap_psk.getText().toString());
				easyConfig_SpEditor.commit();
				
				Is_config = true;
				new Thread(Config_device).start();
			}
	};
	
	
	boolean Is_scan_device = false ;
	View.OnClickListener Scan_module_click = new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				
				if (mWifiAdmin.Wifi_Is_Open()) {
					Scan.setEnabled(false);
					mWifiAdmin = new WLANAPI(ApConfig.this);
					// Old rows are dropped so the list shows only this scan's devices.
					AP_RecvlistItem.clear();
					AP_RecvlistAdapter.notifyDataSetChanged();
					Is_scan_device = true;
					new Thread(Config_device).start();
					
				}
				else{
					Is_connect_rak = false;
					DisplayToast("The network is unavailable, please check the network");
				}
			}
	};
	
	 /**
	  * Branch order: a device scan wins over everything; otherwise, when connected, a pending
	  * network scan and then a pending config may both run in the same pass; otherwise both
	  * pending flags are dropped and a failure is posted.
	  */
	 Runnable Config_device = new Runnable() {

			@Override
			public void run() {
				
				if(Is_scan_device){
					int i = ~mWifiAdmin.mDhcpInfo.netmask | mWifiAdmin.mDhcpInfo.gateway;// broadcast address of the network
					String BoardCastIP = Formatter.formatIpAddress(i);
					if (BoardCastIP != null) {
						RAK415Info = RAK415_Scan_Config.Scan(BoardCastIP);
					}
					// Reset before posting so the next Scan click starts a fresh scan.
					Is_scan_device = false;
					
					Message msg = new Message();
			    	msg.what = SHOW_SCAN_DEVICE;
			    	UI_Refresh_Handler.sendMessage(msg);
				}
				else if(Is_connect_rak){
					
					// NO_WRAP keeps a newline out of the header value; user "a" with password "b"
					// encodes "a:b" as YTpi.
					String admin_info = User_name.getText().toString() + ":"+  User_Psk.getText().toString();
					admin_info = " Basic "+ Base64.encodeToString(admin_info.getBytes(),Base64.NO_WRAP);
					
					if(Is_scan_network){
						// An empty result means the page had no lines, and nothing is posted; an
						// "ERROR:" result means the request threw.
						String Recv_Str = GetHttps("http://"+ dest_ip+":"+"80"+"/sta_search.html", "", admin_info,"GET");
						if (!Recv_Str.equals("")) {
							if(!Recv_Str.startsWith("ERROR:")){
								ssids.clear();
								Is_scan_network = false;
								int position = 0 ;
								// Takes at most 6 SSIDs; a missing keyString, opening quote or
								// closing quote stops the search early.
								for (int i = 0; i < 6 ; i++) {
									int index = Recv_Str.indexOf(keyString,position);
									if( index == -1){
										break;
									}
									position = index + keyString.length();
									index = Recv_Str.indexOf(keyFlag,position);
									if( index == -1){
										break;
									}
									position = index + keyFlag.length();
									index = Recv_Str.indexOf(keyFlag,position);
									if( index == -1){
										break;
									}
									ssids.add(Recv_Str.substring(position, index ));
									position = index + keyFlag.length();;
								}
								
								Message msg = new Message();
						    	msg.what = SHOW_NETWORK_LIST;
						    	UI_Refresh_Handler.sendMessage(msg);
							}
							else{
								Error = Recv_Str;
								Message msg1 = new Message();
								msg1.what = ERROR_CODE;
								UI_Refresh_Handler.sendMessage(msg1);
							}
							
						}
						// Cleared whether or not the request succeeded, so a failed scan is not
						// retried on the next run.
						Is_scan_network = false;
					}

					
					 if(Is_config){
						 if(Ap_ssid.getText().toString().equals("")){
							 Message msg = new Message();
						     msg.what = SSID_IS_EMPTY;
						     UI_Refresh_Handler.sendMessage(msg);
						 }
						 else{
							 String Ap_config_data  = "";
							 // sta_psk is left out when the password is empty; formValue
							 // URL-encodes each value, so "My Net" is sent as My+Net.
							 if(Ap_psk.getText().toString().equals("")){
								 Ap_config_data  = "wifi_mode=STA&sta_ssid=" + formValue(Ap_ssid.getText().toString());
									
							 }
							 else{
								Ap_config_data  = "wifi_mode=STA&sta_ssid=" + formValue(Ap_ssid.getText().toString()) + "&sta_psk=" + formValue(Ap_psk.getText().toString());
							 }
							 
							 
							String Recv_Str  = GetHttps("http://"+ dest_ip+":"+"80"+"/save_success.html", Ap_config_data, admin_info,"POST");
							if (!Recv_Str.equals("")) {
								if(!Recv_Str.startsWith("ERROR:")){
									// CONFIG_SUCCESS is posted before the reset request, so its
									// toast appears even if the reset then fails.
									Message msg = new Message();
							    	msg.what = CONFIG_SUCCESS;
							    	UI_Refresh_Handler.sendMessage(msg);
									 
									 String Reset_data  = "module_cmd=reset";
									 // The reset is sent only after the settings POST returned a
									 // non-empty, non-error page.
									 Recv_Str  = GetHttps("http://"+ dest_ip+":"+"80"+"/reset_success.html", Reset_data, admin_info,"POST");
									 if (!Recv_Str.equals("")) {
										 if(!Recv_Str.startsWith("ERROR:")){
											 Message msg1 = new Message();
								    		 msg1.what = RESET_SUCCESS;
								    		 UI_Refresh_Handler.sendMessage(msg1);
										 }
										 else{
											Error = Recv_Str;
											Message msg1 = new Message();
											msg1.what = ERROR_CODE;
											UI_Refresh_Handler.sendMessage(msg1);
										 }
											
									 }

								}
								else{
									Error = Recv_Str;
									Message msg1 = new Message();
									msg1.what = ERROR_CODE;
									UI_Refresh_Handler.sendMessage(msg1);
								}
								
							}
							 
							 
						 }
						 // Cleared on every path, including an empty SSID, so one click sends at
						 // most one config.
						 Is_config = false;
					 }
					 
				}
				else{
					// Both pending requests are dropped so a later reconnect does not replay them.
					Is_scan_network = false;
					Is_config = false;
			    	Message msg = new Message();
			    	msg.what = CONNECT_DEVICE_FAILED;
			    	UI_Refresh_Handler.sendMessage(msg);
				}
				
				
			}
		 
	 };
	
	/**
	 * Only logs and does not call super, so the default back handling does not run here.
	 */
	@Override
	public void onBackPressed(){
		// cancel physical button
		Log.d("my", "onBackPressed");
	}
	
	public void DisplayToast(String str){
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	//cancel physical button
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// BACK sets RESULT_OK and finishes; returning true marks the key as handled, while other
		// keys go to super.
		Log.d("my", "onKeyDown");
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	    	setResult(RESULT_OK);
	    	ApConfig.this.finish();
	    }
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * UTF-8 URL encoding for form values; if the encoding throws, the raw value is sent.
	 */
	private static String formValue(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	/**
	 * Never throws: it returns the response body with line breaks removed, or "ERROR:" followed by
	 * the exception text, and callers tell the two apart by that prefix. Connect timeout is 15 s
	 * and read timeout 30 s.
	 */
	String GetHttps(String http , String data , String basic ,String way)
	{
		// For GET the data is "" and gives zero bytes; for POST its length becomes the
		// Content-Length header.
		byte[] entity = data.getBytes();
		HttpURLConnection conn = null;
		try
		{
			URL url = new URL(http);
			conn = (HttpURLConnection) url.openConnection();
	        conn.setDoInput(true);
	        conn.setRequestProperty("Accept", "*/*");
	        conn.setRequestProperty("connection", "close");
	        conn.setRequestProperty("Authorization", basic);
	        if(way.equals("POST")){
	        	conn.setDoOutput(true);
	        	conn.setRequestProperty("Content-Length", String.valueOf(entity.length));
	        }
	        else{
	        	conn.setDoOutput(false);
	        }
	        
	        conn.setRequestMethod(way);
	        conn.setConnectTimeout(15000);  
	        conn.setReadTimeout(30000);  
	        conn.connect();  
	        
	        if(way.equals("POST")){
	        	// The form body is written only for POST, after connect and before the response is
	        	// read.
	        	OutputStream outStream = conn.getOutputStream();
	        	outStream.write(entity);
	        	outStream.flush();
	        	outStream.close();
	        }
	      
	        // HttpURLConnection throws here for an error status such as 401, so a rejected login
	        // comes back as "ERROR:" text.
	        InputStream inputs =conn.getInputStream();  
	        BufferedReader br= new BufferedReader(new InputStreamReader(inputs));  
	        String result="";  
	        String lines;  
	        while ((lines = br.readLine()) != null) 
	        {  
	            result += lines;  
	        } 
	        Log.i("Response=>", result);
	        return result;
     
		}
		catch (Exception e) {
			String state = "ERROR:" + e.toString();
			Log.e("", e.toString());
			return state;
		}
		finally {
			// Runs on both the success and the error path, closing the connection in each case.
			if (conn != null)
				conn.disconnect();
		}
		
	}
	
}
