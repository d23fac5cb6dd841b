/**
 * 菜单控制器：处理主菜单所有按键输入和状态切换
 */
public final class MenuController {
    /**
     * Used only in sub-state 0 of menu state 2, to repaint the canvas before the menu is hidden.
     */
    private GameThread thread = null;
    /**
     * Shared state that holds every cursor, sub-state and flag this controller reads and writes;
     * its menuState field picks the branch that update takes.
     */
    private GameState state = null;
    /**
     * Gives edge presses through isPressed, while held keys are read from state.keyDown instead;
     * reset is called when control leaves the menu for the game or for playback.
     */
    private KeyInput input = null;

    /**
     * All three references are stored as given; state and input are used on every update call, and
     * thread only when the third entry of menu state 2 is confirmed.
     */
    public MenuController(final GameThread thread,
                          final GameState state,
                          final KeyInput input) {
        this.thread = thread;
        this.state = state;
        this.input = input;
    }

    /** 保存记录到指定槽位 */
    public final boolean saveRecord(final int slot) {
        // Logs the slot number to standard output, then returns whatever saveSlot reports; the
        // only caller here, menu state 6, ignores this result.
        System.out.println("saveRecord  " + slot);
        return this.state.saveSlot(slot);
    }

    /** 加载指定存档槽位 */
    public final boolean selectRecord(final int slot) {
        // Loading is refused when the slot's display name equals the empty-slot label; the check
        // compares text only, so a slot whose real name matches that label also counts as empty.
        // slot must be a valid index into saveSlots and its entry must be non-null.
        if (this.state.saveSlots[slot].equals("\u7a7a\u5b58\u6863")) {
            // A false result leaves the game state untouched, and menu state 3 then switches to
            // sub-state 2.
            return false;
        }
        // The game state is reset and slot 0 read back (beginGame); inGame is cleared, so the
        // stage load in state 200 takes the full path and puts the hero where the save was made.
        this.state.reset();
        this.state.beginGame();
        this.state.inGame = false;
        this.state.pendingExit = true;
        this.state.state = 200;
        return true;
    }

