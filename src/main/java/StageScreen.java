public class StageScreen {
	GameState gameState;
	KeyInput keyInput;
	boolean loadPending;
	StageScreen(GameThread a0, GameState a1, KeyInput a2) {
	}
}
