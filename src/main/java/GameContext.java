/** The text page context that MenuRenderer.showTaskDialog reads its lines through. */
public class GameContext {
	GameState game;

	GameContext(GameState game) {
		this.game = game;
	}
}
