/*
 * Lists the settings as name and value rows, using each Setting's display name and friendly value.
 * Rows and their text are enabled only while the configurator's connect flag is on, and this is
 * re-read on every getView call.
 */
package com.adobe.monocle.companion.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.adobe.monocle.companion.MonocleCompanionActivity;
import com.adobe.monocle.companion.MonocleConfigurator;
import com.adobe.monocle.companion.R;
import com.adobe.monocle.companion.Setting;

import java.util.List;

public class SettingListAdapter extends ArrayAdapter<Setting> {

	private int textViewResourceId;
	
	public SettingListAdapter( MonocleCompanionActivity context, int resource, List<Setting> objects ) {
		super( context, resource, objects );
		
		this.textViewResourceId = resource;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled( int position ) {
		// Rows are selectable only while connecting is turned on.
		return MonocleConfigurator.getConfigurator().isConnect();
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		final Setting setting = getItem( position );

		View row = convertView;

		if( row == null ) {
			LayoutInflater inflater = LayoutInflater.from( getContext() );
			row = inflater.inflate( textViewResourceId, null );
		}

		boolean enabled = MonocleConfigurator.getConfigurator().isConnect();
		TextView txtSetting = (TextView)row.findViewById( R.id.textSetting );
		txtSetting.setText( setting.getDisplayName() );
		txtSetting.setEnabled( enabled );
		// Position-suffixed descriptions keep every row's views distinct, e.g. txtSetting2 and
		// txtSettingValue2.
		txtSetting.setContentDescription( "txtSetting" + position );
		
		TextView txtValue = (TextView)row.findViewById( R.id.textSettingValue );
		txtValue.setText( setting.getFriendlyValue() );
		txtValue.setEnabled( enabled );
		txtValue.setContentDescription( "txtSettingValue" + position );
			
		return row;
	}
}
