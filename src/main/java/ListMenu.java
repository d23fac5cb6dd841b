/** The view of the title screen (state 100) that GameCanvas.paint draws through its game state. */
public class ListMenu {
	/**
	 * The view's only field: everything it shows comes from the game state.
	 */
	GameState game;

	ListMenu(GameState game) {
		this.game = game;
	}
}
