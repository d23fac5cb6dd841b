/*
 * Draws the game's menu screens and dialogs through the shared GameState, which supplies the
 * drawing helpers, images, screen size and cursor fields that every method reads.
 * renderCurrentScreen is the entry point: it switches on menuState, and for some states on
 * subState, then usually paints drawBackground and one dialog builder on top. The builders follow
 * one pattern: a tiled panel from drawPanel, a top border row from drawSegmentedBar, a bottom row
 * from drawBarSegment, a centred heading, and last the two soft-key labels. Cursor fields such as
 * itemCursor, subCursor, mainCursor and frame are read to pick highlights or to index arrays, so
 * they must be in range before a repaint.
 */
import javax.microedition.lcdui.Image;

public final class MenuRenderer {

    /**
     * The shared state object; every pixel this renderer produces goes through its helper methods.
     */
    GameState gameState;

    public MenuRenderer(GameState state) {
        this.gameState = state;
    }

    /**
     * iconsImage is read as a strip of 11x11 cells, so col picks the cell's left edge: col 2
     * starts at x 22 and col 3 at x 33. The dialogs use cells 2 and 3 as the left and right arrow
     * markers.
     */
    private void drawIconCell(int col, int x, int y) {
        gameState.drawImageRegion(col * 11, 0, 11, 11, x, y, gameState.iconsImage);
    }

    /**
     * The decoration is two halves that meet at x: titleImage ends at x and a mirrored copy starts
     * at x. The text anchor 17 equals MIDP's Graphics.HCENTER | Graphics.TOP, which lines the
     * heading up on the same x.
     */
    private void drawTitle(String text, int x, int y) {
        // 背景装饰线
        final int lineLength = gameState.titleImage.getWidth();
        // Shifting left by the full image width puts the image's right edge exactly on x, where
        // the mirrored half begins.
        gameState.drawImage(gameState.titleImage, x - lineLength, y, 0);
        gameState.drawImageMirrored(gameState.titleImage, x, y);
        
        // 描边标题文字 (中心对齐)
        gameState.drawBorderedText(text,
                x, y, 9895958, 16777215, 17);
    }

    // 是/否双选对话框(读取、存储确认)
    public final void showChoiceDialog(String title, String yesLabel, String noLabel) {
        // 瓷砖包边
        drawPanel(30, 94, 5, 8, gameState.panelTileImage, 170);

        // The top border is built from the three slices of borderImage: slice 0 as the left cap,
        // slice 1 repeated for the middle, slice 2 as the right cap. The x positions step by 48
        // except from 113 to 133.
        drawSegmentedBar(0, 17, 80, 0, 0, false);
        drawSegmentedBar(1, 65, 80, 0, 0, false);
        drawSegmentedBar(1, 113, 80, 0, 0, false);
        drawSegmentedBar(1, 133, 80, 0, 0, false);
        drawSegmentedBar(2, 181, 80, 0, 0, false);

        // The bottom row reuses the top row's x positions so both edges line up, placed at y 196
        // below the panel.
        drawBarSegment(0, 17, 196);
        drawBarSegment(1, 65, 196);
        drawBarSegment(1, 113, 196);
        drawBarSegment(1, 133, 196);
        drawBarSegment(2, 181, 196);

        // The heading sits at y 85, just above the panel, which starts at y 94.
        drawTitle(title, gameState.screenWidth / 2, 85);
        // gameState.frame indexes both offset arrays, so it must stay below their lengths. The
        // per-frame offsets make the arrows move from one repaint to the next.
        drawIconCell(2, 44 + gameState.leftArrowOffsets[gameState.frame], 132);
        drawIconCell(3, 192 + gameState.rightArrowOffsets[gameState.frame], 164);

        int offsetX = 0;
        int offsetY = 0;
        // The colours are read in pairs, fill then second colour: a colour index of 0 uses entries
        // 0 and 1, an index of 2 uses entries 2 and 3.
        final int[] colors = new int[]{9895958, 16777215, 3289650, 10395294};
        int leftFrame;
        int rightFrame;
        int leftColorIndex;
        int rightColorIndex;
        // itemCursor 0 highlights the left (yes) option: its cursor cell comes from x 58 of
        // cursorImage with colour pair 0, while the right option gets the cell at x 0 with pair 2.
        // Any other value swaps the two.
        if (gameState.itemCursor == 0) {
            leftFrame = 58;
            rightFrame = 0;
            leftColorIndex = 0;
            rightColorIndex = 2;
        } else {
            leftFrame = 0;
            rightFrame = 58;
            leftColorIndex = 2;
            rightColorIndex = 0;
        }

        // Each cursor cell is 58x52 and sits up and to the left of its label: (57,116) behind the
        // yes label at (80,132), and (130,138) behind the no label at (155,155).
        gameState.drawImageRegion(leftFrame, 0, 58, 52, 57, 116, gameState.cursorImage);
        gameState.drawImageRegion(rightFrame, 0, 58, 52, 130, 138, gameState.cursorImage);
        gameState.drawBorderedText(yesLabel, 80, 132,
                colors[leftColorIndex], colors[leftColorIndex + 1], 0);
        gameState.drawBorderedText(noLabel, 155, 155,
                colors[rightColorIndex], colors[rightColorIndex + 1], 0);

        // Soft-key labels are drawn last so they paint over anything that reaches the screen
        // corners.
        gameState.drawLeftSoftKey("确定", 10061429);
        gameState.drawRightSoftKey("返回", 10061429);
    }

