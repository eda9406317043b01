import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Entries are not in numeric order ("m16" sits after "m9", "m15" before "m12"), so a path is
   * chosen by its position in this array, not by the number in its name. Reordering entries
   * changes which resource each index loads.
   */
  private static String[] resourcePaths = { "t0", "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m16", "m10", "m11", "m15", "m12" };
  static Graphics screenGraphics;
  static int lastValue;
  static int lastAux;
  static boolean dirty;
  static boolean running = true;
  static int frameCounter;
  private static int nextActorId;
  static Sprite[] layers;
  static Sprite[] components;
  static Actor[] frames;
  /**
   * A ring of ten packed value/aux pairs, filled only by pushValue. Its length must stay at 10 to
   * match the wrap in pushValue.
   */
  static short[] pressedKeys = new short[10];
  /**
   * This is the slot pushValue wrote last, always in 0 to 9.
   */
  static int historyIndex;
  static boolean hasPendingAction = false;
  static int scrollOffset;
  static int menuState = -1;
  static byte[] flag;
  static boolean sessionStart = true;
  static boolean inGame = false;
  static String pendingText = null;
  static boolean soundEnabled = true;
  static boolean clearScreen = false;
  static boolean clearOnExit = false;
  static int tickCounter;
  static int stepIndex;
  static int frameCounter2;
  static int viewY;
  static int cursorIndex;
  static int stageIndex;
  static int mode;
  static boolean animating2 = true;
  static int count;
  static int cursor3;
  static int menuIndex2;
  static int cursorX3;
  static int cursorY3;
  static int scrollOffset2;
  static int selectedSlot;
  static int loadStep;
  static int view;
  static int scrollStep;
  static int tempX;
  static int timeLimit = 100000;
  static boolean loaded = false;
  static int slotIndex;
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
  static boolean resetPending = false;
  static int menuIndex;
  static boolean urlChecked = false;
  static int offsetLimit = -100;
  static int originX;
  static int originY;
  static int slotCount;
  static int actionCount;
  static int pageIndex;
  static int pageCount;
  static int rowHeight;
  static int colWidth;
  static int tileSize;
  static int tileGap;
  static int tileCount;
  static int rowCount;
  static int gridX;
  static int gridY;
  static int gridW;
  static int gridH;
  static int markerX;
  static int markerY;
  static int markerSize;
  static int menuTop;
  static int menuBottom;
  static int itemHeight;
  static int itemWidth;
  static int textY;
  static int textX;
  static int spacing;
  static int marginX;
  static int marginY;
  static int padding;
  static int boxX;
  static int boxY;
  static int boxW;
  static int boxH;
  static int barX;
  static int barY;
  static int barW;
  static int barH;
  static int iconX;
  static int iconY;
  static int labelX;
  static int labelY;
  static int valueX;
  static int valueY;
  static int rowX;
  static int rowY;
  static int colX;
  static int colY;
  static int offsetX;
  static int offsetY;
  static int sizeX;
  static int sizeY;
  static int panelX;
  static int panelY;
  static int panelW;
  static int panelH;
  static boolean redrawNeeded = false;
  static long startTime;
  static long lastTickTime;
  static int sceneIndex;
  static int scoreValue = 0;
  static Actor2 primaryActor;
  static Actor2 secondaryActor;
  static int spawnX;
  static int spawnY;
  static boolean musicEnabled = true;
  static int cursorX;
  static int cursorY;
  static long frameTime;
  static int dragX;
  static int dragY;
  static int dragStart;
  static int dragEnd;
  static Actor2 leftActor;
  static Actor2 playerTwo;
  static int lastButton = -1;
  static int pendingState;
  static int selectedLevel;
  static boolean vibrateOn = true;
  static boolean showStats;
  static boolean showHud;
  static boolean showMap;
  static boolean showMenu;
  static long sessionTime;
  static int characterType = 0;
  static boolean showCredits;
  static boolean isDemo = false;
  static boolean isTrial = false;
  static boolean fullScreen = false;
  static int[][] inventory = new int[2][5];
  static boolean autoSave = true;
  static boolean isNetwork = false;
  static int bestLap;
  static int lapCount;
  static boolean isWinner = false;
  static boolean isLoser;
  static long elapsedTime;
  static int roundIndex;
  static int roundCount;
  static int[][] levelStats = { { 5, -10, 0 }, { 35, 0, 0 }, { 50, 10, 0 } };
  static int maxHeight = 300;
  static int maxWidth;
  /**
   * Six entries in descending order.
   */
  static int[] scoreTable = { 10000, 5000, 4000, 3000, 2000, 1000 };
  static int scoreIndex;
  /**
   * One flag per entry of scoreTable's length, six in all.
   */
  static boolean[] unlockedLevels = new boolean[6];
  static int unlockedCount;
  /**
   * There are three rows of twelve entries, all ending at 38, and rows 0 and 2 are identical.
   */
  static int[][] speedTable = { { 6, 9, 12, 15, 18, 21, 24, 27, 30, 32, 35, 38 }, { 7, 10, 13, 16, 19, 22, 25, 28, 31, 33, 36, 38 }, { 6, 9, 12, 15, 18, 21, 24, 27, 30, 32, 35, 38 } };
  static int bestScore;
  static long bestTime = 60000000L;
  static int baseScore;
  static int[] timeLimits = { 33, 33, 50 };
  static int bonusIndex = 0;
  static int bonusA;
  static int bonusB;
  static int bonusC;
  /**
   * There are three rows of five pairs. The first numbers are the same in every row, while the
   * second rise by 20 along a row and start 10 higher in each later row, for example 40, 50, 60
   * for the first pair.
   */
  static int[][][] levelTable = { { { 4, 40 }, { 14, 60 }, { 24, 80 }, { 34, 100 }, { 38, 120 } }, { { 4, 50 }, { 14, 70 }, { 24, 90 }, { 34, 110 }, { 38, 130 } }, { { 4, 60 }, { 14, 80 }, { 24, 100 }, { 34, 120 }, { 38, 140 } } };
  static int levelIndex;
  static int levelOffset;
  static boolean isDebug;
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
  static int pendingIndex = -1;
  static int lastIndex = -1;
  static int frameTicks;
  static int savedIndex = -1;
  static boolean showPause = false;
  static int shakeOffset;
  static int hitPoints;
  static int maxHitPoints;
  static int maxDistance = 400;
  static int hitFlash;
  static boolean wasSelected = false;
  static int hudX;
  static int hudY;
  static boolean wasConfirmed;
  static int hudW;
  static int hudH;
  static int shakeTime;
  static int shakeShift;
  static boolean animPlaying = false;
  static int shakeLevel;
  static boolean isLoading = false;
  static int fallSpeed = 0;
  static int animIndex = 52;
  static int bgOffsetX;
  static int flashTime;
  private static boolean introPlayed = false;
  private static int introTimer;
  static boolean fadeActive = false;
  static boolean fadeIn = false;
  static int fadeAlpha;
  static int fadeTime;
  static int fadeDuration;
  static int fadeStart;
  static int fadeEnd;
  static int blinkTime;
  static int blinkRate;
  private static boolean introDone = false;
  static int hitIndexA = -1;
  static int hitIndexB = -1;
  static int hitTimeA;
  static int hitTimeB;
  static boolean pulseActive = false;
  static int pulseTime;
  static int pulseCount;
  static int pulsePos;
  static int pulseSpeed;
  static boolean isMuted = false;
  static int trailIndex = -1;
  static int trailTime;
  static int maxVolume = 75;
  static int musicVolume = 75;
  static int trailLength;
  static byte[][][] mapBlocks;
  static Sprite[] levelsTemp;
  static byte[][][] layerBlocks = new byte[7][][];
  static int blockCount;
  static int[] blockX;
  static int[] blockY;
  static int[] blockWidth;
  static int[] blockHeight;
  static int[] blockFlags;
  static int[] blockTypes;
  static int layerCount;
  static int mainLayer;
  static int[][] layerData;
  static short[][] spriteFrames;
  static short[][] spriteModules;
  static short[][] spriteFrameModules;
  static short[][] spriteAnims;
  static short[][] spriteAnimFrames;
  static short[][] spriteRects;
  static short[][] spritePalettes;
  static short[] spriteInfo;
  static short[][] collisionBoxes;
  static short[] collisionInfo;
  static short[][] attackBoxes;
  static short[][] hitBoxes;
  private static short[][] bodyBoxes;
  private static boolean buffersReady = false;
  static Image backBuffer;
  static Graphics backBufferGraphics;
  private static long[] timerStarts;
  private static int timerCount;
  private static int activeTimer = -1;
  static int bufferWidth;
  static short[] textOffsets;
  static short[] textLengths;
  static byte[] textData;
  static byte[] fontData;
  /**
   * This has fixed room for 600 flags, so an index outside 0 to 599 throws.
   */
  private static boolean[] eventFlags = new boolean[600];

  // Script command tables, one list of commands per script
  private static int[][][] scripts = {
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

  private static int scriptIndex;
  private static int scriptStep;
  private static int scriptTimer;
  private static int[][] scriptStack;
  private static int[][] scriptArgs;
  private static boolean scriptPaused = false;
  private static int scriptWait;
  private static int[] scriptCommand = null;
  static boolean scriptRunning = false;
  private static boolean skipRequested = false;
  static boolean cutsceneActive = false;
  private static byte[] dialogText;
  private static byte[] dialogBuffer;
  private static boolean dialogOpen = false;
  private static int dialogIndex = -1;
  /**
   * This holds at most 100 line entries, so dialogLineCount must stay within that.
   */
  private static int[] dialogLines = new int[100];
  private static int dialogLineCount;
  private static int dialogScroll;
  private static int dialogSpeaker = -1;
  private static int dialogX;
  private static int dialogY;
  private static int dialogWidth;
  static int continueCount = 3;
  static short[][] menuLayouts = { { 1, 43, -1, 45, 44, -1, 40 }, { 1, 2, 0, 4, 51, 17, 113, -1, 5, 7, 8, 9, -1, 40 }, { 1, 10, 0, 11, 12, 13, 1, 40 }, { 1, -1, -1, 19, 5, 7, 21, 20, 1, 40 }, { 1, 22, 0, 23, 24, 25, 1, 40 }, { 1, 5, -1, 53, 55, 22, 48, 47, 28, 1, 40 }, { 1, 5, -1, 53, 55, 1, 40 }, { 1, 65, -1, 67, 69, 71, 73, 108, 110, 112, 1, 40 } };
  private static short[][] menuStyles = { { 1, 0, 0, 160, 4 }, { 0, 0, 0, 160, 8 } };
  private static short[] menuItemCounts = { 6, 6, 17 };
  private static int menuSelection;
  static int menuScroll;
  static int optionCount = 3;
  private static int menuDirection = 1;
  private static boolean menuLocked = false;
  private static int menuAnimX;
  private static int menuAnimY;
  private static int menuAnimStep;
  private static int menuAnimTarget;
  private static long menuAnimTime;
  private static boolean menuAnimating;
  private static int softKeyLeft;
  private static int softKeyRight;
  private static int[] softKeyLabels;
  private static int resourceIndex;
  private static int resourceOffset;
  private static InputStream resourceStream;
  private static byte[] singleByte = new byte[1];
  static byte[][] soundData = new byte[13][];
  private static short[][] soundInfo = new short[13][];
  private static int soundIndex;
  private static int soundLoop;
  static byte soundVolume;
  private static byte soundPriority;
  private static byte soundPending;
  private static int particleCount;
  /**
   * These three arrays form one pool of 50 slots indexed together, so all three lengths must
   * change together.
   */
  private static int[] particleX = new int[50];
  static int[] particleY = new int[50];
  private static byte[] particleType = new byte[50];
  static int effectCount;
  /**
   * These seven arrays form one pool of 15 effect slots indexed together, so resize them together.
   */
  private static int[] effectX = new int[15];
  private static int[] effectY = new int[15];
  private static int[] effectVx = new int[15];
  private static int[] effectVy = new int[15];
  private static byte[] effectType = new byte[15];
  private static byte[] effectFrame = new byte[15];
  private static byte[] effectLife = new byte[15];
  private static int numberCount;
  private static int[] numberValues = new int[10];
  static byte[] numberDigits = new byte[10];
  /**
   * These are the character codes for '0' to '9' followed by 'a' to 'f', so index 10 gives 'a' and
   * 15 gives 'f'.
   */
  static final byte[] hexDigits = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102 };
  static int textWidth;
  static int textHeight;
  static boolean firstRun = true;
  static long[] timestamps = new long[10];
  /**
   * The cast keeps only the low 32 bits of the clock, so the seed differs from launch to launch
   * and may be negative.
   */
  private static int randomSeed = (int)System.currentTimeMillis();
  static int[] keyStates = new int[4];
  static int cameraX;
  static int cameraY;
  static int cameraTargetX;
  static int cameraTargetY;
  static int scrollPosition = -250;
  /**
   * These eight arrays form one pool of five projectile slots indexed by the same number, so
   * resize them together.
   */
  static int[] projectileX = new int[5];
  static int[] projectileY = new int[5];
  static int[] projectileVx = new int[5];
  static int[] projectileVy = new int[5];
  /**
   * Every slot starts at -1 rather than 0, so an unused slot's owner cannot be mistaken for index
   * 0.
   */
  static int[] projectileOwner = { -1, -1, -1, -1, -1 };
  static int[] projectileType = new int[5];
  static int[] projectileFrame = new int[5];
  static int[] projectileLife = new int[5];
  static int projectileCount;
  private static int comboCount;
  private static int comboTimer;
  private static int comboDamage;
  static String statusText;
  private static byte[] recordData;
  private static byte[] recordBuffer;
  static int roundTimer;
  static int roundNumber;
  static int roundWinner;
  static long roundStartTime;
  static boolean roundOver;
  static int winsPlayer;
  static int winsEnemy;
  static int perfectCount;
  static boolean suddenDeath;
  static int[] aiReactionDelay = { 5, 4, 4 };
  static int[] aiAttackDelay = { 6, 6, 8 };
  static int[] aiBlockChance = { 50, 75, 95 };
  static int aiState;
  static int aiTimer;
  static int[] aiAggression = { 33, 50, 75 };
  static int aiTargetX;
  static int aiTargetY;
  static int aiDistance;
  static int aiAction;
  static int aiCooldown;
  static int aiRandom;
  static int aiLastAction;
  static int aiCombo;
  static boolean aiEnabled = false;
  static int[] attackScale = { 80, 90, 110 };
  static int[] defenseScale = { 80, 90, 110 };
  static int[] speedScale = { 80, 90, 110 };
  static int[] powerScale = { 80, 90, 110 };
  static int[] healthScale = { 100, 100, 100 };
  private static Thread gameThread;
  /**
   * Declared volatile so a change made on one thread is seen by the thread running the loop
   * without locking.
   */
  private static volatile boolean threadRunning;
  private static boolean paused;
  private static boolean pauseRequested;
  private static long lastFrameTime;
  private static int frameDelay;
  static int fps;
  static int frameSkip;
  private static int profileIndex;
  private static int profileCount;
  private static int profileTotal;
  private static long[] profileStart = new long[20];
  private static long[] profileEnd = new long[20];
  static int screenWidth;
  static int screenHeight;
  static int screenMode;
  private static int keyCode;
  private static boolean keyRepeat = false;
  static long keyPressTime;
  static long keyReleaseTime;
  private static boolean keyHeld = false;
  static boolean anyKeyPressed = false;
  static int[] actionKeys = { 262144, 2, 8, 128, 512 };
  static int actionKeyIndex;
  static boolean upPressed = false;
  static boolean downPressed = false;
  static boolean firePressed = false;
  private static boolean leftPressed = false;
  private static boolean rightPressed = false;
  static boolean softKeyPressed = false;
  private static boolean interrupted = false;
  private static long interruptTime = -1L;
  static boolean[] unlockFlags = new boolean[10];
  static boolean lightEnabled = true;
  private static int pendingSound = -1;
  static boolean soundPlaying = false;
  private static int currentMusic;
  private static int[] musicQueue = new int[2];
  static int musicLoops = 1;

  // Reads the URL-IGE and IGE-Stay-On-Click application properties
  static void readAppProperties()
  {
    // This is cleared first, so inGame ends true only when a well-formed URL-IGE is read on this
    // call. A missing property or any exception leaves it false.
    inGame = false;
    try
    {
      // The midlet is cast to MIDlet for getAppProperty, which returns null for an absent
      // property. Both null cases are handled below.
      String url = ((MIDlet)GloftKOFI.midlet).getAppProperty("URL-IGE");
      String stayOnClick = ((MIDlet)GloftKOFI.midlet).getAppProperty("IGE-Stay-On-Click");
      System.out.println(new StringBuffer().append("url: ").append(url).append(" stay: ").append(stayOnClick).toString());
      if ((url != null) && (url.toLowerCase().trim().startsWith("http://"))) {
        inGame = true;
      }
      // Only the exact string "1", untrimmed, clears sessionStart. Any other value leaves it as it
      // was, which is true on first use.
      if ((stayOnClick != null) && (stayOnClick.length() != 0) && (stayOnClick.compareTo("1") == 0)) {
        sessionStart = false;
      }
    }
    catch (Exception e) {
    }
  }

  // Saves the previous value pair into the 10-entry history ring, then sets the new one
  static void pushValue(int value, int aux)
  {
    // The index is advanced before the write, so it always names the slot written last. It wraps
    // from 9 back to 0, which keeps all ten slots of pressedKeys in use. Starting from 0, the
    // first write lands in slot 1.
    if (historyIndex >= 9) {
      historyIndex = 0;
    } else {
      historyIndex += 1;
    }
    // The pair stored is the previous one, not the new one, so the ring always lags one step
    // behind lastValue and lastAux. The low byte holds the value and the next byte the aux. For
    // example, value 3 with aux 2 packs to 3 | 512 = 515. Each part decodes back cleanly only
    // within 0 to 255, and an aux of 128 or more makes the short negative.
    pressedKeys[historyIndex] = ((short)(lastValue | lastAux << 8));
    lastValue = value;
    lastAux = aux;
    // Every push marks the state changed and restarts frameCounter at zero, even when the new pair
    // equals the old one.
    dirty = true;
    frameCounter = 0;
  }

  /**
   * Same as the two-argument form with an aux of 0, so the packed entry for this pair later has a
   * zero high byte.
   */
  static void pushValue(int value)
  {
    pushValue(value, 0);
  }
}
