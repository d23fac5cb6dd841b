import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The in-game menu (state 600), saving and loading slot 0 (RecordStore) and the pause. */
public class MenuTest {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, LSK = GameHarness.LEFT_SOFT, RSK = GameHarness.RIGHT_SOFT;

	/** Opens the in-game menu as the right soft key in free play does, and waits for its root. */
	static GameHarness menu() {
		final GameHarness h = GameHarness.title();
		// Menu state -2 is set so the test can wait for the menu to reach its root (-1) by itself.
		h.game.state = 600;
		h.game.menuState = -2;
		await(h, "menuState", -1);
		return h;
	}

	/** A new game from the title, up to free play on the first map. */
	static GameHarness field() {
		return FieldTest.field();
	}

	/** Waits until the named int field of the game state holds the value. */
	static void await(final GameHarness h, final String field, final int value) {
		h.await(new GameHarness.Condition() {
			public boolean holds() {
				try {
					return GameState.class.getDeclaredField(field).getInt(h.game) == value;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** The screen's pixels (RGB) as draw paints them off screen while the game waits. */
	static int[] paint(GameHarness h, Runnable draw) {
		boolean paused = h.game.paused;
		// The game thread must not draw or update while the image is painted, so it is paused,
		// with 50 ms to stop, and its earlier pause state is put back afterwards.
		h.game.paused = true;
		GameHarness.sleep(50);
		Image image = Image.createImage(240, 320);
		h.game.graphics = image.getGraphics();
		draw.run();
		h.game.paused = paused;
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < rgb.length; i++) {
			// The alpha byte is dropped, so pixels compare as plain 0xRRGGBB.
			rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	/** A pixel of the menu page as it is drawn now. */
	static int pixel(final GameHarness h, int x, int y) {
		return paint(h, () -> h.game.menuRenderer.renderCurrentScreen())[y * 240 + x];
	}

	@Test
	public void menuOpensFromTheFieldAndReturnsToIt() {
		GameHarness h = field();
		int x = h.game.player.posX, y = h.game.player.posY;
		h.press(RSK);
		await(h, "state", 600);
		await(h, "menuState", -1);
		// arrows and fire on the menu also hold digit slots; none of them stays held on the field
		h.press(DOWN);
		h.press(UP);
		h.press(FIRE);
		h.press(RSK);
		h.press(RSK);
		await(h, "state", 300);
		assertEquals(401, h.game.sceneId);
		// 300 ms of free play must leave the hero where it stood.
		GameHarness.sleep(300);
		assertEquals(x, h.game.player.posX);
		assertEquals(y, h.game.player.posY);
		h.hold(LEFT, 200);
		assertTrue(h.game.player.posX < x);
		assertEquals(y, h.game.player.posY);
	}

	@Test
	public void rootCursorWrapsAndEachPageIsLeftWithItsKeys() {
		GameHarness h = menu();
		h.press(UP);
		// The root wraps: up from the first entry goes to the fourth (3).
		assertEquals(3, h.game.mainCursor);
		h.press(DOWN);
		h.press(DOWN);
		assertEquals(1, h.game.mainCursor);
		// the press that opens a page does not also leave it
		h.press(LSK);
		assertEquals(1, h.game.menuState);
		h.press(FIRE);
		assertEquals(-1, h.game.menuState);
		h.press(DOWN);
		h.press(FIRE);
		for (int i = 0; i < 4; i++) {
			h.press(DOWN);
		}
		assertEquals(2, h.game.subCursor);
		h.press(RSK);
		assertEquals(-1, h.game.menuState);
		// Leaving a page also puts its cursor back at 0.
		assertEquals(0, h.game.subCursor);
	}

	@Test
	public void taskPageShowsTheCurrentTasks() {
		GameHarness h = menu();
		h.press(FIRE);
		assertEquals(0, h.game.menuState);
		assertEquals("寻找村长：到村子北边找村长问话", join(h.game.messageLines));
		// a task is current while its story counter holds its value: the villager's (10) after
		// the yes and its cutscene, and the field's (11)
		h.game.counters[10] = 2;
		// Story values that make tasks 1 and 2 current together.
		h.game.counters[11] = 1;
		assertArrayEquals(new int[] {1, 2}, h.game.loadTaskIds());
		h.press(RSK);
		h.press(FIRE);
		assertEquals("前往野外：穿过北墙东头的门去野外", join(h.game.messageLines));
		h.press(DOWN);
		h.press(DOWN);
		assertEquals("击退山贼：打败野外的山贼", join(h.game.messageLines));
		h.press(UP);
		assertEquals(0, h.game.pageIndex);
		// Values that make neither task current, so the page has nothing to list.
		h.game.counters[10] = 7;
		h.game.counters[11] = 0;
		h.press(RSK);
		h.press(FIRE);
		assertEquals("无任务", join(h.game.messageLines));
	}

	@Test
	public void statusPageDrawsLifeAndFightBars() {
		GameHarness h = menu();
		h.game.player.hp = new int[] {120, 30};
		h.press(DOWN);
		h.press(FIRE);
		assertEquals(1, h.game.menuState);
		// the life bar is 84 px long from 10 px after its label, filled 84 * 30 / 120 = 21 px
		int barX = 6 + h.game.textWidth("命") + 10;
		assertEquals(0xff0000, pixel(h, barX + 20, 168));
		// Pixel 20 is the last one filled; pixel 21 is 0x850000, the unfilled rest of the bar.
		assertEquals(8716288, pixel(h, barX + 21, 168));
	}

	/** The save page (6) lays its slot panel on the menu background, as the load page does. */
	@Test
	public void savePageDrawsItsPanelOnTheBackground() {
		GameHarness h = menu();
		h.game.menuState = 6;
		h.game.subState = 0;
		// menu_tile.png's colour in the corner, which the panel leaves free
		assertEquals(0xa18260, pixel(h, 0, 0));
	}

	@Test
	public void settingsTurnSoundOffScrollHelpAndGoBackToTheTitle() {
		GameHarness h = menu();
		h.game.menuView.soundEnabled = true;
		h.press(DOWN);
		h.press(DOWN);
		h.press(FIRE);
		h.press(FIRE);
		assertEquals(1, h.game.subState);
		h.press(RIGHT);
		h.press(FIRE);
		assertFalse(h.game.menuView.soundEnabled);
		assertEquals(0, h.game.subState);
		h.press(DOWN);
		h.press(FIRE);
		assertEquals(2, h.game.subState);
		assertTrue(h.game.lineCount > h.game.visibleLineCount);
		assertEquals(h.game.helpText[0], h.game.textLines[0]);
		h.press(DOWN);
		assertEquals(1, h.game.firstVisibleLine);
		h.press(RSK);
		h.press(DOWN);
		h.press(FIRE);
		// through the loading screen of state 1000 back to the title
		await(h, "state", 100);
	}

	@Test
	public void loadPageWithAnEmptySlotSaysSo() {
		GameHarness h = menu();
		// A fresh in-memory record store, so slot 0 shows the empty label.
		assertEquals("空存档", h.game.saveSlots[0]);
		h.press(UP);
		h.press(FIRE);
		assertEquals(3, h.game.menuState);
		h.press(FIRE);
		assertEquals(1, h.game.subState);
		h.press(FIRE);
		assertEquals(2, h.game.subState);
		h.press(FIRE);
		assertEquals(0, h.game.subState);
	}

	@Test
	public void saveRoundTripAndLoadFromTheMenuPutsTheHeroBack() {
		GameHarness h = field();
		// Slot 1 is never written, so it must read as null.
		assertNull(SaveData.read(1));
		// saved one cell below where the hero stands
		int row = h.game.player.row + 1, col = h.game.player.col;
		h.game.player.row = (byte) row;
		h.game.counters[40] = 3;
		assertTrue(h.game.saveSlot(0));
		SaveData read = SaveData.read(0);
		assertEquals(h.game.currentMap, read.values[0]);
		assertEquals(row, read.values[2]);
		assertEquals(col, read.values[3]);
		assertEquals(3, read.counters[40]);
		assertEquals("存档", h.game.saveSlots[0]);
		assertEquals(Math.max(1, h.game.player.level), h.game.saveLevels[0]);
		// Cleared after saving, so seeing 3 again below proves the load restored it.
		h.game.counters[40] = 0;
		h.press(RSK);
		await(h, "menuState", -1);
		h.press(UP);
		h.press(FIRE);
		h.press(FIRE);
		h.press(FIRE);
		await(h, "state", 300);
		assertEquals(3, h.game.counters[40]);
		assertEquals(row, h.game.player.row);
		assertEquals(col, h.game.player.col);
	}

	@Test
	public void saveSpotPromptSavesIntoSlotZero() {
		GameHarness h = field();
		// Row 12, col 6 facing up is in front of the save spot.
		FieldTest.put(h, 12, 6, 2);
		h.press(FIRE);
		h.await(new GameHarness.Condition() {
			public boolean holds() {
				return h.game.savePromptVisible;
			}
		});
		h.press(FIRE);
		assertEquals(1, h.game.saveResult);
		assertTrue(SaveData.read(0) != null);
		h.press(FIRE);
		assertFalse(h.game.savePromptVisible);
	}

	@Test
	public void fieldLoadPromptLoadsSlotZeroOrOnlyGoesBack() {
		GameHarness h = field();
		h.game.itemCursor = 0;
		h.game.loadPromptVisible = true;
		// Slot 0 is empty here, so fire does not leave the field.
		h.press(FIRE);
		assertEquals(300, h.game.state);
		h.press(RSK);
		assertFalse(h.game.loadPromptVisible);
		assertTrue(h.game.saveSlot(0));
		h.game.loadPromptVisible = true;
		// Let the frames settle after the save before the prompt is answered.
		GameHarness.sleep(100);
		h.press(FIRE);
		await(h, "state", 300);
		assertFalse(h.game.loadPromptVisible);
	}

	@Test
	public void hidingPausesTheGameAndTheRightSoftKeyResumes() {
		GameHarness h = menu();
		h.midlet.canvas.hideNotify();
		assertTrue(h.game.paused);
		int frame = h.game.frameCounter;
		h.press(DOWN);
		// While paused, no frame runs, even on a key press.
		assertEquals(frame, h.game.frameCounter);
		h.press(RSK);
		assertFalse(h.game.paused);
		GameHarness.sleep(100);
		assertTrue(h.game.frameCounter > frame);
	}

	static String join(String[] lines) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		return text.toString();
	}
}
