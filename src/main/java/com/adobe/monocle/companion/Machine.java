/*
 * Holds one peer's name, address and port. The name is fixed at construction and is all that
 * equals compares, so the address and port can change without changing which machine it is.
 */
package com.adobe.monocle.companion;

public class Machine {
	
	private String name;
	
	private String address;
	
	/**
	 * Keeps the default port until setPort replaces it.
	 */
	private int port = MonocleConstants.MONOCLE_DEFAULT_PORT;
	
	public Machine( String name ) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setAddress( String address ) {
		this.address = address;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort( int port ) {
		this.port = port;
	}
	
	// Machines found over mDNS are told apart by their service name; OtherMachine has its own equals.
	public boolean equals( Object object ) {
		return ( object instanceof Machine ) && !( object instanceof OtherMachine )
				&& name.equals( ( (Machine)object ).getName() );
	}
}
