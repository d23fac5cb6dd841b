/*
 * An actor that holds its animation state, stats, per-direction animation tables and a list of
 * effect objects attached to it, all updated each tick and drawn around its own sprite.
 * updateEffects runs each row of activeEffects: it spawns MapObject copies into effectObjects at
 * their start frames, moves and animates them, and drops finished ones. sortEffects then orders
 * those objects by depth, and draw paints the negative-depth ones before the actor's sprite and
 * the positive-depth ones after it. updateAnimation steps the actor's own frames and handles loop
 * ends, tutorial pacing, holds, death and chained effects; on death spawnDrops scatters pickups.
 * Every method reads the shared GameState in game, so the constructor that takes it must be used
 * before any update or draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * actorType 0 is the actor whose death sets gameOver and ends the stage. Any other value is cast
 * to EnemyUnit when its death animation finishes.
 */
public class Enemy
{
    short kind;
    byte variant;
    short queuedAnimation;
    /**
     * 0 draws the whole animation through drawAnimation and 1 draws only the current frame. Any
     * other value, including the initial -1, draws no sprite for the actor, though its effect
     * objects are still drawn.
     */
    byte drawMode;
    /**
     * An index into game.animations.frames that starts at -1, so it must be set to a real
     * animation before updateAnimation runs or the array lookup fails.
     */
    short animation;
    byte frame;
    byte loop;
    byte[] extraData;
    byte actorType;
    /**
     * Each of these tables has four entries and is picked through
     * GameState.directionIndex(direction), as updateAnimation does with standAnimations.
     */
    short[] standAnimations;
    short[] walkAnimations;
    short[] runAnimations;
    short[] attackAnimations;
    short[] comboAnimations;
    short[] skillAnimations;
    short[] hurtAnimations;
    short[] fallAnimations;
    short[] riseAnimations;
    short[] deathAnimations;
    short[] jumpAnimations;
    short[] guardAnimations;
    short[] castAnimations;
    short[] pickupAnimations;
    short[] victoryAnimations;
    /**
     * The number of ordinary drops spawnDrops creates, on top of any bonus drops.
     */
    short dropCount;
    short targetId;
    short posX;
    short posY;
    byte currentAction;
    byte previousAction;
    byte pendingAction;
    byte queuedAction;
    byte direction;
    /**
     * Each row is {effect id, frame counter}. Row 0 stays on its last frame instead of expiring,
     * and only row 0's owner-controlling objects move this actor.
     */
    int[][] activeEffects;
    /**
     * Holds MapObject copies spawned by updateEffects, each tagged with the effectId of the effect
     * that made it.
     */
    Vector effectObjects;
    byte actionState;
    /**
     * Index 1 is the current value checked for death; index 0 is the divisor in spawnDrops' health
     * percentage, so it must not be zero.
     */
    int[] hp;
    int[] mp;
    int[] energy;
    int attack;
    int defense;
    int speed;
    int level;
    int experience;
    /**
     * On each finished animation pass while resourceTicks is positive, index 0 is subtracted from
     * index 1.
     */
    int[] resource;
    int resourceTicks;
    int tutorialTarget;
    /**
     * When nextEffect is set and differs from currentEffect at a loop end, updateAnimation chains
     * to nextEffect or marks the actor idle.
     */
    int currentEffect;
    int nextEffect;
    int lastEffect;
    byte pendingState;
    int targetX;
    int targetY;
    int targetIndex;
    /**
     * Counts the ticks spent on the current frame and is reset whenever the frame advances.
     */
    byte frameTick;
    boolean moving;
    /**
     * The number of extra passes for which a living actor holds its last frame before normal
     * loop-end handling resumes.
     */
    byte holdLoops;
    int cooldown;
    boolean active;
    short radius;
    boolean frozen;
    boolean idle;
    /**
     * Indices into effectObjects sorted by depth. Removals make this array stale until the next
     * sortEffects call, which is why draw bounds-checks every entry.
     */
    private byte[] drawOrder;
    int anchorX;
    int anchorY;
    byte layer;
    Walker[] drops;
    GameState game;
    byte row;
    byte col;
    int[] counts = new int[2];
    int velocity;
    int delay;
    
