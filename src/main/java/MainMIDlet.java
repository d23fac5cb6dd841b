import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the manifest names: it creates the game canvas and starts its loop, and ends
 * itself when the canvas loop stops.
 */
public class MainMIDlet extends MIDlet {
	GameCanvas canvas = null;

	protected void startApp() {
		// startApp runs again after every pause, so the canvas and its thread are made only the
		// first time.
		if (canvas == null) {
			Display display = Display.getDisplay(this);
			// An empty screen is current until the canvas shows itself, so the canvas's first
			// showNotify already finds a current screen to repaint.
			display.setCurrent(new Form(""));
			canvas = new GameCanvas(this, display);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Sleeps the canvas loop for the given number of milliseconds. */
	void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Ends the MIDlet once the canvas loop has stopped. */
	void exit() {
		// notifyDestroyed does not call destroyApp, so it is called here first.
		destroyApp(true);
		notifyDestroyed();
	}
}