    // 声音开关的双选对话框
    public final void showChoiceDialogAlt(String title, String yesLabel, String noLabel) {
        // 瓷砖包边
        drawPanel(30, 94, 5, 8, gameState.panelTileImage, 170);

        // The panel, borders, heading and arrow markers match showChoiceDialog pixel for pixel.
        // renderCurrentScreen calls this one from the settings menu with the sound on/off labels.
        drawSegmentedBar(0, 17, 80, 0, 0, false);
        drawSegmentedBar(1, 65, 80, 0, 0, false);
        drawSegmentedBar(1, 113, 80, 0, 0, false);
        drawSegmentedBar(1, 133, 80, 0, 0, false);
        drawSegmentedBar(2, 181, 80, 0, 0, false);

        drawBarSegment(0, 17, 196);
        drawBarSegment(1, 65, 196);
        drawBarSegment(1, 113, 196);
        drawBarSegment(1, 133, 196);
        drawBarSegment(2, 181, 196);
        drawTitle(title, gameState.screenWidth / 2, 85);
        drawIconCell(2, 44 + gameState.leftArrowOffsets[gameState.frame], 132);
        drawIconCell(3, 192 + gameState.rightArrowOffsets[gameState.frame], 164);

        int offsetX = 0;
        int offsetY = 0;
        final int[] colors = new int[]{9895958, 16777215, 3289650, 10395294};
        int leftFrame;
        int rightFrame;
        int leftColorIndex;
        int rightColorIndex;
        // This is the same layout as showChoiceDialog, and the highlight likewise follows
        // itemCursor.
        if (gameState.itemCursor == 0) {
            leftFrame = 58;
            rightFrame = 0;
            leftColorIndex = 0;
            rightColorIndex = 2;
        } else {
            leftFrame = 0;
            rightFrame = 58;
            leftColorIndex = 2;
            rightColorIndex = 0;
        }

        gameState.drawImageRegion(leftFrame, 0, 58, 52, 57, 116, gameState.cursorImage);
        gameState.drawImageRegion(rightFrame, 0, 58, 52, 130, 138, gameState.cursorImage);
        gameState.drawBorderedText(yesLabel, 80, 132,
                colors[leftColorIndex], colors[leftColorIndex + 1], 0);
        gameState.drawBorderedText(noLabel, 155, 155,
                colors[rightColorIndex], colors[rightColorIndex + 1], 0);

        // The soft keys are the same as in the read/store dialog, so confirm and back keep their
        // usual sides.
        gameState.drawLeftSoftKey("确定", 10061429);
        gameState.drawRightSoftKey("返回", 10061429);
    }

    // 结果提示（空存档 / 存储成功）
    public final void showResultDialog(String message, boolean hasBonus) {
        // A three-row panel: with the last row lifted 5 px it spans y 118 to 185, between the top
        // border at 95 and the bottom border at 173.
        drawPanel(30, 118, 3, 8, gameState.panelTileImage, 170);

        drawSegmentedBar(0, 17, 95, 0, 0, false);
        drawSegmentedBar(1, 65, 95, 0, 0, false);
        drawSegmentedBar(1, 113, 95, 0, 0, false);
        drawSegmentedBar(1, 133, 95, 0, 0, false);
        drawSegmentedBar(2, 181, 95, 0, 0, false);

        drawBarSegment(0, 17, 173);
        drawBarSegment(1, 65, 173);
        drawBarSegment(1, 113, 173);
        drawBarSegment(1, 133, 173);
        drawBarSegment(2, 181, 173);

        // With hasBonus, resultIcon is drawn at (55,125) and the message starts left-aligned at x
        // 92 to its right. Without it, the message is centred on half the screen width using
        // anchor 17.
        if (hasBonus) {
            gameState.drawImage(gameState.resultIcon, 55, 125, 0);
            gameState.drawBorderedText(message, 92, 138,
                    13022110, 2621440, 0);
        } else {
            gameState.drawBorderedText(message, gameState.screenWidth >> 1, 138,
                    13022110, 2621440, 17);
        }

        // A button frame at (188,167), with frame 4 of digitsImage (8x12 cells) set inside it at
        // (196,173).
        gameState.drawFrame(188, 167, 27, 27, 0, gameState.buttonImage);
        gameState.drawFrame(196, 173, 8, 12, 4, gameState.digitsImage);

        gameState.drawLeftSoftKey("确定", 10061429);
        gameState.drawRightSoftKey("返回", 10061429);
    }

