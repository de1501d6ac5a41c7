/*
 * Lets the user pick a fault type from a drop-down, type a description and submit a fault report
 * in the background. The type button opens a popup list built by showDropDown; picking a row calls
 * RefreshUIState, which relabels the button and enables Submit only when that type's description
 * rule is met. Submit starts SubmitFaultReport, which calls DoSubmit in doInBackground, then shows
 * a success dialog or the result's message. The open popup is kept in one static field that
 * showDropDown, the row click, onPause and onKeyDown each clear when it closes. The activity ends
 * with RESULT_OK after a confirmed submit and RESULT_CANCELED from the back label.
 */
package com.norvivio.cleanser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ReportFaultSimple extends Activity {
	/**
	 * Fault type labels in drop-down order; a picked row's tag indexes this array and
	 * mFaultDescriptionRequired, which says per type whether a description must be typed before
	 * Submit is enabled.
	 */
	static String[] mFaultTypes = new String[] { "净化器不显示数值", "更换滤芯" };
	static boolean[] mFaultDescriptionRequired = new boolean[] { true, true };
	
	/**
	 * Static, so one popup is tracked across calls; null while none is showing.
	 */
	static PopupWindow popupWindow;

	/**
	 * @param activity
	 *            The activity that owns the popup window.
	 * @param parent
	 *            The bottom view, such as a button.
	 * @param messages
	 *            A array list, contains messages which are shown on the list
	 *            item.
	 * @param listener
	 *            Item click listener.
	 * @return The popup window being shown.
	 */
	public static PopupWindow showDropDown(Activity activity, Button parent,
			String[] messages, View.OnClickListener listener) {
		// The list container for the items.
		View contentView = LayoutInflater.from(
				activity.getApplicationContext()).inflate(
						R.layout.drop_down_list, null);

		// Each message row is added to this container, which sits inside contentView.
		LinearLayout loDropDown = (LinearLayout) contentView
				.findViewById(R.id.loDropDown);

		// The old popup must be dismissed before the new one is stored: its dismiss listener nulls
		// this static field, and if it ran after the assignment below it would wipe out the new
		// popup.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}

		popupWindow = new PopupWindow(activity);
		// Clears the shared field whenever this popup is dismissed, so later null checks see no
		// popup.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (popupWindow != null) {
					popupWindow = null;
				}
			}
		});

		int height = 0;
		for (int i = 0; i < messages.length; i++) {
			View item = LayoutInflater.from(activity.getApplicationContext())
					.inflate(R.layout.drop_down_item, null);
			TextView txt = (TextView) item
					.findViewById(R.id.txtDropDownListItem);
			txt.setText(messages[i]);
			// The row index travels in the tag so the one shared listener can tell which row was
			// clicked.
			txt.setTag(i);
			item.setOnClickListener(listener);

			loDropDown.addView(item);

			// measure(0, 0) measures with an unspecified size, giving each row its natural height;
			// for example two rows of 60 px sum to 120, and the popup gets 130 after the 10 px
			// added below.
			item.measure(0, 0);
			height += item.getMeasuredHeight();

		}

		popupWindow.setHeight(height + 10);
		// Width follows the button so the list lines up beneath it.
		popupWindow.setWidth(parent.getWidth());
		popupWindow.setOutsideTouchable(true);
		// Not focusable, so key presses still reach this activity and onKeyDown can close the
		// popup with Back.
		popupWindow.setFocusable(false);

		// set a contentView for the popupWindow.
		popupWindow.setContentView(contentView);
		// Show the popupWindow below parent.
		popupWindow.showAsDropDown(parent);

		return popupWindow;
	}
		
	/**
	 * Index of the chosen fault type; -1 until the user picks one, in which case DoSubmit sends
	 * the description with no type prefix.
	 */
	int lastIndex = -1;

	/**
	 * Called from SubmitFaultReport.doInBackground; returns the Services result unchanged.
	 */
	private Services.Result DoSubmit() {
		TextView txtDescription = (TextView) findViewById(R.id.txtReportFaultSimpleDescription);
		String desc = txtDescription.getText().toString();
		// The type sent is the caller's "id" extra (0 if missing); the fault type picked in the
		// drop-down leads the description.
		if (lastIndex >= 0)
			desc = mFaultTypes[lastIndex] + "：" + desc;
		return Services.FeedbackCreate(MyApp.my_self.token, this.getIntent().getIntExtra("id", 0), desc);
	}

	private void showErrorMessage(String error) {
		TextView lbError = (TextView) findViewById(R.id.lbReportFaultSimpleErrorMessage);
		// Null or empty text clears the label and switches back to the ErrorMessage colour; any
		// other text is shown on the Error colour.
		if (error == null || error.isEmpty()) {
			lbError.setBackgroundColor(getResources().getColor(R.color.ErrorMessage));
			lbError.setText("");
		} else {
            lbError.setBackgroundColor(getResources().getColor(R.color.Error));
            lbError.setText(error);
		}
	}
	private void RefreshUIState() {
		// Re-evaluates the Submit state for the current type, used after each text change or key
		// event.
		RefreshUIState(this.lastIndex);
	}
	private void RefreshUIState(int index) {
		// Relabels the button only on a change; with index and lastIndex both -1 the label array
		// is never read at -1.
		if(this.lastIndex != index){
			this.lastIndex = index;
			Button cbx = (Button) findViewById(R.id.cbxFaultType);
			cbx.setText(mFaultTypes[index]);	
		}

		LinearLayout lo = (LinearLayout) findViewById(R.id.loReportFaultSimpleDescription);
		Button cmdSubmit = (Button) findViewById(R.id.cmdReportFaultSimpleSubmit);

		// index is -1 while no fault type has been chosen yet
		if(index >= 0 && mFaultDescriptionRequired.length > index && !mFaultDescriptionRequired[index]){
			// A type that needs no description hides the box and enables Submit at once.
			lo.setVisibility(LinearLayout.GONE);
			cmdSubmit.setEnabled(true);
			cmdSubmit.setTextColor(getResources().getColor(R.color.Selected));
		} else {
			EditText txt = (EditText) findViewById(R.id.txtReportFaultSimpleDescription);
			// With a description required, including when no type is chosen yet, Submit is enabled
			// only while the box holds text: typing one character enables it, deleting it disables
			// it again.
			txt.requestFocus();

			lo.setVisibility(LinearLayout.VISIBLE);

			if(txt.getText().length() > 0){
				cmdSubmit.setEnabled(true);
				cmdSubmit.setTextColor(getResources().getColor(R.color.Selected));
			} else {
				cmdSubmit.setEnabled(false);
				cmdSubmit.setTextColor(getResources().getColor(R.color.LightGrey));
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Closes the drop-down when the activity leaves the foreground, so it is not left attached
		// to a paused window.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report_fault_simple);

		Button cbxFaultType = (Button) findViewById(R.id.cbxFaultType);
		cbxFaultType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the keyboard first so it does not cover the drop-down.
				View currentFocus = getCurrentFocus();
				if (currentFocus != null) {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					inputMethodManager
					.hideSoftInputFromWindow(
							currentFocus.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}

				View.OnClickListener itemListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TextView txt = (TextView) v
								.findViewById(R.id.txtDropDownListItem);
						// The clicked view is the row root; its text child carries the index tag
						// set in showDropDown.
						RefreshUIState((Integer) txt.getTag());
						popupWindow.dismiss();
						popupWindow = null;
					}

				};

				showDropDown(ReportFaultSimple.this,
						(Button) v, mFaultTypes, itemListener);
			}

		});

		EditText txt = (EditText) findViewById(R.id.txtReportFaultSimpleDescription);
		txt.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				RefreshUIState();
			}
		});
		// Returns false so the key still reaches the EditText; the refresh runs on every key
		// event.
		txt.setOnKeyListener(new View.OnKeyListener(){
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				RefreshUIState();				
				return false;
			}
			
		});
        Button cmdSubmit = (Button) findViewById(R.id.cmdReportFaultSimpleSubmit);
        cmdSubmit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				LinearLayout lo = (LinearLayout) findViewById(R.id.loReportFaultSimple);
				// The wait window returned by Services.showWaitWindow is handed to the task, which
				// dismisses it when the result arrives.
				SubmitFaultReport sf = new SubmitFaultReport(Services.showWaitWindow(ReportFaultSimple.this, lo, "正在提交报告"));
				sf.execute("这是假的错误报告");
			}        	
        });
        
        TextView lbBack = (TextView) findViewById(R.id.lbReportFaultSimpleBack);
        lbBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// RESULT_CANCELED leaves the calling ReportFault screen open.
				ReportFaultSimple.this.setResult(RESULT_CANCELED);
				ReportFaultSimple.this.finish();
			}        	
        });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back with a popup open only closes the popup and is reported as handled; otherwise the
		// default key handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private class SubmitFaultReport extends AsyncTask<String, Void, Services.Result> {

		PopupWindow mWindow;

		public SubmitFaultReport(PopupWindow window){
			mWindow = window;
		}

		@Override
		protected Services.Result doInBackground(String... params) {
			return DoSubmit();
		}

		@Override
		protected void onPostExecute(Services.Result result) {
	        // The wait window is closed on both outcomes.
	        mWindow.dismiss();

	        if(result.success)
	        {
				// Only after the user confirms this dialog does the screen finish with RESULT_OK,
				// which makes ReportFault close as well.
				new AlertDialog.Builder(ReportFaultSimple.this)
				.setTitle("不好意思哈")
				.setMessage("错误已成功提交，请静待我们的回应。")
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ReportFaultSimple.this.setResult(RESULT_OK);
						ReportFaultSimple.this.finish();
					}
				})
				.show();
	        }
	        else
	        {
	        	// Failure keeps the screen open with result.msg shown; a null or empty message
	        	// leaves the label cleared.
	        	ReportFaultSimple.this.showErrorMessage(result.msg);
	        }
		}
	}
}
