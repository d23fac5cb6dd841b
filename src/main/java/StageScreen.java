/**
 * State 700 (boot load, sound prompt and intro): GameThread runs its steps through these fields.
 */
public class StageScreen {
	GameState gameState;
	KeyInput keyInput;
	/** The full data load is still to be done. */
	boolean loadPending = true;

	StageScreen(GameThread thread, GameState gameState, KeyInput keyInput) {
		this.gameState = gameState;
		this.keyInput = keyInput;
	}
}
