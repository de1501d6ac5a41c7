/*
 * Shows the easy-setup Wi-Fi step: the network name is filled from the current connection when
 * Wi-Fi is on, and the password field can be toggled between shown and hidden. With Wi-Fi off, the
 * name is left empty and a toast asks the user to turn Wi-Fi on and connect.
 */
package com.norvivio.cleanser.easy;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvivio.cleanser.R;

public class WifiFragment extends Fragment {
    TextView input_wifi;
    EditText input_pwd;
    TextView show_pwd;
    public boolean showError = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("WifiFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_easy_wifi, container, false);
        input_wifi = (TextView) view.findViewById(R.id.input_wifi_name);
        input_pwd = (EditText) view.findViewById(R.id.input_wifi_pwd);
        show_pwd = (TextView) view.findViewById(R.id.show_pwd);
        input_wifi.requestFocus();
        WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        //判断wifi是否开启
        if (wifi.isWifiEnabled()) {
            // Android returns the SSID in double quotes when it reads as text, e.g. "\"Home\"":
            // the quote sits at 0, so substring(1, 5) gives Home. A name without a quote is kept
            // as it is.
            String SSID = wifi.getConnectionInfo().getSSID();
            int sign = SSID.indexOf('\"');
            if (sign >= 0) {
                SSID = SSID.substring(sign + 1, SSID.length() - 1);
            }
            Log.d("my", "当前WIFI名称:" + SSID);
            input_wifi.setText(SSID);
        } else {
            Toast.makeText(getActivity(), "请打开WIFI并进行连接！", Toast.LENGTH_SHORT).show();
        }

        show_pwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's own label holds the state: "show password" means the password is
                // hidden now, so a tap reveals it and relabels the button "hide password".
                if (show_pwd.getText().toString().equals("显示密码")) {
                    //密码可见
                    input_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    show_pwd.setText("隐藏密码");
                } else {
                    //密码不可见
                    input_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    show_pwd.setText("显示密码");
                }
            }
        });

        return view;
    }
}
