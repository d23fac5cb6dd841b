/*
 * Draws the battle screen's overlays from the shared GameState. drawBattleHud paints enemy health
 * bars that drop in and bounce, the player's health and energy gauges, soft-key icons and a score
 * counter. drawField walks every map layer over the visible grid window and calls drawEnemiesAt
 * and drawMarkers on layer 2, so units, markers, the player and cell objects are interleaved cell
 * by cell. drawSelectionMenu draws a scrolling list, optionally behind a panel that grows over
 * seven calls. Bar and digit animations live in GameState arrays and counters and advance once per
 * call, so their speed follows how often these methods are called.
 */
import javax.microedition.lcdui.Graphics;

// 战斗界面与地图图层渲染器。
public final class BattleRenderer {
    /**
     * Every read and every draw goes through this shared state; the constructor stores it and
     * nothing here replaces it.
     */
    GameState game = null;

    // 底部面板相对屏幕底边的纵向偏移，以及左右能量条的闪烁相位。
    private int yOffset = -98;
    /**
     * Each phase toggles 0, 1, 0 only on calls where its gauge is flashing, and otherwise keeps
     * its last value.
     */
    private int flashPhaseLeft;
    private int flashPhaseRight;

    public BattleRenderer(GameState game) {
        this.game = game;
    }

