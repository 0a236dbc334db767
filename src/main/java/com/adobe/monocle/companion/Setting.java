/*
 * A name and value pair from a peer's settings, with labels for display: a blank or missing
 * description falls back to a label of the app's own or to the raw name, and true and false become
 * the localized yes and no.
 */
package com.adobe.monocle.companion;

public class Setting {
	
	private String name;
	
	private String value;
	
	private String displayName;
	
	public Setting( String name, String value ) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setDisplayName( String displayName ) {
		this.displayName = displayName;
	}
	
	// The description that the peer sent, else a name of the app's own for the settings it knows
	public String getDisplayName() {
		if( displayName != null && displayName.length() > 0 ) {
			return displayName;
		}
		// Zero marks a name with no label of its own, so the raw name is returned, and "Mode"
		// stays "Mode".
		int id = name.equals( "SamplerEnabled" ) ? R.string.settingSamplerEnabled
				: name.equals( "DisplayObjectCapture" ) ? R.string.settingDisplayObjectCapture
				: name.equals( "Stage3DCapture" ) ? R.string.settingStage3DCapture
				: name.equals( "CPURecording" ) ? R.string.settingCPURecording : 0;
		return id != 0 ? MonocleCompanionActivity.INSTANCE.getString( id ) : name;
	}
	
	public String getFriendlyValue() {
		// Case is ignored, so "TRUE" and "False" also become yes and no; any other value, such as
		// "5", is shown as sent.
		if( value.equalsIgnoreCase( "true" ) ) {
			return MonocleCompanionActivity.INSTANCE.getString( R.string.labelYes );
		}
		if( value.equalsIgnoreCase( "false" ) ) {
			return MonocleCompanionActivity.INSTANCE.getString( R.string.labelNo );
		}
		return value;
	}
}
