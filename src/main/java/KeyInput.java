/**
 * Reads the key slots that GameCanvas writes into the game state: slots 0-9 digits, 10 '*', 11 '#',
 * 12 left soft key, 13 right soft key, 14 up, 15 down, 16 left, 17 right, 18 fire. Presses arrive
 * at any time in keysTriggered; each frame's poll latches them into keyDown, so that every press
 * is seen by exactly one frame, whenever in the frame it came.
 */
public class KeyInput {
	/**
	 * GameCanvas writes keysHeld and keysTriggered as keys come in; poll is the one place that
	 * moves presses into keyDown and released.
	 */
	GameState game;
	/** Held flags as they stood at the last poll, for release detection. */
	private boolean[] wasHeld = new boolean[19];
	/** The keys that went up since the poll before the last one. */
	private boolean[] released = new boolean[19];
	/** The frame of the last poll: a second poll in one frame adds to its latch. */
	private int polledFrame = -1;

	KeyInput(GameState game) {
		this.game = game;
	}

	/** True when the slot was pressed in the frame before this one (latched by poll). */
	boolean isPressed(byte slot) {
		return game.keyDown[slot];
	}

	/** As isPressed, and also true for a press that has come in since the last poll. */
	boolean isKeyDown(byte slot) {
		return game.keyDown[slot] || game.keysTriggered[slot];
	}

	/** True while the key of the slot is held down. */
	boolean isHeld(byte slot) {
		return game.keysHeld[slot];
	}

	/** True when the key of the slot went up in the frame before this one. */
	boolean isReleased(byte slot) {
		return released[slot];
	}

	/** Drops the presses, latched or still coming in, so a press that has been handled is not seen again. */
	void clear() {
		// The loop runs over keysTriggered, so keyDown and released must be at least as long as
		// it.
		for (int i = 0; i < game.keysTriggered.length; i++) {
			game.keysTriggered[i] = false;
			game.keyDown[i] = false;
			released[i] = false;
		}
	}

	/**
	 * Leaving the menu drops held keys as well: on the menu screen the arrows and fire also hold
	 * digit slots that their release never clears.
	 */
	void reset() {
		resetKeys();
	}

	/** Drops presses and held keys alike, as when the canvas is shown or hidden. */
	void resetKeys() {
		clear();
		// wasHeld is cleared as well, so a key held before the reset shows no release at the next
		// poll.
		for (int i = 0; i < game.keysHeld.length; i++) {
			game.keysHeld[i] = false;
			wasHeld[i] = false;
		}
	}

	/**
	 * Ends a frame: the presses and releases since the last poll become the next frame's, and the
	 * held keys are remembered. A key pressed and let go between two polls counts as released too.
	 */
	void poll() {
		// On a second poll in the same frame, what the first one latched is kept and new presses
		// are added, so no press is lost.
		boolean again = game.frameCounter == polledFrame;
		polledFrame = game.frameCounter;
		for (int i = 0; i < game.keysHeld.length; i++) {
			// A key is up when it was held at the last poll or pressed since, and is not held now.
			// So a tap between two polls gives both a press and a release.
			boolean up = (wasHeld[i] || game.keysTriggered[i]) && !game.keysHeld[i];
			game.keyDown[i] = game.keysTriggered[i] || again && game.keyDown[i];
			released[i] = up || again && released[i];
			// Clearing the trigger here is what gives each press to one frame only.
			game.keysTriggered[i] = false;
			wasHeld[i] = game.keysHeld[i];
		}
	}
}
