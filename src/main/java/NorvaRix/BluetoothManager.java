package NorvaRix;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import unnamed.GameMenu;

public final class BluetoothManager
{
	private static BluetoothManager instance = null;
	private static String serviceName = "NA";
	private static String serviceType = "NA";
	private static boolean clientActive = false;
	private static boolean serverActive = false;
	private boolean initialized = false;
	private LocalDevice localDevice = null;
	private DiscoveryAgent discoveryAgent = null;
	private GameMenu listener = null;

	private BluetoothManager()
	{
		instance = this;
	}

	public static BluetoothManager getInstance()
	{
		if (instance == null)
		{
			createInstance();
		}
		return instance;
	}

	private static BluetoothManager createInstance()
	{
		if (instance == null)
		{
			new BluetoothManager();
		}

		return instance;
	}

	/**
	 * Release reference to instance
	 */
	private static void release()
	{
		instance = null;
	}

	/**
	 * Initializes a localDevice and retrieves the discoveryAgent
	 *
	 * @throws BluetoothStateException
	 */
	public final void start(String serviceName) throws BluetoothStateException
	{
		setServiceName(serviceName);
		setServiceType(Settings.serverName);
		clientActive = false;
		serverActive = false;

		localDevice = LocalDevice.getLocalDevice();
		localDevice.getDiscoverable();
		discoveryAgent = localDevice.getDiscoveryAgent();
		initialized = true;
	}

	/**
	 * Cancels potential server and client operations and allows for restart
	 */
	public final void stop()
	{
		clientActive = false;
		serverActive = false;

		// The server is stopped before discovery is reset, and the singleton references are
		// dropped only after each shutdown finishes.
		if (BluetoothServer.peekInstance() != null)
		{
			BluetoothServer.peekInstance().stop();
			BluetoothServer.clearInstance();
		}

		if (ServiceDiscovery.getInstance() != null)
		{
			ServiceDiscovery.getInstance().reset();
			ServiceDiscovery.release();
		}

		initialized = false;
		clearListener();

		// getInstance() never returns null, so release always runs and the next getInstance()
		// builds a fresh manager without a listener or agent.
		if (getInstance() != null)
		{
			release();
		}
	}

	/**
	 * Get ready to host a service. Prevents future ServiceDiscovery
	 */
	public static BluetoothServer getServer()
	{
		// Client and server modes exclude each other: once discovery is requested, getServer
		// returns null until stop().
		if (clientActive)
		{
			return null;
		} else
		{
			serverActive = true;
		}

		return BluetoothServer.getInstance();
	}

	/**
	 * Gets ready to search for available services. Prevents later HostCreation
	 */
	public final ServiceDiscovery getDiscovery()
	{
		if (serverActive)
		{
			return null;
		}

		clientActive = true;
		// This is the agent from start(). If start() has not run, it is null, and inquire() then
		// returns null.
		return ServiceDiscovery.getOrCreate(discoveryAgent);
	}

	public final void updateDiscoverable() throws BluetoothStateException
	{
		// When both flags are set, or neither, the same mode as server-only is used.
		// updateDiscoverable throws a NullPointerException if start() has not set localDevice.
		if (serverActive && !clientActive)
		{
			localDevice.setDiscoverable(DiscoveryAgent.GIAC);
		} else if (clientActive && !serverActive)
		{
			localDevice.setDiscoverable(DiscoveryAgent.LIAC);
		} else
		{
			localDevice.setDiscoverable(DiscoveryAgent.GIAC);
		}
	}

	/**
	 * Returns the service name
	 *
	 * @return String
	 */
	public static String getServiceName()
	{
		return serviceName;
	}

	/**
	 * Returns the service type
	 *
	 * @return String
	 */
	public static String getServiceType()
	{
		return serviceType;
	}

	/**
	 * Sets the service name
	 */
	public static void setServiceName(String serviceName)
	{
		BluetoothManager.serviceName = serviceName;
	}

	/**
	 * Sets the service type
	 */
	private static void setServiceType(String string)
	{
		BluetoothManager.serviceType = string;
	}

	/**
	 * Checks if the manager is ready to use
	 */
	public final boolean isInitialized()
	{
		return initialized;
	}

	public static ServiceDiscovery getDiscoveryIfActive()
	{
		// This returns the live discovery only in client mode, and it can still be null if
		// getDiscovery was never called.
		if (clientActive)
		{
			return ServiceDiscovery.getInstance();
		}
		return null;
	}

	public final GameMenu getListener()
	{
		return listener;
	}


	public final void setListener(GameMenu listener)
	{
		this.listener = listener;
	}

	private void clearListener()
	{
		listener = null;
	}
}
