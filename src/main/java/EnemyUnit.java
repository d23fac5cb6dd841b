/*
 * Runs one grid-walking enemy. placeAtSpawn puts it on its ActorSpawn tile, and update is called
 * once per tick. While the unit is active, update advances drops, animation and effects, makes AI
 * decisions, follows a path, walks and draws. Once the unit is inactive, update counts down to a
 * respawn that calls placeAtSpawn again. Decisions use the AiProfile chosen by behaviorIndex and a
 * three-value chaseState: wander near the spawn, chase the player, or return to the spawn. Routes
 * come from findPath, an A* search that shares openList, closedList, currentNode and goalNode with
 * addNeighbor and isBlocked, and leaves path ordered goal first, start last, so update consumes it
 * from the end.
 */
import java.util.Vector;

public final class EnemyUnit extends Enemy {
    short startFrame;
    short alertLevel;
    short[] weightTable;
    short[] cooldowns2;
    short[] scores;
    /**
     * Pixels moved per tick while walking; the wander check also uses it to test whether the next
     * step would leave wanderRange.
     */
    private int stepSize;
    ActorSpawn spawn;
    /**
     * Loaded from the spawn's delay in placeAtSpawn and lowered by the clock delta while the unit
     * is inactive; respawn waits while it is still positive.
     */
    private short respawnTimer;
    public byte respawnMode;
    /**
     * Index into game.aiProfiles; -1 means no profile, and the decision block in update is then
     * skipped.
     */
    short behaviorIndex;
    /**
     * 0 wanders near the spawn, 1 chases the player once in sight, 2 walks back to the spawn after
     * passing the leash range; finishing the return path sets it back to 0.
     */
    private byte chaseState;
    /**
     * actual direction
     */
    private byte moveDirection;
    /**
     * A* working lists: openList holds candidates kept sorted by total cost, closedList holds
     * expanded nodes; both are cleared at the start of each findPath.
     */
    private Vector openList;
    private Vector closedList;
    /**
     * Result of the last successful findPath, with the goal at index 0 and the unit's own start
     * tile last; update pops the last node each time the unit stands on it.
     */
    private Vector path;
    /**
     * Search state shared between findPath and addNeighbor: addNeighbor links new nodes to
     * currentNode and measures their heuristic to goalNode, so these fields only mean something
     * while findPath runs.
     */
    private PathNode startNode;
    private PathNode currentNode;
    private PathNode goalNode;
    /**
     * Ticks to wait after a chase decision before the next one, taken from the profile's
     * pauseTicks for the resulting action state.
     */
    private int pauseTicks;
    /**
     * Kept so a respawn can pass the same value back into placeAtSpawn.
     */
    private byte role;
    boolean selectable = true;

    /**
     * Direction codes used by this class: 2 steps minus y, 8 plus y, 4 minus x, 6 plus x. A new
     * unit has moveDirection 6, no AI profile, no countdown mode (-2) and empty path lists.
     */
    public EnemyUnit(GameState gameState) {
        super(gameState);
        stepSize = 6;
        respawnTimer = 0;
        respawnMode = -2;
        behaviorIndex = -1;
        chaseState = 0;
        moveDirection = 6;
        openList = new Vector();
        closedList = new Vector();
        path = new Vector();
    }

