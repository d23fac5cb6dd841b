import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/**
 * Fights on map 1 past story step 3 and on map 2, the field, on the data make_fight.py and
 * make_stage.py write. After the boot the game thread waits (paused) and the test runs
 * PlayerTurnController's frame itself, step by step.
 */
public class FightTest {
	/** Free play on map 1 at story step 4, the game thread waiting. */
	static GameHarness field() {
		GameHarness h = FieldTest.field();
		h.game.level = 4;
		h.game.paused = true;
		// The pause only holds once the game thread has seen it; the sleep lets it settle before
		// the test steps frames, so two threads never update the same state.
		GameHarness.sleep(40);
		// A fixed seed makes every roll of AI, damage and drops repeat from run to run.
		h.game.random = new Random(1);
		return h;
	}

	/** As field, with the map's wave of three enemies in. */
	static GameHarness fight() {
		GameHarness h = field();
		h.game.spawnPending = true;
		// 31 frames give the pending wave time to come in before the count is checked.
		step(h, 31);
		assertEquals(3, h.game.enemies.length);
		return h;
	}

	/** Runs frames of the field update, each starting as GameThread's does: the presses are latched. */
	static void step(GameHarness h, int frames) {
		// Presses are latched by poll before update reads them, so a slot set just before this
		// call is seen in the same frame.
		for (int i = 0; i < frames; i++) {
			h.game.frameCounter++;
			h.midlet.canvas.inputController.poll();
			h.game.turnController.update();
		}
	}

	/** Steps until the condition holds, at most 400 frames. */
	static void stepUntil(GameHarness h, GameHarness.Condition c) {
		// The condition is checked before each frame, so one that already holds costs no frame;
		// the assert after the loop fails the test when 400 frames were not enough.
		for (int i = 0; i < 400 && !c.holds(); i++) {
			step(h, 1);
		}
		assertTrue(c.holds());
	}

	/**
	 * A cell is 24 px and the position is its centre: row 10, col 7 gives y 252, x 180. Row and
	 * col are kept in step with the pixels by hand.
	 */
	static void put(Enemy a, int row, int col, int facing) {
		a.posX = (short) (col * 24 + 12);
		a.posY = (short) (row * 24 + 12);
		a.row = (byte) row;
		a.col = (byte) col;
		a.direction = (byte) facing;
	}

	/** Only enemy i stays, without its AI when still; the hero stands at (10, 6) facing right. */
	static EnemyUnit alone(GameHarness h, int i, boolean still) {
		for (int k = 0; k < h.game.enemies.length; k++) {
			h.game.enemies[k].active = k == i;
		}
		if (still) {
			// With behaviorIndex -1 the enemy never acts on its own, so the test alone decides
			// when it moves or ends an action.
			h.game.enemies[i].behaviorIndex = -1;
		}
		// Facing 6 is right, so an enemy put at (10, 7) stands in front of the hero.
		put(h.game.player, 10, 6, 6);
		return h.game.enemies[i];
	}

	static void press(GameHarness h, int slot) {
		// The trigger is written straight into the slot, not sent as a key code, so it reaches the
		// update of the very next frame.
		h.game.keysTriggered[slot] = true;
		step(h, 1);
	}

	/** Adds a script that runs once in free play: opcodes and their operand streams. */
	static void script(GameState g, byte[] code, byte[] bytes, short[] shorts, int[] ints) {
		ScriptContext c = new ScriptContext();
		// The new script takes the next free id, so the ids and done flags of the scripts already
		// loaded keep their places.
		int id = g.contexts.length;
		c.id = id;
		c.code = code;
		c.bytes = bytes;
		c.shorts = shorts;
		c.ints = ints;
		c.strings = new StringBuffer[0];
		// The only condition is that this script has not started, so it runs once and not again.
		c.requiredUnstartedCount = 1;
		c.unstartedIds = new int[] {id};
		c.areaMap = c.requiredDoneCount = c.requiredMap = c.excludedMapCount = c.requiredItemCount = -1;
		c.requiredLimitCount = c.requiredPlayer = c.requiredTrigger = c.requiredCheckAlt = c.nearMap = c.statCount = -1;
		c.requiredCheck = c.nearActor = -1;
		c.pressKey = c.releaseKey = -1;
		ScriptContext[] contexts = new ScriptContext[id + 1];
		System.arraycopy(g.contexts, 0, contexts, 0, id);
		contexts[id] = c;
		// A new byte array is all zeros, so the added script starts not done.
		byte[] done = new byte[id + 1];
		System.arraycopy(g.scriptDone, 0, done, 0, id);
		g.scriptIndex = GameState.append(g.scriptIndex, id);
		g.scriptDone = done;
		g.contexts = contexts;
	}

