/*
 * Lists the accounts bound to one purifier, identified by the "cleaner_id" extra, and lets the
 * user approve, reject, unbind or promote them. onCreate starts GetDeviceManagetList, whose result
 * fills the shared datas list and the is_charger flag. DeviceManagerAdapter reads both to choose
 * which buttons each row shows. Each button confirms through DialogUtils, then runs an AsyncTask
 * that calls Services and, on success, edits datas and refreshes the list. Unbinding the only
 * primary account first opens a MsgAdapter list of secondary accounts; promoting one chains an
 * upgrade call, an unbind of the old primary, and finish().
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.norvivio.cleanser.Services.Result;
import com.norvivio.cleanser.tools.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceManagerActivity extends Activity {
    GetDeviceManagetList getDeviceManagetList;
    ListView list;
    /**
     * Rows from the server, one map per bound account with keys such as user_mobile, user_id,
     * is_charger, apply_status and apply_id; shared by both adapters and all tasks, and null until
     * the first successful fetch.
     */
    List<Map<String, String>> datas;
    Button back;
    /**
     * True when the current user is the purifier's primary account, as returned in the list
     * result; it decides which row buttons appear.
     */
    boolean is_charger = false;
    String cleaner_id;
    /**
     * Null until the first fetch succeeds, so refresh() must not run before then.
     */
    DeviceManagerAdapter deviceAdpter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);
        list = (ListView) findViewById(R.id.device_list);
        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        cleaner_id = getIntent().getStringExtra("cleaner_id");
        getDeviceManagetList = new GetDeviceManagetList();
        // The arguments are token, purifier id and an empty third value, passed in that order to
        // Services.DeviceManagerList.
        getDeviceManagetList.execute(MyApp.my_self.token, cleaner_id, "");

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Fetches the account list off the main thread; on failure nothing changes, so the list keeps
     * no adapter.
     */
    private class GetDeviceManagetList extends
            AsyncTask<String, Void, Services.Result> {

        @Override
        protected Result doInBackground(String... params) {

            return Services.DeviceManagerList(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(Result result) {

            if (result.success) {
                // The first element of value is cast to DeviceManagerResult; its messages list
                // replaces datas and a new adapter is set, so a later refreshData rebuilds the
                // list rather than merging into it.
                Services.DeviceManagerResult managerResult = (Services.DeviceManagerResult) result.value
                        .get(0);
                datas = managerResult.messages;
                is_charger = managerResult.is_charger;
                deviceAdpter = new DeviceManagerAdapter(
                        DeviceManagerActivity.this, datas, cleaner_id);
                list.setAdapter(deviceAdpter);
                list.requestLayout();
            }

        }

    }

    /**
     * Builds one row per entry of the activity's datas; position records the row a dialog was
     * opened for, because the task classes read datas.get(position) when they are constructed.
     */
    class DeviceManagerAdapter extends BaseAdapter {
        Context context;
        ToAgreeManager agreeManager;
        ToRefuseManager refuseManager;
        ToRelieveManager relieveManager;
        int position;
        String cleaner_id;

        /**
         * The list argument is not stored: getCount, getItem and getView all read the activity's
         * datas field, which is the same list when this is built from onPostExecute.
         */
        public DeviceManagerAdapter(Context context, List<Map<String, String>> datas, String cleaner_id) {
            super();
            this.context = context;
            this.cleaner_id = cleaner_id;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so every call sets all three button visibilities and reattaches all
         * listeners; skipping either would leave a reused view showing buttons for, or acting on,
         * the row it held before.
         */
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            Holder holder;
            if (null == convertView) {
                convertView = (View) LayoutInflater.from(context).inflate(
                        R.layout.item_device_manager, null);

                holder = new Holder();
                holder.tel = (TextView) convertView
                        .findViewById(R.id.device_tel);
                holder.type = (TextView) convertView
                        .findViewById(R.id.device_type);
                holder.device_agree = (TextView) convertView
                        .findViewById(R.id.device_agree);
                holder.device_refuse = (TextView) convertView
                        .findViewById(R.id.device_refuse);
                holder.device_relieve = (TextView) convertView
                        .findViewById(R.id.device_relieve);
                convertView.setTag(holder);

            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.tel.setText(datas.get(pos).get("user_mobile"));

            // is_charger "1" marks a primary account (主); any other value, including a missing
            // key, marks a secondary (副).
            if ("1".equals(datas.get(pos).get("is_charger"))) {
                holder.type.setText("主");
            } else {
                holder.type.setText("副");
            }

            // For the primary user, apply_status "1" is a pending request that can be agreed or
            // refused, "2" is an approved binding that can be released, and any other value shows
            // no button.
            if (is_charger) {// 如果是主管理员
                if ("1".equals(datas.get(pos).get("apply_status"))) {
                    holder.device_relieve.setVisibility(View.GONE);
                    holder.device_refuse.setVisibility(View.VISIBLE);
                    holder.device_agree.setVisibility(View.VISIBLE);
                } else if ("2".equals(datas.get(pos).get("apply_status"))) {
                    holder.device_relieve.setVisibility(View.VISIBLE);
                    holder.device_refuse.setVisibility(View.GONE);
                    holder.device_agree.setVisibility(View.GONE);
                } else {
                    holder.device_relieve.setVisibility(View.GONE);
                    holder.device_refuse.setVisibility(View.GONE);
                    holder.device_agree.setVisibility(View.GONE);
                }
            } else {// 不是主管理员 在同意的状态下是自己的可以看见解绑按钮
                // A row's missing user_id just hides the button, since equals(null) is false.
                if ("2".equals(datas.get(pos).get("apply_status")) && MyApp.my_self.user_id.equals(datas.get(pos).get("user_id"))) {
                    holder.device_relieve.setVisibility(View.VISIBLE);
                    holder.device_refuse.setVisibility(View.GONE);
                    holder.device_agree.setVisibility(View.GONE);
                } else {
                    holder.device_relieve.setVisibility(View.GONE);
                    holder.device_refuse.setVisibility(View.GONE);
                    holder.device_agree.setVisibility(View.GONE);
                }
            }

            holder.device_agree.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    final DialogUtils dialog = new DialogUtils();
                    dialog.showMsgDialog(context, "", datas.get(pos)
                            .get("user_mobile") + "正在连接净化器，同意该账号绑定设备？", "", "取消",
                            "确认");
                    dialog.setOnMsgDialogClickOKListener(new DialogUtils.OnMsgDialogClickOKListener() {

                        @Override
                        public void onClick(Dialog dlg) {
                            // position must be set before constructing ToAgreeManager, because its
                            // row field is captured from datas.get(position) at construction and
                            // is the map later marked approved.
                            position = pos;
                            agreeManager = new ToAgreeManager();
                            // The arguments are token, purifier id, apply_id, user_id and an empty
                            // fifth value, matching Services.AgreeManager's parameter order.
                            agreeManager.execute(MyApp.my_self.token,
                                    cleaner_id,
                                    datas.get(position).get("apply_id"),
                                    datas.get(position).get("user_id"), "");
                            dlg.dismiss();
                        }
                    });
                }
            });

            holder.device_refuse.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    final DialogUtils dialog = new DialogUtils();
                    dialog.showMsgDialog(context, "", datas.get(pos)
                            .get("user_mobile") + "正在连接净化器，拒绝该账号绑定设备？", "", "取消",
                            "确认");
                    dialog.setOnMsgDialogClickOKListener(new DialogUtils.OnMsgDialogClickOKListener() {

                        @Override
                        public void onClick(Dialog arg0) {
                            // Set before construction for the same reason as in agree, so
                            // ToRefuseManager's row is the one removed on success.
                            position = pos;
                            refuseManager = new ToRefuseManager();
                            refuseManager.execute(MyApp.my_self.token,
                                    cleaner_id,
                                    datas.get(position).get("apply_id"),
                                    datas.get(position).get("user_id"), "");
                            arg0.dismiss();
                        }
                    });
                }
            });

            holder.device_relieve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Set before any dialog so the OK handlers below and ToUpgradeManager, which
                    // reads deviceAdpter.position, all resolve this row.
                    position = pos;
                    // The designate-a-secondary path runs only when this row is a primary and at
                    // most one primary exists; for example rows A(is_charger "1"), B("0"), C("0")
                    // give hashMain() 1, so releasing A lists B and C.
                    if ("1".equals(datas.get(position).get("is_charger")) && hashMain() < 2) {
                        final DialogUtils dialoglist = new DialogUtils();
                        MsgAdapter adpterlist = new MsgAdapter(context, datas,
                                dialoglist);
                        dialoglist.showMsgListDialog(context, "",
                                datas.get(pos).get("user_mobile")
                                        + "为主账号，解绑净化器需制定一个副账号。同时该手机将与净化器解绑，若需要再次管理，需要再次绑定。", "",
                                datas, "返回", adpterlist);
                        dialoglist.setOnMsgDialogClickOKListener(new DialogUtils.OnMsgDialogClickOKListener() {

                            @Override
                            public void onClick(Dialog arg0) {
                                relieveManager = new ToRelieveManager();
                                relieveManager.execute(MyApp.my_self.token,
                                        cleaner_id,
                                        datas.get(position).get("user_id"));
                                arg0.dismiss();
                            }
                        });
                    } else {
                        final DialogUtils dialog = new DialogUtils();
                        dialog.showMsgDialog(context, "", "确认解绑净化器？"
                                + "\n" + "若需要再次管理，需要再次绑定。", "", "取消", "确认");
                        dialog.setOnMsgDialogClickOKListener(new DialogUtils.OnMsgDialogClickOKListener() {

                            @Override
                            public void onClick(Dialog arg0) {
                                position = pos;
                                relieveManager = new ToRelieveManager();
                                relieveManager.execute(MyApp.my_self.token,
                                        cleaner_id,
                                        datas.get(position).get("user_id"));
                                arg0.dismiss();
                            }
                        });
                    }
                }
            });
            return convertView;
        }

        /**
         * Counts rows whose is_charger is exactly "1"; an empty list gives 0.
         */
        int hashMain() {
            int k = 0;
            for (int i = 0; i < datas.size(); i++) {
                if ("1".equals(datas.get(i).get("is_charger"))) {
                    k++;
                }
            }
            return k;
        }

        /**
         * row is taken when the task object is built, so it stays the released row even if
         * position changes before the request returns; on success that map is removed and the list
         * redrawn.
         */
        private class ToRelieveManager extends
                AsyncTask<String, Void, Services.Result> {
            Map<String, String> row = datas.get(position);

            @Override
            protected Result doInBackground(String... params) {
                return Services.RelieveManager(params[0], params[1], params[2]);
            }

            @Override
            protected void onPostExecute(Result result) {
                if (result.success) {
                    datas.remove(row);
                    notifyDataSetChanged();
                    refresh();
                }
            }

        }

        private class ToRefuseManager extends
                AsyncTask<String, Void, Services.Result> {
            Map<String, String> row = datas.get(position);

            @Override
            protected Result doInBackground(String... params) {
                return Services.RefuseManager(params[0], params[1], params[2],
                        params[3], params[4]);
            }

            @Override
            protected void onPostExecute(Result result) {
                if (result.success) {
                    datas.remove(row);
                    notifyDataSetChanged();
                    refresh();
                }
            }

        }

        private class ToAgreeManager extends
                AsyncTask<String, Void, Services.Result> {
            Map<String, String> row = datas.get(position);

            @Override
            protected Result doInBackground(String... params) {
                return Services.AgreeManager(params[0], params[1], params[2],
                        params[3], params[4]);
            }

            @Override
            protected void onPostExecute(Result result) {
                if (result.success) {
                    // Marking the row approved locally, instead of refetching, makes the next
                    // getView swap agree and refuse for the release button.
                    row.put("apply_status", "2");
                    notifyDataSetChanged();
                    refresh();
                }
            }

        }

        /**
         * Caches a row's views in the convertView tag so recycled rows skip findViewById.
         */
        class Holder {
            TextView tel;
            TextView type;
            TextView device_agree;
            TextView device_refuse;
            TextView device_relieve;
        }
    }

    /**
     * Requires deviceAdpter to be set, that is, a fetch has succeeded; logs the current row count.
     */
    public void refresh() {
        deviceAdpter.notifyDataSetChanged();
        Log.i("dml", datas.size() + "");
    }

    /**
     * Starts a fresh fetch with the same arguments as onCreate; its onPostExecute replaces datas
     * and the adapter.
     */
    public void refreshData() {
        getDeviceManagetList = new GetDeviceManagetList();
        getDeviceManagetList.execute(MyApp.my_self.token, cleaner_id, "");
    }

    /**
     * Feeds the list dialog shown when the last primary is released, offering only secondaries as
     * the new primary.
     */
    class MsgAdapter extends BaseAdapter {

        Context context;
        DialogUtils dialoglist;
        int position;
        /**
         * Holds the same map objects as datas, added by reference from every row whose is_charger
         * is not "1".
         */
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();

        public MsgAdapter(Context context, List<Map<String, String>> datas, DialogUtils dialoglist) {
            super();
            this.context = context;
            this.dialoglist = dialoglist;
            for (int i = 0; i < datas.size(); i++) {
                if (!"1".equals(datas.get(i).get("is_charger"))) {
                    data.add(datas.get(i));
                }
            }
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reattaches the upgrade listener on every call because a recycled view may have belonged
         * to another pos.
         */
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            Holder holder;
            if (null == convertView) {
                convertView = (View) LayoutInflater.from(context).inflate(
                        R.layout.item_dialog_msg, null);

                holder = new Holder();
                holder.tel = (TextView) convertView.findViewById(R.id.msg_tel);
                holder.upgrade = (TextView) convertView
                        .findViewById(R.id.msg_upgrade);
                convertView.setTag(holder);

            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.tel.setText(data.get(pos).get("user_mobile"));

            holder.upgrade.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Closes the list dialog before asking for confirmation.
                    dialoglist.hideMsgDialog();
                    final DialogUtils dialog = new DialogUtils();
                    dialog.showMsgDialog(context, "", "升级"
                            + data.get(pos).get("user_mobile")
                            + "账号为主账号？" + "\n" + "确认后，同时解绑成功。", "", "取消", "确认");
                    dialog.setOnMsgDialogClickOKListener(new DialogUtils.OnMsgDialogClickOKListener() {

                        @Override
                        public void onClick(Dialog arg0) {
                            ToUpgradeManager upgradeManager = new ToUpgradeManager();
                            // These arguments carry the chosen secondary's user_id, the account to
                            // promote; the old primary comes from ToUpgradeManager's own row.
                            upgradeManager.execute(MyApp.my_self.token,
                                    cleaner_id,
                                    data.get(pos).get("user_id"));

                            arg0.dismiss();
                        }
                    });

                }
            });

            return convertView;
        }

        class Holder {
            TextView tel;
            TextView upgrade;
        }

        private class ToUpgradeManager extends
                AsyncTask<String, Void, Services.Result> {
            /**
             * row is the primary row whose release button was pressed, found through
             * deviceAdpter.position; after a successful upgrade its user_id is unbound by a
             * chained ToRelieveMainManager.
             */
            Map<String, String> row = datas.get(deviceAdpter.position);

            @Override
            protected Result doInBackground(String... params) {
                return Services.UpgradeManager(params[0], params[1], params[2]);
            }

            @Override
            protected void onPostExecute(Result result) {
                if (result.success) {
                    ToRelieveMainManager relieveMain = new ToRelieveMainManager();
                    relieveMain.execute(MyApp.my_self.token, cleaner_id,
                            row.get("user_id"));
                }
            }

        }

        /**
         * Unbinds the former primary and closes the whole activity on success instead of updating
         * the list; on failure the screen stays as it was.
         */
        private class ToRelieveMainManager extends
                AsyncTask<String, Void, Services.Result> {

            @Override
            protected Result doInBackground(String... params) {
                return Services.RelieveManager(params[0], params[1], params[2]);
            }

            @Override
            protected void onPostExecute(Result result) {
                if (result.success) {
                    finish();
                }
            }

        }

        /**
         * Stops Baidu push work only when Utils.hasBind reports a binding, then clears that flag
         * so a repeat call does nothing.
         */
        public void unBindBaiduPushService() {
            if (Utils.hasBind(getApplicationContext())) {
                PushManager.stopWork(getApplicationContext());
                Utils.setBind(getApplicationContext(), false);
                Log.i("PUSH_SERVICE", "In Logout: stop Push Service");
            }
        }

    }

}