    // 绘制敌人血条、玩家血量/能量面板、按键图标和得分数字。
    public final void drawBattleHud() {
        // With no valid leader, up to three regular slots are shown at x 17, 90 and 163. A valid
        // leader takes the wide slot 3 at x 17 and leaves only slot 2, moved to x 164.
        if (game.leaderIndex == -1 || game.enemies.length <= game.leaderIndex) {
            int slot = 0;
            while (slot < 3) {
                if (game.slotTarget[slot] != -1 && game.enemies.length > game.slotTarget[slot]) {
                    drawUnitBar(game.enemies[game.slotTarget[slot]], slot, false, 17 + slot * 73, 7);
                    // Each drawn slot counts its timer down once per call. At zero the slot is
                    // released and its bar state is reset to y -26, velocity 20 and offset -1 (the
                    // falling phase), ready for a new target.
                    game.slotTimer[slot] = game.slotTimer[slot] - 1;
                    if (game.slotTimer[slot] == 0) {
                        game.slotTarget[slot] = -1;
                        game.slotTimer[slot] = 30;
                        game.barY[slot] = -26;
                        game.barVelocity[slot] = 20;
                        game.barOffset[slot] = -1;
                    }
                }
                slot++;
            }
        } else {
            drawUnitBar(game.enemies[game.leaderIndex], 3, true, 17, 7);
            // The leader has no timer, so it stays until it turns inactive; after that final draw
            // it is released and slot 3's bar state is reset the same way.
            if (!game.enemies[game.leaderIndex].active) {
                game.leaderIndex = -1;
                game.barY[3] = -26;
                game.barVelocity[3] = 20;
                game.barOffset[3] = -1;
            }
            if (game.slotTarget[2] != -1) {
                drawUnitBar(game.enemies[game.slotTarget[2]], 2, false, 164, 7);
                game.slotTimer[2] = game.slotTimer[2] - 1;
                if (game.slotTimer[2] == 0) {
                    game.slotTarget[2] = -1;
                    game.slotTimer[2] = 30;
                    game.barY[2] = -26;
                    game.barVelocity[2] = 20;
                    game.barOffset[2] = -1;
                }
            }
        }
        // hp[0] is the maximum and hp[1] the current value. The gauge is 72 px tall, so 30 of 100
        // gives 30*72/100 = 21 px; hp[0] must be nonzero here.
        int hpCurrent = game.player.hp[1];
        int hpMax = game.player.hp[0];
        // Integer division: a maximum of 100 gives a warning level of 20, so flashing starts at
        // 19.
        int hpWarning = game.player.hp[0] / 5;
        int hpHeight = (hpCurrent * 72) / hpMax;
        // With yOffset -98 the panel starts 98 px above the bottom, and each gauge's bottom edge
        // is at panelY + 7 + 72.
        int panelY = game.screenHeight + yOffset;
        game.drawImage(game.slotIcon, 3, panelY + 7, 0);
        // 血量低于上限五分之一时闪烁
        boolean hpLow = hpCurrent < hpWarning;
        if (hpLow) {
            if (flashPhaseLeft == 0) {
                game.setColor(14293504);
            } else {
                game.setColor(16761681);
            }
            flashPhaseLeft++;
            if (flashPhaseLeft > 1) {
                flashPhaseLeft = 0;
            }
        } else {
            game.setColor(14293504);
        }
        // The fill grows upward from that bottom edge: a 3 px column at x 3, then, under a clip of
        // the filled height, two shorter steps at x 6 (at most 7 px) and x 9 (at most 5 px).
        this.game.fillRect(3, ((panelY + 7) + 72) - hpHeight, 3, hpHeight);
        this.game.setClip(3, ((panelY + 7) + 72) - hpHeight, 13, hpHeight);
        if (hpHeight < 7) {
            this.game.fillRect(6, ((panelY + 7) + 72) - hpHeight, 3, hpHeight);
        } else {
            this.game.fillRect(6, ((panelY + 7) + 72) - 7, 3, 7);
        }
        if (hpHeight < 5) {
            this.game.fillRect(9, ((panelY + 7) + 72) - hpHeight, 4, hpHeight);
        } else {
            this.game.fillRect(9, ((panelY + 7) + 72) - 5, 4, 5);
        }
        // The clip must go back to the full screen before the panel image, or the panel and
        // everything drawn after it would be cut to the gauge rectangle.
        this.game.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        // The panel image is drawn after the fill so its frame lies on top. The left badge uses
        // the first 15 px of panelBadge, and the right panel uses the next 15 px.
        this.game.drawImage(this.game.panelIcon, 0, panelY, 0);
        this.game.drawRegion(0, 0, 15, 14, 7, ((panelY + 72) + 8) - 2, this.game.panelBadge);
        int energyCurrent = this.game.player.energy[1];
        int energyMax = this.game.player.energy[0];
        int energyThreshold = this.game.player.energyThreshold;
        // Same 72 px scaling as health; energy[0] is the maximum and must be nonzero.
        int energyHeight = (energyCurrent * 72) / energyMax;
        int rightPanelX = this.game.screenWidth - this.game.panelIcon.getWidth();
        this.game.drawImage(this.game.slotIcon, rightPanelX + 9, panelY + 7);
        // 能量达到阈值时闪烁
        boolean energyReady = energyCurrent >= energyThreshold;
        if (energyReady) {
            if (this.flashPhaseRight == 0) {
                this.game.setColor(37036);
            } else {
                this.game.setColor(55289);
            }
            this.flashPhaseRight++;
            if (this.flashPhaseRight > 1) {
                this.flashPhaseRight = 0;
            }
        } else {
            this.game.setColor(37036);
        }
        this.game.fillRect(rightPanelX + 21, ((panelY + 7) + 72) - energyHeight, 3, energyHeight);
        // Unlike the health side, the 7 px and 5 px steps are not capped here. The clip, which
        // spans only the filled height, trims them instead.
        this.game.setClip(rightPanelX + 11, ((panelY + 7) + 72) - energyHeight, 13, energyHeight);
        this.game.fillRect(rightPanelX + 18, ((panelY + 7) + 72) - 7, 3, 7);
        this.game.fillRect(rightPanelX + 14, ((panelY + 7) + 72) - 5, 4, 5);
        this.game.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        this.game.drawImage(this.game.panelIcon, rightPanelX, panelY);
        this.game.drawRegion(15, 0, 15, 14, rightPanelX + 3, ((panelY + 72) + 8) - 2, this.game.panelBadge);
        this.game.setTextStyle("", 0);
        // Soft-key icons: the left 16 px of buttonIcons at x 8 and the next 16 px near the right
        // edge, both 13 px above the bottom.
        this.game.drawRegion(0, 0, 16, 14, 8, this.game.screenHeight - 13, this.game.buttonIcons);
        this.game.resetTextStyle("", 0);
        this.game.drawRegion(16, 0, 16, 14, (this.game.screenWidth - 13) - 10, this.game.screenHeight - 13, this.game.buttonIcons);
        if (this.game.scoreValue > 0) {
            // digitFrame advances each call and is clamped to the last frame of digit 0's
            // animation, so the digits play in once and then hold. Every digit and the
            // digitIds[10] sprite share this frame.
            this.game.digitFrame++;
            this.game.digitFrame = this.game.digitFrame > this.game.spriteTable.frames[this.game.digitIds[0]].length - 1 ? this.game.spriteTable.frames[this.game.digitIds[0]].length - 1 : this.game.digitFrame;
            String score = String.valueOf(this.game.scoreValue);
            // Digits are right-aligned on a 24 px pitch, with the last digit at screenWidth - 105.
            // For 352 on a 240 px screen they land at x 87, 111 and 135.
            for (int index = 0; index < score.length(); index++) {
                int digit = Integer.parseInt(score.substring(index, index + 1));
                this.game.drawSprite(this.game.graphics, this.game.digitIds[digit], this.game.digitFrame, ((this.game.screenWidth - 55) - 50) - (((score.length() - 1) - index) * 24), 65);
            }
            this.game.drawSprite(this.game.graphics, this.game.digitIds[10], this.game.digitFrame, this.game.screenWidth - 55, 50);
        }
    }

