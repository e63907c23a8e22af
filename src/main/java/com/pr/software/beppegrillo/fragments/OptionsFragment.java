/*
 * Runs the options screen: it shows three checkboxes and a spinner loaded from stored preferences,
 * saves each change the user makes, and then tells the host activity through
 * OptionsChangedListener. onAttach keeps a weak link to the host, onCreateView wires the views,
 * and onActivityCreated fills them with stored values and so must run after the views exist. The
 * screen also opens a credits dialog and a feedback email. It has a hidden database-upload button
 * whose progress comes back through the IBeppeApiObserver callbacks.
 */
package com.pr.software.beppegrillo.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pr.software.beppegrillo.BeppeApp;
import com.pr.software.beppegrillo.BeppeDefs;
import com.pr.software.beppegrillo.BeppeSharedPreferences;
import com.pr.software.beppegrillo.R;
import com.pr.software.beppegrillo.api.BeppeApi;
import com.pr.software.beppegrillo.api.sync.BeppeApiService;
import com.pr.software.beppegrillo.contentprovider.BeppeSqliteOpenHelper;
import com.pr.software.beppegrillo.view.MessageAlertDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OptionsFragment extends FragmentBase implements BeppeApi.IBeppeApiObserver {


	/**
	 * The host activity implements this; it is called after any option has been saved so the host
	 * can reapply settings.
	 */
	public interface OptionsChangedListener {
		public abstract void onSettingsChanged();

	}
	
	private Spinner mSpinner = null;
	
	private TextView mAppVersionText = null;

	private CheckBox mImagesOnWifiOnly = null;

	private CheckBox mReceiveNotificationsOption = null;

	/**
	 * Held weakly so the fragment does not keep the activity alive, which means every use must
	 * check get() for null first.
	 */
	private WeakReference<OptionsChangedListener> mCallback;
	
	private CheckBox mDisplayAdvertisement = null;

	/**
	 * Non-null only while the info dialog is open, so a tap on the version text while it is
	 * showing does nothing.
	 */
	private Dialog mInfoAlert = null;

	/**
	 * Set in onActivityCreated; it stays an empty string if the package lookup fails.
	 */
	private String mAppVersion = "";

	private View mUploadDbView;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The cast fails at attach time if the activity lacks the interface; the rethrown
			// exception names the offending activity.
			mCallback = new  WeakReference<OptionsChangedListener>((OptionsChangedListener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OptionsChangedListener");
		}
	}
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.optionslayout, container, false);

		mReceiveNotificationsOption = (CheckBox)mainView.findViewById(R.id.optionsReceiveNotifications);
		mReceiveNotificationsOption.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		mDisplayAdvertisement = (CheckBox)mainView.findViewById(R.id.optionsDisplayAdvertisment);
		
		mImagesOnWifiOnly = (CheckBox)mainView.findViewById(R.id.optionsWifiOnly);
		mImagesOnWifiOnly.setOnCheckedChangeListener(mOnCheckedChangeListener);

		mSpinner = (Spinner) mainView.findViewById(R.id.maxPostsNumber);
		// Position order here sets the stored value: 0 ("Tutti") means 0, 1 means 100 and 2 means
		// 50. onActivityCreated and mOnItemSelectedListener use the same order.
		ArrayList<String> spinnerArray = new ArrayList<String>();
		spinnerArray.add("Tutti");
		spinnerArray.add("100");
		spinnerArray.add("50");

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(spinnerArrayAdapter);
		
		mAppVersionText = (TextView)mainView.findViewById(R.id.appVersion);
		mAppVersionText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayInfoDialog();
				
			}
		});
		
		TextView sendSuggestions = (TextView)mainView.findViewById(R.id.sendSuggestions);
		sendSuggestions.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendSuggestions();
				
			}
		});

		// Database upload button, kept hidden
		mUploadDbView = mainView.findViewById(R.id.button_upload_db);
		// Hidden, but its click listener is still set below, so making it visible is enough to
		// enable uploads.
		mUploadDbView.setVisibility(View.GONE);
		
		mUploadDbView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				uploadDb();		
			}
		});
		
		return mainView;
	}

	/**
	 * Returns this package's versionName, or an empty string when NameNotFoundException is caught.
	 */
	public final static String getAppVersion(Activity activity) {
		String version = "";
		try {     
			PackageManager pkgMngr = activity.getPackageManager();
			PackageInfo pInfo = pkgMngr.getPackageInfo(activity.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mAppVersion =  getAppVersion(getActivity());
		mAppVersionText.setText("Il Blog di Beppe Grillo" + " v" +  mAppVersion );	
		
		boolean downloadImagesOnlyOnWifi = BeppeSharedPreferences.getDownloadImagesOnlyOnWifi();
		mImagesOnWifiOnly.setChecked(downloadImagesOnlyOnWifi);
		
		boolean notificationsEnabled = BeppeSharedPreferences.getNotificationsEnabled();
		mReceiveNotificationsOption.setChecked(notificationsEnabled);
		
		// Maps the stored value back to a position; any value other than 0, 100 or 50 leaves the
		// spinner at its default position.
		int selectedOption = BeppeSharedPreferences.getMaxPostsNum();
		if (selectedOption == 0){
			mSpinner.setSelection(0);
		} else if (selectedOption == 100){
			mSpinner.setSelection(1);
		} else if (selectedOption == 50){
			mSpinner.setSelection(2);
		} 

		// Attached after the stored selection is restored; the listener turns position back into a
		// value, so a stored 100 (position 1) is saved again as 100.
		mSpinner.setOnItemSelectedListener(
				mOnItemSelectedListener);
		
		boolean displayAds = BeppeSharedPreferences.getDisplayAdvertisement();
		mDisplayAdvertisement.setChecked(displayAds);
		// The wifi and notification boxes got this listener in onCreateView, so their setChecked
		// calls above run it whenever the stored state differs from the layout default; the ads
		// box is wired only now.
		mDisplayAdvertisement.setOnCheckedChangeListener(mOnCheckedChangeListener);
	}

	private void displayInfoDialog() {
		if (mInfoAlert == null){
			mInfoAlert = new Dialog(getActivity());

			// Must precede setContentView, or the window feature cannot be requested.
			mInfoAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mInfoAlert.setOwnerActivity(getActivity());
			mInfoAlert.setCanceledOnTouchOutside(true);
			mInfoAlert.setContentView(R.layout.infodialog);
			TextView title = (TextView)mInfoAlert.findViewById(R.id.title);
			title.setText("Il Blog di Beppe Grillo v" + mAppVersion);
			TextView info = (TextView)mInfoAlert.findViewById(R.id.info);
			String content = getResources().getString(R.string.credits);
			// The credits string is parsed as HTML, and LinkMovementMethod makes its links
			// tappable.
			info.setText(Html.fromHtml(content));
			info.setMovementMethod(LinkMovementMethod.getInstance());
			mInfoAlert.show();
			mInfoAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Clearing the field lets the next tap build a fresh dialog.
					mInfoAlert = null;

				}
			});
		}
	}


	private AdapterView.OnItemSelectedListener mOnItemSelectedListener
	= new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {
			// Reads the settings file by name directly instead of through BeppeSharedPreferences.
			SharedPreferences pref = getActivity().getSharedPreferences(BeppeDefs.SETTINGS_NAME, Context.MODE_PRIVATE);
			// Position 0 and any unexpected position store 0; for example pos 2 stores 50.
			int value = 0;
			if (pos == 1){
				value = 100;
			} else if (pos == 2){
				value = 50;
			} 

			final SharedPreferences.Editor editor = pref.edit();
			editor.putInt(BeppeDefs.SETTING_MAX_NUM_POSTS, value);
			// commit writes synchronously, so the stored value is already updated when the host is
			// notified.
			editor.commit();

			if (mCallback.get() != null){
				mCallback.get().onSettingsChanged();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}

	};


	private CompoundButton.OnCheckedChangeListener  mOnCheckedChangeListener =  new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// One listener serves all three checkboxes, told apart by object identity.
			if (mImagesOnWifiOnly == buttonView){
				BeppeSharedPreferences.setDownloadImagesOnlyOnWifi(isChecked);
			} else if (mDisplayAdvertisement == buttonView){
				BeppeSharedPreferences.setDisplayAdvertisement(isChecked);
			} else if (mReceiveNotificationsOption == buttonView){
				BeppeSharedPreferences.setNotificationsEnabled(isChecked);
				// Turning notifications on schedules a repeating check at the interval constant;
				// turning them off cancels it.
				if (isChecked){
					// check for new posts every hour
					BeppeApiService.registerCheckforNewPosts(getSherlockActivity(), BeppeDefs.CHECK_FOR_NEW_POSTS_INTERVAL_MILLISECONDS);
				} else {
					BeppeApiService.cancelCheckforNewPosts(getSherlockActivity());
				}
			}

			if (mCallback.get() != null){
				mCallback.get().onSettingsChanged();
			}
		}

	};

	/**
	 * Database file size in kilobytes by integer division, so 5000 bytes gives 4. It returns -1
	 * only if an exception is thrown.
	 */
	private static long getDbSize(Activity activity){
		long size = -1;
		try {
			File dbFile = activity.getDatabasePath(BeppeSqliteOpenHelper.NAME);
			size = dbFile.length()/1024; 
		} catch (Exception e){
			
		}
		
		return size;
	}
	
	//ACTIONS
	//Feed Back Action
	protected void sendSuggestions() {

		String message = getString(R.string.message_warning);

		// The warning dialog is given openSuggestion as its action, so the email is built only
		// through the dialog's IAction.
		MessageAlertDialog actionAlert = new MessageAlertDialog(MessageAlertDialog.WARNING_POPUP_FEEDBACK, "Info", message, getActivity(),
				new MessageAlertDialog.IAction() {

			@Override
			public void performAction(Activity act) {
				openSuggestion(act);
			}

		});
		actionAlert.doIt();	
	}	

	/**
	 * Builds an ACTION_SEND email whose body starts with blank lines for the user's text, followed
	 * by device model, manufacturer, SDK level and database size. A chooser lets the user pick the
	 * mail app.
	 */
	public static void openSuggestion(Activity activity){
		String model = Build.MODEL; 
        String manufacturer = Build.MANUFACTURER;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        long dbSize = getDbSize(activity);
        
        
		String[] emailAddress = { "feedback@mail.example" };     

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddress);
		// The subject carries the app version from getAppVersion, which may be empty.
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback Beppe Grillo app v" + getAppVersion(activity) );
		
		intent.putExtra(android.content.Intent.EXTRA_TEXT,
				"\n\n\n" +
				"Phone Model: " + model  + "\n" +
	            "Phone Manufacturer: " + manufacturer + "\n" +
	            "Android Version: " + sdkVersion + "\n"+
	            "Db Size: " + dbSize + "Kb\n");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// Wrapping in a chooser shows the app picker instead of going straight to a default
		// sender.
		activity.startActivity(Intent.createChooser(intent, "Choose App to send email:"));
	}
	
	@Override
	public String getTitle() {
		return "Opzioni";
	}
	
	private void uploadDb() {
		BeppeApi api = BeppeApp.getApi();
		// Passing this as observer routes upload progress to onRequestStarted and
		// onRequestCompleted below.
		api.uploadDatabase(this);
	}

	@Override
	public void onRequestStarted() {
		// The callback can arrive after the fragment is detached, when getActivity is null; the
		// guard then skips the UI updates.
		if (getActivity() != null){
			mUploadDbView.setEnabled(false);
			Toast.makeText(getActivity(), "Upload started ...", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRequestCompleted() {
		if (getActivity() != null){
			// Re-enables the button disabled in onRequestStarted so another upload can start.
			mUploadDbView.setEnabled(true);
			Toast.makeText(getActivity(), "Upload completed! ", Toast.LENGTH_LONG).show();
		}
		
	}
	
}
