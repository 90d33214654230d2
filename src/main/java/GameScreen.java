/**
 * Runs the title menu as a state machine. State 0 shows the main carousel, states 1 and 2 slide it
 * off and bring in the chosen sub-screen, state 3 waits in that sub-screen, and states 4 and 5
 * slide back to the main menu. The mode field, copied from the main menu selection, picks the
 * sub-screen: a difficulty list, a save slot list, or one of two text panels. tick advances the
 * animations, paint draws the current state, and onKeyPressed accepts keys only in states 0, 3 and
 * 6. Choosing a difficulty or a non-empty slot fills the shared player data in onStep and hands
 * over to the shop screen.
 */
public final class GameScreen extends BaseScreen {

    private CarouselMenu menu;
    private PanelLayer panel;
    /**
     * Main menu entry in use: 0 is the difficulty list, 1 the save slots, 2 and 3 the text panels.
     * It also picks the selection bar frame from image 1013.
     */
    private int mode;
    /**
     * Highlighted row of the sub-menu. It is a slot index when mode is 1 and the difficulty value
     * when mode is 0.
     */
    private int selectedUnit;
    /**
     * 0 idle, 1 main menu leaving, 2 sub-screen arriving, 3 in sub-screen, 4 sub-screen leaving, 5
     * main menu returning. State 6 draws nothing but still accepts keys.
     */
    private int state;
    /**
     * Ticks spent in the current animated state. Each state resets it to 0 when it hands over, so
     * it runs 0 to 5 in states 1 and 5 and 0 to 3 in states 2 and 4.
     */
    private int stateTicks;
    /**
     * Tells onStep whether to copy the chosen save slot or build a fresh game.
     */
    private boolean savedGameChosen;
    private short[] softKeys = new short[2]; // left and right soft key label frames (8 = none)
    /**
     * Frame height of the current list image. Whenever initPanel runs, it holds the main menu
     * frame height set by initMainMenu, which fixes the panel's top edge.
     */
    private int itemHeight;
    /**
     * Frame width of the main menu image after initMainMenu. It is used to start the returning
     * menu just off the left edge.
     */
    private int itemWidth;
    private boolean confirmingExit;
    private int menuCursor;

    protected final boolean onPause() {
        return true;
    }

    /**
     * Rebuilds the main menu at rest, so mode starts as 0, the entry that initMainMenu selects.
     */
    protected final boolean reset() {
        transition(1, 4, 0, true);
        initMainMenu();
        menu.active = true;
        mode = menu.selectedIndex;
        state = 0;
        selectedUnit = 0;
        confirmingExit = false;
        menuCursor = 0;
        return true;
    }

    /**
     * Image 1018 holds eight label frames stacked vertically, each height/8 tall. A softKeys value
     * picks the frame, and 8 leaves that side blank. For example, a 96-pixel image gives 12-pixel
     * frames, and value 2 reads source rows 24 to 35. The right label is right-aligned and the
     * left one sits at x 0, both on the bottom edge over the 14-pixel black strip.
     */
    private void drawSoftKeys() {
        int w = Renderer.getWidth();
        int h = Renderer.getHeight();
        Renderer.fillRect(0, h - 14, w, 14, 0);

        // Right soft key label
        if (softKeys[1] != 8) {
            Sprite img = ImageCache.loadImage(1018);
            int fw = img.width;
            int fh = img.height / 8;
            Renderer.drawRegion(w - fw, h - fh, fw, fh, img, 0, softKeys[1] * fh, 0);
        }
        if (softKeys[0] != 8) {
            Sprite img = ImageCache.loadImage(1018);
            int fw2 = img.width;
            int fh2 = img.height / 8;
            Renderer.drawRegion(0, h - fh2, fw2, fh2, img, 0, softKeys[0] * fh2, 0);
        }
    }

