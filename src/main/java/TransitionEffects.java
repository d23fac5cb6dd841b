/*
 * Runs full-screen transition effects from flags and counters held in GameState. The start methods
 * arm a flag and zero fadeStep, and each call of updateTransitions advances every armed effect by
 * one step and paints it, in a fixed order. The black fades, the white flash and the letterbox
 * bars all count the shared fadeStep to 8, so running two at once shortens both. The two wave
 * effects count waveStep to 20 over transitionImage. Finished effects clear their flag or
 * transitioning, some call finishTransition, and overlayActive forces a black screen plus
 * finishTransition on every call.
 */
import javax.microedition.lcdui.Image;

// 场景过渡动画效果。
public final class TransitionEffects {
    GameState game;
    /**
     * Only setTransitionActive sets this; each finished effect clears it.
     */
    boolean transitioning;
    /**
     * While set, each update ends with a full black fill and finishTransition, and the flags[6]
     * back label is hidden.
     */
    boolean overlayActive;

    public TransitionEffects(GameState game) {
        this.game = null;
        this.transitioning = false;
        this.overlayActive = false;
        this.game = game;
    }

    // 开始黑场渐隐。
    public final void startFadeOut() {
        // flags[0] drives the black overlay whose alpha falls to zero. Clearing flags[1] stops the
        // opposite darkening pass, and since both share fadeStep it restarts at 0.
        this.game.flags[0] = true;
        this.game.flags[1] = false;
        this.game.fadeStep = 0;
    }

    // 开始黑场渐隐并重置流程状态。
    public final void startFadeOutAndReset() {
        // flags[10] runs the same lightening pass as flags[0]. flags[9] is the darkening pass that
        // ends in finishTransition, so clearing it cancels that hand-off.
        this.game.flags[9] = false;
        this.game.flags[10] = true;
        this.game.fadeStep = 0;
        this.game.resetFlow();
    }

    // 同时设置过渡标记和黑屏覆盖标记。
    public final void setTransitionActive(boolean active) {
        this.overlayActive = active;
        this.transitioning = active;
    }

