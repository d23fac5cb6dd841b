public class KeyInput {
	GameState game;
	void clear() {
		
	}
	boolean isHeld(byte a0) {
		return false;
	}
	boolean isKeyDown(byte a0) {
		return false;
	}
	boolean isPressed(byte a0) {
		return false;
	}
	boolean isReleased(byte a0) {
		return false;
	}
	void poll() {
		
	}
	void reset() {
		
	}
	void resetKeys() {
		
	}
	KeyInput(GameState a0) {
	}
}
