import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title screen (state 100): the title, its 8-item menu and the pages its items open. */
public class TitleTest {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, RSK = GameHarness.RIGHT_SOFT;

	/** Boots to the title and presses a key, up to the menu with its items slid in. */
	static GameHarness menu(final GameHarness h) {
		h.press(FIRE);
		h.await(new GameHarness.Condition() {
			public boolean holds() {
				return h.game.titlePage == 0 && !h.game.titleReady && h.game.slideOffset == 9;
			}
		});
		return h;
	}

	/** Presses the key, then checks the menu cursor. */
	static void move(GameHarness h, int key, int index) {
		h.press(key);
		assertEquals(index, h.game.menuIndex);
	}

	@Test
	public void anyKeyOpensTheMenuAndTheCursorWrapsPastTheMissingSaveItem() {
		GameHarness h = menu(GameHarness.title());
		assertFalse(h.game.hasSave);
		assertEquals(96, h.game.logoOffset);
		move(h, RIGHT, 2);
		move(h, LEFT, 0);
		move(h, LEFT, 7);
		move(h, RIGHT, 0);
		move(h, DOWN, 4);
		move(h, UP, 0);
	}

	@Test
	public void newGameReachesTheField() {
		final GameHarness h = menu(GameHarness.title());
		// what an earlier game left in the story does not carry over
		h.game.counters[10] = 2;
		h.press(FIRE);
		MenuTest.await(h, "state", 300);
		assertEquals(401, h.game.sceneId);
		assertEquals(0, h.game.counters[10]);
	}

	@Test
	public void loadWithoutASaveSaysEmptyAndGoesBack() {
		GameHarness h = menu(GameHarness.title());
		move(h, RIGHT, 2);
		h.press(FIRE);
		assertEquals(100, h.game.titlePage);
		assertEquals(0, h.game.dialogStep);
		h.press(FIRE);
		assertEquals(1, h.game.dialogStep);
		h.press(FIRE);
		assertEquals(2, h.game.dialogStep);
		assertEquals(100, h.game.state);
		h.press(RSK);
		h.press(RSK);
		assertEquals(0, h.game.titlePage);
	}

	@Test
	public void afterASaveTheTitleSavesAndLoadsIt() {
		GameHarness h = MenuTest.field();
		assertTrue(h.game.saveSlot(0));
		// back to the title through the in-game menu's "返回主菜单"
		h.press(RSK);
		MenuTest.await(h, "menuState", -1);
		h.press(DOWN);
		h.press(DOWN);
		h.press(FIRE);
		h.press(DOWN);
		h.press(DOWN);
		h.press(FIRE);
		MenuTest.await(h, "state", 100);
		menu(h);
		assertTrue(h.game.hasSave);
		// the title's save item writes the game still in memory
		h.game.counters[40] = 3;
		move(h, RIGHT, 1);
		h.press(FIRE);
		h.press(FIRE);
		h.press(FIRE);
		assertEquals(2, h.game.dialogStep);
		assertTrue(h.game.hasSave);
		h.game.counters[40] = 0;
		h.press(RSK);
		h.press(RSK);
		move(h, RIGHT, 2);
		h.press(FIRE);
		h.press(FIRE);
		h.press(FIRE);
		MenuTest.await(h, "state", 300);
		assertEquals(3, h.game.counters[40]);
	}

	@Test
	public void soundItemTurnsTheMusicOnAndOff() {
		GameHarness h = menu(GameHarness.title());
		move(h, RIGHT, 2);
		move(h, RIGHT, 3);
		h.press(FIRE);
		assertEquals(200, h.game.titlePage);
		assertEquals(1, h.game.itemCursor);
		h.press(LEFT);
		h.press(FIRE);
		// starting the song may take a while
		MenuTest.await(h, "titlePage", 0);
		assertTrue(h.game.menuView.soundEnabled && h.game.menuView.playing);
		h.press(FIRE);
		h.press(RIGHT);
		h.press(FIRE);
		assertFalse(h.game.menuView.soundEnabled);
		h.press(FIRE);
		h.press(LEFT);
		h.press(RSK);
		assertFalse(h.game.menuView.soundEnabled);
		assertEquals(0, h.game.titlePage);
	}

	@Test
	public void helpScrollsAndAboutShowsItsText() {
		GameHarness h = menu(GameHarness.title());
		move(h, DOWN, 4);
		h.press(FIRE);
		assertEquals(300, h.game.titlePage);
		assertSame(h.game.helpText, h.game.textLines);
		assertTrue(h.game.lineCount > h.game.visibleLineCount);
		h.press(DOWN);
		assertEquals(1, h.game.firstVisibleLine);
		h.press(UP);
		h.press(UP);
		assertEquals(0, h.game.firstVisibleLine);
		h.press(RSK);
		move(h, RIGHT, 5);
		h.press(FIRE);
		assertEquals(400, h.game.titlePage);
		assertSame(h.game.aboutText, h.game.textLines);
		h.press(DOWN);
		assertEquals(0, h.game.firstVisibleLine);
		h.press(RSK);
		assertEquals(0, h.game.titlePage);
		assertSame(h.game.helpText, h.game.textLines);
	}

	@Test
	public void exitAsksThenEndsTheMidlet() {
		final GameHarness h = menu(GameHarness.title());
		move(h, LEFT, 7);
		h.press(FIRE);
		assertEquals(800, h.game.titlePage);
		h.press(RSK);
		assertEquals(0, h.game.titlePage);
		h.press(FIRE);
		h.press(FIRE);
		assertEquals(1000, h.game.titlePage);
		h.await(new GameHarness.Condition() {
			public boolean holds() {
				return h.game.menuView == null && MIDletBridge.getCurrentMIDlet() != h.midlet;
			}
		});
		assertNotSame(h.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
