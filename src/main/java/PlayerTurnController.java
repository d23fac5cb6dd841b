import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Drives one frame of the game: loadStage rebuilds the world for a stage, and updateEnemies
 * advances enemy AI, path animation and the input-driven phases; both work directly on the shared
 * GameState passed to the constructor.
 */
public final class PlayerTurnController {

    GameThread owner = null;

    private GameState game = null;

    private KeyInput input = null;

    public PlayerTurnController(GameThread owner, GameState game, KeyInput input) {
        this.owner = owner;
        this.game = game;
        this.input = input;
    }

    /**
     * Loads the stage for the current game; returns 1 on every path. The loading flag is set to
     * true before any data is read and cleared only at the end, so code that checks it sees a
     * half-built world as still loading.
     */
    public final int loadStage() {
        this.game.transitionTimer = 200;
        this.game.menuView.clear();
        DataLoader loader = new DataLoader(this.game);
        this.game.loading = true;
        loader.loadData();
        this.game.resetWorld();
        this.game.initTurn();
        // When already in a game, this resumes from saved cells and active flags instead of
        // reading the full stage data, and both buffers are dropped afterwards.
        if (this.game.inGame) {
            this.game.refreshView();
            for (int i = 0; i < this.game.layout.cells.length; i++) {
                // Each row copies cellCounts[i] + 1 values, so savedCells[i] and cellValues[i]
                // must each hold at least that many entries.
                for (int j = 0; j < this.game.layout.cellCounts[i] + 1; j++) {
                    this.game.layout.cellValues[i][j] = this.game.savedCells[i][j];
                }
            }
            loader.loadLayers();
            loader.prepareTiles();
            // Units are respawned only for stage types 7 and 3; for other types the active flags
            // are discarded without being used.
            if (this.game.stageType == 7 || this.game.stageType == 3) {
                for (int i = 0; i < this.game.activeFlags.length; i++) {
                    if (this.game.activeFlags[i]) {
                        loader.spawnUnit(this.game.unitTable.ids[i]);
                    }
                }
                loader.finishUnits();
            }
            this.game.refreshView();
            loader.clearTemp();
            // Releasing the saved buffers here means a second resume with no fresh save will fail
            // on the null arrays at the copy loop above.
            this.game.savedCells = null;
            this.game.activeFlags = null;
            this.game.refreshUnits();
        } else {
            this.game.setCamera(100, 25);
            this.game.refreshView();
            this.game.dialogBox = new DialogBox(this.game);
            loader.prepare();
            // Professions are read only once; a later load keeps the table already in memory.
            if (loader.game.professions == null) {
                new Vector();
                try {
                    Object obj = null;
                    DataInputStream stream = null;
                    // A missing resource leaves stream null, so the table is silently left null
                    // instead of raising an error.
                    InputStream resource = loader.getClass().getResourceAsStream("/Profession");
                    if (resource != null) {
                        stream = new DataInputStream(resource);
                    }
                    if (stream != null) {
                        short count = stream.readShort();
                        // The table is sized by the stored count, but entries are stored at the id
                        // read from the file; an id at or beyond count throws, and that is
                        // swallowed by the catch below.
                        loader.game.professions = new Profession[count];
                        for (int i = 0; i < count; i++) {
                            short id = stream.readShort();
                            loader.game.professions[id] = new Profession();
                            // This short is read and discarded only to keep the stream aligned
                            // with the record layout.
                            stream.readShort();
                            // The per-profession arrays take their length from the attribute
                            // table, so the file must hold exactly one value/weight pair per
                            // attribute.
                            int length = loader.game.attributes.length;
                            loader.game.professions[id].values = new int[length];
                            loader.game.professions[id].weights = new int[length];
                            for (int j = 0; j < length; j++) {
                                // the first two attributes are stored as int, the rest as short
                                if (j == 0 || j == 1) {
                                    loader.game.professions[id].values[j] = stream.readInt();
                                } else {
                                    loader.game.professions[id].values[j] = stream.readShort();
                                }
                                loader.game.professions[id].weights[j] = stream.readShort();
                            }
                        }
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("error at 读职业 readJProfession ").append(e.toString()).toString());
                }
            }
            loader.loadLayers();
            this.game.refreshView();
            loader.loadEnemies();
            loader.loadItems();
            loader.loadEvents();
            loader.loadScripts();
            loader.loadTextures();
            this.game.refreshView();
            loader.loadSounds();
            // Garbage collection is requested between the heavy load stages to lower peak memory
            // before the map and scene are built.
            System.gc();
            loader.loadMap(-1);
            loader.initCharacters();
            loader.reset();
            // The movement queue and spawn points are emptied before centering so the new map
            // starts with no leftover path from the previous one.
            this.game.map.queue.removeAllElements();
            this.game.map.spawnPoints = new int[0][2];
            this.game.map.centerOn(this.game.map.viewX, this.game.map.viewY, 30);
            loader.buildScene();
            System.gc();
            loader.loadLayers();
            // Flag 49 picks between the two trigger schemes for the player's facing: the direction
            // script table when it is 0, or the down effect applied through the script runner
            // otherwise.
            if (this.game.flags[49] == 0) {
                this.game.triggerEvent(this.game.map.directionScripts[GameState.dirIndex(this.game.map.facing)], this.game.map);
            } else {
                this.game.scriptRunner.applyEffect(-1, -1, -1, -1, 2, this.game.map.downEffect, true);
            }
            if (this.game.enemies != null) {
                for (int i = 0; i < this.game.enemies.length; i++) {
                    this.game.triggerEvent(this.game.enemies[i].directionScripts[this.game.enemies[i].target.typeIndex], this.game.enemies[i]);
                }
            }
            loader.prepareTiles();
            loader.finishUnits();
            loader.clearTemp();
            loader.queue.removeAllElements();
            loader.cache.removeAllElements();
            this.game.transition.active = false;
            this.game.rebuildMap();
            // 401 is the phase the update loop treats as normal free play.
            this.game.phase = 401;
        }
        if (this.game.messages != null) {
            this.game.messages.removeAllElements();
        }
        this.game.setView(true, 0, 0);
        this.game.loading = false;
        // A pending exit, set when a save slot is chosen, restarts the transition once loading has
        // finished.
        if (this.game.pendingExit) {
            this.game.transition.reset();
        }
        return 1;
    }

