/** The view of the boot sound prompt and intro (state 700), drawn by GameCanvas.paint. */
public class SoundSettingsScreen {
	/**
	 * The view's only field: what it draws comes from the game state.
	 */
	GameState game;

	SoundSettingsScreen(GameState game) {
		this.game = game;
	}
}
