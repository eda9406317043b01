import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose game state is all static, so every instance shares it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int screenState;
    static boolean active = true;
    static Sprite[] sprites;
    static Sprite[] layoutSprites;
    static String message = null;
    static int timer;
    static int lastKey;
    static int step;
    static int characterType = 0;
    static short[][] valueTables;
    static short[][] groupRecords;
    static short[][] objectRecords;
    static short[][] linkRecords;
    static short[] levelHeader;
    static short[][] levelEntries;
    static short[] levelExtra;
    private static short[][] tips;
    static Image backBuffer;
    static Graphics backBufferGraphics;
    /**
     * Up to 20 screen rects, each packed into one long by addDirtyRect.
     */
    private static long[] dirtyRects;
    private static int dirtyCount;
    private static int tipIndex;
    static int currentLevel;
    private static int[][][] scenes;
    private static int selectedIndex;
    private static int targetIndex;
    private static int scriptPosition;
    private static int[][] currentScene;
    private static boolean loadingScreenShown;
    private static int hintIndex;
    /**
     * Hints shown since the last restart, filled from slot 0, with -1 marking a free slot.
     */
    private static int[] shownHints;
    static boolean sceneFlag;
    private static boolean sceneFlagAtStart;
    static boolean finalSceneStarted;
    private static short[][] textGroups;

    // Reads the records that follow the type 10 record whose id is groupId:
    // type 8 starts a group, types 6 and 7 belong to the group before them.
    static void loadObjects(int groupId, int tableIndex) {
        openResource("/m6");
        byte[] data = readResource(0);
        int groupCount = 0;
        int objectCount = 0;
        int linkCount = 0;
        int maxGroupLength = 1;
        int maxObjectLength = 1;
        int maxLinkLength = 1;
        int ignoredCount = 0;
        int ignoredLength = 0;
        int start = -1;
        int recordCount = 0;
        int length;
        // Each record is a length byte L, a type byte, then 2L + 1 bytes: 7 leading bytes, L - 4
        // little-endian 16-bit values and 2 trailing bytes. Stopping one byte short of the end
        // keeps the type byte read inside the array.
        for (int pos = 0; pos < data.length - 1; pos = pos + (length << 1) + 1) {
            length = data[pos++] & 0xff;
            int type;
            if ((type = data[pos++] & 0xff) == 10) {
                // The id is the last 16-bit value of the payload, low byte first.
                if ((data[pos + (length - 1 << 1) - 1] & 0xff) + ((data[pos + (length - 1 << 1)] & 0xff) << 8) == groupId) {
                    // Reading later starts at the record right after the matching type 10 record.
                    start = pos + (length << 1) + 1;
                } else if (start != -1) {
                    // A later type 10 record ends the group list. If the id never matches, nothing
                    // is counted.
                    break;
                }
            }
            if (start != -1) {
                switch (type) {
                    case 6:
                        objectCount++;
                        if (length > maxObjectLength) {
                            maxObjectLength = length;
                        }
                        break;
                    case 7:
                        linkCount++;
                        if (length > maxLinkLength) {
                            maxLinkLength = length;
                        }
                        break;
                    case 8:
                        groupCount++;
                        if (length > maxGroupLength) {
                            maxGroupLength = length;
                        }
                        break;
                    default:
                        break;
                }
                // Counts every record from the matching type 10 record on, including it and any
                // types other than 6, 7 and 8.
                recordCount++;
            }
        }
        int pos = start;
        // Group rows are L long although only L - 4 values are read, so trailing slots stay zero.
        // Object and link rows are sized by the longest record of their type, so shorter records
        // also leave trailing zeros.
        groupRecords = new short[groupCount][maxGroupLength];
        objectRecords = new short[objectCount][maxObjectLength - 4];
        linkRecords = new short[linkCount][maxLinkLength - 4];
        int groupIndex = 0;
        int objectIndex = 0;
        int linkIndex = 0;
        int groupObjects = 0;
        int groupLinks = 0;
        int previousGroup = -1;
        // The counting pass also counted the matching type 10 record itself, but reading starts
        // just after it, so one fewer record is read. Example: records 10, 8, 6, 6 give
        // recordCount 4, and three records are read.
        for (int record = 0; record < recordCount - 1; record++) {
            int recordLength = data[pos++] & 0xff;
            int recordType;
            switch (recordType = data[pos++] & 0xff) {
                case 6:
                    groupObjects++;
                    // Skips the 7 leading bytes; the 2 trailing bytes are skipped after the
                    // values, matching the 2L + 1 byte span of the first pass.
                    pos += 7;
                    for (int j = 0; j < recordLength - 4; j++) {
                        objectRecords[objectIndex][j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                    pos += 2;
                    objectIndex++;
                    break;
                case 7:
                    groupLinks++;
                    pos += 7;
                    for (int j = 0; j < recordLength - 4; j++) {
                        linkRecords[linkIndex][j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                    pos += 2;
                    linkIndex++;
                    break;
                case 8:
                    if (previousGroup >= 0) {
                        // Slots 1 to 4 of a group row are overwritten with first object index,
                        // object count, first link index and link count. They are set when the
                        // next group starts, or after the loop for the last group. Example: group
                        // A with 3 objects and 2 links, then group B with 1 object, gives B the
                        // values 3, 1, 2, 0.
                        groupRecords[previousGroup][1] = (short) (objectIndex - groupObjects);
                        groupRecords[previousGroup][2] = (short) groupObjects;
                        groupRecords[previousGroup][3] = (short) (linkIndex - groupLinks);
                        groupRecords[previousGroup][4] = (short) groupLinks;
                    }
                    pos += 7;
                    for (int j = 0; j < recordLength - 4; j++) {
                        groupRecords[groupIndex][j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                    previousGroup = groupIndex;
                    groupIndex++;
                    pos += 2;
                    // Counts restart so each group's range covers only the records after it.
                    // Objects and links before the first type 8 record are stored but fall in no
                    // group's range.
                    groupObjects = 0;
                    groupLinks = 0;
                    break;
                default:
                    pos += (recordLength << 1) + 1;
                    break;
            }
        }
        if (previousGroup >= 0) {
            groupRecords[previousGroup][1] = (short) (objectIndex - groupObjects);
            groupRecords[previousGroup][2] = (short) groupObjects;
            groupRecords[previousGroup][3] = (short) (linkIndex - groupLinks);
            groupRecords[previousGroup][4] = (short) groupLinks;
        }
        closeResource();
        int table = tableIndex;
        // Only object fields 1 to 4 and link fields 3 to 6 get placeholders swapped. valueTables
        // must be loaded before this call.
        for (int j = 0; j < objectRecords.length; j++) {
            objectRecords[j][1] = resolveValue(objectRecords[j][1], table);
            objectRecords[j][2] = resolveValue(objectRecords[j][2], table);
            objectRecords[j][3] = resolveValue(objectRecords[j][3], table);
            objectRecords[j][4] = resolveValue(objectRecords[j][4], table);
        }
        for (int j = 0; j < linkRecords.length; j++) {
            linkRecords[j][3] = resolveValue(linkRecords[j][3], table);
            linkRecords[j][4] = resolveValue(linkRecords[j][4], table);
            linkRecords[j][5] = resolveValue(linkRecords[j][5], table);
            linkRecords[j][6] = resolveValue(linkRecords[j][6], table);
        }
    }

    /**
     * Indexes 2, 4, 5, 6 and 8 return two bits each; for example, 1028 is 1024 | 4. Unknown
     * indexes give -1, which has every bit set.
     */
    static int flagForIndex(int index) {
        switch (index) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 1028;
            case 3:
                return 8;
            case 4:
                return 4112;
            case 5:
                return 16416;
            case 6:
                return 8256;
            case 7:
                return 128;
            case 8:
                return 2304;
            case 9:
                return 512;
            case 10:
                return 262144;
            case 11:
                return 524288;
            default:
                return -1;
        }
    }

    // Placeholder values are replaced by entries of the given value table.
    private static short resolveValue(short value, int table) {
        // Each of the twelve placeholder codes maps to one slot from 42 to 53; for example, -3100
        // reads slot 49. Any other value is returned unchanged.
        switch (value) {
            case -4200:
                value = valueTables[table][53];
                break;
            case -4100:
                value = valueTables[table][52];
                break;
            case -4000:
                value = valueTables[table][51];
                break;
            case -3200:
                value = valueTables[table][50];
                break;
            case -3100:
                value = valueTables[table][49];
                break;
            case -3000:
                value = valueTables[table][48];
                break;
            case -2100:
                value = valueTables[table][47];
                break;
            case -2000:
                value = valueTables[table][46];
                break;
            case -1300:
                value = valueTables[table][45];
                break;
            case -1200:
                value = valueTables[table][44];
                break;
            case -1100:
                value = valueTables[table][43];
                break;
            case -1000:
                value = valueTables[table][42];
                break;
            default:
                break;
        }
        return value;
    }

    static void createBackBuffer(int width, int height) {
        backBufferGraphics = (backBuffer = Image.createImage(width, height)).getGraphics();
    }

    static void clearBackBuffer(int color) {
        backBufferGraphics.setColor(color);
        backBufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        backBufferGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    }

    static void drawBackBuffer(Graphics graphics) {
        // Does nothing before createBackBuffer or after releaseBackBuffer. The black fill covers
        // whatever part of the 240 by 320 screen the buffer leaves uncovered.
        if (backBufferGraphics != null) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
    }

    static void releaseBackBuffer() {
        backBuffer = null;
        backBufferGraphics = null;
    }

    static void initDirtyRects() {
        dirtyRects = new long[20];
        dirtyCount = 0;
    }

    static void resetDirtyRects() {
        dirtyCount = 0;
    }

    // Stores the on-screen part of the entity's bounds packed as four 16-bit values.
    static void addDirtyRect(Entity entity) {
        int[] bounds;
        int left = (bounds = entity.getBounds())[0];
        int top = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        int clipWidth = width;
        int clipY = top;
        int clipX = left;
        int screenHeight = 320;
        int screenWidth = 240;
        int originX = 0;
        int originY = 0;
        int testHeight = height;
        int testWidth = clipWidth;
        int testY = clipY;
        // Bounds are left, top, right, bottom. A rect that only touches a screen edge passes this
        // test, but it is dropped below once clipping leaves a zero width or height.
        int visible = 320 >= testY && testY + testHeight >= 0 && 240 >= left && left + testWidth >= 0 ? 1 : 0;
        // Only 20 rects fit; any more before the next flush or reset are dropped without notice.
        if (dirtyCount < 20 && visible != 0) {
            if (clipX < 0) {
                clipWidth -= 0 - clipX;
                clipX = 0;
            }
            if (clipX + clipWidth > 240) {
                clipWidth -= clipX + clipWidth - 240;
            }
            if (clipY < 0) {
                height -= 0 - clipY;
                clipY = 0;
            }
            if (clipY + height > 320) {
                height -= clipY + height - 320;
            }
            if (clipWidth > 0 && height > 0) {
                // x is in bits 0-15, y in 16-31, width in 32-47 and height in 48-63. After
                // clipping, all values lie between 0 and 320, so none loses bits. Example: left
                // -10 with width 30 clips to x 0, width 20.
                dirtyRects[dirtyCount] = clipX & 0xffffL | (long) (clipY & 0xffff) << 16 | (long) (clipWidth & 0xffff) << 32
                        | (long) (height & 0xffff) << 48;
                dirtyCount++;
            }
        }
    }

    static void flushDirtyRects(Graphics graphics) {
        if (dirtyCount > 0) {
            for (int j = 0; j < dirtyCount; j++) {
                graphics.setClip((short) (int) dirtyRects[j], (short) (int) (dirtyRects[j] >>> 16),
                        (short) (int) (dirtyRects[j] >>> 32 & 0xffffL), (short) (int) (dirtyRects[j] >>> 48 & 0xffffL));
                drawBackBuffer(graphics);
            }
            // The list is emptied and the full-screen clip restored, so later drawing is not
            // limited to the last rect.
            dirtyCount = 0;
            graphics.setClip(0, 0, 240, 320);
        }
    }

    static int[][] buildLevelScript(int level, int resourceIndex, int firstTarget, int secondTarget, int mode, boolean withIntro) {
        // Sixty slots plus 2 per present header slot is an upper bound. The longest path builds 48
        // fixed commands plus 11 from the header, which is 59 of at most 72. Slots after the final
        // {13, 1} stay null.
        int commandCount = 60;
        int resource = resourceIndex;
        openResource("/m6");
        byte[] data = readResource(resource);
        int ignoredCount = 0;
        int entryCount = 0;
        int headerLength = 1;
        int entryLength = 1;
        int extraLength = 1;
        int recordCount = 0;
        int pos = 0;
        int ignoredPos = 0;
        while (pos < data.length - 1) {
            int length = data[pos++] & 0xff;
            int type;
            switch (type = data[pos++] & 0xff) {
                case 2:
                    if (length > headerLength) {
                        headerLength = length;
                    }
                    break;
                case 3:
                    entryCount++;
                    if (length > entryLength) {
                        entryLength = length;
                    }
                    break;
                case 13:
                    if (length > extraLength) {
                        extraLength = length;
                    }
                    break;
                default:
                    break;
            }
            pos = pos + (length << 1) + 1;
            recordCount++;
        }
        int readPos = 0;
        // The header needs at least 12 values, so the longest type 2 record must have L of at
        // least 15. Slots 0 to 5 count as present when not negative, and slot j + 6 is used when
        // slot j is present.
        levelHeader = new short[headerLength - 3];
        levelEntries = new short[entryCount][entryLength - 1];
        levelExtra = new short[extraLength];
        int entryIndex = 0;
        for (int record = 0; record < recordCount; record++) {
            int recordLength = data[readPos++] & 0xff;
            int recordType;
            switch (recordType = data[readPos++] & 0xff) {
                case 2:
                    readPos += 7;
                    for (int j = 0; j < recordLength - 4; j++) {
                        levelHeader[j] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    readPos += 2;
                    break;
                case 3:
                    // Entry records skip only 3 leading bytes and hold L - 2 values, unlike the 7
                    // bytes and L - 4 values of the other types.
                    readPos += 3;
                    for (int j = 0; j < recordLength - 2; j++) {
                        levelEntries[entryIndex][j] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    entryIndex++;
                    readPos += 2;
                    break;
                case 13:
                    readPos += 7;
                    for (int j = 0; j < recordLength - 4; j++) {
                        levelExtra[j] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    readPos += 2;
                    break;
                default:
                    readPos += (recordLength << 1) + 1;
                    break;
            }
        }
        closeResource();
        for (int j = 0; j < 6; j++) {
            if (levelHeader[j + 0] > -1) {
                commandCount += 2;
            }
        }
        int count = 0;
        int[][] script = new int[commandCount][];
        int[] command;
        if (withIntro) {
            // Type 7 gets nine intro commands and other types get five. Without the intro,
            // commands start at slot 0.
            if (characterType == 7) {
                command = new int[]{30, 7};
                count++;
                script[0] = command;
                command = new int[]{30, 3};
                count++;
                script[1] = command;
                command = new int[]{30, 4};
                count++;
                script[2] = command;
                command = new int[]{24, 113};
                count++;
                script[3] = command;
                command = new int[]{24, 0};
                count++;
                script[4] = command;
                command = new int[]{26, 0};
                count++;
                script[5] = command;
                command = new int[]{24, 2};
                count++;
                script[6] = command;
                command = new int[]{26, 1};
                count++;
                script[7] = command;
                command = new int[]{24, 122};
                count++;
                script[8] = command;
            } else {
                command = new int[]{22};
                count++;
                script[0] = command;
                command = new int[]{30, 7};
                count++;
                script[1] = command;
                command = new int[]{30, 3};
                count++;
                script[2] = command;
                command = new int[]{30, 4};
                count++;
                script[3] = command;
                command = new int[]{30, 12};
                count++;
                script[4] = command;
            }
        }
        if (characterType != 5) {
            command = new int[]{24, 122};
            script[count++] = command;
        }
        command = new int[]{24, 120};
        script[count++] = command;
        command = new int[]{27};
        script[count++] = command;
        command = new int[]{18, 0, 0, firstTarget, 1, 300};
        script[count++] = command;
        // The same array is placed twice, so changing one entry changes both.
        int[] separator = {-1, -1};
        int target = secondTarget;
        command = new int[]{18, 1, 0, target, -1, 600};
        script[count++] = command;
        command = new int[]{31, 1, 0, target, -1, 600};
        script[count++] = command;
        // Header slot 0 is counted in the budget but gets no type 3 command here. The id for slot
        // j is j + 58.
        for (int j = 1; j < 6; j++) {
            if (levelHeader[j + 0] > -1) {
                command = new int[]{3, 5, levelHeader[j + 0], j + 58, -1, 0};
                script[count++] = command;
            }
        }
        for (int j = 0; j < 6; j++) {
            if (levelHeader[j + 0] > -1) {
                command = new int[]{10, levelHeader[j + 6]};
                script[count++] = command;
            }
        }
        command = new int[]{6, 15, 2, 8, 1, 0};
        script[count++] = command;
        command = new int[]{6, 15, 3, 9, 1, 0};
        script[count++] = command;
        command = new int[]{6, 15, 6, 15, 1, 0};
        script[count++] = command;
        command = new int[]{6, 15, 7, 16, 1, 0};
        script[count++] = command;
        command = new int[]{6, 15, 8, 17, 1, 0};
        script[count++] = command;
        command = new int[]{6, 15, 9, 18, 1, 0};
        script[count++] = command;
        command = new int[]{6, 15, 11, 11, 1, 0};
        script[count++] = command;
        command = new int[]{6, 15, 12, 13, 1, 0};
        script[count++] = command;
        command = new int[]{6, 15, 4, 10, 1, 0};
        script[count++] = command;
        command = new int[]{6, 15, 14, 3, 2, 0};
        script[count++] = command;
        command = new int[]{6, 15, 15, 4, 2, 0};
        script[count++] = command;
        command = new int[]{6, 15, 16, 5, 2, 0};
        script[count++] = command;
        command = new int[]{3, 10, 1, 93, -1, 0};
        script[count++] = command;
        command = new int[]{5, 54, 93, 120, 160, -1};
        script[count++] = command;
        if (characterType != 7 && characterType != 5 && characterType != 4 && characterType != 6) {
            command = new int[]{3, 10, 2, 99, -1, 0};
            script[count++] = command;
            command = new int[]{5, 57, 99, 120, 160, -1};
            script[count++] = command;
        }
        command = new int[]{3, 10, 3, 102, -1, 0};
        script[count++] = command;
        command = new int[]{5, 60, 102, 120, 160, -1};
        script[count++] = command;
        command = new int[]{5, 66, 102, 120, 160, -1};
        script[count++] = command;
        command = new int[]{5, 76, 102, 0, 0, -1};
        script[count++] = command;
        command = new int[]{3, 10, 4, 105, -1, 0};
        script[count++] = command;
        command = new int[]{5, 62, 105, 120, 160, -1};
        script[count++] = command;
        script[count++] = separator;
        command = new int[]{3, 12, 1, 110, -1, 0};
        script[count++] = command;
        command = new int[]{5, 68, 110, 120, 160, -1};
        script[count++] = command;
        script[count++] = separator;
        command = new int[]{3, 10, 5, 109, -1, 0};
        script[count++] = command;
        int[] entryStates = new int[levelEntries.length];
        for (int j = 0; j < entryStates.length; j++) {
            entryStates[j] = -1;
        }
        command = new int[]{16, 9};
        script[count++] = command;
        command = new int[]{17, 9};
        script[count++] = command;
        command = new int[]{3, 10, 0, 89, -1, 0};
        script[count++] = command;
        command = new int[]{28, 0};
        script[count++] = command;
        command = new int[]{25};
        script[count++] = command;
        script[count] = new int[]{13, 1};
        return script;
    }

    static void startScene(int sceneId, boolean reset) {
        if (reset) {
            SoundManager.stopAll();
        }
        // Starting scene 7 sets finalSceneStarted; nothing in this class clears it.
        if (sceneId == 7) {
            finalSceneStarted = true;
        }
        runScript(scenes[sceneId], reset);
    }

    static void runScript(int[][] script, boolean reset) {
        // Stays -1 unless a tip is drawn below.
        tipIndex = -1;
        if (reset) {
            SoundManager.stopAll();
        }
        currentScene = script;
        scriptPosition = 0;
        selectedIndex = -1;
        targetIndex = -1;
        // Keeps sceneFlag as it was when this script started.
        sceneFlagAtStart = sceneFlag;
        // The loading screen needs both sprite 97 and text group 8; without either, nothing is
        // drawn here.
        if (sprites[97] != null && textGroups != null && textGroups[8] != null) {
            loadingScreenShown = true;
            int x = SpriteLayout.frameX(97, 4, 2);
            int y = SpriteLayout.frameY(97, 4, 2);
            clearBackBuffer(0);
            sprites[97].drawFrame(backBufferGraphics, 4, 0, 0, 0);
            drawLayout(backBufferGraphics, layoutSprites, null, 1, 38, 1, x, y, 20);
        } else {
            loadingScreenShown = false;
        }
        // Scripts with fewer than two commands count as one. A tip is drawn only for scripts of at
        // least 51 commands.
        int lastIndex = currentScene.length > 1 ? currentScene.length - 1 : 1;
        if (sprites[97] != null && reset) {
            if (loadingScreenShown && lastIndex >= 50) {
                tipIndex = selectTip(currentLevel);
                // The tip's first value picks frame 5 when zero and frame 6 otherwise. Without a
                // tip, frame 4 is drawn.
                if (tips[tipIndex][0] == 0) {
                    sprites[97].drawFrame(backBufferGraphics, 5, 0, 0, 0);
                } else {
                    sprites[97].drawFrame(backBufferGraphics, 6, 0, 0, 0);
                }
            } else {
                sprites[97].drawFrame(backBufferGraphics, 4, 0, 0, 0);
            }
        }
        if (textGroups != null && textGroups[8] != null) {
            if (shownHints == null) {
                // Text group 8 holds two entries per hint, so the history is half its length.
                shownHints = new int[textGroups[8].length >> 1];
                for (int j = 0; j < shownHints.length; j++) {
                    shownHints[j] = -1;
                }
            }
            // Picks a hint not shown yet; once all were shown the history starts over.
            if (shownHints[shownHints.length - 1] != -1) {
                // After a restart, the new pick may repeat the hint shown last.
                hintIndex = random() % (textGroups[8].length >> 1);
                shownHints[0] = hintIndex;
                for (int j = 1; j < shownHints.length; j++) {
                    shownHints[j] = -1;
                }
            } else {
                int found = 1;
                while (found != 0) {
                    hintIndex = random() % (textGroups[8].length >> 1);
                    found = 0;
                    int slot = 0;
                    // History is filled from slot 0 with no gaps, so the scan stops at the first
                    // -1 or at a match. The last slot is free in this branch, so the scan always
                    // ends inside the array and some hint is still unshown.
                    for (; found == 0 && shownHints[slot] != -1; found = shownHints[slot] == hintIndex ? 1 : 0, slot++) {}
                    if (found == 0) {
                        shownHints[slot] = hintIndex;
                    }
                }
            }
        }
        if (reset) {
            int nextState = 2;
            // Only a reset switches to state 2.
            changeState(2, 0);
        }
    }
}