    /**
     * Leaves game null, so no update or draw method can run on an actor built this way until game
     * is assigned. Any change to the defaults has to be repeated in the other constructor.
     */
    public Enemy() {
        this.kind = 0;
        this.variant = 0;
        this.queuedAnimation = -1;
        this.drawMode = -1;
        this.animation = -1;
        this.frame = 0;
        this.loop = 0;
        this.extraData = null;
        this.standAnimations = new short[4];
        this.walkAnimations = new short[4];
        this.runAnimations = new short[4];
        this.attackAnimations = new short[4];
        this.comboAnimations = new short[4];
        this.skillAnimations = new short[4];
        this.hurtAnimations = new short[4];
        this.fallAnimations = new short[4];
        this.riseAnimations = new short[4];
        this.deathAnimations = new short[4];
        this.jumpAnimations = new short[4];
        this.guardAnimations = new short[4];
        this.castAnimations = new short[4];
        this.pickupAnimations = new short[4];
        this.victoryAnimations = new short[4];
        this.dropCount = 0;
        this.targetId = -1;
        this.currentAction = -1;
        this.previousAction = -1;
        this.pendingAction = -1;
        this.queuedAction = -1;
        this.direction = 6;
        this.activeEffects = new int[0][2];
        this.effectObjects = new Vector();
        this.actionState = 0;
        this.hp = new int[] { 82, 82 };
        this.mp = new int[] { 82, 82 };
        this.energy = new int[] { 100, 100 };
        this.resource = new int[2];
        this.resourceTicks = 0;
        this.tutorialTarget = -1;
        this.currentEffect = -1;
        this.nextEffect = -1;
        this.lastEffect = -1;
        this.pendingState = -1;
        this.targetIndex = -1;
        this.moving = false;
        this.holdLoops = 0;
        this.active = true;
        this.radius = 24;
        this.frozen = false;
        this.idle = true;
        this.layer = 0;
    }
    
    /**
     * Sets the same defaults as the no-argument constructor (hp and mp 82 of 82, direction 6, no
     * actions or effects) and also stores the shared GameState.
     */
    public Enemy(final GameState game) {
        this.kind = 0;
        this.variant = 0;
        this.queuedAnimation = -1;
        this.drawMode = -1;
        this.animation = -1;
        this.frame = 0;
        this.loop = 0;
        this.extraData = null;
        this.standAnimations = new short[4];
        this.walkAnimations = new short[4];
        this.runAnimations = new short[4];
        this.attackAnimations = new short[4];
        this.comboAnimations = new short[4];
        this.skillAnimations = new short[4];
        this.hurtAnimations = new short[4];
        this.fallAnimations = new short[4];
        this.riseAnimations = new short[4];
        this.deathAnimations = new short[4];
        this.jumpAnimations = new short[4];
        this.guardAnimations = new short[4];
        this.castAnimations = new short[4];
        this.pickupAnimations = new short[4];
        this.victoryAnimations = new short[4];
        this.dropCount = 0;
        this.targetId = -1;
        this.currentAction = -1;
        this.previousAction = -1;
        this.pendingAction = -1;
        this.queuedAction = -1;
        this.direction = 6;
        this.activeEffects = new int[0][2];
        this.effectObjects = new Vector();
        this.actionState = 0;
        this.hp = new int[] { 82, 82 };
        this.mp = new int[] { 82, 82 };
        this.energy = new int[] { 100, 100 };
        this.resource = new int[2];
        this.resourceTicks = 0;
        this.tutorialTarget = -1;
        this.currentEffect = -1;
        this.nextEffect = -1;
        this.lastEffect = -1;
        this.pendingState = -1;
        this.targetIndex = -1;
        this.moving = false;
        this.holdLoops = 0;
        this.active = true;
        this.radius = 24;
        this.frozen = false;
        this.idle = true;
        this.layer = 0;
        this.game = game;
    }
    
