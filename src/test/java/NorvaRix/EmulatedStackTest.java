package NorvaRix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Issue: two players over Bluetooth. The joiner's search lists only hosts of this game, and the game's
 * messages reach the peer as they were sent. BlueCove's emulated radio inside this JVM, one device per thread.
 */
public class EmulatedStackTest {
    @BeforeClass
    public static void radio() throws Exception {
        // The in-process server carries every emulated radio, and each thread gets its own device.
        EmulatorTestsHelper.startInProcessServer();
        // the test's own thread is the joining phone
        EmulatorTestsHelper.useThreadLocalEmulator();
    }

    @Test
    public void searchListsOnlyRecordsOfThisGame() throws Exception {
        L2CAPConnectionNotifier[] notifiers = new L2CAPConnectionNotifier[3];
        // Each record is published on a stack of its own, so the search sees three hosts.
        publish(notifiers, 0, "Alice", Settings.displayName, Settings.serviceVersion);
        // other services under the same UUID: another attribute 768, another provider (257)
        publish(notifiers, 1, "Mallory", Settings.displayName, Settings.serviceVersion + 1);
        publish(notifiers, 2, "Trudy", "Other", Settings.serviceVersion);
        try {
            BluetoothManager.getInstance().start("Bob");
            ServiceDiscovery discovery = BluetoothManager.getInstance().getDiscovery();
            // The search returns the index of the only matching record; flags holds each listed
            // record's attribute 771.
            assertArrayEquals(new String[] {"0"}, discovery.search());
            assertArrayEquals(new String[] {"Alice"}, discovery.getServiceNames());
            assertArrayEquals("attribute 771", new boolean[] {true}, discovery.flags);
        } finally {
            // Closing each notifier ends its acceptAndOpen, and publish's catch absorbs the
            // failure.
            BluetoothManager.getInstance().stop();
            for (L2CAPConnectionNotifier n : notifiers) {
                if (n != null) {
                    n.close();
                }
            }
        }
    }

    @Test
    public void queuedMessagesLeaveInOrderAlsoWhenTheLinkClosesRightAfter() throws Exception {
        String[] url = new String[1];
        ClientConnection[] host = new ClientConnection[1];
        host(url, host);
        ClientConnection joiner = new ClientConnection(url[0]);
        // The listener runs on the connection's thread, so the list is a synchronized Vector.
        Vector<Integer> types = new Vector<>();
        joiner.setListener((id, type, data) -> types.add(type));
        // host[0] is set only when the host's side of the handshake returns.
        waitFor("the host's handshake", () -> host[0] != null);
        // as the host starts a round (settings, board, ready), then leaves (bye) and closes at once
        for (int type : new int[] {5, 16, 1, 10}) {
            host[0].sendPacket(type, new byte[] {1});
            if (type == 16) {
                // these two leave through the handler's loop, the last two as the link closes
                waitFor("two messages", () -> new LinkedHashSet<>(types).size() == 2);
            }
        }
        host[0].close();
        waitFor("four messages", () -> new LinkedHashSet<>(types).size() == 4);
        // Comparing first arrivals ignores repeats but fails on loss or reordering.
        assertEquals(Arrays.asList(5, 16, 1, 10), new ArrayList<>(new LinkedHashSet<>(types)));
        joiner.close();
    }

    @Test(timeout = 30000)
    public void hostEndsTheHandshakeAlsoWhenAnAnswerComesLate() throws Exception {
        // A timeout runs the case on a new thread, which needs its own emulated device.
        EmulatorTestsHelper.useThreadLocalEmulator();
        String[] url = new String[1];
        ClientConnection[] host = new ClientConnection[1];
        host(url, host);
        // a joiner on a slow link, message by message
        ConnectionHandler joiner = new ConnectionHandler(url[0]);
        Vector<Integer> types = new Vector<>();
        joiner.setListener((id, type, data) -> types.add(type));
        waitFor("a ready announcement", () -> types.contains(101));
        joiner.sendPacket(102, Settings.markerBytes);
        waitFor("phase 4", () -> types.contains(104));
        // its answer to the host's second announcement comes after the host moved on, so the host sends its name first
        joiner.sendPacket(102, Settings.markerBytes);
        waitFor("the host's name", () -> types.contains(105));
        joiner.sendPacket(105, "Bob".getBytes());
        waitFor("the host done sending", () -> types.contains(106));
        joiner.sendPacket(106, Settings.markerBytes);
        waitFor("the host's handshake", () -> host[0] != null);
        // The name is the one the joiner sent in its message 105.
        assertEquals("Bob", host[0].getClientName());
        joiner.shutdown();
        host[0].close();
    }