    // Copy constructor. Frame tables, weight tables and score arrays are shared by
    // reference with the source, not copied, so editing one unit's table changes every
    // copy. Path lists, pathing fields and the step size start fresh; only extraData gets
    // a new array, of equal length and zeroed.
    public EnemyUnit(EnemyUnit that) {
        startFrame = that.startFrame;
        standAnimations = that.standAnimations;
        walkAnimations = that.walkAnimations;
        runAnimations = that.runAnimations;
        fallAnimations = that.fallAnimations;
        riseAnimations = that.riseAnimations;
        attackAnimations = that.attackAnimations;
        deathAnimations = that.deathAnimations;
        jumpAnimations = that.jumpAnimations;
        guardAnimations = that.guardAnimations;
        castAnimations = that.castAnimations;
        pickupAnimations = that.pickupAnimations;
        victoryAnimations = that.victoryAnimations;
        comboAnimations = that.comboAnimations;
        skillAnimations = that.skillAnimations;
        hurtAnimations = that.hurtAnimations;
        alertLevel = that.alertLevel;
        weightTable = that.weightTable;
        cooldowns2 = that.cooldowns2;
        scores = that.scores;
        dropCount = that.dropCount;
        targetId = that.targetId;
        actorType = that.actorType;
        attack = that.attack;
        stepSize = 6;
        respawnTimer = 0;
        respawnMode = -2;
        behaviorIndex = -1;
        chaseState = 0;
        moveDirection = 6;
        openList = new Vector();
        closedList = new Vector();
        path = new Vector();
        game = that.game;
        // behaviorIndex and chaseState were reset to defaults just above; these lines replace them
        // with the source unit's values, so the copy runs the same profile in the same chase
        // phase.
        behaviorIndex = that.behaviorIndex;
        chaseState = that.chaseState;
        queuedAnimation = that.queuedAnimation;
        drawMode = that.drawMode;
        animation = that.animation;
        frameTick = that.frameTick;
        targetIndex = that.targetIndex;
        frame = that.frame;
        loop = that.loop;
        if (that.extraData != null)
            extraData = new byte[that.extraData.length];
    }

    public final void placeAtSpawn(ActorSpawn entry, int role, boolean reset) {
        this.role = (byte) role;
        active = true;
        frozen = false;
        spawn = entry;
        posX = entry.x; posY = entry.y;
        // States 0 and 1 choose facing 4 or 6 and are rewritten to 2 and 3, which keep that facing
        // on later calls. Because entry itself is modified, every unit sharing this spawn sees the
        // new state. Any other state keeps the current direction.
        switch (entry.state) {
            case 0:
                direction = 4;
                entry.state = 2;
                break;
            case 1:
                direction = 6;
                entry.state = 3;
                break;
            case 2:
                direction = 4;
                break;
            case 3:
                direction = 6;
                break;
            default:
                break;
        }
        // Tile coordinates come from integer division of the pixel origin. For example, posX
        // 100 with cellWidth 24 gives column 4; results above 127 wrap, since they are stored in a
        // byte.
        row = (byte) (posY / game.cellHeight);
        col = (byte) (posX / game.cellWidth);
        if (reset)
            game.setAnimation(standAnimations[entry.state], this);
        respawnTimer = entry.delay;
        // Starts idle with no pause, so the first AI tick makes a decision at once.
        idle = true;
        pauseTicks = 0;
        game.placeActor(this, entry.id);
        game.releaseActor(this, entry.id);
    }

