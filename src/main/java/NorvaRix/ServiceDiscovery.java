/*
 * Finds nearby Bluetooth devices of one major device class, searches them for services whose
 * records pass configurable checks, and opens a client connection to a chosen result. search()
 * starts a DiscoveryTask thread and blocks on lock until the task's run or matches notifies it.
 * The task waits on its own monitor for inquiry completion and service search completions, with
 * the number in flight capped by maxTransactions. Matching records build up in services, which
 * search hands out as index strings and connect takes by index. One instance is kept in a static
 * field: getOrCreate builds it, and release drops it.
 */
package NorvaRix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class ServiceDiscovery
{
	/**
	 * Set by the constructor itself, so getOrCreate only has to call new. After release clears it,
	 * the next getOrCreate builds a new object with the agent it is given.
	 */
	private static ServiceDiscovery instance = null;

	// Will contain the results of our search
	private Vector services = null;
	private Vector serviceNames = null;

	/**
	 * Replaced on every search. reset and cancel call into it without a null check, so search must
	 * have run at least once before either is used.
	 */
	private DiscoveryTask searchTask = null;
	/**
	 * Holds at most one connection. The connect thread fills it, and closeConnections closes it.
	 */
	private ClientConnection[] connections = null;
	/**
	 * Set by a successful connect and cleared only by initialize, so a second connect throws until
	 * search or reset runs.
	 */
	private boolean connected = false;
	/**
	 * search waits on this monitor. initialize makes a new object each time, and the task notifies
	 * whichever lock is current when it finishes.
	 */
	private Object lock = null;
	private DiscoveryAgent agent;

	public boolean[] previousFlags;
	/**
	 * Gets one entry for each record that passes matches, in match order. An entry is true only
	 * when attribute 771 is a BOOL element, and previousFlags holds the copy made while flags
	 * grows.
	 */
	public boolean[] flags;

	/**
	 * Private: it stores itself in instance, so callers go through getOrCreate.
	 */
	private ServiceDiscovery(DiscoveryAgent agent)
	{
		instance = this;
		this.agent = agent;
		initialize();
	}

	/**
	 * Closes any open connection before dropping the array, then creates empty result lists and a
	 * new lock. flags and previousFlags keep their entries.
	 */
	private void initialize()
	{
		closeConnections();
		services = new Vector();
		serviceNames = new Vector();
		lock = new Object();
		connected = false;
	}

	/**
	 * Blocks the caller until the task has finished both inquiries and all service searches.
	 * Example: with three matching records it reports status 8003 with {"0","1","2"} and returns
	 * that array.
	 */
	public final String[] search() throws InterruptedException, BluetoothStateException
	{
		initialize();

		// Sets the discoverable mode from the manager's client and server flags before the task
		// starts.
		BluetoothManager.getInstance().updateDiscoverable();

		// The task starts while lock is held, and lock.wait releases it. The task's final
		// notifyAll therefore cannot run before this thread is waiting.
		synchronized (lock)
		{
			searchTask = new DiscoveryTask();
			searchTask.start();
			lock.wait();
		}

		// Only reset sets canceled to true. cancel() stops the task but leaves canceled false, so
		// search still returns whatever was found.
		if (searchTask.isCanceled())
		{
			throw new InterruptedException("Client was canceled...");
		}

		int numberOfServices;
		String[] serviceStrings = new String[(numberOfServices = services.size())];

		// When nothing matched, it reports 8004 and returns null rather than an empty array.
		if (numberOfServices <= 0)
		{
			if (BluetoothManager.getInstance().getListener() != null)
			{
				BluetoothManager.getInstance().getListener().onStatus(8004, null);
			}

			return null;
		} else
		{
			for (int i = 0; i < numberOfServices; i++)
			{
				// Results are handed out as index strings "0", "1", ... that match positions in
				// services. connect(index) takes that same index.
				serviceStrings[i] = Integer.toString(i);
			}

			if (BluetoothManager.getInstance().getListener() != null)
			{
				// notify
				BluetoothManager.getInstance().getListener().onStatus(8003, serviceStrings);
			}

			return serviceStrings;
		}
	}

	/**
	 * Returns null when services is empty. Otherwise the array is sized from services but filled
	 * from serviceNames, so any slots past the number of names stay null.
	 */
	public final String[] getServiceNames()
	{
		int numServices = 0;

		if ((numServices = services.size()) > 0)
		{
			String[] servicesArray = new String[numServices];
			serviceNames.copyInto(servicesArray);
			return servicesArray;
		}

		return null;
	}

	/**
	 * Resets the servicediscovery completely
	 */
	public final void reset()
	{
		// cancel(true) sets canceled, so a search still blocked in search() throws
		// InterruptedException when it wakes.
		searchTask.cancel(true);
		closeConnections();
		initialize();
	}

	/**
	 * Basically cancels the thread if it is running
	 */
	public final void cancel()
	{
		// Stops the inquiry and pending service searches but leaves canceled false, so a blocked
		// search() returns partial results.
		searchTask.cancel(false);
	}

	/**
	 * Opens the connection on a separate thread and waits at most 55 seconds for it. Returns null
	 * when nothing was found or the index is out of range. Otherwise it throws the thread's
	 * IOException or SecurityException, or IllegalStateException on timeout.
	 */
	public final ClientConnection connect(int index) throws IOException, IllegalStateException, SecurityException
	{
		// A new local monitor for each call, captured by the task below.
		final Object connectLock = new Object();

		if (connected)
		{
			throw new IllegalStateException("Connection is already established.");
		}

		if (services.size() <= 0)
		{
			return null;
		}

		connections = null;
		// A one-slot array that the connect thread writes into. It is a field so that
		// closeConnections can close the result later.
		connections = new ClientConnection[1];

		if (index >= 0 && index < services.size())
		{
			ServiceRecord selectedService = (ServiceRecord) services.elementAt(index);

			// The arguments ask for a URL that requires no authentication or encryption and does
			// not require the master role.
			final String connectionURL = selectedService.getConnectionURL(0, false);

			var connectTask = new Runnable()
			{
				// Written by the connect thread and read by the caller after the wait. Once run
				// finishes, exactly one of the three is true. If run has not finished, all three
				// are false.
				boolean ioFailed, securityFailed, succeeded;
				IOException ioError;
				SecurityException securityError;

				public final boolean isIoFailed()
				{
					return ioFailed;
				}

				public final boolean isSecurityFailed()
				{
					return securityFailed;
				}

				public final boolean isSucceeded()
				{
					return succeeded;
				}

				public final IOException getIoError()
				{
					return ioError;
				}

				public final SecurityException getSecurityError()
				{
					return securityError;
				}

				public final void run()
				{
					try
					{
						succeeded = false;
						connections[0] = new ClientConnection(connectionURL);
						succeeded = true;
					} catch (SecurityException securityep)
					{
						securityError = securityep;
						securityFailed = true;
					} catch (IOException ioep)
					{
						ioError = ioep;
						ioFailed = true;
					}
					// Notifies only after the outcome fields are set, so the woken caller sees the
					// result.
					synchronized (connectLock)
					{
						connectLock.notifyAll();
					}
				}
			};

			// The thread starts while connectLock is held. Its notifyAll cannot run until wait
			// releases the monitor, so the signal cannot be lost.
			synchronized (connectLock)
			{
				Thread connecting = new Thread(connectTask);
				connecting.start();
				try
				{
					// Returns on notify, on the 55000 ms timeout, or on interrupt; the checks
					// below tell these cases apart.
					connectLock.wait(55000);
				} catch (
						InterruptedException ie)
				{
					// We should be okay
				}
			}
			// IO failure rethrows its IOException, and security failure rethrows its
			// SecurityException. When neither success nor IO failure is set, the wait ran out and
			// IllegalStateException is thrown.
			if(connectTask.isIoFailed() && !connectTask.isSucceeded() && !connectTask.isSecurityFailed())
			{
				connections = null;
				throw connectTask.getIoError();
			}
			if(connectTask.isSecurityFailed() && !connectTask.isIoFailed() && !connectTask.isSucceeded())
			{
				connections = null;
				throw connectTask.getSecurityError();
			}
			if(!connectTask.isSucceeded() && !connectTask.isIoFailed())
			{
				connections = null;
				throw new IllegalStateException("Client reached timeout limit");
			}

			// Marks the one allowed connection, and later calls to connect throw until initialize
			// runs.
			connected = true;
			return connections[0];
		} else
		{
			// An out-of-range index returns null and leaves an empty one-slot array.
			connections[0] = null;
		}

		return null;
	}

	// Closes all connections that have been made
	private void closeConnections()
	{
		try
		{
			if (connections != null)
			{
				for (int i = 0; i < connections.length; i++)
				{
					if (connections[i] != null)
					{
						// Each slot is cleared after it is closed.
						connections[i].close();
						connections[i] = null;
					}
				}
			}
			connections = null;
		} catch (Exception exp)
		{/* Doing nothing*/}
	}

	/**
	 * Returns an instance to this class
	 */
	static ServiceDiscovery getInstance()
	{
		return instance;
	}

	/**
	 * Creates the instance only when none exists. For an existing instance, the agent argument is
	 * ignored and the original agent is kept.
	 */
	static ServiceDiscovery getOrCreate(DiscoveryAgent agent)
	{
		if (instance == null)
		{
			new ServiceDiscovery(agent);
		}
		return instance;
	}

	/**
	 * Releases the references to this class
	 */
	static void release()
	{
		instance = null;
	}

	/**
	 * A thread that runs the inquiries and service searches and also receives the
	 * DiscoveryListener callbacks. Waits for inquiryCompleted and serviceSearchCompleted use its
	 * own monitor. Once cancel runs, the stopped flag cuts short each later stage.
	 */
	public final class DiscoveryTask extends Thread implements DiscoveryListener
	{
		private boolean canceled = false;
		private boolean stopped = false;
		/**
		 * The highest number of concurrent service searches, read from the bluetooth.sd.trans.max
		 * property.
		 */
		private int maxTransactions = 0;
		/**
		 * Counts searches that have started but not yet completed. It changes only under this
		 * task's monitor.
		 */
		private int pendingSearches;
		private int[] searchHandles;
		private Vector devices;

		public DiscoveryTask()
		{
			canceled = false;
			stopped = false;

			try
			{
				// If the property is not a number, maxTransactions stays 0 and searchHandles has
				// length 0. addHandle then stores nothing, and the pendingSearches ==
				// maxTransactions throttle in searchServices never triggers.
				maxTransactions = Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.trans.max"));
			} catch (NumberFormatException ignored)
			{
			}

			searchHandles = new int[maxTransactions];

			// -1 marks a free slot
			for (int i = 0; i < maxTransactions; i++)
			{
				searchHandles[i] = -1;
			}

			devices = new Vector();
		}

		/**
		 * status goes into canceled: reset passes true and cancel passes false. Every handle slot,
		 * free ones included, is passed to cancelServiceSearch, and only slots whose search was
		 * actually canceled are freed.
		 */
		public final void cancel(boolean status)
		{
			synchronized (this)
			{
				stopped = true;

				agent.cancelInquiry(this);
				for (int i = 0; i < searchHandles.length; i++)
				{
					if (agent.cancelServiceSearch(searchHandles[i]))
					{
						searchHandles[i] = -1;
					}
				}

				canceled = status;
			}
		}

		/**
		 * Frees the first slot that holds transID; an unknown ID changes nothing.
		 */
		private void removeHandle(int transID)
		{
			for (int i = 0; i < searchHandles.length; i++)
			{
				if (searchHandles[i] == transID)
				{
					searchHandles[i] = -1;
					break;
				}
			}
		}

		/**
		 * Stores transID in the first free slot. When every slot is taken the handle is not
		 * recorded, so cancel cannot reach that search.
		 */
		private void addHandle(int transID)
		{
			for (int i = 0; i < searchHandles.length; i++)
			{
				if (searchHandles[i] == -1)
				{
					searchHandles[i] = transID;
					break;
				}
			}
		}

		/**
		 * Keeps only devices whose major class equals Settings.majorDeviceClass, and each one only
		 * once.
		 */
		public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
		{
			// If user cancels
			if (stopped)
				return;

			// Only add if not already contains it
			if (deviceClass.getMajorDeviceClass() == Settings.majorDeviceClass && !devices.contains(remoteDevice))
			{
				devices.addElement(remoteDevice);
			}
		}

		public final void serviceSearchCompleted(int transID, int respCode)
		{
			removeHandle(transID);
			// The counter is decremented inside the monitor, as searchServices changes it. Every
			// completion, for any response code, also wakes the waiters.
			synchronized (this)
			{
				pendingSearches--;
				this.notifyAll();
			}
		}

		/**
		 * Only the first record in the batch is checked. The search for transID is then canceled
		 * whether or not that record matched.
		 */
		public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecord)
		{
			// If user cancels...
			if (stopped)
				return;

			if (serviceRecord[0] != null)
			{
				if (matches(serviceRecord[0]))
				{
					// If we haven't already found this service
					if (!services.contains(serviceRecord[0]))
					{
						services.addElement(serviceRecord[0]);

						DataElement serviceElement;
						// The name is appended only when attribute 258 is a string. serviceNames can
						// therefore be shorter than services, and the indices need not line up.
						if ((serviceElement = serviceRecord[0]
								.getAttributeValue(258)) != null)
						{
							if (serviceElement.getDataType() == DataElement.STRING)
							{
								String name = (String) serviceElement.getValue();
								serviceNames.addElement(name);

								if (BluetoothManager.getInstance().getListener() != null)
								{
									// notify
									BluetoothManager.getInstance().getListener().onStatus(8006, name);
								}
							}
						}
					}
				}
			}
			agent.cancelServiceSearch(transID);
		}

		/**
		 * Wakes inquire, which waits on this same monitor after startInquiry.
		 */
		public final void inquiryCompleted(int discType)
		{
			synchronized (this)
			{
				this.notifyAll();
			}
		}

		/**
		 * Runs the GIAC inquiry twice, waiting for inquiryCompleted each time, then searches
		 * services on every device collected. Returns services, or null when stopped, when no
		 * device was found or when nothing matched. run ignores the result.
		 */
		private Vector inquire()
		{
			if (agent == null)
			{
				return null; // we need a Local Bluetooth Device..
			}

			if (BluetoothManager.getInstance().getListener() != null)
			{
				// notify
				BluetoothManager.getInstance().getListener().onStatus(8001, null);
			}

			try
			{
				synchronized (this)
				{
					// The monitor is taken before the inquiry starts, so inquiryCompleted cannot
					// notify before this thread waits.
					if (agent
							.startInquiry(DiscoveryAgent.GIAC, this))
					{
						// only wait if it actually started..
						try
						{
							this.wait();
						} catch (
								InterruptedException e)
						{
						}
					}
				}

			} catch (BluetoothStateException e)
			{
			}

			if (stopped)
				return null;

			// A second pass of the same inquiry. deviceDiscovered skips devices that are already
			// listed.
			try
			{
				synchronized (this)
				{
					if (agent
							.startInquiry(DiscoveryAgent.GIAC, this))
					{
						// only wait if it actually started..
						try
						{
							this.wait();
						} catch (
								InterruptedException e)
						{
						}
					}
				}

			} catch (BluetoothStateException e)
			{
			}

			if (stopped)
				return null;

			if (devices.size() > 0)
			{
				RemoteDevice[] remoteDevices = new RemoteDevice[devices.size()];
				devices.copyInto(remoteDevices);

				if (searchServices(remoteDevices))
				{
					return services;
				} else
				{
					return null;
				}
			} else
			{
				return null;
			}
		}

		/**
		 * Starts one search per device, pausing when maxTransactions searches are pending, then
		 * waits for all of them. Example: with maxTransactions 2 and three devices, the second
		 * start makes pendingSearches 2, so the thread waits for a completion before starting the
		 * third. Returns true only when services is non-empty.
		 */
		private boolean searchServices(RemoteDevice[] devices)
		{
			if (stopped)
				return false;

			UUID[] uuidSet = Settings.serviceUuids;

			if (BluetoothManager.getInstance().getListener() != null)
			{
				// notify
				BluetoothManager.getInstance().getListener().onStatus(8002, null);
			}

			// The attribute IDs to fetch: matches reads 6, 256, 768, 257 and 771, and
			// servicesDiscovered reads 258.
			int[] attrSet = new int[6];
			attrSet[0] = 6;
			attrSet[1] = 256;
			attrSet[2] = 768;
			attrSet[3] = 257;
			attrSet[4] = 258;
			attrSet[5] = 771;

			for (int i = 0; i < devices.length; i++)
			{
				try
				{
					// The transaction ID is kept so that cancel can abort this search.
					addHandle(agent
							.searchServices(attrSet, uuidSet, devices[i], this));
				} catch (BluetoothStateException e)
				{
					// a search that did not start is not counted, as no completion will come for it
					continue;
				}

				if (stopped)
					return false;

				synchronized (this)
				{
					// Counted only after the search started. The single wait returns on the next
					// notifyAll on this monitor.
					pendingSearches++;
					if (pendingSearches == maxTransactions)
					{
						try
						{
							this.wait();
						} catch (InterruptedException e)
						{
						}
					}
				}
				if (stopped)
					return false;
			}

			// This waits until every started search has reported completion. The count is read
			// inside the monitor, so a completion cannot slip in between the check and the wait.
			synchronized (this)
			{
				while (pendingSearches > 0)
				{
					try
					{
						this.wait();
					} catch (InterruptedException e)
					{
					}
				}
			}

			if (stopped)
				return false;

			if (services.size() == 0)
			{
				return false;
			} else
			{
				return true;
			}
		}

		/**
		 * Both branches notify lock, so search() wakes whether the task finished or was stopped.
		 */
		public final void run()
		{
			inquire();
			if (stopped)
			{
				// Needed to stop process if user cancels
				synchronized (lock)
				{
					lock.notifyAll();
				}
				return;
			} else
			{
				synchronized (lock)
				{
					lock.notifyAll();
				}
				return;
			}
		}

		/**
		 * Applies each check whose Settings switch is on, and a missing attribute or a wrong data
		 * type rejects the record. A record that passes appends one entry to flags. If the task is
		 * stopped, it notifies lock and rejects the record.
		 */
		private boolean matches(ServiceRecord sRecord)
		{
			if (stopped)
			{

				synchronized (lock)
				{
					lock.notifyAll();
				}
				return false;
			}

			int[] expected;

			DataElement de = null;

			if (Settings.matchLanguage)
			{
				if ((de = sRecord.getAttributeValue(6)) != null)
				{
					if (de.getDataType() == DataElement.DATSEQ)
					{
						// Every U_INT_2 value in the nested sequences must match expected, in
						// order. A fourth value rejects the record, while fewer than three values
						// still pass.
						Enumeration enumeration = (Enumeration) de.getValue();

						int lang = 0;
						try
						{
							// The first two bytes of Settings.language, read big-endian, give the
							// expected first value: bytes 0x12 0x34 give 0x1234. With fewer than
							// two bytes, readShort throws and lang stays 0.
							byte[] langBa = Settings.language.getBytes();
							ByteArrayInputStream bais = new ByteArrayInputStream(langBa);
							DataInputStream dis = new DataInputStream(bais);
							lang = dis.readShort();
						} catch (IOException ioe)
						{
						}

						expected = new int[]{lang, Settings.languageEncoding, Settings.languageBaseId};

						int i = 0;

						for (; enumeration.hasMoreElements(); )
						{
							DataElement deEl;

							if ((deEl = (DataElement) enumeration.nextElement()) != null)
							{
								if (deEl.getDataType() == DataElement.DATSEQ)
								{
									Enumeration enume = (Enumeration) deEl.getValue();
									while (enume.hasMoreElements())
									{
										DataElement extra;
										if ((extra = (DataElement) enume.nextElement()) != null)
										{
											if (extra.getDataType() == DataElement.U_INT_2)
											{
												int value = (int) extra.getLong();
												if (i >= expected.length || value != expected[i])
													return false;
												else
													i++;
											} else
											{
												return false;
											}
										} else
										{
											return false;
										}
									}
								}
							}
						}
					} else
					{
						return false;
					}
				} else
				{
					return false;
				}
			}

			if (Settings.matchServiceName)
			{
				if ((de = sRecord.getAttributeValue(256)) != null)
				{
					if (de.getDataType() == DataElement.STRING)
					{
						String serviceName = (String) de.getValue();
						// A prefix match: any service name that starts with Settings.serverName
						// passes.
						if (!serviceName.startsWith(Settings.serverName))
							return false;
					} else
					{
						return false;
					}
				} else
				{
					return false;
				}
			}

			if (Settings.matchServiceVersion)
			{
				if ((de = sRecord
						.getAttributeValue(768)) != null)
				{
					if (de.getDataType() == DataElement.U_INT_2)
					{
						if ((int) de.getLong() != Settings.serviceVersion)
							return false;
					} else
					{
						return false;
					}
				} else
				{
					return false;
				}
			}

			if (Settings.matchDescription)
			{
				if ((de = sRecord
						.getAttributeValue(257)) != null)
				{
					if (de.getDataType() == DataElement.STRING)
					{
						String provider = (String) de.getValue();
						// Exact, case-sensitive equality with Settings.displayName.
						if (!provider.equals(Settings.displayName))
							return false;
					} else
					{
						return false;
					}
				} else
				{
					return false;
				}
			}

			// Append one flag per matching record: true if attribute 771 is a boolean
			if ((de = sRecord.getAttributeValue(771)) != null)
			{
				if (de.getDataType() == DataElement.BOOL)
				{
					if(ServiceDiscovery.this.flags == null)
					{
						ServiceDiscovery.this.flags = new boolean[1];
						ServiceDiscovery.this.flags[0] = true;
					}else{
						// Copies flags into previousFlags, allocates one more slot and copies the
						// values back. flags.length thus grows by one for each matched record.
						ServiceDiscovery.this.previousFlags = new boolean[ServiceDiscovery.this.flags.length];
						System.arraycopy(ServiceDiscovery.this.flags, 0, ServiceDiscovery.this.previousFlags, 0,  ServiceDiscovery.this.flags.length);
						ServiceDiscovery.this.flags = new boolean[ServiceDiscovery.this.flags.length+1];
						System.arraycopy(ServiceDiscovery.this.previousFlags, 0, ServiceDiscovery.this.flags, 0,  ServiceDiscovery.this.previousFlags.length);
						ServiceDiscovery.this.flags[ServiceDiscovery.this.flags.length-1] = true;
					}
				} else {
					if(ServiceDiscovery.this.flags == null)
					{
						ServiceDiscovery.this.flags = new boolean[1];
						ServiceDiscovery.this.flags[0] = false;
					}else{
						ServiceDiscovery.this.previousFlags = new boolean[ServiceDiscovery.this.flags.length];
						System.arraycopy(ServiceDiscovery.this.flags, 0, ServiceDiscovery.this.previousFlags, 0,  ServiceDiscovery.this.flags.length);
						ServiceDiscovery.this.flags = new boolean[ServiceDiscovery.this.flags.length+1];
						System.arraycopy(ServiceDiscovery.this.previousFlags, 0, ServiceDiscovery.this.flags, 0,  ServiceDiscovery.this.previousFlags.length);
						ServiceDiscovery.this.flags[ServiceDiscovery.this.flags.length-1] = false;
					}
				}
			} else {
				// Without attribute 771, the new entry is false.
				if(ServiceDiscovery.this.flags == null)
				{
					ServiceDiscovery.this.flags = new boolean[1];
					ServiceDiscovery.this.flags[0] = false;
				}else{
					ServiceDiscovery.this.previousFlags = new boolean[ServiceDiscovery.this.flags.length];
					System.arraycopy(ServiceDiscovery.this.flags, 0, ServiceDiscovery.this.previousFlags, 0,  ServiceDiscovery.this.flags.length);
					ServiceDiscovery.this.flags = new boolean[ServiceDiscovery.this.flags.length+1];
					System.arraycopy(ServiceDiscovery.this.previousFlags, 0, ServiceDiscovery.this.flags, 0,  ServiceDiscovery.this.previousFlags.length);
					ServiceDiscovery.this.flags[ServiceDiscovery.this.flags.length-1] = false;
				}
			}

			// Reached only when every enabled check passed.
			return true;
		}

		/**
		 * Returns true if the search was canceled through reset().
		 */
		public final boolean isCanceled()
		{
			return canceled;
		}

	}

}
