import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Script commands name files by their index in this array. Reordering it points every script
     * at a different file.
     */
    private static String[] resourcePaths = {
            "t0", "m0", "m1", "m2", "m3", "m4", "m5", "m6",
            "m7", "m8", "m9", "m16", "m10", "m11", "m15", "m12"
    };

    static boolean dirty;
    private static int nextActorId;
    static Sprite[] layers;
    static Sprite[] components;
    static Actor[] frames;
    static boolean clearOnExit = false;
    static int tickCounter;
    static int stepIndex;
    static int frameCounter2;
    static int cursorIndex;
    static boolean animating2 = true;
    static int cursor3;
    static int cursorX3;
    static int loadStep;
    static boolean loaded = false;
    static int itemCount;
    static int scrollX = 0;
    static int xLeft;
    static int xRight;
    static int yRight;
    static int xInnerLeft;
    static int xInnerRight;
    static int yLimit;
    static int yLeft;
    static boolean dirty2 = false;
    static Actor2 primaryActor;
    static Actor2 secondaryActor;
    static int cursorX;
    static int cursorY;
    static int dragX;
    static int dragY;
    static int dragStart;
    static int dragEnd;
    static Actor2 leftActor;
    static Actor2 playerTwo;
    static int lastButton = -1;
    static int pendingState;
    static int characterType = 0;
    static boolean hasSelection = false;
    static int savedIndex;
    static boolean wasSelected;
    static boolean wasConfirmed;
    static int hitIndexA;
    static int hitIndexB;
    static byte[][][] tileData;
    static Sprite[] tileLayers;
    static byte[][][] mapBlocks;
    static int blockCount;
    static int[] layerOffsets;
    static int[] layerYs;
    static int[] layerPrevOffsets;
    static int[] layerTops;
    static int[] layerWidths;
    static int[] layerHeights;
    static int layerCount;
    static int mainLayer;
    static int[][] mapCells;
    static short[][] enemyTable;
    static short[] blockPresent;
    static Graphics backBuffer;
    private static int[][][] sceneTable;
    /**
     * This holds the index into resourcePaths of the open file, or -1 after the file has been
     * closed.
     */
    private static int currentFolder;
    /**
     * This holds the offset of the last block read from the open file. A request at or below it
     * needs a reopen.
     */
    private static int lastFrameIndex;
    private static int progress;
    private static int[][] currentScene;
    private static int[][] savedScript;
    static boolean endFlag;
    private static boolean pendingReload;
    static byte[][] textData;

    // Executes the next command of the current scene script; returns true once the script has run out.
    static boolean runScript() {
        boolean finished = false;
        // A null scene counts as empty, so the call reports finished at once.
        int n = currentScene != null ? currentScene.length : 0;
        if (progress < n) {
            int[] cmd = currentScene[progress];
            switch (cmd[0]) {
                case 0: {
                    int slot = cmd[1];
                    int offset = cmd[2];
                    if (textData[slot] == null) {
                        String name = resourcePaths[0];
                        // Resource blocks are read forward only; reopen the file to go back
                        if (currentFolder != 0 || offset <= lastFrameIndex) {
                            openResource("/" + name);
                            currentFolder = 0;
                        }
                        loadText(slot, readResourceBlock(offset));
                        lastFrameIndex = offset;
                    }
                    break;
                }
                case 1: {
                    int fi = cmd[1];
                    int offset = cmd[2];
                    // The rule is the same as for text. The open file is reused only when the
                    // folder matches and the offset lies past the last block read, so offset 3
                    // after offset 5 forces a reopen.
                    if (currentFolder != fi || offset <= lastFrameIndex) {
                        String name = resourcePaths[fi];
                        openResource("/" + name);
                        currentFolder = fi;
                    }
                    Sprite.rawData = readResourceBlock(offset);
                    lastFrameIndex = offset;
                    break;
                }
                case 2: {
                    int rf = cmd[1];
                    int slot = cmd[3];
                    int offset = cmd[2];
                    int ver = cmd[4];
                    if (currentFolder != rf || offset <= lastFrameIndex) {
                        String name = resourcePaths[rf];
                        openResource("/" + name);
                        currentFolder = rf;
                    }
                    components[slot] = ensureParts(components[slot], rf, offset, -1, ver, 0, -1, false, false);
                    components[slot].setMode(4);
                    lastFrameIndex = offset;
                    break;
                }
                case 3: {
                    int rf = cmd[1];
                    int slot = cmd[3];
                    int offset = cmd[2];
                    int ver = cmd[4];
                    if (currentFolder != rf || offset <= lastFrameIndex) {
                        String name = resourcePaths[rf];
                        openResource("/" + name);
                        currentFolder = rf;
                    }
                    switch (slot) {
                        // These slots are created if empty and marked persistent, so the sprite
                        // handed to ensureParts already carries the flag.
                        case 97:
                        case 89:
                        case 109:
                        case 102:
                        case 128:
                        case 112:
                        case 127:
                        case 120:
                        case 1:
                            if (layers[slot] == null) {
                                layers[slot] = new Sprite();
                            }
                            layers[slot].persistent = true;
                            break;
                        default:
                            break;
                    }
                    int vis = cmd[5];
                    // A cmd[5] equal to 1 asks ensureParts to preload.
                    boolean preload = vis == 1;
                    layers[slot] = ensureParts(layers[slot], rf, offset, -1, ver, 0, -1, false, preload);
                    lastFrameIndex = offset;
                    break;
                }
                case 4: {
                    int rf = cmd[1];
                    int slot = cmd[3];
                    int offset = cmd[2];
                    int ver = cmd[4];
                    int twoClr = cmd[5];
                    int fadeRate = cmd[6];
                    if (currentFolder != rf || offset <= lastFrameIndex) {
                        String name = resourcePaths[rf];
                        openResource("/" + name);
                        currentFolder = rf;
                    }
                    boolean preload = cmd[7] == 1;
                    layers[slot] = ensureParts(layers[slot], rf, offset, -1, ver, twoClr, fadeRate, false, preload);
                    lastFrameIndex = offset;
                    break;
                }
                case 5: {
                    int slot = cmd[1];
                    int layer = cmd[2];
                    int x = cmd[3];
                    int y = cmd[4];
                    int parent = cmd[5];
                    // A parent of -1 means no parent. Any other parent slot should have been
                    // filled by an earlier command 5, otherwise null is passed.
                    frames[slot] = (parent == -1) ? new Actor(layers[layer], x, y, null)
                            : new Actor(layers[layer], x, y, frames[parent]);
                    break;
                }
                case 6: {
                    int rf = cmd[1];
                    int offset = cmd[2];
                    int channel = cmd[3];
                    if (currentFolder != rf || offset <= lastFrameIndex) {
                        String name = resourcePaths[rf];
                        openResource("/" + name);
                        currentFolder = rf;
                    }
                    SoundPlayer.load(readResourceBlock(offset), channel);
                    lastFrameIndex = offset;
                    break;
                }
                case 7: {
                    int target = cmd[1];
                    int arg = cmd[2];
                    // With clearOnExit set, leaving toward target 4 frees layer 1 before the value
                    // is pushed.
                    if (clearOnExit && target == 4 && layers[1] != null) {
                        layers[1].release();
                        layers[1] = null;
                    }
                    // An argument of -1 is passed on as 0.
                    if (arg != -1) {
                        pushValue(target, arg);
                    } else {
                        pushValue(target, 0);
                    }
                    if (endFlag) {
                        changeMode(1, 0);
                        endFlag = false;
                    }
                    // The file is now closed, so folder -1 makes the next load reopen. savedScript
                    // keeps the scene for a later command 22. With currentScene null, the next
                    // call reports finished at once.
                    currentFolder = -1;
                    savedScript = currentScene;
                    currentScene = null;
                    closeResource();
                    break;
                }
                case 8: {
                    freeResources(sceneTable[cmd[1]]);
                    break;
                }
                case 9: {
                    int slot = cmd[1];
                    int x = cmd[2];
                    int y = cmd[3];
                    int align = cmd[4];
                    if (currentFolder != slot || x <= lastFrameIndex) {
                        String name = resourcePaths[slot];
                        openResource("/" + name);
                        currentFolder = slot;
                    }
                    // The block is read only when the target layer exists. lastFrameIndex moves to
                    // x either way.
                    if (layers[y] != null) layers[y].loadFrame(align, readResourceBlock(x));
                    lastFrameIndex = x;
                    break;
                }
                case 10: {
                    int rf = cmd[1];
                    openResource("/" + resourcePaths[6]);
                    currentFolder = 6;
                    int blkStart = rf;
                    // Two consecutive blocks, blkStart and blkStart + 1, are combined into one map
                    // block and appended at blockCount. File 6 is reopened every time, whatever
                    // lastFrameIndex holds.
                    mapBlocks[blockCount++] = GameLogic.transpose(readResourceBlock(blkStart), readResourceBlock(blkStart + 1));
                    break;
                }
                case 13: {
                    int[] mode = cmd;
                    int dataMode = mode[1];
                    switch (dataMode) {
                        case 1: {
                            SoundPlayer.stopAll();
                            int nLayers = 0;
                            // A blockPresent entry above -1 marks one of the six map block slots
                            // as filled.
                            for (int i = 0; i < 6; ++i) {
                                if (blockPresent[i + 0] > -1) ++nLayers;
                            }
                            tileData = new byte[nLayers][][];
                            tileLayers = new Sprite[nLayers];
                            layerOffsets = new int[nLayers];
                            layerYs = new int[nLayers];
                            layerPrevOffsets = new int[nLayers];
                            layerTops = new int[nLayers];
                            layerWidths = new int[nLayers];
                            layerHeights = new int[nLayers];
                            // Every layer gets 30 cells, all starting at -1 for empty.
                            mapCells = new int[nLayers][30];
                            for (int i = 0; i < nLayers; ++i) {
                                for (int j = 0; j < 30; ++j) {
                                    mapCells[i][j] = -1;
                                }
                            }
                            // Entry i of blockPresent, mapBlocks and layers[58 + i] describe the
                            // same map layer. Absent entries are skipped.
                            for (int i = 0; i < 6; ++i) {
                                if (blockPresent[i + 0] <= -1) continue;
                                byte[][] bg = mapBlocks[i];
                                Sprite layer = layers[i + 58];
                                boolean first = i == 0;
                                byte[][] map = bg;
                                Sprite spr = layer;
                                int li = i;
                                // Each map cell is 32 pixels, so 20 columns give a width of 640.
                                // The first layer has a fixed height of 64, and the others use
                                // rows times 32.
                                int w = map.length << 5;
                                int h = first ? 64 : map[0].length << 5;
                                // This holds the scroll range beyond a 240-pixel view: a width of
                                // 640 gives 400, and a map narrower than 240 gives a negative
                                // value.
                                layerWidths[li] = w - 240;
                                layerHeights[li] = h;
                                mainLayer = first ? li : mainLayer;
                                tileData[li] = map;
                                tileLayers[li] = spr;
                                // Layers stack upward from 248. A first layer 64 high starts at
                                // 184, and a next layer 96 high starts at 88.
                                layerTops[li] = li > 0 ? layerTops[li - 1] - h : 248 - h;
                                layerPrevOffsets[li] = -1;
                                ++layerCount;
                            }
                            // The block data now lives in tileData, so the staging slots are
                            // cleared and blockCount restarts at 0 for the next map.
                            for (int i = 0; i < layerCount; ++i) {
                                mapBlocks[i] = null;
                            }
                            blockCount = 0;
                            System.gc();
                            fillBackBuffer(255);
                            hitIndexA = -1;
                            hitIndexB = -1;
                            frames[0] = null;
                            layers[1] = null;
                            layers[0] = null;
                            System.gc();
                            lastButton = -1;
                            int cp = characterType;
                            // characterType picks the first pending state. Type 7 gives 110 with
                            // savedIndex from findNextIndex(0), type 8 gives 10, and anything else
                            // gives 20.
                            switch (cp) {
                                case 7: {
                                    savedIndex = -1;
                                    savedIndex = BattleRenderer.findNextIndex(0);
                                    int st = 110;
                                    pendingState = 110;
                                    break;
                                }
                                case 8: {
                                    int st = 10;
                                    pendingState = 10;
                                    break;
                                }
                                default: {
                                    int st = 20;
                                    pendingState = 20;
                                    break;
                                }
                            }
                            cursorX = 0;
                            cursorY = 0;
                            dragX = 0;
                            dragStart = 0;
                            dragY = 0;
                            dragEnd = 0;
                            hasSelection = false;
                            wasSelected = false;
                            wasConfirmed = false;
                            BattleRenderer.resetCameraOffset();
                            Actor2 left = leftActor;
                            Actor2 right = playerTwo;
                            primaryActor = left;
                            secondaryActor = right;
                            int st = 6;
                            pushValue(6, 0);
                            pendingReload = false;
                            break;
                        }
                        case 2: {
                            Assets.load(-1);
                            break;
                        }
                        case 3: {
                            SoundPlayer.play(0);
                            animating2 = true;
                            tickCounter = 0;
                            stepIndex = 1;
                            layers[97].draw(backBuffer, 29, 0, 0, 0);
                            loaded = false;
                            cursor3 = 0;
                            scrollX = 0;
                            // These bounds are set only for cursorX3 values 2, 3 and 4. The sum
                            // 200 + 240 puts the right edges 200 past a 240-pixel width. Other
                            // values keep the previous bounds.
                            if (cursorX3 == 2 || cursorX3 == 3 || cursorX3 == 4) {
                                xLeft = -200;
                                xRight = 200 + 240;
                                xInnerLeft = -100;
                                xInnerRight = 100 + 240;
                                yLimit = 320;
                                yLeft = -200;
                                yRight = 200 + 240;
                            }
                            dirty2 = false;
                            switch (cursorX3) {
                                case -1:
                                case 0: {
                                    // For cursorX3 of -1 or 0, itemCount covers every enemyTable
                                    // row but one. A value of 1 gives 3, and 2 gives the Assets
                                    // entry count. Other values keep the old count.
                                    itemCount = enemyTable.length - 1;
                                    break;
                                }
                                case 1: {
                                    itemCount = 3;
                                    break;
                                }
                                case 2: {
                                    itemCount = Assets.entries.length;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 4: {
                            Board.init();
                            break;
                        }
                        case 11: {
                            Assets.initialize();
                            Assets.prepare();
                            break;
                        }
                        default:
                            break;
                    }
                    // Command 13 also ends file access: it keeps the scene in savedScript, resets
                    // the folder and closes the file.
                    if (currentScene != null) {
                        savedScript = currentScene;
                    }
                    currentFolder = -1;
                    closeResource();
                    break;
                }
                case 14: {
                    loadLevelData();
                    break;
                }
                case 15: {
                    int rf = cmd[1];
                    int slot = cmd[3];
                    int offset = cmd[2];
                    int threshold = cmd[5];
                    int entityId = cmd[4];
                    if (currentFolder != rf || offset <= lastFrameIndex) {
                        String name = resourcePaths[rf];
                        openResource("/" + name);
                        currentFolder = rf;
                    }
                    layers[slot] = ensureParts(layers[slot], rf, offset, entityId, threshold, 0, -1, false, false);
                    lastFrameIndex = offset;
                    break;
                }
                case 18: {
                    int templateId = cmd[3];
                    int side = cmd[1];
                    // Table values are reduced to variant ranges: skin and hair 0 to 3, hair
                    // colour 0 to 2, eyes and mouth 0 or 1, for non-negative table entries.
                    int skin = enemyTable[templateId][3] % 4;
                    int hair = enemyTable[templateId][4] % 4;
                    int hairColor = enemyTable[templateId][5] % 3;
                    System.out.println("templateId1 " + templateId + " hairId " + enemyTable[templateId][4] + hairColor);
                    int eyes = enemyTable[templateId][6] % 2;
                    int mouth = enemyTable[templateId][7] % 2;
                    int level = cmd[4];
                    int team = cmd[5];
                    // Table stats are stored 5 above their value. A stored 17 gives a baseStat of
                    // 12, and stats[29] below becomes 12 * 80 / 100 = 9 after integer division.
                    int baseStat = enemyTable[templateId][20] - 5;
                    // Side 1 uses layer slot 3 and frames[2], facing 1. Any other side uses slot 2
                    // and frames[1].
                    int layerSlot = side == 1 ? 3 : 2;
                    openResource("/" + resourcePaths[4]);
                    // The character sheet is always block 0 of file 4. That file is closed right
                    // after the read, without touching currentFolder or lastFrameIndex.
                    byte[] data = readResourceBlock(0);
                    closeResource();
                    loadLayer(data, layerSlot, skin, enemyTable[templateId][14], hair, enemyTable[templateId][12],
                            hairColor, enemyTable[templateId][13], eyes, enemyTable[templateId][14], mouth,
                            enemyTable[templateId][15], 0, enemyTable[templateId][17], 0, enemyTable[templateId][16],
                            0, enemyTable[templateId][18], enemyTable[templateId][21] - 5,
                            enemyTable[templateId][22] - 5, enemyTable[templateId][23] - 5,
                            enemyTable[templateId][24] - 5, baseStat, true, -1);
                    if (side == 1) {
                        frames[2] = new Actor(layers[layerSlot], 120, 160, null);
                        frames[2].facing = 1;
                    } else {
                        frames[1] = new Actor(layers[layerSlot], 120, 160, null);
                    }
                    // Thirty-seven slots are allocated, and every slot not set below stays 0.
                    int[] stats = new int[37];
                    stats[0] = side;
                    stats[1] = -1;
                    stats[2] = 0;
                    stats[3] = team;
                    stats[5] = 175;
                    stats[7] = 0;
                    stats[8] = 300;
                    stats[19] = level;
                    stats[9] = templateId;
                    stats[10] = enemyTable[stats[9]][26];
                    stats[12] = enemyTable[stats[9]][26];
                    stats[14] = enemyTable[stats[9]][26];
                    stats[11] = enemyTable[stats[9]][27];
                    stats[13] = enemyTable[stats[9]][27];
                    stats[15] = enemyTable[stats[9]][27];
                    stats[16] = 0;
                    stats[17] = 0;
                    stats[18] = 0;
                    stats[29] = baseStat * 80 / 100;
                    stats[30] = 0;
                    if (side == 1) {
                        // An existing second actor is updated in place with the same values as
                        // stats, and its own stats array is kept. The break leaves the command
                        // without creating a new actor.
                        if (playerTwo != null) {
                            playerTwo.actor = frames[2];
                            playerTwo.stats[0] = side;
                            playerTwo.stats[1] = -1;
                            playerTwo.stats[2] = 0;
                            playerTwo.stats[3] = team;
                            playerTwo.stats[5] = 175;
                            playerTwo.stats[7] = 0;
                            playerTwo.stats[8] = 300;
                            playerTwo.stats[19] = level;
                            playerTwo.stats[9] = templateId;
                            playerTwo.stats[10] = enemyTable[templateId][26];
                            playerTwo.stats[12] = enemyTable[templateId][26];
                            playerTwo.stats[14] = enemyTable[templateId][26];
                            playerTwo.stats[11] = enemyTable[templateId][27];
                            playerTwo.stats[13] = enemyTable[templateId][27];
                            playerTwo.stats[15] = enemyTable[templateId][27];
                            playerTwo.stats[16] = 0;
                            playerTwo.stats[17] = 0;
                            playerTwo.stats[18] = 0;
                            playerTwo.stats[29] = baseStat * 80 / 100;
                            playerTwo.stats[30] = 0;
                            break;
                        }
                        // Each created Actor2 takes the next id, one above the last.
                        playerTwo = new Actor2(frames[2], nextActorId++, 0, stats);
                        break;
                    }
                    // The left actor is always replaced, never updated in place, and gets its
                    // bounds set at once.
                    GameLogic.initActorBounds(leftActor = new Actor2(frames[1], nextActorId++, 0, stats));
                    break;
                }
                case 19: {
                    int rf = cmd[1];
                    int slot = cmd[3];
                    int offset = cmd[2];
                    if (currentFolder != rf || offset <= lastFrameIndex) {
                        String name = resourcePaths[rf];
                        openResource("/" + name);
                        currentFolder = rf;
                    }
                    layers[slot] = new Sprite();
                    layers[slot].load(readResourceBlock(offset), 0);
                    lastFrameIndex = offset;
                    break;
                }
                case 20: {
                    int templateId = cmd[2];
                    int slot = cmd[1];
                    boolean preload = cmd[4] == 1;
                    int entityType = cmd[5];
                    closeResource();
                    openResource("/" + resourcePaths[4]);
                    byte[] data = readResourceBlock(0);
                    closeResource();
                    int skin = enemyTable[templateId][3] % 4;
                    int hair = enemyTable[templateId][4] % 4;
                    int hairColor = enemyTable[templateId][5] % 3;
                    System.out.println("templateId3 " + templateId + " hairId " + enemyTable[templateId][4] + hairColor);
                    int eyes = enemyTable[templateId][6] % 2;
                    int mouth = enemyTable[templateId][7] % 2;
                    int baseStat = enemyTable[templateId][20] - 5;
                    loadLayer(data, slot, skin, enemyTable[templateId][14], hair, enemyTable[templateId][12],
                            hairColor, enemyTable[templateId][13], eyes, enemyTable[templateId][14], mouth,
                            enemyTable[templateId][15], 0, enemyTable[templateId][17], 0, enemyTable[templateId][16],
                            0, enemyTable[templateId][18], enemyTable[templateId][21] - 5,
                            enemyTable[templateId][22] - 5, enemyTable[templateId][23] - 5,
                            enemyTable[templateId][24] - 5, baseStat, preload, entityType);
                    break;
                }
                case 21: {
                    fillBackBuffer(0);
                    break;
                }
                // This frees both character layers, layer 113 and layer 1, and stops sound channel
                // 0. It then frees whatever the last ended scene loaded.
                case 22: {
                    if (layers[2] != null) {
                        layers[2].release();
                        layers[2] = null;
                    }
                    if (layers[3] != null) {
                        layers[3].release();
                        layers[3] = null;
                    }
                    if (layers[113] != null) {
                        layers[113].release();
                        layers[113] = null;
                    }
                    if (layers[1] != null) {
                        layers[1].release();
                        layers[1] = null;
                    }
                    SoundPlayer.stop(0);
                    freeResources(savedScript);
                    break;
                }
                case 23: {
                    int slot = cmd[1];
                    if (components[slot] != null) {
                        components[slot].release();
                    }
                    components[slot] = null;
                    break;
                }
                case 24: {
                    int t = cmd[1];
                    // Slots 122, 120 and 127 also drop their matching Assets image entries before
                    // the layer itself is freed.
                    if (t == 122) {
                        Assets.images[2] = null;
                        Assets.images[3] = null;
                        Assets.images[4] = null;
                        Assets.images[5] = null;
                        Assets.images[6] = null;
                    }
                    if (t == 120) {
                        Assets.images[0] = null;
                    }
                    if (t == 127) {
                        Assets.images[7] = null;
                    }
                    if (layers[t] != null) {
                        layers[t].release();
                        layers[t] = null;
                    }
                    break;
                }
                case 25: {
                    closeResource();
                    pushValue(19, 0);
                    break;
                }
                case 26: {
                    int slot = cmd[1];
                    if (frames[slot] != null) {
                        Actor aType = frames[slot];
                        // The actor's sprite is released before the actor is dropped.
                        if (aType.sprite != null) {
                            aType.sprite.release();
                            frames[slot].sprite = null;
                        }
                        frames[slot] = null;
                    }
                    break;
                }
                case 30: {
                    unloadText(cmd[1]);
                    break;
                }
                case 31: {
                    int mapId = cmd[3];
                    // The level comes from column 25 of the second actor's template. A command 18
                    // with side 1 must have run before this one, so that playerTwo is set.
                    loadLevel(enemyTable[playerTwo.stats[9]][25], mapId);
                    Actor2.selection[0] = -1;
                    break;
                }
                case 78: {
                    // Unlike command 22, this drops the references without releasing them.
                    layers[2] = null;
                    layers[3] = null;
                    frames[1] = null;
                    frames[2] = null;
                    break;
                }
                default:
                    break;
            }

            // progress advances after every command, so unknown codes are simply skipped.
            ++progress;
        } else {
            // At the end of a script, the scene is kept in savedScript and the file is closed.
            // Folder -1 then forces the next script to reopen.
            finished = true;
            if (currentScene != null) {
                savedScript = currentScene;
            }
            currentFolder = -1;
            closeResource();
        }
        // This runs after every command, so freed sprites and blocks can be collected between
        // steps.
        System.gc();
        return finished;
    }

}
