/*
 * Loads a stage and runs the per-frame update of a tile-based game, both working in place on one
 * shared GameState together with a KeyInput and the owning GameThread. loadStage either restores a
 * saved cell layout and units when inGame is set, or builds a fresh world from resources,
 * including a binary profession table. update first steps each scripted enemy through a mode and
 * action state machine with wall probing. It then advances path animations for animated actors
 * inside the view, and finally passes input to one active screen: the scrolling screen of scene
 * 415, the yes/no prompt, the load prompt or the field scene logic. Many branches return early, so
 * later sections of update run only when earlier ones fall through.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Drives one frame of the game: loadStage rebuilds the world for a stage, and update
 * advances enemy AI, path animation and the input-driven phases; both work directly on the shared
 * GameState passed to the constructor.
 */
public final class PlayerTurnController {

    /**
     * Owning thread as given to the constructor; package-private, unlike the other two fields.
     */
    GameThread owner = null;

    /**
     * Reference to the shared GameState; every read and write in this class goes to this object,
     * so changes are seen by any other holder of the same reference.
     */
    private GameState game = null;

    /**
     * Key source polled by update; keys are named by byte codes 12 to 18 and tested with isPressed
     * or isHeld.
     */
    private KeyInput input = null;

    /**
     * Only stores the three references. update dereferences arrays it never creates, such as
     * enemyStates, actors, enemies and occupancy, so these must be set before the first update.
     */
    public PlayerTurnController(GameThread owner, GameState game, KeyInput input) {
        this.owner = owner;
        this.game = game;
        this.input = input;
    }

    /**
     * Rebuilds the world and returns 1 on every path. state is 200 and loading is true while it
     * runs. The inGame flag picks between restoring a previous layout from savedCells and
     * activeFlags and building a fresh stage from resources. Both paths end by clearing messages,
     * resetting the view and clearing loading, after which a pending exit starts a fade-out.
     */
    public final int loadStage() {
        // Set before any loading; the load prompt in update sets the same value together with
        // pendingExit.
        this.game.state = 200;
        this.game.menuView.clear();
        // One loader per call; clearTemp runs on both paths, while its queue and cache are emptied
        // only on the fresh path.
        DataLoader loader = new DataLoader(this.game);
        // Raised before loadData and cleared only near the end, after the view has been reset.
        this.game.loading = true;
        loader.loadData();
        this.game.resetWorld();
        this.game.initTurn();
        // Restore path: the cell values saved earlier are copied back instead of reading every
        // data file again.
        if (this.game.inGame) {
            this.game.refreshView();
            for (int i = 0; i < this.game.layout.cells.length; i++) {
                // Copies cellCounts[i] + 1 values per row, so each savedCells[i] must hold at
                // least that many; a row with cellCounts 3 copies indices 0 to 3.
                for (int j = 0; j < this.game.layout.cellCounts[i] + 1; j++) {
                    this.game.layout.cellValues[i][j] = this.game.savedCells[i][j];
                }
            }
            // Layers and tiles are rebuilt only after the saved cell values are back in place.
            loader.loadLayers();
            loader.prepareTiles();
            // Only stage types 7 and 3 respawn units; each true flag at index i spawns
            // unitTable.ids[i], so ids must be at least as long as activeFlags.
            if (this.game.stageType == 7 || this.game.stageType == 3) {
                for (int i = 0; i < this.game.activeFlags.length; i++) {
                    if (this.game.activeFlags[i]) {
                        loader.spawnUnit(this.game.unitTable.ids[i]);
                    }
                }
                // finishUnits runs once, after all spawnUnit calls of this branch.
                loader.finishUnits();
            }
            this.game.refreshView();
            loader.clearTemp();
            // Both saved arrays are released after use, so another restore needs them stored again
            // first.
            this.game.savedCells = null;
            this.game.activeFlags = null;
            this.game.refreshUnits();
        } else {
            // Fresh path: moves to (100, 25) and creates a new DialogBox before any data is read.
            this.game.moveTo(100, 25);
            this.game.refreshView();
            this.game.dialog = new DialogBox(this.game);
            loader.prepare();
            // The profession table is read only while professions is null, so later loads keep the
            // array already built.
            if (loader.gameState.professions == null) {
                try {
                    DataInputStream stream = null;
                    // A missing resource leaves stream null: no table is built, professions stays
                    // null and the next fresh load tries again.
                    InputStream resource = loader.getClass().getResourceAsStream("/Profession");
                    if (resource != null) {
                        stream = new DataInputStream(resource);
                    }
                    if (stream != null) {
                        // DataInputStream reads big-endian: a short count, then per entry a short
                        // id, a short that is skipped, and for each attribute a value and a short
                        // weight. Ids index the array directly, so each must be below count; ids
                        // may come in any order, and slots named by no id stay null.
                        short count = stream.readShort();
                        loader.gameState.professions = new Profession[count];
                        for (int i = 0; i < count; i++) {
                            short id = stream.readShort();
                            loader.gameState.professions[id] = new Profession();
                            // Read and discarded so the following fields stay aligned.
                            stream.readShort();
                            // The attribute count comes from attributes.length, not from the file,
                            // so the file must hold exactly that many pairs per entry. With 5
                            // attributes an entry takes 2 + 2 + (4 + 2) + (4 + 2) + 3 × (2 + 2) =
                            // 28 bytes.
                            int length = loader.gameState.attributes.length;
                            loader.gameState.professions[id].values = new int[length];
                            loader.gameState.professions[id].weights = new int[length];
                            for (int j = 0; j < length; j++) {
                                // the first two attributes are stored as int, the rest as short
                                if (j == 0 || j == 1) {
                                    loader.gameState.professions[id].values[j] = stream.readInt();
                                } else {
                                    loader.gameState.professions[id].values[j] = stream.readShort();
                                }
                                // The weight is a short for every attribute, the first two
                                // included.
                                loader.gameState.professions[id].weights[j] = stream.readShort();
                            }
                        }
                    }
                    // Closing happens only on the success path; an exception while reading goes
                    // straight to the catch.
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                    // Any failure, including an id outside the array, is printed to standard
                    // output and loading continues; a partly filled professions array stays in
                    // place because it was assigned before the loop.
                    System.out.println(new StringBuffer().append("error at 读职业 readJProfession ").append(e.toString()).toString());
                }
            }
            // Layers are loaded here and again after buildScene; the remaining steps run in this
            // fixed order.
            loader.loadLayers();
            this.game.refreshView();
            loader.loadEnemies();
            loader.loadItems();
            loader.loadEvents();
            loader.loadScripts();
            loader.loadTextures();
            this.game.refreshView();
            loader.loadSounds();
            // System.gc() only requests a collection; it is placed between the heavy loading
            // steps.
            System.gc();
            loader.loadMap(-1);
            // Characters are set up after loadMap(-1), and the player is placed only after the
            // loader is reset.
            loader.initCharacters();
            loader.reset();
            // The player's effect objects are emptied and activeEffects becomes a table with zero
            // rows of two columns, so no effect carries over from an earlier stage.
            this.game.player.effectObjects.removeAllElements();
            this.game.player.activeEffects = new int[0][2];
            // startRow and startCol are narrowed to byte, so values above 127 wrap negative; 130
            // becomes -126.
            this.game.player.place((byte) this.game.player.startRow, (byte) this.game.player.startCol, 30);
            loader.buildScene();
            System.gc();
            loader.loadLayers();
            // counters[49] picks the player's standing look: 0 sets the stand animation for the
            // current direction, any other value plays downEffect through the script runner.
            if (this.game.counters[49] == 0) {
                this.game.setAnimation(this.game.player.standAnimations[GameState.directionIndex(this.game.player.direction)], this.game.player);
            } else {
                this.game.scriptRunner.applyEffect(-1, -1, -1, -1, 2, this.game.player.downEffect, true);
            }
            if (this.game.enemies != null) {
                for (int i = 0; i < this.game.enemies.length; i++) {
                    // Each enemy starts on the stand animation indexed by its spawn state, which
                    // must be a valid index into standAnimations.
                    this.game.setAnimation(this.game.enemies[i].standAnimations[this.game.enemies[i].spawn.state], this.game.enemies[i]);
                }
            }
            loader.prepareTiles();
            loader.finishUnits();
            loader.clearTemp();
            // The loader's work lists are emptied only on the fresh path.
            loader.queue.removeAllElements();
            loader.cache.removeAllElements();
            // update skips its scene logic while overlayActive is true, so clearing it here lets
            // the field scene run.
            this.game.transitions.overlayActive = false;
            this.game.rebuildMap();
            // Scene 401 is the field scene that update handles first, including enemy waves and
            // the key 13 and key 12 shortcuts.
            this.game.sceneId = 401;
        }
        // Messages are cleared on both paths when the list exists.
        if (this.game.messages != null) {
            this.game.messages.removeAllElements();
        }
        this.game.setView(true, 0, 0);
        this.game.loading = false;
        // The load prompt in update sets pendingExit together with inGame false, so a stage loaded
        // from there ends with a fade-out and reset.
        if (this.game.pendingExit) {
            this.game.transitions.startFadeOutAndReset();
        }
        return 1;
    }

