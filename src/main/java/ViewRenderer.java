public class ViewRenderer {
	GameState game;
	ViewRenderer(GameCanvas a0, GameState a1) {
	}
}
