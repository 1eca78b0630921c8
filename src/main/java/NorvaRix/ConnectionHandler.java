package NorvaRix;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connector;

import NorvaRix.BTUtils.ByteArrayUtils;

/**
 * Connection handler. Receives and sends messages in a queue.
 */
class ConnectionHandler extends Thread {


    /**
     * Message listener.
     */
    protected DataListener listener = null;

    /**
     * Flag, indicate if the connection is closed or not
     */
    boolean closed = false;

    /**
     * The connection
     */
    L2CAPConnection connection = null;

    /**
     * The messages waiting to be sent
     */
    Hashtable sendQueue = new Hashtable(20);

    /**
     * Connection handler id
     */
    private static int idCounter = 0;

    /**
     * The unique connection handler id.
     */
    private int connectionId = 0;

    /**
     * The message counter
     */
    int messageCount = 0;

    /**
     * The error log.
     */
    protected Vector errorLog = new Vector();

    /**
     * Buffers used while sending
     */
    byte[] header = null;
    byte[] packet = null;
    Integer messageKey = null;
    Integer currentKey = null;
    byte[] currentData = null;

    /**
     * Buffers used while receiving
     */
    boolean ready = false;
    int receiveMtu = 0;
    int receivedLength = 0;
    byte[] receiveBuffer = null;
    byte[] receivedData = null;
    byte[] decodedData = null;
    byte[] typeBytes = new byte[4];
    int receivedType = 0;

    /**
     * Constructor for an incoming connection
     *
     * @param newConnection The connection
     * @throws IOException   if something goes wrong
     */
    public ConnectionHandler(L2CAPConnection newConnection) throws IOException {
        // assign connection handler id
        idCounter++;
        // The counter is static and unsynchronized, so ids are unique only while handlers are
        // constructed from one thread at a time; the first handler gets id 1.
        connectionId = idCounter;

        // setup connection
        connection = newConnection;

        // The handler thread starts before the constructor returns, so a subclass constructor runs
        // concurrently with the send and receive loop.
        start();
    }

    /**
     * Constructor for an outgoing connection
     *
     * @param address The server address
     * @throws IOException      if connection fails
     * @throws SecurityException if access is denied
     */
    public ConnectionHandler(String address) throws IOException,
            SecurityException {
        // assign connection handler id
        idCounter++;
        connectionId = idCounter;

        // setup connection
        connection = (L2CAPConnection) Connector.open(address);

        // Connector.open either returns an open connection or throws, so the thread is never
        // started without one.
        start();
    }

    /**
     * Set a new listener for the receiving messages
     *
     * @param newListener Listener
     */
    public final synchronized void setListener(DataListener newListener) {
        this.listener = newListener;
    }

    /**
     * Clear the current listener
     */
    public final synchronized void clearListener() {
        this.listener = null;
    }