    /**
     * Per-frame update: first every enemy's mode, action and movement, then the path animation of
     * units in view, and finally the input handling for the current phase.
     */
    public final void updateEnemies() {
        for (int i = 0; i < this.game.enemyStates.length; i++) {
            EnemyState state = this.game.enemyStates[i];
            Unit unit = this.game.units[state.unitIndex];
            UnitTemplate template = this.game.templates[unit.actorType.templateIndex];
            // Mode is reset from the player's position each frame: inside the template's hit box
            // the enemy takes its idle mode, otherwise it drops to mode 0 unless already in mode
            // 1, which is left only by going off-screen further down.
            if (this.game.map.playerX >= unit.x - template.hitLeft && this.game.map.playerX <= unit.x - template.hitLeft + template.hitWidth
                    && this.game.map.playerY >= unit.y - template.hitTop && this.game.map.playerY <= unit.y - template.hitTop + template.hitHeight) {
                state.mode = template.idleMode;
            } else if (state.mode != 1) {
                state.mode = 0;
            }
            // The old direction and action are kept so animation effects are only restarted when
            // one of them changes, not on every frame.
            byte prevDirection = state.direction;
            byte prevAction = state.action;
            switch (state.mode) {
                case 0:
                    switch (template.kind) {
                        case 1:
                            // Kind 1 picks a new left or right heading every 20 ticks and re-rolls
                            // walking or standing every 3 ticks.
                            if (this.game.tick % 20 == 0) {
                                int roll = this.game.randomInt(1, 2);
                                if (roll == 1) {
                                    state.direction = 4;
                                } else if (roll == 2) {
                                    state.direction = 6;
                                }
                            }
                            if (this.game.tick % 3 == 0) {
                                if (this.game.chance(200)) {
                                    state.action = 1;
                                } else {
                                    state.action = 0;
                                }
                            }
                            break;
                        case 2: {
                            // Kind 2 re-rolls all four directions and the action on every frame,
                            // so its heading is not held between frames.
                            int roll = this.game.randomInt(1, 4);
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
                                // The range includes 0, which keeps the current heading, so about
                                // one roll in three does not turn.
                                int roll = this.game.randomInt(0, 2);
                                if (roll == 1) {
                                    state.direction = 4;
                                } else if (roll == 2) {
                                    state.direction = 6;
                                }
                            }
                            break;
                        case 4: {
                            // Kind 4 switches to an attack path once the current path has reached
                            // its last step and played all of its loops.
                            int length = this.game.unitTable.paths[unit.actorType.pathId].length;
                            if (unit.actorType.stepIndex == length - 1) {
                                if (unit.actorType.pathId != template.attackPathA && unit.actorType.loopCount == this.game.unitTable.loops[unit.actorType.pathId]) {
                                    this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.attackPathA, true);
                                } else if (unit.actorType.pathId != template.attackPathB && unit.actorType.loopCount == this.game.unitTable.loops[unit.actorType.pathId]) {
                                    this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.attackPathB, true);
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
                    // while the leap is already running; dy is always -8 and dx is 5 toward the
                    // side of the player.
                    if (state.action != 2) {
                        if (this.game.map.playerX >= unit.x) {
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
                    // Mode 3 faces the player and uses action 4, which walks toward them and stops
                    // to attack within 36 pixels.
                    if (this.game.map.playerX >= unit.x) {
                        state.direction = 6;
                    } else {
                        state.direction = 4;
                    }
                    state.action = 4;
                    break;
                default:
                    break;
            }
            switch (state.action) {
                case 0:
                    // Standing clears velocity every frame, but the facing animation is started
                    // again only after a change.
                    state.dx = 0;
                    state.dy = 0;
                    if (prevAction == state.action && prevDirection == state.direction) {
                        break;
                    }
                    switch (state.direction) {
                        case 2:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.animUp, true);
                            break;
                        case 4:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.animLeft, true);
                            break;
                        case 6:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.animRight, true);
                            break;
                        case 8:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.animDown, true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    if (prevAction == state.action && prevDirection == state.direction) {
                        break;
                    }
                    switch (state.direction) {
                        case 2:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.walkUp, true);
                            // The cast keeps the negated speed in the byte range of dx and dy.
                            state.dy = (byte) -state.speed;
                            break;
                        case 4:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.walkLeft, true);
                            state.dx = (byte) -state.speed;
                            break;
                        case 6:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.walkRight, true);
                            state.dx = state.speed;
                            break;
                        case 8:
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.walkDown, true);
                            state.dy = state.speed;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    if (prevAction != state.action || prevDirection != state.direction) {
                        switch (state.direction) {
                            case 4:
                                this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.attackPathA, true);
                                break;
                            case 6:
                                this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.attackPathB, true);
                                break;
                            default:
                                break;
                        }
                    }
                    // Action 2 moves the unit here, and the collision step below may move it a
                    // second time by the same dx and dy.
                    unit.x += state.dx;
                    unit.y += state.dy;
                    break;
                case 4: {
                    int distance = Math.abs(this.game.map.playerX - unit.x);
                    switch (state.direction) {
                        case 4:
                            // Within 36 pixels horizontally the enemy stops and attacks; dx
                            // doubles as a flag for whether it was walking, so each animation is
                            // restarted only when switching between walking and attacking.
                            if (distance < 36) {
                                if (state.dx == 0 && prevAction == state.action && prevDirection == state.direction) {
                                    break;
                                }
                                this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.attackPathA, true);
                                state.dx = 0;
                                break;
                            }
                            if (state.dx != 0 && prevAction == state.action && prevDirection == state.direction) {
                                break;
                            }
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.walkLeft, true);
                            state.dx = (byte) -state.speed;
                            break;
                        case 6:
                            if (distance < 36) {
                                if (state.dx == 0 && prevAction == state.action && prevDirection == state.direction) {
                                    break;
                                }
                                this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.attackPathB, true);
                                state.dx = 0;
                                break;
                            }
                            if (state.dx != 0 && prevAction == state.action && prevDirection == state.direction) {
                                break;
                            }
                            this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.walkRight, true);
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
            // Units whose template idle mode is 1 skip the wall check and are not moved by it.
            if (template.idleMode != 1) {
                short x = unit.x;
                short y = unit.y;
                byte dx = state.dx;
                byte dy = state.dy;
                boolean firstFree = false;
                boolean secondFree = false;
                // probe the two leading corners in the moving direction
                switch (state.direction) {
                    case 2:
                        // The probes sit 11 pixels from the center, so the unit is treated as a
                        // 22-pixel square when testing walls.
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
                // The move happens only if both corners are free; otherwise the unit stays in
                // place for this frame without sliding along the wall.
                if (firstFree && secondFree) {
                    unit.x += state.dx;
                    unit.y += state.dy;
                    this.game.scriptRunner.moveActorTo(unit.unitId, unit.x, unit.y);
                }
            }
            // A unit that chased outside the visible cell range is put back at its origin in mode
            // 0, facing right. The right edge is compared with >= while the others use <, so the
            // check is not symmetric.
            if (state.mode == 1 && (unit.cellY < this.game.viewMinY || unit.cellY > this.game.viewMaxY || unit.cellX < this.game.viewMinX || unit.cellX >= this.game.viewMaxX)) {
                state.mode = 0;
                state.dx = 0;
                state.dy = 0;
                state.direction = 6;
                state.action = 0;
                unit.x = state.originX;
                unit.y = state.originY;
                this.game.scriptRunner.applyEffect(0, 0, -1, unit.unitId, 2, template.animRight, false);
            }
        }
        // Only cells inside the view window are scanned, so units off-screen do not advance their
        // animation.
        for (int layer = 0; layer < this.game.layerCount; layer++) {
            for (int row = this.game.viewMinY; row < this.game.viewMaxY; row++) {
                for (int col = this.game.viewMinX; col < this.game.viewMaxX; col++) {
                    short unitIndex;
                    ActorType actor;
                    if ((unitIndex = this.game.cellUnits[layer][row * this.game.mapCols + col]) >= 0 && (actor = this.game.units[unitIndex].actorType) != null
                            && (actor.movementKind == 1 || actor.movementKind == 2) && this.game.units[unitIndex].animating) {
                        short index = unitIndex;
                        ActorType anim;
                        if (index != -1 && (anim = this.game.units[index].actorType) != null) {
                            short pathId = -1;
                            if (anim.movementKind == 1) {
                                pathId = anim.pathId;
                            } else if (anim.movementKind == 2) {
                                // Movement kind 2 finds its path through the alias table instead
                                // of using pathId directly.
                                pathId = this.game.pathAliases.targets[anim.pathId];
                            }
                            byte length = (byte) this.game.unitTable.paths[pathId].length;
                            short frame = this.game.unitTable.paths[pathId][anim.stepIndex];
                            anim.ticks++;
                            // A frame is held for frameTicks[frame] ticks before moving to the
                            // next step.
                            if (anim.ticks >= this.game.frameTicks[frame]) {
                                anim.ticks = 0;
                                anim.stepIndex++;
                                if (anim.stepIndex >= length) {
                                    anim.loopCount++;
                                    anim.stepIndex = 0;
                                    // A loop count of -1 means the path repeats forever; any other
                                    // value stops on the last step once that many loops have
                                    // played.
                                    if (this.game.unitTable.loops[pathId] == -1) {
                                        anim.loopCount = 0;
                                    } else if (anim.loopCount >= this.game.unitTable.loops[pathId]) {
                                        anim.loopCount = this.game.unitTable.loops[pathId];
                                        anim.stepIndex = (byte) (length - 1);
                                        // Reaching the end on the boss path fires the boss event.
                                        if (anim.pathId == this.game.bossUnit) {
                                            this.game.scriptRunner.applyEffect(-1, -1, -1, index, 2, this.game.bossEvent, false);
                                        }
                                    }
                                    // A unit marked finished stops animating and is placed at (0,
                                    // 0) when its path wraps.
                                    if (index != -1 && this.game.units[index].finished) {
                                        anim.loopCount = 0;
                                        anim.stepIndex = 0;
                                        this.game.units[index].animating = false;
                                        this.game.scriptRunner.placeActor(index, 0, 0, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Phase 415 is a scrolling screen: key 15 speeds it up to at most 10, key 14 slows it down
        // to at least 1, and key 13 leaves to the menu.
        if (this.game.phase == 415) {
            if (!this.game.gameOver) {
                if (!this.input.isPressed((byte) 15) && !this.input.isHeld((byte) 15)) {
                    if (!this.input.isPressed((byte) 14) && !this.input.isHeld((byte) 14)) {
                        if (this.input.isPressed((byte) 13)) {
                            this.game.showMenu(true);
                            this.game.returnScreen = this.game.nextScreen;
                            this.game.menuView.show(this.game.nextScreen, -1);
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
                // with entries of height 20, gap 4 and 5 entries, that is when scrollOffset + 96
                // falls below scrollLimit.
                if (this.game.scrollOffset + (this.game.entryCount - 1) * (this.game.entryHeight + this.game.entryGap) < this.game.scrollLimit) {
                    this.game.showMenu(true);
                    this.game.returnScreen = this.game.nextScreen;
                    this.game.menuView.show(this.game.nextScreen, -1);
                }
                // In scroll mode 1 the offset moves only after scrollTicks has reached 7; in mode
                // 0 it moves every frame.
                if (this.game.scrollMode == 1 && this.game.scrollTicks >= 7) {
                    this.game.scrollOffset -= this.game.scrollSpeed;
                    return;
                }
                if (this.game.scrollMode == 0) {
                    this.game.scrollOffset -= this.game.scrollSpeed;
                    return;
                }
            } else if (this.game.scrollSpeed > 30 || this.input.isPressed((byte) 13)) {
                this.game.showMenu(true);
                this.game.returnScreen = this.game.nextScreen;
                this.game.menuView.show(this.game.nextScreen, -1);
                return;
            }
        } else if (this.game.confirming) {
            this.game.map.updateInput();
            // A confirmChoice of -1 means the yes/no prompt is still open; option 0 confirms, but
            // only if canSelect(0) allows it, otherwise choice 2 is recorded.
            if (this.game.confirmChoice == -1) {
                if (this.input.isPressed((byte) 18) || this.input.isPressed((byte) 12)) {
                    if (this.game.optionIndex == 0) {
                        if (this.game.canSelect(0)) {
                            this.game.confirmChoice = 1;
                        } else {
                            this.game.confirmChoice = 2;
                        }
                    } else {
                        this.game.confirming = false;
                    }
                    // Setting hoverY to -100 places the hover marker off-screen when the prompt
                    // closes.
                    this.game.hoverY = -100;
                    this.game.aimTimer = -1;
                    return;
                }
                if (this.input.isPressed((byte) 13)) {
                    this.game.confirming = false;
                    this.game.hoverY = -100;
                    this.game.aimTimer = -1;
                    return;
                }
                if (this.input.isPressed((byte) 16)) {
                    // optionIndex wraps between the two options 0 and 1.
                    this.game.optionIndex--;
                    if (this.game.optionIndex < 0) {
                        this.game.optionIndex = 1;
                        return;
                    }
                } else if (this.input.isPressed((byte) 17)) {
                    this.game.optionIndex++;
                    if (this.game.optionIndex > 1) {
                        this.game.optionIndex = 0;
                        return;
                    }
                }
            } else if (this.input.isPressed((byte) 18)) {
                this.game.confirming = false;
                this.game.confirmChoice = -1;
                this.game.hoverY = -100;
                return;
            }
        } else {
            this.game.map.updateInput();
            if (this.game.saveMenu) {
                this.game.updateMenu();
                this.game.holdTicks++;
                // Input is ignored for the first few frames after the save menu opens, so the key
                // press that opened it does not also pick an option.
                if (this.game.holdTicks > 3) {
                    if (this.input.isPressed((byte) 13)) {
                        this.game.holdTicks = 0;
                        this.game.showMenu(true);
                        this.game.returnScreen = this.game.nextScreen;
                        this.game.menuView.show(this.game.nextScreen, -1);
                        return;
                    }
                    // An empty first slot allows only backing out; loading and the option cursor
                    // need a real save.
                    if (!this.game.saveNames[0].equals("空存档")) {
                        if (this.input.isPressed((byte) 16)) {
                            this.game.optionIndex--;
                            if (this.game.optionIndex < 0) {
                                this.game.optionIndex = 1;
                                return;
                            }
                        } else if (this.input.isPressed((byte) 17)) {
                            this.game.optionIndex++;
                            if (this.game.optionIndex > 1) {
                                this.game.optionIndex = 0;
                                return;
                            }
                        } else if (this.input.isPressed((byte) 18) || this.input.isPressed((byte) 12)) {
                            if (this.game.optionIndex == 0) {
                                // inGame is cleared and pendingExit set so that the next loadStage
                                // takes the full-load path and restarts the transition.
                                this.game.beginGame();
                                this.game.inGame = false;
                                this.game.pendingExit = true;
                                this.game.transitionTimer = 200;
                                return;
                            }
                            if (this.game.optionIndex == 1) {
                                this.game.holdTicks = 0;
                                this.game.showMenu(true);
                                this.game.returnScreen = this.game.nextScreen;
                                this.game.menuView.show(this.game.nextScreen, -1);
                                return;
                            }
                        }
                    }
                }
            } else {
                // Aiming needs an ability level above zero, a charge in counts[1], and no aim
                // already in progress.
                if (this.game.abilityLevel > 0 && this.input.isPressed((byte) 18) && !this.game.aiming && this.game.map.counts[1] > 0) {
                    this.game.aiming = true;
                    // Tile centers: with 16-pixel tiles, column 3 gives 3*16 + 8 = 56.
                    int centerX = this.game.map.col * this.game.tileWidth + (this.game.tileWidth >> 1);
                    int centerY = this.game.map.row * this.game.tileHeight + (this.game.tileHeight >> 1);
                    this.game.spawnEffect(9, 1, centerX, centerY, 11, 30);
                    // After 20 frames of aiming the confirmation prompt opens; it is cancelled if
                    // the charges run out first.
                    this.game.aimTimer = 20;
                    this.game.hoverY = -100;
                    return;
                }
                if (this.game.aiming && !this.game.confirming && this.game.aimTimer > 0) {
                    this.game.aimTimer--;
                    if (this.game.aimTimer == 0) {
                        this.game.confirming = true;
                        this.game.optionIndex = 0;
                    }
                    if (this.game.map.counts[1] <= 0) {
                        this.game.aiming = false;
                        this.game.confirming = false;
                    }
                }
                ScriptRunner scriptRunner = this.game.scriptRunner;
                if (scriptRunner.gameState.dialogBox.visible) {
                    scriptRunner.gameState.dialogBox.frames++;
                }
                // Input is handled only when no transition is running and key lock 4 is off.
                if (!scriptRunner.gameState.transition.active && !scriptRunner.gameState.keyLocks[4]) {
                    // While a timed pause is running, nothing else is processed and the idle
                    // counter stays at 0.
                    if (scriptRunner.gameState.pauseDuration > 0L) {
                        scriptRunner.gameState.idleTicks = 0;
                        if (System.currentTimeMillis() >= scriptRunner.gameState.pauseDeadline) {
                            scriptRunner.gameState.pauseDuration = 0L;
                            return;
                        }
                    } else if (scriptRunner.input.isPressed((byte) 13)) {
                        // Menu keys react only in free play and after more than 3 idle ticks, so a
                        // key press that just ended a script does not open a menu.
                        if (scriptRunner.gameState.phase == 401 && scriptRunner.gameState.idleTicks > 3) {
                            scriptRunner.gameState.transitionTimer = 600;
                            scriptRunner.gameState.nextAction = -2;
                            return;
                        }
                    } else if (scriptRunner.input.isPressed((byte) 12)) {
                        if (scriptRunner.gameState.phase == 401 && scriptRunner.gameState.idleTicks > 3) {
                            scriptRunner.gameState.menuView.clear();
                            scriptRunner.gameState.setCamera(100, 25);
                            scriptRunner.gameState.transition.setActive(true);
                            // The repaint is forced before the menu opens so the active transition
                            // is drawn first.
                            scriptRunner.midlet.canvas.repaint();
                            scriptRunner.midlet.canvas.serviceRepaints();
                            scriptRunner.gameState.showMenu(false);
                            scriptRunner.gameState.menuMode = 1;
                            scriptRunner.gameState.returnScreen = scriptRunner.gameState.nextScreen;
                            scriptRunner.gameState.menuView.show(scriptRunner.gameState.nextScreen, -1);
                            return;
                        }
                    } else {
                        int previousPhase = -1;
                        switch (scriptRunner.gameState.phase) {
                            case 401:
                                previousPhase = scriptRunner.gameState.phase;
                                if (scriptRunner.gameState.spawnPending) {
                                    // On spawnTick 0 the enemies are checked: one with attackState
                                    // -1 that is selectable is chosen and delays the spawn;
                                    // enemies still attacking (>= 1 or -2) also delay it.
                                    boolean found = false;
                                    boolean ready = true;
                                    if (scriptRunner.gameState.spawnTick == 0) {
                                        for (int i = 0; i < scriptRunner.gameState.enemies.length; i++) {
                                            if (scriptRunner.gameState.enemies[i].attackState == -1) {
                                                found = true;
                                                if (scriptRunner.gameState.enemies[i].selectable) {
                                                    ready = false;
                                                    scriptRunner.gameState.selectedEnemy = (byte) i;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!found) {
                                            for (int i = 0; i < scriptRunner.gameState.enemies.length; i++) {
                                                if (scriptRunner.gameState.enemies[i].attackState >= 1 || scriptRunner.gameState.enemies[i].attackState == -2) {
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
                                    if (ready) {
                                        // The spawn fires once every 30 ticks after the enemies
                                        // are ready.
                                        scriptRunner.gameState.spawnTick++;
                                        if (scriptRunner.gameState.spawnTick == 30) {
                                            scriptRunner.gameState.spawnTick = 0;
                                        }
                                        if (scriptRunner.gameState.spawnTick == 0) {
                                            Vector vector = new Vector();
                                            for (int i = 0; i < scriptRunner.gameState.spawnEntries.length; i++) {
                                                if (scriptRunner.gameState.spawnEntries[i].team == scriptRunner.gameState.currentTeam) {
                                                    EnemyUnit enemyUnit = new EnemyUnit(scriptRunner.gameState.unitTemplates[scriptRunner.gameState.spawnEntries[i].templateIndex]);
                                                    enemyUnit.pursue(scriptRunner.gameState.spawnEntries[i], 1, true);
                                                    vector.addElement(enemyUnit);
                                                    System.out.println(new StringBuffer().append("添加敌人 行 ").append(enemyUnit.row).append(" 列 ").append(enemyUnit.col).toString());
                                                }
                                            }
                                            // The enemy array is replaced with only the spawn
                                            // entries of the current team, and scrolling is reset
                                            // to the default bounds.
                                            scriptRunner.gameState.enemies = null;
                                            scriptRunner.gameState.enemies = new EnemyUnit[vector.size()];
                                            for (int i = 0; i < vector.size(); i++) {
                                                scriptRunner.gameState.enemies[i] = (EnemyUnit) vector.elementAt(i);
                                            }
                                            scriptRunner.gameState.minScrollX = 0;
                                            scriptRunner.gameState.minScrollY = 0;
                                            scriptRunner.gameState.maxScrollX = scriptRunner.gameState.defaultScrollX;
                                            scriptRunner.gameState.maxScrollY = scriptRunner.gameState.defaultScrollY;
                                            scriptRunner.gameState.spawnPending = false;
                                            scriptRunner.gameState.idleTicks = 0;
                                        }
                                    }
                                }
                                break;
                            case 403:
                            case 411:
                                break;
                            case 412:
                            case 414:
                                // Phases 412 and 414 run scripted orders; the phase goes back to
                                // 401 only after every pending order has finished.
                                for (int i = 0; i < scriptRunner.gameState.unitCount; i++) {
                                    if (scriptRunner.gameState.orderPending[i]) {
                                        scriptRunner.gameState.idleTicks = 0;
                                        boolean reachedX = false;
                                        boolean reachedY = false;
                                        if (scriptRunner.gameState.orderTarget[i] == -2) {
                                            // scroll the camera towards the ordered position
                                            if (scriptRunner.gameState.orderX[i] > scriptRunner.gameState.scrollX) {
                                                scriptRunner.gameState.scrollBy(Math.min(scriptRunner.gameState.orderSpeed[i], scriptRunner.gameState.orderX[i] - scriptRunner.gameState.scrollX), 0);
                                            } else if (scriptRunner.gameState.orderX[i] < scriptRunner.gameState.scrollX) {
                                                scriptRunner.gameState.scrollBy(-Math.min(scriptRunner.gameState.orderSpeed[i], scriptRunner.gameState.scrollX - scriptRunner.gameState.orderX[i]), 0);
                                            } else {
                                                reachedX = true;
                                            }
                                            if (scriptRunner.gameState.orderY[i] > scriptRunner.gameState.scrollY) {
                                                scriptRunner.gameState.scrollBy(0, Math.min(scriptRunner.gameState.orderSpeed[i], scriptRunner.gameState.orderY[i] - scriptRunner.gameState.scrollY));
                                            } else if (scriptRunner.gameState.orderY[i] < scriptRunner.gameState.scrollY) {
                                                scriptRunner.gameState.scrollBy(0, -Math.min(scriptRunner.gameState.orderSpeed[i], scriptRunner.gameState.scrollY - scriptRunner.gameState.orderY[i]));
                                            } else {
                                                reachedY = true;
                                            }
                                            // Clamping the scroll to its bounds also counts as
                                            // reaching the target, so an order for a position out
                                            // of range still ends.
                                            int max = Math.max(scriptRunner.gameState.minScrollX, Math.min(scriptRunner.gameState.maxScrollX - scriptRunner.gameState.viewWidth, scriptRunner.gameState.scrollX));
                                            if (scriptRunner.gameState.scrollX != max) {
                                                scriptRunner.gameState.setScrollX(max);
                                                reachedX = true;
                                            }
                                            int max2 = Math.max(scriptRunner.gameState.minScrollY, Math.min(scriptRunner.gameState.maxScrollY - scriptRunner.gameState.viewHeight, scriptRunner.gameState.scrollY));
                                            if (scriptRunner.gameState.scrollY != max2) {
                                                scriptRunner.gameState.setScrollY(max2);
                                                reachedY = true;
                                            }
                                            if (reachedX && reachedY) {
                                                scriptRunner.gameState.orderPending[i] = false;
                                            }
                                        } else if (scriptRunner.gameState.orderTarget[i] == -1) {
                                            // walk the player towards the ordered position
                                            int stepX = 1;
                                            int stepY = 1;
                                            int distX = 0;
                                            int distY = 0;
                                            if (scriptRunner.gameState.orderX[i] > scriptRunner.gameState.map.playerX) {
                                                distX = Math.min(scriptRunner.gameState.orderSpeed[i], scriptRunner.gameState.orderX[i] - scriptRunner.gameState.map.playerX);
                                                stepX = 1;
                                            } else if (scriptRunner.gameState.orderX[i] < scriptRunner.gameState.map.playerX) {
                                                distX = Math.min(scriptRunner.gameState.orderSpeed[i], scriptRunner.gameState.map.playerX - scriptRunner.gameState.orderX[i]);
                                                stepX = -1;
                                            } else {
                                                reachedX = true;
                                            }
                                            // The player's y is compared 30 pixels higher, so
                                            // orders aim at that point instead of playerY itself.
                                            if (scriptRunner.gameState.orderY[i] > scriptRunner.gameState.map.playerY - 30) {
                                                distY = Math.min(scriptRunner.gameState.orderSpeed[i], scriptRunner.gameState.orderY[i] - (scriptRunner.gameState.map.playerY - 30));
                                                stepY = 1;
                                            } else if (scriptRunner.gameState.orderY[i] < scriptRunner.gameState.map.playerY - 30) {
                                                distY = Math.min(scriptRunner.gameState.orderSpeed[i], scriptRunner.gameState.map.playerY - 30 - scriptRunner.gameState.orderY[i]);
                                                stepY = -1;
                                            } else {
                                                reachedY = true;
                                            }
                                            // Without diagonal movement the horizontal part goes
                                            // first, and vertical movement starts only once x has
                                            // been reached.
                                            if (!scriptRunner.gameState.allowDiagonal[i]) {
                                                if (distX != 0) {
                                                    distY = 0;
                                                    stepY = 0;
                                                } else if (distY != 0) {
                                                    distX = 0;
                                                    stepX = 0;
                                                }
                                            }
                                            if (!reachedX) {
                                                if (stepX < 0) {
                                                    scriptRunner.gameState.map.facing = 4;
                                                } else {
                                                    scriptRunner.gameState.map.facing = 6;
                                                }
                                            }
                                            short trigger = -1;
                                            // Flag 49 selects effect triggers by facing instead of
                                            // the direction script table, matching the choice made
                                            // in loadStage.
                                            if (scriptRunner.gameState.flags[49] == 1) {
                                                switch (scriptRunner.gameState.map.facing) {
                                                    case 2:
                                                        trigger = scriptRunner.gameState.map.upTrigger;
                                                        break;
                                                    case 4:
                                                        trigger = scriptRunner.gameState.map.leftTrigger;
                                                        break;
                                                    case 6:
                                                        trigger = scriptRunner.gameState.map.rightTrigger;
                                                        break;
                                                    case 8:
                                                        trigger = scriptRunner.gameState.map.downTrigger;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (trigger >= 0) {
                                                    scriptRunner.applyEffect(0, 0, -1, -1, 2, trigger, false);
                                                }
                                            } else {
                                                short script = scriptRunner.gameState.map.directionTriggers[GameState.dirIndex(scriptRunner.gameState.map.facing)];
                                                if (script >= 0) {
                                                    scriptRunner.gameState.triggerEvent(script, scriptRunner.gameState.map);
                                                }
                                            }
                                            if (!reachedX || !reachedY) {
                                                scriptRunner.moveActor(scriptRunner.gameState.currentTeam, -1, scriptRunner.gameState.currentTeam, stepX, stepY, 1, distX, distY, scriptRunner.gameState.orderStyle[i]);
                                            }
                                            if (reachedX && reachedY) {
                                                if (scriptRunner.gameState.flags[49] == 1) {
                                                    switch (scriptRunner.gameState.map.facing) {
                                                        case 2:
                                                            scriptRunner.applyEffect(0, 0, -1, -1, 2, scriptRunner.gameState.map.upEffect, false);
                                                            break;
                                                        case 4:
                                                            scriptRunner.applyEffect(0, 0, -1, -1, 2, scriptRunner.gameState.map.leftEffect, false);
                                                            break;
                                                        case 6:
                                                            scriptRunner.applyEffect(0, 0, -1, -1, 2, scriptRunner.gameState.map.rightEffect, false);
                                                            break;
                                                        case 8:
                                                            scriptRunner.applyEffect(0, 0, -1, -1, 2, scriptRunner.gameState.map.downEffect, false);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else {
                                                    scriptRunner.gameState.triggerEvent(scriptRunner.gameState.map.directionScripts[GameState.dirIndex(scriptRunner.gameState.map.facing)], scriptRunner.gameState.map);
                                                }
                                                scriptRunner.gameState.orderPending[i] = false;
                                            }
                                        } else {
                                            // walk another actor towards the ordered position
                                            int stepX = 1;
                                            int stepY = 1;
                                            int distX = 0;
                                            int distY = 0;
                                            // The index found here is used without a check, so the
                                            // order target must name an existing actor.
                                            int actorIndex = scriptRunner.findActorIndex(scriptRunner.gameState.orderTarget[i]);
                                            if (scriptRunner.gameState.orderX[i] > scriptRunner.gameState.units[actorIndex].x) {
                                                stepX = 1;
                                                distX = Math.min(scriptRunner.gameState.orderSpeed[i], scriptRunner.gameState.orderX[i] - scriptRunner.gameState.units[actorIndex].x);
                                            } else if (scriptRunner.gameState.orderX[i] < scriptRunner.gameState.units[actorIndex].x) {
                                                stepX = -1;
                                                distX = Math.min(scriptRunner.gameState.orderSpeed[i], scriptRunner.gameState.units[actorIndex].x - scriptRunner.gameState.orderX[i]);
                                            } else {
                                                reachedX = true;
                                            }
                                            if (scriptRunner.gameState.orderY[i] > scriptRunner.gameState.units[actorIndex].y) {
                                                stepY = 1;
                                                distY = Math.min(scriptRunner.gameState.orderSpeed[i], scriptRunner.gameState.orderY[i] - scriptRunner.gameState.units[actorIndex].y);
                                            } else if (scriptRunner.gameState.orderY[i] < scriptRunner.gameState.units[actorIndex].y) {
                                                stepY = -1;
                                                distY = Math.min(scriptRunner.gameState.orderSpeed[i], scriptRunner.gameState.units[actorIndex].y - scriptRunner.gameState.orderY[i]);
                                            } else {
                                                reachedY = true;
                                            }
                                            // Unlike the player branch, stepX and stepY are left
                                            // as they are here; only the distance is set to zero.
                                            if (!scriptRunner.gameState.allowDiagonal[i]) {
                                                if (distX != 0) {
                                                    distY = 0;
                                                } else if (distY != 0) {
                                                    distX = 0;
                                                }
                                            }
                                            if (!reachedX || !reachedY) {
                                                scriptRunner.moveActor(scriptRunner.gameState.currentTeam, actorIndex, scriptRunner.gameState.currentTeam, stepX, stepY, 1, distX, distY, scriptRunner.gameState.orderStyle[i]);
                                            }
                                            if (reachedX && reachedY) {
                                                scriptRunner.gameState.orderPending[i] = false;
                                            }
                                        }
                                    }
                                }
                                for (int i = 0; i < scriptRunner.gameState.unitCount; i++) {
                                    if (scriptRunner.gameState.orderPending[i]) {
                                        return;
                                    }
                                }
                                scriptRunner.gameState.phase = 401;
                                return;
                            default:
                                return;
                        }
                        scriptRunner.gameState.map.update();
                        scriptRunner.gameState.updateMenu();
                        scriptRunner.update();
                        // A move that changed the phase out of free play (unless flag 47 is set),
                        // a transition or a pause stops all movement: queues are cleared, spawn
                        // points are cut down to the first one, and each enemy's direction script
                        // runs again.
                        if ((scriptRunner.gameState.map.moveState != 0 && previousPhase == 401 && scriptRunner.gameState.phase != previousPhase && scriptRunner.gameState.flags[47] == 0)
                                || scriptRunner.gameState.transition.active || scriptRunner.gameState.pauseDuration > 0L) {
                            if (!scriptRunner.running && scriptRunner.gameState.map.moveState == 6) {
                                scriptRunner.gameState.triggerEvent(scriptRunner.gameState.map.directionScripts[GameState.dirIndex(scriptRunner.gameState.map.facing)], scriptRunner.gameState.map);
                            }
                            scriptRunner.gameState.map.moveState = 0;
                            int length = scriptRunner.gameState.map.spawnPoints.length;
                            // Removing from the end keeps lower indices valid and leaves entry 0
                            // in place.
                            for (int i = length - 1; i >= 1; i--) {
                                scriptRunner.gameState.map.spawnPoints = GameState.removeAt(scriptRunner.gameState.map.spawnPoints, i);
                            }
                            scriptRunner.gameState.map.queue.removeAllElements();
                            if (scriptRunner.gameState.enemies != null) {
                                for (int i = 0; i < scriptRunner.gameState.enemies.length; i++) {
                                    scriptRunner.gameState.enemies[i].queue.removeAllElements();
                                    scriptRunner.gameState.triggerEvent(scriptRunner.gameState.enemies[i].directionScripts[GameState.dirIndex(scriptRunner.gameState.enemies[i].facing)], scriptRunner.gameState.enemies[i]);
                                }
                            }
                            scriptRunner.gameState.resetMovement();
                            return;
                        }
                    }
                } else if (scriptRunner.gameState.keyLocks[6]) {
                    scriptRunner.gameState.transition.active = false;
                    scriptRunner.gameState.showMenu(false);
                    scriptRunner.gameState.returnScreen = scriptRunner.gameState.nextScreen;
                    scriptRunner.gameState.menuView.show(scriptRunner.gameState.nextScreen, -1);
                    return;
                }
            }
        }
    }

    // true when the tile reached after moving by (dx, dy) is not marked as a wall (1)
    private boolean isWalkable(int x, int y, int dx, int dy) {
        int row = (y + dy) / this.game.tileHeight;
        int col = (x + dx) / this.game.tileWidth;
        int clampedRow = Math.min(this.game.mapRows - 1, Math.max(0, row));
        int clampedCol = Math.min(this.game.mapCols - 1, Math.max(0, col));
        if (this.game.walkMap[clampedRow * this.game.mapCols + clampedCol] != 1) {
            return true;
        }
        return false;
    }

}
