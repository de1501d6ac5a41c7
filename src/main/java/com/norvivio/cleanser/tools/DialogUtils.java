/*
 * Shows and hides a progress dialog and custom message dialogs, keeping each one in a field so
 * later calls on the same instance can ask whether it is showing or dismiss it. The show methods
 * build the dialog from layout resources and fill in the title, text and button labels, falling
 * back to fixed defaults when a label is null. The hide methods dismiss a dialog only while it is
 * still showing, then drop the reference. The OK button of the plain message dialog reports
 * through a listener that must be set beforehand, and a checked flag is simply stored for callers.
 */
package com.norvivio.cleanser.tools;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivio.cleanser.R;

import java.util.List;
import java.util.Map;

public class DialogUtils {
	/**
	 * Created on first use and then reused; hideTXTLoadingDialog clears it only while it is
	 * showing, so a dialog the user cancelled stays cached and is shown again by the next call.
	 */
	ProgressDialog pDialog;
	Dialog editDialog;
	Dialog loadingDialog;
	Dialog msgDialog;
	OnMsgDialogClickOKListener msgDialogClickOKListener;
	OnMsgDialogCheckedChangeListener msgDialogcheckedChangeListener;
	/**
	 * Plain stored value, read and written only through isChecked and setChecked; nothing else in
	 * this class changes it.
	 */
	boolean isChecked=false;
	/**
	 * 显示加载对话框文本加载对话框
	 */
	public void showTXTLoadingDialog(Context context, String msg,
			boolean isCancelable) {
		// The context matters only when no dialog is cached yet; a later call with another context
		// reuses the dialog built from the first one.
		if (pDialog == null) {
			pDialog = new ProgressDialog(context);
		}
		pDialog.setMessage(msg == null ? "努力加载中..." : msg);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(isCancelable);
		pDialog.show();
	}

	/**
	 * 文本加载对话框是否在显示
	 */
	public boolean isTXTLoadingDialogShowing() {
		return pDialog != null && pDialog.isShowing();
	}