    // 绘制单个敌人的头像和血条，并推进血条的下落与回弹动画。
    private void drawUnitBar(EnemyUnit enemy, int slot, boolean wide, int x, int y) {
        // barWidth is the fill length, scaled to 112 px for a wide bar and 37 px for a narrow one.
        int barWidth;
        this.game.drawImage(this.game.barFrame, x, this.game.barY[slot], 0);
        // The portrait is drawn only when the enemy's startFrame maps to a sprite id; -1 means
        // none.
        if (this.game.portraitIds[enemy.startFrame] != -1) {
            this.game.drawSprite(this.game.graphics, this.game.portraitIds[enemy.startFrame], 0, x + 8, this.game.barY[slot] + 9);
        }
        // A zero maximum is patched to 1 on the enemy itself so the divisions below cannot divide
        // by zero. The change persists on the enemy.
        if (enemy.hp[0] == 0) {
            System.out.println("敌人血量最大值0");
            enemy.hp[0] = 1;
        }
        if (wide) {
            // For example, 45 of 90 HP gives 45*112/90 = 56 px.
            barWidth = (enemy.hp[1] * 112) / enemy.hp[0];
            // Seven 16 px tiles (tile << 4) cover the 112 px track. barEnd then supplies a 5 px
            // piece, three 25 px segments and a 38 px piece that ends flush at x + 132.
            for (int tile = 0; tile < 7; tile++) {
                this.game.drawImage(this.game.barTile, (x + 20) + (tile << 4), this.game.barY[slot] + 9, 0);
            }
            this.game.drawRegion(0, 0, 5, 7, (x + 20) - 3, (this.game.barY[slot] + 10) - 3, this.game.barEnd);
            for (int segment = 0; segment < 3; segment++) {
                this.game.drawRegion(5, 0, 25, 7, x + 20 + 2 + (segment * 25), (this.game.barY[slot] + 10) - 3, this.game.barEnd);
            }
            this.game.drawRegion(5, 0, 38, 7, ((x + 20) + 112) - 38, (this.game.barY[slot] + 10) - 3, this.game.barEnd);
        } else {
            // Three tiles starting 10 px left of the fill cover the narrow track, and the whole
            // barEnd image is drawn once as its cap.
            barWidth = (enemy.hp[1] * 37) / enemy.hp[0];
            for (int tile = 0; tile < 3; tile++) {
                this.game.drawImage(this.game.barTile, ((x + 20) - 10) + (tile << 4), this.game.barY[slot] + 9, 0);
            }
            this.game.drawImage(this.game.barEnd, (x + 20) - 3, (this.game.barY[slot] + 10) - 3, 0);
        }
        this.game.setColor(14293504);
        this.game.fillRect(x + 20, this.game.barY[slot] + 10, barWidth, 3);
        // barOffset -1 marks the falling phase, any other nonzero value the bounce, and 0 a
        // settled bar. barY is drawn before it is updated, so each change shows on the next call.
        if (this.game.barOffset[slot] == -1) {
            // 下落阶段：越过目标位置后记录回弹幅度
            if (this.game.barY[slot] > 7) {
                // From -26 with velocity 20 the bar moves to -6, then 12. On the next call 12 > 7
                // stores an overshoot of 5, and the bounce begins.
                this.game.barOffset[slot] = this.game.barY[slot] - 7;
                return;
            }
            this.game.barY[slot] = this.game.barY[slot] + this.game.barVelocity[slot];
            this.game.barVelocity[slot] = this.game.barVelocity[slot] - 2;
            return;
        }
        if (this.game.barOffset[slot] != 0) {
            // 回弹阶段：偏移来回翻转并逐步收敛到 0
            if (this.game.barOffset[slot] > 0) {
                this.game.barOffset[slot] = -this.game.barOffset[slot];
                this.game.barOffset[slot] = this.game.barOffset[slot] + 1;
            } else if (this.game.barOffset[slot] < 0) {
                this.game.barOffset[slot] = -this.game.barOffset[slot];
                this.game.barOffset[slot] = this.game.barOffset[slot] - 1;
            }
            this.game.barY[slot] = 7 + this.game.barOffset[slot];
        }
    }