    /**
     * borderImage is cut into three equal-width slices and segIndex picks one. With yOffset 0 the
     * whole slice is drawn. Otherwise 2 * yOffset rows are cut from its middle and the halves are
     * stacked. Example, a 26 px slice with yOffset 2: rows 0 to 10 go to y, rows 15 to 25 go to y
     * + 11, so 22 rows are drawn. Odd heights lose a row to the integer halving.
     */
    private void drawSegmentedBar(int segIndex, int x, int y, int capacity, int yOffset, boolean lowHealth) {
        final int partWidth = gameState.borderImage.getWidth() / 3;
        final int partHeight = gameState.borderImage.getHeight();
        if (yOffset == 0) {
            gameState.drawRegionTransformed(segIndex * partWidth, 0, partWidth, partHeight,
                    x, y, gameState.borderImage, 0);
        } else {
            gameState.drawRegionTransformed(segIndex * partWidth, 0, partWidth, partHeight / 2 - yOffset,
                    x, y, gameState.borderImage, 0);
            gameState.drawRegionTransformed(segIndex * partWidth, partHeight / 2 + yOffset, partWidth, partHeight / 2 - yOffset,
                    x, y + partHeight / 2 - yOffset, gameState.borderImage, 0);
        }
    }

    /**
     * Picks slice segIndex of borderBottomImage, but the slice width and height are measured on
     * borderImage.
     */
    private void drawBarSegment(int segIndex, int x, int y) {
        final int partWidth = gameState.borderImage.getWidth() / 3;
        final int partHeight = gameState.borderImage.getHeight();
        gameState.drawRegionTransformed(segIndex * partWidth, 0, partWidth, partHeight, x, y, gameState.borderBottomImage, 0);
    }

    /**
     * tiles is read as a 40x24 strip: a 10 px left edge at x 0, a 20 px middle at x 10 and a 10 px
     * right edge at x 30. The edges are drawn at x and x + 170. The middle tiles start at x + 10
     * and step by 20, so 8 columns fill exactly up to the right edge.
     */
    private void drawPanel(int x, int y, int rows, int cols, Image tiles, int alpha) {
        int rowOffset = 0;
        // draw side columns
        int row;
        for (row = 0; row < rows; ++row) {
            // The last row is lifted 5 px so it overlaps the row above, which makes the panel rows
            // * 24 - 5 px tall. With 5 rows at y 94 the last row starts at 185 and the panel ends
            // at 209.
            rowOffset = row == rows - 1 ? -5 : 0;
            gameState.drawImageRegion(0, 0, 10, 24, x, y + row * 24 + rowOffset, tiles);
            gameState.drawImageRegion(30, 0, 10, 24, x + 170, y + row * 24 + rowOffset, tiles);
        }
        // draw center columns
        row = 0;
        // The middle fill is drawn after the side edges and uses the same 5 px lift on the last
        // row, so the edges and the fill stay level.
        for (int col = 0; col < cols; ++col) {
            for (row = 0; row < rows; ++row) {
                rowOffset = 0;
                if (row == rows - 1) {
                    rowOffset = -5;
                }
                gameState.drawImageRegion(10, 0, 20, 24, x + 10 + col * 20, y + row * 24 + rowOffset, tiles);
            }
        }

    }