    /**
     * Three stages run in order: enemy state machines from enemyStates, path animation of actors
     * in the view grid, then input and scene handling. In the third stage one branch is active per
     * frame, chosen by sceneId 415 first, then savePromptVisible, then all other cases, and most
     * branches return right after acting.
     */
    public final void update() {
        for (int i = 0; i < this.game.enemyStates.length; i++) {
            // Each EnemyState is bound to one actor through unitIndex, and to a template through
            // that actor's type; all three lookups must be valid.
            EnemyState state = this.game.enemyStates[i];
            Unit unit = this.game.actors[state.unitIndex];
            UnitTemplate template = this.game.unitTemplates[unit.type.templateIndex];
            // The player is inside the box when posX lies in [x - hitLeft, x - hitLeft + hitWidth]
            // and posY likewise, both ends inclusive. With x 100, hitLeft 10 and hitWidth 40 the
            // box spans posX 90 to 130. Inside, mode becomes the template's idleMode.
            if (this.game.player.posX >= unit.x - template.hitLeft && this.game.player.posX <= unit.x - template.hitLeft + template.hitWidth
                    && this.game.player.posY >= unit.y - template.hitTop && this.game.player.posY <= unit.y - template.hitTop + template.hitHeight) {
                state.mode = template.idleMode;
            } else if (state.mode != 1) {
                // Outside the box any mode but 1 falls back to 0. Mode 1 persists, so a leap keeps
                // going after the player leaves, until the out-of-view reset below.
                state.mode = 0;
            }
            // Last frame's direction and action are kept so animations are re-applied only when
            // one of them changes.
            byte prevDirection = state.direction;
            byte prevAction = state.action;
            // Mode 0 wanders according to the template kind, mode 1 leaps away from the player,
            // and mode 3 follows the player along x; any other mode changes nothing here.
            switch (state.mode) {
                case 0:
                    switch (template.kind) {
                        case 1:
                            // Every 20th tick a roll of 1 sets direction 4 and a roll of 2 sets
                            // direction 6.
                            if (this.game.tick % 20 == 0) {
                                int roll = this.game.random(1, 2);
                                if (roll == 1) {
                                    state.direction = 4;
                                } else if (roll == 2) {
                                    state.direction = 6;
                                }
                            }
                            if (this.game.tick % 3 == 0) {
                                // Every 3rd tick chance(200) picks walking (action 1) or standing
                                // (action 0).
                                if (this.game.chance(200)) {
                                    state.action = 1;
                                } else {
                                    state.action = 0;
                                }
                            }
                            break;
                        case 2: {
                            // Kind 2 rerolls direction and action on every frame; rolls 1 to 4 map
                            // to directions 4, 6, 2 and 8.
                            int roll = this.game.random(1, 4);
                            if (roll == 1) {
                                state.direction = 4;
                            } else if (roll == 2) {
                                state.direction = 6;
                            } else if (roll == 3) {
                                state.direction = 2;
                            } else if (roll == 4) {
                                state.direction = 8;
                            }
                            if (this.game.chance(700)) {
                                state.action = 1;
                                break;
                            }
                            state.action = 0;
                            break;
                        }
                        case 3:
                            if (this.game.tick % 10 == 0) {
                                // A roll of 0 keeps the current direction; 1 turns to 4 and 2
                                // turns to 6, checked every 10th tick.
                                int roll = this.game.random(0, 2);
                                if (roll == 1) {
                                    state.direction = 4;
                                } else if (roll == 2) {
                                    state.direction = 6;
                                }
                            }
                            break;
                        case 4: {
                            // Kind 4 acts only at the last step of its path, and only once
                            // loopCount equals the path's loop limit. It then switches to
                            // attackPathA, or to attackPathB if it is already on A, so the two
                            // alternate. With a 6-step path and limit 2 the switch happens at
                            // stepIndex 5 with loopCount 2, the state where the animation stage
                            // below parks finished paths.
                            int length = this.game.unitTable.paths[unit.type.pathId].length;
                            if (unit.type.stepIndex == length - 1) {
                                if (unit.type.pathId != template.attackPathA && unit.type.loopCount == this.game.unitTable.loops[unit.type.pathId]) {
                                    this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.attackPathA, true);
                                } else if (unit.type.pathId != template.attackPathB && unit.type.loopCount == this.game.unitTable.loops[unit.type.pathId]) {
                                    this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.attackPathB, true);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 1:
                    // The leap velocity is set only when entering action 2, so it is not reset
                    // while the leap is already running; dy is always -8 and dx is 5 away from the
                    // side of the player, until the unit leaves the view (see below).
                    if (state.action != 2) {
                        if (this.game.player.posX >= unit.x) {
                            state.direction = 4;
                            state.dx = -5;
                            state.dy = -8;
                        } else {
                            state.direction = 6;
                            state.dx = 5;
                            state.dy = -8;
                        }
                        state.action = 2;
                    }
                    break;
                case 3:
                    // Faces the player, direction 6 when the player is at or right of the unit and
                    // 4 otherwise, then uses action 4, which walks until within 36 pixels.
                    if (this.game.player.posX >= unit.x) {
                        state.direction = 6;
                    } else {
                        state.direction = 4;
                    }
                    state.action = 4;
                    break;
                default:
                    break;
            }
            // Action 0 stands, 1 walks, 2 leaps and 4 follows the player; animations are started
            // with applyEffect on the unit's id.
            switch (state.action) {
                case 0:
                    // Standing zeroes the velocity on every frame, even when the animation is not
                    // re-applied.
                    state.dx = 0;
                    state.dy = 0;
                    // Unchanged action and direction means the animation is already running.
                    if (prevAction == state.action && prevDirection == state.direction) {
                        break;
                    }
                    switch (state.direction) {
                        case 2:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.animUp, true);
                            break;
                        case 4:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.animLeft, true);
                            break;
                        case 6:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.animRight, true);
                            break;
                        case 8:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.animDown, true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    // Velocity is written only when action or direction changes, and only on the
                    // axis of the new direction; the other component keeps its earlier value.
                    if (prevAction == state.action && prevDirection == state.direction) {
                        break;
                    }
                    switch (state.direction) {
                        case 2:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.walkUp, true);
                            // Up and left negate speed and narrow it to byte; right and down use
                            // speed unchanged.
                            state.dy = (byte) -state.speed;
                            break;
                        case 4:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.walkLeft, true);
                            state.dx = (byte) -state.speed;
                            break;
                        case 6:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.walkRight, true);
                            state.dx = state.speed;
                            break;
                        case 8:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.walkDown, true);
                            state.dy = state.speed;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // The attack animation is chosen only on a change: A for direction 4 and B for
                    // direction 6.
                    if (prevAction != state.action || prevDirection != state.direction) {
                        switch (state.direction) {
                            case 4:
                                this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.attackPathA, true);
                                break;
                            case 6:
                                this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.attackPathB, true);
                                break;
                            default:
                                break;
                        }
                    }
                    // The leap moves by the stored velocity without a wall check. dy stays -8, so
                    // y falls by 8 per frame; y 200 reaches 160 after 5 frames.
                    unit.x += state.dx;
                    unit.y += state.dy;
                    break;
                case 4: {
                    // Only the horizontal gap counts. Below 36 pixels the unit stops and plays its
                    // attack animation, otherwise it walks toward the player. Player at 150 and
                    // unit at 120 give 30 with direction 6, so attackPathB plays and dx becomes 0.
                    int distance = Math.abs(this.game.player.posX - unit.x);
                    switch (state.direction) {
                        case 4:
                            if (distance < 36) {
                                // The attack animation is skipped only when the unit is already
                                // stopped in the same action and direction; a unit that was still
                                // moving always switches to it.
                                if (state.dx == 0 && prevAction == state.action && prevDirection == state.direction) {
                                    break;
                                }
                                this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.attackPathA, true);
                                state.dx = 0;
                                break;
                            }
                            // Likewise, a unit already walking keeps its walk animation, while one
                            // that was stopped starts it again.
                            if (state.dx != 0 && prevAction == state.action && prevDirection == state.direction) {
                                break;
                            }
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.walkLeft, true);
                            state.dx = (byte) -state.speed;
                            break;
                        case 6:
                            if (distance < 36) {
                                if (state.dx == 0 && prevAction == state.action && prevDirection == state.direction) {
                                    break;
                                }
                                this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.attackPathB, true);
                                state.dx = 0;
                                break;
                            }
                            if (state.dx != 0 && prevAction == state.action && prevDirection == state.direction) {
                                break;
                            }
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.walkRight, true);
                            state.dx = state.speed;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
            // Templates whose idleMode is 1 skip this wall-checked move.
            if (template.idleMode != 1) {
                short x = unit.x;
                short y = unit.y;
                byte dx = state.dx;
                byte dy = state.dy;
                // Both corners must be free to move. A direction outside 2, 4, 6 and 8 leaves both
                // false, so the unit stays put.
                boolean firstFree = false;
                boolean secondFree = false;
                // probe the two leading corners in the moving direction
                switch (state.direction) {
                    case 2:
                        // Corners sit 11 pixels from the centre on each axis; moving up from (50,
                        // 60) probes (39, 49) and (61, 49), each shifted by (dx, dy).
                        firstFree = isWalkable(x - 11, y - 11, dx, dy);
                        secondFree = isWalkable(x + 11, y - 11, dx, dy);
                        break;
                    case 4:
                        firstFree = isWalkable(x - 11, y - 11, dx, dy);
                        secondFree = isWalkable(x - 11, y + 11, dx, dy);
                        break;
                    case 6:
                        firstFree = isWalkable(x + 11, y - 11, dx, dy);
                        secondFree = isWalkable(x + 11, y + 11, dx, dy);
                        break;
                    case 8:
                        firstFree = isWalkable(x - 11, y + 11, dx, dy);
                        secondFree = isWalkable(x + 11, y + 11, dx, dy);
                        break;
                    default:
                        break;
                }
                if (firstFree && secondFree) {
                    unit.x += state.dx;
                    unit.y += state.dy;
                    // Keeps the script runner's copy of the actor position in step with unit.x and
                    // unit.y.
                    this.game.scriptRunner.moveActorTo(unit.id, unit.x, unit.y);
                }
            }
            // A unit that chased outside the visible cell range is put back at its origin in mode
            // 0, facing right. The right edge is compared with >= while the bottom edge uses >, so
            // the check is not symmetric.
            if (state.mode == 1 && (unit.row < this.game.viewTop || unit.row > this.game.viewBottom || unit.col < this.game.viewLeft || unit.col >= this.game.viewRight)) {
                state.mode = 0;
                state.dx = 0;
                state.dy = 0;
                state.direction = 6;
                state.action = 0;
                // The origin is the one stored in the state; animRight matches the reset direction
                // 6, and this call passes false as the last argument.
                unit.x = state.originX;
                unit.y = state.originY;
                this.game.scriptRunner.applyEffect(0, 0, -1, unit.id, 2, template.animRight, false);
            }
        }
        // Second stage: for every layer, each cell in the half-open range [viewTop, viewBottom) ×
        // [viewLeft, viewRight) is looked up in occupancy at row × gridWidth + col. Only actors
        // with movementKind 1 or 2 that are animating advance along their path.
        for (int layer = 0; layer < this.game.layerCount; layer++) {
            for (int row = this.game.viewTop; row < this.game.viewBottom; row++) {
                for (int col = this.game.viewLeft; col < this.game.viewRight; col++) {
                    short unitIndex;
                    ActorType actor;
                    // A negative occupancy entry marks an empty cell; the assignments inside the
                    // condition fetch the index and type in one test.
                    if ((unitIndex = this.game.occupancy[layer][row * this.game.gridWidth + col]) >= 0 && (actor = this.game.actors[unitIndex].type) != null
                            && (actor.movementKind == 1 || actor.movementKind == 2) && this.game.actors[unitIndex].animating) {
                        ActorType unitType;
                        if (unitIndex != -1 && (unitType = this.game.actors[unitIndex].type) != null) {
                            // Kind 1 uses the type's own pathId, kind 2 maps it through
                            // pathAliases.targets first; the outer test admits only these two
                            // kinds, so pathId is never left at -1.
                            short pathId = -1;
                            if (unitType.movementKind == 1) {
                                pathId = unitType.pathId;
                            } else if (unitType.movementKind == 2) {
                                pathId = this.game.pathAliases.targets[unitType.pathId];
                            }
                            // Narrowed to byte, so a path longer than 127 frames would wrap
                            // negative.
                            byte length = (byte) this.game.unitTable.paths[pathId].length;
                            // The current frame id also selects its hold time in frameDurations.
                            short frame = this.game.unitTable.paths[pathId][unitType.stepIndex];
                            unitType.ticks++;
                            // A frame is held for frameDurations[frame] ticks before moving to the
                            // next step.
                            if (unitType.ticks >= this.game.frameDurations[frame]) {
                                // Ticks restart from 0 for the next step.
                                unitType.ticks = 0;
                                unitType.stepIndex++;
                                // Past the last step the loop count grows. A limit of -1 loops
                                // forever by resetting loopCount; otherwise, at the limit, the
                                // unit is parked on its last step. With limit 2 and length 4,
                                // after the second pass stepIndex stays 3 and loopCount 2, and
                                // this branch runs again each time the last frame's hold time
                                // elapses.
                                if (unitType.stepIndex >= length) {
                                    unitType.loopCount++;
                                    unitType.stepIndex = 0;
                                    if (this.game.unitTable.loops[pathId] == -1) {
                                        unitType.loopCount = 0;
                                    } else if (unitType.loopCount >= this.game.unitTable.loops[pathId]) {
                                        unitType.loopCount = this.game.unitTable.loops[pathId];
                                        unitType.stepIndex = (byte) (length - 1);
                                        // Compared with the type's own pathId, not the
                                        // alias-resolved one; while parked, the boss event is
                                        // applied again on each repeat of this branch.
                                        if (unitType.pathId == this.game.bossUnit) {
                                            this.game.scriptRunner.applyEffect(-1, -1, -1, unitIndex, 2, this.game.bossEvent, false);
                                        }
                                    }
                                    // A finished actor leaves animation when a pass ends: both
                                    // counters reset, animating is cleared and
                                    // placeActor(unitIndex, 0, 0, true) is called.
                                    if (unitIndex != -1 && this.game.actors[unitIndex].finished) {
                                        unitType.loopCount = 0;
                                        unitType.stepIndex = 0;
                                        this.game.actors[unitIndex].animating = false;
                                        this.game.scriptRunner.placeActor(unitIndex, 0, 0, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Scene 415 scrolls a list: key 15 raises scrollSpeed up to 10, key 14 lowers it down to
        // 1, key 13 leaves to the menu, and with no key the speed drops straight to 1.
        if (this.game.sceneId == 415) {
            // While gameOver is set the list does not scroll here; the screen leaves once
            // scrollSpeed exceeds 30 or key 13 is pressed.
            if (!this.game.gameOver) {
                if (!this.input.isPressed((byte) 15) && !this.input.isHeld((byte) 15)) {
                    if (!this.input.isPressed((byte) 14) && !this.input.isHeld((byte) 14)) {
                        if (this.input.isPressed((byte) 13)) {
                            // Leaving shows the menu with the default song; the same three calls
                            // recur wherever update returns to the menu.
                            this.game.showMenu(true);
                            this.game.songName = this.game.defaultSong;
                            this.game.menuView.show(this.game.defaultSong, -1);
                        } else {
                            this.game.scrollSpeed = 1;
                        }
                    } else if (this.game.scrollSpeed > 1) {
                        this.game.scrollSpeed--;
                    }
                } else if (this.game.scrollSpeed < 10) {
                    this.game.scrollSpeed++;
                }
                // The screen closes on its own once the last entry has scrolled above the limit;
                // with entries of height 20, gap 4 and 5 entries, that is when scrollY + 96
                // falls below scrollLimit.
                if (this.game.scrollY + (this.game.itemCount - 1) * (this.game.rowHeight + this.game.rowGap) < this.game.scrollLimit) {
                    this.game.showMenu(true);
                    this.game.songName = this.game.defaultSong;
                    this.game.menuView.show(this.game.defaultSong, -1);
                }
                // scrollMode 1 waits until scrollTicks reaches 7 before moving, mode 0 moves every
                // frame, and any other mode never moves here; speed 3 lowers scrollY by 3 per
                // frame.
                if (this.game.scrollMode == 1 && this.game.scrollTicks >= 7) {
                    this.game.scrollY -= this.game.scrollSpeed;
                    return;
                }
                if (this.game.scrollMode == 0) {
                    this.game.scrollY -= this.game.scrollSpeed;
                    return;
                }
            } else if (this.game.scrollSpeed > 30 || this.input.isPressed((byte) 13)) {
                this.game.showMenu(true);
                this.game.songName = this.game.defaultSong;
                this.game.menuView.show(this.game.defaultSong, -1);
                return;
            }
        } else if (this.game.savePromptVisible) {
            this.game.player.updateInput();
            // A saveResult of -1 means the yes/no prompt is still open; option 0 confirms, but
            // only if canSelect(0) allows it, otherwise choice 2 is recorded.
            if (this.game.saveResult == -1) {
                // Picking option 1 just closes the prompt. Every pick sets hoverY to -100 and
                // aimTimer to -1, so the countdown in the field branch, which needs aimTimer above
                // 0, cannot reopen the prompt.
                if (this.input.isPressed((byte) 18) || this.input.isPressed((byte) 12)) {
                    if (this.game.itemCursor == 0) {
                        if (this.game.canSelect(0)) {
                            this.game.saveResult = 1;
                        } else {
                            this.game.saveResult = 2;
                        }
                    } else {
                        this.game.savePromptVisible = false;
                    }
                    this.game.hoverY = -100;
                    this.game.aimTimer = -1;
                    return;
                }
                // Key 13 closes the prompt without recording a result.
                if (this.input.isPressed((byte) 13)) {
                    this.game.savePromptVisible = false;
                    this.game.hoverY = -100;
                    this.game.aimTimer = -1;
                    return;
                }
                if (this.input.isPressed((byte) 16)) {
                    // itemCursor wraps between the two options 0 and 1.
                    this.game.itemCursor--;
                    // The early return happens only on wrap; cursor 0 moved up becomes 1.
                    if (this.game.itemCursor < 0) {
                        this.game.itemCursor = 1;
                        return;
                    }
                } else if (this.input.isPressed((byte) 17)) {
                    this.game.itemCursor++;
                    if (this.game.itemCursor > 1) {
                        this.game.itemCursor = 0;
                        return;
                    }
                }
            } else if (this.input.isPressed((byte) 18)) {
                this.game.savePromptVisible = false;
                this.game.saveResult = -1;
                this.game.hoverY = -100;
                return;
            }
        } else {
            this.game.player.updateInput();
            // Load prompt: keys are read only after holdTicks exceeds 3, that is from the fourth
            // frame after it was reset; it is reset to 0 when the prompt is left with key 13 or
            // option 1.
            if (this.game.loadPromptVisible) {
                this.game.updateMenu();
                this.game.holdTicks++;
                if (this.game.holdTicks > 3) {
                    if (this.input.isPressed((byte) 13)) {
                        this.game.holdTicks = 0;
                        this.game.showMenu(true);
                        this.game.songName = this.game.defaultSong;
                        this.game.menuView.show(this.game.defaultSong, -1);
                        return;
                    }
                    // Cursor movement and choice work only when the first save slot differs from
                    // the fixed literal checked here; otherwise only key 13 responds. saveSlots[0]
                    // must not be null.
                    if (!this.game.saveSlots[0].equals("空存档")) {
                        if (this.input.isPressed((byte) 16)) {
                            this.game.itemCursor--;
                            if (this.game.itemCursor < 0) {
                                this.game.itemCursor = 1;
                                return;
                            }
                        } else if (this.input.isPressed((byte) 17)) {
                            this.game.itemCursor++;
                            if (this.game.itemCursor > 1) {
                                this.game.itemCursor = 0;
                                return;
                            }
                        } else if (this.input.isPressed((byte) 18) || this.input.isPressed((byte) 12)) {
                            // Option 0 sets inGame false, pendingExit true and state 200, so a
                            // following loadStage takes the fresh path and then starts the
                            // fade-out.
                            if (this.game.itemCursor == 0) {
                                this.game.beginGame();
                                this.game.inGame = false;
                                this.game.pendingExit = true;
                                this.game.state = 200;
                                return;
                            }
                            if (this.game.itemCursor == 1) {
                                this.game.holdTicks = 0;
                                this.game.showMenu(true);
                                this.game.songName = this.game.defaultSong;
                                this.game.menuView.show(this.game.defaultSong, -1);
                                return;
                            }
                        }
                    }
                }
            } else {
                // Aiming starts on key 18 only when abilityLevel is above 0, the player's
                // counts[1] is positive and no aim is running. An effect is spawned at the centre
                // of the player's cell and a 20-frame timer is armed; col 3 with cellWidth 16
                // gives centerX 3 × 16 + 8 = 56.
                if (this.game.abilityLevel > 0 && this.input.isPressed((byte) 18) && !this.game.aiming && this.game.player.counts[1] > 0) {
                    this.game.aiming = true;
                    int centerX = this.game.player.col * this.game.cellWidth + (this.game.cellWidth >> 1);
                    int centerY = this.game.player.row * this.game.cellHeight + (this.game.cellHeight >> 1);
                    this.game.spawnEffect(9, 1, centerX, centerY, 11, 30);
                    this.game.aimTimer = 20;
                    this.game.hoverY = -100;
                    return;
                }
                // The timer counts down once per frame and opens the prompt with the cursor on
                // option 0 when it reaches 0; if counts[1] drops to 0 first, aiming ends and the
                // prompt stays closed.
                if (this.game.aiming && !this.game.savePromptVisible && this.game.aimTimer > 0) {
                    this.game.aimTimer--;
                    if (this.game.aimTimer == 0) {
                        this.game.savePromptVisible = true;
                        this.game.itemCursor = 0;
                    }
                    if (this.game.player.counts[1] <= 0) {
                        this.game.aiming = false;
                        this.game.savePromptVisible = false;
                    }
                }
                // From here on, state is reached through scriptRunner.gameState and keys through
                // scriptRunner.input.
                ScriptRunner scriptRunner = this.game.scriptRunner;
                // Dialog frames count up while it is visible, even on frames where the scene logic
                // below is blocked.
                if (scriptRunner.gameState.dialog.visible) {
                    scriptRunner.gameState.dialog.frames++;
                }
                // Scene logic runs only while no overlay is active and keyLocks[4] is clear; when
                // either blocks it, the keyLocks[6] branch at the end applies instead.
                if (!scriptRunner.gameState.transitions.overlayActive && !scriptRunner.gameState.keyLocks[4]) {
                    // A running wait blocks everything else until currentTimeMillis reaches
                    // waitUntil, and holds idleSteps at 0 meanwhile.
                    if (scriptRunner.gameState.waitDuration > 0L) {
                        scriptRunner.gameState.idleSteps = 0;
                        // The frame on which the wait ends does nothing more; scene logic resumes
                        // on the next frame.
                        if (System.currentTimeMillis() >= scriptRunner.gameState.waitUntil) {
                            scriptRunner.gameState.waitDuration = 0L;
                            return;
                        }
                    } else if (scriptRunner.input.isPressed((byte) 13)) {
                        if (scriptRunner.gameState.sceneId == 401 && scriptRunner.gameState.idleSteps > 3) {
                            scriptRunner.gameState.state = 600;
                            scriptRunner.gameState.menuState = -2;
                            return;
                        }
                    } else if (scriptRunner.input.isPressed((byte) 12)) {
                        // Key 12 under the same condition returns to the menu. repaint and
                        // serviceRepaints run while the transition is active, before
                        // showMenu(false), and menuMode is then set to 1.
                        if (scriptRunner.gameState.sceneId == 401 && scriptRunner.gameState.idleSteps > 3) {
                            scriptRunner.gameState.menuView.clear();
                            scriptRunner.gameState.moveTo(100, 25);
                            scriptRunner.gameState.transitions.setTransitionActive(true);
                            scriptRunner.gameThread.canvas.repaint();
                            scriptRunner.gameThread.canvas.serviceRepaints();
                            scriptRunner.gameState.showMenu(false);
                            scriptRunner.gameState.menuMode = 1;
                            scriptRunner.gameState.songName = scriptRunner.gameState.defaultSong;
                            scriptRunner.gameState.menuView.show(scriptRunner.gameState.defaultSong, -1);
                            return;
                        }
                    } else {
                        // previousPhase stays -1 except in scene 401, so the first part of the
                        // stand reset below applies only to frames that started in 401.
                        int previousPhase = -1;
                        switch (scriptRunner.gameState.sceneId) {
                            case 401:
                                previousPhase = scriptRunner.gameState.sceneId;
                                if (scriptRunner.gameState.spawnPending) {
                                    // On spawnTick 0 the enemies are checked: one with respawnMode
                                    // -1 that is selectable is chosen and delays the spawn;
                                    // enemies still attacking (>= 1 or -2) also delay it.
                                    boolean found = false;
                                    boolean ready = true;
                                    // A selectable enemy with respawnMode -1 becomes leaderIndex
                                    // and holds the wave back. If -1 enemies exist but none is
                                    // selectable, every enemy's counts[1] is set to 0 and the
                                    // countdown starts; if none exists, any enemy with respawnMode
                                    // 1 or more, or -2, holds it back.
                                    if (scriptRunner.gameState.spawnTick == 0) {
                                        for (int i = 0; i < scriptRunner.gameState.enemies.length; i++) {
                                            if (scriptRunner.gameState.enemies[i].respawnMode == -1) {
                                                found = true;
                                                if (scriptRunner.gameState.enemies[i].selectable) {
                                                    ready = false;
                                                    // leaderIndex is narrowed to byte.
                                                    scriptRunner.gameState.leaderIndex = (byte) i;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!found) {
                                            for (int i = 0; i < scriptRunner.gameState.enemies.length; i++) {
                                                if (scriptRunner.gameState.enemies[i].respawnMode >= 1 || scriptRunner.gameState.enemies[i].respawnMode == -2) {
                                                    ready = false;
                                                    break;
                                                }
                                            }
                                        } else if (ready) {
                                            for (int i = 0; i < scriptRunner.gameState.enemies.length; i++) {
                                                scriptRunner.gameState.enemies[i].counts[1] = 0;
                                            }
                                        }
                                    }
                                    // While not ready, spawnTick stays 0 and the check repeats
                                    // every frame. Once ready it counts 1 to 29 and wraps to 0 at
                                    // 30, so the wave spawns on the 30th frame counted from the
                                    // successful check.
                                    if (ready) {
                                        scriptRunner.gameState.spawnTick++;
                                        if (scriptRunner.gameState.spawnTick == 30) {
                                            scriptRunner.gameState.spawnTick = 0;
                                        }
                                        if (scriptRunner.gameState.spawnTick == 0) {
                                            // The wave holds one enemy per spawn entry on
                                            // currentMap, built from that entry's template and
                                            // placed at it.
                                            Vector spawned = new Vector();
                                            for (int i = 0; i < scriptRunner.gameState.spawnEntries.length; i++) {
                                                if (scriptRunner.gameState.spawnEntries[i].mapId == scriptRunner.gameState.currentMap) {
                                                    EnemyUnit enemyUnit = new EnemyUnit(scriptRunner.gameState.templates[scriptRunner.gameState.spawnEntries[i].templateIndex]);
                                                    enemyUnit.placeAtSpawn(scriptRunner.gameState.spawnEntries[i], 1, true);
                                                    spawned.addElement(enemyUnit);
                                                    // Prints each added enemy's row and column to
                                                    // standard output.
                                                    System.out.println(new StringBuffer().append("添加敌人 行 ").append(enemyUnit.row).append(" 列 ").append(enemyUnit.col).toString());
                                                }
                                            }
                                            // The old enemies array is replaced as a whole by the
                                            // new wave.
                                            scriptRunner.gameState.enemies = null;
                                            scriptRunner.gameState.enemies = new EnemyUnit[spawned.size()];
                                            for (int i = 0; i < spawned.size(); i++) {
                                                scriptRunner.gameState.enemies[i] = (EnemyUnit) spawned.elementAt(i);
                                            }
                                            // Scroll bounds go back to 0 and the default maxima.
                                            scriptRunner.gameState.minScrollX = 0;
                                            scriptRunner.gameState.minScrollY = 0;
                                            scriptRunner.gameState.maxScrollX = scriptRunner.gameState.defaultScrollX;
                                            scriptRunner.gameState.maxScrollY = scriptRunner.gameState.defaultScrollY;
                                            scriptRunner.gameState.spawnPending = false;
                                            // Clearing spawnPending ends the wave; idleSteps
                                            // restarts at 0, so the key shortcuts wait again.
                                            scriptRunner.gameState.idleSteps = 0;
                                        }
                                    }
                                }
                                break;
                            // Scenes 403 and 411 go straight to the shared frame step below.
                            case 403:
                            case 411:
                                break;
                            // Scenes 412 and 414 carry out ordered moves, one slot per index below
                            // actorCount. targetIds -2 moves the camera, -1 the player, any other
                            // value the actor with that id. Both cases return before the shared
                            // frame step, switching back to scene 401 once no slot is active.
                            case 412:
                            case 414:
                                for (int i = 0; i < scriptRunner.gameState.actorCount; i++) {
                                    if (scriptRunner.gameState.targetActive[i]) {
                                        scriptRunner.gameState.idleSteps = 0;
                                        boolean reachedX = false;
                                        boolean reachedY = false;
                                        if (scriptRunner.gameState.targetIds[i] == -2) {
                                            // scroll the camera towards the ordered position
                                            if (scriptRunner.gameState.targetX[i] > scriptRunner.gameState.cameraX) {
                                                // Each axis moves by targetSpeed at most, otherwise
                                                // by the rest of the distance; target 100, camera 94
                                                // and speed 4 scroll by 4, then by 2.
                                                scriptRunner.gameState.scrollBy(Math.min(scriptRunner.gameState.targetSpeed[i], scriptRunner.gameState.targetX[i] - scriptRunner.gameState.cameraX), 0);
                                            } else if (scriptRunner.gameState.targetX[i] < scriptRunner.gameState.cameraX) {
                                                scriptRunner.gameState.scrollBy(-Math.min(scriptRunner.gameState.targetSpeed[i], scriptRunner.gameState.cameraX - scriptRunner.gameState.targetX[i]), 0);
                                            } else {
                                                reachedX = true;
                                            }
                                            if (scriptRunner.gameState.targetY[i] > scriptRunner.gameState.cameraY) {
                                                scriptRunner.gameState.scrollBy(0, Math.min(scriptRunner.gameState.targetSpeed[i], scriptRunner.gameState.targetY[i] - scriptRunner.gameState.cameraY));
                                            } else if (scriptRunner.gameState.targetY[i] < scriptRunner.gameState.cameraY) {
                                                scriptRunner.gameState.scrollBy(0, -Math.min(scriptRunner.gameState.targetSpeed[i], scriptRunner.gameState.cameraY - scriptRunner.gameState.targetY[i]));
                                            } else {
                                                reachedY = true;
                                            }
                                            // The camera is clamped to [minScroll, maxScroll -
                                            // view size]; maxScrollX 320 with viewWidth 240 caps
                                            // cameraX at 80. When clamping changes the value that
                                            // axis counts as reached, so an unreachable target
                                            // cannot keep the slot active.
                                            int clampedX = Math.max(scriptRunner.gameState.minScrollX, Math.min(scriptRunner.gameState.maxScrollX - scriptRunner.gameState.viewWidth, scriptRunner.gameState.cameraX));
                                            if (scriptRunner.gameState.cameraX != clampedX) {
                                                scriptRunner.gameState.setScrollX(clampedX);
                                                reachedX = true;
                                            }
                                            int clampedY = Math.max(scriptRunner.gameState.minScrollY, Math.min(scriptRunner.gameState.maxScrollY - scriptRunner.gameState.viewHeight, scriptRunner.gameState.cameraY));
                                            if (scriptRunner.gameState.cameraY != clampedY) {
                                                scriptRunner.gameState.setScrollY(clampedY);
                                                reachedY = true;
                                            }
                                            // The slot ends only when both axes are reached in the
                                            // same frame; an axis reached by its last scroll step
                                            // is seen as equal only on the following frame.
                                            if (reachedX && reachedY) {
                                                scriptRunner.gameState.targetActive[i] = false;
                                            }
                                        } else if (scriptRunner.gameState.targetIds[i] == -1) {
                                            // walk the player towards the ordered position
                                            int stepX = 1;
                                            int stepY = 1;
                                            int distX = 0;
                                            int distY = 0;
                                            // Distance per axis is capped by targetSpeed and the
                                            // step holds the sign; target x 80, player x 70 and
                                            // speed 4 give distX 4 and stepX 1.
                                            if (scriptRunner.gameState.targetX[i] > scriptRunner.gameState.player.posX) {
                                                distX = Math.min(scriptRunner.gameState.targetSpeed[i], scriptRunner.gameState.targetX[i] - scriptRunner.gameState.player.posX);
                                                stepX = 1;
                                            } else if (scriptRunner.gameState.targetX[i] < scriptRunner.gameState.player.posX) {
                                                distX = Math.min(scriptRunner.gameState.targetSpeed[i], scriptRunner.gameState.player.posX - scriptRunner.gameState.targetX[i]);
                                                stepX = -1;
                                            } else {
                                                reachedX = true;
                                            }
                                            // The player's y is compared 30 pixels higher, so
                                            // orders aim at that point instead of posY itself.
                                            if (scriptRunner.gameState.targetY[i] > scriptRunner.gameState.player.posY - 30) {
                                                distY = Math.min(scriptRunner.gameState.targetSpeed[i], scriptRunner.gameState.targetY[i] - (scriptRunner.gameState.player.posY - 30));
                                                stepY = 1;
                                            } else if (scriptRunner.gameState.targetY[i] < scriptRunner.gameState.player.posY - 30) {
                                                distY = Math.min(scriptRunner.gameState.targetSpeed[i], scriptRunner.gameState.player.posY - 30 - scriptRunner.gameState.targetY[i]);
                                                stepY = -1;
                                            } else {
                                                reachedY = true;
                                            }
                                            // Without targetFlags the move uses one axis at a
                                            // time, x first; distX 4 and distY 3 move only 4 on x
                                            // this frame.
                                            if (!scriptRunner.gameState.targetFlags[i]) {
                                                if (distX != 0) {
                                                    distY = 0;
                                                    stepY = 0;
                                                } else if (distY != 0) {
                                                    distX = 0;
                                                    stepX = 0;
                                                }
                                            }
                                            // Facing follows only the x step; vertical moves keep
                                            // the previous facing.
                                            if (!reachedX) {
                                                if (stepX < 0) {
                                                    scriptRunner.gameState.player.direction = 4;
                                                } else {
                                                    scriptRunner.gameState.player.direction = 6;
                                                }
                                            }
                                            short trigger = -1;
                                            // With counters[49] at 1, each walking frame plays the
                                            // directional trigger effect when it is 0 or more;
                                            // otherwise the walk animation for the facing is set
                                            // when it is 0 or more.
                                            if (scriptRunner.gameState.counters[49] == 1) {
                                                switch (scriptRunner.gameState.player.direction) {
                                                    case 2:
                                                        trigger = scriptRunner.gameState.player.upTrigger;
                                                        break;
                                                    case 4:
                                                        trigger = scriptRunner.gameState.player.leftTrigger;
                                                        break;
                                                    case 6:
                                                        trigger = scriptRunner.gameState.player.rightTrigger;
                                                        break;
                                                    case 8:
                                                        trigger = scriptRunner.gameState.player.downTrigger;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (trigger >= 0) {
                                                    scriptRunner.applyEffect(0, 0, -1, -1, 2, trigger, false);
                                                }
                                            } else {
                                                short walkAnimation = scriptRunner.gameState.player.walkAnimations[GameState.directionIndex(scriptRunner.gameState.player.direction)];
                                                if (walkAnimation >= 0) {
                                                    scriptRunner.gameState.setAnimation(walkAnimation, scriptRunner.gameState.player);
                                                }
                                            }
                                            if (!reachedX || !reachedY) {
                                                // The player is passed as actor id -1, with the
                                                // current map twice, the signed steps, the capped
                                                // distances and this slot's targetKind.
                                                scriptRunner.moveActor(scriptRunner.gameState.currentMap, -1, scriptRunner.gameState.currentMap, stepX, stepY, 1, distX, distY, scriptRunner.gameState.targetKind[i]);
                                            }
                                            // On arrival the player gets the directional effect or
                                            // stand animation matching the choice made while
                                            // walking, and the slot is freed.
                                            if (reachedX && reachedY) {
                                                if (scriptRunner.gameState.counters[49] == 1) {
                                                    switch (scriptRunner.gameState.player.direction) {
                                                        case 2:
                                                            scriptRunner.applyEffect(0, 0, -1, -1, 2, scriptRunner.gameState.player.upEffect, false);
                                                            break;
                                                        case 4:
                                                            scriptRunner.applyEffect(0, 0, -1, -1, 2, scriptRunner.gameState.player.leftEffect, false);
                                                            break;
                                                        case 6:
                                                            scriptRunner.applyEffect(0, 0, -1, -1, 2, scriptRunner.gameState.player.rightEffect, false);
                                                            break;
                                                        case 8:
                                                            scriptRunner.applyEffect(0, 0, -1, -1, 2, scriptRunner.gameState.player.downEffect, false);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else {
                                                    scriptRunner.gameState.setAnimation(scriptRunner.gameState.player.standAnimations[GameState.directionIndex(scriptRunner.gameState.player.direction)], scriptRunner.gameState.player);
                                                }
                                                scriptRunner.gameState.targetActive[i] = false;
                                            }
                                        } else {
                                            // walk another actor towards the ordered position
                                            int stepX = 1;
                                            int stepY = 1;
                                            int distX = 0;
                                            int distY = 0;
                                            // The id must resolve; the returned index is used on
                                            // actors without a check.
                                            int actorIndex = scriptRunner.findActorIndex(scriptRunner.gameState.targetIds[i]);
                                            if (scriptRunner.gameState.targetX[i] > scriptRunner.gameState.actors[actorIndex].x) {
                                                stepX = 1;
                                                distX = Math.min(scriptRunner.gameState.targetSpeed[i], scriptRunner.gameState.targetX[i] - scriptRunner.gameState.actors[actorIndex].x);
                                            } else if (scriptRunner.gameState.targetX[i] < scriptRunner.gameState.actors[actorIndex].x) {
                                                stepX = -1;
                                                distX = Math.min(scriptRunner.gameState.targetSpeed[i], scriptRunner.gameState.actors[actorIndex].x - scriptRunner.gameState.targetX[i]);
                                            } else {
                                                reachedX = true;
                                            }
                                            if (scriptRunner.gameState.targetY[i] > scriptRunner.gameState.actors[actorIndex].y) {
                                                stepY = 1;
                                                distY = Math.min(scriptRunner.gameState.targetSpeed[i], scriptRunner.gameState.targetY[i] - scriptRunner.gameState.actors[actorIndex].y);
                                            } else if (scriptRunner.gameState.targetY[i] < scriptRunner.gameState.actors[actorIndex].y) {
                                                stepY = -1;
                                                distY = Math.min(scriptRunner.gameState.targetSpeed[i], scriptRunner.gameState.actors[actorIndex].y - scriptRunner.gameState.targetY[i]);
                                            } else {
                                                reachedY = true;
                                            }
                                            // Same one-axis rule as for the player, but only the
                                            // distance is zeroed while the step sign is kept.
                                            if (!scriptRunner.gameState.targetFlags[i]) {
                                                if (distX != 0) {
                                                    distY = 0;
                                                } else if (distY != 0) {
                                                    distX = 0;
                                                }
                                            }
                                            if (!reachedX || !reachedY) {
                                                scriptRunner.moveActor(scriptRunner.gameState.currentMap, scriptRunner.gameState.targetIds[i], scriptRunner.gameState.currentMap, stepX, stepY, 1, distX, distY, scriptRunner.gameState.targetKind[i]);
                                            }
                                            if (reachedX && reachedY) {
                                                scriptRunner.gameState.targetActive[i] = false;
                                            }
                                        }
                                    }
                                }
                                // Any slot still active keeps the scene; once all are done the
                                // scene returns to 401.
                                for (int i = 0; i < scriptRunner.gameState.actorCount; i++) {
                                    if (scriptRunner.gameState.targetActive[i]) {
                                        return;
                                    }
                                }
                                scriptRunner.gameState.sceneId = 401;
                                return;
                            // Any other scene ends the frame here.
                            default:
                                return;
                        }
                        // Shared step for scenes 401, 403 and 411: player update, a frame advance
                        // when canAct allows, the turn count, the clock tick, each enemy's update,
                        // the menu update, then pending scripts.
                        scriptRunner.gameState.player.update();
                        // The hero's animation steps outside its cut-in, then every enemy takes
                        // its turn on the fight clock.
                        if (scriptRunner.gameState.canAct()) {
                            scriptRunner.gameState.advanceFrame();
                        }
                        scriptRunner.gameState.turnCount++;
                        scriptRunner.gameState.timing.clock.tick();
                        for (int i = 0; i < scriptRunner.gameState.enemies.length; i++) {
                            scriptRunner.gameState.enemies[i].update();
                        }
                        scriptRunner.gameState.updateMenu();
                        scriptRunner.runPending();
                        // Resets everyone to standing when the player left STAND on a frame that
                        // started in 401 and changed scene while counters[47] is 0, or when an
                        // overlay or a wait is now active.
                        if ((scriptRunner.gameState.player.actionState != GameState.STAND && previousPhase == 401 && scriptRunner.gameState.sceneId != previousPhase && scriptRunner.gameState.counters[47] == 0)
                                || scriptRunner.gameState.transitions.overlayActive || scriptRunner.gameState.waitDuration > 0L) {
                            // The stand animation is set again only when leaving the SPECIAL state
                            // and the runner does not need a refresh.
                            if (!scriptRunner.needsRefresh && scriptRunner.gameState.player.actionState == GameState.SPECIAL) {
                                scriptRunner.gameState.setAnimation(scriptRunner.gameState.player.standAnimations[GameState.directionIndex(scriptRunner.gameState.player.direction)], scriptRunner.gameState.player);
                            }
                            scriptRunner.gameState.player.actionState = GameState.STAND;
                            int length = scriptRunner.gameState.player.activeEffects.length;
                            // Removing from the last index downwards keeps lower indices valid;
                            // row 0 stays, so 3 rows become 1 and an empty table stays empty.
                            for (int i = length - 1; i >= 1; i--) {
                                scriptRunner.gameState.player.activeEffects = GameState.removeAt(scriptRunner.gameState.player.activeEffects, i);
                            }
                            scriptRunner.gameState.player.effectObjects.removeAllElements();
                            // Every enemy loses its effect objects and returns to the stand
                            // animation of its own direction.
                            if (scriptRunner.gameState.enemies != null) {
                                for (int i = 0; i < scriptRunner.gameState.enemies.length; i++) {
                                    scriptRunner.gameState.enemies[i].effectObjects.removeAllElements();
                                    scriptRunner.gameState.setAnimation(scriptRunner.gameState.enemies[i].standAnimations[GameState.directionIndex(scriptRunner.gameState.enemies[i].direction)], scriptRunner.gameState.enemies[i]);
                                }
                            }
                            scriptRunner.gameState.resetMovement();
                            return;
                        }
                    }
                } else if (scriptRunner.gameState.keyLocks[6]) {
                    scriptRunner.gameState.transitions.overlayActive = false;
                    scriptRunner.gameState.showMenu(false);
                    scriptRunner.gameState.songName = scriptRunner.gameState.defaultSong;
                    scriptRunner.gameState.menuView.show(scriptRunner.gameState.defaultSong, -1);
                    return;
                }
            }
        }
    }

    // true when the tile reached after moving by (dx, dy) is not marked as a wall (1)
    private boolean isWalkable(int x, int y, int dx, int dy) {
        // Pixel position plus offset is divided by the cell size: y 49 with dy -2 and cellHeight
        // 16 gives row 2. Division truncates toward zero, so -1 to -15 also give row 0.
        int row = (y + dy) / this.game.cellHeight;
        int col = (x + dx) / this.game.cellWidth;
        // Clamping keeps points outside the map on the nearest edge tile, so the lookup stays
        // inside walkMap.
        int clampedRow = Math.min(this.game.gridHeight - 1, Math.max(0, row));
        int clampedCol = Math.min(this.game.gridWidth - 1, Math.max(0, col));
        // walkMap is a flat grid indexed row × gridWidth + col, and any value other than 1 counts
        // as walkable.
        if (this.game.walkMap[clampedRow * this.game.gridWidth + clampedCol] != 1) {
            return true;
        }
        return false;
    }

}