    // 按图层和可见格子绘制地图物件、单位、标记和玩家。
    public final void drawField(Graphics g) {
        // Layers are drawn in order over the full visible window, so higher layers paint over
        // lower ones. Units and markers appear only on layer 2, and the player only on its own
        // layer.
        for (int layer = 0; layer < this.game.layerCount; layer++) {
            for (int row = this.game.viewTop; row < this.game.viewBottom; row++) {
                cells:
                for (int col = this.game.viewLeft; col < this.game.viewRight; col++) {
                    // Adding the negated camera position turns world coordinates into screen
                    // coordinates; it is the same for every cell.
                    int offsetX = -this.game.cameraX;
                    int offsetY = -this.game.cameraY;
                    // occupancy is row-major per layer: cell (row, col) is at row * gridWidth +
                    // col.
                    int actor = this.game.occupancy[layer][(row * this.game.gridWidth) + col];
                    // 覆盖层物件只在第一个可见格子处统一绘制一次
                    if (layer == 2 && row == this.game.viewTop && col == this.game.viewLeft && this.game.overlayIds != null) {
                        // Negative ids are skipped. Each remaining overlay actor is culled with
                        // the same screen-rectangle test used for cell actors, using x, y, width
                        // and height for the test and dx, dy for placement.
                        for (int k = 0; k < this.game.overlayIds.length; k++) {
                            short id = (short) this.game.overlayIds[k];
                            if (id >= 0) {
                                int x = this.game.actors[id].x;
                                int y = this.game.actors[id].y;
                                int width = this.game.actors[id].width;
                                int height = this.game.actors[id].height;
                                if (x <= this.game.cameraX + this.game.screenWidth && x + width >= this.game.cameraX && y <= this.game.cameraY + this.game.screenHeight && y + height >= this.game.cameraY && this.game.actors[id].visible) {
                                    this.game.drawFrame(g, this.game.actors[id].frame, this.game.actors[id].dx + offsetX, this.game.actors[id].dy + offsetY);
                                }
                            }
                        }
                    }
                    // Within each cell, units and markers are drawn first, then the player sprite,
                    // then the cell's object. The object therefore overlaps anything standing on
                    // that cell.
                    if (layer == 2) {
                        drawEnemiesAt(row, col, offsetX, offsetY);
                        drawMarkers(row, col, offsetX, offsetY);
                    }
                    // The player is tied to one cell on one layer and is drawn only while active.
                    if (layer == this.game.player.layer && row == this.game.player.row && col == this.game.player.col && this.game.player.active) {
                        this.game.player.draw(offsetX, offsetY);
                        int spriteId = this.game.player.spriteId;
                        if (spriteId > 0) {
                            // The badge sprite is lifted 55 px plus its own height above the
                            // player's position.
                            this.game.drawSprite(g, spriteId, this.game.animTick % this.game.spriteTable.frames[spriteId].length, this.game.player.targetX + offsetX + this.game.spriteTable.offsetX[spriteId], this.game.player.targetY + offsetY + 2 + this.game.spriteTable.offsetY[spriteId] - 55 - this.game.spriteTable.height[spriteId]);
                        }
                    }
                    // Cells holding an overlay actor skip the object draw, because the overlay
                    // pass already drew that actor once; without this it would appear twice.
                    if (layer == 2 && this.game.overlayIds != null) {
                        for (int k = 0; k < this.game.overlayIds.length; k++) {
                            if (actor == this.game.overlayIds[k]) {
                                continue cells;
                            }
                        }
                    }
                    // A negative actor value means the cell is empty. Any other value is an index
                    // into actors.
                    if (actor >= 0) {
                        int x = this.game.actors[actor].x;
                        int y = this.game.actors[actor].y;
                        int width = this.game.actors[actor].width;
                        int height = this.game.actors[actor].height;
                        // The actor's box must touch the screen rectangle that starts at the
                        // camera, edges included, and the actor must be visible.
                        if (x <= this.game.cameraX + this.game.screenWidth && x + width >= this.game.cameraX && y <= this.game.cameraY + this.game.screenHeight && y + height >= this.game.cameraY && this.game.actors[actor].visible) {
                            this.game.drawFrame(g, this.game.actors[actor].frame, this.game.actors[actor].dx + offsetX, this.game.actors[actor].dy + offsetY);
                            int badge = this.game.actors[actor].badgeSprite;
                            if (badge > 0) {
                                // The badge is centred on the actor's width and raised by its own
                                // sprite height. Its frame cycles with animTick modulo the badge's
                                // frame count.
                                this.game.drawSprite(g, badge, this.game.animTick % this.game.spriteTable.frames[badge].length, x + (width / 2) + offsetX + this.game.spriteTable.offsetX[badge], y + offsetY + 2 + this.game.spriteTable.offsetY[badge] - this.game.spriteTable.height[badge]);
                            }
                        }
                    }
                }
            }
        }
    }

