/*
 * Runs a one-client L2CAP game server that publishes a service record and waits for a remote
 * player. acceptClients resets earlier state, builds the btl2cap URL from Settings and
 * BluetoothManager, and starts a thread that opens the notifier, registers the record attributes,
 * accepts one link and wraps it in a ClientConnection, whose constructor runs the handshake. The
 * calling thread waits on lock for up to 55 seconds, then reads the thread's flags to return the
 * clients or throw. The fields clients, notifier and connection are shared by both threads, and
 * stop or reset closes them.
 */
package NorvaRix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.ServiceRegistrationException;
import javax.microedition.io.Connector;

/**
 * Singleton server accepting a client connection.
 */
public final class BluetoothServer {

    /**
     * Connection parameters for the service.
     * These are a subset of [btl2cap] parameters, see the bluetooth API documentation.
     */
    private String connectionParams = Settings.connectionParams;

    /**
     * Service url
     */
    private String url = "";

    /**
     * The clients, for now only one is considered to play the game.
     */
    ClientConnection[] clients = null;

    /**
     * Connection notifier.
     */
    L2CAPConnectionNotifier notifier = null;

    /**
     * Bluetooth connection.
     */
    L2CAPConnection connection = null;

    /**
     * The instance.
     */
    private static BluetoothServer instance = null;
    
    /**
     * Synchronize accept thread. 
     */
    Object lock = null;

    /**
     * Initialize the server.
     */
    private BluetoothServer() {
        super();
        // The constructor stores itself in the static field, so getInstance can create the
        // instance without assigning the result.
        instance = this;
        lock = new Object();
    }

    /**
	    * close clients.
	    */
	    private void closeClients() {
	        try {
	            if (clients != null) {
	                for (int i = 0; i < clients.length; i++) {
	                    if (clients[i] != null) {
	                        clients[i].close();
	                        clients[i] = null;
	                    }
	                }
	            }
	            if (connection != null) {
	                connection.close();
	            }
	            connection = null;
	            // closeNotifier sets notifier to null after closing it, so this second call during
	            // stop does nothing.
	            closeNotifier();
	            clients = null;
	
	        } catch (IOException e) {
	        } catch (Exception e) {
	        }
	    }

    /**
     * re-use the instance for another game.
     */
    private void reset() {
        stop();
        // A fresh lock means a thread left over from an earlier accept notifies its old lock
        // object, not the one the next caller waits on.
        lock = new Object();
        connectionParams = Settings.connectionParams;
    	url = "";
    }