	/** Script 0x09 spawns a wave that chases the hero; once it is down, the map's own wave comes. */
	@Test
	public void aScriptSpawnsAWaveAndTheNextFollowsWhenItIsDown() {
		final GameHarness h = field();
		// arena 0..335 x 0..383; two enemies of template 0 at (y 180, x 252) and (y 300, x 228)
		script(h.game, new byte[] {0x09}, new byte[] {2, 0, 0, 1, 0, 1, 1},
				new short[] {0, 0, 335, 383, 0, 180, 252, 0, 300, 228}, new int[0]);
		step(h, 2);
		final EnemyUnit[] first = h.game.enemies;
		assertEquals(2, first.length);
		assertEquals(335, h.game.clampMaxX);
		h.game.transitions.overlayActive = false;
		// Manhattan distance in pixels; 20 frames of chasing must bring it down.
		int before = Math.abs(first[1].posX - h.game.player.posX) + Math.abs(first[1].posY - h.game.player.posY);
		step(h, 20);
		assertTrue(Math.abs(first[1].posX - h.game.player.posX) + Math.abs(first[1].posY - h.game.player.posY) < before);
		for (int i = 0; i < first.length; i++) {
			// hp[1] is the current value and hp[0] the max; zeroing the current value fells every
			// enemy of the first wave.
			first[i].hp[1] = 0;
		}
		stepUntil(h, new GameHarness.Condition() {
			public boolean holds() {
				// The map's wave comes in as a new array, so reference inequality marks its
				// arrival.
				return h.game.enemies != first;
			}
		});
		assertEquals(0, first[0].respawnMode);
		assertFalse(first[1].active);
		assertEquals(3, h.game.enemies.length);
		// 82 is the current hp of an enemy of the map's own wave, as the other tests here also
		// find.
		assertEquals(82, h.game.enemies[2].hp[1]);
	}

	/** Fire hits the enemy in front for attack less defense; a held 1 plays the skill at 150%. */
	@Test
	public void fireAndAHeldKeySkillHitTheEnemyInFront() {
		final GameHarness h = fight();
		final EnemyUnit e = alone(h, 0, true);
		put(e, 10, 7, 4);
		press(h, 18);
		stepUntil(h, new GameHarness.Condition() {
			public boolean holds() {
				return e.hp[1] < 82;
			}
		});
		// One hit takes 20, attack less defense, which the later checks build on.
		assertEquals(82 - 20, e.hp[1]);
		assertEquals("20", ((FloatingText) h.game.floatingTexts.lastElement()).text);
		assertEquals(0, h.game.slotTarget[0]);
		assertEquals(20, h.game.player.energy[1]);
		step(h, 10);
		// with no AI to end it, the enemy's hurt action is ended as its AI would end it
		h.game.setAnimation(e.nextEffect, e);
		h.game.keysHeld[1] = true;
		// Five frames of the held key are enough for the hold to count and start the skill.
		step(h, 5);
		h.game.keysHeld[1] = false;
		assertEquals(GameState.SKILL, h.game.player.actionState);
		step(h, 8);
		// 150% of 20 is 30, so two hits leave 82 - 20 - 30 = 32.
		assertEquals(82 - 20 - 30, e.hp[1]);
		assertEquals(2, h.game.comboLevel);
		assertEquals(2, h.game.scoreValue);
		// 21 more frames without a hit let the combo run out.
		step(h, 21);
		assertEquals(0, h.game.comboLevel);
	}