    protected final boolean paint() {
        int w = Renderer.getWidth();
        int h = Renderer.getHeight();
        int fh = Renderer.getFontHeight();

        // Exit confirmation overlay
        if (confirmingExit) {
            // The overlay blacks out the whole screen and returns early, so no scene or menu shows
            // through. Text 4000 is centred, 4001 sits bottom-left and 4002 bottom-right, with a
            // white bar across near the bottom.
            Renderer.fillRect(0, 0, w, h, 0);
            int barW = w - 20;
            Renderer.fillRect((w - barW) / 2, h - 24, barW, 4, 0xFFFFFF);
            short[] txt0 = TextLoader.getText(4000);
            short[] txt1 = TextLoader.getText(4001);
            short[] txt2 = TextLoader.getText(4002);
            Renderer.drawText(txt0, 0, -1, (w - Renderer.textWidth(txt0)) / 2, (h - fh) / 2, 0xFFFFFF);
            Renderer.drawText(txt1, 0, -1, 10, h - fh - 2, 0xFFFFFF);
            int tw2 = Renderer.textWidth(txt2);
            Renderer.drawText(txt2, 0, -1, w - tw2 - 10, h - fh - 2, 0xFFFFFF);
            return true;
        }

        // State 6: nothing
        if (state != 6) {
            // Background scene
            Sprite bgImg = ImageCache.loadImage(5);
            int bgW = bgImg.width;
            int bgH = bgImg.height;
            // skyH is two thirds of the height left over after the background strip, so the strip
            // sits below centre, with sky above it and black below. For h 208 and a 100-pixel
            // strip, skyH is 72 and black covers rows 172 to 207. If the strip is taller than the
            // screen, skyH is negative and neither fill runs.
            int skyH = ((h - bgH) << 1) / 3;
            if (skyH > 0) Renderer.fillRect(0, 0, w, skyH, 0x3050F8);
            if (skyH + bgH < h) Renderer.fillRect(0, skyH + bgH, w, h - skyH - bgH, 0);

            // Scrolls left 3 pixels per tick. Java's % keeps the sign of the dividend, so the
            // start lies between -bgW+1 and 0, and the loop tiles copies until the width is
            // covered. With bgW 176 and ticks 70, -210 % 176 is -34.
            int bgOffset = (-this.ticks * 3) % bgW;
            int drawX = bgOffset;
            while (drawX < w) {
                Renderer.drawRegion(drawX, skyH, bgW, bgH, bgImg, 0, 0, 0);
                drawX += bgW;
            }

            // Centered image at the top
            Sprite titleImage = ImageCache.loadImage(1009);
            int titleW = titleImage.width;
            int titleH = titleImage.height;
            Renderer.drawRegion((w - titleW) / 2, 0, titleW, titleH, titleImage, 0, 0, 1);

            // State-specific drawing
            if (state == 0) {
                // Idle: draw carousel menu
                menu.draw();
            } else if (state == 1) {
                // Transitioning: draw menu + expanding selection bar
                menu.draw();
                Sprite selBar = ImageCache.loadImage(1013);
                int selW = selBar.width;
                int selH = selBar.height / 5; // 5 states per selection bar
                int selFrame = mode * selH;

                // Over ticks 0 to 3 the centred bar rises from 7/8 of the middle visible row's y
                // (baseY plus slotSpacing times visibleCount/2) to 0. Over ticks 4 and 5 it stays
                // at y 0 and slides left to half the centred x, then to 0. With a centred x of 28,
                // ticks 4 and 5 give 14 and 0.
                int ease = (stateTicks < 4) ?
                    new int[]{7,4,1,0}[stateTicks] : 0;
                int selX = (stateTicks < 4) ?
                    (w - selW) / 2 :
                    ((w - selW) / 2) * (5 - stateTicks) / 2;
                int selY = (stateTicks < 4) ?
                    (menu.baseY + menu.slotSpacing * (menu.visibleCount / 2)) * ease / 8 : 0;
                Renderer.drawRegion(selX, selY, selW, selH, selBar, 0, selFrame, 1);

            } else if (state == 2 || state == 3 || state == 4) {
                // State 2: transition in, State 3: sub-menu, State 4: transition out
                Sprite selBar = ImageCache.loadImage(1013);
                int selH = selBar.height / 5;
                int selFrame = mode * selH;
                // In states 2 to 4 the chosen entry's bar is pinned to the top-left corner, the
                // position where state 1 ends and state 5 starts.
                Renderer.drawRegion(0, 0, selBar.width, selH, selBar, 0, selFrame, 1);

                // Soft key labels
                drawSoftKeys();

                if (mode == 0) {
                    // Submenu: draw menu
                    menu.draw();
                } else if (mode == 1) {
                    // Submenu with slot preview
                    if (state == 3 && menu.scrollDirection == 0) {
                        PlayerData unit = CMainApp.instance.slots[menu.selectedIndex];
                        if (!unit.present) {
                            Sprite statsBg = ImageCache.loadImage(1036);
                            int statsW = statsBg.width;
                            int statsH = statsBg.height / 5;
                            Renderer.drawRegion((w - statsW) / 2, h - (statsH << 1), statsW, statsH, statsBg, 0, statsH << 2, 1);
                        } else {
                            Sprite statsBg = ImageCache.loadImage(1036);
                            int statsW = statsBg.width;
                            int statsH = statsBg.height / 5;
                            Renderer.drawRegion((w - statsW) / 2, h - (statsH << 1), statsW, statsH, statsBg, 0, statsH * unit.difficulty, 1);
                        }
                    }
                    menu.draw();
                } else {
                    // Text panel pages
                    panel.draw();
                }
            } else if (state == 5) {
                // Returning: draw menu with sliding bar
                menu.draw();
                Sprite selBar = ImageCache.loadImage(1013);
                int selW = selBar.width;
                int selH = selBar.height / 5;
                int selFrame = mode * selH;

                // Mirror of state 1. Over ticks 0 and 1 the bar slides right from x 0 to half the
                // centred x at y 0. Over ticks 2 to 5 the table, read backwards, lowers the
                // centred bar to 0, 1/8, 4/8 and 7/8 of the middle row's y.
                int easeVal = (stateTicks >= 2) ?
                    new int[]{7,4,1,0}[5 - stateTicks] : 0;
                boolean isFalling = stateTicks >= 2;
                int selX = isFalling ?
                    (w - selW) / 2 :
                    ((w - selW) / 2) * stateTicks / 2;
                int selY = isFalling ?
                    (menu.baseY + menu.slotSpacing * (menu.visibleCount / 2)) * easeVal / 8 : 0;
                Renderer.drawRegion(selX, selY, selW, selH, selBar, 0, selFrame, 1);
            }
        }

        // Soft key labels (shown in certain states)
        if (state == 1 || state == 0 || state == 5) {
            drawSoftKeys();
        }

        return true;
    }

