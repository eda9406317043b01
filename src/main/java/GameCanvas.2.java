import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
  implements Runnable
{
  static int  frameCounter2;
  static int  viewY;
  static int  count; 
  static int  cursorX3;
  static int cursorY3;
  static int loadStep;
  static String pendingText = null;
  static boolean urlChecked = false;
  static int bestScore; 
  static long bestTime; 
  static int baseScore;
  static int bonusA;
  static int bonusB;
  static int bonusC;
  static int coinCount;
  static long bonusTime; 
  static int cursorX2;
  static int cursorY2;
  static int shakeTime;
  static int shakeShift;
  static int shakeLevel;
  static int flashTime;
  static int fadeTime;
  static int fadeDuration;
  static int hitIndexA;
  static int hitIndexB;
  static int hitTimeA;
  static int hitTimeB;
  static int pulseTime;
  static int pulsePos;
  static int trailIndex;
  static int trailTime;
  static byte[][][] tileData;
  static int layerCount;
  static int mainLayer;
  static short[][] levelFrames;
  static short[][] levelTiles;
  static short[][] enemyTable;
  static short[][] levelObjects;
  static short[]   blockPresent; 
  static short[][] itemData;
  private static short[][] effectData;
  static int screenId;
  static int bgWidth;
  static int bgHeight;
  static int creditsTotal;
  static long frameDelta; 
  static long frameDeltaLong;
  static int currentLevel;
  static Image      backBuffer; 
  static Graphics   backBuffer2; 
  private static int introTimer;
  static short[][] bonusTable;
  private static boolean introPlayed;
  static boolean fadeActive;
  static boolean fadeIn;
  static int fadeAlpha;
  static boolean pulseActive;
  private static boolean difficultyBoosted;
  static boolean animPlaying;
  static int animIndex;

  static Graphics screenGraphics;

  static Actor[] frames;

  static Sprite[] components;

  static Sprite[] layers;

  static boolean inGame = false;

  static boolean bonusActive;
  static boolean soundOn;
  static int stageIndex;

  static boolean gameStarted;

  static boolean isLoading; 
  static Sprite[] tileLayers; 
  static int[] layerOffsets; 
  static int[] layerYs; 
  static int[] layerPrevOffsets; 
  static int[] layerTops; 
  static int[] layerWidths; 
  static int[] layerHeights; 
  static int cursorX; 
  static int cursorY; 
  static boolean resetPending = false;
  static int menuIndex; 

  static boolean actionPressed; 
  private static boolean notifyFlag;

  static int[][] mapCells; 

  static boolean hasPendingAction = false; 

  static short[] palette; 

  static boolean[] unlockFlags; 

  /**
   * A negative argument keeps the current value; cursorPos is kept only for exactly -1. A count of
   * 0 takes stageIndex from frameCounter2, a count of 1 from viewY.
   */
  static void enterLevel(int counter, int viewPos, int countValue, int cursorPos)
  {
    if (counter >= 0) {
      frameCounter2 = counter;
    }
    if (viewPos >= 0) {
      viewY = viewPos;
    }
    if (countValue >= 0) {
      count = countValue;
      if (countValue == 0)
        stageIndex = frameCounter2;
      else if (count == 1) {
        stageIndex = viewY;
      }
    }
    if (cursorPos != -1) {
      cursorX3 = cursorPos;
    }
    cursorY3 = 0;

    if (currentLevel == 2)
    {
      System.out.println("IncreaseBoxersDifficulty");

      // Rows from index 4 get these raises on every call while currentLevel is 2, so repeated
      // calls add up. Rows 0 to 3 are untouched.
      for (int i = 4; i < enemyTable.length; i++)
      {
        enemyTable[i][29] = ((short)(enemyTable[i][29] + 12));
        enemyTable[i][26] = ((short)(enemyTable[i][26] + 220));
        enemyTable[i][27] = ((short)(enemyTable[i][27] + 80));
        enemyTable[i][28] = ((short)(enemyTable[i][28] + 5));
      }
    }

    loadScene(5, true);
  }


  static void drawMainMenu(Graphics graphics)
  {
    graphics.setColor(0x000000);
    graphics.setClip(0, 0, 240, 320);
    graphics.fillRect(0, 0, 240, 320);

    drawStatusBar(-1, -1, 1, 40, true);

    int textHeight = getHeight(components, null, 1, 161, 0, 230, 9999, 0) + 70;
    int textY = 160 - textHeight / 2;

    components[0].setPalette(0);

    drawCachedIndexed(graphics, components, 0, null,
                        1, 161, 0,
                        5, textY, 230, 9999,
                        0, 0x11);

    // The first item sits 15 pixels below the text block; the 70 extra in textHeight is taken back
    // here. If getHeight returns 50, textHeight is 120, textY is 100 and the items sit at 165 and
    // 190.
    int firstItemY = textY + textHeight - 70 + 15;
    int secondItemY = firstItemY + 25;

    components[1].setPalette(0);

    drawLayout(graphics, components, null,
               1, 162, 1, 120, firstItemY, 1);

    components[1].setPalette(0);

    drawLayout(graphics, components, null,
                        1, 163, 1, 120, secondItemY, 1);

    int selectedY = menuIndex == 0 ? firstItemY : secondItemY;

    if (screenId != 0)
    {
      GameLogic.getTileInfo(layers[97], 49);
      int markerY = selectedY - 2;

      if (notifyFlag) {
        frames[73].setPosition(60, markerY);
        frames[73].paint(graphics);
      }
      else {
        layers[97].drawFrame(49, 60, markerY, 0);
      }

    }
    else if (frames[74].state == 6) {
      frames[74].setPosition(60, selectedY);
      frames[74].paint(graphics);
    }

    if ((screenId == 1) || (screenId == 2) || (screenId == 8))
    {
      int arrowX = 64 + layoutLine(components[1], 1, 163);
      frames[72].setPosition(arrowX, selectedY + 4);
      frames[72].paint(graphics);
    }
  }

  static void drawIntro(Graphics graphics)
  {
    int textY = 160 - getHeight(components, null, 1, 164, 1, 230, 9999, 0) / 2;

    // The clip stops at row 305, so the bottom 15 rows keep what was there despite the taller
    // fill.
    graphics.setClip(0, 0, 240, 305);
    graphics.setColor(0x000000);
    graphics.fillRect(0, 0, 240, 320);
    components[0].setPalette(0);

    drawCachedIndexed(graphics, components, 0, null,
                        1, 164, 1,
                        5, textY, 230, 9999,
                        0, 0x11);
  }

  static boolean isRightKey(int keyCode)
  {
    if ((inGame) && (keyCode == 39) && ((Assets.stageFlags[stageIndex] == 1) || (bonusActive) || (cursorX3 == 3)) && (!gameStarted))
      return true;
    return false;
  }

  static void resetState()
  {
    menuIndex = 0;
    resetPending = true;
  }

  static void readAppUrl()
  {
    try {
      String appProperty;
      if ((appProperty = ((MIDlet)GloftKOFI.instance).getAppProperty("URL-IGE")) != null)
        pendingText = appProperty;
      // gameStarted is set only if the property lookup throws nothing, while urlChecked is set
      // either way. pendingText keeps its old value when the property is absent.
      gameStarted = true;
    }
    catch (Exception e) {}
    urlChecked = true;
  }

  static void startGame()
  {
    if (!hasPendingAction) {
      drawStatusBar(1, 26, 1, 39, true);
    }
  }

  static void handleSoftKey()
  {
    if ((GameLogic.hasMaskT(16416)) || (GameLogic.hasMaskT(32768))) {
      BattleRenderer.releaseResources();
    }
  }

  static void drawCredits(Graphics graphics)
  {
    graphics.setColor(0x000000);
    graphics.setClip(0, 0, 240, 320);
    graphics.fillRect(0, 0, 240, 320);

    drawLayout(graphics, components, null, 9, 97, 1, 120, 20, 0x11);

    components[0].setPalette(0);

    drawLayout(graphics, components, null,
                       9, 98, 0, 120, 70, 0x11);

    drawLayout(graphics, components, null,
                       9, 99, 0, 120, 90, 0x11);

    drawLayout(graphics, components, null,
                       9, 100, 0, 120, 110, 0x11);

    drawCachedIndexed(graphics, components, 0, null,
                        9, 101, 0,
                        15, 180, 210, 125,
                        0, 3);

    drawStatusBar(-1, -1, 1, 76, true);
  }

  static void updateTimers()
  {

    if (shakeTime > 0)
    {
      shakeTime = ((int)(shakeTime - frameDelta));
      // The shift comes after the shake timer has taken the full delta. While a shake runs, every
      // later timer in this method advances at the reduced rate, and frameDelta stays reduced for
      // any other reader until it is next assigned. The animation uses frameDeltaLong and is not
      // slowed.
      frameDelta >>= shakeShift;
    } else {
      isLoading = false;
    }
    if (animPlaying) {
      frames[animIndex].update(frameDeltaLong);
      if (frames[animIndex].isFinished()) {
        animPlaying = false;
      }
    }
    if (flashTime > 0) {
      flashTime = ((int)(flashTime - frameDelta));
    }

    if (introPlayed)
    {
      introTimer = ((int)(introTimer + frameDelta));

      if (introTimer > 1500)
        introPlayed = false;
    }

    if (isLoading)
      shakeLevel += 30 - shakeLevel >> 1;
    else {
      // The decay halves but stalls at 1: 29, 15, 8, 4, 2, 1.
      shakeLevel -= shakeLevel >> 1;
    }

    if (fadeActive)
    {
      fadeTime = ((int)(fadeTime - frameDelta));
      // Alpha lives in the top byte. Each call moves it by the elapsed share of fadeDuration in
      // 1/256 steps; frameDelta 50 and duration 500 give 25 << 24. When the time is up it is
      // pinned to 0 when fading in, or 0xFF000000 otherwise. fadeActive is not cleared here, and
      // fadeDuration must not be zero.
      fadeAlpha = fadeTime > 0 ?
                     (fadeIn ? (int)(fadeAlpha - ((frameDelta << 8) / fadeDuration << 24)) : (int)(fadeAlpha + ((frameDelta << 8) / fadeDuration << 24))) : (fadeIn ? 0 : -16777216);
    }

    // Once the timer reaches 2000 it stops counting, and the index is reset to -1 on every call.
    if (hitTimeA < 2000) {
      hitTimeA = ((int)(hitTimeA + frameDelta));
    } else {
      hitIndexA = -1;
    }

    if (hitTimeB < 2000) {
      hitTimeB = ((int)(hitTimeB + frameDelta));
    } else {
      hitIndexB = -1;
    }

    if (pulseActive)
    {
      // The multiply by 5 comes after the cast, so step is 5 * frameDelta.
      int step = 5 * (int)(frameDelta << 8) >> 8;

      // The net move is frameDelta / 20: frameDelta 40 gives step 200, and 51200 / 25600 = 2.
      pulsePos -= (step << 8) / 25600;
      pulseTime = ((int)(pulseTime - frameDelta));

      if (pulseTime <= 0) {
        pulseActive = false;
      }
    }
    if (trailIndex > -1)
    {
      trailTime = ((int)(trailTime - frameDelta));

      if (trailTime <= 0)
        trailIndex = -1;
    }
  }

  static void drawBackground(Graphics graphics)
  {
    for (int layer = 1; layer < layerCount; layer++) {
      // clipRect intersects with the full-screen clip restored at the end of the previous pass,
      // which keeps each layer within rows 57 to 304.
      graphics.clipRect(0, 57, 240, 248);

      int offsetX = layerOffsets[layer];
      int offsetY = layerYs[layer];
      int height = layerHeights[layer];
      int top = layerTops[layer];

      int imageWidth = backBuffer.getWidth();
      int imageHeight = backBuffer.getHeight();
      int srcX = offsetX % imageWidth;
      int srcY = offsetY % imageHeight;

      // The layer image wraps around: draw up to its right edge, then the rest from its start
      int firstWidth = imageWidth - srcX;
      // An image 480 wide at offset 400 with bgWidth 240 draws 80 columns, then 160 from the image
      // start.
      if (firstWidth > bgWidth)
        firstWidth = bgWidth;
      int restWidth = bgWidth - firstWidth;

      graphics.setClip(0, top + 57, firstWidth, height);
      // Anchor 20 is TOP | LEFT.
      graphics.drawImage(backBuffer, 0 - srcX, 57 - srcY, 20);

      if (restWidth > 0)
      {
        graphics.setClip(firstWidth + 0, top + 57, restWidth, height);
        graphics.drawImage(backBuffer, firstWidth + 0, 57 - srcY, 20);
      }

      graphics.setClip(0, 0, 240, 320);
    }

    // Layer 0 is not an image. It is a solid band coloured from palette entries 23, 24 and 25 as
    // red, green and blue, ending at row 305.
    graphics.setColor((palette[23] << 16) + (palette[24] << 8) + palette[25]);
    graphics.fillRect(0, 305 - layerHeights[0], 240, layerHeights[0]);

    // Leaves the clip on the play area for whatever is drawn next.
    graphics.clipRect(0, 57, 240, 248);
  }

  static void scrollBackground(int scrollX, int scrollY, int angle)
  {
    for (int layer = 0; layer < layerCount; layer++)
    {
      // This is an 8.8 fixed-point ratio of the main layer's width to this layer's width, so
      // layerWidths entries must be non-zero. A main layer of 960 and a layer of 480 give 512, so
      // scrollX 100 moves that layer 200.
      int ratio = (layerWidths[mainLayer] << 8) / layerWidths[layer];

      layerOffsets[layer] = 0;

      if (layer > 0)
        layerOffsets[layer] -= (layerWidths[layer] + 240) * angle / 360;
      layerOffsets[layer] += (scrollX << 8) * ratio >> 8 >> 8;
      layerYs[layer] = scrollY;

      // Wraps into 0..width+240. Exactly width+240 is kept as is, because the upper check is
      // strictly greater.
      if (layerOffsets[layer] < 0)
        layerOffsets[layer] = layerWidths[layer] + 240 + layerOffsets[layer] % (layerWidths[layer] + 240);
      if (layerOffsets[layer] > layerWidths[layer] + 240) {
        layerOffsets[layer] = layerOffsets[layer] % (layerWidths[layer] + 240);
      }
      if ((layer > 0) && (layerPrevOffsets[layer] != layerOffsets[layer]))
      {
        byte[][] tiles = tileData[layer];
        Sprite sprite = tileLayers[layer];
        int newOffset = layerOffsets[layer];
        int oldOffset = layerPrevOffsets[layer];
        int top = layerTops[layer];

        // Limits drawing to this layer's band in the back buffer, 32 pixels per tile row.
        backBuffer2.setClip(0, top, backBuffer.getWidth(), tiles[0].length << 5);

        // A small scroll step only redraws the newly exposed strip
        if (!actionPressed && oldOffset >= 0 && GameLogic.abs(newOffset - oldOffset) < bgWidth) {
          int low = newOffset > oldOffset ? oldOffset : newOffset;
          int high = newOffset + oldOffset - low;
          // Moving right exposes columns from old + bgWidth, moving left from the new offset. Old
          // 100 and new 110 with bgWidth 240 redraw columns 340 to 350.
          int start = newOffset > oldOffset ? low + bgWidth : low;
          GameLogic.drawTileMap(tiles, sprite, start, 0, start + (high - low), bgHeight, top, oldOffset);
        } else {
          GameLogic.drawTileMap(tiles, sprite, newOffset, 0, newOffset + bgWidth, bgHeight, top, -1);
        }

        backBuffer2.setClip(0, 0, bgWidth, bgHeight);
        layerPrevOffsets[layer] = layerOffsets[layer];
      }
    }

    // actionPressed forces one full redraw of every changed layer and is cleared after the pass. A
    // negative previous offset also forces a full redraw.
    actionPressed = false;
  }

  static void clearLevelData()
  {
    for (int block = 0; block < 6; block++) {
      // Only blocks with a non-negative blockPresent entry own a layer in slots 58 to 63, so
      // blockPresent needs at least six entries.
      if (blockPresent[(block + 0)] <= -1) 
      {
        continue;
      }

      int layerIndex = block + 58;

      if (layers[layerIndex] != null)
      {
        layers[layerIndex].release();
        layers[layerIndex] = null;
      }
    }
    // With these null, drawBackground and scrollBackground must not run until level data is set up
    // again.
    mapCells = null;
    tileData = null;
    tileLayers = null;

    layerOffsets = null;
    layerYs = null;
    layerPrevOffsets = null;
    layerTops = null;
    layerWidths = null;
    layerHeights = null;

    layerCount = 0;
    mainLayer = 0;
  }

  private static void loadLevelData()
  {
    // Runs once; later calls return at once and keep the tables, including any raises added by
    // enterLevel.
    if (difficultyBoosted) {
      return;
    }
    difficultyBoosted = true;

    openResource("/m6");

    byte[] data = readResourceBlock(0);

    int frameCount = 0;
    int tileCount = 0;
    int frameSize = 1;
    int tileSize = 1;
    int enemyCount = 0;
    int enemySize = 1;
    int enemyExtraSize = 1;
    int objectCount = 0;
    int objectSize = 1;
    int bonusCount = 0;
    int bonusSize = 1;
    int itemCount = 0;
    int itemSize = 1;
    int effectCount = 0;
    int effectSize = 1;
    int entryCount = 0;
    int pos = 0;

    // First pass: each entry is a length byte and a type byte; count entries and find the widest of each type
    while (pos < data.length - 1)
    {
      int length = data[(pos++)] & 0xFF;
      switch (data[(pos++)] & 0xFF)
      {
      case 1: 
        frameCount++;
        if (length > frameSize) {
          frameSize = length;
        }
        break;
      case 4: 
        enemyCount++;
        if (length > enemySize) {
          enemySize = length;
        }
        break;
      case 5: 
        tileCount++;
        if (length > tileSize) {
          tileSize = length;
        }
        break;
      case 11: 
        if (length > enemyExtraSize) {
          enemyExtraSize = length;
        }
        break;
      case 12: 
        objectCount++;
        if (length > objectSize) {
          objectSize = length;
        }
        break;
      case 14: 
        bonusCount++;
        if (length > bonusSize) {
          bonusSize = length;
        }
        break;
      case 15: 
        itemCount++;
        if (length > itemSize) {
          itemSize = length;
        }
        break;
      case 16: 
        effectCount++;
        if (length > effectSize) {
          effectSize = length;
        }
        break;
      default:
        break;
      }
      pos = pos + (length << 1) + 1;
      entryCount++;
    }

    int offset = 0;
    levelFrames = new short[frameCount][frameSize - 1];
    levelTiles = new short[tileCount][tileSize - 4];
    enemyTable = new short[enemyCount][enemySize + enemyExtraSize - 8];
    levelObjects = new short[objectCount][objectSize];
    bonusTable = new short[bonusCount][bonusSize - 3];
    itemData = new short[itemCount][itemSize - 3];
    effectData = new short[effectCount][effectSize - 4];

    int frameIndex = 0; 
    int tileIndex = 0; 
    int enemyIndex = 0; 
    int objectIndex = 0; 
    int bonusIndex = 0; 
    int itemIndex = 0; 
    int effectIndex = 0; 
    int lastFrame = -1; 
    int lastType = -1; 

    // Second pass: read the little-endian shorts of every entry into its table
    for (int entry = 0; entry < entryCount; entry++)
    {
      int length = data[(offset++)] & 0xFF;

      switch (data[(offset++)] & 0xFF)
      { case 1: 
        if (lastType == 5) {
          // A frame that comes right after tiles closes the previous frame's tile count.
          levelFrames[(frameIndex - 1)][33] = ((short)(tileIndex - levelFrames[(frameIndex - 1)][32]));
        }

        // Column 32 holds the index of the frame's first tile and column 33 the number of tile
        // entries that follow it.
        levelFrames[frameIndex][32] = ((short)tileIndex);
        lastFrame = frameIndex;
        // Every entry takes 2 * length + 3 bytes: two header bytes, seven skipped, length - 4
        // shorts and two trailing bytes. This matches the step of the first pass.
        offset += 7;

        for (int k = 0; k < length - 4; k++) {
          levelFrames[frameIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        frameIndex++;
        offset += 2;
        lastType = 1; break;
      case 4: 
        offset += 7;

        for (int k = 0; k < length - 4; k++) {
          enemyTable[enemyIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        offset += 2;
        lastType = 4; break;
      case 5: 
        if (lastType == 1) {
          levelFrames[lastFrame][32] = ((short)tileIndex);
        }

        offset += 7;

        for (int k = 0; k < length - 4; k++) {
          levelTiles[tileIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        tileIndex++;
        offset += 2;
        lastType = 5; break;
      case 11: 
        offset += 7;

        // The type-11 part of an enemy row starts at column enemySize - 4, just after the widest
        // type-4 part, and only this part advances enemyIndex. So each type-4 entry must be
        // followed by its type-11 entry. With enemySize 30 and enemyExtraSize 10 a row is 32 wide:
        // columns 0..25, then 26..31.
        for (int k = enemySize - 4; k < enemySize + length - 8; k++) {
          enemyTable[enemyIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        enemyIndex++;
        offset += 2;
        lastType = 11; break;
      case 12: 
        offset += 7;

        for (int k = 0; k < length - 4; k++) {
          levelObjects[objectIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        objectIndex++;
        offset += 2;
        lastType = 12; break;
      case 14: 
        offset += 7;

        for (int k = 0; k < length - 4; k++) {
          bonusTable[bonusIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        bonusIndex++;
        offset += 2;
        lastType = 14; break;
      case 15: 
        offset += 7;

        for (int k = 0; k < length - 4; k++) {
          itemData[itemIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        itemIndex++;
        offset += 2;
        lastType = 15; break;
      case 16: 
        offset += 7;

        for (int k = 0; k < length - 4; k++) {
          effectData[effectIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        effectIndex++;
        offset += 2;
        lastType = 16; break;
      default: 
        offset += (length << 1) + 1;
        break;
      }

    }

    // Closes the last frame's count. The resource must hold at least one type-1 entry, or
    // frameIndex - 1 is -1.
    levelFrames[(frameIndex - 1)][33] = ((short)(tileIndex - levelFrames[lastFrame][32]));

    closeFile();

    int savePos = 0;
    
    byte[] save;
    // No saved record yet: start with the default progress
    if ((save = loadRecord(2)).length <= 1)
    {
      Board.resetDefaults();
      Assets.unlockTable[0] = 1; Assets.unlockTable[1] = 1;

      if (inGame)
        Assets.stageFlags[39] = 1;
      return;
    }

    // Every field is found only by its running position, so the widths and order below must stay
    // exactly as the record was written. Rows 1 to 3, columns 1 to 23, of enemyTable come from the
    // record, which is 138 bytes.
    for (int row = 1; row <= 3; row++) {
      for (int col = 1; col < 24; col++)
      {
        enemyTable[row][col] = GameLogic.readShort(save, savePos);
        savePos += 2;
      }
    }
    bestScore = GameLogic.readInt(save, savePos); savePos += 4;
    bestTime = GameLogic.readLong(save, savePos); savePos += 8;
    baseScore = GameLogic.readInt(save, savePos); savePos += 4;

    bonusA = GameLogic.readInt(save, savePos); savePos += 4;
    bonusB = GameLogic.readInt(save, savePos); savePos += 4;
    bonusC = GameLogic.readInt(save, savePos); savePos += 4;
    coinCount = GameLogic.readInt(save, savePos); savePos += 4;
    bonusTime = GameLogic.readLong(save, savePos); savePos += 8;
    cursorX2 = GameLogic.readInt(save, savePos); savePos += 4;

    cursorY2 = GameLogic.readInt(save, savePos); savePos += 4;

    // Eight bytes per board cell, in this grid order; a byte of 1 means true.
    for (int row = 0; row < Board.unlockedGrid.length; row++) {
      for (int col = 0; col < Board.unlockedGrid[0].length; col++) {
        Board.unlockedGrid[row][col] = (save[savePos] == 1);
        savePos++;
        Board.clearedGrid[row][col] = (save[savePos] == 1);
        savePos++;
        Board.visitedGrid[row][col] = (save[savePos] == 1);
        savePos++;
        Board.perfectGrid[row][col] = (save[savePos] == 1);
        savePos++;
        Board.bonusGrid[row][col] = (save[savePos] == 1);
        savePos++;
        Board.hiddenGrid[row][col] = (save[savePos] == 1);
        savePos++;
        Board.rewardGrid[row][col] = (save[savePos] == 1);
        savePos++;
        Board.completedGrid[row][col] = (save[savePos] == 1);
        savePos++;
      }
    }

    for (int i = 0; i < unlockFlags.length; i++) {
      unlockFlags[i] = (save[savePos] == 1);
      savePos++;
    }

    for (int i = 0; i < bonusTable.length; i++) {
      bonusTable[i][8] = GameLogic.readShort(save, savePos);
      savePos += 2;
    }

    creditsTotal = GameLogic.readInt(save, savePos); savePos += 4;
    SoundPlayer.enabled = (save[savePos] == 1);
    // The pre-increment reads the byte after the sound flag, then savePos steps past it.
    soundOn = (save[++savePos] == 1); savePos++;
    Assets.progress = GameLogic.readInt(save, savePos); savePos += 4;
    gameStarted = (save[savePos] == 1); savePos++;

    for (int i = 0; i < Assets.unlockTable.length; i++) {
      Assets.unlockTable[i] = GameLogic.readShort(save, savePos);
      savePos += 2;
    }

    for (int i = 0; i < Assets.stageFlags.length; i++) {
      Assets.stageFlags[i] = GameLogic.readShort(save, savePos);
      savePos += 2;
    }
    currentLevel = GameLogic.readInt(save, savePos);
  }

}