    public final void showReadProgress() {
        // Three label rows are drawn, but the values are filled in only for the first one.
        final String[] labels = new String[]{"等级：", "时间：", "地点："};
        final int[] colors = new int[]{9895958, 16777215, 13022110, 2621440, 3289650, 10395294, 9533014, 2621440};
        // Subtraction binds tighter than >>, so this centres a 110 px dialog and then lifts it 10
        // px. A screen height of 320 gives (210 >> 1) - 10 = 95, and panelBottom becomes 205.
        final int panelTop = (gameState.screenHeight - 110 >> 1) - 10;
        final int panelBottom = panelTop + 110;

        // The highlighted cursor cell, the one at x 58, sits at the top left, 13 px above the
        // panel.
        gameState.drawImageRegion(58, 0, 58, 52, 10, panelTop - 13, gameState.cursorImage);
        this.drawPanel(28, panelTop + 20, 4, 8, gameState.panelTileImage, 170);

        // Rows are spaced fontHeight + 2 apart. In the third row the addition binds before << 1,
        // so its offset is (fontHeight + 2) * 2.
        gameState.drawBorderedText(labels[0], 38, panelTop + 45, colors[2], colors[3], 0);
        gameState.drawBorderedText(labels[1], 38, panelTop + 45 + (gameState.fontHeight + 2), colors[2], colors[3], 0);
        gameState.drawBorderedText(labels[2], 38, panelTop + 45 + (gameState.fontHeight + 2 << 1), colors[2], colors[3], 0);

        // The loop runs once and draws only saveLevels[0], placed just after the width of the
        // first label.
        for (int row = 0; row < 1; ++row) {
            gameState.drawValue(38 + gameState.textWidth(labels[0]), panelTop + 45, gameState.saveLevels[0], 20);
        }

        // This dialog is narrower than the others, so its borders use four slices at x 20, 68, 116
        // and 164, 48 px apart, with bottom pieces at panelBottom.
        this.drawSegmentedBar(0, 20, panelTop, 0, 0, false);
        this.drawSegmentedBar(1, 68, panelTop, 0, 0, false);
        this.drawSegmentedBar(1, 116, panelTop, 0, 0, false);
        this.drawSegmentedBar(2, 164, panelTop, 0, 0, false);
        this.drawBarSegment(0, 20, panelBottom);
        this.drawBarSegment(1, 68, panelBottom);
        this.drawBarSegment(1, 116, panelBottom);
        this.drawBarSegment(2, 164, panelBottom);
        // This repeats drawTitle's mirrored decoration inline, with the heading centred on the
        // screen at panelTop + 2.
        gameState.drawImage(gameState.titleImage, gameState.screenWidth / 2 - gameState.titleImage.getWidth(), panelTop + 2, 0);
        gameState.drawImageMirrored(gameState.titleImage, gameState.screenWidth / 2, panelTop + 2);
        gameState.drawBorderedText("读取进度", gameState.screenWidth / 2, panelTop + 2, colors[0], colors[1], 17);

        gameState.drawLeftSoftKey("确定", 10061429);
        gameState.drawRightSoftKey("返回", 10061429);
    }

    /**
     * Draws a scrolling page of text from context.game inside a nine-row panel, which spans y 58
     * to 269. Only the lines from firstVisibleLine up to the visible count are drawn, starting at
     * y 73.
     */
    public final void showTaskDialog(String title) {
        // 瓷砖包边
        drawPanel(30, 58, 9, 8, gameState.panelTileImage, 170);

        GameContext context = gameState.context;
        final int x = 40;
        int y = 40 + 33;
        // 只绘制当前可见的文字行
        int firstLine = context.game.firstVisibleLine;
        int endLine = context.game.firstVisibleLine + context.game.visibleLineCount >= context.game.lineCount
                ? context.game.lineCount
                : context.game.firstVisibleLine + context.game.visibleLineCount;
        // Text mode is switched off before the lines are drawn through the game object's
        // drawString.
        context.game.setTextMode(false);
        for (int line = firstLine; line < endLine; line++) {
            // currentLine is overwritten on each pass, so afterwards it holds the last line drawn.
            context.game.currentLine = context.game.textLines[line];
            // The y offset counts from firstLine, not from 0, so the first visible line is always
            // at y 73, whichever line it is.
            context.game.drawString(context.game.currentLine, x, y + (line - firstLine) * (context.game.fontHeight + 2), 13022110, 0);
        }

        drawSegmentedBar(0, 17, 43, 0, 0, false);
        drawSegmentedBar(1, 65, 43, 0, 0, false);
        drawSegmentedBar(1, 113, 43, 0, 0, false);
        drawSegmentedBar(1, 133, 43, 0, 0, false);
        drawSegmentedBar(2, 181, 43, 0, 0, false);

        drawBarSegment(0, 17, 262);
        drawBarSegment(1, 65, 262);
        drawBarSegment(1, 113, 262);
        drawBarSegment(1, 133, 262);
        drawBarSegment(2, 181, 262);

        drawTitle(title, gameState.screenWidth / 2, 45);
        // The 27x27 button and its 9x9 icon sit in the bottom-right corner, over the bottom border
        // at y 262.
        gameState.drawImageRegion(0, 0, 27, 27, 190, 257, gameState.buttonImage);
        gameState.drawImageRegion(0, 0, 9, 9, 199, 267, gameState.buttonIconImage);


        gameState.drawLeftSoftKey("确定", 10061429);
        gameState.drawRightSoftKey("返回", 10061429);
    }

