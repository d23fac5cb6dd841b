/*
 * Runs the game's event scripts as a small bytecode interpreter over the shared GameState.
 * runPending first drains the ring-buffer queue of script numbers. It then scans the contexts in
 * order with checkConditions, and queues and runs each one whose conditions hold. runScript
 * executes opcodes from a context's code array and reads their operands from separate byte, short,
 * int and string streams. It returns a negative status to stop, and finishScript marks a completed
 * script, updates triggers and pops the queue head. Opcodes change actors, the player, dialogs and
 * camera targets directly, and record actor changes in gameState.entries through addEntry, which
 * merges repeated changes to the same actor.
 */
import javax.microedition.io.ConnectionNotFoundException;

public final class ScriptRunner {

	GameThread gameThread = null;
	GameState gameState = null;
	KeyInput input = null;

	/**
	 * Set to true each time opcode 0x02 runs; nothing in this class clears it.
	 */
	boolean needsRefresh = false;

	/**
	 * Must run before any script, because opcodes 0x09 and 0x14 call into gameState.transitions
	 * directly. Then it sets flags[0], mode 8 and a new MenuController.
	 */
	public ScriptRunner(GameThread gameThread, GameState state, KeyInput keys) {
		this.gameThread = gameThread;
		gameState = state;
		this.input = keys;

		if (gameState.transitions == null) {
			gameState.transitions = new TransitionEffects(gameState);
		}
		gameState.flags[0] = true;
		gameState.mode = 8;
		gameState.menu = new MenuController(gameThread, gameState, input);
	}

	/**
	 * Called once per step. status starts at -2, so with an empty queue the scan below pushes
	 * ready scripts at the tail. It becomes -3 only when the head script is still marked done.
	 */
	public final void runPending() {
		int status = -2;
		if (gameState.queueCount > 0) {
			// Runs queued scripts from the head until one returns a negative status: -1 for an
			// empty queue, -2 for a suspend, -3 for a waiting head script. A script that reaches
			// its end is popped by finishScript and returns its own index, so the loop moves on to
			// the next entry.
			do {
				int scriptIndex = readQueue(gameState.queueHead);
				status = runScript(scriptIndex);
			} while (status >= 0);
		}

		// Contexts are scanned only when the queue is empty, or when the head script is waiting
		// (-3) in scene 401, 403 or 411.
		if (gameState.queueCount <= 0 || status == -3 && 
				(gameState.sceneId == 401 || gameState.sceneId == 403 || gameState.sceneId == 411 )) {
			boolean stop = false;

			// The scan stops once a started script suspends (-2) or meets a waiting script (-3). A
			// result of -1 means the queue ran dry, and the scan goes on with the next context.
			for (int i = 0; !stop && i < gameState.contexts.length; i++) {
				ScriptContext ctx = gameState.contexts[i];
				boolean ready = checkConditions(ctx);
				int result;
				if (ready) {
					// In the waiting case the ready context goes to the head, so it runs before
					// the waiting script. Otherwise it joins the tail.
					if (status == -3) {
						pushQueue(gameState.contexts[i].id, false);
					} else {
						pushQueue(gameState.contexts[i].id, true);
					}
					do {
						int scriptIndex = readQueue(gameState.queueHead);
						result = runScript(scriptIndex);
					} while (result >= 0);

					if (result == -2 || result == -3) {
						stop = true;
					}
				}
			}
		}

		// idleSteps counts quiet steps in state 401, with no wait and an empty queue. It stops
		// growing at 4; the dialog opcode resets it and the spawn opcode sets it to 4.
		if (gameState.sceneId == 401 && gameState.waitDuration == 0
				&& gameState.queueCount <= 0
				&& gameState.idleSteps <= 3) {
			gameState.idleSteps++;
		}
	}
	
	/**
	 * Returns the script number at index, or -1 when there is no queue or it is empty. runScript
	 * turns -1 into an immediate -1, which ends both run loops in runPending.
	 */
	private int readQueue(final int index) {
		if (gameState.queue == null || gameState.queueCount <= 0) {
			return -1;
		}
		return gameState.queue[index];
	}

	
	/**
	 * Replaces the whole enemy list with one EnemyUnit per template id. Every enemy starts at 5000
	 * health on the current map (currentMap). The six arrays must all have the same length.
	 */
	private void spawnActors(short[] tplIds, byte[] types, short[] ys,
			short[] xs, byte[] dirs, byte[] modes) {
		
		// With scene 401 and ready set to true, runScript keeps the spawning context's done flag,
		// and runPending counts idleSteps only in this scene.
		gameState.sceneId = 401;
		gameState.ready = true;
		
		gameState.enemies = null;
		gameState.enemies = new EnemyUnit[tplIds.length];

		ActorSpawn[] spawns;
		spawns = new ActorSpawn[tplIds.length];
		
		for (int i = 0; i < spawns.length; i++) {
			int role = 1;
			spawns[i] = new ActorSpawn();
			spawns[i].mapId = (short) gameState.currentMap;
			spawns[i].templateIndex = tplIds[i];
			spawns[i].type = types[i];
			spawns[i].y = ys[i];
			spawns[i].x = xs[i];
			spawns[i].state = dirs[i];
			spawns[i].delay = 5000;

			// Mode 0 is stored as -2 and written back into the caller's modes array. Mode -1 makes
			// this enemy the leader: its index goes to leaderIndex and it is placed with role 2
			// instead of 1. Other modes pass through unchanged.
			if (modes[i] == 0) {
				modes[i] = -2;
			} else if (modes[i] == -1) {
				gameState.leaderIndex = (byte) i;
				role = 2;
			}
			
			gameState.enemies[i] = new EnemyUnit(gameState.templates[spawns[i].templateIndex]);
			gameState.enemies[i].placeAtSpawn(spawns[i], role, true);
			
			gameState.enemies[i].respawnMode = modes[i];
			
			// An enemy with mode -2 that starts inside the view is made inactive. The view is
			// widened by 24 pixels left and right and 50 below. With cameraX 100 and viewWidth
			// 240, x from 76 up to 363 counts as inside.
			if (gameState.enemies[i].respawnMode == -2
							&& gameState.enemies[i].posX >= gameState.cameraX - 24
							&& gameState.enemies[i].posX < gameState.cameraX + gameState.viewWidth + 24
							&& gameState.enemies[i].posY >= gameState.cameraY
							&& gameState.enemies[i].posY < gameState.cameraY + gameState.viewHeight + 50) {
				gameState.enemies[i].active = false;
			}
		}
	}

	/**
	 * Shows one plain text item with style 2 and no default. Every other array is null, so
	 * openDialog sets both portrait slots to -1 and leaves the other defaults.
	 */
	public final void showText(String text) {
		StringBuffer[] texts = new StringBuffer[1];
		texts[0] = new StringBuffer(text);
		openDialog(2, false, 1, null, null, null, null, null, null, null, null, texts);
		
	}
	
	/**
	 * Puts the dialog into state 403 and adds itemCount items. If items are already showing, the
	 * new ones are appended after them: 2 existing plus 3 new gives 5 slots, with the new items at
	 * indices 2 to 4. Every non-null array argument and texts must hold at least itemCount entries.
	 */
	private void openDialog(int style, boolean hasDefault, int itemCount, byte[] portraitTypes, short[] portraitIds,
			short[] speakerMaps, short[] speakers, short[] pageEvents, short[] eventValues,
			byte[] updateA, byte[] updateB, StringBuffer[] texts) {

		// In scene 403, runScript clears a context's done flag once dialog.texts is null, and that
		// lets the script that opened the dialog continue.
		gameState.sceneId = 403;
		gameState.dialog.mode = style;
		gameState.dialog.closable = hasDefault;

		int oldCount = 0;

		// Items already shown are kept and the new ones are appended. cursor is reset only in the
		// fresh branch below.
		if (gameState.dialog.texts != null && gameState.dialog.texts.length > 0) {

			oldCount = gameState.dialog.texts.length;
			int total = oldCount + itemCount;

			StringBuffer[] newTexts = new StringBuffer[total];
			byte[] newPortraitTypes = new byte[total];
			short[] newPortraitIds = new short[total];
			short[] newSpeakerMaps = new short[total];
			short[] newSpeakers = new short[total];
			short[] newPageEvents = new short[total];
			short[] newEventValues = new short[total];
			byte[] newUpdateA = new byte[total];
			byte[] newUpdateB = new byte[total];

			// Unset speakerMaps, speakers and extras read as -1, and unset update bytes read as 0. These are
			// the same defaults as for a fresh dialog.
			GameState.fill(newSpeakerMaps, (short) -1);
			GameState.fill(newSpeakers, (short) -1);
			GameState.fill(newPageEvents, (short) -1);
			GameState.fill(newEventValues, (short) -1);
			GameState.fill(newUpdateA, (byte) 0);
			GameState.fill(newUpdateB, (byte) 0);
			
			// Copies each old item. Every parallel array is oldCount long here, because this
			// method builds them all with the same length.
			for (int i = 0; i < oldCount; i++) {
				newPortraitTypes[i] = gameState.dialog.portraitTypes[i];
				newPortraitIds[i] = gameState.dialog.portraitIds[i];
				newSpeakerMaps[i] = gameState.dialog.speakerMaps[i];
				newSpeakers[i] = gameState.dialog.speakers[i];
				newPageEvents[i] = gameState.dialog.pageEvents[i];
				newEventValues[i] = gameState.dialog.eventValues[i];
				newUpdateA[i] = gameState.dialog.updateA[i];
				newUpdateB[i] = gameState.dialog.updateB[i];
				newTexts[i] = gameState.dialog.texts[i];
			}
			gameState.dialog.texts = newTexts;
			gameState.dialog.portraitTypes = newPortraitTypes;
			gameState.dialog.portraitIds = newPortraitIds;
			gameState.dialog.speakerMaps = newSpeakerMaps;
			gameState.dialog.speakers = newSpeakers;
			gameState.dialog.pageEvents = newPageEvents;
			gameState.dialog.eventValues = newEventValues;
			gameState.dialog.updateA = newUpdateA;
			gameState.dialog.updateB = newUpdateB;
		} else {

			gameState.dialog.cursor = 0;
			gameState.dialog.texts = new StringBuffer[itemCount];
			gameState.dialog.portraitTypes = new byte[itemCount];
			gameState.dialog.portraitIds = new short[itemCount];
			gameState.dialog.speakerMaps = new short[itemCount];
			gameState.dialog.speakers = new short[itemCount];
			gameState.dialog.pageEvents = new short[itemCount];
			gameState.dialog.eventValues = new short[itemCount];
			gameState.dialog.updateA = new byte[itemCount];
			gameState.dialog.updateB = new byte[itemCount];

			GameState.fill(gameState.dialog.speakerMaps, (short) -1);
			GameState.fill(gameState.dialog.speakers, (short) -1);
			GameState.fill(gameState.dialog.pageEvents, (short) -1);
			GameState.fill(gameState.dialog.eventValues, (short) -1);
			GameState.fill(gameState.dialog.updateA, (byte) 0);
			GameState.fill(gameState.dialog.updateB, (byte) 0);
		}

		
		// srcIdx walks the argument arrays from 0 while i walks the dialog slots from oldCount.
		int srcIdx = 0;
		for (int i = oldCount; i < oldCount + itemCount; i++) {
			// A null portraitTypes or portraitIds array makes those slots -1. Any other null array leaves
			// the -1 or 0 defaults in place.
			if (portraitTypes == null) {
				gameState.dialog.portraitTypes[i] = -1;
			} else {
				gameState.dialog.portraitTypes[i] = portraitTypes[srcIdx];
			}

			if (portraitIds == null) {
				gameState.dialog.portraitIds[i] = -1;
			} else {
				gameState.dialog.portraitIds[i] = portraitIds[srcIdx];
			}

			if (speakerMaps != null) {
				gameState.dialog.speakerMaps[i] = speakerMaps[srcIdx];
			}
			if (speakers != null) {
				gameState.dialog.speakers[i] = speakers[srcIdx];
			}
			if (pageEvents != null) {
				gameState.dialog.pageEvents[i] = pageEvents[srcIdx];
			}
			if (eventValues != null) {
				gameState.dialog.eventValues[i] = eventValues[srcIdx];
			}
			if (updateA != null) {
				gameState.dialog.updateA[i] = updateA[srcIdx];
			}
			if (updateB != null) {
				gameState.dialog.updateB[i] = updateB[srcIdx];
			}

			// texts is read without a null check, unlike the other arrays, so every call must
			// supply it.
			gameState.dialog.texts[i] = texts[srcIdx];
			srcIdx++;
		}

		gameState.dialog.pending = -1;

		// Only for a fresh dialog whose first item belongs to the current map. speakers -1 means the
		// first item's event value goes to the player's gold. Any other value is an actor index whose
		// eventValue receives it.
		if (oldCount == 0 && gameState.dialog.speakerMaps[0] == gameState.currentMap) {
			if (gameState.dialog.speakers[0] == -1) {
				gameState.player.gold = gameState.dialog.eventValues[0];
			} else {
				gameState.actors[gameState.dialog.speakers[0]].eventValue = gameState.dialog.eventValues[0];
			}
		}
		// updatePage runs last, after every slot is filled and the first item's value is applied.
		gameState.dialog.updatePage();
	}