	/** A hurt enemy takes no second hit, and damage is at least 1 against a strong defense. */
	@Test
	public void aHurtTargetTakesNoHitAndDamageIsAtLeastOne() {
		GameHarness h = fight();
		EnemyUnit e = alone(h, 0, true);
		put(e, 10, 7, 4);
		Frame box = new Frame();
		// A 200 x 200 box round the origin reaches the enemy one cell in front whatever the
		// frame's offsets.
		box.x = -100;
		box.y = -100;
		box.w = 200;
		box.h = 200;
		h.game.drawFrame(box, 0, 0, 0);
		// The second hit of the same box lands on a target that is already hurt and must change
		// nothing.
		h.game.drawFrame(box, 0, 0, 0);
		assertEquals(62, e.hp[1]);
		assertEquals(GameState.HURT, e.actionState);
		h.game.player.hp[1] = 50;
		h.game.player.defense = 100;
		// Defense 100 is far above the enemy's attack, yet the hit still takes 1.
		h.game.drawPart(e, box, 1, 0, 0);
		assertEquals(49, h.game.player.hp[1]);
	}

	/** With the gauge full, held 0 runs the cut-in and its blow hits every enemy near at 300%. */
	@Test
	public void theSpecialMoveRunsItsCutInAndHitsAround() {
		GameHarness h = fight();
		EnemyUnit e = alone(h, 1, true);
		// Column 8 is two cells from the hero, out of reach of a plain hit, so only the blow
		// around it can land.
		put(e, 10, 8, 4);
		h.game.player.energy[1] = 100;
		h.game.keysHeld[0] = true;
		step(h, 5);
		h.game.keysHeld[0] = false;
		assertEquals(GameState.SPECIAL, h.game.player.actionState);
		assertFalse(h.game.canAct());
		assertEquals(0, h.game.player.energy[1]);
		step(h, 10);
		assertEquals(2, h.game.player.specialPhase);
		step(h, 40);
		// 300% of 20 is 60, leaving 82 - 60 = 22.
		assertEquals(82 - 60, e.hp[1]);
		assertEquals(GameState.STAND, h.game.player.actionState);
		assertFalse(e.frozen);
	}

	/** A fallen enemy drops orbs that fly to the hero and refill its fight gauge, up to the max. */
	@Test
	public void aFallenEnemyDropsOrbsThatRefillUpToTheMax() {
		final GameHarness h = fight();
		final EnemyUnit e = alone(h, 0, true);
		put(e, 10, 7, 4);
		// At 1 hp the first hit fells the enemy. At 1 hp the hero shows the orbs' healing plainly.
		e.hp[1] = 1;
		h.game.player.hp[1] = 1;
		// 85 plus the refill passes 100, so the gauge must stop at the max.
		h.game.player.energy[1] = 85;
		press(h, 18);
		stepUntil(h, new GameHarness.Condition() {
			public boolean holds() {
				// Done only once drops exist and none of them is still flying; before the fall
				// drops is null.
				for (int i = 0; e.drops != null && i < e.drops.length; i++) {
					if (e.drops[i].active) {
						return false;
					}
				}
				return e.drops != null;
			}
		});
		assertEquals(5, e.drops.length);
		assertEquals(100, h.game.player.energy[1]);
		assertTrue(h.game.player.hp[1] >= 11);
	}

