/*
 * Drives the player's hero. place() resets per-placement state and centres the hero on a grid
 * cell; after that, update() runs once per tick. In fight scenes (level above 3, scene 401)
 * update() turns long key holds into actions and hands input to gameState. It then runs a small
 * state machine on actionState: health regains while standing or walking, action state 4 drains
 * health, and SPECIAL plays an animation, slides in, shakes and waits. It also draws the current
 * effect frames and ages the combo counter. On the field, updateInput() walks the hero tile by
 * tile, face() picks its animation, and draw() paints it at an offset.
 */
import java.util.Vector;

public final class Player extends Enemy {
    private GameState gameState;
    int phase;
    byte lastKey = -1;
    short lastX = -1;
    short lastY = -1;
    short lastDir = -1;
    short lastTileX = -1;
    short lastTileY = -1;
    short curTileX = -1;
    short curTileY = -1;
    short targetTileX = -1;
    short targetTileY = -1;
    short[][] history = new short[5][2];
    short[][] histPos;
    byte[][] hist;
    /**
     * Health removed so far by the drain of action state 4, in steps of 2; place() resets it to 0,
     * and the drain stops once it exceeds limit or health reaches 0.
     */
    int drained;
    private int limit = 30;
    int[] speeds2 = {1, 15, 15};
    int maxSpeed;
    /**
     * Tick count that special phase 3 compares with cooldown; when it is 0, phase 3 skips the pose
     * load and sets subPhase to 4 at once.
     */
    int pending;
    int spin;
    int[] frameIndexes;
    /**
     * Stage of the SPECIAL sequence in update(): 1 advances the animation to its last frame, 2
     * slides in and counts impacts, 3 waits on cooldown; STAND and place() reset it to 0.
     */
    int specialPhase;
    int subPhase;
    /**
     * Counts the phase-2 updates in which slideY has reached its floor; at 10 the sequence moves
     * on to phase 3.
     */
    private int climbCount;
    private int slideY;
    private int slideX;
    /**
     * Indexed by gameState.layoutIndex: entry [0] is subtracted from half the screen height and
     * [1] from half the screen width to give the slide floors.
     */
    private int[][] offsets;
    /**
     * Per-impact nudges {dy, dx} added for the first four floor hits only.
     */
    private int[][] steps;
    int anchorX;
    int gold;
    int points;
    int selected;
    int upgradeTimes;
    int walkFrames;
    int energyThreshold = 100;
    /** The badge sprite shown above the hero on the field; 0 shows none. */
    int spriteId;
    int[] actionSets = new int[4];
    int[] statLevels;
    boolean visible;
    int startCol;
    int startRow;
    int firstHintAnimation = -1;
    int secondHintAnimation = -1;
    int thirdHintAnimation = -1;
    int fourthHintAnimation = -1;
    int firstHintText;
    int secondHintText;
    int thirdHintText;
    int fourthHintText;
    short upTrigger = -1;
    short leftTrigger = -1;
    short rightTrigger = -1;
    short downTrigger = -1;
    int upEffect;
    int leftEffect;
    int rightEffect;
    int downEffect;

    /**
     * Sets the same sequence defaults as the GameState constructor, with frameIndexes holding 11
     * and 12.
     */
    public Player() {
        this.specialPhase = 0;
        this.subPhase = 0;
        this.climbCount = 0;
        this.slideY = 0;
        this.slideX = 0;
        this.offsets = new int[][]{{64, 96}, {92, 51}};
        this.steps = new int[][]{{3, -2}, {-2, 3}, {1, -1}, {-1, 1}};
        this.anchorX = 436;
        this.maxSpeed = 100;
        this.spin = 0;
        this.frameIndexes = new int[2];
        this.frameIndexes[0] = 11;
        this.frameIndexes[1] = 12;
    }

    public Player(GameState gameState) {
        super(gameState);
        this.specialPhase = 0;
        this.subPhase = 0;
        this.climbCount = 0;
        this.slideY = 0;
        this.slideX = 0;
        this.offsets = new int[][]{{64, 96}, {92, 51}};
        this.steps = new int[][]{{3, -2}, {-2, 3}, {1, -1}, {-1, 1}};
        this.anchorX = 436;
        this.maxSpeed = 100;
        this.spin = 0;
        this.gameState = gameState;
        this.frameIndexes = new int[2];
        this.frameIndexes[0] = 11;
        this.frameIndexes[1] = 12;
    }