    @Test(timeout = 30000)
    public void aPeerLeavingInTheHandshakeEndsItWithAnErrorOnEitherSide() throws Exception {
        // the timeout runs the case on a thread of its own: its own joining phone
        EmulatorTestsHelper.useThreadLocalEmulator();
        // joining a host that accepts and leaves at once
        String[] url = new String[1];
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + Settings.serviceUuid + Settings.connectionParams);
                url[0] = LocalDevice.getLocalDevice().getRecord(notifier).getConnectionURL(0, false);
                // The host accepts one joiner and closes the link at once.
                notifier.acceptAndOpen().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        waitFor("the host's record", () -> url[0] != null);
        try {
            new ClientConnection(url[0]);
            fail("joined a host that left");
        } catch (IOException expected) {
        }
        // hosting for a joiner that connects and leaves at once; the server's accept thread uses this thread's radio
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getCurrentThreadBluetoothStackID());
        new Thread(() -> {
            try {
                // peekInstance only looks and creates no server.
                waitFor("the notifier", () -> BluetoothServer.peekInstance() != null && BluetoothServer.peekInstance().notifier != null);
                String host = LocalDevice.getLocalDevice().getRecord(BluetoothServer.peekInstance().notifier).getConnectionURL(0, false);
                EmulatorTestsHelper.runNewEmulatorStack(() -> {
                    try {
                        Connector.open(host).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        try {
            BluetoothManager.getInstance().start("Alice");
            // acceptClients is expected to end with InterruptedException when the joiner leaves.
            BluetoothManager.getServer().acceptClients();
            fail("accepted a joiner that left");
        } catch (InterruptedException expected) {
        } finally {
            BluetoothManager.getInstance().stop();
            // The default stack id is cleared so later tests do not inherit this thread's radio.
            BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
        }
    }

    @Test(timeout = 20000)
    public void searchCountsEveryCompletionAndEndsOnTheLastOne() throws Exception {
        EmulatorTestsHelper.useThreadLocalEmulator();
        ServiceDiscovery.DiscoveryTask task = ServiceDiscovery.getOrCreate(null).new DiscoveryTask();
        Field pending = ServiceDiscovery.DiscoveryTask.class.getDeclaredField("pendingSearches");
        pending.setAccessible(true);
        try {
            // a search completes on the stack's thread while the task holds its monitor to count one it starts
            pending.setInt(task, 1);
            Thread completion = new Thread(() -> task.serviceSearchCompleted(0, DiscoveryListener.SERVICE_SEARCH_COMPLETED));
            synchronized (task) {
                completion.start();
                // BLOCKED means the completion waits at the monitor held here; the count must not
                // drop meanwhile.
                waitFor("the completion at the monitor", () -> completion.getState() == Thread.State.BLOCKED);
                assertEquals("counted down under the task's count", 1, pending.getInt(task));
            }
            completion.join();
            // the last search completes after the task has looked at the count but before it waits
            pending.setInt(task, 1);
            Method searchServices = ServiceDiscovery.DiscoveryTask.class.getDeclaredMethod("searchServices", RemoteDevice[].class);
            searchServices.setAccessible(true);
            Thread search = new Thread(() -> {
                try {
                    // With no devices no new search starts, so only the one count is waited on.
                    searchServices.invoke(task, (Object) new RemoteDevice[0]);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
            synchronized (task) {
                search.start();
                // The search blocks at the monitor held here, so the completion below lands first
                // and must still end its wait.
                waitFor("the task at its wait", () -> search.getState() == Thread.State.BLOCKED);
                task.serviceSearchCompleted(0, DiscoveryListener.SERVICE_SEARCH_COMPLETED);
            }
            // The bounded join makes a lost completion fail the assert rather than run into the 20
            // s timeout.
            search.join(5000);
            assertFalse("the search still waits", search.isAlive());
        } finally {
            // Releasing the shared discovery keeps it from leaking into other tests.
            ServiceDiscovery.release();
        }
    }

    /** Starts a hosting phone on a radio of its own: its URL goes to url[0], its connection after the handshake to host[0]. */
    private static void host(String[] url, ClientConnection[] host) throws Exception {
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + Settings.serviceUuid + Settings.connectionParams);
                url[0] = LocalDevice.getLocalDevice().getRecord(notifier).getConnectionURL(0, false);
                // acceptAndOpen blocks until a joiner connects, so host[0] appears only after
                // that.
                host[0] = new ClientConnection(notifier.acceptAndOpen());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        waitFor("the host's record", () -> url[0] != null);
    }

    /** Publishes a record as BluetoothServer does, with the given name (258), provider (257) and attribute 768. */
    private static void publish(L2CAPConnectionNotifier[] notifiers, int i, String name, String provider, int attr768) throws Exception {
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                notifiers[i] = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + Settings.serviceUuid + ";name=" + Settings.serverName);
                ServiceRecord record = LocalDevice.getLocalDevice().getRecord(notifiers[i]);
                DataElement language = new DataElement(DataElement.DATSEQ);
                language.addElement(new DataElement(DataElement.U_INT_2, ('e' << 8) | 'n'));
                language.addElement(new DataElement(DataElement.U_INT_2, Settings.languageEncoding));
                language.addElement(new DataElement(DataElement.U_INT_2, Settings.languageBaseId));
                DataElement languages = new DataElement(DataElement.DATSEQ);
                languages.addElement(language);
                // Attribute 6 is the language base list: language "en", encoding, base id.
                record.setAttributeValue(6, languages);
                record.setAttributeValue(768, new DataElement(DataElement.U_INT_2, attr768));
                record.setAttributeValue(257, new DataElement(DataElement.STRING, provider));
                record.setAttributeValue(258, new DataElement(DataElement.STRING, name));
                record.setAttributeValue(771, new DataElement(true));
                LocalDevice.getLocalDevice().updateRecord(record);
                // The notifier stays open until the test closes it, keeping the record listed.
                notifiers[i].acceptAndOpen();
            } catch (Exception e) {
                // closed at the end of the test
            }
        });
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The wait gives up after 10 s, polling every 20 ms, and names what it waited for.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