	/** A wandering enemy at the left edge of its wander range (30 px) takes no step further out. */
	@Test
	public void aWanderingEnemyStaysWithinItsRange() throws Exception {
		GameHarness h = fight();
		EnemyUnit e = alone(h, 1, false);
		// The hero stands far off at (2, 2), so the enemy has no reason to chase and keeps
		// wandering.
		put(h.game.player, 2, 2, 6);
		put(e, 12, 9, 4);
		e.posX = (short) (e.spawn.x - 30);
		// The stand animation ends whatever action the enemy had, so the next decision comes from
		// the wander code.
		h.game.setAnimation(e.standAnimations[0], e);
		// wandering (chase state 0), left (direction 4)
		Field chase = EnemyUnit.class.getDeclaredField("chaseState"), wander = EnemyUnit.class.getDeclaredField("moveDirection");
		chase.setAccessible(true);
		wander.setAccessible(true);
		chase.setByte(e, (byte) 0);
		wander.setByte(e, (byte) 4);
		// every roll is 0: each decision tries a step in the wander direction
		h.game.random = new Random() {
			public int nextInt() {
				return 0;
			}
		};
		step(h, 30);
		assertEquals(e.spawn.x - 30, e.posX);
	}

	/** A* takes the enemy behind the wall at column 9 round it to the hero. */
	@Test
	public void anEnemyChasesRoundAWall() {
		final GameHarness h = fight();
		final EnemyUnit e = alone(h, 0, false);
		put(h.game.player, 7, 7, 6);
		stepUntil(h, new GameHarness.Condition() {
			public boolean holds() {
				// Checked on every frame, so the enemy must never stand on a wall cell (walkMap 1)
				// while it goes round.
				assertFalse(h.game.walkMap[e.row * h.game.gridWidth + e.col] == 1);
				// The enemy is done when it is next to the hero, a Manhattan distance of at most
				// 1.
				return Math.abs(e.row - 7) + Math.abs(e.col - 7) <= 1;
			}
		});
	}

	/** Led past its leash, an enemy gives up and walks back to its post. */
	@Test
	public void anEnemyPastItsLeashGoesBack() {
		final GameHarness h = fight();
		final EnemyUnit e = alone(h, 1, false);
		put(h.game.player, 9, 10, 6);
		// 20 frames near the enemy start the chase before the hero is moved away.
		step(h, 20);
		put(h.game.player, 3, 10, 8);
		stepUntil(h, new GameHarness.Condition() {
			public boolean holds() {
				// 8 * 24 = 192 px, above row 8: the enemy has followed the hero north far enough
				// to pass its leash.
				return e.posY < 8 * 24;
			}
		});
		stepUntil(h, new GameHarness.Condition() {
			public boolean holds() {
				// Row 12, col 10 is the cell the enemy's post is in.
				return e.row == 12 && e.col == 10;
			}
		});
	}

	/** The hero at 0 HP falls, the enemies stand, the game-over page shows and leads on. */
	@Test
	public void theFallenHeroEndsTheGame() {
		final GameHarness h = fight();
		EnemyUnit e = alone(h, 0, false);
		put(e, 10, 7, 4);
		// Attack 500 fells the hero in one hit, whatever its hp and defense.
		e.attack = 500;
		stepUntil(h, new GameHarness.Condition() {
			public boolean holds() {
				return h.game.gameOver;
			}
		});
		assertEquals(0, h.game.player.hp[1]);
		assertEquals(GameState.STAND, e.actionState);
		assertEquals(415, h.game.sceneId);
		assertEquals("胜败乃兵家常事", h.game.menuItems[0]);
		// the right soft key leads on to the field's load prompt, and backing out of it to the title
		press(h, 13);
		assertTrue(h.game.loadPromptVisible);
		// A few frames let the prompt take its first frames before the second press closes it.
		step(h, 4);
		press(h, 13);
		assertFalse(h.game.loadPromptVisible);
		assertEquals(1000, h.game.state);
	}

	/**
	 * Counter 46 sets the hero's level and its stats follow /Profession; the skill of held fire
	 * opens at level 5; counter 45 adds a level at the next step.
	 */
	@Test
	public void countersSetAndRaiseTheLevel() {
		GameHarness h = field();
		Player p = h.game.player;
		assertEquals(1, p.level);
		// Slot 18 less the first skill slot 14: -1 here while the skill is still locked.
		assertEquals(-1, h.game.skillTables[18 - 14]);
		// Op 0x22 sets counter 46 (the short) to 5 (the int).
		script(h.game, new byte[] {0x22}, new byte[] {1}, new short[] {46}, new int[] {5});
		step(h, 1);
		assertEquals(5, p.level);
		assertEquals(200, p.hp[0]);
		assertEquals(36, p.attack);
		assertEquals(8, p.defense);
		assertEquals(GameState.SKILL, h.game.skillTables[18 - 14]);
	}

