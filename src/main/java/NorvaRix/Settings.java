package NorvaRix;

import javax.bluetooth.UUID;

/**
 * Global settings and constants
 */
public final class Settings {

    /**
     * The service UUID. 128-bit value in hex string representation.
     * It is recommend using a unique string.
      */
    public static final UUID serviceUuid =
            new UUID("000050250000100080000002EE000001", false);

    /**
     * Enable logging
     */
    public static boolean logEnabled = true;

    /**
     * Description of server.
     */
    public static String serverName = new String("SNAKE3D"); 
    
    /**
     * Enable encryption / authentication for the connection
     */
    public static boolean secureEnabled = true;

    /**
     * The service name for Bluetooth devices
     */
    public static String displayName = new String("Snake3D");

    /**
     * Override to start server instead of client
     */
    public static boolean autoStart = true; 

    
    /**
     * Value published as attribute 0x0300 of the service record.
     */
    public static int sendBufferSize = 256;

    /**
     * Enable sending
     */
    public static boolean sendEnabled = true;

    /**
     * The default language.
     */
    public static String language = "en";

    /**
     * Second value of the language entry in the service record.
     */
    public static int readyCode = 106;

    /**
     * Third value of the language entry in the service record.
     */
    public static int receiveBufferSize = 256;

    /**
     * Service UUIDs to search for
     */
    public static UUID[] serviceUuids = {Settings.serviceUuid};
    
    /**
     * maximum supported buffer size.
     */
    public static int maxBufferSize = 512;
    
    /**
     * Connection parameters for the service.
     * These are a subset of [btl2cap] parameters, see the bluetooth API documentation.
     * You may override these properties:<br>
     * <ul>
     * <li>just an example:ReceiveMTU=672</li>
     * <li>just an example:TransmitMTU=672</li>
     * <li>if true then authorization is required: authorize=true;</li>
     * <li>if true then authentication is required: authenticate=true</li>
     * <li>if true then encryption is required: encrypt=true</li>
     * </ul>
     */
    public static String connectionParams = ";ReceiveMTU=672;TransmitMTU=672;authorize=false;authenticate=false;encrypt=false";

    /**
     * Separater used for message conversion.
     */
    public static final String separator = new String("X-X");

    /**
     * Marker bytes
     */
    public static final byte[] markerBytes = {
        (byte) 'E', (byte) 159
        };

}
