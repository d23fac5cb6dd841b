import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
	/** The MIDlet starts as the manifest says, reads /Var, asks about sound and reaches the title. */
	@Test
	public void startReachesTheTitle() {
		GameHarness h = GameHarness.title();
		// State 100 is the title; titleReady still true means it is waiting for a key.
		assertEquals(100, h.game.state);
		assertTrue(h.game.titleReady);
		assertFalse(h.game.menuView.soundEnabled);
		assertEquals(24, h.game.cellWidth);
		assertEquals("sound1.mid", h.game.stageSong);
	}
}
