public class MenuView {
	boolean active;
	GameState gameState;
	boolean soundEnabled;
	boolean playing;
	void clear() {
		
	}
	void play(String a0, int a1) {
		
	}
	void show(String a0, int a1) {
		
	}
	void stop() {
		
	}
	void setEnabled(boolean a0) {
		
	}
	MenuView(GameState a0) {
	}
}
