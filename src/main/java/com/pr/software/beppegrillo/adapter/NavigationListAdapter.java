/*
 * Spinner adapter over the Config.LANGUAGES strings; each row shows the app name as its title and
 * the language as its subtitle.
 */
package com.pr.software.beppegrillo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pr.software.beppegrillo.Config;
import com.pr.software.beppegrillo.R;

public class NavigationListAdapter extends ArrayAdapter<String> 
{
	private LayoutInflater mLayoutInflater;
	
	public NavigationListAdapter(Context context) {
		// ArrayAdapter also uses this spinner item layout for the drop-down rows, since
		// getDropDownView is not overridden.
		super(context, R.layout.sherlock_spinner_item, Config.LANGUAGES);
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Recycled rows are reused; only a missing view inflates lan_navigation_item.
		if(convertView == null)
			convertView = mLayoutInflater.inflate(R.layout.lan_navigation_item, parent, false);

		TextView titleView = (TextView)convertView.findViewById(R.id.title);
		TextView subtitleView = (TextView)convertView.findViewById(R.id.subtitle);
		
		titleView.setText(R.string.app_name);
		subtitleView.setText(getItem(position));
		
		return convertView;
	}
}
