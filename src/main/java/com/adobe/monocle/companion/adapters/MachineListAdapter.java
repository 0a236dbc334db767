/*
 * Shows each configured machine as a radio row. A row is enabled only while connect is on, and it
 * is checked when the machine equals the current selection. Each radio carries its Machine as a
 * tag for the activity's change listener. Only the OtherMachine row shows an expand button, which
 * opens the activity's dialog for that entry.
 */
package com.adobe.monocle.companion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.adobe.monocle.companion.Machine;
import com.adobe.monocle.companion.MonocleCompanionActivity;
import com.adobe.monocle.companion.MonocleConfigurator;
import com.adobe.monocle.companion.OtherMachine;
import com.adobe.monocle.companion.R;

import java.util.List;

public class MachineListAdapter extends ArrayAdapter<Machine> {

	private int textViewResourceId;
	
	public MachineListAdapter( Context context, int resource, List<Machine> objects ) {
		super( context, resource, objects );
		
		this.textViewResourceId = resource;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	/**
	 * Rows become selectable only while connecting is turned on.
	 */
	@Override
	public boolean isEnabled( int position ) {
		return MonocleConfigurator.getConfigurator().isConnect();
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		final Machine machine = getItem( position );

		View row = convertView;

		if( row == null ) {
			LayoutInflater inflater = LayoutInflater.from( getContext() );
			row = inflater.inflate( textViewResourceId, null );
		}

		boolean enabled = MonocleConfigurator.getConfigurator().isConnect();
		TextView txt = (TextView)row.findViewById( R.id.textMachine );
		txt.setText( machine.getName() );
		txt.setEnabled( enabled );
		// Position-suffixed descriptions give every row's views distinct labels, e.g. txtMachine0
		// and radioMachine0.
		txt.setContentDescription( "txtMachine" + position );
		
		RadioButton radio = (RadioButton)row.findViewById( R.id.radioMachine );
		// The tag lets the shared listener tell which machine was chosen.
		radio.setTag( machine );
		// For the OtherMachine, equality is by address, not by identity.
		radio.setChecked( machine.equals( MonocleConfigurator.getConfigurator().getSelectedMachine() ) );
		radio.setOnCheckedChangeListener( (MonocleCompanionActivity)getContext() );
		radio.setEnabled( enabled );
		radio.setContentDescription( "radioMachine" + position );
		
		ImageButton button = (ImageButton)row.findViewById( R.id.expandOtherImage );
		button.setContentDescription( "imgExpand" + position );
						
		if( machine instanceof OtherMachine ) {
			button.setVisibility( View.VISIBLE );
			button.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					( (MonocleCompanionActivity)getContext() ).showOtherDialog( (OtherMachine)machine );
				}
			} );
		}
		else {
			// INVISIBLE keeps the button's space, so rows stay aligned.
			button.setVisibility( View.INVISIBLE );
		}
			
		return row;
	}
}
