/**
 * Reads the key slots that GameCanvas writes into the game state: slots 0-9 digits, 10 '*', 11 '#',
 * 12 left soft key, 13 right soft key, 14 up, 15 down, 16 left, 17 right, 18 fire.
 */
public class KeyInput {
	GameState game;
	/** Held flags as they stood at the last poll, for release detection. */
	private boolean[] wasHeld = new boolean[19];

	KeyInput(GameState game) {
		this.game = game;
	}

	/** True when the slot was pressed since the last poll or clear. */
	boolean isPressed(byte slot) {
		return game.keysTriggered[slot];
	}

	boolean isKeyDown(byte slot) {
		return isPressed(slot);
	}

	/** True while the key of the slot is held down. */
	boolean isHeld(byte slot) {
		return game.keysHeld[slot];
	}

	/** True when the key was held at the last poll and is up now. */
	boolean isReleased(byte slot) {
		return wasHeld[slot] && !game.keysHeld[slot];
	}

	/** Drops the pending presses, so a press that has been handled is not seen again. */
	void clear() {
		for (int i = 0; i < game.keysTriggered.length; i++) {
			game.keysTriggered[i] = false;
		}
	}

	void reset() {
		clear();
	}

	/** Drops presses and held keys alike, as when the canvas is shown or hidden. */
	void resetKeys() {
		clear();
		for (int i = 0; i < game.keysHeld.length; i++) {
			game.keysHeld[i] = false;
			wasHeld[i] = false;
		}
	}

	/** Ends a frame: this frame's presses are consumed and the held keys are remembered. */
	void poll() {
		for (int i = 0; i < game.keysHeld.length; i++) {
			wasHeld[i] = game.keysHeld[i];
		}
		clear();
	}
}