    public final ClientConnection[] acceptClients() throws InterruptedException, IllegalStateException, BluetoothStateException {

        // Closes anything an earlier accept left open before a new notifier is opened.
        reset();
        
        BluetoothManager.getInstance().updateDiscoverable();

        // build service url
        final String uuid = Settings.serviceUuid.toString();
        final String name = new StringBuffer(BluetoothManager.getInstance().getServiceType()).toString();

        url =
            new StringBuffer().append("btl2cap://localhost:").append(uuid).append(
                ";name=").append(name).append(connectionParams).toString();

        // accept clients 
        var t = new Thread() {
        	
	    	// With none of these flags set after the wait, the accept or handshake has not ended
	    	// yet.
	    	private boolean failed = false;
	    	private boolean accepted = false;
	        private boolean securityFailed = false;

	        public final void run() {
            	failed = false;
            	accepted = false;
                // Allocated before the accept, so a caller that gets this array back before a link
                // is opened sees a single null slot.
                clients = new ClientConnection[1];
                try {
                    notifier =
                        (L2CAPConnectionNotifier) Connector.open(url);

                    // The result is ignored, so the accept goes ahead even when the record could
                    // not be updated.
                    registerService(notifier);

                    connection = notifier.acceptAndOpen();
                    
                    accepted = true;

                    // The ClientConnection constructor runs the handshake, so an IOException from
                    // it sets failed while accepted is already true.
                    clients[0] = new ClientConnection(connection);
                } catch (IOException e) {
                    clients = null;
                	failed = true;
                } catch (SecurityException e) {
                    clients = null;
                    securityFailed = true;
                }

                // Closing the notifier after one accept, successful or not, means no further
                // client can connect.
                closeNotifier();
                synchronized (lock) {
                	lock.notifyAll();
                }
            }

            public final boolean isFailed() {
                return failed;
            }

            public final boolean isAccepted() {
                return accepted;
            }

            public final boolean isSecurityFailed() {
                return securityFailed;
            }

			// Reads the notifier's record from the local device, sets the language base list,
			// version, description, name and boolean attributes, and publishes them with
			// updateRecord; it returns false if the device cannot be reached or the update is
			// refused.
			private static boolean registerService(
				L2CAPConnectionNotifier notifier) {
				
				
				// Note: Instead of just returning false on error,
				// you may want to add error handling code to this method.
				
				// Retrieve the ServiceRecord for the connection notifier
				ServiceRecord record = null;
				try {
				record =
				LocalDevice.getLocalDevice().getRecord(notifier);
				} catch (BluetoothStateException e) {
					return false;
				}
				// Set the service attributes
				DataElement serviceInfoElement = null;
				record.getAttributeValue(6);
				DataElement languageBaseList =
				 new DataElement(DataElement.DATSEQ);
				DataElement languageEntry = new DataElement(DataElement.DATSEQ);

				short languageCode = 0;

				// Language code as a 16-bit value
				try {
					// The first two language bytes are read big-endian, so "en" (0x65, 0x6E) gives
					// 0x656E, which is 25966; a language shorter than two bytes throws
					// EOFException here and leaves the code at 0.
					byte[] languageBytes = Settings.language.getBytes();
					ByteArrayInputStream bArrayIn = new ByteArrayInputStream(languageBytes);
					DataInputStream inStream = new DataInputStream(bArrayIn);
					languageCode = inStream.readShort();
				} catch (IOException ioError) {
				}
				languageEntry.addElement (new DataElement(DataElement.U_INT_2, languageCode ) );
				languageEntry.addElement(new DataElement(DataElement.U_INT_2, Settings.languageEncoding));
				languageEntry.addElement(new DataElement(DataElement.U_INT_2, Settings.languageBaseId));
				
				languageBaseList.addElement(languageEntry  );
				record.setAttributeValue(6, languageBaseList);

				serviceInfoElement = new DataElement(DataElement.U_INT_2, Settings.serviceVersion);
				record.setAttributeValue(768, serviceInfoElement);
				
				serviceInfoElement = new DataElement(DataElement.STRING, Settings.displayName );
				record.setAttributeValue(257, serviceInfoElement);
				
				serviceInfoElement = new DataElement(DataElement.STRING, BluetoothManager.getInstance().getServiceName());
				record.setAttributeValue(258, serviceInfoElement);

				serviceInfoElement = new DataElement(true);
				record.setAttributeValue(771 , serviceInfoElement  );
				
				// Update the record with the set attribute values
				try {
					LocalDevice.getLocalDevice().updateRecord(record);
				} catch (BluetoothStateException e) {
					return false;
				} catch (ServiceRegistrationException e) {
					return false;
				}	
				
				return true;
			}
        };
        
		// The thread is started while lock is held, so its notifyAll cannot run before wait has
		// released the lock; without this the notification could be lost and the caller would wait
		// the full 55000 ms.
		synchronized (lock) {
			t.start();
			lock.wait(55 * 1000);
		}
         // Only an IOException path counts as canceled; a security failure is reported separately
         // below.
         if(t.isFailed() && t.isSecurityFailed() == false){
        	 clients = null; 
        	 closeNotifier();
        	 throw new InterruptedException("Server was canceled");
         } else if (t.isFailed() == false && t.isAccepted() == false && t.isSecurityFailed() == false){
        	clients = null; 
        	closeNotifier();
        	throw new IllegalStateException("Server reached timeout limit");
         } else if (t.isSecurityFailed()&& t.isFailed() == false && t.isAccepted() == false){
        	clients = null; 
        	closeNotifier();
        	throw new SecurityException("Server Security failure"); 
         }
        // When the accept and handshake succeeded this returns the connected client; an accept that
        // has not ended in time returns a one-slot array holding null.
        return clients;
    }

    /**
     * Stop accepting.
     */
    public final void stop() {
    	// The notifier is closed first so a pending accept stops, then the clients and the open
    	// link are closed.
    	closeNotifier();
        closeClients();
    }
    private void closeNotifier(){
    	 try {
             if (notifier != null) {
                 notifier.close();
             }
             notifier = null;
         } catch (IOException e) {
         }
    }

    //----------------------------------------------------------------
    // Accessors
    //----------------------------------------------------------------
    static BluetoothServer peekInstance() {
        return instance;
    }

    static BluetoothServer getInstance() {
        if (instance == null) {
            new BluetoothServer();
        }

        return instance;
    }

    /**
     * Does not close the current server, so call stop first if it may still hold a connection.
     */
    static void clearInstance() {
        instance = null;
    }
}