    // 绘制位于指定格子上的玩家和敌人标记。
    public final void drawMarkers(int row, int col, int offsetX, int offsetY) {
        // Only effect objects of kind -100 are drawn, at their own dx and dy. Player markers come
        // first and are drawn even when enemies is null.
        for (int i = 0; i < this.game.player.effectObjects.size(); i++) {
            MapObject marker = (MapObject) this.game.player.effectObjects.elementAt(i);
            if (marker.kind == -100 && row == marker.tileY && col == marker.tileX) {
                this.game.drawSprite(this.game.graphics, marker.spriteId, marker.frame, marker.dx + offsetX, marker.dy + offsetY);
            }
        }
        if (this.game.enemies == null) {
            return;
        }
        for (int i = 0; i < this.game.enemies.length; i++) {
            for (int k = 0; k < this.game.enemies[i].effectObjects.size(); k++) {
                MapObject marker = (MapObject) this.game.enemies[i].effectObjects.elementAt(k);
                if (marker.kind == -100 && row == marker.tileY && col == marker.tileX) {
                    this.game.drawSprite(this.game.graphics, marker.spriteId, marker.frame, marker.dx + offsetX, marker.dy + offsetY);
                }
            }
        }
    }

    // 绘制位于指定格子上的敌人。
    public final void drawEnemiesAt(int row, int col, int offsetX, int offsetY) {
        if (this.game.enemies == null) {
            return;
        }
        int length = this.game.enemies.length;
        // Every enemy on the cell is drawn, in array order, so later entries paint over earlier
        // ones.
        for (int i = 0; i < length; i++) {
            if (row == this.game.enemies[i].row && col == this.game.enemies[i].col) {
                this.game.enemies[i].draw(offsetX, offsetY);
            }
        }
    }