    /**
     * Per-tick update. It moves active drops, runs AI and movement while alive, and handles the
     * respawn countdown once dead.
     */
    public final void update() {
        if (actionState == GameState.DEATH) {
            boolean dropsMoving = false;
            // Each active drop slows by one, homes toward the point at the player's posX and posY
            // minus 30, then steps and applies its velocity.
            for (int i = 0; i < drops.length; ++i) {
                if (drops[i].active) {
                    drops[i].speed--;
                    drops[i].moveTowards(game.player.posX, game.player.posY - 30);
                    drops[i].stepDirection();
                    drops[i].applyVelocity();
                    // The flag is set only while the unit itself is dead, so a dead unit in state
                    // 7 keeps returning here until its drops go inactive.
                    if (!this.active)
                        dropsMoving = true;
                }
            }
            if (dropsMoving)
                return;
        }
        // A frozen unit skips animation, AI, movement, drawing and respawn for this tick.
        if (frozen)
            return;
        if (active) {
            super.updateAnimation();
            super.updateEffects();
            if (actionState == GameState.DEATH)
                idle = false;
            // Decisions and path following run only when the unit is not dead, game.level is above
            // 3 and game.sceneId is 401; otherwise it keeps its current action and still walks and
            // draws below.
            if (actionState != GameState.DEATH && game.level > 3 && game.sceneId == 401) {
                if (behaviorIndex != -1) {
                    AiProfile profile = game.aiProfiles[behaviorIndex];
                    // While pauseTicks counts down after an action, the unit only switches to a pending
                    // animation, and no new decision is made.
                    if (idle && pauseTicks != 0) {
                        pauseTicks--;
                        if (nextEffect != -1)
                            if (currentEffect != nextEffect && actionState != GameState.WALK)
                                game.setAnimation(nextEffect, this);
                    } else if (idle)
                        if (chaseState == 2) {
                            // A unit already returning to its spawn resumes walking on the path it
                            // still holds instead of re-checking sight and leash.
                            pendingState = GameState.WALK;
                            game.setAnimation(getAnimation(pendingState), this);
                            idle = false;
                        } else {
                            // Sight is a square box, not a circle: both axis distances must be
                            // within sightRange. With sightRange 100, offsets of 80 and 120 do not
                            // count as seen.
                            if (Math.abs(posX - game.player.posX) <= profile.sightRange && Math.abs(posY - game.player.posY) <= profile.sightRange)
                                chaseState = 1;
                            // Leash distance is measured from the spawn, and either axis reaching
                            // leashRange turns a chasing unit into a returning one; nothing here
                            // moves chaseState from 1 back to 0.
                            if ((Math.abs(posX - spawn.x) >= profile.leashRange || Math.abs(posY - spawn.y) >= profile.leashRange) && chaseState == 1)
                                chaseState = 2;
                            // Drops the old route before each decision, so a path is only followed
                            // if this decision builds a new one.
                            path.removeAllElements();
                            switch (chaseState) {
                                default:
                                    break;
                                case 0:
                                    int rand = game.nextRandom(1000);
                                    // Below 500 the unit tries one step in its current
                                    // moveDirection, taken only if its offset from the spawn
                                    // afterwards stays within wanderRange on both axes. With
                                    // wanderRange 48, stepSize 6 and the unit 45 pixels past the
                                    // spawn in plus x, moving 6 gives 51 and the unit stays put.
                                    // Otherwise it rolls a new direction and stands. Either way
                                    // idle is cleared.
                                    if (rand < 500) {
                                        int sx = 0;
                                        int sy = 0;
                                        switch (moveDirection) {
                                            case 2:
                                                sy = -stepSize;
                                                break;
                                            case 4:
                                                sx = -stepSize;
                                                break;
                                            case 6:
                                                sx = stepSize;
                                                break;
                                            case 8:
                                                sy = stepSize;
                                                break;
                                        }
                                        if (Math.abs((posX - spawn.x) + sx) <= profile.wanderRange && Math.abs((posY - spawn.y) + sy) <= profile.wanderRange) {
                                            pendingState = GameState.WALK;
                                            game.setAnimation(walkAnimations[GameState.directionIndex(direction)], this);
                                        }
                                    } else if (rand <= 1000) {
                                        moveDirection = (byte) game.rollDirection(game.dirWeights);
                                        // Facing follows moveDirection only on horizontal moves; the
                                        // sprite has left and right variants only.
                                        if (moveDirection == 4 || moveDirection == 6)
                                            direction = moveDirection;
                                        pendingState = GameState.STAND;
                                        game.setAnimation(standAnimations[GameState.directionIndex(direction)], this);
                                    }
                                    idle = false;
                                    break;
                                case 2:
                                    // Targets the spawn's tile, found by dividing its pixel
                                    // position by the cell size; if findPath fails, idle stays
                                    // set.
                                    if (findPath(col, row, spawn.x / game.cellWidth, spawn.y / game.cellHeight)) {
                                        pendingState = GameState.WALK;
                                        game.setAnimation(getAnimation(pendingState), this);
                                        idle = false;
                                    }
                                    break;
                                case 1:
                                    int dx = posX - game.player.posX;
                                    int dy = posY - game.player.posY;
                                    boolean roll = false;
                                    // Each profile rule applies only if its state, distance window
                                    // and health ceiling all match. A value of -1 turns that check
                                    // off. The health check assumes hp[0] is non-zero, or the
                                    // division throws.
                                    for (int i = 0; i < profile.stateIds.length; i++) {
                                        // minDistance rejects a rule only when both axes are under
                                        // it, while maxDistance rejects it when either axis
                                        // reaches it.
                                        if ((actionState != profile.stateIds[i] && profile.stateIds[i] != -1)
                                                || (Math.abs(dx) < profile.minDistance[i] && Math.abs(dy) < profile.minDistance[i] && profile.minDistance[i] != -1)
                                                || (Math.abs(dx) >= profile.maxDistance[i] || Math.abs(dy) >= profile.maxDistance[i]) && profile.maxDistance[i] != -1
                                                || hp[1] * 100 / hp[0] > profile.maxHealthPct[i] && profile.maxHealthPct[i] != -1) continue;
                                        // Picks an action by weighted roll: the roll is compared
                                        // against each weight in turn and reduced by it. With
                                        // weights 300, 500, 200 and a roll of 650, 650 exceeds
                                        // 300, the remainder 350 is within 500, so the second
                                        // action is chosen. If no weight covers the remainder,
                                        // nothing is chosen and the next rule is tried.
                                        int weightRoll = game.nextRandom(1000);
                                        int remaining = weightRoll;
                                        for (int j = 0; j < profile.weights[i].length; j++) {
                                            if (remaining <= profile.weights[i][j]) {
                                                // Turns toward the player along the longer axis,
                                                // horizontal on ties. A positive dx means the player
                                                // has a smaller x, so the unit faces 4; a positive
                                                // dy gives moveDirection 2 toward smaller y.
                                                // Vertical choices leave the sprite facing
                                                // unchanged.
                                                if (Math.abs(dx) < Math.abs(dy)) {
                                                    if (dy > 0)
                                                        moveDirection = 2;
                                                    else
                                                        moveDirection = 8;
                                                } else if (dx > 0) {
                                                    direction = 4;
                                                    moveDirection = 4;
                                                } else {
                                                    direction = 6;
                                                    moveDirection = 6;
                                                }
                                                boolean ok = true;
                                                // A walk action needs a route to the player's tile;
                                                // if none is found, no animation is set, but the
                                                // pick still counts and starts the pause.
                                                if (profile.actions[i][j] == GameState.WALK)
                                                    ok = findPath(col, row, game.player.col, game.player.row);
                                                if (ok) {
                                                    pendingState = profile.actions[i][j];
                                                    game.setAnimation(getAnimation(pendingState), this);
                                                    if (actionState == 4 || actionState == GameState.SPECIAL || actionState == GameState.ATTACK)
                                                        moving = true;
                                                }
                                                roll = true;
                                                break;
                                            }
                                            remaining -= profile.weights[i][j];
                                        }

                                        if (roll)
                                            break;
                                    }

                                    // Only a standing unit stays idle, and pauseTicks counts down
                                    // only while idle, so other actions wait until something makes
                                    // the unit idle again.
                                    if (roll) {
                                        if (actionState != GameState.STAND)
                                            idle = false;
                                        // Indexed by actionState, so profile.pauseTicks needs an
                                        // entry for every action state that can be current here.
                                        pauseTicks = profile.pauseTicks[actionState];
                                    }
                                    break;
                            }
                        }
                }
                // Follows path from its end: when the unit's tile equals the last node, that node
                // is popped. The first pop removes the start tile itself, since findPath puts it
                // last.
                PathNode node;
                if (!path.isEmpty() && (node = (PathNode) path.lastElement()).x == col && node.y == row) {
                    path.removeElement(path.lastElement());
                    // An emptied path means the goal tile is reached: the unit stands and becomes
                    // idle, and a finished return trip puts it back in the wander state.
                    if (path.isEmpty()) {
                        pendingState = GameState.STAND;
                        game.setAnimation(standAnimations[GameState.directionIndex(direction)], this);
                        idle = true;
                        if (chaseState == 2)
                            chaseState = 0;
                    } else {
                        // Path nodes are grid neighbours of each other, and x is checked before y.
                        // From col 5, row 3, a next node at (5, 4) gives moveDirection 8.
                        if ((node = (PathNode) path.lastElement()).x > col)
                            moveDirection = 6;
                        else if (node.x < col)
                            moveDirection = 4;
                        else if (node.y > row)
                            moveDirection = 8;
                        else if (node.y < row)
                            moveDirection = 2;
                        // Only horizontal moves change the facing and restart the walk animation;
                        // vertical moves keep the current sprite.
                        if (actionState != pendingState && direction != moveDirection)
                            if (moveDirection == 4 || moveDirection == 6) {
                                direction = moveDirection;
                                pendingState = GameState.WALK;
                                game.setAnimation(walkAnimations[GameState.directionIndex(direction)], this);
                            }
                    }
                }
                // When game.turnCount is a multiple of 10, a wandering unit is made idle again, so
                // a fresh wander decision can follow even mid-action.
                if (chaseState == 0 && game.turnCount % 10 == 0)
                    idle = true;
            }
            switch (actionState) {
                default:
                    break;

                // Movement comes from moveDirection, not from the facing, so a vertical walk shows
                // a left or right walk animation; any other moveDirection value moves nothing.
                case GameState.WALK:
                    switch (moveDirection) {
                        case 2:
                            game.moveBy(0, -stepSize, this, true);
                            break;
                        case 4:
                            game.moveBy(-stepSize, 0, this, true);
                            break;
                        case 6:
                            game.moveBy(+stepSize, 0, this, true);
                            break;
                        case 8:
                            game.moveBy(0, +stepSize, this, true);
                            break;
                    }
                    break;
            }
            // Draws the lead object's current frame of the current effect for the body, then each
            // attached effect object at its own offset, then calls sortEffects.
            Frame frame = game.effects[currentEffect].objects[game.effects[currentEffect].leadObject].frames[this.frame];
            game.drawPart(this, frame, 0, 0, 0);
            for (int i = 0; i < effectObjects.size(); ++i) {
                MapObject effectObject;
                frame = (effectObject = (MapObject) effectObjects.elementAt(i)).frames[effectObject.frameIndex];
                game.drawPart(this, frame, 1, effectObject.offsetX, effectObject.offsetY);
            }
            sortEffects();
            return;
        }
        // Respawn logic runs only when the unit is inactive, game.state is 300 and the spawn has a
        // non-zero delay; with a delay of 0 the unit stays gone.
        if (game.state != 300)
            return;
        if (spawn.delay == 0)
            return;
        if (respawnMode >= 1) {
            respawnMode--;
            if (respawnMode == 0)
                respawnTimer = 0;
        }
        // respawnMode -2 means no countdown; a positive value counts down and clears respawnTimer
        // when it reaches 0. The respawn timer runs on clock delta, not on ticks.
        if (respawnTimer > 0 || respawnMode < 1 && respawnMode != -2) {
            // Any respawnMode below 1 other than -2 also returns here every tick, whatever the
            // timer.
            if (respawnTimer > 0)
                respawnTimer -= game.timing.clock.delta;
            return;
        }
        // With mode -2 the unit reappears only when its spawn point lies outside the view plus a
        // margin of 24 pixels on each horizontal side and 50 below, with none above. With cameraX
        // 200 and viewWidth 240, spawn.x below 176 or from 464 up qualifies. Any other mode
        // respawns at once.
        if (respawnMode != -2 || respawnMode == -2 && (spawn.x < game.cameraX - 24 || spawn.x >= game.cameraX + game.viewWidth + 24 || spawn.y < game.cameraY || spawn.y >= game.cameraY + game.viewHeight + 50)) {
            placeAtSpawn(spawn, role, true);
            return;
        } else {
            return;
        }
    }

