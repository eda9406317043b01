import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static Graphics bufferGraphics;
    static int gameState;
    static boolean needsRepaint;
    static boolean active = true;
    static int tick;
    static Sprite[] sprites;
    static Sprite[] uiSprites;
    static Actor[] actors;
    static short[] counters = new short[10];
    static byte[] options;
    static String pendingText = null;
    static boolean soundEnabled = true;
    static boolean clearScreen = false;
    static boolean showLoadingBackground = false;
    static int auxCount;
    static int auxIndex;
    static int auxValue;
    static short[][] characterTemplates;
    private static short[][] loadingTips;
    private static int tipIndex;
    static int tipCategory;
    static short[] savedModuleWidths;
    static short[] savedModuleHeights;
    static byte[] savedFmoduleX;
    static byte[] savedFmoduleY;
    private static boolean[] moduleDone;
    private static int loadProgress;
    private static int[][] loadSteps;
    private static boolean showTips;
    static boolean hasLoadingSprite;
    private static boolean useSpriteProgressBar;
    private static byte[] tipTitle;
    private static byte[] tipText;
    private static boolean loadKeyPressed;
    private static int previousScreen;
    private static int[] screenStack;
    private static int screenStackSize;
    static int savedMenuCursor;
    static short[][] screenInfo;
    private static int menuScroll;
    static int currentScreen;
    static int menuCursor;
    private static int screenTimer;
    static byte[][] textData;
    static byte textScroll;

    // Draws the loading screen: optional tip box and the progress bar.
    static void drawLoading(Graphics graphics) {
        if (clearScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        // One or two step entries give a total of 1; more entries count all but two. For example,
        // 52 entries give 50 steps. The total is the divisor of both progress bars below.
        int totalSteps = loadSteps.length > 1 ? loadSteps.length - 2 : 1;
        // The background and tip are redrawn only on flagged frames. Forcing a redraw at exactly
        // half progress (25 of 50) lets the tip body appear once line 105 allows it.
        if (gameState == 19 || loadProgress == totalSteps >> 1) {
            needsRepaint = true;
        }
        hasLoadingSprite = sprites[97] != null;
        int layoutId = 4;
        int tipFrame = 119;
        // Tips appear only on loads of at least 50 steps, so short loads show just the bar.
        if (showTips && totalSteps >= 50) {
            // A negative index means no tip is chosen yet. Once picked, the same tip stays for the
            // rest of the load.
            if (tipIndex < 0) {
                tipIndex = pickTip(tipCategory);
            }
            // Category 0 tips use layout 5 with frame 121 and a 75-pixel text box. Other tips use
            // layout 6 with frame 120 and a 150-pixel box.
            if (loadingTips[tipIndex][0] == 0) {
                layoutId = 5;
                tipFrame = 121;
            } else {
                layoutId = 6;
                tipFrame = 120;
            }
            short titleId = loadingTips[tipIndex][1];
            short textId = loadingTips[tipIndex][2];
            // Title and body are copied into their own arrays before table 8 is released. Later
            // redraws read only these copies.
            if (textData[8] != null) {
                int titleOffset = getEntryOffset(8, titleId);
                int titleLength = getEntryLength(8, titleId, titleOffset);
                int textOffset = getEntryOffset(8, textId);
                int textLength = getEntryLength(8, textId, textOffset);
                tipTitle = new byte[titleLength];
                tipText = new byte[textLength];
                System.arraycopy(textData[8], titleOffset, tipTitle, 0, titleLength);
                System.arraycopy(textData[8], textOffset, tipText, 0, textLength);
                releaseData(8);
            }
        }
        if (showLoadingBackground) {
            bufferGraphics.setColor(0);
            bufferGraphics.setClip(0, 0, 240, 320);
            bufferGraphics.fillRect(0, 0, 240, 320);
            drawSprite(graphics, uiSprites, null, 0, 0, 0, 120, 272, 33);
        }
        if (needsRepaint) {
            drawLoadingScreen(graphics);
            if (showTips && totalSteps >= 50) {
                uiSprites[1].setFrame(0);
                drawSprite(graphics, uiSprites, null, 1, tipFrame, 1, Game.getLayoutX(97, layoutId, 4), Game.getLayoutY(97, layoutId, 4), 17);
                textScroll = 0;
                drawText(graphics, uiSprites, -1, null, tipTitle, 0, tipTitle.length, Game.getLayoutX(97, layoutId, 0),
                        Game.getLayoutY(97, layoutId, 0), 200, tipFrame == 121 ? 75 : 150, 0, 3);
                // The tip body shows only for category 0 tips and only from half progress onward.
                // Before that, only the title is drawn.
                if (loadProgress >= totalSteps >> 1 && loadingTips[tipIndex][0] == 0) {
                    drawText(graphics, uiSprites, -1, null, tipText, 0, tipText.length, Game.getLayoutX(97, layoutId, 1),
                            Game.getLayoutY(97, layoutId, 1), 200, tipFrame == 121 ? 75 : 150, 0, 3);
                }
            }
            // Clearing the flag means the costly layout is not redrawn every frame. The bar below
            // is still drawn on every call.
            needsRepaint = false;
        }
        if (useSpriteProgressBar) {
            if (gameState == 19) {
                // blinking prompt
                if (tick % 8 < 4) {
                    drawSprite(graphics, uiSprites, null, 1, 150, 0, 120, Game.getLayoutY(97, layoutId, 2), 17);
                }
            } else if (!loadKeyPressed) {
                drawSprite(graphics, uiSprites, null, 0, 0, 0, 120, Game.getLayoutY(97, layoutId, 2), 17);
            }
            hasLoadingSprite = true;
            Sprite barSprite = sprites[97];
            int progress = loadProgress;
            int barY = Game.getLayoutY(97, layoutId, 3);
            // The sprite bar never counts more than 50 steps, and progress is clamped to that
            // total.
            int barTotal = totalSteps > 50 ? 50 : totalSteps;
            if (progress > barTotal) {
                progress = barTotal;
            }
            barSprite.drawFrame(graphics, 25, 0, barY, 0);
            // The width goes through a whole percentage first, so it grows in steps of the
            // percent. For example, 25 of 50 gives 50% and 120 pixels. 1 of 3 gives 33% and 79
            // pixels.
            int fillWidth = 0 + progress * 100 / barTotal * 240 / 100;
            // Clipping to the filled width draws only the left part of the full-bar frame. The
            // clip must be reset before the end cap is drawn at the fill edge.
            graphics.setClip(0, barY, fillWidth, 11);
            barSprite.drawFrame(graphics, 26, 0, barY, 0);
            graphics.setClip(0, 0, 240, 320);
            barSprite.drawFrame(graphics, 27, fillWidth, barY, 0);
            return;
        }
        int progress = loadProgress;
        if (progress > totalSteps) {
            progress = totalSteps;
        }
        // This is the plain fallback bar: white track, red fill. For example, 25 of 50 steps gives
        // 120 pixels.
        int fillWidth = progress * 240 / totalSteps;
        graphics.setColor(16777215);
        graphics.fillRect(0, 280, 240, 11);
        graphics.setColor(16711680);
        graphics.fillRect(0, 280, fillWidth, 11);
    }

    /**
     * Undoes a load step table. Field 0 is the step type. Null entries are skipped, and unknown
     * types are ignored.
     */
    private static void releaseResources(int[][] steps) {
        int length = steps.length;
        for (int n = 0; n < length; n++) {
            int[] step = steps[n];
            if (steps[n] != null) {
                switch (step[0]) {
                    case 0:
                        {
                            releaseData(step[1]);
                            break;
                        }
                    case 2:
                        {
                            int slot = step[3];
                            if (uiSprites[slot] != null) {
                                uiSprites[slot].release();
                                uiSprites[slot] = null;
                            }
                            break;
                        }
                    case 3:
                        {
                            int slot = step[3];
                            // Sprite slots 120 and 127 survive this release. Type 20 steps release
                            // any slot, including those two.
                            if (slot != 120 && slot != 127 && sprites[slot] != null) {
                                sprites[slot].release();
                                sprites[slot] = null;
                            }
                            break;
                        }
                    case 5:
                        {
                            int slot = step[1];
                            if (actors[slot] != null) {
                                // The actor's own sprite is released before the actor slot is
                                // cleared.
                                if (actors[slot].sprite != null) {
                                    actors[slot].sprite.release();
                                    actors[slot].sprite = null;
                                }
                                actors[slot] = null;
                            }
                            break;
                        }
                    case 6:
                        {
                            Sound.release(step[3]);
                            break;
                        }
                    case 20:
                        {
                            int slot = step[1];
                            if (sprites[slot] != null) {
                                sprites[slot].release();
                                sprites[slot] = null;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    private static boolean hasPalette(Sprite sprite, int palette) {
        // True only when the index is below paletteCount and that palette's image array has been
        // built.
        if (palette < sprite.paletteCount && sprite.images != null && sprite.images[palette] != null) {
            return true;
        }
        return false;
    }

    /**
     * A palette of -1 asks for every palette. Resources are loaded and images built only when a
     * requested palette has no images yet.
     */
    private static Sprite ensureSprite(Sprite sprite, int slot, int resourceId, int secondResourceId, int palette,
            int firstModule, int lastModule, boolean keepData, boolean flag) {
        if (sprite == null) {
            sprite = new Sprite();
        }
        if (palette == -1 || !hasPalette(sprite, palette)) {
            boolean needsBuild = false;
            if (palette == -1) {
                // A sprite with no palettes yet has never been loaded, so it always builds.
                if (sprite.paletteCount > 0) {
                    // build when any palette is still missing
                    for (int p = 0; p < sprite.paletteCount; p++) {
                        // This equals needsBuild || !hasPalette(p). Once one palette is missing,
                        // the result stays true.
                        needsBuild = !(!needsBuild && hasPalette(sprite, p));
                    }
                } else {
                    needsBuild = true;
                }
            } else {
                needsBuild = !hasPalette(sprite, palette);
            }
            if (needsBuild) {
                if (secondResourceId == -1) {
                    sprite.load(loadResource(resourceId), 0);
                } else {
                    loadResource(resourceId);
                    loadResource(secondResourceId);
                }
                if (palette == -1) {
                    for (int p = 0; p < sprite.paletteCount; p++) {
                        sprite.buildImages(p, firstModule, lastModule, -1, null, flag, 100, 100);
                    }
                } else {
                    sprite.buildImages(palette, firstModule, lastModule, -1, null, flag, 100, 100);
                }
                // Raw sprite data is dropped once images exist. A later build needs a fresh load.
                sprite.releaseData();
            }
        }
        return sprite;
    }

    static void applyTemplate(Sprite sprite, int templateId, boolean flag, int mode) {
        int id = templateId;
        // Variants wrap by modulo: head and hair 0 to 3, eyes 0 to 2, body and legs 0 to 1. Shoe,
        // shirt and extra always use variant 0.
        int headVariant = characterTemplates[id][3] % 4;
        int hairVariant = characterTemplates[id][4] % 4;
        int eyeVariant = characterTemplates[id][5] % 3;
        System.out.println(new StringBuffer().append("templateId4 ").append(id).append(" hairId ").append(characterTemplates[id][4])
                .append(characterTemplates[id][5]).toString());
        int bodyVariant = characterTemplates[id][6] % 2;
        int legVariant = characterTemplates[id][7] % 2;
        int shoeVariant = 0;
        int shirtVariant = 0;
        int extraVariant = 0;
        short skinPalette = characterTemplates[id][14];
        short hairPalette = characterTemplates[id][12];
        short eyePalette = characterTemplates[id][13];
        short shirtPalette = characterTemplates[id][16];
        short extraPalette = characterTemplates[id][18];
        short shoePalette = characterTemplates[id][17];
        short headShade = characterTemplates[id][20];
        buildCharacterParts(sprite, headVariant, hairVariant, hairPalette, eyeVariant, eyePalette, bodyVariant, skinPalette,
                legVariant, shoeVariant, shoePalette, shirtVariant, shirtPalette, extraVariant, extraPalette,
                characterTemplates[id][21], characterTemplates[id][22], characterTemplates[id][23],
                characterTemplates[id][24], headShade, 0);
    }

    private static void loadCharacterSprite(byte[] data, int slot, int headVariant, int spare1, int hairVariant,
            int hairPalette, int eyeVariant, int eyePalette, int bodyVariant, int skinPalette, int legVariant,
            int spare2, int shoeVariant, int shoePalette, int shirtVariant, int shirtPalette, int extraVariant,
            int extraPalette, int skinTint, int bodyTint, int legTint, int shoeTint, int headShade,
            boolean releaseData, int animation) {
        Sprite sprite = new Sprite();
        // Slot 3 is loaded with the third argument false and also runs onPlayerSpriteLoaded.
        sprite.load(data, 0, slot != 3);
        if (slot == 3) {
            onPlayerSpriteLoaded();
        }
        buildCharacterParts(sprite, headVariant, hairVariant, hairPalette, eyeVariant, eyePalette, bodyVariant,
                skinPalette, legVariant, shoeVariant, shoePalette, shirtVariant, shirtPalette, extraVariant,
                extraPalette, skinTint, bodyTint, legTint, shoeTint, headShade, animation);
        if (releaseData) {
            sprite.releaseData();
        }
        sprites[slot] = sprite;
    }

    // Builds the images of each body part variant and moves them into the default palette slots.
    private static void buildCharacterParts(Sprite sprite, int headVariant, int hairVariant, int hairPalette,
            int eyeVariant, int eyePalette, int bodyVariant, int skinPalette, int legVariant, int shoeVariant,
            int shoePalette, int shirtVariant, int shirtPalette, int extraVariant, int extraPalette, int skinTint,
            int bodyTint, int legTint, int shoeTint, int headShade, int animation) {
        // The first call saves module sizes and frame-module offsets. Later calls restore them,
        // because the moves below overwrite the default sizes. Later sprites must have no more
        // modules than the first one.
        if (savedModuleWidths == null) {
            savedModuleWidths = new short[sprite.moduleWidths.length];
            savedModuleHeights = new short[sprite.moduleWidths.length];
            savedFmoduleX = new byte[sprite.fmoduleX.length];
            savedFmoduleY = new byte[sprite.fmoduleX.length];
            for (int n = 0; n < sprite.moduleWidths.length; n++) {
                savedModuleWidths[n] = sprite.moduleWidths[n];
                savedModuleHeights[n] = sprite.moduleHeights[n];
            }
            for (int n = 0; n < sprite.fmoduleX.length; n++) {
                savedFmoduleX[n] = sprite.fmoduleX[n];
                savedFmoduleY[n] = sprite.fmoduleY[n];
            }
        } else {
            for (int n = 0; n < sprite.moduleWidths.length; n++) {
                sprite.moduleWidths[n] = savedModuleWidths[n];
                sprite.moduleHeights[n] = savedModuleHeights[n];
            }
            for (int n = 0; n < sprite.fmoduleX.length; n++) {
                sprite.fmoduleX[n] = savedFmoduleX[n];
                sprite.fmoduleY[n] = savedFmoduleY[n];
            }
        }
        // Each part is a block of variants, one after another. For example, body variant 1 uses
        // modules 28 to 47, and head variant 3 uses 100 to 107. Variant 0 is the default block
        // itself.
        int bodyStart = 8 + bodyVariant * 20;
        int legStart = 48 + legVariant * 14;
        int headStart = 76 + (headVariant << 3);
        int hairStart = 108 + hairVariant * 6;
        int eyeStart = 132 + eyeVariant * 5;
        int shoeStart = 147 + shoeVariant * 9;
        int shirtStart = 156 + shirtVariant * 18;
        int extraStart = 174 + extraVariant * 9;
        // With an animation given, only modules that appear in its frames are built. A value of -1
        // builds every module of each chosen variant.
        if (animation != -1) {
            // only build the modules used by this animation
            for (int n = 0; n < 600; n++) {
                moduleDone[n] = false;
            }
            for (int step = 0; step < sprite.getAnimFrameCount(animation); step++) {
                int frame = sprite.getAnimFrame(animation, step);
                int moduleCount = sprite.getFrameModuleCount(frame);
                for (int m = 0; m < moduleCount; m++) {
                    // The module id takes the low 8 bits of the id byte, plus the top two flag
                    // bits as bits 8 and 9. For example, id 0x10 with flag 0x40 gives 0x110, which
                    // is 272.
                    int module = sprite.fmoduleIds[sprite.frameFmoduleStart[frame] + m] & 0xff
                            | (sprite.fmoduleFlags[sprite.frameFmoduleStart[frame] + m] & 0xff & 0xc0) << 2;
                    if (!moduleDone[module]) {
                        // Frames refer to default ids. The variant offset is added to reach the
                        // block that is actually built.
                        if (module >= 76 && module < 84) {
                            sprite.buildImages(skinPalette, module + (headVariant << 3), module + (headVariant << 3), -1, null, false, skinTint, headShade);
                            // In this branch the head shade applies only to the first head module
                            // built. The full build below applies it to all eight.
                            headShade = 100;
                            moduleDone[module] = true;
                        }
                        if (module >= 8 && module < 28) {
                            sprite.buildImages(skinPalette, module + bodyVariant * 20, module + bodyVariant * 20, -1, null, false, bodyTint, 100);
                            moduleDone[module] = true;
                        }
                        if (module >= 48 && module < 62) {
                            sprite.buildImages(skinPalette, module + legVariant * 14, module + legVariant * 14, -1, null, false, legTint, 100);
                            moduleDone[module] = true;
                        }
                        if (module >= 108 && module < 114) {
                            sprite.buildImages(hairPalette, module + hairVariant * 6, module + hairVariant * 6, -1, null, false, skinTint, 100);
                            moduleDone[module] = true;
                        }
                        if (module >= 132 && module < 137) {
                            sprite.buildImages(eyePalette, module + eyeVariant * 5, module + eyeVariant * 5, -1, null, false, skinTint, 100);
                            moduleDone[module] = true;
                        }
                        if (module >= 147 && module < 156) {
                            sprite.buildImages(shoePalette, module + shoeVariant * 9, module + shoeVariant * 9, -1, null, false, shoeTint, 100);
                            moduleDone[module] = true;
                        }
                        if (module >= 156 && module < 174) {
                            sprite.buildImages(shirtPalette, module + shirtVariant * 18, module + shirtVariant * 18, -1, null, false, bodyTint, 100);
                            moduleDone[module] = true;
                        }
                        if (module >= 174 && module < 183) {
                            sprite.buildImages(extraPalette, module + extraVariant * 9, module + extraVariant * 9, -1, null, false, bodyTint, 100);
                            moduleDone[module] = true;
                        }
                    }
                }
            }
        } else {
            sprite.buildImages(skinPalette, headStart, headStart + 8 - 1, -1, null, false, skinTint, headShade);
            sprite.buildImages(hairPalette, hairStart, hairStart + 6 - 1, -1, null, false, skinTint, 100);
            sprite.buildImages(eyePalette, eyeStart, eyeStart + 5 - 1, -1, null, false, skinTint, 100);
            sprite.buildImages(skinPalette, bodyStart, bodyStart + 20 - 1, -1, null, false, bodyTint, 100);
            sprite.buildImages(skinPalette, legStart, legStart + 14 - 1, -1, null, false, legTint, 100);
            sprite.buildImages(shoePalette, shoeStart, shoeStart + 9 - 1, -1, null, false, shoeTint, 100);
            sprite.buildImages(shirtPalette, shirtStart, shirtStart + 18 - 1, -1, null, false, bodyTint, 100);
            sprite.buildImages(extraPalette, extraStart, extraStart + 9 - 1, -1, null, false, bodyTint, 100);
        }
        // Palette 0 may not have been built, so the destination array is created here.
        if (sprite.images[0] == null) {
            sprite.images[0] = new Image[sprite.moduleCount];
        }
        // Moving the image clears its source entry, so each image is held by one palette only.
        // Skin palette moves the head, body and leg blocks.
        if (skinPalette != 0) {
            for (int n = 0; n < 8; n++) {
                sprite.images[0][n + 76] = sprite.images[skinPalette][headStart + n];
                sprite.moduleWidths[n + 76] = sprite.moduleWidths[headStart + n];
                sprite.moduleHeights[n + 76] = sprite.moduleHeights[headStart + n];
                sprite.images[skinPalette][headStart + n] = null;
            }
        }
        if (hairPalette != 0) {
            for (int n = 0; n < 6; n++) {
                sprite.images[0][n + 108] = sprite.images[hairPalette][hairStart + n];
                sprite.moduleWidths[n + 108] = sprite.moduleWidths[hairStart + n];
                sprite.moduleHeights[n + 108] = sprite.moduleHeights[hairStart + n];
                sprite.images[hairPalette][hairStart + n] = null;
            }
        }
        if (eyePalette != 0) {
            for (int n = 0; n < 5; n++) {
                sprite.images[0][n + 132] = sprite.images[eyePalette][eyeStart + n];
                sprite.moduleWidths[n + 132] = sprite.moduleWidths[eyeStart + n];
                sprite.moduleHeights[n + 132] = sprite.moduleHeights[eyeStart + n];
                sprite.images[eyePalette][eyeStart + n] = null;
            }
        }
        if (skinPalette != 0) {
            for (int n = 0; n < 20; n++) {
                sprite.images[0][n + 8] = sprite.images[skinPalette][bodyStart + n];
                sprite.moduleWidths[n + 8] = sprite.moduleWidths[bodyStart + n];
                sprite.moduleHeights[n + 8] = sprite.moduleHeights[bodyStart + n];
                sprite.images[skinPalette][bodyStart + n] = null;
            }
        }
        if (skinPalette != 0) {
            for (int n = 0; n < 14; n++) {
                sprite.images[0][n + 48] = sprite.images[skinPalette][legStart + n];
                sprite.moduleWidths[n + 48] = sprite.moduleWidths[legStart + n];
                sprite.moduleHeights[n + 48] = sprite.moduleHeights[legStart + n];
                sprite.images[skinPalette][legStart + n] = null;
            }
        }
        if (shoePalette != 0) {
            for (int n = 0; n < 9; n++) {
                sprite.images[0][n + 147] = sprite.images[shoePalette][shoeStart + n];
                sprite.moduleWidths[n + 147] = sprite.moduleWidths[shoeStart + n];
                sprite.moduleHeights[n + 147] = sprite.moduleHeights[shoeStart + n];
                sprite.images[shoePalette][shoeStart + n] = null;
            }
        }
        if (shirtPalette != 0) {
            for (int n = 0; n < 18; n++) {
                sprite.images[0][n + 156] = sprite.images[shirtPalette][shirtStart + n];
                sprite.moduleWidths[n + 156] = sprite.moduleWidths[shirtStart + n];
                sprite.moduleHeights[n + 156] = sprite.moduleHeights[shirtStart + n];
                sprite.images[shirtPalette][shirtStart + n] = null;
            }
        }
        if (extraPalette != 0) {
            for (int n = 0; n < 9; n++) {
                sprite.images[0][n + 174] = sprite.images[extraPalette][extraStart + n];
                sprite.moduleWidths[n + 174] = sprite.moduleWidths[extraStart + n];
                sprite.moduleHeights[n + 174] = sprite.moduleHeights[extraStart + n];
                sprite.images[extraPalette][extraStart + n] = null;
            }
        }
    }

    // Picks a random tip index of the given category.
    private static int pickTip(int category) {
        int matches = 0;
        // For category 0, a coin flip switches to category 1 half the time.
        if (category == 0 && nextRandom() % 2 == 0) {
            category = 1;
        }
        for (int n = 0; n < loadingTips.length; n++) {
            if (loadingTips[n][0] == category) {
                matches++;
            }
        }
        int skip = 0;
        if (matches > 0) {
            // skip is taken from 0 to matches - 1, so the nth matching tip is chosen.
            skip = nextRandom() % matches;
        }
        for (int n = 0; n < loadingTips.length; n++) {
            if (loadingTips[n][0] == category) {
                if (skip <= 0) {
                    return n;
                }
                skip--;
            }
        }
        // Reached only when no tip has the category. Tip 0 is then used.
        return 0;
    }

    static void checkSkipKey() {
        if (Game.isKeyPressed(16416)) {
            queueEvent(2, 0);
            loadKeyPressed = true;
        }
    }

    /**
     * The mode argument is not read.
     */
    static void setScreen(int screen, int mode) {
        previousScreen = currentScreen;
        currentScreen = screen;
        screenTimer = 0;
        if (soundEnabled && screenInfo[currentScreen][2] != -1) {
            Sound.play(screenInfo[currentScreen][2]);
        }
        // The default cursor is 3. Screen 1 replaces it with savedMenuCursor below.
        menuCursor = 3;
        actors[72].setState(4);
        // Options are created on demand with a single zero byte.
        if (options == null) {
            options = new byte[1];
            options[0] = 0;
        }
        if (options[0] == 0) {
            actors[75].setState(7);
        }
        if (screen == 1) {
            Menu.open(1, 0);
            menuScroll = 0;
        }
        if (currentScreen == 8) {
            setSpecialMode(true);
        }
        if (currentScreen == 1) {
            menuCursor = savedMenuCursor;
        }
        // The event is queued last, after the screen, cursor and modes are all set.
        queueEvent(4, screen);
    }

    private static void pushScreen(int screen) {
        // There is no bound check, so screenStack must have room for every nested push.
        screenStack[screenStackSize] = currentScreen;
        screenStackSize++;
        setScreen(screen, 0);
    }

    private static void popScreen() {
        // The stack must not be empty. The pop also records the current screen as previousScreen.
        screenStackSize--;
        setScreen(screenStack[screenStackSize], 0);
    }
}
