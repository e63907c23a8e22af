/*
 * Shows a dialog whose seek bar writes every progress change straight into the stored text zoom,
 * then sends an analytics event when the dialog closes. onCreateView inflates the layout and
 * builds an InternalChangeFontHolder, which loads the stored zoom into the seek bar and attaches
 * the listener that saves it. onStart records the starting zoom. onDismiss reads the zoom again,
 * compares it with that starting value and reports the result.
 */
package com.pr.software.beppegrillo.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.pr.software.beppegrillo.BeppeSharedPreferences;
import com.pr.software.beppegrillo.R;

public class SetTextSizeDialogFragment extends SherlockDialogFragment {

	private InternalChangeFontHolder mHolder;
	int mInitialSize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.changefontsize, container);
		mHolder = new InternalChangeFontHolder(view);
		// Replaces the empty click listener the holder installed, because a view keeps only one
		// click listener, so the OK button closes the dialog and leads to onDismiss.
		mHolder.mOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		getDialog().setTitle("Cambia Dimensione Testo");
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart runs after onCreateView, so this reads the same stored value the holder put into
		// the seek bar, and it is the baseline for the comparison in onDismiss.
		mInitialSize = BeppeSharedPreferences.getTextZoom();

	}

	public static class InternalChangeFontHolder {

		private SeekBar mSeekBar;
		private Button mOkButton;

		/**
		 * The action view must contain the seek bar and button ids looked up below, or the
		 * listener calls on them fail.
		 */
		public InternalChangeFontHolder(MenuItem menuItem) {
			this(menuItem.getActionView());
		}

		public InternalChangeFontHolder(View view) {
			mSeekBar = (SeekBar) view.findViewById(R.id.tesxtSizeSeekbar);
			mOkButton = (Button) view.findViewById(R.id.done);
			mOkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			int progress = BeppeSharedPreferences.getTextZoom();
			mSeekBar.setProgress(progress);

			mSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Saves on every change, including ones where fromUser is false, so
							// nothing needs saving when the dialog closes.
							BeppeSharedPreferences.setTextZoom(progress);
						}
					});
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		long currentZoom = BeppeSharedPreferences.getTextZoom();
		/**
		 * If the text size has been increased
		 */
		String action;
		// Example: a final zoom of 120 against a starting 100 gives "increase", while 100 against
		// 100 gives "decrease", since equal values fall to the else branch.
		if(currentZoom > mInitialSize){
			action = "increase";
		}else{
			action = "decrease";
		}
		Tracker tracker = EasyTracker.getInstance(getActivity());
		tracker.send(MapBuilder.createEvent(
				"textSize",     // Event category (required)
		        "set",  		// Event action (required)
		        action,   		// Event label
		        currentZoom)   	// Actual progress size value
		        .build());
	}
}