    /**
     * Maps an action code 0 to 14 to that action's animation table, indexed by the current facing;
     * an unknown code returns 0.
     */
    private int getAnimation(int action) {
        short frame = 0;
        switch (action) {
            case 0:
                frame = standAnimations[GameState.directionIndex(direction)];
                break;

            case 1:
                frame = walkAnimations[GameState.directionIndex(direction)];
                break;

            case 2:
                frame = runAnimations[GameState.directionIndex(direction)];
                break;

            case 3:
                frame = attackAnimations[GameState.directionIndex(direction)];
                break;

            case 4:
                frame = comboAnimations[GameState.directionIndex(direction)];
                break;

            case 5:
                frame = skillAnimations[GameState.directionIndex(direction)];
                break;

            case 6:
                frame = hurtAnimations[GameState.directionIndex(direction)];
                break;

            case 7:
                frame = fallAnimations[GameState.directionIndex(direction)];
                break;

            case 8:
                frame = riseAnimations[GameState.directionIndex(direction)];
                break;

            case 9:
                frame = deathAnimations[GameState.directionIndex(direction)];
                break;

            case 10:
                frame = jumpAnimations[GameState.directionIndex(direction)];
                break;

            case 11:
                frame = guardAnimations[GameState.directionIndex(direction)];
                break;

            case 12:
                frame = castAnimations[GameState.directionIndex(direction)];
                break;

            case 13:
                frame = pickupAnimations[GameState.directionIndex(direction)];
                break;

            case 14:
                frame = victoryAnimations[GameState.directionIndex(direction)];
                break;
        }
        return frame;
    }

