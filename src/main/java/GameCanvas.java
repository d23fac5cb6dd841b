/*
 * Runs a MIDP game on one full-screen canvas. run builds the GameState, ViewRenderer, KeyInput and
 * GameThread in that order, then loops every 100 ms: it copies the canvas size into GameState and
 * asks for a synchronous repaint whenever repaintNeeded is set. paint reads the shared GameState
 * and draws the screen chosen by game.state: the title menus, the field with its dialogs and
 * floating numbers, the menu screen or the sound screens. It then adds the pause box and updates
 * the FPS count. keyPressed, keyReleased and pointerPressed turn key codes, game actions and
 * bottom-corner taps into the keysHeld and keysTriggered slot arrays and the keyState code on that
 * same GameState. showNotify, hideNotify and stop reset keys, pause the menuView player and end
 * the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance is both the displayed Canvas and the Runnable whose run method owns the main loop.
 * paint runs on the UI thread and reads the same GameState object that run also hands to
 * GameThread and KeyInput.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Set once in the constructor. run calls its delay method between loop passes and its exit
	 * method after the loop ends.
	 */
	MainMIDlet midlet = null;
	/**
	 * Used once in run to make this canvas the current screen, after the game objects exist.
	 */
	private Display display;
	/**
	 * Stays null until run creates it. paint, showNotify and hideNotify test it first, so any
	 * paint request made before run draws nothing.
	 */
	ViewRenderer renderer = null;
	/**
	 * Created and started in run after KeyInput exists, so the thread is given a ready input
	 * controller.
	 */
	GameThread gameThread = null;
	private GameState gameState = null;
	/**
	 * Created in run only after the first synchronous paint. Until then the key and pointer
	 * handlers skip every slot update and only write gameState.keyState.
	 */
	KeyInput inputController = null;
	/**
	 * Read by the run loop on every pass; only stop clears it, and the loop then ends after its
	 * current delay.
	 */
	private boolean running = true;
	boolean ready = false;
	private int frameDelay = 60;
	
	/**
	 * Only stores the collaborators and switches the canvas to full screen. All game objects are
	 * built later in run, on the thread that runs this Runnable.
	 */
	public GameCanvas(MainMIDlet midlet, Display display) {
		this.display = display;
		this.midlet = midlet;
		// In full-screen mode getWidth and getHeight report the whole display. The run loop polls
		// these values and copies them into gameState.screenWidth and screenHeight.
		setFullScreenMode(true);
	}
	
	/**
	 * paint draws the whole frame from game state by game.state: 0 is blank, 100 is the menus,
	 * 300 is the field and dialogs, 600 and 700 are the menu and sound screens, and 200 and 1000
	 * are overlays; the pause box and FPS counting come after every screen.
	 */
	protected final void paint(Graphics g) {
		// Every branch below reads and writes view.game. That is the GameState built in run, which
		// the loop and the input handlers share.
		if (renderer != null) {
	        ViewRenderer view = this.renderer;
	        view.game.painting = true;
	        if (view.game == null) {
	            return;
	        }
	        view.game.graphics = g;
	        // When clipDirty is set, the clip is widened to the full screen once and the flag is
	        // cleared. This stops a clip left by earlier drawing from cutting off this frame.
	        if(view.game.clipDirty) {
	        	g.setClip(0,0,view.game.screenWidth,view.game.screenHeight);
	        }
	        view.game.clipDirty = false;
	        // The font is set on every frame because text widths measured later through game.font
	        // must match the font the text is drawn with.
	        g.setFont(view.game.font);
	        // flags[3] shakes the view by 5 pixels on every other tick, and the translation
	        // applies to everything drawn after it.
	        if (view.game.flags[3]) {
	            view.game.graphics.translate(0, -(view.game.animTick % 2) * 5);
	        }
	        view.game.beginFrame();

	        screens:
	        switch (view.game.state) {
	            // State 0 fills the screen with white and draws nothing else. The pause box and
	            // the FPS update further down still run.
	            case 0:
	                g.setColor(0xffffff);
	                g.fillRect(0, 0, view.game.screenWidth, view.game.screenHeight);
	                break;
	            // State 100 first clears to white, then draws the page chosen by titlePage. Page 0
	            // is the title and the item grid, 10 is the diagonal split and 100 to 1000 are the
	            // sub-screens. For every page except the image-less 1000 case, the optional
	            // message box is drawn on top afterwards.
	            case 100:
	                ListMenu menu = view.game.listMenu;
	                menu.game.setColor(0xffffff);
	                menu.game.fillRect(0, 0, menu.game.screenWidth, menu.game.screenHeight);
	                switch (menu.game.titlePage) {
	                    case 0:
	                        menu.game.drawImage(menu.game.titleBackground, 0, 0, 20);
	                        // Once titleReady is set, the page shows a blinking prompt, the logo
	                        // at its final x of 155 and the title text image. Before that, it
	                        // shows the slide-in of the logo and the item grid.
	                        if (menu.game.titleReady) {
	                            // The text and outline colours swap every three ticks. Ticks 0 to
	                            // 2 pass black then white, ticks 3 to 5 pass white then black, so
	                            // the prompt appears to flash.
	                            if (menu.game.animTick % 6 < 3) {
	                                menu.game.drawOutlinedString("按任意键", 999, menu.game.screenHeight - 20, 0, 0xffffff, 20);
	                            } else {
	                                menu.game.drawOutlinedString("按任意键", 999, menu.game.screenHeight - 20, 0xffffff, 0, 20);
	                            }
	                            menu.game.drawImage(menu.game.logoImage, 155, 9, 20);
	                            menu.game.drawImage(menu.game.titleTextImage, 171, 190 + 72, 20);
	                        } else {
	                            int logoX;
	                            // The logo x is 144 + logoOffset, capped at 240. For example,
	                            // logoOffset 50 gives 194 and logoOffset 120 gives the cap of 240.
	                            logoX = 144 + menu.game.logoOffset > 240 ? 240 : 144 + menu.game.logoOffset;
	                            menu.game.drawImage(menu.game.logoImage, logoX, 9, 20);
	                            // The grid origin slides as slideOffset rises towards 9. On a
	                            // 240-wide screen, slideOffset 0 gives 240 - 135 + 108 = 213 and
	                            // slideOffset 9 gives 105, where the items come to rest.
	                            int itemsX = menu.game.screenWidth - 108 - 27 + (9 - menu.game.slideOffset) * 12;
	                            // With a save, the top row holds items 0 to 3 at itemsX + 27, 54,
	                            // 81 and 108. Item 2 sits 6 pixels higher, at y 18 instead of 24.
	                            if (menu.game.hasSave) {
	                                // Each unselected item is drawn from menuItemImage. The
	                                // selected one is skipped here and drawn later from
	                                // menuSelectedImage, so the two images never stack.
	                                if (menu.game.menuIndex != 0) {
	                                    menu.game.drawFrame(itemsX + 27, 24, 22, 64, 0, menu.game.menuItemImage);
	                                }
	                                if (menu.game.menuIndex != 1) {
	                                    menu.game.drawFrame(itemsX + 54, 24, 22, 64, 1, menu.game.menuItemImage);
	                                }
	                                if (menu.game.menuIndex != 2) {
	                                    menu.game.drawFrame(itemsX + 81, 18, 22, 64, 2, menu.game.menuItemImage);
	                                }
	                                if (menu.game.menuIndex != 3) {
	                                    menu.game.drawFrame(itemsX + 81 + 27, 24, 22, 64, 3, menu.game.menuItemImage);
	                                }
	                            } else {
	                                // Without a save, item 1 is not drawn. Items 0 and 2 move one
	                                // 27-pixel step right, and item 3 keeps its place at +108.
	                                if (menu.game.menuIndex != 0) {
	                                    menu.game.drawFrame(itemsX + 27 + 27, 24, 22, 64, 0, menu.game.menuItemImage);
	                                }
	                                if (menu.game.menuIndex != 2) {
	                                    menu.game.drawFrame(itemsX + 54 + 27, 18, 22, 64, 2, menu.game.menuItemImage);
	                                }
	                                if (menu.game.menuIndex != 3) {
	                                    menu.game.drawFrame(itemsX + 81 + 27, 24, 22, 64, 3, menu.game.menuItemImage);
	                                }
	                            }
	                            // The bottom row, items 4 to 7, is the same for both layouts, at
	                            // itemsX + 27 to 108. It uses y 110, with item 5 raised to 104.
	                            if (menu.game.menuIndex != 4) {
	                                menu.game.drawFrame(itemsX + 27, 110, 22, 64, 4, menu.game.menuItemImage);
	                            }
	                            if (menu.game.menuIndex != 5) {
	                                menu.game.drawFrame(itemsX + 54, 104, 22, 64, 5, menu.game.menuItemImage);
	                            }
	                            if (menu.game.menuIndex != 6) {
	                                menu.game.drawFrame(itemsX + 81, 110, 22, 64, 6, menu.game.menuItemImage);
	                            }
	                            if (menu.game.menuIndex != 7) {
	                                menu.game.drawFrame(itemsX + 81 + 27, 110, 22, 64, 7, menu.game.menuItemImage);
	                            }
	                            // The selected item is drawn last: 2 pixels above its unselected
	                            // y, with frame 1 of cursorImage 5 pixels in from its left. The
	                            // cursor bobs by animTick % 3, that is 0, 1 or 2 pixels.
	                            switch (menu.game.menuIndex) {
	                                case 0:
	                                    // Item 0 follows the same 27-pixel shift as above, so
	                                    // without a save its highlight sits at itemsX + 54, where
	                                    // the unselected item 0 is drawn.
	                                    menu.game.drawFrame(itemsX + 27 + 5 + (menu.game.hasSave ? 0 : 27), 11 + menu.game.animTick % 3, 11, 11,
	                                            1, menu.game.cursorImage);
	                                    menu.game.drawFrame(itemsX + 27 + (menu.game.hasSave ? 0 : 27), 22, 22, 64, 0, menu.game.menuSelectedImage);
	                                    break;
	                                case 1:
	                                    menu.game.drawFrame(itemsX + 27 + 27 + 5, 11 + menu.game.animTick % 3, 11, 11, 1, menu.game.cursorImage);
	                                    menu.game.drawFrame(itemsX + 27 + 27, 22, 22, 64, 1, menu.game.menuSelectedImage);
	                                    break;
	                                case 2:
	                                    menu.game.drawFrame(itemsX + 54 + 5 + 27, 5 + menu.game.animTick % 3, 11, 11, 1, menu.game.cursorImage);
	                                    menu.game.drawFrame(itemsX + 54 + 27, 16, 22, 64, 2, menu.game.menuSelectedImage);
	                                    break;
	                                case 3:
	                                    menu.game.drawFrame(itemsX + 81 + 5 + 27, 11 + menu.game.animTick % 3, 11, 11, 1, menu.game.cursorImage);
	                                    menu.game.drawFrame(itemsX + 81 + 27, 22, 22, 64, 3, menu.game.menuSelectedImage);
	                                    break;
	                                case 4:
	                                    menu.game.drawFrame(itemsX + 27 + 5, 97 + menu.game.animTick % 3, 11, 11, 1, menu.game.cursorImage);
	                                    menu.game.drawFrame(itemsX + 27, 108, 22, 64, 4, menu.game.menuSelectedImage);
	                                    break;
	                                case 5:
	                                    menu.game.drawFrame(itemsX + 54 + 5, 91 + menu.game.animTick % 3, 11, 11, 1, menu.game.cursorImage);
	                                    menu.game.drawFrame(itemsX + 54, 102, 22, 64, 5, menu.game.menuSelectedImage);
	                                    break;
	                                case 6:
	                                    menu.game.drawFrame(itemsX + 81 + 5, 97 + menu.game.animTick % 3, 11, 11, 1, menu.game.cursorImage);
	                                    menu.game.drawFrame(itemsX + 81, 108, 22, 64, 6, menu.game.menuSelectedImage);
	                                    break;
	                                case 7:
	                                    menu.game.drawFrame(itemsX + 81 + 5 + 27, 97 + menu.game.animTick % 3, 11, 11, 1, menu.game.cursorImage);
	                                    menu.game.drawFrame(itemsX + 81 + 27, 108, 22, 64, 7, menu.game.menuSelectedImage);
	                                    break;
	                            }
	                        }
	                        break;
	                    // Page 10 redraws the screen one-pixel row at a time, in two pieces per
	                    // row. Raising slideOffset pushes the left piece up-left and the right
	                    // piece down-right.
	                    case 10:
	                        int width = menu.game.screenWidth;
	                        int height = menu.game.screenHeight;
	                        // Diagonal split transition: each row is cut at column cutX, and the two
	                        // halves move apart by slideOffset in opposite diagonal directions.
	                        for (int row = 0; row < height; row++) {
	                            int cutX;
	                            // On a landscape screen the cut runs diagonally across the middle
	                            // square. At 320x240, (320 - 240) / 2 = 40, so row 0 is cut at x
	                            // 280 and row 239 at x 41.
	                            if (width > height) {
	                                cutX = width - (width - height) / 2 - row;
	                            } else {
	                                // On a portrait screen the diagonal covers only the middle
	                                // square; for example, at 240x320, inset = 40, rows below 40 move
	                                // whole to the left and rows past 280 move whole to the right.
	                                int inset = height - width >> 1;
	                                if (row < inset) {
	                                    cutX = width;
	                                } else if (row > height - inset) {
	                                    cutX = 0;
	                                } else {
	                                    cutX = width - (row - inset);
	                                }
	                            }
	                            // The left part, columns 0 to cutX, moves by -slideOffset on both
	                            // axes. The right part below moves by +slideOffset, so the halves
	                            // separate along the diagonal.
	                            menu.game.drawRegion(0, row, cutX, 1, 0 - menu.game.slideOffset, row + 0 - menu.game.slideOffset, null);
	                            menu.game.drawRegion(cutX, row, width - cutX, 1, 0 + menu.game.slideOffset + cutX, row + 0 + menu.game.slideOffset, null);
	                        }
	                        break;
	                    // Page 100 draws the menu background and then acts on dialogStep. Step 0
	                    // renders the current screen, step 1 asks a yes/no question for menuIndex
	                    // 1 or 2, and step 2 shows the result. Other menuIndex values draw no
	                    // dialog in steps 1 and 2.
	                    case 100:
	                        menu.game.menuRenderer.drawBackground();
	                        switch (menu.game.dialogStep) {
	                            case 0:
	                                menu.game.menuRenderer.renderCurrentScreen();
	                                break;
	                            case 1:
	                                if (menu.game.menuIndex == 1) {
	                                    menu.game.menuRenderer.showChoiceDialog("是否存储？", "是", "否");
	                                } else if (menu.game.menuIndex == 2) {
	                                    menu.game.menuRenderer.showChoiceDialog("是否读取？", "是", "否");
	                                }
	                                break;
	                            case 2:
	                                if (menu.game.menuIndex == 1) {
	                                    // For menuIndex 1, hasSave chooses between the success
	                                    // message and the cannot-save message. menuIndex 2 always
	                                    // shows the empty-save text.
	                                    if (menu.game.hasSave) {
	                                        menu.game.menuRenderer.showResultDialog("你已存储成功",  true);
	                                    } else {
	                                        menu.game.menuRenderer.showResultDialog("此时无法存储！", false);
	                                    }
	                                } else if (menu.game.menuIndex == 2) {
	                                    menu.game.menuRenderer.showResultDialog("空存档", false);
	                                }
	                                break;
	                        }
	                        break;
	                    // Pages 200, 300 and 400 each draw the menu background and one fixed
	                    // dialog: a two-choice sound setting, or one of two text panels.
	                    case 200:
	                        menu.game.menuRenderer.drawBackground();
	                        menu.game.menuRenderer.showChoiceDialogAlt("声音设置", "开", "关");
	                        break;
	                    case 300:
	                        menu.game.menuRenderer.drawBackground();
	                        menu.game.menuRenderer.showTaskDialog("游戏说明");
	                        break;
	                    case 400:
	                        menu.game.menuRenderer.drawBackground();
	                        menu.game.menuRenderer.showTaskDialog("关于我们");
	                        break;
	                    // Page 800 is a black screen with a centred prompt image, a hint image 45
	                    // pixels above the bottom edge, and key images in both bottom corners.
	                    case 800:
	                        menu.game.setColor(0);
	                        menu.game.fillRect(0, 0, menu.game.screenWidth, menu.game.screenHeight);
	                        // The shift binds after the subtraction, so y is (screenHeight -
	                        // imageHeight) >> 1. For example, 320 and 60 give 130, which centres
	                        // the image vertically.
	                        menu.game.drawImage(menu.game.promptImage, menu.game.screenWidth >> 1, menu.game.screenHeight - menu.game.promptImage.getHeight() >> 1, 17);
	                        menu.game.drawImage(menu.game.hintImage, menu.game.screenWidth >> 1, menu.game.screenHeight - 45, 17);
	                        menu.game.drawImage(menu.game.leftKeyImage, 10, menu.game.screenHeight - 30, 20);
	                        // The right key image is right-aligned 10 pixels from the edge by
	                        // subtracting its own width. The left one starts 10 pixels in.
	                        menu.game.drawImage(menu.game.rightKeyImage, menu.game.screenWidth - 10 - menu.game.rightKeyImage.getWidth(), menu.game.screenHeight - 30, 20);
	                        break;
	                    case 1000:
	                        // Page 1000 needs both splashImage and hintImage. With both present it
	                        // draws the centred splash on black and falls through to the message
	                        // box.
	                        if (menu.game.splashImage != null && menu.game.hintImage != null) {
	                            menu.game.setColor(0);
	                            menu.game.fillRect(0, 0, menu.game.screenWidth, menu.game.screenHeight);
	                            menu.game.drawImage(menu.game.splashImage, menu.game.screenWidth >> 1, menu.game.screenHeight - menu.game.splashImage.getHeight() >> 1, 17);
	                            break;
	                        }
	                        // Without the splash images the message box is skipped as well
	                        break screens;
	                }
	                // The message box size depends on the line count. Three or more lines get
	                // (lineHeight + 1) × (lineCount + 2) pixels of height, and fewer lines get a
	                // fixed 80.
	                if (menu.game.showMessage) {
	                    MenuRenderer menuRenderer = menu.game.menuRenderer;
	                    String[] lines = menu.game.messageLines;
	                    int lineCount;
	                    // Example: lineHeight 16 with 4 lines gives 17 × 6 = 102 pixels, while 2
	                    // lines give 80.
	                    int boxHeight = (lineCount = lines.length) >= 3 ? (menuRenderer.gameState.lineHeight + 1) * (lineCount + 2) : 80;
	                    // The side margin is messageMargin - 4, capped at 20. messageMargin 30
	                    // gives 20, and 14 gives 10, so a 240-wide box is 220 wide.
	                    int margin = Math.min(20, menuRenderer.gameState.messageMargin - 4);
	                    int boxWidth = menuRenderer.gameState.screenWidth - (margin << 1);
	                    // openBox gets the target rectangle and returns whether the box is open.
	                    // The frame is drawn every frame from the box fields it keeps, but the
	                    // text and icons only once it returns true.
	                    boolean boxOpen = menuRenderer.gameState.openBox(margin, menuRenderer.gameState.screenHeight - boxHeight >> 1, boxWidth, boxHeight, true);
	                    menuRenderer.gameState.drawBox(menuRenderer.gameState.boxX, menuRenderer.gameState.boxY, menuRenderer.gameState.boxWidth, menuRenderer.gameState.boxHeight, 8544828, 12889224, 0, false, 4, 4);
	                    if (boxOpen) {
	                        menuRenderer.gameState.setColor(0);
	                        int textY;
	                        // The text block is centred vertically. One line centres lineHeight.
	                        // Several lines centre lines × (lineHeight + 1), so 3 lines of 16 on a
	                        // 320-high screen start at (320 - 51) >> 1 = 134.
	                        if (lines.length == 1) {
	                            textY = menuRenderer.gameState.screenHeight - menuRenderer.gameState.lineHeight >> 1;
	                        } else {
	                            textY = menuRenderer.gameState.screenHeight - lines.length * (menuRenderer.gameState.lineHeight + 1) >> 1;
	                        }
	                        // messageAlign picks the anchor. 0 centres each line on the screen
	                        // (17), 1 starts it at messageX (20), and 2 ends it at messageX (24).
	                        // Any other value draws no text.
	                        if (menuRenderer.gameState.messageAlign == 0) {
	                            for (int i = 0; i < lines.length; i++) {
	                                menuRenderer.gameState.drawString(lines[i], menuRenderer.gameState.screenWidth >> 1, textY + i * (menuRenderer.gameState.lineHeight + 1), 17);
	                            }
	                        } else if (menuRenderer.gameState.messageAlign == 1) {
	                            for (int i = 0; i < lines.length; i++) {
	                                menuRenderer.gameState.drawString(lines[i], menuRenderer.gameState.messageX, textY + i * (menuRenderer.gameState.lineHeight + 1), 20);
	                            }
	                        } else if (menuRenderer.gameState.messageAlign == 2) {
	                            for (int i = 0; i < lines.length; i++) {
	                                menuRenderer.gameState.drawString(lines[i], menuRenderer.gameState.messageX, textY + i * (menuRenderer.gameState.lineHeight + 1), 24);
	                            }
	                        }
	                        // Message types 1, 4 and 7 add two 9-pixel icon frames right after a
	                        // centred reference string. Its right end is (screenWidth - width) / 2
	                        // + width.
	                        if (menuRenderer.gameState.messageType == 1 || menuRenderer.gameState.messageType == 4 || menuRenderer.gameState.messageType == 7) {
	                            int iconX = 0;
	                            if (menuRenderer.gameState.messageType == 1) {
	                                iconX = (menuRenderer.gameState.screenWidth - menuRenderer.gameState.font.stringWidth(menuRenderer.gameState.messageLines[0]) >> 1)
	                                        + menuRenderer.gameState.font.stringWidth(menuRenderer.gameState.messageLines[0]);
	                            } else if (menuRenderer.gameState.messageType == 4) {
	                                // The width is measured with four trailing spaces but the
	                                // offset without them. The text is centred as if it had that
	                                // extra room, and the icons fill the gap after the visible
	                                // characters.
	                                iconX = (menuRenderer.gameState.screenWidth
	                                        - menuRenderer.gameState.font.stringWidth("按此配方继续炼制    ")
	                                        >> 1)
	                                        + menuRenderer.gameState.font.stringWidth("按此配方继续炼制");
	                            } else if (menuRenderer.gameState.messageType == 7) {
	                                iconX = (menuRenderer.gameState.screenWidth - menuRenderer.gameState.font.stringWidth("购买数量") >> 1)
	                                        + menuRenderer.gameState.font.stringWidth("购买数量");
	                            }
	                            // Both icons use frame 0 of icons[11], 9x13 pixels, placed side by
	                            // side at iconX and iconX + 9 on the first text line.
	                            menuRenderer.gameState.drawImageFrame(menuRenderer.gameState.icons[11], 0, iconX, textY, 9, 13);
	                            menuRenderer.gameState.drawImageFrame(menuRenderer.gameState.icons[11], 0, iconX + 9, textY, 9, 13);
	                        }
	                    }
	                }
	                break;
	            // States 200 and 1000 draw only the GameState overlay.
	            case 200:
	                view.game.drawOverlay();
	                break;
	            // State 300 clears to black, prepares the scene, draws the battle field, runs the
	            // transitions and then layers save prompts, dialogs, the selection menu and the
	            // load screen on top, in that order.
	            case 300:
	                view.game.resetClip(false);
	                view.game.setColor(0);
	                view.game.fillRect(0, 0, view.game.screenWidth, view.game.screenHeight);
	                view.game.prepareScene();
	                // The field is skipped in scene 413 and while a transition overlay is active.
	                // In those cases only the layers after it are drawn.
	                if (view.game.sceneId != 413 && !view.game.transitions.overlayActive) {
	                    BattleRenderer battleRenderer = view.game.battleRenderer;
	                    if (battleRenderer.game != null) {
	                        // The current Graphics is kept so the battle block can send its
	                        // drawing to an off-screen buffer and then switch back.
	                        Graphics savedGraphics = battleRenderer.game.graphics;
	                        battleScene: {
	                            // A fade starts on a fresh off-screen buffer; the frames after it are not drawn until the counter passes 19
	                            if (battleRenderer.game.flags[4] || battleRenderer.game.flags[8]) {
	                                // When fadeCounter is 0, a new screen-sized image becomes the
	                                // target and is cleared to black. The rest of this block then
	                                // draws into that image instead of the screen.
	                                if (battleRenderer.game.fadeCounter == 0) {
	                                    battleRenderer.game.bufferImage = null;
	                                    battleRenderer.game.bufferImage = Image.createImage(battleRenderer.game.screenWidth,
	                                            battleRenderer.game.screenHeight);
	                                    battleRenderer.game.graphics = battleRenderer.game.bufferImage.getGraphics();
	                                    battleRenderer.game.setColor(0);
	                                    battleRenderer.game.fillRect(0, 0, battleRenderer.game.screenWidth, battleRenderer.game.screenHeight);
	                                } else if (battleRenderer.game.fadeCounter <= 19) {
	                                    break battleScene;
	                                }
	                            }
	                            // The field, walkers and marker need actors. Without them, only
	                            // the status text, HUD and floating texts are drawn.
	                            if (battleRenderer.game.actors != null) {
	                                // In the SPECIAL action state the visible cells are walked row
	                                // by row. The player is drawn at its own cell before that
	                                // cell's enemies and markers, so later rows cover earlier
	                                // ones.
	                                if (battleRenderer.game.player.actionState == GameState.SPECIAL) {
	                                    for (int row = battleRenderer.game.viewTop; row < battleRenderer.game.viewBottom; row++) {
	                                        for (int col = battleRenderer.game.viewLeft; col < battleRenderer.game.viewRight; col++) {
	                                            if (row == battleRenderer.game.player.row
	                                                    && col == battleRenderer.game.player.col) {
	                                                battleRenderer.game.player.draw(
	                                                        -battleRenderer.game.cameraX,
	                                                        -battleRenderer.game.cameraY);
	                                            }
	                                            // Enemies and markers are asked for at every visible
	                                            // cell, all with the same negative camera offset, so
	                                            // their world positions turn into screen positions.
	                                            battleRenderer.drawEnemiesAt(row, col, -battleRenderer.game.cameraX,
	                                                    -battleRenderer.game.cameraY);
	                                            battleRenderer.drawMarkers(row, col, -battleRenderer.game.cameraX,
	                                                    -battleRenderer.game.cameraY);
	                                        }
	                                    }
	                                    if (battleRenderer.game.player.specialPhase == 2) {
	                                        // While player.specialPhase is 2 the screen alternates each
	                                        // tick between a full-screen colour flash and the
	                                        // normal field.
	                                        if (battleRenderer.game.animTick % 2 == 0) {
	                                            // flashType 0 flashes red and 1 flashes the other
	                                            // colour. Any other value keeps whatever colour was
	                                            // set last.
	                                            if (battleRenderer.game.flashType == 0) {
	                                                battleRenderer.game.setColor(0xff0000);
	                                            } else if (battleRenderer.game.flashType == 1) {
	                                                battleRenderer.game.setColor(23468);
	                                            }
	                                            battleRenderer.game.fillRect(0, 0, battleRenderer.game.screenWidth, battleRenderer.game.screenHeight);
	                                        } else {
	                                            battleRenderer.drawField(battleRenderer.game.graphics);
	                                        }
	                                    }
	                                } else {
	                                    // In every other action state the field is drawn in one
	                                    // call, and then each walker is stepped and painted.
	                                    battleRenderer.drawField(battleRenderer.game.graphics);
	                                    for (int i = 0; i < battleRenderer.game.walkers.size(); i++) {
	                                        Walker walker = (Walker) battleRenderer.game.walkers.elementAt(i);
	                                        // An active walker loses one speed point, steers
	                                        // towards a point 30 pixels above the player, and then
	                                        // moves. isActive is checked again afterwards because
	                                        // the move can end it.
	                                        if (walker.isActive()) {
	                                            walker.speed--;
	                                            walker.moveTowards(battleRenderer.game.player.posX, battleRenderer.game.player.posY - 30);
	                                            walker.stepDirection();
	                                            walker.applyVelocity();
	                                        }
	                                        // Removing at i and then stepping i back keeps the
	                                        // next element from being skipped after the vector
	                                        // shifts down.
	                                        if (!walker.isActive()) {
	                                            battleRenderer.game.walkers.removeElementAt(i);
	                                            i--;
	                                        } else {
	                                            walker.paint(battleRenderer.game, -battleRenderer.game.cameraX, -battleRenderer.game.cameraY);
	                                        }
	                                    }
	                                }
	                                // The marker rectangle is kept in world coordinates and drawn
	                                // minus the camera. It moves with the field, not the screen.
	                                if (battleRenderer.game.showMarker) {
	                                    battleRenderer.game.setColor(battleRenderer.game.markerColor);
	                                    battleRenderer.game.fillRect(battleRenderer.game.markerX - battleRenderer.game.cameraX,
	                                            battleRenderer.game.markerY - battleRenderer.game.cameraY,
	                                            battleRenderer.game.markerWidth, battleRenderer.game.markerHeight);
	                                }
	                            }
	                            // A status equal to the text "null" counts as no status. Any other
	                            // text is drawn right-aligned against the top edge.
	                            if (!battleRenderer.game.statusText.equals("null")) {
	                                battleRenderer.game.drawBorderedString(battleRenderer.game.statusText,
	                                        battleRenderer.game.screenWidth - battleRenderer.game.font.stringWidth(battleRenderer.game.statusText),
	                                        0, 0, 0xffffff);
	                            }
	                            // The battle HUD appears only in scene 401 after story step 3,
	                            // while counter 49 is still 0, and never on map 54.
	                            if (battleRenderer.game.level > 3 && battleRenderer.game.sceneId == 401
	                                    && battleRenderer.game.counters[49] == 0 && battleRenderer.game.currentMap != 54) {
	                                battleRenderer.drawBattleHud();
	                            }
	                            // Floating texts age by one on each paint. Type 0 rises 4 pixels,
	                            // type 2 rises 2, and type 1 stays put. They are removed the same
	                            // way as walkers once life reaches 0.
	                            for (int i = 0; i < battleRenderer.game.floatingTexts.size(); i++) {
	                                FloatingText floating = (FloatingText) battleRenderer.game.floatingTexts.elementAt(i);
	                                floating.life--;
	                                if (floating.type == 0) {
	                                    floating.y -= 4;
	                                } else if (floating.type == 2) {
	                                    floating.y -= 2;
	                                }
	                                if (floating.life <= 0) {
	                                    battleRenderer.game.floatingTexts.removeElementAt(i);
	                                    i--;
	                                } else {
	                                    // The character count is used to move digit rows left.
	                                    // Small digits are 8 pixels wide and shift length × 4, so
	                                    // a 3-digit value shifts 12 pixels and sits centred on x.
	                                    int length = String.valueOf(floating.text).length();
	                                    if (floating.type == 0) {
	                                        battleRenderer.game.drawNumber(battleRenderer.game.smallDigits, GameState.digitsOf(floating.text),
	                                                floating.x - length * 4 - battleRenderer.game.cameraX, floating.y - 6 - battleRenderer.game.cameraY,
	                                                8, 12, -1);
	                                    } else if (floating.type == 1) {
	                                        // Large digits are 14x20. They shift length × 12 and
	                                        // rise 33 pixels, so they sit well above the point the
	                                        // text is anchored to.
	                                        battleRenderer.game.drawNumber(battleRenderer.game.largeDigits, GameState.digitsOf(floating.text),
	                                                floating.x - length * 12 - battleRenderer.game.cameraX, floating.y - 33 - battleRenderer.game.cameraY,
	                                                14, 20, -1);
	                                    } else if (floating.type == 2) {
	                                        // Type 2 text is centred with textWidth, and its fill
	                                        // colour alternates between two oranges on even and
	                                        // odd ticks to blink.
	                                        if (battleRenderer.game.animTick % 2 == 0) {
	                                            battleRenderer.game.drawBorderedString(floating.text, floating.x - (battleRenderer.game.textWidth(floating.text) >> 1) - battleRenderer.game.cameraX + 2,
	                                                    floating.y - 23 - battleRenderer.game.cameraY, 0xff7f00, 0xffffff);
	                                        } else {
	                                            battleRenderer.game.drawBorderedString(floating.text, floating.x - (battleRenderer.game.textWidth(floating.text) >> 1) - battleRenderer.game.cameraX + 2,
	                                                    floating.y - 23 - battleRenderer.game.cameraY, 0xff1d00, 0xffffff);
	                                        }
	                                    }
	                                }
	                            }
	                            // Put back here so that, after a frame drawn into the fade buffer,
	                            // later layers such as transitions and dialogs draw on the screen
	                            // again.
	                            battleRenderer.game.graphics = savedGraphics;
	                        }
	                    }
	                }
	                // Transitions are updated on every state-300 frame, even when the battle field
	                // was skipped.
	                TransitionEffects transitionEffects = view.game.transitions;
	                transitionEffects.updateTransitions();
	                if (view.game.sceneId == 413) {
	                    view.game.drawOverlay();
	                }
	                // While the save prompt is up, saveResult -1 asks the question, 1 shows
	                // success and 2 shows failure. Any other value draws nothing.
	                if (view.game.savePromptVisible) {
	                    if (view.game.saveResult == -1) {
	                        view.game.menuRenderer.showChoiceDialog("是否存档？", "是", "否");
	                    } else if (view.game.saveResult == 1) {
	                        view.game.menuRenderer.showResultDialog("保存成功！", false);
	                    } else if (view.game.saveResult == 2) {
	                        view.game.menuRenderer.showResultDialog("保存失败！", false);
	                    }
	                }
	                // Scenes 403 and 411 draw the dialog box unless a transition overlay is
	                // active. Scene 415 draws the selection menu.
	                switch (view.game.sceneId) {
	                    case 403:
	                    case 411:
	                        if (!view.game.transitions.overlayActive) {
	                            DialogBox dialog = view.game.dialog;
	                            if (dialog.content != null) {
	                                short speakerMap = dialog.speakerMaps[dialog.page];
	                                short speaker = dialog.speakers[dialog.page];
	                                short pageEvent = dialog.pageEvents[dialog.page];
	                                // A page event runs once: only when the page's speaker map is
	                                // the current map, the event is non-zero and eventPending is
	                                // set. Clearing eventPending stops it repeating on later
	                                // frames.
	                                if (speakerMap >= 0 && speakerMap == dialog.game.currentMap && pageEvent != 0 && dialog.eventPending) {
	                                    dialog.game.scriptRunner.applyEffect(0, 0, dialog.game.currentMap, speaker, 2, pageEvent, false);
	                                    dialog.eventPending = false;
	                                }
	                                int boxTop = dialog.y;
	                                int openPercent = 100;
	                                // The box grows while the first characters appear
	                                if (dialog.shownChars < 7 && (dialog.openState == 0 || dialog.style == 0 && speaker != 0 && dialog.lastSpeaker != speaker)) {
	                                    if (dialog.shownChars == 0) {
	                                        openPercent = 20;
	                                    } else if (dialog.shownChars == 1) {
	                                        openPercent = 30;
	                                    } else if (dialog.shownChars == 2) {
	                                        openPercent = 50;
	                                    } else if (dialog.shownChars == 3) {
	                                        openPercent = 70;
	                                    } else if (dialog.shownChars == 4) {
	                                        openPercent = 80;
	                                    } else if (dialog.shownChars == 5) {
	                                        openPercent = 90;
	                                    } else if (dialog.shownChars >= 6) {
	                                        openPercent = 100;
	                                    }
	                                }
	                                int dialogWidth = dialog.width;
	                                // For example, a 60-pixel dialog with 2 characters shown is 50
	                                // × 60 / 100 + 5 = 35 pixels tall.
	                                int frameHeight = openPercent * dialog.height / 100 + 5;
	                                // The two halves cancel, so frameX always equals dialog.x.
	                                // frameY centres the shrunken frame on the full box.
	                                int frameX = dialog.x + (dialog.width >> 1) - (dialogWidth >> 1);
	                                int frameY = boxTop + (dialog.height >> 1) - (frameHeight >> 1);
	                                // Style 1 keeps the frame's bottom edge fixed, so the box
	                                // grows upwards.
	                                if (dialog.style == 1) {
	                                    frameY = boxTop + dialog.height - frameHeight;
	                                }
	                                short portraitId = dialog.portraitIds[dialog.page];
	                                byte portraitType = dialog.portraitTypes[dialog.page];
	                                // Portraits are drawn for every style except 2. They sit on
	                                // top of the frame (frameY minus the portrait height), at the
	                                // left, or right-aligned when portraitSide is 1.
	                                if (portraitId >= 0 && dialog.style != 2) {
	                                    if (portraitType == 1) {
	                                        int portraitX = frameX;
	                                        if (dialog.portraitSide == 1) {
	                                            portraitX += dialogWidth - dialog.game.portraits.widths[portraitId];
	                                        }
	                                        dialog.game.drawImage(dialog.game.portraits.images[portraitId][0], portraitX, frameY - dialog.game.portraits.heights[portraitId], 20);
	                                    } else if (portraitType == 2) {
	                                        if (portraitId >= 0) {
	                                            int portraitX = frameX;
	                                            if (dialog.portraitSide == 1) {
	                                                portraitX += dialogWidth - dialog.game.animations.widths[portraitId];
	                                            }
	                                            // The animation moves one frame per paint. After the
	                                            // last frame, animLoop goes up and the frame resets
	                                            // to 0. Once animLoop reaches a loop count other
	                                            // than -1, the last frame is held; -1 repeats
	                                            // forever.
	                                            int frameCount = dialog.game.animations.frames[portraitId].length;
	                                            dialog.game.drawAnimation(dialog.game.graphics, portraitId, dialog.animFrame, portraitX, frameY - dialog.game.animations.heights[portraitId]);
	                                            // Example: with 4 frames and loopCount 2, frames 0
	                                            // to 3 play twice, and from then on frame 3 is
	                                            // shown.
	                                            if (dialog.animLoop >= dialog.game.animations.loopCounts[portraitId] && dialog.game.animations.loopCounts[portraitId] != -1) {
	                                                dialog.animFrame = frameCount - 1;
	                                            } else if (dialog.animFrame == frameCount - 1) {
	                                                dialog.animLoop++;
	                                                dialog.animFrame = 0;
	                                            } else {
	                                                dialog.animFrame++;
	                                            }
	                                        }
	                                    }
	                                }
	                                // The frame is drawn after the portrait, and the text after
	                                // the frame, so the text sits on top of the box.
	                                dialog.game.drawDialogFrame(frameX, frameY, dialogWidth, frameHeight, dialog.style);
	                                if (dialog.style == 0) {
	                                    // Style 0 draws a pointer under or over the speaking
	                                    // actor, so speaker must be a valid index into actors.
	                                    int pointerX = dialog.game.actors[speaker].x - dialog.game.cameraX + 5;
	                                    // pointerSide 0 puts frame 1 just under the box bottom.
	                                    // Any other value puts frame 0 10 pixels above its top.
	                                    if (dialog.pointerSide == 0) {
	                                        dialog.game.drawFrame(pointerX, frameY + frameHeight - 2, 12, 12, 1, null);
	                                    } else {
	                                        dialog.game.drawFrame(pointerX, frameY - 10, 12, 12, 0, null);
	                                    }
	                                }
	                                // The text starts one margin inside the frame. textAreaWidth,
	                                // the box width minus both margins, is the width of the
	                                // highlight bar.
	                                int textX = frameX + dialog.game.textMarginX;
	                                int textY = frameY + dialog.game.textMarginY;
	                                int textAreaWidth = dialog.width - (dialog.game.textMarginX << 1);
	                                int lineCount = dialog.lines.length;
	                                dialog.game.resetClip(false);
	                                int shown = dialog.shownChars;
	                                int lineStart = 0;
	                                // textColor and colorIndex are reset on every paint and then
	                                // carry across lines, so a colour set on one line continues
	                                // onto the next.
	                                dialog.textColor = dialog.defaultTextColor;
	                                int colorIndex = 0;
	                                int colorCount = 0;
	                                if (dialog.colorCodes != null) {
	                                    colorCount = dialog.colorCodes.length;
	                                }
	                                // Style 2 centres the text block vertically, but never higher
	                                // than the top margin. Height 100, lineHeight 16, gap 4 and
	                                // dialog.lineCount 2 give (100 - 20 × 3 + 4) >> 1 = 22.
	                                if (dialog.style == 2) {
	                                    textY = frameY + Math.max(dialog.game.textMarginY,
	                                            dialog.height - (dialog.game.lineHeight + dialog.game.lineGap) * (dialog.lineCount + 1) + dialog.game.lineGap >> 1);
	                                }
	                                // shown is a character budget across all lines; lineStart counts the
	                                // characters of the lines already drawn, so a partly shown
	                                // line is cut at shown - lineStart.
	                                for (int line = 0; lineStart < shown && line < lineCount; line++) {
	                                    if (dialog.style == 2 && !dialog.leftAligned) {
	                                        int stringWidth = dialog.game.font.stringWidth(dialog.lines[line].toString());
	                                        // The line is centred in the box and is kept no
	                                        // further left than the left text margin.
	                                        textX = Math.max(frameX + dialog.game.textMarginX, frameX + (dialog.width - stringWidth >> 1));
	                                    }
	                                    // A line with an option index of 0 or more that is the
	                                    // selected line gets a full-width highlight bar before its
	                                    // text is drawn.
	                                    if (dialog.lineOptions[line] >= 0 && line == dialog.selectedLine) {
	                                        int highlight = dialog.game.highlightColor();
	                                        dialog.game.setColor(highlight);
	                                        dialog.game.fillRect(textX, textY, textAreaWidth, dialog.game.lineHeight);
	                                    }
	                                    dialog.game.setColor(dialog.textColor);
	                                    int lineLength = dialog.lines[line].length();
	                                    // For example, shown 12, lineStart 10 and a line of 8
	                                    // characters leave 2 visible characters on this line.
	                                    int visibleChars = Math.min(shown - lineStart, lineLength);
	                                    if (dialog.colorCodes != null) {
	                                        // Colour codes switch the text colour at given character positions
	                                        int runX = textX;
	                                        int runEnd;
	                                        // Each run draws up to the next colour start or the
	                                        // visible end, then advances runX by its pixel width,
	                                        // so the colour runs sit next to each other.
	                                        for (int runStart = 0; runStart < visibleChars; runStart = runEnd) {
	                                            // colorStarts are absolute character positions
	                                            // across all lines, which is why the line's starting
	                                            // offset lineStart is added before comparing.
	                                            if (dialog.colorStarts[colorIndex] <= lineStart + runStart) {
	                                                // Codes are hexadecimal RGB text. Example: starts
	                                                // {0, 5} and codes for red then green on an
	                                                // 8-character first line draw characters 0 to 4 in
	                                                // red and 5 to 7 in green.
	                                                dialog.textColor = Integer.parseInt(dialog.colorCodes[colorIndex].toString(), 16);
	                                                // The last colour code stays in effect for the rest
	                                                // of the text once colorIndex reaches colorCount - 1.
	                                                if (colorIndex < colorCount - 1) {
	                                                    colorIndex++;
	                                                    runEnd = Math.min(visibleChars, dialog.colorStarts[colorIndex] - lineStart);
	                                                } else {
	                                                    runEnd = visibleChars;
	                                                }
	                                            } else {
	                                                runEnd = Math.min(visibleChars, dialog.colorStarts[colorIndex] - lineStart);
	                                            }
	                                            int runLength;
	                                            if ((runLength = runEnd - runStart) > 0) {
	                                                // Each run is cut from the line's own text with
	                                                // indexes relative to the line, because lineStart
	                                                // was subtracted when runEnd was computed.
	                                                String runText = dialog.lines[line].toString().substring(runStart, runEnd);
	                                                dialog.game.setColor(dialog.textColor);
	                                                dialog.game.drawString(runText, runX, textY, 20);
	                                                runX += dialog.game.font.stringWidth(runText);
	                                            }
	                                        }
	                                    } else {
	                                        String lineText = dialog.lines[line].toString();
	                                        // Without colour codes, a partly revealed line is cut
	                                        // to its visible prefix and drawn in one call.
	                                        if (visibleChars < lineLength) {
	                                            lineText = lineText.substring(0, visibleChars);
	                                        }
	                                        dialog.game.drawString(lineText, textX, textY, 20);
	                                    }
	                                    // The line's full length is added even when it was only
	                                    // partly shown. The loop condition lineStart < shown then
	                                    // stops after the first partial line.
	                                    lineStart += lineLength;
	                                    textY += dialog.game.lineHeight + dialog.game.lineGap;
	                                }
	                            }
	                        }
	                        break;
	                    case 415:
	                        view.game.battleRenderer.drawSelectionMenu();
	                        break;
	                }
	                // The load prompt darkens the whole screen, then shows the load image and the
	                // prompts.
	                if (view.game.loadPromptVisible) {
	                    // In ARGB 0x80000000 is black at about half opacity. Drawing it with
	                    // drawRGB and processAlpha true blends it over the frame.
	                    int shade = 0x80000000;
	                    view.game.resetClip(false);
	                    // The shade buffer is rebuilt on every frame at width × height ints, for
	                    // example 76,800 on a 240x320 screen.
	                    int[] pixels = new int[view.game.screenWidth * view.game.screenHeight];
	                    for (int i = 0; i < pixels.length; i++) {
	                        pixels[i] = shade;
	                    }
	                    view.game.graphics.drawRGB(pixels, 0, view.game.screenWidth, 0, 0, view.game.screenWidth, view.game.screenHeight, true);
	                    // When slot 0 holds the empty-save text, only the centred image and the
	                    // back key are shown. Otherwise the image moves up 100 pixels to make room
	                    // for the confirm dialog and the left soft key.
	                    if (view.game.saveSlots[0].equals("空存档")) {
	                        view.game.drawImage(view.game.loadImage, view.game.screenWidth >> 1, view.game.screenHeight - view.game.loadImage.getHeight() >> 1, 17);
	                    } else {
	                        view.game.drawImage(view.game.loadImage, view.game.screenWidth >> 1, (view.game.screenHeight - view.game.loadImage.getHeight() >> 1) - 100, 17);
	                        view.game.menuRenderer.showChoiceDialog("是否读档？", "是", "否");
	                        view.game.drawLeftSoftKey("确定", 0xffffff);
	                    }
	                    view.game.drawRightSoftKey("返回", 0xffffff);
	                }
	                break;
	            // State 600 renders the menu screen while no overlay is active and the overlay
	            // otherwise. Both tests read the same flag, so only one of them is drawn.
	            case 600:
	                if ((view.game.menuRenderer != null) && (!view.game.transitions.overlayActive)) {
	                    view.game.menuRenderer.renderCurrentScreen();
	                }
	                if (view.game.transitions.overlayActive) {
	                    view.game.drawOverlay();
	                }
	                break;
	            // State 700 draws the sound screens by stage: 1 is the bar settings page, 2 is the
	            // intro animation and 3 is the on/off question. Any other stage draws nothing.
	            case 700:
	                SoundSettingsScreen soundScreen = view.game.soundScreen;
	                switch(soundScreen.game.stage) {
	                case 1:
	                	soundScreen.game.resetClip(false);
		                        if (soundScreen.game.soundChoice == 0) {
		                            soundScreen.game.setColor(0xff9000);
		                        } else {
		                            soundScreen.game.setColor(0xffffff);
		                        }
		                        soundScreen.game.setColor(0);
		                        soundScreen.game.fillRect(0, 0, soundScreen.game.screenWidth, soundScreen.game.screenHeight);

		                        // All seven images must be loaded. If any is missing, stage 1
		                        // shows only the black screen.
		                        if (soundScreen.game.soundTitleImage != null && soundScreen.game.soundIconImage != null
		                            && soundScreen.game.barOnImage != null && soundScreen.game.barOffImage != null
		                            && soundScreen.game.backKeyImage != null && soundScreen.game.leftKeyImage != null
		                            && soundScreen.game.hintImage != null) {

		                            int yPos, xPos;
		                            // Title
		                            soundScreen.game.drawImage(soundScreen.game.soundTitleImage, soundScreen.game.screenWidth >> 1, 10, 17);
		                            // The icon row starts 20 pixels below the title image. With a
		                            // 30-pixel title it sits at y 60.
		                            yPos = 10 + (soundScreen.game.soundTitleImage.getHeight() + 20);

		                            // Sound effect icon
		                            soundScreen.game.drawImage(soundScreen.game.soundIconImage, 24, yPos, 20);

		                            // Soundbars
		                            for (int i = 0; i < 5; i++) {
		                                // Five bars are spaced 27 pixels apart from x 78. The
		                                // first three use the on image and the last two the off
		                                // image.
		                                xPos = 78 + i * 27;
		                                if (i < 3) {
		                                    if (i == 0) {
		                                        // On the first bar, yPos moves down by half the
		                                        // height difference, so the bars centre on the icon.
		                                        // A 40-pixel icon and 20-pixel bars add 10.
		                                        yPos += soundScreen.game.soundIconImage.getHeight() - soundScreen.game.barOnImage.getHeight() >> 1;
		                                    }
		                                    soundScreen.game.drawImage(soundScreen.game.barOnImage, xPos, yPos, 20);
		                                } else {
		                                    soundScreen.game.drawImage(soundScreen.game.barOffImage, xPos, yPos, 20);
		                                }
		                            }

		                            // Prompt
		                            soundScreen.game.setColor(0xffffff);
		                            // The prompt sits 48 pixels below the bar row, and the hint
		                            // image one line plus 5 pixels lower.
		                            soundScreen.game.drawString("是否开启音效", soundScreen.game.screenWidth >> 1, yPos + 48, 17);
		                            // Controls
		                            soundScreen.game.drawImage(soundScreen.game.hintImage, soundScreen.game.screenWidth >> 1, yPos + 48 + (soundScreen.game.lineHeight + 5), 17);
		                            soundScreen.game.drawImage(soundScreen.game.leftKeyImage, 10, soundScreen.game.screenHeight - 30, 20);
		                            soundScreen.game.drawImage(soundScreen.game.backKeyImage, soundScreen.game.screenWidth - 10 - soundScreen.game.backKeyImage.getWidth(), soundScreen.game.screenHeight - 30, 20);
		                        }
		                        break;
	                // Stage 2 needs all five images. Before tick 6 only the background shows.
	                // Ticks 6 to 30 cycle the three frames by (introTicks - 5) % 3: tick 6 shows
	                // frame 2, tick 7 frame 3, tick 8 frame 1. After 30 the sound-off image stays.
	                case 2:
	                	if (soundScreen.game.splashBackground != null && soundScreen.game.soundOffImage != null
	                	            && soundScreen.game.soundFrame1 != null && soundScreen.game.soundFrame2 != null
	                	            && soundScreen.game.soundFrame3 != null) {
	                	            soundScreen.game.drawImage(soundScreen.game.splashBackground, 0, 0, 20);
	                	            if (soundScreen.game.introTicks >= 6) {
	                	                if (soundScreen.game.introTicks > 30) {
	                	                    soundScreen.game.drawImage(soundScreen.game.soundOffImage, 14, 118, 20);
	                	                } else {
	                	                    if ((soundScreen.game.introTicks - 5) % 3 == 0) {
	                	                        soundScreen.game.drawImage(soundScreen.game.soundFrame1, 14, 118, 20);
	                	                    } else if ((soundScreen.game.introTicks - 5) % 3 == 1) {
	                	                        soundScreen.game.drawImage(soundScreen.game.soundFrame2, 14, 118, 20);
	                	                    } else if ((soundScreen.game.introTicks - 5) % 3 == 2) {
	                	                        soundScreen.game.drawImage(soundScreen.game.soundFrame3, 14, 118, 20);
	                	                    }
	                	                }
	                	            }
	                	        }
	                    break;
	                case 3:
	                	soundScreen.game.setColor(0xf1e9d5);
	                	soundScreen.game.fillRect(0, 0, soundScreen.game.screenWidth, soundScreen.game.screenHeight);
                        soundScreen.game.resetClip(false);
                        String prompt = "开启声音？", hint = "(关闭声音提高速度)";
                        int stringWidth = soundScreen.game.font.stringWidth(hint);
                        // No box is drawn. Its width and x only centre the prompt horizontally. It
                        // is the screen width minus 80, widened if the hint needs more.
                        int boxWidth = Math.max(soundScreen.game.screenWidth - 80, stringWidth + 6);
                        int boxHeight = (2 * (soundScreen.game.lineHeight)) + soundScreen.game.lineHeight;
                        // The three-line box is centred at 55% of the height. On a 320-high screen
                        // with 16-pixel lines, boxY is 176 - 24 = 152, the prompt is drawn at 160
                        // and the hint at 176.
                        int boxX = soundScreen.game.screenWidth - boxWidth >> 1, boxY = (soundScreen.game.screenHeight * 550 / 1000) - (boxHeight >> 1);
                        soundScreen.game.setColor(0);
                        soundScreen.game.drawString(prompt, boxX + (boxWidth - soundScreen.game.font.stringWidth(prompt) >> 1), boxY + (boxHeight - (2 * soundScreen.game.lineHeight) >> 1), 20);
                        soundScreen.game.setColor(0x95613c);
                        soundScreen.game.drawString(hint, soundScreen.game.screenWidth >> 1, boxY + (boxHeight - (2 * soundScreen.game.lineHeight) >> 1) + (1 * soundScreen.game.lineHeight), 17);
                        // The yes and no soft key labels are drawn unless softkeysHidden is set.
                        if (!soundScreen.game.softkeysHidden) {
                            soundScreen.game.drawLeftSoftKey("是", 0xffffff);
                            soundScreen.game.drawRightSoftKey("否", 0xffffff);
                        }
	                	break;
	                }
	                break;
	            case 1000:
	                view.game.drawOverlay();
	                break;
	        }

	        // The pause box goes on top of whichever screen was drawn. It is a 100-pixel-tall
	        // panel centred on the screen, with a title line above the middle and an instruction
	        // line at the middle.
	        if (view.game.paused) {
	            int boxWidth = 160;
	            String message = "请按右软键继续";
	            // deviceType 9 gets a different instruction, one pointing to the bottom-right
	            // return label drawn below.
	            if (view.game.deviceType == 9) {
	                message = "点击右下角返回";
	            }
	            if (160 < view.game.textWidth("请按右软键继续") + 10) {
	                boxWidth = view.game.textWidth(message) + 10;
	            }
	            view.game.setColor(0xe3d0ba);
	            // With boxWidth 160 on a 240x320 screen, the panel spans x 40 to 200 and y 110 to
	            // 210.
	            view.game.fillRect(view.game.screenWidth - boxWidth >> 1, view.game.screenHeight - 100 >> 1, boxWidth, 100);
	            view.game.drawOutlinedString("游戏暂停中", view.game.screenWidth >> 1, (view.game.screenHeight >> 1) - view.game.lineHeight - 2, 0xc6b39e, 0x280000, 17);
	            view.game.drawOutlinedString(message, view.game.screenWidth >> 1, view.game.screenHeight >> 1, 0xc6b39e, 0x280000, 17);
	            view.game.setColor(0);
	            // The black return label in the bottom-right corner falls inside the 50-pixel
	            // corner zone that pointerPressed maps to slot 13.
	            view.game.fillRect(view.game.screenWidth - view.game.textWidth("返回") - 4, view.game.screenHeight - view.game.lineHeight - 4,
	                    view.game.textWidth("返回") + 4, view.game.lineHeight + 4);
	            view.game.setColor(0xffffff);
	            view.game.drawString("返回", view.game.screenWidth - view.game.textWidth("返回") - 2, view.game.screenHeight - view.game.lineHeight - 2, 20);
	        }

	        long currentTimeMillis;
	        // Once a second has passed since fpsTime, fps takes the frames counted in that window,
	        // at least 1. The counter restarts at 1 so the current frame is counted. Other frames
	        // just add one.
	        if ((currentTimeMillis = System.currentTimeMillis()) - view.game.fpsTime >= 1000L) {
	            view.game.fps = view.game.fpsFrames;
	            view.game.fps = Math.max(1, view.game.fpsFrames);
	            view.game.fpsFrames = 1;
	            view.game.fpsTime = currentTimeMillis;
	        } else {
	        	view.game.fpsFrames++;
	        }
	        view.game.frameCount++;
	        // frameCount goes back to 0 once it passes 999999, so it runs 0 to 999999.
	        if (view.game.frameCount > 999999) {
	        	view.game.frameCount = 0;
	        }
	        // painting is true from the start of paint until here, covering every screen branch,
	        // the pause box and the counters.
	        view.game.painting = false;
		}
    }
	
	/**
	 * Runs on the thread given this Runnable. The GameState must exist before ViewRenderer and
	 * KeyInput, which both read it, and the canvas is shown and painted once before input and the
	 * game thread start.
	 */
	public final void run() {
		gameState = new GameState(this);
		renderer = new ViewRenderer(this, gameState);
		renderer.game = gameState;
		// Making the canvas current and then calling repaint with serviceRepaints draws the first
		// frame before run goes on. serviceRepaints returns only after any pending paint has
		// finished.
		display.setCurrent(this);
        repaint();
        serviceRepaints();
        
        // Until this point inputController is null, so keys pressed during the first paint only
        // change keyState.
        inputController = new KeyInput(gameState);
        
		gameThread = new GameThread(this, gameState, inputController);
		gameThread.start();
		while (running) {
			int canvasWidth = getWidth();
			int canvasHeight = getHeight();

			// The size is checked on every pass. When the canvas reports a new width or height,
			// both are copied into gameState before onResize is called.
			if (canvasWidth != gameState.screenWidth || canvasHeight != gameState.screenHeight) {
			    gameState.screenWidth = canvasWidth;
			    gameState.screenHeight = canvasHeight;
			    gameState.onResize();
			}

			// A frame is drawn only when gameState.repaintNeeded is set. serviceRepaints makes the
			// loop wait until that paint is done.
			if ((gameState.repaintNeeded)) {
				repaint();
				serviceRepaints();
			}
			// Each pass ends by handing 100 to midlet.delay, so size checks and repaints happen at
			// most once per pass.
			frameDelay = 100;
			midlet.delay(frameDelay);
		}
		// exit is reached only after stop() clears running.
		midlet.exit();
	}

	/**
	 * A tap sets keyState to 100 and marks a key as held and active. Only taps in the bottom 50
	 * pixels within 50 pixels of either side also set a soft key slot.
	 */
	public final void pointerPressed(int x, int y) {
		gameState.keyState = 100;
		if (this.inputController != null) {
			KeyInput input = this.inputController;
			input.game.keyHeld = true;
			input.game.keyActive = true;
			// Taps in the bottom corners act as the soft keys
			if (y > input.game.screenHeight - 50) {
				if (x < 50) {
					input.game.keysHeld[12] = true;
					input.game.keysTriggered[12] = true;
					return;
				}
				if (x > input.game.screenWidth - 50) {
					input.game.keysHeld[13] = true;
					input.game.keysTriggered[13] = true;
				}
			}
		}
	}

	/**
	 * A press goes through up to four mappings, all writing the shared slot arrays: soft keys, the
	 * deviceType 4 raw codes, the digit, star and pound keys, and the game actions. Each matching
	 * slot gets both keysHeld and keysTriggered set.
	 */
	public final void keyPressed(int keyCode) {
		gameState.keyState = 100;
		if (this.inputController != null) {
			KeyInput input = this.inputController;
			input.game.keyHeld = true;
			input.game.keyActive = true;
			int softKey = 0;
			// Soft keys are matched against the static codes in GameState. Left feeds slot 12 and
			// right feeds slot 13.
			if (keyCode == GameState.leftSoftKey) {
				softKey = 1;
			} else if (keyCode == GameState.rightSoftKey) {
				softKey = 2;
			}
			if (softKey == 1) {
				input.game.keysHeld[12] = true;
				input.game.keysTriggered[12] = true;
			} else if (softKey == 2) {
				input.game.keysHeld[13] = true;
				input.game.keysTriggered[13] = true;
			}
			// deviceType 4 also maps raw key codes. Two codes share each slot, and five of the
			// pairs set a direction slot together with its digit slot, the same pairs the
			// game-action switch uses on screen 600.
			if (input.game.deviceType == 4) {
				switch (keyCode) {
					case -4:
						input.game.keysHeld[11] = true;
						input.game.keysTriggered[11] = true;
						break;
					case -3:
						input.game.keysHeld[10] = true;
						input.game.keysTriggered[10] = true;
						break;
					case 32:
						input.game.keysHeld[0] = true;
						input.game.keysTriggered[0] = true;
						break;
					case 98:
					case 118:
						// Slots 15 and 8 are set together here, as DOWN sets 15 and, on screen
						// 600, 8. The pairs 16 and 4, 18 and 5, 17 and 6, and 14 and 2 follow the
						// same pattern.
						input.game.keysHeld[15] = true;
						input.game.keysTriggered[15] = true;
						input.game.keysHeld[8] = true;
						input.game.keysTriggered[8] = true;
						break;
					case 99:
					case 120:
						input.game.keysHeld[7] = true;
						input.game.keysTriggered[7] = true;
						break;
					case 100:
					case 102:
						input.game.keysHeld[16] = true;
						input.game.keysTriggered[16] = true;
						input.game.keysHeld[4] = true;
						input.game.keysTriggered[4] = true;
						break;
					case 101:
					case 114:
						input.game.keysHeld[1] = true;
						input.game.keysTriggered[1] = true;
						break;
					case 103:
					case 104:
						input.game.keysHeld[18] = true;
						input.game.keysTriggered[18] = true;
						input.game.keysHeld[5] = true;
						input.game.keysTriggered[5] = true;
						break;
					case 105:
					case 117:
						input.game.keysHeld[3] = true;
						input.game.keysTriggered[3] = true;
						break;
					case 106:
					case 107:
						input.game.keysHeld[17] = true;
						input.game.keysTriggered[17] = true;
						input.game.keysHeld[6] = true;
						input.game.keysTriggered[6] = true;
						break;
					case 109:
					case 110:
						input.game.keysHeld[9] = true;
						input.game.keysTriggered[9] = true;
						break;
					case 116:
					case 121:
						input.game.keysHeld[14] = true;
						input.game.keysTriggered[14] = true;
						input.game.keysHeld[2] = true;
						input.game.keysTriggered[2] = true;
						break;
					default:
						break;
				}
			}
			// keyState records which of '#', '*' and the digits was pressed.
			switch (keyCode) {
				// Digits 0 to 9 feed slots 0 to 9, star feeds 10 and pound feeds 11. keyState
				// takes 1 to 9 for those digits, 10 for NUM0, 11 for star and 12 for pound.
				case KEY_POUND:
					input.game.keysHeld[11] = true;
					input.game.keysTriggered[11] = true;
					input.game.keyState = 12;
					break;
				case KEY_STAR:
					input.game.keysHeld[10] = true;
					input.game.keysTriggered[10] = true;
					input.game.keyState = 11;
					break;
				case KEY_NUM0:
					input.game.keysHeld[0] = true;
					input.game.keysTriggered[0] = true;
					input.game.keyState = 10;
					break;
				case KEY_NUM1:
					input.game.keysHeld[1] = true;
					input.game.keysTriggered[1] = true;
					input.game.keyState = 1;
					break;
				case KEY_NUM2:
					input.game.keysHeld[2] = true;
					input.game.keysTriggered[2] = true;
					input.game.keyState = 2;
					break;
				case KEY_NUM3:
					input.game.keysHeld[3] = true;
					input.game.keysTriggered[3] = true;
					input.game.keyState = 3;
					break;
				case KEY_NUM4:
					input.game.keysHeld[4] = true;
					input.game.keysTriggered[4] = true;
					input.game.keyState = 4;
					break;
				case KEY_NUM5:
					input.game.keysHeld[5] = true;
					input.game.keysTriggered[5] = true;
					input.game.keyState = 5;
					break;
				case KEY_NUM6:
					input.game.keysHeld[6] = true;
					input.game.keysTriggered[6] = true;
					input.game.keyState = 6;
					break;
				case KEY_NUM7:
					input.game.keysHeld[7] = true;
					input.game.keysTriggered[7] = true;
					input.game.keyState = 7;
					break;
				case KEY_NUM8:
					input.game.keysHeld[8] = true;
					input.game.keysTriggered[8] = true;
					input.game.keyState = 8;
					break;
				case KEY_NUM9:
					input.game.keysHeld[9] = true;
					input.game.keysTriggered[9] = true;
					input.game.keyState = 9;
					break;
				default:
					break;
			}
			// The game actions feed slots 14–18 and, on screen 600, the matching digit slot as well.
			switch (getGameAction(keyCode)) {
				// One key can match both switches. On a device where getGameAction maps NUM2 to
				// UP, a single press sets slot 2 above and slot 14 here.
				case UP:
					input.game.keysHeld[14] = true;
					input.game.keysTriggered[14] = true;
					if (input.game.state == 600) {
						input.game.keysHeld[2] = true;
						input.game.keysTriggered[2] = true;
						return;
					}
					break;
				case LEFT:
					input.game.keysHeld[16] = true;
					input.game.keysTriggered[16] = true;
					if (input.game.state == 600) {
						input.game.keysHeld[4] = true;
						input.game.keysTriggered[4] = true;
						return;
					}
					break;
				case RIGHT:
					input.game.keysHeld[17] = true;
					input.game.keysTriggered[17] = true;
					if (input.game.state == 600) {
						input.game.keysHeld[6] = true;
						input.game.keysTriggered[6] = true;
						return;
					}
					break;
				case DOWN:
					input.game.keysHeld[15] = true;
					input.game.keysTriggered[15] = true;
					if (input.game.state == 600) {
						input.game.keysHeld[8] = true;
						input.game.keysTriggered[8] = true;
						return;
					}
					break;
				case FIRE:
					input.game.keysHeld[18] = true;
					input.game.keysTriggered[18] = true;
					if (input.game.state == 600) {
						input.game.keysHeld[5] = true;
						input.game.keysTriggered[5] = true;
					}
					// NUM5 has already set keyState 5 in the digit switch. A different key mapped
					// to FIRE sets the same value here.
					if (keyCode != KEY_NUM5) {
						input.game.keyState = 5;
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * A release clears the held flags that keyPressed set for the same key. keysTriggered is
	 * cleared only for the digit, star and pound keys, and keyState gets a negative code or is
	 * handled by releaseKey.
	 */
	public final void keyReleased(int keyCode) {
	    gameState.keyState = 100;

	    if (this.inputController != null) {
	        KeyInput input = this.inputController;
	        input.game.keyHeld = false;
	        input.game.keyActive = false;
	        int softKey = 0;
	        // Soft keys are read differently on release. deviceTypes 2, 3 and 10 use the menu soft
	        // key codes, deviceType 4 uses its own raw codes, and all other devices use the codes
	        // also checked in keyPressed.
	        if (input.game.deviceType != 2 && input.game.deviceType != 3 && input.game.deviceType != 10) {
	            if (input.game.deviceType == 4) {
	                if (keyCode != -6 && keyCode != 113 && keyCode != 119) {
	                    if (keyCode == -7 || keyCode == 111 || keyCode == 112) {
	                        softKey = 2;
	                    }
	                } else {
	                    softKey = 1;
	                }
	            } else if (keyCode == GameState.leftSoftKey) {
	                softKey = 1;
	            } else if (keyCode == GameState.rightSoftKey) {
	                softKey = 2;
	            }
	        } else if (keyCode == GameState.menuLeftSoftKey) {
	            softKey = 1;
	        } else if (keyCode == GameState.menuRightSoftKey) {
	            softKey = 2;
	        }
	        // Soft key release clears only keysHeld, so a trigger set by the press remains in
	        // keysTriggered.
	        if (softKey == 1) {
	            input.game.keysHeld[12] = false;
	        } else if (softKey == 2) {
	            input.game.keysHeld[13] = false;
	        }
	        // The deviceType 4 raw codes release the same slots their press set, but clear only
	        // keysHeld.
	        if (input.game.deviceType == 4) {
	            switch (keyCode) {
	                case -4:
	                    input.game.keysHeld[11] = false;
	                    break;
	                case -3:
	                    input.game.keysHeld[10] = false;
	                    break;
	                case 32:
	                    input.game.keysHeld[0] = false;
	                    break;
	                case 98:
	                case 118:
	                    input.game.keysHeld[15] = false;
	                    input.game.keysHeld[8] = false;
	                    break;
	                case 99:
	                case 120:
	                    input.game.keysHeld[7] = false;
	                    break;
	                case 100:
	                case 102:
	                    input.game.keysHeld[16] = false;
	                    input.game.keysHeld[4] = false;
	                    break;
	                case 101:
	                case 114:
	                    input.game.keysHeld[1] = false;
	                    break;
	                case 103:
	                case 104:
	                    input.game.keysHeld[18] = false;
	                    input.game.keysHeld[5] = false;
	                    break;
	                case 105:
	                case 117:
	                    input.game.keysHeld[3] = false;
	                    break;
	                case 106:
	                case 107:
	                    input.game.keysHeld[17] = false;
	                    input.game.keysHeld[6] = false;
	                    break;
	                case 109:
	                case 110:
	                    input.game.keysHeld[9] = false;
	                    break;
	                case 116:
	                case 121:
	                    input.game.keysHeld[14] = false;
	                    input.game.keysHeld[2] = false;
	                    break;
	                default:
	                    break;
	            }
	        }
	        // Star, pound, 0, 1, 3, 5, 7 and 9 clear both flags and set keyState to a negative
	        // code. For example, NUM1 gives -1 and pound gives -12.
	        switch (keyCode) {
	            case KEY_POUND:
	                input.game.keysHeld[11] = false;
	                input.game.keysTriggered[11] = false;
	                input.game.keyState = -12;
	                break;
	            case KEY_STAR:
	                input.game.keysHeld[10] = false;
	                input.game.keysTriggered[10] = false;
	                input.game.keyState = -11;
	                break;
	            case KEY_NUM0:
	                input.game.keysHeld[0] = false;
	                input.game.keysTriggered[0] = false;
	                input.game.keyState = -10;
	                break;
	            case KEY_NUM1:
	                input.game.keysHeld[1] = false;
	                input.game.keysTriggered[1] = false;
	                input.game.keyState = -1;
	                break;
	            case KEY_NUM2:
	                input.game.keysHeld[2] = false;
	                input.game.keysTriggered[2] = false;
	                // Digits 2, 4, 6 and 8 call releaseKey instead of setting a negative keyState,
	                // as the direction releases below do.
	                input.game.releaseKey();
	                break;
	            case KEY_NUM3:
	                input.game.keysHeld[3] = false;
	                input.game.keysTriggered[3] = false;
	                input.game.keyState = -3;
	                break;
	            case KEY_NUM4:
	                input.game.keysHeld[4] = false;
	                input.game.keysTriggered[4] = false;
	                input.game.releaseKey();
	                break;
	            case KEY_NUM5:
	                input.game.keysHeld[5] = false;
	                input.game.keysTriggered[5] = false;
	                input.game.keyState = -5;
	                break;
	            case KEY_NUM6:
	                input.game.keysHeld[6] = false;
	                input.game.keysTriggered[6] = false;
	                input.game.releaseKey();
	                break;
	            case KEY_NUM7:
	                input.game.keysHeld[7] = false;
	                input.game.keysTriggered[7] = false;
	                input.game.keyState = -7;
	                break;
	            case KEY_NUM8:
	                input.game.keysHeld[8] = false;
	                input.game.keysTriggered[8] = false;
	                input.game.releaseKey();
	                break;
	            case KEY_NUM9:
	                input.game.keysHeld[9] = false;
	                input.game.keysTriggered[9] = false;
	                input.game.keyState = -9;
	                break;
	            default:
	                break;
	        }
	        // The direction actions clear their held slot and call releaseKey. The digit slots set
	        // on screen 600 are cleared only by the digit switch above.
	        switch (getGameAction(keyCode)) {
	            case UP:
	                input.game.keysHeld[14] = false;
	                input.game.releaseKey();
	                return;
	            case LEFT:
	                input.game.keysHeld[16] = false;
	                input.game.releaseKey();
	                return;
	            case RIGHT:
	                input.game.keysHeld[17] = false;
	                input.game.releaseKey();
	                return;
	            case DOWN:
	                input.game.keysHeld[15] = false;
	                input.game.releaseKey();
	                return;
	            // A FIRE release sets keyState -5 unless the key was NUM5, which the digit switch
	            // already handled.
	            case FIRE:
	                input.game.keysHeld[18] = false;
	                if (keyCode != KEY_NUM5) {
	                    input.game.keyState = -5;
	                }
	                break;
	            default:
	                break;
	        }
	    }
	}

	/**
	 * When the canvas is shown again, all key state is reset so a key held while it was hidden
	 * does not stay down. If run has already built the renderer, a frame is drawn synchronously.
	 */
	public final void showNotify() {
        if (inputController != null) {
        	inputController.resetKeys();
        }
		if (renderer != null) {
        	repaint();
        	serviceRepaints();
		}
	}
	/**
	 * When the canvas is hidden, keys are reset and, if a menuView exists, the game is marked
	 * paused and that player is stopped. The repaint then draws the pause box on the next visible
	 * frame.
	 */
	public final void hideNotify() {
        if (inputController != null) {
        	inputController.resetKeys();
        }
        if ((gameState != null) && (gameState.menuView != null)) {
        	gameState.paused = true;
        	gameState.menuView.stop();
        }
		if (renderer != null) {
        	repaint();
        	serviceRepaints();
		}
	}
	
	/**
	 * stop ends the run loop; it assumes gameState and menuView exist and drops the player
	 * reference, so calling it twice throws.
	 */
	public final void stop() {
        // playing is cleared before stop is called, and the reference is dropped afterwards. Later
        // hideNotify calls then skip the player because menuView is null.
        gameState.menuView.playing = false;
        gameState.menuView.stop();
        gameState.menuView = null;
        // The run loop ends after its current delay and then calls midlet.exit on the run thread.
        running = false;
    }
	
}