    protected final boolean tick() {
        // ticks keeps counting while the exit overlay is up, so the background scroll jumps ahead
        // when it closes. Menus, panel and states stay frozen meanwhile.
        this.ticks++;
        if (confirmingExit) return true;

        int w = Renderer.getWidth();

        // Tick active menu
        if (menu != null && menu.active) menu.tick();
        // Tick active panel
        if (panel != null && panel.visible) panel.tick();

        switch (state) {
            case 0:
                // Idle
                break;

            case 1:
                // Selection bar expanding
                stateTicks++;
                // Moves the main menu right by w/6 per tick, about one screen width over the 6
                // ticks. With w 176, each step is 29, or 174 in all.
                menu.centerX += w / 6;
                // On the sixth tick the sub-screen for mode is built, and state 2 begins with
                // stateTicks back at 0.
                if (stateTicks >= 6) {
                    stateTicks = 0;
                    state = 2;
                    // Set up panel based on selected mode
                    if (mode == 3) {
                        // Text panel
                        initPanel();
                        for (int i = 1201; i < 1213; i++) {
                            panel.addLine(TextLoader.getText(i));
                        }
                        menu.active = false;
                        panel.visible = true;
                        softKeys[0] = 8;
                        softKeys[1] = 0;
                    } else if (mode == 1) {
                        // Saved game slots
                        if (menu == null) menu = new CarouselMenu();
                        Sprite slotImage = ImageCache.loadImage(1035);
                        menu.animating = true;
                        menu.slotCount = Settings.SLOTS;
                        menu.visibleCount = 3;
                        // Image 1035 holds one frame per slot, stacked vertically. Spacing is a
                        // tenth of the height left after all slots, capped at 8, and baseY puts
                        // the middle visible row at (screenH - slotH)/2 + slotH. With screenH 208,
                        // slotH 40 and three slots, spacing is 8, slotSpacing is 48 and baseY is
                        // 76.
                        int slotH = slotImage.height / menu.slotCount;
                        int slotW = slotImage.width;
                        int screenH = Renderer.getHeight();
                        int screenW = Renderer.getWidth();
                        itemWidth = slotW;
                        int spacing = (screenH - slotH * Settings.SLOTS) / 10;
                        if (spacing > 8) spacing = 8;
                        menu.slotSpacing = spacing + slotH;
                        menu.baseY = (screenH - slotH) / 2 + slotH - menu.slotSpacing * (menu.visibleCount / 2);
                        // Starts half a screen left of 0. State 2 adds w/4 four times, so the list
                        // ends centred at w/2: for w 176, -88 + 4 × 44 = 88.
                        menu.centerX = -screenW / 2;
                        itemHeight = slotH;
                        for (int i = 0; i < Settings.SLOTS; i++) {
                            menu.itemIds[i][0] = 1035;
                            menu.itemIds[i][1] = -1;
                            menu.itemOffsets[i][0][0] = 0;
                            menu.itemOffsets[i][0][1] = i * slotH;
                            menu.itemOffsets[i][1][0] = 0;
                            menu.itemOffsets[i][1][1] = 0;
                            menu.itemSizes[i][0][0] = slotImage.width;
                            menu.itemSizes[i][0][1] = slotH;
                            menu.itemSizes[i][1][0] = 0;
                            menu.itemSizes[i][1][1] = 0;
                            menu.itemLocked[i] = true;
                        }
                        menu.scrollDirection = 0;
                        menu.selectedIndex = 0;
                        menu.previousIndex = 0;
                        menu.idleTicks = 0;
                        softKeys[0] = 1;
                        softKeys[1] = 0;
                    } else if (mode == 0) {
                        // Difficulty choice
                        if (menu == null) menu = new CarouselMenu();
                        Sprite menuImage = ImageCache.loadImage(1036);
                        menu.animating = false;
                        // Four difficulty rows, all visible, using frames 0 to 3 of the five-frame
                        // image 1036. baseY subtracts two slot spacings because visibleCount/2 is
                        // 2.
                        menu.slotCount = 4;
                        menu.visibleCount = menu.slotCount;
                        int menuH = menuImage.height / 5;
                        int menuW = menuImage.width;
                        int screenH = Renderer.getHeight();
                        int screenW = Renderer.getWidth();
                        int spacing = (screenH - menuH * 4) / 10;
                        if (spacing > 8) spacing = 8;
                        menu.slotSpacing = spacing + menuH;
                        menu.baseY = (screenH - menuH) / 2 + menuH - menu.slotSpacing * (menu.visibleCount / 2);
                        menu.centerX = -screenW / 2;
                        for (int i = 0; i < menu.slotCount; i++) {
                            menu.itemIds[i][0] = 1036;
                            menu.itemIds[i][1] = -1;
                            menu.itemOffsets[i][0][0] = 0;
                            menu.itemOffsets[i][0][1] = i * menuH;
                            menu.itemOffsets[i][1][0] = 0;
                            menu.itemOffsets[i][1][1] = 0;
                            menu.itemSizes[i][0][0] = menuW;
                            menu.itemSizes[i][0][1] = menuH;
                            menu.itemSizes[i][1][0] = 0;
                            menu.itemSizes[i][1][1] = 0;
                            menu.itemLocked[i] = true;
                        }
                        menu.scrollDirection = 0;
                        menu.selectedIndex = 0;
                        menu.previousIndex = 0;
                        menu.idleTicks = 0;
                        softKeys[0] = 1;
                        softKeys[1] = 0;
                    } else if (mode == 2) {
                        // Text panel
                        initPanel();
                        for (int i = 1301; i < 1309; i++) {
                            panel.addLine(TextLoader.getText(i));
                        }
                        menu.active = false;
                        panel.visible = true;
                        softKeys[0] = 8;
                        softKeys[1] = 0;
                    }
                }
                break;

            case 2:
                // Transitioning in (menu sliding away)
                stateTicks++;
                // A list slides in by w/4 per tick for 4 ticks. A text panel instead shifts its
                // scroll value by the same amount.
                if (mode == 1 || mode == 0) {
                    menu.centerX += w / 4;
                } else {
                    panel.scroll += w / 4;
                }
                if (stateTicks >= 4) {
                    stateTicks = 0;
                    state = 3;
                }
                break;

            case 3:
                // In sub-menu
                break;

            case 4:
                // Transitioning out
                stateTicks++;
                if (mode == 1 || mode == 0) {
                    // (w + w) / 2 / 4 is w/4, so the list keeps moving right from the centre for 4
                    // ticks.
                    menu.centerX += ((w + w) / 2) / 4;
                } else {
                    panel.scroll += w / 4;
                }
                if (stateTicks >= 4) {
                    stateTicks = 0;
                    state = 5;
                    // initMainMenu rebuilds the five-entry list, resets itemWidth and selects
                    // entry 0, so centerX and the selection must be set after it. The returning
                    // menu then starts just off the left edge, with the entry the player just left
                    // highlighted.
                    initMainMenu();
                    menu.centerX = -itemWidth / 2;
                    menu.selectedIndex = mode;
                    menu.previousIndex = mode;
                    menu.active = true;
                    if (panel != null) panel.visible = false;
                    softKeys[0] = 1;
                    softKeys[1] = 2;
                }
                break;

            case 5:
                // Returning to main menu
                stateTicks++;
                menu.centerX += w / 6;
                if (stateTicks >= 6) {
                    stateTicks = 0;
                    state = 0;
                    // Six steps of w/6 from -itemWidth/2 do not end at the centre, so the position
                    // is set directly. With w 176 and itemWidth 120, the menu reaches -60 + 174 =
                    // 114 and is then set to 88.
                    menu.centerX = w / 2;
                }
                break;

            case 6:
                // Nothing to do
                break;
        }
        return true;
    }

