/** The root painter: GameCanvas.paint draws every screen through its game state. */
public class ViewRenderer {
	/**
	 * The painter's only state; every screen is drawn from it.
	 */
	GameState game;

	ViewRenderer(GameCanvas canvas, GameState game) {
		this.game = game;
	}
}