    /**
     * Draws the body only while alive; drops are always drawn with the same offset.
     */
    public final void draw(int dx, int dy) {
        if (active)
            super.draw(game.graphics, posX + dx, posY + dy);
        if (drops != null) {
            for (int i = 0; i < drops.length; i++)
                drops[i].paint(game, dx, dy);
        }
    }

    /**
     * A* over the 4-connected tile grid with a step cost of 1 and Manhattan distance as the
     * heuristic. It returns false when start equals goal, when the open list runs dry, or when the
     * expansion limit is hit. On success, path is filled from the goal back along parent links:
     * from (2, 2) to (4, 2) on an open map it becomes (4, 2), (3, 2), (2, 2).
     */
    private boolean findPath(int fromX, int fromY, int toX, int toY) {
        int expansions = 0;
        if (fromX == toX && fromY == toY)
            return false;
        path.removeAllElements();
        openList.removeAllElements();
        closedList.removeAllElements();
        // Fresh start and goal nodes are made for each call, so no cost or parent data carries
        // over between searches.
        startNode = new PathNode(fromX, fromY);
        goalNode = new PathNode(toX, toY);
        startNode.cost = 0;
        startNode.heuristic = Math.abs(toX - fromX) + Math.abs(toY - fromY);
        startNode.total = startNode.cost + startNode.heuristic;
        openList.addElement(startNode);
        do {
            if (openList.size() == 0)
                break;
            currentNode = (PathNode) openList.firstElement();
            closedList.addElement(currentNode);
            openList.removeElementAt(0);
            // The goal test runs before the limit check, so the goal can still be found as the
            // 100th node taken, while at most 99 nodes get their neighbours added.
            if (currentNode.x == toX && currentNode.y == toY) {
                while (currentNode.parent != null) {
                    path.addElement(currentNode);
                    currentNode = currentNode.parent;
                }
                path.addElement(currentNode);
                return true;
            }
            // give up after a fixed number of expanded nodes
            if (++expansions >= 100)
                return false;
            // A neighbor is added only when isBlocked returns false, so walkMap
            // value 1 marks tiles the search avoids.
            if (currentNode.y - 1 >= 0 && !isBlocked(currentNode.x, currentNode.y - 1))
                addNeighbor(currentNode.x, currentNode.y - 1);
            if (currentNode.y + 1 < game.gridHeight && !isBlocked(currentNode.x, currentNode.y + 1))
                addNeighbor(currentNode.x, currentNode.y + 1);
            if (currentNode.x - 1 >= 0 && !isBlocked(currentNode.x - 1, currentNode.y))
                addNeighbor(currentNode.x - 1, currentNode.y);
            if (currentNode.x + 1 < game.gridWidth && !isBlocked(currentNode.x + 1, currentNode.y))
                addNeighbor(currentNode.x + 1, currentNode.y);
            // After neighbours are added, the open list is reordered by ascending total through
            // pairwise swaps, so firstElement yields a lowest-total node on the next pass.
            for (int i = 0; i < openList.size(); ++i) {
                for (int j = i; j < openList.size(); ++j)
                    if (((PathNode) openList.elementAt(i)).total > ((PathNode) openList.elementAt(j)).total) {
                        PathNode node = (PathNode) openList.elementAt(i);
                        openList.setElementAt((PathNode) openList.elementAt(j), i);
                        openList.setElementAt(node, j);
                    }

            }

        } while (true);
        return false;
    }