    protected final boolean onKeyPressed(int keyAction, int keyCode) {
        // Keys are ignored while anything is sliding, in states 1, 2, 4 and 5.
        if (state != 0 && state != 3 && state != 6) return true;

        // Exit confirmation input
        if (confirmingExit) {
            // Only a press (action 0) counts: code 13 closes the overlay, code 20 quits, and other
            // keys are swallowed. destroyApp is called by hand because notifyDestroyed does not
            // call it.
            if (keyAction == 0 && keyCode == 13) {
                confirmingExit = false;
            } else if (keyAction == 0 && keyCode == 20) {
                CMainApp.instance.destroyApp(false);
                CMainApp.instance.notifyDestroyed();
            }
            return true;
        }

        // While a list has focus, its handleKey result decides the action. With a text panel in
        // state 3 the list is inactive, so keys fall through to the panel code below.
        if (menu.active) {
            int result = menu.handleKey(keyAction, keyCode);
            if (result == 2) {
                // BACK
                if (state == 0) {
                    // Back on the main menu opens the exit overlay. Back from a difficulty or slot
                    // list starts the slide-out.
                    confirmingExit = true;
                    menuCursor = 0;
                    return true;
                } else if (state == 3 && (mode == 1 || mode == 0)) {
                    state = 4;
                    stateTicks = 0;
                    return true;
                }
            } else if (result == 3) {
                // SELECT / CONFIRM
                if (state == 0) {
                    // Entries 0 to 3 start the state 1 slide-out of the main menu, and entry 4
                    // opens the exit overlay.
                    mode = menu.selectedIndex;
                    switch (menu.selectedIndex) {
                        case 0:
                            state = 1;
                            return true;
                        case 1:
                            state = 1;
                            stateTicks = 0;
                            return true;
                        case 2:
                            state = 1;
                            stateTicks = 0;
                            return true;
                        case 3:
                            state = 1;
                            stateTicks = 0;
                            return true;
                        case 4:
                            confirmingExit = true;
                            menuCursor = 0;
                            return true;
                        case 7:
                            confirmingExit = true;
                            menuCursor = 0;
                            return true;
                    }
                } else if (mode == 1) {
                    // Pick a saved game; only present ones continue
                    selectedUnit = menu.selectedIndex;
                    PlayerData unit = CMainApp.instance.slots[selectedUnit];
                    // An empty slot ignores the select key.
                    if (unit.present) {
                        this.savedGameChosen = true;
                        transition(2, 8, 1, true);
                    }
                } else if (mode == 0) {
                    // Pick a difficulty for a new game
                    selectedUnit = menu.selectedIndex;
                    this.savedGameChosen = false;
                    transition(2, 8, 1, true);
                }
            } else {
                // Cursor move
                if (state == 0) {
                    // Any other result keeps mode or selectedUnit in step with the highlighted
                    // row, so paint draws the matching bar frame and onStep reads the right row.
                    mode = menu.selectedIndex;
                } else if (state == 3) {
                    selectedUnit = menu.selectedIndex;
                }
            }
            return true;
        }

        // Text panel input
        if (mode == 3 || mode == 2) {
            // Only presses count here. Code 20 starts the slide back to the main menu, and other
            // keys go to the panel.
            if (keyAction == 0) {
                if (keyCode == 20) {
                    state = 4;
                    stateTicks = 0;
                } else {
                    panel.handleKey(keyAction, keyCode);
                }
            }
        }
        return true;
    }