	/**
	 * Runs the context mapped by scriptIndex from its saved pc. It stops when the code ends or an
	 * opcode suspends. It returns scriptIndex when the script ran to its end, -1 for a negative
	 * index, -2 when an opcode suspended and -3 when the context is still marked done.
	 */
	private int runScript(int scriptIndex) {

		// 过滤非法索引
		if (scriptIndex < 0) {
			return -1;
		}
		ScriptContext ctx = gameState.contexts[gameState.scriptIndex[scriptIndex]];
		// ctx.done is set by the dialog, spawn and reward opcodes. It is cleared here in scene 403
		// with no dialog texts, or in scene 401 with ready false. Otherwise a done context returns
		// -3 and keeps its position.
		if (gameState.sceneId == 403 && gameState.dialog.texts == null) {
			ctx.done = false;
		}
		
		if (gameState.sceneId == 401 && !gameState.ready) {
			ctx.done = false;
		}
		
		if (ctx.done) {
			return -3;
		}

		// status starts as the non-negative index so the loop runs. An opcode that sets -2 stops
		// it after the pc step at the loop's end.
		int status = scriptIndex;
		int contextId = ctx.id;

		// 标记脚本为进行中
		if (gameState.scriptDone == null
				|| contextId >= gameState.scriptDone.length) {

			// Grows scriptDone to contextId + 1 entries, keeps old values and sets new ones to 0.
			// Example: length 3 and contextId 5 give length 6, with entries 3 to 5 at 0.
			int oldLen = 0;
			if (gameState.scriptDone != null) {
				oldLen = gameState.scriptDone.length;
			}

			byte[] oldDone = new byte[oldLen];
			for (int i = 0; i < oldLen; i++) {
				oldDone[i] = gameState.scriptDone[i];
			}
			gameState.scriptDone = new byte[contextId + 1];
			for (int i = 0; i < oldLen; i++) {
				gameState.scriptDone[i] = oldDone[i];
			}
			for (int i = oldLen, newLen = gameState.scriptDone.length; i < newLen; i++) {
				gameState.scriptDone[i] = 0;
			}
		}
		
		// scriptDone uses 0 for never started, 1 for started and 2 for finished, the last set by
		// finishScript. checkConditions tests for 0 and 2.
		gameState.scriptDone[contextId] = 1;

		if (contextId >= 0 && gameState.scriptIndex[contextId] >= gameState.scriptIndex.length) {}

		int codeLen = ctx.code.length;

		/* ================= 解释器主循环 ================= */

		while (status >= 0 && ctx.pc < codeLen) {

			// Each opcode takes one code entry, and its operands come from the bytes, shorts, ints
			// and strings streams, each with its own position in ctx. Every case must consume
			// exactly its operands, including ones it ignores, or later opcodes read shifted
			// values. An opcode with no case only moves pc on.
			switch (ctx.code[ctx.pc]) {

			// 对话
			case 0x00: {
				// Dialog operands: mode byte and default byte, then the item count as a short.
				// Each item then has a portrait type byte, a portrait id short and an update flag byte. If the
				// flag is 1, four shorts (speaker map, speaker, page event, event value) and two bytes follow. Each
				// item ends with one string.
				int dlgMode = ctx.bytes[ctx.bytePos++];
				boolean dlgDefault = (ctx.bytes[ctx.bytePos++] == 1);
				int dlgItemCount = ctx.shorts[ctx.shortPos++];

				byte[] dlgPortraitTypes = new byte[dlgItemCount];
				short[] dlgPortraitIds = new short[dlgItemCount];
				short[] dlgSpeakerMaps = new short[dlgItemCount];
				short[] dlgSpeakers = new short[dlgItemCount];
				short[] dlgPageEvents = new short[dlgItemCount];
				short[] dlgEventValues = new short[dlgItemCount];
				byte[] dlgUpdateA = new byte[dlgItemCount];
				byte[] dlgUpdateB = new byte[dlgItemCount];
				StringBuffer[] dlgTexts = new StringBuffer[dlgItemCount];

				for (int i = 0; i < dlgItemCount; i++) {
					dlgPortraitTypes[i] = ctx.bytes[ctx.bytePos];
					dlgPortraitIds[i] = ctx.shorts[ctx.shortPos];

					ctx.bytePos++;
					ctx.shortPos++;

					boolean updateFlag = ctx.bytes[ctx.bytePos++] == 1;
					if (updateFlag) {
						dlgSpeakerMaps[i] = ctx.shorts[ctx.shortPos];
						ctx.shortPos++;
						dlgSpeakers[i] = ctx.shorts[ctx.shortPos];
						ctx.shortPos++;
						// Speaker map 0 means the player on the current map, shown as speaker -1.
						// Otherwise the speaker is an actor id and is turned into an actor index,
						// which is -1 if that id is not found.
						if (dlgSpeakerMaps[i] == 0) {
							dlgSpeakerMaps[i] = (short) gameState.currentMap;
							dlgSpeakers[i] = (short) -1;
						} else {
							dlgSpeakers[i] = (short) findActorIndex(dlgSpeakers[i]);
						}

						dlgPageEvents[i] = ctx.shorts[ctx.shortPos];
						ctx.shortPos++;
						dlgEventValues[i] = ctx.shorts[ctx.shortPos];
						ctx.shortPos++;

						dlgUpdateA[i] = ctx.bytes[ctx.bytePos++];
						dlgUpdateB[i] = ctx.bytes[ctx.bytePos++];
					}

					dlgTexts[i] = new StringBuffer();
					dlgTexts[i] = ctx.strings[ctx.stringPos];
					ctx.stringPos++;
				}

				openDialog(dlgMode, dlgDefault, dlgItemCount, dlgPortraitTypes,
						dlgPortraitIds, dlgSpeakerMaps, dlgSpeakers, dlgPageEvents, dlgEventValues,
						dlgUpdateA, dlgUpdateB, dlgTexts);
				// idleSteps restarts at 0, so runPending counts quiet steps from this dialog
				// onward.
				gameState.idleSteps = 0;
				ctx.done = true; // 标记当前脚本完成（用于对话框流程）
				status = -2; // 返回 -2，表示“挂起等待”，直到对话框被用户操作后再继续
				break;
			}

			case 0x01: {
				// Actor effect. Operands: spawn flag byte, hide flag byte, map short, actor short,
				// action byte and value short, then one byte that is skipped.
				byte spawnFlag = ctx.bytes[ctx.bytePos];
				ctx.bytePos++;
				byte hideFlag = ctx.bytes[ctx.bytePos];
				ctx.bytePos++;

				int mapId = ctx.shorts[ctx.shortPos];
				ctx.shortPos++;

				short actorId = ctx.shorts[ctx.shortPos];
				ctx.shortPos++;

				byte action = ctx.bytes[ctx.bytePos];
				ctx.bytePos++;

				short value = ctx.shorts[ctx.shortPos];
				ctx.shortPos++;
				ctx.bytePos++;

				boolean skipEntry = false;
				
				// The context's trigger fields can replace the target. requiredPlayer and
				// requiredCheckAlt aim at the actor id in triggerValue or altValue on the current
				// map. requiredTrigger uses lastTargetId, clears it and pendingChoice, and writes
				// no entry. requiredCheck 767 or 769 also writes no entry. Only the first field
				// that is set counts.
				if (ctx.requiredPlayer >= 0) {
					mapId = gameState.currentMap;
					actorId = (short) ctx.triggerValue;
				} else if (ctx.requiredCheck >= 0) {
					if (ctx.requiredCheck == 767 || ctx.requiredCheck == 769) {
						skipEntry = true;
					}
				} else if (ctx.requiredCheckAlt >= 0) {
					mapId = gameState.currentMap;
					actorId = (short) ctx.altValue;
				} else if (ctx.requiredTrigger >= 0) {
					mapId = gameState.currentMap;
					actorId = (short) gameState.lastTargetId;
					gameState.lastTargetId = -1;
					gameState.pendingChoice = -1;
					skipEntry = true;
				}

				applyEffect(spawnFlag, hideFlag, mapId, actorId, action,
						value, skipEntry);
				break;
			}

			case 0x02: {
				// Player effect. Operands match 0x01, except that the map and actor short is
				// skipped. A value equal to the id in slot 0 of the npcs entry for the player's
				// action set 2 or 3 turns the player to direction 4 or 6 with that animation and
				// clears the selection, instead of applying the effect.
				byte spawnFlag = ctx.bytes[ctx.bytePos];
				ctx.bytePos++;
				byte hideFlag = ctx.bytes[ctx.bytePos];
				ctx.bytePos++;

				ctx.shortPos++;

				byte action = ctx.bytes[ctx.bytePos];
				ctx.bytePos++;
				short value = ctx.shorts[ctx.shortPos];
				ctx.shortPos++;
				ctx.bytePos++;

				boolean used = true;

				if (value == gameState.npcs[gameState.player.actionSets[2]].slots[0].id) {
					gameState.player.direction = 4;
					gameState.setAnimation(gameState.player.actionSets[2], gameState.player);
					used = false;
					gameState.player.selected = -1;
				} else if (value == gameState.npcs[gameState.player.actionSets[3]].slots[0].id) {
					gameState.player.direction = 6;
					gameState.setAnimation(gameState.player.actionSets[3], gameState.player);
					used = false;
					gameState.player.selected = -1;
				}

				needsRefresh = true;

				// Otherwise the effect goes to the player, with actor -1 and map -1, and
				// applyEffect turns map -1 into the current map. No entry is stored, because
				// addEntry drops negative actor ids.
				if (used) {
					applyEffect(spawnFlag, hideFlag, -1, -1, action,
							value, false);
				}
				break;
			}

			case 0x03:
				// Moves actorCount actors, and each entry's index i is also its target slot for
				// move types 1 and 2. Each entry reads map, actor, target map and anchor shorts, a
				// move type byte, a speed short, three direction bytes, x and y shorts, one
				// skipped short and a kind byte. All of these are read before any branch, so a
				// skipped entry leaves the streams aligned.
				gameState.actorCount = ctx.bytes[ctx.bytePos];
				ctx.bytePos++;
				for (int i = 0; i < gameState.actorCount; i++) {

					short mapId = ctx.shorts[ctx.shortPos];
					ctx.shortPos++;
					short actorId = ctx.shorts[ctx.shortPos];
					ctx.shortPos++;
					short targetMap = ctx.shorts[ctx.shortPos];
					ctx.shortPos++;
					short anchorId = ctx.shorts[ctx.shortPos];
					ctx.shortPos++;
					byte moveType = ctx.bytes[ctx.bytePos];
					ctx.bytePos++;
					short speed = ctx.shorts[ctx.shortPos];
					ctx.shortPos++;
					byte dirX = ctx.bytes[ctx.bytePos];
					ctx.bytePos++;
					byte dirY = ctx.bytes[ctx.bytePos];
					ctx.bytePos++;
					byte dirZ = ctx.bytes[ctx.bytePos];
					ctx.bytePos++;
					int posX = ctx.shorts[ctx.shortPos];
					ctx.shortPos++;
					int posY = ctx.shorts[ctx.shortPos];
					ctx.shortPos++;
					ctx.shortPos++;
					byte kind = ctx.bytes[ctx.bytePos++];
					byte slot = (byte) i;

					boolean toScreen = false;
					boolean suspend = false;

					// Move type 0 places at once. A targetMap other than the current map, 0 or -1
					// requests a map change, which finishScript loads. An actor on another map is
					// only recorded, and anything else is moved now.
					if (moveType == 0) {
						boolean moveSelf = false;
						boolean changeMap = false;
						if (gameState.currentMap != targetMap && targetMap != 0 && targetMap != -1) {
							gameState.mapChangePending = true;
							gameState.pendingMap = targetMap;
							changeMap = true;
						} else if (actorId != -1 && gameState.currentMap != mapId) {
							moveSelf = false;
						} else {
							moveSelf = true;
						}
						// Map 0 with actor -2 addresses the camera rather than an actor.
						if (mapId == 0 && actorId == -2) {
							toScreen = true;
						}
						// Resolves an absolute position. Anchor 0 or above takes that actor's x
						// and y, and anchor -1 takes the player's position 30 pixels up. Other
						// anchors add x*dirX and y*dirY to the player or actor when a direction is
						// set: player x 100, x 16 and dirX -1 give 84. Directions are then zeroed,
						// so moveActor treats the result as absolute. A map change with no anchor
						// skips this and passes the raw values on.
						if (!changeMap || anchorId > -1) {
							if (anchorId >= 0) {
								int index = findActorIndex(anchorId);
								posX = gameState.actors[index].x;
								posY = gameState.actors[index].y;
							} else if (anchorId == -1) {
								posX = gameState.player.posX;
								posY = gameState.player.posY - 30;
							} else if (actorId != -2) {
								if (actorId == -1) {
									if (dirX != 0 || dirY != 0) {
										posX = gameState.player.posX + posX * dirX;
										posY = gameState.player.posY - 30 + posY * dirY;
									}
								} else if (gameState.currentMap == mapId && (dirX != 0 || dirY != 0)) {
									int index = findActorIndex(actorId);
									posX = gameState.actors[index].x + posX * dirX;
									posY = gameState.actors[index].y + posY * dirY;
								}
							}
							dirX = 0;
							dirY = 0;
							dirZ = 0;
						}
						if (toScreen) {
							gameState.centerCamera(false, posX, posY);
						} else if (!changeMap && !moveSelf) {
							// Reached only for an actor whose map is not the current one, so the
							// move is recorded in entries and nothing on screen changes.
							if (gameState.currentMap != mapId) {
								ActorAction action = new ActorAction();
								action.mapId = mapId;
								action.actorId = actorId;
								action.moving = true;
								action.targetMap = targetMap;
								action.targetX = (short) posX;
								action.targetY = (short) posY;
								addEntry(action);
							}
						} else {
							// Map 0 means the current map.
							int moveMap = mapId;
							if (mapId == 0) {
								moveMap = gameState.currentMap;
							}
							moveActor(moveMap, actorId, targetMap, dirX, dirY, dirZ, posX, posY, kind);
						}
						// A map change during a battle leaves the script in state 413 and keeps
						// the destination in pendingMap.
						if (changeMap && gameState.battle != null) {
							gameState.sceneId = 413;
							gameState.pauseMenu.reset();
							gameState.showAt(100, 75);
							gameState.pendingMap = targetMap;
							gameState.mapChangePending = false;
							suspend = true;
						}
					} else if (moveType == 1) {
						if (mapId == 0 && actorId == -2) {
							toScreen = true;
						}
						if (mapId == 0 && actorId == -2) {
							gameState.targetIds[slot] = -2;
						} else if (actorId == -1) {
							gameState.targetIds[slot] = -1;
						} else {
							gameState.targetIds[slot] = actorId;
						}
						gameState.targetFlags[slot] = false;
						if (anchorId >= 0) {
							int index = findActorIndex(anchorId);
							gameState.targetX[slot] = gameState.actors[index].x;
							gameState.targetY[slot] = gameState.actors[index].y;
						} else if (anchorId == -1) {
							gameState.targetX[slot] = gameState.player.posX;
							gameState.targetY[slot] = gameState.player.posY - 30;
						} else {
							gameState.targetX[slot] = posX;
							gameState.targetY[slot] = posY;
							if (gameState.targetIds[slot] == -2) {
								if (dirX != 0 || dirY != 0) {
									// For a camera target, the offset is measured from the view
									// centre: cameraX 100, viewWidth 240, posX 10 and dirX 1 give 100
									// + 10 + 120 = 230, and later 230 - 120 = 110.
									gameState.targetX[slot] = gameState.cameraX + posX * dirX + (gameState.viewWidth >> 1);
									gameState.targetY[slot] = gameState.cameraY + posY * dirY + (gameState.viewHeight >> 1);
								}
							} else if (gameState.targetIds[slot] == -1) {
								if (dirX != 0 || dirY != 0) {
									gameState.targetX[slot] = gameState.player.posX + posX * dirX;
									gameState.targetY[slot] = gameState.player.posY - 30 + posY * dirY;
								}
							} else if (dirX != 0 || dirY != 0) {
								int index = findActorIndex(gameState.targetIds[slot]);
								gameState.targetX[slot] = gameState.actors[index].x + posX * dirX;
								gameState.targetY[slot] = gameState.actors[index].y + posY * dirY;
							}
						}
						// toScreen holds exactly when the slot id is -2, so camera targets are
						// stored as the view's top-left corner.
						if (toScreen) {
							gameState.targetX[slot] -= gameState.viewWidth >> 1;
							gameState.targetY[slot] -= gameState.viewHeight >> 1;
						}
						gameState.targetSpeed[slot] = speed;
						gameState.targetActive[slot] = true;
						gameState.targetKind[slot] = kind;
						gameState.sceneId = 412;
						suspend = true;
					} else if (moveType == 2) {
						// Move type 2 marks the slot with targetFlags true and stores the
						// coordinates without resolving them; the camera gets id -1 here, not -2.
						// With an anchor other than -2, the entry is skipped when targetMap or the
						// anchor is -1. Otherwise x and y are scaled by the directions: x 10 with
						// dirX -1 gives -10.
						if (mapId == 0 && actorId == -2) {
							toScreen = true;
						}
						if (mapId == 0 && actorId == -2) {
							gameState.targetIds[slot] = -1;
						} else {
							gameState.targetIds[slot] = actorId;
						}
						gameState.targetFlags[slot] = true;
						if (anchorId != -2) {
							short anchorRef = -1;
							if (targetMap != -1) {
								anchorRef = anchorId;
							}
							if (anchorRef == -1) {
								// Skips only this entry's slot and its suspend; its operands were
								// already read.
								continue;
							}
							posX *= dirX;
							posY *= dirY;
						}
						gameState.targetX[slot] = posX;
						gameState.targetY[slot] = posY;
						if (toScreen) {
							gameState.targetX[slot] -= gameState.viewWidth >> 1;
							gameState.targetY[slot] -= gameState.viewHeight >> 1;
						}
						gameState.targetSpeed[slot] = speed;
						gameState.targetActive[slot] = true;
						gameState.targetKind[slot] = kind;
						gameState.sceneId = 412;
						suspend = true;
					}

					// Any suspending entry makes the opcode return -2, but the remaining entries
					// are still processed first.
					if (suspend) {
						status = -2;
					}
				}
				break;

			// Dialog back. While the page is still revealing (cursor before cursorEnd), the first
			// press only completes it. After that, the page goes back one and updatePage runs.
			// Nothing happens unless the dialog's game is in scene 403.
			case 0x04: {
				DialogBox dialog = gameState.dialog;
				if (dialog.game.sceneId == 403) {
					if (dialog.cursor < dialog.cursorEnd) {
						dialog.cursor = dialog.cursorEnd;
						break;
					}
					dialog.page--;
					dialog.cursor = 0;
					dialog.updatePage();
				}
				break;
			}

			// Dialog forward, with the same reveal-first rule as 0x04. keyDelay is set to -100
			// even outside scene 403.
			case 0x05: {
				DialogBox dialog = gameState.dialog;
				if (dialog.game.sceneId == 403) {
					if (dialog.cursor < dialog.cursorEnd) {
						dialog.cursor = dialog.cursorEnd;
					} else {
						dialog.page++;
						dialog.cursor = 0;
						dialog.updatePage();
					}
				}
				gameState.keyDelay = -100;
				break;
			}

			case 0x06:
				gameState.dialog.nextOption();
				break;

			case 0x07:
				gameState.dialog.previousOption();
				break;

			case 0x08:
				// Queues the script chosen in the dialog at the tail and suspends, so it runs once
				// the scripts ahead of it are done.
				pushQueue(gameState.dialog.selectedScript(), true);
				status = -2;
				break;

			// 生成敌人
			case 0x09: {
				// Enemy spawn. Operands: four shorts for the clamp rectangle that moveActor keeps
				// relative player moves inside. Then come a count byte and, for each enemy, a
				// template short, type byte, y short, x short, direction byte and mode byte.
				short startX = ctx.shorts[ctx.shortPos++];
				short startY = ctx.shorts[ctx.shortPos++];
				short endX = ctx.shorts[ctx.shortPos++];
				short endY = ctx.shorts[ctx.shortPos++];
				
				gameState.clampMinX = startX;
				gameState.clampMinY = startY;
				gameState.clampMaxX = endX;
				gameState.clampMaxY = endY;

				int count = ctx.bytes[ctx.bytePos++];
				short[] templateIds = new short[count];
				byte[] types = new byte[count];
				short[] ys = new short[count];
				short[] xs = new short[count];
				byte[] dirs = new byte[count];
				byte[] modes = new byte[count];
				for (int i = 0; i < count; i++) {
					templateIds[i] = ctx.shorts[ctx.shortPos++];
					types[i] = ctx.bytes[ctx.bytePos++];
					ys[i] = ctx.shorts[ctx.shortPos++];
					xs[i] = ctx.shorts[ctx.shortPos++];
					dirs[i] = ctx.bytes[ctx.bytePos++];
					modes[i] = ctx.bytes[ctx.bytePos++];
				}
				spawnActors(templateIds, types, ys, xs, dirs, modes);
				// done makes later runs return -3 until scene 401 has ready false. idleSteps 4
				// stops runPending's idle count, and the fade-out starts with transitioning set.
				ctx.done = true;
				gameState.idleSteps = 4;
				gameState.transitions.startFadeOut();
				gameState.transitions.transitioning = true;
				status = -2;
				break;
			}

			// Consumes a count short and, for each entry, one byte and one short, so the streams
			// stay aligned. No state changes.
			case 0x0a: {
				short count = ctx.shorts[ctx.shortPos];
				ctx.shortPos++;

				for (int i = 0; i < count; i++) {
					ctx.bytePos++;
					ctx.shortPos++;
				}
				break;
			}

			// Sends the camera back to the player in slot 0 with id -2, at speed 6 and in scene
			// 414, then suspends. The target is the top-left corner that centres a point 30 pixels
			// above the player: posX 200 with viewWidth 240 gives targetX 80.
			case 0x0b:
				status = -2;
				gameState.actorCount = 1;
				gameState.targetIds[0] = -2;
				gameState.targetFlags[0] = true;
				gameState.targetX[0] = gameState.player.posX - (gameState.viewWidth >> 1);
				gameState.targetY[0] = gameState.player.posY - 30 - (gameState.viewHeight >> 1);
				gameState.targetSpeed[0] = 6;
				gameState.targetActive[0] = true;
				gameState.sceneId = 414;
				break;

			// Stores the spawn ids and sets menuState -2. serviceRepaints makes that paint finish
			// before the load begins. Every non-zero loadPlan entry is then loaded, and prepare,
			// finish and start run in that order.
			case 0x0d: {
				short count = ctx.shorts[ctx.shortPos];
				gameState.spawnIds = new int[count];
				ctx.shortPos++;
				for (int i = 0; i < count; i++) {
					gameState.spawnIds[i] = ctx.shorts[ctx.shortPos];
					ctx.shortPos++;
				}
				gameState.menuState = -2;
				gameThread.canvas.repaint();
				gameThread.canvas.serviceRepaints();

				DataLoader loader = new DataLoader(gameState);
				int planCount = gameState.loadPlan.entries.length;

				for (int i = 0; i < planCount; i++) {
					if (gameState.loadPlan.entries[i] != 0) {
						loader.load(gameState.loadPlan.entries[i]);
					}
				}
				loader.prepare();
				loader.finish();
				loader.start();
				break;
			}

			// Sets state 600 and menuState -2; the script goes on with the next opcode.
			case 0x0e:
				gameState.state = 600;
				gameState.menuState = -2;
				break;

			case 0x0f: {
				// Reward roll. Operands: skip byte, pass chance and range ints, guaranteed count byte,
				// skip byte, item count short. Each item then has a countable byte, a skipped
				// short, and item id and chance ints. The chance is rolled through roll() against
				// 1000000.
				ctx.bytePos++;
				int passChance = ctx.ints[ctx.intPos];
				ctx.intPos++;
				int passRange = ctx.ints[ctx.intPos];
				ctx.intPos++;
				byte guaranteed = ctx.bytes[ctx.bytePos];
				ctx.bytePos++;
				ctx.bytePos++;
				short itemCount = ctx.shorts[ctx.shortPos];
				ctx.shortPos++;
				boolean passed = gameState.roll(passChance, passRange);
				int matched = 0;
				for (int i = 0; i < itemCount; i++) {
					byte countable = ctx.bytes[ctx.bytePos];
					ctx.bytePos++;

					ctx.shortPos++;

					int itemId = ctx.ints[ctx.intPos];
					ctx.intPos++;
					int chance = ctx.ints[ctx.intPos];
					ctx.intPos++;
					// forced makes at least guaranteed items match: once the items left are no
					// more than the matches still owed, each one counts without its roll. With
					// guaranteed 2, no matches and 3 items, item 0 is not forced, and if it
					// misses, items 1 and 2 are. An unforced item is tried only if the single pass
					// roll succeeded.
					boolean forced = guaranteed - matched > 0
							&& itemCount - i <= guaranteed - matched;
					if (forced || passed) {
						boolean hit = gameState.roll(chance, 1000000);
						if (forced || hit) {
							matched++;
							// Only countable items change the stored count, raised to at least 1;
							// a count above 1 stays as it is.
							if (countable == 1) {
								gameState.setValue(itemId, Math.max(1, gameState.getCount(itemId)));
							}
						}
					}
				}
				ctx.done = true;
				status = -2;
				break;
			}

			case 0x10: {
				// Operands: count short, then for each item an id short, an amount int and a
				// chance short.
				short count = ctx.shorts[ctx.shortPos];
				ctx.shortPos++;
				for (int i = 0; i < count; i++) {
					short itemId = ctx.shorts[ctx.shortPos];
					ctx.shortPos++;
					int amount = ctx.ints[ctx.intPos];
					ctx.intPos++;
					short chance = ctx.shorts[ctx.shortPos];
					ctx.shortPos++;
					boolean hit;
					// setValue runs only when roll(chance, 1000) holds.
					hit = gameState.roll(chance, 1000);

					if (hit) {
						gameState.setValue(itemId, amount);
					}
				}
				break;
			}

			// Consumes one byte and one string.
			case 0x11:
				ctx.bytePos++;
				ctx.stringPos++;
				break;

			// Consumes two shorts and a flag byte, plus seven shorts when the flag is 1, so the
			// streams stay aligned. No state changes.
			case 0x12: {
				ctx.shortPos++;
				ctx.shortPos++;
				byte flag = ctx.bytes[ctx.bytePos];
				ctx.bytePos++;

				boolean variableFlag = (flag == 1);
				int[] values = new int[7];

				if (variableFlag) {
					for (int i = 0; i < values.length; i++) {
						values[i] = ctx.shorts[ctx.shortPos];
						ctx.shortPos++;
					}
				}
				break;
			}

			// Consumes one short and one byte.
			case 0x13: {
				ctx.shortPos++;
				byte flag = ctx.bytes[ctx.bytePos];
				ctx.bytePos++;
				break;
			}

			case 0x14: {
				// Operands: a count short and that many flag numbers. Flag 11 clears flags[3], and
				// any other number sets flags[number]. If 0, 1, 4, 6, 8, 12 or 13 is listed, the
				// script suspends with transitioning true.
				short count = ctx.shorts[ctx.shortPos];
				ctx.shortPos++;
				boolean waitTransition = false;

				for (int i = 0; i < count; i++) {
					short flag = ctx.shorts[ctx.shortPos];
					boolean special = (flag == 0 || flag == 1 || flag == 12 || flag == 13 || flag == 6 || flag == 4 || flag == 8);
					if (special)
						waitTransition = true;

					if (flag == 11) {
						gameState.flags[3] = false;
					} else {
						gameState.flags[flag] = true;
					}
					ctx.shortPos++;
				}
				// Flags persist between calls, so conflicts are settled after setting. 13 wins
				// over 12, and 7 clears both 4 and 8. Of 4 and 8, 4 is checked first and clears 8,
				// and either one resets pageIndex. Example: 8 set earlier and 4 set now leaves
				// only 4.
				gameState.mode = 0;
				if (gameState.flags[0]) {
					gameState.transitions.startFadeOut();
				}
				if (gameState.flags[1]) {
					gameState.transitions.game.flags[0] = false;
					gameState.transitions.game.flags[1] = true;
					gameState.transitions.game.mode = 0;
				}
				if (gameState.flags[13]) {
					gameState.flags[12] = false;
				} else if (gameState.flags[12]) {
					gameState.flags[13] = false;
				}
				if (gameState.flags[7]) {
					gameState.flags[4] = false;
					gameState.flags[8] = false;
				}
				if (gameState.flags[4]) {
					gameState.flags[8] = false;
					gameState.pageIndex = 0;
				} else if (gameState.flags[8]) {
					gameState.flags[4] = false;
					gameState.pageIndex = 0;
				}
				if (waitTransition) {
					gameState.transitions.transitioning = true;
					status = -2;
					break;
				}
				gameState.transitions.transitioning = false;
				break;
			}

			// 暂停
			case 0x15:
				// The delay is in milliseconds, because waitUntil is measured against
				// System.currentTimeMillis. While waitDuration is not 0, runPending counts no idle
				// steps.
				gameState.waitDuration = ctx.shorts[ctx.shortPos];
				gameState.waitUntil = System.currentTimeMillis() + gameState.waitDuration;
				ctx.shortPos++;
				status = -2;
				break;

			// 0x16 and 0x17 both set state 900 with a fade flag, and the script continues without
			// suspending.
			case 0x16:
				gameState.state = 900;
				gameState.fadeInPending = true;
				break;

			case 0x17:
				gameState.state = 900;
				gameState.fadeOutPending = true;
				break;

			// Consumes two shorts.
			case 0x18:
				ctx.shortPos++;
				ctx.shortPos++;
				break;

			// 打开网络
			case 0x19: {
				// Hands the string to MIDlet.platformRequest. ConnectionNotFoundException is only
				// printed, and the string position advances either way.
				StringBuffer url = new StringBuffer();
				url = ctx.strings[ctx.stringPos];
				try {
					gameThread.canvas.midlet.platformRequest(url.toString());
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
				ctx.stringPos++;
				break;
			}

			case 0x1a: {
				short mapId = ctx.shorts[ctx.shortPos];
				ctx.shortPos++;
				int[] unlockIds = null;
				for (int i = 0; i < unlockIds.length; i++) {
					if (unlockIds[i] == mapId) {
						gameState.unlocked[i] = false;
						break;
					}
				}
				break;
			}

			case 0x1b: {
				short mapId = ctx.shorts[ctx.shortPos];
				ctx.shortPos++;
				int[] unlockIds = null;
				for (int i = 0; i < unlockIds.length; i++) {
					if (unlockIds[i] == mapId) {
						gameState.unlocked[i] = true;
						break;
					}
				}
				break;
			}

			// Consumes two shorts.
			case 0x1c:
				ctx.shortPos++;
				ctx.shortPos++;
				break;

			case 0x1d: {
				short boxWidth = 0;
				short boxHeight = 0;
				byte boxPosition = 0;
				StringBuffer text = new StringBuffer();

				// Text box. Operands: a base id int, a centred byte and a framed byte. A framed
				// box adds width and height shorts, where -1 means the whole view, and a position
				// byte: 0 top, 1 middle, 2 bottom.
				int baseId = ctx.ints[ctx.intPos++];
				byte centered = ctx.bytes[ctx.bytePos++];
				byte framed = ctx.bytes[ctx.bytePos++];
				if (framed == 1) {
					boxWidth = ctx.shorts[ctx.shortPos++];
					boxHeight = ctx.shorts[ctx.shortPos++];
					boxPosition = ctx.bytes[ctx.bytePos++];
				}
				text = ctx.strings[ctx.stringPos];

				gameState.sceneId = 415;
				gameState.dialogFlag = (centered == 1);
				gameState.dialogBaseId = baseId;

				gameState.dialogAlign = framed;

				if (boxWidth == -1) {
					gameState.dialogWidth = (short) gameState.viewWidth;
				} else {
					gameState.dialogWidth = boxWidth;
				}
				if (boxHeight == -1) {
					gameState.dialogHeight = (short) gameState.viewHeight;
				} else {
					gameState.dialogHeight = boxHeight;
				}

				gameState.dialogText = text;

				gameState.dialogPosition = 2;
				gameState.dialogLine = 0;

				// A framed box is centred across the view: viewWidth 240 and width 200 give
				// dialogX 20, and dialogTextY starts at the box bottom. An unframed box fills the
				// whole view.
				if (framed == 1) {
					if (boxPosition == 0) {
						gameState.dialogX = (short) ((gameState.viewWidth - gameState.dialogWidth) >> 1);
						gameState.dialogY = 0;
						gameState.dialogTextY = gameState.dialogHeight;
					} else if (boxPosition == 1) {
						gameState.dialogX = (short) ((gameState.viewWidth - gameState.dialogWidth) >> 1);
						gameState.dialogY = (short) ((gameState.viewHeight - gameState.dialogHeight) >> 1);
						gameState.dialogTextY = (short) (gameState.dialogY + gameState.dialogHeight);
					} else if (boxPosition == 2) {
						gameState.dialogX = (short) ((gameState.viewWidth - gameState.dialogWidth) >> 1);
						gameState.dialogY = (short) (gameState.viewHeight - gameState.dialogHeight);
						gameState.dialogTextY = (short) gameState.viewHeight;
					}
				} else {
					gameState.dialogX = (short) (0);
					gameState.dialogY = 0;
					gameState.dialogWidth = (short) (gameState.viewWidth);
					gameState.dialogHeight = (short) (gameState.viewHeight);
					gameState.dialogTextY = (short) (gameState.viewHeight);
				}

				// drawText runs before the centring step below, which reads lineHeight and
				// lineCount.
				String shownText = gameState.dialogText.toString();
				gameState.drawText(shownText, gameState.dialogWidth - 20);

				// Centred text is placed half the spare height below the box top: a height of 100
				// with 4 lines of 15 gives dialogY + (100 - 60) / 2, that is, dialogY + 20.
				if (centered == 1) {
					if (gameState.dialogHeight > gameState.lineHeight * gameState.lineCount) {
						gameState.dialogTextY = (short) (gameState.dialogY + ((gameState.dialogHeight - gameState.lineHeight * gameState.lineCount) >> 1));
					} else {
						gameState.dialogTextY = (short) (gameState.dialogY - ((gameState.lineHeight * gameState.lineCount - gameState.dialogHeight) >> 1));
					}
				}
				break;
			}

			case 0x1e: {
				// Operands: player byte, then map, actor and value shorts. For the player, the
				// value goes to gold and nothing is recorded.
				byte isPlayer = ctx.bytes[ctx.bytePos++];
				short mapId = ctx.shorts[ctx.shortPos++];
				short actorId = ctx.shorts[ctx.shortPos++];
				short eventValue = ctx.shorts[ctx.shortPos++];
				
				// For an actor on the current map, or with a negative map, the id is turned into
				// an actor index before use; the log keeps the id.
				int index = actorId;
				if (mapId < 0 || mapId == gameState.currentMap) {
					index = findActorIndex(actorId);
				}
				if (isPlayer == 1) {
					gameState.player.gold = eventValue;
				} else {
					if (mapId == gameState.currentMap) {
						gameState.actors[index].eventValue = eventValue;
					}
					ActorAction action = new ActorAction();
					action.mapId = mapId;
					action.actorId = actorId;
					action.eventValue = eventValue;
					if (mapId == gameState.currentMap) {
						action.visible = gameState.actors[index].visible;
					}
					// No entry is added when the index equals lastActor. For another map, index
					// still holds the raw actor id at this point.
					if (index != gameState.lastActor) {
						addEntry(action);
					}
				}
				break;
			}

			case 0x1f: {
				// With enabled 1 it reads four shorts and an int. Otherwise every frame field
				// returns to 0 and no operands are read.
				byte enabled = ctx.bytes[ctx.bytePos++];

				if (enabled == 1) {
					gameState.hasFrame = true;
					gameState.frameX = ctx.shorts[ctx.shortPos++];
					gameState.frameY = ctx.shorts[ctx.shortPos++];
					gameState.frameW = ctx.shorts[ctx.shortPos++];
					gameState.frameH = ctx.shorts[ctx.shortPos++];
					gameState.frameIndex = ctx.ints[ctx.intPos++];
				} else {
					gameState.hasFrame = false;
					gameState.frameX = (short) 0;
					gameState.frameY = (short) 0;
					gameState.frameW = (short) 0;
					gameState.frameH = (short) 0;
					gameState.frameIndex = 0;
				}
				break;
			}

			case 0x21: {
				// Operands: map, actor and type shorts. On the current map the actor's type is
				// replaced at once. An entry with action -1 is added, except when the actor is on
				// this map and its new template is trackedTypes[0], or its index equals lastActor.
				short mapId = ctx.shorts[ctx.shortPos++];
				short actorId = ctx.shorts[ctx.shortPos++];
				short typeId = ctx.shorts[ctx.shortPos++];

				int index = actorId;
				if (mapId < 0 || mapId == gameState.currentMap) {
					index = findActorIndex(actorId);
				}
				if (mapId == gameState.currentMap) {
					setActorType(index, typeId);
				}
				if (mapId != gameState.currentMap || gameState.actors[index].type.templateId != gameState.trackedTypes[0]) 
				{
					ActorAction action = new ActorAction();
					action.mapId = mapId;
					action.actorId = actorId;
					action.typeId = typeId;
					action.action = (byte) -1;
					action.actionValue = -1;
					if (mapId == gameState.currentMap) {
						action.visible = gameState.actors[index].visible;
					}
					if (index != gameState.lastActor) {
						addEntry(action);
					}
				}
				break;
			}

			case 0x22: {
				// Operands: counter short, op byte (0 subtract, 1 set, 2 add) and amount int.
				// Counters 45 to 49 have side effects, and several are reset to 0 afterwards.
				short counter = ctx.shorts[ctx.shortPos++];
				byte op = ctx.bytes[ctx.bytePos++];
				int amount = ctx.ints[ctx.intPos++];
				if (op == 0) {
					gameState.counters[counter] -= amount;
					// After a subtraction, a positive counter 46 is taken off experience, which
					// stays at least 1; skill and level are then recomputed. Example: counter 0
					// minus -30 gives 30, so experience 100 becomes 70.
					if (counter == 46 && gameState.counters[counter] > 0) {
						gameState.player.experience -= gameState.counters[counter];
						gameState.player.experience = Math.max(1, gameState.player.experience);
						gameState.setSkill(gameState.player, gameState.player.experience);
						gameState.setLevel(gameState.player, gameState.player.experience);
						gameState.counters[counter] = 0;
					}
				} else if (op == 1) {
					gameState.counters[counter] = amount;
					// Setting 49 to 1 applies action 1 with value player.points to the player
					// through applyEffect. Any other value returns the player to action set 3.
					if (counter == 49) {
						if (gameState.counters[counter] == 1) {
							applyEffect(0, 0, -1, -1, 2, gameState.player.points, false);
						} else {
							gameState.setAnimation(gameState.player.actionSets[3], gameState.player);
						}
					} else if (counter == 48) {
						// Counter 48 loads the map with that number and shows an effect 12 pixels
						// right of and 24 above pendingActor's cell corner. pendingActor is set by
						// checkConditions for a linked actor in reach, and runScript clears it
						// before returning.
						gameState.loadMap(gameState.counters[counter]);
						int actorX = gameState.actors[gameState.pendingActor].col * gameState.cellWidth;
						int actorY = gameState.actors[gameState.pendingActor].row * gameState.cellHeight;
						gameState.showEffect(gameState.counters[counter], 0, actorX + 12, actorY - 24, 2, 20);
						gameState.counters[counter] = 0;
					} else if (counter == 47) {
						// Counter 47 stops the player's walk, restores the facing animation and
						// clears the selection; the counter itself stays set.
						if (gameState.counters[counter] > 0) {
							gameState.player.walkFrames = 0;
							gameState.setAnimation(gameState.player.actionSets[GameState.directionIndex(gameState.player.direction)], gameState.player);
							gameState.player.selected = -1;
							gameState.pendingIndex = 0;
							gameState.stopSearch = false;
						}
					} else if (counter == 46) {
						// Counter 46 set to a positive value becomes the experience, recomputes
						// skill and level, and zeroes statLevels[1] and the counter.
						if (gameState.counters[counter] > 0) {
							gameState.player.experience = gameState.counters[counter];
							gameState.setSkill(gameState.player, gameState.player.experience);
							gameState.setLevel(gameState.player, gameState.player.experience);
							gameState.counters[counter] = 0;
							gameState.player.statLevels[1] = 0;
							System.out.println("设置主角等级 " + gameState.player.experience);
						}
					} else if (counter == 45) {
						// Counter 45 positive only raises pendingLevelUp and returns to 0.
						if (gameState.counters[counter] > 0) {
							gameState.pendingLevelUp = true;
							gameState.counters[counter] = 0;
						}
					}
				} else if (op == 2) {
					// When the sum is positive, upgradeTimes receives the amount, not the new
					// total.
					gameState.counters[counter] += amount;
					if (counter == 46) {
						if (gameState.counters[counter] > 0) {
							gameState.player.upgradeTimes = amount;
							System.out.println("dataLogic.role.intUpgradeLevelTimes " + gameState.player.upgradeTimes);
						}
					}
				}
				break;
			}
			}
			// pc moves past every opcode, including one that suspended, so a resumed script starts
			// at the next opcode.
			ctx.pc++;
		}

		
		// A script that reached its end is finished here even if its last opcode suspended.
		// finishScript also rewinds its positions so it can run again.
		if (ctx.pc >= ctx.code.length) {
			finishScript(scriptIndex);
		}

		// pendingActor is cleared after each runScript call.
		gameState.pendingActor = -1;
		return status;
	}
	
	
	/**
	 * The queue is a ring buffer of script numbers. atTail true appends at the tail.
	 * False puts the script at the head so it runs next.
	 */
	private void pushQueue(int scriptIndex, boolean atTail) {

		if (gameState.queue == null) {
			gameState.queue = new short[gameState.queueSize];
			gameState.queueHead = 0;
			gameState.queueCount = 0;
		}
		int queueSize = gameState.queue.length;

		// A full queue grows by queueSize slots and is unrolled so the head moves to 0, leaving
		// slot 0 free for a head insert. Example: length 4, head 2, head insert copies entries 2,
		// 3, 0, 1 to slots 1 to 4 and puts the new one in slot 0.
		if (gameState.queueCount >= queueSize) {

			short[] newQueue = new short[gameState.queueSize + queueSize];
			int idx = 0;
			if (!atTail) {
				idx = 1;
			}

			for (int i = gameState.queueHead; i < queueSize; i++) {
				newQueue[idx] = gameState.queue[i];
				idx++;
			}
			for (int i = 0; i < gameState.queueHead; i++) {
				newQueue[idx] = gameState.queue[i];
				idx++;
			}

			gameState.queueHead = 0;
			gameState.queue = newQueue;
			queueSize = gameState.queue.length;

		} else if (gameState.queueHead == 0 && !atTail) {
			// With head 0 and room left, a head insert shifts every entry up one slot. queueCount
			// is below the length here, so slot queueCount exists.
			for (int i = gameState.queueCount; i > 0; i--) {
				gameState.queue[i] = gameState.queue[i - 1];
			}
		} else if (gameState.queueHead != 0 && !atTail) {
			// Otherwise the head simply steps back one slot for the new entry.
			gameState.queueHead--;
		}

		int insertIndex;
		if (atTail) {
			// The tail wraps around: length 8, head 6 and 3 entries give slot (6 + 3) % 8 = 1.
			insertIndex = (gameState.queueHead + gameState.queueCount) % queueSize;
		} else {
			insertIndex = gameState.queueHead;
		}

		gameState.queue[insertIndex] = (short) scriptIndex;
		gameState.queueCount++;
	}
	
	
	/**
	 * Moves the player (actorId -1) or an actor. It moves by x*dirX and y*dirY when any direction
	 * is non-zero, and to x,y otherwise. It may centre the camera, adds a move entry for actors,
	 * and always returns false.
	 */
	public final boolean moveActor(int mapId, int actorId, int targetMap, int dirX, int dirY, int dirZ, int x, int y, byte centerFlag) {
		int resultX = 0;
		int resultY = 0;

		boolean relative = false;
		if (dirX != 0 || dirY != 0 || dirZ != 0) {
			relative = true;
		}

		if (actorId == -1) {
			if (relative) {
				int newX = gameState.player.posX + dirX * x;
				int newY = gameState.player.posY + dirY * y;

				boolean center = centerFlag == 1;

				// Relative player moves stay 5 pixels inside the clamp rectangle set by opcode
				// 0x09: clampMaxX 320 and a new x of 400 give 315. row and col are the pixel
				// position divided by the cell size.
				gameState.player.posY = (short) Math.min(gameState.clampMaxY - 5,
						Math.max(5 + gameState.clampMinY, newY));
				gameState.player.posX = (short) Math.min(gameState.clampMaxX - 5,
						Math.max(5 + gameState.clampMinX, newX));

				gameState.player.row = (byte) (gameState.player.posY / gameState.cellHeight);
				gameState.player.col = (byte) (gameState.player.posX / gameState.cellWidth);

				if (center) {
					gameState.centerCamera(true, 0, 0);
				}
			} else {
				// Absolute player moves are not clamped.
				gameState.player.posX = (short) x;
				gameState.player.posY = (short) y;
				gameState.player.row = (byte) (gameState.player.posY / gameState.cellHeight);
				gameState.player.col = (byte) (gameState.player.posX / gameState.cellWidth);
			}
		} else if (relative) {
			int offsetY = dirY * y;
			int offsetX = dirX * x;

			// The offset is added first, then moveActorTo writes the same position and updates the
			// grid. The result is read back for the camera and the entry.
			int index = findActorIndex(actorId);
			if (index >= 0) {
				gameState.actors[index].x += offsetX;
				gameState.actors[index].y += offsetY;
				moveActorTo(gameState.actors[index].id, gameState.actors[index].x, gameState.actors[index].y);
			}

			index = findActorIndex(actorId);
			if (index >= 0) {
				resultX = gameState.actors[index].x;
				resultY = gameState.actors[index].y;
			}
		} else {
			resultX = x;
			resultY = y;

			moveActorTo(actorId, x, y);
		}

		if (centerFlag == 1) {
			if (actorId == -1) {
				gameState.centerCamera(true, 0, 0);
			} else {
				gameState.centerCamera(false, resultX, resultY);
			}
		}

		// The player is never recorded; an actor gets a move entry with moveStep 0.
		if (actorId != -1) {
			ActorAction actorAction = new ActorAction();
			actorAction.mapId = (short) mapId;
			actorAction.actorId = (short) actorId;
			actorAction.moving = true;
			actorAction.targetMap = (short) targetMap;
			actorAction.targetX = (short) resultX;
			actorAction.targetY = (short) resultY;
			actorAction.moveStep = 0;
			// The visibility is known only for an actor on this map.
			if (mapId == gameState.currentMap) {
				int index = findActorIndex(actorId);
				if (index >= 0) {
					actorAction.visible = gameState.actors[index].visible;
				}
			}
			addEntry(actorAction);
		}
		return false;
	}
	
	
	
	/**
	 * Updates the grid cell of an actor and its occupancy entry after it moves. For kinds 1 and 4,
	 * the row and column are rounded to the nearest cell after the sprite offset is applied: with
	 * y 20, offsetY 0 and a cellHeight of 16, (20 + 8) / 16 = 1; other kinds take the cell their
	 * point lies in. force keeps the cell but rewrites the entries, which is used after visibility
	 * changes.
	 */
	public final void placeActor(int actorIndex, int x, int y, boolean force) {
		byte oldLayer = gameState.actors[actorIndex].layer;
		byte oldRow = gameState.actors[actorIndex].row;
		byte oldCol = gameState.actors[actorIndex].col;

		if (gameState.actors[actorIndex].type.kind != 1 && gameState.actors[actorIndex].type.kind != 4) {
			byte newLayer = oldLayer;
			int newRow = force ? oldRow : y / gameState.cellHeight;
			int newCol = force ? oldCol : x / gameState.cellWidth;

			// The old cell is cleared before the new one is written, so with force, where both
			// cells are the same, the cell still ends up holding the actor.
			if (force || oldLayer != newLayer || oldRow != newRow || oldCol != newCol) {
				gameState.actors[actorIndex].row = (byte) newRow;
				gameState.actors[actorIndex].col = (byte) newCol;

				gameState.occupancy[oldLayer][oldRow * gameState.gridWidth + oldCol] = -1;

				gameState.occupancy[newLayer][newRow * gameState.gridWidth + newCol] = (short) actorIndex;
			}

			return;
		}

		short spriteIndex = gameState.actors[actorIndex].type.spriteIndex;
		SpriteInfo spriteInfo = gameState.spriteInfos[spriteIndex];

		byte newLayer;
		int newRow;
		int newCol;
		if (force) {
			newLayer = oldLayer;
			newRow = oldRow;
			newCol = oldCol;
		} else {
			newLayer = oldLayer;
			newRow = (y + spriteInfo.offsetY + (gameState.cellHeight >> 1)) / gameState.cellHeight;
			newCol = (x + spriteInfo.offsetX + (gameState.cellWidth >> 1)) / gameState.cellWidth;
		}

		if (force || oldLayer != newLayer || oldRow != newRow || oldCol != newCol) {
			gameState.actors[actorIndex].row = (byte) newRow;
			gameState.actors[actorIndex].col = (byte) newCol;

			gameState.occupancy[oldLayer][oldRow * gameState.gridWidth + oldCol] = -1;
			gameState.occupancy[newLayer][newRow * gameState.gridWidth + newCol] = (short) actorIndex;

			if (newLayer != 2) {
				return;
			}

			// On layer 2 the sprite's tile footprint is written into walkMap, anchored with its
			// bottom-right corner at the actor's cell. tileRows 2 at row 10 covers rows 9 and 10.
			// The old footprint is cleared, and the new one is drawn only when the actor is
			// visible.
			for (int tileRow = 0; tileRow < spriteInfo.tileRows; tileRow++) {
				for (int tileCol = 0; tileCol < spriteInfo.tileCols; tileCol++) {
					byte row = (byte) (oldRow - spriteInfo.tileRows + tileRow + 1);
					byte col = (byte) (oldCol - spriteInfo.tileCols + tileCol + 1);
					gameState.walkMap[row * gameState.gridWidth + col] = 0;
				}
			}

			if (gameState.actors[actorIndex].visible) {
				for (int tileRow = 0; tileRow < spriteInfo.tileRows; tileRow++) {
					for (int tileCol = 0; tileCol < spriteInfo.tileCols; tileCol++) {
						byte row = (byte) (newRow - spriteInfo.tileRows + tileRow + 1);
						byte col = (byte) (newCol - spriteInfo.tileCols + tileCol + 1);
						gameState.walkMap[row * gameState.gridWidth + col] = (short) spriteInfo.tiles[tileRow][tileCol];
					}
				}
			}
		}
	}
	

	/**
	 * Sets conditionState to 1 and returns true, which matches the direct branches in
	 * checkConditions.
	 */
	private boolean markReady() {
		gameState.conditionState = 1;
		if (gameState.conditionState == 1) {
			return true;
		}

		return false;
	}
	
	
	/**
	 * Unknown ids are ignored. The coordinates are cut to short, refreshActor runs, and then
	 * placeActor updates the cell and occupancy.
	 */
	public final void moveActorTo(int actorId, int targetX, int targetY) {
		int index = findActorIndex(actorId);
		if (index < 0) {
			return;
		}
		gameState.actors[index].x = (short) targetX;
		gameState.actors[index].y = (short) targetY;
		gameState.refreshActor(index);
		placeActor(index, targetX, targetY, false);
	}

	
	/**
	 * Sets an action and value on the player (actorId -1) or an actor, and records it unless
	 * skipEntry holds. A negative value does nothing. The stored action is one less than the
	 * argument, so action 2 becomes 1. The entry is visible only when both flags are 0.
	 */
	public final void applyEffect(int spawnFlag, int hideFlag, int mapId, int actorId, int action, int value, boolean skipEntry) {
		if (value < 0) {
			return;
		}

		int index = findActorIndex(actorId);
		
		ActorAction entry = new ActorAction();

		if (mapId < 0) {
			mapId = gameState.currentMap;
		}
		entry.mapId = (short) mapId;
		entry.actorId = (short) actorId;
		entry.action = (byte) (action - 1);
		entry.actionValue = (short) value;

		if (hideFlag != 1 && spawnFlag != 1) {
			entry.visible = true;
		} else {
			entry.visible = false;
		}

		if (actorId == -1) {
			if (gameState.player != null) {
				if (hideFlag == 1) {
					gameState.player.visible = false;
				} else {
					// The player's animation restarts only if the player was visible and the draw
					// mode or animation differs. A hidden player is made visible without changing
					// them.
					if (gameState.player.visible
							&& (gameState.player.drawMode != action - 1
							|| gameState.player.animation != value)) {
						gameState.player.drawMode = (byte) (action - 1);
						gameState.player.animation = (short) value;
						gameState.player.frame = 0;
					}
					gameState.player.visible = true;
				}
			}
		} else if (mapId >= 0 && gameState.currentMap != mapId) {
			skipEntry = false;
		} else {
			// On this map, an unknown actor ends the call without any entry.
			if (index < 0) {
				return;
			}
			gameState.actors[index].type.action = (byte) (action - 1);
			gameState.actors[index].type.actionValue = (short) value;
			gameState.actors[index].type.frame = 0;
			gameState.actors[index].type.frameTimer = 0;

			if (spawnFlag == 1) {
				gameState.actors[index].spawned = true;
			}

			// A change of visibility calls placeActor with force, which rewrites the occupancy
			// entry and, on layer 2, the sprite footprint.
			if (hideFlag == 1) {
				if (gameState.actors[index].visible) {
					gameState.actors[index].visible = false;
					placeActor(index, 0, 0, true);
				}
			} else {
				if (!gameState.actors[index].visible) {
					gameState.actors[index].visible = true;
					placeActor(index, 0, 0, true);
				}
			}
		}
		if (!skipEntry) {
			addEntry(entry);
		}
	}
	
	
	/**
	 * Linear search that returns the first actor with this id, or -1.
	 */
	public final int findActorIndex(int id) {
		int ret = -1;

		for (int i = 0; i < gameState.actors.length; i++) {
			if (gameState.actors[i].id == id) {
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	
	/**
	 * Replaces the actor's type with a new ActorType built from actorTypes[typeId]. For kind 1,
	 * the footprint at the actor's cell is cleared and, if the actor is visible, redrawn from the
	 * new type's sprite. trackedActors then gains this index if the new template is in
	 * trackedTypes, and loses each entry whose actor no longer has a tracked template.
	 */
	public final void setActorType(int actorIndex, final int typeId) {
		gameState.actors[actorIndex].type = null;
		gameState.actors[actorIndex].type = new ActorType(gameState.actorTypes[typeId]);

		if (gameState.actors[actorIndex].type.kind == 1) {

			byte baseRow = gameState.actors[actorIndex].row;
			byte baseCol = gameState.actors[actorIndex].col;

			short spriteIdx = gameState.actors[actorIndex].type.spriteIndex;
			SpriteInfo spriteInfo = gameState.spriteInfos[spriteIdx];

			for (int i = 0; i < spriteInfo.tileRows; i++) {
				for (int j = 0; j < spriteInfo.tileCols; j++) {
					byte row = (byte) (baseRow - spriteInfo.tileRows + i + 1);
					byte col = (byte) (baseCol - spriteInfo.tileCols + j + 1);

					gameState.walkMap[row * gameState.gridWidth + col] = 0;
				}
			}

			if (gameState.actors[actorIndex].visible) {
				for (int i = 0; i < spriteInfo.tileRows; i++) {
					for (int j = 0; j < spriteInfo.tileCols; j++) {
						byte row = (byte) (baseRow - spriteInfo.tileRows + i + 1);
						byte col = (byte) (baseCol - spriteInfo.tileCols + j + 1);
						gameState.walkMap[row * gameState.gridWidth + col] = (short) spriteInfo.tiles[i][j];
					}
				}
			}
		}

		for (int i = 0; i < gameState.trackedTypes.length; i++) {
			if (gameState.actors[actorIndex].type.templateId == gameState.trackedTypes[i]) {

				gameState.trackedActors = GameState.append(gameState.trackedActors, actorIndex);
				break;
			}
		}

		if (gameState.trackedActors == null || gameState.trackedActors.length <= 0) {
			return;
		}

		// Walks backwards, so removeAt does not shift entries that are still to be checked.
		for (int i = gameState.trackedActors.length - 1; i >= 0; i--) {
			int idx = gameState.trackedActors[i];

			boolean typeMatch = false;
			for (int j = 0; j < gameState.trackedTypes.length; j++) {

				if (gameState.actors[idx].type.templateId != gameState.trackedTypes[j]) {

					continue;
				}
				typeMatch = true;
				break;
			}

			if (!typeMatch) {
				gameState.trackedActors = GameState.removeAt(gameState.trackedActors, i);
			}
		}
	}
	
	
	/**
	 * Tests a context's start conditions in a fixed order, where a negative field means that check
	 * is absent. A failing check returns false at once. Apart from a null context, the result is
	 * true only when at least one check is present and passes, so a context with none never starts
	 * here.
	 */
	private boolean checkConditions(ScriptContext ctx) {

		if (ctx == null) {
			System.out.println("kongkongong ");
			return true;
		}

		boolean ok = false;
		boolean handled = false;

		// requiredState counts from scene 401: 0 needs 401 and 2 needs 403.
		if (ctx.requiredState >= 0) {
			ok = gameState.sceneId == ctx.requiredState + 401;
			if (!ok) {
				return false;
			}
		}

		// stage counts the blocks passed and is printed if one of them throws. The caught
		// exception returns whatever ok held at that moment.
		int stage = 0;
		try {

			if (ctx.areaMap >= 0) {
				// The player must be on map areaMap and strictly inside the rectangle:
				// requiredX 100 with width 40 allows x from 81 to 119.
				if (gameState.currentMap != ctx.areaMap
						|| ctx.requiredX + (ctx.width >> 1) <= gameState.player.posX
						|| ctx.requiredX - (ctx.width >> 1) >= gameState.player.posX
						|| ctx.requiredY + (ctx.height >> 1) <= gameState.player.posY
						|| ctx.requiredY - (ctx.height >> 1) >= gameState.player.posY) {
					return false;
				}
				ok = true;
			}
			stage++;
			// Every listed script must have scriptDone 2, finished.
			if (ctx.requiredDoneCount >= 0) {
				int i = 0;
				int count = 0;
				for (i = 0; i < ctx.requiredDoneCount; i++) {
					if (gameState.scriptDone[ctx.doneIds[i]] == 2) {
						count++;
					}
				}

				if (count != ctx.requiredDoneCount) {
					return false;
				}
				ok = true;
			}
			stage++;
			// Every listed script must be unstarted (0). A context that lists its own id is marked
			// flagged.
			if (ctx.requiredUnstartedCount >= 0) {
				int i = 0;
				int count = 0;
				for (i = 0; i < ctx.requiredUnstartedCount; i++) {
					if (gameState.scriptDone[ctx.unstartedIds[i]] == 0) {
						count++;
					}

					if (ctx.unstartedIds[i] == ctx.id) {
						ctx.flagged = true;
					}
				}

				if (count != ctx.requiredUnstartedCount) {
					return false;
				}
				ok = true;
			}
			stage++;
			if (ctx.requiredMap >= 0) {
				if (gameState.currentMap != ctx.requiredMap) {
					return false;
				}
				ok = true;
			}

			// The current map must differ from every excluded map.
			if (ctx.excludedMapCount >= 0) {
				int i = 0;
				int count = 0;
				for (i = 0; i < ctx.excludedMapCount; i++) {
					if (gameState.currentMap != ctx.excludedMaps[i]) {
						count++;
					}
				}

				if (count != ctx.excludedMapCount) {
					return false;
				}
				ok = true;
			}

			stage++;

			// Each listed item must be held in at least its required number.
			if (ctx.requiredItemCount >= 0) {
				short itemId = -1;

				int i = 0;
				int count = 0;
				for (i = 0; i < ctx.requiredItemCount; i++) {
					itemId = ctx.itemIds[i];
					int num = gameState.getCount(itemId);
					if (num >= ctx.itemCounts[i]) {
						count++;
					}
				}

				if (count != ctx.requiredItemCount) {
					return false;
				}
				ok = true;
			}
			stage++;

			// Each limited item must be held in fewer than its limit, and the first one at or over
			// it fails.
			if (ctx.requiredLimitCount >= 0) {
				short itemId = -1;

				int i = 0;
				boolean allBelow = true;
				for (i = 0; i < ctx.requiredLimitCount; i++) {
					itemId = ctx.limitItemIds[i];
					int num = gameState.getCount(itemId);
					if (num >= ctx.itemLimits[i]) {
						allBelow = false;
						break;
					}
				}

				ok = allBelow;
				if (!allBelow) {
					return false;
				}
			}
			stage++;
			// Contexts with requiredPlayer or requiredCheckAlt never pass here. requiredCheck,
			// requiredCheckAlt and requiredTrigger are alternatives, and only the first one set is
			// tested. requiredCheck passes when some bossLinks row starts with its id.
			if (ctx.requiredPlayer >= 0) {
				return false;
			}
			if (ctx.requiredCheck >= 0) {
				short checkId = ctx.requiredCheck;
				
				int[] link = new int[2];
				if (gameState.bossLinks != null) {
					for (int i = 0; i < gameState.bossLinks.length; i++) {
						if (gameState.bossLinks[i][0] == checkId) {
							link[0] = 1;
							link[1] = gameState.bossLinks[i][1];
							break;
						}
					}
				}

				boolean found = false;
				if (link[0] == 0) {
					found = false;
				} else if (link[0] == 1) {
					found = true;
					System.out.println("调查精灵成功");
				}
				if (found) {
					ok = true;
				} else {
					return false;
				}
			} else if (ctx.requiredCheckAlt >= 0) {
				return false;
			} else if (ctx.requiredTrigger >= 0) {
				// A matching requiredTrigger consumes pendingChoice and returns true at once,
				// skipping every later check.
				if (ctx.requiredTrigger == gameState.pendingChoice) {
					gameState.pendingChoice = -1;
					return true;
				}
				return false;
			}

			stage++;
			
			// The player must be on map nearMap and within reach of actor nearActor. Tracked
			// types must be linked in bossLinks. Linked actors are tried in all four directions
			// and record pendingActor. Others are tried in the facing direction, 2 and 8.
			if (ctx.nearMap >= 0) {
				if (gameState.currentMap != ctx.nearMap) {
					return false;
				}

				boolean reachable = false;
				short actor = ctx.nearActor;
				byte dir = gameState.player.direction;

				if (gameState.actors[actor].visible) {
					
					boolean tracked = false;
					boolean linked = false;

					for (int i = 0; i < gameState.trackedTypesAlt.length; i++) {
						if (gameState.actors[actor].type.templateId == gameState.trackedTypesAlt[i]) {
							tracked = true;
							break;
						}
					}

					if (tracked) {
						short typeId = gameState.actors[actor].type.templateId;

						if (gameState.bossLinks != null) {
							for (int i = 0; i < gameState.bossLinks.length; i++) {
								if (gameState.bossLinks[i][0] == typeId
									&& gameState.bossLinks[i][1] == actor) {
									System.out.println("攻击属于精灵成功 ");
									linked = true;
									break;
								}
							}
						}
					}
					
					if (tracked && !linked) {
						reachable = false;
					} else if (linked) {
						if (canReachAny(actor, 2, 3, 3)
							|| canReachAny(actor, 4, 3, 3)
							|| canReachAny(actor, 6, 3, 3)
							|| canReachAny(actor, 8, 3, 3)) {
							gameState.pendingActor = actor;
							reachable = true;
						}
					} else if (canReachAny(actor, dir, 3, 3)
						|| canReachAny(actor, 2, 3, 3)
						|| canReachAny(actor, 8, 3, 3)) {
						reachable = true;
					}
				}

				if (!reachable) {
					return false;
				}
				ok = true;
			}

			stage++;

			// Each stat compares counters[stat] with its value by op: 0 less, 1 equal, 2 greater.
			// Counter 3 with op 0 and value 4 matches. All of them must match.
			if (ctx.statCount >= 0) {
				int matched = 0;

				for (int i = 0; i < ctx.statCount; i++) {
					short stat = ctx.statIds[i];
					short op = ctx.statOps[i];
					if (op == 0) {
						if (gameState.counters[stat] < ctx.statValues[i]) {
							matched++;
						}
					} else if (op == 1) {
						if (gameState.counters[stat] == ctx.statValues[i]) {
							matched++;
						}
					} else if (op == 2
						&& gameState.counters[stat] > ctx.statValues[i]) {
						matched++;
					}
				}

				if (matched != ctx.statCount) {
					return false;
				}
				ok = true;
			}

			// No key passes while conditionState is 2. Codes 2, 4, 5, 6 and 8 also accept a second
			// key (14, 16, 18, 17 and 15), and a match sets conditionState 1.
			if (ctx.pressKey >= 0) {
				boolean pressed = false;
				byte code = ctx.pressKey;
				
				if (gameState.conditionState != 2) {
					switch (code) {
					case 0:
						if (input.isPressed((byte) 0)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					case 1:
						if (input.isPressed((byte) 1)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					case 2:
						if (input.isPressed((byte) 2)
							|| input.isPressed((byte) 14)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					case 3:
						if (input.isPressed((byte) 3)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					case 4:
						if (input.isPressed((byte) 4)
							|| input.isPressed((byte) 16)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					case 5:
						if (input.isPressed((byte) 5)
							|| input.isPressed((byte) 18)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					case 6:
						if (input.isPressed((byte) 6)
							|| input.isPressed((byte) 17)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					case 7:
						if (input.isPressed((byte) 7)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					case 8:
						if (input.isPressed((byte) 8)
							|| input.isPressed((byte) 15)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					case 9:
						if (input.isPressed((byte) 9)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					case 10:
						if (input.isPressed((byte) 10)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					case 11:
						if (input.isPressed((byte) 11)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					case 12:
						if (input.isPressed((byte) 12)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					case 13:
						if (input.isPressed((byte) 13)) {
							gameState.conditionState = 1;
							pressed = true;
						}
						break;
					}
				}

				ok = pressed;
				if (!pressed) {
					return false;
				}
				handled = true;
			}

			stage++;

			// Release checks work like presses. For codes 9 and 11, markReady gives the same
			// result as the direct branch, so mapType does not change the outcome.
			if (ctx.releaseKey >= 0) {
				boolean released = false;
				byte code = ctx.releaseKey;
				
				if (gameState.conditionState != 2) {
					switch (code) {
					case 0:
						if (input.isReleased((byte) 0)) {
							gameState.conditionState = 1;
							released = true;
						}
						break;
					case 1:
						if (input.isReleased((byte) 1)) {
							gameState.conditionState = 1;
							released = true;
						}
						break;
					case 2:
						if (input.isReleased((byte) 2)
							|| input.isReleased((byte) 14)) {
							gameState.conditionState = 1;
							released = true;
						}
						break;
					case 3:
						if (input.isReleased((byte) 3)) {
							gameState.conditionState = 1;
							released = true;
						}
						break;
					case 4:
						if (input.isReleased((byte) 4)
							|| input.isReleased((byte) 16)) {
							gameState.conditionState = 1;
							released = true;
						}
						break;
					case 5:
						if (input.isReleased((byte) 5)
							|| input.isReleased((byte) 18)) {
							gameState.conditionState = 1;
							released = true;
						}
						break;
					case 6:
						if (input.isReleased((byte) 6)
							|| input.isReleased((byte) 17)) {
							gameState.conditionState = 1;
							released = true;
						}
						break;
					case 7:
						if (input.isReleased((byte) 7)) {
							gameState.conditionState = 1;
							released = true;
						}
						break;
					case 8:
						if (input.isReleased((byte) 8)
							|| input.isReleased((byte) 15)) {
							gameState.conditionState = 1;
							released = true;
						}
						break;
					case 9:
						if (input.isReleased((byte) 9)) {
							if (gameState.mapType == 4) {
								released = markReady();
							} else {
								gameState.conditionState = 1;
								released = true;
							}
						}
						break;
					case 10:
						if (input.isReleased((byte) 10)) {
							gameState.conditionState = 1;
							released = true;
						}
						break;
					case 11:
						if (input.isReleased((byte) 11)) {
							if (gameState.mapType != 4) {
								released = markReady();
							} else {
								gameState.conditionState = 1;
								released = true;
							}
						}
						break;
					case 12:
						if (input.isReleased((byte) 12)) {
							gameState.conditionState = 1;
							released = true;
						}
						break;
					case 13:
						if (input.isReleased((byte) 13)) {
							gameState.conditionState = 1;
							released = true;
						}
						break;
					}
				}

				ok = released;
				if (!released) {
					return false;
				}
				handled = true;
			}

			// Once a key condition has passed, input.reset clears the input state.
			if (handled) {
				input.reset();
			}
		} catch (Exception e) {
			System.out.println("error  at isCondition " + e + " " + stage);
		}

		return ok;
	}
	
	
	/**
	 * Called when a script reaches the end of its code. It marks the script finished (2) and loads
	 * a map change requested by opcode 0x03. It then sets the triggers tied to it, pops the queue
	 * head and rewinds the context. Popping the head matches runPending, which always runs the
	 * head entry.
	 */
	private void finishScript(int scriptIndex) {

		if (scriptIndex < 0) { return; }

		gameState.scriptDone[scriptIndex] = 2;

		if (gameState.mapChangePending) {
			gameState.mapChangePending = false;
			gameState.loadMap(gameState.pendingMap);
		} else {
			if (gameState.contexts[gameState.scriptIndex[scriptIndex]].flagged) {}
		}

		if (gameState.triggers != null) {
			int len = gameState.triggers.length;
			for (int i = 0; i < len; i++) {
				// Triggers in state 2 are left alone. Start, progress and end are checked in that
				// order, so if one script fills more than one role, the later state wins. The
				// actor's eventValue changes only for triggers on the current map.
				if (gameState.triggers[i].state == 2) {
					continue;
				}

				if (gameState.triggers[i].startScript == scriptIndex) {
					gameState.triggers[i].state = 0;
					if (gameState.triggers[i].mapId == gameState.currentMap) {
						gameState.actors[gameState.triggers[i].actorIndex].eventValue = gameState.triggers[i].startValue;
					}
				}

				if (gameState.triggers[i].progressScript == scriptIndex) {
					gameState.triggers[i].state = 1;
					if (gameState.triggers[i].mapId == gameState.currentMap) {
						gameState.actors[gameState.triggers[i].actorIndex].eventValue = gameState.triggers[i].progressValue;
					}
				}

				if (gameState.triggers[i].endScript == scriptIndex) {
					gameState.triggers[i].state = 2;

					if (gameState.triggers[i].mapId == gameState.currentMap) {
						gameState.actors[gameState.triggers[i].actorIndex].eventValue = gameState.triggers[i].endValue;
					}
				}
			}
		}

		if (gameState.queue == null) { return; }

		gameState.queueCount--;

		if (scriptIndex >= gameState.scriptIndex.length) { return; }

		gameState.queueHead = (gameState.queueHead + 1) % gameState.queue.length;

		// Resetting pc and every stream position lets the context run again from its start.
		gameState.contexts[gameState.scriptIndex[scriptIndex]].pc = 0;
		gameState.contexts[gameState.scriptIndex[scriptIndex]].bytePos = 0;
		gameState.contexts[gameState.scriptIndex[scriptIndex]].shortPos = 0;
		gameState.contexts[gameState.scriptIndex[scriptIndex]].intPos = 0;
		gameState.contexts[gameState.scriptIndex[scriptIndex]].stringPos = 0;
	}
	
	
	/**
	 * Looks for targetIndex in the player's occupancy layer along one direction: 2 lowers the row,
	 * 8 raises it, 4 lowers the column and 6 raises it. Steps 1 to maxDist - 1 are tried, each on
	 * a band of three cells across the line, or two at a grid edge, and steps past the grid stay
	 * on the edge. Example: row 5, col 0, direction 2 and maxDist 3 check rows 4 and 3 at columns
	 * 0 and 1. Other directions return false.
	 */
	@SuppressWarnings("unused")
	private boolean canReachAny(final int targetIndex, final int direction,
			final int maxDist, final int range) {

		byte layerIdx = gameState.player.layer;
		byte rowIdx = gameState.player.row;
		byte colIdx = gameState.player.col;

		int firstCol = 0;
		int span = 0;
		int firstRow = 0;
		int reached = 0;

		for (int j = 1; j < maxDist; j++) {

			if (direction == 2) {
				reached = Math.max(0, rowIdx - j);

				if ((colIdx - 1) < 0) {
					firstCol = 0;
					span = 2;
				} else if (colIdx == gameState.gridWidth - 1) {
					firstCol = colIdx - 1;
					span = 2;
				} else {
					firstCol = colIdx - 1;
					span = 3;
				}

				for (int i = firstCol; i < firstCol + span; i++) {
					if (gameState.occupancy[layerIdx][reached * gameState.gridWidth + i] == targetIndex) {
						return true;
					}
				}

			} else if (direction == 4) {
				reached = Math.max(0, colIdx - j);

				if ((rowIdx - 1) < 0) {
					firstRow = 0;
					span = 2;
				} else if (rowIdx == gameState.gridHeight - 1) {
					firstRow = rowIdx - 1;
					span = 2;
				} else {
					firstRow = rowIdx - 1;
					span = 3;
				}

				for (int i = firstRow; i < firstRow + span; i++) {
					if (gameState.occupancy[layerIdx][i * gameState.gridWidth + reached] == targetIndex) {
						return true;
					}
				}

			} else if (direction == 6) {
				reached = Math.min(gameState.gridWidth - 1, colIdx + j);

				if ((rowIdx - 1) < 0) {
					firstRow = 0;
					span = 2;
				} else if (rowIdx == gameState.gridHeight - 1) {
					firstRow = rowIdx - 1;
					span = 2;
				} else {
					firstRow = rowIdx - 1;
					span = 3;
				}

				for (int i = firstRow; i < firstRow + span; i++) {
					if (gameState.occupancy[layerIdx][i * gameState.gridWidth + reached] == targetIndex) {
						return true;
					}
				}

			} else if (direction == 8) {
				reached = Math.min(gameState.gridHeight - 1, rowIdx + j);

				if ((colIdx - 1) < 0) {
					firstCol = 0;
					span = 2;
				} else if (colIdx == gameState.gridWidth - 1) {
					firstCol = colIdx - 1;
					span = 2;
				} else {
					firstCol = colIdx - 1;
					span = 3;
				}

				for (int i = firstCol; i < firstCol + span; i++) {
					if (gameState.occupancy[layerIdx][reached * gameState.gridWidth + i] == targetIndex) {
						return true;
					}
				}
			}
		}

		return false;
	}

	
	/**
	 * Keeps one entry per map and actor id in gameState.entries and drops negative actor ids such
	 * as the player. A match always takes typeId, targetMap, eventValue and visible from the newer
	 * entry. It takes the move fields when the new entry is moving and the action fields
	 * otherwise, so a move keeps the stored action.
	 */
	private void addEntry(ActorAction newAction) {
		boolean merged = false;
		
		if (newAction.actorId < 0) { return; }

		for (int i = 0; i < gameState.entries.size(); i++) {
			ActorAction existing = (ActorAction) gameState.entries
					.elementAt(i);
			if (existing.mapId != newAction.mapId || existing.actorId != newAction.actorId) {
				continue;
			}
			merged = true;
			existing.typeId = newAction.typeId;
			existing.targetMap = newAction.targetMap;
			existing.eventValue = newAction.eventValue;
			existing.visible = newAction.visible;
			
			if (newAction.moving) {
				existing.moving = newAction.moving;
				existing.targetX = newAction.targetX;
				existing.targetY = newAction.targetY;
				existing.moveStep = newAction.moveStep;
			} else {
				existing.action = newAction.action;
				existing.actionValue = newAction.actionValue;
			}
			gameState.entries.setElementAt(existing, i);
			break;
		}

		if (!merged) {
			gameState.entries.addElement(newAction);
		}
	}
}