    // 绘制选择菜单：模式 1 时面板先逐步展开再显示选项，并绘制“返回”提示。
    public final void drawSelectionMenu() {
        switch (this.game.menuMode) {
            case 1:
                int percent = 100;
                // revealStep 0 to 6 maps to 20, 50, 80, 94, 98, 99 and 100 percent; from 7 on, the
                // default of 100 holds.
                switch (this.game.revealStep) {
                    case 0:
                        percent = 20;
                        break;
                    case 1:
                        percent = 50;
                        break;
                    case 2:
                        percent = 80;
                        break;
                    case 3:
                        percent = 94;
                        break;
                    case 4:
                        percent = 98;
                        break;
                    case 5:
                        percent = 99;
                        break;
                    case 6:
                        percent = 100;
                        break;
                }
                // The step increments after the size is chosen. On the seventh call the step goes
                // from 6 to 7, so the items first appear in that same call.
                if (this.game.revealStep < 7) {
                    this.game.revealStep++;
                }
                // The panel is scaled about its centre: with panelW 200, step 0 gives w 40, drawn
                // at cx - 20.
                int w = (percent * this.game.panelW) / 100;
                int h = (percent * this.game.panelH) / 100;
                int cx = this.game.panelX + (this.game.panelW >> 1);
                int cy = this.game.panelY + (this.game.panelH >> 1);
                int drawX = cx - (w >> 1);
                int drawY = cy - (h >> 1);
                this.game.setAlpha(false);
                // The clip is set to the black panel, so the item text drawn below is confined to
                // it.
                this.game.setClip(drawX, drawY, w, h);
                this.game.setColor(0);
                this.game.fillRect(drawX, drawY, w, h);
                if (this.game.revealStep >= 7) {
                    this.game.setAlpha(false);
                    this.game.setColor(this.game.highlightColor);
                    // Every item uses the x that centres menuItems[0], so other items start at
                    // that same left edge. Anchors 20 and 17 match the MIDP values TOP|LEFT and
                    // TOP|HCENTER.
                    int textX = (this.game.screenWidth - this.game.textWidth(this.game.menuItems[0])) >> 1;
                    for (int i = 0; i < this.game.itemCount; i++) {
                        // A row at y = scrollY + i * (rowHeight + rowGap) is drawn only while some
                        // part of it, plus 2 px, is on screen.
                        if (this.game.scrollY + (i * (this.game.rowHeight + this.game.rowGap)) + this.game.rowHeight + 2 > 0 && this.game.scrollY + (i * (this.game.rowHeight + this.game.rowGap)) < this.game.screenHeight) {
                            this.game.drawString(this.game.menuItems[i], textX, this.game.scrollY + (i * (this.game.rowHeight + this.game.rowGap)), 20);
                        }
                    }
                }
                break;
            default:
                this.game.setColor(this.game.highlightColor);
                for (int i = 0; i < this.game.itemCount; i++) {
                    if (this.game.scrollY + (i * (this.game.rowHeight + this.game.rowGap)) + this.game.rowHeight + 2 > 0 && this.game.scrollY + (i * (this.game.rowHeight + this.game.rowGap)) < this.game.screenHeight) {
                        this.game.drawString(this.game.menuItems[i], this.game.screenWidth >> 1, this.game.scrollY + (i * (this.game.rowHeight + this.game.rowGap)), 17);
                    }
                }
                break;
        }
        String backLabel = "返回";
        // The back label is right-aligned and sits one row height plus 2 px above the bottom.
        this.game.drawText(backLabel, this.game.screenWidth - this.game.textWidth(backLabel), (this.game.screenHeight - this.game.rowHeight) - 2, 16777215, 0);
    }
}