	/** Map 2, the field, through the door of map 1; the game thread waits. */
	static GameHarness theField() {
		GameHarness h = FieldTest.field();
		h.game.paused = true;
		GameHarness.sleep(40);
		// Row 3, col 12 facing up is the door of map 1 to the field.
		put(h.game.player, 3, 12, 2);
		stepUntil(h, () -> h.game.currentMap == 2);
		return h;
	}

	/** Reaching the field, its script raises the hero a level: the attributes /Profession gives. */
	@Test
	public void theFieldsScriptRaisesTheHeroALevel() {
		GameHarness h = theField();
		Player p = h.game.player;
		stepUntil(h, () -> p.level == 2);
		assertEquals(140, p.hp[0]);
		assertEquals(24, p.attack);
		assertEquals(5, p.defense);
		assertEquals("升级", ((FloatingText) h.game.floatingTexts.lastElement()).text);
	}

	/**
	 * The field's tutorial 1 ends once the hero steps right and attacks, as /Hero names its steps;
	 * held-key skills wait for it, and play after it.
	 */
	@Test
	public void theFieldsTutorialEndsByItsStepsAndHeldKeySkillsFollow() {
		GameHarness h = theField();
		// Counter 47 is 1 while tutorial 1 runs; waiting for the field's two enemies as well makes
		// sure its wave is in before they are turned off.
		stepUntil(h, () -> h.game.counters[47] == 1 && h.game.enemies.length == 2);
		for (int i = 0; i < h.game.enemies.length; i++) {
			// With no enemies about, nothing but the tutorial's steps can end the tutorial.
			h.game.enemies[i].active = false;
		}
		Player p = h.game.player;
		h.game.keysHeld[1] = true;
		step(h, 6);
		h.game.keysHeld[1] = false;
		// The held key starts no skill while the tutorial still runs.
		assertNotEquals(GameState.SKILL, p.actionState);
		// One frame of slot 17 is the step right that the tutorial asks for.
		h.game.keysHeld[17] = true;
		step(h, 1);
		h.game.keysHeld[17] = false;
		stepUntil(h, () -> p.actionState == GameState.STAND);
		press(h, 18);
		assertEquals(GameState.ATTACK, p.actionState);
		stepUntil(h, () -> h.game.counters[47] == 0);
		stepUntil(h, () -> p.actionState == GameState.STAND);
		h.game.keysHeld[1] = true;
		step(h, 6);
		h.game.keysHeld[1] = false;
		assertEquals(GameState.SKILL, p.actionState);
	}

	/**
	 * Script 0x1e sets the hero's gold, or an actor's event value on this map, or logs it for another
	 * map's; 0x21 changes an actor's type. The log names actors by id, as the map's next load reads it.
	 */
	@Test
	public void scriptsSetGoldAndActorValuesAndTypes() {
		GameHarness h = field();
		int logged = h.game.entries.size();
		// Each op reads three shorts: {-1, 0, 250} the gold, {1, 1, 7} map 1's actor 1, {1, 1, 2}
		// its type, {2, 5, 9} map 2's actor 5.
		script(h.game, new byte[] {0x1e, 0x1e, 0x21, 0x1e}, new byte[] {1, 0, 0},
				new short[] {-1, 0, 250, 1, 1, 7, 1, 1, 2, 2, 5, 9}, new int[0]);
		step(h, 1);
		assertEquals(250, h.game.player.gold);
		// the villager is id 1 at index 0
		assertEquals(7, h.game.actors[0].eventValue);
		assertEquals(300, h.game.actors[0].type.templateId);
		// Two entries come of it: the type change and the value for map 2.
		assertEquals(logged + 2, h.game.entries.size());
		ActorAction villager = (ActorAction) h.game.entries.elementAt(logged);
		assertEquals(1, villager.actorId);
		assertEquals(2, villager.typeId);
		// map 2's sign (id 5): map 1 has four actors
		ActorAction sign = (ActorAction) h.game.entries.lastElement();
		assertEquals(2, sign.mapId);
		assertEquals(5, sign.actorId);
		assertEquals(9, sign.eventValue);
	}

