import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    static boolean dirty;
    static Sprite[] layers;
    static Sprite[] components;
    static Actor[] frames;
    /**
     * Holds up to 10 key codes.
     */
    static short[] pressedKeys = new short[10];
    static String pendingText = null;
    static int frameCounter;
    static int frameCounter2;
    static int frameInterval;
    static int cursorIndex;
    static int mode;
    static int count;
    static int cursor3;
    static int lastButton = -1;
    static int selectedLevel;
    static int characterType = 0;
    static int cursor;
    static short[][] enemyTable;
    static Image backBuffer;
    static Graphics backBuffer2;
    static int cursor2;
    private static int pendingCommand;
    private static int actionKind;
    private static int callIndex;
    private static int callA;
    private static int callB;
    private static int callC;
    static short[][] actionTable;
    static int screenId;
    static int cursorPos;
    private static int clipY;
    private static int boxWidth;
    private static int popupY;
    private static long lastStepTime;
    private static boolean animating;
    private static int frameCount;
    private static int frameIndex;
    private static int[] resourceOffsets;
    private static int resourceCount;
    private static int resourcePos;
    private static InputStream resourceStream;
    private static byte[] recordBuffer;
    static byte[][] textData;
    private static short[][] spriteData;
    private static int cacheRow;
    private static int cacheCol;
    static byte cacheSprite;
    private static byte cacheSlot;
    private static byte argIndex;
    private static int cacheLength;
    static int lineCount;
    private static int blockCount2;
    private static int[] argValues;
    static boolean actionPressed;
    private static int scrollPosition;
    private static int menuItemCount;
    private static int scrollSpeed;
    static String keySuffix;
    private static byte[] derivedKey;
    private static byte[] labelOptions;
    static int inputMask;
    static boolean optionOne;
    static boolean optionTwo;
    static boolean optionThree;
    private static boolean optionSix;
    private static boolean optionSeven;
    static boolean bonusActive;
    private static boolean hideTitle;
    static boolean[] unlockFlags;
    static boolean soundOn;
    private static int nextScreen;
    static int currentLevel;

    // Runs the menu action for the current screen; action 40 forwards to the selected entry's action.
    private static void handleKey(int key) {
        switch (screenId) {
            case 0:
                // Keys 44 and 45 switch sound on or off and then leave this screen. Only 44 starts
                // music, and only when lastButton is -1 or 999.
                if (key != 40) {
                    if (key == 44) {
                        Sound.enabled = true;
                        if (pendingCommand == -1) {
                            pushValue(3, 0);
                        } else {
                            popScene();
                        }
                        if (lastButton == -1 || lastButton == 999) {
                            Sound.play(0);
                        }
                    } else if (key == 45) {
                        Sound.enabled = false;
                        Sound.stop();
                        if (pendingCommand == -1) {
                            pushValue(3, 0);
                        } else {
                            popScene();
                        }
                        return;
                    }
                    return;
                }
                // Action 40 means "activate the selected entry". It re-enters with the action
                // stored for the current screen and cursor.
                handleKey(actionTable[screenId][cursorPos]);
                break;
            case 1:
                switch (key) {
                    case 1:
                        dirty = true;
                        return;
                    case 4:
                        // While soundOn is set, the action is deferred: the flag is cleared, the
                        // requested action is kept in nextScreen, and a pending call is queued
                        // instead.
                        if (soundOn) {
                            soundOn = false;
                            nextScreen = 4;
                            setPending(156, 157, 4);
                            return;
                        }
                        cursor2 = 0;
                        setLevel(0);
                        characterType = 0;
                        selectedLevel = 1 + nextRandom() % 3;
                        setViewport(9, 0, 0, 1);
                        return;
                    case 5:
                        // The toggle labels on screens 5 and 6 are refreshed from the current
                        // sound and vibration state before either settings screen opens. Both rows
                        // are updated because those screens share one handler.
                        actionTable[5][3] = (short) (Sound.enabled ? 53 : 54);
                        actionTable[6][3] = (short) (Sound.enabled ? 53 : 54);
                        actionTable[5][4] = (short) (Sound.vibrationOn ? 55 : 56);
                        actionTable[6][4] = (short) (Sound.vibrationOn ? 55 : 56);
                        pushScene(5);
                        return;
                    case 6:
                        loadStage();
                        return;
                    case 7:
                        showHelp();
                        return;
                    case 8:
                        pushValue(18, 0);
                        menuItemCount = spriteData[3].length;
                        scrollSpeed = -5;
                        scrollPosition = 245;
                        // The key text is built only once, from string 1 of text row 3 plus
                        // keySuffix. Row 3 must already be loaded, as the spriteData[3] read above
                        // also requires.
                        if (derivedKey == null) {
                            int start = textStart(3, 1);
                            int size = textSize(3, 1, start);
                            byte[] text = textData[3];
                            derivedKey = GameData.encodeText(new String(text, start, size).concat(keySuffix));
                        }
                        labelOptions = GameData.encodeText("KO LEGENDS");
                        return;
                    case 9:
                        setPending(154, -1, 2);
                        Sound.stop();
                        return;
                    case 17:
                        if (!GameData.started) {
                            pushScene(4);
                            cursorPos += currentLevel;
                            // Screen 4 branches on actionKind. 0 starts a game at the chosen
                            // difficulty, 1 sets the difficulty and returns, and any other value
                            // opens screen 2.
                            actionKind = 0;
                            return;
                        }
                        GameData.prepare(20);
                        pushValue(5, 0);
                        return;
                    case 40:
                        handleKey(actionTable[screenId][cursorPos]);
                        return;
                    case 51:
                        if (soundOn) {
                            soundOn = false;
                            nextScreen = 51;
                            setPending(156, 157, 4);
                            return;
                        }
                        cursor2 = 0;
                        pushScene(4);
                        actionKind = 2;
                        cursorPos += currentLevel;
                        return;
                    case 52:
                        cursor2 = 0;
                        setLevel(1);
                        characterType = 3;
                        selectedLevel = 1;
                        loadScene(buildScriptTable(0, 1, 3, 0, 1, false), true);
                        return;
                    case 64:
                        pushScene(7);
                        return;
                    case 113:
                        pushValue(17, 0);
                        layers[97].drawFrame(backBuffer2, 30, 0, 0, 0);
                        return;
                    default:
                        return;
                }
            case 2:
                // On the level list, every key except back (1) is ignored unless the entry at
                // cursorPos - 3 has level state 1 or optionSeven is on. This implies cursorPos is
                // at least 3 here.
                if (GameData.levelStates[cursorPos - 3] != 1 && !optionSeven && key != 1) {
                    return;
                }
                switch (key) {
                    case 1:
                        popScene();
                        return;
                    case 16:
                        characterType = 0;
                        selectedLevel = 6;
                        setViewport(3, 0, 0, 0);
                        return;
                    case 15:
                        characterType = 0;
                        selectedLevel = 5;
                        setViewport(3, 0, 0, 0);
                        return;
                    case 11:
                        characterType = 0;
                        selectedLevel = 1;
                        setViewport(3, 0, 0, 0);
                        return;
                    case 12:
                        characterType = 0;
                        selectedLevel = 2;
                        setViewport(3, 0, 0, 0);
                        return;
                    case 13:
                        characterType = 0;
                        selectedLevel = 3;
                        setViewport(3, 0, 0, 0);
                        return;
                    case 14:
                        characterType = 0;
                        selectedLevel = 4;
                        setViewport(3, 0, 0, 0);
                        return;
                    case 40:
                        handleKey(actionTable[screenId][cursorPos]);
                        return;
                }
                return;
            case 3:
                switch (key) {
                    case 1:
                        Game.setPaused(false);
                        return;
                    case 19:
                        Game.setPaused(false);
                        Sound.resume();
                        return;
                    case 20:
                        setPending(154, -1, 2);
                        return;
                    case 21:
                        setPending(155, -1, 3);
                        return;
                    case 5:
                        actionTable[5][3] = (short) (Sound.enabled ? 53 : 54);
                        actionTable[6][3] = (short) (Sound.enabled ? 53 : 54);
                        actionTable[5][4] = (short) (Sound.vibrationOn ? 55 : 56);
                        actionTable[6][4] = (short) (Sound.vibrationOn ? 55 : 56);
                        pushScene(6);
                        return;
                    case 7:
                        showHelp();
                        return;
                    case 64:
                        pushScene(7);
                        return;
                    case 40:
                        handleKey(actionTable[screenId][cursorPos]);
                        return;
                }
                return;
            case 4:
                switch (key) {
                    case 1:
                        break;
                    case 23:
                        if (actionKind == 0) {
                            setLevel(0);
                            GameData.difficulty = 0;
                            GameData.prepare(20);
                            pushValue(5, 0);
                            return;
                        } else if (actionKind == 1) {
                            setLevel(0);
                            GameData.difficulty = 0;
                            // This break falls through to the popScene after the switch. It is the
                            // only path in this case that returns to the previous screen.
                            break;
                        } else {
                            setLevel(0);
                            pushScene(2);
                            return;
                        }
                    case 24:
                        if (actionKind == 0) {
                            setLevel(1);
                            GameData.difficulty = 1;
                            GameData.prepare(20);
                            pushValue(5, 0);
                            return;
                        } else if (actionKind == 1) {
                            setLevel(1);
                            GameData.difficulty = 1;
                            break;
                        } else {
                            setLevel(1);
                            pushScene(2);
                            return;
                        }
                    case 25:
                        if (actionKind == 0) {
                            setLevel(2);
                            GameData.difficulty = 2;
                            GameData.prepare(20);
                            pushValue(5, 0);
                            return;
                        } else if (actionKind == 1) {
                            setLevel(2);
                            GameData.difficulty = 2;
                            break;
                        } else {
                            setLevel(2);
                            pushScene(2);
                            return;
                        }
                    case 40:
                        handleKey(actionTable[screenId][cursorPos]);
                        return;
                    default:
                        return;
                }
                popScene();
                return;
            case 5:
            case 6:
                switch (key) {
                    case 1:
                        popScene();
                        return;
                    case 7:
                        showHelp();
                        return;
                    case 22:
                        pushScene(4);
                        actionKind = 1;
                        cursorPos += currentLevel;
                        return;
                    case 28:
                        cursor2 = 2;
                        setLevel(0);
                        characterType = 7;
                        cursor = 0;
                        // With an empty enemyTable this is -1.
                        int lastEnemy = enemyTable.length - 1;
                        selectedLevel = 1;
                        loadScene(buildScriptTable(0, selectedLevel, 1, lastEnemy, 1, true), true);
                        return;
                    case 40:
                        handleKey(actionTable[screenId][cursorPos]);
                        return;
                    case 47:
                        setPending(153, 57, 0);
                        return;
                    case 48:
                        setPending(151, 152, 1);
                        return;
                    case 53:
                        Sound.enabled = false;
                        Sound.stop();
                        actionTable[5][3] = 54;
                        actionTable[6][3] = 54;
                        dirty = true;
                        return;
                    case 54:
                        Sound.enabled = true;
                        actionTable[5][3] = 53;
                        actionTable[6][3] = 53;
                        Sound.play(9);
                        dirty = true;
                        return;
                    case 55:
                        Sound.vibrationOn = false;
                        actionTable[5][4] = 56;
                        actionTable[6][4] = 56;
                        dirty = true;
                        return;
                    case 56:
                        Sound.vibrationOn = true;
                        Sound.vibrate(200);
                        actionTable[5][4] = 55;
                        actionTable[6][4] = 55;
                        dirty = true;
                        return;
                    default:
                        return;
                }
            case 7:
                switch (key) {
                    case 1:
                        popScene();
                        return;
                    case 66:
                        // Each option pair flips its flag and swaps the entry's label action to
                        // the opposite one, so the next press undoes it.
                        optionOne = false;
                        actionTable[7][3] = 67;
                        dirty = true;
                        break;
                    case 67:
                        optionOne = true;
                        actionTable[7][3] = 66;
                        dirty = true;
                        break;
                    case 68:
                        optionTwo = false;
                        actionTable[7][4] = 69;
                        dirty = true;
                        break;
                    case 69:
                        optionTwo = true;
                        optionThree = false;
                        actionTable[7][4] = 68;
                        actionTable[7][5] = 71;
                        dirty = true;
                        break;
                    case 70:
                        optionThree = false;
                        actionTable[7][5] = 71;
                        dirty = true;
                        break;
                    // Options two and three exclude each other. Turning one on also clears the
                    // other and resets its label.
                    case 71:
                        optionThree = true;
                        optionTwo = false;
                        actionTable[7][5] = 70;
                        actionTable[7][4] = 69;
                        dirty = true;
                        break;
                    case 72:
                        optionSix = false;
                        actionTable[7][6] = 73;
                        dirty = true;
                        break;
                    case 73:
                        optionSix = true;
                        actionTable[7][6] = 72;
                        dirty = true;
                        break;
                    case 107:
                        optionSeven = false;
                        actionTable[7][7] = 108;
                        dirty = true;
                        break;
                    case 108:
                        optionSeven = true;
                        actionTable[7][7] = 107;
                        dirty = true;
                        break;
                    case 109:
                        bonusActive = false;
                        actionTable[7][8] = 110;
                        dirty = true;
                        break;
                    case 110:
                        bonusActive = true;
                        actionTable[7][8] = 109;
                        dirty = true;
                        break;
                    case 111:
                        hideTitle = false;
                        actionTable[7][9] = 112;
                        dirty = true;
                        break;
                    case 112:
                        hideTitle = true;
                        actionTable[7][9] = 111;
                        dirty = true;
                        break;
                }
        }
    }

    private static void setPending(int cmd, int arg1, int arg2) {
        // callIndex is reset so a newly queued call starts from its first step.
        callIndex = 0;
        callA = cmd;
        callB = arg1;
        callC = arg2;
    }

    private static void showPopup(boolean keepClip) {
        int y = 87;
        int[] rect = Util.getFrameRect(layers[97], 70);
        boxWidth = rect[3] + 230 - 5;
        clipY = 60160;

        if (screenId == 8) {
            y = 144;
        } else if (unlockFlags[cursorPos - 3] || hideTitle) {
            y = 81;
        }

        // The text column depends on the entry: cursorPos 5 with the default base 87 reads column
        // 89. The base is 144 on screen 8, and 81 once the entry is unlocked or hideTitle is set.
        int h = getHeight(components, null, 1, y + cursorPos - 3, 0, rect[2] - 10, 999999, 0);

        // This is an assignment, not a comparison. animating becomes true only when the measured
        // text is taller than the box, and only then does the scroll start at popupY = 235 - h.
        if (animating = h > rect[3] - 5) {
            if (!keepClip) {
                clipY = 60160;
            }
            popupY = 235 - h;
            lastStepTime = System.currentTimeMillis();
        }
    }

    private static void showHelp() {
        // The clip is reset to the whole back buffer so the help pages are not cut by an earlier
        // popup clip.
        backBuffer2.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        frameCount = 6;
        frameIndex = 0;
        pushValue(14, 0);
    }

    static void updateCursor() {
        if (Util.hasMaskT(65536)) {
            actionPressed = true;
            pushValue(4, 0);
        }

        if (Util.hasMaskT(32768) || (inputMask & 8256) != 0 || (inputMask & 16416) != 0) {
            // Pages wrap around in both directions. With frameCount 6, going forward from page 5
            // gives 0, and going back from 0 gives 5.
            if (++frameIndex >= frameCount) {
                frameIndex = 0;
            }
            dirty = true;
        } else if ((inputMask & 4112) != 0) {
            if (--frameIndex < 0) {
                frameIndex = frameCount - 1;
            }
            dirty = true;
        }
    }

    static void paintMenu(Graphics g) {
        // Nothing is drawn unless dirty is set. This method never clears dirty itself.
        if (dirty) {
            layers[97].drawFrame(g, 30, 0, 0, 0);
            components[1].setPalette(0);
            drawLayout(g, components, null, 1, 7, 1, 120, 5, 17);

            components[0].setPalette(0);
            drawLayout(g, components, null, 2, 0 + frameIndex, 0, 120, 80, 3);

            // Page numbers are shown one-based, so index 0 appears as 1 of frameCount. They are
            // set before the layout at column 80 is drawn.
            setStat(0, frameIndex + 1);
            setStat(1, frameCount);

            drawLayout(g, components, null, 1, 80, 0, 120, 280, 17);
            drawCachedIndexed(g, components, 0, null, 2, 6 + frameIndex, 0, 60, 84, 120, 168, 0, 3);

            layers[97].drawPart(g, 11, 0, 20, 160, 0);
            layers[97].drawPart(g, 12, 0, 220, 160, 0);

            drawPanel(1, 1, 1, 78);
        }
    }

    static void openResource(String path) {
        closeResource();
        try {
            resourceStream = path.getClass().getResourceAsStream(path);
            // The header is one count byte followed by that many 4-byte little-endian offsets, so
            // there are at most 255 offsets. Any failure while reading the header is swallowed.
            resourceCount = resourceStream.read();
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xFF;
                resourceOffsets[i] |= (resourceStream.read() & 0xFF) << 8;
                resourceOffsets[i] |= (resourceStream.read() & 0xFF) << 16;
                resourceOffsets[i] |= (resourceStream.read() & 0xFF) << 24;
            }
            resourcePos = 0;
        } catch (Exception e) {}
    }

    static byte[] readResourceBlock(int index) {
        byte[] buffer = null;
        // Block i runs from offsets[i] to offsets[i + 1], so the last offset only closes the final
        // block and valid indices are 0 to resourceCount - 2. An index outside that range returns
        // null.
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }
        int size = resourceOffsets[index + 1] - resourceOffsets[index];
        if (size == 0) {
            return null;
        }
        try {
            // An index behind resourcePos would need a rewind, so it returns null. To read an
            // earlier block, reopen the resource with openResource.
            if (index < resourcePos) {
                return null;
            }
            // The stream only moves forward. After block i is read it sits at offsets[i + 1],
            // which is offsets[resourcePos], so the skip is measured from there. For offsets {0,
            // 100, 250}, reading block 1 first skips 100 bytes.
            for (int skip = resourceOffsets[index] - resourceOffsets[resourcePos]; skip > 0; ) {
                int skipped = (int) resourceStream.skip(skip);
                skip -= skipped;
            }
            buffer = new byte[size];
            resourceStream.read(buffer);
            resourcePos = index + 1;
        } catch (Exception e) {}
        return buffer;
    }

    static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                // The position is reset only when the close succeeds. The offsets and count are
                // always cleared, so readResourceBlock returns null until openResource is called
                // again.
                resourcePos = 0;
                resourceStream = null;
            } catch (Exception ignored) {}
        }
        resourceOffsets = null;
        resourceCount = 0;
        System.gc();
    }

    static void ensureRecords(int count) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("a", true);
            if (rs.getNumRecords() == 0) {
                // Three one-byte records are created only when the store is empty. RMS record ids
                // start at 1, so saveRecord and loadRecord expect indices 1 to 3.
                for (int i = 0; i < 3; i++) {
                    rs.addRecord(recordBuffer, 0, 1);
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {}
            }
        }
    }

    private static void saveRecord(int index) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("a", true);
            // Only the first byte of recordBuffer is written. Errors are ignored.
            rs.setRecord(index, recordBuffer, 0, 1);
        } catch (Exception e) {
            // ignore
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {}
            }
        }
    }

    static byte[] loadRecord(int index) {
        RecordStore rs = null;
        byte[] result = null;
        try {
            rs = RecordStore.openRecordStore("a", true);
            // Returns null when the store cannot be opened or the record does not exist.
            result = rs.getRecord(index);
        } catch (Exception e) {
            // ignore
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {}
            }
        }
        return result;
    }

    static void saveRecordBytes(int index, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("a", true);
            rs.setRecord(index, data, 0, data.length);
        } catch (Exception e) {
            System.out.println("record save error: " + e);
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {}
            }
        }
    }

    private static void loadText(int index, byte[] data) {
        int offset = 0;
        // The layout is a 4-byte count, then that many 4-byte end offsets stored truncated to
        // short, then the raw text bytes.
        int count = Util.readInt(data, offset);
        offset += 4;
        spriteData[index] = new short[count];
        for (int i = 0; i < count; i++) {
            spriteData[index][i] = (short) Util.readInt(data, offset);
            offset += 4;
        }
        // Each entry of spriteData[index] is the end offset of one string, and the last one is the
        // total text length. The count must be at least 1, and the mask reads the offsets as
        // unsigned, up to 65535.
        textData[index] = new byte[spriteData[index][count - 1] & 0xFFFF];
        for (int i = 0; i < textData[index].length; i++) {
            textData[index][i] = data[offset++];
        }
    }

    private static void unloadText(int index) {
        spriteData[index] = null;
        textData[index] = null;
        System.gc();
    }

    static int textStart(int row, int col) {
        if (row < 0 || row >= 13 || textData[row] == null || spriteData[row] == null || col < 0 || col >= spriteData[row].length) {
            return -1;
        }
        // String col starts where string col - 1 ends, and string 0 starts at 0. With end offsets
        // {5, 12}, string 1 starts at 5 and textSize gives 7.
        return col == 0 ? 0 : spriteData[row][col - 1] & 0xFFFF;
    }

    static int textSize(int row, int col, int start) {
        // A -1 from textStart also yields -1 here, because start < 0 is rejected. Only rows 0 to
        // 12 are valid.
        if (row < 0 || row >= 13 || textData[row] == null || spriteData[row] == null || col < 0 || col >= spriteData[row].length || start < 0) {
            return -1;
        }
        return (spriteData[row][col] & 0xFFFF) - start;
    }

    static void setStat(int index, int value) {
        // Indices 10 and above are ignored.
        if (index < 10) {
            argValues[index] = value;
        }
    }

    public static boolean drawCachedIndexed(Graphics g, Sprite[] commands, int index, Sprite sprite, int row, int col, int font, int x, int y, int width, int height, int start, int anchor) {
        // Paging state is reset only when a different string is drawn. Redrawing the same row and
        // col keeps lineCount and blockCount2 between calls.
        if (row != cacheRow || col != cacheCol) {
            blockCount2 = 0;
            lineCount = 0;
            cacheRow = row;
            cacheCol = col;
            cacheSprite = (byte) font;
            cacheLength = commands[font].getLineHeight();
            cacheSlot = (byte) index;
            argIndex = 0;
        }
        int offset = textStart(row, col);
        int length = textSize(row, col, offset);
        return drawTextBlock(g, commands, index, null, textData[row], offset, length, x, y, width, height, start, anchor);
    }

    public static boolean drawCachedSimple(Graphics g, Sprite[] commands, Sprite sprite, int row, int col, int font, int x, int y, int width, int height, int start, int anchor) {
        // This is the same cache rule as drawCachedIndexed, but slot 0 is used and -1 is passed as
        // the command index.
        if (row != cacheRow || col != cacheCol) {
            blockCount2 = 0;
            lineCount = 0;
            cacheRow = row;
            cacheCol = col;
            cacheSprite = (byte) font;
            cacheLength = commands[font].getLineHeight();
            cacheSlot = 0;
            argIndex = 0;
        }
        int offset = textStart(row, col);
        int length = textSize(row, col, offset);
        return drawTextBlock(g, commands, -1, null, textData[row], offset, length, x, y, width, height, start, anchor);
    }
}
