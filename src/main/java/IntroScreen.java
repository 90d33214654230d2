// Intro/loading screen - displays splash images in sequence

public final class IntroScreen extends BaseScreen {
    /**
     * tick sets phase to this value at the end of the loading stage, so that onStep replaces this
     * screen.
     */
    private static final int STEP_MENU = 1;

    /**
     * Stages run in the order 0, 1, 2; tick moves to the next stage once ticks reaches that
     * stage's limit and resets ticks to 0.
     */
    private static final int STAGE_LOGO1 = 0;
    private static final int STAGE_LOGO2 = 1;
    private static final int STAGE_LOADING = 2;

    private int stage = STAGE_LOGO1;

    protected final boolean onPause() {
        return true;
    }

    protected final boolean reset() {
        stage = STAGE_LOGO1;
        return true;
    }

    protected final boolean onStep() {
        // Only STEP_MENU acts: the current screen is released before a new GameScreen becomes
        // activeScreen and is started.
        switch (phase) {
            case STEP_MENU:
                CMainApp.activeScreen.release();
                CMainApp.activeScreen = new GameScreen();
                CMainApp.activeScreen.start();
                return false;
        }
        return true;
    }

    protected final boolean paint() {
        int screenW = Renderer.getWidth();
        int screenH = Renderer.getHeight();

        if (stage == STAGE_LOGO1 || stage == STAGE_LOGO2) {
            Renderer.fillRect(0, 0, screenW, screenH, 0xFFFFFF);

            // Each logo is centred on a white background using its own width and height.
            int imgId = (stage == STAGE_LOGO1) ? 5001 : 5002;
            Sprite img = ImageCache.loadImage(imgId);
            int x = (screenW - img.width) / 2;
            int y = (screenH - img.height) / 2;
            Renderer.drawRegion(x, y, img.width, img.height, img, 0, 0, 1);

        } else if (stage == STAGE_LOADING) {
            Renderer.fillRect(0, 0, screenW, screenH, 0xFFFFFF);

            Sprite spinnerSheet = ImageCache.loadImage(5003);
            // The spinner image holds four frames stacked vertically, each a quarter of its
            // height.
            int spinnerFrameH = spinnerSheet.height / 4;
            int spinnerY = (screenH - spinnerFrameH - 16) / 2;
            // The frame cycles with ticks until 11 and then stays on 11 % 4, which is frame 3; for
            // example, ticks 5 shows frame 1.
            int frame = (ticks < 11 ? ticks : 11) % 4;
            Renderer.drawRegion((screenW - 94) / 2, spinnerY,
                    spinnerSheet.width, spinnerFrameH, spinnerSheet, 0, frame * spinnerFrameH,
                    9);

            if (ticks >= 0) {
                Sprite barFrame = ImageCache.loadImage(5004);
                int barFrameH = barFrame.height;
                int barRevealAmount = 0;
                // Progress bar widths for each stage
                int[] barWidths = {16, 16, 5, 17, 16};
                int barX = (screenW - 94) / 2 + spinnerSheet.width + 2;
                int barY = spinnerY + 4;

                // One more segment appears on each tick from 0 to 4, each copied from the next
                // horizontal slice of image 5004, so the bar fills left to right; at ticks 2 the
                // first 37 pixels are shown.
                for (int i = 0; i < 5 && ticks >= i; i++) {
                    Renderer.drawRegion(barX, barY, barWidths[i], barFrameH, barFrame, barRevealAmount, 0,
                            9);
                    barRevealAmount += barWidths[i];
                    barX += barWidths[i];
                }

                if (ticks >= 3) {
                    Sprite divider = ImageCache.loadImage(5005);
                    // barX has moved right by barRevealAmount, so subtracting it puts the divider
                    // back at the bar's left edge, two pixels below the bar.
                    Renderer.drawRegion(barX - barRevealAmount, barY + barFrameH + 2,
                            divider.width, divider.height, divider, 0, 0,
                            9);
                }
            }
        }
        return true;
    }

    protected final boolean tick() {
        ticks++;
        // The first logo lasts 10 ticks, the second 30 and loading 24; after that phase is set and
        // onStep is called directly.
        if (stage == STAGE_LOGO1) {
            if (ticks >= 10) {
                stage = STAGE_LOGO2;
                ticks = 0;
            }
        } else if (stage == STAGE_LOGO2) {
            if (ticks >= 30) {
                stage = STAGE_LOADING;
                ticks = 0;
            }
        } else if (stage == STAGE_LOADING) {
            if (ticks >= 24) {
                phase = STEP_MENU;
                onStep();
            }
        }
        return true;
    }

    protected final boolean onKeyPressed(int type, int key) {
        return true;
    }

    protected final boolean onExit() {
        return true;
    }
}
