/*
 * Waits on its own thread for a client to join a hosted game. When the canvas's server returns a
 * first client, that client becomes the canvas listener, the connected peer info form is shown and
 * a DelayedScreenSwitch starts.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

final class BluetoothConnectTask implements Runnable {
    final GameMenu owner;

    BluetoothConnectTask(GameMenu owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            NorvaRix.ClientConnection[] clients;
            // Only slot 0 is used. Null there, like any exception, clears the stack and shows a
            // fresh main menu.
            if ((clients = owner.gameCanvas.server.acceptClients())[0] == null) {
                owner.clearStack();
                Displayable menu = owner.buildMainMenu();
                owner.showScreen(menu, true);
                return;
            }
            owner.gameCanvas.listener = clients[0];
            owner.gameCanvas.notifyListener();

            Displayable info = owner.buildPeerInfoForm(true);
            owner.showScreen(info, true);

            new DelayedScreenSwitch(this).start();
        } catch (Exception e) {
            owner.clearStack();
            Displayable menu = owner.buildMainMenu();
            owner.showScreen(menu, true);
        }
    }
}
