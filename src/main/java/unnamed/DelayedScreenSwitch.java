package unnamed;

import javax.microedition.lcdui.Displayable;

/*
sleeps for 1.5 seconds and switches to the first screen
*/
final class DelayedScreenSwitch extends Thread {
	
	private final BluetoothConnectTask holder;
	
	DelayedScreenSwitch(final BluetoothConnectTask holder) {
		this.holder = holder;
	}
	
	public final void run() {
	   /*
	    wait for 1.5 seconds before switching screens
	   */
	   try {
		   // If the sleep is interrupted, the wait is cut short but the screen still switches.
		   Thread.sleep(1500);
	   } catch (final InterruptedException ie) {
	   }
	   // Screen 0 is shown no matter how this thread was started.
	   final Displayable display = this.holder.owner.buildGameScreen(0);
	   this.holder.owner.showScreen(display,false);
    }
}