    /** 主刷新方法 —— 根据 menuState 分发按键逻辑 */
    public final void update() {

        // 菜单锁定时不响应任何输入
        if (this.state.locked) {
            // While locked, menuTicks is not advanced and no cursor moves.
            return;
        }

        // 非加载状态下，更新槽位光标（上下循环）
        if (this.state.menuState != -2) {
            // menuTicks counts update calls made in any state other than -2, and is set back to 0
            // when state -2 finishes loading.
            this.state.menuTicks += 1;
            // The slot cursor wraps over 0..slotMax inclusive, and each move clears idleSteps.
            // With slotMax 3, key 16 at 0 gives 3 and key 17 at 3 gives 0. This runs before the
            // switch, so states that also read keys 16 and 17 see the same press in the same call.
            if (this.input.isPressed((byte) 16)) {
                this.state.idleSteps = 0;
                if (this.state.slotCursor == 0) {
                    this.state.slotCursor = this.state.slotMax;
                } else {
                    this.state.slotCursor -= 1;
                }
            } else if (this.input.isPressed((byte) 17)) {
                this.state.idleSteps = 0;
                if (this.state.slotCursor == this.state.slotMax) {
                    this.state.slotCursor = 0;
                } else {
                    this.state.slotCursor += 1;
                }
            }
        }

        // ===== 状态机：根据当前菜单状态分发 =====
        switch (this.state.menuState) {
            // State -2 runs once. It sets menuState to -1 first, so the next update shows the main
            // menu; the slot-cursor block above is skipped in this call.
            case -2:
                // 首次进入：加载数据后切换到主菜单
                this.state.menuState = -1;
                this.state.menuTicks = 0;
                // The loader works on the shared state. Its four loads run after resetGame and
                // initMenu, in the order profile, tasks, UI, sounds.
                DataLoader loader = new DataLoader(this.state);
                this.state.resetGame();
                this.state.initMenu();
                loader.loadProfile();
                loader.loadTasks();
                loader.loadUi();
                loader.loadSounds();
                break;

            case -1:
                // 主菜单
                if (this.input.isPressed((byte) 14)) {
                    // The main cursor wraps over four entries, 0..3. At 0, key 14 gives -1, which
                    // is replaced by 3; at 3, key 15 gives 4, which is replaced by 0. The else-if
                    // chain handles at most one key per call.
                    --this.state.mainCursor;
                    if (this.state.mainCursor < 0) {
                        this.state.mainCursor = 3;
                    }
                } else if (this.input.isPressed((byte) 15)) {
                    this.state.mainCursor += 1;
                    if (this.state.mainCursor > 3) {
                        this.state.mainCursor = 0;
                    }
                } else if (this.input.isPressed((byte) 18)
                        || this.input.isPressed((byte) 12)) {
                    // Confirming with key 18 or 12 copies mainCursor into menuState, so entries 0
                    // to 3 open menu states 0 to 3 directly; pageIndex and subState are cleared
                    // for whichever one opens.
                    this.state.menuState = this.state.mainCursor;
                    if (this.state.menuState == 0) {
                        this.state.subCursor = 0;
                        // Task ids are reloaded each time state 0 is entered. A null or empty
                        // array shows the fixed message instead, so tasks is never indexed in that
                        // case.
                        this.state.taskIds = this.state.loadTaskIds();
                        if (this.state.taskIds != null && this.state.taskIds.length > 0) {
                            int taskIndex = this.state.taskIds[0];
                            // Only the first id is used, and it indexes state.tasks, so it must
                            // lie within that array. The message joins the task name and
                            // description with a separator, and both branches pass 186 as the
                            // second argument.
                            this.state.showMessage(this.state.tasks[taskIndex].name + "\uff1a"
                                    + this.state.tasks[taskIndex].description, 186);
                        } else {
                            this.state.showMessage("\u65e0\u4efb\u52a1", 186);
                        }
                    }
                    this.state.pageIndex = 0;
                    this.state.subState = 0;
                } else if (this.input.isPressed((byte) 13)) {
                    // Key 13 resets the game, prepares a start and moves state.state to 300 with
                    // scrollY at -100. mainCursor goes back to 0, so a later return to the menu
                    // starts on the first entry.
                    this.state.resetGame();
                    this.state.prepareStart();
                    this.input.reset();
                    this.state.scrollY = -100;
                    this.state.state = 300;
                    this.state.mainCursor = 0;
                }
                break;

            case 0:
                // frame cycles 0, 1, 2, 3. At 3 the pre-increment gives 4, which fails the bound
                // and is replaced by 0.
                this.state.frame = ++this.state.frame > 3 ? 0 : this.state.frame;
                // Input is ignored in a frame where key 16 or key 17 is pressed, so slot-cursor
                // movement does not also trigger task paging or leaving the screen.
                if (!this.state.keyDown[16] && !this.state.keyDown[17]) {
                    // Leaving uses an edge press for key 13 but the held state of keys 18 and 12;
                    // either way the main menu returns with subCursor cleared.
                    if (this.input.isPressed((byte) 13)
                            || this.state.keyDown[18]
                            || this.state.keyDown[12]) {
                        this.state.menuState = -1;
                        this.state.subCursor = 0;
                    } else if (this.input.isPressed((byte) 15)) {
                        this.state.selectNext();
                    } else if (this.input.isPressed((byte) 14)) {
                        this.state.selectPrevious();
                    }
                }
                break;

            case 1:
                if (this.input.isPressed((byte) 13)
                        || this.state.keyDown[18]
                        || this.state.keyDown[12]) {
                    this.state.menuState = -1;
                    this.state.subCursor = 0;
                }
                break;

            case 2:
                this.state.frame = ++this.state.frame > 3 ? 0 : this.state.frame;
                switch (this.state.subState) {
                    // Sub-state 0 is a three-entry list. Entry 0 opens the sound choice, entry 1
                    // opens sub-state 2, and entry 2 hides the menu and sets menuMode to 1 while
                    // staying in sub-state 0.
                    case 0:
                        if (this.state.keyDown[14]) {
                            // In sub-screens the cursor clamps to the range 0 to 2 rather than
                            // wrapping. Like the isPressed checks, it moves once per press.
                            this.state.subCursor = this.state.subCursor - 1 < 0 ? 0
                                    : this.state.subCursor - 1;
                        } else if (this.state.keyDown[15]) {
                            this.state.subCursor = this.state.subCursor + 1 > 2 ? 2
                                    : this.state.subCursor + 1;
                        } else if (this.input.isPressed((byte) 13)) {
                            this.state.menuState = -1;
                            this.state.subCursor = 0;
                        } else if (this.state.keyDown[18]
                                || this.state.keyDown[12]) {
                            // itemCursor is cleared for every confirmed entry, before the entry is
                            // chosen.
                            this.state.itemCursor = 0;
                            if (this.state.subCursor == 0) {
                                this.state.subState = 1;
                                if (!this.state.menuView.soundEnabled) {
                                    // When sound is disabled, the option list opens with entry
                                    // 1 highlighted, matching the "off" choice handled in
                                    // sub-state 1.
                                    this.state.itemCursor = 1;
                                }
                            } else if (this.state.subCursor == 1) {
                                this.state.subState = 2;
                                // rowHeight is the screen height left after fixed margins, split
                                // over rowCount+2 rows with integer division. For screenHeight 320
                                // and rowCount 5, 320-20-50-10-44 = 196, and 196/7 = 28.
                                this.state.rowHeight = (this.state.screenHeight
                                        - (this.state.screenHeight >> 4) - 50
                                        - (this.state.screenHeight >> 5) - 44)
                                        / (this.state.rowCount + 2);
                                this.state.moveTo(this.state.baseY, 166, 1);
                            } else {
                                this.state.menuView.clear();
                                this.state.moveTo(100, 25);
                                this.state.transitions.setTransitionActive(true);
                                this.thread.canvas.repaint();
                                // repaint and serviceRepaints run after the transition is turned
                                // on and before showMenu(false), which keeps that order of screen
                                // updates within this one call.
                                this.thread.canvas.serviceRepaints();
                                this.state.showMenu(false);
                                this.input.reset();
                                this.state.menuMode = 1;
                                // songName is set to the same value passed to show, as in
                                // sub-state 1 when sound is switched on.
                                this.state.songName = this.state.defaultSong;
                                this.state.menuView.show(this.state.defaultSong, -1);
                            }
                        }
                        break;
                    case 1:
                        // The sound choice uses keys 16 and 17, not 14 and 15, and clamps
                        // itemCursor to 0..2. Entry 0 means on; entries 1 and 2 both mean off.
                        if (this.state.keyDown[16]) {
                            this.state.itemCursor = this.state.itemCursor - 1 < 0 ? 0
                                    : this.state.itemCursor - 1;
                        } else if (this.state.keyDown[17]) {
                            this.state.itemCursor = this.state.itemCursor + 1 > 2 ? 2
                                    : this.state.itemCursor + 1;
                        } else if (this.input.isPressed((byte) 13)) {
                            // Key 13 backs out to sub-state 0 without changing soundEnabled.
                            this.state.subState = 0;
                            this.state.itemCursor = 0;
                        } else if (this.state.keyDown[18]
                                || this.state.keyDown[12]) {
                            if (this.state.itemCursor == 0) {
                                this.state.menuView.soundEnabled = true;
                                this.state.songName = this.state.defaultSong;
                                this.state.menuView.show(this.state.defaultSong, -1);
                            } else {
                                // The view is cleared before the flag is turned off. Sub-state 0
                                // is restored after either choice.
                                this.state.menuView.clear();
                                this.state.menuView.soundEnabled = false;
                            }
                            this.state.subState = 0;
                        }
                        break;
                    case 2:
                        // Sub-state 2 pages with keys 15 and 14 through selectNext and
                        // selectPrevious; any of keys 18, 12 or 13 returns to sub-state 0.
                        if (this.input.isPressed((byte) 15)) {
                            this.state.selectNext();
                        } else if (this.input.isPressed((byte) 14)) {
                            this.state.selectPrevious();
                        } else if (this.state.keyDown[18]
                                || this.state.keyDown[12]
                                || this.input.isPressed((byte) 13)) {
                            this.state.subState = 0;
                        }
                }
                break;

            case 3:
                this.state.frame = ++this.state.frame > 3 ? 0 : this.state.frame;
                switch (this.state.subState) {
                    case 0:
                        // refreshMenu is called on every update while in sub-state 0, not only
                        // when a key is pressed.
                        this.state.refreshMenu();
                        if (this.input.isPressed((byte) 13)) {
                            this.state.menuState = -1;
                            this.state.subCursor = 0;
                        }
                        break;
                    case 1:
                        // This is the same clamped 0..2 cursor as the sound choice. Only entry 0
                        // loads; entries 1 and 2 cancel the same way key 13 does.
                        if (this.state.keyDown[16]) {
                            this.state.itemCursor = this.state.itemCursor - 1 < 0 ? 0
                                    : this.state.itemCursor - 1;
                        } else if (this.state.keyDown[17]) {
                            this.state.itemCursor = this.state.itemCursor + 1 > 2 ? 2
                                    : this.state.itemCursor + 1;
                        } else if (this.input.isPressed((byte) 13)) {
                            this.state.subState = 0;
                            this.state.itemCursor = 0;
                        } else if (this.state.keyDown[18]
                                || this.state.keyDown[12]) {
                            if (this.state.itemCursor == 0) {
                                // When selectRecord(0) returns true, subState stays at 1 and
                                // control passes to state 200. When it returns false, sub-state 2
                                // shows until key 18, 12 or 13 is pressed.
                                if (!this.selectRecord(0)) {
                                    this.state.subState = 2;
                                }
                            } else {
                                this.state.subState = 0;
                                this.state.itemCursor = 0;
                            }
                        }
                        break;
                    case 2:
                        if (this.state.keyDown[18]
                                || this.state.keyDown[12]
                                || this.input.isPressed((byte) 13)) {
                            this.state.subState = 0;
                        }
                }
                break;

            // State 4 moves itemCursor over eight positions, 0..7, with wrap-around: at 0, key 16
            // gives 7; at 7, key 17 gives 0. The slot cursor above moves on the same press.
            case 4:
                if (this.input.isPressed((byte) 16)) {
                    --this.state.itemCursor;
                    if (this.state.itemCursor < 0) {
                        this.state.itemCursor = 7;
                    }
                } else if (this.input.isPressed((byte) 17)) {
                    this.state.itemCursor += 1;
                    if (this.state.itemCursor > 7) {
                        this.state.itemCursor = 0;
                    }
                } else if (this.input.isPressed((byte) 13)) {
                    this.state.menuState = -1;
                    this.state.subCursor = 0;
                }
                break;

            case 6:
                // State 6 mirrors state 3, with the same sub-states and keys, except that entry 0
                // of sub-state 1 saves instead of loading.
                this.state.frame = ++this.state.frame > 3 ? 0 : this.state.frame;
                switch (this.state.subState) {
                    case 0:
                        this.state.refreshMenu();
                        if (this.input.isPressed((byte) 13)) {
                            this.state.menuState = -1;
                            this.state.subCursor = 0;
                        }
                        break;
                    case 1:
                        if (this.state.keyDown[16]) {
                            this.state.itemCursor = this.state.itemCursor - 1 < 0 ? 0
                                    : this.state.itemCursor - 1;
                        } else if (this.state.keyDown[17]) {
                            this.state.itemCursor = this.state.itemCursor + 1 > 2 ? 2
                                    : this.state.itemCursor + 1;
                        } else if (this.input.isPressed((byte) 13)) {
                            this.state.subState = 0;
                            this.state.itemCursor = 0;
                        } else if (this.state.keyDown[18]
                                || this.state.keyDown[12]) {
                            if (this.state.itemCursor == 0) {
                                // Saving always targets slot 0. Sub-state 2 is then shown until a
                                // key is pressed, whatever saveRecord returned.
                                this.saveRecord(0);
                                this.state.subState = 2;
                            } else {
                                this.state.subState = 0;
                                this.state.itemCursor = 0;
                            }
                        }
                        break;
                    case 2:
                        if (this.state.keyDown[18]
                                || this.state.keyDown[12]
                                || this.input.isPressed((byte) 13)) {
                            this.state.subState = 0;
                        }
                }
                break;

            // Menu states not listed here, such as 5, do nothing beyond the slot-cursor and
            // menuTicks updates above.
            default:
                break;
        }
    }
}