    /**
     * Puts the hero on cell (row, col), ready to stand. It clears the animation, effect, target
     * and motion state inherited from Enemy, centres posX/posY in the cell and registers the hero
     * with gameState under index. Example: with cellWidth 32 and col 3, posX = 96 + 16 = 112.
     */
    public final void place(byte row, byte col, int index) {
        super.queuedAnimation = -1;
        super.drawMode = -1;
        super.animation = -1;
        super.frame = 0;
        super.loop = 0;
        super.extraData = null;
        super.activeEffects = new int[0][2];
        super.effectObjects = new Vector();
        super.actionState = GameState.STAND;
        super.resourceTicks = 0;
        super.tutorialTarget = -1;
        super.currentEffect = -1;
        super.nextEffect = -1;
        super.lastEffect = -1;
        super.pendingState = -1;
        super.targetX = 0;
        super.targetY = 0;
        super.targetIndex = -1;
        super.frameTick = 0;
        super.moving = false;
        super.velocity = 0;
        super.cooldown = 0;
        super.active = true;
        super.frozen = false;
        super.delay = 0;
        this.row = row;
        this.col = col;
        this.posX = (short)(this.col * gameState.cellWidth + (gameState.cellWidth >> 1));
        this.posY = (short)(this.row * gameState.cellHeight + (gameState.cellHeight >> 1));
        // Pixels moved per update when walking on the field in updateInput().
        this.speed = 6;
        specialPhase = 0;
        subPhase = 0;
        climbCount = 0;
        slideY = 0;
        slideX = 0;
        this.drained = 0;
        this.actionState = GameState.STAND;
        this.pending = 0;
        gameState.placePlayer(this, index);
        gameState.refreshPlayer(this, index);
        resource[1] = 0;
    }

