public class PauseMenu {
	void reset() {
		
	}
}
