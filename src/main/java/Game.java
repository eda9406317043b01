/*
 * Runs the whole MIDlet: a Canvas whose run tick paces frames, turns key events into per-frame bit
 * sets and calls GameLoop to update and render inside paint. Around that it keeps most shared game
 * state in static fields, a small script interpreter that loads sheets, fonts, text, sound and
 * actors block by block from indexed resource files, a text engine that wraps strings into lines
 * and pages, the menu screens driven by actionTable, and saving of progress to a record store.
 * enterState switches the top-level state other classes dispatch on; loadScene followed by
 * repeated runScript calls performs each load. The text routines share one set of line and page
 * arrays, so a layout must come right before the draw that uses it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas
  implements Runnable
{
  /**
   * File names by the folder number that script commands give; loaders put a slash in front.
   * Folder 0 holds the text rows, 4 the boxer sheet and 6 the tables, levels and map blocks.
   */
  private static String[] resourcePaths = { "t0", "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m16", "m10", "m11", "m15", "m12" };
  static Graphics screenGraphics;
  /**
   * Top-level state number, changed only through enterState, which also records the old pair in
   * stateHistory.
   */
  static int gameState;
  /**
   * Second value of the state pair; setScreen passes the menu screen number here.
   */
  static int gameSubState;
  /**
   * Requests a full redraw. The draw code that honours it clears it again; enterState, showNotify
   * and refreshTicks set it.
   */
  static boolean dirty;
  static boolean running = true;
  /**
   * Reset to 0 by every enterState; paintScene blinks its prompt on it, four frames on and four
   * off.
   */
  static int frameCounter;
  /**
   * Id for the next Boxer that script command 18 creates; it goes up by one each time.
   */
  private static int nextActorId;
  /**
   * Sheets by the slot numbers script commands use: 97 holds the menu and loading frames, 2 and 3
   * the two boxers, and 58 to 63 the map layer tiles.
   */
  static Sprite[] spriteSheets;
  /**
   * Font sheets by slot, loaded by script command 2; the text engine indexes them by font number.
   */
  static Sprite[] fontSprites;
  /**
   * Actor slots filled by script commands 5 and 18; slots 72 to 75 serve the menu screens.
   */
  static Actor[] actors;
  /**
   * A ring of ten packed value/aux pairs, filled only by enterState. Its length must stay at 10 to
   * match the wrap in enterState.
   */
  static short[] stateHistory = new short[10];
  /**
   * This is the slot enterState wrote last, always in 0 to 9.
   */
  static int historyIndex;
  static boolean gamePaused = false;
  /**
   * Eased toward 110 by updateMenu while a battle state is active.
   */
  static int slideOffset;
  static int stateBeforePause = -1;
  /**
   * Kept in record 3. Byte 0 becomes 1 when openPromo first runs, which stops the badge after item
   * 6 on menu 1.
   */
  static byte[] saveFlags;
  /**
   * Cleared when the stay-on-click property is 1. While set, run enters state 99 for a pending
   * address instead of opening it.
   */
  static boolean sessionStart = true;
  static boolean inGame = false;
  /**
   * Address waiting for run, read from the URL property by readAppUrl and cleared once it is
   * handed to platformRequest.
   */
  static String pendingText = null;
  static boolean soundEnabled = true;
  static boolean clearScreen = false;
  /**
   * While set, script command 7 frees sheet 1 when leaving for state 4, and paintScene blanks the
   * screen behind a label.
   */
  static boolean returningFromPromo = false;
  static int selectStep;
  static int pendingSelectStep;
  static int leftBoxerId;
  static int rightBoxerId;
  static int previewBoxerId;
  static int highlightedBoxerId;
  static int mode;
  static boolean animating2 = true;
  static int pickingSide;
  static int previewLoadTimer;
  static int selectFrameCount;
  static int selectMode;
  static int rouletteTimer;
  static int scrollOffset2;
  static int selectedSlot;
  static int loadStep;
  static int view;
  static int opponentCursor;
  static int matchFee;
  static int baseCost = 100000;
  static boolean notEnoughMoneyShown = false;
  static int displayIndex;
  static int itemCount;
  static int comparePage = 0;
  static int statsLeftX;
  static int statsRightX;
  static int teamIconX;
  static int compareLeftX;
  static int compareRightX;
  static int compareBarY;
  static int compareNameX;
  static boolean feeDialogOpen = false;
  static boolean resetPending = false;
  static int menuIndex;
  static boolean urlChecked = false;
  static int titleX = -100;
  static int titleY;
  static int costLabelX;
  static int costLabelY;
  static int portraitLeftX;
  static int portraitLeftY;
  static int nameLeftX;
  static int nameLeftY;
  static int rankBoxLeftX;
  static int rankBoxLeftY;
  static int statsLeftTargetX;
  static int statLabel1Y;
  static int statLabel2Y;
  static int statLabel3Y;
  static int statBar1Y;
  static int statBar2Y;
  static int statBar3Y;
  static int costValueX;
  static int costValueY;
  static int portraitRightX;
  static int portraitRightY;
  static int nameRightX;
  static int nameRightY;
  static int rankBoxRightX;
  static int rankBoxRightY;
  static int statsRightTargetX;
  static int statLabel1RightY;
  static int statLabel2RightY;
  static int statLabel3RightY;
  static int statBar1RightY;
  static int statBar2RightY;
  static int statBar3RightY;
  static int cursorLeftX;
  static int cursorLeftY;
  static int cursorRightX;
  static int cursorRightY;
  static int iconLeftX;
  static int iconLeftY;
  static int iconRightX;
  static int iconRightY;
  static int rankTextLeftX;
  static int rankTextLeftY;
  static int rankTextRightX;
  static int rankTextRightY;
  static int teamIconTargetX;
  static int teamIconY;
  static int indexLeftX;
  static int indexLeftY;
  static int indexRightX;
  static int indexRightY;
  static int hintX;
  static int hintY;
  static int cameraX;
  static int cameraPanAngle;
  static int cameraGoalX;
  static int cameraGoalAngle;
  static boolean shaking = false;
  static long shakeStart;
  static long shakeElapsed;
  static int swayPhase;
  static int swayDir = 0;
  static Boxer primaryActor;
  static Boxer secondaryActor;
  static int cameraMode;
  static int topFighter;
  static boolean musicEnabled = true;
  static int currentRound;
  static int cursorY;
  static long frameTime;
  static int leftKnockdowns;
  static int rightKnockdowns;
  static int leftRoundKnockdowns;
  static int rightRoundKnockdowns;
  static Boxer leftActor;
  static Boxer playerTwo;
  /**
   * Starts at -1 and is set back to -1 when a level is built. Menus treat -1 and 999 alike; for
   * other values they draw the arena behind themselves.
   */
  static int battleState = -1;
  /**
   * Battle state to enter next: command 13 picks 10, 20 or 110, and confirm action 3 sets 999 to
   * resume.
   */
  static int pendingState;
  static int selectedLevel;
  static boolean vibrateOn = true;
  static boolean countdownStarted;
  static boolean countdown10Shown;
  static boolean countdown5Shown;
  static boolean hideBanner;
  static long phaseTimer;
  /**
   * Fight kind: buildScriptTable reads it to choose intro and interface commands, and command 13
   * reads it to choose the first battle state.
   */
  static int fightType = 0;
  static boolean hitSoundPlayed;
  static boolean restartPromptOpen = false;
  static boolean hasSelection = false;
  static boolean resumePending = false;
  static int[][] roundScores = new int[2][5];
  static boolean keepStats = true;
  static boolean repositionPending = false;
  static int rankBefore;
  static int rankAfter;
  static boolean roundReady = false;
  static boolean roundLocked;
  static long matchElapsed;
  static int roundIndex;
  static int roundCount;
  static int[][] getUpChance = { { 5, -10, 0 }, { 35, 0, 0 }, { 50, 10, 0 } };
  static int moveTime = 300;
  static int knockdownHoldFrame;
  static int[] eventTimes = { 10000, 5000, 4000, 3000, 2000, 1000 };
  static int nextEventIndex;
  /**
   * One flag per entry of eventTimes's length, six in all.
   */
  static boolean[] usedWinAnims = new boolean[6];
  static int unlockedCount;
  static int[][] speedTable = { { 6, 9, 12, 15, 18, 21, 24, 27, 30, 32, 35, 38 }, { 7, 10, 13, 16, 19, 22, 25, 28, 31, 33, 36, 38 }, { 6, 9, 12, 15, 18, 21, 24, 27, 30, 32, 35, 38 } };
  static int bestScore;
  /**
   * Starting value, restored when progress is wiped, and saved as eight bytes in record 2.
   */
  static long bestTime = 60000000L;
  static int winCount;
  static int[] aiChance = { 33, 33, 50 };
  static int bonusIndex = 0;
  static int bonusA;
  static int bonusB;
  static int bonusC;
  static int[][][] levelTable = { { { 4, 40 }, { 14, 60 }, { 24, 80 }, { 34, 100 }, { 38, 120 } }, { { 4, 50 }, { 14, 70 }, { 24, 90 }, { 34, 110 }, { 38, 130 } }, { { 4, 60 }, { 14, 80 }, { 24, 100 }, { 34, 120 }, { 38, 140 } } };
  static int levelIndex;
  static int levelOffset;
  static boolean roundIntroPending;
  static long nextRewardTime;
  static int rewardCount;
  static int rewardIndex;
  static int rewardLimit;
  static long totalTime;
  static int coinCount;
  static long bonusTime = 18000000L;
  static int cursorX2;
  static int cursorY2;
  static int pauseCount = 0;
  static int pendingOutcome = -1;
  static int lastIndex = -1;
  static int bgWidth;
  /**
   * -1 until a type 7 fight sets it; command 13 takes the first step from
   * BattleRenderer.findNextIndex, and confirm action 4 starts at 0.
   */
  static int lessonStep = -1;
  static boolean showPause = false;
  static int shakeOffset;
  static int hitX;
  static int hitY;
  static int centerX = 400;
  static int bgHeight;
  static boolean wasSelected = false;
  static int hudOffset;
  static int hudBase;
  static boolean matchRecorded;
  static int hudW;
  static int hudH;
  /**
   * Milliseconds of slow motion left; while it is positive, updateTimers shifts frameDelta right
   * by slowMotionShift.
   */
  static int slowMotionTime;
  static int slowMotionShift;
  static boolean animPlaying = false;
  /**
   * Letterbox size in pixels, eased toward 30 while cinematicActive is set, stalling at 29, and
   * halved away otherwise.
   */
  static int letterboxHeight;
  static boolean cinematicActive = false;
  static int animFlip = 0;
  /**
   * Actor slot that updateTimers animates while animPlaying is set.
   */
  static int animIndex = 52;
  static int animDelay;
  static int flashTime;
  static boolean introPlayed = false;
  static int introTimer;
  static boolean fadeActive = false;
  static boolean fadeIn = false;
  /**
   * Fade alpha kept in the top byte of an ARGB value and moved by updateTimers.
   */
  static int fadeAlpha;
  static int fadeTime;
  static int fadeDuration;
  static int fadeX;
  static int fadeY;
  static int fadeWidth;
  static int fadeHeight;
  private static boolean notifyFlag = false;
  /**
   * -1 hides the callout; updateTimers sets it to -1 once leftCalloutTime has reached 2000.
   */
  static int leftCalloutIndex = -1;
  static int rightCalloutIndex = -1;
  static int leftCalloutTime;
  static int rightCalloutTime;
  static boolean damagePopupActive = false;
  static int damagePopupTime;
  static int damagePopupX;
  static int damagePopupY;
  static int damagePopupValue;
  static boolean isMuted = false;
  /**
   * -1 when no centre callout shows; set back to -1 when centerCalloutTime runs down to 0.
   */
  static int centerCalloutId = -1;
  static int centerCalloutTime;
  static int healthBarWidth = 75;
  static int energyBarWidth = 75;
  static int blinkCounter;
  /**
   * Per map layer, the combined tile block that command 13 case 1 moves out of mapBlocks.
   */
  static byte[][][] tileData;
  static Sprite[] tileLayers;
  static byte[][][] mapBlocks = new byte[7][][];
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
  static short[][] moveTable;
  static short[][] moveLinks;
  static short[][] boxerTable;
  static short[][] aiSequences;
  static short[][] aiRules;
  static short[][] aiConditions;
  static short[][] aiActions;
  static short[] levelHeader;
  static short[][] levelEntries;
  static short[] palette;
  static short[][] lessonSteps;
  static short[][] bonusTable;
  private static short[][] loadingTips;
  private static boolean difficultyBoosted = false;
  static Image backBuffer;
  static Graphics backBufferGraphics;
  private static long[] dirtyRects;
  private static int dirtyCount;
  private static int tipIndex = -1;
  static int tipCategory;
  static short[] savedModuleWidths;
  static short[] savedModuleHeights;
  static short[] savedFmoduleX;
  static short[] savedFmoduleY;
  private static boolean[] moduleDone = new boolean[600];

  // Script command tables, one list of commands per script
  private static int[][][] resourceGroups = {
    { { 3, 1, 0, 0, -1, 0 }, { 5, 0, 0, 120, 160, -1 }, { 0, 0, 0 }, { 2, 2, 1, 0, -1 }, { 3, 3, 0, 1, -1, 0 }, { 7, 1, 3 } },
    { { 29 }, { 14 }, { 20, 2, 1, 0, 0, -1 }, { 13, 11 }, { 0, 1, 1 }, { 0, 5, 5 }, { 0, 6, 6 }, { 0, 7, 7 }, { 0, 3, 2 }, { 0, 2, 3 }, { 0, 8, 8 }, { 0, 9, 9 }, { 0, 10, 10 }, { 0, 11, 11 }, { 0, 12, 12 }, { 0, 4, 4 }, { 1, 2, 0 }, { 2, 2, 2, 1, -1 }, { 6, 15, 0, 0, 2, 0 }, { 6, 15, 3, 9, 1, 0 }, { 3, 11, 0, 113, -1, 0 }, { 3, 14, 0, 120, -1, 0 }, { 3, 14, 2, 96, -1, 0 }, { 3, 14, 1, 122, -1, 0 }, { 3, 14, 3, 123, -1, 0 }, { 3, 14, 4, 124, -1, 0 }, { 3, 14, 5, 125, -1, 0 }, { 3, 14, 6, 126, -1, 0 }, { 3, 14, 7, 127, -1, 0 }, { 3, 14, 8, 128, -1, 0 }, { 5, 1, 2, 120, 160, -1 }, { 3, 1, 1, 97, -1, 0 }, { 3, 1, 2, 116, -1, 0 }, { 5, 58, 97, 120, 160, -1 }, { 5, 72, 97, 120, 160, -1 }, { 5, 75, 97, 120, 160, -1 }, { 5, 73, 97, 120, 160, -1 }, { 5, 74, 97, 120, 160, -1 }, { 21 }, { 7, 4, -1 } },
    { { 0, 0, 0 }, { 0, 1, 1 } },
    new int[0][],
    { { 0, 4, 4 } },
    { { 30, 3 }, { 30, 4 }, { 30, 12 }, { 24, 113 }, { 24, 0 }, { 26, 0 }, { 24, 2 }, { 26, 1 }, { 24, 122 }, { 24, 123 }, { 24, 124 }, { 24, 125 }, { 24, 126 }, { 27 }, { 78 }, { 29 }, { 20, 2, 0, 1, 0, 0 }, { 20, 3, 0, 0, 0, 0 }, { 5, 1, 100, 120, 160, -1 }, { 5, 2, 100, 120, 160, -1 }, { 28, 1 }, { 13, 3 }, { 7, 7, -1 } },
    new int[0][],
    { { 22 }, { 27 }, { 20, 2, 1, 0, 0, -1 }, { 5, 1, 2, 120, 160, -1 }, { 3, 11, 0, 113, -1, 0 }, { 28, 1 }, { 6, 15, 0, 0, 2, 0 }, { 6, 15, 3, 9, 1, 0 }, { 0, 7, 7 }, { 0, 3, 2 }, { 0, 8, 8 }, { 0, 12, 12 }, { 0, 4, 4 }, { 3, 14, 3, 123, -1, 0 }, { 3, 14, 4, 124, -1, 0 }, { 3, 14, 5, 125, -1, 0 }, { 3, 14, 6, 126, -1, 0 }, { 3, 14, 1, 122, -1, 0 }, { 3, 14, 0, 120, -1, 0 }, { 7, 4, -1 } },
    { { 22 }, { 27 }, { 20, 2, 1, 0, 0, -1 }, { 5, 1, 2, 120, 160, -1 }, { 3, 11, 0, 113, -1, 0 }, { 0, 4, 4 }, { 0, 7, 7 }, { 0, 3, 2 }, { 0, 8, 8 }, { 0, 12, 12 }, { 28, 1 }, { 6, 15, 0, 0, 2, 0 }, { 6, 15, 3, 9, 1, 0 }, { 3, 14, 1, 122, -1, 0 }, { 3, 14, 0, 120, -1, 0 }, { 3, 14, 3, 123, -1, 0 }, { 3, 14, 4, 124, -1, 0 }, { 3, 14, 5, 125, -1, 0 }, { 3, 14, 6, 126, -1, 0 }, { 13, 2 }, { 7, 5, -1 } }
  };

  private static int openFileIndex;
  private static int lastBlockIndex;
  private static int loadProgress;
  private static int[][] currentScene;
  private static int[][] savedScript;
  private static boolean loadingScreenShown = false;
  private static int hintIndex;
  private static int[] shownHints = null;
  static boolean hasLoadingSprite = false;
  private static boolean loadingSpriteAtStart = false;
  static boolean endFlag = false;
  private static byte[] tipTitle;
  private static byte[] tipText;
  private static boolean loadKeyPressed = false;
  private static int previousScreen = -1;
  /**
   * This holds at most 100 line entries, so screenStackSize must stay within that.
   */
  private static int[] screenStack = new int[100];
  private static int screenStackSize;
  private static int actionKind;
  private static int confirmStep = -1;
  private static int confirmTextId;
  private static int confirmAltTextId;
  private static int confirmAction;
  static int savedMenuCursor = 3;
  static short[][] actionTable = { { 1, 43, -1, 45, 44, -1, 40 }, { 1, 2, 0, 4, 51, 17, 113, -1, 5, 7, 8, 9, -1, 40 }, { 1, 10, 0, 11, 12, 13, 1, 40 }, { 1, -1, -1, 19, 5, 7, 21, 20, 1, 40 }, { 1, 22, 0, 23, 24, 25, 1, 40 }, { 1, 5, -1, 53, 55, 22, 48, 47, 28, 1, 40 }, { 1, 5, -1, 53, 55, 1, 40 }, { 1, 65, -1, 67, 69, 71, 73, 108, 110, 112, 1, 40 } };
  private static short[][] menuStyles = { { 1, 0, 0, 160, 4 }, { 0, 0, 0, 160, 8 } };
  private static short[] cursorAnims = { 6, 6, 17 };
  private static int cursorAnimIndex;
  static int currentMenu;
  static int menuCursor = 3;
  private static int menuStyle = 1;
  private static boolean selecting = false;
  private static int selectProgress;
  // 8.8 fixed-point vertical position of the scrolling description text
  private static int scrollY;
  private static int scrollStartY;
  private static int scrollLimit;
  private static long scrollTime;
  private static boolean animating;
  private static int helpPageCount;
  private static int helpPage;
  private static int[] resourceOffsets;
  private static int resourceCount;
  private static int resourcePos;
  private static InputStream resourceStream;
  private static byte[] recordBuffer = new byte[1];
  static byte[][] textData = new byte[13][];
  private static short[][] textEnds = new short[13][];
  private static int cacheRow;
  private static int cacheCol;
  static byte currentFont;
  private static byte currentPalette;
  private static byte argIndex;
  private static int currentLineGap;
  private static int[] lineEnds = new int[50];
  static int[] lineWidths = new int[50];
  private static byte[] lineFonts = new byte[50];
  static int lineCount;
  private static int[] blockStarts = new int[15];
  private static int[] blockLineStarts = new int[15];
  private static int[] blockHeights = new int[15];
  private static int[] blockMaxWidths = new int[15];
  private static byte[] blockArgs = new byte[15];
  private static byte[] blockFonts = new byte[15];
  private static byte[] blockStyles = new byte[15];
  private static int textBlockCount;
  private static int[] argValues = new int[10];
  static byte[] pendingDigits = new byte[10];
  static final byte[] digitGlyphs = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102 };
  static int textWidth;
  static int textHeight;
  static boolean actionPressed = true;
  static long[] timerSlots = new long[10];
  private static int randomSeed = (int)System.currentTimeMillis();
  static int[] tmpBounds = new int[4];
  static int listCursor;
  static int cameraY;
  static int cameraTargetX;
  static int listScrollTarget;
  static int slotHiddenX = -250;
  static int[] slotKinds = new int[5];
  static int[] slotTimers = new int[5];
  static int[] slotTargets = new int[5];
  static int[] slotPos = new int[5];
  static int[] slotStates = { -1, -1, -1, -1, -1 };
  static int[] slotTextRows = new int[5];
  static int[] slotTargetY = new int[5];
  static int[] slotY = new int[5];
  static int creditsTotal;
  private static int aboutScrollY;
  private static int menuItemCount;
  private static int scrollSpeed;
  static String keySuffix;
  private static byte[] derivedKey;
  private static byte[] labelOptions;
  static int knockdownIndex;
  static int getUpStep;
  static int nextGetUpStep;
  static long sceneTimer;
  static boolean getUpSucceeded;
  static int savedCameraX;
  static int savedCameraAngle;
  static int perfectCount;
  static boolean roundWon;
  static int[] energyGain = { 5, 4, 4 };
  static int[] energyDrain = { 6, 6, 8 };
  static int[] thresholds = { 50, 75, 95 };
  static int aiState;
  static int aiTimer;
  static int[] baseSpeed = { 33, 50, 75 };
  static int aiTargetX;
  static int aiTargetY;
  static int aiDistance;
  static int aiAction;
  static int aiCooldown;
  static int aiRandom;
  static int aiLastAction;
  static int aiCombo;
  static boolean aiEnabled = false;
  static int[] attackPct = { 80, 90, 110 };
  static int[] dmgPct = { 80, 90, 110 };
  static int[] shieldPct = { 80, 90, 110 };
  static int[] speedPct = { 80, 90, 110 };
  static int[] handicapPercent = { 100, 100, 100 };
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
  private static long[] pressStartTimes = new long[20];
  private static long[] releaseTimes = new long[20];
  static int latchedState;
  static int doubleTapState;
  static int expiredState;
  private static int clearedState;
  private static boolean anyKeyHeld = false;
  static long frameDelta;
  static long rawFrameDelta;
  private static boolean fpsToggle = false;
  static boolean bubbleShown = false;
  static int[] cheatCode = { 262144, 2, 8, 128, 512 };
  static int cheatIndex;
  static boolean aiDisabled = false;
  static boolean autoWin = false;
  static boolean autoLose = false;
  private static boolean showFps = false;
  private static boolean optionSeven = false;
  static boolean bonusActive = false;
  private static boolean hideTitle = false;
  private static long lastPaintCheck = -1L;
  static boolean[] unlockFlags = new boolean[10];
  static boolean soundOn = true;
  private static int pendingMenu = -1;
  static boolean gameStarted = false;
  private static int refreshTicks;
  private static int[] softKeyHeld = new int[2];
  static int difficultyLevel = 1;

  // Fields that only the callers name; no counterpart exists among the fields above
  static int[][][] stepTable;
  static long roundTimer;
  static int bannerX;
  static boolean bonusPending;
  static int bonusTextColor;
  static int bonusValue;
  static int comboStep;
  static int comboLength;
  static int scriptState;
  static int scriptTick;
  static int scriptValue;
  static int pauseTimer;
  static long bonusTextTimer;
  static boolean soundPending;
  static boolean actionLocked;
  static int bonusTextX;
  static int bonusTextY;
  static int gaugeValue;
  static int roundHits;
  static long finishTimer;
  static int energyLevel;
  static int energyPeak;
  static int startSpeed;
  static int cameraAngle;
  static int prevAngle;
  static int curtainHeight;
  static long timeLeft;
  static boolean hitFlag;
  static boolean poisonFlag;
  static int killCount;
  static int unlockPercent;
  static int previewLeftX;
  static int previewLeftY;
  static int previewRightX;
  static int previewRightY;
  static boolean reloadBoth;
  static boolean skipContinue;
  static boolean messageFinished;
  static int menuEntry;

  // Reads the URL-IGE and IGE-Stay-On-Click application properties
  static void readAppProperties()
  {
    inGame = false;
    try
    {
      String url = ((MIDlet)GloftKOFI.midlet).getAppProperty("URL-IGE");
      String stayOnClick = ((MIDlet)GloftKOFI.midlet).getAppProperty("IGE-Stay-On-Click");
      System.out.println(new StringBuffer().append("url: ").append(url).append(" stay: ").append(stayOnClick).toString());
      if ((url != null) && (url.toLowerCase().trim().startsWith("http://"))) {
        inGame = true;
      }
      if ((stayOnClick != null) && (stayOnClick.length() != 0) && (stayOnClick.compareTo("1") == 0)) {
        sessionStart = false;
      }
    }
    catch (Exception e) {
    }
  }

  // Saves the previous value pair into the 10-entry history ring, then sets the new one
  static void enterState(int value, int aux)
  {
    // The index is advanced before the write, so it always names the slot written last. It wraps
    // from 9 back to 0, which keeps all ten slots of stateHistory in use. Starting from 0, the
    // first write lands in slot 1.
    if (historyIndex >= 9) {
      historyIndex = 0;
    } else {
      historyIndex += 1;
    }
    // The pair stored is the previous one, not the new one, so the ring always lags one step
    // behind gameState and gameSubState. The low byte holds the value and the next byte the aux. For
    // example, value 3 with aux 2 packs to 3 | 512 = 515. Each part decodes back cleanly only
    // within 0 to 255, and an aux of 128 or more makes the short negative.
    stateHistory[historyIndex] = ((short)(gameState | gameSubState << 8));
    gameState = value;
    gameSubState = aux;
    dirty = true;
    frameCounter = 0;
  }

  static void enterState(int value)
  {
    enterState(value, 0);
  }

  // 8.8 fixed-point quotient of a and b
  static int fixedDiv(int a, int b)
  {
    return (int)(((long)a << 8) / b);
  }

  // Hook run after the right-hand fighter's sheet (slot 3) has been loaded; nothing more is needed.
  static void onPlayerSpriteLoaded()
  {
  }

  /**
   * A negative argument keeps the current value; cursorPos is kept only for exactly -1. A count of
   * 0 takes highlightedBoxerId from leftBoxerId, a count of 1 from rightBoxerId.
   */
  static void openSelectScreen(int counter, int viewPos, int countValue, int cursorPos)
  {
    if (counter >= 0) {
      leftBoxerId = counter;
    }
    if (viewPos >= 0) {
      rightBoxerId = viewPos;
    }
    if (countValue >= 0) {
      pickingSide = countValue;
      if (countValue == 0)
        highlightedBoxerId = leftBoxerId;
      else if (pickingSide == 1) {
        highlightedBoxerId = rightBoxerId;
      }
    }
    if (cursorPos != -1) {
      selectMode = cursorPos;
    }
    rouletteTimer = 0;

    if (difficultyLevel == 2)
    {
      System.out.println("IncreaseBoxersDifficulty");

      // Rows from index 4 get these raises on every call while difficultyLevel is 2, so repeated
      // calls add up. Rows 0 to 3 are untouched.
      for (int i = 4; i < boxerTable.length; i++)
      {
        boxerTable[i][29] = ((short)(boxerTable[i][29] + 12));
        boxerTable[i][26] = ((short)(boxerTable[i][26] + 220));
        boxerTable[i][27] = ((short)(boxerTable[i][27] + 80));
        boxerTable[i][28] = ((short)(boxerTable[i][28] + 5));
      }
    }

    loadScene(5, true);
  }


  static void drawResetDialog(Graphics graphics)
  {
    graphics.setColor(0x000000);
    graphics.setClip(0, 0, 240, 320);
    graphics.fillRect(0, 0, 240, 320);

    drawStatusBar(-1, -1, 1, 40, true);

    int textHeight = getHeight(fontSprites, null, 1, 161, 0, 230, 9999, 0) + 70;
    int textY = 160 - textHeight / 2;

    fontSprites[0].setPalette(0);

    drawCachedIndexed(graphics, fontSprites, 0, null,
                        1, 161, 0,
                        5, textY, 230, 9999,
                        0, 0x11);

    int firstItemY = textY + textHeight - 70 + 15;
    int secondItemY = firstItemY + 25;

    fontSprites[1].setPalette(0);

    drawLayout(graphics, fontSprites, null,
               1, 162, 1, 120, firstItemY, 1);

    fontSprites[1].setPalette(0);

    drawLayout(graphics, fontSprites, null,
                        1, 163, 1, 120, secondItemY, 1);

    int selectedY = menuIndex == 0 ? firstItemY : secondItemY;

    if (currentMenu != 0)
    {
      GameLogic.frameBounds(spriteSheets[97], 49);
      int markerY = selectedY - 2;

      if (notifyFlag) {
        actors[73].setPosition(60, markerY);
        actors[73].paint(graphics);
      }
      else {
        spriteSheets[97].drawPart(49, 60, markerY, 0);
      }

    }
    else if (actors[74].animId == 6) {
      actors[74].setPosition(60, selectedY);
      actors[74].paint(graphics);
    }

    if ((currentMenu == 1) || (currentMenu == 2) || (currentMenu == 8))
    {
      int arrowX = 64 + layoutLine(fontSprites[1], 1, 163);
      actors[72].setPosition(arrowX, selectedY + 4);
      actors[72].paint(graphics);
    }
  }

  static void drawIntro(Graphics graphics)
  {
    int textY = 160 - getHeight(fontSprites, null, 1, 164, 1, 230, 9999, 0) / 2;

    graphics.setClip(0, 0, 240, 305);
    graphics.setColor(0x000000);
    graphics.fillRect(0, 0, 240, 320);
    fontSprites[0].setPalette(0);

    drawCachedIndexed(graphics, fontSprites, 0, null,
                        1, 164, 1,
                        5, textY, 230, 9999,
                        0, 0x11);
  }

  static boolean isLocked(int keyCode)
  {
    if ((inGame) && (keyCode == 39) && ((Profile.unlockedCharacters[highlightedBoxerId] == 1) || (bonusActive) || (selectMode == 3)) && (!gameStarted))
      return true;
    return false;
  }

  static void openUnlockPrompt()
  {
    menuIndex = 0;
    resetPending = true;
  }

  static void readAppUrl()
  {
    try {
      String appProperty;
      if ((appProperty = ((MIDlet)GloftKOFI.midlet).getAppProperty("URL-IGE")) != null)
        pendingText = appProperty;
      gameStarted = true;
    }
    catch (Exception e) {}
    urlChecked = true;
  }

  static void drawFightSoftKeys()
  {
    if (!gamePaused) {
      drawStatusBar(1, 26, 1, 39, true);
    }
  }

  static void handleSoftKey()
  {
    if ((GameLogic.isJustPressed(16416)) || (GameLogic.isJustPressed(32768))) {
      BattleRenderer.releaseResources();
    }
  }

  static void drawChampionScreen(Graphics graphics)
  {
    graphics.setColor(0x000000);
    graphics.setClip(0, 0, 240, 320);
    graphics.fillRect(0, 0, 240, 320);

    drawLayout(graphics, fontSprites, null, 9, 97, 1, 120, 20, 0x11);

    fontSprites[0].setPalette(0);

    drawLayout(graphics, fontSprites, null,
                       9, 98, 0, 120, 70, 0x11);

    drawLayout(graphics, fontSprites, null,
                       9, 99, 0, 120, 90, 0x11);

    drawLayout(graphics, fontSprites, null,
                       9, 100, 0, 120, 110, 0x11);

    drawCachedIndexed(graphics, fontSprites, 0, null,
                        9, 101, 0,
                        15, 180, 210, 125,
                        0, 3);

    drawStatusBar(-1, -1, 1, 76, true);
  }

  static void updateTimers()
  {

    if (slowMotionTime > 0)
    {
      slowMotionTime = ((int)(slowMotionTime - frameDelta));
      // The shift comes after the shake timer has taken the full delta. While a shake runs, every
      // later timer in this method advances at the reduced rate, and frameDelta stays reduced for
      // any other reader until it is next assigned. The animation uses rawFrameDelta and is not
      // slowed.
      frameDelta >>= slowMotionShift;
    } else {
      cinematicActive = false;
    }
    if (animPlaying) {
      actors[animIndex].update(rawFrameDelta);
      if (actors[animIndex].isFinished()) {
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

    if (cinematicActive)
      letterboxHeight += 30 - letterboxHeight >> 1;
    else {
      letterboxHeight -= letterboxHeight >> 1;
    }

    if (fadeActive)
    {
      fadeTime = ((int)(fadeTime - frameDelta));
      fadeAlpha = fadeTime > 0 ?
                     (fadeIn ? (int)(fadeAlpha - ((frameDelta << 8) / fadeDuration << 24)) : (int)(fadeAlpha + ((frameDelta << 8) / fadeDuration << 24))) : (fadeIn ? 0 : -16777216);
    }

    if (leftCalloutTime < 2000) {
      leftCalloutTime = ((int)(leftCalloutTime + frameDelta));
    } else {
      leftCalloutIndex = -1;
    }

    if (rightCalloutTime < 2000) {
      rightCalloutTime = ((int)(rightCalloutTime + frameDelta));
    } else {
      rightCalloutIndex = -1;
    }

    if (damagePopupActive)
    {
      int step = 5 * (int)(frameDelta << 8) >> 8;

      damagePopupY -= (step << 8) / 25600;
      damagePopupTime = ((int)(damagePopupTime - frameDelta));

      if (damagePopupTime <= 0) {
        damagePopupActive = false;
      }
    }
    if (centerCalloutId > -1)
    {
      centerCalloutTime = ((int)(centerCalloutTime - frameDelta));

      if (centerCalloutTime <= 0)
        centerCalloutId = -1;
    }
  }

  static void drawBackground(Graphics graphics)
  {
    for (int layer = 1; layer < layerCount; layer++) {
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
      if (firstWidth > bgWidth)
        firstWidth = bgWidth;
      int restWidth = bgWidth - firstWidth;

      graphics.setClip(0, top + 57, firstWidth, height);
      graphics.drawImage(backBuffer, -srcX, 57 - srcY, 20);

      if (restWidth > 0)
      {
        graphics.setClip(firstWidth, top + 57, restWidth, height);
        graphics.drawImage(backBuffer, firstWidth, 57 - srcY, 20);
      }

      graphics.setClip(0, 0, 240, 320);
    }

    graphics.setColor((palette[23] << 16) + (palette[24] << 8) + palette[25]);
    graphics.fillRect(0, 305 - layerHeights[0], 240, layerHeights[0]);

    graphics.clipRect(0, 57, 240, 248);
  }

  static void scrollBackground(int scrollX, int scrollY, int angle)
  {
    for (int layer = 0; layer < layerCount; layer++)
    {
      int ratio = (layerWidths[mainLayer] << 8) / layerWidths[layer];

      layerOffsets[layer] = 0;

      if (layer > 0)
        layerOffsets[layer] -= (layerWidths[layer] + 240) * angle / 360;
      layerOffsets[layer] += (scrollX << 8) * ratio >> 8 >> 8;
      layerYs[layer] = scrollY;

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

        backBufferGraphics.setClip(0, top, backBuffer.getWidth(), tiles[0].length << 5);

        // A small scroll step only redraws the newly exposed strip
        if (!actionPressed && oldOffset >= 0 && GameLogic.absValue(newOffset - oldOffset) < bgWidth) {
          int low = newOffset > oldOffset ? oldOffset : newOffset;
          int high = newOffset + oldOffset - low;
          int start = newOffset > oldOffset ? low + bgWidth : low;
          GameLogic.drawTileMap(tiles, sprite, start, 0, start + (high - low), bgHeight, top, oldOffset);
        } else {
          GameLogic.drawTileMap(tiles, sprite, newOffset, 0, newOffset + bgWidth, bgHeight, top, -1);
        }

        backBufferGraphics.setClip(0, 0, bgWidth, bgHeight);
        layerPrevOffsets[layer] = layerOffsets[layer];
      }
    }

    actionPressed = false;
  }

  static void clearLevelData()
  {
    for (int block = 0; block < 6; block++) {
      // Only blocks with a non-negative levelHeader entry own a layer in slots 58 to 63, so
      // levelHeader needs at least six entries.
      if (levelHeader[block] <= -1) 
      {
        continue;
      }

      int layerIndex = block + 58;

      if (spriteSheets[layerIndex] != null)
      {
        spriteSheets[layerIndex].release();
        spriteSheets[layerIndex] = null;
      }
    }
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

  private static void loadGameTables()
  {
    // Runs once; later calls return at once and keep the tables, including any raises added by
    // openSelectScreen.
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
    moveTable = new short[frameCount][frameSize - 1];
    moveLinks = new short[tileCount][tileSize - 4];
    boxerTable = new short[enemyCount][enemySize + enemyExtraSize - 8];
    aiSequences = new short[objectCount][objectSize];
    bonusTable = new short[bonusCount][bonusSize - 3];
    lessonSteps = new short[itemCount][itemSize - 3];
    loadingTips = new short[effectCount][effectSize - 4];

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
          moveTable[(frameIndex - 1)][33] = ((short)(tileIndex - moveTable[(frameIndex - 1)][32]));
        }

        moveTable[frameIndex][32] = ((short)tileIndex);
        lastFrame = frameIndex;
        offset += 7;

        for (int k = 0; k < length - 4; k++) {
          moveTable[frameIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        frameIndex++;
        offset += 2;
        lastType = 1; break;
      case 4: 
        offset += 7;

        for (int k = 0; k < length - 4; k++) {
          boxerTable[enemyIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        offset += 2;
        lastType = 4; break;
      case 5: 
        if (lastType == 1) {
          moveTable[lastFrame][32] = ((short)tileIndex);
        }

        offset += 7;

        for (int k = 0; k < length - 4; k++) {
          moveLinks[tileIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        tileIndex++;
        offset += 2;
        lastType = 5; break;
      case 11: 
        offset += 7;

        for (int k = enemySize - 4; k < enemySize + length - 8; k++) {
          boxerTable[enemyIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        enemyIndex++;
        offset += 2;
        lastType = 11; break;
      case 12: 
        offset += 7;

        for (int k = 0; k < length - 4; k++) {
          aiSequences[objectIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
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
          lessonSteps[itemIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        itemIndex++;
        offset += 2;
        lastType = 15; break;
      case 16: 
        offset += 7;

        for (int k = 0; k < length - 4; k++) {
          loadingTips[effectIndex][k] = ((short)((data[(offset++)] & 0xFF) + ((data[(offset++)] & 0xFF) << 8)));
        }

        effectIndex++;
        offset += 2;
        lastType = 16; break;
      default: 
        offset += (length << 1) + 1;
        break;
      }

    }

    moveTable[(frameIndex - 1)][33] = ((short)(tileIndex - moveTable[lastFrame][32]));

    closeResource();

    int savePos = 0;
    
    byte[] save;
    // No saved record yet: start with the default progress
    if ((save = loadRecord(2)).length <= 1)
    {
      Board.resetDefaults();
      Profile.levelStates[0] = 1; Profile.levelStates[1] = 1;

      if (inGame)
        Profile.unlockedCharacters[39] = 1;
      return;
    }

    // Every field is found only by its running position, so the widths and order below must stay
    // exactly as the record was written. Rows 1 to 3, columns 1 to 23, of boxerTable come from the
    // record, which is 138 bytes.
    for (int row = 1; row <= 3; row++) {
      for (int col = 1; col < 24; col++)
      {
        boxerTable[row][col] = GameLogic.readShort(save, savePos);
        savePos += 2;
      }
    }
    bestScore = GameLogic.readInt(save, savePos); savePos += 4;
    bestTime = GameLogic.readLong(save, savePos); savePos += 8;
    winCount = GameLogic.readInt(save, savePos); savePos += 4;

    bonusA = GameLogic.readInt(save, savePos); savePos += 4;
    bonusB = GameLogic.readInt(save, savePos); savePos += 4;
    bonusC = GameLogic.readInt(save, savePos); savePos += 4;
    coinCount = GameLogic.readInt(save, savePos); savePos += 4;
    bonusTime = GameLogic.readLong(save, savePos); savePos += 8;
    cursorX2 = GameLogic.readInt(save, savePos); savePos += 4;

    cursorY2 = GameLogic.readInt(save, savePos); savePos += 4;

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
    SoundPlayer.soundEnabled = (save[savePos] == 1);
    soundOn = (save[++savePos] == 1); savePos++;
    Profile.progress = GameLogic.readInt(save, savePos); savePos += 4;
    gameStarted = (save[savePos] == 1); savePos++;

    for (int i = 0; i < Profile.levelStates.length; i++) {
      Profile.levelStates[i] = GameLogic.readShort(save, savePos);
      savePos += 2;
    }

    for (int i = 0; i < Profile.unlockedCharacters.length; i++) {
      Profile.unlockedCharacters[i] = GameLogic.readShort(save, savePos);
      savePos += 2;
    }
    difficultyLevel = GameLogic.readInt(save, savePos);
  }

    // Reads the records that follow the type 10 record whose id is groupId:
    // type 8 starts a group, types 6 and 7 belong to the group before them.
    static void loadAiRules(int groupId, int tableIndex) {
        openResource("/m6");
        byte[] data = readResourceBlock(0);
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
        for (int pos = 0; pos < data.length - 1; pos = pos + (length << 1) + 1) {
            length = data[pos++] & 0xff;
            int type;
            if ((type = data[pos++] & 0xff) == 10) {
                if ((data[pos + (length - 1 << 1) - 1] & 0xff) + ((data[pos + (length - 1 << 1)] & 0xff) << 8) == groupId) {
                    start = pos + (length << 1) + 1;
                } else if (start != -1) {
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
                recordCount++;
            }
        }
        int pos = start;
        aiRules = new short[groupCount][maxGroupLength];
        aiConditions = new short[objectCount][maxObjectLength - 4];
        aiActions = new short[linkCount][maxLinkLength - 4];
        int groupIndex = 0;
        int objectIndex = 0;
        int linkIndex = 0;
        int groupObjects = 0;
        int groupLinks = 0;
        int previousGroup = -1;
        for (int record = 0; record < recordCount - 1; record++) {
            int recordLength = data[pos++] & 0xff;
            int recordType;
            switch (recordType = data[pos++] & 0xff) {
                case 6:
                    groupObjects++;
                    pos += 7;
                    for (int j = 0; j < recordLength - 4; j++) {
                        aiConditions[objectIndex][j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                    pos += 2;
                    objectIndex++;
                    break;
                case 7:
                    groupLinks++;
                    pos += 7;
                    for (int j = 0; j < recordLength - 4; j++) {
                        aiActions[linkIndex][j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                    pos += 2;
                    linkIndex++;
                    break;
                case 8:
                    if (previousGroup >= 0) {
                        aiRules[previousGroup][1] = (short) (objectIndex - groupObjects);
                        aiRules[previousGroup][2] = (short) groupObjects;
                        aiRules[previousGroup][3] = (short) (linkIndex - groupLinks);
                        aiRules[previousGroup][4] = (short) groupLinks;
                    }
                    pos += 7;
                    for (int j = 0; j < recordLength - 4; j++) {
                        aiRules[groupIndex][j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                    previousGroup = groupIndex;
                    groupIndex++;
                    pos += 2;
                    groupObjects = 0;
                    groupLinks = 0;
                    break;
                default:
                    pos += (recordLength << 1) + 1;
                    break;
            }
        }
        if (previousGroup >= 0) {
            aiRules[previousGroup][1] = (short) (objectIndex - groupObjects);
            aiRules[previousGroup][2] = (short) groupObjects;
            aiRules[previousGroup][3] = (short) (linkIndex - groupLinks);
            aiRules[previousGroup][4] = (short) groupLinks;
        }
        closeResource();
        int table = tableIndex;
        // Only object fields 1 to 4 and link fields 3 to 6 get placeholders swapped. boxerTable
        // must be loaded before this call.
        for (int j = 0; j < aiConditions.length; j++) {
            aiConditions[j][1] = resolveValue(aiConditions[j][1], table);
            aiConditions[j][2] = resolveValue(aiConditions[j][2], table);
            aiConditions[j][3] = resolveValue(aiConditions[j][3], table);
            aiConditions[j][4] = resolveValue(aiConditions[j][4], table);
        }
        for (int j = 0; j < aiActions.length; j++) {
            aiActions[j][3] = resolveValue(aiActions[j][3], table);
            aiActions[j][4] = resolveValue(aiActions[j][4], table);
            aiActions[j][5] = resolveValue(aiActions[j][5], table);
            aiActions[j][6] = resolveValue(aiActions[j][6], table);
        }
    }

    static int keyMask(int index) {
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
        switch (value) {
            case -4200:
                value = boxerTable[table][53];
                break;
            case -4100:
                value = boxerTable[table][52];
                break;
            case -4000:
                value = boxerTable[table][51];
                break;
            case -3200:
                value = boxerTable[table][50];
                break;
            case -3100:
                value = boxerTable[table][49];
                break;
            case -3000:
                value = boxerTable[table][48];
                break;
            case -2100:
                value = boxerTable[table][47];
                break;
            case -2000:
                value = boxerTable[table][46];
                break;
            case -1300:
                value = boxerTable[table][45];
                break;
            case -1200:
                value = boxerTable[table][44];
                break;
            case -1100:
                value = boxerTable[table][43];
                break;
            case -1000:
                value = boxerTable[table][42];
                break;
            default:
                break;
        }
        return value;
    }

    static void createBackBuffer(int width, int height) {
        backBufferGraphics = (backBuffer = Image.createImage(width, height)).getGraphics();
    }

    static void fillBackBuffer(int color) {
        backBufferGraphics.setColor(color);
        backBufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        backBufferGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    }

    static void drawBackBuffer(Graphics graphics) {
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
    static void addDirtyRect(Actor entity) {
        int[] bounds;
        int left = (bounds = entity.getBounds())[0];
        int top = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        int clipWidth = width;
        int clipY = top;
        int clipX = left;
        int visible = 320 >= top && top + height >= 0 && 240 >= left && left + width >= 0 ? 1 : 0;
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
            dirtyCount = 0;
            graphics.setClip(0, 0, 240, 320);
        }
    }

    static int[][] buildScriptTable(int level, int resourceIndex, int firstTarget, int secondTarget, int mode, boolean withIntro) {
        int commandCount = 60;
        openResource("/m6");
        byte[] data = readResourceBlock(resourceIndex);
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
        levelHeader = new short[headerLength - 3];
        levelEntries = new short[entryCount][entryLength - 1];
        palette = new short[extraLength];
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
                        palette[j] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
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
            if (fightType == 7) {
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
        if (fightType != 5) {
            command = new int[]{24, 122};
            script[count++] = command;
        }
        command = new int[]{24, 120};
        script[count++] = command;
        command = new int[]{27};
        script[count++] = command;
        command = new int[]{18, 0, 0, firstTarget, 1, 300};
        script[count++] = command;
        int[] separator = {-1, -1};
        int target = secondTarget;
        command = new int[]{18, 1, 0, target, -1, 600};
        script[count++] = command;
        command = new int[]{31, 1, 0, target, -1, 600};
        script[count++] = command;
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
        if (fightType != 7 && fightType != 5 && fightType != 4 && fightType != 6) {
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

    static void loadScene(int sceneId, boolean reset) {
        if (reset) {
            SoundPlayer.stopClip();
        }
        // Starting scene 7 sets endFlag; runScript() clears it at the script's end command.
        if (sceneId == 7) {
            endFlag = true;
        }
        loadScene(resourceGroups[sceneId], reset);
    }

    static void loadScene(int[][] script, boolean reset) {
        tipIndex = -1;
        if (reset) {
            SoundPlayer.stopClip();
        }
        currentScene = script;
        loadProgress = 0;
        openFileIndex = -1;
        lastBlockIndex = -1;
        // Keeps hasLoadingSprite as it was when this script started.
        loadingSpriteAtStart = hasLoadingSprite;
        if (spriteSheets[97] != null && textEnds != null && textEnds[8] != null) {
            loadingScreenShown = true;
            int x = GameLogic.getNthMarkX(97, 4, 2);
            int y = GameLogic.getNthMarkY(97, 4, 2);
            fillBackBuffer(0);
            spriteSheets[97].drawFrame(backBufferGraphics, 4, 0, 0, 0);
            drawLayout(backBufferGraphics, fontSprites, null, 1, 38, 1, x, y, 20);
        } else {
            loadingScreenShown = false;
        }
        int lastIndex = currentScene.length > 1 ? currentScene.length - 1 : 1;
        if (spriteSheets[97] != null && reset) {
            if (loadingScreenShown && lastIndex >= 50) {
                tipIndex = pickTip(tipCategory);
                if (loadingTips[tipIndex][0] == 0) {
                    spriteSheets[97].drawFrame(backBufferGraphics, 5, 0, 0, 0);
                } else {
                    spriteSheets[97].drawFrame(backBufferGraphics, 6, 0, 0, 0);
                }
            } else {
                spriteSheets[97].drawFrame(backBufferGraphics, 4, 0, 0, 0);
            }
        }
        if (textEnds != null && textEnds[8] != null) {
            if (shownHints == null) {
                shownHints = new int[textEnds[8].length >> 1];
                for (int j = 0; j < shownHints.length; j++) {
                    shownHints[j] = -1;
                }
            }
            // Picks a hint not shown yet; once all were shown the history starts over.
            if (shownHints[shownHints.length - 1] != -1) {
                hintIndex = nextRandom() % (textEnds[8].length >> 1);
                shownHints[0] = hintIndex;
                for (int j = 1; j < shownHints.length; j++) {
                    shownHints[j] = -1;
                }
            } else {
                int found = 1;
                while (found != 0) {
                    hintIndex = nextRandom() % (textEnds[8].length >> 1);
                    found = 0;
                    int slot = 0;
                    for (; found == 0 && shownHints[slot] != -1; found = shownHints[slot] == hintIndex ? 1 : 0, slot++) {}
                    if (found == 0) {
                        shownHints[slot] = hintIndex;
                    }
                }
            }
        }
        if (reset) {
            enterState(2, 0);
        }
    }

    // Executes the next command of the current scene script; returns true once the script has run out.
    static boolean runScript() {
        boolean finished = false;
        int n = currentScene != null ? currentScene.length : 0;
        if (loadProgress < n) {
            int[] cmd = currentScene[loadProgress];
            switch (cmd[0]) {
                case 0: {
                    int slot = cmd[1];
                    int offset = cmd[2];
                    if (textData[slot] == null) {
                        String name = resourcePaths[0];
                        // Resource blocks are read forward only; reopen the file to go back
                        if (openFileIndex != 0 || offset <= lastBlockIndex) {
                            openResource("/" + name);
                            openFileIndex = 0;
                        }
                        loadText(slot, readResourceBlock(offset));
                        lastBlockIndex = offset;
                    }
                    break;
                }
                case 1: {
                    int folder = cmd[1];
                    int offset = cmd[2];
                    if (openFileIndex != folder || offset <= lastBlockIndex) {
                        String name = resourcePaths[folder];
                        openResource("/" + name);
                        openFileIndex = folder;
                    }
                    Sprite.charMap = readResourceBlock(offset);
                    lastBlockIndex = offset;
                    break;
                }
                case 2: {
                    int folder = cmd[1];
                    int slot = cmd[3];
                    int offset = cmd[2];
                    int paletteIndex = cmd[4];
                    if (openFileIndex != folder || offset <= lastBlockIndex) {
                        String name = resourcePaths[folder];
                        openResource("/" + name);
                        openFileIndex = folder;
                    }
                    fontSprites[slot] = ensureParts(fontSprites[slot], folder, offset, -1, paletteIndex, 0, -1, false, false);
                    fontSprites[slot].setMode(4);
                    lastBlockIndex = offset;
                    break;
                }
                case 3: {
                    int folder = cmd[1];
                    int slot = cmd[3];
                    int offset = cmd[2];
                    int paletteIndex = cmd[4];
                    if (openFileIndex != folder || offset <= lastBlockIndex) {
                        String name = resourcePaths[folder];
                        openResource("/" + name);
                        openFileIndex = folder;
                    }
                    switch (slot) {
                        case 97:
                        case 89:
                        case 109:
                        case 102:
                        case 128:
                        case 112:
                        case 127:
                        case 120:
                        case 1:
                            if (spriteSheets[slot] == null) {
                                spriteSheets[slot] = new Sprite();
                            }
                            spriteSheets[slot].persistent = true;
                            break;
                        default:
                            break;
                    }
                    boolean preload = cmd[5] == 1;
                    spriteSheets[slot] = ensureParts(spriteSheets[slot], folder, offset, -1, paletteIndex, 0, -1, false, preload);
                    lastBlockIndex = offset;
                    break;
                }
                case 4: {
                    int folder = cmd[1];
                    int slot = cmd[3];
                    int offset = cmd[2];
                    int paletteIndex = cmd[4];
                    int firstModule = cmd[5];
                    int lastModule = cmd[6];
                    if (openFileIndex != folder || offset <= lastBlockIndex) {
                        String name = resourcePaths[folder];
                        openResource("/" + name);
                        openFileIndex = folder;
                    }
                    boolean preload = cmd[7] == 1;
                    spriteSheets[slot] = ensureParts(spriteSheets[slot], folder, offset, -1, paletteIndex, firstModule, lastModule, false, preload);
                    lastBlockIndex = offset;
                    break;
                }
                case 5: {
                    int slot = cmd[1];
                    int layer = cmd[2];
                    int x = cmd[3];
                    int y = cmd[4];
                    int parent = cmd[5];
                    actors[slot] = (parent == -1) ? new Actor(spriteSheets[layer], x, y, null)
                            : new Actor(spriteSheets[layer], x, y, actors[parent]);
                    break;
                }
                case 6: {
                    int folder = cmd[1];
                    int offset = cmd[2];
                    int channel = cmd[3];
                    if (openFileIndex != folder || offset <= lastBlockIndex) {
                        String name = resourcePaths[folder];
                        openResource("/" + name);
                        openFileIndex = folder;
                    }
                    SoundPlayer.loadClip(readResourceBlock(offset), channel);
                    lastBlockIndex = offset;
                    break;
                }
                case 7: {
                    int target = cmd[1];
                    int arg = cmd[2];
                    // With returningFromPromo set, leaving toward target 4 frees layer 1 before the value
                    // is pushed.
                    if (returningFromPromo && target == 4 && spriteSheets[1] != null) {
                        spriteSheets[1].release();
                        spriteSheets[1] = null;
                    }
                    if (arg != -1) {
                        enterState(target, arg);
                    } else {
                        enterState(target, 0);
                    }
                    if (endFlag) {
                        setScreen(1, 0);
                        endFlag = false;
                    }
                    openFileIndex = -1;
                    savedScript = currentScene;
                    currentScene = null;
                    closeResource();
                    break;
                }
                case 8: {
                    freeResources(resourceGroups[cmd[1]]);
                    break;
                }
                case 9: {
                    int folder = cmd[1];
                    int offset = cmd[2];
                    int slot = cmd[3];
                    int paletteIndex = cmd[4];
                    if (openFileIndex != folder || offset <= lastBlockIndex) {
                        String name = resourcePaths[folder];
                        openResource("/" + name);
                        openFileIndex = folder;
                    }
                    // The block is read only when the target layer exists. lastBlockIndex moves to
                    // offset either way.
                    if (spriteSheets[slot] != null) spriteSheets[slot].loadPalette(paletteIndex, readResourceBlock(offset));
                    lastBlockIndex = offset;
                    break;
                }
                case 10: {
                    int blockStart = cmd[1];
                    openResource("/" + resourcePaths[6]);
                    openFileIndex = 6;
                    // Two consecutive blocks, blockStart and blockStart + 1, are combined into one map
                    // block and appended at blockCount. File 6 is reopened every time, whatever
                    // lastBlockIndex holds, and lastBlockIndex then marks the second block.
                    mapBlocks[blockCount++] = GameLogic.transpose(readResourceBlock(blockStart), readResourceBlock(blockStart + 1));
                    lastBlockIndex = blockStart + 1;
                    break;
                }
                case 13: {
                    switch (cmd[1]) {
                        case 1: {
                            SoundPlayer.stopClip();
                            int nLayers = 0;
                            // A levelHeader entry above -1 marks one of the six map block slots
                            // as filled.
                            for (int i = 0; i < 6; ++i) {
                                if (levelHeader[i + 0] > -1) ++nLayers;
                            }
                            tileData = new byte[nLayers][][];
                            tileLayers = new Sprite[nLayers];
                            layerOffsets = new int[nLayers];
                            layerYs = new int[nLayers];
                            layerPrevOffsets = new int[nLayers];
                            layerTops = new int[nLayers];
                            layerWidths = new int[nLayers];
                            layerHeights = new int[nLayers];
                            mapCells = new int[nLayers][30];
                            for (int i = 0; i < nLayers; ++i) {
                                for (int j = 0; j < 30; ++j) {
                                    mapCells[i][j] = -1;
                                }
                            }
                            // Entry i of levelHeader and spriteSheets[58 + i] describe the same map
                            // layer. Absent entries are skipped; the present ones fill mapBlocks
                            // and the layer arrays in order, from index layerCount.
                            for (int i = 0; i < 6; ++i) {
                                if (levelHeader[i + 0] <= -1) continue;
                                byte[][] map = mapBlocks[layerCount];
                                Sprite layer = spriteSheets[i + 58];
                                boolean first = i == 0;
                                int layerIndex = layerCount;
                                int w = map.length << 5;
                                int h = first ? 64 : map[0].length << 5;
                                layerWidths[layerIndex] = w - 240;
                                layerHeights[layerIndex] = h;
                                mainLayer = first ? layerIndex : mainLayer;
                                tileData[layerIndex] = map;
                                tileLayers[layerIndex] = layer;
                                layerTops[layerIndex] = layerIndex > 0 ? layerTops[layerIndex - 1] - h : 248 - h;
                                layerPrevOffsets[layerIndex] = -1;
                                ++layerCount;
                            }
                            for (int i = 0; i < layerCount; ++i) {
                                mapBlocks[i] = null;
                            }
                            blockCount = 0;
                            System.gc();
                            fillBackBuffer(255);
                            leftCalloutIndex = -1;
                            rightCalloutIndex = -1;
                            actors[0] = null;
                            spriteSheets[1] = null;
                            spriteSheets[0] = null;
                            System.gc();
                            battleState = -1;
                            // fightType picks the first pending state. Type 7 gives 110 with
                            // lessonStep from findNextIndex(0), type 8 gives 10, and anything else
                            // gives 20.
                            switch (fightType) {
                                case 7: {
                                    lessonStep = -1;
                                    lessonStep = BattleRenderer.findNextIndex(0);
                                    pendingState = 110;
                                    break;
                                }
                                case 8: {
                                    pendingState = 10;
                                    break;
                                }
                                default: {
                                    pendingState = 20;
                                    break;
                                }
                            }
                            currentRound = 0;
                            cursorY = 0;
                            leftKnockdowns = 0;
                            leftRoundKnockdowns = 0;
                            rightKnockdowns = 0;
                            rightRoundKnockdowns = 0;
                            hasSelection = false;
                            wasSelected = false;
                            matchRecorded = false;
                            BattleRenderer.stopSlowMotion();
                            primaryActor = leftActor;
                            secondaryActor = playerTwo;
                            enterState(6, 0);
                            loadKeyPressed = false;
                            break;
                        }
                        case 2: {
                            Profile.load(-1);
                            break;
                        }
                        case 3: {
                            SoundPlayer.playClip(0);
                            animating2 = true;
                            selectStep = 0;
                            pendingSelectStep = 1;
                            spriteSheets[97].drawFrame(backBufferGraphics, 29, 0, 0, 0);
                            notEnoughMoneyShown = false;
                            previewLoadTimer = 0;
                            comparePage = 0;
                            // These bounds are set only for selectMode values 2, 3 and 4. The sum
                            // 200 + 240 puts the right edges 200 past a 240-pixel width. Other
                            // values keep the previous bounds.
                            if (selectMode == 2 || selectMode == 3 || selectMode == 4) {
                                statsLeftX = -200;
                                statsRightX = 200 + 240;
                                compareLeftX = -100;
                                compareRightX = 100 + 240;
                                compareBarY = 320;
                                compareNameX = -200;
                                teamIconX = 200 + 240;
                            }
                            feeDialogOpen = false;
                            switch (selectMode) {
                                case -1:
                                case 0: {
                                    // For selectMode of -1 or 0, itemCount covers every boxerTable
                                    // row but one. A value of 1 gives 3, and 2 gives the Assets
                                    // entry count. Other values keep the old count.
                                    itemCount = boxerTable.length - 1;
                                    break;
                                }
                                case 1: {
                                    itemCount = 3;
                                    break;
                                }
                                case 2: {
                                    itemCount = Profile.opponentIds.length;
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
                            Profile.initialize();
                            Profile.updateOffers();
                            break;
                        }
                        default:
                            break;
                    }
                    if (currentScene != null) {
                        savedScript = currentScene;
                    }
                    openFileIndex = -1;
                    closeResource();
                    break;
                }
                case 14: {
                    loadGameTables();
                    break;
                }
                case 15: {
                    int folder = cmd[1];
                    int slot = cmd[3];
                    int offset = cmd[2];
                    int paletteIndex = cmd[5];
                    int secondOffset = cmd[4];
                    if (openFileIndex != folder || offset <= lastBlockIndex) {
                        String name = resourcePaths[folder];
                        openResource("/" + name);
                        openFileIndex = folder;
                    }
                    spriteSheets[slot] = ensureParts(spriteSheets[slot], folder, offset, secondOffset, paletteIndex, 0, -1, false, false);
                    lastBlockIndex = offset;
                    break;
                }
                case 18: {
                    int templateId = cmd[3];
                    int side = cmd[1];
                    int skin = boxerTable[templateId][3] % 4;
                    int hair = boxerTable[templateId][4] % 4;
                    int hairColor = boxerTable[templateId][5] % 3;
                    System.out.println("templateId1 " + templateId + " hairId " + boxerTable[templateId][4] + hairColor);
                    int eyes = boxerTable[templateId][6] % 2;
                    int mouth = boxerTable[templateId][7] % 2;
                    int level = cmd[4];
                    int team = cmd[5];
                    int baseStat = boxerTable[templateId][20] - 5;
                    // Side 1 uses layer slot 3 and actors[2], facing 1. Any other side uses slot 2
                    // and actors[1].
                    int layerSlot = side == 1 ? 3 : 2;
                    openResource("/" + resourcePaths[4]);
                    // The character sheet is always block 0 of file 4. That file is closed right
                    // after the read, which resets openFileIndex but not lastBlockIndex.
                    byte[] data = readResourceBlock(0);
                    closeResource();
                    loadLayer(data, layerSlot, skin, boxerTable[templateId][14], hair, boxerTable[templateId][12],
                            hairColor, boxerTable[templateId][13], eyes, boxerTable[templateId][14], mouth,
                            boxerTable[templateId][15], 0, boxerTable[templateId][17], 0, boxerTable[templateId][16],
                            0, boxerTable[templateId][18], boxerTable[templateId][21] - 5,
                            boxerTable[templateId][22] - 5, boxerTable[templateId][23] - 5,
                            boxerTable[templateId][24] - 5, baseStat, true, -1);
                    if (side == 1) {
                        actors[2] = new Actor(spriteSheets[layerSlot], 120, 160, null);
                        actors[2].flip = 1;
                    } else {
                        actors[1] = new Actor(spriteSheets[layerSlot], 120, 160, null);
                    }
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
                    stats[10] = boxerTable[stats[9]][26];
                    stats[12] = boxerTable[stats[9]][26];
                    stats[14] = boxerTable[stats[9]][26];
                    stats[11] = boxerTable[stats[9]][27];
                    stats[13] = boxerTable[stats[9]][27];
                    stats[15] = boxerTable[stats[9]][27];
                    stats[16] = 0;
                    stats[17] = 0;
                    stats[18] = 0;
                    stats[29] = baseStat * 80 / 100;
                    stats[30] = 0;
                    if (side == 1) {
                        if (playerTwo != null) {
                            playerTwo.mover = actors[2];
                            playerTwo.state[0] = side;
                            playerTwo.state[1] = -1;
                            playerTwo.state[2] = 0;
                            playerTwo.state[3] = team;
                            playerTwo.state[5] = 175;
                            playerTwo.state[7] = 0;
                            playerTwo.state[8] = 300;
                            playerTwo.state[19] = level;
                            playerTwo.state[9] = templateId;
                            playerTwo.state[10] = boxerTable[templateId][26];
                            playerTwo.state[12] = boxerTable[templateId][26];
                            playerTwo.state[14] = boxerTable[templateId][26];
                            playerTwo.state[11] = boxerTable[templateId][27];
                            playerTwo.state[13] = boxerTable[templateId][27];
                            playerTwo.state[15] = boxerTable[templateId][27];
                            playerTwo.state[16] = 0;
                            playerTwo.state[17] = 0;
                            playerTwo.state[18] = 0;
                            playerTwo.state[29] = baseStat * 80 / 100;
                            playerTwo.state[30] = 0;
                            break;
                        }
                        // Each created Boxer takes the next id, one above the last.
                        playerTwo = new Boxer(actors[2], nextActorId++, 0, stats);
                        break;
                    }
                    GameLogic.initActorBounds(leftActor = new Boxer(actors[1], nextActorId++, 0, stats));
                    break;
                }
                case 19: {
                    int folder = cmd[1];
                    int slot = cmd[3];
                    int offset = cmd[2];
                    if (openFileIndex != folder || offset <= lastBlockIndex) {
                        String name = resourcePaths[folder];
                        openResource("/" + name);
                        openFileIndex = folder;
                    }
                    spriteSheets[slot] = new Sprite();
                    spriteSheets[slot].load(readResourceBlock(offset), 0);
                    lastBlockIndex = offset;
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
                    int skin = boxerTable[templateId][3] % 4;
                    int hair = boxerTable[templateId][4] % 4;
                    int hairColor = boxerTable[templateId][5] % 3;
                    System.out.println("templateId3 " + templateId + " hairId " + boxerTable[templateId][4] + hairColor);
                    int eyes = boxerTable[templateId][6] % 2;
                    int mouth = boxerTable[templateId][7] % 2;
                    int baseStat = boxerTable[templateId][20] - 5;
                    loadLayer(data, slot, skin, boxerTable[templateId][14], hair, boxerTable[templateId][12],
                            hairColor, boxerTable[templateId][13], eyes, boxerTable[templateId][14], mouth,
                            boxerTable[templateId][15], 0, boxerTable[templateId][17], 0, boxerTable[templateId][16],
                            0, boxerTable[templateId][18], boxerTable[templateId][21] - 5,
                            boxerTable[templateId][22] - 5, boxerTable[templateId][23] - 5,
                            boxerTable[templateId][24] - 5, baseStat, preload, entityType);
                    break;
                }
                case 21: {
                    fillBackBuffer(0);
                    break;
                }
                case 22: {
                    if (spriteSheets[2] != null) {
                        spriteSheets[2].release();
                        spriteSheets[2] = null;
                    }
                    if (spriteSheets[3] != null) {
                        spriteSheets[3].release();
                        spriteSheets[3] = null;
                    }
                    if (spriteSheets[113] != null) {
                        spriteSheets[113].release();
                        spriteSheets[113] = null;
                    }
                    if (spriteSheets[1] != null) {
                        spriteSheets[1].release();
                        spriteSheets[1] = null;
                    }
                    SoundPlayer.stop(0);
                    freeResources(savedScript);
                    break;
                }
                case 23: {
                    int slot = cmd[1];
                    if (fontSprites[slot] != null) {
                        fontSprites[slot].release();
                    }
                    fontSprites[slot] = null;
                    break;
                }
                case 24: {
                    int slot = cmd[1];
                    if (slot == 122) {
                        Profile.images[2] = null;
                        Profile.images[3] = null;
                        Profile.images[4] = null;
                        Profile.images[5] = null;
                        Profile.images[6] = null;
                    }
                    if (slot == 120) {
                        Profile.images[0] = null;
                    }
                    if (slot == 127) {
                        Profile.images[7] = null;
                    }
                    if (spriteSheets[slot] != null) {
                        spriteSheets[slot].release();
                        spriteSheets[slot] = null;
                    }
                    break;
                }
                case 25: {
                    closeResource();
                    enterState(19, 0);
                    break;
                }
                case 26: {
                    int slot = cmd[1];
                    if (actors[slot] != null) {
                        Actor actor = actors[slot];
                        if (actor.spriteSheet != null) {
                            actor.spriteSheet.release();
                            actors[slot].spriteSheet = null;
                        }
                        actors[slot] = null;
                    }
                    break;
                }
                case 30: {
                    unloadText(cmd[1]);
                    break;
                }
                case 31: {
                    int mapId = cmd[3];
                    loadAiRules(boxerTable[playerTwo.state[9]][25], mapId);
                    Boxer.comboBuffer[0] = -1;
                    break;
                }
                case 78: {
                    spriteSheets[2] = null;
                    spriteSheets[3] = null;
                    actors[1] = null;
                    actors[2] = null;
                    break;
                }
                default:
                    break;
            }

            ++loadProgress;
        } else {
            finished = true;
            if (currentScene != null) {
                savedScript = currentScene;
            }
            openFileIndex = -1;
            closeResource();
        }
        System.gc();
        return finished;
    }

    // Draws the loading screen: optional tip box and the progress bar.
    static void paintScene(Graphics graphics) {
        if (clearScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        int totalSteps = currentScene.length > 2 ? currentScene.length - 2 : 1;
        if (gameState == 19 || loadProgress == totalSteps >> 1) {
            dirty = true;
        }
        hasLoadingSprite = spriteSheets[97] != null;
        int layoutId = 4;
        int tipFrame = 119;
        if (loadingScreenShown && totalSteps >= 50) {
            if (tipIndex < 0) {
                tipIndex = pickTip(tipCategory);
            }
            if (loadingTips[tipIndex][0] == 0) {
                layoutId = 5;
                tipFrame = 121;
            } else {
                layoutId = 6;
                tipFrame = 120;
            }
            short titleId = loadingTips[tipIndex][1];
            short textId = loadingTips[tipIndex][2];
            if (textData[8] != null) {
                int titleOffset = textStart(8, titleId);
                int titleLength = textSize(8, titleId, titleOffset);
                int textOffset = textStart(8, textId);
                int textLength = textSize(8, textId, textOffset);
                tipTitle = new byte[titleLength];
                tipText = new byte[textLength];
                System.arraycopy(textData[8], titleOffset, tipTitle, 0, titleLength);
                System.arraycopy(textData[8], textOffset, tipText, 0, textLength);
                unloadText(8);
            }
        }
        if (returningFromPromo) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.fillRect(0, 0, 240, 320);
            drawLayout(graphics, fontSprites, null, 0, 0, 0, 120, 272, 33);
        }
        if (dirty) {
            drawBackBuffer(graphics);
            if (loadingScreenShown && totalSteps >= 50) {
                fontSprites[1].setPalette(0);
                drawLayout(graphics, fontSprites, null, 1, tipFrame, 1, GameLogic.getNthMarkX(97, layoutId, 4), GameLogic.getNthMarkY(97, layoutId, 4), 17);
                currentFont = 0;
                drawWrapped(graphics, fontSprites, -1, null, tipTitle, 0, tipTitle.length, GameLogic.getNthMarkX(97, layoutId, 0),
                        GameLogic.getNthMarkY(97, layoutId, 0), 200, tipFrame == 121 ? 75 : 150, 0, 3);
                if (loadProgress >= totalSteps >> 1 && loadingTips[tipIndex][0] == 0) {
                    drawWrapped(graphics, fontSprites, -1, null, tipText, 0, tipText.length, GameLogic.getNthMarkX(97, layoutId, 1),
                            GameLogic.getNthMarkY(97, layoutId, 1), 200, tipFrame == 121 ? 75 : 150, 0, 3);
                }
            }
            dirty = false;
        }
        if (loadingSpriteAtStart) {
            if (gameState == 19) {
                // blinking prompt
                if (frameCounter % 8 < 4) {
                    drawLayout(graphics, fontSprites, null, 1, 150, 0, 120, GameLogic.getNthMarkY(97, layoutId, 2), 17);
                }
            } else if (!loadKeyPressed) {
                drawLayout(graphics, fontSprites, null, 0, 0, 0, 120, GameLogic.getNthMarkY(97, layoutId, 2), 17);
            }
            hasLoadingSprite = true;
            Sprite barSprite = spriteSheets[97];
            int progress = loadProgress;
            int barY = GameLogic.getNthMarkY(97, layoutId, 3);
            int barTotal = totalSteps > 50 ? 50 : totalSteps;
            if (progress > barTotal) {
                progress = barTotal;
            }
            barSprite.drawFrame(graphics, 25, 0, barY, 0);
            int fillWidth = progress * 100 / barTotal * 240 / 100;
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
        int fillWidth = progress * 240 / totalSteps;
        graphics.setColor(16777215);
        graphics.fillRect(0, 280, 240, 11);
        graphics.setColor(16711680);
        graphics.fillRect(0, 280, fillWidth, 11);
    }

    private static void freeResources(int[][] steps) {
        int length = steps.length;
        for (int n = 0; n < length; n++) {
            int[] step = steps[n];
            if (steps[n] != null) {
                switch (step[0]) {
                    case 0:
                        {
                            unloadText(step[1]);
                            break;
                        }
                    case 2:
                        {
                            int slot = step[3];
                            if (fontSprites[slot] != null) {
                                fontSprites[slot].release();
                                fontSprites[slot] = null;
                            }
                            break;
                        }
                    case 3:
                        {
                            int slot = step[3];
                            if (slot != 120 && slot != 127 && spriteSheets[slot] != null) {
                                spriteSheets[slot].release();
                                spriteSheets[slot] = null;
                            }
                            break;
                        }
                    case 5:
                        {
                            int slot = step[1];
                            if (actors[slot] != null) {
                                if (actors[slot].spriteSheet != null) {
                                    actors[slot].spriteSheet.release();
                                    actors[slot].spriteSheet = null;
                                }
                                actors[slot] = null;
                            }
                            break;
                        }
                    case 6:
                        {
                            SoundPlayer.release(step[3]);
                            break;
                        }
                    case 20:
                        {
                            int slot = step[1];
                            if (spriteSheets[slot] != null) {
                                spriteSheets[slot].release();
                                spriteSheets[slot] = null;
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
        if (palette < sprite.paletteCount && sprite.images != null && sprite.images[palette] != null) {
            return true;
        }
        return false;
    }

    private static Sprite ensureParts(Sprite sprite, int slot, int resourceId, int secondResourceId, int palette,
            int firstModule, int lastModule, boolean keepData, boolean flag) {
        if (sprite == null) {
            sprite = new Sprite();
        }
        if (palette == -1 || !hasPalette(sprite, palette)) {
            boolean needsBuild = false;
            if (palette == -1) {
                if (sprite.paletteCount > 0) {
                    // build when any palette is still missing
                    for (int p = 0; p < sprite.paletteCount; p++) {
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
                    sprite.load(readResourceBlock(resourceId), 0);
                } else {
                    sprite.load(readResourceBlock(resourceId), 0);
                    readResourceBlock(secondResourceId);
                }
                if (palette == -1) {
                    for (int p = 0; p < sprite.paletteCount; p++) {
                        sprite.buildImages(p, firstModule, lastModule, -1, null, flag, 100, 100);
                    }
                } else {
                    sprite.buildImages(palette, firstModule, lastModule, -1, null, flag, 100, 100);
                }
                sprite.releaseData();
            }
        }
        return sprite;
    }

    static void applyTemplate(Sprite sprite, int templateId, boolean flag, int mode) {
        int id = templateId;
        int headVariant = boxerTable[id][3] % 4;
        int hairVariant = boxerTable[id][4] % 4;
        int eyeVariant = boxerTable[id][5] % 3;
        System.out.println(new StringBuffer().append("templateId4 ").append(id).append(" hairId ").append(boxerTable[id][4])
                .append(boxerTable[id][5]).toString());
        int bodyVariant = boxerTable[id][6] % 2;
        int legVariant = boxerTable[id][7] % 2;
        int shoeVariant = 0;
        int shirtVariant = 0;
        int extraVariant = 0;
        short skinPalette = boxerTable[id][14];
        short hairPalette = boxerTable[id][12];
        short eyePalette = boxerTable[id][13];
        short shirtPalette = boxerTable[id][16];
        short extraPalette = boxerTable[id][18];
        short shoePalette = boxerTable[id][17];
        short headShade = boxerTable[id][20];
        buildCharacterParts(sprite, headVariant, hairVariant, hairPalette, eyeVariant, eyePalette, bodyVariant, skinPalette,
                legVariant, shoeVariant, shoePalette, shirtVariant, shirtPalette, extraVariant, extraPalette,
                boxerTable[id][21], boxerTable[id][22], boxerTable[id][23],
                boxerTable[id][24], headShade, 0);
    }

    private static void loadLayer(byte[] data, int slot, int headVariant, int spare1, int hairVariant,
            int hairPalette, int eyeVariant, int eyePalette, int bodyVariant, int skinPalette, int legVariant,
            int spare2, int shoeVariant, int shoePalette, int shirtVariant, int shirtPalette, int extraVariant,
            int extraPalette, int skinTint, int bodyTint, int legTint, int shoeTint, int headShade,
            boolean releaseData, int animation) {
        Sprite sprite = new Sprite();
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
        spriteSheets[slot] = sprite;
    }

    // Builds the images of each body part variant and moves them into the default palette slots.
    private static void buildCharacterParts(Sprite sprite, int headVariant, int hairVariant, int hairPalette,
            int eyeVariant, int eyePalette, int bodyVariant, int skinPalette, int legVariant, int shoeVariant,
            int shoePalette, int shirtVariant, int shirtPalette, int extraVariant, int extraPalette, int skinTint,
            int bodyTint, int legTint, int shoeTint, int headShade, int animation) {
        if (savedModuleWidths == null) {
            savedModuleWidths = new short[sprite.moduleWidths.length];
            savedModuleHeights = new short[sprite.moduleWidths.length];
            savedFmoduleX = new short[sprite.fmoduleX.length];
            savedFmoduleY = new short[sprite.fmoduleX.length];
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
        int bodyStart = 8 + bodyVariant * 20;
        int legStart = 48 + legVariant * 14;
        int headStart = 76 + (headVariant << 3);
        int hairStart = 108 + hairVariant * 6;
        int eyeStart = 132 + eyeVariant * 5;
        int shoeStart = 147 + shoeVariant * 9;
        int shirtStart = 156 + shirtVariant * 18;
        int extraStart = 174 + extraVariant * 9;
        if (animation != -1) {
            // only build the modules used by this animation
            for (int n = 0; n < 600; n++) {
                moduleDone[n] = false;
            }
            for (int step = 0; step < sprite.getAnimFrameCount(animation); step++) {
                int frame = sprite.animFrameId(animation, step);
                int moduleCount = sprite.getFrameModuleCount(frame);
                for (int m = 0; m < moduleCount; m++) {
                    int module = sprite.fmoduleIds[sprite.frameFmoduleStart[frame] + m] & 0xff
                            | (sprite.fmoduleFlags[sprite.frameFmoduleStart[frame] + m] & 0xff & 0xc0) << 2;
                    if (!moduleDone[module]) {
                        if (module >= 76 && module < 84) {
                            sprite.buildImages(skinPalette, module + (headVariant << 3), module + (headVariant << 3), -1, null, false, skinTint, headShade);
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
        if (sprite.images[0] == null) {
            sprite.images[0] = new Image[sprite.moduleCount];
        }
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
        return 0;
    }

    static void checkSkipKey() {
        if (GameLogic.isJustPressed(16416)) {
            enterState(2, 0);
            loadKeyPressed = true;
        }
    }

    static void setScreen(int screen, int mode) {
        previousScreen = currentMenu;
        currentMenu = screen;
        selectProgress = 0;
        if (soundEnabled && actionTable[currentMenu][2] != -1) {
            SoundPlayer.playClip(actionTable[currentMenu][2]);
        }
        menuCursor = 3;
        actors[72].setAnim(4);
        if (saveFlags == null) {
            saveFlags = new byte[1];
            saveFlags[0] = 0;
        }
        if (saveFlags[0] == 0) {
            actors[75].setAnim(7);
        }
        if (screen == 1) {
            Profile.resetActor(1, 0);
            cursorAnimIndex = 0;
        }
        if (currentMenu == 8) {
            showPopup(true);
        }
        if (currentMenu == 1) {
            menuCursor = savedMenuCursor;
        }
        enterState(4, screen);
    }

    private static void pushScreen(int screen) {
        screenStack[screenStackSize] = currentMenu;
        screenStackSize++;
        setScreen(screen, 0);
    }

    private static void popScreen() {
        screenStackSize--;
        setScreen(screenStack[screenStackSize], 0);
    }
    
    static void updateMenu()
    {
        if (Game.dirty && Game.currentMenu == 0)
        {
            Game.menuCursor = 3;
        }
        if (Game.confirmStep >= 0)
        {
            if (GameLogic.isJustPressed(32768))
            {
                Game.confirmStep++;
                if (Game.confirmStep == 1)
                {
                    switch (Game.confirmAction)
                    {
                        // Wipes all progress. difficultyBoosted is cleared so that loadGameTables
                        // reloads, and records 2 and 1 are written again around the reload.
                        case 0:
                            saveRecord(2);
                            Game.bestScore = 0;
                            Game.bestTime = 60000000L;
                            Game.winCount = 0;
                            Game.bonusA = 0;
                            Game.bonusB = 0;
                            Game.bonusC = 0;
                            Game.coinCount = 0;
                            Game.bonusTime = 18000000L;
                            Game.cursorX2 = 0;
                            Game.cursorY2 = 0;
                            Board.resetDefaults();

                            for (int index = 0; index < Game.unlockFlags.length; ++index)
                            {
                                Game.unlockFlags[index] = false;
                            }

                            for (int index = 0; index < Game.bonusTable.length; ++index)
                            {
                                Game.bonusTable[index][8] = 0;
                            }

                            Game.creditsTotal = 0;
                            SoundPlayer.soundEnabled = true;
                            Game.soundOn = true;
                            Game.gameStarted = false;
                            Profile.clear();
                            saveRecord(2);
                            saveRecord(1);
                            Profile.refresh();
                            Game.difficultyBoosted = false;
                            loadGameTables();
                            saveRecord(1);
                            Profile.refresh();
                            break;

                        case 1:
                            Game.difficultyBoosted = false;
                            loadGameTables();
                            saveRecord(1);
                            Profile.refresh();
                            break;

                        case 2:
                            GloftKOFI.midlet.destroyApp(true);
                            break;

                        // Only game mode 6 arranges a resume through pendingState 999. The
                        // cursor goes back to where it was last left on menu 1.
                        case 3:
                            GameLoop.setPaused(false);
                            Game.pendingMenu = -1;

                            switch (Game.stateBeforePause)
                            {
                                case 6:
                                    Game.pendingState = 999;
                                    Game.resumePending = true;
                                    break;

                                default:
                                    break;
                            }

                            Game.menuCursor = Game.savedMenuCursor;
                            break;

                        case 4:
                            Game.tipCategory = 2;
                            setLevel(0);
                            Game.fightType = 7;
                            Game.lessonStep = 0;
                            int lastScript = Game.boxerTable.length - 1;
                            Game.selectedLevel = 1;
                            loadScene(buildScriptTable(0, Game.selectedLevel, 3, lastScript, 1, true), true);
                            break;

                        default:
                            break;
                    }

                    if (Game.confirmAction == 4)
                    {
                        Game.confirmStep = -1;
                    }
                }

                // no second prompt: skip straight past it
                if (Game.confirmAltTextId == -1)
                {
                    Game.confirmStep++;
                }

                if (Game.confirmStep >= 2)
                {
                    if (Game.confirmAction == 4)
                    {
                        runMenuAction(Game.pendingMenu);
                        Game.pendingMenu = -1;
                    }

                    Game.confirmStep = -1;
                }

                Game.dirty = true;
            }

            if (GameLogic.isJustPressed(65536) && Game.confirmStep < 1)
            {
                Game.confirmStep = -1;

                if (Game.confirmAction == 4)
                {
                    Game.confirmStep = 1;
                }
                else
                {
                    SoundPlayer.startClip(0);
                }

                Game.resumePending = false;
                Game.dirty = true;
            }
            return;
        }

        short[] menu = Game.actionTable[Game.currentMenu];

        if (Game.currentMenu == 1 || Game.currentMenu == 2 || Game.currentMenu == 4 || Game.currentMenu == 8 || Game.currentMenu == 5)
        {
            Game.actors[72].update(Game.frameDelta);
        }

        if (Game.currentMenu == 1 && Game.saveFlags[0] == 0)
        {
            Game.actors[75].update(Game.frameDelta);
        }

        if (Game.bubbleShown)
        {
            runMenuAction(64);
        }

        if (!Game.selecting)
        {
            if ((Game.inputMask & 1028) != 0 || GameLogic.isLongHeld(1028))
            {
                Game.menuCursor--;

                if (menu[Game.menuCursor] == -1)
                {
                    Game.menuCursor--;
                }

                if (Game.menuCursor < 3)
                {
                    Game.menuCursor = menu.length - 3;
                }

                // Cursor animations only step forward for moves not reported by isLongHeld, and they
                // cycle through cursorAnims in order.
                if (Game.currentMenu == 1 && !GameLogic.isLongHeld(1028) && Game.actors[1] != null)
                {
                    Game.actors[1].playAnim(Game.cursorAnims[Game.cursorAnimIndex], 0);
                    Game.cursorAnimIndex = (Game.cursorAnimIndex + 1) % Game.cursorAnims.length;
                }

                if (Game.currentMenu == 8)
                {
                    showPopup(false);
                }

                if (Game.currentMenu == 1)
                {
                    Game.savedMenuCursor = Game.menuCursor;
                }
            }
            else if ((Game.inputMask & 2304) == 0 && !GameLogic.isLongHeld(2304))
            {
                // The second-to-last entry is the action for this key mask and the last entry is
                // the action for the 32768 mask; -1 means none.
                if (GameLogic.isJustPressed(65536))
                {
                    if (menu[menu.length - 2] != -1)
                    {
                        runMenuAction(menu[menu.length - 2]);
                    }
                }
                else if (GameLogic.isJustPressed(32768))
                {
                    if (menu[menu.length - 1] != -1)
                    {
                        runMenuAction(menu[menu.length - 1]);
                    }
                }
                else if ((Game.inputMask & 16416) != 0)
                {
                    // Selection plays animation 5 on actors[73]. Navigation stays blocked until
                    // it finishes, and only then is the item under the cursor handled.
                    Game.selecting = true;
                    Game.selectProgress = 50;
                    Game.actors[73].playAnim(5, 0);
                }
            }
            else
            {
                Game.menuCursor++;

                if (menu[Game.menuCursor] == -1)
                {
                    Game.menuCursor++;
                }

                if (Game.menuCursor > menu.length - 3)
                {
                    Game.menuCursor = 3;
                }

                if (Game.currentMenu == 1 && !GameLogic.isLongHeld(2304) && Game.actors[1] != null)
                {
                    Game.actors[1].playAnim(Game.cursorAnims[Game.cursorAnimIndex], 0);
                    Game.cursorAnimIndex = (Game.cursorAnimIndex + 1) % Game.cursorAnims.length;
                }

                if (Game.currentMenu == 8)
                {
                    showPopup(false);
                }

                if (Game.currentMenu == 1)
                {
                    Game.savedMenuCursor = Game.menuCursor;
                }
            }
        }

        if (Game.selecting)
        {
            if (Game.actors[73].isFinished())
            {
                Game.selecting = false;
                runMenuAction(menu[Game.menuCursor]);
            }
            else
            {
                Game.actors[73].update(Game.frameDelta);
            }
        }

        if (Game.currentMenu == 1 && Game.actors[1] != null)
        {
            if (Game.actors[1].isFinished())
            {
                Game.actors[1].setFrame(0);
            }
        }

        if (Game.battleState != -1 && Game.battleState != 999)
        {
            // The step eases toward 110 and shrinks as it gets closer. From offset 0 with
            // frameDelta 40 it is 110*20/110 = 20. Integer division stalls it short of 110: with
            // frameDelta 40, (110-105)*20/110 = 0, so it stops at 105 or above. A frameDelta above
            // 220 gives a step bigger than the remaining distance and overshoots 110.
            int step = ((110 - Game.slideOffset) * ((int)Game.frameDelta >> 1)) / 110;
            Game.slideOffset = Game.slideOffset + step;
            Game.dirty = step > 0;
        }

        if (Game.currentMenu == 1 || Game.currentMenu == 2)
        {
            if (Game.actors[1] != null)
            {
                Profile.updateActor(1, Game.frameDelta);
            }
        }

        if (Game.selecting)
        {
            // Selection progress starts at 50, grows by a quarter of frameDelta per update, and is
            // capped at 110.
            Game.selectProgress = (int)(Game.selectProgress + (Game.frameDelta >> 2));

            if (Game.selectProgress > 110)
            {
                Game.selectProgress = 110;
            }
        }

        if (Game.currentMenu == 0)
        {
            if (Game.actors[74].animId != 6)
            {
                Game.actors[74].playAnim(6, -1);
            }

            Game.actors[74].update(Game.frameDelta);
        }

        if (Game.currentMenu == 8 && System.currentTimeMillis() > Game.scrollTime + 2000L && Game.animating)
        {
            Game.scrollY -= (Game.frameDelta << 1);

            if ((Game.scrollY >> 8) == 235)
            {
                Game.scrollTime = System.currentTimeMillis();
            }

            // The text has scrolled past its own height, so it goes back to scrollStartY and pauses
            // again. The limit is 235 minus the text height, so a 300-pixel text gives -65.
            if ((Game.scrollY >> 8) < Game.scrollLimit)
            {
                int[] tileInfo = GameLogic.frameBounds(Game.spriteSheets[97], 70);

                int textBase = 81;

                if (Game.currentMenu == 8)
                {
                    textBase = 144;
                }

                Game.scrollLimit = 235 - getHeight(Game.fontSprites, null, 1, textBase + Game.menuCursor - 3, 0, tileInfo[2] - 10, 999999, 0);
                Game.scrollY = (Game.scrollStartY << 8);
                Game.scrollTime = System.currentTimeMillis();
            }
        }

        Game.dirty = true;
    }
    
    static void drawMainMenu(final Graphics graphics) {
        int offsetY = 10;
        if (Game.dirty) {
            if (Game.battleState != -1 && Game.pendingState != -1 && Game.battleState != 999) {
                offsetY = 0;
                scrollBackground(Game.cameraX, 0, Game.cameraPanAngle);
                GameLoop.renderScene(graphics, true);
                graphics.setColor(0);
                if (Game.battleState == 20) {
                    graphics.fillRect(0, 0, 240, 320);
                }
                else {
                    graphics.fillRect(0, 57, 240, 263);
                }
            }
            else if (Game.currentMenu != 0) {
                Game.spriteSheets[97].drawFrame(Game.backBufferGraphics, 30, 0, 0, 0);
            }
            if (Game.battleState == -1 || Game.battleState == 999) {
                graphics.setClip(0, 0, 240, 320);
            }
            final Sprite font = Game.fontSprites[Game.menuStyles[Game.menuStyle][0]];
            final short fontIndex = Game.menuStyles[Game.menuStyle][0];
            final short[] menu = Game.actionTable[Game.currentMenu];
            final int lineHeight = font.lineHeight[0] & 0xFF;
            final short spacing = Game.menuStyles[Game.menuStyle][4];
            final int totalHeight = (menu.length - 4 - 1) * lineHeight + spacing * (menu.length - 4 - 2);
            int x;
            int y;
            int anchor;
            switch (Game.currentMenu) {
                case 1:
                case 2: {
                    final int top = Game.menuStyles[Game.menuStyle][3] - (totalHeight >> 1);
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
                    final int top = Game.menuStyles[Game.menuStyle][3] - (totalHeight >> 1);
                    y = top + offsetY;
                    anchor = 17;
                    break;
                }
            }
            if (Game.running) {
                drawBackBuffer(graphics);
                Game.spriteSheets[97].drawFrame(graphics, 30, 0, 0, 0);
            }
            if (menu[1] != -1 && (Game.battleState == -1 || Game.battleState == 999)) {
                font.setPalette(0);
                if (Game.currentMenu == 0) {
                    drawLayout(graphics, Game.fontSprites, null, menu[0], menu[1], 1, 120, y - 30, 17);
                }
                else {
                    drawLayout(graphics, Game.fontSprites, null, menu[0], menu[1], 1, 120, 13, 17);
                }
            }
            if (Game.currentMenu == 1 && Game.actors[1] != null) {
                Profile.drawActor(graphics, 1, 114, -18, 150, 170, 1);
            }
            for (int item = 3; item < menu.length - 2; ++item) {
                if (Game.actionTable[Game.currentMenu][item] != -1) {
                    if (item == Game.menuCursor) {
                        if (Game.currentMenu == 1 && Game.actionTable[Game.currentMenu][item] == 6) {
                            font.setPalette(1);
                        }
                        else {
                            font.setPalette(0);
                        }
                        drawLayout(graphics, Game.fontSprites, null, menu[0], menu[item], fontIndex, x, y, anchor);
                        if (Game.currentMenu != 0) {
                            final int[] tileInfo = GameLogic.frameBounds(Game.spriteSheets[97], 49);
                            int markerX;
                            if (anchor == 17) {
                                markerX = 120 - (tileInfo[2] >> 1);
                            }
                            else {
                                markerX = x;
                            }
                            final int markerY = y - spacing / 2 - 1;
                            if (Game.selecting) {
                                Game.actors[73].setPosition(markerX, markerY);
                                Game.actors[73].paint(graphics);
                            }
                            else {
                                Game.spriteSheets[97].drawPart(49, markerX, markerY, 0);
                            }
                        }
                        else if (Game.actors[74].animId == 6) {
                            Game.actors[74].setPosition(x - 6, y);
                            Game.actors[74].paint(graphics);
                        }
                        if (Game.currentMenu == 1 || Game.currentMenu == 2 || Game.currentMenu == 8) {
                            Game.actors[72].setPosition(x + 4 + layoutLine(Game.fontSprites[fontIndex], menu[0], menu[item]), y + 4);
                            Game.actors[72].paint(graphics);
                        }
                        // The badge after item 6 on menu 1 shows until saveFlags[0] is set, which
                        // openPromo does the first time a stage starts.
                        if (Game.currentMenu == 1 && Game.actionTable[Game.currentMenu][item] == 6 && Game.saveFlags[0] == 0) {
                            final int[] bounds = Game.actors[72].getBounds();
                            final int badgeX = x + 4 + (bounds[2] - bounds[0]) + layoutLine(Game.fontSprites[fontIndex], menu[0], menu[item]);
                            Game.actors[75].setPosition(badgeX, y);
                            Game.actors[75].paint(graphics);
                        }
                    }
                    else {
                        if (Game.currentMenu == 1 && Game.actionTable[Game.currentMenu][item] == 6) {
                            font.setPalette(1);
                            if (Game.saveFlags[0] == 0) {
                                final int[] bounds = Game.actors[72].getBounds();
                                final int badgeX = x + 4 + (bounds[2] - bounds[0]) + layoutLine(Game.fontSprites[fontIndex], menu[0], menu[item]);
                                Game.actors[75].setPosition(badgeX, y);
                                Game.actors[75].paint(graphics);
                            }
                        }
                        else {
                            font.setPalette(Game.menuStyles[Game.menuStyle][2]);
                        }
                        drawLayout(graphics, Game.fontSprites, null, menu[0], menu[item], fontIndex, x, y, anchor);
                        GameLogic.frameBounds(Game.spriteSheets[97], 49);
                    }
                    y += lineHeight + spacing;
                }
            }
            if (Game.currentMenu == 2) {
                Game.spriteSheets[113].drawFrame(graphics, Game.menuCursor - 3, 126, 114, 0);
                // The lock overlay is drawn unless the item's unlockState is 1 or optionSeven is
                // set.
                if (Profile.levelStates[Game.menuCursor - 3] != 1 && !Game.optionSeven) {
                    Game.spriteSheets[113].drawFrame(graphics, 5, 126, 114, 0);
                    drawCachedIndexed(graphics, Game.fontSprites, 1, null, 1, 106, 0, 126, 114, 120, 85, 0, 3);
                }
            }
            else if (Game.currentMenu == 8) {
                Game.spriteSheets[97].drawFrame(graphics, 70, 3, 230, 0);
                final int[] box = GameLogic.frameBounds(Game.spriteSheets[97], 70);
                graphics.setClip(8, 233, box[2] - 10, box[3] - 10);
                Game.fontSprites[0].setPalette(0);
                int textBase = 81;
                int altTextBase = 87;
                boolean useAltText = false;
                if (Game.currentMenu == 8) {
                    textBase = 144;
                    altTextBase = 147;
                    if (Profile.itemInfo[Game.menuCursor - 3][2] == 1) {
                        useAltText = true;
                    }
                }
                else if (!Game.unlockFlags[Game.menuCursor - 3]) {
                    useAltText = true;
                }
                int textId;
                // Items flagged in itemInfo[...][2] show the alternate text unless hideTitle is
                // set.
                if (useAltText && !Game.hideTitle) {
                    textId = altTextBase + Game.menuCursor - 3;
                }
                else {
                    textId = textBase + Game.menuCursor - 3;
                }
                drawCachedSimple(graphics, Game.fontSprites, null, 1, textId, 0, 8, Game.scrollY >> 8, box[2] - 10, 999999, 0, 20);
                graphics.setClip(0, 0, 240, 320);
            }
            if (Game.confirmStep >= 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 305);
                int textId = 0;
                if (Game.confirmStep == 0) {
                    textId = Game.confirmTextId;
                    drawStatusBar(1, 45, 1, 44, true);
                }
                else if (Game.confirmStep == 1) {
                    textId = Game.confirmAltTextId;
                    drawStatusBar(-1, -1, 1, 76, true);
                }
                final int boxHeight = getHeight(Game.fontSprites, null, 1, textId, 1, 220, 999999, 0) + 20;
                final int boxY = 160 - boxHeight / 2;
                GameLogic.fillGradientBar(graphics, 0, boxY - 20, 240, 20, 16777216, -587202560);
                GameLogic.fillGradientBar(graphics, 0, boxY + boxHeight, 240, 20, -587202560, 16777216);
                drawCachedIndexed(graphics, Game.fontSprites, 0, null, 1, textId, 1, 10, boxY, 220, boxHeight, 0, 3);
            }
            else {
                int leftText;
                int leftLabel;
                int rightText;
                int rightLabel;
                if (Game.currentMenu == 2 && Profile.levelStates[Game.menuCursor - 3] != 1) {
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
            Game.dirty = false;
        }
    }

    static void openPromo() {
        final short textId = Game.actionTable[Game.currentMenu][0];

        final int textOffset = textStart(textId, 38);
        final int textLength = textSize(textId, 38, textOffset);
        final String text = new String(Game.textData[textId], textOffset, textLength);

        if (Game.saveFlags[0] == 0) {
            Game.saveFlags[0] = 1;
            saveRecordBytes(3, Game.saveFlags);
        }
        SoundPlayer.stopClip();
        Promo.start(text, 0);
        freeResources(Game.resourceGroups[1]);
        if (Profile.loadedSprites != null) {
            for (int i = 0; i < Profile.loadedSprites.length; ++i) {
                Profile.loadedSprites[i] = null;
            }
        }
        if (Profile.images != null) {
            for (int j = 0; j < Profile.images.length; ++j) {
                Profile.images[j] = null;
            }
        }
        enterState(16, 0);
    }

    // Runs the menu action for the current screen; action 40 forwards to the selected entry's action.
    private static void runMenuAction(int key) {
        switch (currentMenu) {
            case 0:
                // Keys 44 and 45 switch sound on or off and then leave this screen. Only 44 starts
                // music, and only when battleState is -1 or 999.
                if (key != 40) {
                    if (key == 44) {
                        SoundPlayer.soundEnabled = true;
                        if (previousScreen == -1) {
                            enterState(3, 0);
                        } else {
                            popScreen();
                        }
                        if (battleState == -1 || battleState == 999) {
                            SoundPlayer.playClip(0);
                        }
                    } else if (key == 45) {
                        SoundPlayer.soundEnabled = false;
                        SoundPlayer.stopClip();
                        if (previousScreen == -1) {
                            enterState(3, 0);
                        } else {
                            popScreen();
                        }
                        return;
                    }
                    return;
                }
                runMenuAction(actionTable[currentMenu][menuCursor]);
                break;
            case 1:
                switch (key) {
                    case 1:
                        dirty = true;
                        return;
                    case 4:
                        // While soundOn is set, the action is deferred: the flag is cleared, the
                        // requested action is kept in pendingMenu, and a pending call is queued
                        // instead.
                        if (soundOn) {
                            soundOn = false;
                            pendingMenu = 4;
                            openConfirm(156, 157, 4);
                            return;
                        }
                        tipCategory = 0;
                        setLevel(0);
                        fightType = 0;
                        selectedLevel = 1 + nextRandom() % 3;
                        openSelectScreen(9, 0, 0, 1);
                        return;
                    case 5:
                        actionTable[5][3] = (short) (SoundPlayer.soundEnabled ? 53 : 54);
                        actionTable[6][3] = (short) (SoundPlayer.soundEnabled ? 53 : 54);
                        actionTable[5][4] = (short) (SoundPlayer.vibrationEnabled ? 55 : 56);
                        actionTable[6][4] = (short) (SoundPlayer.vibrationEnabled ? 55 : 56);
                        pushScreen(5);
                        return;
                    case 6:
                        openPromo();
                        return;
                    case 7:
                        showHelp();
                        return;
                    case 8:
                        enterState(18, 0);
                        menuItemCount = textEnds[3].length;
                        scrollSpeed = -5;
                        aboutScrollY = 245;
                        // The key text is built only once, from string 1 of text row 3 plus
                        // keySuffix. Row 3 must already be loaded, as the textEnds[3] read above
                        // also requires.
                        if (derivedKey == null) {
                            int start = textStart(3, 1);
                            int size = textSize(3, 1, start);
                            byte[] text = textData[3];
                            derivedKey = Profile.encodeName(new String(text, start, size).concat(keySuffix));
                        }
                        labelOptions = Profile.encodeName("KO LEGENDS");
                        return;
                    case 9:
                        openConfirm(154, -1, 2);
                        SoundPlayer.stopClip();
                        return;
                    case 17:
                        if (!Profile.started) {
                            pushScreen(4);
                            menuCursor += difficultyLevel;
                            actionKind = 0;
                            return;
                        }
                        Profile.enterHub(20);
                        enterState(5, 0);
                        return;
                    case 40:
                        runMenuAction(actionTable[currentMenu][menuCursor]);
                        return;
                    case 51:
                        if (soundOn) {
                            soundOn = false;
                            pendingMenu = 51;
                            openConfirm(156, 157, 4);
                            return;
                        }
                        tipCategory = 0;
                        pushScreen(4);
                        actionKind = 2;
                        menuCursor += difficultyLevel;
                        return;
                    case 52:
                        tipCategory = 0;
                        setLevel(1);
                        fightType = 3;
                        selectedLevel = 1;
                        loadScene(buildScriptTable(0, 1, 3, 0, 1, false), true);
                        return;
                    case 64:
                        pushScreen(7);
                        return;
                    case 113:
                        enterState(17, 0);
                        spriteSheets[97].drawFrame(backBufferGraphics, 30, 0, 0, 0);
                        return;
                    default:
                        return;
                }
            case 2:
                // On the level list, every key except back (1) is ignored unless the entry at
                // menuCursor - 3 has level state 1 or optionSeven is on. This implies menuCursor is
                // at least 3 here.
                if (Profile.levelStates[menuCursor - 3] != 1 && !optionSeven && key != 1) {
                    return;
                }
                switch (key) {
                    case 1:
                        popScreen();
                        return;
                    case 16:
                        fightType = 0;
                        selectedLevel = 6;
                        openSelectScreen(3, 0, 0, 0);
                        return;
                    case 15:
                        fightType = 0;
                        selectedLevel = 5;
                        openSelectScreen(3, 0, 0, 0);
                        return;
                    case 11:
                        fightType = 0;
                        selectedLevel = 1;
                        openSelectScreen(3, 0, 0, 0);
                        return;
                    case 12:
                        fightType = 0;
                        selectedLevel = 2;
                        openSelectScreen(3, 0, 0, 0);
                        return;
                    case 13:
                        fightType = 0;
                        selectedLevel = 3;
                        openSelectScreen(3, 0, 0, 0);
                        return;
                    case 14:
                        fightType = 0;
                        selectedLevel = 4;
                        openSelectScreen(3, 0, 0, 0);
                        return;
                    case 40:
                        runMenuAction(actionTable[currentMenu][menuCursor]);
                        return;
                }
                return;
            case 3:
                switch (key) {
                    case 1:
                        GameLoop.setPaused(false);
                        return;
                    case 19:
                        GameLoop.setPaused(false);
                        SoundPlayer.playPending();
                        return;
                    case 20:
                        openConfirm(154, -1, 2);
                        return;
                    case 21:
                        openConfirm(155, -1, 3);
                        return;
                    case 5:
                        actionTable[5][3] = (short) (SoundPlayer.soundEnabled ? 53 : 54);
                        actionTable[6][3] = (short) (SoundPlayer.soundEnabled ? 53 : 54);
                        actionTable[5][4] = (short) (SoundPlayer.vibrationEnabled ? 55 : 56);
                        actionTable[6][4] = (short) (SoundPlayer.vibrationEnabled ? 55 : 56);
                        pushScreen(6);
                        return;
                    case 7:
                        showHelp();
                        return;
                    case 64:
                        pushScreen(7);
                        return;
                    case 40:
                        runMenuAction(actionTable[currentMenu][menuCursor]);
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
                            Profile.difficulty = 0;
                            Profile.enterHub(20);
                            enterState(5, 0);
                            return;
                        } else if (actionKind == 1) {
                            setLevel(0);
                            Profile.difficulty = 0;
                            // This break falls through to the popScreen after the switch. It is the
                            // only path in this case that returns to the previous screen.
                            break;
                        } else {
                            setLevel(0);
                            pushScreen(2);
                            return;
                        }
                    case 24:
                        if (actionKind == 0) {
                            setLevel(1);
                            Profile.difficulty = 1;
                            Profile.enterHub(20);
                            enterState(5, 0);
                            return;
                        } else if (actionKind == 1) {
                            setLevel(1);
                            Profile.difficulty = 1;
                            break;
                        } else {
                            setLevel(1);
                            pushScreen(2);
                            return;
                        }
                    case 25:
                        if (actionKind == 0) {
                            setLevel(2);
                            Profile.difficulty = 2;
                            Profile.enterHub(20);
                            enterState(5, 0);
                            return;
                        } else if (actionKind == 1) {
                            setLevel(2);
                            Profile.difficulty = 2;
                            break;
                        } else {
                            setLevel(2);
                            pushScreen(2);
                            return;
                        }
                    case 40:
                        runMenuAction(actionTable[currentMenu][menuCursor]);
                        return;
                    default:
                        return;
                }
                popScreen();
                return;
            case 5:
            case 6:
                switch (key) {
                    case 1:
                        popScreen();
                        return;
                    case 7:
                        showHelp();
                        return;
                    case 22:
                        pushScreen(4);
                        actionKind = 1;
                        menuCursor += difficultyLevel;
                        return;
                    case 28:
                        tipCategory = 2;
                        setLevel(0);
                        fightType = 7;
                        lessonStep = 0;
                        // With an empty boxerTable this is -1.
                        int lastEnemy = boxerTable.length - 1;
                        selectedLevel = 1;
                        loadScene(buildScriptTable(0, selectedLevel, 1, lastEnemy, 1, true), true);
                        return;
                    case 40:
                        runMenuAction(actionTable[currentMenu][menuCursor]);
                        return;
                    case 47:
                        openConfirm(153, 57, 0);
                        return;
                    case 48:
                        openConfirm(151, 152, 1);
                        return;
                    case 53:
                        SoundPlayer.soundEnabled = false;
                        SoundPlayer.stopClip();
                        actionTable[5][3] = 54;
                        actionTable[6][3] = 54;
                        dirty = true;
                        return;
                    case 54:
                        SoundPlayer.soundEnabled = true;
                        actionTable[5][3] = 53;
                        actionTable[6][3] = 53;
                        SoundPlayer.playClip(9);
                        dirty = true;
                        return;
                    case 55:
                        SoundPlayer.vibrationEnabled = false;
                        actionTable[5][4] = 56;
                        actionTable[6][4] = 56;
                        dirty = true;
                        return;
                    case 56:
                        SoundPlayer.vibrationEnabled = true;
                        SoundPlayer.startVibration(200);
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
                        popScreen();
                        return;
                    case 66:
                        aiDisabled = false;
                        actionTable[7][3] = 67;
                        dirty = true;
                        break;
                    case 67:
                        aiDisabled = true;
                        actionTable[7][3] = 66;
                        dirty = true;
                        break;
                    case 68:
                        autoWin = false;
                        actionTable[7][4] = 69;
                        dirty = true;
                        break;
                    case 69:
                        autoWin = true;
                        autoLose = false;
                        actionTable[7][4] = 68;
                        actionTable[7][5] = 71;
                        dirty = true;
                        break;
                    case 70:
                        autoLose = false;
                        actionTable[7][5] = 71;
                        dirty = true;
                        break;
                    case 71:
                        autoLose = true;
                        autoWin = false;
                        actionTable[7][5] = 70;
                        actionTable[7][4] = 69;
                        dirty = true;
                        break;
                    case 72:
                        showFps = false;
                        actionTable[7][6] = 73;
                        dirty = true;
                        break;
                    case 73:
                        showFps = true;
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

    private static void openConfirm(int textId, int altTextId, int action) {
        // confirmStep is reset so a newly queued call starts from its first step.
        confirmStep = 0;
        confirmTextId = textId;
        confirmAltTextId = altTextId;
        confirmAction = action;
    }

    private static void showPopup(boolean keepClip) {
        int textBase = 87;
        int[] rect = GameLogic.frameBounds(spriteSheets[97], 70);
        scrollStartY = rect[3] + 230 - 5;
        scrollY = 60160;

        if (currentMenu == 8) {
            textBase = 144;
        } else if (unlockFlags[menuCursor - 3] || hideTitle) {
            textBase = 81;
        }

        // The text column depends on the entry: menuCursor 5 with the default base 87 reads column
        // 89. The base is 144 on screen 8, and 81 once the entry is unlocked or hideTitle is set.
        int h = getHeight(fontSprites, null, 1, textBase + menuCursor - 3, 0, rect[2] - 10, 999999, 0);

        // This is an assignment, not a comparison. animating becomes true only when the measured
        // text is taller than the box, and only then does the scroll start at scrollLimit = 235 - h.
        if (animating = h > rect[3] - 5) {
            if (!keepClip) {
                scrollY = 60160;
            }
            scrollLimit = 235 - h;
            scrollTime = System.currentTimeMillis();
        }
    }

    private static void showHelp() {
        backBufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        helpPageCount = 6;
        helpPage = 0;
        enterState(14, 0);
    }

    static void updateHelp() {
        if (GameLogic.isJustPressed(65536)) {
            actionPressed = true;
            enterState(4, 0);
        }

        if (GameLogic.isJustPressed(32768) || (inputMask & 8256) != 0 || (inputMask & 16416) != 0) {
            // Pages wrap around in both directions. With helpPageCount 6, going forward from page 5
            // gives 0, and going back from 0 gives 5.
            if (++helpPage >= helpPageCount) {
                helpPage = 0;
            }
            dirty = true;
        } else if ((inputMask & 4112) != 0) {
            if (--helpPage < 0) {
                helpPage = helpPageCount - 1;
            }
            dirty = true;
        }
    }

    static void drawHelp(Graphics g) {
        if (dirty) {
            spriteSheets[97].drawFrame(g, 30, 0, 0, 0);
            fontSprites[1].setPalette(0);
            drawLayout(g, fontSprites, null, 1, 7, 1, 120, 5, 17);

            fontSprites[0].setPalette(0);
            drawLayout(g, fontSprites, null, 2, helpPage, 0, 120, 80, 3);

            // Page numbers are shown one-based, so index 0 appears as 1 of helpPageCount. They are
            // set before the layout at column 80 is drawn.
            setTextArg(0, helpPage + 1);
            setTextArg(1, helpPageCount);

            drawLayout(g, fontSprites, null, 1, 80, 0, 120, 280, 17);
            drawCachedIndexed(g, fontSprites, 0, null, 2, 6 + helpPage, 0, 60, 84, 120, 168, 0, 3);

            spriteSheets[97].paintAnimFrame(g, 11, 0, 20, 160, 0);
            spriteSheets[97].paintAnimFrame(g, 12, 0, 220, 160, 0);

            drawPanel(1, 1, 1, 78);
        }
    }

    static void openResource(String path) {
        closeResource();
        try {
            resourceStream = path.getClass().getResourceAsStream(path);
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
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }
        int size = resourceOffsets[index + 1] - resourceOffsets[index];
        if (size == 0) {
            return null;
        }
        try {
            if (index < resourcePos) {
                return null;
            }
            for (int skip = resourceOffsets[index] - resourceOffsets[resourcePos]; skip > 0; ) {
                int skipped = (int) resourceStream.skip(skip);
                skip -= skipped;
            }
            buffer = new byte[size];
            // A read may return fewer bytes than asked, so it is repeated until the block is full.
            for (int got = 0, n; got < size && (n = resourceStream.read(buffer, got, size - got)) > 0; got += n) {
            }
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
                // again, and folder -1 makes the next script load reopen its file.
                resourcePos = 0;
                resourceStream = null;
            } catch (Exception ignored) {}
        }
        openFileIndex = -1;
        resourceOffsets = null;
        resourceCount = 0;
        System.gc();
    }

    static void ensureRecords(int count) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("a", true);
            if (rs.getNumRecords() == 0) {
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
        int count = GameLogic.readInt(data, offset);
        offset += 4;
        textEnds[index] = new short[count];
        for (int i = 0; i < count; i++) {
            textEnds[index][i] = (short) GameLogic.readInt(data, offset);
            offset += 4;
        }
        // Each entry of textEnds[index] is the end offset of one string, and the last one is the
        // total text length. The count must be at least 1, and the mask reads the offsets as
        // unsigned, up to 65535.
        textData[index] = new byte[textEnds[index][count - 1] & 0xFFFF];
        for (int i = 0; i < textData[index].length; i++) {
            textData[index][i] = data[offset++];
        }
    }

    private static void unloadText(int index) {
        textEnds[index] = null;
        textData[index] = null;
        System.gc();
    }

    static int textStart(int row, int col) {
        if (row < 0 || row >= 13 || textData[row] == null || textEnds[row] == null || col < 0 || col >= textEnds[row].length) {
            return -1;
        }
        return col == 0 ? 0 : textEnds[row][col - 1] & 0xFFFF;
    }

    static int textSize(int row, int col, int start) {
        if (row < 0 || row >= 13 || textData[row] == null || textEnds[row] == null || col < 0 || col >= textEnds[row].length || start < 0) {
            return -1;
        }
        return (textEnds[row][col] & 0xFFFF) - start;
    }

    static void setTextArg(int index, int value) {
        if (index < 10) {
            argValues[index] = value;
        }
    }

    public static boolean drawCachedIndexed(Graphics g, Sprite[] commands, int index, Sprite sprite, int row, int col, int font, int x, int y, int width, int height, int start, int anchor) {
        // Paging state is reset only when a different string is drawn. Redrawing the same row and
        // col keeps lineCount and textBlockCount between calls.
        if (row != cacheRow || col != cacheCol) {
            textBlockCount = 0;
            lineCount = 0;
            cacheRow = row;
            cacheCol = col;
            currentFont = (byte) font;
            currentLineGap = commands[font].lineGapSize();
            currentPalette = (byte) index;
            argIndex = 0;
        }
        int offset = textStart(row, col);
        int length = textSize(row, col, offset);
        return drawWrapped(g, commands, index, null, textData[row], offset, length, x, y, width, height, start, anchor);
    }

    public static boolean drawCachedSimple(Graphics g, Sprite[] commands, Sprite sprite, int row, int col, int font, int x, int y, int width, int height, int start, int anchor) {
        if (row != cacheRow || col != cacheCol) {
            textBlockCount = 0;
            lineCount = 0;
            cacheRow = row;
            cacheCol = col;
            currentFont = (byte) font;
            currentLineGap = commands[font].lineGapSize();
            currentPalette = 0;
            argIndex = 0;
        }
        int offset = textStart(row, col);
        int length = textSize(row, col, offset);
        return drawWrapped(g, commands, -1, null, textData[row], offset, length, x, y, width, height, start, anchor);
    }
   
   public static int layoutWidth(Sprite[] fonts, Sprite tiles, int textIndex, int col, int startFont, int maxWidth, int maxHeight, int block) {
      // The layout is reused while the same text row and column are requested; any other request
      // resets the shared line and block state. Each layout leaves textBlockCount at 1 or more, so
      // the check below lays out again only after a reset.
      if (textIndex != cacheRow || col != cacheCol) {
         textBlockCount = 0;
         lineCount = 0;
         cacheRow = textIndex;
         cacheCol = col;
         currentFont = (byte)startFont;
         currentLineGap = fonts[startFont].lineGapSize();
         currentPalette = 0;
         argIndex = 0;
      }

      if (0 >= textBlockCount) {
         int textStartPos = textStart(textIndex, col);
         int textLength = textSize(textIndex, col, textStartPos);
         int segmentStart = textBlockCount == 0 ? textStartPos : lineEnds[blockLineStarts[textBlockCount]] + 1;
         int segmentLength = textBlockCount == 0 ? textLength : textStartPos + textLength - segmentStart;
         layoutSegment(fonts, null, textData[textIndex], segmentStart, segmentLength, maxWidth, maxHeight, 0);
      }

      return blockMaxWidths[0];
   }

   private static int getHeight(Sprite[] fonts, Sprite tiles, int textIndex, int col, int startFont, int maxWidth, int maxHeight, int block) {
      if (1 != cacheRow || col != cacheCol) {
         textBlockCount = 0;
         lineCount = 0;
         cacheRow = 1;
         cacheCol = col;
         currentFont = (byte)startFont;
         currentLineGap = fonts[startFont].lineGapSize();
         currentPalette = 0;
         argIndex = 0;
      }

      if (0 >= textBlockCount) {
         int textStartPos = textStart(1, col);
         int textLength = textSize(1, col, textStartPos);
         int segmentStart = textBlockCount == 0 ? textStartPos : lineEnds[blockLineStarts[textBlockCount]] + 1;
         int segmentLength = textBlockCount == 0 ? textLength : textStartPos + textLength - segmentStart;
         layoutSegment(fonts, null, textData[1], segmentStart, segmentLength, maxWidth, maxHeight, 0);
      }

      return blockHeights[0];
   }

   public static boolean drawWrapped(Graphics g, Sprite[] fonts, int slot, Sprite tiles, byte[] text, int start, int length, int x, int y, int maxWidth, int maxHeight, int block, int align) {
      textBlockCount = 0;
      lineCount = 0;
      // -1 marks the cache of layoutWidth and getHeight invalid, since the layout below
      // overwrites the shared arrays.
      cacheRow = -1;
      cacheCol = 0;
      currentLineGap = fonts[currentFont].lineGapSize();
      currentPalette = slot > -1?(byte)slot:(byte)0;
      argIndex = 0;
      int originalX = x;
      Sprite.beginDraw(g);
      if (block >= textBlockCount || block == -1) {
         int blockStartPos = textBlockCount == 0 ? start : lineEnds[blockLineStarts[textBlockCount]] + 1;
         int blockLen = textBlockCount == 0 ? length : start + length - blockStartPos;
         if (block == -1) {
            maxHeight = 1000;
            block = 0;
         }

         layoutSegment(fonts, tiles, text, blockStartPos, blockLen, maxWidth, maxHeight, block);
      }

      if ((align & 16) == 0) {
         if ((align & 32) != 0) {
            y += maxHeight - blockHeights[block];
         } else {
            y += maxHeight - blockHeights[block] >> 1;
         }
      }

      byte savedArg = argIndex;
      argIndex = blockArgs[block];
      byte savedFont = currentFont;
      currentFont = blockFonts[block];
      int blockEnd = blockLineStarts[block + 1];

      for(int line = blockLineStarts[block]; line < blockEnd; ++line) {
         if ((align & 8) != 0) {
            x = originalX + maxWidth - lineWidths[line];
         } else if ((align & 1) != 0) {
            x = originalX + (maxWidth - lineWidths[line] >> 1);
         }

         int lineStart = line == 0?start:lineEnds[line - 1] + 1;
         int lineHeight = getLineHeight(fonts[lineFonts[line]]);
         drawSegment(fonts, tiles, text, lineStart, lineEnds[line] - lineStart, x, y + (lineHeight - getLineHeight(fonts[currentFont])));
         if (line < blockEnd - 1) {
            // Line pitch is the tallest font's height plus currentLineGap, the same step used when
            // measuring blocks.
            y += currentLineGap + lineHeight;
         }
      }

      argIndex = savedArg;
      currentFont = savedFont;
      return blockStarts[block + 1] == start + length;
   }

   private static int layoutSegment(Sprite[] fonts, Sprite tiles, byte[] text, int start, int length, int maxWidth, int maxHeight, int stopBlock) {
      int spare = 0;
      int end = start + length;
      int lastSpace = 0;
      int widthAtSpace = 0;
      byte fontAtSpace = 0;
      byte argAtSpace = 0;
      int spareWidth = 0;
      byte savedFont = currentFont;
      byte savedStyle = currentPalette;
      byte savedArg = argIndex;
      boolean lineBreak = false;
      boolean firstLine = false;
      int fontHeight = getLineHeight(fonts[currentFont]);
      if (lineCount == 0) {
         lineWidths[0] = 0;
         blockStarts[0] = 0;
         blockLineStarts[0] = 0;
         blockFonts[0] = savedFont;
         blockArgs[0] = 0;
         lineFonts[0] = savedFont;
         blockStyles[0] = savedStyle;
         firstLine = true;
      }

      for(int pos = start; pos < end; pos += isTwoByteChar(text, pos), ++pos) {
         int ch;
         if ((ch = decodeUtf8Char(text, pos)) >= 1040) {
            ch -= 816;
         }

         if (ch == 1025) {
            ch = 223;
         }

         if (ch > 32) {
            int glyph;
            if (ch == 37) {
               ++pos;
               int next = text[pos] & 0xFF;
               int count = -1;

               for(; next >= '0' && next <= '9'; next = text[pos] & 0xFF) {
                  if (count < 0) {
                     count = 0;
                  }

                  count = count * 10 + (next - 48);
                  ++pos;
               }

               // width of the zero padding
               for(int i = 0; i < count; ++i) {
                  glyph = Sprite.charMap[48] & 255;
                  // start is reused for glyph offsets and so feeds the final return value
                  start = getGlyphOffset(fonts[currentFont], glyph);
                  lineWidths[lineCount] += getGlyphWidth(fonts[currentFont], glyph) - start + fonts[currentFont].spacing[0];
               }

               ch = text[pos] & 255;
               if (ch == 110) {
                  if (count == -1) {
                     int digits = GameLogic.writeDigits(argValues[argIndex], 10, -1);

                     for(int i = 0; i < digits; ++i) {
                        glyph = Sprite.charMap[pendingDigits[i]] & 255;
                        start = getGlyphOffset(fonts[currentFont], glyph);
                        lineWidths[lineCount] += getGlyphWidth(fonts[currentFont], glyph) - start + fonts[currentFont].spacing[0];
                     }
                  }

                  ++argIndex;
               } else if (ch == 105) {
                  int tileId;
                  if(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9') {
                     ++pos;

                     for(tileId = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9'; tileId = tileId * 10 + text[pos] - 48) {
                        ++pos;
                     }
                  } else {
                     tileId = argValues[argIndex];
                     ++argIndex;
                  }

                  if (tiles != null && tileId < tiles.frameFmoduleStart.length) {
                     int[] info = GameLogic.frameBounds(tiles, tileId);
                     lineWidths[lineCount] += info[2] - info[0] + fonts[currentFont].spacing[0];
                  }
               } else if (ch == 102) {
                  ++pos;
                  int fontIndex = text[pos] - 48;

                  while(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9') {
                     ++pos;
                     fontIndex = fontIndex * 10 + text[pos] - 48;
                  }

                  if (fontIndex < fonts.length) {
                     int newHeight = fontHeight = getLineHeight(fonts[fontIndex]);
                     int currentHeight = getLineHeight(fonts[lineFonts[lineCount]]);
                     if (newHeight > currentHeight) {
                        lineFonts[lineCount] = (byte)fontIndex;
                     }

                     currentFont = (byte)fontIndex;
                     currentPalette = 0;
                  }
               } else if (ch == 112) {
                  ++pos;
                  int part = text[pos] - 48;

                  while(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9') {
                     ++pos;
                     part = part * 10 + text[pos] - 48;
                  }

                  if (part < fonts[currentFont].paletteCount) {
                     currentPalette = (byte)part;
                  }
               } else if (ch == 106) {
                  ++pos;
                  lineEnds[lineCount] = pos;
                  lineWidths[lineCount] -= fonts[currentFont].spacing[0];
                  if (firstLine) {
                     blockHeights[textBlockCount] = fonts[lineFonts[lineCount]].lineHeight[0] & 255;
                  } else {
                     blockHeights[textBlockCount] += currentLineGap + (fonts[lineFonts[lineCount]].lineHeight[0] & 255);
                  }

                  ensureBlockCapacity();
                  blockStarts[textBlockCount] = lineEnds[lineCount] + 1;
                  blockLineStarts[textBlockCount] = lineCount + 1;
                  blockArgs[textBlockCount] = argIndex;
                  blockFonts[textBlockCount] = currentFont;
                  blockStyles[textBlockCount] = currentPalette;
                  firstLine = true;
                  if (pos < end - 1) {
                     ensureLineCapacity();
                     lineWidths[lineCount] = 0;
                     lineFonts[lineCount] = currentFont;
                     lastSpace = 0;
                  }

                  if (stopBlock < textBlockCount) {
                     return pos;
                  }

                  savedFont = currentFont;
                  savedStyle = currentPalette;
                  savedArg = argIndex;
               } else if (ch == 37) {
                  glyph = Sprite.charMap[ch] & 255;
                  start = getGlyphOffset(fonts[currentFont], glyph);
                  lineWidths[lineCount] += getGlyphWidth(fonts[currentFont], glyph) - start + fonts[currentFont].spacing[0];
               }
            } else if (ch == 92 && (text[pos + 1] & 255) == 110) {
               ++pos;
               lineEnds[lineCount] = pos;
               lineBreak = true;
            } else {
               glyph = Sprite.charMap[ch] & 255;
               start = getGlyphOffset(fonts[currentFont], glyph);
               lineWidths[lineCount] += getGlyphWidth(fonts[currentFont], glyph) - start + fonts[currentFont].spacing[0];
            }

            if (lineWidths[lineCount] > maxWidth && lastSpace > 0) {
               lineEnds[lineCount] = lastSpace;
               lineWidths[lineCount] = widthAtSpace;
               lineFonts[lineCount] = fontAtSpace;
               argIndex = argAtSpace;
               pos = lastSpace;
               lineBreak = true;
            }
         } else if (ch == 32) {
            lastSpace = pos;
            widthAtSpace = lineWidths[lineCount];
            fontAtSpace = lineFonts[lineCount];
            argAtSpace = argIndex;
            lineWidths[lineCount] += getGlyphWidth(fonts[currentFont], 0) + fonts[currentFont].spacing[0];
         } else if (ch == 10) {
            lineEnds[lineCount] = pos;
            lineBreak = true;
         }

         int extraBytes = isTwoByteChar(text, pos);
         if (pos + extraBytes == end - 1) {
            lineEnds[lineCount] = end;
            lineBreak = true;
         }

         if (lineBreak) {
            lineWidths[lineCount] -= fonts[currentFont].spacing[0];
            if (firstLine) {
               blockHeights[textBlockCount] = fontHeight;
               blockMaxWidths[textBlockCount] = lineWidths[lineCount];
               firstLine = false;
            } else {
               int lineStep = currentLineGap + fontHeight;
               blockHeights[textBlockCount] += lineStep;
               if (blockHeights[textBlockCount] > maxHeight) {
                  blockHeights[textBlockCount] -= lineStep;
                  ensureBlockCapacity();
                  blockStarts[textBlockCount] = lineEnds[lineCount - 1] + 1;
                  blockLineStarts[textBlockCount] = lineCount;
                  blockHeights[textBlockCount] = fontHeight;
                  blockMaxWidths[textBlockCount] = lineWidths[lineCount];
                  blockArgs[textBlockCount] = savedArg;
                  blockFonts[textBlockCount] = savedFont;
                  blockStyles[textBlockCount] = savedStyle;
               } else if (lineWidths[lineCount] > blockMaxWidths[textBlockCount]) {
                  blockMaxWidths[textBlockCount] = lineWidths[lineCount];
               }
            }

            if (pos + extraBytes < end - 1) {
               ensureLineCapacity();
               lineWidths[lineCount] = 0;
               lineFonts[lineCount] = currentFont;
               lastSpace = 0;
            }

            if (stopBlock < textBlockCount) {
               return pos;
            }

            savedFont = currentFont;
            savedStyle = currentPalette;
            savedArg = argIndex;
            lineBreak = false;
         }
      }

      ensureBlockCapacity();
      blockStarts[textBlockCount] = end;
      blockLineStarts[textBlockCount] = lineCount + 1;
      return start + length;
   }
   
   static int getGlyphWidth(Sprite font, int index) {
      int spare = 0;
      int[] bounds = new int[4];
      font.getFrameBounds(bounds, index, 0, 0, 0);
      return bounds[2] - bounds[0];
   }
   
   static int getGlyphOffset(Sprite font, int index) {
      int[] bounds = new int[4];
      font.getFrameBounds(bounds, index, 0, 0, 0);
      return bounds[0];
   }

   private static int getLineHeight(Sprite font) {
      return font.lineHeight[0] & 255;
   }
   
   private static void drawSegment(Sprite[] fonts, Sprite tiles, byte[] text, int start, int length, int x, int y) {
      int currentX = x;
      y -= fonts[currentFont].ascent[0];
      int lineHeight = getLineHeight(fonts[currentFont]);
      int end = start + length;

      int ch;
      int digitOffset;
      int glyphOffset;
      for(int pos = start; pos < end; pos += isTwoByteChar(text, pos), ++pos) {
         if ((ch = decodeUtf8Char(text, pos)) >= 1040) {
            ch -= 816;
         }

         if (ch == 1025) {
            ch = 223;
         }

         if(ch > 32) {
            int drawCount;
            int tileId;
            if(ch == 37) {
               ++pos;

               for(drawCount = -1; (tileId = text[pos] & 255) >= 48 && tileId <= 57; ++pos) {
                  if(drawCount < 0) {
                     drawCount = 0;
                  }

                  drawCount = drawCount * 10 + (tileId - 48);
               }

               if(tileId == 110) {
                  tileId = GameLogic.writeDigits(argValues[argIndex], 10, drawCount);

                  for(int i = 0; i < tileId; ++i) {
                     if(pendingDigits[i] != 48) {
                        drawCount = 0;
                     }

                     int glyphIndex = Sprite.charMap[pendingDigits[i]] & 255;
                     if(drawCount <= 1) {
                        fonts[currentFont].drawPart(glyphIndex, currentX, y, 0);
                     }

                     digitOffset = getGlyphOffset(fonts[currentFont], glyphIndex);
                     currentX += getGlyphWidth(fonts[currentFont], glyphIndex) - digitOffset + fonts[currentFont].spacing[0];
                     --drawCount;
                  }

                  ++argIndex;
               } else if(tileId == 105) {
                  if(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9') {
                     ++pos;

                     for(tileId = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9'; tileId = tileId * 10 + text[pos] - 48) {
                        ++pos;
                     }
                  } else {
                     tileId = argValues[argIndex];
                     ++argIndex;
                  }

                  if(tiles != null && tileId < tiles.frameFmoduleStart.length) {
                     tiles.drawPart(tileId, currentX, y, 0);
                     int[] info = GameLogic.frameBounds(tiles, tileId);
                     currentX += info[2] - info[0] + fonts[currentFont].spacing[0];
                  }
               } else if(tileId == 102) {
                  ++pos;
                  tileId = text[pos] - 48;

                  while(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9') {
                     ++pos;
                     tileId = tileId * 10 + text[pos] - 48;
                  }

                  if(tileId < fonts.length) {
                     y += lineHeight - getLineHeight(fonts[tileId]);
                     currentFont = (byte)tileId;
                     fonts[tileId].setPalette(0);
                  }

                  lineHeight = getLineHeight(fonts[currentFont]);
               } else if(tileId == 112) {
                  ++pos;
                  tileId = text[pos] - 48;

                  while(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= '0' && text[pos + 1] <= '9') {
                     ++pos;
                     tileId = tileId * 10 + text[pos] - 48;
                  }

                  if(tileId < fonts[currentFont].paletteCount) {
                     fonts[currentFont].setPalette(tileId);
                  }
               } else if(tileId == 106) {
                  ++pos;
               } else if(tileId == 37) {
                  drawCount = Sprite.charMap[tileId] & 255;
                  fonts[currentFont].drawPart(drawCount, currentX, y, 0);
                  glyphOffset = getGlyphOffset(fonts[currentFont], drawCount);
                  currentX += getGlyphWidth(fonts[currentFont], drawCount) - glyphOffset + fonts[currentFont].spacing[0];
               }
            } else if(ch == 92 && (text[pos + 1] & 255) == 110) {
               currentX = x;
               ++pos;
            } else {
               drawCount = Sprite.charMap[ch] & 255;
               fonts[currentFont].drawPart(drawCount, currentX, y, 0);
               glyphOffset = getGlyphOffset(fonts[currentFont], drawCount);
               currentX += getGlyphWidth(fonts[currentFont], drawCount) - glyphOffset + fonts[currentFont].spacing[0];
            }
         }else if (ch == 32 || ch == 10) {
            currentX += getGlyphWidth(fonts[currentFont], 0) + fonts[currentFont].spacing[0];
         }
      }

   }

   static void ensureLineCapacity() {
      ++lineCount;
      int originalSize = lineEnds.length;
      if (lineCount >= originalSize) {
         int newSize = originalSize + 50;
         int[][] newIntArrays = new int[2][newSize];
         byte[] newFonts = new byte[newSize];

         for(int i = 0; i < originalSize; ++i) {
            newIntArrays[0][i] = lineEnds[i];
            newIntArrays[1][i] = lineWidths[i];
            newFonts[i] = lineFonts[i];
         }

         lineEnds = null;
         lineWidths = null;
         lineFonts = null;
         System.gc();
         lineEnds = newIntArrays[0];
         lineWidths = newIntArrays[1];
         lineFonts = newFonts;
      }
   }

   /**
    * Works like ensureLineCapacity for the block arrays, growing them by 15; textBlockCount advances
    * on every call.
    */
   private static void ensureBlockCapacity() {
      ++textBlockCount;
      int originalSize = blockStarts.length;
      if(textBlockCount >= originalSize) {
         int newSize = originalSize + 15;
         int[][] newIntArrays = new int[4][newSize];
         byte[][] newByteArrays = new byte[3][newSize];

         for(int i = 0; i < originalSize; ++i) {
            newIntArrays[0][i] = blockStarts[i];
            newIntArrays[1][i] = blockLineStarts[i];
            newIntArrays[2][i] = blockHeights[i];
            newIntArrays[3][i] = blockMaxWidths[i];
            newByteArrays[0][i] = blockArgs[i];
            newByteArrays[1][i] = blockFonts[i];
            newByteArrays[2][i] = blockStyles[i];
         }

         blockStarts = null;
         blockLineStarts = null;
         blockHeights = null;
         blockMaxWidths = null;
         blockArgs = null;
         blockFonts = null;
         blockStyles = null;
         System.gc();
         blockStarts = newIntArrays[0];
         blockLineStarts = newIntArrays[1];
         blockHeights = newIntArrays[2];
         blockMaxWidths = newIntArrays[3];
         blockArgs = newByteArrays[0];
         blockFonts = newByteArrays[1];
         blockStyles = newByteArrays[2];
      }

   }
   
   /**
    * Setting cacheRow to -1 invalidates the layout cached by layoutWidth and getHeight, since
    * this call overwrites the shared arrays.
    */
   static void drawLayout(Graphics g, Sprite[] fonts, Sprite tiles, int index, int col, int font, int x, int y, int align) {
      int start = textStart(index, col);
      int size = textSize(index, col, start);
      lineCount = 0;
      textBlockCount = 0;
      argIndex = 0;
      cacheRow = -1;
      currentFont = (byte)font;
      drawTextAligned(g, fonts, null, textData[index], start, size, x, y, align);
   }
   
   static void drawText(Graphics g, Sprite[] fonts, byte[] text, int font, int part, int x, int y, int align) {
      int length = text.length;
      lineCount = 0;
      textBlockCount = 0;
      argIndex = 0;
      cacheRow = -1;
      currentFont = (byte)font;
      currentPalette = (byte)part;
      drawTextAligned(g, fonts, null, text, 0, length, x, y, align);
   }
   
   private static void drawTextAligned(Graphics g, Sprite[] fonts, Sprite tiles, byte[] text, int start, int length, int x, int y, int align) {
      Sprite.beginDraw(g);
      if((align & 0x2B) != 0) {
         layoutSegment(fonts, tiles, text, start, length, 240, 320, 0);
         argIndex = 0;
         if((align & 8) != 0) {
            x -= lineWidths[lineCount];
         } else if((align & 1) != 0) {
            x -= lineWidths[lineCount] >> 1;
         }

         if((align & 0x20) != 0) {
            y -= fonts[currentFont].lineHeight[0] & 255;
         } else if((align & 2) != 0) {
            y -= (fonts[currentFont].lineHeight[0] & 255) >> 1;
         }
      }

      drawSegment(fonts, tiles, text, start, length, x, y);
   }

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
            ch -= 816;
         }

         if (ch > 32) {
            int glyph = Sprite.charMap[ch] & 255;
            int offset = getGlyphOffset(sprite, glyph);
            lineWidth += getGlyphWidth(sprite, glyph) - offset + sprite.spacing[0];
            // skip the second byte of a two-byte sequence
            pos += isTwoByteChar(text, pos);
         } else if (ch == 32) {
            lineWidth += (sprite.spaceWidth[0] & 255) + sprite.spacing[0];
         } else if (ch == 10) {
            lineWidths[lineCount] = lineWidth - sprite.spacing[0];
            ensureLineCapacity();
            lineWidth = 0;
            Sprite.cursorY += sprite.lineHeight() + (sprite.lineGap[0] & 255);
         }
      }

      lineWidths[lineCount] = lineWidth - sprite.spacing[0];
      return lineWidths[lineCount];
   }

   static int decodeUtf8Char(byte[] text, int i) {
      if ((text[i] & 224) == 192) {
         return (text[i] & 31) << 6 | text[i + 1] & 63;
      } else {
         return text[i] & 255;
      }
   }

   static int isTwoByteChar(byte[] text, int i) {
      if ((text[i] & 224) == 192) {
         return 1;
      } else {
         return 0;
      }
   }

   // linear congruential generator, upper bits returned
   static int nextRandom() {
      return (randomSeed = 1664525 * randomSeed + 1013904223) >>> 16;
   }

   static void setSlotFlag(int value, int unused) {
      int index = GameLogic.queueNotification(value, 81);
      slotTextRows[index] = 4;
   }

   static boolean hasActiveSlot() {
      for(int slot = 0; slot < slotStates.length; ++slot) {
         if (slotStates[slot] >= 0) {
            return true;
         }
      }

      return false;
   }

   static void updateAbout() {
      if (GameLogic.isJustPressed(65536)) {
         enterState(4, 0);
         setScreen(1, 0);
      }

      if (GameLogic.isLongHeld(2304)) {
         scrollSpeed = -10;
      } else if (!GameLogic.isLongHeld(1028)) {
         scrollSpeed = -5;
      }

      // wrap around once the whole list has scrolled past
      if ((aboutScrollY += scrollSpeed) < -menuItemCount * 20) {
         aboutScrollY = 245;
      }
   }

   static void drawAbout(Graphics graphics) {
      spriteSheets[97].drawFrame(graphics, 30, 0, 0, 0);
      drawLayout(graphics, fontSprites, null, 1, 8, 1, 120, 12, 17);
      graphics.setClip(0, 60, 240, 245);

      for(int item = 0; item < menuItemCount; ++item) {
         int offset;
         if ((offset = item * 20 + aboutScrollY) >= -10 && offset <= 245) {
            if (item != 1 && item != 0) {
               drawLayout(graphics, fontSprites, null, 3, item, 0, 120, offset + 60, 17);
            } else {
               currentFont = 0;
               drawTextAligned(graphics, fontSprites, null, item == 1 ? derivedKey : labelOptions, 0, item == 1 ? derivedKey.length : labelOptions.length, 120, offset + 60, 17);
            }
         }
      }

      graphics.setClip(0, 0, 240, 320);
      drawPanel(1, 1, -1, -1);
   }

   static void startGetUp(int action) {
      getUpSucceeded = false;
      savedCameraX = cameraX;
      savedCameraAngle = cameraPanAngle;
      knockdownIndex = action;
      getUpStep = -1;
      nextGetUpStep = 0;
   }

   static void startKnockdown(Boxer actor) {
      SoundPlayer.startClip(11);
      BattleRenderer.startSlowMotion(1000, 2);
      SoundPlayer.startVibration(1000);
      introPlayed = true;
      introTimer = 0;
      GameLoop.startShake(10);
      Boxer opponent = actor == leftActor ? playerTwo : leftActor;
      short opponentType = moveTable[opponent.state[1]][13];
      Boxer current = actor;
      int chosen = 0;
      int category = current.state[4] >= 75 && current.state[4] <= 564 ? opponentType != 3 && opponentType != 4 && opponentType != 5 ? 7 : 6 : 6;
      int matches = 0;

      for(int row = 0; row < moveTable.length; ++row) {
         if (moveTable[row][0] == category) {
            ++matches;
         }
      }

      // pick one of the matching rows at random
      int pick = nextRandom() % matches;
      // matches must be nonzero: with no moveTable row of this category, the modulo above throws
      // ArithmeticException.
      int seen = 0;

      for(int row = 0; row < moveTable.length; ++row) {
         if (moveTable[row][0] == category) {
            if (seen == pick) {
               chosen = row;
               break;
            }

            ++seen;
         }
      }

      GameLogic.queueMove(current, chosen);
      cinematicActive = false;
   }

   Game() {
      lastFrameStart = 0L;
      Display.getDisplay(GloftKOFI.midlet).setCurrent(this);
      this.setFullScreenMode(true);
      (gameThread = new Thread(this)).start();
   }

   static void requestRedraw() {
      needsReattach = true;
   }

   final void tickAndRepaint() {
      if (needsReattach) {
         needsReattach = false;
         Display.getDisplay(GloftKOFI.midlet).setCurrent(this);
      }

      this.repaint();
   }

   protected final void hideNotify() {
      isHidden = true;
      notifyFlag = false;
      switch(gameState) {
      case 6:
         if (!hasActiveSlot() && !restartPromptOpen && battleState != 122) {
            GameLoop.setPaused(true);
         }
         break;
      default:
         break;
      }

      SoundPlayer.pause();
      resetInputState(20);
   }

   protected final void showNotify() {
      resetInputState(5);
      if (isHidden) {
         GameLoop.clearScreen(screenGraphics);
      }

      isHidden = false;
      SoundPlayer.playPending();
      dirty = true;
      refreshTicks = 5;
   }

   protected final void keyPressed(int keyCode) {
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
         queuedInput |= GameLogic.bitForId(keyCode);
      }
   }

   static void resetInputState(int lockTicks) {
      inputLockTicks = lockTicks;
      inputMask = heldState = mergedInput = queuedInput = releasedInput = latchedState = doubleTapState = expiredState = clearedState = 0;
   }

   static boolean wasKeyReleased() {
      return anyKeyHeld;
   }

   public final void paint(Graphics graphics) {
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

            mergedInput = (mergedInput &= ~releasedInput) | queuedInput;
            releasedInput &= queuedInput;
            queuedInput = 0;
            int previousHeld = heldState;
            inputMask = mergedInput & ~heldState;
            heldState = mergedInput;
            clearedState = previousHeld & ~heldState;
            long currentTimeMillis = System.currentTimeMillis();

            // per key bit: track presses, double taps within 300 ms and holds of 300 ms or more
            for(int key = 0; key < 20; ++key) {
               int mask = 1 << key;
               int pressed = (heldState & mask) != 0 ? 1 : 0;
               if ((latchedState & mask) == 0 && (doubleTapState & mask) == 0 && (expiredState & mask) == 0) {
                  if (pressed != 0) {
                     if (releaseTimes[key] > 0L && currentTimeMillis - releaseTimes[key] < 300L) {
                        pressStartTimes[key] = currentTimeMillis;
                        doubleTapState |= mask;
                     }

                     latchedState |= mask;
                     pressStartTimes[key] = currentTimeMillis;
                     releaseTimes[key] = 0L;
                  }
               } else if (GameLogic.isPressed(mask)) {
                  if (pressed != 0) {
                     if (pressStartTimes[key] > 0L && currentTimeMillis - pressStartTimes[key] >= 300L) {
                        latchedState &= ~mask;
                        expiredState |= mask;
                     }
                  } else {
                     pressStartTimes[key] = 0L;
                     releaseTimes[key] = currentTimeMillis;
                     latchedState &= ~mask;
                  }
               } else if (GameLogic.isDoubleTapped(mask)) {
                  releaseTimes[key] = 0L;
                  if (pressed != 0) {
                     if (pressStartTimes[key] > 0L && currentTimeMillis - pressStartTimes[key] >= 300L) {
                        doubleTapState &= ~mask;
                        expiredState |= mask;
                     }
                  } else {
                     doubleTapState &= ~mask;
                  }
               } else if (GameLogic.isLongHeld(mask) && pressed == 0) {
                  expiredState &= ~mask;
                  pressStartTimes[key] = 0L;
                  releaseTimes[key] = 0L;
               }
            }

            // With showFps on, dirty is set on every second frame.
            if (showFps) {
               if (fpsToggle) {
                  fpsToggle = false;
                  dirty = true;
               } else {
                  fpsToggle = true;
               }
            }

            screenGraphics = graphics;
            Sprite.beginDraw(graphics);
            if (refreshTicks > 0) {
               --refreshTicks;
               dirty = true;
            }

            GameLoop.update();
            GameLoop.render();
            System.gc();
            // frameDelta > 0 also keeps rawFrameDelta nonzero for the division, because the two
            // differ only when frameDelta is clamped to 100.
            if (frameDelta > 0L && showFps) {
               graphics.setColor(16777215);
               graphics.drawString((new StringBuffer()).append("FPS: ").append(1000L / rawFrameDelta).toString(), 2, 285, 0);
            }

            isPainting = false;
         }
      }
   }

   public final void run() {
      // a long gap since the last frame is treated like a hide/show cycle
      if (lastPaintCheck != -1L && System.currentTimeMillis() - lastPaintCheck > 2000L) {
         hideNotify();
         showNotify();
      }

      lastPaintCheck = System.currentTimeMillis();
      if ((frameDelta = System.currentTimeMillis() - lastFrameStart) < 0L) {
         lastFrameStart = System.currentTimeMillis();
         frameDelta = 100L;
      }

      // rawFrameDelta keeps the unclamped gap for pacing and the FPS readout, while frameDelta is
      // capped at 100 ms.
      rawFrameDelta = frameDelta;
      if (frameDelta > 100L) {
         frameDelta = 100L;
      }

      lastFrameStart = System.currentTimeMillis();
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

      long sinceFrameStart;
      // Waits until 83 ms minus the previous gap has passed since lastFrameStart. With
      // rawFrameDelta 30 this is 53 ms. A gap of 83 ms or more skips the wait, and a negative
      // elapsed time after a clock change ends it.
      do {
         sinceFrameStart = System.currentTimeMillis() - lastFrameStart;
         Thread.yield();
      } while(sinceFrameStart >= 0L && sinceFrameStart < 83L - rawFrameDelta);

      // schedule the next frame
      GloftKOFI.display.callSerially(this);
      if (pendingText != null) {
         if (sessionStart) {
            int i1 = 99;
            enterState(i1, 0);
         } else {
            try {
               ((MIDlet)GloftKOFI.midlet).platformRequest(pendingText);
            } catch (Exception e) {
            }

            pendingText = null;
         }
      }

      if (Promo.exitRequest != null) {
         GloftKOFI.midlet.destroyApp(true);
      }
   }

   static void setLevel(int level) {
      // difficultyBoosted is not cleared, so every call made while difficultyLevel is 2 lowers these
      // values again. saveGame stores only rows 1..3 and columns 1..23, so these edits are not
      // saved.
      if (difficultyLevel == 2 && difficultyBoosted) {
         System.out.println("IncreaseBoxersDifficulty");

         for(int i = 4; i < boxerTable.length; ++i) {
            boxerTable[i][29] -= 12;
            boxerTable[i][26] -= 220;
            boxerTable[i][27] -= 80;
            boxerTable[i][28] -= 5;
         }
      }

      difficultyLevel = level;
      saveGame();
   }

   static void drawStatusBar(int rightRow, int rightCol, int leftRow, int leftCol, boolean clearBar) {
      drawStatusBarFull(rightRow, rightCol, leftRow, leftCol, -1, -1, clearBar);
   }

   static void drawStatusBarFull(int rightRow, int rightCol, int leftRow, int leftCol, int centerRow, int centerCol, boolean clearBar) {
      if (clearBar) {
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 305, 240, 15);
         screenGraphics.setColor(-1);
      }

      fontSprites[0].setPalette(0);
      if (rightRow != -1 && rightCol != -1) {
         drawLayout(screenGraphics, fontSprites, null, rightRow, rightCol, 0, 237, 305, 24);
      }

      if (leftRow != -1 && leftCol != -1) {
         drawLayout(screenGraphics, fontSprites, null, leftRow, leftCol, 0, 2, 305, 20);
      }

      if (centerRow != -1 && centerCol != -1) {
         drawLayout(screenGraphics, fontSprites, null, centerRow, centerCol, 0, 120, 285, 17);
      }

   }

   static void drawPanel(int rightRow, int rightCol, int leftRow, int leftCol) {
      drawStatusBar(rightRow, rightCol, leftRow, leftCol, false);
   }

   static void saveGame() {
      Profile.save();
      int offset = 0;
      byte[] data = new byte[8000];

      int row;
      int col;
      for(row = 1; row <= 3; ++row) {
         for(col = 1; col < 24; ++col) {
            GameLogic.writeShort(data, offset, boxerTable[row][col]);
            offset += 2;
         }
      }

      GameLogic.writeInt(data, offset, bestScore);
      offset += 4;
      GameLogic.writeLong(data, offset, bestTime);
      offset += 8;
      GameLogic.writeInt(data, offset, winCount);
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

      for(row = 0; row < Board.unlockedGrid.length; ++row) {
         for(col = 0; col < Board.unlockedGrid[0].length; ++col) {
            data[offset] = (byte)(Board.unlockedGrid[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.clearedGrid[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.visitedGrid[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.perfectGrid[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.bonusGrid[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.hiddenGrid[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.rewardGrid[row][col] ? 1 : 0);
            ++offset;
            data[offset] = (byte)(Board.completedGrid[row][col] ? 1 : 0);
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
      data[offset] = (byte)(SoundPlayer.soundEnabled ? 1 : 0);
      ++offset;
      data[offset] = (byte)(soundOn ? 1 : 0);
      ++offset;
      GameLogic.writeInt(data, offset, Profile.progress);
      offset += 4;
      data[offset] = (byte)(gameStarted ? 1 : 0);
      ++offset;

      for(row = 0; row < Profile.levelStates.length; ++row) {
         GameLogic.writeShort(data, offset, Profile.levelStates[row]);
         offset += 2;
      }

      for(row = 0; row < Profile.unlockedCharacters.length; ++row) {
         GameLogic.writeShort(data, offset, Profile.unlockedCharacters[row]);
         offset += 2;
      }

      // difficultyLevel is written last, without advancing offset.
      GameLogic.writeInt(data, offset, difficultyLevel);
      saveRecordBytes(2, data);
   }
}
