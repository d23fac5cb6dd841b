public class GameContext {
	GameState game;
}
