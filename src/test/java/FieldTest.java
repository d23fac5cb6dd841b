import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The field (state 300): entering a stage, walking, talking to the NPC, the cutscene, the
 * scrolling text page, the map change, the web link and the tutorial hints, on the stage data
 * that make_stage.py writes.
 */
public class FieldTest {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, RSK = GameHarness.RIGHT_SOFT;

	/** A new game from the title, up to free play on map 1. */
	static GameHarness field() {
		final GameHarness h = GameHarness.title();
		// The first press leaves the press-a-key page; page 0 with titleReady false means the wipe
		// has ended and the menu is up.
		h.press(FIRE);
		h.await(new GameHarness.Condition() {
			public boolean holds() {
				return h.game.titlePage == 0 && !h.game.titleReady;
			}
		});
		// Fire on item 0 starts a new game.
		h.press(FIRE);
		awaitScene(h, 401);
		h.await(new GameHarness.Condition() {
			public boolean holds() {
				return h.game.state == 300 && h.game.idleSteps > 3;
			}
		});
		return h;
	}

	static void awaitScene(final GameHarness h, final int scene) {
		h.await(new GameHarness.Condition() {
			public boolean holds() {
				return h.game.state == 300 && h.game.sceneId == scene;
			}
		});
	}

	/** Puts the hero on a cell (as a script would) while the game waits, and faces it. */
	static void put(GameHarness h, int row, int col, int facing) {
		// Pausing first keeps the game thread from moving the hero while its fields are written;
		// the sleeps give the thread time to see the flag.
		h.game.paused = true;
		GameHarness.sleep(40);
		// Positions are cell centres: col * 24 + 12, so column 6 gives x 156.
		h.game.player.posX = (short) (col * 24 + 12);
		h.game.player.posY = (short) (row * 24 + 12);
		h.game.player.row = (byte) row;
		h.game.player.col = (byte) col;
		h.game.player.direction = (byte) facing;
		h.game.paused = false;
		GameHarness.sleep(40);
	}

	@Test
	public void newGameEntersTheFirstMap() {
		GameHarness h = field();
		assertEquals(1, h.game.currentMap);
		assertEquals("field.mid", h.game.songName);
		assertEquals(10, h.game.player.row);
		assertEquals(6, h.game.player.col);
		assertEquals(2, h.game.player.layer);
		// the NPC stands on its cell of the object layer and blocks it
		assertEquals(0, h.game.occupancy[2][5 * 14 + 6]);
		assertEquals(1, h.game.walkMap[5 * 14 + 6]);
	}

	/** Arrows walk the hero, it faces the key, and the camera follows it. */
	@Test
	public void arrowsWalkTheHeroAndTheCameraFollows() {
		GameHarness h = field();
		h.hold(UP, 400);
		assertTrue(h.game.player.posY < 10 * 24 + 12);
		// As the asserts show, direction 2 is up, 4 is left and 8 is down.
		assertEquals(2, h.game.player.direction);
		// Across the view the hero sits 120 pixels from the left edge.
		assertEquals(h.game.player.posX, h.game.cameraX + 120);
		// Down the view: hero y less 30 less half of 320, clamped to 0..64, as the map is 16 cells
		// of 24 = 384 pixels high.
		assertEquals(Math.max(0, Math.min(16 * 24 - 320, h.game.player.posY - 30 - 160)), h.game.cameraY);
		h.hold(LEFT, 200);
		assertEquals(4, h.game.player.direction);
		assertTrue(h.game.player.posX < 6 * 24 + 12);
	}

	/** A wall cell of the walk map stops the hero; it still turns to face it. */
	@Test
	public void wallsStopTheHero() {
		GameHarness h = field();
		put(h, 2, 2, 8);
		h.hold(UP, 600);
		assertEquals(2, h.game.player.direction);
		assertEquals(1, h.game.player.row);
		// With its top 11 pixels above posY, the hero stays out of row 0 (y below 24).
		assertTrue(h.game.player.posY - 11 >= 24);
		// the NPC's cell blocks as well
		put(h, 7, 6, 2);
		h.hold(UP, 600);
		// The NPC on row 5 stops the hero on row 6.
		assertEquals(6, h.game.player.row);
	}

	/** Fire starts the NPC's script only next to it; away from it, or without fire, nothing starts. */
	@Test
	public void theTalkStartsOnlyNextToTheNpcWithFire() {
		GameHarness h = field();
		// Fire away from the NPC leaves the scene at 401.
		h.press(FIRE);
		assertEquals(401, h.game.sceneId);
		put(h, 7, 6, 2);
		// Standing next to the NPC is not enough: no scene starts until fire.
		GameHarness.sleep(200);
		assertEquals(401, h.game.sceneId);
		h.press(FIRE);
		awaitScene(h, 403);
	}