    protected final boolean onExit() {
        // After this, softKeys is null, so drawSoftKeys must not run again on this screen.
        if (panel != null) panel.dispose();
        softKeys = null;
        return true;
    }

    protected final boolean onStep() {
        switch (phase) {
            case 1:
                // Transition after the choice: copy the saved game or start a new one, and switch screens
                if (this.savedGameChosen) {
                    CMainApp.instance.playerData.present = CMainApp.instance.slots[selectedUnit].present;
                    CMainApp.instance.playerData.difficulty = CMainApp.instance.slots[selectedUnit].difficulty;
                    CMainApp.instance.playerData.kills = CMainApp.instance.slots[selectedUnit].kills;
                    CMainApp.instance.playerData.headshots = CMainApp.instance.slots[selectedUnit].headshots;
                    CMainApp.instance.playerData.reserved = CMainApp.instance.slots[selectedUnit].reserved;
                    CMainApp.instance.playerData.damageTaken = CMainApp.instance.slots[selectedUnit].damageTaken;
                    CMainApp.instance.playerData.experience = CMainApp.instance.slots[selectedUnit].experience;
                    CMainApp.instance.playerData.money = CMainApp.instance.slots[selectedUnit].money;
                    for (int j = 0; j < 10; j++) CMainApp.instance.playerData.stageStates[j] = CMainApp.instance.slots[selectedUnit].stageStates[j];
                    for (int j = 0; j < 10; j++) CMainApp.instance.playerData.ownedWeapons[j] = CMainApp.instance.slots[selectedUnit].ownedWeapons[j];
                    for (int j = 0; j < 7; j++) CMainApp.instance.playerData.ownedItems[j] = CMainApp.instance.slots[selectedUnit].ownedItems[j];
                } else {
                    // A new game marks the data present, uses the chosen row as difficulty, and
                    // zeroes every counter and array. It then sets stageStates 0 to 2 and
                    // ownedWeapons 0 and 1 to 1.
                    CMainApp.instance.playerData.present = true;
                    CMainApp.instance.playerData.difficulty = (byte) selectedUnit;
                    CMainApp.instance.playerData.kills = 0;
                    CMainApp.instance.playerData.headshots = 0;
                    CMainApp.instance.playerData.reserved = 0;
                    CMainApp.instance.playerData.damageTaken = 0;
                    CMainApp.instance.playerData.experience = 0;
                    CMainApp.instance.playerData.money = 0;
                    for (int j = 0; j < 10; j++) CMainApp.instance.playerData.stageStates[j] = 0;
                    for (int j = 0; j < 10; j++) CMainApp.instance.playerData.ownedWeapons[j] = 0;
                    for (int j = 0; j < 7; j++) CMainApp.instance.playerData.ownedItems[j] = 0;
                    CMainApp.instance.playerData.stageStates[0] = 1;
                    CMainApp.instance.playerData.stageStates[1] = 1;
                    CMainApp.instance.playerData.stageStates[2] = 1;
                    CMainApp.instance.playerData.ownedWeapons[0] = 1;
                    CMainApp.instance.playerData.ownedWeapons[1] = 1;
                }
                // This screen is released before the shop screen takes its place as
                // CMainApp.activeScreen and starts.
                CMainApp.activeScreen.release();
                CMainApp.activeScreen = new ShopScreen();
                CMainApp.activeScreen.start();
                return false;
        }
        return true;
    }