    /**
     * Dispatches on menuState. It handles the values -2, -1, 0, 1, 2, 3, 4 and 6; for any other
     * value the switch draws nothing.
     */
    public final void renderCurrentScreen() {
        switch (gameState.menuState) {
            case -2:
                // The subtraction binds before >>, so the text is centred: (screenWidth -
                // textWidth) / 2 across and (screenHeight - fontHeight) / 2 down.
                this.gameState.drawString("载入中", this.gameState.screenWidth - this.gameState.font.stringWidth("载入中") >> 1, this.gameState.screenHeight - this.gameState.fontHeight >> 1, 0, 16777215);
                break;
            case -1: {
                gameState.setColor(10584176);
                gameState.fillRect(0, 0, gameState.screenWidth, gameState.screenHeight);

                // The row and column counts both come from the tile width, while the loop steps a
                // fixed 24 px. With a 24 px tile this gives 9 rows and 10 columns, covering y 30
                // to 246.
                final int rowCount = 240 / gameState.backgroundTile.getWidth() - 1;
                final int colCount = 240 / gameState.backgroundTile.getWidth();
                for (int row = 0; row < rowCount; ++row) {
                    for (int col = 0; col < colCount; ++col) {
                        gameState.drawImage(gameState.backgroundTile, col * 24, 30 + row * 24, 20);
                    }
                }

                final int partWidth = gameState.borderBottomImage.getWidth() / 3;

                int partX;
                // Slice 1 of borderBottomImage is repeated screenWidth / partWidth times to make
                // strips at y 20 and at screenHeight - 60 - height.
                for (int part = 0; part < gameState.screenWidth / partWidth; ++part) {
                    partX = part * partWidth;
                    gameState.drawFrame(partX, 20, partWidth, gameState.borderBottomImage.getHeight(), 1, gameState.borderBottomImage);
                    gameState.drawFrame(partX, gameState.screenHeight - 60 - gameState.borderBottomImage.getHeight(), partWidth, gameState.borderBottomImage.getHeight(), 1, gameState.borderBottomImage);
                }

                // The four slots alternate 15 px right and left of a common x to form a zigzag,
                // spaced 40 px apart from y 70. With a screen 240 wide, the x values are 63 and
                // 33.
                this.drawSlot(0, (gameState.screenWidth >> 1) - 72 + 15, 70);
                this.drawSlot(1, (gameState.screenWidth >> 1) - 72 - 15, 110);
                this.drawSlot(2, (gameState.screenWidth >> 1) - 72 + 15, 150);
                this.drawSlot(3, (gameState.screenWidth >> 1) - 72 - 15, 190);

                gameState.drawLeftSoftKey("确定", 10061429);
                gameState.drawRightSoftKey("返回", 10061429);
                break;
            }
            case 0: {
                drawBackground();
                // A 6-row, 9-column panel holds the task list that the state draws at (27,114).
                drawPanel(20, 95, 6, 9, gameState.panelTileImage, 170);

                gameState.drawTaskList(27, 114, 180);


                // These border pieces pass yOffset 2, so each slice is 4 px shorter than in the
                // other dialogs.
                drawSegmentedBar(0, 16, 87, 0, 2, false);
                drawSegmentedBar(1, 64, 87, 0, 2, false);
                drawSegmentedBar(1, 112, 87, 0, 2, false);
                drawSegmentedBar(1, 136, 87, 0, 2, false);
                drawSegmentedBar(2, 176, 87, 0, 2, false);

                drawBarSegment(0, 14, 232);
                drawBarSegment(1, 62, 232);
                drawBarSegment(1, 110, 232);
                drawBarSegment(1, 130, 232);
                drawBarSegment(2, 178, 232);

                // The corner button and icon sit over the bottom border at y 232.
                gameState.drawImageRegion(0, 0, 27, 27, 187, 228, gameState.buttonImage);
                gameState.drawImageRegion(0, 0, 9, 9, 196, 238, gameState.buttonIconImage);
                int titleWidth = gameState.titleImage.getWidth();
                final int[] colors = new int[]{9895958, 16777215, 3289650, 10395294};
                gameState.drawImage(gameState.titleImage, gameState.screenWidth / 2 - titleWidth, 89, 0);
                gameState.drawImageMirrored(gameState.titleImage, gameState.screenWidth / 2, 89);
                gameState.drawBorderedText("任  务", gameState.screenWidth / 2, 89, colors[0], colors[1], 17);

                gameState.drawLeftSoftKey("确定", 10061429);
                gameState.drawRightSoftKey("返回", 10061429);
                break;
            }
            case 1: {
                drawBackground();
                gameState.setColor(10584176);
                gameState.fillRect(0, 0, gameState.screenWidth, gameState.screenHeight);

                // Same tiling as the save-slot screen, but with fewer rows, starting at y 60,
                // under strips at y 50.
                final int rowCount = 216 / gameState.backgroundTile.getWidth() - 1;
                final int colCount = 240 / gameState.backgroundTile.getWidth();

                for (int row = 0; row < rowCount; ++row) {
                    for (int col = 0; col < colCount; ++col) {
                        gameState.drawImage(gameState.backgroundTile, col * 24, 60 + row * 24, 20);
                    }
                }

                final int partWidth = gameState.borderBottomImage.getWidth() / 3;

                for (int part = 0; part < gameState.screenWidth / partWidth; ++part) {
                    int partX = part * partWidth;
                    gameState.drawFrame(partX, 50, partWidth, gameState.borderBottomImage.getHeight(), 1, gameState.borderBottomImage);
                    gameState.drawFrame(partX, gameState.screenHeight - 60 - gameState.borderBottomImage.getHeight(), partWidth, gameState.borderBottomImage.getHeight(), 1, gameState.borderBottomImage);
                }

                gameState.drawImage(gameState.statusImage, 0, 64, 0);
                // Index 1 of hp and energy is passed as the current value and index 0 as the
                // maximum; the bar length is current / maximum.
                this.drawProgressBar("命", gameState.player.hp[1], gameState.player.hp[0], -1, true, 16711680, 8716288, 0, 150);
                this.drawProgressBar("斗", gameState.player.energy[1], gameState.player.energy[0], -1, true, 1678746, 873040, 80, 186);
                final int[] colors = new int[]{4989696, 13022110, 13022110, 0};

                gameState.drawLeftSoftKey("确定", 10061429);
                gameState.drawRightSoftKey("返回", 10061429);
                break;
            }
            case 2:
                drawBackground();
                // subState chooses the settings page: 0 is the three-item list, 1 the sound
                // dialog, 2 the instructions text.
                switch (gameState.subState) {
                    case 0:
                        int[] xPositions = new int[]{26, 84, 30};
                        int[] yPositions = new int[]{90, 133, 189};
                        // subCursor indexes the three position arrays, so it must be 0, 1 or 2.
                        int selectedIndex = gameState.subCursor;
                        gameState.drawImageRegion(58, 0, 58, 52, xPositions[selectedIndex] - 18, yPositions[selectedIndex] - 10, gameState.cursorImage);
                        gameState.drawImage(gameState.borderImage, xPositions[0], yPositions[0], 0);
                        gameState.drawImage(gameState.borderImage, xPositions[1], yPositions[1], 0);
                        gameState.drawImage(gameState.borderImage, xPositions[2], yPositions[2], 0);
                        final String[] labels = new String[]{"声音设置", "游戏说明", "返回主菜单"};

                        for (int i = 0; i < 3; ++i) {
                            // Only the selected entry gets the mirrored title decoration; the
                            // others are drawn as plain text with anchor 17.
                            if (i != selectedIndex) {
                                gameState.drawBorderedText(labels[i], xPositions[i] + 70, yPositions[i] + 2,
                                        3289650, 10395294, 17);
                            } else {
                                drawTitle(labels[i], xPositions[i] + 70, yPositions[i] + 2);
                            }
                        }
                        gameState.drawLeftSoftKey("确定", 10061429);
                        gameState.drawRightSoftKey("返回", 10061429);
                        break;
                    case 1:
                        showChoiceDialogAlt("声音设置", "开", "关");
                        break;
                    case 2:
                        showTaskDialog("游戏说明");
                        break;
                }
                break;
            case 3:
                drawBackground();
                // subState 0 shows the save summary, 1 asks to confirm loading, 2 reports an empty
                // save.
                switch (gameState.subState) {
                    case 0:
                        showReadProgress();
                        break;
                    case 1:
                        showChoiceDialog("是否读取？", "是", "否");
                        break;
                    case 2:
                        showResultDialog("空存档", false);
                        break;
                }
                break;
            case 4:
                drawBackground();
                final int centerX = gameState.screenWidth >> 1;
                final int centerY = (gameState.screenHeight >> 1) - 20;
                final int leftX = centerX - 50 - 16;

                GameState.drawTransformed(gameState.graphics, null, leftX, centerY - 51, 1);
                GameState.drawTransformed(gameState.graphics, null, centerX, centerY - 51, 3);
                gameState.drawImage(null, centerX, centerY, 24);
                GameState.drawTransformed(gameState.graphics, null, centerX, centerY, 2);
                // The label bar is four 24x19 frames of titleImage: frame 0, two copies of frame
                // 1, then frame 0 again drawn with transform 2.
                gameState.drawFrame(centerX - 50, centerY - 10, 24, 19, 0, gameState.titleImage);

                int part;
                for (part = 0; part < 2; ++part) {
                    gameState.drawFrame(centerX - 50 + 24 * (part + 1), centerY - 10, 24, 19, 1, gameState.titleImage);
                }

                gameState.drawFrameTransformed(gameState.graphics, gameState.titleImage, centerX - 50 + 3 * 24, centerY - 10, 24, 19, 0, 0, 2);
                // itemCursor indexes slotNames, so it must stay below that array's length.
                gameState.drawString(gameState.slotNames[gameState.itemCursor],
                        999,
                        centerY - 8,
                        0, 16777215);

                // Eight slots are placed around the screen centre, each x shifted left by 31. The
                // last argument unlocks a slot once player.level reaches that slot's threshold,
                // from 1 up to 21.
                drawItemSlot((gameState.screenWidth >> 1) - 66 - 31, 30, 0, gameState.player.level >= 1);
                drawItemSlot((gameState.screenWidth >> 1) - 31, 40, 1, gameState.player.level >= 9);
                drawItemSlot((gameState.screenWidth >> 1) + 66 - 31, 30, 2, gameState.player.level >= 13);
                drawItemSlot((gameState.screenWidth >> 1) - 80 - 31, 105, 3, gameState.player.level >= 17);
                drawItemSlot((gameState.screenWidth >> 1) + 80 - 31, 105, 4, gameState.player.level >= 5);
                drawItemSlot((gameState.screenWidth >> 1) - 66 - 31, 176, 5, gameState.player.level >= 21);
                drawItemSlot((gameState.screenWidth >> 1) - 31, 166, 6, gameState.player.level >= 1);
                drawItemSlot((gameState.screenWidth >> 1) + 66 - 31, 176, 7, gameState.player.level >= 15);

                // The bottom bar uses borderImage frames 0, 1, 1, 2 at x 55, 103, 151 and 179.
                for (int barPart = 0; barPart < 4; ++barPart) {
                    if (barPart == 0) {
                        gameState.drawFrame(55, 258, 48, 26, 0, gameState.borderImage);
                    } else if (barPart == 3) {
                        gameState.drawFrame(179, 258, 48, 26, 2, gameState.borderImage);
                    } else {
                        gameState.drawFrame(55 + barPart * 48, 258, 48, 26, 1, gameState.borderImage);
                    }
                }

                gameState.drawFrame(12, 242, 58, 52, 0, gameState.cursorImage);
                gameState.drawRightSoftKey("返回", 10061429);
                break;
            case 6:
                drawBackground();
                // The save summary is drawn first in every subState. For subStates 1 and 2,
                // drawBackground runs again and covers it before the dialog is drawn.
                showReadProgress();
                switch (gameState.subState) {
                    case 0:
                        break;
                    case 1:
                        drawBackground();
                        showChoiceDialog("是否存储？", "是", "否");
                        break;
                    case 2:
                        drawBackground();
                        showResultDialog("你已存储成功", true);
                        break;
                }
        }
    }