    public final void updateEffects() {
        // The row count is taken once, and expired rows are removed only after the loop, so row
        // indices stay valid throughout.
        final int count = this.activeEffects.length;
        final boolean[] expired = new boolean[count];
        int[] randomObjects = null;
        for (int i = 0; i < count; ++i) {
            final int effectId = this.activeEffects[i][0];
            if (this.activeEffects[i][1] >= this.game.effects[effectId].frameCount) {
                // the first effect holds its last frame, the others expire
                this.activeEffects[i][1] = this.game.effects[effectId].frameCount - 1;
                // A clamped row 0 never reaches the else branch again, so its objects stop
                // spawning and stop being advanced while it holds.
                if (i != 0) {
                    expired[i] = true;
                }
            }
            else {
                // Objects that don't control the owner appear only on the tick when the row's
                // counter equals their startFrame. A fixed object is placed relative to this
                // actor, a player-following object relative to the player's anchor, and a
                // random-spawn object is only collected here.
                for (int j = 0; j < this.game.effects[effectId].objects.length; ++j) {
                    final MapObject mapObject = this.game.effects[effectId].objects[j];
                    if (!mapObject.controlsOwner) {
                        if (this.activeEffects[i][1] == mapObject.startFrame) {
                            if (!mapObject.randomSpawn && !mapObject.followsPlayer) {
                                final MapObject copy = new MapObject(mapObject);
                                copy.setPosition(this.posX + mapObject.offsetX, this.posY + mapObject.offsetY);
                                this.effectObjects.addElement(copy);
                            }
                            else if (mapObject.followsPlayer) {
                                final MapObject copy = new MapObject(mapObject);
                                copy.setPosition(this.game.player.anchorX + mapObject.offsetX, this.game.player.anchorY + mapObject.offsetY);
                                this.effectObjects.addElement(copy);
                            }
                            else if (mapObject.randomSpawn) {
                                // randomObjects is declared outside the row loop and never reset,
                                // so indices collected for one row are still present when later
                                // rows are processed.
                                randomObjects = GameState.append(randomObjects, j);
                            }
                        }
                    }
                    else if (mapObject.controlsOwner && i == 0 && mapObject.motionType != 0) {
                        short dx = 0;
                        short dy = 0;
                        if (mapObject.motionType == 1) {
                            dx = mapObject.stepX[0];
                            dy = mapObject.stepY[0];
                        }
                        else if (mapObject.motionType == 2 && this.activeEffects[i][1] - mapObject.startFrame >= 0 && this.activeEffects[i][1] - mapObject.startFrame < mapObject.stepX.length) {
                            dx = mapObject.stepX[this.activeEffects[i][1] - mapObject.startFrame];
                            dy = mapObject.stepY[this.activeEffects[i][1] - mapObject.startFrame];
                        }
                        this.game.moveActor(dx, dy, this, false);
                    }
                }
                if (randomObjects != null) {
                    // roughly two thirds of the random objects are spawned
                    final int quota = (randomObjects.length << 1) / 3;
                    int spawned = 0;
                    for (int j = 0; j < this.game.effects[effectId].objects.length; ++j) {
                        for (int k = 0; k < randomObjects.length; ++k) {
                            // An object is spawned when the objects left from position k can only
                            // just fill the remaining quota, or when spawned <= quota and
                            // chance(500) succeeds. With six objects and none spawned by k = 2, 6
                            // - 2 <= 4 - 0 holds, and the same test forces k = 3, 4 and 5, giving
                            // four spawns. The outer loop over j makes spawns follow object order.
                            if (j == randomObjects[k] && (randomObjects.length - k <= quota - spawned || spawned <= quota && this.game.chance(500))) {
                                final MapObject mapObject = this.game.effects[effectId].objects[j];
                                final MapObject copy = new MapObject(mapObject);
                                copy.setPosition(this.posX + mapObject.offsetX, this.posY + mapObject.offsetY);
                                this.effectObjects.addElement(copy);
                                ++spawned;
                            }
                        }
                    }
                }
                final int size = this.effectObjects.size();
                final boolean[] removed = new boolean[size];
                // The walk runs backwards so that removeElementAt(k) shifts only entries that have
                // already been visited.
                for (int k = size - 1; k >= 0; --k) {
                    final MapObject effectObject = (MapObject)this.effectObjects.elementAt(k);
                    int effectRow = -1;
                    // Only objects carrying this row's effect id are advanced. If two rows share
                    // an id, those objects are advanced once for each such row.
                    if (effectObject.effectId == effectId) {
                        effectRow = i;
                    }
                    if (effectRow >= 0) {
                        // elapsed is the row counter minus the object's startFrame, stored in a
                        // byte. A negative value means the object hasn't started yet, so it is
                        // left untouched.
                        effectObject.elapsed = (byte)(this.activeEffects[effectRow][1] - effectObject.startFrame);
                        if (effectObject.elapsed >= 0) {
                            // Moving objects end by time: an object with duration 5 finishes once
                            // elapsed reaches 4.
                            if (effectObject.motionType != 0 && effectObject.elapsed >= effectObject.duration - 1) {
                                effectObject.finished = true;
                            }
                            else {
                                if (effectObject.motionType == 1) {
                                    // Only objects using the colliding animation ask canMove;
                                    // every other object moves unconditionally.
                                    if (effectObject.animation != effectObject.game.collidingAnimation || effectObject.game.canMove(effectObject.x, effectObject.y, effectObject.stepX[0], effectObject.stepY[0], 1)) {
                                        effectObject.x += effectObject.stepX[0];
                                        effectObject.y += effectObject.stepY[0];
                                    }
                                }
                                else if (effectObject.motionType == 2) {
                                    // The step tables are indexed by elapsed, which stays below
                                    // duration - 1 here, so they need at least duration - 1
                                    // entries.
                                    if (effectObject.animation != effectObject.game.collidingAnimation || effectObject.game.canMove(effectObject.x, effectObject.y, effectObject.stepX[effectObject.elapsed], effectObject.stepY[effectObject.elapsed], 1)) {
                                        effectObject.x += effectObject.stepX[effectObject.elapsed];
                                        effectObject.y += effectObject.stepY[effectObject.elapsed];
                                    }
                                }
                                // The tile row and column can only grow. They are then clamped one
                                // cell inside the map bounds: with minRow 0 the row is at least 1,
                                // and with maxRow 20 it is at most 19.
                                effectObject.tileRow = (byte)Math.max(effectObject.tileRow, (byte)(effectObject.y / effectObject.game.cellHeight));
                                effectObject.tileColumn = (byte)Math.max(effectObject.tileColumn, (byte)(effectObject.x / effectObject.game.cellWidth));
                                if (effectObject.tileRow < effectObject.game.minRow + 1) {
                                    effectObject.tileRow = (byte)(effectObject.game.minRow + 1);
                                }
                                else if (effectObject.tileRow > effectObject.game.maxRow - 1) {
                                    effectObject.tileRow = (byte)(effectObject.game.maxRow - 1);
                                }
                                if (effectObject.tileColumn < effectObject.game.minColumn + 1) {
                                    effectObject.tileColumn = (byte)(effectObject.game.minColumn + 1);
                                }
                                else if (effectObject.tileColumn > effectObject.game.maxColumn - 1) {
                                    effectObject.tileColumn = (byte)(effectObject.game.maxColumn - 1);
                                }
                                // skipFrame suppresses a single frame advance and then clears
                                // itself.
                                if (effectObject.skipFrame) {
                                    effectObject.skipFrame = false;
                                }
                                else if (effectObject.controlsOwner) {
                                    if (effectObject.frame >= effectObject.frameCount - 1 && effectObject.motionType == 0) {
                                        effectObject.finished = true;
                                    }
                                }
                                else {
                                    // Frames advance with the same tick-per-frame-duration rule
                                    // the actor uses in updateAnimation.
                                    final short frameId = effectObject.game.animations.frames[effectObject.animation][effectObject.frame];
                                    ++effectObject.tick;
                                    if (effectObject.tick >= effectObject.game.frameDurations[frameId]) {
                                        effectObject.tick = 0;
                                        ++effectObject.frame;
                                        if (effectObject.frame >= effectObject.frameCount) {
                                            ++effectObject.loop;
                                            effectObject.frame = 0;
                                            // A loop count of -1 plays the animation once and
                                            // finishes a still object. A finite count holds the
                                            // last frame after that many passes, and a still
                                            // object finishes there.
                                            if (effectObject.game.animations.loopCounts[effectObject.animation] == -1) {
                                                effectObject.loop = 0;
                                                if (effectObject.motionType == 0) {
                                                    effectObject.finished = true;
                                                }
                                            }
                                            else if (effectObject.loop >= effectObject.game.animations.loopCounts[effectObject.animation]) {
                                                effectObject.loop = effectObject.game.animations.loopCounts[effectObject.animation];
                                                effectObject.frame = (byte)(effectObject.frameCount - 1);
                                                if (effectObject.motionType == 0) {
                                                    effectObject.finished = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (effectObject.finished) {
                            removed[k] = true;
                            this.effectObjects.removeElementAt(k);
                        }
                    }
                }
                // The counter advances after the objects are processed, so an object spawned this
                // tick sees elapsed 0 on this same pass.
                ++this.activeEffects[i][1];
            }
        }
        // Rows are removed back to front so removeAt doesn't shift rows still to be checked.
        // Removal also clears every leftover object with the same effect id, including objects of
        // any other row that shares it.
        for (int l = count - 1; l >= 0; --l) {
            if (expired[l]) {
                for (int k = this.effectObjects.size() - 1; k >= 0; --k) {
                    if (((MapObject)this.effectObjects.elementAt(k)).effectId == this.activeEffects[l][0]) {
                        this.effectObjects.removeElementAt(k);
                    }
                }
                this.activeEffects = GameState.removeAt(this.activeEffects, l);
            }
        }
    }
    
    public final void updateAnimation() {
        // Once gameOver is set, actorType 0 stops animating entirely, and an inactive actor of any
        // type is skipped.
        if (this.actorType == 0 && this.game.gameOver) {
            return;
        }
        if (!this.active) {
            return;
        }
        final short animation = this.animation;
        final int length = this.game.animations.frames[animation].length;
        final short frameId = this.game.animations.frames[animation][this.frame];
        // The frame advances only when frameTick reaches the current frame's duration: a duration
        // of 3 moves on the third call. cooldown still counts down on every call.
        ++this.frameTick;
        if (this.actorType == 0 && this.cooldown > 0) {
            --this.cooldown;
        }
        if (this.frameTick < this.game.frameDurations[frameId]) {
            return;
        }
        this.frameTick = 0;
        ++this.frame;
        // A full pass through the frames ends here and the frame wraps to 0 before the special
        // cases below are checked.
        if (this.frame >= length) {
            ++this.loop;
            this.frame = 0;
            // A nonzero counters[47] other than 10 paces a tutorial round. Once tutorialStep
            // passes that round's steps, the round, its step and its mark are reset, and round 4
            // also sets counters[44] to 3000. Otherwise playback repeats only on step 0, in round
            // 1, or after a mark, which is consumed.
            if (this.actorType == 0 && this.game.counters[47] > 0 && this.game.counters[47] != 10) {
                if (this.game.tutorialStep >= this.game.tutorialSteps[this.game.counters[47]].length) {
                    System.out.println("\u672c\u8f6e\u6559\u5b66\u7ed3\u675f");
                    this.tutorialTarget = -1;
                    if (this.game.counters[47] == 4) {
                        this.game.counters[44] = 3000;
                    }
                    this.game.counters[47] = 0;
                    this.game.tutorialStep = 0;
                    this.game.tutorialMarked = false;
                }
                else if (this.game.tutorialStep == 0 || this.game.counters[47] == 1 || this.game.tutorialMarked) {
                    if (this.game.tutorialMarked) {
                        this.game.tutorialMarked = false;
                        System.out.println("\u6e05\u7a7a\u6807\u8bb0");
                    }
                }
                else {
                    // An unmarked tutorial step holds the last frame, so the animation won't
                    // replay until the step is marked.
                    this.frame = (byte)(length - 1);
                    return;
                }
            }
            // While resourceTicks is positive, each finished pass charges resource[0] against
            // resource[1]. The charge is skipped while counters[46] is positive, and the animation
            // restarts from frame 0.
            if (this.actorType == 0 && this.game.player.resourceTicks > 0) {
                // This branch reads and charges the player's fields, not this actor's. The frame
                // ends at 0 after refreshStatus, and the rest of the loop-end handling is skipped.
                this.frame = (byte)(length - 1);
                if (this.game.counters[46] <= 0) {
                    this.game.player.resource[1] -= this.game.player.resource[0];
                }
                this.game.refreshStatus();
                this.frame = 0;
                return;
            }
            // Each held pass uses up one hold loop. A dead actor skips the hold so its death can
            // be handled.
            if (this.holdLoops > 0 && this.hp[1] > 0) {
                --this.holdLoops;
                this.frame = (byte)(length - 1);
                return;
            }
            // When the death animation ends, a non-zero actorType is removed through removeMonster
            // and deactivated. For actorType 0, gameOver is set, every active enemy is switched to
            // its standing animation for its direction, and endStage(true) is called.
            if (this.actionState == GameState.DEATH) {
                this.frame = (byte)(length - 1);
                if (this.actorType != 0) {
                    this.game.removeMonster((EnemyUnit)this);
                    this.active = false;
                    return;
                }
                this.game.gameOver = true;
                for (int i = 0; i < this.game.enemies.length; ++i) {
                    if (this.game.enemies[i].active) {
                        this.game.setAnimation(this.game.enemies[i].standAnimations[GameState.directionIndex(this.game.enemies[i].direction)], this.game.enemies[i]);
                    }
                }
                this.game.endStage(true);
                return;
            }
            else if (this.game.animations.loopCounts[animation] == -1) {
                this.loop = 0;
                this.frame = 0;
                if (this.hp[1] <= 0) {
                    this.hp[1] = 0;
                    this.pendingState = GameState.DEATH;
                    this.game.onDeath(this);
                    this.spawnDrops();
                    return;
                }
                // In hint mode (counters[49] == 1), finishing one of the player's four hint
                // animations while drawing single frames shows that hint's text through the script
                // runner.
                if (this.actorType == 0) {
                    if (this.game.counters[49] == 1) {
                        if (this.drawMode == 1 && this.animation == this.game.player.firstHintAnimation) {
                            this.game.scriptRunner.applyEffect(0, 0, -1, -1, 2, this.game.player.firstHintText, false);
                            return;
                        }
                        if (this.drawMode == 1 && this.animation == this.game.player.secondHintAnimation) {
                            this.game.scriptRunner.applyEffect(0, 0, -1, -1, 2, this.game.player.secondHintText, false);
                            return;
                        }
                        if (this.drawMode == 1 && this.animation == this.game.player.thirdHintAnimation) {
                            this.game.scriptRunner.applyEffect(0, 0, -1, -1, 2, this.game.player.thirdHintText, false);
                            return;
                        }
                        if (this.drawMode == 1 && this.animation == this.game.player.fourthHintAnimation) {
                            this.game.scriptRunner.applyEffect(0, 0, -1, -1, 2, this.game.player.fourthHintText, false);
                            return;
                        }
                    }
                    else if (this.game.counters[49] == 0 && this.nextEffect != -1 && this.currentEffect != this.nextEffect && this.actionState != 4 && this.game.effects[this.currentEffect].objects[this.game.effects[this.currentEffect].leadObject].animation == this.animation) {
                        this.game.setAnimation(this.nextEffect, this);
                        return;
                    }
                }
                else {
                    // Other actors freeze while the player is in SPECIAL. A pending next effect
                    // stops their movement and marks them idle, and this method doesn't switch
                    // their animation itself.
                    if (this.game.player.actionState == GameState.SPECIAL) {
                        this.frozen = true;
                    }
                    if (this.nextEffect != -1 && this.currentEffect != this.nextEffect) {
                        this.moving = false;
                        this.idle = true;
                        return;
                    }
                }
            }
            else {
                // Until the loop count is reached the animation simply restarts from frame 0.
                // After that it stays on its last frame.
                if (this.loop < this.game.animations.loopCounts[animation]) {
                    return;
                }
                this.loop = this.game.animations.loopCounts[animation];
                this.frame = (byte)(length - 1);
                if (this.hp[1] <= 0) {
                    this.hp[1] = 0;
                    this.pendingState = GameState.DEATH;
                    this.game.onDeath(this);
                    System.out.println("\u6b7b\u4ea1\u65f6\u654c\u4eba\u65b9\u5411 " + this.direction);
                    this.spawnDrops();
                    return;
                }
                // For a finite loop count, only actorType 1 gets the frozen and next-effect
                // handling below.
                if (this.actorType != 1) {
                    return;
                }
                if (this.game.player.actionState == GameState.SPECIAL) {
                    this.frozen = true;
                }
                if (this.nextEffect != -1 && this.currentEffect != this.nextEffect) {
                    this.moving = false;
                    this.idle = true;
                    return;
                }
            }
        }
        else {
            // Frame offsets are applied only when the frame advances within a pass. After a wrap
            // to frame 0 this branch isn't taken, so frame 0's offset isn't applied on later
            // passes.
            final short newFrameId = this.game.animations.frames[animation][this.frame];
            if (this.game.frameOffsets[newFrameId] == null) {
                System.out.println("playAni \u7a7a\u5e27 id " + newFrameId);
                return;
            }
            final byte dx = this.game.frameOffsets[newFrameId].dx;
            final byte dy = this.game.frameOffsets[newFrameId].dy;
            // A zero offset skips moveActor, and a missing offset is logged and skipped.
            if (dx == 0 && dy == 0) {
                return;
            }
            this.game.moveActor(dx, dy, this, false);
        }
    }
    
    public final void sortEffects() {
        // drawOrder is cleared first, so with no objects draw sees null and skips the effect
        // layers.
        final int size = this.effectObjects.size();
        this.drawOrder = null;
        if (size == 0) {
            return;
        }
        // Indices are stored as bytes, so values fit only up to 127 objects.
        this.drawOrder = new byte[size];
        for (int i = 0; i < this.effectObjects.size(); ++i) {
            this.drawOrder[i] = (byte)i;
        }
        // bubble sort of the draw order by depth, deepest first
        for (int j = size - 1; j >= 0; --j) {
            for (int k = 0; k <= j - 1; ++k) {
                final MapObject current = (MapObject)this.effectObjects.elementAt(this.drawOrder[k]);
                final MapObject next = (MapObject)this.effectObjects.elementAt(this.drawOrder[k + 1]);
                // Larger depth comes first: depths 2, -1, 5 end up ordered 5, 2, -1.
                if (current.depth < next.depth) {
                    final byte swap = this.drawOrder[k];
                    this.drawOrder[k] = this.drawOrder[k + 1];
                    this.drawOrder[k + 1] = swap;
                }
            }
        }
    }
    
    private void spawnDrops() {
        // Uses the player's health, not this actor's. For example, 41 of 82 gives 50%, so a roll
        // below 100 - 50 = 50 adds three bonus drops; at full health no roll is below 0.
        final int healthPct = this.game.player.hp[1] * 100 / this.game.player.hp[0];
        final int roll = this.game.random(0, 100);
        int bonusDrops = 0;
        // the lower the player's health, the likelier three extra drops
        if (roll < 100 - healthPct) {
            bonusDrops += 3;
        }
        this.drops = new Walker[bonusDrops + this.dropCount];
        for (int i = 0; i < bonusDrops + this.dropCount; ++i) {
            // The first three drops are the bonus ones when bonus drops exist, using
            // dropSprites[1], type 1 and power 10. Every other drop uses dropSprites[0], type 0
            // and power 5.
            if (i < 3 && bonusDrops != 0) {
                (this.drops[i] = new Walker(this.game, this.game.dropSprites[1], (byte)1)).power = 10;
            }
            else {
                (this.drops[i] = new Walker(this.game, this.game.dropSprites[0], (byte)0)).power = 5;
            }
        }
        // nine slots, each drop takes a different random one
        final int[] slots = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
        for (int j = 0; j < bonusDrops + this.dropCount; ++j) {
            // Each drop takes a random slot among the first 9 - j, and the last still-unused slot
            // is moved into its place, so no slot repeats. This only works for nine drops or
            // fewer.
            final int index = this.game.random(0, 8 - j);
            final int slot = slots[index];
            slots[index] = slots[8 - j];
            final short width = this.game.animations.widths[this.drops[j].baseIndex];
            final short height = this.game.animations.heights[this.drops[j].baseIndex];
            // Each drop is centred horizontally on posX and vertically 30 pixels above posY, using
            // its sprite's width and height. Its slot is stored in direction.
            this.drops[j].xPos[0] = this.posX - (width >> 1);
            this.drops[j].yPos[0] = this.posY - 30 - (height >> 1);
            this.drops[j].direction = (byte)slot;
            this.drops[j].active = true;
        }
    }
    
    public final void draw(final Graphics graphics, final int x, final int y) {
        if (!this.active) {
            return;
        }
        // Effect objects are drawn onto game.bufferGraphics at world position minus the camera,
        // not at the x and y passed in. Negative depths are drawn here, behind the sprite.
        if (this.drawOrder != null && this.effectObjects.size() > 0) {
            for (int i = 0; i < this.drawOrder.length; ++i) {
                // This check skips entries left stale after objects were removed since the last
                // sortEffects call.
                if (this.drawOrder[i] < this.effectObjects.size()) {
                    final MapObject mapObject = (MapObject)this.effectObjects.elementAt(this.drawOrder[i]);
                    // Depth -100 and depth 0 are never drawn in either layer.
                    if (mapObject.depth != -100) {
                        if (mapObject.depth < 0) {
                            this.game.drawFrame(this.game.bufferGraphics, mapObject.animation, mapObject.frame, mapObject.x - this.game.cameraX, mapObject.y - this.game.cameraY);
                        }
                    }
                }
            }
        }
        if (this.drawMode == 0) {
            this.game.drawAnimation(graphics, this.animation, x, y);
        }
        else if (this.drawMode == 1) {
            this.game.drawFrame(graphics, this.animation, this.frame, x, y);
        }
        // Positive depths are drawn after the sprite, so they appear in front of it.
        if (this.drawOrder != null && this.effectObjects.size() > 0) {
            for (int j = 0; j < this.drawOrder.length; ++j) {
                if (this.drawOrder[j] < this.effectObjects.size()) {
                    final MapObject mapObject = (MapObject)this.effectObjects.elementAt(this.drawOrder[j]);
                    if (mapObject.depth != -100) {
                        if (mapObject.depth > 0) {
                            this.game.drawFrame(this.game.bufferGraphics, mapObject.animation, mapObject.frame, mapObject.x - this.game.cameraX, mapObject.y - this.game.cameraY);
                        }
                    }
                }
            }
        }
    }
}
