/*
 * Single-row adapter that shows one label with a checkbox mirroring the configurator's connect
 * flag. The hosting activity receives the checkbox changes, so the context must be a
 * MonocleCompanionActivity or the cast in getView fails.
 */
package com.adobe.monocle.companion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.adobe.monocle.companion.MonocleCompanionActivity;
import com.adobe.monocle.companion.MonocleConfigurator;
import com.adobe.monocle.companion.R;

public class ConnectListAdapter extends ArrayAdapter<String> {
	
	private int textViewResourceId;
	
	public ConnectListAdapter( Context context, int resource, String connect ) {
		super( context, resource, new String[]{ connect } );
		
		this.textViewResourceId = resource;
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		String connect = getItem( position );
		
		View row = convertView;

		if( row == null ) {
			LayoutInflater inflater = LayoutInflater.from( getContext() );
			// Inflated only when no recycled row is given; otherwise the old row is refilled.
			row = inflater.inflate( textViewResourceId, null );
		}

		TextView txt = (TextView)row.findViewById( R.id.textMonocle );
		txt.setText( connect );
		
		CheckBox check = (CheckBox)row.findViewById( R.id.checkMonocle );
		check.setChecked( MonocleConfigurator.getConfigurator().isConnect() );
		// The current state is applied first, then the activity is attached as the listener.
		check.setOnCheckedChangeListener( (MonocleCompanionActivity)getContext() );
		
		return row;
	}
}
