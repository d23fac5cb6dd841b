public class ListMenu {
	GameState game;
}
