/*
 * Holds the app-wide telemetry configuration in one lazily created instance: whether to connect,
 * the offered machines, the chosen one and the settings. loadConnect and load fill this state from
 * the "telemetry" preferences, and the UI changes it through the setters. save writes it back,
 * including a "content" text of name=value lines. The machine list always ends with one
 * OtherMachine, and new machines are inserted before it, so getOtherMachine can take the last
 * element.
 */
package com.adobe.monocle.companion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MonocleConfigurator {
	
	private Machine selectedMachine;
	
	private List<Machine> machines;

	private List<Setting> settings;
	
	private static MonocleConfigurator INSTANCE;
	
	private boolean connect;
	
	/**
	 * While true, loadConnect leaves connect as it is.
	 */
	private boolean loaded = false;
	
	/**
	 * Set when setSelectedMachine picks a listed machine, and cleared when it is given null.
	 */
	private Date settingsLastRetrieved;
	
	private MonocleConfigurator() {
		connect = false;
		selectedMachine = null;
		
		machines = new ArrayList<Machine>();
		machines.add(new OtherMachine());
	
		settings = new ArrayList<Setting>();
	}
	
	public static synchronized MonocleConfigurator getConfigurator() {
		if( INSTANCE == null ) {
			INSTANCE = new MonocleConfigurator();
		}
		return INSTANCE;
	}
	
	/**
	 * Connect becomes true exactly when an address was saved; false also clears machines and
	 * settings through setConnect.
	 */
	public synchronized void loadConnect( Activity context ) {
		if( !loaded ) {
			SharedPreferences preferences = context.getSharedPreferences( "telemetry", Context.MODE_PRIVATE );
	
			String address = preferences.getString( "address", null );
			
			setConnect( ( address != null ) );
		}
	}
	
	public synchronized void load( Activity context ) {
		if( connect ) {
			SharedPreferences preferences = context.getSharedPreferences( "telemetry", Context.MODE_PRIVATE );

			String name = preferences.getString( "name", null );
			String address = preferences.getString( "address", null );
			
			if( address != null ) {
				if( name != null ) {
					for( Machine machine : machines ) {
						if( machine.getName().equals( name ) ) {
							selectedMachine = machine;
							break;
						}
					}
				}
				
				// save() writes the port after the address when it is not the default one
				String[] result = address.split( ":" );

				Machine m = selectedMachine != null ? selectedMachine : getOtherMachine();
				
				m.setAddress( result[0] );
					
				if( result.length > 1 ) {
					try {
						m.setPort( Integer.parseInt( result[1] ) );
					}
					catch( Exception ex ) {
						ex.printStackTrace();
					}
				}
				
				selectedMachine = m;
			}
		}
	}
	
	public void save( Activity context ) throws Exception {
		SharedPreferences preferences = context.getSharedPreferences( "telemetry", Context.MODE_PRIVATE );
		Editor editor = preferences.edit();
		
		if( isConnect() && selectedMachine != null ) {
			// Save selected machine
			String name = selectedMachine == null || selectedMachine instanceof OtherMachine ? null : selectedMachine.getName();
			editor.putString( "name", name );
			
			String address = selectedMachine.getAddress();
			
			if( selectedMachine.getPort() != MonocleConstants.MONOCLE_DEFAULT_PORT ) {
				address += ":" + String.valueOf( selectedMachine.getPort() );
			}
			editor.putString( "address", address );
	
			// Lines are joined by '\n', and the last line has no trailing newline.
			StringBuffer sb = new StringBuffer();
			sb.append( MonocleConstants.TELEMETRY_ADDRESS + "=" + address );
			sb.append( '\n' );
			
			for( int i = 0; i < settings.size(); i++ ) {
				Setting s = settings.get( i );
				
				sb.append( s.getName() + "=" + s.getValue() );
				
				if( i < settings.size() - 1 ) {
					sb.append( '\n' );
				}
			}

			editor.putString( "content", sb.toString() );
		}
		else {
			editor.remove( "name" );
			editor.remove( "address" );
			editor.remove( "content" );
		}
		
		editor.commit();
	}
	
	public boolean isConnect() {
		return connect;
	}
	
	public void setConnect( boolean connect ) {
		this.connect = connect;
		
		if( !this.connect ) {
			selectedMachine = null; 
			removeAllMachines();
			settings.clear();
		}
	}
	
	public void setAppLoaded( boolean loaded ) {
		this.loaded = loaded;
	}
	
	public boolean isAppLoaded() {
		return loaded;
	}
	
	/**
	 * Names already present are ignored; e.g. adding B to [A, Other] gives [A, B, Other].
	 */
	public synchronized void addMachine( String name ) {
		for( Machine m : machines ) {
			if( m.getName().equals( name ) ) {
				return;
			}
		}
		machines.add( machines.size() - 1, new Machine( name ) );
	}
	
	/**
	 * A selected machine hands its host and port to the OtherMachine, which becomes the selection.
	 */
	public void removeMachine( String name ) {
		for( Machine machine : machines ) {
			if( machine.getName().equals( name ) ) {
				if( machine.equals( selectedMachine ) ) {
					OtherMachine other = getOtherMachine();
					other.setAddress( machine.getAddress() );
					other.setPort( machine.getPort() );
					selectedMachine = other;
				}
				machines.remove( machine );
				break;
			}
		}
	}
	
	/**
	 * Always removes index 0, which relies on the OtherMachine being last.
	 */
	public void removeAllMachines() {
		while( machines.size() > 1 ) {
			Machine m = machines.get( 0 );
			if( !( m instanceof OtherMachine ) ) {
				removeMachine( m.getName() );
			}
		}
	}
	
	/**
	 * A value not found in machines by equals leaves the current selection in place.
	 */
	public synchronized void setSelectedMachine( Machine value ) {
		if( value == null ) {
			selectedMachine = null; 
			settingsLastRetrieved = null;
		}
		
		// Verify that it is one of the machines in the list
		for( Machine machine : machines ) {
			if( machine.equals( value ) ) {
				selectedMachine = value;
				settingsLastRetrieved = new Date();
				break;
			}
		}
	}
	
	public List<Machine> getMachines() {
		return machines;
	}
	
	public Machine getSelectedMachine() {
		return selectedMachine;
	}
	
	private OtherMachine getOtherMachine() {
		return !machines.isEmpty() ? (OtherMachine)machines.get( machines.size() - 1 ) : null;
	}
	
	public List<Setting> getSettings() {
		return settings;
	}
	
	public void setSettings( List<Setting> settings ) {
		this.settings = settings;
	}
	
	public String getSettingLastRefreshedDate() {
		return settingsLastRetrieved != null ? settingsLastRetrieved.toLocaleString() : "";
	}
}
