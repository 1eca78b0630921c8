package NorvaRix;

/**
 * A listener which is called when data is received.
 */
public interface DataListener {

    /**
     * Called when data is received.
     *
     * @param connectionId The connection id
     * @param packetType   The message type
     * @param data         The data
     */
    public void onData(int connectionId, int packetType, byte[] data);
}
