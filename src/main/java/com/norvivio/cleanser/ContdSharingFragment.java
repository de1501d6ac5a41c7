/*
 * Builds a dialog showing the current user's name, phone number, city and street address, taken
 * from MyApp.my_self through toAddress. It uses the sharing_success title resource and an OK
 * button that just closes it.
 */
package com.norvivio.cleanser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.norvivio.cleanser.models.Address;

public class ContdSharingFragment extends DialogFragment{

	Address mAddress;
	
	public static final String ADDRESS = "cleanser.address";
	
	public static ContdSharingFragment newInstance()
	{
		return new ContdSharingFragment();
	}
	

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
    	
    	// Read afresh each time the dialog is built, so it shows the user data current at that
    	// moment.
    	mAddress = MyApp.my_self.toAddress();
    	
    	Log.i("ContinuousSharing","In the dialog");
    	// Inflated with no parent because the AlertDialog supplies the container through setView.
    	View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_sharing, null);
    	TextView mName = (TextView)v.findViewById(R.id.sharing_name);
    	TextView mMobile = (TextView)v.findViewById(R.id.sharing_phone);
    	TextView mCity = (TextView)v.findViewById(R.id.sharing_city);
    	TextView mAddr = (TextView)v.findViewById(R.id.sharing_address);
    	
    	mName.setText(mAddress.name);
    	mMobile.setText(mAddress.mobile);
    	mCity.setText(mAddress.cityName);
    	mAddr.setText(mAddress.address);
    	return new AlertDialog.Builder(getActivity())
    			.setView(v)
    			.setTitle(R.string.sharing_success)
    			.setPositiveButton(android.R.string.ok, null)
    			.create();
    }
	
}
