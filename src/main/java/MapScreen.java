public class MapScreen {
	void update() {
		
	}
	MapScreen(GameThread a0, GameState a1, KeyInput a2) {
	}
}
