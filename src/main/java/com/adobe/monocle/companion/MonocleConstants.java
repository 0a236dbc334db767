/*
 * Fixed values shared by the companion: the supported version range, the default port, the DNS-SD
 * service type, key names used in the telemetry text, and the path of telemetry.cfg on external
 * storage.
 */
package com.adobe.monocle.companion;

import android.os.Environment;

public class MonocleConstants {

    public static final int MINIMUM_SUPPORTED_MONOCLE_VERSION = 1;
    public static final int MAXIMUM_SUPPORTED_MONOCLE_VERSION = 1;
    public static final String MONOCLE_COMPANION_APP_SIGNATURE = "*MC1*";
    /**
     * save omits the port from the stored address when it equals this value.
     */
    public static final int MONOCLE_DEFAULT_PORT = 7934;
    public static final int CONNECTION_TIMEOUT = 6000; // 6 seconds
    public static final String SERVICE_TYPE = "_monocle._tcp.local.";
    public static final String TELEMETRY_ADDRESS = "TelemetryAddress";
    public static final String VERSION_STRING = "Version";
    public static final String TELEMETRY_PASSWORD = "TelemetryPassword";
    public static final String TELEMETRY_FILE_LOCATION = Environment.getExternalStorageDirectory() + "/telemetry.cfg";
}