    /**
     * Tiles the whole screen with backgroundTile. One extra row and column cover any partial tile
     * at the right and bottom edges. With a 240x320 screen and 24x24 tiles that makes 11 columns
     * and 14 rows.
     */
    public final void drawBackground() {

        final int tileWidth = gameState.backgroundTile.getWidth();
        final int tileHeight = gameState.backgroundTile.getHeight();
        int row;
        final int rowCount = gameState.screenHeight / tileHeight + 1;
        final int colCount = gameState.screenWidth / tileWidth + 1;

        for (row = 0; row < rowCount; ++row) {
            for (int i = 0; i < colCount; ++i) {
                gameState.drawImage(gameState.backgroundTile,
                        i * tileWidth, row * tileHeight, 20);
            }
        }
    }

    /**
     * The selected slot, the one equal to mainCursor, adds the mirrored title decoration, arrow
     * markers and label frame slotIndex + 4. Other slots use frame slotIndex, so menuLabelsImage
     * is read as eight or more 40x21 frames.
     */
    private void drawSlot(int slotIndex, int x, int y) {
        if (slotIndex == gameState.mainCursor) {
            gameState.drawImage(gameState.borderImage, x, y, 0);
            gameState.drawImage(gameState.titleImage, x + 24, y + 3, 0);
            GameState.drawTransformed(gameState.graphics, gameState.titleImage, x + 72, y + 3, 2);

            gameState.drawFrame(x + 72 - 20,
                    y + 3, 40, 21,
                    slotIndex + 4,
                    gameState.menuLabelsImage);
            // menuTicks % 3 nudges the two arrows 0-2 px in opposite directions, giving a small pulsing
            // effect.
            drawIconCell(2, x + 20 + gameState.menuTicks % 3, y + 7);
            drawIconCell(3, x + 144 - 31 - gameState.menuTicks % 3, y + 7);
        } else {
            gameState.drawImage(gameState.borderImage, x, y, 0);
            gameState.drawFrame(x + 72 - 20,
                    y + 3, 40, 21, slotIndex,
                    gameState.menuLabelsImage);
        }
    }

