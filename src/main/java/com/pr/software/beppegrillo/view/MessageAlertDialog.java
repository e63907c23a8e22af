/*
 * Shows a warning screen unless the user has opted out of it, and otherwise runs an action. The
 * constructor reads a per-message flag from private shared preferences. doIt either runs the
 * action at once or launches MessageActivity with the message text and its preference key.
 * MessageActivity writes the flag back whenever its checkbox toggles, so a checked box stops the
 * screen from being shown next time.
 */
package com.pr.software.beppegrillo.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pr.software.beppegrillo.R;
import com.pr.software.beppegrillo.fragments.OptionsFragment;

public class MessageAlertDialog {
	
	private static final String DISPLAYED_MESSAGE_SETTINGS = "DISPLAYED_MESSAGE_SETTINGS";
	private static final String MESSAGE_PREFIX = "MSG_";
	
	private final String mCurrentMessageId;
	private Intent mOpenDialog;
	private boolean mWillDisplay;
	private IAction mAction;
	private Activity mActivity;
	
	/**
	 *  interface to be implemented for the action that your going to do.
	 *  This is an action that it will be performed when the users not show the 
	 *  warning message anymore or when the message is not shown from the beginning.
	 *  
	 */
	public interface IAction {
		public void performAction(Activity activity);
	}
	
	public MessageAlertDialog(int messageId, String title , String message, Activity context, IAction action){
		mActivity = context;
		// Example: messageId 2 gives the preference key MSG_2.
		mCurrentMessageId = MESSAGE_PREFIX + messageId;
		SharedPreferences preferences = context.getSharedPreferences(DISPLAYED_MESSAGE_SETTINGS, Context.MODE_PRIVATE);
		mAction = action;
		// A missing key defaults to true, so a message keeps showing until it is turned off.
		mWillDisplay =  preferences.getBoolean(mCurrentMessageId, true);
		if (mWillDisplay){
			mOpenDialog = new Intent(context,MessageActivity.class);
			mOpenDialog.putExtra("message", message);
			mOpenDialog.putExtra("messageIdPreferenceKey", mCurrentMessageId);
		}
	}
	
	public void doIt(){
		// mOpenDialog is set only when the message will show, so the action runs only for an
		// opted-out message.
		if (mOpenDialog == null)
			mAction.performAction(mActivity);
		else
			mActivity.startActivity(mOpenDialog);
		
		// Clears the activity reference, so each instance supports a single doIt call.
		mActivity = null;
	}
	
	public static  final class MessageActivity extends SherlockFragmentActivity {
	
		@Override
		public void onCreate(Bundle savedInstance) {
			super.onCreate(savedInstance);

			setContentView(R.layout.activity_alert_message);
			
			String message = this.getIntent().getStringExtra("message");
			final String messageKey = this.getIntent().getStringExtra("messageIdPreferenceKey");
			TextView messageView = (TextView)this.findViewById(R.id.textViewMessage);
			messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
			messageView.setText(message);
			CheckBox checkbox = (CheckBox)findViewById(R.id.checkBox);
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {                
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// write to settings the not displaying of final preference
					SharedPreferences preferences = getSharedPreferences(DISPLAYED_MESSAGE_SETTINGS, Context.MODE_PRIVATE);
			        SharedPreferences.Editor edit = preferences.edit();
			        // Stores the inverse: a checked box is written as false, meaning do not
			        // display.
			        edit.putBoolean(messageKey, !isChecked);
			        edit.commit();
				}
			});
			this.findViewById(R.id.button_vai).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// finish only schedules closing, so the suggestion screen is still opened from
					// this activity.
					finish();
					OptionsFragment.openSuggestion(MessageActivity.this);
				}
			});
			this.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		@Override
		public void onDestroy(){
			super.onDestroy();
		}
	}

	/**
	 * Values to pass as messageId; each one gets its own preference key.
	 */
	public static final int WARNING_POPUP_FEEDBACK = 0x01;
	public static final int WARNING_POPUP_TTS_EXPERIMENTAL = 0x02;
	
}