    public final void update() {
        // At level 3 or below, outside scene 401, or in state 7, no action is selected this update.
        if (gameState.level <= 3 || gameState.sceneId != 401 || actionState == GameState.DEATH) {
            // -100 is the "no action" value that the activate check further down tests for.
            gameState.selectedAction = -100;
        } else if (gameState.counters[49] == 0 && gameState.counters[47] == 0) {
            // keys held for more than four updates trigger their action
            for (int i = 0; i < gameState.keysHeld.length; i++) {
                if (gameState.keysHeld[i]) {
                    gameState.holdTimers[i] = gameState.holdTimers[i] + 1;
                    if (gameState.holdTimers[i] > 4) {
                        // Key 0 fires action 23, keys 1..9 fire 14..22, key 10 fires 24, key 11
                        // fires 25 and key 18 fires 18. The break means only the first key past
                        // the threshold fires, and keys after it skip their timer update that
                        // tick. Other held keys count up but fire nothing.
                        if (i == 0) {
                            gameState.activate(23);
                            break;
                        } else if (i >= 1 && i <= 9) {
                            gameState.activate(i + 13);
                            break;
                        } else if (i == 18) {
                            gameState.activate(18);
                            break;
                        } else if (i == 10) {
                            gameState.activate(24);
                            break;
                        } else if (i == 11) {
                            gameState.activate(25);
                            break;
                        }
                    }
                } else {
                    gameState.holdTimers[i] = 0;
                }
            }
        }
        gameState.pendingMenu = null;
        if (gameState.level > 3 && gameState.sceneId == 401) {
            if (gameState.counters[49] == 0) {
                super.updateEffects();
            }
            // Input is handled only when gameState allows acting, the hero is neither in state 15
            // nor DEATH, and input is unlocked. Otherwise the lock is released as soon as nothing
            // is busy and no action is queued.
            if (!gameState.canAct() || actionState == 15 || actionState == GameState.DEATH || gameState.inputLocked) {
                if (!gameState.busy && gameState.queuedAction == -1) {
                    gameState.inputLocked = false;
                }
            } else {
                gameState.processInput();
                if (gameState.selectedAction != -100 && gameState.counters[49] == 0) {
                    gameState.activate(gameState.selectedAction);
                }
            }
            switch (actionState) {
                case GameState.STAND:
                    specialPhase = 0;
                    subPhase = 0;
                    climbCount = 0;
                    slideY = 0;
                    slideX = 0;
                    // Standing regains one health point per update up to hp[0], and also clears
                    // all special-sequence progress.
                    if (hp[1] < hp[0]) {
                        hp[1] = hp[1] + 1;
                        hp[1] = Math.min(hp[1], hp[0]);
                    }
                    break;
                case GameState.WALK:
                    if (hp[1] < hp[0]) {
                        hp[1] = hp[1] + 1;
                        hp[1] = Math.min(hp[1], hp[0]);
                        break;
                    }
                    break;
                case 4:
                    // drains up to limit points, two per update
                    if (hp[1] > 0 && drained <= limit) {
                        // With limit 30 the drain lasts at most 16 updates, since the check allows
                        // drained to reach 30 before the last step; it also stops early when hp[1]
                        // reaches 0.
                        hp[1] = hp[1] - 2;
                        drained += 2;
                        hp[1] = Math.max(0, hp[1]);
                        if (hp[1] != 0 && drained < limit) {
                            break;
                        } else {
                            // Once the drain ends, keys 5 or 18 held past four updates take
                            // priority: they fire -5 and both are released. Only if neither is
                            // held does key 1 fire -1.
                            if (gameState.holdTimers[5] <= 4 && gameState.holdTimers[18] <= 4) {
                                if (gameState.holdTimers[1] > 4) {
                                    gameState.activate(-1);
                                    gameState.keysHeld[1] = false;
                                    gameState.holdTimers[1] = 0;
                                    break;
                                }
                            } else {
                                gameState.activate(-5);
                                gameState.keysHeld[5] = false;
                                gameState.keysHeld[18] = false;
                                gameState.holdTimers[5] = 0;
                                gameState.holdTimers[18] = 0;
                            }
                        }
                    }
                    break;
                case GameState.SPECIAL:
                    if (specialPhase == 1) {
                        // Phase 1 steps the animation each update; on its last frame the slide
                        // starts from the bottom edge at velocity 20, so slideY falls by 40 per
                        // update.
                        gameState.advanceFrame();
                        if (frame >= gameState.animations.frames[animation].length - 1) {
                            specialPhase = 2;
                            velocity = 20;
                            climbCount = 0;
                            slideY = gameState.screenHeight;
                            slideX = 0;
                        }
                        break;
                    } else if (specialPhase == 2) {
                        // Example with screenHeight 320 and layoutIndex 0: the floor is 160 - 64 =
                        // 96, so slideY goes 280, 240, ..., 120 and is clamped to 96 on the sixth
                        // update. slideX starts at 0 and is usually clamped to its floor at once,
                        // for example 120 - 96 = 24 on a 240-wide screen.
                        slideY -= velocity << 1;
                        slideX -= velocity << 1;
                        // Every update spent at the floor counts one impact and restarts a 4-tick
                        // screen shake, so the shake lasts through all ten impacts.
                        if (slideY <= (gameState.screenHeight >> 1) - offsets[gameState.layoutIndex][0]) {
                            climbCount++;
                            gameState.shakeTimer = 4;
                        }
                        slideY = Math.max(slideY, (gameState.screenHeight >> 1) - offsets[gameState.layoutIndex][0]);
                        slideX = Math.max(slideX, (gameState.screenWidth >> 1) - offsets[gameState.layoutIndex][1]);
                        // The first four impacts add the step offsets, producing a settling
                        // jitter: slideY shifts by 3, -2, 1, -1.
                        if (climbCount > 0 && climbCount - 1 < steps.length) {
                            slideY += steps[climbCount - 1][0];
                            slideX += steps[climbCount - 1][1];
                        }
                        // After ten impacts the slide stops, the nextEffect animation starts and
                        // phase 3 begins with subPhase 0.
                        if (climbCount >= 10) {
                            climbCount = 0;
                            velocity = 0;
                            gameState.setAnimation(nextEffect, this);
                            specialPhase = 3;
                            subPhase = 0;
                        }
                        break;
                    } else if (specialPhase == 3) {
                        // With no pending tick count, phase 3 goes straight to subPhase 4;
                        // otherwise the pose frame loads when cooldown equals pending.
                        if (pending == 0 && subPhase == 0) {
                            subPhase = 4;
                            break;
                        } else if (cooldown == pending) {
                            // Loads the pose frame once cooldown reaches pending, then marks
                            // subPhase 1.
                            gameState.currentFrame = gameState.loadFrame(gameState.poseId);
                            subPhase = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Drawing happens only when the layer's current entry matches this animation, so
            // frame indexes that entry's frames.
            if (gameState.counters[49] == 0 && gameState.effects[currentEffect].objects[gameState.effects[currentEffect].leadObject].animation == animation) {
                Frame mainFrame = gameState.effects[currentEffect].objects[gameState.effects[currentEffect].leadObject].frames[frame];
                // The lead object's frame is drawn on layer 0 at the origin, each overlay on layer
                // 1 at its own tx/ty, and the effects are re-sorted afterwards.
                gameState.drawFrame(mainFrame, 0, 0, 0);
                for (int i = 0; i < effectObjects.size(); i++) {
                    MapObject overlay = (MapObject) effectObjects.elementAt(i);
                    Frame overlayFrame = overlay.frames[overlay.frameIndex];
                    gameState.drawFrame(overlayFrame, 1, overlay.tx, overlay.ty);
                }
                super.sortEffects();
            }
        }
        // Runs in every scene. While comboTimer is positive, comboCount rises once per update, and
        // on the 21st update the combo timer, count and level all reset to 0.
        if (gameState.comboTimer > 0) {
            gameState.comboCount++;
            if (this.gameState.comboCount > 20) {
                this.gameState.comboTimer = 0;
                this.gameState.comboCount = 0;
                this.gameState.comboLevel = 0;
            }
        }
    }

    /**
     * Field walking outside fights: a held direction key (arrow or 2/4/6/8) turns the hero that
     * way and steps it while the next tile is walkable.
     */
    public final void updateInput() {
        // after story step 3 the fight input (GameState.processInput) moves the hero instead
        if (gameState.level > 3 || gameState.sceneId != 401 || gameState.transitions.overlayActive || gameState.keyLocks[4] || gameState.waitDuration > 0L
                || gameState.savePromptVisible || gameState.loadPromptVisible || actionState != GameState.STAND) {
            return;
        }
        // Direction codes follow a keypad: 2 up, 8 down, 4 left, 6 right. Each is taken from an
        // arrow key (indexes 14..17) or a digit key, and the checks run in the order up, down,
        // left, right, so only one axis moves per update.
        byte dir = 0;
        int dx = 0;
        int dy = 0;
        if (gameState.keysHeld[14] || gameState.keysHeld[2]) {
            dir = 2;
            dy = -speed;
        } else if (gameState.keysHeld[15] || gameState.keysHeld[8]) {
            dir = 8;
            dy = speed;
        } else if (gameState.keysHeld[16] || gameState.keysHeld[4]) {
            dir = 4;
            dx = -speed;
        } else if (gameState.keysHeld[17] || gameState.keysHeld[6]) {
            dir = 6;
            dx = speed;
        }
        // Releasing every direction stops the walk and switches to the stand animation once, not
        // on every idle update.
        if (dir == 0) {
            if (moving) {
                moving = false;
                face(false);
            }
            return;
        }
        // The animation is changed only when the facing changes or walking starts, so a held key
        // does not restart the walk cycle each update.
        if (dir != direction || !moving) {
            direction = dir;
            moving = true;
            face(true);
        }
        // As PlayerTurnController's wall check: the two leading corners of a 22-pixel square
        // around the feet must both reach free cells of the walk map.
        int ax = dir == 6 ? 11 : -11;
        int ay = dir == 8 ? 11 : -11;
        int bx = dir == 2 || dir == 8 ? 11 : ax;
        int by = dir == 4 || dir == 6 ? 11 : ay;
        // (kind 1: field walking is not held to a fight's arena)
        if (gameState.canMove(posX + ax, posY + ay, dx, dy, 1) && gameState.canMove(posX + bx, posY + by, dx, dy, 1)) {
            posX += dx;
            posY += dy;
            // Row and column are derived again from the new pixel position, so they always name
            // the cell under the feet.
            row = (byte) (posY / gameState.cellHeight);
            col = (byte) (posX / gameState.cellWidth);
        }
        // The camera is re-centred on every walking update, even when a wall blocks the step.
        gameState.centerCamera(true, 0, 0);
    }

    /**
     * Shows the walk (true) or stand animation of the facing, or with the hint scheme of counter
     * 49 the facing trigger or facing effect, as PlayerTurnController does for scripted walks.
     */
    private void face(boolean walking) {
        // With counter 49 set to 1, the facing's trigger value (walking) or effect value
        // (standing) goes to the script runner instead of an animation; any direction other than
        // 2, 4 or 6 uses the down values.
        if (gameState.counters[49] == 1) {
            int value;
            switch (direction) {
                case 2:
                    value = walking ? upTrigger : upEffect;
                    break;
                case 4:
                    value = walking ? leftTrigger : leftEffect;
                    break;
                case 6:
                    value = walking ? rightTrigger : rightEffect;
                    break;
                default:
                    value = walking ? downTrigger : downEffect;
                    break;
            }
            gameState.scriptRunner.applyEffect(0, 0, -1, -1, 2, value, false);
        } else {
            // The table is indexed by GameState.directionIndex, so both tables need an entry for
            // each of the four facings.
            short[] table = walking ? walkAnimations : standAnimations;
            gameState.setAnimation(table[GameState.directionIndex(direction)], this);
        }
    }

    /**
     * Draws at the hero's position shifted by the caller's offset.
     */
    public final void draw(int offsetX, int offsetY) {
        super.draw(gameState.graphics, posX + offsetX, posY + offsetY);
    }
}