    /**
     * Draws the frame, then the bar, then the label and numbers on top. The fill width is 84 *
     * currentValue / maxValue in integer maths: 30 of 120 gives 21 px.
     */
    private void drawProgressBar(String label, int currentValue, int maxValue, int unused, boolean showNumbers, int fillColor, int bgColor, int x, int y) {
        this.gameState.drawImage(this.gameState.borderImage, x, y, 0);

        final int labelEndX = x + 6 + this.gameState.textWidth(label) + 10;
        int labelY = y + 6;
        final int BAR_Y_OFFSET = 12;
        int barY = labelY + BAR_Y_OFFSET;

        final int BAR_WIDTH = 84;
        final int BAR_HEIGHT = 3;

        this.gameState.setColor(bgColor);
        gameState.fillRect(labelEndX, barY, BAR_WIDTH, BAR_HEIGHT);
        this.gameState.setColor(fillColor);
        gameState.fillRect(labelEndX, barY, BAR_WIDTH * currentValue / maxValue, BAR_HEIGHT);

        this.gameState.drawString(label, x + 6, y + 5, 4989696, 13022110);
        int numberX = x + 6 + this.gameState.textWidth(label) + 13;
        int numberY = y + 5;
        // The +1 gap after the current value sets where the slash goes.
        int slashOffset = this.gameState.drawNumber(this.gameState.digitsImage, currentValue, numberX, numberY, 8, 12, -1) + 1;

        // A maxValue of -1 leaves out the slash and the maximum. Otherwise a 5x11 slash from
        // symbolsImage is drawn, and the maximum starts 6 px after it.
        if (maxValue != -1) {
            int slashX = numberX + slashOffset;
            this.gameState.drawImageRegion(11, 0, 5, 11, slashX, numberY + 2, this.gameState.symbolsImage);

            slashX += 6;
            this.gameState.drawNumber(this.gameState.digitsImage, maxValue, slashX, numberY, 8, 12, -1);
        }
    }

