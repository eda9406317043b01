import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   static Graphics screenGraphics;
   static int gameState;
   static boolean dirty;
   static Sprite[] layers;
   static Sprite[] components;
   static Actor[] frames;
   static short[] pressedKeys = new short[10];
   static boolean hasPendingAction = false;
   static byte[] flag;
   static boolean sessionStart = true;
   static String pendingText = null;
   static int cursorIndex;
   static int menuIndex2;
   static int cursorX3;
   static int cursorY3;
   static int scrollOffset2;
   static int selectedSlot;
   static int panelX;
   static int panelY;
   static long lastTickTime;
   static Actor2 leftActor;
   static Actor2 playerTwo;
   static int lastButton = -1;
   static boolean isPaused = false;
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
   static boolean isLoading;
   private static boolean introPlayed;
   private static int introTimer;
   static short[][] levelFrames;
   static short[][] enemyTable;
   static short[][] bonusTable;
   private static boolean difficultyBoosted;
   private static boolean notifyFlag;
   static byte[][] textData;
   private static int cacheRow;
   static byte cacheSprite;
   private static byte argIndex;
   static int[] lineWidths;
   static int lineCount;
   private static int randomSeed;
   static int[] slotStates;
   static int[] slotFlags;
   static int creditsTotal;
   private static int posMod2;
   private static int menuItemCount;
   private static int scrollSpeed;
   private static byte[] derivedKey;
   private static byte[] labelOptions;
   static int pendingAction;
   static int selectedIndex;
   static int animStep;
   static boolean needsLayout;
   static int savedWidth;
   static int savedHeight;
   private static Thread gameThread;
   private static volatile boolean isPainting;
   private static boolean needsReattach;
   private static boolean isHidden;
   private static long lastFrameStart;
   private static int inputLockTicks;
   static int inputMask;
   static int heldState;
   private static int mergedInput;
   private static int queuedInput;
   private static int releasedInput;
   private static long[] pressStartTimes;
   private static long[] releaseTimes;
   static int latchedState;
   static int doubleTapState;
   static int expiredState;
   private static int clearedState;
   private static boolean anyKeyHeld;
   static long frameDelta;
   static long frameDeltaLong;
   private static boolean fpsToggle;
   static boolean bubbleShown;
   static int[] cheatCode;
   static int cheatIndex;
   private static boolean optionSix;
   private static long lastPaintCheck;
   static boolean[] unlockFlags;
   static boolean soundOn;
   static boolean gameStarted;
   private static int refreshTicks;
   private static int[] softKeyHeld;
   static int currentLevel;

   static int layoutLine(Sprite font, int index, int width) {
      int startIndex = textStart(index, width);
      int length = textSize(index, width, startIndex);
      lineCount = 0;
      argIndex = 0;
      cacheRow = -1;
      byte[] text = textData[index];
      int start = startIndex;
      int count = length;
      Sprite sprite = font;
      Sprite.cursorY = font.lineGap[0] & 255;
      int lineWidth = 0;
      int end = start + count;

      for(int pos = start; pos < end; ++pos) {
         int ch;
         // Cyrillic code points are shifted down into the font's glyph table
         if ((ch = decodeUtf8Char(text, pos)) >= 1040) {
            // 1040 becomes 224, so charMap needs an entry for every shifted value.
            ch -= 816;
         }

         // Codes below 32 other than newline add no width.
         if (ch > 32) {
            int glyph = Sprite.charMap[ch] & 255;
            int offset = getGlyphOffset(sprite, glyph);
            lineWidth += getGlyphWidth(sprite, glyph) - offset + sprite.charSpacing[0];
            // skip the second byte of a two-byte sequence
            pos += isTwoByteChar(text, pos);
         } else if (ch == 32) {
            lineWidth += (sprite.spaceWidth[0] & 255) + sprite.charSpacing[0];
         } else if (ch == 10) {
            // Each line's width drops the spacing after its last glyph.
            lineWidths[lineCount] = lineWidth - sprite.charSpacing[0];
            ensureLineCapacity();
            lineWidth = 0;
            Sprite.cursorY += sprite.lineHeight() + (sprite.lineGap[0] & 255);
         }
      }

      lineWidths[lineCount] = lineWidth - sprite.charSpacing[0];
      // Returns the width of the last line; Sprite.cursorY has grown by one line height plus gap
      // for each newline.
      return lineWidths[lineCount];
   }

   static int decodeUtf8Char(byte[] bs, int i) {
      // Only one- and two-byte sequences are decoded, and a 110xxxxx lead byte needs a following
      // byte in the array. Bytes 0xD0 0x90 give (16 << 6) | 16 = 1040.
      if ((bs[i] & 224) == 192) {
         return (bs[i] & 31) << 6 | bs[i + 1] & 63;
      } else {
         return bs[i] & 255;
      }
   }

   static int isTwoByteChar(byte[] bs, int i) {
      if ((bs[i] & 224) == 192) {
         return 1;
      } else {
         return 0;
      }
   }

   // linear congruential generator, upper bits returned
   static int nextRandom() {
      // The arithmetic wraps modulo 2^32, and >>> 16 yields 0..65535, which is never negative, so
      // callers can apply % directly.
      return (randomSeed = 1664525 * randomSeed + 1013904223) >>> 16;
   }

   static void setSlotFlag(int i1, int i2) {
      int index = GameLogic.absValue(i1, 81);
      slotFlags[index] = 4;
   }

   /**
    * Returns true if any slot is non-negative; an empty array gives false.
    */
   static boolean hasActiveSlot() {
      for(int i1 = 0; i1 < slotStates.length; ++i1) {
         if (slotStates[i1] >= 0) {
            return true;
         }
      }

      return false;
   }

   static void updateScrollPosition() {
      if (GameLogic.hasMaskT(65536)) {
         int i1 = 4;
         pushValue(i1, 0);
         enterScene(1, 0);
      }

      if (GameLogic.hasMaskX(2304)) {
         scrollSpeed = -10;
      } else if (!GameLogic.hasMaskX(1028)) {
         scrollSpeed = -5;
      }

      // wrap around once the whole list has scrolled past
      if ((posMod2 += scrollSpeed) < -menuItemCount * 20) {
         // Each item takes 20 px, so with 5 items the list wraps below -100 and restarts at 245,
         // which is y 305, the bottom of the 60..305 clip.
         posMod2 = 245;
      }
   }

   static void drawMenu(Graphics graphics) {
      layers[97].drawFrame(graphics, 30, 0, 0, 0);
      drawLayout(graphics, components, null, 1, 8, 1, 120, 12, 17);
      graphics.setClip(0, 60, 240, 245);

      for(int i1 = 0; i1 < menuItemCount; ++i1) {
         int i2;
         // Only items whose offset lies within -10..245 are drawn.
         if ((i2 = i1 * 20 + posMod2) >= -10 && i2 <= 245) {
            if (i1 != 1 && i1 != 0) {
               drawLayout(graphics, components, null, 3, i1 + 0, 0, 120, i2 + 60, 17);
            } else {
               cacheSprite = 0;
               drawTextAligned(graphics, components, null, i1 == 1 ? derivedKey : labelOptions, 0, i1 == 1 ? derivedKey.length : labelOptions.length, 120, i2 + 60, 17);
            }
         }
      }

      graphics.setClip(0, 0, 240, 320);
      drawPanel(1, 1, -1, -1);
   }

   static void resetForLevel(int cD1) {
      needsLayout = false;
      savedWidth = panelX;
      savedHeight = panelY;
      pendingAction = cD1;
      selectedIndex = -1;
      animStep = 0;
   }

   static void startFinishSequence(Actor2 actor) {
      SoundPlayer.playSound(11);
      ScreenEffects.start(1000, 2);
      SoundPlayer.vibrate(1000);
      introPlayed = true;
      introTimer = 0;
      GameLoop.setTimer(10);
      Actor2 opponent = actor == leftActor ? playerTwo : leftActor;
      short opponentType = levelFrames[opponent.stats[1]][13];
      Actor2 current = actor;
      int chosen = 0;
      // Category 7 is chosen only when stats[4] is within 75..564 and the opponent's type is not
      // 3, 4 or 5; otherwise it is 6.
      int category = current.stats[4] >= 75 && current.stats[4] <= 564 ? opponentType != 3 && opponentType != 4 && opponentType != 5 ? 7 : 6 : 6;
      int matches = 0;

      for(int row = 0; row < levelFrames.length; ++row) {
         if (levelFrames[row][0] == category) {
            ++matches;
         }
      }

      // pick one of the matching rows at random
      int pick = nextRandom() % matches;
      // matches must be nonzero: with no levelFrames row of this category, the modulo above throws
      // ArithmeticException.
      int seen = 0;

      for(int row = 0; row < levelFrames.length; ++row) {
         if (levelFrames[row][0] == category) {
            if (seen == pick) {
               chosen = row;
               break;
            }

            ++seen;
         }
      }

      GameLogic.startAction(current, chosen);
      isLoading = false;
   }

   /**
    * The thread calls run() once. After that, each run reschedules itself with callSerially, which
    * runs it after pending repaints. lastFrameStart of 0 makes the first gap huge, so it is
    * clamped to 100 ms.
    */
   GameCanvas() {
      lastFrameStart = 0L;
      Display.getDisplay(GloftKOFI.instance).setCurrent(this);
      this.setFullScreenMode(true);
      (gameThread = new Thread(this)).start();
   }

   static void requestRedraw() {
      // Only sets a flag; the display is reattached on the next tickAndRepaint.
      needsReattach = true;
   }

   final void tickAndRepaint() {
      if (needsReattach) {
         needsReattach = false;
         Display.getDisplay(GloftKOFI.instance).setCurrent(this);
      }

      this.repaint();
   }

   protected final void hideNotify() {
      isHidden = true;
      notifyFlag = false;
      switch(gameState) {
      case 6:
         if (!hasActiveSlot() && !isPaused && lastButton != 122) {
            GameLoop.setPaused(true);
         }
         break;
      default:
         break;
      }

      SoundPlayer.pause();
      // Key events are ignored for the next 20 ticks; showNotify relocks for 5.
      resetInputState(20);
   }

   protected final void showNotify() {
      resetInputState(5);
      if (isHidden) {
         GameLoop.clearScreen(screenGraphics);
      }

      isHidden = false;
      SoundPlayer.resume();
      dirty = true;
      // Forces a redraw on the next five paints.
      refreshTicks = 5;
   }

   protected final void keyPressed(int keyCode) {
      // Key events are ignored while inputLockTicks is positive. It is counted down in both paint
      // and run, so a lock can end in about half as many frames.
      if (inputLockTicks <= 0) {
         int bit;
         if ((bit = GameLogic.bitForId(keyCode)) == 32768) {
            softKeyHeld[0] = 1;
         } else if (bit == 65536) {
            softKeyHeld[1] = 1;
         }

         queuedInput |= GameLogic.bitForId(keyCode);
         // five keys matching the cheat sequence in a row turn it on
         if (GameLogic.bitForId(keyCode) == cheatCode[cheatIndex]) {
            ++cheatIndex;
         } else {
            cheatIndex = 0;
            bubbleShown = false;
         }

         if (cheatIndex == 5) {
            bubbleShown = true;
            cheatIndex = 0;
         }
      }
   }

   protected final void keyReleased(int keyCode) {
      if (inputLockTicks <= 0) {
         releasedInput |= GameLogic.bitForId(keyCode);
      }
   }

   protected final void keyRepeated(int keyCode) {
      if (inputLockTicks <= 0) {
         queuedInput = GameLogic.bitForId(keyCode);
      }
   }

   static void resetInputState(int dH1) {
      inputLockTicks = dH1;
      inputMask = heldState = mergedInput = queuedInput = releasedInput = latchedState = doubleTapState = expiredState = clearedState = 0;
   }

   static boolean isAnyKeyHeld() {
      return anyKeyHeld;
   }

   public final void paint(Graphics graphics) {
      // Blocks a nested paint while one is running; a hidden canvas skips the frame.
      if (!isPainting) {
         isPainting = true;
         if (isHidden) {
            isPainting = false;
         } else {
            clearedState = 0;
            if (inputLockTicks > 0) {
               --inputLockTicks;
            }

            if (releasedInput != 0) {
               anyKeyHeld = true;
            } else {
               anyKeyHeld = false;
            }

            // Releases are applied before this frame's presses, so a key pressed and released
            // between two paints still counts as held for this one frame.
            mergedInput = (mergedInput &= ~releasedInput) | queuedInput;
            // Only releases of keys that were also pressed this frame stay pending, and they are
            // applied at the start of the next paint.
            releasedInput &= queuedInput;
            queuedInput = 0;
            int previousHeld = heldState;
            // inputMask holds the bits that went down this frame and clearedState the bits that
            // went up; both last one frame.
            inputMask = mergedInput & ~heldState;
            heldState = mergedInput;
            clearedState = previousHeld & ~heldState;
            long currentTimeMillis = System.currentTimeMillis();

            // per key bit: track presses, double taps within 300 ms and holds of 300 ms or more
            for(int i1 = 0; i1 < 20; ++i1) {
               int i2 = 1 << i1;
               int i3 = (heldState & i2) != 0 ? 1 : 0;
               int i4 = i2;
               // A bit with none of the three states set is idle. A press latches it, and a press
               // within 300 ms of its last release also marks a double tap. Released at 1000 ms
               // and pressed at 1250 ms gives a double tap; pressed at 1300 ms does not.
               if (((latchedState & i4) == 0 && (doubleTapState & i4) == 0 && (expiredState & i4) == 0 ? 1 : 0) != 0) {
                  if (i3 != 0) {
                     if (releaseTimes[i1] > 0L && currentTimeMillis - releaseTimes[i1] < 300L) {
                        pressStartTimes[i1] = currentTimeMillis;
                        doubleTapState |= i2;
                     }

                     latchedState |= i2;
                     pressStartTimes[i1] = currentTimeMillis;
                     releaseTimes[i1] = 0L;
                  }
               } else if (GameLogic.hasMaskV(i2)) {
                  if (i3 != 0) {
                     if (pressStartTimes[i1] > 0L && currentTimeMillis - pressStartTimes[i1] >= 300L) {
                        latchedState &= ~i2;
                        expiredState |= i2;
                     }
                  } else {
                     pressStartTimes[i1] = 0L;
                     releaseTimes[i1] = currentTimeMillis;
                     latchedState &= ~i2;
                  }
               } else if (GameLogic.hasMaskW(i2)) {
                  releaseTimes[i1] = 0L;
                  if (i3 != 0) {
                     if (pressStartTimes[i1] > 0L && currentTimeMillis - pressStartTimes[i1] >= 300L) {
                        doubleTapState &= ~i2;
                        expiredState |= i2;
                     }
                  } else {
                     doubleTapState &= ~i2;
                  }
               } else if (GameLogic.hasMaskX(i2) && i3 == 0) {
                  expiredState &= ~i2;
                  pressStartTimes[i1] = 0L;
                  releaseTimes[i1] = 0L;
               }
            }

            // With optionSix on, dirty is set on every second frame.
            if (optionSix) {
               if (fpsToggle) {
                  fpsToggle = false;
                  dirty = true;
               } else {
                  fpsToggle = true;
               }
            }

            screenGraphics = graphics;
            Sprite.setGraphics(graphics);
            if (refreshTicks > 0) {
               --refreshTicks;
               dirty = true;
            }

            GameLoop.update();
            GameLoop.draw();
            System.gc();
            // frameDelta > 0 also keeps frameDeltaLong nonzero for the division, because the two
            // differ only when frameDelta is clamped to 100.
            if (frameDelta > 0L && optionSix) {
               graphics.setColor(16777215);
               graphics.drawString((new StringBuffer()).append("FPS: ").append(10000L / frameDeltaLong).toString(), 2, 285, 0);
            }

            isPainting = false;
         }
      }
   }

   public final void run() {
      // a long gap since the last frame is treated like a hide/show cycle
      if (lastPaintCheck != -1L && System.currentTimeMillis() - lastPaintCheck > 2000L) {
         // Only -1 disables this check. The default 0 means the first run also does the hide/show
         // cycle.
         hideNotify();
         showNotify();
      }

      lastPaintCheck = System.currentTimeMillis();
      // A negative gap after the clock moves back restarts timing with a 100 ms frame.
      if ((frameDelta = System.currentTimeMillis() - lastFrameStart) < 0L) {
         lastFrameStart = System.currentTimeMillis();
         frameDelta = 100L;
      }

      // frameDeltaLong keeps the unclamped gap for pacing and the FPS readout, while frameDelta is
      // capped at 100 ms.
      frameDeltaLong = frameDelta;
      if (frameDelta > 100L) {
         frameDelta = 100L;
      }

      lastFrameStart = System.currentTimeMillis();
      // Soft key releases do not wait for keyReleased. keyPressed sets the counter to 1, this run
      // lowers it to 0, and the next run forces a release, so the key reads as pressed for about
      // one frame. -32769 and -65537 are ~32768 and ~65536, clearing only that key's bit.
      if (softKeyHeld[0] > 0) {
         --softKeyHeld[0];
      } else {
         clearedState |= 32768;
         expiredState &= -32769;
         releasedInput |= 32768;
      }

      if (softKeyHeld[1] > 0) {
         --softKeyHeld[1];
      } else {
         clearedState |= 65536;
         expiredState &= -65537;
         releasedInput |= 65536;
      }

      if (!isHidden) {
         if (inputLockTicks > 0) {
            --inputLockTicks;
         }

         this.repaint();
      }

      long l1;
      // Waits until 83 ms minus the previous gap has passed since lastFrameStart. With
      // frameDeltaLong 30 this is 53 ms. A gap of 83 ms or more skips the wait, and a negative
      // elapsed time after a clock change ends it.
      do {
         l1 = System.currentTimeMillis() - lastFrameStart;
         Thread.yield();
      } while(l1 >= 0L && l1 < 83L - frameDeltaLong);

      // schedule the next frame
      GloftKOFI.display.callSerially(this);
      // While sessionStart is set, the request is not sent and pendingText stays, so this branch
      // runs again every frame. A failing platformRequest is ignored and the text is cleared, so
      // each text is tried once.
      if (pendingText != null) {
         if (sessionStart) {
            int i1 = 99;
            pushValue(i1, 0);
         } else {
            try {
               ((MIDlet)GloftKOFI.instance).platformRequest(pendingText);
            } catch (Exception e) {
            }

            pendingText = null;
         }
      }

      if (CutsceneController.exitRequest != null) {
         GloftKOFI.instance.destroyApp(true);
      }
   }

   static void setLevel(int level) {
      // difficultyBoosted is not cleared, so every call made while currentLevel is 2 lowers these
      // values again. saveGame stores only rows 1..3 and columns 1..23, so these edits are not
      // saved.
      if (currentLevel == 2 && difficultyBoosted) {
         System.out.println("IncreaseBoxersDifficulty");

         for(int i1 = 4; i1 < enemyTable.length; ++i1) {
            enemyTable[i1][29] -= 12;
            enemyTable[i1][26] -= 220;
            enemyTable[i1][27] -= 80;
            enemyTable[i1][28] -= 5;
         }
      }

      currentLevel = level;
      saveGame();
   }

   static void drawStatusBar(int i1, int i2, int i3, int i4, boolean clearBar) {
      drawStatusBarFull(i1, i2, i3, i4, -1, -1, clearBar);
   }

   static void drawStatusBarFull(int i1, int i2, int i3, int i4, int i5, int i6, boolean clearBar) {
      // The cleared bar covers y 305..319 of a 240 × 320 screen; setColor(-1) then selects white.
      if (clearBar) {
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 305, 240, 15);
         screenGraphics.setColor(-1);
      }

      components[0].setPalette(0);
      // A pair holding -1 is skipped; drawStatusBar always skips the third pair.
      if (i1 != -1 && i2 != -1) {
         drawLayout(screenGraphics, components, null, i1, i2, 0, 237, 305, 24);
      }

      if (i3 != -1 && i4 != -1) {
         drawLayout(screenGraphics, components, null, i3, i4, 0, 2, 305, 20);
      }

      if (i5 != -1 && i6 != -1) {
         drawLayout(screenGraphics, components, null, i5, i6, 0, 120, 285, 17);
      }

   }

   static void drawPanel(int i1, int i2, int i3, int i4) {
      drawStatusBar(i1, i2, i3, i4, false);
   }

   static void saveGame() {
      Assets.update();
      int offset = 0;
      // The write order below is the record layout, and reading code must match it field for
      // field. Everything must fit in the 8000 bytes, and the whole buffer is stored.
      byte[] data = new byte[8000];

      int row;
      int col;
      for(row = 1; row <= 3; ++row) {
         for(col = 1; col < 24; ++col) {
            GameLogic.writeShort(data, offset, enemyTable[row][col]);
            offset += 2;
         }
      }

      // Rows 1..3 with columns 1..23 take 3 × 23 × 2 = 138 bytes. The scalars that follow take 48
      // more, ending at 186.
      GameLogic.writeInt(data, offset, bestScore);
      offset += 4;
      GameLogic.writeLong(data, offset, bestTime);
      offset += 8;
      GameLogic.writeInt(data, offset, baseScore);
      offset += 4;
      GameLogic.writeInt(data, offset, bonusA);
      offset += 4;
      GameLogic.writeInt(data, offset, bonusB);
      offset += 4;
      GameLogic.writeInt(data, offset, bonusC);
      offset += 4;
      GameLogic.writeInt(data, offset, coinCount);
      offset += 4;
      GameLogic.writeLong(data, offset, bonusTime);
      offset += 8;
      GameLogic.writeInt(data, offset, cursorX2);
      offset += 4;
      GameLogic.writeInt(data, offset, cursorY2);
      offset += 4;

      // Eight bytes per board cell, one per flag array; all eight arrays must match the dimensions
      // of firstFlags.
      for(row = 0; row < Board.firstFlags.length; ++row) {
         for(col = 0; col < Board.firstFlags[0].length; ++col) {
            data[offset] = (byte)(Board.firstFlags[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.secondFlags[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.thirdFlags[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.fourthFlags[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.fifthFlags[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.sixthFlags[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.seventhFlags[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.eighthFlags[row][col] ? 1 : 0);
            ++offset;
         }
      }

      for(row = 0; row < unlockFlags.length; ++row) {
         data[offset] = (byte)(unlockFlags[row] ? 1 : 0);
         ++offset;
      }

      for(row = 0; row < bonusTable.length; ++row) {
         GameLogic.writeShort(data, offset, bonusTable[row][8]);
         offset += 2;
      }

      GameLogic.writeInt(data, offset, creditsTotal);
      offset += 4;
      data[offset] = (byte)(SoundPlayer.enabled ? 1 : 0);
      ++offset;
      data[offset] = (byte)(soundOn ? 1 : 0);
      ++offset;
      GameLogic.writeInt(data, offset, Assets.counter);
      offset += 4;
      data[offset] = (byte)(gameStarted ? 1 : 0);
      ++offset;

      for(row = 0; row < Assets.records.length; ++row) {
         GameLogic.writeShort(data, offset, Assets.records[row]);
         offset += 2;
      }

      for(row = 0; row < Assets.bonusRecords.length; ++row) {
         GameLogic.writeShort(data, offset, Assets.bonusRecords[row]);
         offset += 2;
      }

      // currentLevel is written last, without advancing offset.
      GameLogic.writeInt(data, offset, currentLevel);
      saveRecordBytes(2, data);
   }
}