    /**
     * Close the connection
     */
    public final void shutdown() {
        if (!closed) {
            // The flag is set before the listener is notified, so a listener that calls sendPacket
            // during the close notification gets an IOException instead of queuing a packet.
            closed = true;

            // notify listener (9002: connection closed)
            if (listener != null) {
                // The listener is called on whichever thread triggered the shutdown, which is the
                // handler thread when an I/O error ends the loop.
                listener.onData(getConnectionId(),
                        9002, null);
            }

            // close connection
            if (connection != null) {
                try {
                    synchronized (this) {
                        // Packets still queued, such as the bye message, leave before the link closes.
                        try {
                            for (Integer key; (key = oldestKey()) != null; sendQueue.remove(key)) {
                                connection.send((byte[]) sendQueue.get(key));
                            }
                        } catch (IOException e) {
                        }
                        connection.close();
                        connection = null;
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Send a packet to the remote device. These will be queued for
     * sending.
     *
     * @param messageType The packet ID
     * @param messageData Data to send
     * @throws IOException if connection fails
     */
    public final void sendPacket(int messageType, byte[] messageData)
            throws IOException {
        // Checked again inside the queue lock below, so a packet prepared while another thread
        // closes the handler is dropped rather than queued.
        if (closed) {
            throw new IOException("Verbindungsfehler...");
        }

        header = null;
        packet = null;

        // merge bytes into one package
        header = ByteArrayUtils.toBytes(messageType);
        
        // The packet is the encoded type header followed by the payload; a null messageData throws
        // NullPointerException here.
        packet = new byte[header.length + messageData.length];
        System.arraycopy(header, 0, packet, 0, header.length);
        System.arraycopy(messageData, 0, packet, header.length,
                messageData.length);

        // add the message to sending queue
        synchronized (sendQueue) {
            if (!closed) {
                messageCount++;

                // Keys grow by one per message; the run loop sends the lowest key first.
                messageKey = new Integer(messageCount);
                sendQueue.put(messageKey, packet);
                // Wakes a thread waiting on the queue; the run loop itself waits on the handler
                // object, so it picks up the packet after its 10 ms wait at the latest.
                sendQueue.notify();
            }
        }
    }

    /**
     * Run method, runs as long as connection is valid
     */
    public void run() {
        while (!closed) {
            // - SEND PENDING MESSAGES -
            // Check for pending messages to be sent
            if (!sendQueue.isEmpty()) {
                // send pending messages
                currentKey = oldestKey();

                // Only one queued packet is sent per loop pass, interleaved with one receive, so a
                // burst of queued messages drains at roughly one per pass.
                if (currentKey != null) {
                    currentData = (byte[]) sendQueue.get(currentKey);

                    try {
                        connection.send(currentData);
                        // The packet is removed only after a successful send; if send throws, the
                        // handler shuts down and the packet stays in the queue.
                        sendQueue.remove(currentKey);
                    } catch (IOException io) {
                    	logError("F:SenderTask-processDataSending" + io.toString());
                        shutdown();
                        return;
                    }
                }
            }
            // - READ MESSAGES -
            ready = false;

            // check if connection is ready for receiving data
            try {
                ready = connection.ready();
            } catch (IOException io) {
            	logError("F:run,ready?" + io.toString());
                shutdown();
                return;
            }
            // read the message
            receivedLength = 0;

            try {
                if (ready) {
                    // get receive MTU size
                    if (receiveBuffer == null) {
                        // The MTU is read only until the buffer exists; afterwards the first value
                        // is reused for every receive.
                        receiveMtu = connection.getReceiveMTU();
                    }

                    // read data
                    if (receiveMtu > 0) {
                        receivedData = null;

                        // prepare receiving data
                        if (receiveBuffer == null) {
                            receiveBuffer = new byte[receiveMtu];
                        }

                        receivedLength = connection
                                .receive(receiveBuffer);

                        // Only the bytes actually received are copied, so the stripped data passed
                        // on never carries stale bytes from an earlier, longer packet.
                        receivedData = new byte[receivedLength];
                        System.arraycopy(receiveBuffer, 0, receivedData, 0,
                                receivedLength);

                        receivedType = 0;
                        decodedData = null;

                        // strip packet id
                        decodedData = ByteArrayUtils.stripHeader(
                                receivedData, typeBytes);
                        // stripHeader fills typeBytes with the packet type, which is reported to
                        // the listener as the message type.
                        receivedType =
                                ByteArrayUtils.toInt(typeBytes);

                        // call listener with received data
                        if (listener != null) {
                            listener.onData(connectionId, receivedType,
                                    decodedData);

                            Thread.yield();
                        }
                    }
                }
            } catch (IOException io) {
            	logError("F:run reading data:" + io.toString());
                shutdown();
                return;
            }

            // sleep then yield the thread
            try {
                synchronized (this) {
                    // The 10 ms wait bounds the polling rate; it waits on this object, not on the
                    // send queue, so a notify from sendPacket does not shorten it.
                    this.wait(10);
                }
            } catch (InterruptedException e) {
            }

            Thread.yield();
        }
    }

    /**
     * The key of the oldest queued packet, or null. A Hashtable enumerates in hash order, so the
     * lowest key is looked for.
     */
    private Integer oldestKey() {
        Integer oldest = null;
        for (Enumeration keys = sendQueue.keys(); keys.hasMoreElements();) {
            Integer key = (Integer) keys.nextElement();
            if (oldest == null || key.intValue() < oldest.intValue()) {
                oldest = key;
            }
        }
        return oldest;
    }

    //-----------------------------------------------
    // Accessors
    //-----------------------------------------------
    public static int getIdCounter() {
        return idCounter;
    }

    public static void setIdCounter(int idCounter) {
        // Changing the counter affects the ids of handlers created afterwards and can produce
        // duplicate ids.
        ConnectionHandler.idCounter = idCounter;
    }

    public final int getConnectionId() {
        return connectionId;
    }

    public final void setConnectionId(int connectionId) {
        this.connectionId = connectionId;
    }

    /**
     * Add a string to the error log.
     *
     * @param log String to log.
     */
    public final void logError(String log) {
        // The log only grows; nothing in this class removes entries.
        errorLog.addElement(log);
    }
}
