/*
 * Fetches an activity's name and URL from the server and tells registered listeners when they
 * arrive. Listeners are held through weak references, so a listener that is no longer referenced
 * elsewhere drops out without being unregistered. The two public fields keep the last successful
 * result for listeners to read inside onSuccess.
 */
package com.norvivio.cleanser.activities;

import android.util.Log;

import com.norvivio.cleanser.MyApp;
import com.norvivio.cleanser.xutilsrequest.CleanerInfoRequest;
import com.norvivio.cleanser.xutilsrequest.OnResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActivityManager {
    private List<WeakReference<IActivitiesCallBack>> dataListener = new ArrayList<>();

    public String activityName = "";
    public String activityUrl = "";

    public void getActivityInfo(String id) {
        Log.d("testFragment", "getActivityInfo");
        CleanerInfoRequest.getActivityInfo(MyApp.my_self.token, id, new OnResult() {
            @Override
            public void onResult(int code, String msg, Map<String, Object> data) {
                // Any code other than 1 is ignored: fields stay as before and no listener is
                // called.
                if (code == 1) {
                    try {
                        ActivityManager.this.activityName = data.get("activityName").toString();
                        ActivityManager.this.activityUrl = data.get("activityUrl").toString();
                        // A missing key throws a NullPointerException here, which is caught below,
                        // so listeners are notified only when both values were read.
                        ActivityManager.this.notifySuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A listener already held is not added twice; a cleared reference never matches a non-null
     * listener, so it does not block registration.
     */
    public void registerMessageListener(IActivitiesCallBack listener) {
        for (Iterator<WeakReference<IActivitiesCallBack>> iterator = dataListener.iterator(); iterator.hasNext(); ) {
            WeakReference<IActivitiesCallBack> weakReference = iterator.next();
            IActivitiesCallBack item = weakReference.get();
            if (item == listener) {
                return;
            }
        }

        dataListener.add(new WeakReference<IActivitiesCallBack>(listener));
    }

    /**
     * Removes only the first match and stops; cleared references stay in the list.
     */
    public void unRegisterMessageListener(IActivitiesCallBack listener) {
        for (int i = 0; i < dataListener.size(); i++) {
            IActivitiesCallBack item = dataListener.get(i).get();
            if (item == listener) {
                dataListener.remove(i);
                return;
            }
        }
    }

    public void notifySuccess() {
        IActivitiesCallBack listener;
        // Cleared references are skipped, not removed, so the list can grow with dead entries.
        for (int i = 0; i < dataListener.size(); i++) {
            listener = dataListener.get(i).get();
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }
}
