/**
 * The title screen's logic (state 100); GameCanvas.paint draws the page in titlePage. The title
 * shows "按任意键" until a key is pressed, the diagonal wipe (page 10) opens the 8-item menu,
 * whose logo and item block then slide in. Items: 0 new game, 1 save (shown only with a save),
 * 2 load, 3 sound (page 200), 4 help (300), 5 about (400), 7 exit (prompt 800, then the closing
 * splash 1000 and GameCanvas.stop()); nothing in the code tells what item 6 does.
 */
public class MapScreen {
	private GameThread thread;
	private GameState game;
	private KeyInput keys;

	MapScreen(GameThread thread, GameState game, KeyInput keys) {
		this.thread = thread;
		this.game = game;
		this.keys = keys;
	}

	private boolean pressed(int slot) {
		return keys.isPressed((byte) slot);
	}

	/** One frame of the title; fadeTimer counts its frames and is 0 when the title is entered. */
	void update() {
		GameState g = game;
		// The post-increment tests the old value, so this setup runs only on the first frame after
		// fadeTimer is set to 0.
		if (g.fadeTimer++ == 0) {
			g.titlePage = 0;
			g.titleReady = true;
			// A save exists when there is a slot list and its first entry is not the empty-slot
			// label "空存档".
			g.hasSave = g.saveSlots != null && !"空存档".equals(g.saveSlots[0]);
		}
		// frame drives the bobbing arrows of the choice dialogs
		g.frame = (g.frame + 1) % 4;
		boolean ok = pressed(18) || pressed(12);
		boolean back = pressed(13);
		switch (g.titlePage) {
			case 0:
				if (g.titleReady) {
					// Any key latched last frame starts the wipe.
					for (int i = 0; i < g.keyDown.length; i++) {
						if (g.keyDown[i]) {
							g.titleReady = false;
							g.titlePage = 10;
							g.slideOffset = 0;
						}
					}
					break;
				}
				// the logo moves right to its clamp at x 240 and the items slide in 9 steps
				g.logoOffset = Math.min(96, g.logoOffset + 12);
				g.slideOffset = Math.min(9, g.slideOffset + 1);
				// left/right step through the items, up/down change row; item 1 needs a save
				int step = pressed(16) ? 7 : pressed(17) ? 1 : pressed(14) || pressed(15) ? 4 : 0;
				if (step != 0) {
					// Item 1 is passed over without a save; the loop ends because the next step
					// always lands on another item.
					do {
						g.menuIndex = (g.menuIndex + step) % 8;
					} while (g.menuIndex == 1 && !g.hasSave);
				} else if (ok) {
					select(g);
				}
				break;
			case 10:
				// the two halves of the wipe move apart until they have left the screen
				g.slideOffset += 16;
				// The wipe is over once the offset reaches the screen height; logoOffset goes back
				// to 0 so the logo slides in again.
				if (g.slideOffset >= g.screenHeight) {
					g.titlePage = 0;
					g.slideOffset = 0;
					g.logoOffset = 0;
				}
				break;
			case 100:
				// step 0 is the progress panel, 1 the yes/no question, 2 the result
				if (g.dialogStep == 0) {
					g.refreshMenu();
					if (ok) {
						g.dialogStep = 1;
						g.itemCursor = 0;
					} else if (back) {
						g.titlePage = 0;
					}
				} else if (g.dialogStep == 1) {
					if (pressed(16) || pressed(17)) {
						g.itemCursor = pressed(16) ? 0 : 1;
					} else if (back || ok && g.itemCursor == 1) {
						g.dialogStep = 0;
					} else if (ok && g.menuIndex == 1) {
						// Item 1 saves to record 0 and always shows the result. A load shows one
						// only when selectRecord fails; on success the step stays at 1.
						g.hasSave = g.menu.saveRecord(0);
						g.dialogStep = 2;
					} else if (ok && !g.menu.selectRecord(0)) {
						g.dialogStep = 2;
					}
				} else if (ok || back) {
					g.dialogStep = 0;
				}
				break;
			case 200:
				if (pressed(16) || pressed(17)) {
					g.itemCursor = pressed(16) ? 0 : 1;
				} else if (ok) {
					// "开" plays the title's song again, "关" stops it
					MenuView music = g.menuView;
					music.soundEnabled = g.itemCursor == 0;
					if (music.soundEnabled) {
						music.show(g.songName, -1);
					} else {
						music.clear();
					}
					g.titlePage = 0;
				} else if (back) {
					g.titlePage = 0;
				}
				break;
			case 300:
			case 400:
				if (pressed(15)) {
					g.selectNext();
				} else if (pressed(14)) {
					g.selectPrevious();
				} else if (ok || back) {
					// the help text stays the page text, as the in-game help page reads it
					showText(0, g.helpText);
				}
				break;
			case 800:
				if (ok) {
					g.titlePage = 1000;
					// Restarting at 1, not 0, keeps the title setup at the top from running again;
					// the splash ends when the count reaches 50.
					g.fadeTimer = 1;
				} else if (back) {
					g.titlePage = 0;
				}
				break;
			case 1000:
				// after the splash the canvas loop ends the MIDlet, and this loop ends too
				if (g.fadeTimer == 50) {
					thread.canvas.stop();
					thread.running = false;
				}
				break;
		}
	}

	/** Opens the page of the menu item under the cursor. */
	private void select(GameState g) {
		switch (g.menuIndex) {
			case 0:
				g.resetLevel();
				g.inGame = false;
				g.pendingExit = false;
				g.state = 200;
				break;
			case 1:
			case 2:
				// the progress panel is the in-game menu's page, 6 to save and 3 to load
				g.titlePage = 100;
				g.dialogStep = 0;
				g.menuState = g.menuIndex == 1 ? 6 : 3;
				g.subState = 0;
				break;
			case 3:
				g.titlePage = 200;
				// The cursor starts on the current setting: 0 for on, 1 for off.
				g.itemCursor = g.menuView.soundEnabled ? 0 : 1;
				break;
			case 4:
				showText(300, g.helpText);
				break;
			case 5:
				showText(400, g.aboutText);
				break;
			case 7:
				g.titlePage = 800;
				break;
		}
	}

	/** Shows the page with the lines as its text, from the first line. */
	private void showText(int page, String[] lines) {
		GameState g = game;
		g.titlePage = page;
		g.textLines = lines;
		// lines must not be null.
		g.lineCount = lines.length;
		g.firstVisibleLine = 0;
		// the text panel of showTaskDialog holds 180 pixels of lines fontHeight + 2 apart
		g.visibleLineCount = 180 / (g.fontHeight + 2);
	}
}