    /**
     * Builds the five-entry main menu from the five frames of image 1013, with three rows visible,
     * centred on the screen and with labels 1 and 2. Spacing is a tenth of the height left after
     * all five frames, capped at 8. For screenH 208 and 30-pixel frames it is (208 - 150)/10 = 5,
     * so slotSpacing is 35.
     */
    private void initMainMenu() {
        if (menu == null) menu = new CarouselMenu();
        Sprite menuImage = ImageCache.loadImage(1013);
        menu.animating = true;
        menu.slotCount = 5;
        menu.visibleCount = 3;
        int menuH = menuImage.height / 5;
        int menuW = menuImage.width;
        int screenH = Renderer.getHeight();
        int screenW = Renderer.getWidth();
        this.itemWidth = menuW;
        int spacing = (screenH - menuH * 5) / 10;
        if (spacing > 8) spacing = 8;
        menu.slotSpacing = spacing + menuH;
        menu.baseY = (screenH - menuH) / 2 + menuH - menu.slotSpacing * (menu.visibleCount / 2);
        menu.centerX = screenW / 2;
        this.itemHeight = menuH;
        for (int i = 0; i < 5; i++) {
            menu.itemIds[i][0] = 1013;
            menu.itemIds[i][1] = -1;
            menu.itemOffsets[i][0][0] = 0;
            menu.itemOffsets[i][0][1] = i * menuH;
            menu.itemOffsets[i][1][0] = 0;
            menu.itemOffsets[i][1][1] = 0;
            menu.itemSizes[i][0][0] = menuImage.width;
            menu.itemSizes[i][0][1] = menuH;
            menu.itemSizes[i][1][0] = 0;
            menu.itemSizes[i][1][1] = 0;
            menu.itemLocked[i] = true;
        }
        menu.scrollDirection = 0;
        menu.selectedIndex = 0;
        menu.previousIndex = 0;
        menu.idleTicks = 0;
        softKeys[0] = 1;
        softKeys[1] = 2;
    }

    /**
     * Reuses the panel across visits and clears its old lines. Its x starts one screen width left
     * of a 4-pixel margin, and state 2 adds w to its scroll in four steps. Its top is 4 pixels
     * below the itemHeight-tall bar, and its bottom edge is at screenH - 24, clear of the 14-pixel
     * soft key strip.
     */
    private void initPanel() {
        if (panel == null) {
            panel = new PanelLayer();
        } else {
            panel.clear();
        }
        int screenW = Renderer.getWidth();
        int screenH = Renderer.getHeight();
        panel.setLayout(4 - screenW, itemHeight + 4, screenW - 8, screenH - itemHeight - 20 - 8, 4, 4);
        panel.setFont(Renderer.getFont());
        panel.setColor(0xFFFFFF);
    }
}
