import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    static boolean menuDirty;
    static boolean drawBackground = true;
    static Sprite[] sprites;
    static Sprite[] fonts;
    static Actor[] keyDown;
    static short[] shortTable = new short[10];
    static int slideOffset;
    static int gameMode = -1;
    static byte[] saveFlags;
    static int stateTimer;
    static int loadStep;
    static int loadTotal;
    static int frameCount;
    static int menuTimer;
    static int cameraX;
    static int cameraY;
    static int transitionType = -1;
    static int transitionTarget;
    static int scriptIndex;
    static int flowState = 0;
    static boolean resumePending = false;
    static int totalScore;
    static long bestTime;
    static int winCount;
    static int lossCount;
    static int drawCount;
    static int comboCount;
    static int perfectCount;
    static long fastestTime;
    static int hitCount;
    static int continueCount;
    static int stageIndex;
    static short[][] scriptTable;
    static short[][] unlockTable;
    private static boolean levelLoaded;
    static Graphics backBufferGraphics;
    static int playMode;
    private static int[][][] resourceGroups;
    private static int confirmStep;
    private static int confirmTextId;
    private static int confirmAltTextId;
    private static int confirmAction;
    static int savedMenuCursor;
    static short[][] menus;
    private static short[][] menuStyles;
    private static short[] cursorAnims;
    private static int cursorAnimIndex;
    static int currentMenu;
    static int menuCursor;
    private static int menuStyle;
    private static boolean selecting;
    private static int selectProgress;
    // 8.8 fixed-point vertical position of the scrolling description text
    private static int scrollY;
    private static int scrollStart;
    private static int scrollLimit;
    private static long scrollTime;
    private static boolean scrollEnabled;
    static byte[][] textData;
    static int currentStage;
    static int keysPressed;
    static long frameTime;
    static boolean forceExit;
    private static boolean allUnlocked;
    private static boolean allRevealed;
    static boolean[] unlocked;
    static boolean hintsEnabled;
    private static int pendingMenu;
    static boolean tutorialDone;
    
    static void updateMenu()
    {
        // On menu 0 the cursor is put back on the first item whenever a repaint is pending.
        if (GameCanvas.menuDirty && GameCanvas.currentMenu == 0)
        {
            GameCanvas.menuCursor = 3;
        }
        // A confirmation is showing. confirmStep 0 is the first prompt, 1 is the second
        // (confirmAltTextId), and 2 or more closes it. The confirmed action runs only on the step
        // that reaches 1.
        if (GameCanvas.confirmStep >= 0)
        {
            if (GameLogic.hasMaskT('耀'))
            {
                GameCanvas.confirmStep++;
                if (GameCanvas.confirmStep == 1)
                {
                    int action = GameCanvas.confirmAction;

                    switch (action)
                    {
                        // Wipes all progress. levelLoaded is cleared so that loadLevelData
                        // reloads, and records 2 and 1 are written again around the reload.
                        case 0:
                            saveRecord(2);
                            GameCanvas.totalScore = 0;
                            GameCanvas.bestTime = 60000000L;
                            GameCanvas.winCount = 0;
                            GameCanvas.lossCount = 0;
                            GameCanvas.drawCount = 0;
                            GameCanvas.comboCount = 0;
                            GameCanvas.perfectCount = 0;
                            GameCanvas.fastestTime = 18000000L;
                            GameCanvas.hitCount = 0;
                            GameCanvas.continueCount = 0;
                            Progress.reset();

                            for (int index = 0; index < GameCanvas.unlocked.length; ++index)
                            {
                                GameCanvas.unlocked[index] = false;
                            }

                            // Column 8 of every unlock row is cleared along with the unlocked
                            // flags.
                            for (int index = 0; index < GameCanvas.unlockTable.length; ++index)
                            {
                                GameCanvas.unlockTable[index][8] = 0;
                            }

                            GameCanvas.currentStage = 0;
                            Sound.enabled = true;
                            GameCanvas.hintsEnabled = true;
                            GameCanvas.tutorialDone = false;
                            Assets.clear();
                            saveRecord(2);
                            saveRecord(1);
                            Assets.refresh();
                            GameCanvas.levelLoaded = false;
                            loadLevelData();
                            saveRecord(1);
                            Assets.refresh();
                            break;

                        case 1:
                            GameCanvas.levelLoaded = false;
                            loadLevelData();
                            saveRecord(1);
                            Assets.refresh();
                            break;

                        case 2:
                            GloftKOFI.instance.destroyApp(true);
                            break;

                        // Only game mode 6 arranges a resume through transitionTarget 999. The
                        // cursor goes back to where it was last left on menu 1.
                        case 3:
                            GameLoop.setRunning(false);
                            GameCanvas.pendingMenu = -1;

                            switch (GameCanvas.gameMode)
                            {
                                case 6:
                                    GameCanvas.transitionTarget = 999;
                                    GameCanvas.resumePending = true;
                                    break;

                                default:
                                    break;
                            }

                            GameCanvas.menuCursor = GameCanvas.savedMenuCursor;
                            break;

                        case 4:
                            GameCanvas.playMode = 2;
                            setLevel(0);
                            GameCanvas.flowState = 7;
                            GameCanvas.stageIndex = 0;
                            int lastScript = GameCanvas.scriptTable.length - 1;
                            GameCanvas.scriptIndex = 1;
                            loadScene(buildScriptTable(0, GameCanvas.scriptIndex, 3, lastScript, 1, true), true);
                            break;

                        default:
                            break;
                    }

                    if (GameCanvas.confirmAction == 4)
                    {
                        GameCanvas.confirmStep = -1;
                    }
                }

                // no second prompt: skip straight past it
                if (GameCanvas.confirmAltTextId == -1)
                {
                    GameCanvas.confirmStep++;
                }

                // The dialog is finished. Action 4 now opens the menu that was deferred in
                // pendingMenu.
                if (GameCanvas.confirmStep >= 2)
                {
                    if (GameCanvas.confirmAction == 4)
                    {
                        handleKey(GameCanvas.pendingMenu);
                        GameCanvas.pendingMenu = -1;
                    }

                    GameCanvas.confirmStep = -1;
                }

                GameCanvas.menuDirty = true;
            }

            // Cancel only works on the first prompt. For action 4 it jumps straight to the second
            // prompt without running the action, and confirming that prompt then opens
            // pendingMenu.
            if (GameLogic.hasMaskT(65536) && GameCanvas.confirmStep < 1)
            {
                GameCanvas.confirmStep = -1;

                if (GameCanvas.confirmAction == 4)
                {
                    GameCanvas.confirmStep = 1;
                }
                else
                {
                    Sound.playSound(0);
                }

                GameCanvas.resumePending = false;
                GameCanvas.menuDirty = true;
            }
            return;
        }

        short[] menu = GameCanvas.menus[GameCanvas.currentMenu];

        if (GameCanvas.currentMenu == 1 || GameCanvas.currentMenu == 2 || GameCanvas.currentMenu == 4 || GameCanvas.currentMenu == 8 || GameCanvas.currentMenu == 5)
        {
            GameCanvas.keyDown[72].update(GameCanvas.frameTime);
        }

        if (GameCanvas.currentMenu == 1 && GameCanvas.saveFlags[0] == 0)
        {
            GameCanvas.keyDown[75].update(GameCanvas.frameTime);
        }

        if (GameCanvas.forceExit)
        {
            handleKey(64);
        }

        if (!GameCanvas.selecting)
        {
            if ((GameCanvas.keysPressed & 1028) != 0 || GameLogic.hasMaskX(1028))
            {
                // Move up. Only one separator (-1) in a row is skipped, so two adjacent separators
                // would leave the cursor on a -1 entry. Below index 3 it wraps to the last item at
                // length-3.
                GameCanvas.menuCursor--;

                if (menu[GameCanvas.menuCursor] == -1)
                {
                    GameCanvas.menuCursor--;
                }

                if (GameCanvas.menuCursor < 3)
                {
                    GameCanvas.menuCursor = menu.length - 3;
                }

                // Cursor animations only step forward for moves not reported by hasMaskX, and they
                // cycle through cursorAnims in order.
                if (GameCanvas.currentMenu == 1 && !GameLogic.hasMaskX(1028) && GameCanvas.keyDown[1] != null)
                {
                    GameCanvas.keyDown[1].setAnimation(GameCanvas.cursorAnims[GameCanvas.cursorAnimIndex], 0);
                    GameCanvas.cursorAnimIndex = (GameCanvas.cursorAnimIndex + 1) % GameCanvas.cursorAnims.length;
                }

                if (GameCanvas.currentMenu == 8)
                {
                    showPopup(false);
                }

                if (GameCanvas.currentMenu == 1)
                {
                    GameCanvas.savedMenuCursor = GameCanvas.menuCursor;
                }
            }
            else if ((GameCanvas.keysPressed & 2304) == 0 && !GameLogic.hasMaskX(2304))
            {
                // The second-to-last entry is the action for this key mask and the last entry is
                // the action for the '耀' mask; -1 means none.
                if (GameLogic.hasMaskT(65536))
                {
                    if (menu[menu.length - 2] != -1)
                    {
                        handleKey(menu[menu.length - 2]);
                    }
                }
                else if (GameLogic.hasMaskT('耀'))
                {
                    if (menu[menu.length - 1] != -1)
                    {
                        handleKey(menu[menu.length - 1]);
                    }
                }
                else if ((GameCanvas.keysPressed & 16416) != 0)
                {
                    // Selection plays animation 5 on keyDown[73]. Navigation stays blocked until
                    // it finishes, and only then is the item under the cursor handled.
                    GameCanvas.selecting = true;
                    GameCanvas.selectProgress = 50;
                    GameCanvas.keyDown[73].setAnimation(5, 0);
                }
            }
            else
            {
                // Move down, skipping one separator. Past length-3 it wraps to 3; the check on
                // menu[length-2] that the overshoot can reach does no harm, because the wrap
                // follows.
                GameCanvas.menuCursor++;

                if (menu[GameCanvas.menuCursor] == -1)
                {
                    GameCanvas.menuCursor++;
                }

                if (GameCanvas.menuCursor > menu.length - 3)
                {
                    GameCanvas.menuCursor = 3;
                }

                if (GameCanvas.currentMenu == 1 && !GameLogic.hasMaskX(2304) && GameCanvas.keyDown[1] != null)
                {
                    GameCanvas.keyDown[1].setAnimation(GameCanvas.cursorAnims[GameCanvas.cursorAnimIndex], 0);
                    GameCanvas.cursorAnimIndex = (GameCanvas.cursorAnimIndex + 1) % GameCanvas.cursorAnims.length;
                }

                if (GameCanvas.currentMenu == 8)
                {
                    showPopup(false);
                }

                if (GameCanvas.currentMenu == 1)
                {
                    GameCanvas.savedMenuCursor = GameCanvas.menuCursor;
                }
            }
        }

        if (GameCanvas.selecting)
        {
            if (GameCanvas.keyDown[73].isFinished())
            {
                GameCanvas.selecting = false;
                handleKey(menu[GameCanvas.menuCursor]);
            }
            else
            {
                GameCanvas.keyDown[73].update(GameCanvas.frameTime);
            }
        }

        if (GameCanvas.currentMenu == 1 && GameCanvas.keyDown[1] != null)
        {
            if (GameCanvas.keyDown[1].isFinished())
            {
                GameCanvas.keyDown[1].setFrame(0);
            }
        }

        if (GameCanvas.transitionType != -1 && GameCanvas.transitionType != 999)
        {
            // The step eases toward 110 and shrinks as it gets closer. From offset 0 with
            // frameTime 40 it is 110*20/110 = 20. Integer division stalls it short of 110: with
            // frameTime 40, (110-105)*20/110 = 0, so it stops at 105 or above. A frameTime above
            // 220 gives a step bigger than the remaining distance and overshoots 110.
            int step = ((110 - GameCanvas.slideOffset) * ((int)GameCanvas.frameTime >> 1)) / 110;
            GameCanvas.slideOffset = GameCanvas.slideOffset + step;
            GameCanvas.menuDirty = step > 0;
        }

        if (GameCanvas.currentMenu == 1 || GameCanvas.currentMenu == 2)
        {
            if (GameCanvas.keyDown[1] != null)
            {
                Assets.updateActor(1, GameCanvas.frameTime);
            }
        }

        if (GameCanvas.selecting)
        {
            // Selection progress starts at 50, grows by a quarter of frameTime per update, and is
            // capped at 110.
            GameCanvas.selectProgress = (int)(GameCanvas.selectProgress + (GameCanvas.frameTime >> 2));

            if (GameCanvas.selectProgress > 110)
            {
                GameCanvas.selectProgress = 110;
            }
        }

        if (GameCanvas.currentMenu == 0)
        {
            if (GameCanvas.keyDown[74].animation != 6)
            {
                GameCanvas.keyDown[74].setAnimation(6, -1);
            }

            GameCanvas.keyDown[74].update(GameCanvas.frameTime);
        }

        if (GameCanvas.currentMenu == 8 && System.currentTimeMillis() > GameCanvas.scrollTime + 2000L && GameCanvas.scrollEnabled)
        {
            GameCanvas.scrollY -= (GameCanvas.frameTime << 1);

            // The 2000 pause restarts only when the integer position lands exactly on 235.
            if ((GameCanvas.scrollY >> 8) == 235)
            {
                GameCanvas.scrollTime = System.currentTimeMillis();
            }

            // The text has scrolled past its own height, so it goes back to scrollStart and pauses
            // again. The limit is 235 minus the text height, so a 300-pixel text gives -65.
            if ((GameCanvas.scrollY >> 8) < GameCanvas.scrollLimit)
            {
                int[] xyxy = GameLogic.getTileInfo(GameCanvas.sprites[97], 70);

                int textBase = 81;

                if (GameCanvas.currentMenu == 8)
                {
                    textBase = 144;
                }

                // menuCursor - 3 turns the cursor into a zero-based item index for the text id.
                GameCanvas.scrollLimit = 235 - getHeight(GameCanvas.fonts, null, 1, textBase + GameCanvas.menuCursor - 3, 0, xyxy[2] - 10, 999999, 0);
                GameCanvas.scrollY = (GameCanvas.scrollStart << 8);
                GameCanvas.scrollTime = System.currentTimeMillis();
            }
        }

        GameCanvas.menuDirty = true;
    }
    
    static void paintMenu(final Graphics graphics) {
        int offsetY = 10;
        // Nothing is drawn unless updateMenu or a transition marked the menu dirty. The flag is
        // cleared at the end.
        if (GameCanvas.menuDirty) {
            // During a slide transition the scene is drawn underneath. Type 20 blacks out the
            // whole 240x320 screen, while other types leave the top 57 rows.
            if (GameCanvas.transitionType != -1 && GameCanvas.transitionTarget != -1 && GameCanvas.transitionType != 999) {
                offsetY = 0;
                scrollTo(GameCanvas.cameraX, 0, GameCanvas.cameraY);
                GameLoop.paintScene(graphics);
                graphics.setColor(0);
                if (GameCanvas.transitionType == 20) {
                    graphics.fillRect(0, 0, 240, 320);
                }
                else {
                    graphics.fillRect(0, 57, 240, 263);
                }
            }
            else if (GameCanvas.currentMenu != 0) {
                GameCanvas.sprites[97].renderFrame(GameCanvas.backBufferGraphics, 30, 0, 0, 0);
            }
            if (GameCanvas.transitionType == -1 || GameCanvas.transitionType == 999) {
                graphics.setClip(0, 0, 240, 320);
            }
            final Sprite font = GameCanvas.fonts[GameCanvas.menuStyles[GameCanvas.menuStyle][0]];
            final short fontIndex = GameCanvas.menuStyles[GameCanvas.menuStyle][0];
            final short[] menu = GameCanvas.menus[GameCanvas.currentMenu];
            final int lineHeight = font.metrics[0] & 0xFF;
            final short spacing = GameCanvas.menuStyles[GameCanvas.menuStyle][4];
            // Height of the item block, used to centre it on menuStyles[style][3]. Items sit at
            // indices 3 to length-3, so there are length-5 lines and length-6 gaps. A menu of
            // length 9 gives 4*lineHeight + 3*spacing. Separator entries count here but add no y
            // in the draw loop.
            final int totalHeight = (menu.length - 4 - 1) * lineHeight + spacing * (menu.length - 4 - 2);
            int x;
            int y;
            int anchor;
            // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER in MIDP Graphics. Menus 1, 2 and 8 are
            // left-aligned at x 3, and the rest are centred on 120.
            switch (GameCanvas.currentMenu) {
                case 1:
                case 2: {
                    final int top = GameCanvas.menuStyles[GameCanvas.menuStyle][3] - (totalHeight >> 1);
                    x = 3;
                    y = top + offsetY;
                    anchor = 20;
                    break;
                }
                case 8: {
                    x = 3;
                    y = offsetY + 55;
                    anchor = 20;
                    break;
                }
                default: {
                    x = 120;
                    final int top = GameCanvas.menuStyles[GameCanvas.menuStyle][3] - (totalHeight >> 1);
                    y = top + offsetY;
                    anchor = 17;
                    break;
                }
            }
            if (GameCanvas.drawBackground) {
                drawBackBuffer(graphics);
                GameCanvas.sprites[97].drawFrame(graphics, 30, 0, 0, 0);
            }
            if (menu[1] != -1 && (GameCanvas.transitionType == -1 || GameCanvas.transitionType == 999)) {
                font.setPalette(0);
                if (GameCanvas.currentMenu == 0) {
                    drawLayout(graphics, GameCanvas.fonts, null, menu[0], menu[1], 1, 120, y - 30, 17);
                }
                else {
                    drawLayout(graphics, GameCanvas.fonts, null, menu[0], menu[1], 1, 120, 13, 17);
                }
            }
            if (GameCanvas.currentMenu == 1 && GameCanvas.keyDown[1] != null) {
                Assets.drawActor(graphics, 1, 114, -18, 150, 170, 1);
            }
            for (int item = 3; item < menu.length - 2; ++item) {
                if (GameCanvas.menus[GameCanvas.currentMenu][item] != -1) {
                    if (item == GameCanvas.menuCursor) {
                        if (GameCanvas.currentMenu == 1 && GameCanvas.menus[GameCanvas.currentMenu][item] == 6) {
                            font.setPalette(1);
                        }
                        else {
                            font.setPalette(0);
                        }
                        drawLayout(graphics, GameCanvas.fonts, null, menu[0], menu[item], fontIndex, x, y, anchor);
                        if (GameCanvas.currentMenu != 0) {
                            final int[] xyxy = GameLogic.getTileInfo(GameCanvas.sprites[97], 49);
                            int markerX;
                            // For centred menus the marker is centred on the screen; otherwise it
                            // starts at the text x. It sits half a spacing above the line.
                            if (anchor == 17) {
                                markerX = 120 - (xyxy[2] >> 1);
                            }
                            else {
                                markerX = x;
                            }
                            final int markerY = y - spacing / 2 - 1;
                            if (GameCanvas.selecting) {
                                GameCanvas.keyDown[73].setPosition(markerX, markerY);
                                GameCanvas.keyDown[73].paint(graphics);
                            }
                            else {
                                GameCanvas.sprites[97].drawModule(49, markerX, markerY, 0);
                            }
                        }
                        else if (GameCanvas.keyDown[74].animation == 6) {
                            GameCanvas.keyDown[74].setPosition(x - 6, y);
                            GameCanvas.keyDown[74].paint(graphics);
                        }
                        if (GameCanvas.currentMenu == 1 || GameCanvas.currentMenu == 2 || GameCanvas.currentMenu == 8) {
                            GameCanvas.keyDown[72].setPosition(x + 4 + layoutLine(GameCanvas.fonts[fontIndex], menu[0], menu[item]), y + 4);
                            GameCanvas.keyDown[72].paint(graphics);
                        }
                        // The badge after item 6 on menu 1 shows until saveFlags[0] is set, which
                        // loadStage does the first time a stage starts.
                        if (GameCanvas.currentMenu == 1 && GameCanvas.menus[GameCanvas.currentMenu][item] == 6 && GameCanvas.saveFlags[0] == 0) {
                            final int[] bounds = GameCanvas.keyDown[72].getBounds();
                            final int badgeX = x + 4 + (bounds[2] - bounds[0]) + layoutLine(GameCanvas.fonts[fontIndex], menu[0], menu[item]);
                            GameCanvas.keyDown[75].setPosition(badgeX, y);
                            GameCanvas.keyDown[75].paint(graphics);
                        }
                    }
                    else {
                        if (GameCanvas.currentMenu == 1 && GameCanvas.menus[GameCanvas.currentMenu][item] == 6) {
                            font.setPalette(1);
                            if (GameCanvas.saveFlags[0] == 0) {
                                final int[] bounds = GameCanvas.keyDown[72].getBounds();
                                final int badgeX = x + 4 + (bounds[2] - bounds[0]) + layoutLine(GameCanvas.fonts[fontIndex], menu[0], menu[item]);
                                GameCanvas.keyDown[75].setPosition(badgeX, y);
                                GameCanvas.keyDown[75].paint(graphics);
                            }
                        }
                        else {
                            font.setPalette(GameCanvas.menuStyles[GameCanvas.menuStyle][2]);
                        }
                        drawLayout(graphics, GameCanvas.fonts, null, menu[0], menu[item], fontIndex, x, y, anchor);
                        GameLogic.getTileInfo(GameCanvas.sprites[97], 49);
                    }
                    // y advances only for real items, so separators take no vertical space.
                    y += lineHeight + spacing;
                }
            }
            if (GameCanvas.currentMenu == 2) {
                GameCanvas.sprites[113].drawFrame(graphics, 0 + GameCanvas.menuCursor - 3, 126, 114, 0);
                // The lock overlay is drawn unless the item's unlockState is 1 or allUnlocked is
                // set.
                if (Assets.unlockState[GameCanvas.menuCursor - 3] != 1 && !GameCanvas.allUnlocked) {
                    GameCanvas.sprites[113].drawFrame(graphics, 5, 126, 114, 0);
                    drawCachedIndexed(graphics, GameCanvas.fonts, 1, null, 1, 106, 0, 126, 114, 120, 85, 0, 3);
                }
            }
            else if (GameCanvas.currentMenu == 8) {
                GameCanvas.sprites[97].drawFrame(graphics, 70, 3, 230, 0);
                final int[] box = GameLogic.getTileInfo(GameCanvas.sprites[97], 70);
                // Description text is clipped to the inner box, 10 pixels smaller than tile 70.
                // The full-screen clip is restored afterwards.
                graphics.setClip(8, 233, box[2] - 10, box[3] - 10);
                GameCanvas.fonts[0].setPalette(0);
                int textBase = 81;
                int altTextBase = 87;
                boolean useAltText = false;
                if (GameCanvas.currentMenu == 8) {
                    textBase = 144;
                    altTextBase = 147;
                    if (Assets.itemInfo[GameCanvas.menuCursor - 3][2] == 1) {
                        useAltText = true;
                    }
                }
                else if (!GameCanvas.unlocked[GameCanvas.menuCursor - 3]) {
                    useAltText = true;
                }
                int textId;
                // Items flagged in itemInfo[...][2] show the alternate text unless allRevealed is
                // set.
                if (useAltText && !GameCanvas.allRevealed) {
                    textId = altTextBase + GameCanvas.menuCursor - 3;
                }
                else {
                    textId = textBase + GameCanvas.menuCursor - 3;
                }
                drawCachedSimple(graphics, GameCanvas.fonts, null, 1, textId, 0, 8, GameCanvas.scrollY >> 8, box[2] - 10, 999999, 0, 20);
                graphics.setClip(0, 0, 240, 320);
            }
            if (GameCanvas.confirmStep >= 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 305);
                int textId = 0;
                if (GameCanvas.confirmStep == 0) {
                    textId = GameCanvas.confirmTextId;
                    drawStatusBar(1, 45, 1, 44, true);
                }
                else if (GameCanvas.confirmStep == 1) {
                    textId = GameCanvas.confirmAltTextId;
                    drawStatusBar(-1, -1, 1, 76, true);
                }
                // The dialog box is 20 pixels taller than its text and centred on y 160, with a
                // 20-pixel gradient band above and below.
                final int boxHeight = getHeight(GameCanvas.fonts, null, 1, textId, 1, 220, 999999, 0) + 20;
                final int boxY = 160 - boxHeight / 2;
                GameLogic.fillGradient(graphics, 0, boxY - 20, 240, 20, 16777216, -587202560);
                GameLogic.fillGradient(graphics, 0, boxY + boxHeight, 240, 20, -587202560, 16777216);
                drawCachedIndexed(graphics, GameCanvas.fonts, 0, null, 1, textId, 1, 10, boxY, 220, boxHeight, 0, 3);
            }
            else {
                int leftText;
                int leftLabel;
                int rightText;
                int rightLabel;
                // A locked item on menu 2 hides the right soft key label.
                if (GameCanvas.currentMenu == 2 && Assets.unlockState[GameCanvas.menuCursor - 3] != 1) {
                    leftText = menu[0];
                    leftLabel = ((menu[menu.length - 2] == -1) ? -1 : menu[menu.length - 2]);
                    rightText = -1;
                    rightLabel = -1;
                }
                else {
                    leftText = menu[0];
                    leftLabel = ((menu[menu.length - 2] == -1) ? -1 : menu[menu.length - 2]);
                    rightText = menu[0];
                    rightLabel = ((menu[menu.length - 1] == -1) ? -1 : menu[menu.length - 1]);
                }
                drawStatusBar(leftText, leftLabel, rightText, rightLabel, true);
            }
            GameCanvas.menuDirty = false;
        }
    }

    /**
     * Starts the stage whose name is the menu's text id, entry 38.
     */
    static void loadStage() {
        final short textId = GameCanvas.menus[GameCanvas.currentMenu][0];

        final int textOffset = textStart(textId, 38);
        final int textLength = textSize(textId, 38, textOffset);
        final String text = new String(GameCanvas.textData[textId], textOffset, textLength);

        // The first-launch flag is set and saved to record 3 before the stage starts. This also
        // hides the menu 1 badge from then on.
        if (GameCanvas.saveFlags[0] == 0) {
            GameCanvas.saveFlags[0] = 1;
            saveRecordBytes(3, GameCanvas.saveFlags);
        }
        Sound.stopAll();
        CutsceneController.start(text, 0);
        // Sprite and image references are dropped so the menu graphics can be reclaimed before
        // switching to state 16.
        freeResources(GameCanvas.resourceGroups[1]);
        if (Assets.loadedSprites != null) {
            for (int i = 0; i < Assets.loadedSprites.length; ++i) {
                Assets.loadedSprites[i] = null;
            }
        }
        if (Assets.loadedImages != null) {
            for (int j = 0; j < Assets.loadedImages.length; ++j) {
                Assets.loadedImages[j] = null;
            }
        }
        setState(16, 0);
    }
}
