/*
 * Flattens several list adapters into one for a ListView. addSection stores a header text and an
 * adapter at the same index, and locate maps each flat position to a header or to a row of one
 * section. Counts, items, enabled state, view types and views all follow that mapping, and headers
 * are drawn by an ArrayAdapter from the list_header layout.
 */
package com.adobe.monocle.companion.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.adobe.monocle.companion.R;

import java.util.ArrayList;
import java.util.List;

// One list of sections, each a header row followed by the rows of its own adapter.
public class SeparatedListAdapter extends BaseAdapter {
	
	/**
	 * Header texts, kept at the same indexes as the sections they title.
	 */
	private ArrayAdapter<String> headers;
	
	private List<ListAdapter> sections = new ArrayList<ListAdapter>();
	
	public SeparatedListAdapter( Context context ) {
		headers = new ArrayAdapter<String>( context, R.layout.list_header, R.id.textHeader );
	}
	
	public void addSection( String header, ListAdapter section ) {
		headers.add( header );
		sections.add( section );
	}
	
	// The index of the section that holds a position, and the position inside it (-1 for its header)
	private int[] locate( int position ) {
		int section = 0;
		// Each section spans its rows plus one header. With sections of 2 and 3 rows, position 4
		// skips 3 places to become 1 in section 1, giving {1, 0}, and position 3 gives {1, -1},
		// the second header. A position must be below getCount, or the loop runs past the last
		// section.
		while( position > sections.get( section ).getCount() ) {
			position -= sections.get( section ).getCount() + 1;
			section++;
		}
		return new int[]{ section, position - 1 };
	}
	
	@Override
	public int getCount() {
		int count = 0;
		for( ListAdapter section : sections ) {
			// The added one is the section's header.
			count += section.getCount() + 1;
		}
		return count;
	}
	
	@Override
	public Object getItem( int position ) {
		int[] at = locate( position );
		return at[1] < 0 ? headers.getItem( at[0] ) : sections.get( at[0] ).getItem( at[1] );
	}
	
	@Override
	public long getItemId( int position ) {
		return position;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Header rows are never enabled, so they can't be clicked.
		return false;
	}
	
	@Override
	public boolean isEnabled( int position ) {
		int[] at = locate( position );
		return at[1] >= 0 && sections.get( at[0] ).isEnabled( at[1] );
	}
	
	// Headers are type 0; each section's types follow the previous section's, so a row is only
	// ever handed a view that its own adapter made.
	@Override
	public int getViewTypeCount() {
		int count = 1;
		for( ListAdapter section : sections ) {
			count += section.getViewTypeCount();
		}
		return count;
	}
	
	@Override
	public int getItemViewType( int position ) {
		int[] at = locate( position );
		if( at[1] < 0 ) {
			return 0;
		}
		// With sections of 1 and 2 view types, a row of the second section gets 1 + 1 plus its own
		// adapter's type.
		int type = 1;
		for( int i = 0; i < at[0]; i++ ) {
			type += sections.get( i ).getViewTypeCount();
		}
		return type + sections.get( at[0] ).getItemViewType( at[1] );
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		int[] at = locate( position );
		if( at[1] < 0 ) {
			return headers.getView( at[0], convertView, parent );
		}
		return sections.get( at[0] ).getView( at[1], convertView, parent );
	}
}