	/** The dialog types its pages, fire completes then turns them, and the chosen answer runs. */
	@Test
	public void theDialogPagesAndRunsTheChosenAnswer() {
		GameHarness h = field();
		put(h, 7, 6, 2);
		h.press(FIRE);
		awaitScene(h, 403);
		DialogBox d = h.game.dialog;
		assertTrue(d.visible);
		// The page is still typing when the dialog opens, so the first fire completes it instead
		// of turning it.
		assertTrue(d.shownChars < d.cursorEnd);
		h.press(FIRE);
		assertEquals(0, d.page);
		assertEquals(d.cursorEnd, d.shownChars);
		assertEquals("ffff00", d.colorCodes[0].toString());
		h.press(FIRE);
		assertEquals(1, d.page);
		h.press(FIRE);
		// Two presses: one completes the typing of page 1, the other turns it.
		h.press(FIRE);
		assertEquals(2, d.page);
		// The first answer is script 1; down moves to the second.
		assertEquals(1, d.selectedScript());
		h.press(DOWN);
		assertEquals(2, d.selectedScript());
		// Fire must wait for the typing to finish, or it would only complete the page.
		h.await(() -> d.shownChars == d.cursorEnd);
		h.press(FIRE);
		h.await(() -> d.content != null && d.lines[0].toString().startsWith("有空再来"));
		// Up to three presses close the remaining pages; the bound stops a stuck dialog from
		// looping for ever.
		for (int i = 0; i < 3 && h.game.sceneId != 401; i++) {
			h.press(FIRE);
		}
		awaitScene(h, 401);
		assertFalse(d.visible);
		// Answering no leaves counter 10 at 0.
		assertEquals(0, h.game.counters[10]);
	}

	/**
	 * A script that queues the chosen answer (0x08) goes on after it, and the answer follows,
	 * wherever the queue's head stands.
	 */
	@Test
	public void aQueuedAnswerFollowsTheScriptThatQueuedIt() {
		GameHarness h = FightTest.field();
		GameState g = h.game;
		// earlier scripts have moved the head on, and left the sign's page (7) in a slot behind it
		g.queue = new short[8];
		g.queue[1] = 7;
		g.queueHead = 3;
		g.dialog.lineOptions = new int[] {2};
		g.dialog.selectedLine = 0;
		// queues answer 2, then sets counter 40 to 9
		FightTest.script(g, new byte[] {0x08, 0x22}, new byte[] {1}, new short[] {40}, new int[] {9});
		FightTest.stepUntil(h, () -> g.sceneId != 401);
		assertEquals(9, g.counters[40]);
		assertEquals("有空再来吧。", g.dialog.lines[0].toString());
		assertNull(g.dialogText);
	}

	/** Answering yes plays the cutscene: bars, the NPC walks, the camera pans and comes back. */
	@Test
	public void theCutscenePlaysAndReturnsControl() {
		GameHarness h = field();
		put(h, 7, 6, 2);
		h.press(FIRE);
		awaitScene(h, 403);
		// Presses until counter 10 changes, that is until yes is chosen, at most 20 times.
		for (int i = 0; i < 20 && h.game.counters[10] == 0; i++) {
			h.press(FIRE);
		}
		h.await(() -> h.game.sceneId == 412 && h.game.flags[12]);
		h.await(() -> h.game.sceneId == 414);
		h.await(() -> h.game.counters[10] == 2 && h.game.sceneId == 401);
		assertEquals(8, h.game.actors[0].col);
		// Actor 0 now fills its new cell on the object layer: 5 * 14 + 8 = 78.
		assertEquals(0, h.game.occupancy[2][5 * 14 + 8]);
		assertEquals(12, h.game.actors[1].col);
		assertFalse(h.game.flags[12]);
		// The camera is back on the hero by the same rule as before the pan.
		assertEquals(Math.max(0, Math.min(16 * 24 - 320, h.game.player.posY - 30 - 160)), h.game.cameraY);
		h.hold(DOWN, 200);
		// Control is back: down turns the hero to 8.
		assertEquals(8, h.game.player.direction);
	}

