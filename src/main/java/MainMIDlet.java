import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the manifest names: it creates the game canvas and starts its loop, and ends
 * itself when the canvas loop stops.
 */
public class MainMIDlet extends MIDlet {
	GameCanvas canvas = null;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this, Display.getDisplay(this));
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Sleeps the canvas loop for the given number of milliseconds. */
	void DelayGameCanvas(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Ends the MIDlet once the canvas loop has stopped. */
	void Exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
