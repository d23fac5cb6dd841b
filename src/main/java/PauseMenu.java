/** The notice shown in scene 413 while a map change waits during a battle. */
public class PauseMenu {
	/** Frames the notice has been up. */
	int ticks;

	/** Starts the notice again. */
	void reset() {
		// Call this before each notice so its frame count starts from zero.
		ticks = 0;
	}
}
