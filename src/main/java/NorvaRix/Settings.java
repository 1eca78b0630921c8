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
     * Found services must have a service name (attribute 0x0100) starting with serverName
     */
    public static boolean matchServiceName = true;

    /**
     * Service name of the server.
     */
    public static String serverName = new String("SNAKE3D"); 
    
    /**
     * Found services must have displayName as attribute 0x0101
     */
    public static boolean matchDescription = true;

    /**
     * The service description for Bluetooth devices
     */
    public static String displayName = new String("Snake3D");

    /**
     * Found services must carry serviceVersion as attribute 0x0300
     */
    public static boolean matchServiceVersion = true; 

    
    /**
     * Value published as attribute 0x0300 of the service record.
     */
    public static int serviceVersion = 256;

    /**
     * Found services must have the language entry (attribute 0x0006) of this service
     */
    public static boolean matchLanguage = true;

    /**
     * The default language.
     */
    public static String language = "en";

    /**
     * Second value of the language entry in the service record.
     */
    public static int languageEncoding = 106;

    /**
     * Third value of the language entry in the service record.
     */
    public static int languageBaseId = 256;

    /**
     * Service UUIDs to search for
     */
    public static UUID[] serviceUuids = {Settings.serviceUuid};
    
    /**
     * Major device class a found device must have (0x200, phone).
     */
    public static int majorDeviceClass = 512;
    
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