	/** The sign's page scrolls up; down speeds it, up slows it, the right soft key leaves. */
	@Test
	public void theScrollingPageScrollsAndCloses() {
		GameHarness h = field();
		put(h, 10, 3, 2);
		h.press(FIRE);
		awaitScene(h, 415);
		assertEquals("村志", h.game.menuItems[0]);
		int y = h.game.scrollY;
		GameHarness.sleep(300);
		assertTrue(h.game.scrollY < y);
		// keysHeld is set directly because a held key is read every frame, not latched.
		h.game.keysHeld[15] = true;
		h.await(() -> h.game.scrollSpeed == 10);
		h.game.keysHeld[15] = false;
		h.game.keysHeld[14] = true;
		h.await(() -> h.game.scrollSpeed == 1);
		h.game.keysHeld[14] = false;
		h.press(RSK);
		awaitScene(h, 401);
	}

	/** Holds an arrow until the condition holds, as a user walks. */
	static void walk(GameHarness h, int key, GameHarness.Condition until) {
		// Goes through the canvas's own key callbacks, so the key stays held over many frames
		// until the condition holds.
		h.midlet.canvas.keyPressed(key);
		h.await(until);
		h.midlet.canvas.keyReleased(key);
	}

	/**
	 * Twice, by held arrows: the door of map 1 leads to map 2's arrival point, and its door back
	 * to map 1, where the hero walks again.
	 */
	@Test
	public void heldArrowsTakeTheHeroThroughBothDoorsAndBack() {
		GameHarness h = field();
		walk(h, RIGHT, () -> h.game.player.posX >= 300);
		for (int trip = 0; trip < 2; trip++) {
			// Walking up from there reaches the door to map 2.
			walk(h, UP, () -> h.game.currentMap == 2);
			assertEquals(4, h.game.player.col);
			assertEquals(14, h.game.actors[1].row);
			// Read with width 14, as on map 1: 14 * 14 + 1 = 197.
			assertEquals(1, h.game.walkMap[14 * 14 + 1]);
			// from the top wall down column 1 to the door, still walking as the map changes
			walk(h, UP, () -> h.game.player.posY <= 24);
			// x 36 is the centre of column 1 (24 + 12).
			walk(h, LEFT, () -> h.game.player.posX <= 36);
			walk(h, DOWN, () -> h.game.currentMap == 1);
			assertEquals(5, h.game.player.row);
			assertEquals(12, h.game.player.col);
			walk(h, LEFT, () -> h.game.player.posX < 12 * 24);
			walk(h, RIGHT, () -> h.game.player.posX >= 300);
		}
	}

	/** During a battle the map change waits on the scene-413 notice first. */
	@Test
	public void aMapChangeInABattleShowsTheNotice() {
		GameHarness h = field();
		// A non-null battle is enough to hold the map change back.
		h.game.battle = new Object();
		// Being put on row 3, column 12 is enough to start the change to map 2.
		put(h, 3, 12, 2);
		awaitScene(h, 413);
		// The change waits: map 2 is pending while map 1 stays current.
		assertEquals(2, h.game.pendingMap);
		assertEquals(1, h.game.currentMap);
		h.await(() -> h.game.currentMap == 2 && h.game.sceneId == 401);
	}

	/** The sign on map 2 opens its web link through platformRequest. */
	@Test
	public void theLinkSignCallsPlatformRequest() {
		GameHarness h = field();
		put(h, 3, 12, 2);
		h.await(() -> h.game.currentMap == 2);
		// requests is static and shared by all tests, so it is cleared before counting this test's
		// calls.
		GameHarness.requests.clear();
		put(h, 8, 7, 2);
		h.press(FIRE);
		h.await(() -> GameHarness.requests.size() == 1);
		assertEquals("http://www.example.com/more", GameHarness.requests.get(0));
		// Opening the link returns the field to scene 401.
		assertEquals(401, h.game.sceneId);
	}

	/** The tutorial sign's hint is read in the hint scheme (49), which ends with it; the hero walks on. */
	@Test
	public void theTutorialSignsHintRunsInTheHintSchemeAndEndsIt() {
		GameHarness h = field();
		put(h, 5, 9, 2);
		h.press(FIRE);
		awaitScene(h, 403);
		assertEquals(1, h.game.counters[49]);
		for (int i = 0; i < 10 && h.game.sceneId != 401; i++) {
			h.press(FIRE);
		}
		h.await(() -> h.game.counters[49] == 0 && h.game.sceneId == 401);
		assertEquals(0, h.game.counters[47]);
		// The hero walks again after the hint: x drops below the centre of column 9.
		h.hold(LEFT, 200);
		assertTrue(h.game.player.posX < 9 * 24 + 12);
	}
}