	/** An actor of another map that a script logs (0x1e) still shows when its map loads. */
	@Test
	public void anActorLoggedOnAnotherMapShowsWhenItLoads() {
		final GameHarness h = field();
		script(h.game, new byte[] {0x1e}, new byte[] {0}, new short[] {2, 5, 9}, new int[0]);
		step(h, 1);
		put(h.game.player, 3, 12, 2);
		stepUntil(h, () -> h.game.currentMap == 2);
		assertTrue(h.game.actors[h.game.scriptRunner.findActorIndex(5)].visible);
	}

	/** A reward roll (0x0f) gives the hero its guaranteed item even when the roll misses. */
	@Test
	public void aRewardRollGivesItsGuaranteedItem() {
		GameHarness h = field();
		// stat roll 0 of 1000, one guaranteed item: countable item 3 at chance 0
		script(h.game, new byte[] {0x0f}, new byte[] {0, 1, 0, 1}, new short[] {1, 0}, new int[] {0, 1000, 3, 0});
		step(h, 1);
		assertEquals(1, h.game.getCount(3));
	}

	/**
	 * Script 0x03 moves actors by id: the tutorial sign (id 6, index 3) and an actor of kind 0, which
	 * takes the cell its point lies in and keeps it when it is hidden.
	 */
	@Test
	public void aScriptMovesActorsOfAnyKindByTheirIds() {
		GameHarness h = field();
		Unit sign = h.game.actors[3], other = h.game.actors[2];
		other.type.kind = 0;
		script(h.game, new byte[] {0x03}, new byte[] {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				new short[] {1, 6, -1, -2, 0, 9 * 24, 4 * 24, 0, 1, 2, -1, -2, 0, 5 * 24 + 12, 8 * 24 + 12, 0}, new int[0]);
		step(h, 1);
		assertEquals(4, sign.row);
		assertEquals(9, sign.col);
		ActorAction logged = (ActorAction) h.game.entries.elementAt(h.game.entries.size() - 2);
		assertEquals(6, logged.actorId);
		assertTrue(logged.visible);
		assertEquals(5, other.col);
		// The grid is 14 cells wide, so cell (8, 5) is index 117; it now holds index 2, and the
		// cell at column 3 in row 8 is cleared.
		assertEquals(2, h.game.occupancy[other.layer][8 * 14 + 5]);
		assertEquals(-1, h.game.occupancy[other.layer][8 * 14 + 3]);
		// Hiding the actor leaves its row and col as they were.
		h.game.scriptRunner.applyEffect(0, 1, 1, 2, 1, 0, true);
		assertFalse(other.visible);
		assertEquals(8, other.row);
		assertEquals(5, other.col);
	}

	/** An orb whose last step is its whole step limit, straight or slanted, still refills the hero. */
	@Test
	public void anOrbLandingOnItsFullStepRefills() {
		GameHarness h = field();
		Player p = h.game.player;
		// Two straight offsets of 6 and a slanted one of (4, 5).
		int[][] offsets = {{0, 6}, {6, 0}, {4, 5}};
		for (int i = 0; i < offsets.length; i++) {
			p.hp[1] = 10;
			Walker orb = new Walker(h.game, 0, (byte) 0);
			orb.active = true;
			orb.xPos[0] = p.posX - offsets[i][0];
			orb.yPos[0] = p.posY - offsets[i][1];
			orb.moveTowards(p.posX, p.posY);
			orb.applyVelocity();
			orb.moveTowards(p.posX, p.posY);
			assertFalse(orb.active);
			// Each orb adds 5 to hp, 10 to 15, and must be used up after a single move.
			assertEquals(15, p.hp[1]);
		}
	}
}