	/**
	 * 隐藏文本加载对话框
	 */
	public void hideTXTLoadingDialog() {
		// A dialog the user already cancelled is not showing, so it is neither dismissed nor
		// released here.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	/**
	 * 隐藏加载对话框
	 * 
	 */
	public void hideLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	public boolean isLoadingDialogShowing() {
		return loadingDialog != null && loadingDialog.isShowing();
	}
	
	public boolean isMsgDialogShowing() {
		return msgDialog != null && msgDialog.isShowing();
	}
	public boolean isEditDialogShowing(){
		return editDialog != null && editDialog.isShowing();
	}
	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * 显示对话框
	 * 
	 * @param msgContent
	 */
	public void showMsgDialog(Context context, String msgTitle,
			String msgContent, String btn_CheckName, String btn_cancelName,
			String btn_OKName) {
		// Delegates with canCancel true, so the back key can close the dialog; btn_CheckName is
		// passed through unchanged.
		showMsgDialog(context, msgTitle, msgContent, btn_CheckName,
				btn_cancelName, btn_OKName, true);
	}

	public void showMsgDialog(Context context, String msgTitle,
			String msgContent, String btn_CheckName, String btn_cancelName,
			String btn_OKName, boolean canCancel) {
		// msgDialog is shared with showMsgListDialog. A new dialog replaces the reference without
		// dismissing one still open, and hideMsgDialog can then no longer reach the old one. Its
		// buttons keep acting on their own dialog.
		final Dialog dialog = msgDialog = new Dialog(context, R.style.MyDialog);
		msgDialog.setContentView(R.layout.dialog_msg);
		// 标题
		TextView dialog_title = (TextView) msgDialog
				.findViewById(R.id.MsgDialog_title);
		dialog_title.setText(msgTitle);
		// 内容
		TextView dialog_content = (TextView) msgDialog
				.findViewById(R.id.MsgDialog_content);
		dialog_content.setText(msgContent);
		// 取消按钮
		Button btn_cancel = (Button) msgDialog
				.findViewById(R.id.MsgDialog_btnCancel);
		btn_cancel.setText(btn_cancelName == null ? "取消" : btn_cancelName);
		Button btn_OK = (Button) msgDialog.findViewById(R.id.MsgDialog_btnOK);
		btn_OK.setText(btn_OKName == null ? "确定" : btn_OKName);
		// 设置各按钮事件
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel only dismisses; msgDialog keeps pointing at this dialog, and
				// isMsgDialogShowing then reports false because isShowing does.
				dialog.dismiss();
			}
		});
		btn_OK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// OK does not dismiss the dialog itself; the listener receives it and decides.
				// setOnMsgDialogClickOKListener must have been called before the user taps OK,
				// since the field is read directly here.
				msgDialogClickOKListener.onClick(dialog);
			}
		});
		msgDialog.setCancelable(canCancel);
		msgDialog.show();
	}

	/**
	 * 显示对话框
	 * 
	 * @param msgTitle
	 */
	public void showMsgListDialog(Context context, String msgTitle,
			String msgContent, String btn_CheckName,
			List<Map<String, String>> datas, String btn_OKName,
			BaseAdapter adapter) {
		// Same as the full overload with canCancel true; every other argument is handed on as
		// given.
		showMsgListDialog(context, msgTitle, msgContent, btn_CheckName, datas,
				btn_OKName, true, adapter);
	}

	/**
	 * 显示对话框
	 * 
	 * @param context
	 * @param msgTitle
	 * @param msgContent
	 * @param btn_CheckName
	 * @param datas
	 * @param btn_OKName
	 * @param canCancel
	 */
	public void showMsgListDialog(Context context, String msgTitle,
			String msgContent, String btn_CheckName,
			List<Map<String, String>> datas, String btn_OKName,
			boolean canCancel, BaseAdapter adapter) {
		final Dialog dialog = msgDialog = new Dialog(context, R.style.MyDialog);
		msgDialog.setContentView(R.layout.dialog_msg_list);
		// 标题
		TextView dialog_title = (TextView) msgDialog
				.findViewById(R.id.MsgDialog_title);
		dialog_title.setText(msgTitle);
		// 内容
		TextView dialog_content = (TextView) msgDialog
				.findViewById(R.id.MsgDialog_content);
		dialog_content.setText(msgContent);
		// 列表
		ListView listview = (ListView) msgDialog
				.findViewById(R.id.dialog_msg_list);
		// Rows come from the adapter the caller supplies, which must already hold its data.
		listview.setAdapter(adapter);
		Button btn_OK = (Button) msgDialog.findViewById(R.id.MsgDialog_btnOK);
		// Unlike the plain message dialog, no listener is involved here: the single button, given
		// a default label when btn_OKName is null, just dismisses.
		btn_OK.setText(btn_OKName == null ? "返回" : btn_OKName);
		// 设置各按钮事件
		btn_OK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		msgDialog.setCancelable(canCancel);
		msgDialog.show();
	}

	/**
	 * 隐藏消息对话框
	 * 
	 */
	public void hideMsgDialog() {
		// Acts on whichever dialog was stored last, message or list, since both share msgDialog.
		if (msgDialog != null && msgDialog.isShowing()) {
			msgDialog.dismiss();
			msgDialog = null;
		}
	}
	
	public void hideEditDialog() {
		if (editDialog != null && editDialog.isShowing()) {
			editDialog.dismiss();
			editDialog = null;
		}
	}
	

	public void setOnMsgDialogClickOKListener(OnMsgDialogClickOKListener msgDialogClickOKListener)
	{
		this.msgDialogClickOKListener = msgDialogClickOKListener;
	}
	public void setOnMsgDialogCheckedChangeListener(OnMsgDialogCheckedChangeListener msgDialogcheckedChangeListener)
	{
		this.msgDialogcheckedChangeListener = msgDialogcheckedChangeListener;
	}
	public static interface OnMsgDialogClickOKListener
	{
		/**
		 * Receives the dialog whose OK button was tapped, so the implementation can dismiss it or
		 * read its views.
		 */
		void onClick(Dialog dialog);
	}
	public static interface OnMsgDialogCheckedChangeListener
	{
		void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
	}
}