    /**
     * Draws one slot of the menuState 4 screen. itemTypeIndex must index slotIconRects.
     */
    private void drawItemSlot(int x, int y, int itemTypeIndex, boolean isUnlocked) {
        gameState.drawImage(null, x, y, 20);

        // The slot matching itemCursor gets icon cell 1 as a marker above its middle, at x + 26, y
        // - 8.
        if (itemTypeIndex == gameState.itemCursor) {
            gameState.drawFrame(x + 31 - 5, y - 8, 11, 11, 1, gameState.iconsImage);
            gameState.drawImage(null, x, y, 20);
        }

        // Each slotIconRects row holds the source x, y, width and height, then the x and y offsets
        // within the slot.
        gameState.drawImageRegion(gameState.slotIconRects[itemTypeIndex][0],
                gameState.slotIconRects[itemTypeIndex][1],
                gameState.slotIconRects[itemTypeIndex][2],
                gameState.slotIconRects[itemTypeIndex][3],
                x + gameState.slotIconRects[itemTypeIndex][4],
                y + gameState.slotIconRects[itemTypeIndex][5],
                null);

        // A locked slot gets one more image drawn at x + 21, y + 14.
        if (!isUnlocked) {
            gameState.drawImage(null, x + 21, y + 14, 20);
        }
    }
}
