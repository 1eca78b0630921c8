package NorvaRix;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.bluetooth.L2CAPConnection;

import NorvaRix.BTUtils.ByteArrayUtils;

/**
 * Connection to the remote player. The constructor runs a handshake with
 * the remote side, during which the name of the local service is sent and
 * the remote name is received.
 */
public final class ClientConnection extends ConnectionHandler implements
        DataListener {

    /**
     * The handshake state. The server must indicate ready to client.
     * Then the client must indicate it is ready, too.
     */
    private String clientName = "NA";
    private int timer = 0;
    private boolean incoming = false;
    private boolean remoteReady = false;
    private int step = -1;
    private Hashtable pending = null;
    private boolean pendingSend = false;

    public ClientConnection(L2CAPConnection newConnection) throws IOException {
        super(newConnection);
        incoming = true;
        runHandshake();
    }

    public ClientConnection(String address) throws IOException,
            SecurityException {
        super(address);
        incoming = false;
        runHandshake();
    }

    /**
     * Run the handshake with the remote side, polling every 100 ms.
     */
    private void runHandshake() throws IOException {
        // starts listening
        setListener(this);

        // start handshake
        step = 2;
        initPending();

        pendingSend = false;
        remoteReady = false;
        // Starting at 300 makes the incoming side send its first ready announcement on the very
        // first poll.
        timer = 300;
        int polls = 0;

        while (true) {
            switch (step) {
                default:
                    break;
                    
                case 2:
                    // connection opened: the incoming side announces it is
                    // ready until the remote side answers
                    if (incoming) {
                        if (pendingSend) {
                            // move on to phase 4
                            step = 4;
                            // pendingSend is cleared before the step is sent, so an answer to it is
                            // not lost; the remote side learns of phase 4 with the same message
                            // that moves this side there.
                            pendingSend = false;
                            sendPacket(104,
                                    ByteArrayUtils.toBytes(step));

                            break;
                        } else {
                            // repeat the ready announcement every third poll
                            timer += 100;

                            // With a 100 ms poll, the ready announcement repeats every 300 ms
                            // until the remote side answers.
                            if (timer >= 300) {
                                pendingSend = false;
                                sendPacket(101,
                                        Settings.markerBytes);
                                timer = 0;
                            }
                            // continue in phase 2
                            break;
                        }
                    } else {
                        if (pendingSend) {
                            // The outgoing side only answers each announcement it receives and
                            // moves on only when the remote side sends a step with message 104.
                            pendingSend = false;
                            sendPacket(102,
                                    Settings.markerBytes);
                        }
                        // continue in phase 2
                        break;
                    }

                case 4:
                    // phase 4 - send queued data, then signal the next step
                    if (pendingSend) {
                        pendingSend = false;
                        // Sends at most one pending message per received message, so progress
                        // depends on the remote side keeping replies coming.
                        boolean sendingFinished = sendPending();

                        // Only the incoming side ends the handshake: after both sides finished
                        // sending, it tells the other side to go to step 3, also when the remote
                        // side finishes after this side's table was emptied and dropped.
                        if (incoming && (remoteReady && (sendingFinished || pending == null))) {
                            step = 3;
                            sendPacket(104,
                                    ByteArrayUtils.toBytes(step));
                        } else if (sendingFinished) {
                            sendPacket(106,
                                    Settings.markerBytes);
                        }
                    }
                    // continue in phase 4
                    break;

                case 3:
                    // handshake completed, removes listener
                    clearListener();
                    return;
            }

            // A link closed by either side, or a remote side that has not completed the handshake
            // within 10 seconds of polls, ends the handshake with an error.
            if (closed || ++polls > 100) {
                shutdown();
                throw new IOException("Verbindungsfehler...");
            }

            try {
                // The 100 ms sleep sets the handshake polling rate that the timer in phase 2
                // counts in.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Queue the messages to send to the pending send list.
     */
    private void initPending() {
        pending = new Hashtable(1);

        byte[] nameBytes =
                BluetoothManager.getInstance().getServiceName().getBytes();
        pending.put(new Integer(105), nameBytes);
    }

    /**
     * Send the messages queued to pending list.
     *
     * @return true if all pending messages were send.
     */
    private boolean sendPending() throws IOException {
        if (pending == null) {
            return false;
        }
        Enumeration enumeration = pending.keys();

        if (enumeration.hasMoreElements()) {
            Integer key = (Integer) enumeration.nextElement();

            byte[] data = (byte[]) pending.get(key);
            // The key is the message type, so the name goes out as message 105.
            sendPacket(key.intValue(), data);

            pending.remove(key);

            // A message was sent this call, so completion is reported only on the next call, once
            // the table is empty.
            return false;
        } else {
            // Once emptied, the table is dropped, and later calls return false, so the 106 or step
            // 3 message is sent only once.
            pending = null;

            return true;
        }
    }

    /**
     * De-Register as listener and close the connection.
     */
    public final void close() {
        shutdown();
    }

    /**
     * Retrieve the client name
     *
     * @return The client name, is updated after handshake
     */
    public final String getClientName() {
        return clientName;
    }

    /**
     * onData implementation.
     *
     * @param connectionId The connection id
     * @param messageType  The message type
     * @param data         The data
     */
    public final void onData(int connectionId, int messageType,
                                 byte[] data) {
        switch (messageType) {
            case 105:
                // remote name received
                clientName = new String(data);

                pendingSend = true;
                break;

            case 104:
                // the incoming side tells the next step
                if (data.length == 4) {
                    step = ByteArrayUtils.toInt(data);
                }
                pendingSend = true;
                break;
            case 106:
                // the remote side has sent all its data
                remoteReady = true;

                pendingSend = true;
                break;
            case 101:
            case 102:
                // The ready messages carry no state; any of them only prompts the handshake loop
                // to act on its next poll.
                pendingSend = true;
                break;
            default:
                break;
        }
    
    }
}
