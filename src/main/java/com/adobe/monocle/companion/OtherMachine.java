/*
 * A catch-all entry for a typed-in address. Its label appends that address, and it equals another
 * OtherMachine only when both addresses match or both are null.
 */
package com.adobe.monocle.companion;

public class OtherMachine extends Machine {
	
	public OtherMachine() {
		super( MonocleCompanionActivity.INSTANCE.getString( R.string.otherMachine ) );
	}
	
	public String getName() {
		return super.getName() + ( getAddress() != null ? " (" + getAddress() + ")" : "..." );
	}
	
	public boolean equals( Object object ) {
		boolean result = false;
		if( object instanceof OtherMachine ) {
			if( getAddress() == null ) {
				result = ( ( (Machine)object ).getAddress() == null );
			}
			else {
				result = ( getAddress().equals( ( (Machine)object ).getAddress() ) );
			}
		}
		return result;
	}
}
