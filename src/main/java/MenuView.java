import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player. play is called every frame with the current song, so it starts a song only
 * when another one (or none) is playing; a loop count of -1 repeats for ever.
 */
public class MenuView {
	GameState gameState;
	/** Sound on or off, as the player chose at boot or in the sound settings. */
	boolean soundEnabled = true;
	boolean playing = true;
	private Player player;
	private String current;

	MenuView(GameState gameState) {
		this.gameState = gameState;
	}

	void play(String name, int loopCount) {
		if (!soundEnabled || !playing || name == null || name.equals(current)) {
			return;
		}
		stop();
		// current is set before the stream opens, so a missing or failing song is not tried again
		// on every frame.
		current = name;
		try {
			InputStream in = getClass().getResourceAsStream("/" + name);
			// A missing resource leaves no player and raises no error.
			if (in != null) {
				player = Manager.createPlayer(in, "audio/midi");
				player.realize();
				player.setLoopCount(loopCount);
				player.start();
			}
		} catch (Exception e) {
			System.out.println("music " + name + ": " + e);
			player = null;
		}
	}

	void show(String name, int loopCount) {
		play(name, loopCount);
	}

	/** Stops and frees the song that is playing, if any. */
	void stop() {
		// current is cleared first, so the next play of the same name starts it again.
		current = null;
		if (player != null) {
			try {
				// stop may throw; close still runs, so the player is freed.
				player.stop();
			} catch (Exception e) {
			}
			player.close();
			player = null;
		}
	}

	void clear() {
		stop();
	}

	/** Lets songs start again, or stops the one playing and keeps the player quiet. */
	void setEnabled(boolean enabled) {
		playing = enabled;
		if (!enabled) {
			stop();
		}
	}
}
