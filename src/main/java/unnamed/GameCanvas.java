package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import salvation.Salvation;

/**
 * Implementing Runnable lets this canvas serve as the body of a Thread, such as the one held in
 * gameThread.
 */
public final class GameCanvas extends Canvas implements Runnable, 항목 {
   public boolean active;
   public int mapWidth;
   public int mapHeight;
   /**
    * Java bytes are signed, so flag values above 127 read back as negative numbers.
    */
   public byte[] tileFlags;
   /**
    * A short holds -32768 to 32767, so tile ids outside that range cannot be stored here.
    */
   public short[] tileIds;
   public short[] blockMap;
   public Image[] frameImages2;
   public Image[] tileImages;
   public Image[] menuImages;
   public Image[] buttonImages2;
   public Image[] effectImages;
   public Image[] effectImages2;
   public Image[] uiImages;
   /**
    * Static, so every caller in the process sees the same reference. It stays reachable until it
    * is overwritten or cleared.
    */
   public static GameCanvas instance;
   public int[] saveSlots;
   public Image[][] animFrames;
   public Image[] hudImages;
   public Image[] iconImages;
   public int stage;
   public int[] itemCounts;
   public int mapId;
   public int animTimer2;
   public int homeMap;
   public int cursorX;
   public int cursorY;
   public int phase;
   public int cameraX;
   public int cameraY;
   public int levelWidth;
   public int levelHeight;
   public int menuIndex;
   public int cameraX2;
   public int cameraY2;
   public int cameraZoom;
   public int[] dirHistory;
   public int spriteCount;
   public int[] colLefts;
   public int hitX;
   public int hitY;
   public int[] costs;
   public int hitH;
   public int[] rowOffsets;
   public int count;
   public int progress;
   public int level;
   public int state;
   public int horizonY;
   public int hoverSlot;
   public int counter;
   public int cooldown;
   public Image[] titleImages;
   public Image[] playerImages;
   public Image[] enemyImages;
   public Image[] npcImages;
   public Image[] frameImages;
   public Image[] bossImages;
   public Image[] objectImages;
   public Image[] shadowImages;
   public Image portrait;
   public Image[] battleImages;
   public Image[] buttonImages;
   public Image[] boardImages;
   public Image[] cardImages;
   public Image[] bannerImages;
   public Image[] logoImages;
   public int difficulty;
   public int soundOn;
   public int cursorRow;
   public int cursorCol;
   public int gold;
   public int baseAttack;
   public int boostCount;
   public int curMp;
   public int attackBonus;
   public int comboTicks;
   public int activeSprites;
   public int maxHp;
   public int baseAttack2;
   public int baseHp;
   public int agility;
   public int baseDefense;
   public int ammoCount;
   public int choiceIndex;
   public int actionState;
   public int[][] enemyData;
   public int[][] unitStats;
   public int enemyCount;
   public int[] comboCount;
   public int targetCount;
   public int[] enemyHp;
   public int[] enemyAttack;
   public int[] enemyDefense;
   public int[] enemyMove;
   public int focusIndex;
   public int[] availableIds;
   public int availableCount;
   public int firstTargetEnd;
   public int[] inventory;
   public int[] filteredIds;
   public int filteredCount;
   public int[] gridRows;
   public int[] gridCols;
   public int[] bridgeCosts;
   public int menuCursor;
   public int scrollTop;
   public int itemCount;
   public byte[] cursorPos;
   public int exitType;
   public int menuCursor2;
   public int animTimer;
   public int slotA;
   public int slotB;
   public int lastTarget;
   public int price;
   public int jumpTimer;
   public int buttonId;
   public boolean hasSave;
   public int difficulty2;
   public int screenMode;
   public int[] spriteKind;
   public int[] effectId;
   public int[] posX;
   public int[] posY;
   public int[] anchorX;
   public int[] anchorY;
   public int[] state2;
   public int[] animationId;
   public int[] actorHeights;
   public int[] spriteWidth;
   public int[] facing;
   public int[] actorHit;
   public int[] health;
   public int[] atkVal;
   public int[] cursorSize;
   public int[] accuracy;
   public int[] agilities;
   public int[] attackRange;
   public int[] dropItem;
   public int[] cursorLevel;
   public int[] comboPhase;
   public int[] animFrame;
   public int[] monsterRank;
   public int[] height;
   public int[] effectPending;
   public int[] battleTimers;
   public int[] battleEffects;
   public int[] battleHits;
   public int[] battleDamage;
   public int[] battleRecovery;
   public int[] battleStatus;
   public boolean dirty;
   public int[] effectType;
   public int[] effectX;
   public int[] effectY;
   public int[] effectWidth;
   public int[] effectHeight;
   public int[] effectDirection;
   public int[] effectFrame;
   public int[] effectTimer;
   public int[] cooldowns;
   public int animFrame3;
   public int fieldState;
   public int textLength;
   public int frameCount;
   public String currentText;
   public int maxSteps;
   public String pendingText;
   public int idleTicks;
   public boolean busy;
   public boolean busyFlag;
   public boolean firstRun;
   public Graphics graphics;
   public Font font;
   public int animFrame4;
   public int boxCols;
   public int fontHeight;
   public int lineHeight;
   public Random random;
   public Thread gameThread;
   public Salvation midlet2;
   public int tickCounter;
   public int loopCounter;
   public boolean paused;
   public int[] trackIds;
   public int currentTrack;
   public int volume;
   public int loopCount;
   /**
    * Each MMAPI Player keeps device audio resources until it is deallocated or closed.
    */
   public Player[] players;
   public int soundTimer;
   public int pendingSound;
   public int lastSound;
   public byte actionMode;
   public byte actionResult;
   public byte actionId;
   public byte actionTarget;
   public int selectedIndex;
   public int animState;
   public int cursorPos2;
   public int animFrame2;
   public int screenWidth;
   public int screenHeight;
   public int centerX;
   public int centerY;
   public byte[][] dataTables;
   public byte[] keyCodes;
   public int[] tableOffsets;
   public byte[] tableData;
   public short[][] doorTable;
   public short flagA;
   public short flagB;
   public int[] entryIds;
   public int baseId;
   public int entryCount;
   public String[] currentTexts;
   public int textCount;
   /**
    * Declared static final with no initializer, so Java requires it to be assigned exactly once
    * during class initialization. Only the reference is fixed; the array's elements can still be
    * changed.
    */
   public static final String[] contacts;
   private static String[] stringTable;
   private static byte[] data;
   private int decodeCount = 0;
   private int frameDelay;
   private long endTime;
   private static long elapsedTime;
   private static MIDlet midlet;
   private Image cachedImage;
   /**
    * Starts at 2 on every new instance, independent of any other canvas.
    */
   private byte cipherMode = 2;
   /**
    * The reference is final, but the 256 bytes inside can be overwritten. 256 slots give one entry
    * for every unsigned byte value from 0 to 255.
    */
   private final byte[] keyBuffer = new byte[256];
   private int frameCounter;
   private int lastPhase;
   private int digestA;
   private int digestB;
   private int digestC;
   private int digestD;
   private int seed;
   /**
    * A long rather than an int, so the count can go past 2,147,483,647 without wrapping negative.
    */
   private long byteCount;
   private int bufferLen;
   private byte[] block;
   private int[] blockWords;
   /**
    * Static, so this one position is shared by every instance and is not reset when a new canvas
    * is constructed. This differs from decodeCount, which starts at zero for each instance.
    */
   private static int cursor;
   /**
    * These seed and checksum values are static but not final, so they can be reassigned at run
    * time. Their starting values are set once, when the class loads, and every instance shares
    * them.
    */
   private static int cipherSeed0 = 1249314696;
   private static long cipherSeed1 = -1814324598L;
   private static int checksum2 = 3172577;
   private static long checksum3 = -1634563036L;
   private static int cipherSeed4 = -108681091;
   private static long cipherSeed5 = 318171201L;
   private static int cipherSeed6 = 333655046;
   private static long cipherSeed7 = 1333439271L;
   private static int cipherSeed8 = -1480140048;
   private static long cipherSeed9 = 1319798952L;
   private static int cipherSeed10 = 911820069;
   private static long cipherSeed11 = 456141970L;
   private static int cipherSeed12 = 3172254;
   private static long cipherSeed13 = -746064438L;
   private static int checksum14 = -150754113;
   private static long cipherSeed15 = 299178279L;
   private static int cipherSeed16 = 163930757;
   private static long cipherSeed17 = -1340881207L;
   private static int cipherSeed18 = 466737406;
   private static long cipherSeed19 = 2041371898L;

}