    /**
     * Handles one walkable neighbour tile of currentNode. It reuses a matching node from the open
     * list, then from the closed list, or creates one. It records the node in the first free of
     * currentNode's four neighbour slots and updates cost and parent when this route is cheaper.
     */
    private void addNeighbor(int x, int y) {
        int newCost = currentNode.cost + 1;
        PathNode node = null;
        for (int i = 0; i < openList.size(); i++) {
            PathNode candidate;
            if (x == (candidate = (PathNode) openList.elementAt(i)).x && y == candidate.y) {
                node = candidate;
                break;
            }
        }

        // An open node already has a route; it is relinked only if coming through currentNode is
        // strictly cheaper, and it keeps its heuristic.
        if (node != null) {
            for (int slot = 0; slot < 4; slot++) {
                if (currentNode.neighbors[slot] != null)
                    continue;
                currentNode.neighbors[slot] = node;
                break;
            }

            if (newCost < node.cost) {
                node.cost = newCost;
                node.total = node.cost + node.heuristic;
                node.parent = currentNode;
            }
            return;
        }
        node = null;
        for (int i = 0; i < closedList.size(); i++) {
            PathNode candidate;
            if (x == (candidate = (PathNode) closedList.elementAt(i)).x && y == candidate.y) {
                node = candidate;
                break;
            }
        }

        if (node != null) {
            for (int slot = 0; slot < 4; slot++) {
                if (currentNode.neighbors[slot] != null)
                    continue;
                currentNode.neighbors[slot] = node;
                break;
            }

            // A closed node that gets a cheaper route moves back to the open list, so its
            // neighbours are revisited with the lower cost. It is appended at the end, and the
            // sort in findPath puts it in place.
            if (newCost < node.cost) {
                node.cost = newCost;
                node.total = node.cost + node.heuristic;
                node.parent = currentNode;
                closedList.removeElement(node);
                openList.addElement(node);
            }
            return;
        }
        node = new PathNode(x, y);
        node.parent = currentNode;
        node.cost = newCost;
        // Manhattan distance to the goal: from (1, 1) with goal (4, 3) it is 3 + 2 = 5, and total
        // adds the steps taken so far.
        node.heuristic = Math.abs(goalNode.x - x) + Math.abs(goalNode.y - y);
        node.total = newCost + node.heuristic;
        openList.addElement(node);
        // If all four slots are already taken, the node still joins the open list but is not
        // recorded as a neighbour.
        for (int slot = 0; slot < 4; slot++) {
            if (currentNode.neighbors[slot] != null)
                continue;
            currentNode.neighbors[slot] = node;
            break;
        }
    }

    /**
     * Coordinates outside the grid report not blocked; findPath checks bounds itself before
     * calling.
     */
    private boolean isBlocked(int x, int y) {
        if (x < 0)
            return false;
        if (x >= game.gridWidth)
            return false;
        if (y < 0)
            return false;
        if (y >= game.gridHeight)
            return false;
        // The map is stored row by row: index = y * gridWidth + x. For example, x 3, y 2 on a
        // 10-wide map gives index 23.
        if (game.walkMap[y * game.gridWidth + x] == 1)
            return true;
        return false;
    }
}
