/*
 * Runs the game's main loop on its own thread. It shares one GameState and one KeyInput with the
 * screens and controllers that the constructor stores into that state. Each pass waits while
 * paused or while a menu is open, advances the frame counter and keeps the current song playing.
 * It then dispatches on gameState.state: 0 reads settings from the "/Var" resource, 700 loads the
 * level and asks for the sound choice, and the other states hand the frame to their screen or
 * controller. After dispatch it drops the stage screen once state 700 is left, polls input,
 * repaints, waits for the paint to finish and sleeps.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class GameThread extends Thread {


	GameCanvas canvas = null;
	private GameState gameState = null;
	private KeyInput keyInput = null;

	/**
	 * Base frame interval in milliseconds; delay is reset to it every frame, so the tuning below
	 * always compares 15 with adaptInterval.
	 */
	private static int DEFAULT_DELAY = 15;
	private int delay = DEFAULT_DELAY;
	/**
	 * Milliseconds slept per frame, starting at 10; only states 300 and 400 change it, and the
	 * value carries over between frames.
	 */
	int sleepTime = 10;
	/**
	 * The loop runs while this is true; an OutOfMemoryError also ends run, because it is caught
	 * outside the loop.
	 */
	boolean running = true;

	/**
	 * Builds every collaborator with this thread, the shared state and the shared input, and
	 * stores each one in gameState, where the loop and the screens look them up.
	 */
	public GameThread(GameCanvas canvas, GameState gameState, KeyInput keyInput) {
		this.canvas = canvas;
		this.gameState = gameState;
		this.keyInput = keyInput;

		gameState.scriptRunner = new ScriptRunner(this, gameState, keyInput);
		gameState.stageScreen = new StageScreen(this, gameState, keyInput);
		gameState.mapScreen = new MapScreen(this, gameState, keyInput);
		gameState.turnController =
				new PlayerTurnController(this, this.gameState, this.keyInput);
		gameState.menuView = new MenuView(this.gameState);

	}

	public final void run() {
		try {
			while (running) {
				// While paused or a menu is open no game state advances; key 13 closes the menu
				// or ends the pause and clears pending input so the same press is not seen again.
				while (gameState.paused || gameState.menuOpen) {
					if (gameState.menuOpen) {
						gameState.menuView.stop();
					}
					if (keyInput.isKeyDown((byte) 13)) {
						gameState.paused = false;
						gameState.menuOpen = false;
						keyInput.clear();
					}
					try {
						sleep(1);
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}

				// Wraps to 0 just before Integer.MAX_VALUE, so the counter never goes negative and
				// the modulo test in the sleep tuning never sees a negative value.
				if (gameState.frameCounter < (Integer.MAX_VALUE - 1)) {
					gameState.frameCounter++;
				} else {
					gameState.frameCounter = 0;
				}

				// Saved before dispatch so that the check after the switch can tell whether this
				// frame changed the state.
				gameState.previousState = gameState.state;

				// Asks menuView to play the current song with songDelay on every frame, except in
				// state 200 and scene 413.
				if ((gameState.state != 200) &&
						(gameState.sceneId != 413) &&
						(gameState.menuView != null)) {
					MenuView menuView = gameState.menuView;
					menuView.play(menuView.gameState.songName, menuView.gameState.songDelay);
				}

				switch (gameState.state) {
					case 0: {

						// State 0 reads "/Var" strictly in sequence, so every value must be
						// consumed in file order, including the ones that are thrown away.
						DataLoader loader = new DataLoader(gameState);

						gameState.reset();
						try {
							InputStream in = loader.getClass().getResourceAsStream("/Var");

							DataInputStream din = new DataInputStream(in);

							loader.gameState.platform = (byte) din.readInt();

							loader.gameState.platform = 0;

							System.out.println("### intPlat:" + loader.gameState.platform);

							// Shrinks lineHeight by a platform-dependent amount: 3 for platforms
							// 0, 6, 7, 8 and 11; 2 for platforms 2 and 10; 4 for platform 5; no
							// change for any other platform.
							switch (loader.gameState.platform) {
								case 0:
								case 11: {
									loader.gameState.lineHeight -= 3;
									break;
								}
								case 2: {
									loader.gameState.lineHeight -= 2;
									break;
								}
								case 5: {
									loader.gameState.lineHeight -= 4;
									break;
								}
								case 6:
								case 7: {
									loader.gameState.lineHeight -= 3;
									break;
								}
								case 8: {
									loader.gameState.lineHeight -= 3;
									break;
								}
								case 10: {
									loader.gameState.lineHeight -= 2;
									break;
								}
								default: {
									break;
								}
							}

							// values without a use are read only to advance the stream
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);

							DataLoader.readString(din);
							DataLoader.readString(din);
							DataLoader.readString(din);
							DataLoader.readString(din);
							DataLoader.readString(din);
							DataLoader.readString(din);
							DataLoader.readString(din);
							DataLoader.readString(din);
							DataLoader.readString(din);

							loader.gameState.mapCols = loader.readInt(din);
							// The Init copies keep the loaded values as starting points alongside
							// the fields that change later.
							loader.gameState.mapColsInit = loader.gameState.mapCols;

							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);

							loader.gameState.boardSize = loader.readInt(din);
							loader.gameState.padding = loader.readInt(din);
							loader.gameState.tileRows = loader.readInt(din);
							loader.gameState.tileCols = loader.readInt(din);

							// Replaces the boardSize just read with a derived width; for example,
							// padding 4 and tileCols 20 give 4*20+10 = 90.
							loader.gameState.boardSize =
									loader.gameState.padding * loader.gameState.tileCols + 10;

							loader.gameState.startX = loader.readInt(din);
							loader.gameState.startXInit = loader.gameState.startX;

							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);

							DataLoader.readString(din);
							DataLoader.readString(din);
							DataLoader.readString(din);
							DataLoader.readString(din);

							DataLoader.readString(din).equals("1");
							DataLoader.readString(din).equals("1");
							DataLoader.readString(din).equals("1");
							DataLoader.readString(din).equals("1");

							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);

							DataLoader.readString(din).equals("1");
							DataLoader.readString(din).equals("1");

							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);

							loader.readIntArray(din);

							loader.gameState.cellWidth = loader.readInt(din);
							loader.gameState.cellHeight = loader.readInt(din);
							if (loader.readInt(din) == 1) {
								loader.gameState.ready = true;
							} else {
								loader.gameState.ready = false;
							}
							loader.gameState.ready = false;

							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);

							DataLoader.readString(din);

							loader.gameState.tileData = loader.readIntArray(din);
							loader.readIntArray(din);
							loader.readIntArray(din);

							// Spreads one table over several fields by index: 0..32 go to
							// actorFlags, 33 to actorCount, 34..35 to actorParams[0..1], 36..46 to
							// actorStats[0..10], 47 and 48 to bossA and bossB, and 50..52 to
							// bossM, bossL and bossN. For example, index 40 lands in
							// actorStats[4]. Indexes above 52 are ignored, and all values except
							// actorFlags are narrowed to short.
							int[] actorTable = loader.readIntArray(din);
							for (int i = 0; i < actorTable.length; ++i) {
								if (i <= 32) {
									loader.gameState.actorFlags[i] = actorTable[i];
								} else if (i == 33) {
									loader.gameState.actorCount = (short) actorTable[i];
								} else if (i <= 35) {
									loader.gameState.actorParams[i - 34] = (short) actorTable[i];
								} else if (i <= 46) {
									loader.gameState.actorStats[i - 36] = (short) actorTable[i];
								} else if (i == 47) {
									loader.gameState.bossA = (short) actorTable[i];
								} else if (i == 48) {
									loader.gameState.bossB = (short) actorTable[i];
								} else if (i == 49) {
									// index 49 is not used
								} else if (i == 50) {
									loader.gameState.bossM = (short) actorTable[i];
								} else if (i == 51) {
									loader.gameState.bossL = (short) actorTable[i];
								} else if (i == 52) {
									loader.gameState.bossN = (short) actorTable[i];
								}
							}
							loader.readIntArray(din);
							loader.readIntArray(din);
							loader.gameState.shortParams[0] = loader.readShort(din);
							loader.gameState.shortParams[1] = loader.readShort(din);
							loader.gameState.shortParams[2] = loader.readShort(din);

							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);

							loader.gameState.timeLimit = loader.readInt(din);

							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);

							loader.gameState.stageSong = DataLoader.readString(din);
							loader.readInt(din);
							loader.gameState.startDelay = loader.readInt(din);
							loader.readInt(din);
							loader.readInt(din);
							// Called only after every field above has been read, so build sees the
							// complete configuration.
							loader.gameState.build();


							din.close();
						} catch (Exception e) {


							// A failed read is printed and the loop continues with whatever fields
							// were set before the failure.
							System.out.println(e.toString());
						}


						// Runs whether or not the load succeeded, so state 0 always moves on to
						// state 700 with playing set.
						loader.finish();
						gameState.resetLevel();
						gameState.state = 700;
						gameState.playing = true;
						System.currentTimeMillis();



						break;
					}

					case 100: {


						// State 100 hands the frame to the map screen and polls input here as well
						// as after the switch.
						gameState.mapScreen.update();
						keyInput.poll();
						break;
					}

					case 200: {
						// A turnResult of -1 means the stage is not loaded yet, so loadStage runs
						// once per entry into state 200. When progress reaches 100, turnResult is
						// reset for the next entry and the loop moves to state 300, scene 401,
						// with the default song.
						if (gameState.turnResult == -1) {
							gameState.turnResult = gameState.turnController.loadStage();
						}
						if (gameState.progress == 100) {
							gameState.turnResult = -1;
							gameState.state = 300;
							gameState.sceneId = 401;
							gameState.songName = gameState.defaultSong;
							gameState.menuView.play(gameState.defaultSong, -1);
						}
						break;
					}

					case 300: {
						// In state 300, every scene except 413 is driven by turnController. Scene
						// 413 waits for a dialog result of 1, then restores the default song,
						// stops the sound player and returns to scene 401.
						if (gameState.sceneId != 413) {
							gameState.turnController.update();
							break;
						}
						if (gameState.getDialogResult() == 1) {
							gameState.songName = gameState.defaultSong;
							gameState.menuView.play(gameState.defaultSong, -1);
							gameState.soundPlayer.stop();
							gameState.sceneId = 401;
						}
						break;
					}

					case 600: {
						// With no menu set, state 600 does nothing this frame.
						if (gameState.menu != null) {
							gameState.menu.update();
						}
						break;
					}

					case 700: {
						StageScreen loadScreen = gameState.stageScreen;
						// loadPending makes the full load run only once, with loading held true
						// for its duration. If saveData.values[1] is nonzero, that saved level is
						// loaded before initLevel runs a second time.
						if (loadScreen.loadPending) {
							loadScreen.gameState.loading = true;
							DataLoader loader = new DataLoader(loadScreen.gameState);
							loadScreen.gameState.reset();
							loadScreen.gameState.initLevelData();
							loadScreen.gameState.setLevel(0);
							loadScreen.gameState.initActors();
							loader.initTables();
							loader.initLevel();
							loader.initSprites();
							loader.initPalette();
							// attribute names are optional; a missing or broken file is ignored
							if (loader.gameState.attributeNames == null) {
								try {
									DataInputStream attrStream = null;
									InputStream attrIn = loader.getClass().getResourceAsStream("/Att");
									if (attrIn != null) {
										attrStream = new DataInputStream(attrIn);
									}
									if (attrStream != null) {
										// The attribute file holds a count byte, then for each
										// name a length byte followed by that many chars. Both
										// bytes are signed: a negative count throws and the catch
										// below swallows it, while a negative length gives an
										// empty name.
										loader.gameState.attributeNames = new String[attrStream.readByte()];
										for (int i = 0; i < loader.gameState.attributeNames.length; i++) {
											loader.gameState.attributeNames[i] = "";
											byte length = attrStream.readByte();
											for (int j = 0; j < length; j++) {
												loader.gameState.attributeNames[i] += attrStream.readChar();
											}
										}
										// Runs only after every name has been read.
										loader.gameState.initAttributes();
										attrStream.close();
									}
								} catch (Exception e) {
								}
							}
							loader.initMenus();
							if (loadScreen.gameState.saveData.values[1] != 0) {
								loader.loadLevel(loadScreen.gameState.saveData.values[1]);
							}

							loader.initLevel();
							loader.initMusic();
							loader.initHud();
							loadScreen.loadPending = false;
							loadScreen.gameState.loading = false;
							loadScreen.keyInput.clear();
							// Stage 1 is the sound choice that follows loading.
							loadScreen.gameState.stage = 1;
						}
						switch (loadScreen.gameState.stage) {
							case 1: {
								int choice = 0;
								// Key 12 selects sound off (musicMode 1) and key 13 selects sound
								// on with "sound1.mid" (musicMode 0). Key 12 is tested first, so
								// it wins when both keys are down. Either choice shows the menu
								// and moves to stage 2.
								if (loadScreen.keyInput.isKeyDown((byte) 12)) {
									choice = 2;
									if ((loadScreen.gameState.menuView != null)) {
										if (loadScreen.gameState.menuView == null) {
											loadScreen.gameState.menuView =
													new MenuView(
															loadScreen.gameState);
										}
										loadScreen.gameState.menuView.soundEnabled = false;
										loadScreen.gameState.musicMode = 1;
									}
								} else if (loadScreen.keyInput.isKeyDown((byte) 13)) {
									choice = 1;
									if ((loadScreen.gameState.menuView != null)) {
										if (loadScreen.gameState.menuView == null) {
											loadScreen.gameState.menuView =
													new MenuView(
															loadScreen.gameState);
										}
										loadScreen.gameState.menuView.soundEnabled = true;
										loadScreen.gameState.songName = "sound1.mid";
										loadScreen.gameState.musicMode = 0;
									}
								}
								if (choice > 0) {
									loadScreen.gameState.showMenu();
									loadScreen.gameState.stage = 2;
								}
								break;
							}
							case 2: {
								// Stage 2 counts frames: at tick 5 it starts the song once, and on
								// the first tick past 45 it stops the song, switches songName to
								// stageSong, hides the menu and enters map state 100.
								loadScreen.gameState.introTicks++;
								if (loadScreen.gameState.introTicks == 5) {
									loadScreen.gameState.menuView.play(loadScreen.gameState.songName, 1);
								}
								if (loadScreen.gameState.introTicks > 45) {
									loadScreen.gameState.menuView.stop();
									loadScreen.gameState.clearTransient();
									loadScreen.gameState.songName = loadScreen.gameState.stageSong;
									loadScreen.gameState.hideMenu();
									loadScreen.gameState.playing = false;
									loadScreen.gameState.state = 100;
								}
								break;
							}
							case 3: {
								int choice = 0;
								// Stage 3 reverses the keys: 13 means sound off, while 12 or 18
								// means sound on with stageSong. Either choice goes straight to
								// state 100 without the stage-2 intro.
								if (loadScreen.keyInput.isKeyDown((byte) 13)) {
									choice = 2;
									if ((loadScreen.gameState.menuView != null)) {
										if (loadScreen.gameState.menuView == null) {
											loadScreen.gameState.menuView =
													new MenuView(
															loadScreen.gameState);
										}
										loadScreen.gameState.menuView.soundEnabled = false;
										loadScreen.gameState.musicMode = 1;
									}
								} else if (loadScreen.keyInput.isKeyDown((byte) 12) ||
										loadScreen.keyInput.isKeyDown((byte) 18)) {
									choice = 1;
									if ((loadScreen.gameState.menuView != null)) {
										if (loadScreen.gameState.menuView == null) {
											loadScreen.gameState.menuView =
													new MenuView(
															loadScreen.gameState);
										}
										loadScreen.gameState.menuView.soundEnabled = true;
										loadScreen.gameState.songName = loadScreen.gameState.stageSong;
										loadScreen.gameState.musicMode = 0;
									}
								}
								if (choice > 0) {
									loadScreen.gameState.hideMenu();
									loadScreen.gameState.playing = false;
									loadScreen.gameState.state = 100;
								}
								break;
							}
						}
						// State 700 clears all input at the end of each of its frames, before the
						// poll that follows the switch.
						keyInput.clear();
						break;
					}

					case 900: {
						// State 900 hands the whole frame to gameState.tick.
						gameState.tick();
						break;
					}

					case 1000: {
						// State 1000 waits until progress reaches 100, then returns to map state
						// 100 with fadeTimer reset and the sound player disabled.
						if (gameState.progress == 100) {
							gameState.state = 100;
							gameState.fadeTimer = 0;
							gameState.soundPlayer.setEnabled(false);
						}
						break;
					}
				}

				// Leaving state 700 releases the stage screen, so entering 700 again requires
				// gameState.stageScreen to be set anew.
				if (gameState.previousState != gameState.state) {
					switch (gameState.previousState) {
						case 700: {
							gameState.stageScreen = null;
							break;
						}
					}
				}

				keyInput.poll();

				canvas.repaint();
				// serviceRepaints blocks until the pending paint completes, so each frame is drawn
				// before the thread sleeps.
				canvas.serviceRepaints();


				delay = DEFAULT_DELAY;


				// adapt the sleep time to the frame interval the state asks for
				if ((gameState.state == 300) ||
						(gameState.state == 400)) {
					// Every adaptInterval frames, diff = 15 - adaptInterval picks the change.
					// Interval 5 gives diff 10, and sleepTime is quartered (10 to 2). Interval 12
					// gives diff 3, and sleepTime loses a quarter (10 to 8). Interval 14 gives
					// diff 1, and sleepTime drops by 1. Interval 15 or 16 leaves it unchanged.
					// Interval 20 gives diff -5, and sleepTime gains a quarter (10 to 12).
					// Interval 30 gives diff -15, and sleepTime doubles (10 to 20). Decreases stop
					// at 1.
					if ((gameState.adaptInterval > 0) &&
							((gameState.frameCounter % gameState.adaptInterval == 0))) {
						int diff = delay - gameState.adaptInterval;
						if (diff > 0) {
							if (diff > 8) {
								sleepTime = Math.max(1, sleepTime >> 2);
							} else if (diff > 4) {
								sleepTime = Math.max(1, sleepTime >> 1);
							} else if (diff > 1) {
								sleepTime = Math.max(1, sleepTime -
										(sleepTime >> 2));
							} else {
								sleepTime = Math.max(1, sleepTime - diff);
							}
						} else if (diff < -1) {
							if (diff < -8) {
								sleepTime =
										Math.max(diff, sleepTime) << 1;
							} else if (diff < -5) {
								sleepTime += Math.max(1, sleepTime >> 1);
							} else if (diff < -2) {
								sleepTime += Math.max(1, sleepTime >> 2);
							} else {
								sleepTime++;
							}
						}
					}
				}
				try {
					// State 500 always sleeps 1 ms, whatever sleepTime is.
					if (gameState.state == 500) {
						sleep(1);
					} else {
						sleep(sleepTime);
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}

		} catch (OutOfMemoryError outOfMemoryError) {
		}
	}
}