    // 每帧绘制渐隐、渐显、波纹、闪白、上下横幅和返回提示等过渡效果。
    public final void updateTransitions() {
        if (this.game.flags[0] || this.game.flags[10]) {
            // Alpha is 255 - step*32: 223 after the first step, 31 after the seventh, and max(0,
            // -1) = 0 at step 8. The screen therefore clears from black over eight calls, and the
            // ninth call clears the flags.
            if (this.game.fadeStep < 8) {
                this.game.flags[1] = false;
                this.game.fadeStep++;
                int color = Math.max(0, 255 - (this.game.fadeStep << 5)) << 24;
                this.game.setAlpha(false);
                // A full-screen ARGB array with black RGB and the alpha in the top byte is built
                // on each step. drawRGB with processAlpha true blends it over the frame.
                int[] pixels = new int[this.game.screenWidth * this.game.screenHeight];

                for (int i = 0; i < pixels.length; ++i) {
                    pixels[i] = color;
                }

                this.game.graphics.drawRGB(pixels, 0, this.game.screenWidth, 0, 0, this.game.screenWidth, this.game.screenHeight, true);
            } else {
                this.transitioning = false;
                this.game.flags[0] = false;
                this.game.flags[10] = false;
            }
        }

        if (this.game.flags[1] || this.game.flags[9]) {
            if (this.game.fadeStep < 8) {
                this.game.fadeStep++;
                // Alpha rises as step*32, capped at 255: 32, 64 and so on up to 224, then 255 at
                // step 8.
                int color = Math.min(255, this.game.fadeStep << 5) << 24;
                this.game.setAlpha(false);
                int[] pixels = new int[this.game.screenWidth * this.game.screenHeight];

                for (int i = 0; i < pixels.length; ++i) {
                    pixels[i] = color;
                }

                this.game.graphics.drawRGB(pixels, 0, this.game.screenWidth, 0, 0, this.game.screenWidth, this.game.screenHeight, true);
            } else {
                // flags[1] and flags[9] are not cleared here, so after the fade each call repaints
                // solid black and, with flags[9] set, calls finishTransition again.
                this.transitioning = false;
                this.game.setAlpha(false);
                this.game.setColor(0);
                this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                if (this.game.flags[9]) {
                    this.game.finishTransition();
                }
            }
        }

        if (this.game.flags[4]) {
            this.game.flags[8] = false;
            // The wave ends after 20 steps or when there is no image. The image is replaced by a
            // 1x1 one rather than left null, and waveStep is reset for the next wave.
            if (this.game.waveStep >= 20 || this.game.transitionImage == null) {
                this.transitioning = false;
                this.game.transitionImage = null;
                this.game.transitionImage = Image.createImage(1, 1);
                this.game.waveStep = 0;
                this.game.flags[4] = false;
                this.game.flags[8] = false;
            } else {
                // waveTick is reset as soon as it reaches 1, so waveStep advances on every call.
                ++this.game.waveTick;
                if (this.game.waveTick == 1) {
                    ++this.game.waveStep;
                    this.game.waveTick = 0;
                }

                int imageWidth = this.game.transitionImage.getWidth();
                this.game.transitionImage.getHeight();
                // Subtraction binds tighter than >>, so this centres the image horizontally.
                int left = this.game.screenWidth - imageWidth >> 1;
                if (this.game.waveStep <= 20) {
                    // phase starts at animTick % 40 and steps once per row, so the pattern repeats
                    // every 40 rows and drifts as animTick changes.
                    int phase = this.game.animTick % 40;

                    // 逐行按波形表水平错位，幅度随 waveStep 逐渐减小
                    for (int row = 0; row < this.game.screenHeight; ++row) {
                        ++phase;
                        if (phase >= 40) {
                            phase = 0;
                        }

                        int waveIndex;
                        // waveIndex forms a triangle over 0 to 9: it rises for phase 0 to 9, falls
                        // from 9 to 0 for phase 10 to 19, and repeats for phase 20 to 39.
                        // waveTable is therefore read only at indexes 0 to 9.
                        if (phase < 0) {
                            waveIndex = 0;
                        } else if (phase < 10) {
                            waveIndex = phase;
                        } else if (phase < 20) {
                            waveIndex = -(phase - 19);
                        } else if (phase < 30) {
                            waveIndex = phase - 20;
                        } else {
                            waveIndex = -((phase - 20) - 19);
                        }

                        // The first 20 rows of each period shift left and the next 20 right. The
                        // amplitude is the table value * (20 - waveStep) / 20; for example, value
                        // 8 at step 10 gives 4 px.
                        if (phase < 20) {
                            this.game.drawRegion(0, row, imageWidth, 1, left - this.game.waveTable[waveIndex] * (20 - this.game.waveStep) / 20, row, this.game.transitionImage);
                        } else {
                            this.game.drawRegion(0, row, imageWidth, 1, left + this.game.waveTable[waveIndex] * (20 - this.game.waveStep) / 20, row, this.game.transitionImage);
                        }
                    }
                }
            }
        }

        if (this.game.flags[5]) {
            if (this.game.fadeStep < 8) {
                ++this.game.fadeStep;
                // 随机闪白
                if (Math.abs(this.game.random.nextInt()) % 2 == 0) {
                    this.game.setAlpha(false);
                    this.game.setColor(16777215);
                    this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                }
            } else {
                this.game.flags[5] = false;
            }
        }

        if (this.game.flags[6] && !this.overlayActive) {
            this.game.drawText("返回", 2, (this.game.screenHeight - this.game.rowHeight) - 2, 16777215, 0);
        }

        // flags[7] cancels both waves. The flags[4] pass above has already drawn in this call, but
        // the flags[8] pass below is skipped.
        if (this.game.flags[7]) {
            this.game.flags[4] = false;
            this.game.flags[8] = false;
        }

        // The narrowing wave paints black first. It never clears its own flag or waveStep, so once
        // finished each call paints only black.
        if (this.game.flags[8]) {
            this.game.setAlpha(false);
            this.game.setColor(0);
            this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
            if (this.game.waveStep >= 20 || this.game.transitionImage == null) {
                this.game.transitionImage = null;
                this.game.transitionImage = Image.createImage(1, 1);
                this.transitioning = false;
            } else {
                ++this.game.waveTick;
                if (this.game.waveTick == 1) {
                    ++this.game.waveStep;
                    this.game.waveTick = 0;
                }

                int imageWidth = this.game.transitionImage.getWidth();
                this.game.transitionImage.getHeight();
                int left = this.game.screenWidth - imageWidth >> 1;
                if (this.game.waveStep <= 20) {
                    int phase = this.game.animTick % 40;

                    // 逐行波纹错位，同时图像宽度逐步收窄
                    for (int row = 0; row < this.game.screenHeight; ++row) {
                        ++phase;
                        if (phase >= 40) {
                            phase = 0;
                        }

                        int waveIndex;
                        if (phase < 0) {
                            waveIndex = 0;
                        } else if (phase < 10) {
                            waveIndex = phase;
                        } else if (phase < 20) {
                            waveIndex = -(phase - 19);
                        } else if (phase < 30) {
                            waveIndex = phase - 20;
                        } else {
                            waveIndex = -((phase - 20) - 19);
                        }

                        if (phase < 20) {
                            // Each row is cut to imageWidth - waveStep*10 px and moved right by
                            // waveStep*5 to stay centred, while the amplitude grows as
                            // waveStep/10. At step 4, a 240 px image shows 200 px at left + 20.
                            this.game.drawRegion(0, row, imageWidth - this.game.waveStep * 10, 1, left - this.game.waveTable[waveIndex] * this.game.waveStep / 10 + this.game.waveStep * 5, row, this.game.transitionImage);
                        } else {
                            this.game.drawRegion(0, row, imageWidth - this.game.waveStep * 10, 1, left + this.game.waveTable[waveIndex] * this.game.waveStep / 10 + this.game.waveStep * 5, row, this.game.transitionImage);
                        }
                    }
                }
            }
        }

        // flags[12] slides letterbox bars in. Each bar is (fadeStep+1)*3 px tall: the top one
        // starts at y -12, the bottom one reaches 12 px below the screen, and banner rows run
        // along their inner edges.
        if (this.game.flags[12]) {
            if (this.game.fadeStep < 8) {
                ++this.game.fadeStep;
                this.game.setAlpha(false);
                this.game.setColor(0);
                this.game.fillRect(0, -12, this.game.screenWidth, (this.game.fadeStep + 1) * 3);
                this.game.fillRect(0, this.game.screenHeight - (this.game.fadeStep + 1) * 3 + 12 - 4, this.game.screenWidth, (this.game.fadeStep + 1) * 3 + 4);
                int topY = -12 + (this.game.fadeStep + 1) * 3;
                // Each banner row has a piece at x 0, three at 48, 96 and 144, and one at 192,
                // spanning 240 px. The top row uses bannerSheet pieces 3 to 5, the bottom row 0 to
                // 2.
                this.game.drawTile(0, topY, 48, 8, 3, this.game.bannerSheet);

                for (int i = 0; i < 3; ++i) {
                    this.game.drawTile(48 * (i + 1), topY, 48, 8, 4, this.game.bannerSheet);
                }

                this.game.drawTile(192, topY, 48, 8, 5, this.game.bannerSheet);
                int bottomY = this.game.screenHeight - (this.game.fadeStep + 1) * 3;
                this.game.drawTile(0, bottomY, 48, 8, 0, this.game.bannerSheet);

                for (int i = 0; i < 3; ++i) {
                    this.game.drawTile(48 * (i + 1), bottomY, 48, 8, 1, this.game.bannerSheet);
                }

                this.game.drawTile(192, bottomY, 48, 8, 2, this.game.bannerSheet);
            } else {
                // flags[12] is not cleared, so the finished letterbox is repainted on each call.
                // The top shows 12 px of black with the banner at y 12, and the bottom bar is
                // drawn except in scenes 403 and 411.
                this.transitioning = false;
                this.game.setAlpha(false);
                this.game.setColor(0);
                this.game.fillRect(0, -12, this.game.screenWidth, 24);
                if (this.game.sceneId != 403 && this.game.sceneId != 411) {
                    this.game.fillRect(0, this.game.screenHeight - 16, this.game.screenWidth, 24);
                }

                this.game.drawTile(0, 12, 48, 8, 3, this.game.bannerSheet);

                for (int i = 0; i < 3; ++i) {
                    this.game.drawTile(48 * (i + 1), 12, 48, 8, 4, this.game.bannerSheet);
                }

                this.game.drawTile(192, 12, 48, 8, 5, this.game.bannerSheet);
                if (this.game.sceneId != 403 && this.game.sceneId != 411) {
                    int bottomY = this.game.screenHeight - 24;
                    this.game.drawTile(0, bottomY, 48, 8, 0, this.game.bannerSheet);

                    for (int i = 0; i < 3; ++i) {
                        this.game.drawTile(48 * (i + 1), bottomY, 48, 8, 1, this.game.bannerSheet);
                    }

                    this.game.drawTile(192, bottomY, 48, 8, 2, this.game.bannerSheet);
                }
            }
        }

        // flags[13] reverses the slide: bar heights (8 - fadeStep)*3 shrink to 0 by step 8, and
        // the flag clears itself on the next call.
        if (this.game.flags[13]) {
            if (this.game.fadeStep < 8) {
                ++this.game.fadeStep;
                this.game.setAlpha(false);
                this.game.setColor(0);
                this.game.fillRect(0, -12, this.game.screenWidth, (8 - this.game.fadeStep) * 3);
                this.game.fillRect(0, this.game.screenHeight - (8 - this.game.fadeStep) * 3 + 12 - 4, this.game.screenWidth, (8 - this.game.fadeStep) * 3 + 4);
                int topY = -12 + (8 - this.game.fadeStep) * 3;
                this.game.drawTile(0, topY, 48, 8, 3, this.game.bannerSheet);

                for (int i = 0; i < 3; ++i) {
                    this.game.drawTile(48 * (i + 1), topY, 48, 8, 4, this.game.bannerSheet);
                }

                this.game.drawTile(192, topY, 48, 8, 5, this.game.bannerSheet);
                int bottomY = this.game.screenHeight - (8 - this.game.fadeStep) * 3;

                this.game.drawTile(0, bottomY, 48, 8, 0, this.game.bannerSheet);

                for (int i = 0; i < 3; ++i) {
                    this.game.drawTile(48 * (i + 1), bottomY, 48, 8, 1, this.game.bannerSheet);
                }

                this.game.drawTile(192, bottomY, 48, 8, 2, this.game.bannerSheet);
            } else {
                this.transitioning = false;
                this.game.flags[13] = false;
            }
        }

        // This runs last so the black fill covers every effect drawn above before finishTransition
        // is called.
        if (this.overlayActive) {
            this.game.setAlpha(false);
            this.game.setColor(0);
            this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
            this.game.finishTransition();
        }

    }
}
