package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import salvation.Salvation;

/**
 * Implementing Runnable lets this canvas serve as the body of a Thread, such as the one held in
 * gameThread.
 */
public final class GameCanvas extends Canvas implements Runnable, GameData {
   public boolean loading;
   public int mapWidth;
   public int mapHeight;
   /**
    * Java bytes are signed, so tile values above 127 read back as negative numbers.
    */
   public byte[] mapTiles;
   /**
    * A short holds -32768 to 32767, so tile ids outside that range cannot be stored here.
    */
   public short[] tileIds;
   public short[] eventMap;
   public Image[] tileSetImages;
   public Image[] tileImages;
   public Image[] backgroundImages;
   public Image[] heroImages;
   public Image[] effectImages;
   public Image[] npcImages;
   public Image[] monsterViewImages;
   /**
    * Static, so every caller in the process sees the same reference. It stays reachable until it
    * is overwritten or cleared.
    */
   public static GameCanvas instance;
   public int[] saveSlots;
   public Image[][] monsterImages;
   public Image[] monsterEffectImages;
   public Image[] bossEffectImages;
   public int stage;
   public int[] killCounts;
   public int mapId;
   public int sceneryId;
   public int previousMapId;
   public int checkpointMap;
   public int checkpointPrevMap;
   public int storyPhase;
   public int cameraX;
   public int cameraY;
   public int levelWidth;
   public int levelHeight;
   public int visibleCols;
   public int visibleRows;
   public int historyIndex;
   public int comboKeyTimer;
   public int[] keyHistory;
   public int platformCount;
   public int[] platformX;
   public int[] platformY;
   public int[] platformMin;
   public int[] platformMax;
   public int[] platformAxis;
   public int[] platformStep;
   public int platformTile;
   public int starSkill;
   public int hashSkill;
   public int specialMove;
   public int moveStartY;
   public int moveStep;
   public int counter;
   public int cooldown;
   public Image[] titleImages;
   public Image[] menuTextImages;
   public Image[] mainMenuImages;
   public Image[] panelImages;
   public Image[] digitImages;
   public Image[] displayImages;
   public Image[] dialogImages;
   public Image[] puzzleImages;
   public Image itemImage;
   public Image[] conditionImages;
   public Image[] buttonImages;
   public Image[] worldMapImages;
   public Image[] sceneImages;
   public Image[] bannerImages;
   public Image[] logoImages;
   public int gameSpeed;
   public int soundOn;
   public int cursorRow;
   public int cursorCol;
   public int gold;
   public int skillAttack;
   public int mp;
   public int exp;
   public int rageLevel;
   public int rageHits;
   public int rageTimer;
   public int maxMp;
   public int baseMaxHp;
   public int baseDefense;
   public int agility;
   public int baseAccuracy;
   public int nextLevelExp;
   public int endgamePhase;
   public int levelUpState;
   public int[][] skills;
   public int[][] equipStats;
   public int statPoints;
   public int[] questStates;
   public int npcCount;
   public int[] npcMarks;
   public int[] npcIds;
   public int[] npcX;
   public int[] npcY;
   public int nearbyNpc;
   public int[] questIds;
   public int questCount;
   public int pendingQuestCount;
   public int[] inventory;
   public int[] filteredIds;
   public int filteredCount;
   public int[] codeDigits;
   public int[] inputDigits;
   public int[] litKeys;
   public int menuCursor;
   public int scrollTop;
   public int subMode;
   public byte[] cursorPos;
   public int shopType;
   public int subCursor;
   public int quantity;
   public int firstMaterial;
   public int secondMaterial;
   public int craftResult;
   public int price;
   public int textOffset;
   public int nextTextOffset;
   public boolean justSaved;
   public int gameStarted;
   public int screenMode;
   public int[] spriteKind;
   public int[] attackWidth;
   public int[] posX;
   public int[] posY;
   public int[] anchorX;
   public int[] anchorY;
   public int[] actorState;
   public int[] bodyWidth;
   public int[] actorHeights;
   public int[] spriteWidth;
   public int[] facing;
   public int[] actorFrame;
   public int[] health;
   public int[] atkVal;
   public int[] defense;
   public int[] accuracy;
   public int[] agilities;
   public int[] patrolRange;
   public int[] dropItem;
   public int[] actorLevel;
   public int[] stunState;
   public int[] stunTimer;
   public int[] sightRange;
   public int[] attackHeight;
   public int[] attackPending;
   public int[] popupKind;
   public int[] popupX;
   public int[] popupY;
   public int[] popupValue;
   public int[] popupFacing;
   public int[] popupAge;
   public boolean airborne;
   public int[] effectType;
   public int[] effectX;
   public int[] effectY;
   public int[] effectWidth;
   public int[] effectHeight;
   public int[] effectDirection;
   public int[] effectOwner;
   public int[] effectTimer;
   public int[] effectPhase;
   public int iconFrame;
   public int messageKind;
   public int pendingKind;
   public int messageTimer;
   public String currentText;
   public int maxSteps;
   public String pendingText;
   public int heldKey;
   public boolean repeatingKey;
   public boolean mapKeysEnabled;
   public boolean firstRun;
   public Graphics graphics;
   public Font font;
   public int animCounter;
   public int glyphWidth;
   public int fontHeight;
   public int lineHeight;
   public Random random;
   public Thread gameThread;
   public Salvation gameMidlet;
   public int lastRandom;
   public int previousState;
   public boolean invincible;
   public int[] neighborOffsets;
   public int pressedKey;
   public int releasedKey;
   public int talkQuest;
   /**
    * Each MMAPI Player keeps device audio resources until it is deallocated or closed.
    */
   public Player[] players;
   public int currentSound;
   public int pageIndex;
   public int detailQuest;
   public byte acceptMode;
   public byte npcSlot;
   public byte npcId;
   public byte townIndex;
   public int currentEvent;
   public int eventMode;
   public int savedPosX;
   public int fadeStep;
   public int screenWidth;
   public int screenHeight;
   public int centerX;
   public int centerY;
   public byte[][] moveMap;
   public byte[] keyCodes;
   public int[] keyMatched;
   public byte[] keyCodeCounts;
   public short[][] doorTable;
   public short treasureSwitch;
   public short keySwitch;
   public int[] mixItems;
   public int baseId;
   public int entryCount;
   public String[] currentTexts;
   public int textBase;
   /**
    * Only the reference is fixed; the array's elements can still be changed.
    */
   public static final String[] contacts = {
       "GAMENET.EXAMPLE", "示例数码传媒",
       "明日在线 今日再现", "北京客服", "010-00000000",
       "support@", "publisher.example",
       "内容提供:", "示范游戏", "开发工作室",
       "[样板互动娱乐", "制作组]"
   };
   private static String[] stringTable = new String[20];
   private static byte[] data = new byte[1083];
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
   private static int cursor = 0;
   private static final String SAVE_RECORD = "salvat";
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

    static {
        Object holder = null;
        byte[] buffer = new byte[1083];
        data[0] = 0x02;
        data[1] = 0x26;
        data[2] = (byte)0x85;
        data[3] = (byte)0xBF;
        data[4] = 0x28;
        data[5] = (byte)0xB2;
        data[6] = (byte)0xDF;
        data[7] = (byte)0xAD;
        data[8] = (byte)0xD6;
        data[9] = 0x60;
        data[10] = (byte)0xA2;
        data[11] = 0x62;
        data[12] = 0x34;
        data[13] = 0x53;
        data[14] = 0x6D;
        data[15] = 0x5F;
        data[16] = (byte)0xE6;
        data[17] = (byte)0xEF;
        data[18] = 0x67;
        data[19] = (byte)0xF1;
        data[20] = (byte)0x81;
        data[21] = (byte)0xC8;
        data[22] = 0x1B;
        data[23] = 0x76;
        data[24] = 0x79;
        data[25] = (byte)0x99;
        data[26] = 0x61;
        data[27] = 0x63;
        data[28] = 0x77;
        data[29] = 0x63;
        data[30] = (byte)0xAA;
        data[31] = 0x6C;
        data[32] = (byte)0x9F;
        data[33] = (byte)0xF8;
        data[34] = 0x43;
        data[35] = 0x20;
        data[36] = (byte)0xB1;
        data[37] = 0x23;
        data[38] = 0x21;
        data[39] = (byte)0xF4;
        data[40] = 0x14;
        data[41] = 0x28;
        data[42] = 0x59;
        data[43] = (byte)0xDD;
        data[44] = 0x2B;
        data[45] = (byte)0x9E;
        data[46] = 0x0D;
        data[47] = (byte)0xF8;
        data[48] = (byte)0xB1;
        data[49] = 0x0F;
        data[50] = (byte)0x8B;
        data[51] = 0x14;
        data[52] = (byte)0x97;
        data[53] = 0x45;
        data[54] = (byte)0xF5;
        data[55] = (byte)0xC8;
        data[56] = 0x2A;
        data[57] = 0x2E;
        data[58] = 0x74;
        data[59] = 0x0C;
        data[60] = (byte)0x85;
        data[61] = (byte)0xEB;
        data[62] = 0x40;
        data[63] = (byte)0x9E;
        data[64] = 0x02;
        data[65] = (byte)0x9B;
        data[66] = (byte)0xE5;
        data[67] = 0x48;
        data[68] = 0x69;
        data[69] = 0x3F;
        data[70] = 0x27;
        data[71] = (byte)0xC0;
        data[72] = 0x75;
        data[73] = 0x0E;
        data[74] = (byte)0xC3;
        data[75] = (byte)0xCD;
        data[76] = (byte)0xFF;
        data[77] = (byte)0xF7;
        data[78] = 0x77;
        data[79] = (byte)0xD3;
        data[80] = (byte)0xDB;
        data[81] = (byte)0xD7;
        data[82] = 0x3C;
        data[83] = 0x06;
        data[84] = 0x7A;
        data[85] = 0x01;
        data[86] = 0x1B;
        data[87] = (byte)0x8D;
        data[88] = 0x7E;
        data[89] = 0x76;
        data[90] = (byte)0xCC;
        data[91] = 0x72;
        data[92] = 0x61;
        data[93] = 0x7D;
        data[94] = (byte)0xC3;
        data[95] = 0x2B;
        data[96] = (byte)0x8B;
        data[97] = 0x78;
        data[98] = (byte)0x92;
        data[99] = 0x0F;
        data[100] = 0x21;
        data[101] = (byte)0x95;
        data[102] = (byte)0x94;
        data[103] = (byte)0xBE;
        data[104] = 0x2D;
        data[105] = 0x70;
        data[106] = 0x29;
        data[107] = (byte)0xCC;
        data[108] = (byte)0xE6;
        data[109] = 0x13;
        data[110] = (byte)0xE2;
        data[111] = 0x19;
        data[112] = (byte)0x97;
        data[113] = 0x3B;
        data[114] = 0x60;
        data[115] = 0x70;
        data[116] = 0x5A;
        data[117] = (byte)0xFD;
        data[118] = 0x02;
        data[119] = 0x53;
        data[120] = (byte)0x9F;
        data[121] = (byte)0xA7;
        data[122] = (byte)0x82;
        data[123] = (byte)0xB7;
        data[124] = (byte)0xA5;
        data[125] = 0x55;
        data[126] = (byte)0x8A;
        data[127] = 0x57;
        data[128] = 0x02;
        data[129] = (byte)0xA0;
        data[130] = (byte)0xDB;
        data[131] = (byte)0xFC;
        data[132] = 0x67;
        data[133] = (byte)0xE9;
        data[134] = 0x25;
        data[135] = 0x3D;
        data[136] = (byte)0x85;
        data[137] = 0x4E;
        data[138] = 0x70;
        data[139] = 0x45;
        data[140] = (byte)0xA4;
        data[141] = 0x34;
        data[142] = (byte)0xD9;
        data[143] = (byte)0xC2;
        data[144] = (byte)0xA7;
        data[145] = 0x77;
        data[146] = (byte)0xEF;
        data[147] = (byte)0xF4;
        data[148] = 0x68;
        data[149] = (byte)0xA6;
        data[150] = 0x23;
        data[151] = 0x1B;
        data[152] = 0x60;
        data[153] = (byte)0x96;
        data[154] = 0x4F;
        data[155] = (byte)0xE2;
        data[156] = 0x20;
        data[157] = 0x69;
        data[158] = 0x28;
        data[159] = 0x24;
        data[160] = 0x4E;
        data[161] = 0x6C;
        data[162] = 0x7D;
        data[163] = 0x03;
        data[164] = (byte)0x94;
        data[165] = 0x71;
        data[166] = 0x15;
        data[167] = (byte)0xB9;
        data[168] = (byte)0xC6;
        data[169] = (byte)0xC2;
        data[170] = (byte)0x8A;
        data[171] = (byte)0xDF;
        data[172] = 0x73;
        data[173] = 0x0B;
        data[174] = 0x2D;
        data[175] = (byte)0x84;
        data[176] = 0x1A;
        data[177] = (byte)0x86;
        data[178] = 0x24;
        data[179] = 0x15;
        data[180] = 0x6A;
        data[181] = (byte)0xF5;
        data[182] = 0x42;
        data[183] = 0x51;
        data[184] = (byte)0x9F;
        data[185] = (byte)0xE7;
        data[186] = 0x06;
        data[187] = 0x15;
        data[188] = (byte)0xDD;
        data[189] = 0x60;
        data[190] = 0x38;
        data[191] = 0x35;
        data[192] = 0x75;
        data[193] = (byte)0x97;
        data[194] = 0x67;
        data[195] = (byte)0x95;
        data[196] = (byte)0xD4;
        data[197] = 0x68;
        data[198] = (byte)0xE0;
        data[199] = 0x22;
        data[200] = 0x5F;
        data[201] = 0x49;
        data[202] = 0x2B;
        data[203] = (byte)0xEC;
        data[204] = (byte)0xB2;
        data[205] = (byte)0xFB;
        data[206] = 0x77;
        data[207] = (byte)0x90;
        data[208] = 0x28;
        data[209] = 0x16;
        data[210] = 0x46;
        data[211] = (byte)0xD0;
        data[212] = (byte)0xFB;
        data[213] = 0x53;
        data[214] = (byte)0xD5;
        data[215] = 0x14;
        data[216] = (byte)0xFD;
        data[217] = (byte)0xFC;
        data[218] = (byte)0xE1;
        data[219] = (byte)0x9E;
        data[220] = 0x4B;
        data[221] = (byte)0xEA;
        data[222] = (byte)0xAF;
        data[223] = (byte)0xB0;
        data[224] = (byte)0xB9;
        data[225] = (byte)0xF0;
        data[226] = 0x56;
        data[227] = (byte)0xD8;
        data[228] = 0x3D;
        data[229] = (byte)0xA2;
        data[230] = (byte)0xB6;
        data[231] = 0x02;
        data[232] = 0x3F;
        data[233] = 0x13;
        data[234] = (byte)0xA2;
        data[235] = 0x45;
        data[236] = (byte)0xDE;
        data[237] = (byte)0xF7;
        data[238] = 0x4F;
        data[239] = 0x52;
        data[240] = 0x71;
        data[241] = (byte)0xD6;
        data[242] = (byte)0xAC;
        data[243] = (byte)0xA1;
        data[244] = (byte)0xA1;
        data[245] = 0x7B;
        data[246] = (byte)0xF4;
        data[247] = (byte)0x9A;
        data[248] = 0x14;
        data[249] = (byte)0xEE;
        data[250] = 0x6D;
        data[251] = (byte)0x8A;
        data[252] = (byte)0xA8;
        data[253] = (byte)0xB4;
        data[254] = 0x3F;
        data[255] = 0x6A;
        data[256] = (byte)0xBD;
        data[257] = 0x37;
        data[258] = 0x4E;
        data[259] = (byte)0xF4;
        data[260] = 0x51;
        data[261] = (byte)0xD1;
        data[262] = (byte)0x87;
        data[263] = (byte)0x91;
        data[264] = 0x7E;
        data[265] = 0x4C;
        data[266] = (byte)0xA1;
        data[267] = (byte)0x86;
        data[268] = 0x66;
        data[269] = 0x27;
        data[270] = 0x04;
        data[271] = 0x3A;
        data[272] = 0x09;
        data[273] = (byte)0xF0;
        data[274] = (byte)0x8D;
        data[275] = (byte)0xEA;
        data[276] = (byte)0xCE;
        data[277] = (byte)0xCC;
        data[278] = 0x08;
        data[279] = (byte)0xA6;
        data[280] = 0x0D;
        data[281] = (byte)0xC7;
        data[282] = (byte)0x9D;
        data[283] = 0x64;
        data[284] = (byte)0xF9;
        data[285] = (byte)0xAE;
        data[286] = (byte)0x96;
        data[287] = 0x34;
        data[288] = (byte)0x94;
        data[289] = (byte)0xC5;
        data[290] = 0x39;
        data[291] = (byte)0x8A;
        data[292] = 0x67;
        data[293] = (byte)0xB2;
        data[294] = 0x25;
        data[295] = (byte)0x88;
        data[296] = 0x64;
        data[297] = 0x31;
        data[298] = 0x5E;
        data[299] = (byte)0xDA;
        data[300] = (byte)0xC1;
        data[301] = (byte)0xE3;
        data[302] = (byte)0x99;
        data[303] = 0x7C;
        data[304] = (byte)0xAB;
        data[305] = 0x1D;
        data[306] = (byte)0xE9;
        data[307] = (byte)0x9B;
        data[308] = (byte)0xFD;
        data[309] = (byte)0xE7;
        data[310] = (byte)0xDD;
        data[311] = (byte)0xB7;
        data[312] = 0x35;
        data[313] = (byte)0xF3;
        data[314] = (byte)0xCB;
        data[315] = 0x3E;
        data[316] = (byte)0xF1;
        data[317] = 0x79;
        data[318] = 0x48;
        data[319] = (byte)0xEF;
        data[320] = 0x5F;
        data[321] = (byte)0xFF;
        data[322] = (byte)0xF4;
        data[323] = 0x3D;
        data[324] = (byte)0xAB;
        data[325] = 0x6A;
        data[326] = (byte)0xD0;
        data[327] = (byte)0xC4;
        data[328] = 0x50;
        data[329] = 0x1A;
        data[330] = 0x42;
        data[331] = 0x2B;
        data[332] = (byte)0xB8;
        data[333] = 0x7D;
        data[334] = 0x6C;
        data[335] = 0x0F;
        data[336] = 0x5B;
        data[337] = 0x3E;
        data[338] = 0x4E;
        data[339] = 0x1F;
        data[340] = (byte)0x9E;
        data[341] = (byte)0xA0;
        data[342] = (byte)0xE2;
        data[343] = 0x04;
        data[344] = 0x57;
        data[345] = 0x53;
        data[346] = 0x5D;
        data[347] = (byte)0xAC;
        data[348] = (byte)0xBF;
        data[349] = 0x4E;
        data[350] = (byte)0xCF;
        data[351] = 0x65;
        data[352] = 0x33;
        data[353] = (byte)0xA5;
        data[354] = 0x47;
        data[355] = (byte)0x9F;
        data[356] = (byte)0xA5;
        data[357] = (byte)0xB0;
        data[358] = (byte)0xB8;
        data[359] = (byte)0xE9;
        data[360] = 0x6F;
        data[361] = 0x7C;
        data[362] = 0x3A;
        data[363] = 0x1E;
        data[364] = 0x47;
        data[365] = (byte)0xEE;
        data[366] = 0x26;
        data[367] = (byte)0x84;
        data[368] = (byte)0x9A;
        data[369] = 0x54;
        data[370] = (byte)0xB0;
        data[371] = (byte)0xA0;
        data[372] = (byte)0x83;
        data[373] = 0x0F;
        data[374] = 0x1A;
        data[375] = (byte)0xA9;
        data[376] = 0x4A;
        data[377] = (byte)0xC8;
        data[378] = 0x43;
        data[379] = 0x4C;
        data[380] = 0x24;
        data[381] = (byte)0x82;
        data[382] = 0x43;
        data[383] = 0x74;
        data[384] = (byte)0x87;
        data[385] = 0x40;
        data[386] = (byte)0xEB;
        data[387] = (byte)0xF9;
        data[388] = (byte)0xE8;
        data[389] = 0x16;
        data[390] = 0x2B;
        data[391] = 0x3D;
        data[392] = (byte)0xF4;
        data[393] = (byte)0x91;
        data[394] = (byte)0xE8;
        data[395] = 0x64;
        data[396] = (byte)0xF6;
        data[397] = (byte)0xC0;
        data[398] = (byte)0x8D;
        data[399] = 0x2A;
        data[400] = (byte)0xD8;
        data[401] = (byte)0xF1;
        data[402] = (byte)0xBD;
        data[403] = (byte)0xB1;
        data[404] = (byte)0xDE;
        data[405] = 0x31;
        data[406] = (byte)0xAC;
        data[407] = 0x52;
        data[408] = (byte)0x8B;
        data[409] = 0x43;
        data[410] = 0x26;
        data[411] = 0x73;
        data[412] = (byte)0x81;
        data[413] = (byte)0xD7;
        data[414] = (byte)0xE3;
        data[415] = (byte)0xA9;
        data[416] = 0x4D;
        data[417] = (byte)0x8B;
        data[418] = 0x45;
        data[419] = 0x17;
        data[420] = (byte)0xD2;
        data[421] = 0x15;
        data[422] = 0x55;
        data[423] = (byte)0xFF;
        data[424] = (byte)0xFF;
        data[425] = 0x52;
        data[426] = 0x68;
        data[427] = (byte)0xD5;
        data[428] = 0x46;
        data[429] = 0x06;
        data[430] = 0x04;
        data[431] = (byte)0xC3;
        data[432] = 0x3C;
        data[433] = (byte)0xEA;
        data[434] = 0x2D;
        data[435] = 0x63;
        data[436] = (byte)0xA1;
        data[437] = (byte)0xBA;
        data[438] = (byte)0x81;
        data[439] = 0x70;
        data[440] = 0x1D;
        data[441] = 0x21;
        data[442] = (byte)0xC8;
        data[443] = 0x7A;
        data[444] = 0x2E;
        data[445] = (byte)0xD5;
        data[446] = 0x32;
        data[447] = 0x5E;
        data[448] = 0x50;
        data[449] = 0x60;
        data[450] = (byte)0xC3;
        data[451] = (byte)0xAA;
        data[452] = 0x70;
        data[453] = 0x6D;
        data[454] = 0x77;
        data[455] = 0x52;
        data[456] = 0x1F;
        data[457] = 0x1A;
        data[458] = (byte)0xE1;
        data[459] = 0x3D;
        data[460] = (byte)0xF8;
        data[461] = 0x05;
        data[462] = (byte)0xA7;
        data[463] = 0x1B;
        data[464] = (byte)0xB4;
        data[465] = (byte)0xF0;
        data[466] = (byte)0xE9;
        data[467] = 0x4B;
        data[468] = 0x1D;
        data[469] = (byte)0xD9;
        data[470] = 0x43;
        data[471] = (byte)0xF9;
        data[472] = (byte)0xFE;
        data[473] = 0x18;
        data[474] = 0x7B;
        data[475] = (byte)0xA7;
        data[476] = (byte)0xBD;
        data[477] = (byte)0x9B;
        data[478] = 0x5B;
        data[479] = (byte)0xA9;
        data[480] = 0x5A;
        data[481] = (byte)0xE0;
        data[482] = (byte)0xED;
        data[483] = 0x11;
        data[484] = (byte)0xDE;
        data[485] = (byte)0x91;
        data[486] = 0x5C;
        data[487] = 0x03;
        data[488] = 0x63;
        data[489] = (byte)0xA8;
        data[490] = (byte)0xF5;
        data[491] = 0x23;
        data[492] = 0x7B;
        data[493] = (byte)0x92;
        data[494] = 0x27;
        data[495] = (byte)0xD2;
        data[496] = (byte)0x90;
        data[497] = (byte)0xB1;
        data[498] = (byte)0xD7;
        data[499] = 0x3D;
        data[500] = 0x76;
        data[501] = (byte)0xDA;
        data[502] = (byte)0xFD;
        data[503] = (byte)0xED;
        data[504] = 0x0C;
        data[505] = (byte)0xCB;
        data[506] = 0x21;
        data[507] = (byte)0xDC;
        data[508] = 0x60;
        data[509] = 0x3C;
        data[510] = 0x7E;
        data[511] = (byte)0xF0;
        data[512] = (byte)0x92;
        data[513] = 0x15;
        data[514] = 0x0A;
        data[515] = (byte)0xFE;
        data[516] = 0x49;
        data[517] = 0x69;
        data[518] = (byte)0xD6;
        data[519] = (byte)0xFB;
        data[520] = 0x11;
        data[521] = (byte)0x89;
        data[522] = (byte)0xB3;
        data[523] = (byte)0xCA;
        data[524] = (byte)0xDE;
        data[525] = (byte)0x86;
        data[526] = 0x41;
        data[527] = 0x0A;
        data[528] = (byte)0xAB;
        data[529] = 0x11;
        data[530] = (byte)0xFC;
        data[531] = (byte)0x95;
        data[532] = (byte)0xEC;
        data[533] = (byte)0x87;
        data[534] = (byte)0xF1;
        data[535] = (byte)0xD1;
        data[536] = 0x63;
        data[537] = 0x36;
        data[538] = (byte)0xE8;
        data[539] = 0x78;
        data[540] = (byte)0xDB;
        data[541] = 0x0D;
        data[542] = 0x04;
        data[543] = (byte)0xE5;
        data[544] = 0x1E;
        data[545] = 0x52;
        data[546] = 0x78;
        data[547] = (byte)0xA2;
        data[548] = 0x67;
        data[549] = 0x5B;
        data[550] = (byte)0xA7;
        data[551] = 0x6C;
        data[552] = (byte)0x9B;
        data[553] = (byte)0xA2;
        data[554] = 0x5A;
        data[555] = (byte)0xF7;
        data[556] = (byte)0xDD;
        data[557] = (byte)0xCA;
        data[558] = (byte)0xFA;
        data[559] = (byte)0xAC;
        data[560] = (byte)0x9F;
        data[561] = 0x25;
        data[562] = (byte)0xD6;
        data[563] = 0x14;
        data[564] = (byte)0x94;
        data[565] = 0x3F;
        data[566] = (byte)0xCF;
        data[567] = 0x09;
        data[568] = (byte)0xD8;
        data[569] = (byte)0xEE;
        data[570] = (byte)0xD7;
        data[571] = 0x55;
        data[572] = 0x64;
        data[573] = 0x4E;
        data[574] = 0x6B;
        data[575] = 0x1B;
        data[576] = (byte)0xC2;
        data[577] = (byte)0xBD;
        data[578] = (byte)0xC7;
        data[579] = 0x41;
        data[580] = 0x27;
        data[581] = (byte)0x95;
        data[582] = (byte)0xE3;
        data[583] = 0x1E;
        data[584] = 0x6D;
        data[585] = 0x4D;
        data[586] = 0x36;
        data[587] = (byte)0x8C;
        data[588] = 0x51;
        data[589] = (byte)0xC7;
        data[590] = 0x02;
        data[591] = (byte)0x9D;
        data[592] = 0x65;
        data[593] = (byte)0xA2;
        data[594] = (byte)0xD1;
        data[595] = (byte)0xA7;
        data[596] = 0x70;
        data[597] = 0x79;
        data[598] = 0x78;
        data[599] = 0x47;
        data[600] = 0x0E;
        data[601] = (byte)0xDB;
        data[602] = 0x3D;
        data[603] = (byte)0x95;
        data[604] = (byte)0xA2;
        data[605] = (byte)0xB8;
        data[606] = 0x1F;
        data[607] = 0x62;
        data[608] = (byte)0x84;
        data[609] = 0x20;
        data[610] = 0x51;
        data[611] = (byte)0xF9;
        data[612] = (byte)0x82;
        data[613] = (byte)0xCA;
        data[614] = 0x6F;
        data[615] = 0x56;
        data[616] = 0x21;
        data[617] = 0x36;
        data[618] = (byte)0xD1;
        data[619] = (byte)0x9F;
        data[620] = 0x53;
        data[621] = (byte)0xD4;
        data[622] = 0x2C;
        data[623] = 0x77;
        data[624] = 0x42;
        data[625] = (byte)0xB1;
        data[626] = (byte)0x8B;
        data[627] = 0x55;
        data[628] = 0x1F;
        data[629] = (byte)0xEF;
        data[630] = 0x55;
        data[631] = (byte)0xCC;
        data[632] = 0x3D;
        data[633] = 0x75;
        data[634] = 0x45;
        data[635] = 0x10;
        data[636] = (byte)0xA7;
        data[637] = (byte)0xB1;
        data[638] = (byte)0xFB;
        data[639] = (byte)0x90;
        data[640] = 0x3F;
        data[641] = 0x53;
        data[642] = 0x63;
        data[643] = (byte)0x9F;
        data[644] = (byte)0xC4;
        data[645] = (byte)0xE8;
        data[646] = 0x38;
        data[647] = 0x57;
        data[648] = (byte)0xB1;
        data[649] = (byte)0xCA;
        data[650] = 0x2D;
        data[651] = (byte)0xF2;
        data[652] = 0x22;
        data[653] = 0x7C;
        data[654] = (byte)0x89;
        data[655] = 0x1B;
        data[656] = 0x12;
        data[657] = (byte)0x83;
        data[658] = (byte)0x90;
        data[659] = (byte)0x87;
        data[660] = 0x72;
        data[661] = (byte)0xDA;
        data[662] = (byte)0xA3;
        data[663] = 0x2F;
        data[664] = (byte)0xE9;
        data[665] = 0x4F;
        data[666] = 0x45;
        data[667] = 0x61;
        data[668] = (byte)0xD3;
        data[669] = (byte)0xB4;
        data[670] = (byte)0xBD;
        data[671] = (byte)0x93;
        data[672] = 0x68;
        data[673] = (byte)0xFE;
        data[674] = 0x33;
        data[675] = 0x2C;
        data[676] = 0x59;
        data[677] = 0x19;
        data[678] = (byte)0x98;
        data[679] = (byte)0xF7;
        data[680] = (byte)0xD3;
        data[681] = 0x7F;
        data[682] = 0x39;
        data[683] = 0x1C;
        data[684] = 0x55;
        data[685] = (byte)0xCD;
        data[686] = (byte)0x8A;
        data[687] = (byte)0xC0;
        data[688] = (byte)0xBB;
        data[689] = 0x78;
        data[690] = (byte)0xDA;
        data[691] = (byte)0xC6;
        data[692] = 0x3E;
        data[693] = (byte)0xEB;
        data[694] = (byte)0xB3;
        data[695] = (byte)0x99;
        data[696] = (byte)0xB4;
        data[697] = (byte)0xE5;
        data[698] = 0x39;
        data[699] = (byte)0xD7;
        data[700] = 0x23;
        data[701] = 0x55;
        data[702] = (byte)0xE4;
        data[703] = 0x5A;
        data[704] = 0x12;
        data[705] = 0x04;
        data[706] = (byte)0xEF;
        data[707] = (byte)0xA7;
        data[708] = 0x7D;
        data[709] = (byte)0xDD;
        data[710] = 0x57;
        data[711] = 0x52;
        data[712] = (byte)0xD6;
        data[713] = 0x2D;
        data[714] = (byte)0xD2;
        data[715] = (byte)0x97;
        data[716] = 0x20;
        data[717] = (byte)0xBF;
        data[718] = 0x48;
        data[719] = 0x42;
        data[720] = 0x13;
        data[721] = (byte)0xA6;
        data[722] = 0x63;
        data[723] = (byte)0x9A;
        data[724] = 0x70;
        data[725] = (byte)0xA0;
        data[726] = 0x3C;
        data[727] = (byte)0x98;
        data[728] = 0x78;
        data[729] = 0x1E;
        data[730] = 0x62;
        data[731] = 0x35;
        data[732] = 0x64;
        data[733] = 0x6E;
        data[734] = (byte)0xC2;
        data[735] = (byte)0xA0;
        data[736] = (byte)0x88;
        data[737] = (byte)0xD3;
        data[738] = 0x21;
        data[739] = (byte)0xA9;
        data[740] = 0x5F;
        data[741] = 0x6B;
        data[742] = (byte)0xBF;
        data[743] = (byte)0xEA;
        data[744] = (byte)0xD3;
        data[745] = (byte)0xF6;
        data[746] = 0x0C;
        data[747] = (byte)0x93;
        data[748] = 0x2E;
        data[749] = 0x6B;
        data[750] = (byte)0xFA;
        data[751] = (byte)0xF9;
        data[752] = (byte)0xA0;
        data[753] = (byte)0xE6;
        data[754] = 0x31;
        data[755] = 0x79;
        data[756] = 0x31;
        data[757] = (byte)0x8D;
        data[758] = (byte)0xD1;
        data[759] = 0x26;
        data[760] = 0x76;
        data[761] = 0x11;
        data[762] = (byte)0xB3;
        data[763] = (byte)0xB0;
        data[764] = 0x65;
        data[765] = (byte)0xDA;
        data[766] = (byte)0x85;
        data[767] = (byte)0xE2;
        data[768] = 0x35;
        data[769] = 0x48;
        data[770] = (byte)0x85;
        data[771] = (byte)0xF1;
        data[772] = (byte)0xA7;
        data[773] = 0x4C;
        data[774] = (byte)0x8D;
        data[775] = (byte)0x9F;
        data[776] = 0x47;
        data[777] = (byte)0x9E;
        data[778] = (byte)0x82;
        data[779] = (byte)0x8F;
        data[780] = 0x72;
        data[781] = (byte)0xEA;
        data[782] = 0x3E;
        data[783] = 0x45;
        data[784] = 0x28;
        data[785] = (byte)0x89;
        data[786] = (byte)0xF5;
        data[787] = (byte)0xA2;
        data[788] = 0x03;
        data[789] = 0x1C;
        data[790] = (byte)0xAD;
        data[791] = (byte)0xCD;
        data[792] = (byte)0x84;
        data[793] = (byte)0xB2;
        data[794] = (byte)0xDF;
        data[795] = 0x38;
        data[796] = 0x03;
        data[797] = 0x6E;
        data[798] = (byte)0xE1;
        data[799] = (byte)0x85;
        data[800] = (byte)0xA6;
        data[801] = (byte)0x86;
        data[802] = (byte)0xBE;
        data[803] = 0x5D;
        data[804] = (byte)0xBE;
        data[805] = (byte)0xC7;
        data[806] = 0x3B;
        data[807] = (byte)0xC4;
        data[808] = (byte)0xD0;
        data[809] = 0x46;
        data[810] = 0x35;
        data[811] = (byte)0x84;
        data[812] = 0x0F;
        data[813] = (byte)0xE0;
        data[814] = (byte)0xD9;
        data[815] = (byte)0xF2;
        data[816] = 0x4B;
        data[817] = 0x31;
        data[818] = 0x3E;
        data[819] = 0x15;
        data[820] = 0x50;
        data[821] = 0x68;
        data[822] = (byte)0xCF;
        data[823] = (byte)0xEA;
        data[824] = 0x2E;
        data[825] = (byte)0x96;
        data[826] = (byte)0xC9;
        data[827] = 0x73;
        data[828] = 0x6C;
        data[829] = (byte)0x8B;
        data[830] = 0x21;
        data[831] = (byte)0xBF;
        data[832] = (byte)0xDB;
        data[833] = (byte)0xA1;
        data[834] = 0x0C;
        data[835] = (byte)0x93;
        data[836] = (byte)0xD1;
        data[837] = 0x22;
        data[838] = (byte)0x9E;
        data[839] = 0x5E;
        data[840] = 0x77;
        data[841] = (byte)0x92;
        data[842] = 0x5E;
        data[843] = (byte)0xAA;
        data[844] = (byte)0xC7;
        data[845] = 0x00;
        data[846] = 0x41;
        data[847] = 0x03;
        data[848] = (byte)0x98;
        data[849] = (byte)0xA3;
        data[850] = 0x5F;
        data[851] = (byte)0xBD;
        data[852] = 0x54;
        data[853] = 0x13;
        data[854] = (byte)0xD5;
        data[855] = 0x50;
        data[856] = (byte)0xBB;
        data[857] = (byte)0x83;
        data[858] = 0x52;
        data[859] = (byte)0xD7;
        data[860] = (byte)0x98;
        data[861] = (byte)0xFD;
        data[862] = (byte)0xD3;
        data[863] = (byte)0x8A;
        data[864] = (byte)0xE3;
        data[865] = (byte)0xAC;
        data[866] = 0x30;
        data[867] = (byte)0xCB;
        data[868] = 0x5F;
        data[869] = (byte)0xCE;
        data[870] = 0x4B;
        data[871] = 0x1F;
        data[872] = (byte)0xE0;
        data[873] = (byte)0x94;
        data[874] = 0x66;
        data[875] = (byte)0xFC;
        data[876] = 0x5C;
        data[877] = (byte)0x8E;
        data[878] = 0x2A;
        data[879] = (byte)0xAB;
        data[880] = (byte)0xAE;
        data[881] = (byte)0xA4;
        data[882] = (byte)0xCD;
        data[883] = (byte)0xB9;
        data[884] = 0x4B;
        data[885] = (byte)0xCC;
        data[886] = (byte)0xA8;
        data[887] = (byte)0xF7;
        data[888] = (byte)0xB5;
        data[889] = (byte)0xE9;
        data[890] = (byte)0x91;
        data[891] = (byte)0xF4;
        data[892] = (byte)0x95;
        data[893] = 0x1F;
        data[894] = 0x15;
        data[895] = (byte)0xFB;
        data[896] = 0x7A;
        data[897] = (byte)0xBB;
        data[898] = (byte)0x8F;
        data[899] = 0x2A;
        data[900] = (byte)0xEF;
        data[901] = 0x33;
        data[902] = (byte)0xD6;
        data[903] = 0x75;
        data[904] = 0x77;
        data[905] = 0x3E;
        data[906] = 0x38;
        data[907] = 0x34;
        data[908] = (byte)0xD8;
        data[909] = 0x3A;
        data[910] = 0x0F;
        data[911] = 0x42;
        data[912] = (byte)0x91;
        data[913] = 0x36;
        data[914] = 0x1F;
        data[915] = 0x5F;
        data[916] = (byte)0xD2;
        data[917] = (byte)0xFA;
        data[918] = (byte)0xEA;
        data[919] = (byte)0xD5;
        data[920] = (byte)0x8F;
        data[921] = (byte)0xF5;
        data[922] = 0x74;
        data[923] = 0x12;
        data[924] = 0x03;
        data[925] = 0x30;
        data[926] = (byte)0xFC;
        data[927] = 0x52;
        data[928] = (byte)0x8A;
        data[929] = (byte)0xB8;
        data[930] = (byte)0xA6;
        data[931] = (byte)0xBC;
        data[932] = (byte)0xA8;
        data[933] = 0x08;
        data[934] = (byte)0xED;
        data[935] = (byte)0xF9;
        data[936] = 0x20;
        data[937] = (byte)0xB2;
        data[938] = 0x5E;
        data[939] = (byte)0x8E;
        data[940] = 0x61;
        data[941] = 0x71;
        data[942] = 0x30;
        data[943] = (byte)0xD3;
        data[944] = (byte)0x91;
        data[945] = (byte)0xDB;
        data[946] = (byte)0xE4;
        data[947] = (byte)0xAB;
        data[948] = (byte)0xB1;
        data[949] = (byte)0xEB;
        data[950] = (byte)0xFD;
        data[951] = (byte)0xA6;
        data[952] = (byte)0xE1;
        data[953] = 0x42;
        data[954] = 0x0B;
        data[955] = (byte)0xCE;
        data[956] = (byte)0x8F;
        data[957] = (byte)0xD3;
        data[958] = 0x16;
        data[959] = (byte)0xCC;
        data[960] = (byte)0x88;
        data[961] = (byte)0xD6;
        data[962] = 0x11;
        data[963] = 0x05;
        data[964] = (byte)0xC4;
        data[965] = 0x2F;
        data[966] = (byte)0xD6;
        data[967] = (byte)0xC0;
        data[968] = 0x1F;
        data[969] = (byte)0xC8;
        data[970] = (byte)0xB7;
        data[971] = 0x3A;
        data[972] = 0x38;
        data[973] = 0x51;
        data[974] = (byte)0xBD;
        data[975] = 0x72;
        data[976] = (byte)0xDE;
        data[977] = (byte)0xEA;
        data[978] = (byte)0xAE;
        data[979] = 0x01;
        data[980] = 0x66;
        data[981] = 0x13;
        data[982] = 0x31;
        data[983] = (byte)0x98;
        data[984] = (byte)0xD4;
        data[985] = (byte)0x82;
        data[986] = (byte)0xDF;
        data[987] = (byte)0xE0;
        data[988] = (byte)0x87;
        data[989] = 0x03;
        data[990] = (byte)0x87;
        data[991] = (byte)0x89;
        data[992] = 0x4E;
        data[993] = (byte)0xC9;
        data[994] = 0x04;
        data[995] = 0x7A;
        data[996] = 0x7F;
        data[997] = 0x57;
        data[998] = (byte)0x83;
        data[999] = 0x30;
        data[1000] = 0x14;
        data[1001] = (byte)0xA7;
        data[1002] = (byte)0xF1;
        data[1003] = (byte)0x81;
        data[1004] = (byte)0xD1;
        data[1005] = (byte)0xFE;
        data[1006] = 0x18;
        data[1007] = 0x66;
        data[1008] = 0x2C;
        data[1009] = 0x1F;
        data[1010] = 0x60;
        data[1011] = 0x67;
        data[1012] = (byte)0xB2;
        data[1013] = 0x62;
        data[1014] = (byte)0x80;
        data[1015] = (byte)0xAF;
        data[1016] = (byte)0xFD;
        data[1017] = 0x6C;
        data[1018] = (byte)0xEC;
        data[1019] = 0x75;
        data[1020] = 0x04;
        data[1021] = (byte)0xE9;
        data[1022] = 0x13;
        data[1023] = 0x32;
        data[1024] = (byte)0xA5;
        data[1025] = (byte)0x9E;
        data[1026] = 0x1D;
        data[1027] = (byte)0xDE;
        data[1028] = (byte)0xC4;
        data[1029] = (byte)0xBF;
        data[1030] = (byte)0xE5;
        data[1031] = 0x14;
        data[1032] = 0x52;
        data[1033] = (byte)0xEA;
        data[1034] = 0x13;
        data[1035] = 0x7E;
        data[1036] = 0x28;
        data[1037] = (byte)0xE7;
        data[1038] = 0x37;
        data[1039] = (byte)0xD1;
        data[1040] = 0x43;
        data[1041] = (byte)0xB9;
        data[1042] = 0x65;
        data[1043] = 0x4A;
        data[1044] = 0x66;
        data[1045] = (byte)0xA2;
        data[1046] = (byte)0xAB;
        data[1047] = (byte)0xD6;
        data[1048] = (byte)0x9E;
        data[1049] = (byte)0x8D;
        data[1050] = (byte)0xB6;
        data[1051] = (byte)0xB4;
        data[1052] = 0x65;
        data[1053] = 0x3F;
        data[1054] = 0x1F;
        data[1055] = (byte)0xF7;
        data[1056] = 0x30;
        data[1057] = (byte)0x91;
        data[1058] = (byte)0x83;
        data[1059] = 0x71;
        data[1060] = (byte)0xD4;
        data[1061] = (byte)0x89;
        data[1062] = (byte)0xD2;
        data[1063] = (byte)0xD5;
        data[1064] = 0x31;
        data[1065] = 0x4C;
        data[1066] = 0x72;
        data[1067] = 0x5C;
        data[1068] = 0x4F;
        data[1069] = 0x68;
        data[1070] = (byte)0xE1;
        data[1071] = (byte)0x9E;
        data[1072] = 0x51;
        data[1073] = 0x1C;
        data[1074] = 0x7E;
        data[1075] = (byte)0xAF;
        data[1076] = (byte)0x85;
        data[1077] = 0x0F;
        data[1078] = 0x4E;
        data[1079] = (byte)0xE7;
        data[1080] = 0x36;
        data[1081] = 0x0F;
        data[1082] = 0x0C;
    }

   // Main canvas of the game: runs the game loop, saves and loads the player's state in the
   // record store, works out which map cells can be reached and resets the game state.

   public GameCanvas(Salvation midlet){
      tileSetImages=new Image[70];
      tileImages=new Image[254];
      backgroundImages=null;
      heroImages=null;
      effectImages=null;
      npcImages=null;
      saveSlots=new int[8];
      monsterImages=new Image[20][];
      killCounts=new int[20];
      keyHistory=new int[4];
      platformX=new int[3];
      platformY=new int[3];
      platformMin=new int[3];
      platformMax=new int[3];
      platformAxis=new int[3];
      platformStep=new int[3];
      skills=new int[10][4];
      equipStats=new int[2][7];
      questStates=new int[6];
      npcMarks=new int[14];
      npcIds=new int[14];
      npcX=new int[14];
      npcY=new int[14];
      questIds=new int[6];
      inventory=new int[40];
      filteredIds=new int[40];
      codeDigits=new int[9];
      inputDigits=new int[9];
      litKeys=new int[12];
      cursorPos=new byte[4];
      airborne=false;
      iconFrame=0;
      heldKey=0;
      repeatingKey=false;
      mapKeysEnabled=true;
      firstRun=true;
      neighborOffsets=new int[]{-1,0, 1,0, 0,-1, 0,1, -1,-1, 1,-1, -1,1, 1,1};
      pressedKey=0;
      releasedKey=0;
      acceptMode=-1;
      npcSlot=-1;
      townIndex=-1;
      // The array is indexed [y][x]: 12 rows by 10 columns.
      moveMap=new byte[12][10];
      keyCodes=new byte[]{KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM6, KEY_NUM5, KEY_NUM8, KEY_NUM7, KEY_NUM9, KEY_STAR, KEY_POUND};
      keyCodeCounts=new byte[]{3, 5, 7, 0, 0, 9, 11, 0};
      doorTable=new short[40][4];
      treasureSwitch=0;
      keySwitch=0;
      mixItems=new int[]{24, 23, 18, 27, 26, 15, 16, 17};
      this.gameMidlet=midlet;
      instance=this;
      Display.getDisplay(this.gameMidlet);
      setFullScreenMode(true);
      firstRun=true;
      screenWidth=getWidth();
      screenHeight=getHeight();
      centerX=screenWidth/2;
      centerY=screenHeight/2;
      currentSound=-1;
      // Sounds are loaded before the thread starts, so the loop can play them from the first tick.
      loadSounds();
      gameThread=new Thread(this);
      gameThread.start();
   }

   public final void run(){
      // Timed frame loop used while cursor is below 1
      if(cursor<1){
         while(elapsedTime<endTime){
            if(isShown()){
               long start=System.currentTimeMillis();
               placeholder();
               repaint();
               serviceRepaints();
               int spent=(int)(System.currentTimeMillis()-start);
               if(spent<frameDelay){
                  try{
                     Thread.sleep(frameDelay-spent);
                  } catch(Exception e){}
               }
               // Time only advances while the canvas is shown, so hidden periods do not count
               // toward endTime.
               elapsedTime+=(long)frameDelay;
            }
            // Until the canvas is shown, wait a frame and ask isShown() again.
            else{
               try{
                  Thread.sleep(frameDelay);
               } catch(Exception e){}
            }
         }
         enable();
         try{
            shutdown();
         } catch(Exception e){}
         return;
      }
      if(firstRun){
         setState(1);
         startGame();
         firstRun=false;
      }
      // The loop runs until screenMode reaches 28, then the sounds are released and the MIDlet
      // ends.
      while(screenMode!=28){
         long start=System.currentTimeMillis();
         if(comboKeyTimer>0){
            comboKeyTimer--;
            if(comboKeyTimer<=0)
               pushKey(-1);
         }
         try{
            // A pressed key takes priority over a held one. heldKey is cleared before handling,
            // so a key pressed meanwhile is kept for the next tick.
            if(pressedKey!=0){
               handleKey(pressedKey);
               pressedKey=0;
            } else if(heldKey!=0){
               repeatingKey=true;
               int key=heldKey;
               heldKey=0;
               pushKey(-1);
               handleKey(key);
               repeatingKey=false;
               pressedKey=0;
            }
            if(releasedKey!=0){
               releasedKey=0;
               if(heldKey!=0 && actorState[0]==2){
                  actorState[0]=1;
                  actorFrame[0]=1;
                  counter=0;
               }
               heldKey=0;
            }
         } catch(Exception e){
            e.printStackTrace();
         }
         repaint(0, 0, screenWidth, screenHeight);
         serviceRepaints();
         long spent=System.currentTimeMillis()-start;
         int delay;
         if(screenMode==1)
            delay=200;
         else
            delay=130-(gameSpeed-1)*30;
         if(spent<delay){
            try{
               Thread.sleep(delay-spent);
            } catch(Exception e){}
         }
      }
      stopSound();
      for(int i=0; i<GameData.musicFiles.length; i++)
         players[i]=null;
      gameMidlet.notifyDestroyed();
   }

   public final void startGame(){
      // Tiles are 20 px. Two extra tiles cover partly visible edges, so a width of 240 gives 14.
      visibleCols=screenWidth/20+2;
      visibleRows=screenHeight/20+2;
      loadUiImages();
      initGame();
      // Settings are loaded after initGame, so stored values replace what it set.
      loadSettings();
      repaint(0, 0, screenWidth, screenHeight);
   }
   public final boolean saveSlot(int slot){
      boolean saved=true;
      RecordStore rs=null;
      try{
         
         ByteArrayOutputStream baos=new ByteArrayOutputStream();
         DataOutputStream dos=new DataOutputStream(baos);
         // The write order and widths here must match loadSlot exactly. A field added, removed or
         // reordered on one side shifts every value read after it.
         dos.writeInt(gold);
         dos.writeInt(skillAttack);
         dos.writeInt(mp);
         dos.writeInt(exp);
         dos.writeInt(baseMaxHp);
         dos.writeInt(maxMp);
         dos.writeInt(baseDefense);
         dos.writeInt(agility);
         dos.writeInt(baseAccuracy);
         dos.writeInt(nextLevelExp);
         dos.writeInt(endgamePhase);
         dos.writeInt(health[0]);
         dos.writeInt(actorLevel[0]);
         dos.writeInt(atkVal[0]);
         dos.writeInt(defense[0]);
         dos.writeInt(accuracy[0]);
         dos.writeInt(agilities[0]);
         for(int i=0; i<2; i++)
            for(int j=0; j<7; j++)
               dos.writeInt(equipStats[i][j]);
         for(int i=0; i<40; i++)
            for(int j=0; j<4; j++)
               dos.writeShort(doorTable[i][j]);
         dos.writeInt(mapId);
         dos.writeInt(previousMapId);
         dos.writeInt(checkpointMap);
         dos.writeInt(checkpointPrevMap);
         dos.writeInt(storyPhase);
         for(int i=0; i<40; i++)
            dos.writeInt(inventory[i]);
         // This writes the shared static table, and loadSlot overwrites that table in place.
         for(int i=0; i<27; i++)
            for(int j=0; j<3; j++)
               dos.writeShort(GameData.mapItems[i][j]);
         dos.writeShort(treasureSwitch);
         dos.writeShort(keySwitch);
         for(int i=0; i<20; i++)
            dos.writeInt(killCounts[i]);
         // skills is stored as shorts, so only values from -32768 to 32767 survive a save and
         // reload.
         for(int i=0; i<10; i++)
            for(int j=0; j<4; j++)
               dos.writeShort(skills[i][j]);
         for(int i=0; i<6; i++)
            dos.writeInt(questStates[i]);
         dos.writeInt(baseId);
         dos.writeInt(entryCount);
         dos.writeInt(textBase);
         dos.writeInt(starSkill);
         dos.writeInt(hashSkill);
         byte[] data=baos.toByteArray();
         dos.close();
         rs=RecordStore.openRecordStore(SAVE_RECORD, true);
         int n=rs.getNumRecords();
         // With an empty store nothing is written and false is returned, so the settings record
         // must already exist. loadSettings creates it on the first start.
         if(n>0){
            // Record 1 always holds the settings, so slot N lives in record N+1. saveSlots keeps
            // four ints per slot (record id, map index, cursor level, save time), so slot 1 uses
            // entries 0 to 3 and slot 2 uses entries 4 to 7.
            int i=(slot-1)*4;
            if(n>slot){
               rs.setRecord(slot+1, data, 0, data.length);
               saveSlots[i]=slot+1;
            }
            else{
               while(n++<=slot)
                  rs.addRecord(data, 0, data.length);
               saveSlots[i]=slot+1;
            }
            saveSlots[i+1]=indexOfMap(mapId);
            saveSlots[i+2]=actorLevel[0];
            saveSlots[i+3]=(int)now();
            saveSettings(rs);
            justSaved=true;
         }
         else
            saved=false;
         rs.closeRecordStore();
         return saved;
      } catch(Exception e){
         e.printStackTrace();
         try{
            if(rs!=null)
               rs.closeRecordStore();
         } catch(Exception x){}
      }
      return false;
   }
   public final boolean saveSettings(RecordStore rs){
      try{
         ByteArrayOutputStream baos=new ByteArrayOutputStream();
         DataOutputStream dos=new DataOutputStream(baos);
         // Each setting is cut to its low 8 bits. The record is 4 bytes plus 8 ints, which is 36
         // bytes.
         dos.writeByte(gameSpeed);
         dos.writeByte(soundOn);
         dos.writeByte(cursorRow);
         dos.writeByte(cursorCol);
         for(int i=0; i<8; i++)
            dos.writeInt(saveSlots[i]);
         byte[] data=baos.toByteArray();
         dos.close();
         // A store passed in stays open for the caller to close. With null, this method opens and
         // closes the store itself.
         boolean open=rs!=null;
         if(!open)
            rs=RecordStore.openRecordStore(SAVE_RECORD, true);
         if(rs.getNumRecords()>0)
            rs.setRecord(1, data, 0, data.length);
         else
            rs.addRecord(data, 0, data.length);
         if(!open)
            rs.closeRecordStore();
         return true;
      } catch(Exception e){}
      return false;
   }
   public final boolean loadSettings(){
      boolean loaded=true;
      try{
         RecordStore rs=RecordStore.openRecordStore(SAVE_RECORD, true);
         if(rs.getNumRecords()>0){
            byte[] data=rs.getRecord(1);
            // A first record shorter than 10 bytes is rejected, and the defaults are then not
            // applied.
            if(data==null||data.length<10)
               return false;
            ByteArrayInputStream bais=new ByteArrayInputStream(data);
            DataInputStream dis=new DataInputStream(bais);
            gameSpeed=dis.readByte();
            soundOn=dis.readByte();
            cursorRow=dis.readByte();
            cursorCol=dis.readByte();
            for(int i=0; i<8; i++)
               saveSlots[i]=dis.readInt();
            dis.close();
         } else{
            // An empty store gets default settings and no saved slots (-1), and these are written
            // at once so record 1 exists before any slot save.
            loaded=false;
            gameSpeed=3;
            soundOn=1;
            cursorRow=1;
            cursorCol=3;
            for(int i=0; i<8; i++)
               saveSlots[i]=-1;
            saveSettings(rs);
         }
         rs.closeRecordStore();
         return loaded;
      } catch(Exception e){}
      return false;
   }
   public final boolean loadSlot(int slot){
      try{
         RecordStore rs=RecordStore.openRecordStore(SAVE_RECORD, true);
         byte[] data;
         // The slot record is only read when the store has more than slot records, which matches
         // the numbering used by saveSlot.
         if(rs.getNumRecords()>slot){
            data=rs.getRecord(slot+1);
            if(data!=null && data.length>=10)
               {}
            else
               return false;
         }
         else{
            rs.closeRecordStore();
            return false;
         }
         ByteArrayInputStream bais=new ByteArrayInputStream(data);
         rs.closeRecordStore();
         DataInputStream dis=new DataInputStream(bais);
         gold=dis.readInt();
         skillAttack=dis.readInt();
         mp=dis.readInt();
         exp=dis.readInt();
         baseMaxHp=dis.readInt();
         maxMp=dis.readInt();
         baseDefense=dis.readInt();
         agility=dis.readInt();
         baseAccuracy=dis.readInt();
         nextLevelExp=dis.readInt();
         endgamePhase=dis.readInt();
         health[0]=dis.readInt();
         actorLevel[0]=dis.readInt();
         atkVal[0]=dis.readInt();
         defense[0]=dis.readInt();
         accuracy[0]=dis.readInt();
         agilities[0]=dis.readInt();
         for(int i=0; i<2; i++)
            for(int j=0; j<7; j++)
               equipStats[i][j]=dis.readInt();
         for(int i=0; i<40; i++)
            for(int j=0; j<4; j++)
               doorTable[i][j]=dis.readShort();
         mapId=dis.readInt();
         previousMapId=dis.readInt();
         checkpointMap=dis.readInt();
         checkpointPrevMap=dis.readInt();
         storyPhase=dis.readInt();
         for(int i=0; i<40; i++)
            inventory[i]=dis.readInt();
         for(int i=0; i<27; i++)
            for(int j=0; j<3; j++)
               GameData.mapItems[i][j]=dis.readShort();
         treasureSwitch=dis.readShort();
         keySwitch=dis.readShort();
         for(int i=0; i<20; i++)
            killCounts[i]=dis.readInt();
         for(int i=0; i<10; i++)
            for(int j=0; j<4; j++)
               skills[i][j]=dis.readShort();
         for(int i=0; i<6; i++)
            questStates[i]=dis.readInt();
         baseId=dis.readInt();
         entryCount=dis.readInt();
         textBase=dis.readInt();
         starSkill=dis.readInt();
         hashSkill=dis.readInt();
         dis.close();
      } catch(Exception e){e.printStackTrace();
         return false;
      }
      return true;
   }
   /**
    * Connection flags between two maps; 1 when neither map lists the other
    */
   public final int getConnection(int from, int to){
      // Column 1 of a doorTable row is the linked map and column 2 holds its flags. The low nibble
      // 1 means passable and bit 0x10 means used. The from map's row is checked first.
      int a=indexOfMap(from);
      int b=indexOfMap(to);
      if(doorTable[a][1]==to){
         return doorTable[a][2];
      }
      return(doorTable[b][1]==from?doorTable[b][2]:1);
   }
   /**
    * Check if we can reach the target map
    */
   public final boolean canMoveTo(int to){
      // Maps above 140 block all movement while actorState[1] is non-zero.
      if(mapId>140 && actorState[1]!=0)
         return false;
      int lockLevel;
      // Only the low nibble is tested, so the 0x10 used bit does not block movement.
      if((lockLevel=getConnection(mapId, to) & 15)==1)
         return true;
      return false;
   }
   public final void buildMoveMap(){
      for (int i = 0; i < 12; i++)
         for (int j = 0; j < 10; j++)
            moveMap[i][j]=0;
      // The seed cell is column 4, row 6. Each flood after it only starts if its start cell is
      // already reachable, so the last flood, which starts at (4,2), depends on the earlier ones
      // and they must keep this order.
      moveMap[6][4]=1;
      floodReachable(4, 6, 0, 5, 4, 10);
      floodReachable(4, 6, 4, 5, 8, 10);
      floodReachable(4, 6, 2, 2, 6, 6);
      floodReachable(4,2,  4, 0, 6, 2);
      markSpecialReachable();
   }
   public final void markSpecialReachable(){
      for (int i = 0; i < 12; i++){
         for (int j = 0; j < 10; j++){
            // The scan goes row by row, so a cell marked here can enable later cells in the same
            // pass but not earlier ones.
            int x=j, y=i;
            byte xtime=GameData.worldMapGrid[y][x];
            // Only cells with a table value of 36 or more take part. A cell becomes reachable if
            // any orthogonal neighbour is reachable and the two are connected.
            if(xtime==0 || xtime < 36) continue;
            short entry=GameData.mapTable[xtime-1][0];
            for(byte d=0; d<4; d++){
               int x2=x+neighborOffsets[d*2];
               int y2=y+neighborOffsets[d*2+1];
               if(x2<0||9<x2 || y2<0||11<y2)
                  continue;
               byte xtime2=GameData.worldMapGrid[y2][x2];
               if(xtime2==0)
                  continue;
               short entry2=GameData.mapTable[xtime2-1][0];
               if((moveMap[y2][x2]&0xf)==1 && (getConnection(entry, entry2)&0xf)==1){
                  moveMap[i][j]=1;
               }
            }
         }
      }
   }
   public final void floodReachable(
            int startX,int startY, int minX,int minY, int maxX,int maxY
   ){
      int x=(byte)startX, y=(byte)startY;
   
      int xt0=GameData.worldMapGrid[y][x];
      if((moveMap[y][x]&0xf)!=1) //Start cell is not reachable
         return;
      // All high bits are set on the start cell so the walk treats it as visited. The closing loop
      // clears them again.
      moveMap[y][x]|=0xf0;
   
      int xt2=xt0, e2=GameData.mapTable[xt2-1][0];
      int e=e2;
   
      //Keep the first match found as a fallback position
      int costPrev=-1, prevX=-1, prevY=-1, prevtime=-1;
   
      int safe=0;
      // At most 31 steps are taken, which bounds the walk even if the connections form a cycle.
      while(safe++ <= 30){
         int cost2=-1, x2=0, y2=0;
         int xt=GameData.worldMapGrid[y][x];
         
         for(int i=0; i<8; i++){
            x2=x+neighborOffsets[i*2];
            y2=y+neighborOffsets[i*2+1];
            // The lower y bound works out to minY. Bounds are inclusive: (minX, minY) to (maxX,
            // maxY).
            if(x2<minX||maxX<x2 || y2<minX-minX+minY||maxY<y2)
               continue;
            byte xt3=GameData.worldMapGrid[y2][x2];
            if(xt3==0 || xt3==xt2 || (moveMap[y2][x2]&0xf0)==0x10) //The same as old or no data
               continue;
            cost2=GameData.mapTable[xt3-1][0];
            if((getConnection(e2, cost2)&15)!=1){
               cost2=-1;
               continue;
            }
            // 0x11 marks the cell as both reachable and visited. The visited half stops it being
            // picked again during this walk.
            moveMap[y2][x2]=0x11;
            //If no fallback is stored yet, keep this match and look on
            if(costPrev==-1){
               costPrev=cost2;
               prevtime=xt;
               prevX=x2;
               prevY=y2;
               continue;
            }
            // A second match ends the scan. The walk moves to it, and the first match stays in
            // reserve.
            break;
         }
         if(cost2!=-1){ //I got a match
            e2=cost2;
            xt2=xt;
            x=x2;
            y=y2;
         } else if(costPrev>0){ //Else go on from the fallback
            e2=costPrev;
            x=prevX;
            y=prevY;
            xt2=prevtime;
            // Setting this to 0 means the fallback is taken only once per walk.
            costPrev=0;
         } else break;
         // The walk stops once it steps onto a cell with the same entry as the start cell.
         if(e==cost2) break; //I get back to the origin?
      }
      // Only the visited nibble is cleared, and only inside the region, so the reachable marks
      // stay for later floods and for markSpecialReachable.
      for(int x3=minX; x3<=maxX; x3++)
         for (int y3=minY; y3<=maxY; y3++)
            moveMap[y3][x3]&=~0xf0;
   }
   public final void changeMap(int to){
      int mapIndex=indexOfMap(mapId);
      boolean route=true;
      boolean isExit=false;
      if(mapId>140){
         //Go back to the previous map
         int x=previousMapId;
         previousMapId=to;
         mapId=x;
         // When leaving a map above 140, the door is only marked used if actorState[1] is 0 or 31.
         route=actorState[1]==0 || actorState[1]==31;
      } else{
         int connection;
         // A detour happens when the current map's door leads to a map above 140, that door is
         // passable, the move is not back home, and the linked map's door is not yet used. The
         // player then enters that map and `to` becomes the place to return to.
         if((connection=doorTable[mapIndex][1])>140){
            if((doorTable[mapIndex][2]&0xf)==1){
               if(to!=previousMapId){
                  int cIndex=indexOfMap(connection);
                  if((doorTable[cIndex][2]&0xf0)!=0x10){
                     isExit=true;
                  }
               }
            } 
         }
         if(isExit){
            previousMapId=to;
            mapId=doorTable[mapIndex][1];
         } else{
            previousMapId=mapId;
            mapId=to;
         }
      }
      townIndex=townIndexOf(mapId);
      if(route){
         //Mark the connection as used
         doorTable[mapIndex][2]|=0x10;
      }
   }
   public final void enterMap(){
      loading=true;
      loadMap(mapId);
      initActors();
      unlockEntries();
      if(townIndex!=-1){
         updateNpcStates();
      }
      loading=false;
   
      if(mapId>140)
         setState(115);
      else
         setState(9);
      int mapIndex;
      if((mapIndex=indexOfMap(mapId))>=0)
         showMessage(GameData.mapNames[mapIndex], 6);
      if(GameData.questData[baseId][0]==5){
         short talks=GameData.questData[baseId][5];
         // The screen advances only once: questStates[0] moves from 2 to 4, so this branch does not
         // run again.
         if(townIndex==talks && questStates[0]==2){
            questStates[0]=4;
            advanceQuest(baseId);
         }
      }
   }
   public final void resetGame(){
      maxMp=88;
      baseMaxHp=maxMp;
      baseDefense=5;
      agility=8;
      baseAccuracy=2;
      atkVal[0]=3;
      rageLevel=0;
      rageHits=0;
      // Health starts full, equal to baseMaxHp, which is 88.
      health[0]=baseMaxHp;
      skillAttack=10;
      mp=maxMp;
      defense[0]=baseDefense;
      agilities[0]=agility;
      accuracy[0]=baseAccuracy;
      for(int i=0; i<2; i++)
         for(int j=0; j<7; j++)
            equipStats[i][j]=0;
      equipStats[0][5]=15;
      equipStats[1][5]=5;
      equipStats[0][6]=1000;
      equipStats[1][6]=500;
      nextLevelExp=20;
      exp=0;
      actorLevel[0]=1;
      gold=0;
   
      for(int i=0; i<40; i++)
         inventory[i]=0;
      inventory[35]=500;
      inventory[18]=1;
   
      endgamePhase=0;
      storyPhase=0;
      for(int i=0; i<10; i++){
         skills[i][0]=1;
         skills[i][3]=0;
         // Rows 0 to 3 get 5 in column 2, and row 2 is then raised to 30. Only rows 0, 4, 8 and 9
         // keep column 0 at 1.
         skills[i][2]=(i<=3?5:0);
      }
      skills[1][0]=0;
      skills[5][0]=0;
      skills[7][0]=0;
      skills[3][0]=0;
      skills[2][0]=0;
      skills[6][0]=0;
      skills[2][2]=30;
      skills[8][1]=1000;
      skills[9][1]=500;
      hashSkill=19;
      starSkill=23;
      statPoints=0;
      for(int i=0; i<6; i++)
         questStates[i]=0;
   
      for(int i=0; i<20; i++)
         killCounts[i]=0;
      for (int i = 0; i < 40; i++)
         System.arraycopy(GameData.mapTable[i], 0, doorTable[i], 0, 4);
      saveSettings(null);
      unlockEntries();
      if(townIndex!=-1)
         updateNpcStates();
   }

   public final void initGame() {
      this.random = new Random(now());
      // Actor arrays have 14 slots, with slot 0 the player; the effect and battle arrays have 15.
      this.posX = new int[14];
      this.posY = new int[14];
      this.bodyWidth = new int[14];
      this.actorHeights = new int[14];
      this.spriteWidth = new int[14];
      this.anchorX = new int[14];
      this.anchorY = new int[14];
      this.facing = new int[14];
      this.attackWidth = new int[14];
      this.spriteKind = new int[14];
      this.actorState = new int[14];
      this.actorFrame = new int[14];
      this.health = new int[14];
      this.patrolRange = new int[14];
      this.atkVal = new int[14];
      this.defense = new int[14];
      this.accuracy = new int[14];
      this.agilities = new int[14];
      this.dropItem = new int[14];
      this.actorLevel = new int[14];
      this.stunState = new int[14];
      this.stunTimer = new int[14];
      this.sightRange = new int[14];
      this.attackHeight = new int[14];
      this.attackPending = new int[14];
      this.effectType = new int[15];
      this.effectX = new int[15];
      this.effectY = new int[15];
      this.effectWidth = new int[15];
      this.effectHeight = new int[15];
      this.effectDirection = new int[15];
      this.effectOwner = new int[15];
      this.effectTimer = new int[15];
      this.effectPhase = new int[15];
      this.popupKind = new int[15];
      this.popupX = new int[15];
      this.popupY = new int[15];
      this.popupValue = new int[15];
      this.popupFacing = new int[15];
      this.popupAge = new int[15];
      this.bodyWidth[0] = 20;
      this.spriteWidth[0] = 16;
      this.actorHeights[0] = 30;
      // System face, plain style, small size.
      this.font = Font.getFont(0, 0, 8);
      // This is the average width of one glyph, taken from the two-character sample.
      this.glyphWidth = this.font.stringWidth("\u5b50\u9f99") / 2;
      this.fontHeight = this.font.getHeight();
      this.lineHeight = this.fontHeight + 1;
      this.hashSkill = 19;
      this.starSkill = 23;

      for(int i = 0; i < 40; ++i) {
         // doorTable must already hold 40 rows of at least 4. The values are copied, so later
         // changes leave mapTable alone.
         System.arraycopy(mapTable[i], 0, this.doorTable[i], 0, 4);
      }

      for(int i = 0; i < 8; ++i) {
         // saveSlots needs at least 8 entries; -1 marks an empty slot.
         this.saveSlots[i] = -1;
      }

   }

   public final void unlockEntries() {
      for(int i = 0; i < this.entryCount; ++i) {
         // Only entries still at 0 are raised, once actorLevel[0] reaches column 1; higher states
         // are never lowered.
         if (this.questStates[i] == 0 && this.actorLevel[0] >= questHeaders[this.baseId + i][1]) {
            this.questStates[i] = 1;
         }
      }
   }

   public final void updateNpcStates() {
      // Everything is reset first so grid points with no matching entry end at 0.
      for(int i = 0; i < this.npcCount; ++i) {
         this.npcMarks[i] = 0;
      }

      for(int i = 0; i < this.npcCount; ++i) {
         // Columns 5/6 give 1 or 2 depending on the state, while columns 7/8 can only give 2. For
         // one grid point, a later matching entry overrides an earlier one.
         for(int entry = 0; entry < this.entryCount; ++entry) {
            int row = this.baseId + entry;
            if (questHeaders[row][5] == this.townIndex && questHeaders[row][6] == this.npcIds[i]) {
               if (this.questStates[entry] == 1) {
                  this.npcMarks[i] = 1;
               }

               if (this.questStates[entry] == 2 || this.questStates[entry] == 3) {
                  this.npcMarks[i] = 2;
               }
            }

            if (questHeaders[row][7] == this.townIndex && questHeaders[row][8] == this.npcIds[i] && (this.questStates[entry] == 2 || this.questStates[entry] == 3)) {
               this.npcMarks[i] = 2;
            }
         }
      }

   }

   public final void setNpcMarker(int index, int[] ids, int count) {
      for(int i = 0; i < count - 1; ++i) {
         for(int j = i + 1; j < count; ++j) {
            // This reorders the caller's ids in place, highest questStates entry first. Every id must lie
            // in baseId .. baseId + entryCount - 1.
            if (this.questStates[ids[i] - this.baseId] < this.questStates[ids[j] - this.baseId]) {
               int swap = ids[i];
               ids[i] = ids[j];
               ids[j] = swap;
            }
         }
      }

      int first;
      for(first = 0; first < count && this.questStates[ids[first] - this.baseId] == 0; ++first) {
      }

      // After the sort, the first id has the highest value, so this takes it unless all are 0, in
      // which case npcMarks[index] keeps its old value.
      if (first < count) {
         this.npcMarks[index] = this.questStates[ids[first] - this.baseId];
      }

   }

   public final Image[] loadImages(String name) {
      int part = 0;

      try {
         // the archive may continue in further numbered files
         InputStream stream = loadResource(this.getClass(), name + 0);
         int count;
         // Only part 0 carries the count, a 2-byte big-endian number of images. Each image follows
         // as a 2-byte big-endian length and that many bytes.
         Image[] images = new Image[count = stream.read() << 8 | stream.read()];

         for(int i = 0; i < count; ++i) {
            int high;
            // At the end of the current part, the next record starts in name + part (board0, then
            // board1), so a record must not straddle two parts.
            if ((high = stream.read()) == -1) {
               stream.close();
               ++part;
               stream = loadResource(this.getClass(), name + part);
               high = stream.read();
            }

            int length = high << 8 | stream.read();
            byte[] data = new byte[length];
            new DataInputStream(stream).readFully(data, 0, length);
            images[i] = Image.createImage(data, 0, length);
         }

         stream.close();
         System.gc();
         return images;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public final void handleMenuOption(int option) {
      // -1 forces loadMap to reload the scenery images.
      this.sceneryId = -1;
      int slot = 0;
      switch(option) {
      case 0:
         this.setState(9);
         this.sceneryId = -1;
         this.checkpointMap = 11;
         this.checkpointPrevMap = 131;
         this.mapId = 131;
         this.changeMap(11);
         this.enterMap();
         this.resetGame();
         break;
      case 2:
         // Option 2 reads slot index 4, then shares option 1's path.
         slot += 4;
         // fall through
      case 1:
         boolean loaded;
         // Slots start at -1 from initGame, so an unused slot never reaches loadSlot.
         if (loaded = this.saveSlots[slot] > 0) {
            loaded = this.loadSlot(option);
         }

         if (!loaded) {
            this.showMessage("\u6ca1\u6709\u5b58\u6863.", 3);
            return;
         }

         // mapId must take previousMapId before changeMap receives the old map.
         int previousMap = this.mapId;
         this.mapId = this.previousMapId;
         this.changeMap(previousMap);
         this.enterMap();
         this.setState(9);
      }

   }

   public final int rollDrop(int kind) {
      // Kind 11 always drops 25.
      if (kind == 11) {
         return 25;
      } else {
         int drop = 0;
         int roll;
         // The roll bands over 0..99 are: 25% column 15 of the kind's row, 25% column 16, 10% item
         // 17, 15% item 16, 5% items 29..33 (roll 77 gives 31), and 20% item 15.
         if ((roll = this.randomInt(100)) < 25) {
            drop = monsterData[kind][15];
         } else if (roll < 50) {
            drop = monsterData[kind][16];
         } else if (roll < 60) {
            drop = 17;
         } else if (roll < 75) {
            drop = 16;
         } else if (roll < 80) {
            drop = 29 + (roll - 75);
         } else {
            drop = 15;
         }

         return drop;
      }
   }

   public final void initActors() {
      this.actorState[0] = 1;
      this.actorFrame[0] = 0;
      this.levelUpState = 0;
      this.cameraX = 0;
      this.cameraY = 0;
      this.counter = 0;
      this.rageLevel = 0;
      this.rageTimer = 0;
      this.nearbyNpc = -1;

      for(int i = 0; i < 15; ++i) {
         this.effectPhase[i] = 0;
      }

      if (this.townIndex == -1) {
         // Battles are set up only on monster maps, and above map 140 only while that map's
         // counter is 0 or less; map 141 reads killCounts[15].
         if (this.mapId <= 140 || this.killCounts[this.mapId - 141 + 15] <= 0) {
            for(int i = 0; i < 15; ++i) {
               this.popupKind[i] = 0;
            }

            // Kind 15 in slot 1 fills slots 1..8 with kind 15.
            if (this.spriteKind[1] == 15) {
               this.stage = 9;

               for(int i = 1; i < this.stage; ++i) {
                  this.spriteKind[i] = 15;
                  this.actorState[i] = 1;
                  this.actorFrame[i] = 0;
               }
            }

            for(int i = 1; i < this.stage; ++i) {
               this.facing[i] = 1;
               this.actorState[i] = 1;
               // i % 6 staggers the starting statuses across actors.
               this.actorFrame[i] = i % 6;
               int kind;
               int[] stats = monsterData[kind = this.spriteKind[i]];
               // Positions restart from the placement anchors on every battle.
               this.posX[i] = this.anchorX[i];
               this.posY[i] = this.anchorY[i];
               this.bodyWidth[i] = stats[7];
               this.actorHeights[i] = stats[8];
               this.spriteWidth[i] = stats[14];
               this.attackWidth[i] = stats[12];
               this.attackHeight[i] = stats[13];
               this.health[i] = stats[0] * 8;
               this.atkVal[i] = stats[1] * 3;
               this.defense[i] = stats[2] * 5;
               this.accuracy[i] = stats[3] * 2;
               this.agilities[i] = stats[4] * 8;
               this.patrolRange[i] = stats[9];
               this.actorLevel[i] = stats[5];
               this.stunState[i] = stats[10];
               this.sightRange[i] = stats[11];
               this.dropItem[i] = this.rollDrop(kind);
            }

            int[] bossStats;
            if (this.spriteKind[1] == 15) {
               bossStats = monsterData[15];
               // With stage 9 the divisor is 6, though 8 actors get the share: 600 gives each 100.
               int share = bossStats[0] / (this.stage - 3);

               for(int i = 1; i < this.stage; ++i) {
                  this.health[i] = share;
               }
            }

         }
      }
   }

   public final void loadMap(int mapNumber) {
      int tileSet = 0;
      int scenery = 0;

      try {
         InputStream stream = loadResource(this.getClass(), "/res/mapdata/" + mapNumber + ".dat");
         // The header holds tile set, scenery, width and height, then two unused bytes, one byte
         // each, so a map is at most 255 by 255 cells. After it come one flag byte per cell, then
         // one tile byte per cell, row-major.
         tileSet = stream.read();
         scenery = stream.read();
         this.mapWidth = stream.read();
         this.mapHeight = stream.read();
         stream.read();
         stream.read();
         int cells = this.mapWidth * this.mapHeight;
         this.mapTiles = new byte[cells];
         this.tileIds = new short[cells];
         new DataInputStream(stream).readFully(this.mapTiles);

         for(int i = 0; i < cells; ++i) {
            this.tileIds[i] = (short)stream.read();
         }

         stream.close();
         // Tiles are 20 pixels square, so a 30-column map is 600 pixels wide.
         this.levelWidth = this.mapWidth * 20;
         this.levelHeight = this.mapHeight * 20;
         this.eventMap = new short[cells];
         DataInputStream events = new DataInputStream(loadResource(this.getClass(), "/res/event/" + mapNumber + ".map"));

         for(int i = 0; i < cells; ++i) {
            // Event cells are big-endian shorts in the same row-major order.
            this.eventMap[i] = events.readShort();
         }

         events.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         // The st archive fills tileSetImages from slot 0, cst fills 40..59 and loadUiImages puts
         // ct at 60, so an archive longer than its range overwrites the next one's slots.
         if (this.mapId + 1 != tileSet) {
            Image[] images;
            System.arraycopy(images = this.loadImageArchive("st" + tileSet), 0, this.tileSetImages, 0, images.length);
         }

         // sceneryId caches the scenery number. handleMenuOption sets it to -1, which no header
         // byte (0..255) can equal, so the next load refreshes the scenery images.
         if (this.sceneryId != scenery) {
            Image[] images;
            System.arraycopy(images = this.loadImageArchive("so" + scenery), 0, this.tileImages, 0, images.length);
            this.backgroundImages = null;
            this.backgroundImages = this.loadBackgrounds(scenery);

            // Clearing 40..59 drops the previous scenery's overlays, since only sceneries 1 and 2
            // refill them.
            for(int i = 40; i < 60; ++i) {
               this.tileSetImages[i] = null;
            }

            if (scenery == 1 || scenery == 2) {
               int overlaySet = scenery;
               // Tile set 9 always takes overlay set 1.
               if (tileSet == 9) {
                  overlaySet = 1;
               }

               Image[] overlayImages;
               System.arraycopy(overlayImages = this.loadImageArchive("cst" + overlaySet), 0, this.tileSetImages, 40, overlayImages.length);
            }
         }

         this.sceneryId = scenery;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.platformCount = 0;
      this.stage = 1;
      this.npcCount = 0;
      int lastRow = -1;
      int lastCol = -1;
      boolean entranceFound = false;
      int[] usedMonsters = new int[20];

      try {
         for(int row = 0; row < this.mapHeight; ++row) {
            for(int col = 0; col < this.mapWidth; ++col) {
               // high 4 bits: cell type, low 12 bits: its parameter
               short cell = this.eventMap[row * this.mapWidth + col];
               // This is an arithmetic shift, so a cell with the top bit set gives a negative
               // type, matches no case and is skipped.
               int type = cell >> 12;
               int param = cell & 0xFFF;
               switch(type) {
               case 1:
                  switch(param) {
                  case 0:
                     this.applyPuzzle(col, row, false);
                     break;
                  case 1:
                     this.applyMapItem(col, row, false);
                     break;
                  case 2:
                     this.applyTreasure(col, row, false);
                     break;
                  case 3:
                     this.applyKey(col, row, false);
                     break;
                  default:
                     break;
                  }
                  break;
               case 2:
                  // The player starts one tile beside the door, on the side toward the map centre,
                  // facing inward.
                  if (param == this.previousMapId || this.mapId > 140) {
                     this.posY[0] = (row + 1) * 20;
                     if (col > this.mapWidth / 2) {
                        this.posX[0] = (col - 1) * 20;
                        this.facing[0] = 0;
                     } else {
                        this.posX[0] = (col + 1) * 20;
                        this.facing[0] = 1;
                     }

                     entranceFound = true;
                  }

                  lastRow = row;
                  lastCol = col;
                  break;
               case 3:
                  this.npcIds[this.npcCount] = param & 15;
                  // x is the tile centre and y the tile's bottom edge, in 20-pixel tiles.
                  this.npcX[this.npcCount] = col * 20 + 10;
                  this.npcY[this.npcCount] = (row + 1) * 20;
                  ++this.npcCount;
                  break;
               case 4:
                  // Slot 0 is the player, so monsters fill from 1. The actor arrays hold 14, and a
                  // param of 20 or more overflows usedMonsters; either throw lands in the catch
                  // below and ends the scan early.
                  this.spriteKind[this.stage] = param;
                  this.anchorX[this.stage] = col * 20;
                  this.anchorY[this.stage] = (row + 1) * 20;
                  ++this.stage;
                  usedMonsters[param] = 1;
                  break;
               case 5:
                  // moving platform: axis flag, speed, and range before and after the start cell
                  int vertical = param & 1024;
                  // Bit 1024 is the vertical flag, 768 the speed 0..3, 240 the back range and 15
                  // the forward range. Example: param 0x523 on row 10 is vertical, has speed
                  // (1+1)*4 = 8, and travels from (10-2)*20 = 160 to (10+3)*20 = 260.
                  int speed = (param & 768) >> 8 & 15;
                  int rangeBack = (param & 240) >> 4 & 15;
                  int rangeForward = param & 15;
                  // Only the last platform's tile survives in platformTile, and the cell itself is
                  // zeroed in the tile layer.
                  this.platformTile = this.mapTiles[row * this.mapWidth + col];
                  this.mapTiles[row * this.mapWidth + col] = 0;
                  this.platformAxis[this.platformCount] = vertical == 0 ? 0 : 2;
                  this.platformStep[this.platformCount] = (speed + 1) * 4;
                  this.platformX[this.platformCount] = col * 20;
                  this.platformY[this.platformCount] = row * 20;
                  if (vertical == 0) {
                     this.platformMin[this.platformCount] = (col - rangeBack) * 20;
                     this.platformMax[this.platformCount] = (col + rangeForward) * 20;
                  } else {
                     this.platformMin[this.platformCount] = (row - rangeBack) * 20;
                     this.platformMax[this.platformCount] = (row + rangeForward) * 20;
                  }

                  ++this.platformCount;
               }
            }
         }

         // With no matching door, the last door seen is used. With no door at all, lastRow and
         // lastCol stay -1, which puts the player at x 0, y 0, facing 1.
         if (!entranceFound) {
            this.posY[0] = (lastRow + 1) * 20;
            if (lastCol > this.mapWidth / 2) {
               this.posX[0] = (lastCol - 1) * 20;
               this.facing[0] = 0;
            } else {
               this.posX[0] = (lastCol + 1) * 20;
               this.facing[0] = 1;
            }
         }

         if (mapNumber > 140) {
            if (this.bossEffectImages == null) {
               this.bossEffectImages = this.loadImages("/res/monster/beffect");
            }
         } else {
            this.bossEffectImages = null;
         }

         int kind;
         // Unused monster frames are freed before any new set is loaded, which keeps peak memory
         // lower.
         for(kind = 0; kind < 20; ++kind) {
            if (usedMonsters[kind] != 1) {
               this.monsterImages[kind] = null;
            }
         }

         for(kind = 0; kind < 20; ++kind) {
            if (usedMonsters[kind] == 1 && this.monsterImages[kind] == null) {
               this.monsterImages[kind] = this.loadImages("/res/monster/" + kind);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // -1 marks a monster map. Any other value is an NPC map, where resetting stage to 1 discards
      // the monsters placed above.
      this.townIndex = this.townIndexOf(mapNumber);
      if (this.townIndex != -1) {
         this.checkpointMap = mapNumber;
         this.checkpointPrevMap = this.previousMapId;
         this.stage = 1;
         this.monsterEffectImages = null;
         if (this.npcImages == null) {
            this.npcImages = this.loadImages("/res/chara/npc");
         }
      } else {
         this.npcImages = null;
         if (this.monsterEffectImages == null) {
            this.monsterEffectImages = this.loadImages("/res/monster/moneffect");
         }
      }

   }

   public final Image[] loadBackgrounds(int scenery) {
      Image[] images = new Image[2];
      switch(scenery) {
      case 1:
         images[0] = this.loadImage("/res/mapimg/back/combg1.png");
         images[1] = this.loadImage("/res/mapimg/back/bg1.png");
         break;
      case 2:
         images[0] = this.loadImage("/res/mapimg/back/combg1.png");
         images[1] = this.loadImage("/res/mapimg/back/bg2.png");
         break;
      case 3:
         images[0] = this.loadImage("/res/mapimg/back/combg2.png");
         images[1] = this.loadImage("/res/mapimg/back/bg3.png");
         break;
      case 4:
         images[0] = this.loadImage("/res/mapimg/back/combg2.png");
         images[1] = this.loadImage("/res/mapimg/back/bg4.png");
         break;
      case 5:
         images[0] = this.loadImage("/res/mapimg/back/bg51.png");
         images[1] = this.loadImage("/res/mapimg/back/bg52.png");
         break;
      case 6:
         // Scenery 6 has no first layer, and values outside 1..6 leave both entries null.
         images[0] = null;
         images[1] = this.loadImage("/res/mapimg/back/bg6.png");
      }

      return images;
   }

   public final Image loadImage(String path) {
      try {
         // Only an IOException is turned into null here.
         return Image.createImage(path);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   public final void loadUiImages() {
      // loading stays true while the images load, and a failed archive copy still lets the menu images
      // load.
      this.loading = true;

      try {
         Image[] images;
         System.arraycopy(images = this.loadImageArchive("ct"), 0, this.tileSetImages, 60, images.length);
         Image[] overlayImages;
         System.arraycopy(overlayImages = this.loadImageArchive("co"), 0, this.tileImages, 100, overlayImages.length);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.panelImages = this.loadImages("/res/menu/board");
      this.digitImages = this.loadImages("/res/menu/digit");
      this.menuTextImages = this.loadImages("/res/menu/mmtxt");
      this.buttonImages = this.loadImages("/res/info/keyinfo");
      this.puzzleImages = this.loadImages("/res/info/puzzle");
      this.itemImage = this.loadImage("/res/info/item.png");
      this.dialogImages = this.loadImages("/res/info/dialog");
      this.conditionImages = this.loadImages("/res/info/condition");
      this.loading = false;
   }

   public final void loadSceneImages(int next, int previous) {
      int nextType = this.getSceneType(next);
      int previousType = this.getSceneType(previous);
      this.loading = true;
      if (previous == 25) {
         this.monsterViewImages = null;
         this.bannerImages = null;
      }

      if (next == 25) {
         this.monsterViewImages = this.loadImages("/res/chara/view");
         this.bannerImages = this.loadImages("/res/menu/mview");
      }

      // Leaving a map scene frees its map images and restores the effect images; entering one does
      // the reverse, collecting garbage between freeing and loading.
      if (previous == 18 || previous == 19 || previous == 34 || previous == 17) {
         this.worldMapImages = null;
         System.gc();
         if (this.effectImages == null) {
            this.effectImages = this.loadImages("/res/chara/effect");
         }
      }

      if (next == 18 || next == 19 || next == 34 || next == 17) {
         this.effectImages = null;
         System.gc();
         this.worldMapImages = this.loadImages("/res/info/map");
      }

      // When the type is unchanged, only type 0 reloads its logos.
      if (nextType == previousType) {
         if (nextType == 0) {
            this.logoImages = this.loadImages("/res/menu/logo");
         }

         this.loading = false;
      } else {
         switch(previousType) {
         case 0:
            this.logoImages = null;
            break;
         case 1:
            this.titleImages = null;
            this.mainMenuImages = null;
            this.sceneImages = null;
            break;
         default:
            break;
         }

         System.gc();
         switch(nextType) {
         case 1:
            if (this.titleImages == null) {
               this.titleImages = this.loadImages("/res/menu/title");
            }

            if (this.mainMenuImages == null) {
               this.mainMenuImages = this.loadImages("/res/menu/mainmenu");
            }

            if (this.dialogImages == null) {
               this.dialogImages = this.loadImages("/res/info/dialog");
            }

            if (this.sceneImages == null) {
               this.sceneImages = new Image[6];

               for(int i = 0; i < 6; ++i) {
                  this.sceneImages[i] = this.loadImage("/res/scene/sin" + i + ".png");
               }
            }
            break;
         case 2:
            if (this.heroImages == null) {
               this.heroImages = this.loadImages("/res/chara/char");
            }

            if (this.effectImages == null) {
               this.effectImages = this.loadImages("/res/chara/effect");
            }

            if (this.townIndex == -1) {
               if (this.monsterEffectImages == null) {
                  this.monsterEffectImages = this.loadImages("/res/monster/moneffect");
               }
            } else if (this.npcImages == null) {
               this.npcImages = this.loadImages("/res/chara/npc");
            }

            if (this.displayImages == null) {
               this.displayImages = this.loadImages("/res/info/display");
            }

            // Scene 8 reloads the condition images even if they are already loaded.
            if (next == 8) {
               this.conditionImages = this.loadImages("/res/info/condition");
            }
            break;
         default:
            break;
         }

         this.loading = false;
      }
   }

   public final int getSceneType(int scene) {
      int type = 0;
      switch(scene) {
      case 1:
         type = 0;
         break;
      case 2:
      case 3:
      case 4:
      case 7:
      case 23:
      case 31:
      case 33:
         type = 1;
         break;
      case 5:
      case 6:
      case 24:
      case 25:
      case 29:
      case 30:
         // The type of these scenes depends on gameStarted.
         type = this.gameStarted == 0 ? 1 : 3;
         break;
      case 8:
      case 9:
      case 18:
      case 19:
      case 20:
      case 27:
      case 32:
      case 34:
      case 100:
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
      case 109:
      case 110:
      case 111:
      case 112:
      case 113:
      case 114:
      case 115:
         type = 2;
         break;
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 17:
      case 26:
         type = 3;
      // Cases 10..26 fall through to this shared break and keep type 3. Cases listed here and
      // unlisted scenes give 0.
      case 16:
      case 21:
      case 22:
      case 28:
      default:
         break;
      }

      return type;
   }

   public final Image[] loadImageArchive(String name) throws IOException {
      DataInputStream stream = new DataInputStream(loadResource(this.getClass(), "/res/mapimg/" + name + ".img"));
      // Counts and lengths are big-endian signed shorts, and a length of 0 or less leaves an empty
      // slot. I/O errors go to the caller.
      Image[] images = new Image[stream.readShort()];

      for(int i = 0; i < images.length; ++i) {
         short length;
         if ((length = stream.readShort()) > 0) {
            byte[] data = new byte[length];
            stream.readFully(data);
            images[i] = Image.createImage(data, 0, data.length);
         } else {
            images[i] = null;
         }
      }

      stream.close();
      return images;
   }

   public final byte getTile(int px, int py) {
      int col = px / 20;
      int row = py / 20;
      // The px >= 0 test is needed because division truncates toward zero: px -5 gives col 0 and
      // would otherwise read the first column. Anything off the map reads as -1.
      if (px >= 0 && col >= 0 && this.mapWidth - 1 >= col) {
         if (py >= 0 && row >= 0 && this.mapHeight - 1 >= row) {
            return this.mapTiles[row * this.mapWidth + col];
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   // integer approximation of the Euclidean distance
   public final int heuristicDistance(int fromX, int fromY, int toX, int toY) {
      int dx = toX < fromX ? fromX - toX : toX - fromX;
      int dy = toY < fromY ? fromY - toY : toY - fromY;
      int shorter;
      int quarter = (shorter = dx < dy ? dx : dy) / 4;
      int eighth = shorter / 8;
      // Works out to about the longer side plus 3/8 of the shorter, each term truncated. For dx 8,
      // dy 4: 12 - 2 - 1 + 0 = 9, against a true 8.94. For dx = dy = 8: 16 - 4 - 2 + 1 = 11,
      // against 11.31.
      return dx + dy - shorter / 2 - quarter + eighth;
   }

   public final void obtainTreasure(int col, int row) {
      // The flag is true here and false when loadMap places the cell.
      this.applyTreasure(col, row, true);
      ++this.inventory[36];
      this.showMessage(this.itemName(36) + "\u83b7\u5f97", 6);
      int trigger;
      // A matching trigger queues its description after the pickup message.
      if ((trigger = this.checkQuests(-1, 36)) > -1) {
         this.queueMessage(this.buildDescription(trigger), 6);
      }

   }

   public final void obtainKey(int col, int row) {
      this.applyKey(col, row, true);
      ++this.inventory[37];
      this.startEvent(5);
   }

    // ── Interaction ────────────────────────────────────────────────────────

    public final boolean tryInteract() {
        if (this.screenMode != 9) {
            return false;
        }
        if (this.actorState[0] != 1) {
            return false;
        }
        // The probe is the player's horizontal center, 5 px above its y, in 20 px tiles. Outside
        // the map, nothing is handled.
        int col = (this.posX[0] + this.spriteWidth[0] / 2) / 20;
        int row = (this.posY[0] - 5) / 20;
        if (col >= 0 && this.mapWidth - 1 >= col) {
            if (row >= 0 && this.mapHeight - 1 >= row) {
                short block = this.eventMap[row * this.mapWidth + col];
                // high nibble holds the block kind, the low 12 bits its argument
                int kind = (block & 0xf000) >> 12;
                boolean handled = false;
                int arg = block & 0xfff;
                if (kind == 1) {
                    if (arg == 0) {
                        handled = true;
                        setState(15);
                    } else if (arg == 1) {
                        handled = true;
                        grantReward();
                        applyMapItem(col, row, true);
                    } else if (arg == 2) {
                        handled = true;
                        obtainTreasure(col, row);
                    } else if (arg == 3) {
                        handled = true;
                        obtainKey(col, row);
                    }
                } else if (kind == 2) {
                    if (canMoveTo(arg)) {
                        changeMap(arg);
                        setState(19);
                        handled = true;
                    }
                } else if (kind == 3 || this.nearbyNpc != -1) {
                    this.npcId = (byte) (this.nearbyNpc != -1 ? this.nearbyNpc : arg & 0xf);
                    this.npcSlot = findSelectedIndex();
                    if (this.npcSlot >= 0) {
                        collectQuests();
                        boolean unrelated = isUnrelatedAction();
                        if (isShopNpc(this.npcId)) {
                            // While events are active, an action that matches none of them still
                            // goes to the normal item or talk scenes.
                            if (this.questCount > 0 && !unrelated) {
                                setState(105);
                            } else {
                                switch (this.npcId) {
                                    case 3:
                                        setState(104);
                                        break;
                                    case 11:
                                        setState(102);
                                        break;
                                    case 12:
                                        setState(103);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (this.questCount > 0 && !unrelated) {
                            setState(114);
                        } else {
                            this.talkQuest = -1;
                            setState(100);
                        }
                        handled = true;
                    }
                }
                return handled;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns false as soon as an active event expects this target and action id: columns 7/8 at
     * progress 3, or columns 5/6 at progress 1. Returns true for an empty list.
     */
    public final boolean isUnrelatedAction() {
        for (int n = 0; n < this.questCount; n++) {
            // The event is refreshed before its progress is read.
            tryMarkReady(this.questIds[n]);
            int progress = this.questStates[this.questIds[n] - this.baseId];
            if (GameData.questHeaders[this.questIds[n]][7] == this.townIndex && GameData.questHeaders[this.questIds[n]][8] == this.npcId && progress == 3
                    || GameData.questHeaders[this.questIds[n]][5] == this.townIndex && GameData.questHeaders[this.questIds[n]][6] == this.npcId && progress == 1) {
                return false;
            }
        }
        return true;
    }

    // Looks at the current action id only; the argument is not read.
    public final boolean isShopNpc(int item) {
        if (this.npcId != 11 && this.npcId != 12 && this.npcId != 3) {
            return false;
        }
        return true;
    }

    // ── Collision ──────────────────────────────────────────────────────────

    public final short getTileId(int x, int y) {
        // Map cells are 20 px and stored row-major. Points outside the map read as id 0.
        int col = x / 20;
        int row = y / 20;
        if (col >= 0 && this.mapWidth - 1 >= col) {
            if (row >= 0 && this.mapHeight - 1 >= row) {
                return this.tileIds[row * this.mapWidth + col];
            }
            return 0;
        }
        return 0;
    }

    public final boolean isEmptyAhead(int index, int dx, int dy) {
        // The probe sits inside the sprite, a third of its width from the trailing side, moved dx
        // forward. With width 30: facing right, x+dx+10; facing left, x-dx+20.
        int third = this.spriteWidth[index] / 3;
        int x;
        if (this.facing[index] == 0) {
            x = this.posX[index] - dx + third * 2;
        } else {
            x = this.posX[index] + dx + third;
        }
        if (getTile(x, this.posY[index] + dy) == 0) {
            return true;
        }
        return false;
    }

    public final boolean isLedgeAhead(int index, int dx, int dy) {
        int third = this.spriteWidth[index] / 3;
        int x;
        if (this.facing[index] == 0) {
            x = this.posX[index] - dx + third * 2;
        } else {
            x = this.posX[index] + dx + third;
        }
        int y = this.posY[index] + dy;
        byte tile = getTile(x, y);
        byte tileAbove = getTile(x, y - 20);
        // A ledge is a non-zero tile with an empty tile one row (20 px) above. Entity type 7 in
        // state 34 also counts tile -1 as a ledge. Tiles 64, 45 and 46 never count.
        boolean ledge = tile != 0 && tileAbove == 0;
        if (this.spriteKind[index] == 7 && this.actorState[index] == 34 && tile == -1) {
            ledge = true;
        }
        if (tile == 64 || tile == 45 || tile == 46) {
            ledge = false;
        }
        return ledge;
    }

    // Shortens a horizontal move so that it stops at the next blocking tile.
    public final int clampMove(int index, int dx, int dy) {
        int x;
        if (this.facing[index] == 0) {
            x = this.posX[index] - dx;
        } else {
            x = this.posX[index] + this.spriteWidth[index] + dx;
        }
        // Past the left map edge the entity's own x is returned, which is exactly the distance to
        // x=0.
        if (x < 0) {
            return this.posX[index];
        }
        int y = this.posY[index] + dy - 5;
        byte tile = getTile(x, y);
        short tileId = getTileId(x, y);
        if (tile != 0 && !isClimbTile(tileId)) {
            // Cuts the move back to the tile boundary. Facing left from x=105 with dx=10: the
            // probe is at 95, offset 15, dx becomes 5, ending at 100, the right edge of that tile.
            int offset = x % 20;
            if (this.facing[index] == 0) {
                dx -= 20 - offset;
            } else {
                dx -= offset;
            }
        }
        return dx;
    }

    // ── Levels / maps ──────────────────────────────────────────────────────

    public final void resetPlayer() {
        this.posX[0] = 520;
        this.posY[0] = 160;
        this.actorState[0] = 1;
        // Places the camera at the right end of the level.
        this.cameraX = this.levelWidth - this.screenWidth;
        this.cameraY = 0;
        this.facing[0] = 0;
    }

    public final void initTutorial() {
        this.mapId = -1;
        loadMap(11);
        resetPlayer();
        this.health[0] = 88;
        this.iconFrame = 1;
        this.stage = 1;
        // Rows 0..9: field 0 set to 1, field 3 cleared, field 2 set to 5 for rows 0..3 and 0 for
        // the rest. Row 9 then gets 500 in field 1.
        for (int i = 0; i < 10; i++) {
            this.skills[i][0] = 1;
            this.skills[i][3] = 0;
            this.skills[i][2] = i <= 3 ? 5 : 0;
        }
        this.hashSkill = 19;
        this.starSkill = 23;
        this.actorState[0] = 1;
        this.actorFrame[0] = 0;
        this.skills[9][1] = 500;
        this.cooldown = 100;
        // A fresh array, so every event counter starts at zero.
        this.keyMatched = new int[11];
    }

    // ── State machine ──────────────────────────────────────────────────────

    public final void setState(int nextState) {
        this.menuCursor = 0;
        this.textOffset = 0;
        this.nextTextOffset = 0;
        this.animCounter = 0;
        this.messageKind = 0;

        // screenMode is assigned only at the end, so loadSceneImages and every check below still see
        // the mode being left.
        loadSceneImages(nextState, this.screenMode);

        // Leaving mode 3 or 7 stops sound. Leaving mode 115 on maps above 140 restores the
        // positions that case 115 saved in entity slots 13 and 12.
        if (this.screenMode != 3 && this.screenMode != 7) {
            if (this.screenMode == 115 && this.mapId > 140) {
                this.posX[0] = this.posX[13];
                this.posY[0] = this.posY[13];
                this.facing[0] = this.facing[13];
                this.facing[1] = this.facing[12];
                this.posX[1] = this.posX[12];
                this.posY[1] = this.posY[12];
                // Map 141 reads killCounts[15], map 142 reads [16], and so on.
                if (this.killCounts[this.mapId - 141 + 15] > 0) {
                    this.actorState[1] = 0;
                }
                if (this.mapId == 145 && this.endgamePhase == 0) {
                    this.hashSkill = 21;
                    this.actorState[0] = this.hashSkill;
                    this.specialMove = this.hashSkill;
                }
            }
        } else {
            stopSound();
        }

        switch (nextState) {
            case 2:
                playSound(0, 1);
                break;
            case 3:
                playSound(0, 1);
                this.gameStarted = 0;
                break;
            case 4:
                this.gameStarted = 0;
                break;
            case 7:
                playSound(1, 1);
                this.animCounter = 0;
                break;
            case 8:
                this.menuCursor = 1;
                initTutorial();
                break;
            case 9:
                this.gameStarted = 1;
                this.justSaved = false;
                break;
            case 12:
                this.subCursor = 0;
                this.scrollTop = 0;
                break;
            case 13:
                this.scrollTop = 0;
                this.subMode = 0;
                refreshQuestList();
                collectActiveQuests();
                break;
            case 14:
                this.scrollTop = 0;
                buildItemList(0, 34);
                break;
            case 15:
                shuffleDigits(3);
                break;
            case 17:
            case 18:
            case 19:
            case 34:
                // Default map cursor (col 4, row 6). A worldMapGrid entry is a 1-based index into
                // doorTable; when several entries match the current map, the last one wins.
                this.cursorPos[1] = 6;
                this.cursorPos[0] = 4;
                for (int row = 0; row < 12; row++) {
                    for (int col = 0; col < 10; col++) {
                        byte tile;
                        if ((tile = GameData.worldMapGrid[row][col]) != 0 && this.doorTable[tile - 1][0] == this.mapId) {
                            this.cursorPos[1] = (byte) row;
                            this.cursorPos[0] = (byte) col;
                        }
                    }
                }
                buildMoveMap();
                if (nextState == 17) {
                    this.menuCursor = 1;
                }
                // State 34 always uses the default cursor, whatever the scan found.
                if (nextState == 34) {
                    this.cursorPos[1] = 6;
                    this.cursorPos[0] = 4;
                }
                this.cursorPos[2] = (byte) (this.posX[0] / 20);
                // Tile column of the player, and the tile row above the one holding the player's
                // y.
                this.cursorPos[3] = (byte) (this.posY[0] / 20 - 1);
                this.scrollTop = 0;
                break;
            case 25:
                this.menuCursor = 0;
                break;
            case 26:
                this.subCursor = 0;
                this.quantity = 1;
                this.firstMaterial = -1;
                this.secondMaterial = -1;
                this.craftResult = -1;
                this.subMode = (this.shopType == 1) ? 1 : 0;
                this.scrollTop = 0;
                if (this.shopType == 3) {
                    buildItemList(15, 28);
                }
                break;
            case 27:
                this.menuCursor = 1;
                break;
            case 31:
                this.animCounter = 0;
                break;
            case 33:
                this.menuCursor = 6;
                break;
            case 100: {
                boolean eventScene = false;
                if (this.talkQuest >= 0) {
                    this.currentTexts = GameData.questHeaders[this.talkQuest][0] == 2 ? GameData.groupQuestLines : GameData.questLines;
                    int progress = this.questStates[this.talkQuest - this.baseId];
                    this.textBase = GameData.questHeaders[this.talkQuest][2];
                    int firstLine = GameData.questHeaders[this.talkQuest][2];
                    // questHeaders column 2 is the first line and column 3 the line count for
                    // progress 1. Progress 3 continues after those lines for column 4 lines. For
                    // example, with 10, 4, 3: lines 10..13, then from 14 for 3 steps.
                    if (progress == 1 && this.acceptMode == 1) {
                        this.textBase = firstLine;
                        this.maxSteps = GameData.questHeaders[this.talkQuest][3];
                    } else if (progress == 3 && this.acceptMode == 0) {
                        this.textBase = firstLine + GameData.questHeaders[this.talkQuest][3];
                        this.maxSteps = GameData.questHeaders[this.talkQuest][4];
                    } else {
                        eventScene = true;
                    }
                } else {
                    eventScene = true;
                }
                if (eventScene) {
                    int i;
                    // Without a matching event, a generic line is chosen: the group comes from
                    // baseId (below 14, below 28, else the last group) and the line from
                    // npcId.
                    if (this.baseId < 14) {
                        i = 0;
                    } else if (this.baseId < 28) {
                        i = 1;
                    } else {
                        i = 2;
                    }
                    this.currentTexts = GameData.npcLines[i];
                    this.textBase = this.npcId;
                    this.maxSteps = 1;
                }
                this.currentText = this.currentTexts[this.textBase];
                // A null or empty line leaves the dialogue straight away by switching to state 9.
                if (this.currentText == null || this.currentText.equals("")) {
                    setState(9);
                }
                this.menuCursor = 0;
                break;
            }
            case 115: {
                int i8 = -1;
                if (this.mapId > 140) {
                    if (this.mapId == 145) {
                        i8 = (this.endgamePhase == 0) ? 8 : 9;
                    } else {
                        // Maps 141..144 give scenes 0, 2, 4, 6 and map 145 gives 8 or 9. The odd
                        // neighbour is used when entity 1 is in state 0 or 31.
                        i8 = ((this.mapId - 140) - 1) * 2;
                    }
                    if (this.actorState[1] == 0 || this.actorState[1] == 31) {
                        i8++;
                    }
                } else if (this.mapId == 11) {
                    if (this.endgamePhase == 1) {
                        i8 = 11;
                    } else if (this.endgamePhase == 2) {
                        i8 = 12;
                    }
                }
                // Any other map keeps the current scene and positions, but the mode still changes
                // below.
                if (i8 < 0) {
                    break;
                }
                this.scrollTop = i8;
                this.menuCursor = GameData.sceneStarts[this.scrollTop];
                if (this.mapId > 140) {
                    // Slots 13 and 12 keep the player and entity 1 positions so that leaving mode
                    // 115 can restore them.
                    this.posX[13] = this.posX[0];
                    this.posY[13] = this.posY[0];
                    this.facing[13] = this.facing[0];
                    this.posX[12] = this.posX[1];
                    this.posY[12] = this.posY[1];
                    this.facing[12] = this.facing[1];
                    // spawnPoints holds four values per map: player x, player y, entity 1 x,
                    // entity 1 y.
                    int i10 = (this.mapId - 141) * 4;
                    this.posX[0] = GameData.spawnPoints[i10];
                    this.posY[0] = GameData.spawnPoints[i10 + 1];
                    this.posX[1] = GameData.spawnPoints[i10 + 2];
                    this.posY[1] = GameData.spawnPoints[i10 + 3];
                    this.facing[0] = 1;
                    this.facing[1] = 0;
                    this.actorState[0] = 1;
                    this.actorState[1] = 1;
                    if (this.mapId == 141) {
                        // On map 141, entity 1 stands 40 px inside the right screen edge, and
                        // entity 2 is placed 18 px right of and 5 px below it.
                        this.posX[1] = this.cameraX + this.screenWidth - 40;
                        this.actorState[2] = 2;
                        this.facing[2] = 0;
                        this.posX[2] = this.posX[1] + 18;
                        this.posY[2] = this.posY[1] + 5;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Input and idle state are cleared on every transition, so a key press is never carried
        // into the new mode.
        this.screenMode = nextState;
        this.pressedKey = 0;
        this.heldKey = 0;
        this.repeatingKey = false;
    }

    /**
     * Lists events in state 2 first, then those in state 3. pendingQuestCount marks where the
     * state-3 entries begin. Entries are absolute ids (baseId + i), so questIds needs room
     * for entryCount entries.
     */
    public final void collectActiveQuests() {
        this.questCount = 0;
        for (int i = 0; i < this.entryCount; i++) {
            if (this.questStates[i] == 2) {
                this.questIds[this.questCount] = this.baseId + i;
                this.questCount++;
            }
        }
        this.pendingQuestCount = this.questCount;
        for (int i2 = 0; i2 < this.entryCount; i2++) {
            if (this.questStates[i2] == 3) {
                this.questIds[this.questCount] = this.baseId + i2;
                this.questCount++;
            }
        }
    }

    public final int randomInt(int bound) {
        // Negative values are flipped before the modulus. bound must not be zero.
        this.lastRandom = this.random.nextInt();
        if (this.lastRandom < 0) {
            this.lastRandom *= -1;
        }
        return this.lastRandom % bound;
    }

    /**
     * Probes a column 30 px beyond the player's leading side and the column one tile back toward
     * the player. Tile values must be positive to count as solid here.
     */
    public final boolean canWallJump(int dx, int dy, int direction) {
        int wallMargin;
        int dir;
        if (direction == 0) {
            wallMargin = -30;
            dir = 20;
        } else {
            wallMargin = this.spriteWidth[0] + 30;
            dir = -20;
        }
        int x = this.posX[0] + dx + wallMargin;
        int y = this.posY[0] + dy - 2;
        byte tile1 = getTile(x, y - 20);
        byte tile2 = getTile(x + dir, y - 20);
        byte tile3 = getTile(x, y - 40);
        byte tile4 = getTile(x + dir, y - 40);
        byte tile5 = getTile(x, y - 60);
        byte tile6 = getTile(x + dir, y - 60);
        // Standing needs solid tiles two and three rows up with the inner column empty at both.
        // States 8 and 28 need this only one row up. Every other state gets false.
        if (this.actorState[0] == 1) {
            if (tile3 > 0 && tile4 == 0 && tile5 > 0 && tile6 == 0) {
                return true;
            }
            return false;
        }
        if (this.actorState[0] != 8 && this.actorState[0] != 28) {
            return false;
        }
        if (tile1 > 0 && tile2 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Scans upward from just above the level bottom in 20 px steps and returns the top of the
     * highest solid tile in that run. With levelHeight 240, solid at 238 and empty at 218, it
     * returns 220.
     */
    public final int findFloorY() {
        int x = this.posX[0] + (this.spriteWidth[0] / 2);
        int y = this.levelHeight - 2;
        while (y > 0 && getTile(x, y) != 0) {
            y -= 20;
        }
        return y + 2;
    }

    /**
     * True when the leading edge, 5 px above y, is solid while the tile one step back toward the
     * player is empty.
     */
    public final boolean hasWallAt(int dx, int dy) {
        int x;
        int dir;
        if (this.facing[0] == 0) {
            x = this.posX[0] - dx;
            dir = 20;
        } else {
            x = this.posX[0] + this.spriteWidth[0] + dx;
            dir = -20;
        }
        int y = this.posY[0] + dy - 5;
        byte tile1 = getTile(x, y);
        byte tile2 = getTile(x + dir, y);
        if (tile1 != 0 && tile2 == 0) {
            return true;
        }
        return false;
    }

    // ── Trigger scan ───────────────────────────────────────────────────────

    public final void triggerEffect(int triggerType, int spawnType) {
        // Runs only while the entity at index triggerType is fully on screen horizontally and
        // overlaps it vertically.
        if (this.posX[triggerType] >= this.cameraX && this.cameraX + this.screenWidth >= this.posX[triggerType] + this.spriteWidth[triggerType]) {
            if (this.posY[triggerType] + this.actorHeights[triggerType] >= this.cameraY && this.cameraY + this.screenHeight >= this.posY[triggerType]) {
                int start;
                int end;
                // Type 3 applies to every entity except the player, types 10 and 11 to the player
                // only. Other types spawn nothing.
                switch (spawnType) {
                    case 3:
                        start = 1;
                        end = this.stage;
                        break;
                    case 10:
                    case 11:
                        start = 0;
                        end = 1;
                        break;
                    default:
                        return;
                }
                for (int tid = start; tid < end; tid++) {
                    if (this.actorState[tid] != 0 && this.posX[tid] >= this.cameraX && this.cameraX + this.screenWidth >= this.posX[tid] + this.spriteWidth[tid]
                            && this.posY[tid] + this.actorHeights[tid] >= this.cameraY && this.cameraY + this.screenHeight >= this.posY[tid]) {
                        spawnAttack(tid, spawnType);
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * Claims the first free slot among 15 (effectPhase 0 means free) and returns false when all
     * are in use. triggerId is an entity index; the effect copies that entity's facing.
     */
    public final boolean spawnAttack(int triggerId, int spawnType) {
        int slot = 0;
        while (slot < 15 && this.effectPhase[slot] != 0) {
            slot++;
        }
        if (slot == 15) {
            // Fills the effect with a single bar: effectY equals cameraY, so the bar runs from the
            // top of the view down to the floor.
            return false;
        }
        this.effectType[slot] = spawnType;
        this.effectPhase[slot] = 1;
        this.effectTimer[slot] = 1;
        this.effectOwner[slot] = triggerId;
        this.effectDirection[slot] = this.facing[triggerId];
        int xOffset = 0;
        int yOffset = 0;
        int width = 0;
        int height = 0;
        switch (spawnType) {
            case 1:
                xOffset = 0;
                yOffset = -14;
                width = 16;
                height = 2;
                break;
            case 2:
                xOffset = -20;
                yOffset = -5;
                width = 40;
                height = 25;
                break;
            case 3: {
                width = 24;
                int standY = this.posY[triggerId] + 5;
                // Walks down one tile at a time from 5 px below the entity's y until a non-zero
                // tile, then snaps to that tile's top edge. For example, standY=187 gives
                // floorY=180.
                while (getTile(this.posX[triggerId] + this.spriteWidth[triggerId] / 2, standY) == 0) {
                    standY += 20;
                }
                int floorY = standY - standY % 20;
                height = floorY - this.cameraY;
                this.effectX[slot] = this.posX[triggerId] + (this.spriteWidth[triggerId] - 24) / 2;
                this.effectY[slot] = floorY - height;
                this.effectTimer[slot] = 0;
                break;
            }
            case 6:
                width = 0;
                height = 10;
                xOffset = 0;
                yOffset = -18;
                break;
            case 7:
                width = 20;
                height = 20;
                this.effectX[slot] = this.posX[triggerId];
                this.effectY[slot] = this.posY[triggerId] - 20;
                this.effectTimer[slot] = 1;
                break;
            case 8:
                width = 0;
                height = 5;
                xOffset = 3;
                yOffset = -13;
                break;
            case 9:
                width = 18;
                height = 25;
                xOffset = -6;
                yOffset = -22;
                break;
            case 10: {
                width = 40;
                height = 30;
                int standY1 = this.posY[triggerId];
                // The same floor search, but the 40x30 box is set to rest on the floor instead of
                // reaching up to the camera.
                while (getTile(this.posX[triggerId] + this.spriteWidth[triggerId] / 2, standY1 + 5) == 0) {
                    standY1 += 20;
                }
                int floorY1 = standY1 - standY1 % 20;
                this.effectX[slot] = this.posX[triggerId] + (this.spriteWidth[triggerId] - 40) / 2;
                this.effectY[slot] = floorY1 - 30;
                this.effectTimer[slot] = 0;
                break;
            }
            case 11: {
                width = 30;
                int standY2 = this.posY[triggerId] + 5;
                while (getTile(this.posX[triggerId] + this.spriteWidth[triggerId] / 2, standY2) == 0) {
                    standY2 += 20;
                }
                int floorY2 = standY2 - standY2 % 20;
                height = floorY2 - this.cameraY;
                this.effectX[slot] = this.posX[triggerId] + (this.spriteWidth[triggerId] - 30) / 2;
                this.effectY[slot] = floorY2 - height;
                this.effectTimer[slot] = 0;
                break;
            }
            case 12:
                // Anchored at the player's center whatever triggerId is; only the height comes
                // from the trigger entity.
                this.effectX[slot] = this.posX[0] + this.spriteWidth[0] / 2;
                this.effectY[slot] = this.posY[0];
                this.effectTimer[slot] = 0;
                width = 28;
                height = this.actorHeights[triggerId];
                this.effectTimer[slot] = 0;
                break;
            default:
                break;
        }
        if (spawnType != 7 && spawnType != 3 && spawnType != 10 && spawnType != 11 && spawnType != 12) {
            // Mirrors the offsets by facing. For type 2 with entity x=100 and width=20: facing
            // right gives 100+20-20=100, covering 100..139; facing left gives 100-(-20)-40=80,
            // covering 80..119.
            this.effectX[slot] = (this.effectDirection[slot] == 1) ? this.posX[triggerId] + this.spriteWidth[triggerId] + xOffset : this.posX[triggerId] - xOffset - width;
            // yOffset is measured to the effect's bottom edge, so height is subtracted to reach
            // its top.
            this.effectY[slot] = this.posY[triggerId] + yOffset - height;
        }
        this.effectWidth[slot] = width;
        this.effectHeight[slot] = height;
        return true;
    }

    // ── Key events ─────────────────────────────────────────────────────────
    public final void keyPressed(int i) {
        this.pressedKey = i;
    }

    public final void keyReleased(int i) {
        // Releases are stored as a magnitude, while keyPressed keeps the raw code, so the two may
        // differ in sign.
        if (i < 0) {
            i = -i;
        }
        this.releasedKey = i;
        this.heldKey = 0;
    }

   /**
    * Single canvas that runs every game screen. Key input is dispatched on the state field, and the
    * shared tables worldMapGrid and itemPrices are read from GameData.
    */

    // Key handling for the current game state; an open dialog takes the key first.
    public final void handleKey(int keyCode) {
        // Some devices report key codes as negative numbers. Folding them to positive lets those
        // devices share the same cases as the Canvas KEY_NUM codes (48..57, 35 '#', 42 '*').
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // While loading or paused, every key is dropped, including keys meant to close an open
        // dialog.
        if (!firstRun && !loading) {
            // Dialog type 6 does not capture keys, so those keys go on to the current state's
            // handler as if no dialog were open.
            if (messageKind > 0 && messageKind != 6) {
                switch (messageKind) {
                    case 1:
                    case 2:
                        // Only code 5 or KEY_NUM5 dismisses these dialogs. Any other key leaves
                        // the dialog up.
                        if (keyCode != 5 && keyCode != KEY_NUM5) {
                            break;
                        }
                        nextMessage();
                        // Action 31 on actor 0 marks the player as down. Closing the dialog in
                        // that case sends the player back to the checkpoint map instead of
                        // resuming in place.
                        if (actorState[0] == 31) {
                            // player is down: restore at the checkpoint
                            health[0] = getMaxHp();
                            mp = maxMp;
                            // The penalty keeps 80% of experience, truncated: 1234 becomes 987.
                            // The multiply runs first, so experience must stay at or below
                            // 268435455 for experience * 8 to fit in an int.
                            exp = exp * 8 / 10;
                            this.stage = 1;
                            // mapId is set before changeMap is called, so that call sees the
                            // checkpoint's previous map as the current one.
                            mapId = checkpointPrevMap;
                            changeMap(checkpointMap);
                            enterMap();
                        }
                        break;
                    case 3:
                    case 4:
                        switch (keyCode) {
                            case 5:
                            case 6:
                            case 7:
                            case KEY_NUM5:
                                nextMessage();
                                break;
                            default:
                                break;
                        }
                        break;
                    // Type 5 is the yes/no prompt used when leaving to the main menu without
                    // saving. KEY_NUM1 confirms and goes to the main menu (state 3). Code 7 or
                    // KEY_NUM2 only closes the prompt.
                    case 5:
                        switch (keyCode) {
                            case 7:
                            case KEY_NUM2:
                                nextMessage();
                                break;
                            case KEY_NUM1:
                                setState(3);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Any other dialog type closes on any key.
                    default:
                        nextMessage();
                        break;
                }
                // heldKey is cleared after a dialog key, so a held key does not carry over into
                // the screen underneath.
                heldKey = 0;
                return;
            }
            // Each state consumes the key and returns. Reaching the end of this switch leaves the
            // key unused.
            stateSwitch: switch (screenMode) {
                // State 2 treats any key as "continue" and moves on to the main menu.
                case 2:
                    setState(3);
                    return;
                // Main menu with 5 entries. Up (code 1 or KEY_NUM2) and down (code 2 or KEY_NUM8)
                // wrap around: 0 up goes to 4, and 4 down goes to 0.
                case 3:
                    switch (keyCode) {
                        case 1:
                        case KEY_NUM2:
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 4;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case KEY_NUM8:
                            menuCursor = (menuCursor + 1) % 5;
                            return;
                        case 5:
                        case 6:
                        case KEY_NUM5:
                            switch (menuCursor) {
                                case 0:
                                    setState(4);
                                    return;
                                case 1:
                                    setState(5);
                                    return;
                                case 2:
                                    setState(6);
                                    return;
                                case 3:
                                    pageIndex = 0;
                                    setState(23);
                                    return;
                                // Entry 4 sets state 28 directly, skipping whatever setState would
                                // do for that state.
                                case 4:
                                    screenMode = 28;
                                    return;
                                default:
                                    return;
                            }
                        default:
                            break;
                    }
                    return;
                // Load screen with 3 entries. Entry 0 starts a new game through the intro (state
                // 7). Entries 1 and 2 are passed to handleMenuOption as the slot number.
                case 4:
                    switch (keyCode) {
                        case 1:
                        case KEY_NUM2:
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case KEY_NUM8:
                            menuCursor = (menuCursor + 1) % 3;
                            return;
                        case 5:
                        case 6:
                        case KEY_NUM5:
                            if (menuCursor == 0) {
                                setState(7);
                                return;
                            }
                            handleMenuOption(menuCursor);
                            return;
                        // Back returns to the main menu.
                        case 7:
                            setState(3);
                            break;
                        default:
                            break;
                    }
                    return;
                // Menu with 4 entries, reachable from both the main menu and the in-game menu.
                // Back goes to whichever one opened it, chosen by whether a game has started.
                case 5:
                    switch (keyCode) {
                        case 1:
                        case KEY_NUM2:
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 3;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case KEY_NUM8:
                            menuCursor = (menuCursor + 1) % 4;
                            return;
                        case 5:
                        case 6:
                        case KEY_NUM5:
                            switch (menuCursor) {
                                case 0:
                                    setState(24);
                                    return;
                                case 1:
                                    setState(25);
                                    return;
                                case 2:
                                    setState(29);
                                    return;
                                case 3:
                                    setState(30);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 7:
                            if (gameStarted == 0) {
                                setState(3);
                                return;
                            }
                            setState(20);
                            break;
                        default:
                            break;
                    }
                    return;
                // Settings screen. Left and right change the value on the selected row. Difficulty
                // and speed are held within 1..3 and stop at the ends without wrapping.
                case 6:
                    switch (keyCode) {
                        case 1:
                        case KEY_NUM2:
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case KEY_NUM8:
                            menuCursor = (menuCursor + 1) % 3;
                            return;
                        case 3:
                        case KEY_NUM4:
                            switch (menuCursor) {
                                case 0:
                                    if (gameSpeed > 1) {
                                        gameSpeed--;
                                        return;
                                    }
                                    break stateSwitch;
                                case 1:
                                    // Toggling with 1 - soundOn relies on soundOn being exactly 0
                                    // or 1.
                                    soundOn = 1 - soundOn;
                                    return;
                                case 2:
                                    if (cursorCol > 1) {
                                        cursorCol--;
                                        break;
                                    }
                                    break stateSwitch;
                                default:
                                    break;
                            }
                            return;
                        case 4:
                        case KEY_NUM6:
                            switch (menuCursor) {
                                case 0:
                                    if (gameSpeed < 3) {
                                        gameSpeed++;
                                        return;
                                    }
                                    break stateSwitch;
                                case 1:
                                    soundOn = 1 - soundOn;
                                    return;
                                case 2:
                                    if (cursorCol < 3) {
                                        cursorCol++;
                                        break;
                                    }
                                    break stateSwitch;
                                default:
                                    break;
                            }
                            return;
                        // Settings are written when the screen closes, not on each change. A null
                        // RecordStore is passed here.
                        case 7:
                            {
                                saveSettings((RecordStore) null);
                                if (gameStarted == 0) {
                                    setState(3);
                                    return;
                                }
                                setState(20);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                // Intro pages. nextTextOffset of -1 means the current page has been fully shown,
                // so confirm advances to the next page (menuCursor) from its start. Otherwise
                // confirm scrolls to the remaining text.
                case 7:
                    switch (keyCode) {
                        case 5:
                        case 6:
                        case KEY_NUM5:
                            if (nextTextOffset == -1) {
                                menuCursor++;
                                textOffset = 0;
                            } else {
                                textOffset = nextTextOffset;
                            }
                            // Five pages (menuCursor 0..4) are shown. Once menuCursor reaches 5,
                            // control falls into the '#' case and the game starts.
                            if (menuCursor < 5) {
                                return;
                            }
                            // fall through: intro finished
                        case KEY_POUND:
                            // The town is chosen before handleMenuOption(0) and startEvent(0), so both
                            // calls see the new townIndex.
                            townIndex = townIndexOf(11);
                            gameStarted = 1;
                            handleMenuOption(0);
                            startEvent(0);
                            break;
                        default:
                            break;
                    }
                    return;
                // State 9 is normal map play.
                case 9:
                    // mapKeysEnabled is cleared while handleMapKey runs, so a nested call back
                    // into this method skips map movement until the outer call returns.
                    if (mapKeysEnabled) {
                        mapKeysEnabled = false;
                        handleMapKey(keyCode);
                        mapKeysEnabled = true;
                    }
                    // These checks run after the map key has been handled. Code 6 also opens the
                    // in-game menu (state 20), and code 7 opens state 22.
                    switch (keyCode) {
                        case 6:
                            setState(20);
                            return;
                        case 7:
                            // The state is set directly, so leaving state 9 does not go through
                            // setState. State 22 returns the same way on code 7.
                            screenMode = 22;
                            break;
                        default:
                            break;
                    }
                    return;
                // Stat screen laid out as a two-column grid of 7 cells. Even indices are the left
                // column and odd indices the right. Cell 6 has no right neighbour. Up and down
                // move by 2: from 4, down reaches 6, and from 5 down stays put.
                case 10:
                    switch (keyCode) {
                        case 1:
                        case KEY_NUM2:
                            if (menuCursor > 1) {
                                menuCursor -= 2;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case KEY_NUM8:
                            if (menuCursor < 5) {
                                menuCursor += 2;
                                return;
                            }
                            break stateSwitch;
                        case 3:
                        case KEY_NUM4:
                            if (menuCursor % 2 == 1) {
                                menuCursor--;
                                return;
                            }
                            break stateSwitch;
                        case 4:
                        case KEY_NUM6:
                            if (menuCursor % 2 == 0 && menuCursor < 6) {
                                menuCursor++;
                                return;
                            }
                            break stateSwitch;
                        case 5:
                        case 6:
                        case KEY_NUM5:
                            // spend one stat point on the selected stat
                            if (statPoints > 0) {
                                switch (menuCursor) {
                                    case 0:
                                        baseMaxHp += 8;
                                        health[0] += 8;
                                        break;
                                    case 1:
                                        maxMp += 8;
                                        mp += 8;
                                        break;
                                    case 2:
                                        atkVal[0] += 3;
                                        break;
                                    case 3:
                                        skillAttack += 5;
                                        break;
                                    case 4:
                                        baseDefense += 5;
                                        defense[0] += 5;
                                        break;
                                    case 5:
                                        baseAccuracy += 2;
                                        accuracy[0] += 2;
                                        break;
                                    case 6:
                                        agility += 8;
                                        agilities[0] += 8;
                                        break;
                                    default:
                                        break;
                                }
                                statPoints--;
                                return;
                            }
                            break stateSwitch;
                        // Screens 10 to 14 form a ring. '#' goes forward 10→11→12→13→14→10, '*'
                        // goes backward, and code 7 leaves to map play (state 9).
                        case 7:
                            setState(9);
                            break;
                        case KEY_POUND:
                            setState(11);
                            return;
                        case KEY_STAR:
                            setState(14);
                            return;
                        default:
                            break;
                    }
                    return;
                // Eight rows (0..7) with no wrap at either end.
                case 11:
                    switch (keyCode) {
                        case 1:
                        case KEY_NUM2:
                            if (menuCursor > 0) {
                                menuCursor--;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case KEY_NUM8:
                            if (menuCursor < 7) {
                                menuCursor++;
                                return;
                            }
                            break stateSwitch;
                        case 7:
                            setState(9);
                            break;
                        case KEY_POUND:
                            setState(12);
                            return;
                        case KEY_STAR:
                            setState(10);
                            return;
                        default:
                            break;
                    }
                    return;
                // The window shows 4 of 7 rows, so scrollTop stays within 0..3. scrollTop +
                // 4 < 7 stops it at 3.
                case 12:
                    switch (keyCode) {
                        case 1:
                        case KEY_NUM2:
                            if (scrollTop > 0) {
                                scrollTop--;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case KEY_NUM8:
                            if (scrollTop + 4 < 7) {
                                scrollTop++;
                                return;
                            }
                            break stateSwitch;
                        case 3:
                        case 4:
                        case KEY_NUM4:
                        case KEY_NUM6:
                            // subCursor toggles between two columns. Both left and right keys do
                            // the same thing.
                            subCursor = subCursor == 0 ? 1 : 0;
                            return;
                        case 7:
                            setState(9);
                            break;
                        case KEY_POUND:
                            setState(13);
                            return;
                        case KEY_STAR:
                            setState(11);
                            return;
                        default:
                            break;
                    }
                    return;
                // Quest list. subMode 0 is the list, and subMode 1 and 2 are two detail pages
                // for detailQuest. Left and right switch between the detail pages.
                case 13:
                    switch (keyCode) {
                        case 1:
                        case KEY_NUM2:
                            // In the list, 5 rows are visible starting at scrollTop. The window
                            // shifts by one row when the cursor leaves it.
                            if (subMode == 0 && menuCursor > 0) {
                                menuCursor--;
                                if (menuCursor < scrollTop) {
                                    scrollTop--;
                                    return;
                                }
                                break stateSwitch;
                            }
                            // On a detail page, up goes back to the first screen of text only once
                            // the last screen is showing (nextTextOffset is -1).
                            if (subMode == 1 && nextTextOffset == -1) {
                                textOffset = 0;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case KEY_NUM8:
                            if (subMode == 0 && menuCursor < questCount - 1) {
                                menuCursor++;
                                if (menuCursor >= scrollTop + 5) {
                                    scrollTop++;
                                    return;
                                }
                                break stateSwitch;
                            }
                            if (subMode == 1 && nextTextOffset != -1) {
                                textOffset = nextTextOffset;
                                return;
                            }
                            break stateSwitch;
                        case 3:
                        case KEY_NUM4:
                            if (subMode == 2) {
                                subMode = 1;
                                textOffset = 0;
                                return;
                            }
                            break stateSwitch;
                        case 4:
                        case KEY_NUM6:
                            if (subMode == 1) {
                                subMode = 2;
                                textOffset = 0;
                                return;
                            }
                            break stateSwitch;
                        case 5:
                        case 6:
                        case KEY_NUM5:
                            // With no quests, confirm only resets textOffset, so questIds is
                            // never read with an empty list.
                            if (questCount > 0) {
                                if (subMode == 0) {
                                    subMode = 1;
                                    detailQuest = questIds[menuCursor];
                                } else {
                                    subMode = 0;
                                }
                            }
                            textOffset = 0;
                            return;
                        // Back from a detail page returns to the list. Back from the list leaves
                        // the screen.
                        case 7:
                            if (subMode == 0) {
                                setState(9);
                                return;
                            }
                            subMode = 0;
                            break;
                        // The '#' and '*' ring moves only work from the list, not from the detail
                        // pages.
                        case KEY_POUND:
                            if (subMode == 0) {
                                setState(14);
                                return;
                            }
                            break stateSwitch;
                        case KEY_STAR:
                            if (subMode == 0) {
                                setState(12);
                                return;
                            }
                            break stateSwitch;
                        default:
                            break;
                    }
                    return;
                // Item grid with 5 items per row and 3 rows (15 items) visible from scrollTop.
                // scrollTop moves a whole row (5) at a time. Example: with 20 items, cursor 12
                // moved down becomes 17, which is at or past 0 + 15, so scrollTop becomes 5.
                case 14:
                    switch (keyCode) {
                        case 1:
                        case KEY_NUM2:
                            // In subMode 1 (choosing which character gets a stat item), up and
                            // down toggle subCursor between characters 0 and 1 instead of moving
                            // in the grid.
                            if (subMode == 1) {
                                subCursor = subCursor == 0 ? 1 : 0;
                                return;
                            }
                            if (menuCursor > 4) {
                                menuCursor -= 5;
                            }
                            if (menuCursor < scrollTop) {
                                scrollTop -= 5;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case KEY_NUM8:
                            if (subMode == 1) {
                                subCursor = subCursor == 0 ? 1 : 0;
                                return;
                            }
                            // Down is refused when no item exists five places further on. Right is
                            // refused past the last item as well as at the row end.
                            if (menuCursor + 5 < filteredCount) {
                                menuCursor += 5;
                            }
                            if (menuCursor >= scrollTop + 15) {
                                scrollTop += 5;
                                return;
                            }
                            break stateSwitch;
                        case 3:
                        case KEY_NUM4:
                            if (subMode != 0) {
                                return;
                            }
                            if (menuCursor % 5 > 0) {
                                menuCursor--;
                                return;
                            }
                            break stateSwitch;
                        case 4:
                        case KEY_NUM6:
                            if (subMode != 0) {
                                return;
                            }
                            if (menuCursor % 5 < 4 && menuCursor < filteredCount - 1) {
                                menuCursor++;
                                return;
                            }
                            break stateSwitch;
                        case 5:
                        case 6:
                        case KEY_NUM5:
                            {
                                // menuCursor indexes filteredIds, and the item id read there indexes
                                // inventory.
                                int itemId = filteredIds[menuCursor];
                                if (inventory[itemId] <= 0) {
                                    return;
                                }
                                // items 29..33 raise a stat of the chosen character
                                if (29 <= itemId && itemId <= 33) {
                                    // First confirm opens the character choice. The second confirm
                                    // applies the item to equipStats[subCursor].
                                    if (subMode == 0) {
                                        subMode = 1;
                                        return;
                                    }
                                    String[] statNames = {"\u751f\u547d", "\u5185\u529b", "\u547d\u4e2d\u7387",
                                            "\u654f\u6377\u5ea6", "\u52b2\u529b"};
                                    // Stat index runs 0..4 for items 29..33. For example, item 31
                                    // raises equipStats[subCursor][2].
                                    int statIndex = itemId - 29;
                                    equipStats[subCursor][statIndex]++;
                                    subMode = 0;
                                    showMessage(statNames[statIndex] + "  +1|\u4e0a\u5347", 4);
                                    inventory[itemId]--;
                                    // The list is rebuilt after the count drops, and the cursor is
                                    // clamped against filteredCount. Clamping to 0 comes second,
                                    // so an empty list, where filteredCount - 1 is -1, ends with
                                    // the cursor at 0.
                                    buildItemList(0, 34);
                                    if (menuCursor > filteredCount - 1) {
                                        menuCursor = filteredCount - 1;
                                    }
                                    if (menuCursor < 0) {
                                        menuCursor = 0;
                                        return;
                                    }
                                    break stateSwitch;
                                }
                                // While the character choice is open, a confirm only acts on stat
                                // items.
                                if (subMode != 0) {
                                    return;
                                }
                                // items 0..14 restore a gauge by 30%, 50% or 100% depending on their tier
                                if (itemId < 15) {
                                    int tier;
                                    int tenths;
                                    // The tier is itemId / 5 and the gauge is itemId % 5: 0 hp, 1
                                    // mp, 2 vigor, 3 energy, 4 spirit. Tier 0 restores 3/10, tier
                                    // 1 5/10 and tier 2 the full maximum.
                                    if ((tier = itemId / 5) == 2) {
                                        tenths = 10;
                                    } else if (tier == 1) {
                                        tenths = 5;
                                    } else {
                                        tenths = 3;
                                    }
                                    switch (itemId % 5) {
                                        case 0:
                                            {
                                                int maxHp;
                                                // Integer math truncates: a maximum of 95 at 3/10
                                                // restores 28. Each gauge is then capped at its
                                                // maximum. Hp, energy and spirit maxima come from
                                                // getters, while mp and vigor use the stored fields.
                                                int amount = (maxHp = getMaxHp()) * tenths / 10;
                                                health[0] += amount;
                                                if (health[0] > maxHp) {
                                                    health[0] = maxHp;
                                                }
                                                break;
                                            }
                                        case 1:
                                            {
                                                int amount = maxMp * tenths / 10;
                                                mp += amount;
                                                if (mp > maxMp) {
                                                    mp = maxMp;
                                                }
                                                break;
                                            }
                                        case 2:
                                            {
                                                int amount = baseDefense * tenths / 10;
                                                defense[0] += amount;
                                                if (defense[0] > baseDefense) {
                                                    defense[0] = baseDefense;
                                                }
                                                break;
                                            }
                                        case 3:
                                            {
                                                int maxEnergy;
                                                int amount = (maxEnergy = getMaxAgility()) * tenths / 10;
                                                agilities[0] += amount;
                                                if (agilities[0] > maxEnergy) {
                                                    agilities[0] = maxEnergy;
                                                }
                                                break;
                                            }
                                        case 4:
                                            {
                                                int maxSpirit;
                                                int amount = (maxSpirit = getMaxAccuracy()) * tenths / 10;
                                                accuracy[0] += amount;
                                                if (accuracy[0] > maxSpirit) {
                                                    accuracy[0] = maxSpirit;
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    inventory[itemId]--;
                                    buildItemList(0, 34);
                                    if (menuCursor > filteredCount - 1) {
                                        menuCursor = filteredCount - 1;
                                    }
                                    if (menuCursor < 0) {
                                        menuCursor = 0;
                                        return;
                                    }
                                    break stateSwitch;
                                }
                                // Item 34 opens the teleport screen without being spent yet. The
                                // count is only reduced there, once a different map is picked.
                                if (itemId == 34) {
                                    setState(34);
                                    return;
                                }
                                // Any other id with a positive count gets this message and is not
                                // consumed.
                                showMessage("\u4e0d\u80fd\u4f7f\u7528\u6b64\u7269\u54c1.\u53bb\u5546\u5e97\u770b\u770b\u5427!", 4);
                                return;
                            }
                        case 7:
                            setState(9);
                            break;
                        case KEY_POUND:
                            setState(10);
                            return;
                        case KEY_STAR:
                            setState(13);
                            return;
                        default:
                            break;
                    }
                    return;
                // Accepts one key each time input is open (menuCursor 1). Storing a key sets
                // menuCursor to 2, so further keys are ignored until input is reopened. Each key
                // is tallied and also appended at index codeDigits[8].
                case 15:
                    // records the typed digit (or * and #) once input is open
                    switch (keyCode) {
                        case KEY_POUND:
                            if (menuCursor == 1) {
                                litKeys[11]++;
                                inputDigits[inputDigits[8]] = 11;
                                inputDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case KEY_STAR:
                            if (menuCursor == 1) {
                                litKeys[10]++;
                                inputDigits[inputDigits[8]] = 10;
                                inputDigits[8]++;
                                menuCursor = 2;
                                break;
                            }
                            break stateSwitch;
                        case KEY_NUM0:
                            if (menuCursor == 1) {
                                litKeys[0]++;
                                inputDigits[inputDigits[8]] = 0;
                                inputDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case KEY_NUM1:
                            if (menuCursor == 1) {
                                litKeys[1]++;
                                inputDigits[inputDigits[8]] = 1;
                                inputDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case KEY_NUM2:
                            if (menuCursor == 1) {
                                litKeys[2]++;
                                inputDigits[inputDigits[8]] = 2;
                                inputDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case KEY_NUM3:
                            if (menuCursor == 1) {
                                litKeys[3]++;
                                inputDigits[inputDigits[8]] = 3;
                                inputDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case KEY_NUM4:
                            if (menuCursor == 1) {
                                litKeys[4]++;
                                inputDigits[inputDigits[8]] = 4;
                                inputDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case KEY_NUM5:
                            if (menuCursor == 1) {
                                litKeys[5]++;
                                inputDigits[inputDigits[8]] = 5;
                                inputDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case KEY_NUM6:
                            if (menuCursor == 1) {
                                litKeys[6]++;
                                inputDigits[inputDigits[8]] = 6;
                                inputDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case KEY_NUM7:
                            if (menuCursor == 1) {
                                litKeys[7]++;
                                inputDigits[inputDigits[8]] = 7;
                                inputDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case KEY_NUM8:
                            if (menuCursor == 1) {
                                litKeys[8]++;
                                inputDigits[inputDigits[8]] = 8;
                                inputDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case KEY_NUM9:
                            if (menuCursor == 1) {
                                litKeys[9]++;
                                inputDigits[inputDigits[8]] = 9;
                                inputDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        default:
                            break;
                    }
                    return;
                // World map with two cursors. menuCursor 0 moves over worldMapGrid regions.
                // menuCursor 1 picks a tile on the loaded map.
                case 17:
                    if (menuCursor == 0) {
                        switch (keyCode) {
                            case 1:
                            case KEY_NUM2:
                                moveWorldCursor(2);
                                return;
                            case 2:
                            case KEY_NUM8:
                                moveWorldCursor(3);
                                return;
                            case 3:
                            case KEY_NUM4:
                                moveWorldCursor(0);
                                return;
                            case 4:
                            case KEY_NUM6:
                                moveWorldCursor(1);
                                return;
                            case 5:
                            case 6:
                            case KEY_NUM5:
                                {
                                    heldKey = 0;
                                    // worldMapGrid is indexed by row, then column. Grid value 0
                                    // has no location entry and maps to map 0. Otherwise
                                    // locations[value - 1][0] is the map id.
                                    byte location = GameData.worldMapGrid[cursorPos[1]][cursorPos[0]];
                                    short targetMap = 0;
                                    if (location > 0) {
                                        targetMap = doorTable[location - 1][0];
                                    }
                                    // The map is swapped only when the chosen region is a
                                    // different map. Either way, selection moves on to tile
                                    // picking.
                                    if (targetMap != mapId) {
                                        changeMap(targetMap);
                                        loadMap(mapId);
                                        initActors();
                                        unlockEntries();
                                        if (townIndex != -1) {
                                            updateNpcStates();
                                        }
                                    }
                                    menuCursor = 1;
                                    break;
                                }
                            case KEY_STAR:
                                menuCursor = 1;
                                heldKey = 0;
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    // The tile cursor wraps on both axes within mapWidth by mapHeight.
                    if (menuCursor == 1) {
                        switch (keyCode) {
                            case 1:
                            case KEY_NUM2:
                                cursorPos[3]--;
                                if (cursorPos[3] < 0) {
                                    cursorPos[3] = (byte) (mapHeight - 1);
                                    return;
                                }
                                break stateSwitch;
                            case 2:
                            case KEY_NUM8:
                                cursorPos[3]++;
                                if (cursorPos[3] > mapHeight - 1) {
                                    cursorPos[3] = 0;
                                    return;
                                }
                                break stateSwitch;
                            case 3:
                            case KEY_NUM4:
                                cursorPos[2]--;
                                if (cursorPos[2] < 0) {
                                    cursorPos[2] = (byte) (mapWidth - 1);
                                    return;
                                }
                                break stateSwitch;
                            case 4:
                            case KEY_NUM6:
                                cursorPos[2]++;
                                if (cursorPos[2] > mapWidth - 1) {
                                    cursorPos[2] = 0;
                                    return;
                                }
                                break stateSwitch;
                            case 5:
                            case 6:
                            case KEY_NUM5:
                                {
                                    heldKey = 0;
                                    // Tiles are stored row-major, at row * mapWidth + column.
                                    byte tile = mapTiles[cursorPos[3] * mapWidth + cursorPos[2]];
                                    byte tileBelow = 0;
                                    // On the last row there is no tile below, and tileBelow stays
                                    // 0, so a bottom-row tile is never accepted.
                                    if (cursorPos[3] < mapHeight - 1) {
                                        tileBelow = mapTiles[(cursorPos[3] + 1) * mapWidth + cursorPos[2]];
                                    }
                                    // the player may only be placed on a free tile standing on ground
                                    if (tile == 0 && tileBelow != 0) {
                                        // Tiles are 20 pixels square. The player's y is the bottom
                                        // edge of the chosen tile. Example: column 3, row 4 gives
                                        // (60, 100).
                                        posX[0] = cursorPos[2] * 20;
                                        posY[0] = (cursorPos[3] + 1) * 20;
                                        actorState[0] = 25;
                                        actorFrame[0] = 3;
                                        setState(9);
                                        return;
                                    }
                                    showMessage("\u5728\u7a7a\u4e2d\u4e0d\u80fd\u4f7f\u7528\uff0c\u8bf7\u843d\u5730\u540e\u4f7f\u7528!",
                                            4);
                                    return;
                                }
                            // Returning to region selection with '#' is allowed only when
                            // skills[2][0] is above 1.
                            case KEY_POUND:
                                heldKey = 0;
                                if (skills[2][0] > 1) {
                                    menuCursor = 0;
                                    break;
                                }
                                break stateSwitch;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                // State 18 ignores every key except code 7, which returns to the in-game menu.
                case 18:
                    if (keyCode == 7) {
                        heldKey = 0;
                        setState(20);
                        return;
                    }
                    break;
                // Confirm calls enterMap. Other keys are ignored.
                case 19:
                    switch (keyCode) {
                        case 5:
                        case 6:
                        case KEY_NUM5:
                            heldKey = 0;
                            enterMap();
                            break;
                        default:
                            break;
                    }
                    return;
                // In-game menu with 6 entries, wrapping at both ends.
                case 20:
                    switch (keyCode) {
                        case 1:
                        case KEY_NUM2:
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 5;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case KEY_NUM8:
                            menuCursor = (menuCursor + 1) % 6;
                            return;
                        case 5:
                        case 6:
                        case KEY_NUM5:
                            switch (menuCursor) {
                                case 0:
                                    setState(9);
                                    return;
                                case 1:
                                    setState(18);
                                    return;
                                case 2:
                                    setState(27);
                                    return;
                                case 3:
                                    setState(5);
                                    return;
                                case 4:
                                    setState(6);
                                    return;
                                // The main menu is reached straight away only if the game has been
                                // saved. Otherwise a type 5 prompt asks first.
                                case 5:
                                    if (justSaved) {
                                        setState(3);
                                        return;
                                    }
                                    showMessage("\u4fdd\u5b58\u6e38\u620f\u4e4b\u540e,\u53ef\u4ee5\u8fd4\u56de\u4e3b\u83dc\u5355.|\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\u4e48?",
                                            5);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 7:
                            setState(9);
                            break;
                        default:
                            break;
                    }
                    return;
                case 22:
                    if (keyCode == 7) {
                        screenMode = 9;
                    }
                    break;
                // Two pages of contacts. Left and right both just flip between them.
                case 23:
                    switch (keyCode) {
                        case 3:
                        case KEY_NUM4:
                            pageIndex = pageIndex == 0 ? 1 : 0;
                            return;
                        case 4:
                        case KEY_NUM6:
                            pageIndex = pageIndex == 1 ? 0 : 1;
                            return;
                        case 7:
                            setState(3);
                            break;
                        default:
                            break;
                    }
                    return;
                case 24:
                    switch (keyCode) {
                        case 7:
                            setState(5);
                            break;
                        default:
                            break;
                    }
                    return;
                // Horizontal list of 20 entries (0..19) with no wrap.
                case 25:
                    switch (keyCode) {
                        case 3:
                        case KEY_NUM4:
                            if (menuCursor > 0) {
                                menuCursor--;
                                return;
                            }
                            break stateSwitch;
                        case 4:
                        case KEY_NUM6:
                            if (menuCursor < 19) {
                                menuCursor++;
                                return;
                            }
                            break stateSwitch;
                        case 7:
                            setState(5);
                            break;
                        default:
                            break;
                    }
                    return;
                // Shop screen. shopType picks the behaviour. In most shops, subMode 0 is browsing
                // and subMode 1 is confirming a quantity or purchase. Code 7 backs out one level
                // at a time, and leaveShop is set when backing out of the top level.
                case 26:
                    {
                        int leaveShop = 0;
                        switch (shopType) {
                            // Shop 0 sells item 34 (subCursor 0) and item 35 (subCursor 1).
                            case 0:
                                switch (keyCode) {
                                    case 3:
                                    case 4:
                                    case KEY_NUM4:
                                    case KEY_NUM6:
                                        // While browsing, left and right only switch between the
                                        // two goods.
                                        if (subMode == 0) {
                                            if (subCursor == 0) {
                                                subCursor = 1;
                                                break;
                                            }
                                            subCursor = 0;
                                            break;
                                        }
                                        if (keyCode != 3 && keyCode != KEY_NUM4) {
                                            if (keyCode != 4 && keyCode != KEY_NUM6) {
                                                break;
                                            }
                                            // Item 34 quantity runs from 1 to 20. Below 1 it jumps
                                            // to the most gold can pay for at itemPrices[34].
                                            if (subCursor == 0) {
                                                quantity++;
                                                if (quantity > 20) {
                                                    quantity = 20;
                                                }
                                                break;
                                            }
                                            // Item 35 is bought in hundreds from 100 to 900. Below
                                            // 100 it wraps to 900. Above 900 it stays put.
                                            if (quantity < 900) {
                                                quantity += 100;
                                            }
                                            break;
                                        }
                                        if (subCursor == 0) {
                                            if (quantity > 1) {
                                                quantity--;
                                                break;
                                            }
                                            quantity = gold / GameData.itemPrices[34];
                                            break;
                                        }
                                        if (quantity > 100) {
                                            quantity -= 100;
                                            break;
                                        }
                                        quantity = 900;
                                        break;
                                    case 5:
                                    case 6:
                                    case KEY_NUM5:
                                        if (subMode == 0) {
                                            subMode = 1;
                                            break;
                                        }
                                        // The charge is the current value of price. This method
                                        // does not derive it from quantity.
                                        if (gold >= price) {
                                            // The holding of item 35 is capped at 999. Example:
                                            // holding 950, an order of 100 is refused and no gold
                                            // is taken.
                                            if (subCursor == 1 && inventory[35] + quantity > 999) {
                                                showMessage("\u5f13\u7bad\u6700\u591a\u80fd\u62ff999\u4e2a.", 4);
                                            } else {
                                                gold -= price;
                                                inventory[subCursor + 34] += quantity;
                                            }
                                        } else {
                                            showMessage("\u91d1\u94b1\u4e0d\u8db3.", 3);
                                        }
                                        subMode = 0;
                                        break;
                                    case 7:
                                        if (subMode == 1) {
                                            subMode = 0;
                                            break;
                                        }
                                        leaveShop = 1;
                                        break;
                                    default:
                                        break;
                                }
                                // When back in browsing, quantity resets to each good's starting
                                // amount: 1 for item 34, 100 for item 35.
                                if (subMode == 0) {
                                    if (subCursor == 0) {
                                        quantity = 1;
                                        break;
                                    }
                                    quantity = 100;
                                }
                                break;
                            // Shop 1 buys back item 34. Quantity runs from 1 up to the number
                            // held. Below 1 it wraps to that number.
                            case 1:
                                switch (keyCode) {
                                    case 3:
                                    case KEY_NUM4:
                                        if (quantity > 1) {
                                            quantity--;
                                            break;
                                        }
                                        quantity = inventory[34];
                                        break;
                                    case 4:
                                    case KEY_NUM6:
                                        if (quantity < inventory[34]) {
                                            quantity++;
                                        }
                                        break;
                                    case 5:
                                    case 6:
                                    case KEY_NUM5:
                                        // The sale goes through only if enough are held. Gold
                                        // rises by price, not by a per-item amount computed here.
                                        if (inventory[34] >= quantity) {
                                            gold += price;
                                            inventory[34] -= quantity;
                                        }
                                        break;
                                    case 7:
                                        leaveShop = 1;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Shop 2 sells items 0..14 on a grid of 5 per row and 3 rows. The
                            // subCursor < 10 check stops down on the last row.
                            case 2:
                                switch (keyCode) {
                                    case 1:
                                    case KEY_NUM2:
                                        if (subMode == 0 && subCursor > 4) {
                                            subCursor -= 5;
                                        }
                                        break;
                                    case 2:
                                    case KEY_NUM8:
                                        if (subMode == 0 && subCursor < 10) {
                                            subCursor += 5;
                                        }
                                        break;
                                    case 3:
                                    case KEY_NUM4:
                                        if (subMode == 0) {
                                            if (subCursor % 5 > 0) {
                                                subCursor--;
                                            }
                                            break;
                                        }
                                        if (subMode == 1) {
                                            if (quantity > 1) {
                                                quantity--;
                                                break;
                                            }
                                            // At quantity 1, left wraps to the most gold can pay
                                            // for at this item's price, which can be 0 when gold
                                            // is short.
                                            quantity = gold / GameData.itemPrices[subCursor];
                                        }
                                        break;
                                    case 4:
                                    case KEY_NUM6:
                                        if (subMode == 0) {
                                            if (subCursor % 5 < 4) {
                                                subCursor++;
                                            }
                                            break;
                                        }
                                        if (subMode == 1 && quantity < 20) {
                                            quantity++;
                                        }
                                        break;
                                    case 5:
                                    case 6:
                                    case KEY_NUM5:
                                        if (subMode == 0) {
                                            subMode = 1;
                                            break;
                                        }
                                        if (gold >= price) {
                                            gold -= price;
                                            inventory[subCursor] += quantity;
                                        } else {
                                            showMessage("\u91d1\u94b1\u4e0d\u8db3.", 3);
                                        }
                                        subMode = 0;
                                        break;
                                    case 7:
                                        if (subMode == 1) {
                                            subMode = 0;
                                            break;
                                        }
                                        leaveShop = 1;
                                        break;
                                    default:
                                        break;
                                }
                                // quantity goes back to 1 whenever the shop is back in browsing.
                                if (subMode == 0) {
                                    quantity = 1;
                                }
                                break;
                            // Shop 3 buys back items from a list built from ids 15..28. Cursor
                            // moves are limited by filteredCount, and quantity is limited by the
                            // held count of the selected entry.
                            case 3:
                                switch (keyCode) {
                                    case 1:
                                    case KEY_NUM2:
                                        if (subMode == 0 && subCursor > 4) {
                                            subCursor -= 5;
                                        }
                                        break;
                                    case 2:
                                    case KEY_NUM8:
                                        if (subMode == 0 && subCursor + 5 < filteredCount) {
                                            subCursor += 5;
                                        }
                                        break;
                                    case 3:
                                    case KEY_NUM4:
                                        if (subMode == 0) {
                                            if (subCursor % 5 > 0) {
                                                subCursor--;
                                            }
                                            break;
                                        }
                                        if (quantity > 1) {
                                            quantity--;
                                            break;
                                        }
                                        quantity = inventory[filteredIds[subCursor]];
                                        break;
                                    case 4:
                                    case KEY_NUM6:
                                        if (subMode == 0) {
                                            if (subCursor % 5 < 4 && subCursor < filteredCount - 1) {
                                                subCursor++;
                                            }
                                            break;
                                        }
                                        if (quantity < inventory[filteredIds[subCursor]]) {
                                            quantity++;
                                        }
                                        break;
                                    case 5:
                                    case 6:
                                    case KEY_NUM5:
                                        if (subMode == 0) {
                                            // A row whose price is 0 cannot be opened for sale.
                                            if (price > 0) {
                                                subMode = 1;
                                            }
                                            break;
                                        }
                                        if (inventory[filteredIds[subCursor]] >= quantity) {
                                            inventory[filteredIds[subCursor]] -= quantity;
                                            gold += price;
                                        }
                                        subMode = 0;
                                        // After a sale, the list is rebuilt and the cursor is
                                        // clamped the same way as in the item screen. An empty
                                        // list ends at 0.
                                        buildItemList(15, 28);
                                        if (subCursor > filteredCount - 1) {
                                            subCursor = filteredCount - 1;
                                        }
                                        if (subCursor < 0) {
                                            subCursor = 0;
                                        }
                                        break;
                                    case 7:
                                        if (subMode == 1) {
                                            subMode = 0;
                                            break;
                                        }
                                        leaveShop = 1;
                                        break;
                                    default:
                                        break;
                                }
                                if (subMode == 0) {
                                    quantity = 1;
                                }
                                break;
                            // Crafting. Cells 0..6 of mixItems are selectable. After the
                            // first pick, the cursor jumps to cell 5, so the second material comes
                            // from cells 5 or 6. Left and right are locked once a result exists.
                            case 4:
                                // combine two materials into a new item
                                switch (keyCode) {
                                    case 3:
                                    case KEY_NUM4:
                                        if (craftResult < 0 && subCursor % 5 > 0) {
                                            subCursor--;
                                        }
                                        break;
                                    case 4:
                                    case KEY_NUM6:
                                        if (craftResult < 0 && subCursor % 5 < 4 && subCursor < 7) {
                                            subCursor++;
                                        }
                                        break;
                                    case 5:
                                    case 6:
                                    case KEY_NUM5:
                                        if (firstMaterial < 0) {
                                            if (inventory[mixItems[subCursor]] > 0) {
                                                firstMaterial = mixItems[subCursor];
                                                subCursor = 5;
                                            }
                                            break;
                                        }
                                        if (secondMaterial < 0) {
                                            if (inventory[mixItems[subCursor]] > 0) {
                                                secondMaterial = mixItems[subCursor];
                                                // The result id is the column for the first material
                                                // (23→1, 18→2, 27→3, 26→4, otherwise 0) plus 5 times
                                                // the second cell's offset from 5. Example: first 27
                                                // with the second at cell 6 gives 3 + 5 = 8.
                                                int column = 0;
                                                if (firstMaterial == 23) {
                                                    column = 1;
                                                } else if (firstMaterial == 18) {
                                                    column = 2;
                                                } else if (firstMaterial == 27) {
                                                    column = 3;
                                                } else if (firstMaterial == 26) {
                                                    column = 4;
                                                }
                                                craftResult = 0 + column + 5 * (subCursor - 5);
                                            }
                                            break;
                                        }
                                        // A third confirm moves to the payment step (menuCursor
                                        // 1). Only a held first and second material lead here.
                                        if (menuCursor == 0 && craftResult >= 0) {
                                            menuCursor = 1;
                                        }
                                        break;
                                    case 7:
                                        leaveShop = 1;
                                        break;
                                    // KEY_NUM1 pays. It uses up one of each material and adds one
                                    // of the result. menuCursor 2 marks the craft as done.
                                    case KEY_NUM1:
                                        if (menuCursor == 1) {
                                            if (gold >= price) {
                                                menuCursor = 2;
                                                quantity = 1;
                                                inventory[firstMaterial]--;
                                                inventory[secondMaterial]--;
                                                inventory[craftResult]++;
                                                gold -= price;
                                            } else {
                                                showMessage("\u91d1\u94b1\u4e0d\u8db3.", 3);
                                                menuCursor = 0;
                                            }
                                        }
                                        break;
                                    // KEY_NUM2 at the payment step re-enters the shop screen as
                                    // shop 4 through setState.
                                    case KEY_NUM2:
                                        if (menuCursor == 1) {
                                            shopType = 4;
                                            setState(26);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Shop 5 chooses between characters 0 and 1 with subCursor, over a
                            // list of 4 of 7 rows. KEY_NUM1 pays and copies
                            // equipStats[subCursor][6] into skills[8 + subCursor][1].
                            case 5:
                                switch (keyCode) {
                                    case 1:
                                    case KEY_NUM2:
                                        if (subMode == 0) {
                                            if (scrollTop > 0) {
                                                scrollTop--;
                                            }
                                            break;
                                        }
                                        // Up in subMode 1 (code 1 or KEY_NUM2) re-enters the shop
                                        // screen as shop 5.
                                        if (subMode == 1) {
                                            shopType = 5;
                                            setState(26);
                                        }
                                        break;
                                    case 2:
                                    case KEY_NUM8:
                                        if (subMode == 0 && scrollTop + 4 < 7) {
                                            scrollTop++;
                                        }
                                        break;
                                    case 3:
                                    case 4:
                                    case KEY_NUM4:
                                    case KEY_NUM6:
                                        if (subMode == 0) {
                                            subCursor = 1 - subCursor;
                                        }
                                        break;
                                    case 5:
                                    case 6:
                                    case KEY_NUM5:
                                        if (subMode == 0 && price > 0) {
                                            subMode = 1;
                                        }
                                        break;
                                    case 7:
                                        leaveShop = 1;
                                        break;
                                    case KEY_NUM1:
                                        if (subMode == 1) {
                                            if (gold >= price) {
                                                subMode = 2;
                                                quantity = 1;
                                                gold -= price;
                                                skills[8 + subCursor][1] = equipStats[0 + subCursor][6];
                                            } else {
                                                showMessage("\u91d1\u94b1\u4e0d\u8db3.", 3);
                                                subMode = 0;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Shop 6 has the same layout. After paying, subMode takes whatever
                            // upgradeEquipment returns.
                            case 6:
                                switch (keyCode) {
                                    case 1:
                                    case KEY_NUM2:
                                        if (subMode == 0) {
                                            if (scrollTop > 0) {
                                                scrollTop--;
                                            }
                                            break;
                                        }
                                        // In subMode 1 only KEY_NUM2 returns to browsing. Code 1
                                        // does nothing there.
                                        if (subMode == 1 && keyCode == KEY_NUM2) {
                                            subMode = 0;
                                        }
                                        break;
                                    case 2:
                                    case KEY_NUM8:
                                        if (subMode == 0 && scrollTop + 4 < 7) {
                                            scrollTop++;
                                        }
                                        break;
                                    case 3:
                                    case 4:
                                    case KEY_NUM4:
                                    case KEY_NUM6:
                                        if (subMode == 0) {
                                            subCursor = subCursor == 0 ? 1 : 0;
                                        }
                                        break;
                                    case 5:
                                    case 6:
                                    case KEY_NUM5:
                                        if (subMode == 0 && price > 0) {
                                            subMode = 1;
                                        }
                                        break;
                                    case 7:
                                        if (subMode == 0) {
                                            leaveShop = 1;
                                            break;
                                        }
                                        subMode = 0;
                                        break;
                                    case KEY_NUM1:
                                        if (subMode == 1) {
                                            if (gold >= price) {
                                                gold -= price;
                                                subMode = upgradeEquipment(subCursor);
                                            } else {
                                                showMessage("\u91d1\u94b1\u4e0d\u8db3.", 3);
                                                subMode = 0;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // Leaving a shop opens state 105 when skills are known, or goes straight
                        // to map play otherwise.
                        if (leaveShop != 0) {
                            if (questCount > 0) {
                                setState(105);
                                return;
                            }
                            setState(9);
                            return;
                        }
                        break;
                    }
                // Save screen. menuCursor toggles between slots 1 and 2, which are the same slot
                // numbers the load screen passes to handleMenuOption.
                case 27:
                    switch (keyCode) {
                        case 1:
                        case 2:
                        case KEY_NUM2:
                        case KEY_NUM8:
                            menuCursor = menuCursor == 1 ? 2 : 1;
                            return;
                        case 5:
                        case 6:
                        case KEY_NUM5:
                            if (saveSlot(menuCursor)) {
                                showMessage("\u4fdd\u5b58\u6210\u529f!", 3);
                                return;
                            }
                            showMessage("\u4fdd\u5b58\u5931\u8d25!", 3);
                            return;
                        case 7:
                            setState(20);
                            break;
                        default:
                            break;
                    }
                    return;
                case 29:
                    switch (keyCode) {
                        case 7:
                            setState(5);
                            break;
                        default:
                            break;
                    }
                    return;
                case 30:
                    switch (keyCode) {
                        case 7:
                            setState(5);
                            break;
                        default:
                            break;
                    }
                    return;
                // State 32 hands every key to the script handler.
                case 32:
                    handleEventKey(keyCode);
                    return;
                // Page reader like the intro, with 11 pages (menuCursor 0..10). Finishing the last
                // page or pressing '#' returns to the main menu.
                case 33:
                    switch (keyCode) {
                        case 5:
                        case 6:
                        case KEY_NUM5:
                            if (nextTextOffset == -1) {
                                menuCursor++;
                                textOffset = 0;
                            } else {
                                textOffset = nextTextOffset;
                            }
                            if (menuCursor < 11) {
                                return;
                            }
                            // fall through: last page shown
                        case KEY_POUND:
                            setState(3);
                            break;
                        default:
                            break;
                    }
                    return;
                // Teleport screen, opened by using item 34.
                case 34:
                    switch (keyCode) {
                        case 1:
                        case KEY_NUM2:
                            moveTeleportCursor(2);
                            return;
                        case 2:
                        case KEY_NUM8:
                            moveTeleportCursor(3);
                            return;
                        case 3:
                        case KEY_NUM4:
                            moveTeleportCursor(0);
                            return;
                        case 4:
                        case KEY_NUM6:
                            moveTeleportCursor(1);
                            return;
                        case 5:
                        case 6:
                        case KEY_NUM5:
                            {
                                byte location = GameData.worldMapGrid[cursorPos[1]][cursorPos[0]];
                                short targetMap = 0;
                                if (location > 0) {
                                    targetMap = doorTable[location - 1][0];
                                }
                                // One item 34 is spent only when the target map differs from the
                                // current one. Choosing the current map returns to play without
                                // spending it.
                                if (targetMap != mapId) {
                                    inventory[34]--;
                                    changeMap(targetMap);
                                    enterMap();
                                    return;
                                }
                                setState(9);
                                return;
                            }
                        case 7:
                            setState(14);
                            break;
                        default:
                            break;
                    }
                    return;
                // Battle states have their own handlers. States 102 to 105 clear heldKey first
                // so a held key does not repeat into their menus.
                case 100:
                    handleTalkKey(keyCode);
                    return;
                case 102:
                case 103:
                case 104:
                    heldKey = 0;
                    handleMenuSelect(keyCode);
                    return;
                case 105:
                    heldKey = 0;
                    handleTaskMenuKey(keyCode);
                    return;
                case 114:
                    handleQuestListKey(keyCode);
                    return;
                case 115:
                    handleSceneKey(keyCode);
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Rolls one skill up or down and rebuilds its two derived stats. Returns 2 on a raise and 3 on
     * a drop.
     */
    public final int upgradeEquipment(int index)
    {
        int skillLevel = skills[8 + index][0];
        // Each level lowers the raise chance by 8 points, so level 5 gives 60. Below level 3 it is
        // forced to 101, so any roll under 101 raises. At level 13 and above the chance is below
        // zero.
        int chance = 100 - skillLevel * 8;
        if (skillLevel < 3)
        {
            chance = 101;
        }

        int outcome;
        if (randomInt(100) < chance)
        {
            skillLevel++;
            outcome = 2;
        }
        else
        {
            skillLevel--;
            outcome = 3;
        }

        skills[8 + index][0] = skillLevel;

        int maxDamage = index == 0 ? 15 : 5;
        // Level 3 on index 0 gives 15 + 3 * 2 = 21.
        equipStats[0 + index][5] = maxDamage + skillLevel * (skillLevel - 1);

        int expToNext = index == 0 ? 1000 : 500;
        // Each level adds 30% with integer truncation. Index 0 at level 2 gives 1000 -> 1300 ->
        // 1690, and level 0 keeps the base.
        for (int step = 0; step < skillLevel; step++)
        {
            expToNext = expToNext * 13 / 10;
        }
        
        equipStats[0 + index][6] = expToNext;

        // A drop in level can lower the threshold, so current experience is capped to it.
        if (skills[8 + index][1] > expToNext)
        {
            skills[8 + index][1] = expToNext;
        }

        return outcome;
    }

    /**
     * Number-key codes and action codes fall into the same cases. heldKey is cleared first, and
     * moving branches set it back to the key.
     */
    public final void handleMapKey(int key) {
        heldKey = 0;

        if (screenMode == 8) {
            int idx = menuCursor - 15;
            // Only the first matching entry is marked, so a duplicated code marks one slot.
            for (int j = 0; j < keyCodeCounts[idx]; j++) {
                if (key == keyCodes[j]) {
                    keyMatched[j] = 1;
                    break;
                }
            }
        }

        // On this map every key below is ignored, but the screenMode 8 key marking above still
        // runs.
        if (mapId == 145 && endgamePhase == 0) {
            return;
        }

        switch (key) {
        case KEY_NUM2: // 2 - up
        case 1: {
            // State 26 moves freely in 10 px steps, clamped to the level, and skips combos.
            if (actorState[0] == 26) {
                posY[0] -= 10;
                clampToLevel();

                heldKey = key;
                break;
            }

            if (tryCombo(key)) {
                break;
            }
            heldKey = key;

            if (actorState[0] == 5) {
                if (actorFrame[0] > 0) {
                    // Toggles the frame between 1 and 0: odd values give 0 and even values give 1.
                    actorFrame[0] = 1 - actorFrame[0] % 2;
                }
                break;
            }

            int moved1 = 0;

            if (actorState[0] == 34) {
                actorState[0] = 5;
                if (actorFrame[0] > 0) {
                    actorFrame[0] = 1 - actorFrame[0] % 2;
                }
            } else if (actorState[0] == 1 ||
                    (actorState[0] == 2 ||
                    (actorState[0] == 7 ||
                    actorState[0] == 6))) {

                if (isClimbAt(0, -5)) {
                    actorState[0] = 5;
                    actorFrame[0] = 0;
                    moved1 = 1;
                }
            } else if (actorState[0] == 37) {
                actorFrame[0]++;

                // Climbing moves only while the probe hits tile 153 or 154. The frame still
                // advances when it does not.
                if (isEdgeTile(0, -10)) {
                    posY[0] -= 10;
                }

                moved1 = 1;
            }

            // A standing up-press that changed nothing becomes state 32 and sets airborne, which lets
            // tryCombo start a dash from it.
            if (moved1 == 0
                    && (actorState[0] == 1 || (actorState[0] == 2 || actorState[0] == 29))) {
                actorState[0] = 32;
                actorFrame[0] = 0;

                airborne = true;
                heldKey = 0;
            }
            break;
        }
        case KEY_NUM8: // 8 - down
        case 2: {
            boolean falling = false;

            if (actorState[0] == 29) {
                break;
            }

            if (actorState[0] == 26) {
                int floorDist4 = findFloorY();
                // A down step is taken only if it stays above the floor found below.
                if (posY[0] + 10 < floorDist4) {
                    posY[0] += 10;
                }
                clampToLevel();

                heldKey = key;
                break;
            }

            if (tryCombo(key)) {
                break;
            }
            heldKey = key;

            if (actorState[0] == 34) {
                if (actorFrame[0] > 0) {
                    actorFrame[0] = 1 - actorFrame[0] % 2;
                }
                break;
            }

            if (actorState[0] == 5) {
                falling = true;

                actorState[0] = 34;
                if (actorFrame[0] > 0) {
                    actorFrame[0] = 1 - actorFrame[0] % 2;
                }
            } else if (actorState[0] == 1 ||
                    actorState[0] == 2) {
                if (isClimbAt(0, 5)) {
                    actorState[0] = 34;
                    actorFrame[0] = 0;
                    falling = true;
                }
            } else if (actorState[0] == 32 ||
                    (actorState[0] == 7 ||
                    actorState[0] == 6)) {
                // Outside screenMode 8, spawning costs one inventory[35] and 2 of skills[9][1],
                // floored at 0. Nothing is spent if the spawn fails.
                if (screenMode == 8) {
                    spawnAttack(0, 1);
                } else if (skills[9][1] > 0 && inventory[35] > 0) {
                    falling = spawnAttack(0, 1);
                    if (falling && inventory[35] > 0) {
                        inventory[35]--;
                        skills[9][1] -= 2;
                        if (skills[9][1] < 0) {
                            skills[9][1] = 0;
                        }
                    }
                }
                heldKey = 0;
            } else if (actorState[0] == 37) {
                actorFrame[0]++;

                if (isEdgeTile(0, 10)) {
                    posY[0] += 10;
                } else {
                    actorState[0] = 6;
                    actorFrame[0] = 4;
                }
                falling = true;
            } else if (actorState[0] != 1) {
                falling = true;
            }

            // Down with nothing else handled enters state 9. Here only skills[9][1] is reduced.
            if (!falling) {
                if (actorState[0] == 9) {
                    if (actorFrame[0] == 4) {
                        actorFrame[0] = 0;
                    }
                } else if (screenMode == 8
                        || (skills[9][1] > 0 && inventory[35] > 0)) {

                    actorState[0] = 9;
                    actorFrame[0] = 0;

                    skills[9][1] -= 2;
                    if (skills[9][1] < 0) {
                        skills[9][1] = 0;
                    }
                }
            }
            break;
        }
        case KEY_NUM5: // 5 - fire
        case 5:
            if (actorState[0] == 29) {
                break;
            }

            if (actorState[0] == 34 || actorState[0] == 37) {
                break;
            } else if (actorState[0] == 5) {
                break;
            }

            if (tryInteract()) {
                break;
            }
            if (tryCombo(key)) {
                break;
            }

            if (actorState[0] == 4) {
                skills[8][1] -= 2;
                if (skills[8][1] < 0) {
                    skills[8][1] = 0;
                }

                actorState[0] = 11;
                actorFrame[0] = 1;

                break;
            } else if (actorState[0] == 1) {
                // Counts fire presses while standing, and keys 1 and 3 reset the count. The fifth
                // press starts the state 16 move instead of a plain attack.
                counter++;
                if (counter > 4) {
                    actorState[0] = 11;
                    actorFrame[0] = 0;

                    specialMove = 16;
                    moveStep = 0;
                    moveStartY = posY[0];
                } else {
                    actorState[0] = 10;

                    skills[8][1] -= 2;
                    if (skills[8][1] < 0) {
                        skills[8][1] = 0;
                    }

                    actorFrame[0] = 0;
                }
            }
            break;
        case KEY_NUM9: // 9
            if (actorState[0] == 29) {
                break;
            }
            switch (actorState[0]) {
            case 1:
            case 2:
            case 10: {
                if (19 <= actorState[0] && actorState[0] <= 25) {
                    break;
                }

                int selected4 = -1;

                // hashSkill holds the skill chosen with '#'. Skills 19..22 map to useSkill 4..7, and
                // success puts both the actor and the game into that state.
                switch (hashSkill) {
                case 19:
                    selected4 = 4;
                    break;
                case 20:
                    selected4 = 5;
                    break;
                case 21:
                    selected4 = 6;
                    break;
                case 22:
                    selected4 = 7;
                    break;
                }

                if (selected4 != -1) {
                    if (useSkill(selected4)) {
                        actorState[0] = hashSkill;
                        actorFrame[0] = 0;
                        specialMove = hashSkill;
                    }
                }
                break;
            }

            default:
                break;
            }
            break;
        case KEY_NUM6: // 6 - right
        case 4:
            if (actorState[0] == 29) {
                break;
            }

            if (actorState[0] == 26) {
                posX[0] += 10;
                facing[0] = 1;
                clampToLevel();
            } else {
                if (actorState[0] == 4) {
                    break;
                }

                if (actorState[0] == 34 || actorState[0] == 37 || actorState[0] == 5) {
                    if (isLedgeAhead(0, 0, 20)) {
                        // Snaps down to the next multiple of 20: y 47 becomes 60, and y 40 becomes
                        // 60 too.
                        posY[0] += 20 - posY[0] % 20;

                        actorState[0] = 1;
                        actorFrame[0] = 1;
                    } else {
                        actorState[0] = 6;
                        posX[0] += 12;
                        posY[0] += 5;
                        actorFrame[0] = 1;
                    }
                } else {
                    if (tryCombo(key)) {
                        break;
                    }

                    if (actorState[0] == 6) {
                        facing[0] = 1; // right
                        int wallBottom1 = clampMove(0, 3, 0);
                        posX[0] += wallBottom1;
                    } else if (actorState[0] == 32 || (actorState[0] == 7 ||
                            (actorState[0] == 27 ||
                            actorState[0] == 28))) {
                        break;
                    } else if (actorState[0] == 36) {
                        break;
                    } else if (actorState[0] == 1 || (actorState[0] == 2 || actorState[0] == 24)) {

                        // A press toward the facing side starts or restarts walking. A press the
                        // other way only turns, and only while the history index is 0 or 1.
                        if (facing[0] == 1) {
                            if (actorState[0] != 2) {
                                actorState[0] = 2;
                                actorFrame[0] = 1;
                                spawnPopup(0, 1, 0);
                            } else if (actorFrame[0] == 2) {
                                actorFrame[0] = 0;
                                spawnPopup(0, 1, 0);
                            }
                        } else if (historyIndex < 2) {
                            facing[0] = 1;
                        }
                    } else {
                        break;
                    }
                }
            }
            heldKey = key;
            break;
        case KEY_NUM4: // 4 - left
        case 3:
            if (actorState[0] == 29) {
                break;
            }

            if (actorState[0] == 26) {
                posX[0] -= 10;
                facing[0] = 0;
                clampToLevel();
            } else {
                if (actorState[0] == 4) {
                    break;
                }

                if (actorState[0] == 34 || actorState[0] == 37 || actorState[0] == 5) {
                    if (isLedgeAhead(0, 0, 20)) {
                        posY[0] += 20 - posY[0] % 20;

                        actorState[0] = 1;
                        actorFrame[0] = 1;
                    } else {
                        actorState[0] = 6;
                        posX[0] -= 12;
                        posY[0] += 5;
                        actorFrame[0] = 1;
                    }
                } else {
                    if (tryCombo(key)) {
                        break;
                    }

                    if (actorState[0] == 6) {
                        facing[0] = 0; // left
                        int wallBottom2 = clampMove(0, 3, 0);
                        posX[0] -= wallBottom2;
                    } else if (actorState[0] == 32 ||
                            (actorState[0] == 7 ||
                            (actorState[0] == 27 ||
                            actorState[0] == 28))) {
                        break;
                    } else if (actorState[0] == 36) {
                        break;
                    } else if (actorState[0] == 1 || (actorState[0] == 2 || actorState[0] == 24)) {

                        if (facing[0] == 0) {
                            if (actorState[0] != 2) {
                                actorState[0] = 2;
                                actorFrame[0] = 1;
                                spawnPopup(0, 1, 0);
                            } else if (actorFrame[0] == 2) {
                                actorFrame[0] = 0;
                                spawnPopup(0, 1, 0);
                            }
                        } else if (historyIndex < 2) {
                            facing[0] = 0;
                        }

                    } else {
                        break;
                    }
                }
            }
            heldKey = key;
            break;
        case KEY_NUM1: // 1
            counter = 0;

            if (tryCombo(key)) {
                break;
            }

            if (actorState[0] == 7
                    || actorState[0] == 35
                    || actorState[0] == 6) {
                break;
            } else if (actorState[0] == 27 && facing[0] == 1) {
                actorState[0] = 28;
                actorFrame[0] = 2;
                facing[0] = 0; // left

            } else if (actorState[0] == 1
                    || actorState[0] == 29
                    || actorState[0] == 5
                    || actorState[0] == 34) {

                if (canWallJump(0, 0, 0)) {
                    actorState[0] = 8;
                    actorFrame[0] = 0;
                } else {
                    actorState[0] = 7;
                    actorFrame[0] = 0;
                    airborne = true;
                }

                facing[0] = 0; // left

            }
            break;
        case KEY_NUM3: // 3
            counter = 0;

            if (tryCombo(key)) {
                break;
            }

            if (actorState[0] == 7
                    || actorState[0] == 35
                    || actorState[0] == 6) {
                break;
            } else if (actorState[0] == 27 && facing[0] == 0) {
                actorState[0] = 28;
                actorFrame[0] = 2;
                facing[0] = 1; // right

            } else if (actorState[0] == 1
                    || actorState[0] == 29
                    || actorState[0] == 5
                    || actorState[0] == 34) {

                if (canWallJump(0, 0, 1)) {
                    actorState[0] = 8;
                    actorFrame[0] = 0;
                } else {
                    actorState[0] = 7;
                    actorFrame[0] = 0;
                    airborne = true;
                }

                facing[0] = 1; // right

            }
            break;

        case KEY_POUND: // '#' - cycle to the next available skill 19..22
            do {
                hashSkill++;
                if (hashSkill > 22) {
                    hashSkill = 19;
                }
            } while (skills[hashSkill - 19 + 4][0] == 0);
            break;

        case KEY_STAR: // '*' - cycle to the next available skill 23..26
            do {
                starSkill++;
                if (starSkill > 26) {
                    starSkill = 23;
                }
            } while (skills[starSkill - 23 + 0][0] == 0);
            break;

        case KEY_NUM0: // 0
            setState(10);
            levelUpState = 0;
            break;

        case KEY_NUM7: { // 7
            if (actorState[0] == 29) {
                break;
            }

            // Key 7 cancels states 19..25: the actor lands if there is ground, otherwise it falls
            // with frame 3.
            if (19 <= actorState[0] && actorState[0] <= 25) {
                if (isLedgeAhead(0, 0, 0)) {
                    actorState[0] = 1;
                    actorFrame[0] = 0;
                } else {
                    actorState[0] = 6;
                    actorFrame[0] = 3;
                }

                specialMove = 0;
                break;
            }

            int selected3 = -1;

            if (actorState[0] != 1 && actorState[0] != 2) {
                break;
            }

            switch (starSkill) {
            case 23:
                selected3 = 0;
                break;
            case 24:
                selected3 = 1;
                break;
            case 25:
                // Skill 25 is allowed only on maps below 140.
                if (mapId < 140) {
                    selected3 = 2;
                }
                break;
            case 26:
                selected3 = 3;
                break;
            }

            if (selected3 != -1) {
                if (useSkill(selected3)) {
                    // Skill 24 leaves the actor in state 1 while specialMove is 24, which
                    // tryCombo still lets movement through.
                    if (starSkill == 24) {
                        actorState[0] = 1;
                    } else {
                        actorState[0] = starSkill;
                    }

                    // counter is reused here as the skill's duration.
                    counter = equipStats[1][2] * 3;
                    actorFrame[0] = 0;

                    specialMove = starSkill;
                }
                break;
            }

            break;
        }
        }
    }

    /**
     * Works only at or below half of baseMaxHp and uses one item from the richest of slots 10,
     * 5, 0 that has stock. Nothing is spent when all three are empty.
     */
    public final void useHpItem()
    {
        if (this.health[0] * 2 > this.baseMaxHp)
        {
            return;
        }

        int slot = -1;
        for (int j = 2; j >= 0; j--) // xai tu stack cao xuong stack thap
        {
            if (this.inventory[0 + j * 5] > 0)
            {
                slot = 0 + j * 5;
                break;
            }
        }

        if (slot == -1)
        {
            return;
        }

        this.inventory[slot]--;

        int percent = 0;
        if (slot == 10)
        {
            percent = 10;
        }
        else if (slot == 5)
        {
            percent = 5;
        }
        else if (slot == 0)
        {
            percent = 3;
        }

        // Percent is in tenths: slot 10 restores the full cap, slot 5 half, slot 0 30%. With a cap
        // of 200 and slot 5, the gain is 200 * 5 / 10 = 100.
        int manaGain = this.baseMaxHp * percent / 10;
        this.health[0] += manaGain;
        if (this.health[0] > this.baseMaxHp)
        {
            this.health[0] = this.baseMaxHp;
        }
    }

    /**
     * Same rules as useHpItem, using slots 11, 6 and 1 on mp, capped at maxMp.
     */
    public final void useMpItem()
    {
        if (this.mp * 2 > this.maxMp)
        {
            return;
        }

        int slot = -1;
        for (int j = 2; j >= 0; j--)
        {
            if (this.inventory[1 + j * 5] > 0)
            {
                slot = 1 + j * 5;
                break;
            }
        }

        if (slot == -1)
        {
            return;
        }

        this.inventory[slot]--;

        int percent = 0;
        if (slot == 11)
        {
            percent = 10;
        }
        else if (slot == 6)
        {
            percent = 5;
        }
        else if (slot == 1)
        {
            percent = 3;
        }

        // Tenths again: with maxMp 300, slot 6 gives 150.
        int hpGain = this.maxMp * percent / 10;
        this.mp += hpGain;
        if (this.mp > this.maxMp)
        {
            this.mp = this.maxMp;
        }
    }

    public final void loadSounds()
    {
        this.players = new Player[GameData.musicFiles.length];
        for (int index = 0; index < GameData.musicFiles.length; index++)
        {
            // The first two tracks are MIDI, and all others are AMR.
            String mimeType = index <= 1 ? "audio/midi" : "audio/amr";

            try
            {
                this.players[index] = Manager.createPlayer(
                        loadResource(this.getClass(), "/res/sound/" + GameData.musicFiles[index]),
                        mimeType);
            }
            catch (Exception e)
            {
            }
        }
    }

    public final void playSound(int soundIndex, int loop)
    {
        try
        {
            if (this.soundOn == 0)
            {
                return;
            }

            // Only one sound plays at a time, so the tracked one is stopped first.
            this.stopSound();
            this.players[soundIndex].realize();
            VolumeControl control = (VolumeControl) this.players[soundIndex].getControl("VolumeControl");
            // VolumeControl levels run 0..100.
            control.setLevel(80);
            if (loop == 1)
            {
                // -1 loops until stopped.
                this.players[soundIndex].setLoopCount(-1);
            }
            else
            {
                this.players[soundIndex].setLoopCount(1);
            }
            // Set before start so stopSound can reach this player even if start throws.
            this.currentSound = soundIndex;
            this.players[soundIndex].start();
            // Rewinds after start so a player reused from an earlier play begins from the top.
            this.players[soundIndex].setMediaTime(0L);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void stopSound()
    {
        // -1 means nothing has been played yet. currentSound is not cleared after a stop.
        if (this.currentSound == -1)
        {
            return;
        }

        try
        {
            // 400 is Player.STARTED
            if (this.players[this.currentSound].getState() != 400)
            {
                return;
            }
            this.players[this.currentSound].stop();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Two-entry cursor wrapping 0 <-> 1. Confirm on entry 0 always goes to 114, and entry 1
     * depends on npcId. Any other npcId does nothing.
     */
    public final void handleTaskMenuKey(int key) {
        switch (key) {
        case 7:
            setState(9);
            break;

        case KEY_NUM2: // 2 - up
        case 1:
            if (menuCursor > 0) {
                menuCursor--;
            } else {
                menuCursor = 1;
            }
            break;

        case 2:
        case KEY_NUM8: // 8 - down
            if (menuCursor < 1) {
                menuCursor++;
            } else {
                menuCursor = 0;
            }
            break;

        case 5:
        case 6:
        case KEY_NUM5:
            switch (npcId) {
            case 3:
                if (menuCursor == 0) {
                    setState(114);
                } else {
                    setState(104);
                }
                break;

            case 11:
                if (menuCursor == 0) {
                    setState(114);
                } else {
                    setState(102);
                }
                break;

            case 12:
                if (menuCursor == 0) {
                    setState(114);
                } else {
                    setState(103);
                }
                break;
            }
            break;
        }
    }

    public final void handleMenuSelect(int key) {
        // menuSize is the last cursor index: 104 has two entries, and the other screens have
        // three.
        int menuSize = screenMode == 104 ? 1 : 2;
        int selected = 0;

        switch (key) {
        case KEY_NUM2: // 2 - up
        case 1:
            if (menuCursor > 0) {
                menuCursor--;
            } else {
                menuCursor = menuSize;
            }

            break;

        case KEY_NUM8: // 8 - down
        case 2:
            if (menuCursor < menuSize) {
                menuCursor++;
            } else {
                menuCursor = 0;
            }

            break;

        case 7:
            // Back goes to 105 only while questCount > 0 and isUnrelatedAction() is false.
            if (questCount > 0 && !isUnrelatedAction()) {
                setState(105);
            } else {
                setState(9);
            }
            break;

        case 5:
        case 6:
        case KEY_NUM5:
            selected = menuCursor + 1;
            // Screen 102 gives shopType 2..4, 103 gives 5, 6, 3, and 104 gives 0..1. State 26
            // follows in every case, and other screens leave shopType unchanged.
            switch (screenMode) {
            case 102:
                shopType = 1 + selected;
                break;

            case 103:
                switch (selected) {
                case 1:
                    shopType = 5;
                    break;

                case 2:
                    shopType = 6;
                    break;

                case 3:
                    shopType = 3;
                    break;

                default:
                    break;
                }
                break;

            case 104:
                shopType = selected - 1;
                break;
            }
            setState(26);
            break;
        }
    }

    // ring buffer of the last four keys
    public final void pushKey(int dir)
    {
        // historyIndex is the next write slot, 0..3.
        keyHistory[historyIndex] = dir;
        historyIndex++;
        if (historyIndex > 3)
        {
            historyIndex = 0;
        }
    }

    public final int peekKey(int back)
    {
        // Index of the entry pushed back+1 calls ago, so 0 is the newest and 1 the one before it.
        // With historyIndex = 0 and back = 1: (0 - 1 - 1 + 4) % 4 = 2. The +4 keeps the result
        // non-negative only while back is 0..3.
        int idx = (historyIndex - back - 1 + 4) % 4;
        return keyHistory[idx];
    }

    // detects key combos from the key history; true when a combo was started
    public final boolean tryCombo(int action)
    {
        // Any special move swallows every key, except move 24, which lets movement through.
        if (specialMove != 0)
        {
            if (specialMove == 24)
            {
                return false;
            }
            return true;
        }

        if (repeatingKey)
        {
            return false;
        }

        switch (actorState[0])
        {
        case 1:
        case 2:
        case 4:
        case 6:
        case 7:
        case 9:
        case 10:
        case 32:
        case 37:
            // Combo window is open: comboKeyTimer stays 4 unless the key is not a combo key or a
            // combo fires.
            comboKeyTimer = 4;
            pushKey(action);
            boolean acted = false;
            switch (action)
            {
            case 3:
            case KEY_NUM4:
                // Action codes and numeric key codes share one history, so either form of the
                // earlier tap counts.
                if (peekKey(1) == KEY_NUM4 || peekKey(1) == 3)
                {
                    // Dashing needs standing or walking, or the airborne flag set by the jump and
                    // crouch transitions in handleMapKey.
                    if ((actorState[0] == 2 || actorState[0] == 1) || airborne)
                    {
                        // The double tap counts as handled even when the tile 40 px ahead is -1,
                        // so the key is consumed without a dash.
                        acted = true;

                        if (getTile(posX[0] - 40, posY[0]) == -1)
                        {
                            break;
                        }
                        previousState = actorState[0];
                        actorState[0] = 4;
                        facing[0] = 0; // left
                        actorFrame[0] = 0;
                    }
                }
                break;

            case 4:
            case KEY_NUM6:
                if (peekKey(1) == KEY_NUM6 || peekKey(1) == 4)
                {
                    if ((actorState[0] == 2 || actorState[0] == 1) || airborne)
                    {
                        acted = true;

                        if (getTile(posX[0] + 40, posY[0]) == -1)
                        {
                            break;
                        }
                        previousState = actorState[0];
                        actorState[0] = 4;
                        facing[0] = 1; // right
                        actorFrame[0] = 0;
                    }
                }
                break;

            case KEY_NUM1:
                if (peekKey(1) == KEY_NUM1)
                {
                    facing[0] = 0; // left

                    if (actorState[0] == 37)
                    {
                        actorState[0] = 36;
                        posX[0] -= 6;
                        actorFrame[0] = 2;
                    }
                    else
                    {
                        actorState[0] = 35;
                        actorFrame[0] = 0;
                    }
                    acted = true;
                }
                break;

            case KEY_NUM3:
                if (peekKey(1) == KEY_NUM3)
                {
                    facing[0] = 1; // right

                    if (actorState[0] == 37)
                    {
                        actorState[0] = 36;
                        posX[0] += 6;
                        actorFrame[0] = 2;
                    }
                    else
                    {
                        actorState[0] = 35;
                        actorFrame[0] = 0;
                    }
                    acted = true;
                }
                break;

            case KEY_NUM5:
                // Fire combo is fire, fire, a direction, then this fire. The direction picks state
                // 15 (right), 16 (left), 17 (up) or 18 (down).
                if (peekKey(3) == KEY_NUM5 && peekKey(2) == KEY_NUM5)
                {
                    if (peekKey(1) == KEY_NUM6)
                    {
                        acted = true;
                        actorState[0] = 10;
                        actorFrame[0] = 0;
                        specialMove = 15;
                        moveStep = 0;
                    }
                    else if (peekKey(1) == KEY_NUM4)
                    {
                        acted = true;
                        actorState[0] = 10;
                        actorFrame[0] = 0;
                        specialMove = 16;
                        moveStep = 0;
                    }
                    else if (peekKey(1) == KEY_NUM2)
                    {
                        acted = true;
                        actorState[0] = 10;
                        actorFrame[0] = 0;
                        specialMove = 17;
                        moveStep = 0;
                    }
                    else if (peekKey(1) == KEY_NUM8)
                    {
                        acted = true;
                        actorState[0] = 10;
                        actorFrame[0] = 0;
                        specialMove = 18;
                        moveStep = 0;
                    }
                }
                else if (actorState[0] == 4 && actorFrame[0] > 7)
                {
                    acted = true;
                    actorState[0] = 10;
                    actorFrame[0] = 0;
                    specialMove = 17;
                    moveStep = 0;
                }
                if (acted)
                {
                    moveStartY = posY[0];
                }
                break;

            default:
                comboKeyTimer = 0;
                break;
            }

            if (acted)
            {
                // Pushing -1 after a combo breaks the history, so the same presses cannot fire a
                // second combo at once.
                pushKey(-1);
                comboKeyTimer = 0;
            }
            return acted;

        default:
            // States without combos push -1, so taps made in them cannot complete a combo later.
            pushKey(-1);
            return false;
        }
    }

    public final boolean isClimbAt(int dx, int dy)
    {
        if (facing[0] == 0)
        {
            dx = -dx;
        }
        // Probe starts at the sprite's horizontal centre, and dx is mirrored when facing left.
        short tile = getTileId(posX[0] + dx + spriteWidth[0] / 2, posY[0] + dy);
        return isClimbTile(tile);
    }
    
    public final boolean isClimbTile(int tile)
    {
        switch (tile)
        {
        case 119:
        case 129:
        case 139:
        case 147:
        case 148:
        case 149:
            return true;
        }

        return false;
    }

    public final boolean isEdgeTile(int dx, int dy)
    {
        // Probe is 20 px above the actor's y before dy is applied.
        short tile = getTileId(posX[0] + dx + spriteWidth[0] / 2, posY[0] - 20 + dy);
        if (tile == 153 || tile == 154)
        {
            return true;
        }

        return false;
    }

    public final void setViewport(int cameraX, int cameraY) {
        this.cameraX = cameraX;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraX + this.screenWidth > this.levelWidth) {
            this.cameraX = this.levelWidth - this.screenWidth;
        }
        this.cameraY = cameraY;
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.cameraY + this.screenHeight > this.levelHeight) {
            this.cameraY = this.levelHeight - this.screenHeight;
        }
        return;
    }

    public final void scrollView(int direction, int amount) {
        if (this.screenMode != 9) {
            return;
        }
        switch (direction) {
            case 0: {
                this.cameraX -= amount;
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                }
                return;
            }
            case 1: {
                this.cameraX += amount;
                if (this.cameraX + this.screenWidth > this.levelWidth) {
                    this.cameraX = this.levelWidth - this.screenWidth;
                }
                return;
            }
            case 2: {
                this.cameraY -= amount;
                if (this.cameraY < 0) {
                    this.cameraY = 0;
                }
                return;
            }
            case 3: {
                this.cameraY += amount;
                if (this.cameraY + this.screenHeight > this.levelHeight) {
                    this.cameraY = this.levelHeight - this.screenHeight;
                }
                return;
            }
        }
        return;
    }

    public final void paint(Graphics graphics) {
        if (cursor < 1) {
            // while loading, restore one string table entry per frame
            if (this.decodeCount < 20) {
                stringTable[this.decodeCount] = unscramble(stringTable[this.decodeCount]);
                this.decodeCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xFFFFFF);
            if (this.cachedImage != null) {
                graphics.drawImage(this.cachedImage, getWidth() / -2, getHeight() / -2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        if (!this.firstRun && !this.loading) {
            this.graphics = graphics;
            graphics.setFont(this.font);
            if (this.animCounter < Integer.MAX_VALUE) {
                ++this.animCounter;
            } else {
                this.animCounter = 0;
            }
            System.out.println("m_nGameStatus" + this.screenMode);
            switch (this.screenMode) {
                case 1: {
                    this.drawIntro();
                    break;
                }
                case 2: {
                    this.drawStartScreen();
                    break;
                }
                case 3: {
                    this.drawTitleMenu();
                    break;
                }
                case 4: {
                    this.drawTitleBackground();
                    this.drawSaveSlots(0);
                    break;
                }
                case 5:
                case 6:
                case 22:
                case 23:
                case 24:
                case 25:
                case 29:
                case 30: {
                    if (this.gameStarted == 0) {
                        this.drawTitleBackground();
                    } else {
                        this.render();
                    }
                    switch (this.screenMode) {
                        case 5: {
                            this.drawHelpMenu();
                            break;
                        }
                        case 6: {
                            this.drawOptionsMenu();
                            break;
                        }
                        case 23: {
                            this.drawContacts();
                            break;
                        }
                        case 24: {
                            this.drawKeyHelp();
                            break;
                        }
                        case 25: {
                            this.drawMonsterInfo();
                            break;
                        }
                        case 29: {
                            this.drawHelpText(0);
                            break;
                        }
                        case 30: {
                            this.drawHelpText(1);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (this.screenMode == 22) {
                        int boxW = this.glyphWidth * 4;
                        int boxH = this.fontHeight + 10;
                        int boxX = (this.screenWidth - boxW) / 2;
                        int boxY = (this.screenHeight - boxH) / 2;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(boxX, boxY, boxW, boxH);
                        graphics.setColor(0xFF0000);
                        graphics.drawString("\u6682\u505c", this.centerX, this.centerY - this.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
                        break;
                    }
                    this.drawSoftKeys(2);
                    break;
                }
                case 7:
                case 33: {
                    this.drawStoryPage();
                    break;
                }
                case 9: {
                    if (this.messageKind == 0 || this.messageKind == 6) {
                        this.updateAll();
                    }
                    this.render();
                    break;
                }
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                case 20:
                case 26:
                case 27:
                case 32:
                case 34:
                case 100:
                case 102:
                case 103:
                case 104:
                case 105:
                case 114:
                case 115: {
                    this.render();
                    switch (this.screenMode) {
                        case 10: {
                            this.drawPlayerStats();
                            this.drawImageAt(this.buttonImages[1], 1, this.screenHeight - this.buttonImages[1].getHeight() - 1);
                            break;
                        }
                        case 11: {
                            this.drawSkillList();
                            this.drawImageAt(this.buttonImages[1], 1, this.screenHeight - this.buttonImages[1].getHeight() - 1);
                            break;
                        }
                        case 12: {
                            this.drawEquipPanel();
                            this.drawImageAt(this.buttonImages[1], 1, this.screenHeight - this.buttonImages[1].getHeight() - 1);
                            break;
                        }
                        case 13: {
                            this.drawTaskList();
                            this.drawImageAt(this.buttonImages[1], 1, this.screenHeight - this.buttonImages[1].getHeight() - 1);
                            break;
                        }
                        case 14: {
                            this.drawItemGrid();
                            this.drawImageAt(this.buttonImages[1], 1, this.screenHeight - this.buttonImages[1].getHeight() - 1);
                            break;
                        }
                        case 15: {
                            this.drawMemoryPad();
                            break;
                        }
                        case 17: {
                            this.drawMapScreen();
                            break;
                        }
                        case 18:
                        case 19:
                        case 34: {
                            this.drawWorldMap();
                            this.drawSoftKeys(4);
                            break;
                        }
                        case 20: {
                            this.drawGameMenu();
                            break;
                        }
                        case 26: {
                            this.drawShopPanel();
                            break;
                        }
                        case 27: {
                            this.drawSaveSlots(1);
                            break;
                        }
                        case 32: {
                            this.drawEvent();
                            break;
                        }
                        case 100: {
                            this.drawDialogPanel();
                            break;
                        }
                        case 102: {
                            this.showTradeCombineMenu();
                            this.drawSoftKeys(6);
                            break;
                        }
                        case 103: {
                            this.showRepairMenu();
                            this.drawSoftKeys(6);
                            break;
                        }
                        case 104: {
                            this.showTradeMenu();
                            this.drawSoftKeys(6);
                            break;
                        }
                        case 105: {
                            this.showTaskMenu();
                            this.drawSoftKeys(6);
                            break;
                        }
                        case 114: {
                            this.drawQuestList();
                            this.drawSoftKeys(6);
                            break;
                        }
                        case 115: {
                            this.drawScenePanel();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 31: {
                    this.drawLevelIntro();
                    break;
                }
                default: {
                    break;
                }
            }
            if (this.messageKind > 0) {
                if (this.messageKind == 6 && this.screenMode != 22) {
                    ++this.messageTimer;
                }
                this.drawMessage();
            }
            return;
        }
    }

    public final void startEnding() {
        this.endgamePhase = 2;
        this.mapId = 131;
        this.changeMap(11);
        this.enterMap();
        this.agilities[0] = this.agility;
        this.resetPlayer();
        this.setState(115);
    }

    // Searches a 3-cell wide strip up to 6 cells away in the given direction for a usable tile.
    public final void moveTeleportCursor(int k) {
        int minX;
        int maxX;
        int minY;
        int maxY;
        byte refX = this.cursorPos[1];
        byte refY = this.cursorPos[0];
        switch (k) {
            case 0: {
                minX = refX - 1;
                maxX = refX + 1;
                minY = refY - 6;
                maxY = refY - 1;
                break;
            }
            case 1: {
                minX = refX - 1;
                maxX = refX + 1;
                minY = refY + 1;
                maxY = refY + 6;
                break;
            }
            case 2: {
                minX = refX - 6;
                maxX = refX - 1;
                minY = refY - 1;
                maxY = refY + 1;
                break;
            }
            case 3: {
                minX = refX + 1;
                maxX = refX + 6;
                minY = refY - 1;
                maxY = refY + 1;
                break;
            }
            default: {
                return;
            }
        }
        boolean found = false;
        for (int ty = minY; ty <= maxY; ++ty) {
            if (ty < 0 || 9 < ty) continue;
            int tx;
            for (tx = Math.max(minX, 0); tx <= maxX && 11 >= tx; ++tx) {
                byte type;
                if ((type = GameData.worldMapGrid[tx][ty]) != 0 && this.isTileAllowed(type)) {
                    found = true;
                    break;
                }
            }
            if (found && this.moveMap[tx][ty] == 1) {
                this.cursorPos[1] = (byte) tx;
                this.cursorPos[0] = (byte) ty;
                return;
            }
            found = false;
        }
    }

    public final boolean isTileAllowed(int tile) {
        byte type;
        if ((type = this.townIndexOf(GameData.mapTable[tile - 1][0])) == 0) {
            return true;
        }
        if (this.baseId >= 13 && type == 1) {
            return true;
        }
        if (this.baseId >= 20 && type == 2) {
            return true;
        }
        if (this.baseId >= 27 && type == 4) {
            return true;
        }
        if (this.baseId >= 28 && type == 3) {
            return true;
        }
        return this.baseId >= 42 && type == 5;
    }

    public final void moveWorldCursor(int k) {
        int i;
        int hmax;
        int vmax;
        int range2min = -1;
        int range2max = 1;
        int[] dRay2 = new int[]{0, range2min, range2max};
        int cursorX = this.cursorPos[1];
        int cursorY = this.cursorPos[0];
        switch (k) {
            case 0: {
                --cursorY;
                hmax = 1;
                vmax = 3;
                break;
            }
            case 1: {
                ++cursorY;
                hmax = 1;
                vmax = 3;
                break;
            }
            case 2: {
                --cursorX;
                hmax = 3;
                vmax = 1;
                break;
            }
            case 3: {
                ++cursorX;
                hmax = 3;
                vmax = 1;
                break;
            }
            default: {
                return;
            }
        }
        for (int j = 0; j < vmax; ++j) {
            int x;
            if ((x = cursorX + dRay2[j]) < 0 || x >= 12) continue;
            for (i = 0; i < hmax; ++i) {
                int y;
                if ((y = cursorY + dRay2[i]) < 0 || y >= 10 || GameData.worldMapGrid[x][y] > 35 || this.moveMap[x][y] != 1) continue;
                this.cursorPos[1] = (byte) x;
                this.cursorPos[0] = (byte) y;
                return;
            }
        }
        return;
    }

    public final void drawLevelMap() {
        int mapOffsetX = (this.screenWidth - this.mapWidth * 4) / 2;
        int mapOffsetY = (this.screenHeight - this.mapHeight * 5) / 2;
        this.graphics.setColor(0);
        this.graphics.fillRect(mapOffsetX, mapOffsetY, this.mapWidth * 4, this.mapHeight * 5);
        for (int y = 0; y < this.mapHeight; ++y) {
            for (int x = 0; x < this.mapWidth; ++x) {
                if (this.tileIds[y * this.mapWidth + x] == 152) {
                    this.drawFilledBox(mapOffsetX + x * 4, mapOffsetY + y * 5, 4, 7, 0xFFFFFF, 27779);
                }
                if (this.mapTiles[y * this.mapWidth + x] == 0) continue;
                this.drawFilledBox(mapOffsetX + x * 4, mapOffsetY + y * 5, 4, 5, 54015, 27779);
            }
        }
        this.graphics.setColor(0xFF0000);
        this.graphics.drawRect(mapOffsetX + this.cursorPos[2] * 4, mapOffsetY + this.cursorPos[3] * 5, 4, 5);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawRect(mapOffsetX - 1, mapOffsetY - 1, this.mapWidth * 4 + 2, this.mapHeight * 5 + 2);
    }

    public final void drawText(String s, int x, int y, int color) {
        this.graphics.setColor(color);
        this.graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawTextWithAlign(String s, int x, int y, int color, int anchor) {
        this.graphics.setColor(color);
        this.graphics.drawString(s, x, y, anchor);
    }

    public final void fillRectColor(int x, int y, int width, int height, int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(x, y, width, height);
    }

    public final void drawRectColor(int x, int y, int width, int height, int color) {
        this.graphics.setColor(color);
        this.graphics.drawRect(x, y, width, height);
    }

    public final int measureFittingChars(String str, int offset, int maxWidth) {
        if (str == null) {
            return 0;
        }
        int length = str.length();
        int fitCount = 0;
        char c = '\u0000';
        int totalWidth = 0;
        for (int i = offset; i < length; ++i) {
            c = str.charAt(i);
            totalWidth += this.font.charWidth(c);
            if (totalWidth > maxWidth) break;
            ++fitCount;
        }
        return fitCount;
    }

    public final int drawWrappedText(String text, int offset, int startX, int startY, int windowWidth, int windowHeight, int maxLines, int color) {
        return this.drawWrappedTextFull(text, offset, startX, startY, windowWidth, windowHeight, maxLines, color, 1);
    }

    // Lines break at the window width or at '|'; returns the offset of the first undrawn char, or -1.
    public final int drawWrappedTextFull(String text, int offset, int startX, int startY, int windowWidth, int windowHeight, int maxLines, int color, int alignMode) {
        if (text == null) {
            return -1;
        }
        text = text.trim();
        int textLen = text.length();
        if (textLen == 0 || offset > textLen - 1) {
            return -1;
        }
        if (maxLines < 0) {
            maxLines = 50;
        }
        char[] chars = text.toCharArray();
        int totalHeight = 0;
        int lineCount = 0;
        String[] lines = new String[maxLines];
        while (lineCount < maxLines && offset < textLen) {
            int lineLen = 0;
            for (; offset < textLen && (chars[offset] == ' ' || chars[offset] == '|'); ++offset) {
            }
            if (totalHeight + this.fontHeight > windowHeight) break;
            while (offset + lineLen < textLen) {
                if (this.font.charsWidth(chars, offset, ++lineLen) > windowWidth) {
                    --lineLen;
                    break;
                }
                if (chars[offset + lineLen - 1] != '|') continue;
                --lineLen;
                break;
            }
            lines[lineCount] = new String(chars, offset, lineLen);
            if (lineLen == 0) break;
            totalHeight += this.fontHeight;
            offset += lineLen;
            ++lineCount;
        }
        int drawY = (windowHeight - totalHeight) / 2;
        int drawX = 0;
        int anchor = 0;
        if (alignMode == 8) {
            drawX = startX + windowWidth;
            anchor = Graphics.RIGHT | Graphics.TOP;
        } else if (alignMode == 1) {
            drawX = startX + windowWidth / 2;
            anchor = Graphics.HCENTER | Graphics.TOP;
        } else {
            drawX = startX;
            anchor = Graphics.LEFT | Graphics.TOP;
            drawY = 0;
        }
        this.graphics.setColor(color);
        for (int i = 0; i < lineCount; ++i) {
            this.graphics.drawString(lines[i], drawX, startY + drawY, anchor);
            drawY += this.fontHeight + 1;
        }
        if (offset > textLen - 1) {
            offset = -1;
        }
        return offset;
    }

    public final void drawIntro() {
        if (this.fadeStep < 10) {
            this.graphics.setColor(0xFFFFFF);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            int modifyX = (this.screenWidth - this.logoImages[0].getWidth()) / 2;
            int modifyY = (this.screenHeight - this.logoImages[0].getHeight()) / 2;
            this.graphics.drawImage(this.logoImages[0], modifyX, modifyY, 0);
        } else if (this.fadeStep < 20) {
            this.graphics.setColor(0xFFFFFF);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(this.logoImages[1], 5, 5, 0);
            int modifyX = (this.screenWidth - this.logoImages[2].getWidth()) / 2;
            int modifyY = (this.screenHeight - this.logoImages[2].getHeight()) / 2;
            this.graphics.setColor(0x020287);
            this.graphics.fillRect(0, modifyY + 21, this.screenWidth, 40);
            this.graphics.drawImage(this.logoImages[2], modifyX, modifyY - 1, 0);
        } else if (this.fadeStep < 30) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            int modifyX = (this.screenWidth - this.logoImages[3].getWidth()) / 2;
            int modifyY = (this.screenHeight - this.logoImages[3].getHeight()) / 2;
            this.graphics.drawImage(this.logoImages[3], modifyX, modifyY, 0);
        } else if (this.fadeStep == 30) {
            this.setState(2);
        }
        ++this.fadeStep;
    }

    public final void drawTitleBackground() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawImageAt(this.titleImages[0], 0, 0);
        this.drawImageAt(this.titleImages[1], 0, 7);
        this.drawImageAt(this.titleImages[8], 62, 33);
        this.drawImageAt(this.titleImages[2], 0, 66);
        this.drawImageAt(this.titleImages[3], 39, 70);
    }

    public final void drawStartScreen() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawImageAt(this.titleImages[0], 0, 0);
        this.drawImageAt(this.titleImages[2], 0, 112);
        this.drawImageAt(this.titleImages[4], 0, 212);
        boolean drawName = false;
        boolean drawLogo = false;
        boolean drawStar = false;
        switch (this.animCounter) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                if (this.animCounter % 2 != 0) break;
                drawName = true;
                break;
            }
            case 6:
            case 9:
            case 12:
            case 13:
            case 16:
            case 17: {
                drawStar = true;
            }
            case 7:
            case 10: {
                drawName = true;
                drawLogo = true;
            }
        }
        if (this.animCounter > 19) {
            drawName = true;
            drawLogo = true;
            drawStar = true;
        }
        if (drawName) {
            this.drawImageAt(this.titleImages[1], 0, 7);
        }
        if (drawStar) {
            this.drawImageAt(this.titleImages[8], 62, 33);
        }
        if (drawLogo) {
            this.drawImageAt(this.titleImages[3], 39, 116);
        }
        if (this.animCounter >= 12 && this.animCounter <= 17) {
            int nImage = 5 + (this.animCounter - 12) / 2;
            this.drawImageWithFlags(this.titleImages[nImage], 63, 302, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.animCounter == 18 || this.animCounter == 19) {
            this.fillRectColor(0, 0, this.screenWidth, this.screenHeight, 0xFFFFFF);
        }
        if (this.animCounter > 19) {
            this.drawImageAt(this.titleImages[10], 42, 50);
            this.drawImageAt(this.titleImages[9], this.screenWidth - this.titleImages[9].getWidth(), 19);
            if (this.animCounter % 2 == 0) {
                this.drawImageWithFlags(this.titleImages[12], this.centerX, this.centerY + 90, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    public final void drawTitleMenu() {
        this.drawTitleBackground();
        int sy = 0;
        sy = 135;
        sy += this.menuCursor * 21;
        this.drawImageWithFlags(this.mainMenuImages[2], this.centerX - 2, sy + 5, Graphics.HCENTER | Graphics.TOP);
        this.drawImageWithFlags(this.mainMenuImages[1], this.centerX, 135, Graphics.HCENTER | Graphics.TOP);
        this.graphics.setClip(0, sy, this.screenWidth, 21);
        this.drawImageWithFlags(this.mainMenuImages[0], this.centerX, 135, Graphics.HCENTER | Graphics.TOP);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawImageWithFlags(this.titleImages[11], this.centerX, this.screenHeight - 3, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public final void drawPanel(int xBegin, int yBegin, int width, int height, int type) {
        if (type == 0) {
            this.graphics.setClip(xBegin + 6, yBegin + 4, width - 11, height - 7);
            int imgWidth = this.panelImages[0].getWidth();
            int imgHeight = this.panelImages[0].getHeight();
            int countX = (width - 12) / imgWidth;
            int countY = (height - 8) / imgHeight;
            for (int cx = 0; cx <= countX; ++cx) {
                for (int cy = 0; cy <= countY; ++cy) {
                    this.drawImageAt(this.panelImages[0], xBegin + 6 + cx * imgWidth, yBegin + 4 + cy * imgHeight);
                }
            }
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        } else if (type == 1 || type == 4) {
            this.fillRectColor(xBegin + 6, yBegin + 4, width - 11, height - 7, 0x092746);
        } else if (type == 2) {
            this.fillRectColor(xBegin + 6, yBegin + 4, width - 11, height - 7, 0);
        } else if (type == 3) {
            this.fillRectColor(xBegin + 6, yBegin + 4, width - 11, height - 7, 0xCBF9FF);
        }
        int j = type <= 2 ? 1 : 2;
        this.drawNineSlice(this.panelImages[j], xBegin, yBegin, width, height, 10, 8, 10, 8);
    }

    // Draws the image as a frame of the given size: edges are tiled, corners drawn once.
    public final void drawNineSlice(Image image, int xBegin, int yBegin, int width, int height, int left, int top, int right, int bottom) {
        int i = width - left - right;
        int j = height - top - bottom;
        int nImageWidth = image.getWidth() - left - right;
        int nImageHeight = image.getHeight() - top - bottom;
        int x = 0;
        int y = 0;
        int w = nImageWidth;
        do {
            this.drawImageClipped(image, xBegin + left + x, yBegin, left, 0, w, top);
            this.drawImageClipped(image, xBegin + left + x, yBegin + height - bottom, left, top + nImageHeight, w, bottom);
            if ((x += nImageWidth) + nImageWidth <= i) continue;
            w = i - x;
        } while (x < i);
        int h = nImageHeight;
        do {
            this.drawImageClipped(image, xBegin, yBegin + top + y, 0, top, left, h);
            this.drawImageClipped(image, xBegin + width - right, yBegin + top + y, left + nImageWidth, top, right, h);
            if ((y += nImageHeight) + nImageHeight <= j) continue;
            h = j - y;
        } while (y < j);
        this.drawImageClipped(image, xBegin, yBegin, 0, 0, left, top);
        this.drawImageClipped(image, xBegin, yBegin + height - bottom, 0, top + nImageHeight, left, bottom);
        this.drawImageClipped(image, xBegin + width - right, yBegin, left + nImageWidth, 0, right, top);
        this.drawImageClipped(image, xBegin + width - right, yBegin + height - bottom, left + nImageWidth, top + nImageHeight, right, bottom);
    }

    public final void drawImageFrame(Image image, int x, int y, int frame, int size) {
        if (image == null) {
            return;
        }
        this.drawImageClipped(image, x, y, size * frame, 0, size, image.getHeight());
    }

    public final void drawImageRow(Image image, int x, int y, int row, int rowHeight) {
        if (image == null) {
            return;
        }
        this.drawImageClipped(image, x, y, 0, rowHeight * row, image.getWidth(), rowHeight);
    }

    public final void drawImageClipped(Image image, int x, int y, int sx, int sy, int width, int height) {
        this.graphics.setClip(x, y, width, height);
        this.drawImageAt(image, x - sx, y - sy);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public final void drawSaveSlots(int startIdx) {
        int slotHeight = 45;
        int panelHeight = 130;
        int xBegin = (this.screenWidth - 120) / 2;
        int yBegin = (this.screenHeight - panelHeight) / 2;
        this.drawPanel(xBegin, yBegin, 120, panelHeight, 0);
        if (startIdx == 1) {
            this.drawImageWithFlags(this.menuTextImages[21], this.centerX, yBegin + 10, Graphics.HCENTER | Graphics.TOP);
        }
        int y = 0;
        for (int i = startIdx; i < 3; ++i) {
            int chosen = 0;
            chosen = i == this.menuCursor ? 1 : 0;
            if (i == 0) {
                this.drawButton(xBegin + 21, (yBegin + 12), 80, this.lineHeight + 4, null, chosen);
                this.drawImageAt(this.menuTextImages[6], xBegin + 40, yBegin + 15);
                continue;
            }
            y = yBegin + 29 + (i - 1) * slotHeight;
            int idx = (i - 1) * 4;
            String str = null;
            if (this.saveSlots[idx] > 0) {
                str = "\u7b49\u7ea7:" + this.saveSlots[idx + 2] + "|" + GameData.mapNames[this.saveSlots[idx + 1]];
            } else {
                str = "\u6ca1\u6709\u5b58\u6863";
            }
            this.drawButton(xBegin + 21, y, 80, slotHeight + 1, str, chosen);
        }
        this.drawSoftKeys(6);
    }

    public final void drawHelpText(int idx) {
        int boxWidth = 200;
        int boxHeight = 220;
        if (idx == 0) {
            boxWidth = 220;
            boxHeight = 270;
        }
        int xBegin = (this.screenWidth - boxWidth) / 2;
        int yBegin = (this.screenHeight - boxHeight) / 2;
        this.drawPanel(xBegin - 5, yBegin, boxWidth + 10, boxHeight, 1);
        if (idx == 0) {
            this.drawWrappedText(GameData.dialogTexts[29], 0, xBegin, yBegin - 1, boxWidth, boxHeight, -1, 0xFFFFFF);
            return;
        }
        this.drawWrappedText(GameData.dialogTexts[30], 0, xBegin + 2, yBegin + 1, boxWidth - 4, boxHeight, -1, 0xFFFFFF);
    }

    public final void drawHelpMenu() {
        int boxWidth = 110;
        int boxHeight = 125;
        int xBegin = (this.screenWidth - boxWidth) / 2;
        int yBegin = (this.screenHeight - boxHeight) / 2;
        this.drawPanel(xBegin, yBegin, boxWidth, boxHeight, 0);
        this.drawImageWithFlags(this.menuTextImages[1], this.centerX, yBegin - 20, Graphics.HCENTER | Graphics.TOP);
        int hSpacing = 25;
        for (int i = 0; i < 4; ++i) {
            int x = xBegin + 29;
            int y = yBegin + 19 + i * hSpacing;
            if (i == this.menuCursor) {
                this.drawImageAt(this.panelImages[3], x - this.panelImages[3].getWidth() - 5, y - 2);
                this.drawImageAt(this.panelImages[3], x + 56, y - 2);
            }
            if (i < 3) {
                this.drawImageAt(this.menuTextImages[7 + i], x, y);
                continue;
            }
            this.drawImageAt(this.menuTextImages[11], x, y);
        }
    }

    public final void drawOptionsMenu() {
        int panelX = (screenWidth - 120) / 2;
        int panelY = (screenHeight - 125) / 2;
        drawPanel(panelX, panelY, 120, 125, 0);
        drawImageWithFlags(menuTextImages[2], centerX, panelY - 20, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < 3; i++) {
            int x = panelX + 24;
            int y = panelY + 33 + i * 25;
            if (i == menuCursor) {
                drawImageAt(panelImages[3], x - panelImages[3].getWidth() - 2, y - 2);
            }
            // Row 2's label is image 17, not 16.
            if (i < 2) {
                drawImageAt(menuTextImages[14 + i], x, y);
            } else {
                drawImageAt(menuTextImages[17], x, y);
            }
            x += 55;
            drawImageAt(digitImages[13], x, y + 2);
            drawImageAt(digitImages[14], x + 25, y + 2);
            switch (i) {
                case 0: {
                    // The value glyph is centred in the 19-pixel gap between the arrow images.
                    // Example: a glyph 7 wide lands at x + 12.
                    int valueX = x + 6 + (19 - digitImages[gameSpeed].getWidth()) / 2;
                    y += 3;
                    drawImageAt(digitImages[gameSpeed], valueX, y);
                    break;
                }

                case 1: {
                    // soundOn picks digitImages 15 or 16, while gameSpeed and cursorCol are drawn
                    // as single digit glyphs.
                    int valueX = x + 6 + (19 - digitImages[15 + soundOn].getWidth()) / 2;
                    y++;
                    drawImageAt(digitImages[15 + soundOn], valueX, y);
                    break;
                }

                case 2: {
                    int valueX = x + 6 + (19 - digitImages[cursorCol].getWidth()) / 2;
                    y += 3;
                    drawImageAt(digitImages[cursorCol], valueX, y);
                    break;
                }

                default:
                    break;
            }
        }
    }

    public final void drawContacts() {
        drawPanel(0, 0, screenWidth, screenHeight, 1);
        switch (pageIndex) {
            case 0: {
                // Page 0 shows contacts 0..6 and page 1 shows the rest. Any other pageIndex draws
                // only the frame, indicator and title.
                for (byte line = 0; line < 7; line++) {
                    drawTextWithAlign(contacts[line], (screenWidth - font.stringWidth(contacts[line])) / 2, 40 + line * font.getHeight(), 16777215, 0);
                }
                break;
            }

            case 1: {
                for (byte line = 7; line < contacts.length; line++) {
                    drawTextWithAlign(contacts[line], (screenWidth - font.stringWidth(contacts[line])) / 2, 40 + (line - 7) * font.getHeight(), 16777215, 0);
                }
                break;
            }

            default:
                break;
        }
        // The indicator is centred on the width of "<<2>>", so its position does not depend on the
        // page number.
        drawTextWithAlign(new StringBuffer("<<").append(pageIndex + 1).append(">>").toString(), (screenWidth - font.stringWidth("<<2>>")) / 2, screenHeight - font.getHeight(), 16777215, 0);
        drawImageWithFlags(menuTextImages[13], centerX, 5, Graphics.HCENTER | Graphics.TOP);
    }

    public final void drawStoryPage() {
        // Cards for cursor values 0..10 are chosen below. Other values draw no card.
        graphics.setColor(menuCursor <= 5 ? 0 : 16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int cardIndex = -1;
        switch (menuCursor) {
            case 0: {
                cardIndex = 0;
                break;
            }

            case 1:
            case 2: {
                cardIndex = 1;
                break;
            }

            case 3: {
                cardIndex = 2;
                break;
            }

            case 4:
            case 5: {
                cardIndex = 3;
                break;
            }

            case 6:
            case 7: {
                cardIndex = 4;
                break;
            }

            case 8:
            case 9:
            case 10: {
                cardIndex = 5;
                break;
            }

            default:
                break;
        }
        if (cardIndex != -1) {
            drawImageWithFlags(sceneImages[cardIndex], centerX, centerY / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        int textColor = menuCursor <= 5 ? 16777215 : 0;
        // The result of drawWrappedTextFull is kept in nextTextOffset.
        nextTextOffset = drawWrappedTextFull(GameData.storyPages[menuCursor], textOffset, 25, centerY, screenWidth - 60, centerY - 15, 5, textColor, 4);
        buttonImages[0].getWidth();
        buttonImages[4].getWidth();
        int keyY = screenHeight - buttonImages[0].getHeight() - 2;
        drawImageAt(buttonImages[0], 0, keyY);
        drawImageAt(buttonImages[4], 2 + buttonImages[0].getWidth(), keyY);
        drawImageAt(digitImages[11], screenWidth - digitImages[11].getWidth(), screenHeight - 14 + 2);
        drawImageAt(buttonImages[5], screenWidth - buttonImages[5].getWidth() - 2 - digitImages[11].getWidth(), keyY);
    }

    public final void drawLevelIntro() {
        int phase = animCounter / 5;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawImageWithFlags(titleImages[1], centerX, screenHeight - 76, Graphics.HCENTER | Graphics.TOP);
        if (animCounter == 1) {
            drawImageAt(panelImages[3], 83, 67);
        } else if (animCounter == 2) {
            drawImageAt(titleImages[9], 40, 67);
        } else if (animCounter == 3) {
            drawImageWithFlags(titleImages[2], centerX, screenHeight - 76, Graphics.HCENTER | Graphics.TOP);
            drawImageAt(titleImages[8], 72, 67);
        } else if (animCounter == 4) {
            drawImageAt(titleImages[9], 103, 67);
        }
        switch (menuCursor) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // Rows whose step falls in 2..4 are drawn. Row colour alternates by parity of
                // step, so each row's colour changes as menuCursor advances.
                for (int j = 0; j < 3; j++) {
                    int step;
                    if ((step = menuCursor + j) >= 2 && 4 >= step) {
                        // substring(1) drops the first character, so this entry must hold at least
                        // one character.
                        drawWrappedText(GameData.sceneLines[33].substring(1), 0, 30, 45 + (lineHeight + 4) * j, screenWidth - 60, lineHeight * 4, -1, step % 2 == 0 ? 16777215 : 54015);
                    }
                }
                break;
            }

            case 6:
            case 7: {
                drawWrappedText(GameData.sceneLines[34].substring(1), 0, 30, 45 + lineHeight, screenWidth - 60, lineHeight * 4, -1, menuCursor == 6 ? 16777215 : 54015);
                break;
            }

            // Step 8 leaves the intro: it selects map 131, refills health[0] from baseMaxHp and
            // switches to state 115.
            case 8: {
                mapId = 131;
                changeMap(11);
                enterMap();
                health[0] = baseMaxHp;
                resetPlayer();
                setState(115);
                break;
            }

            default:
                break;
        }
        // Once animCounter reaches 10 the intro advances one step and the frame counter restarts.
        if (phase == 2) {
            menuCursor++;
            animCounter = 0;
        }
    }

    public final void drawKeyHelp() {
        int panelX = (screenWidth - 220) / 2;
        int panelY = (screenHeight - 220) / 2;
        drawPanel(panelX, panelY, 220, 220, 1);
        // Text gets a 3-pixel margin inside the 220 by 220 panel, hence the 214 by 214 area.
        drawWrappedText(GameData.dialogLines[45], 0, panelX + 3, panelY + 3, 214, 214, -1, 16777215);
    }

    public final void drawMonsterInfo() {
        // The five stats are shown in the order stageData 0, 3, 1, 4, 6, laid out two per row with
        // the fifth alone on the third row.
        int[] stageData = GameData.monsterData[menuCursor];
        int[] shownStats = new int[5];
        shownStats[0] = stageData[0];
        shownStats[1] = stageData[3];
        shownStats[2] = stageData[1];
        shownStats[3] = stageData[4];
        shownStats[4] = stageData[6];
        int narrow;
        // Screens narrower than 170 get a 120-wide panel and omit the neighbouring stage banners,
        // keeping only the arrows.
        int panelWidth = (narrow = screenWidth < 170 ? 1 : 0) != 0 ? 120 : 170;
        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = (screenHeight - 150) / 2;
        int halfWidth = panelWidth / 2 - 10;
        drawPanel(panelX, panelY, panelWidth, 150, 0);
        int boxX = panelX + 10;
        int boxY = panelY + 5;
        drawFilledBox(boxX, boxY, halfWidth * 2, 60, 2637145, 5208754);
        drawImageWithFlags(monsterViewImages[menuCursor], panelX + panelWidth / 2, boxY + 30, Graphics.HCENTER | Graphics.VCENTER);
        int[] iconIndices = new int[]{
                23,
                28,
                25,
                29,
                50
        };
        for (int i = 0; i < 5; i++) {
            int x = panelX + 10 + (halfWidth + 25) * (i % 2);
            int y = panelY + 72 + 17 * (i / 2);
            drawImageAt(dialogImages[iconIndices[i]], x, y);
            drawFilledBox(i % 2 == 0 ? x + 37 : x + 26, y + 1, 21, 11, 5208754, 0);
            // The box is right-aligned: drawNumber with align 8 places the ones digit 7 pixels
            // inside the box's right end.
            drawNumber(i % 2 == 0 ? x + 57 - 7 : x + 46 - 7, y + 3, shownStats[i], 8);
        }
        int bottomY = panelY + 150 - 5;
        drawImageWithFlags(bannerImages[menuCursor], centerX, bottomY, Graphics.HCENTER | Graphics.BOTTOM);
        // The left arrow appears only after stage 0, and the right one only before stage 19, the
        // last selectable stage.
        if (menuCursor > 0) {
            if (narrow == 0) {
                drawImageWithFlags(bannerImages[menuCursor - 1], panelX + 5, bottomY, Graphics.BOTTOM | Graphics.LEFT);
            }
            drawImageWithFlags(digitImages[13], centerX - 2 - bannerImages[menuCursor].getWidth() / 2, bottomY - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (menuCursor < 19) {
            if (narrow == 0) {
                drawImageWithFlags(bannerImages[menuCursor + 1], panelX + panelWidth - 5, bottomY, Graphics.BOTTOM | Graphics.RIGHT);
            }
            drawImageWithFlags(digitImages[14], centerX + bannerImages[menuCursor].getWidth() / 2 + 2, bottomY - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void drawFilledBox(int x, int y, int width, int height, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        // Graphics.drawRect covers width + 1 by height + 1 pixels, so the border uses width - 1
        // and height - 1 to sit exactly on the filled area's edge.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public final void drawGameMenu() {
        int panelX = (screenWidth - 100) / 2;
        int panelY = 15 + (screenHeight - 20 - 120) / 2;
        drawPanel(panelX, panelY, 100, 120, 0);
        for (int c = 0; c < 6; c++) {
            int x = panelX + 27;
            int y = panelY + 9 + c * 18;
            if (c == menuCursor) {
                drawImageAt(panelImages[3], panelX + 11, y - 2);
                drawImageAt(panelImages[3], x + 50, y - 2);
            }
            int labelIndex;
            switch (c) {

                case 0:
                    labelIndex = 18;
                    break;

                case 1:
                    labelIndex = 20;
                    break;

                case 2:
                    labelIndex = 21;
                    break;

                case 3:
                    labelIndex = 1;
                    break;

                case 4:
                    labelIndex = 2;
                    break;

                case 5:
                    labelIndex = 19;
                    break;

                default: {
                    continue;
                }

            }
            drawImageAt(menuTextImages[labelIndex], x, y);
        }

        // Mask 6 sets both bits, so both soft keys are drawn.
        drawSoftKeys(6);
    }

    public final void drawSoftKeys(int keyMask) {
        // Bit 2 draws the right key, placed using buttonImages[0]'s width. Bit 4 draws the left
        // key.
        int keyY = screenHeight - buttonImages[0].getHeight() - 2;
        if ((keyMask & 2) != 0) {
            drawImageAt(buttonImages[2], screenWidth - 2 - buttonImages[0].getWidth(), keyY);
        }
        if ((keyMask & 4) != 0) {
            drawImageAt(buttonImages[0], 2, keyY);
        }
    }

    public final void showNotify() {
        // Modes 2 and 3 share sound 0 and mode 7 uses sound 1, matching the stopSound calls in
        // hideNotify.
        if (screenMode == 3 || screenMode == 2) {
            playSound(0, 1);
        } else if (screenMode == 7) {
            playSound(1, 1);
        }
        repaint(0, 0, screenWidth, screenHeight);
    }

    public final void hideNotify() {
        // While the static cursor is 1, the first hide only advances it to 2 and leaves sound and
        // screenMode untouched.
        if (cursor == 1) {
            cursor++;
        } else if (screenMode == 9) {
            screenMode = 22;
        } else if (screenMode == 3 || screenMode == 2) {
            stopSound();
        } else if (screenMode == 7) {
            stopSound();
        }
    }

    public final void drawProgressBar(int x, int y, int width, int current, int max, int type) {
        // Returning early when max is zero or below draws nothing, not even the empty frame, and
        // avoids dividing by zero below.
        if (max <= 0) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(x, y, width, 7);
        graphics.setColor(3758208);
        graphics.drawLine(x, y + 1, x + width, y + 1);
        graphics.drawLine(x, y + 5, x + width, y + 5);
        drawImageAt(displayImages[4], x + width, y);
        if (current > max) {
            current = max;
        }
        // The bar is clamped to max, so fillWidth never exceeds width. Example: width 40, current
        // 30, max 120 gives fillWidth 10.
        int fillWidth = (width * current) / max;
        int shadeColor = 7995392;
        int fillColor = 0x00ff0000;
        switch (type) {

            case 1: {
                shadeColor = 27779;
                fillColor = 54015;
                break;
            }

            case 2: {
                shadeColor = 4849779;
                fillColor = 10813695;
                break;
            }

            default:
                break;
        }
        graphics.setColor(shadeColor);
        graphics.drawLine(x, y + 2, (x + fillWidth) - 1, y + 2);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y + 3, fillWidth, 2);
        // The end cap displayImages[8 + type] appears only when the bar is exactly full, which
        // includes any current that was clamped down to max.
        if (current == max) {
            drawImageAt(displayImages[8 + type], (x + fillWidth) - 1, y + 2);
        }
    }

    public final void drawSmallProgressBar(int x, int y, int width, int current, int max, int type) {
        if (max <= 0) {
            return;
        }
        drawFilledBox(x, y, width - 1, 4, 0, 3758208);
        if (current > max) {
            current = max;
        }
        // The fill spans at most width - 2 so it stays inside the border. Example: width 50,
        // current 2, max 3 gives (48 * 2) / 3 = 32.
        int fillWidth = ((width - 2) * current) / max;
        // The type codes differ from drawProgressBar: here 0 is the 27779/54015 pair and 1 is the
        // red pair, the reverse of types 1 and 0 there.
        if (type == 0) {
            graphics.setColor(27779);
            graphics.drawLine(x + 1, y + 1, x + fillWidth, y + 1);
            graphics.setColor(54015);
            graphics.fillRect(x + 1, y + 2, fillWidth, 2);
        } else if (type == 1) {
            graphics.setColor(7995392);
            graphics.drawLine(x + 1, y + 1, x + fillWidth, y + 1);
            graphics.setColor(0x00ff0000);
            graphics.fillRect(x + 1, y + 2, fillWidth, 2);
        } else {
            graphics.setColor(4849779);
            graphics.drawLine(x + 1, y + 1, x + fillWidth, y + 1);
            graphics.setColor(10813695);
            graphics.fillRect(x + 1, y + 2, fillWidth, 2);
        }
    }

    // With align 8 the digits are drawn right to left starting at x; returns the total width drawn.
    public final int drawNumber(int x, int y, int num, int align) {
        // Negative values draw nothing and report a width of 0.
        if (num < 0) {
            return 0;
        }
        int[] digits = new int[12];
        int rest = num;
        int digitCount = 0;
        // The do-while always yields one digit for 0 and stops after 12 digits. Digits are stored
        // least significant first, and digitImages 0 to 9 serve as their glyphs.
        do {
            digits[digitCount] = rest % 10;
            digitCount++;
        } while ((rest /= 10) > 0 && digitCount < 12);
        int totalWidth = 0;
        int drawX = x;
        int step;
        int index;
        // Example with align 8 and 305: "5" is drawn at x, then "0" and "3" each one glyph width
        // further left.
        if (align == 8) {
            step = -1;
            index = 0;
        } else {
            step = 1;
            index = digitCount - 1;
        }
        for (int j = 0; j < digitCount; j++) {
            drawImageAt(digitImages[digits[index]], drawX, y);
            drawX += digitImages[digits[index]].getWidth() * step;
            totalWidth += digitImages[digits[index]].getWidth();
            index -= step;
        }

        return totalWidth;
    }

    public final int drawNumberWithImage(int value, int minDigits, int x, int y, int align, Image digitImage, int digitWidth) {
        int digitCount = 0;
        int rest = value;
        // A minDigits of 0 counts the digits, and 0 itself counts as one. Any other value fixes
        // the count, zero-padding short values and dropping high digits. Example: 1234 with
        // minDigits 2 shows "34".
        if (minDigits == 0) {
            do {
                rest /= 10;
                digitCount++;
            } while (rest != 0);
        } else {
            digitCount = minDigits;
        }

        int[] digits = new int[digitCount];
        int remaining = value;
        for (int i = digitCount - 1; i >= 0; i--) {
            digits[i] = remaining % 10;
            remaining /= 10;
        }

        int totalWidth = digitCount * digitWidth;
        int startX = x;
        // Example: value 7, minDigits 3, digitWidth 6, align 8 draws "007" across x - 18 to x and
        // returns 18. Align 1 centres on x, and any other value starts at x.
        if (align == 8) {
            startX -= totalWidth;
        } else if (align == 1) {
            startX -= totalWidth / 2;
        }

        for (int i = 0; i < digitCount; i++) {
            drawImageFrame(digitImage, startX + i * digitWidth, y, digits[i], digitWidth);
        }

        return totalWidth;
    }

    public final void drawHud() {
        // Mode 8 hides the bars and counters and can only show the lower panel.
        if (screenMode != 8) {
            drawProgressBar(27, 6, 40, health[0], getMaxHp(), 0);
            int healthWidth = drawNumber(79, 6, health[0], 4);
            drawImageAt(digitImages[12], 79 + healthWidth, 6);
            drawNumber(79 + healthWidth + digitImages[12].getWidth(), 6, getMaxHp(), 4);
            drawProgressBar(31, 14, 40, mp, maxMp, 1);
            int boostWidth = drawNumber(83, 14, mp, 4);
            drawImageAt(digitImages[12], 83 + boostWidth, 14);
            drawNumber(83 + boostWidth + digitImages[12].getWidth(), 14, maxMp, 4);
            drawProgressBar(26, 22, 70, exp, nextLevelExp, 2);
            int[] markerX = {11, 18, 16, 6, 4, 11};
            int[] markerY = {7, 11, 19, 19, 11, 14};
            drawImageAt(displayImages[0], 3, 3);
            // At most 6 attack markers are drawn, one per point of rageLevel, at the fixed
            // offsets above.
            for (int i = 0; i < 6 && i <= rageLevel - 1; i++) {
                drawImageAt(displayImages[2], 3 + markerX[i], 3 + markerY[i]);
            }
            if (rageTimer != 0 && animCounter % 2 == 0) {
                drawImageAt(displayImages[1], 7, 10);
            }
            int width = displayImages[11].getWidth();
            drawImageAt(displayImages[11], screenWidth - width - 10, 7);
            drawImageAt(displayImages[13], screenWidth - 28, 14);
            drawNumber(screenWidth - 20, 22, inventory[35], 4);
        }
        if (screenMode == 9 || screenMode == 8 && menuCursor == 20) {
            // In mode 9 the panel sits on the screen bottom. In mode 8 with menuCursor 20 it is
            // raised by two text lines plus 30 pixels.
            int baseY = screenMode == 9 ? screenHeight : screenHeight - (lineHeight * 2 + 30);
            if (screenMode == 9 && (levelUpState == 0 || animCounter % 2 == 0)) {
                drawImageWithFlags(displayImages[26], centerX, baseY - 3, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // starSkill is expected from 23 upward (23 picks displayImages[16]), and below hashSkill is
            // expected from 19 upward (19 picks displayImages[20]).
            drawImageWithFlags(displayImages[16 + starSkill - 23], 1, baseY - 1, Graphics.BOTTOM | Graphics.LEFT);
            drawImageWithFlags(displayImages[24], 2, baseY - 28, Graphics.BOTTOM | Graphics.LEFT);
            drawImageWithFlags(displayImages[25], screenWidth - 2, baseY - 28, Graphics.BOTTOM | Graphics.RIGHT);
            drawImageWithFlags(displayImages[20 + hashSkill - 19], screenWidth - 1, baseY - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void drawSkillList() {
        int panelX = (screenWidth - 165) / 2;
        // The extra 20 matches drawTabs, which starts its panel 20 pixels below the tab row.
        int panelY = 20 + (screenHeight - 170) / 2;
        drawTabs(1);
        if (menuCursor < 4) {
            for (int j = 0; j < 4; j++) {
                int x = panelX + 14;
                int y = panelY + 20 + 30 * j;
                if (skills[j][0] > 0) {
                    drawImageAt(dialogImages[32 + j], x, y);
                } else {
                    drawImageAt(dialogImages[36 + j], x, y);
                }
                if (j == menuCursor) {
                    drawImageAt(displayImages[2], x - 8, y + 4);
                }
                x += dialogImages[32 + j].getWidth() + 3;
                y += 3;
                if (skills[j][0] > 0) {
                    drawNumber(x, y + 3, skills[j][0], 4);
                    drawImageAt(dialogImages[31], x + 6, y);
                }
                x += 40;
                y++;
                // A maximum of 3 means skills[j][0] is shown on a 0..3 scale. Larger values
                // fill the bar fully.
                drawSmallProgressBar(x, y + 3, 50, skills[j][0], 3, 0);
            }

            drawImageAt(dialogImages[14], panelX + 165 - 15, panelY + 170 - 30);
        } else {
            // The second page holds entries 4..7. Images 40..43 mark present entries and 44..47
            // absent ones, whereas page one uses 32..35 and 36..39.
            for (int j = 4; j < 8; j++) {
                int x = panelX + 14;
                int y = panelY + 20 + 30 * (j - 4);
                if (skills[j][0] > 0) {
                    drawImageAt(dialogImages[36 + j], x, y);
                } else {
                    drawImageAt(dialogImages[40 + j], x, y);
                }
                if (j == menuCursor) {
                    drawImageAt(displayImages[2], x - 8, y + 4);
                }
                x += dialogImages[32 + j].getWidth() + 3;
                y += 3;
                if (skills[j][0] > 0) {
                    drawNumber(x, y + 3, skills[j][0], 4);
                    drawImageAt(dialogImages[31], x + 6, y);
                }
                x += 40;
                y++;
                drawSmallProgressBar(x, y + 3, 50, skills[j][0], 3, 1);
            }

            drawImageAt(dialogImages[15], panelX + 165 - 15, panelY + 170 - 30);
        }
    }

    public final void drawTabs(int selectedTab) {
        int panelX = (screenWidth - 165) / 2;
        int panelY = (screenHeight - 170) / 2;
        int tabX = panelX;
        for (int j = 0; j < 5; j++) {
            if (j != selectedTab) {
                drawImageAt(dialogImages[2], tabX, panelY + 6);
                drawImageWithFlags(dialogImages[4 + j], tabX + dialogImages[2].getWidth() / 2, panelY + 6 + 11, Graphics.HCENTER | Graphics.VCENTER);
            }
            tabX += dialogImages[2].getWidth();
        }
        // The selected tab is drawn after the others and 6 pixels higher, so it overlaps its
        // neighbours and appears raised.
        int selectedX = panelX + selectedTab * dialogImages[2].getWidth();
        drawImageAt(dialogImages[2], selectedX, panelY);
        drawImageWithFlags(dialogImages[9 + selectedTab], selectedX + dialogImages[2].getWidth() / 2, panelY + 11, Graphics.HCENTER | Graphics.VCENTER);
        // The side arrows blink on even animCounter and appear only when a tab exists on that side.
        if (animCounter % 2 == 0) {
            if (selectedTab > 0) {
                drawImageAt(digitImages[10], selectedX - 9, panelY + 13);
            }
            if (selectedTab < 4) {
                drawImageAt(digitImages[11], selectedX + dialogImages[2].getWidth() + 2, panelY + 13);
            }
        }
        drawPanel(panelX, panelY + 20, 165, 150, 0);
    }

    public final void drawPlayerStats() {
        drawTabs(0);
        int[] stats = new int[8];
        // Shown values are integer-scaled. Example: skillAttack 23 appears as 23 / 5 = 4.
        stats[0] = baseMaxHp / 8;
        stats[1] = mp / 8;
        stats[2] = atkVal[0] / 3;
        stats[3] = skillAttack / 5;
        stats[4] = baseDefense / 5;
        stats[5] = baseAccuracy / 2;
        stats[6] = agility / 8;
        stats[7] = statPoints;
        int panelX = (screenWidth - 165) / 2;
        int panelY = 20 + (screenHeight - 170) / 2;
        int boxX = panelX + 10;
        int rowY = panelY + 7;
        drawPanel(boxX, rowY, 144, 59, 1);
        int labelX = panelX + 30;
        rowY += 7;
        drawImageAt(dialogImages[20], labelX, rowY);
        drawNumber(panelX + 165 - 40, rowY + 3, actorLevel[0], 8);
        rowY += dialogImages[20].getHeight() + 3;
        drawImageAt(dialogImages[21], labelX, rowY);
        drawNumber(panelX + 165 - 40, rowY + 3, gold, 8);
        rowY += dialogImages[21].getHeight() + 3;
        drawImageAt(dialogImages[50], labelX, rowY);
        // "exp/nextLevelExp" is composed right to left. nextLevelExp is right-aligned at numberX, the
        // slash goes 2 pixels left of it, and exp ends 6 pixels left of the slash.
        int numberX = panelX + 165 - 40;
        int slashX = numberX - drawNumber(numberX, rowY + 3, nextLevelExp, 8);
        slashX -= 2;
        drawImageAt(digitImages[12], slashX, rowY + 3);
        drawNumber(slashX - 6, rowY + 3, exp, 8);
        for (int j = 0; j < 8; j++) {
            int x = panelX + 10 + 77 * (j % 2);
            int y = panelY + 75 + 17 * (j / 2);
            drawImageAt(dialogImages[23 + j], x, y);
            graphics.setColor(5208754);
            graphics.fillRect(x + dialogImages[23].getWidth() + 3, y + 2, 20, 9);
            // Unspent statPoints blink in red. Only rows 0..6 get a selector icon.
            if (j == 7 && stats[j] > 0 && animCounter % 2 == 0) {
                graphics.setColor(0x00ff0000);
            } else {
                graphics.setColor(0);
            }
            graphics.drawRect(x + dialogImages[23].getWidth() + 2, y + 1, 21, 10);
            drawNumber(x + dialogImages[23].getWidth() + 4, y + 3, stats[j], 4);
            if (j < 7) {
                if (j == menuCursor && animCounter % 2 == 0) {
                    drawImageAt(dialogImages[19], x + dialogImages[23].getWidth() + 24, y + 2);
                } else {
                    drawImageAt(dialogImages[18], x + dialogImages[23].getWidth() + 24, y + 2);
                }
            }
        }
    }

    public final void drawEquipPanel() {
        int px = (screenWidth - 165) / 2;
        int py = (screenHeight - 170) / 2 + 30;
        drawTabs(2);
        // This cancels the +30 above, leaving py as the plain vertical centre of the 170 px panel.
        py -= 30;
        int cx, cy;
        int temp;
        // Red marks weapon 0 as selected, green marks weapon 1.
        int color = subCursor == 0 ? 0xff0000 : 0x85ff00;
        // weapon pictures
        cy = py + 27 + 10;
        for (int i = 0; i < 2; i++) {
            cx = centerX - 40 + 50 * i;
            drawImageAt(dialogImages[48 + i], cx, cy);
            if (i == subCursor) {
                drawRectColor(cx - 1, cy - 1, 31, 31, color);
            }
            // Weapon data sits at rows 8 and 9 of skills, read as [0] level and [1] current
            // value; equipStats[i][6] is the maximum for the bar.
            drawSmallProgressBar(cx, cy + 33, 30, skills[8 + i][1], equipStats[i][6], 2);
        }
        // lower panel
        cx = px + 55;
        cy = py + 170 - 64 - 20;
        drawPanel(px, cy, 165, 20, 1);
        drawImageRow(dialogImages[51], cx, cy + 4, subCursor, 14);
        cx += (dialogImages[51].getWidth() + 3);
        drawImageFrame(dialogImages[53], cx, cy + 6, 11, 7);
        drawNumberWithImage(skills[8 + subCursor][0],
                0, (cx += (10)),
                cy + 6, 4, dialogImages[53], 7);
        // stats panel with scroll bar
        cx = px;
        cy += 20;
        drawPanel(cx, cy, 165, 64, 1);
        fillRectColor(cx + 165 - 5 - 4, cy + 3, 4, 58, 0x000000);
        cy += 5;
        // The thumb moves 14 px per scrolled row, the same pitch as the stat rows.
        drawImageAt(dialogImages[54], cx + 165 - 5 - 4, cy + 14 * scrollTop);
        cx += 35;
        // Four rows are visible starting at scrollTop. Row 0 is stat 5 plus atkVal[0], row 1 is
        // current/maximum, and row j ≥ 2 is equipStats[j - 2].
        for (int i = 0, j, k; i < 4; i++) {
            j = scrollTop + i;
            drawImageRow(dialogImages[52], cx + 6, cy, j, 15);
            k = 0;
            if (j == 0) {
                k = equipStats[subCursor][5] + atkVal[0];
            } else if (j == 1) {
                k = skills[8 + subCursor][1];
            } else {
                k = equipStats[subCursor][j - 2];
            }
            if (j == 1) {
                temp = 45;
                // The returned digit width is accumulated so the separator and maximum follow the
                // current value without overlap.
                temp += drawNumberWithImage(k, 0, cx + temp,
                        cy + 3, 4,
                        dialogImages[53], 7);
                drawImageFrame(dialogImages[53], (cx + temp),
                        cy + 3, 10, 7);
                drawNumberWithImage(equipStats[subCursor][6], 0, (cx + temp + 8),
                        cy + 3, 4, dialogImages[53], 7);
            } else {
                drawNumberWithImage(k, 0, (cx + 62),
                        cy + 3, 4, dialogImages[53], 7);
            }
            cy += 14;
        }
    }

    public final void drawTaskList() {
        int px = (screenWidth - 165) / 2;
        int py = (screenHeight - 170) / 2 + 20;
        drawTabs(3);
        int rowH = lineHeight + 2;
        int cx = 0, cy = 0;
        int j;
        for (int i = 0; i < 5; i++) {
            j = scrollTop + i;
            if (j >= questCount) {
                break;
            }
            cx = px + 10;
            // a gap separates the rows before pendingQuestCount from the rest
            if (scrollTop < pendingQuestCount && j >= pendingQuestCount) {
                cy = py + 8 + rowH * i + 5;
            } else {
                cy = py + 8 + rowH * i;
            }
            graphics.setColor(0x000000);
            graphics.drawRect(cx, cy, 126, rowH);
            graphics.drawRect(cx + 86 + 40, cy, 15, rowH);
            if (j < pendingQuestCount) {
                graphics.setColor(0x395880);
            } else {
                graphics.setColor(0x257182);
            }
            graphics.drawRect(cx + 1, cy + 1, 124, rowH);
            graphics.fillRect(cx + 87 + 40, cy + 1, 14, rowH);
            if (j < pendingQuestCount) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0xa1edff);
            }
            graphics.fillRect(cx + 2, cy + 2, 123, rowH - 1);
            drawWrappedText(GameData.quests[questIds[j]][0], 0,
                    cx + 2, cy + 2, 123, rowH, -1, 0);
            if (j < pendingQuestCount) {
                drawImageAt(displayImages[27], cx + 88 + 40, cy + ((rowH - 12) / 2));
            } else {
                drawImageAt(displayImages[28], cx + 88 + 40, cy + ((rowH - 12) / 2));
            }
        }
        // cursor
        cx = px + 10;
        // The cursor applies the same gap rule as the rows so it stays aligned with them.
        if (scrollTop < pendingQuestCount && menuCursor >= pendingQuestCount) {
            cy = py + 8 + rowH * (menuCursor - scrollTop) + 5;
        } else {
            cy = py + 8 + rowH * (menuCursor - scrollTop);
        }
        // With nothing listed, no cursor is drawn and the empty marker fills the panel instead.
        if (questCount > 0) {
            drawRectColor(cx, cy, 141, rowH + 1, 0x00d2ff);
        } else {
            drawWrappedText("无", 0, px, py, 165, 170
                    - 20, 1,
                    0x00d2ff);
        }
        if (subMode > 0) { // quest detail popup
            int w, h;
            int buttonPx;
            String info;
            int align, lines;
            px = (screenWidth - 155) / 2;
            w = 155;
            h = 140;
            fillRectColor(px, py, w, h, 0xf9cb4e);
            drawRectColor(px, py, w, h, 0x000000);
            info = GameData.quests[detailQuest][0];
            drawWrappedText(info, 0, px + 2,
                    py + 5, w - 4, lineHeight * 2 + 2,
                    2, 0x000000);
            // buttonPx holds the button row's y here. It is reused below as the height of the text
            // area.
            buttonPx = py + h - 14;
            align = 4;
            drawImageAt(buttonImages[2], px + 2, buttonPx);
            if (subMode == 1) {
                info = GameData.quests[detailQuest][1];
                drawImageAt(digitImages[14], px + w - digitImages[14].getWidth()
                        - menuTextImages[22].getWidth() - 4, buttonPx + 2);
                drawImageAt(menuTextImages[22], px + w
                        - menuTextImages[22].getWidth() - 2, buttonPx - 2);
            } else if (subMode == 2) {
                info = buildDescription(detailQuest);
                align = 1;
                drawImageAt(digitImages[13], px + w - digitImages[13].getWidth()
                        - menuTextImages[23].getWidth() - 4, buttonPx + 2);
                drawImageAt(menuTextImages[23], px + w
                        - menuTextImages[23].getWidth() - 2, buttonPx - 2);
            }
            // height of the scrollable text area
            buttonPx = h - (lineHeight * 2 + 4 + 1 + 8 + 7 + 5);
            nextTextOffset = drawWrappedTextFull(info, textOffset,
                    px + 2, py + lineHeight * 2 + 4 + 1, w - 8 - 2, buttonPx,
                    -1, 0, align);
            // The scroll bar appears only on the plain-text popup, and only when the text is
            // offset or drawWrappedTextFull reports it did not finish (result other than -1).
            if (subMode == 1 && (textOffset != 0 || nextTextOffset != -1)) {
                fillRectColor(px + w - 7 - 1, py + lineHeight * 2 + 4 + 1, 4, buttonPx, 0x808080);
                // The thumb is half the track height: at the top while text remains, at the bottom
                // otherwise.
                if (nextTextOffset != -1) {
                    lines = py + lineHeight * 2 + 4 + 1;
                } else {
                    lines = py + lineHeight * 2 + 4 + 1 + buttonPx - buttonPx / 2;
                }
                fillRectColor(px + w - 7 - 1, lines, 4, buttonPx / 2, 0xffffff);
                drawRectColor(px + w - 7 - 1, lines, 3, buttonPx / 2 - 1, 0x000000);
            }
        }
    }

    // Builds the progress text of a quest's conditions
    public final String buildDescription(int questId) {
        int i, j, k, m;
        int flag1;
        String strTotal = "";
        String temp = "";
        // Conditions are stored as (id, target) pairs starting at index 5, so a 9-entry map gives
        // (9 - 5) / 2 = 2 conditions. A map with no pairs is still treated as one condition, so
        // its first label is always shown.
        int len = (GameData.questData[questId].length - 5) / 2;
        if (len == 0) {
            len = 1;
        }
        // Index 0 selects how only the first condition is counted; line 292 switches every later
        // condition to inventory counting.
        flag1 = GameData.questData[questId][0];
        for (i = 0; i < len; i++) {
            strTotal += (temp + GameData.quests[questId][2 + i]);
            j = 5 + i * 2;
            switch (flag1) {
                case 1:
                    m = 0;
                    k = GameData.questData[questId][j];
                    // Id 20 is an aggregate that sums killCounts[0..14] instead of reading a
                    // single slot.
                    if (k == 20) {
                        for (k = 0; k < 15; k++) {
                            m += killCounts[k];
                        }
                    } else {
                        m = killCounts[k];
                    }
                    k = GameData.questData[questId][j + 1];
                    // Progress is capped at the target, so holding 7 against a target of 5 shows
                    // "5/5".
                    if (m > k) {
                        m = k;
                    }
                    strTotal += m + "/" + k;
                    break;
                case 2:
                    k = GameData.questData[questId][j];
                    m = inventory[k];
                    k = GameData.questData[questId][j + 1];
                    if (m > k) {
                        m = k;
                    }
                    strTotal += m + "/" + k;
                    break;
                case 3:
                    // Types 3 and 4 show no count. Their word is appended only when the quest's
                    // questStates entry, offset by baseId, has reached 3.
                    if (questStates[questId - baseId] == 3) {
                        strTotal += "获得";
                    }
                    break;
                case 4:
                    if (questStates[questId - baseId] == 3) {
                        strTotal += "逮捕";
                    }
                    break;
                default:
                    break;
            }

            flag1 = 2;
            // Every label after the first is preceded by ", ".
            temp = ", ";
        }
        // The completion tag depends only on checkRequirements, not on the counts built above.
        if (checkRequirements(questId)) {
            strTotal += "(完成)";
        }
        return strTotal;
    }

    /**
     * The range is inclusive of end, so filteredIds must hold end - begin + 1 entries. Entries
     * past filteredCount keep stale ids from earlier calls.
     */
    public final void buildItemList(int begin, int end) {
        int j = 0;
        for (int i = begin; i <= end; i++) {
            if (inventory[i] > 0) {
                filteredIds[j++] = i;
            }
        }
        filteredCount = j;
    }

    public final void drawItemGrid() {
        int i, j;
        int px, py;
        int cx0 = (screenWidth - 165) / 2;
        int cy0 = 20 + (screenHeight - 170) / 2;
        int x, y;
        drawTabs(4);
        cy0 += 5;
        drawPanel(cx0 + 5, cy0, 155, 50, 2);
        if (filteredCount > 0) {
            drawWrappedTextFull(itemName(filteredIds[menuCursor]) + "|" + itemDescription(filteredIds[menuCursor]), 0,
                    cx0 + 5, cy0, 155, 50, 2, 0xffffff, 1);
        }
        cy0 += 50;
        // Cursors at index 15 and above switch both the arrow image and the cursor colour.
        if (menuCursor < 15) {
            drawImageAt(dialogImages[14], cx0 + 165 - 15, cy0);
        } else {
            drawImageAt(dialogImages[15], cx0 + 165 - 15, cy0);
        }
        cy0 += 5;
        // The grid is 5 columns by 3 rows at a 21 px pitch; cell i sits at column i % 5, row i /
        // 5, so i = 7 is column 2, row 1.
        for (i = 0; i < 15; i++) {
            if (scrollTop + i > filteredCount - 1) {
                break;
            }
            x = cx0 + 30 + 21 * (i % 5);
            y = cy0 + 10 + 21 * (i / 5);
            drawFilledBox(x, y, 22, 22, 0x283d59, 0x4f7ab2);
            j = filteredIds[scrollTop + i];
            drawIcon(j, x + 1, y + 1);
            drawNumber(x + 14,
                    y + 13, inventory[j], 8);
        }

        if (filteredCount > 0) {
            if (menuCursor < 15) {
                graphics.setColor(0x00d2ff);
            } else {
                graphics.setColor(0xff0000);
            }
            // The cursor cell is relative to scrollTop, so menuCursor must lie within
            // scrollTop..scrollTop + 14.
            i = menuCursor - scrollTop;
            x = cx0 + 30 + 21 * (i % 5);
            y = cy0 + 10 + 21 * (i / 5);
            graphics.drawRect(x, y, 21, 21);
        }
        if (subMode == 1) {
            px = centerX - 70 / 2;
            py = centerY - 50 / 2;
            drawPanel(px, py, 70, 50, 4);
            for (i = 0; i < 2; i++) {
                drawImageRow(dialogImages[51], px + 15, py + 9 + 20 * i, i, 13);
            }
            drawRectColor(px + 7, py + 6 + subCursor * 20, 55, 17, 0x85ff00);
        }
    }

    public final void drawShopPanel() {
        int cx = (screenWidth - 120) / 2;
        int cy = (screenHeight - 150) / 2;
        int y2 = cy + 150 - 20;
        int i, j, temp, y;

        // header: gold amount, centred by its digit count
        drawPanel(cx + 10, cy, 100, 20, 1);
        // This counts decimal digits of gold, so 0 gives 1 and 12345 gives 5. Each digit is
        // assumed to be 6 px wide when centring the header.
        i = 1;
        int label = gold;
        while (label / 10 > 0) {
            label /= 10;
            i++;
        }
        j = cx + (120 - (dialogImages[21].getWidth() + 2 + 6 * i
                + conditionImages[9].getWidth() + 1)) / 2;
        drawImageAt(dialogImages[21], j, cy + 4);
        drawNumber((j += (dialogImages[21].getWidth() + 2)), cy + 7, gold, 4);
        drawImageAt(conditionImages[9], j + (6 * i + 1), cy + 4);

        if (shopType < 5) {
            drawPanel(cx, cy + 20, 120, 110, 0);
            drawPanel(cx, y2, 120, 27, 1);
        } else {
            drawPanel(cx, cy + 20, 120, 130, 0);
        }
        switch (shopType) {
            case 0: {
                drawButton(cx + 21, cy + 36, 76, lineHeight + 4, itemName(34 + subCursor), 0);
                for (i = 0; i < 2; i++) {
                    j = cx + 28 + 42 * i;
                    temp = cy + 76;
                    if (subCursor == i) {
                        graphics.setColor(0x00d2ff);
                    } else {
                        graphics.setColor(0x4f7ab2);
                    }
                    graphics.drawRect(j, temp, 22, 22);

                    if (i == 0) {
                        drawIcon(34, j + 1, temp + 1);
                    } else {
                        drawImageAt(displayImages[13], j + 6,
                                temp + 6);
                    }
                    drawNumber(j + 14,
                            temp + 13,
                            inventory[34 + i], 8);
                }
                // The cost is quantity times the unit price of the chosen item, 34 or 35.
                price = quantity * GameData.itemPrices[34 + subCursor];
                break;
            }

            case 1:
                drawButton(cx + 21, cy + 36, 76, lineHeight + 4, itemName(34), 0);
                j = cx + 49;
                temp = cy + 76;
                graphics.setColor(0x00d2ff);
                graphics.drawRect(j, temp, 22, 22);

                drawIcon(34, j + 1, temp + 1);
                drawNumber(j + 14,
                        temp + 13, inventory[34], 8);
                // Integer half price: quantity 3 at price 15 gives 45 / 2 = 22.
                price = quantity * (GameData.itemPrices[34]) / 2;
                break;

            case 2: {
                drawButton(cx + 6, cy + 30, 107, lineHeight + 4, itemName(subCursor), 0);
                for (i = 0; i < 15; i++) {
                    j = cx + 7 + 21 * (i % 5);
                    temp = cy + 55 + 21 * (i / 5);
                    drawFilledBox(j, temp, 21, 21, 0x283d59, 0x4f7ab2);
                    drawIcon(i, j + 1, temp + 1);
                    drawNumber(j + 14,
                            temp + 13, inventory[i], 8);
                }

                graphics.setColor(0x00d2ff);
                j = cx + 7 + 21 * (subCursor % 5);
                temp = cy + 55 + 21 * (subCursor / 5);
                graphics.drawRect(j, temp, 21, 21);

                price = quantity * (GameData.itemPrices[subCursor]);
                break;
            }
            case 3: {
                String tempb = "";
                if (filteredCount > 0) {
                    tempb = itemName(filteredIds[subCursor]);
                }
                drawButton(cx + 21, cy + 30, 76, lineHeight + 4, tempb, 0);
                for (i = 0; i < filteredCount; i++) {
                    j = filteredIds[i];
                    temp = cx + 7 + 21 * (i % 5);
                    y = cy + 55 + 21 * (i / 5);
                    graphics.setColor(0x4f7ab2);
                    graphics.drawRect(temp, y, 21, 21);
                    drawIcon(j, temp + 1, y + 1);
                    drawNumber(temp + 14,
                            y + 13, inventory[j], 8);
                }
                if (filteredCount > 0) {
                    i = subCursor;
                    j = cx + 7 + 21 * (i % 5);
                    temp = cy + 55 + 21 * (i / 5);
                    graphics.setColor(0x00d2ff);
                    graphics.drawRect(j, temp, 21, 21);
                }
                // With filteredCount 0 no item is chosen, so the price is 0.
                price = filteredCount > 0 ? quantity * (GameData.itemPrices[filteredIds[subCursor]]) : 0;
                break;
            }

            case 4: {

                drawButton(cx + 21, cy + 30, 76, lineHeight + 4, itemName(mixItems[subCursor]), 0);

                // Exactly 8 mix entries are shown, in rows of 5, starting 10 px lower than the
                // other grids.
                for (i = 0; i < 8; i++) {
                    j = mixItems[i];
                    temp = cx + 7 + 21 * (i % 5);
                    y = cy + 65 + 21 * (i / 5);
                    graphics.setColor(0x4f7ab2);
                    graphics.drawRect(temp, y, 21, 21);
                    drawIcon(j, temp + 1, y + 1);
                    drawNumber(temp + 14,
                            y + 13, inventory[j], 8);
                }

                graphics.setColor(0x00d2ff);
                i = subCursor;
                j = cx + 7 + 21 * (i % 5);
                temp = cy + 65 + 21 * (i / 5);
                graphics.drawRect(j, temp, 21, 21);

                // The fee depends only on the second ingredient: 10 for id 29, 30 for id 30, 50
                // for anything else.
                if (secondMaterial == 29) {
                    price = 10;
                } else if (secondMaterial == 30) {
                    price = 30;
                } else {
                    price = 50;
                }
                if (menuCursor == 1) {
                    drawButton(cx + 15, cy + 25, 90, 70, GameData.dialogLines[46], price);
                }
                if (menuCursor < 2) {
                    // firstMaterial + secondMaterial = result
                    j = cx + 17;
                    temp = y2 + 4;
                    // A negative slot or target means empty and is drawn as a dark placeholder.
                    if (firstMaterial < 0) {
                        graphics.setColor(0x283d59);
                        graphics.fillRect(j, temp, 20, 20);
                    } else {
                        drawIcon(firstMaterial, j, temp);
                    }
                    j += 23;
                    drawText("+", j, temp + 2, 0xffffff);
                    j += 3 + font.charWidth('+');
                    if (secondMaterial < 0) {
                        graphics.setColor(0x283d59);
                        graphics.fillRect(j, temp, 20, 20);
                    } else {
                        drawIcon(secondMaterial, j, temp);
                    }
                    j += 25;
                    drawText("=", j, temp + 2, 0xffffff);
                    j += 5 + font.charWidth('=');
                    graphics.setColor(0x283d59);
                    graphics.fillRect(j, temp, 20, 20);
                    if (craftResult >= 0) {
                        drawIcon(craftResult, j, temp);
                    }

                } else if (menuCursor == 2) {
                    drawImageAt(conditionImages[10], cx + 39, y2 + 9);
                    // quantity counts frames of the result animation; on the 21st the panel hands
                    // off to state 26, with shopType recording which panel it came from.
                    quantity++;
                    if (quantity > 20) {
                        shopType = 4;
                        setState(26);
                    }
                }
                break;
            }

            case 5: {
                drawWeaponPanel(cx, cy);

                // Restoring costs the missing amount times (weapon index + 1). For example, max 100
                // and current 60 on weapon 1 gives 40 * 2 = 80.
                price = (equipStats[0 + subCursor][6]
                        - skills[8 + subCursor][1]) * (subCursor + 1);
                if (subMode == 1) {
                    drawButton(cx + 15, cy + 30, 90, 70, GameData.dialogLines[47], price);
                } else if (subMode == 2) {
                    drawButton(cx + 15, cy + 45, 90, 50, GameData.dialogLines[48], 0);

                    quantity++;
                    if (quantity > 20) {
                        shopType = 5;

                        setState(26);
                    }
                    break;
                }
                break;
            }
            case 6: {
                drawWeaponPanel(cx, cy);

                // The upgradeFees table is read in pairs per weapon: the first entry at level 1, the
                // second otherwise.
                i = (skills[8 + subCursor][0]) == 1 ? 0 : 1;
                price = GameData.upgradeFees[subCursor * 2 + i];

                if (subMode == 1) {
                    drawButton(cx + 5, cy + 20, 110, 100, GameData.dialogLines[49], price);
                } else if (subMode == 2 || subMode == 3) {
                    j = ((subMode == 2) ? 50 : 53);

                    String title = GameData.dialogLines[j]
                            + "|"
                            + (((subCursor) == 0) ? "修罗剑" : "波力弓")
                            + " + " + (skills[8 + subCursor][0]);
                    drawButton(cx + 5, cy + 30, 110, 70, title, 0);

                    quantity++;
                    if (quantity > 20) {
                        shopType = 6;
                        setState(26);
                    }

                }
                break;
            }

            default:
                break;
        }
        // The cost footer is shown only for the purchase-style panels 0 to 3; the quantity counter
        // appears only while subMode is 1.
        if (shopType < 4) {
            cx += 5;
            if (subMode == 1) {
                drawImageAt(conditionImages[5], cx, y2 + 7);
                cx += conditionImages[5].getWidth() + 1;
                drawImageAt(digitImages[13], cx, y2 + 8);

                cx += 6;
                // drawNumber returns the drawn width, so the following image lands just after the
                // digits.
                cx += drawNumber(cx, y2 + 9,
                        quantity, 4) + 1;
                drawImageAt(digitImages[14], cx, y2 + 8);
            }
            cx += 5;
            drawImageAt(conditionImages[6], cx, y2 + 7);
            cx += conditionImages[6].getWidth();
            cx += drawNumber(cx, y2 + 9,
                    price, 4) + 1;
            drawImageAt(conditionImages[9], cx - 1, y2 + 7);
        }
        // soft key buttons
        drawImageAt(buttonImages[1],
                screenWidth - 1 - buttonImages[0].getWidth(),
                screenHeight - buttonImages[0].getHeight() - 1);
        // label now picks the conditionImages caption for the left soft key; panel 4 with no result
        // target hides it by using -1.
        switch (shopType) {
            case 0:
            case 2:
                label = 0;
                break;

            case 1:
            case 3:
                label = 1;
                break;
            case 4:
                if (craftResult < 0) {
                    label = -1;
                    break;
                }
                label = 2;
                break;
            case 5:
                label = 3;
                break;
            case 6:
                label = 4;
                break;
            default:
                break;
        }
        if (label != -1) {
            y = screenHeight - conditionImages[label].getHeight() - 1;
            drawImageAt(conditionImages[label],
                    buttonImages[0].getWidth(), y);
        }
        drawImageAt(buttonImages[0], 1, screenHeight - buttonImages[1].getHeight() - 1);
    }

    public final void drawWeaponPanel(int px, int py) {
        int cx, cy;
        int jj;
        int color = subCursor == 0 ? 0xff0000 : 0x85ff00;
        // weapon pictures
        cx = px;
        cy = py;
        cy += 27;
        for (int i = 0; i < 2; i++) {
            cx = centerX - 40 + 50 * i;
            drawImageAt(dialogImages[48 + i], cx, cy);

            if (i == subCursor) {
                drawRectColor(cx - 1, cy - 1,
                        31, 31, color);
            }
            drawSmallProgressBar(cx, cy + 33, 30, skills[8 + i][1], equipStats[i][6], 2);
        }
        // lower panel
        cx = px;
        cy = py + 150 - 64 - 20;
        drawPanel(px, cy, 120, 20, 1);
        drawImageRow(dialogImages[51], cx + 20, cy + 4, subCursor, 14);
        cx += 50 + 20;
        drawImageFrame(dialogImages[53], cx, cy + 6, 11, 7);
        drawNumberWithImage(skills[8 + subCursor][0],
                0, (cx += (10)),
                cy + 6, 4, dialogImages[53], 7);
        // stats panel with scroll bar
        cx = px;
        cy += 20;
        drawPanel(cx, cy, 120, 64, 1);
        fillRectColor(cx + 120 - 5 - 4, cy + 3, 4, 58, 0x000000);
        cy += 5;
        drawImageAt(dialogImages[54], cx + 120 - 5 - 4, cy + 14 * scrollTop);

        for (int i = 0, j, k; i < 4; i++) {
            j = scrollTop + i;
            drawImageRow(dialogImages[52], cx + 6, cy, j, 15);
            k = 0;
            if (j == 0) {
                k = equipStats[subCursor][5] + atkVal[0];
            } else if (j == 1) {
                k = skills[8 + subCursor][1];
            } else {
                k = equipStats[subCursor][j - 2];
            }
            if (j == 1) {
                jj = 45;
                jj += drawNumberWithImage(k, 0, cx + jj,
                        cy + 3, 4,
                        dialogImages[53], 7);
                drawImageFrame(dialogImages[53], (cx + jj),
                        cy + 3, 10, 7);
                drawNumberWithImage(equipStats[subCursor][6], 0, (cx + jj + 8),
                        cy + 3, 4, dialogImages[53], 7);
            } else {
                drawNumberWithImage(k, 0, (cx + 62),
                        cy + 3, 4, dialogImages[53], 7);
            }
            cy += 14;
        }
    }

    /**
     * Draws a button with a two-pixel border. The fill is highlighted only when value is 1. Any
     * value above 2 also draws a bar that overlaps the button's bottom 2 px and shows icon, number
     * and suffix.
     */
    public final void drawButton(int x, int y, int width, int height, String text, int value) {
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(3758208);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        if (value != 1) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(10612223);
        }
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        drawWrappedText(text, 0, x + 2, y, width - 2, height, -1, 0);
        if (value > 2) {
            int barY = y + height - 2;
            graphics.setColor(0);
            graphics.drawRect(x, barY, width, 17);
            graphics.setColor(3758208);
            graphics.drawRect(x + 1, barY, width - 2, 16);
            graphics.setColor(10612223);
            graphics.fillRect(x + 2, barY + 1, width - 3, 15);
            int digits = 1;
            int rest = value;
            while (rest / 10 > 0) {
                rest /= 10;
                digits++;
            }
            // The content width is taken as 30 px plus 6 px per digit. For value 125 that is 3
            // digits and 48 px, centred within width.
            int iconX = x + (width - (30 + 6 * digits)) / 2;
            drawImageAt(conditionImages[6], iconX, barY + 2);
            int numberX = iconX + (conditionImages[6].getWidth() + 1);
            drawNumber(numberX, barY + 5, value, 4);
            drawImageAt(conditionImages[9], numberX + (6 * digits + 1), barY + 2);
            return;
        }
    }

    // Picks distinct pad keys from the decimal digits of a random value.
    public final void shuffleDigits(int length) {
        Object holder = null;
        long stamp = 0L;
        Object other = null;
        int seedValue;
        if ((seedValue = (int) now()) < 0) {
            seedValue = -seedValue;
        }
        codeDigits[8] = length;
        int[] keys = new int[12];
        keys[1] = 1;
        keys[2] = 2;
        keys[3] = 3;
        keys[4] = 4;
        keys[5] = 5;
        keys[6] = 6;
        keys[7] = 7;
        keys[8] = 8;
        keys[9] = 9;
        keys[10] = 10;
        keys[11] = 11;
        int[] pool = keys;
        for (int i = 0; i < length; i++) {
            int divisor = 1;
            if (i > 0) {
                for (int k = 0; k < i; k++) {
                    divisor *= 10;
                }
            }
            int quotient;
            int slot;
            // Digit i of the seed picks a start slot; taken slots hold -1, so it probes forward
            // and wraps at 12. With seed 4755 and length 3, the digits 5, 5, 7 give keys 5, 6, 7.
            // Slots 10 and 11 can only be reached by probing.
            for (slot = (quotient = seedValue / divisor) % 10; pool[slot] < 0; slot = (slot + 1) % 12) {}
            codeDigits[i] = pool[slot];
            pool[slot] = -1;
        }
        for (int i = 0; i < 9; i++) {
            inputDigits[i] = 0;
        }
    }

    public final void grantReward() {
        int id = randomInt(15);
        int n = randomInt(5) + 1;
        this.inventory[id] += n;
        showMessage(new StringBuffer(String.valueOf(itemName(id))).append(n).append("个获得").toString(), 3);
    }

    /**
     * Draws a 3-column by 4-row pad of 16x15 keys on a 21x18 grid, 58 px wide. A style above 0
     * adds a title image above it, and an 8-cell progress bar sits to its right.
     */
    public final void drawNumberPad(int style, int digits) {
        int x = (screenWidth - 58) / 2;
        int y = 30 + (screenHeight - 99) / 2;
        int w = 0;
        int h = 0;
        if (style > 0) {
            int titleX = x + (58 - puzzleImages[style + 3].getWidth()) / 2;
            drawImageAt(puzzleImages[style + 3], titleX, y - 14);
        }
        for (int i = 0; i < 12; i++) {
            int keyX = x + 21 * (i % 3);
            int keyY = y + 18 * (i / 3);
            int id;
            // Pad positions 0-9 show keys 1-10, position 10 shows key 0 and position 11 shows key
            // 11. This key id indexes both the label image and litKeys.
            if (i < 10) {
                id = i + 1;
            } else if (i == 10) {
                id = 0;
            } else {
                id = 11;
            }
            if (this.litKeys[id] > 0) {
                drawImageAt(puzzleImages[1], keyX, keyY);
            } else {
                drawImageAt(puzzleImages[0], keyX, keyY);
            }
            int labelX = keyX + (16 - digitImages[id].getWidth()) / 2;
            int labelY = keyY + (15 - digitImages[id].getHeight()) / 2;
            drawImageAt(digitImages[id], labelX, labelY);
        }
        int barX = x + 64;
        for (int i = 7; i >= 0; i--) {
            // Bar cell 0 is drawn at the bottom, so the bar fills upward as digits are entered.
            int barY = y - 1 + 9 * (7 - i);
            if (i < digits) {
                drawImageAt(puzzleImages[3], barX, barY);
            } else {
                drawImageAt(puzzleImages[2], barX, barY);
            }
        }
    }

    /**
     * Runs the memory-pad sequence as a state machine on menuCursor: 0 shows the sequence, 1 waits
     * for input, 2 checks the latest key, 3 is success and 4 is failure.
     */
    public final void drawMemoryPad() {
        int[] oldBridgeCosts = new int[12];
        if (menuCursor == 0) {
            for (int i = 0; i < 12; i++) {
                litKeys[i] = 0;
            }
            // litKeys is cleared every frame, so each key stays lit for only the single even
            // frame that sets it.
            if (animCounter < 5) {
                drawNumberPad(0, 0);
                return;
            } else if (animCounter == 5) {
                drawNumberPad(1, 0);
                return;
            } else if (animCounter == 6) {
                drawNumberPad(0, 0);
                return;
            } else if (animCounter == 7) {
                drawNumberPad(1, 0);
                return;
            } else if (animCounter % 2 == 1) {
                drawNumberPad(0, 0);
                // The last key is lit at frame 6 + 2 * length, and input opens on the odd frame
                // after it. With length 3, keys light at frames 8, 10 and 12, and input starts at
                // 13.
                if (animCounter == 7 + codeDigits[8] * 2) {
                    menuCursor = 1;
                }
                return;
            } else {
                int index = (animCounter - 8) / 2;
                litKeys[codeDigits[index]] = 1;
                drawNumberPad(0, 0);
                return;
            }
        } else if (menuCursor < 3) {
            int i = 0;
            if (menuCursor == 2) {
                // inputDigits[8] already counts the key just entered, so the key to check is at
                // count - 1. A wrong key is dropped from the count before the failure screen.
                int index = inputDigits[8] - 1;
                if (inputDigits[index] == codeDigits[index]) {
                    i = 2;
                } else {
                    i = 1;
                    inputDigits[8]--;
                }
                // Goes back to waiting; the branches below move on to 3 or 4 when the check ends
                // the round.
                menuCursor = 1;
            }

            if (i == 2) {
                if (inputDigits[8] == codeDigits[8]) {
                    drawNumberPad(0, inputDigits[8]);
                    menuCursor = 3;
                    // From here on codeDigits[8] no longer holds the length. It counts the ticks of
                    // the result animation.
                    codeDigits[8] = 0;
                } else {
                    drawNumberPad(2, inputDigits[8]);
                }
            } else if (i == 1) {
                drawNumberPad(0, inputDigits[8]);
                menuCursor = 4;
                codeDigits[8] = 0;
            } else {
                // Every third frame draws an empty bar, so the entered digits blink while input is
                // awaited.
                if (animCounter % 3 == 2) {
                    drawNumberPad(0, 0);
                } else {
                    drawNumberPad(0, inputDigits[8]);
                }
            }
            return;
        } else if (menuCursor == 3) {
            if (animCounter % 3 == 2) {
                // Lit keys are saved and cleared so that this frame draws every key unlit, then
                // restored so the next frame still shows them.
                for (int i = 0; i < 12; i++) {
                    oldBridgeCosts[i] = litKeys[i];
                    litKeys[i] = 0;
                }
                drawNumberPad(3, inputDigits[8]);
                for (int i = 0; i < 12; i++) {
                    litKeys[i] = oldBridgeCosts[i];
                }
                codeDigits[8]++;
                // After four blink ticks the skill is applied at the tile under the player's
                // horizontal centre, 10 px above its feet, and state 9 resumes.
                if (codeDigits[8] > 3) {
                    applyPuzzle((posX[0] + spriteWidth[0] / 2) / 20, (posY[0] - 10) / 20, true);
                    setState(9);
                }
            } else {
                drawNumberPad(3, inputDigits[8]);
            }
            return;
        } else if (menuCursor == 4) {
            if (animCounter % 2 == 1) {
                for (int i = 0; i < 12; i++) {
                    oldBridgeCosts[i] = litKeys[i];
                    litKeys[i] = 0;
                }
                drawNumberPad(0, 0);
                for (int i = 0; i < 12; i++) {
                    litKeys[i] = oldBridgeCosts[i];
                }
                codeDigits[8]++;
                // Failure ends after three flashes.
                if (codeDigits[8] > 2) {
                    setState(9);
                }
            } else {
                drawNumberPad(4, inputDigits[8]);
            }
        }
    }

    /**
     * The first two calls show the intro image, because scrollTop counts up to 2 and then stays
     * there. Later calls draw the 12x10 grid.
     */
    public final void drawWorldMap() {
        this.drawPanel(0, 0, screenWidth, screenHeight, 0);

        int row = 0;
        int column = 0;
        int x = (screenWidth - 120) / 2;
        int y = 20 + (screenHeight - 120) / 2;

        int t = 0;
        int n = 0;
        if (scrollTop != 0 && scrollTop != 1) {
            drawImageAt(worldMapImages[1], x, y);
            for (int j = 0; j < 12; j++) {
                for (int k = 0; k < 10; k++) {
                    // A cell value is a 1-based index into doorTable and mapNames, and 0 is an
                    // empty cell. The cell under cursorPos (x in [0], y in [1]) supplies the name
                    // shown and is hidden on even frames to make it blink.
                    byte cell = worldMapGrid[j][k];
                    if (j == cursorPos[1] && k == cursorPos[0]) {
                        n = cell - 1;
                        if (animCounter % 2 == 0) {
                            continue;
                        }
                    }
                    byte m = moveMap[j][k];

                    if (cell != 0) {
                        int tx = x + 15 + k * 9;
                        int ty = y + 7 + j * 8;
                        short desId = doorTable[cell - 1][0];
                        int virtual = 0;
                        // Frame choice: 3 marks the current map, and 1 is added when townIndexOf
                        // finds no slot. Cells not marked 1 in moveMap use frame 2.
                        if (m == 1) {
                            virtual = desId == this.mapId ? 3 : 0;
                            if (townIndexOf(desId) == -1) {
                                ++virtual;
                            }
                        } else {
                            virtual = 2;
                        }
                        drawImageFrame(worldMapImages[2], tx, ty, virtual, 10);
                    }
                }
            }
        } else {
            this.drawImageWithFlags(worldMapImages[0], centerX, y, Graphics.HCENTER | Graphics.TOP);
        }

        int boxWidth = glyphWidth * 6;
        int boxHeight = fontHeight + 8;
        this.drawButton((screenWidth - boxWidth) / 2, y - boxHeight - 25, boxWidth, boxHeight, mapNames[n], 0);
        if (this.scrollTop < 2) {
            this.scrollTop++;
        }
    }

    public final void drawMapScreen() {
        this.drawPanel(0, 0, screenWidth, screenHeight, 0);
        if (this.menuCursor == 0) {
            this.drawWorldMap();
        } else if (this.menuCursor == 1) {
            this.drawLevelMap();
        }
        // The hints sit in the bottom corners.
        if (this.skills[2][0] > 1) {
            int y = this.screenHeight - 5;
            this.drawImageWithFlags(this.digitImages[10], 5, y, Graphics.BOTTOM | Graphics.LEFT);
            this.drawImageWithFlags(this.dialogImages[0], 5 + this.digitImages[10].getWidth() + 2, y, Graphics.BOTTOM | Graphics.LEFT);
            this.drawImageWithFlags(this.digitImages[11], screenWidth - 5 - 2 - this.dialogImages[1].getWidth(), y, Graphics.BOTTOM | Graphics.RIGHT);
            this.drawImageWithFlags(this.dialogImages[1], (this.screenWidth - 5), y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void drawMap() {
        int id = this.sceneryId;
        // While the player is in states 19-22 on field screen 9, even frames set id to -1 so that
        // no background layer is drawn.
        if (this.screenMode == 9 && this.messageKind == 0 && 19 <= this.actorState[0] && this.actorState[0] <= 22
                && this.animCounter % 2 == 0) {
            this.fillRectColor(0, 0, screenWidth, screenHeight, 0);
            id = -1;
        } else {
            this.graphics.setColor(250865);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // The background scrolls at two thirds of the camera speed. With cameraX 90 it is offset
        // by 60.
        int x = (cameraX * 2 / 3);
        switch (id) {
            case 1:
            case 2:
            case 3:
            case 4: {
                // The horizon lies 193 px above the level bottom. Sky colour fills above it, and
                // the two strips are stacked 47 px apart. Starting each row at -(x % width) keeps
                // the tiling seamless while it scrolls.
                int h = this.levelHeight - 193;
                int color = this.sceneryId <= 2 ? 250865 : 2622219;
                if (this.cameraY < h) {
                    this.graphics.setColor(color);
                    this.graphics.fillRect(0, 0, screenWidth, h - this.cameraY);
                }
                if (h < this.cameraY + this.screenHeight) {
                    int mx = this.backgroundImages[0].getWidth();
                    for (int i = -(x % mx); i < screenWidth; i += mx) {
                        this.drawImageAt(this.backgroundImages[0], i, h - this.cameraY);
                    }
                }
                h += 47;
                if (h < this.cameraY + this.screenHeight) {
                    int mx = this.backgroundImages[1].getWidth();
                    for (int i = -(x % mx); i < screenWidth; i += mx) {
                        this.drawImageAt(this.backgroundImages[1], i, h - this.cameraY);
                    }
                }
                break;
            }
            case 5: {
                int mx = this.backgroundImages[0].getWidth();
                int my1 = this.backgroundImages[0].getHeight();
                // The vertical repeat period is both images' heights combined, so the pair tiles
                // the whole screen.
                int my2 = my1 + this.backgroundImages[1].getHeight();

                for (int i = -(x % mx); i < screenWidth; i += mx) {
                    for (int j = -(cameraY % my2); j < screenHeight; j += my2) {
                        this.drawImageAt(this.backgroundImages[0], i, j);
                        this.drawImageAt(this.backgroundImages[1], i, j + my1);
                    }
                }
                break;
            }
            case 6: {
                int mx = 0;
                int my = 0;
                int h = this.levelHeight - 204 - 46;
                if (this.cameraY < h) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, screenWidth, h - this.cameraY);
                }

                for (int i = 0; i <= this.levelWidth; i += 120) {
                    this.drawImageAt(this.backgroundImages[1], i - cameraX, h - this.cameraY);
                }

                int rest;
                if ((rest = this.levelHeight - (h + 204)) > 0) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, (this.screenHeight - rest), this.screenWidth, rest);
                }
                break;
            }
            default:
                break;
        }

        int mx = 0;
        // Tiles are 20 px. mx1/my1 give the first visible tile and mx2/my2 its pixel offset, which
        // is zero or negative. With cameraX 47, the first column is 2 and is drawn at x = -7.
        int mx1 = this.cameraX / 20;
        int my1 = this.cameraY / 20;
        int mx2 = (mx1 * 20) - this.cameraX;
        int my2 = (my1 * 20) - this.cameraY;
        int area = this.mapWidth * this.mapHeight;
        for (int i = 0; i < this.visibleRows; i++) {
            for (int j = 0; j < this.visibleCols; j++) {
                int index;
                if ((index = (my1 + i) * this.mapWidth + (mx1 + j)) <= area - 1) {
                    short block;
                    // The high nibble of a eventMap entry is its type and the low 12 bits its
                    // handler. Type 2 gets a two-frame blinking marker when canMoveTo allows the
                    // handler, except on screen 8.
                    if (this.screenMode != 8
                            && ((block = this.eventMap[index]) & 0xf000) >> 12 == 2
                            && canMoveTo(block & 0xfff)) {
                        this.drawImageWithFlags(
                                this.displayImages[14 + this.animCounter % 2],
                                mx2 + j * 20 + 10,
                                my2 + i * 20 + 20, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    byte tile;
                    // A mapTiles value of 0 and a tileIds value of 255 both mean an empty cell.
                    if ((tile = this.mapTiles[index]) != 0 && this.tileSetImages[tile] != null) {
                        int tx = mx2 + j * 20;
                        int ty = my2 + i * 20;
                        if ((tx >= this.cameraX && ty >= this.cameraY) || (tx < this.cameraX + this.screenWidth && ty < this.cameraY + this.screenHeight)) {
                            this.drawImageAt(this.tileSetImages[tile], tx, ty);
                        }
                    }
                    short overlay;
                    if ((overlay = this.tileIds[index]) != 255 && this.tileImages[overlay] != null) {
                        int ty = my2 + i * 20;
                        // Overlays with ids below 60 are drawn 2 px lower than the tile grid.
                        if (overlay < 60) {
                            ty += 2;
                        }
                        int tx = mx2 + j * 20;
                        int drawY = ty;
                        if ((tx >= this.cameraX && drawY >= this.cameraY) || (tx < this.cameraX + this.screenWidth && drawY < this.cameraY + this.screenHeight)) {
                            this.drawImageAt(this.tileImages[overlay], tx, drawY);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < this.platformCount; i++) {
            int tx = this.platformX[i] - this.cameraX;
            int ty = this.platformY[i] - this.cameraY;
            if ((tx >= this.cameraX && ty >= this.cameraY) || (tx < this.cameraX + this.screenWidth && ty < this.cameraY + this.screenHeight)) {
                this.drawImageAt(this.tileSetImages[this.platformTile], tx, ty);
            }
        }
    }

    /**
     * Sprites are drawn only in scenes of type 2. The hint is drawn last so that it covers
     * everything else.
     */
    public final void render() {
        this.drawMap();
        if (this.getSceneType(this.screenMode) == 2) {
            this.drawNpcs();
            this.drawSprites();
        }
        this.drawPopups();
        this.drawHud();
        if (this.nearbyNpc != -1
                && this.messageKind == 0
                && this.screenMode == 9) {
            this.drawNpcName(this.nearbyNpc);
        }
    }

    public final void drawNpcName(int id) {
        int y = this.fontHeight + 20;
        y = screenHeight - y;
        this.drawPanel(0, y, screenWidth, this.fontHeight + 20, 1);
        this.drawWrappedText(npcNames[id], 0, 5, y, screenWidth - 10, this.fontHeight + 20, 1, 0xffff00);
    }

    public final void drawSprites() {
        this.drawCharacter();
        for (int i = 1; i < stage; i++) {
            if (this.actorState[i] != 0) {
                int tx = this.posX[i];
                int ty = this.posY[i];
                if (tx < this.cameraX + this.centerX) {
                    tx += 20;
                } else {
                    tx -= 20;
                }

                // The test point is moved 20 px toward the screen centre, so an actor that starts
                // up to 20 px outside the view still counts as visible.
                if (tx >= this.cameraX && ty >= this.cameraY && tx < this.cameraX + this.screenWidth && ty < this.cameraY + this.screenHeight) {
                    this.drawUnit(i);
                }
            }
        }
        for (int i = 0; i < 15; i++) {
            this.drawAttackEffect(i);
        }
    }

    public final void drawPlayerSprite(int animId, int reverse) {
        if (this.facing[0] == 1) {
            this.drawSpriteFrame(this.heroImages, animId, this.posX[0], -reverse, this.spriteWidth[0], this.posY[0], 0, this.facing[0]);
        } else {
            this.drawSpriteFrame(this.heroImages, animId, this.posX[0], -reverse, this.spriteWidth[0], this.posY[0], 0, this.facing[0]);
        }
    }

    public final void drawPlayerFrame(int animId, int reverse, int frame) {
        if (this.facing[0] == 1) {
            this.drawSpriteFrame(this.heroImages, animId, this.posX[0], -reverse, this.spriteWidth[0], this.posY[0], 0, frame);
        } else {
            this.drawSpriteFrame(this.heroImages, animId, this.posX[0], -reverse, this.spriteWidth[0], this.posY[0], 0, frame);
        }
    }

    public final void drawActorFrame(int actorId, int animId, int reverse) {
        int id = this.spriteKind[actorId];
        this.drawSpriteFrame(this.monsterImages[id], animId, this.posX[actorId], -reverse, this.spriteWidth[actorId], this.posY[actorId], 0, this.facing[actorId]);
    }

    public final void drawActor(int actorId, int animId, int reverse, int frame) {
        int id = this.spriteKind[actorId];
        this.drawSpriteFrame(this.monsterImages[id], animId, this.posX[actorId], -reverse, this.spriteWidth[actorId], this.posY[actorId], frame, this.facing[actorId]);
    }

    public final void drawActorAt(int actorId, int animId, int deltaX, int deltaY) {
        int id = this.spriteKind[actorId];
        int x = this.posX[actorId] - this.cameraX;
        int y = this.posY[actorId] - this.cameraY;
        this.drawFrame(this.monsterImages[id], animId, x - deltaX, y + deltaY, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void drawPlayerOffset(int animId, int reverse, int frame) {
        if (this.facing[0] == 1) {
            this.drawSpriteFrame(this.heroImages, animId, this.posX[0], -reverse, this.spriteWidth[0], this.posY[0], frame, this.facing[0]);
        } else {
            this.drawSpriteFrame(this.heroImages, animId, this.posX[0], -reverse, this.spriteWidth[0], this.posY[0], frame, this.facing[0]);
        }
    }

    /**
     * Other actors move before the player. The tile trigger then reads the player's updated
     * position.
     */
    public final void updateAll() {
        for (int i = 1; i < this.stage; i++) {
            this.updateSprite(i);
        }

        this.updatePlayer();
        this.checkTileTrigger();

        for (int i = 0; i < 15; i++) {
            this.updateAttackEffect(i);
        }

        this.updatePopups();

        if (this.screenMode == 9) {
            this.resolveHits();
            this.advanceAnimFrame();
        }
    }

    public final void checkTileTrigger() {
        // Samples the tile under the player's horizontal centre, 5 px above posY, where posY is
        // the foot line. Both axes are bounds-checked so the index stays inside eventMap.
        int ix = (this.posX[0] + this.spriteWidth[0] / 2) / 20;
        int iy = (this.posY[0] - 5) / 20;
        if (ix >= 0 && this.mapWidth - 1 >= ix) {

            if (iy >= 0 && this.mapHeight - 1 >= iy) {

                short info = this.eventMap[(iy * this.mapWidth + ix)];
                int type = (info & 0xf000) >> 12;
                int handler = info & 0xfff;
                switch (type) {
                    case 1:
                        if (handler == 2) {
                            this.obtainTreasure(ix, iy);
                        } else if (handler == 3) {
                            this.obtainKey(ix, iy);
                        }

                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * popupKind holds the effect kind (0 means a free slot) and popupAge its age in ticks.
     * Kind 1 lives 2 ticks, and kinds 2 and 3 live 3 ticks, before the slot is freed.
     */
    public final void updatePopups() {
        int limit = 0;
        int dx = 0;
        int dy = 0;
        for (int i = 0; i < 15; i++) {
            if (this.popupKind[i] != 0) {
                dx = 0;
                dy = 0;
                this.popupAge[i]++;
                switch (this.popupKind[i]) {
                    case 1:
                        limit = 2;
                        if (this.popupAge[i] == 2) {
                            dx = 1;
                            dy = 1;
                        }
                        break;
                    case 2:
                        limit = 3;
                        if (this.popupAge[i] == 2) {
                            dx = 6;
                            dy = 1;
                        } else if (this.popupAge[i] == 3) {
                            dx = 9;
                            dy = 5;
                        }
                        break;

                    case 3:
                        limit = 3;
                        dy = 4;
                        break;

                    default:
                        this.popupKind[i] = 0;
                        break;
                }

                if (this.popupAge[i] > limit) {
                    this.popupKind[i] = 0;
                } else {
                    // Effects drift by dx in the direction stored in popupFacing (1 means +x)
                    // and rise by dy.
                    this.popupX[i] += (this.popupFacing[i] == 1 ? dx : -dx);
                    this.popupY[i] -= dy;
                }
            }
        }
    }

    public final void drawPopups() {
        for (int i = 0; i < 15; i++) {
            if (this.popupKind[i] != 0) {
                switch (this.popupKind[i]) {
                    case 1:
                    case 2:
                        // spawnPopup starts the age at 0, so drawing before the first update
                        // would otherwise pick a frame one too low.
                        if (this.popupAge[i] < 1) {
                            this.popupAge[i] = 1;
                        }

                        int iframe = -1;
                        if (this.popupKind[i] == 1 && this.popupAge[i] <= 2) {
                            iframe = 37 + this.popupAge[i] - 1;
                        } else if (this.popupKind[i] == 2 && this.popupAge[i] <= 3) {
                            iframe = 41 + this.popupAge[i] - 1;
                        }
                        if (iframe != -1) {
                            this.drawSpriteFrame(this.effectImages, iframe, this.popupX[i], 0, this.spriteWidth[0], this.popupY[i], 0, this.popupFacing[i]);
                        }
                        break;

                    case 3:
                        // A damage of 0 or less draws a fixed image instead of a number.
                        if (this.popupValue[i] > 0) {
                            this.drawNumberWithImage(this.popupValue[i], 0, this.popupX[i] - this.cameraX, this.popupY[i] - this.cameraY - 10, 1, this.displayImages[30], 9);
                            break;
                        }
                        this.drawImageWithFlags(this.displayImages[31], this.popupX[i] - this.cameraX, this.popupY[i] - this.cameraY - 10, Graphics.HCENTER | Graphics.TOP);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public final void spawnPopup(int id, int type, int value) {
        int index = -1;

        // Takes the first free of 15 slots. When all are busy, the effect is dropped without
        // notice.
        for (int i = 0; i < 15; i++) {
            if (this.popupKind[i] == 0) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return;
        }

        int r = index;

        int eh = 0;
        int ex = 0;
        switch (type) {
            case 1:
                ex = 7;
                eh = -1;
                break;
            case 2:
                ex = 20;
                break;
            case 3:
                ex = -10;
                eh = this.actorHeights[id] + 6;
                break;
            // An unknown type returns before the slot is written, so the slot stays free.
            default:
                return;
        }
        this.popupKind[r] = type;
        this.popupFacing[r] = this.facing[id];
        this.popupValue[r] = value;
        this.popupAge[r] = 0;

        // Kind 3 is centred on the actor, 6 px above its height. The other kinds are placed ex px
        // ahead or behind according to facing.
        if (type == 3) {
            this.popupX[index] = this.posX[id] + this.spriteWidth[id] / 2;
        } else {
            this.popupX[index] = this.posX[id] + (this.popupFacing[r] == 1 ? -ex : ex);
        }
        this.popupY[index] = this.posY[id] - eh;
    }

    public final void resolveHits() {
        // Hits are not resolved while the player is in state 0, 24, 25 or 29, or while the game
        // specialMove is 24.
        if (this.actorState[0] != 0 && this.actorState[0] != 24 && this.actorState[0] != 29 && this.actorState[0] != 25) {
            if (this.specialMove == 24) {
                return;
            }

            this.processAttacks();
            this.checkCollisions();
        }
    }

    public final void checkCollisions() {
        for (int i = 0; i < 15; i++) {
            if (this.effectPhase[i] == 0) {
                continue;
            }

            int type = this.effectType[i];
            int focusStart = 1;
            int focusEnd = this.stage;
            // Hitbox types above 3 test only the player (index 0); the others test actors 1 to
            // stage-1. In state 24 the return ends the whole scan, not just this hitbox.
            if (type > 3) {
                focusStart = 0;
                focusEnd = 1;
                if (this.specialMove == 24) {
                    return;
                }
            }
            int w = this.effectWidth[i];
            int h = this.effectHeight[i];
            int x = this.effectX[i];
            int y = this.effectY[i];

            for (int j = focusStart; j < focusEnd; j++) {
                if (this.actorState[j] == 0) {
                    continue;
                }

                int tw = this.spriteWidth[j];
                int th = this.actorHeights[j];
                int tx = this.posX[j];
                // An actor's box runs from posY - height up to posY, with posY as the foot line.
                int ty = this.posY[j] - th;
                // Actors in states 5, 30, 31 and 34 are never hit.
                if ((tx + tw < x || x + w < tx || ty + th < y || y + h < ty) || this.actorState[j] == 30
                        || this.actorState[j] == 5 || this.actorState[j] == 34 || this.actorState[j] == 31) {
                    continue;
                }
                this.actorFrame[j] = 1;
                this.attack(this.effectOwner[i], j, 0);
                // For type 9, effectTimer is set only on the first hit, before effectPhase becomes
                // 2.
                if (this.effectType[i] == 9 && this.effectPhase[i] != 2) {
                    this.effectTimer[i] = 1;
                }

                this.effectPhase[i] = 2;
            }

        }
    }

   /**
    * Per-actor arrays share one index: slot 0 is the player and slots 1 to stage - 1 are the others.
    * Effect arrays are indexed by effect ID.
    */

    public final void processAttacks() {
        if (this.actorState[0] == 5 || this.actorState[0] == 34) {
            return;
        }
        int sound;
        if (this.attackPending[0] == 1) {
            sound = 1;
        } else {
            sound = 0;
        }
        this.attackPending[0] = 0;
        int bounds;
        int srcHP;
        if (sound != 0) {
            bounds = this.attackWidth[0];
            srcHP = this.actorHeights[0];
        } else {
            bounds = this.spriteWidth[0];
            srcHP = this.actorHeights[0];
        }
        int startAngle = this.posX[0];
        if (this.facing[0] == 0) {
            // Facing 0 anchors the box to the right edge of the sprite, so a wider attack box
            // reaches to the left.
            startAngle = this.posX[0] + this.spriteWidth[0] - bounds;
        }
        int arcAngle = this.posY[0] - srcHP;
        for (int i = 1; i < this.stage; ++i) {
            if (this.actorState[i] == 0) {
                continue;
            }
            int leftBound = 0;
            int kind=this.spriteKind[i];
            if (monsterData[kind][10]==3 ||  this.attackPending[i] == 1) {
                ++leftBound;
            }
            // The pending flag is consumed every frame, even when a later check skips this actor,
            // so an attack only lands on the frame it was raised.
            this.attackPending[i] = 0;
            // Kind 7 can still take part while in state 5 or 34.
            if (this.spriteKind[i] != 7 && (this.actorState[i] == 5 || this.actorState[i] == 34)) {
                continue;
            }
            if (this.actorState[i] == 30 && this.stunState[i] != 2) {
                continue;
            }
            if (sound == 0 && leftBound == 0) {
                continue;
            }
            int centerX;
            int centerY;
            if (leftBound != 0) {
                centerX = this.attackWidth[i];
                centerY = this.attackHeight[i];
            } else {
                centerX = this.bodyWidth[i];
                centerY = this.actorHeights[i];
            }
            int atk_val;
            if (this.facing[i] == 1) {
                atk_val = this.posX[i];
            } else {
                atk_val = this.posX[i] + this.spriteWidth[i] - centerX;
            }
            int health = this.posY[i] - centerY;
            // Kind 8 moves its attack box left and up by half the sum of its normal and attack
            // sizes; widths 20 and 40 give a shift of 30.
            if (leftBound != 0 && kind == 8) {
                atk_val -= (this.bodyWidth[i] + centerX) / 2;
                health -= (this.actorHeights[i] + centerY) / 2;
            }
            // Boxes that only touch at an edge still count as overlapping. startAngle and arcAngle
            // are the left and top of the player's box, bounds and srcHP its width and height.
            if (atk_val + centerX < startAngle || startAngle + bounds < atk_val || health + centerY < arcAngle || arcAngle + srcHP < health) {
                continue;
            }
            int attacker;
            int defender;
            // When the player is attacking, the player is the attacker even if this actor is
            // attacking too.
            if (sound != 0) {
                attacker = 0;
                defender = i;
            } else {
                attacker = i;
                defender = 0;
                // cooldown is shared: any landed hit, including one by the player, sets it to 5
                // and blocks enemy hits on the player until it runs out.
                if (this.cooldown > 0) {
                    continue;
                }
                // Every third contact with the player raises rageLevel; at 6, that is 18
                // contacts, rageTimer is set to 1200, which doubles player attack and defence
                // in attack. Contacts are counted here even when the defender check below skips
                // the hit.
                if (this.rageTimer == 0) {
                    ++this.rageHits;
                    if (this.rageHits >= 3) {
                        this.rageHits = 0;
                        ++this.rageLevel;
                        if (this.rageLevel >= 6) {
                            this.rageTimer = 1200;
                        }
                    }
                }
            }
            if (this.actorState[defender] == 30 || this.actorState[defender] == 31) {
                continue;
            }
            if (sound != 0 && this.spriteKind[defender] < 15) {
                if (this.posX[attacker] < this.posX[defender]) {
                    this.facing[defender] = 0;
                } else {
                    this.facing[defender] = 1;
                }
            }
            // Stops the whole scan, not just this actor, once skills[8][1] is zero or below.
            if (sound != 0 && this.skills[8][1] <= 0) {
                return;
            }
            this.attack(attacker, defender, 0);
        }

    }

    public final void attack(int attacker, int defender, int weaponId) {
        int atk_val = this.atkVal[attacker];
        if (attacker == 0) {
            atk_val += (this.equipStats[weaponId][4] + this.equipStats[weaponId][5]) * 4;
            if (this.specialMove != 0) {
                if (19 <= this.specialMove && this.specialMove <= 22) {
                    // Replaces the weapon-based value computed above; states 19..22 read rows 4..7
                    // of skills.
                    atk_val = this.skillAttack + this.equipStats[0][1] + this.equipStats[1][1] + this.skills[this.specialMove - 19 + 4][2];
                }

                if (this.specialMove == 16) {
                    atk_val *= 2;
                }
            }
            // Applied after the state 16 doubling, so both together make four times the attack.
            if (this.rageTimer != 0) {
                atk_val *= 2;
            }
        }
        int def_val = this.defense[defender];
        if (defender == 0 && this.rageTimer != 0) {
            def_val *= 2;
        }

        int damage;
        // A hit that gets through always does at least 1 damage.
        if (atk_val <= def_val) {
            damage = 1;
        } else {
            damage = atk_val - def_val;
        }

        int oddRate = this.accuracy[attacker] + this.actorLevel[attacker] - (this.agilities[defender] + this.actorLevel[defender]);
        if (oddRate > 32) {
            oddRate = 32;
        } else if (oddRate < -32) {
            oddRate = -32;
        }

        oddRate += 32;
        // Integer division runs before the multiply, so the hit chance moves in steps of 5 from 50
        // to 90; equal stats give oddRate 32 and 50 + 4 * 5 = 70.
        int criRate = 50 + oddRate / 8 * 5;
        // On this map and choice the player is always hit and, on a hit, set to health 0 and state
        // 31 below.
        if (this.mapId == 145 && this.endgamePhase == 0 && defender == 0) {
            criRate = 100;
        }

        if (this.randomInt(100) < criRate) {
            if (this.randomInt(100) < 10) {
                if (this.stunState[defender] != 2) {
                    this.stunState[defender] = 2;
                    this.stunTimer[defender] = 0;
                } else {
                    this.stunState[defender] = 0;
                    this.stunTimer[defender] = 0;
                }

                // Rare extra: 10% of hits toggle the defender's stunState and add 80%, in integer
                // maths: 5 becomes 5 + 4 = 9.
                damage += damage * 8 / 10;
            }
        } else {
            damage = 0;
        }

        if (damage > 0) {
            this.actorState[defender] = 30;
            // While invincible is set the player loses no health but still gets the hit state and
            // cooldown.
            if (this.invincible) {
                if (defender != 0) {
                    this.health[defender] -= damage;
                }
            } else {
                this.health[defender] -= damage;
            }

            if (this.health[defender] < 0) {
                this.health[defender] = 0;
            }

            this.actorFrame[defender] = 1;
            this.cooldown = 5;
            if (this.mapId == 145 && this.endgamePhase == 0 && defender == 0) {
                this.actorState[defender] = 31;
                this.health[defender] = 0;
            }

            if (this.spriteKind[defender] != 15) {
                if (this.posX[defender] < this.posX[attacker]) {
                    this.facing[defender] = 1;
                } else {
                    this.facing[defender] = 0;
                }
            }
        }

        // Called on a miss too, with damage 0.
        if (defender > 0) {
            this.spawnPopup(defender, 3, damage);
        }

    }

    public final void drawIcon(int icon, int x, int y) {
        // The itemImage sheet holds 20x20 cells, ten per row; icon 23 reads the cell at source (60,
        // 40).
        int sy = icon / 10;
        int sx_off = icon % 10;
        drawImageClipped(this.itemImage, x, y, sx_off * 20, sy * 20, 20, 20);
    }

    public final void updateAttackEffect(int ID) {
        // effectPhase is the phase of the effect: 0 idle, 1 running, 2 ending on the next update.
        if (this.effectPhase[ID] == 0) {
            return;
        }
        int sz = 0;
        int sy = 0;
        switch (this.effectType[ID]) {
            case 1:
                ++this.effectTimer[ID];
                this.effectWidth[ID] = 16;
                this.effectHeight[ID] = 2;
                switch (this.effectPhase[ID]) {
                    case 1:
                        sz = 10;
                        int nextX = this.effectX[ID] + (this.effectDirection[ID] == 0 ? -10 : 10);
                        if (this.effectTimer[ID] > 10) {
                            this.effectPhase[ID] = 0;
                            break;
                        }

                        // Tests the tiles at the position the shot is about to move to, so it
                        // stops before entering a wall.
                        if (this.getTile(nextX, this.effectY[ID]) != 0 || this.getTile(nextX + this.effectWidth[ID], this.effectY[ID] + this.effectHeight[ID]) != 0) {
                            this.effectPhase[ID] = 0;
                        }
                        break;
                    case 2:
                        this.effectPhase[ID] = 0;
                }
                break;
            case 2:
                ++this.effectTimer[ID];
                this.effectWidth[ID] = 40;
                this.effectHeight[ID] = 25;
                switch (this.effectPhase[ID]) {
                    case 1:
                        // Type 2 stretches from a fixed effectX by 9 per tick and tests tiles at
                        // the tip instead of moving.
                        int dx = this.effectTimer[ID] * 9;
                        int dx_sign;
                        if (this.effectDirection[ID] == 0) {
                            dx_sign = -dx;
                        } else {
                            dx_sign = dx;
                        }

                        int d = this.effectX[ID] + dx_sign;
                        if (this.effectTimer[ID] > 5) {
                            this.effectPhase[ID] = 2;
                            break;
                        }

                        if (this.getTile(d, this.effectY[ID]) == 0 && this.getTile(d + this.effectWidth[ID], this.effectY[ID] + this.effectHeight[ID]) == 0) {
                            break;
                        }

                        this.effectPhase[ID] = 2;
                        break;
                    case 2:
                        this.effectPhase[ID] = 0;
                }
                break;
            case 3:
                ++this.effectTimer[ID];
                if (this.effectTimer[ID] > 5) {
                    this.effectPhase[ID] = 0;
                }

                if (this.effectY[ID] != this.cameraY) {
                    // The top snaps to cameraY while the bottom stays put: Y 100, camera 80,
                    // height 10 gives Y 80, height 30.
                    this.effectHeight[ID] += this.effectY[ID] - this.cameraY;
                    this.effectY[ID] = this.cameraY;
                }
                break;
            case 6:
                ++this.effectTimer[ID];
                switch (this.effectPhase[ID]) {
                    case 1:
                        int radius;
                        // Radius steps 0, 1, 2, then holds at 3 and falls back to 0 at tick 12;
                        // the width is radius * 7, at most 21.
                        if (this.effectTimer[ID] < 10) {
                            radius = this.effectTimer[ID] - 1;
                        } else {
                            radius = 12 - this.effectTimer[ID];
                        }

                        if (radius > 3) {
                            radius = 3;
                        }

                        int dt = radius * 7;
                        // With this effect facing 0, sz is then the
                        // width change, which the final step applies as a move.
                        if (this.effectDirection[ID] == 0) {
                            sz = dt - this.effectWidth[ID];
                        }

                        this.effectWidth[ID] = dt;
                        if (this.effectTimer[ID] > 12) {
                            this.effectPhase[ID] = 0;
                        }
                        break;
                    case 2:
                        this.effectPhase[ID] = 0;
                }
                break;
            case 7:
                switch (this.effectPhase[ID]) {
                    case 1:
                        switch (this.effectTimer[ID]) {
                            case 1:
                                this.effectWidth[ID] = 20;
                                this.effectHeight[ID] = 20;
                                break;
                            // Each step moves X and Y by half the size change, so the centre stays
                            // fixed: 20, 40, 46, 40, 20.
                            case 2:
                                this.effectWidth[ID] += 20;
                                this.effectHeight[ID] += 20;
                                this.effectX[ID] -= 10;
                                this.effectY[ID] -= 10;
                                break;
                            case 3:
                                this.effectWidth[ID] += 6;
                                this.effectHeight[ID] += 6;
                                this.effectX[ID] -= 3;
                                this.effectY[ID] -= 3;
                                break;
                            case 4:
                                this.effectWidth[ID] -= 6;
                                this.effectHeight[ID] -= 6;
                                this.effectX[ID] += 3;
                                this.effectY[ID] += 3;
                                break;
                            case 5:
                                this.effectWidth[ID] -= 20;
                                this.effectHeight[ID] -= 20;
                                this.effectX[ID] += 10;
                                this.effectY[ID] += 10;
                                break;
                            case 6:
                                this.effectPhase[ID] = 0;
                        }
                        break;
                    case 2:
                        this.effectPhase[ID] = 0;
                }

                // Incremented after the switch, so each case acts on the previous tick's count.
                ++this.effectTimer[ID];
                break;
            case 8:
                ++this.effectTimer[ID];
                this.effectWidth[ID] = 19;
                this.effectHeight[ID] = 6;
                switch (this.effectPhase[ID]) {
                    case 1:
                        if (this.effectTimer[ID] > 10) {
                            this.effectPhase[ID] = 0;
                        }

                        sz = 10;
                        break;
                    case 2:
                        this.effectPhase[ID] = 0;
                }
                break;
            case 9:
                switch (this.effectPhase[ID]) {
                    case 1:
                        switch (this.effectTimer[ID]) {
                            case 1:
                                ++this.effectTimer[ID];
                                this.effectWidth[ID] = 18;
                                this.effectHeight[ID] = 25;
                                break;
                            case 2:
                                sz = 14;
                                sy = 1;
                                this.effectWidth[ID] = 29;
                                this.effectHeight[ID] = 23;
                                ++this.effectTimer[ID];
                                break;
                            // effectTimer is not advanced here, so the effect keeps sliding 45 per
                            // tick until it reaches the 20-pixel level margin.
                            case 3:
                                this.effectWidth[ID] = 31;
                                this.effectHeight[ID] = 47;
                                sz = 45;
                                if (this.effectDirection[ID] == 0) {
                                    if (this.effectX[ID] - 45 < 20) {
                                        this.effectX[ID] = 20;
                                        sz = 0;
                                        sy = -11;
                                        this.effectPhase[ID] = 2;
                                        this.effectTimer[ID] = 1;
                                    }
                                } else if (this.effectX[ID] + 45 > this.levelWidth - 20) {
                                    // Puts the 31-wide box flush with the margin at levelWidth -
                                    // 20.
                                    this.effectX[ID] = this.levelWidth - 20 - 31;
                                    sz = 0;
                                    this.effectPhase[ID] = 2;
                                    this.effectTimer[ID] = 1;
                                    sy = -11;
                                }
                                break;
                            case 4:
                                this.effectPhase[ID] = 0;
                        }
                        break;
                    case 2:
                        ++this.effectTimer[ID];
                        switch (this.effectTimer[ID]) {
                            case 2:
                                if (this.effectDirection[ID] == 1) {
                                    sz = 21;
                                }
                                sy = 5;
                                break;
                            case 3:
                                this.effectPhase[ID] = 0;
                        }
                }
                break;
            case 10:
                ++this.effectTimer[ID];
                // Lasts three updates when effectTimer starts at 0.
                if (this.effectTimer[ID] > 2) {
                    this.effectPhase[ID] = 0;
                }
                break;
            case 11:
                ++this.effectTimer[ID];
                if (this.effectTimer[ID] > 2) {
                    this.effectPhase[ID] = 0;
                }
                break;
            case 12:
                ++this.effectTimer[ID];
                switch (this.effectPhase[ID]) {
                    case 1:
                        // Incremented before the switch, so case 0 is reached only when
                        // effectTimer started at -1.
                        switch (this.effectTimer[ID]) {
                            case 0:
                                break;
                            case 1:
                                this.effectWidth[ID] = 28;
                                this.effectHeight[ID] = 26;
                                break;
                            case 2:
                                this.effectWidth[ID] = 45;
                                this.effectHeight[ID] = 45;
                                break;
                            default:
                                this.effectPhase[ID] = 0;
                        }
                        break;
                    case 2:
                        this.effectPhase[ID] = 0;
                }
        }
        // move the effect horizontally along its direction and vertically by the step
        this.effectX[ID] += this.effectDirection[ID] == 1 ? sz : -sz;
        this.effectY[ID] += sy;
    }

   /**
    * Sprite data sits in parallel arrays indexed by slot. Slot 0 is the position that several kinds,
    * and every sprite in state 30, turn toward.
    */

    // Per-frame update of one monster sprite: runs its state machine and moves it.
    public final void updateSprite(int i)
    {
        // Cleared on every update, so an effect request lasts only for the tick that sets it.
        // attackWidth is not cleared and may have been set on an earlier tick.
        attackPending[i] = 0;
        // Signed step chosen by the kind switch; 0 means no horizontal move.
        int actionType = 0;

        // State 31: dying; the sprite is removed after a few ticks.
        if (actorState[i] == 31) {
            // This runs before the car check and the visibility test, so a dying sprite of any
            // kind is removed even while off screen.
            actorFrame[i]++;
            // The hit sequences enter state 31 with the counter at 1. Counts 2 and 3 return, and
            // count 4 removes the sprite, so removal happens on the third update after entering.
            switch (actorFrame[i]) {
                case 1:
                    return;
                case 2:
                case 3:
                    return;
                default:
                    killMonster(i);
                    return;
            }
        }

        // Kinds 15 and up leave here. They skip the waiting state and the visibility test below,
        // and only state 31 above applies to them.
        if (spriteKind[i] >= 15) {
            updateBoss(i);
            return;
        }

        // State 0: waiting before becoming active.
        if (actorState[i] == 0) {
            // The wait counts every update, whether or not the sprite is visible.
            actorFrame[i]++;
            if (actorFrame[i] <= 100) {
                return;
            }
            // The counter is not reset here, so it is already past 100 when the kind switch raises
            // it again. A visible sprite therefore passes its state 1 pause (more than 5, 10 or 20
            // ticks) on this same tick.
            actorState[i] = 1;
            // The drop is rolled once, on leaving state 0.
            dropItem[i] = rollDrop(spriteKind[i]);
        }

        int checkX = posX[i];
        int checkY = posY[i];
        // Shift the test point 20 pixels toward the middle of the view before the visibility test.
        if (checkX < cameraX + centerX) {
            checkX += 20;
        } else {
            checkX -= 20;
        }
        // Sprites outside the view keep their state, counters and position unchanged, because
        // nothing below runs for them.
        if (checkX >= cameraX && checkY >= cameraY && checkX < cameraX + screenWidth && checkY < cameraY + screenHeight) {
            // Saved before the kind switch so the movement code can tell whether the switch turned
            // the sprite or changed its state this tick.
            int prevFacing = facing[i];
            int prevState = actorState[i];

            switch (spriteKind[i]) {
                case 0:
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            if (actorFrame[i] > 5) {
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                            }
                            break;
                        case 2:
                            // The counter is raised before this switch and set back to 1 at the
                            // end of a cycle. The walk therefore repeats with counter values 2, 3
                            // and 4, each giving the step in its case.
                            switch (actorFrame[i]) {
                                case 1:
                                    break;
                                case 2:
                                    actionType = 4;
                                    break;
                                case 3:
                                    actionType = 6;
                                    break;
                                case 4:
                                    actionType = 7;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    actorFrame[i] = 1;
                                    break;
                            }
                            // Tested after the switch, so it sees the counter as the switch left
                            // it. It fires on the tick that took step 6, not after the reset.
                            if (actorFrame[i] == 3) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = -1;
                                    break;
                                case 2:
                                    actionType = 4;
                                    attackPending[i] = 1;
                                    attackWidth[i] = 25;
                                    break;
                                case 3:
                                    actionType = -3;
                                    break;
                                case 4:
                                    actorState[i] = 2;
                                    actorFrame[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = -3;
                                    break;
                                case 2:
                                    actionType = -3;
                                    break;
                                case 3:
                                    actionType = -4;
                                    break;
                                case 4:
                                    // Step 4 ends the hit sequence. The sprite resumes walking
                                    // while health remains; otherwise it enters state 31 with the
                                    // counter at 1.
                                    if (health[i] > 0) {
                                        actorState[i] = 2;
                                        actorFrame[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            if (actorFrame[i] > 5) {
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                            }
                            break;
                        case 2:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = 8;
                                    break;
                                case 2:
                                    actionType = 2;
                                    break;
                                case 3:
                                    actionType = 8;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    actorFrame[i] = 1;
                                    break;
                            }
                            // Unlike kind 0, kind 1 calls tryAttack on every tick of its walk.
                            tryAttack(i);
                            break;
                        case 10:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = 5;
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    // Cases 2 to 5 share this body, and only the tick with the
                                    // counter at 3 requests effect 34.
                                    if (actorFrame[i] == 3) {
                                        attackPending[i] = 1;
                                        attackWidth[i] = 34;
                                    }
                                    break;
                                case 6:
                                    actorState[i] = 2;
                                    actorFrame[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = -3;
                                    break;
                                case 2:
                                    actionType = -3;
                                    break;
                                case 3:
                                    actionType = -4;
                                    break;
                                case 4:
                                    if (health[i] > 0) {
                                        actorState[i] = 2;
                                        actorFrame[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            if (actorFrame[i] > 5) {
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                            }
                            break;
                        case 2:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = 3;
                                    break;
                                case 2:
                                    actionType = 5;
                                    break;
                                case 3:
                                    actionType = 8;
                                    break;
                                case 4:
                                    actionType = 3;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    actorFrame[i] = 1;
                                    break;
                            }
                            // After the switch the counter is above 2 only on the tick that took
                            // step 8, so tryAttack runs once per walk cycle.
                            if (actorFrame[i] > 2) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            switch (actorFrame[i]) {
                                case 1:
                                case 3:
                                    actionType = 6;
                                    break;
                                case 2:
                                    actionType = -6;
                                    break;
                                case 4:
                                    actionType = 10;
                                    attackPending[i] = 1;
                                    attackWidth[i] = 44;
                                    break;
                                case 5:
                                    actionType = 3;
                                    break;
                                case 6:
                                    actorState[i] = 2;
                                    actorFrame[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = -3;
                                    break;
                                case 2:
                                    actionType = -3;
                                    break;
                                case 3:
                                    actionType = -4;
                                    break;
                                case 4:
                                    if (health[i] > 0) {
                                        actorState[i] = 2;
                                        actorFrame[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    // Kind 3 never walks, because state 2 sends it straight back to state 1. Once
                    // the counter passes 5, tryAttack runs on every tick while the state stays 1.
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            if (actorFrame[i] > 5) {
                                tryAttack(i);
                            }
                            break;
                        case 2:
                            actorState[i] = 1;
                            actorFrame[i] = 1;
                            break;
                        case 10:
                            switch (actorFrame[i]) {
                                case 2:
                                    spawnAttack(i, 7);
                                    break;
                                case 6:
                                    actorState[i] = 1;
                                    actorFrame[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorFrame[i]) {
                                case 2:
                                    actionType = 2;
                                    break;
                                case 3:
                                    actionType = 4;
                                    break;
                                case 4:
                                    // This step is set on the same tick as the health check and
                                    // still applies, because movement runs after the switch.
                                    actionType = -6;
                                    if (health[i] > 0) {
                                        actorState[i] = 1;
                                        actorFrame[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            if (actorFrame[i] > 5) {
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                            }
                            break;
                        case 2:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = 10;
                                    break;
                                case 2:
                                    actionType = 10;
                                    break;
                                case 3:
                                    actionType = 10;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    actorFrame[i] = 1;
                                    break;
                            }
                            // The walk here cycles over counter values 2 and 3, and tryAttack runs
                            // on the first of them.
                            if (actorFrame[i] == 2) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = 16;
                                    break;
                                case 2:
                                    actionType = 2;
                                    break;
                                case 3:
                                    attackPending[i] = 1;
                                    attackWidth[i] = 50;
                                    actionType = 3;
                                    break;
                                case 5:
                                    // This step of -5 and the return to state 2 happen together,
                                    // and the step is still applied below this tick.
                                    actionType = -5;
                                    actorState[i] = 2;
                                    actorFrame[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = -3;
                                    break;
                                case 2:
                                    actionType = -3;
                                    break;
                                case 3:
                                    actionType = -4;
                                    break;
                                case 4:
                                    if (health[i] > 0) {
                                        actorState[i] = 2;
                                        actorFrame[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                case 9:
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            if (actorFrame[i] > 5) {
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                            }
                            break;
                        case 2:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = 6;
                                    break;
                                case 2:
                                    actionType = 7;
                                    break;
                                case 3:
                                    actionType = 5;
                                    break;
                                case 4:
                                    actionType = 6;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    actorFrame[i] = 1;
                                    break;
                            }
                            // Only the tick that took step 5 leaves the counter above 2.
                            if (actorFrame[i] > 2) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = 20;
                                    break;
                                case 2:
                                    actionType = 13;
                                    attackPending[i] = 1;
                                    attackWidth[i] = 58;
                                    break;
                                case 3:
                                    actionType = 3;
                                    break;
                                case 4:
                                    actorState[i] = 2;
                                    actorFrame[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = -3;
                                    break;
                                case 2:
                                    actionType = -3;
                                    break;
                                case 3:
                                    actionType = -7;
                                    break;
                                case 4:
                                    if (health[i] > 0) {
                                        actorState[i] = 2;
                                        actorFrame[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            // Turns toward index 0 on each idle tick, taking facing 0 when posX[0]
                            // is to the left.
                            facing[i] = posX[0] < posX[i] ? 0 : 1;
                            if (actorFrame[i] > 6) {
                                tryAttack(i);
                            }
                            break;
                        case 2:
                            actorState[i] = 1;
                            actorFrame[i] = 1;
                            break;
                        case 10:
                            if (actorFrame[i] > 2) {
                                spawnAttack(i, 8);
                                actorState[i] = 1;
                                actorFrame[i] = 1;
                                tryAttack(i);
                            }
                            break;
                        case 30:
                            switch (actorFrame[i]) {
                                case 2:
                                    actionType = -2;
                                    break;
                                case 3:
                                    actionType = -2;
                                    break;
                                case 4:
                                    actionType = 4;
                                    if (health[i] > 0) {
                                        actorState[i] = 1;
                                        actorFrame[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    // Kind 7 turns toward index 0 on every visible tick, before its state is
                    // handled.
                    if (posX[0] < posX[i]) {
                        facing[i] = 0;
                    } else {
                        facing[i] = 1;
                    }
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            // After more than 10 ticks the sprite heads back across anchorY: it
                            // drops when above it (smaller y) and climbs otherwise.
                            if (actorFrame[i] > 10) {
                                if (posY[i] < anchorY[i]) {
                                    actorState[i] = 34;
                                } else {
                                    actorState[i] = 5;
                                }
                                actorFrame[i] = 1;
                            }
                            break;
                        case 2:
                            actorState[i] = 1;
                            actorFrame[i] = 1;
                            break;
                        case 5:
                            // Rises 9 px per tick until it is above anchorY, so it can stop up to
                            // 9 px above it. For example, from y 120 with anchorY 100 it passes
                            // 111 and 102, then stops at 93 and returns to state 1.
                            posY[i] -= 9;
                            if (posY[i] < anchorY[i]) {
                                actorState[i] = 1;
                                actorFrame[i] = 1;
                            }
                            break;
                        case 30:
                            switch (actorFrame[i]) {
                                case 2:
                                    actionType = -2;
                                    break;
                                case 3:
                                    actionType = -3;
                                    break;
                                case 4:
                                    actionType = 5;
                                    if (health[i] > 0) {
                                        // Unlike the other kinds, kind 7 does not call tryAttack
                                        // when it recovers from a hit.
                                        actorState[i] = 1;
                                        actorFrame[i] = 1;
                                        break;
                                    }
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 34:
                            // Falls 9 px per tick until isLedgeAhead passes with an offset of 9.
                            posY[i] += 9;
                            if (isLedgeAhead(i, 0, 9)) {
                                actorState[i] = 1;
                                actorFrame[i] = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            facing[i] = posX[0] < posX[i] ? 0 : 1;
                            if (actorFrame[i] > 5) {
                                tryAttack(i);
                            }
                            break;
                        case 2:
                            actorState[i] = 1;
                            actorFrame[i] = 1;
                            break;
                        case 10:
                            // The break skips the test below on the spawn tick. The sprite then
                            // stays in state 10 until the counter passes 12.
                            if (actorFrame[i] == 2) {
                                spawnAttack(i, 6);
                                break;
                            }
                            if (actorFrame[i] > 12) {
                                actorState[i] = 1;
                                actorFrame[i] = 1;
                                tryAttack(i);
                            }
                            break;
                        case 30:
                            switch (actorFrame[i]) {
                                case 2:
                                    actionType = -2;
                                    break;
                                case 3:
                                    actionType = -3;
                                    break;
                                case 4:
                                    actionType = 5;
                                    if (health[i] > 0) {
                                        actorState[i] = 1;
                                        actorFrame[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            if (actorFrame[i] > 5) {
                                actorState[i] = 5;
                                // Reset to 0 rather than 1 because the counter is raised before
                                // each test, so state 5 reaches 3 after three updates.
                                actorFrame[i] = 0;
                            }
                            break;
                        case 2:
                            facing[i] = posX[0] < posX[i] ? 0 : 1;
                            // The counter is not reset in state 2, so once it passes 2, tryAttack
                            // runs on every tick while the state stays 2.
                            if (actorFrame[i] > 2) {
                                tryAttack(i);
                            }
                            break;
                        case 5:
                            switch (actorFrame[i]) {
                                case 3:
                                    actorState[i] = 2;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 10:
                            switch (actorFrame[i]) {
                                case 1:
                                    // attackWidth is set one tick before attackPending. It keeps its
                                    // value between updates, so the request on the next tick uses
                                    // 47.
                                    attackWidth[i] = 47;
                                    break;
                                case 2:
                                    attackPending[i] = 1;
                                    // Returns to state 1, so the pause and state 5 run again
                                    // before the next walk.
                                    actorState[i] = 1;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = 1;
                                    break;
                                case 2:
                                    actionType = -3;
                                    break;
                                case 3:
                                    actionType = -3;
                                    break;
                                case 4:
                                    actionType = 5;
                                    if (health[i] > 0) {
                                        actorState[i] = 1;
                                        actorFrame[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            // Kind 11 pauses only until the counter passes 2.
                            if (actorFrame[i] > 2) {
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                            }
                            break;
                        case 2:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = 6;
                                    break;
                                case 2:
                                    actionType = 8;
                                    break;
                                case 3:
                                    actionType = 12;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    actorFrame[i] = 1;
                                    break;
                            }
                            if (actorFrame[i] == 2) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            switch (actorFrame[i]) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    if (actorFrame[i] == 3) {
                                        attackPending[i] = 1;
                                        attackWidth[i] = 53;
                                    }
                                    break;
                                case 5:
                                    actorState[i] = 2;
                                    actorFrame[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = -1;
                                    break;
                                case 2:
                                    actionType = -11;
                                    break;
                                case 3:
                                    actionType = -10;
                                    break;
                                case 4:
                                    if (health[i] > 0) {
                                        actorState[i] = 2;
                                        actorFrame[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    // Kind 12 never sets a step of its own and moves only through the shake step
                    // in the combo block below.
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            if (actorFrame[i] > 20) {
                                actorState[i] = 5;
                                actorFrame[i] = 1;
                            }
                            break;
                        case 2:
                            // Kind 12 does not stay in state 2 and goes straight to state 10.
                            actorState[i] = 10;
                            actorFrame[i] = 1;
                            break;
                        case 5:
                            if (actorFrame[i] > 2) {
                                actorState[i] = 10;
                                actorFrame[i] = 1;
                            }
                            break;
                        case 10:
                            // Entered with the counter at 1, the counter reaches 4, 8, 12, 16 and
                            // 20 before passing 20. Effect 30 is therefore requested five times
                            // per run of state 10.
                            if (actorFrame[i] % 4 == 0) {
                                attackPending[i] = 1;
                                attackWidth[i] = 30;
                            }
                            if (actorFrame[i] > 20) {
                                actorState[i] = 34;
                                actorFrame[i] = 1;
                                tryAttack(i);
                            }
                            break;
                        case 30:
                            // Kind 12 does not step through counter values here. It leaves state
                            // 30 as soon as the counter passes 2.
                            if (actorFrame[i] > 2) {
                                if (health[i] > 0) {
                                    actorState[i] = 34;
                                    actorFrame[i] = 1;
                                    tryAttack(i);
                                } else {
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                }
                            }
                            break;
                        case 34:
                            if (actorFrame[i] > 2) {
                                actorState[i] = 1;
                                actorFrame[i] = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            if (actorFrame[i] > 5) {
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                            }
                            break;
                        case 2:
                            // There is no reset in state 2, so tryAttack runs on every tick once
                            // the counter passes 2.
                            if (actorFrame[i] > 2) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            switch (actorFrame[i]) {
                                case 4:
                                    attackPending[i] = 1;
                                    attackWidth[i] = 48;
                                    break;
                                case 9:
                                    actorState[i] = 2;
                                    actorFrame[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = 1;
                                    break;
                                case 2:
                                    actionType = -3;
                                    break;
                                case 3:
                                    actionType = -3;
                                    break;
                                case 4:
                                    actionType = 5;
                                    if (health[i] > 0) {
                                        actorState[i] = 2;
                                        actorFrame[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 14:
                    actorFrame[i]++;
                    switch (actorState[i]) {
                        case 1:
                            if (actorFrame[i] > 5) {
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                            }
                            break;
                        case 2:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = 6;
                                    break;
                                case 2:
                                    actionType = 13;
                                    break;
                                case 3:
                                    actionType = 18;
                                    break;
                                case 4:
                                    actionType = 6;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    actorFrame[i] = 1;
                                    break;
                            }
                            // Only the tick that took step 18 leaves the counter above 2.
                            if (actorFrame[i] > 2) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            // State 10 sways with steps 3 and -3 before the larger steps from 6
                            // on. The step of 17 set with the state change at 10 still applies
                            // this tick.
                            switch (actorFrame[i]) {
                                case 1:
                                case 3:
                                case 5:
                                    actionType = 3;
                                    break;
                                case 2:
                                case 4:
                                    actionType = -3;
                                    break;
                                case 6:
                                    actionType = 5;
                                    attackPending[i] = 1;
                                    attackWidth[i] = 43;
                                    break;
                                case 7:
                                    actionType = 9;
                                    break;
                                case 8:
                                    actionType = -9;
                                    break;
                                case 9:
                                    attackPending[i] = 1;
                                    attackWidth[i] = 33;
                                    actionType = 9;
                                    break;
                                case 10:
                                    actionType = 17;
                                    actorState[i] = 2;
                                    actorFrame[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorFrame[i]) {
                                case 1:
                                    actionType = -4;
                                    break;
                                case 2:
                                    actionType = -4;
                                    break;
                                case 3:
                                    actionType = -4;
                                    break;
                                case 4:
                                    if (health[i] > 0) {
                                        actorState[i] = 2;
                                        actorFrame[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    actorState[i] = 31;
                                    actorFrame[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // Stun state 2 while hit: knock back once, then shake in place for a while.
            if (stunState[i] == 2 && actorState[i] == 30) {
                // The block runs after the kind switch. If step 4 already moved the sprite out of
                // state 30, it does nothing. Only the first shake tick, with the counter at 2,
                // takes the large step of -15.
                if (actorFrame[i] == 2) {
                    actionType = -15;
                } else {
                    // Alternates between -1 and +1 as stunTimer counts up (even gives -1, odd
                    // gives +1), so the sprite shakes in place. This replaces whatever step the
                    // kind switch chose this tick.
                    actionType = stunTimer[i] % 2 * 2 - 1;
                }
                // Holding the counter at 2 means the kind switch raises it only to 3 on the next
                // tick. The hit sequences that branch at 4 therefore cannot reach their health
                // check until stunState is cleared. Starting from stunTimer 0, that happens on
                // the 21st tick.
                if (actorFrame[i] > 2) {
                    actorFrame[i] = 2;
                }
                stunTimer[i]++;
                if (stunTimer[i] > 20) {
                    stunState[i] = 0;
                    stunTimer[i] = 0;
                }
            }

            // Only sprites with a positive patrolRange move horizontally here. Kind 7 moves
            // vertically inside its own states.
            if (patrolRange[i] > 0) {
                // Kept because snapToWall replaces the step. The turn after a blocked walk needs
                // the original value.
                int requestedStep = actionType;
                int snapToWall = clampMove(i, actionType, 0);
                // A step is kept only if isLedgeAhead passes with an offset of the step plus 5.
                // Otherwise the sprite does not move this tick.
                if (!isLedgeAhead(i, snapToWall + 5, 0)) {
                    snapToWall = 0;
                }
                if (snapToWall != 0) {
                    // While hit, the step is also cancelled if the tile at nextX, 5 px above posY,
                    // is not 0, or if nextX lies outside 0 to levelWidth. This test uses the
                    // facing left by the kind switch; the turn toward index 0 comes after it.
                    if (actorState[i] == 30) {
                        int nextX;
                        if (facing[i] == 0) {
                            // With facing 0 the test point is measured from the other side of the
                            // sprite: posX + spriteWidth - step.
                            nextX = posX[i] + spriteWidth[i] - snapToWall;
                        } else {
                            nextX = posX[i] + snapToWall;
                        }
                        if (getTile(nextX, posY[i] - 5) != 0 || nextX < 0 || nextX > levelWidth) {
                            snapToWall = 0;
                        }
                    }
                } else if (prevState == 2 && actorState[i] == 2) {
                    // Blocked while walking: turn around.
                    if (facing[i] == 0) {
                        facing[i] = 1;
                    } else {
                        facing[i] = 0;
                    }
                    // Runs only when the sprite was walking last tick and still is. The new
                    // direction takes the requested step, raised to at least 3, so a requested
                    // step of 0 or -1 becomes 3. This step does not go through the ground and tile
                    // checks above.
                    snapToWall = requestedStep;
                    if (requestedStep < 3) {
                        snapToWall = 3;
                    }
                }
                if (actorState[i] == 30) {
                    // In state 30, facing always points at index 0, with 1 meaning the sprite is
                    // left of posX[0]. Given the addition below, a negative final step moves it
                    // away from posX[0].
                    if (posX[i] < posX[0]) {
                        facing[i] = 1;
                    } else {
                        facing[i] = 0;
                    }
                }
                // Keep the sprite within its range around the anchor.
                if (prevFacing == facing[i] && !inAttackRange(i, screenWidth)) {
                    // This check is skipped on any tick where facing already changed above, and
                    // while inAttackRange holds for screenWidth. The left bound tests the edge posX -
                    // spriteWidth/2, while the right bound tests posX itself. With anchorX 200,
                    // patrolRange 50 and spriteWidth 20, the sprite turns right below x 160 and
                    // left above x 250.
                    if (posX[i] - spriteWidth[i] / 2 < anchorX[i] - patrolRange[i]) {
                        facing[i] = 1;
                    } else if (anchorX[i] + patrolRange[i] < posX[i]) {
                        facing[i] = 0;
                    }
                }
                // Facing 0 subtracts the step from posX and facing 1 adds it. The facing set just
                // above is the one used, even though the step was computed for the old direction.
                posX[i] += facing[i] == 0 ? -snapToWall : snapToWall;
                posY[i] += 0;
            }
        }
    }

    public final boolean inAttackRange(int index, int range) {
        // While starSkill is 24 nothing is in range, so no entity can spot the player either.
        if (starSkill == 24) {
            return false;
        }
        if (abs(posY[0] - posY[index]) > 20) {
            return false;
        }
        int gap;
        // Index 0 is the player, and the widths make this the space between the facing edges.
        if (posX[index] < posX[0]) {
            gap = posX[0] - (posX[index] + spriteWidth[index]);
        } else {
            gap = posX[index] - (posX[0] + spriteWidth[0]);
        }
        // The gap is edge to edge and goes negative when the boxes overlap, so overlap always
        // passes for a non-negative range. Scaling truncates, e.g. a gap of 31 counts as 20.
        if (gap * 2 / 3 > range) {
            return false;
        }
        return true;
    }

    public final boolean tryAttack(int index) {
        if (!inAttackRange(index, sightRange[index])) {
            return false;
        }
        // only when the entity is facing the player
        if (posX[index] < posX[0] && facing[index] == 1 || posX[index] >= posX[0] && facing[index] == 0) {
            // Spotting the player sets state 10 and marks the entity alerted.
            actorState[index] = 10;
            actorFrame[index] = 1;
            return true;
        }
        return false;
    }

    public final void applyPuzzle(int x, int y, boolean trigger) {
        int eventIndex = indexOfMap(mapId);
        if (trigger) {
            // Flag [3] stays set, so later calls with trigger false repeat the changes below.
            doorTable[eventIndex][3] = 1;
        }
        if (doorTable[eventIndex][3] != 1) {
            return;
        }
        eventMap[y * mapWidth + x] = 0;
        tileIds[y * mapWidth + x] = 255;
        switch (mapId) {
            case 22:
            case 43:
            case 72:
            case 112:
            case 132:
                {
                    int count = 0;
                    switch (mapId) {
                        case 22:
                        case 72:
                        case 112:
                            count = 3;
                            break;
                        case 43:
                        case 132:
                            count = 4;
                            break;
                        default:
                            break;
                    }
                    // The run starts one row below and one column right of the event cell. For
                    // example, mapWidth 20 with x 5 and y 2 gives cells 66 to 68 for count 3.
                    // Nothing checks bounds, so the run must fit inside the map.
                    int start = (y + 1) * mapWidth + x + 1;
                    for (int offset = 0; offset < count; offset++) {
                        mapTiles[start + offset] = 62;
                    }
                    break;
                }
            case 102:
                // Map 102 blanks every column right of x in rows 0 through y, then puts tile 6 at
                // both ends of that stretch in the row below.
                for (int row = 0; row < y + 1; row++) {
                    for (int column = x + 1; column < mapWidth; column++) {
                        mapTiles[row * mapWidth + column] = 0;
                    }
                }
                mapTiles[(y + 1) * mapWidth + x + 1] = 6;
                mapTiles[(y + 1) * mapWidth + mapWidth - 1] = 6;
                return;
            default:
                break;
        }
    }

    public final void applyMapItem(int x, int y, boolean trigger) {
        int found = -1;
        int length = GameData.mapItems.length;
        int cell = y * mapWidth + x;
        short itemMapId;
        // entries are sorted by map id
        for (int item = 0; item < length && (itemMapId = GameData.mapItems[item][0]) <= mapId; item++) {
            if (itemMapId == mapId && cell == GameData.mapItems[item][1]) {
                found = item;
                break;
            }
        }
        if (found == -1) {
            return;
        }
        if (trigger) {
            // The taken flag lives in the shared GameData table. Calling with trigger false only
            // clears the cell again once the item was taken.
            GameData.mapItems[found][2] = 1;
        }
        if (GameData.mapItems[found][2] == 1) {
            eventMap[y * mapWidth + x] = 0;
            tileIds[y * mapWidth + x] = 255;
        }
    }

    public final void applyTreasure(int x, int y, boolean trigger) {
        // Once set, the switch stays set; a call with trigger false clears the cell only if it was
        // set earlier.
        if (trigger) {
            treasureSwitch = 1;
        }
        if (treasureSwitch == 1) {
            eventMap[y * mapWidth + x] = 0;
            tileIds[y * mapWidth + x] = 255;
        }
    }

    public final void applyKey(int x, int y, boolean trigger) {
        // Same rule as applyTreasure, with its own flag.
        if (trigger) {
            keySwitch = 1;
        }
        if (keySwitch == 1) {
            eventMap[y * mapWidth + x] = 0;
            tileIds[y * mapWidth + x] = 255;
        }
    }

    public final void killMonster(int index) {
        actorState[index] = 0;
        int type;
        if ((type = spriteKind[index]) < 15) {
            // ordinary monsters respawn at their start position
            actorFrame[index] = 1;
            facing[index] = 1;
            posX[index] = anchorX[index];
            posY[index] = anchorY[index];
            // For example, monsterData[type][0] of 5 gives 40 hp.
            health[index] = GameData.monsterData[type][0] * 8;
            atkVal[index] = GameData.monsterData[type][1] * 3;
        } else {
            // Type 19 returns at once, so it gives no experience, kill count, score or quest
            // progress.
            if (type == 19) {
                startEnding();
                return;
            }
            setState(115);
            // Other types of 15 and above never drop an item.
            dropItem[index] = -1;
        }
        addExperience(GameData.monsterData[type][6]);
        this.killCounts[type]++;
        skillAttack += 10;
        if (dropItem[index] != -1) {
            inventory[dropItem[index]]++;
            showMessage(new StringBuffer(String.valueOf(itemName(dropItem[index]))).append("\u83b7\u5f97").toString(), 6);
        }
        int quest;
        if ((quest = checkQuests(spriteKind[index], dropItem[index])) > -1) {
            // A message already on screen makes this one wait in the single pending slot,
            // replacing anything queued there.
            if (messageKind != 0) {
                queueMessage(buildDescription(quest), 6);
                return;
            }
            showMessage(buildDescription(quest), 6);
        }
    }

    public final int checkQuests(int monsterType, int itemId) {
        int result = -1;
        for (int slot = 0; slot < entryCount; slot++) {
            int matched = 0;
            int questState;
            if ((questState = questStates[slot]) == 2) {
                int quest = baseId + slot;
                short kind;
                // Kind 1 matches the monster type in [5], where 20 matches any type; kind 2
                // matches the item id in [5].
                if ((kind = GameData.questData[quest][0]) == 1 && (monsterType == GameData.questData[quest][5] || GameData.questData[quest][5] == 20)) {
                    result = quest;
                    matched = 1;
                } else if (kind == 2 && itemId == GameData.questData[quest][5]) {
                    result = quest;
                    matched = 1;
                }
                int targets;
                // Extra targets sit at 7, 9 and so on; length 9 gives 2 targets, [5] and [7]. The
                // extra ones are compared with the item id for either kind.
                if ((targets = (GameData.questData[quest].length - 5) / 2) > 1) {
                    for (int target = 1; target < targets; target++) {
                        if ((kind == 2 || kind == 1) && itemId == GameData.questData[quest][5 + target * 2]) {
                            result = quest;
                            matched = 1;
                            break;
                        }
                    }
                }
                if (matched != 0) {
                    refreshQuestList();
                }
            }
        }
        // When several quests match, the last slot wins; each matching slot refreshes the quest
        // list.
        return result;
    }

    public final void addExperience(int amount) {
        exp += amount;
        // Loops so one large gain can pass several thresholds at once; nextLevelExp must stay
        // above zero or this never ends.
        while (exp >= nextLevelExp) {
            exp -= nextLevelExp;
            levelUpState = 2;
            // Level is capped at 42. A capped player still spends experience at each threshold and
            // still gets the refill below.
            if (actorLevel[0] < 42) {
                actorLevel[0]++;
                // The threshold grows by the new level + 9 only while the new level is under 30,
                // e.g. reaching level 5 adds 14. From level 30 on it stays fixed.
                if (actorLevel[0] < 30) {
                    nextLevelExp += actorLevel[0] + 9;
                }
                statPoints += 6;
                unlockEntries();
            }
            health[0] = getMaxHp();
            mp = maxMp;
            defense[0] = baseDefense;
            accuracy[0] = getMaxAccuracy();
            agilities[0] = getMaxAgility();
        }
    }

    /**
     * Only equipment slots 0 and 1 add to these totals.
     */
    public final int getMaxHp() {
        return baseMaxHp + equipStats[0][0] + equipStats[1][0];
    }

    public final int getMaxAccuracy() {
        return baseAccuracy + equipStats[0][2] + equipStats[1][2];
    }

    public final int getMaxAgility() {
        return agility + equipStats[0][3] + equipStats[1][3];
    }

    public final String itemName(int item) {
        // Two strings per item: the name at 2 * item, the description right after it.
        return GameData.itemTexts[item * 2];
    }

    public final String itemDescription(int item) {
        return GameData.itemTexts[item * 2 + 1];
    }

    public final boolean useSkill(int skill) {
        // An unlearned skill fails before any mana check or use count.
        if (skills[skill][0] == 0) {
            return false;
        }
        if (skill >= 0 && 7 >= skill) {
            // Cost falls with level: 9 mana at level 1, 6 at level 2, 3 at level 3.
            int cost = (4 - skills[skill][0]) * 3;
            if (mp < cost) {
                return false;
            }
            // In state 8 the skill costs nothing but still counts toward leveling.
            if (screenMode != 8) {
                mp -= cost;
            }
            skills[skill][3]++;
            switch (skill) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // The use count is already incremented, so the 51st use reaches level 2 and
                    // the 101st reaches level 3. Power is set, not added: 10 (20 for skill 2),
                    // then 15 (10 for skill 2).
                    if (skills[skill][0] == 1 && skills[skill][3] > 50) {
                        skills[skill][0] = 2;
                        if (skill != 2) {
                            skills[skill][2] = 10;
                            break;
                        }
                        skills[skill][2] = 20;
                        break;
                    }
                    if (skills[skill][0] == 2 && skills[skill][3] > 100) {
                        skills[skill][0] = 3;
                        if (skill != 2) {
                            skills[skill][2] = 15;
                            break;
                        }
                        skills[skill][2] = 10;
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    // Skills 4 to 7 need more than 100 and then more than 300 uses, and add to
                    // power: +10, 15, 20 or 30 at level 2, then +10 at level 3. One call raises at
                    // most one level.
                    if (skills[skill][0] == 1 && skills[skill][3] > 100) {
                        skills[skill][0] = 2;
                        int bonus = 0;
                        switch (skill) {
                            case 4:
                                bonus = 10;
                                break;
                            case 5:
                                bonus = 15;
                                break;
                            case 6:
                                bonus = 20;
                                break;
                            case 7:
                                bonus = 30;
                                break;
                            default:
                                break;
                        }
                        skills[skill][2] += bonus;
                        break;
                    }
                    if (skills[skill][0] == 2 && skills[skill][3] > 300) {
                        skills[skill][0] = 3;
                        skills[skill][2] += 10;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    public final void showMessage(String message, int messageType) {
        this.messageKind = messageType;
        this.currentText = message;
        // Resetting the timer restarts the type 6 slide-in.
        messageTimer = 0;
    }

    public final void nextMessage() {
        // A queued message replaces the current one and empties the queue; with nothing queued, no
        // message shows.
        if (pendingKind > 0) {
            showMessage(pendingText, pendingKind);
            pendingKind = 0;
            pendingText = null;
            return;
        }
        messageKind = 0;
        currentText = null;
    }

    public final void queueMessage(String pendingMessage, int pendingMessageType) {
        // Single slot: queuing again overwrites a message not yet shown.
        this.pendingKind = pendingMessageType;
        this.pendingText = pendingMessage;
    }

    public final void drawMessage() {
        int indicatorY = screenHeight - 12;
        String text = this.currentText;
        int boxX = 0;
        switch (messageKind) {
            case 1:
                // Type 1 adds the prefix, then draws the same bottom bar as type 2.
                text = new StringBuffer("[\u4fe1\u606f]").append(text).toString();
                // falls through to the bottom bar
            case 2:
                {
                    drawPanel(0, screenHeight - 50, screenWidth, 50, 1);
                    drawWrappedText(text, 0, 5, screenHeight - 50, screenWidth - 10, 50, -1, 16776960);
                    break;
                }
            case 3:
                {
                    boxX = (screenWidth - 100) / 2;
                    int boxY = (screenHeight - 60) / 2;
                    drawPanel(boxX, boxY, 100, 60, 1);
                    drawWrappedText(this.currentText, 0, boxX + 5, boxY + 5, 90, 40, -1, 16776960);
                    indicatorY = boxY + 60 - 13;
                    break;
                }
            case 4:
                {
                    boxX = (screenWidth - 120) / 2;
                    int boxY = (screenHeight - 100) / 2;
                    drawPanel(boxX, boxY, 120, 100, 1);
                    drawWrappedText(this.currentText, 0, boxX + 5, boxY + 5, 110, 90, -1, 16776960);
                    indicatorY = boxY + 100 - 13;
                    break;
                }
            case 5:
                {
                    int dialogX = (screenWidth - 120) / 2;
                    int dialogY = (screenHeight - 130) / 2;
                    drawPanel(dialogX, dialogY, 120, 130, 1);
                    drawWrappedTextFull(this.currentText, 0, dialogX + 10, dialogY + 5, 100, 120 - fontHeight, -1, 16777215, 4);
                    // Type 5 is a two-choice prompt and returns without the indicator.
                    drawTextWithAlign("1.\u662f  2.\u5426", centerX, dialogY + 130 - 5, 16777215, Graphics.HCENTER | Graphics.BOTTOM);
                    return;
                }
            case 6:
                {
                    // slides in from the bottom, stays, then slides out
                    int barHeight = fontHeight + 20;
                    int visible;
                    // Visible height grows 5 per timer step for steps 0 to 4, holds at fontHeight
                    // + 20 through step 19, then drops 8 per step. With fontHeight 12 it reaches
                    // -8 at step 25, and the next message is taken; this frame still draws the
                    // bar, but below the screen.
                    if (messageTimer < 5) {
                        visible = fontHeight + 5 * messageTimer;
                    } else if (messageTimer < 20) {
                        visible = fontHeight + 20;
                    } else if ((visible = fontHeight + 20 - (messageTimer - 20) * 8) < 0) {
                        nextMessage();
                    }
                    int barY = screenHeight - visible;
                    drawPanel(0, barY, screenWidth, barHeight, 1);
                    drawWrappedText(text, 0, 5, barY, screenWidth - 10, barHeight, 1, 16776960);
                    return;
                }
            default:
                return;
        }
        // The indicator is drawn only for types 2, 3 and 4; for type 2 it sits at x 0.
        if (messageKind != 1) {
            drawImageAt(buttonImages[2], boxX, indicatorY - 2);
        }
    }

    public final int distanceToPlayer(int index) {
        // Center to center along x only; vertical position is ignored.
        int playerCenter = posX[0] + spriteWidth[0] / 2;
        return abs(posX[index] + spriteWidth[index] / 2 - playerCenter);
    }


    public final void updateBoss(int i) {
        // Both steps default to zero, so any frame that sets neither leaves the sprite in place.
        int i1 = 0;
        int i2 = 0;
        switch (spriteKind[i]) {
            case 15:
                actorFrame[i]++;
                // i1 is a margin here: 0 while the head is in its short hit state, else 13.
                // Because i1 is also the step at the end, every segment, head included, moves 13
                // per frame outside that window.
                if (actorState[1] == 30 && actorFrame[1] < 6)
                    i1 = 0;
                else
                    i1 = 13;
                if (i == 1) {
                    switch (actorState[i]) {
                        case 1:
                            int j = levelWidth;
                            int k = 20;
                            if (facing[i] != 0) {
                                j = 0;
                                k = -20;
                            }
                            // Lay the segments outside the level, 20 apart, on the side they will
                            // enter from. With facing 0 they start at levelWidth+20, levelWidth+40
                            // and so on; otherwise at -20, -40 and so on. The loop starts at 1, so
                            // the head is reset too.
                            for (int i3 = 1; i3 < stage; i3++) {
                                posX[i3] = j + k * i3;
                                posY[i3] = posY[0];
                                actorState[i3] = 2;
                            }

                            anchorY[1] = posY[0];
                            break;

                        case 2:
                            // The head steps 10 toward anchorY. When it sits exactly on it, the
                            // segment behind breaks the tie so the zigzag keeps going instead of
                            // stopping.
                            if (posY[i] < anchorY[i])
                                i2 = 10;
                            else if (posY[i] > anchorY[i])
                                i2 = -10;
                            else if (posY[i + 1] > anchorY[i])
                                i2 = -10;
                            else
                                i2 = 10;
                            // Shift from the tail toward the head so each segment takes the y its
                            // leader had last frame before the leader is overwritten; a forward
                            // loop would copy one value down the whole chain. The head's own move
                            // is applied only at the end, so segment 2 lags it by one frame.
                            for (int l = stage - 1; l > 1; l--)
                                posY[l] = posY[l - 1];
                            if (facing[i] == 1) {
                                // Once the tail passes the far edge by the margin, every segment
                                // goes back to state 1 with facing flipped. The next head update
                                // then respawns the chain on the other side.
                                if (levelWidth < i1 + posX[stage - 1]) {
                                    for (int l1 = 1; l1 < stage; l1++) {
                                        actorState[l1] = 1;
                                        facing[l1] = 0;
                                    }
                                }
                            } else if (posX[stage - 1] - i1 < 0) {
                                for (int l2 = 1; l2 < stage; l2++) {
                                    actorState[l2] = 1;
                                    facing[l2] = 1;
                                }

                            }
                            break;
                        case 30:
                            if (actorFrame[i] > 6) {
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                            }
                            break;
                    }
                    break;
                }
                // A hit segment passes its hit state to the head on its first counted frame, so
                // the head shows it too. Nine frames later a dead segment lowers stage by one,
                // which drops the last index from every loop. Below 4 the head enters 31 and stage
                // is forced to 2.
                if (actorState[i] == 30) {
                    switch (actorFrame[i]) {
                        case 1:
                            actorState[1] = 30;
                            actorFrame[1] = 1;
                            break;

                        case 9:
                            actorFrame[i] = 1;
                            if (health[i] <= 0) {
                                stage--;
                                if (stage < 4) {
                                    actorState[1] = 31;
                                    stage = 2;
                                }
                            } else {
                                actorState[i] = 2;
                            }
                            break;
                    }
                }
                break;

            case 16:
                actorFrame[i]++;
                switch (actorState[i]) {
                    case 1:
                        actorState[i] = 2;
                        actorFrame[i] = 1;
                        if (posY[i] != anchorY[i])
                            posY[i] = anchorY[i];
                        int l = distanceToPlayer(i);
                        if (l < 50) {
                            // Act only when the sprite faces the player: facing 1 to the player's
                            // left, or facing 0 to the player's right.
                            if (facing[i] == 1 && posX[i] < posX[0] || facing[i] == 0 && posX[i] > posX[0]) {
                                actorState[i] = 10;
                                posX[i] = posX[0] - 20;
                                i2 = -23;
                                actorFrame[i] = 1;
                            }
                        } else if (80 < l && l < 120) {
                            if (facing[i] == 1 && posX[i] < posX[0] || facing[i] == 0 && posX[i] > posX[0]) {
                                actorState[i] = 15;
                                actorFrame[i] = 1;
                            }
                        }
                        // Turn around 20 pixels inside either edge of the level.
                        if (posX[i] < 20)
                            facing[i] = 1;
                        else if (levelWidth - 20 < posX[i] + spriteWidth[i])
                            facing[i] = 0;
                        break;

                    // Two-frame hop: +20 and -23, then +14 and +23. That is 34 pixels forward with
                    // y back where it was.
                    case 2:
                        switch (actorFrame[i]) {
                            case 2:
                                i1 = 20;
                                i2 = -23;
                                break;

                            case 3:
                                i1 = 14;
                                i2 = 23;
                                actorState[i] = 1;
                                actorFrame[i] = 1;
                                break;
                        }
                        break;

                    case 10:
                        switch (actorFrame[i]) {
                            case 2:
                                i2 = 23;
                                attackPending[i] = 1;
                                attackWidth[i] = bodyWidth[i];
                                break;

                            // The hop ends by setting the counter to 2, so the next frame's
                            // increment lands on case 3 of state 2. That +23 cancels this -23, and
                            // the -23 taken on entry is cancelled by the +23 at frame 2.
                            case 4:
                                i1 = 11;
                                i2 = -23;
                                actorState[i] = 2;
                                actorFrame[i] = 2;
                                break;
                        }
                        break;

                    case 15:
                        switch (actorFrame[i]) {
                            case 2:
                                spawnAttack(i, 9);
                                break;

                            case 3:
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                                break;
                        }
                        break;

                    // Recoil 2 per frame for two frames, then leave the hit state with the counter
                    // reset.
                    case 30:
                        if (posY[i] != anchorY[i])
                            posY[i] = anchorY[i];
                        switch (actorFrame[i]) {
                            case 1:
                                i1 = -2;
                                break;

                            case 2:
                                i1 = -2;
                                break;

                            case 3:
                                actorFrame[i] = 1;
                                // The end state is written to slot 1 whatever i is.
                                if (health[i] <= 0)
                                    actorState[1] = 31;
                                else
                                    actorState[i] = 1;
                                break;
                        }
                        break;
                }
                break;

            case 17:
                actorFrame[i]++;
                switch (actorState[i]) {
                    case 1:
                        if (posY[i] != anchorY[i])
                            posY[i] = anchorY[i];
                        if (actorFrame[i] > 6) {
                            i1 = 25;
                            actorState[i] = 2;
                            actorFrame[i] = 1;
                            int j1 = distanceToPlayer(i);
                            if (45 < j1 && j1 < 55) {
                                if (facing[i] == 1 && posX[i] < posX[0] || facing[i] == 0 && posX[i] > posX[0]) {
                                    actorState[i] = 10;
                                    posX[i] = posX[0] - 50;
                                    actorFrame[i] = 1;
                                    i1 = 0;
                                    i2 = 0;
                                }
                            } else if (60 < j1 && j1 < 90)
                                if (facing[i] == 1 && posX[i] < posX[0] || facing[i] == 0 && posX[i] > posX[0]) {
                                    actorState[i] = 15;
                                    actorFrame[i] = 1;
                                    i1 = 0;
                                    i2 = 0;
                                }
                        }
                        if (posX[i] < 20)
                            facing[i] = 1;
                        else if (levelWidth - 20 < posX[i] + spriteWidth[i])
                            facing[i] = 0;
                        break;

                    // Entry sets the counter to 1 and the increment runs before this switch, so
                    // the first frame here is case 2. One charge moves 25 on entry, then 27, then
                    // 30: 82 in all.
                    case 2:
                        switch (actorFrame[i]) {
                            case 1:
                                i1 = 25;
                                break;

                            case 2:
                                i1 = 27;
                                break;

                            case 3:
                                i1 = 30;
                                break;

                            case 4:
                                actorState[i] = 1;
                                actorFrame[i] = 1;
                                break;
                        }
                        break;

                    case 10:
                        if (actorFrame[i] == 2) {
                            attackPending[i] = 1;
                            attackWidth[i] = bodyWidth[i];
                        }
                        if (actorFrame[i] > 4) {
                            actorState[i] = 2;
                            actorFrame[i] = 1;
                        }
                        break;

                    // The y steps -16, -22, +38 sum to zero, and the x steps 4, 3, -7 do too, so
                    // the jump ends where it started. The camera is shifted 3 and shifted back on
                    // the next frame.
                    case 15:
                        switch (actorFrame[i]) {
                            case 2:
                                i2 = -16;
                                break;

                            case 3:
                                i1 = 4;
                                i2 = -22;
                                break;

                            case 5:
                                triggerEffect(0, 10);
                                break;

                            case 6:
                                i1 = 3;
                                i2 = 38;
                                cameraX -= 3;
                                break;

                            case 7:
                                cameraX += 3;
                                break;

                            case 8:
                                i1 = -7;
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                                break;
                        }
                        break;

                    case 30:
                        i1 = -2;
                        if (health[i] <= 0) {
                            actorState[1] = 31;
                            actorFrame[i] = 1;
                        } else if (actorFrame[i] > 4) {
                            actorState[i] = 1;
                            actorFrame[i] = 1;
                            tryAttack(i);
                            break;
                        }
                        break;
                }
                break;

            case 18:
                actorFrame[i]++;
                switch (actorState[i]) {
                    case 1:
                        if (actorFrame[i] == 2) {
                            // The x base is 60, or 180 when the player is in the right half, plus
                            // an optional 60. That gives 60, 120, 180 or 240.
                            int k1 = 60;
                            if (posX[0] > levelWidth / 2)
                                k1 += 120;
                            if (randomInt(2) > 0)
                                k1 += 60;
                            posX[i] = k1;
                            // The y rows are 20*(4n-1): n=1 gives 60, n=2 gives 140, n=3 gives
                            // 220.
                            posY[i] = 20 * ((randomInt(3) + 1) * 4 - 1);
                        }
                        if (actorFrame[i] > 4) {
                            actorState[i] = 2;
                            actorFrame[i] = 1;
                        }
                        break;

                    case 2:
                        // The band check is taken within the current half of the level. With
                        // levelWidth 400, posX 250 gives 50, which is below 60, so the sprite
                        // pauses in state 24 and then relocates.
                        int l1 = posX[i] % (levelWidth / 2);
                        if (l1 < 60 || 140 < l1 + spriteWidth[i]) {
                            actorState[i] = 24;
                            actorFrame[i] = 1;
                        }
                        int j3 = distanceToPlayer(i);
                        if (abs(posY[0] - posY[i]) < 10 && j3 < 30) {
                            actorState[i] = 10;
                            actorFrame[i] = 1;
                        } else if (65 < j3 && j3 < 70) {
                            actorState[i] = 15;
                            actorFrame[i] = 1;
                        }
                        i1 = 6;
                        break;

                    // The x steps 4, 6, -10 sum to zero, so the lunge returns to its start.
                    case 10:
                        switch (actorFrame[i]) {
                            case 2:
                                i1 = 4;
                                break;

                            case 3:
                                i1 = 6;
                                attackPending[i] = 1;
                                attackWidth[i] = 55;
                                break;

                            case 4:
                                i1 = -10;
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                                break;
                        }
                        break;

                    case 15:
                        switch (actorFrame[i]) {
                            case 1:
                                i1 = 1;
                                break;

                            case 3:
                                triggerEffect(0, 11);
                                break;

                            case 5:
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                                break;
                        }
                        break;

                    case 24:
                        if (actorFrame[i] > 2) {
                            actorState[i] = 1;
                            actorFrame[i] = 1;
                        }
                        break;

                    case 30:
                        i1 = -2;
                        if (health[i] <= 0) {
                            actorState[1] = 31;
                            actorFrame[i] = 1;
                        } else if (actorFrame[i] > 2) {
                            actorState[i] = 2;
                            actorFrame[i] = 1;
                            tryAttack(i);
                        }
                        break;
                }
                break;

            case 19:
                actorFrame[i]++;
                switch (actorState[i]) {
                    case 1:
                        if (actorFrame[i] > 10) {
                            actorState[i] = 2;
                            // The counter returns to 1 or 2 and keeps its parity (11 becomes 1, 12
                            // becomes 2). State 2 lets an attack start only on even counts.
                            actorFrame[i] = 2 - actorFrame[i] % 2;
                            facing[i] = 0;
                        }
                        // Keep the vertical gap to the player between 40 and 50, moving 9 per
                        // frame.
                        int j2 = posY[0] - posY[i];
                        if (j2 < 40) {
                            i2 = -9;
                            break;
                        }
                        if (50 < j2)
                            i2 = 9;
                        break;

                    case 2:
                        int k2 = posY[0] - posY[i];
                        if (k2 < 40)
                            i2 = -9;
                        else if (50 < k2)
                            i2 = 9;
                        i1 = 10;
                        // Turn back to state 1 before the next 10-pixel step would cross 40 pixels
                        // short of the right edge.
                        if (posX[i] + 10 + spriteWidth[i] > levelWidth - 40) {
                            actorState[i] = 1;
                            actorFrame[i] = 2 - actorFrame[i] % 2;
                        }
                        if (facing[i] == 0 && posX[i] - posX[0] < 35 && (40 < posY[0] - posY[i] && posY[0] - posY[i] < 50)) {
                            if (actorFrame[i] % 2 == 0) {
                                actorState[i] = 15;
                                actorFrame[i] = 1;
                            }
                            i1 = 0;
                            i2 = 0;
                        }
                        break;

                    // Two identical thrusts, each followed by its exact reverse. Facing is set to
                    // 1 when the sequence ends.
                    case 10:
                        switch (actorFrame[i]) {
                            case 2:
                            case 4:
                                i1 = 27;
                                i2 = 15;
                                attackPending[i] = 1;
                                attackWidth[i] = bodyWidth[i];
                                break;

                            case 3:
                            case 5:
                                i1 = -27;
                                i2 = -15;
                                break;

                            case 6:
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                                facing[i] = 1;
                                break;
                        }
                        break;

                    case 15:
                        switch (actorFrame[i]) {
                            case 6:
                                spawnAttack(i, 12);
                                break;

                            case 8:
                                actorState[i] = 2;
                                actorFrame[i] = 1;
                                facing[i] = 1;
                                break;
                        }
                        break;

                    case 30:
                        i1 = -2;
                        if (health[i] <= 0) {
                            actorState[1] = 31;
                            actorFrame[i] = 1;
                        } else if (actorFrame[i] > 2) {
                            actorState[i] = 2;
                            // Resetting to 2 keeps the counter even on entry to state 2.
                            actorFrame[i] = 2;
                            tryAttack(i);
                        }
                        break;
                }
                break;
        }
        // i1 is a step along facing: nonzero facing adds it and zero facing subtracts it, so a
        // negative i1 recoils away from the facing direction. i2 is added to y as is.
        posX[i] += facing[i] != 0 ? i1 : -i1;
        posY[i] += i2;
    }

    // ---- Methods ----

    public final void updatePlayer() {
        // Cleared every tick, so an effect request lasts only the tick in which a move sets it.
        attackPending[0] = 0;
        // Counts down, and rageLevel drops only on the tick the count reaches zero. A count
        // already at zero leaves the bonus alone.
        if (rageTimer > 0) {
            rageTimer--;
            if (rageTimer <= 0) {
                rageLevel = 0;
            }
        }
        // actorFrame 0 here makes state 33 start at frame 1 in this same tick. It returns to idle
        // after frame 8, nine ticks in all.
        if (levelUpState == 2 && actorState[0] == 1) {
            actorState[0] = 33;
            actorFrame[0] = 0;
            levelUpState = 1;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // The state 24 timer ends when counter goes negative, or as soon as actorState leaves states
        // 1, 2, 5 and 34.
        if (specialMove == 24) {
            if (--counter < 0) {
                specialMove = 0;
            }
            if (actorState[0] != 1 && actorState[0] != 2 && actorState[0] != 5 && actorState[0] != 34) {
                specialMove = 0;
            }
        } else if (15 == specialMove && posY[0] > moveStartY + 5 && !isLedgeAhead(0, 0, moveStartY - posY[0])) {
            actorState[0] = 6;
            actorFrame[0] = 0;
            specialMove = 0;
        }
        int dx = 0;
        int dy = 0;
        int animId = -1;
        // Moving more than 10 pixels from savedPosX while idle or walking forces idle and restarts
        // event currentEvent.
        if (eventMode == 1 && (actorState[0] == 1 || actorState[0] == 2) && Math.abs(posX[0] - savedPosX) > 10) {
            actorState[0] = 1;
            startEvent(currentEvent);
        }
        switch (actorState[0]) {
            case 1: {
                actorFrame[0]++;
                // Idle clears specialMove, except the state 24 timer, which must keep running.
                if (specialMove != 24) {
                    specialMove = 0;
                    break;
                }
                break;
            }
            case 2: {
                // counter counts walking ticks while specialMove is 0 and is reset when the walk ends.
                if (specialMove == 0) {
                    counter++;
                }
                actorFrame[0]++;
                int step = 10;
                if (specialMove == 16 && moveStep == 3) {
                    if (actorFrame[0] > 4) {
                        actorState[0] = 10;
                        actorFrame[0] = 1;
                        moveStep = 4;
                    }
                } else if (actorFrame[0] > 2) {
                    actorState[0] = 1;
                    actorFrame[0] = 1;
                    step = 0;
                    if (specialMove == 0) {
                        counter = 0;
                    }
                }
                dx = step;
                dx = clampMove(0, dx, 0);
                // Only if snapToWall did not shorten the step, meaning there was no wall: with no
                // ground 10 ahead, the walk becomes a fall from frame 2.
                if (step == dx && !isLedgeAhead(0, dx, 10)) {
                    actorState[0] = 6;
                    dx = 12;
                    dy = 10;
                    actorFrame[0] = 1;
                    break;
                }
                break;
            }
            case 4: {
                // Each move increments actorFrame before switching on it. Assigning N therefore
                // makes the next tick run frame N+1. For example, actorState 6 with actorFrame 4 resumes
                // at frame 5, the falling loop, and actorFrame 0 starts a move at frame 1.
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 1: {
                        dx = -3;
                        break;
                    }
                    case 3: {
                        spawnPopup(0, 2, 0);
                        dx = 3;
                        break;
                    }
                    case 4:
                    case 5:
                    case 6: {
                        dx = 15;
                        if (specialMove == 16) {
                            break;
                        }
                        boolean groundBelow = isLedgeAhead(0, 15, 10);
                        boolean blocked = clampMove(0, 15, 0) != 0;
                        if (!airborne && !groundBelow) {
                            int target;
                            // Stops at the edge instead of running off. target is the distance to
                            // the next 20-pixel boundary, less the sprite width. For example, posX
                            // 47 with width 10 gives 20 - 7 - 10 = 3. Frame 6 is then skipped to.
                            dx = (target = 20 - posX[0] % 20) - spriteWidth[0];
                            actorFrame[0] = 6;
                            break;
                        }
                        // Against a wall, frame 4 repeats each tick until the way clears.
                        if (blocked) {
                            actorFrame[0] = 3;
                            break;
                        }
                        // Only reached when ground exists ahead, so the move becomes a short drop
                        // from frame 5.
                        if (airborne && !blocked) {
                            actorState[0] = 6;
                            dy = 7;
                            actorFrame[0] = 4;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        dx = 4;
                        break;
                    }
                    case 8: {
                        dx = 2;
                        break;
                    }
                    case 9: {
                        if (specialMove == 16) {
                            if (facing[0] == 0) {
                                facing[0] = 1;
                            } else {
                                facing[0] = 0;
                            }
                            actorState[0] = 2;
                            actorFrame[0] = 1;
                            moveStep = 3;
                            break;
                        }
                        actorFrame[0] = 1;
                        actorState[0] = 1;
                        break;
                    }
                }
                dx = clampMove(0, dx, dy);
                break;
            }
            // actorFrame advances twice per tick in this move. The block below runs only while the
            // first increment leaves it under 3.
            case 5: {
                actorFrame[0]++;
                if (actorFrame[0] < 3) {
                    if (isClimbAt(0, -11)) {
                        // Moves posX to the left edge of the 20-pixel column that holds the
                        // sprite's centre. For example, posX 43 with width 10 has its centre at
                        // 48, so posX becomes 40.
                        posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2) % 20;
                        dy = -10;
                    } else {
                        // Snaps up to the current row, then returns to idle.
                        dy = -(posY[0] % 20);
                        actorState[0] = 1;
                        actorFrame[0] = 1;
                        heldKey = 0;
                    }
                }
                actorFrame[0]++;
                break;
            }
            case 6: {
                // Falling always ends counter-based and state-based modes.
                counter = 0;
                specialMove = 0;
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 1: {
                        dx = 22;
                        dy = 16;
                        break;
                    }
                    case 2: {
                        dx = 3;
                        dy = 19;
                        if (isLedgeAhead(0, 3, 19)) {
                            // 20 - posY % 20 is the distance down to the next 20-pixel row. For
                            // example, posY 53 gives 7, so posY lands on 60. A posY already on a
                            // row gives a full 20.
                            dy = 20 - posY[0] % 20;
                            actorFrame[0] = 5;
                            break;
                        }
                        if (isClimbAt(3, 19)) {
                            actorState[0] = 5;
                            break;
                        }
                        if (isEdgeTile(3, 19)) {
                            actorState[0] = 37;
                            // Same column snap, but using the centre shifted by this frame's probe
                            // offset (+3), so the actor lines up with the climbable cell that was
                            // found.
                            posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2 + 3) % 20;
                            dx = 0;
                        }
                        break;
                    }
                    case 3: {
                        dx = -5;
                        dy = 8;
                        if (isLedgeAhead(0, -5, 8)) {
                            dy = 20 - posY[0] % 20;
                            actorFrame[0] = 5;
                            break;
                        }
                        if (isClimbAt(-5, 8)) {
                            actorState[0] = 5;
                            break;
                        }
                        if (isEdgeTile(-5, 8)) {
                            actorState[0] = 37;
                            posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2 - 5) % 20;
                            dx = 0;
                        }
                        break;
                    }
                    case 4: {
                        dx = 6;
                        dy = 13;
                        if (isLedgeAhead(0, 6, 13)) {
                            dy = 20 - posY[0] % 20;
                            actorFrame[0] = 5;
                            break;
                        }
                        if (isClimbAt(6, 13)) {
                            actorState[0] = 5;
                            break;
                        }
                        if (isEdgeTile(6, 13)) {
                            actorState[0] = 37;
                            posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2 + 6) % 20;
                            dx = 0;
                        }
                        break;
                    }
                    case 5: {
                        dy = 18;
                        if (isLedgeAhead(0, 0, 18)) {
                            // Handles the row-aligned case on its own, because 20 - posY % 20
                            // would otherwise move a whole row down when already standing on one.
                            if (posY[0] % 20 == 0) {
                                dy = 0;
                                break;
                            }
                            dy = 20 - posY[0] % 20;
                            break;
                        } else if (isClimbAt(0, 18)) {
                            actorState[0] = 5;
                            break;
                        } else if (isEdgeTile(0, 18)) {
                            actorState[0] = 37;
                            posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2 + 0) % 20;
                            dx = 0;
                            break;
                        } else {
                            // Nothing found below, so frame 5 repeats, falling 18 per tick.
                            actorFrame[0] = 4;
                            break;
                        }
                    }
                    case 6: {
                        // Frame 6 confirms the landing. Without ground within 3, the fall resumes
                        // at frame 5.
                        if (!isLedgeAhead(0, 0, 3)) {
                            actorFrame[0] = 4;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        actorFrame[0] = 1;
                        actorState[0] = 1;
                        break;
                    }
                }
                // Whatever the frame chose, the actor never goes below findFloorY(). Reaching it
                // ends the fall as idle.
                int floorY = findFloorY();
                if (posY[0] + dy > floorY) {
                    dy = floorY - posY[0];
                    actorFrame[0] = 1;
                    actorState[0] = 1;
                }
                if (actorState[0] == 1) {
                    airborne = false;
                }
                dx = clampMove(0, dx, dy);
                break;
            }
            case 7: {
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 1: {
                        dx = 3;
                        break;
                    }
                    case 2: {
                        dx = 5;
                        dy = -13;
                        break;
                    }
                    case 3: {
                        dx = 6;
                        dy = -18;
                        break;
                    }
                    case 4: {
                        dx = 8;
                        dy = 3;
                        if (isClimbAt(8, 3)) {
                            actorState[0] = 5;
                        }
                        break;
                    }
                    case 5: {
                        dx = 14;
                        dy = -19;
                        if (isClimbAt(14, -19)) {
                            actorState[0] = 5;
                        }
                        break;
                    }
                    case 6: {
                        dx = 11;
                        if (isLedgeAhead(0, 11, 18)) {
                            dy = 20 - posY[0] % 20;
                            actorState[0] = 6;
                            actorFrame[0] = 4;
                            break;
                        }
                        if (isClimbAt(11, 0)) {
                            actorState[0] = 5;
                            break;
                        }
                        actorState[0] = 6;
                        dy = 7;
                        actorFrame[0] = 4;
                        break;
                    }
                    case 8: {
                        dx = -4;
                        actorFrame[0] = 1;
                        actorState[0] = 1;
                        break;
                    }
                }
                dx = clampMove(0, dx, dy);
                break;
            }
            case 28:
            case 8: {
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 1: {
                        dx = 4;
                        break;
                    }
                    case 3: {
                        // States 28 and 8 share frames and differ only in these forward steps.
                        dx = actorState[0] == 28 ? 8 : 2;
                        dy = -8;
                        break;
                    }
                    case 4: {
                        dx = actorState[0] == 28 ? 6 : -2;
                        dy = -10;
                        break;
                    }
                    case 5: {
                        dx = actorState[0] == 28 ? 8 : 3;
                        dy = -6;
                        // A wall at head height turns the move into state 27. dx becomes the gap
                        // to the cell boundary on the facing side, less 7.
                        if (hasWallAt(dx + 10, -21)) {
                            if (facing[0] == 0) {
                                dx = posX[0] % 20;
                            } else {
                                dx = 20 - (posX[0] + spriteWidth[0]) % 20;
                            }
                            dx -= 7;
                            actorState[0] = 27;
                            actorFrame[0] = 0;
                        }
                        break;
                    }
                    case 6: {
                        dy = -7;
                        int pad = 0;
                        if (facing[0] == 0) {
                            dx = posX[0] % 20;
                        } else {
                            int width = spriteWidth[0];
                            dx = 20 - (posX[0] + width) % 20;
                        }
                        if (hasWallAt(dx + 10, -22)) {
                            dx -= 7;
                            actorState[0] = 27;
                            actorFrame[0] = 0;
                            break;
                        }
                        // No wall was found, so the actor vaults forward and up and falls from
                        // frame 2.
                        dx += 15;
                        dy -= 15;
                        actorState[0] = 6;
                        actorFrame[0] = 1;
                        break;
                    }
                }
                dx = clampMove(0, dx, dy);
                break;
            }
            case 9: {
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 2: {
                        dx = -2;
                        // Spawning needs screenMode 8 or a positive inventory[35]. An item is
                        // consumed only when spawnAttack succeeds and one is held.
                        if (screenMode != 8 && inventory[35] <= 0) {
                            break;
                        }
                        if (spawnAttack(0, 1) && inventory[35] > 0) {
                            inventory[35]--;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        dx = 2;
                        break;
                    }
                    case 5: {
                        actorState[0] = 1;
                        actorFrame[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 10: {
                actorFrame[0]++;
                animId = 39;
                switch (actorFrame[0]) {
                    case 1: {
                        dx = 7;
                        break;
                    }
                    case 2: {
                        attackPending[0] = 1;
                        attackWidth[0] = 40;
                        break;
                    }
                    case 4: {
                        dx = -7;
                        break;
                    }
                    case 5: {
                        if (15 <= specialMove && specialMove <= 18) {
                            if (specialMove == 16 && moveStep == 4) {
                                actorFrame[0] = 1;
                                actorState[0] = 1;
                                moveStep = 0;
                                specialMove = 0;
                                break;
                            }
                            actorState[0] = 14;
                            actorFrame[0] = 2;
                            dx = 11;
                            dy = -6;
                            dx += 4;
                            dy -= 11;
                            moveStep = 1;
                            break;
                        }
                        actorFrame[0] = 1;
                        actorState[0] = 1;
                        specialMove = 0;
                        break;
                    }
                }
                dx = clampMove(0, dx, dy);
                break;
            }
            case 11: {
                animId = 51;
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 1: {
                        dx = 5;
                        break;
                    }
                    case 2: {
                        dx = 16;
                        break;
                    }
                    case 3: {
                        dx = 12;
                        if (airborne) {
                            if (!isLedgeAhead(0, 12, 12)) {
                                dy = 5;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 4: {
                        dx = 10;
                        if (airborne) {
                            if (!isLedgeAhead(0, 10, 12)) {
                                dy = 5;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 5: {
                        dx = 10;
                        if (airborne) {
                            if (!isLedgeAhead(0, 10, 12)) {
                                dy = 5;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 6: {
                        dx = 4;
                        if (specialMove == 15) {
                            specialMove = 0;
                            moveStep = 0;
                        }
                        if (!isLedgeAhead(0, 4, 0)) {
                            actorState[0] = 6;
                            actorFrame[0] = 4;
                            break;
                        }
                        if (specialMove == 16) {
                            actorState[0] = 10;
                            actorFrame[0] = 1;
                            moveStep = 1;
                            break;
                        }
                        actorState[0] = 1;
                        actorFrame[0] = 1;
                        break;
                    }
                }
                if (1 < actorFrame[0] && actorFrame[0] < 6) {
                    attackPending[0] = 1;
                    attackWidth[0] = 51;
                }
                // Steps down a single row: with no ground at the target but ground one row lower,
                // dy snaps to that row.
                if (!isLedgeAhead(0, dx, dy) && isLedgeAhead(0, dx, dy + 20)) {
                    dy = 20 - (posY[0] + dy) % 20;
                }
                // State 16 overrides the forward step after all frame logic.
                if (specialMove == 16) {
                    dx = 2;
                }
                dx = clampMove(0, dx, dy);
                break;
            }
            case 12: {
                animId = 40;
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 3: {
                        dx = 4;
                        dy = -11;
                        break;
                    }
                    case 4: {
                        dx = 9;
                        dy = -8;
                        attackPending[0] = 1;
                        attackWidth[0] = 45;
                        break;
                    }
                    case 5: {
                        dx = -10;
                        dy = 6;
                        break;
                    }
                    case 6: {
                        dx = 2;
                        dy = 10;
                        break;
                    }
                    case 7: {
                        dx = -5;
                        dy = 3;
                        if (specialMove != 15 && !isLedgeAhead(0, -5, 3)) {
                            actorState[0] = 6;
                            actorFrame[0] = 4;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (specialMove == 15) {
                            actorState[0] = 11;
                            actorFrame[0] = 1;
                            moveStep = 3;
                            break;
                        }
                        if (!isLedgeAhead(0, 0, 0)) {
                            actorState[0] = 6;
                            actorFrame[0] = 4;
                        } else {
                            actorState[0] = 1;
                            actorFrame[0] = 1;
                        }
                        specialMove = 0;
                        break;
                    }
                }
                dx = clampMove(0, dx, dy);
                break;
            }
            case 13: {
                animId = 44;
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 1: {
                        dx = 11;
                        dy = -4;
                        break;
                    }
                    case 2: {
                        dx = 4;
                        dy = -9;
                        break;
                    }
                    case 3: {
                        dx = 15;
                        dy = -15;
                        attackPending[0] = 1;
                        attackWidth[0] = 43;
                        break;
                    }
                    case 4: {
                        dx = 4;
                        dy = 9;
                        break;
                    }
                    case 5: {
                        dx = 10;
                        if (specialMove == 17) {
                            dy = 4;
                            break;
                        }
                        dy = 19;
                        break;
                    }
                    case 6: {
                        if (specialMove == 17) {
                            actorState[0] = 14;
                            actorFrame[0] = 1;
                            moveStep = 3;
                            dy = 5;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        actorState[0] = 1;
                        actorFrame[0] = 1;
                        break;
                    }
                }
                dx = clampMove(0, dx, dy);
                break;
            }
            case 14: {
                animId = 43;
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 1: {
                        dx = 11;
                        dy = -6;
                        break;
                    }
                    case 2: {
                        dx = 4;
                        dy = -11;
                        break;
                    }
                    case 3: {
                        dx = 6;
                        dy = -12;
                        break;
                    }
                    case 4: {
                        dx = 3;
                        dy = 10;
                        attackPending[0] = 1;
                        attackWidth[0] = 43;
                        break;
                    }
                    case 5: {
                        dx = 4;
                        dy = 13;
                        if (isLedgeAhead(0, 4, 13)) {
                            actorState[0] = 1;
                            dy = -(posY[0] % 20);
                            actorFrame[0] = 1;
                            specialMove = 0;
                        }
                        break;
                    }
                    case 6: {
                        dy = 6;
                        if (!isLedgeAhead(0, 0, 6)) {
                            actorState[0] = 6;
                            actorFrame[0] = 4;
                            specialMove = 0;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        if (specialMove == 15) {
                            actorState[0] = 12;
                            actorFrame[0] = 1;
                            moveStep = 2;
                        } else if (specialMove == 16) {
                            if (facing[0] == 0) {
                                facing[0] = 1;
                            } else {
                                facing[0] = 0;
                            }
                            actorState[0] = 4;
                            actorFrame[0] = 1;
                            moveStep = 2;
                        } else if (specialMove == 17) {
                            if (moveStep == 1) {
                                actorState[0] = 13;
                                actorFrame[0] = 1;
                                moveStep = 2;
                            } else {
                                actorState[0] = 1;
                                actorFrame[0] = 1;
                                moveStep = 0;
                                specialMove = 0;
                            }
                        } else if (specialMove == 18) {
                            actorState[0] = 12;
                            actorFrame[0] = 1;
                            moveStep = 2;
                        } else {
                            actorState[0] = 1;
                            actorFrame[0] = 1;
                            specialMove = 0;
                        }
                        // Any branch that returned to idle falls instead if nothing is underfoot.
                        if (actorState[0] == 1 && !isLedgeAhead(0, 0, 0)) {
                            actorState[0] = 6;
                            actorFrame[0] = 4;
                            break;
                        }
                        break;
                    }
                }
                dx = clampMove(0, dx, dy);
                break;
            }
            case 19: {
                actorFrame[0]++;
                if (actorFrame[0] > 3 && actorFrame[0] <= 10) {
                    // Effects fire on frames 5 and 8, giving attackWidth 50 and 65.
                    int phase = (actorFrame[0] - 3) % 3;
                    if (phase == 2) {
                        attackPending[0] = 1;
                        attackWidth[0] = 25 + 5 * actorFrame[0];
                    }
                }
                switch (actorFrame[0]) {
                    case 1: {
                        dx = 2;
                        break;
                    }
                    case 3: {
                        dx = 1;
                        break;
                    }
                    case 12: {
                        dx = -3;
                        actorState[0] = 1;
                        actorFrame[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 20: {
                actorFrame[0]++;
                animId = 20;
                switch (actorFrame[0]) {
                    case 2: {
                        dx = -1;
                        break;
                    }
                    case 4: {
                        spawnAttack(0, 2);
                        animId = 54;
                        break;
                    }
                    case 5: {
                        animId = 74;
                        break;
                    }
                    case 6: {
                        animId = 93;
                        break;
                    }
                    case 7: {
                        animId = 126;
                        break;
                    }
                    case 8: {
                        dx = 1;
                        actorState[0] = 1;
                        actorFrame[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 21: {
                actorFrame[0]++;
                animId = spriteWidth[0];
                switch (actorFrame[0]) {
                    case 5: {
                        dy = -18;
                        break;
                    }
                    case 6: {
                        dy = -6;
                        break;
                    }
                    case 7: {
                        dx = 2;
                        dy = -11;
                        break;
                    }
                    case 8: {
                        dx = -4;
                        dy = 21;
                        animId = 45;
                        break;
                    }
                    case 9: {
                        dx = 2;
                        dy = 14;
                        animId = 48;
                        break;
                    }
                    case 10: {
                        attackWidth[0] = 110;
                        attackPending[0] = 1;
                        break;
                    }
                    case 11: {
                        animId = 81;
                        break;
                    }
                    case 12: {
                        attackPending[0] = 1;
                        attackWidth[0] = 81;
                        break;
                    }
                    case 14: {
                        actorState[0] = 1;
                        actorFrame[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 22: {
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 5: {
                        triggerEffect(0, 3);
                        break;
                    }
                    case 15: {
                        actorState[0] = 1;
                        actorFrame[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 23: {
                actorFrame[0]++;
                if (actorFrame[0] > 4) {
                    // One boost adds skills[0][2] health, capped at baseMaxHp. Resetting
                    // actorFrame to 1 spaces boosts four ticks apart until health is full or boosts
                    // run out.
                    if (health[0] < baseMaxHp && mp > 0) {
                        mp--;
                        health[0] += skills[0][2];
                        if (health[0] > baseMaxHp) {
                            health[0] = baseMaxHp;
                        }
                    }
                    if (health[0] < baseMaxHp && mp > 0) {
                        actorFrame[0] = 1;
                        break;
                    }
                    actorState[0] = 1;
                    actorFrame[0] = 1;
                    break;
                }
                break;
            }
            case 24: {
                animId = 0;
                actorFrame[0]++;
                break;
            }
            case 25: {
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 3: {
                        if (screenMode == 8) {
                            actorFrame[0] = 3;
                            break;
                        }
                        setState(17);
                        break;
                    }
                    case 7: {
                        int index = indexOfMap(mapId);
                        if (index >= 0) {
                            showMessage(GameData.mapNames[index], 6);
                        }
                        // The trigger fires only while questStates[0] is 2. Setting it to 4 keeps
                        // it from firing again on the next pass.
                        if (GameData.questData[baseId][0] == 5) {
                            short trigger = GameData.questData[baseId][5];
                            if (townIndex == trigger && questStates[0] == 2) {
                                questStates[0] = 4;
                                advanceQuest(baseId);
                            }
                        }
                        actorState[0] = 1;
                        actorFrame[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 26: {
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 6: {
                        dy = -4;
                        break;
                    }
                    case 7: {
                        dy = 4;
                        // Frames 6 and 7 bob up and down, consuming counter once per cycle. When
                        // counter goes negative, frame 8 lands or falls.
                        if (--counter < 0) {
                            specialMove = 0;
                            actorFrame[0] = 7;
                            break;
                        }
                        actorFrame[0] = 5;
                        break;
                    }
                    case 8: {
                        if (isLedgeAhead(0, 0, 20)) {
                            dy = 20 - posY[0] % 20;
                            actorState[0] = 1;
                            actorFrame[0] = 1;
                            int floorY = findFloorY();
                            if (posY[0] + dy > floorY) {
                                dy = floorY - posY[0];
                            }
                        } else {
                            actorState[0] = 6;
                            actorFrame[0] = 4;
                        }
                        specialMove = 0;
                        break;
                    }
                }
                break;
            }
            case 27: {
                actorFrame[0]++;
                if (actorFrame[0] > 2) {
                    actorState[0] = 6;
                    dx = -4;
                    actorFrame[0] = 1;
                    break;
                }
                break;
            }
            case 29: {
                specialMove = 0;
                actorFrame[0]++;
                // Damage of 10 is dealt four ticks after entry, then every three ticks, clamped at
                // 0. A dead actor starts state 31 with its first knockback step.
                if (actorFrame[0] > 3) {
                    if (!invincible) {
                        health[0] -= 10;
                    }
                    if (health[0] < 0) {
                        health[0] = 0;
                    }
                    if (health[0] <= 0) {
                        actorState[0] = 31;
                        dy = -7;
                        dx = -29;
                    }
                    actorFrame[0] = 1;
                    break;
                }
                break;
            }
            case 30: {
                actorFrame[0]++;
                dx = -5;
                if (stunState[0] == 2) {
                    if (actorFrame[0] == 2) {
                        dx = -15;
                    } else {
                        dx = stunTimer[0] % 2 * 2 - 1;
                    }
                    if (actorFrame[0] > 2) {
                        actorFrame[0] = 2;
                    }
                    stunTimer[0]++;
                    if (stunTimer[0] > 20) {
                        stunState[0] = 0;
                        stunTimer[0] = 0;
                    }
                }
                if (actorFrame[0] > 2) {
                    actorFrame[0] = 1;
                    if (health[0] > 0) {
                        if (isLedgeAhead(0, dx, 0)) {
                            actorState[0] = 1;
                        } else {
                            actorState[0] = 6;
                            actorFrame[0] = 4;
                        }
                    } else {
                        actorState[0] = 31;
                        dy = -7;
                        dx = -29;
                    }
                }
                // Cancels the knockback step if the tile at the rear edge is solid or the probe
                // leaves the level.
                if (dx != 0) {
                    int probeX;
                    if (facing[0] == 0) {
                        probeX = posX[0] + spriteWidth[0] - dx;
                    } else {
                        probeX = posX[0] + dx;
                    }
                    byte tile;
                    if ((tile = getTile(probeX + 1, posY[0] - 5)) != 0 || probeX < 0 || probeX > levelWidth) {
                        dx = 0;
                    }
                }
                // With no ground after the step, facing flips and the actor falls from frame 5.
                if (actorState[0] != 31 && !isLedgeAhead(0, dx, 0)) {
                    facing[0] = facing[0] == 0 ? 1 : 0;
                    actorState[0] = 6;
                    actorFrame[0] = 4;
                    break;
                }
                break;
            }
            case 31: {
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 1: {
                        dy = -7;
                        dx = -29;
                        break;
                    }
                    case 2: {
                        dy = 7;
                        dx = -17;
                        break;
                    }
                    case 3: {
                        if (eventMode == 2) {
                            actorState[0] = 1;
                            startEvent(20);
                            fadeStep = 0;
                            break;
                        }
                        if (mapId == 145) {
                            endgamePhase = 1;
                            setState(31);
                            break;
                        }
                        showMessage("\u5728\u6700\u8fd1\u7684\u6751\u5e84\u590d\u6d3b", 1);
                        break;
                    }
                }
                break;
            }
            case 32: {
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 2: {
                        dy = -13;
                        break;
                    }
                    case 3: {
                        dy = -18;
                        break;
                    }
                    case 4: {
                        dy = 3;
                        if (isClimbAt(0, 3)) {
                            actorState[0] = 5;
                        }
                        break;
                    }
                    case 5: {
                        if (!isLedgeAhead(0, 0, 20) || isLedgeAhead(0, 0, 0)) {
                            actorState[0] = 6;
                            actorFrame[0] = 4;
                        }
                        dy = -19;
                        if (isClimbAt(0, -19)) {
                            actorState[0] = 5;
                        }
                        break;
                    }
                    case 6: {
                        if (isLedgeAhead(0, 0, 20) && !isLedgeAhead(0, 0, 0)) {
                            dy = 20 - posY[0] % 20;
                            break;
                        }
                        if (isClimbAt(0, 0)) {
                            actorState[0] = 5;
                            break;
                        }
                        actorState[0] = 6;
                        dy = 7;
                        actorFrame[0] = 4;
                        break;
                    }
                    case 8: {
                        actorFrame[0] = 1;
                        actorState[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 33: {
                actorFrame[0]++;
                if (actorFrame[0] > 8) {
                    actorState[0] = 1;
                    actorFrame[0] = 1;
                    break;
                }
                break;
            }
            case 34: {
                actorFrame[0]++;
                if (actorFrame[0] < 3) {
                    if (isClimbAt(0, 11)) {
                        posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2) % 20;
                        dy = 10;
                    } else {
                        dy = 20 - posY[0] % 20;
                        if (isLedgeAhead(0, 0, dy)) {
                            actorState[0] = 1;
                            actorFrame[0] = 1;
                        } else {
                            dy += 3;
                            actorState[0] = 6;
                            actorFrame[0] = 3;
                        }
                        heldKey = 0;
                    }
                }
                actorFrame[0]++;
                break;
            }
            case 35:
            case 36: {
                actorFrame[0]++;
                switch (actorFrame[0]) {
                    case 1: {
                        dx = 4;
                        break;
                    }
                    case 3: {
                        dx = 6;
                        dy = -7;
                        break;
                    }
                    case 4: {
                        dx = 15;
                        dy = -15;
                        break;
                    }
                    case 5: {
                        dx = 13;
                        dy = 10;
                        break;
                    }
                    case 6:
                    case 7:
                    case 8: {
                        short tile;
                        // Tile 153 or 154 one row above switches to state 37, column-aligned.
                        if ((tile = getTileId(posX[0] + spriteWidth[0] / 2, posY[0] - 20)) == 153 || tile == 154) {
                            actorState[0] = 37;
                            actorFrame[0] = 0;
                            posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2) % 20;
                            dy = 5;
                            break;
                        }
                        if (actorFrame[0] == 6 || actorFrame[0] == 7) {
                            dx = 17;
                            dy = 5;
                            break;
                        }
                        actorState[0] = 6;
                        dx += 10;
                        actorFrame[0] = 1;
                        break;
                    }
                }
                dx = clampMove(0, dx, dy);
                // If the target cannot be stood on, the actor snaps back up to the current row.
                if (!isEmptyAhead(0, dx, dy)) {
                    dy = -(posY[0] % 20);
                    break;
                }
                break;
            }
            case 37: {
                if (isClimbAt(0, 0)) {
                    posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2) % 20;
                    break;
                }
                break;
            }
            // An unknown actorState value returns here. That skips every later step, so platforms do
            // not move and no clamp runs that tick.
            default:
                return;
        }
        // airborne survives only through states 7 and 32, and is set when state 4 follows 7 or 32 as
        // previousState. State 4 uses it to choose between stopping at an edge and falling.
        if (actorState[0] == 7 || actorState[0] == 32) {
            // airborne keeps its value while in these states
        } else if ((actorState[0] == 4 && previousState == 7) || (actorState[0] == 4 && previousState == 32)) {
            airborne = true;
        } else {
            airborne = false;
        }
        useHpItem();
        useMpItem();
        // Runs after both item uses, so a heal applied this tick can still prevent death.
        if (health[0] <= 0 && actorState[0] != 31) {
            actorState[0] = 31;
            actorFrame[0] = 1;
            dy = -7;
            dx = -29;
        }
        if (animId >= 0) {
            bodyWidth[0] = animId;
        }
        // dx is relative to facing. Facing 0 subtracts it, so every step above is written as if
        // moving forward. For the same reason, a wall gap on the facing-0 side is measured as posX
        // % 20.
        int newX = posX[0] + (facing[0] == 0 ? -dx : dx);
        int newY = posY[0] + dy;
        int probeX = newX < posX[0] ? newX : newX + spriteWidth[0];
        // In states 15 to 18, the horizontal step is applied only if the tile ahead of the leading
        // edge is empty. The vertical step is always applied.
        if (specialMove != 15 && specialMove != 16 && specialMove != 17 && specialMove != 18 || getTile(probeX - 5, newY - 10) == 0) {
            posX[0] = newX;
        }
        posY[0] = newY;
        // Platforms live in parallel arrays: platformX is x, platformY is y, platformMin and platformMax are the low
        // and high bounds, and platformStep is the per-tick speed. platformAxis 0 moves along x, otherwise
        // along y. The old position is kept so a rider can be carried by the delta.
        for (int idx = 0; idx < platformCount; idx++) {
            int colX = platformX[idx];
            int colY = platformY[idx];
            if (platformAxis[idx] == 0) {
                platformX[idx] += platformStep[idx];
                if (platformX[idx] < platformMin[idx]) {
                    platformX[idx] = platformMin[idx];
                    // Clamps to the bound and flips the sign, so the platform bounces between platformMin
                    // and platformMax.
                    platformStep[idx] *= -1;
                } else if (platformX[idx] > platformMax[idx]) {
                    platformX[idx] = platformMax[idx];
                    platformStep[idx] *= -1;
                }
            } else {
                platformY[idx] += platformStep[idx];
                if (platformY[idx] < platformMin[idx]) {
                    platformY[idx] = platformMin[idx];
                    platformStep[idx] *= -1;
                } else if (platformY[idx] > platformMax[idx]) {
                    platformY[idx] = platformMax[idx];
                    platformStep[idx] *= -1;
                }
            }
            int footOffset = facing[0] == 1 ? 0 : 3;
            // The overlap test gives 12 pixels of slack on each side of the 20-pixel platform,
            // plus 3 more on the left edge when facing 0.
            if (colX - 12 < posX[0] + footOffset && posX[0] + spriteWidth[0] < colX + 20 + 12) {
                // Standing exactly on the platform's old top: a fall becomes idle, and the actor
                // moves by the same delta the platform just moved.
                if (posY[0] == colY) {
                    if (actorState[0] == 6) {
                        actorState[0] = 1;
                    }
                    if (platformAxis[idx] == 0) {
                        posX[0] += platformX[idx] - colX;
                    } else {
                        posY[0] += platformY[idx] - colY;
                    }
                } else if (posY[0] - dy < colY && platformY[idx] < posY[0] - dy || posY[0] - dy < platformY[idx] && platformY[idx] < posY[0]) {
                    actorState[0] = 1;
                    actorFrame[0] = 1;
                    posY[0] = platformY[idx];
                    posX[0] = platformX[idx] + 3;
                }
            }
        }
        byte tile;
        // Hazard tiles 64, 45 and 46 under the centre start state 29 and push the actor down 10.
        // States 29, 7, 31 and 32 are excluded so damage does not restart and jumps and death are
        // not cut short.
        if (((tile = getTile(posX[0] + spriteWidth[0] / 2, posY[0] + 10)) == 64 || tile == 45 || tile == 46) && actorState[0] != 29 && actorState[0] != 7 && actorState[0] != 31 && actorState[0] != 32) {
            actorState[0] = 29;
            actorFrame[0] = 0;
            posY[0] += 10;
        }
        // Clamping runs last so that platform carry and the hazard push cannot leave the actor
        // outside the level.
        clampToLevel();
    }
    
    public final void drawAttackEffect(int i){
		// A effectPhase value of 0 marks an unused effect slot. For effect types 1, 8, 9 and 12,
		// nonzero values also pick the sub-animation.
		if(effectPhase[i] == 0){
			return;
		}
		// Subtracting the camera turns the effect's world position into a screen position.
		int x = effectX[i] - cameraX;
		int y = effectY[i] - cameraY;
		switch(effectType[i]){
			case 1:
				switch(effectPhase[i]){
					case 1:
						// effectDirection 0 passes true and so draws the mirrored frame. Every
						// flipped draw below uses the same test.
						drawFrameFlipped(this.effectImages, 27, x, y, effectDirection[i] == 0);
						break;
				}
				break;
			case 3:
				// vertical beam from the top of the screen down to the effect
				int X = effectX[i] + effectWidth[i]/2 - cameraX;
				int Y = effectY[i] + effectHeight[i] - cameraY;
				// The beam shows only while effectTimer is below 5, so timer 5 draws its frame
				// without the beam.
				if(effectTimer[i] < 5){
					graphics.setColor(0xffffff);
					graphics.drawLine(X, 0, X, Y);
					// Six passes (iW = 1, 3, ..., 11) each paint two-pixel columns on both sides
					// in heroBeamColors[iW/2], indices 0 to 5. The beam therefore spans X - 12 to X +
					// 12 around the white centre line, and heroBeamColors needs at least 6 entries.
					for(int iW=1; iW < 12; iW+=2){
						graphics.setColor(heroBeamColors[iW/2]);
						graphics.drawLine(X-iW, 0, X-iW, Y);
                        graphics.drawLine(X-iW-1, 0, X-iW-1, Y);
                        graphics.drawLine(X+iW, 0, X+iW, Y);
                        graphics.drawLine(X+iW+1, 0, X+iW+1, Y);
					}
				}
				// Timers 1 to 3 draw frame 25 at y = 20, then at Y / 2, then at Y, so the frame
				// drops down the beam. Timer 4 shows frame 23 and timer 5 shows frame 24; other
				// timers draw no frame here.
				switch(effectTimer[i]) {
					case 1: 
						drawFrame(effectImages, 25, X, 20, Graphics.HCENTER | Graphics.BOTTOM);
						break;
					case 2: 
						drawFrame(effectImages, 25, X, Y/2, Graphics.HCENTER | Graphics.BOTTOM);
						break;
					case 3: 
						drawFrame(effectImages, 25, X, Y, Graphics.HCENTER | Graphics.BOTTOM);
						break;
					case 5: 
						drawFrame(effectImages, 24, X, Y, Graphics.HCENTER | Graphics.BOTTOM);
						break;
					case 4: 
						drawFrame(effectImages, 23, X, Y, Graphics.HCENTER | Graphics.BOTTOM);
						break;
				}
				if(effectTimer[i] % 2 == 0){
					drawImageWithFlags(this.effectImages[11],X, Y, Graphics.HCENTER | Graphics.BOTTOM);
				}else {
					drawImageMirrored(this.effectImages[11], X, Y, Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;
			case 8:
				switch(effectPhase[i]){
					case 1:
						drawFrameFlipped(monsterImages[6], 5, x, y, effectDirection[i]==0);
				}
				break;
			case 9:
				switch(effectPhase[i]){
					case 1:
						switch(effectTimer[i]){
							case 1:
								drawFrameFlipped(monsterImages[0x10], 5, x, y, effectDirection[i]==0);
								break;
							case 3:
							case 2:
								drawFrameFlipped(monsterImages[0x10], 6, x, y, effectDirection[i]==0);
								break;
						}
						break;
					case 2:
						switch(effectTimer[i]){
							case 1:
								drawFrameFlipped(monsterImages[0x10], 7, x, y, effectDirection[i]==0);
								 // The overlay's x offset mirrors with direction. With effectX 100
								 // and direction 0 it lands at world x 91; otherwise it lands at
								 // 121.
								 int offX = effectDirection[i] == 0 ? -9 : 21;
								drawFrameFlipped(monsterEffectImages, 4, effectX[i] + offX - cameraX, effectY[i] + 15 - cameraY, effectDirection[i]==0);
								break;
							case 2:
								drawFrameFlipped(monsterImages[0x10], 8, x, y, effectDirection[i]==0);
								 // For the second frame the offset is -18 when direction is 0 and
								 // -2 otherwise, 2 px below effectY.
								 offX = effectDirection[i] == 0 ? -18 : -2;
								drawFrameFlipped(monsterEffectImages, 3, effectX[i] + offX - cameraX, effectY[i] + 2 - cameraY, effectDirection[i]==0);
								break;
						}
						break;
				}
				break;
			case 0x0A :
				X = effectX[i] + effectWidth[i]/2 - cameraX;
				// The icon sits 2 px below the effect's bottom edge, centred horizontally.
				Y = effectY[i] + effectHeight[i]+2 - cameraY;
				switch(effectTimer[i]){
					case 1:
						drawImageWithFlags(this.bossEffectImages[0], X, Y, Graphics.HCENTER | Graphics.BOTTOM);
						break;
					case 2:
						drawImageWithFlags(this.bossEffectImages[1], X, Y, Graphics.HCENTER | Graphics.BOTTOM);
						break;
				}
				break;
			case 0xb :
				X = effectX[i] + effectWidth[i]/2 - cameraX;
				Y = effectY[i] + effectHeight[i] - cameraY;
				graphics.setColor(0xffffff);
				graphics.drawLine(X, 0, X, Y);
				// This is the same 25-pixel beam as effect type 3, but in bossBeamColors[0..5]. It
				// is drawn on every frame, not only while effectTimer is below 5.
				for(int iW=1; iW < 12; iW+=2){
					graphics.setColor(bossBeamColors[iW/2]);
					graphics.drawLine(X-iW, 0, X-iW, Y);
                    graphics.drawLine(X-iW-1, 0, X-iW-1, Y);
                    graphics.drawLine(X+iW, 0, X+iW, Y);
                    graphics.drawLine(X+iW+1, 0, X+iW+1, Y);
				}
				switch(effectTimer[i]){
					case 1:
						drawImageWithFlags(this.bossEffectImages[0], X, Y+2, Graphics.HCENTER | Graphics.BOTTOM);
						break;
					case 2:
						drawImageWithFlags(this.bossEffectImages[1], X, Y+2, Graphics.HCENTER | Graphics.BOTTOM);
						break;
				}
				break;
			case 0x0C:
				switch(effectPhase[i]){
					case 1:
						switch(effectTimer[i]){
							case 1:
								// This call receives world coordinates rather than x and y. Timer
								// 1 draws the frame 1 px lower than timer 2 does.
								drawImageCameraRelative(effectImages[23], effectX[i], effectY[i]+1);
								break;
							case 2:
								drawImageCameraRelative(effectImages[24], effectX[i], effectY[i]);
								break;
						}
						break;
				}
				break;
		}
	}




    /**
     * Draws unit slot i from the parallel arrays. The body frame is chosen by spriteKind, actorState
     * and actorFrame. After that comes either the state-30 hit overlay or, for units near unit 0, a
     * health bar.
     */
    public final void drawUnit(int i){

        // A actorState of 0 means the slot draws nothing at all.
        if (this.actorState[i] == 0) {
            return;
        }

        // Kinds 15 and above are drawn entirely by drawBoss, so they get no frames, overlay or
        // bar from this method.
        if (this.spriteKind[i] >= 0x0f) {
            drawBoss(i);
            return;
        }

        int offsetX;
        int offsetY;
        // State 0x1f draws only monsterEffectImages[actorFrame - 1], so actorFrame must be at least 1 here.
        if (this.actorState[i] == 0x1f) {
            drawImageWithFlags(this.monsterEffectImages[this.actorFrame[i] - 1], this.posX[i] - this.cameraX, this.posY[i] - this.cameraY, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }

        // offsetX and offsetY stay 0 except in state 30, where they position the hit overlay drawn
        // after the switch.
        offsetX = 0;
        offsetY = 0;
        // Each kind maps its (actorState, actorFrame) pairs to frames. A pair not listed draws no body
        // but still reaches the bar and overlay step below.
        int kind = this.spriteKind[i];
        switch(kind) {
            case 0:
                switch(this.actorState[i]) {
                    case 1:
                        drawActorFrame(i, 0, 4);
                        break;
                    case 2:
                        switch(this.actorFrame[i]) {
                            case 1:
                                drawActorFrame(i, 0, 4);
                                break;
                            case 2:
                                drawActorFrame(i, 1, 0);
                                break;
                            case 3:
                                drawActorFrame(i, 2, 2);
                        }
                        break;
                    case 10:
                        // Odd actorFrame shows frame 3 and even shows frame 4, so the two alternate
                        // at each step.
                        if (this.actorFrame[i] % 2 > 0) {
                            drawActorFrame(i, 3, 4);
                        } else {
                            drawActorFrame(i, 4, 8);
                        }
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 0;
                                offsetY = -4;
                                drawActorFrame(i, 5, 8);
                                break;
                            case 2:
                                offsetX = -8;
                                offsetY = 5;
                                drawActorFrame(i, 6, 8);
                                break;
                            case 3:
                                drawActorFrame(i, 5, 8);
                        }
                }
                break;
            case 1:
                switch(this.actorState[i]) {
                    case 1:
                        drawActorFrame(i, 0, 5);
                        break;
                    case 2:
                        switch(this.actorFrame[i]) {
                            case 1:
                                drawActorFrame(i, 1, 3);
                                break;
                            case 2:
                                drawActorFrame(i, 2, 0);
                        }
                        break;
                    case 10:
                        switch(this.actorFrame[i]) {
                            case 1:
                                drawActorFrame(i, 0, 5);
                                break;
                            case 2:
                                drawActorFrame(i, 3, 6);
                                break;
                            case 3:
                                drawActorFrame(i, 4, 0);
                                break;
                            case 4:
                                drawActorFrame(i, 5, 2);
                                break;
                            case 5:
                                drawActorFrame(i, 0, 5);
                        }
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 3;
                                offsetY = -14;
                                drawActorFrame(i, 6, 2);
                                break;
                            case 2:
                                offsetX = -11;
                                offsetY = -5;
                                drawActorFrame(i, 7, 2);
                                break;
                            case 3:
                                drawActorFrame(i, 6, 2);
                        }
                }
                break;
            case 2:
                switch(this.actorState[i]) {
                    case 1:
                        drawActorFrame(i, 0, 8);
                        break;
                    case 2:
                        switch(this.actorFrame[i]) {
                            case 1:
                                drawActorFrame(i, 0, 8);
                                break;
                            case 2:
                                drawActorFrame(i, 1, 6);
                                break;
                            case 3:
                                drawActorFrame(i, 2, 10);
                        }
                        break;
                    case 10:
                        switch(this.actorFrame[i]) {
                            case 1:
                            case 3:
                                drawActorFrame(i, 3, 6);
                                break;
                            case 2:
                                drawActorFrame(i, 0, 8);
                                break;
                            case 4:
                                drawActorFrame(i, 4, 3);
                                // This extra hud frame mirrors with facing. It uses frame 4 here
                                // and frame 3 in the next case, the same pairing as the hit
                                // overlay.
                                drawSpriteFrame(this.monsterEffectImages, 4, this.posX[i], 28, this.spriteWidth[i], this.posY[i], -8, this.facing[i]);
                                break;
                            case 5:
                                drawActorFrame(i, 4, 3);
                                drawSpriteFrame(this.monsterEffectImages, 3, this.posX[i], 19, this.spriteWidth[i], this.posY[i], -1, this.facing[i]);
                        }
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 25;
                                offsetY = -6;
                                drawActorFrame(i, 5, 7);
                                break;
                            case 2:
                                offsetX = 14;
                                offsetY = 7;
                                drawActorFrame(i, 6, 7);
                                break;
                            case 3:
                                drawActorFrame(i, 5, 7);
                        }
                }
                break;
            case 3:
                switch(this.actorState[i]) {
                    case 1:
                        drawActorFrame(i, 0, 2);
                        break;
                    case 10:
                        switch(this.actorFrame[i]) {
                            case 1:
                            case 5:
                                // The layer is drawn before the body frame so that the body
                                // overlaps it.
                                drawActorAt(i, 4, 3, 13);
                                drawActorFrame(i, 1, 1);
                                break;
                            case 2:
                            case 4:
                                drawActorAt(i, 5, 8, 11);
                                drawActorFrame(i, 0, 2);
                                break;
                            case 3:
                                drawActorAt(i, 6, 19, 17);
                                drawActorFrame(i, 1, 1);
                        }
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 1;
                                offsetY = -10;
                                drawActorFrame(i, 2, 1);
                                break;
                            case 2:
                                offsetX = -12;
                                offsetY = -4;
                                drawActorFrame(i, 3, 1);
                                break;
                            case 3:
                                drawActorFrame(i, 2, 1);
                        }
                }
                break;
            case 4:
                switch(this.actorState[i]) {
                    case 1:
                        drawActorFrame(i, 0, 0);
                        break;
                    case 2:
                        switch(this.actorFrame[i]) {
                            case 1:
                                drawActorFrame(i, 0, 0);
                                break;
                            case 2:
                                drawActorFrame(i, 1, 0);
                        }
                        break;
                    case 10:
                        switch(this.actorFrame[i]) {
                            case 1:
                            case 4:
                                drawActorFrame(i, 2, 6);
                                break;
                            case 2:
                                drawActorFrame(i, 3, 0);
                                break;
                            case 3:
                                drawActorFrame(i, 4, 7);
                        }
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 3;
                                offsetY = -14;
                                drawActorFrame(i, 5, 2);
                                break;
                            case 2:
                                offsetX = -11;
                                offsetY = -5;
                                drawActorFrame(i, 6, 2);
                                break;
                            case 3:
                                drawActorFrame(i, 5, 2);
                        }
                }
                break;
            case 5:
            // Kinds 5 and 9 share every frame and offset.
            case 9:
                switch(this.actorState[i]) {
                    case 1:
                        drawActorFrame(i, 0, -2);
                        break;
                    case 2:
                        switch(this.actorFrame[i]) {
                            case 1:
                                drawActorFrame(i, 0, -2);
                                break;
                            case 2:
                                drawActorFrame(i, 1, 0);
                                break;
                            case 3:
                                drawActorFrame(i, 2, 0);
                        }
                        break;
                    case 10:
                        switch(this.actorFrame[i]) {
                            case 1:
                                drawActorFrame(i, 3, 6);
                                break;
                            case 2:
                                drawActorFrame(i, 4, -2);
                                drawSpriteFrame(this.monsterEffectImages, 4, this.posX[i], 35, this.spriteWidth[i], this.posY[i], -13, this.facing[i]);
                                break;
                            case 3:
                                drawActorFrame(i, 4, -2);
                                drawSpriteFrame(this.monsterEffectImages, 3, this.posX[i], 24, this.spriteWidth[i], this.posY[i], -3, this.facing[i]);
                        }
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 16;
                                offsetY = -2;
                                drawActorFrame(i, 5, -5);
                                break;
                            case 2:
                                offsetX = 7;
                                offsetY = 3;
                                drawActorFrame(i, 6, -5);
                                break;
                            case 3:
                                drawActorFrame(i, 5, -5);
                        }
                }
                break;
            case 6:
                switch(this.actorState[i]) {
                    case 1:
                        drawActorFrame(i, 0, 3);
                        break;
                    case 10:
                        switch(this.actorFrame[i]) {
                            case 1:
                                drawActorFrame(i, 1, 4);
                                break;
                            case 2:
                                drawActorFrame(i, 2, 4);
                        }
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 2;
                                offsetY = -11;
                                drawActorFrame(i, 3, 4);
                                break;
                            case 2:
                                offsetX = -11;
                                offsetY = -1;
                                drawActorFrame(i, 4, 4);
                                break;
                            case 3:
                                drawActorFrame(i, 3, 4);
                        }
                }
                break;
            case 7:
                // The tether is drawn before the body so the sprite covers its lower end. It runs
                // at anchorX + 10 from 45 px above anchorY down to 10 px above posY. 16777215 is
                // 0xFFFFFF, white.
                this.graphics.setColor(16777215);
                this.graphics.drawLine(10 + this.anchorX[i] - this.cameraX, this.anchorY[i] - 45 - this.cameraY, 10 + this.anchorX[i] - this.cameraX, this.posY[i] - 10 - this.cameraY);
                switch(this.actorState[i]) {
                    case 1:
                    case 5:
                    case 34:
                        if (this.actorFrame[i] % 2 == 0) {
                            drawActorFrame(i, 0, 1);
                        } else {
                            drawActorFrame(i, 1, 0);
                        }
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 0;
                                offsetY = -4;
                                drawActorFrame(i, 2, -1);
                                break;
                            case 2:
                                offsetX = -4;
                                offsetY = 0;
                                drawActorFrame(i, 3, -1);
                                break;
                            case 3:
                                drawActorFrame(i, 2, -1);
                        }
                }
                break;
            case 8:
                switch(this.actorState[i]) {
                    case 1:
                        if (this.actorFrame[i] % 2 == 0) {
                            drawActorFrame(i, 0, 3);
                        } else {
                            drawActorFrame(i, 1, 2);
                        }
                        break;
                    case 10:
                        // actorFrame 1 and 12 bracket the sequence and show only frame 2, with no
                        // trailing parts.
                        if (this.actorFrame[i] == 1 || this.actorFrame[i] == 12) {
                            drawActorFrame(i, 2, 1);
                            break;
                        }

                        int partX;
                        if (this.actorFrame[i] % 2 == 0) {
                            drawActorFrame(i, 3, 2);
                        } else {
                            drawActorFrame(i, 4, 2);
                        }

                        // Trailing parts start 22 px behind the body and step 7 px further each
                        // time. partCount rises as actorFrame - 1 below 10, falls as 12 - actorFrame
                        // from 10 on, and is capped at 3. So actorFrame 3 gives 2 parts, 6 gives 3
                        // and 11 gives 1. Above 12 the count is negative and no parts are drawn.
                        partX = -22;
                        int partCount;
                        if (this.actorFrame[i] < 10) {
                            partCount = this.actorFrame[i] - 1;
                        } else {
                            partCount = 12 - this.actorFrame[i];
                        }

                        if (partCount > 3) {
                            partCount = 3;
                        }

                        for(int part = 0; part < partCount; ++part) {
                            drawActor(i, 7, partX, -15);
                            partX -= 7;
                        }

                        // At the cap, piece 8 is added one step past the last part. After three
                        // parts partX has reached -43.
                        if (partCount == 3) {
                            drawActor(i, 8, partX, -13);
                        }
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 8;
                                offsetY = -7;
                                drawActorFrame(i, 5, 3);
                                break;
                            case 2:
                                offsetX = -3;
                                offsetY = 0;
                                drawActorFrame(i, 6, 3);
                                break;
                            case 3:
                                drawActorFrame(i, 5, 3);
                        }
                }
                break;
            case 10:
                if (this.actorState[i] != 0) {
                    // monsterEffectImages frame 5 is drawn at the anchor before the body, so it sits behind
                    // the sprite, and x is shifted 4 px
                    // left.
                    drawFrame(this.monsterEffectImages, 5, this.anchorX[i] - 4 - this.cameraX, this.anchorY[i] - this.cameraY, Graphics.BOTTOM | Graphics.LEFT);
                }

                switch(this.actorState[i]) {
                    case 1:
                        drawActorFrame(i, 2, 1);
                        break;
                    case 5:
                        switch(this.actorFrame[i]) {
                            case 1:
                                drawActor(i, 0, -11, -4);
                                break;
                            case 2:
                                drawActor(i, 1, 3, -4);
                        }
                        break;
                    case 10:
                        if (this.actorFrame[i] == 1) {
                            drawActorFrame(i, 3, 0);
                        }
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 10;
                                offsetY = -12;
                                drawActorFrame(i, 4, 5);
                                break;
                            case 2:
                                offsetX = -1;
                                offsetY = -6;
                                drawActorFrame(i, 5, 5);
                                break;
                            case 3:
                                drawActorFrame(i, 4, 5);
                        }
                }
                break;
            case 11:
                switch(this.actorState[i]) {
                    case 1:
                        drawActorFrame(i, 0, 6);
                        break;
                    case 2:
                        switch(this.actorFrame[i]) {
                            case 1:
                                drawActorFrame(i, 1, 10);
                                break;
                            case 2:
                                drawActorFrame(i, 2, 9);
                        }
                        break;
                    case 10:
                        switch(this.actorFrame[i]) {
                            case 1:
                            case 4:
                                drawActorFrame(i, 3, 6);
                                break;
                            case 2:
                                drawActorFrame(i, 3, 6);
                                break;
                            case 3:
                                drawActorFrame(i, 4, 17);
                        }
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 8;
                                offsetY = -14;
                                drawActorFrame(i, 5, 0);
                                break;
                            case 2:
                                offsetX = 0;
                                offsetY = -6;
                                drawActorFrame(i, 6, 0);
                                break;
                            case 3:
                                drawActorFrame(i, 7, 0);
                        }
                }
                break;
            case 12:
                if (this.actorState[i] != 0) {
                    drawFrame(this.monsterEffectImages, 5, this.anchorX[i] - 4 - this.cameraX, this.anchorY[i] - this.cameraY, Graphics.BOTTOM | Graphics.LEFT);
                }

                switch(this.actorState[i]) {
                    case 5:
                        switch(this.actorFrame[i]) {
                            case 1:
                                drawActor(i, 0, 3, 3);
                                break;
                            case 2:
                                drawActor(i, 1, 3, -4);
                        }
                        break;
                    case 10:
                        if (this.actorFrame[i] % 2 == 0) {
                            drawActor(i, 2, 7, -4);
                        } else {
                            drawActor(i, 3, 2, -4);
                        }

                        // Drawing it again after the body in states 10 and 30 puts it on top of
                        // the sprite.
                        drawFrame(this.monsterEffectImages, 5, this.anchorX[i] - 4 - this.cameraX, this.anchorY[i] - this.cameraY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 10;
                                offsetY = -4;
                                drawActor(i, 1, 3, -4);
                                break;
                            case 2:
                                offsetX = -2;
                                offsetY = 2;
                                drawActor(i, 4, 3, -2);
                        }

                        drawFrame(this.monsterEffectImages, 5, this.anchorX[i] - 4 - this.cameraX, this.anchorY[i] - this.cameraY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 34:
                        switch(this.actorFrame[i]) {
                            case 1:
                                drawActor(i, 1, 3, -4);
                                break;
                            case 2:
                                drawActor(i, 0, 3, 3);
                        }
                }
                break;
            case 13:
                if (this.actorState[i] != 0) {
                    drawFrame(this.monsterEffectImages, 5, this.anchorX[i] - 4 - this.cameraX, this.anchorY[i] - this.cameraY, Graphics.BOTTOM | Graphics.LEFT);
                }

                switch(this.actorState[i]) {
                    case 10:
                        switch(this.actorFrame[i]) {
                            case 1:
                            case 8:
                                drawActor(i, 0, 3, -1);
                                break;
                            case 2:
                            case 7:
                                drawActor(i, 1, 2, -5);
                                break;
                            case 3:
                            case 6:
                                drawActorFrame(i, 2, -1);
                                break;
                            case 4:
                                drawActorFrame(i, 3, -1);
                                drawActor(i, 6, -26, -8);
                                break;
                            case 5:
                                drawActorFrame(i, 2, -1);
                                drawActor(i, 7, -20, -9);
                        }
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 9;
                                offsetY = -11;
                                drawActorFrame(i, 4, -2);
                                break;
                            case 2:
                                offsetX = -7;
                                offsetY = -4;
                                drawActorFrame(i, 5, -2);
                                break;
                            case 3:
                                drawActorFrame(i, 4, 5);
                        }
                }
                break;
            case 14:
                switch(this.actorState[i]) {
                    case 1:
                        drawActorFrame(i, 0, 0);
                        break;
                    case 2:
                        switch(this.actorFrame[i]) {
                            case 1:
                                drawActorFrame(i, 0, 0);
                                break;
                            case 2:
                                drawActorFrame(i, 1, 0);
                                break;
                            case 3:
                                drawActorFrame(i, 2, 0);
                        }
                        break;
                    case 10:
                        switch(this.actorFrame[i]) {
                            case 1:
                            case 3:
                            case 5:
                                drawActorFrame(i, 3, 0);
                                break;
                            case 2:
                            case 4:
                                drawActorFrame(i, 2, 0);
                                break;
                            case 6:
                            case 8:
                                drawActorFrame(i, 4, -7);
                                drawSpriteFrame(this.monsterEffectImages, 4, this.posX[i], 31, this.spriteWidth[i], this.posY[i], -7, this.facing[i]);
                                break;
                            case 7:
                            case 9:
                                drawActorFrame(i, 5, 1);
                                drawSpriteFrame(this.monsterEffectImages, 3, this.posX[i], 17, this.spriteWidth[i], this.posY[i], 0, this.facing[i]);
                        }
                        break;
                    case 30:
                        switch(this.actorFrame[i]) {
                            case 1:
                                offsetX = 34;
                                offsetY = -6;
                                drawActorFrame(i, 6, -1);
                                break;
                            case 2:
                                offsetX = 28;
                                offsetY = 0;
                                drawActorFrame(i, 7, -1);
                                break;
                            case 3:
                                drawActorFrame(i, 6, -1);
                        }
                }
                break;
            // An unknown kind returns here, so it also gets no health bar or overlay.
            default:
                return;
        }

        int startX = 0;
        int barHeight = monsterData[kind][8];
        // 0x1e is state 30, the same state whose cases above set offsetX and offsetY. In this
        // state the hit overlay replaces the health bar. In all other states the bar is drawn only
        // when heuristicDistance to unit 0 is at most 80.
        if (this.actorState[i] == 0x1e) {
            // With stunState 2 and stunTimer past 2, monsterEffectImages[6] cycles through frames 0 to 3.
            // Otherwise actorFrame 1 shows hud frame 4 and actorFrame 2 shows frame 3, at this kind's
            // offsets. actorFrame 3 shows no overlay.
            if (this.stunState[i] == 2 && this.stunTimer[i] > 2) {
                int frame = this.stunTimer[i] % 4;
                int frameAnchor = 0;
                // The cycling frame sits 8 px above posY - barHeight, the height the health bar
                // uses.
                drawImageFrame(this.monsterEffectImages[6], this.posX[i] - this.cameraX, this.posY[i] - barHeight - 8 - this.cameraY, frame, 21);
            } else if (this.actorFrame[i] == 1 || this.actorFrame[i] == 2) {
                int frame = 4;
                if (this.actorFrame[i] == 2) {
                    frame = 3;
                }

                drawSpriteFrame(this.monsterEffectImages, frame, this.posX[i], offsetX, this.spriteWidth[i], this.posY[i], offsetY, this.facing[i]);
            }
        } else if (heuristicDistance(this.posX[0], this.posY[0], this.posX[i], this.posY[i]) <= 80) {
            // health bar, colored by the level difference
            int barWidth = this.health[i] * 25 / (monsterData[kind][0] * 8);
            int levelGap;
            int color;
            // levelGap is monsterData[kind][5] minus actorLevel[0]. A gap below 3, negative ones
            // included, gives 0x99CC00; a gap above 3 gives 0xCC3300; a gap of exactly 3 gives
            // 0xFF9900.
            if ((levelGap = monsterData[kind][5] - this.actorLevel[0]) < 3) {
                color = 10079232;
            } else if (levelGap > 3) {
                color = 13382400;
            } else {
                color = 16750848;
            }

            this.graphics.setColor(color);
            // drawRect outlines width + 1 by height + 1 pixels, so the 26 by 5 outline encloses
            // the 25-pixel fill at full health. Both sit 8 px above posY - barHeight.
            this.graphics.drawRect(this.posX[i] - this.cameraX, this.posY[i] - barHeight - 8 - this.cameraY, 25, 4);
            this.graphics.fillRect(this.posX[i] - this.cameraX, this.posY[i] - barHeight - 8 - this.cameraY, barWidth, 4);
        }
    }

    // Draws the current frame of the actor at spIndex, chosen by its kind, state and hit counter.
    public final void drawBoss(int spIndex) {
        // Kinds other than 15 to 19 draw nothing. Within each kind, a state or hit count with no
        // case also draws nothing, so the sprite is absent for that call.
        switch (spriteKind[spIndex]) {
            case 15: // '\017'
            {
                // Slot 1 controls the visibility of every kind-15 actor. While slot 1 is in state
                // 30, nothing of this kind is drawn on even hit counts of slot 1, which gives a
                // blink: counts 0, 2 and 4 are hidden, and 1, 3 and 5 are drawn.
                if (actorState[1] == 30 && actorFrame[1] % 2 == 0) {
                    return;
                }
                // Only slots strictly between 1 and stage - 1 use their own state. Slot 1 and slot
                // stage - 1 are drawn from slot 1's state below. For example, with stage 6, slots
                // 2 to 4 take this path.
                if (1 < spIndex && spIndex < stage - 1) {
                    switch (actorState[spIndex]) {
                        case 2: // '\002'
                            drawActorFrame(spIndex, 2, 3);
                            return;

                        case 30: // '\036'
                            if (actorFrame[spIndex] == 1) {
                                drawActorFrame(spIndex, 4, 3);
                                drawSpriteFrame(effectImages, 11, posX[spIndex], -7, spriteWidth[spIndex], posY[spIndex], 7, facing[spIndex]);
                                return;
                            }
                            // Hit counts 2 to 6 reuse the state 2 pose. Count 1 adds the effect
                            // overlay, and 7 switches to a separate drawActor frame. Any other
                            // count, including 0 and values above 7, draws nothing.
                            if (actorFrame[spIndex] <= 6) {
                                drawActorFrame(spIndex, 2, 3);
                                return;
                            }
                            if (actorFrame[spIndex] == 7) {
                                drawActor(spIndex, 5, -1, -1);
                                return;
                            }
                            break;
                    }
                    return;
                }
                // Slots reaching this switch other than 1 and stage - 1 fall through it and draw
                // nothing. This covers slot 0 and any slot at or beyond stage.
                switch (actorState[1]) {
                    case 1: // '\001'
                    case 2: // '\002'
                    case 30: // '\036'
                    case 31: // '\037'
                        // In state 31 the end slots are also hidden on slot 1's hit counts 1 and
                        // 3, on top of the state 30 blink checked above.
                        if (actorState[1] == 31) {
                            if (actorFrame[1] == 1) {
                                return;
                            }
                            if (actorFrame[1] == 3) {
                                return;
                            }
                        }
                        if (spIndex == 1) {
                            // Frame 1 is drawn on hit counts divisible by 3 (0, 3, 6) and frame 0
                            // on all others (1, 2, 4, 5).
                            if (actorFrame[spIndex] % 3 == 0) {
                                drawActorFrame(spIndex, 1, 3);
                                return;
                            }
                            drawActorFrame(spIndex, 0, 3);
                            return;
                        }
                        if (spIndex == stage - 1) {
                            drawActorFrame(spIndex, 3, 3);
                            return;
                        }
                        break;
                }
                return;
            }

            case 19: // '\023'
                switch (actorState[spIndex]) {
                    case 1: // '\001'
                    case 2: // '\002'
                        // Even counts, including 0, use frame 0 and odd counts use frame 1, so the
                        // pose changes whenever the counter's parity does. Each frame has its own
                        // offset pair.
                        if (actorFrame[spIndex] % 2 == 0) {
                            drawActorAt(spIndex, 0, 15, 0);
                            return;
                        } else {
                            drawActorAt(spIndex, 1, 0, 16);
                            return;
                        }

                    case 10: // '\n'
                        switch (actorFrame[spIndex]) {
                            case 1: // '\001'
                                drawActorAt(spIndex, 1, 0, 16);
                                return;

                            case 2: // '\002'
                            case 4: // '\004'
                                drawActorAt(spIndex, 2, 15, 0);
                                // Counts 2 and 4 pair frame 2 with hud image 4, and counts 3 and 5
                                // pair frame 1 with hud image 3. The overlay always uses facing 1,
                                // whatever this actor's facing.
                                drawSpriteFrame(monsterEffectImages, 4, posX[spIndex], -10, spriteWidth[spIndex], posY[spIndex], 7, 1);
                                return;

                            case 3: // '\003'
                            case 5: // '\005'
                                drawActorAt(spIndex, 1, 0, 16);
                                drawSpriteFrame(monsterEffectImages, 3, posX[spIndex], -35, spriteWidth[spIndex], posY[spIndex], 35, 1);
                                return;
                        }
                        return;

                    case 15: // '\017'
                        switch (actorFrame[spIndex]) {
                            case 1: // '\001'
                            case 3: // '\003'
                            case 5: // '\005'
                            case 7: // '\007'
                                // Odd hit counts from 1 to 7 draw two frames together. Counts 2
                                // and 6 draw a different pair, count 4 draws a single frame, and
                                // any other count draws nothing.
                                drawActorAt(spIndex, 2, 15, 5);
                                drawActorAt(spIndex, 5, 18, 8);
                                return;

                            case 2: // '\002'
                            case 6: // '\006'
                                drawActorAt(spIndex, 1, 0, 16);
                                drawActorAt(spIndex, 6, 41, 45);
                                return;

                            case 4: // '\004'
                                drawActorAt(spIndex, 1, 0, 16);
                                return;
                        }
                        break;

                    case 30: // '\036'
                        switch (actorFrame[spIndex]) {
                            case 1: // '\001'
                                drawActorAt(spIndex, 3, 0, 5);
                                drawSpriteFrame(monsterEffectImages, 4, posX[spIndex], 18, spriteWidth[spIndex], posY[spIndex], -20, 1);
                                return;

                            case 2: // '\002'
                                drawActorAt(spIndex, 4, 0, 5);
                                drawSpriteFrame(monsterEffectImages, 3, posX[spIndex], 0, spriteWidth[spIndex], posY[spIndex], -12, 1);
                                return;

                            case 3: // '\003'
                                drawActorAt(spIndex, 3, 0, 5);
                                // Hit count 3 draws the body only, with no overlay. The break
                                // leaves both switches and the method ends.
                                break;
                        }
                        break;
                }
                break;

            case 17: // '\021'
                switch (actorState[spIndex]) {
                    case 1: // '\001'
                        if (actorFrame[spIndex] % 2 == 0) {
                            drawActorFrame(spIndex, 0, 9);
                            return;
                        } else {
                            drawActorFrame(spIndex, 1, 8);
                            return;
                        }

                    case 10: // '\n'
                        // The parity test is the reverse of state 1's. Odd counts draw frame 2,
                        // and even counts, including 0, draw frame 3.
                        if (actorFrame[spIndex] % 2 > 0) {
                            drawActorFrame(spIndex, 2, 9);
                            return;
                        } else {
                            drawActorFrame(spIndex, 3, 3);
                            return;
                        }

                    case 2: // '\002'
                        switch (actorFrame[spIndex]) {
                            case 1: // '\001'
                                drawActorFrame(spIndex, 6, 20);
                                // Hit counts 1 to 3 keep body frame 6 and step through effect
                                // images 0, 1 and 2, each with its own horizontal offset.
                                drawSpriteFrame(effectImages, 0, posX[spIndex], -1, spriteWidth[spIndex], posY[spIndex], 0, facing[spIndex]);
                                return;

                            case 2: // '\002'
                                drawActorFrame(spIndex, 6, 20);
                                drawSpriteFrame(effectImages, 1, posX[spIndex], -26, spriteWidth[spIndex], posY[spIndex], 0, facing[spIndex]);
                                return;

                            case 3: // '\003'
                                drawActorFrame(spIndex, 6, 20);
                                drawSpriteFrame(effectImages, 2, posX[spIndex], -61, spriteWidth[spIndex], posY[spIndex], 0, facing[spIndex]);
                                return;
                        }
                        return;

                    case 15: // '\017'
                        switch (actorFrame[spIndex]) {
                            case 1: // '\001'
                                drawActor(spIndex, 4, 8, 1);
                                return;

                            case 2: // '\002'
                                drawActorFrame(spIndex, 5, 10);
                                drawSpriteFrame(effectImages, 1, posX[spIndex], 4, spriteWidth[spIndex], posY[spIndex], 15, facing[spIndex]);
                                return;

                            case 3: // '\003'
                                drawActor(spIndex, 7, 9, 1);
                                drawSpriteFrame(effectImages, 18, posX[spIndex], 23, spriteWidth[spIndex], posY[spIndex], -63, facing[spIndex]);
                                return;

                            case 4: // '\004'
                                drawActorFrame(spIndex, 8, 5);
                                drawSpriteFrame(effectImages, 19, posX[spIndex], 23, spriteWidth[spIndex], posY[spIndex], -66, facing[spIndex]);
                                return;

                            case 5: // '\005'
                                drawActor(spIndex, 7, 9, 1);
                                drawSpriteFrame(effectImages, 20, posX[spIndex], 23, spriteWidth[spIndex], posY[spIndex], -63, facing[spIndex]);
                                return;

                            case 6: // '\006'
                                drawActor(spIndex, 9, 10, 3);
                                drawSpriteFrame(bossEffectImages, 0, posX[spIndex], -9, spriteWidth[spIndex], posY[spIndex], 2, facing[spIndex]);
                                return;

                            case 7: // '\007'
                                drawActor(spIndex, 9, 10, 3);
                                drawSpriteFrame(bossEffectImages, 1, posX[spIndex], -3, spriteWidth[spIndex], posY[spIndex], 2, facing[spIndex]);
                                return;
                        }
                        return;

                    // State 30 is the only state that leaves this switch. It goes on to the shared
                    // hit-counter switch below, while every unlisted state returns through default
                    // without drawing. A new state added here must return, or it will reach that
                    // block too.
                    case 30: // '\036'
                        break;

                    default:
                        return;
                }
                // This is reached only with actorState equal to 30. Hit counts 1 and 3 both draw frame
                // 10, only 1 and 2 add a hud overlay, and any other count draws nothing.
                switch (actorFrame[spIndex]) {
                    case 1: // '\001'
                        drawActorFrame(spIndex, 10, 3);
                        drawSpriteFrame(monsterEffectImages, 4, posX[spIndex], 26, spriteWidth[spIndex], posY[spIndex], -18, facing[spIndex]);
                        return;

                    case 2: // '\002'
                        drawActorFrame(spIndex, 11, 3);
                        drawSpriteFrame(monsterEffectImages, 3, posX[spIndex], 19, spriteWidth[spIndex], posY[spIndex], -11, facing[spIndex]);
                        return;

                    case 3: // '\003'
                        drawActorFrame(spIndex, 10, 3);
                        return;
                }
                return;

            case 18: // '\022'
                switch (actorState[spIndex]) {
                    case 1: // '\001'
                        switch (actorFrame[spIndex]) {
                            case 3: // '\003'
                                // This is the same frame and offsets as state 24 with hit count 2.
                                drawActor(spIndex, 3, -10, -7);
                                // Drawing here also advances the actor. While screenMode is 115, a
                                // hit counter of 3 becomes 4 right after this frame is drawn, so
                                // the next call takes the case 4 branch. Any redraw in that mode
                                // changes this state, even one made without stepping the game.
                                if (screenMode == 115) {
                                    actorFrame[spIndex] = 4;
                                    return;
                                } else {
                                    return;
                                }

                            case 4: // '\004'
                                drawActor(spIndex, 2, -2, -4);
                                // While screenMode is 115, the hit-4 pose is drawn once and then
                                // actorState moves to 2, so the next call draws the alternating state
                                // 2 poses. In any other screen mode the actor stays in this pose.
                                if (screenMode == 115) {
                                    actorState[spIndex] = 2;
                                }
                                return;
                        }
                        return;

                    case 2: // '\002'
                        if (actorFrame[spIndex] % 2 == 0) {
                            drawActor(spIndex, 0, 1, -4);
                            return;
                        } else {
                            drawActor(spIndex, 1, 0, -4);
                            return;
                        }

                    case 10: // '\n'
                        switch (actorFrame[spIndex]) {
                            case 1: // '\001'
                                drawActor(spIndex, 4, 4, -3);
                                return;

                            case 2: // '\002'
                                drawActor(spIndex, 5, 0, -2);
                                return;
                        }
                        return;

                    case 15: // '\017'
                        switch (actorFrame[spIndex]) {
                            case 1: // '\001'
                                drawActorFrame(spIndex, 7, -1);
                                // These overlays take slot 0's position, width and facing rather
                                // than this actor's. They follow slot 0, while the actor frame
                                // itself is drawn at spIndex.
                                drawSpriteFrame(bossEffectImages, 2, posX[0], -8, spriteWidth[0], posY[0], 0, facing[0]);
                                return;

                            case 2: // '\002'
                                drawActorFrame(spIndex, 8, -1);
                                drawSpriteFrame(bossEffectImages, 3, posX[0], -8, spriteWidth[0], posY[0], 0, facing[0]);
                                return;

                            case 3: // '\003'
                                drawActorFrame(spIndex, 8, -1);
                                // Hit counts 3 and 4 share frame 8 with no overlay. Counts 1 and 2
                                // add an icon at slot 0's position.
                                return;

                            case 4: // '\004'
                                drawActorFrame(spIndex, 8, -1);
                                return;
                        }
                        return;

                    case 24: // '\030'
                        switch (actorFrame[spIndex]) {
                            case 1: // '\001'
                                drawActor(spIndex, 2, -2, -4);
                                return;

                            case 2: // '\002'
                                drawActor(spIndex, 3, -10, -7);
                                return;
                        }
                        return;

                    case 30: // '\036'
                        switch (actorFrame[spIndex]) {
                            case 1: // '\001'
                                drawActor(spIndex, 9, 6, -6);
                                drawSpriteFrame(monsterEffectImages, 4, posX[spIndex], 19, spriteWidth[spIndex], posY[spIndex], -19, facing[spIndex]);
                                return;

                            case 2: // '\002'
                                drawActor(spIndex, 10, 6, -6);
                                drawSpriteFrame(monsterEffectImages, 3, posX[spIndex], 9, spriteWidth[spIndex], posY[spIndex], -10, facing[spIndex]);
                                return;
                        }
                        return;
                }
                return;

            case 16: // '\020'
                switch (actorState[spIndex]) {
                    case 10: // '\n'
                        switch (actorFrame[spIndex]) {
                            case 1: // '\001'
                                drawActorFrame(spIndex, 2, 5);
                                return;

                            case 2: // '\002'
                                // The body, icon image and hud image are drawn in that order, all
                                // placed from this actor's position and facing.
                                drawActor(spIndex, 0, 0, 4);
                                drawSpriteFrame(bossEffectImages, 0, posX[spIndex], -2, spriteWidth[spIndex], posY[spIndex], 2, facing[spIndex]);
                                drawSpriteFrame(monsterEffectImages, 4, posX[spIndex], 19, spriteWidth[spIndex], posY[spIndex], -5, facing[spIndex]);
                                return;

                            case 3: // '\003'
                                drawActorFrame(spIndex, 1, 4);
                                drawSpriteFrame(bossEffectImages, 1, posX[spIndex], 5, spriteWidth[spIndex], posY[spIndex], 2, facing[spIndex]);
                                drawSpriteFrame(monsterEffectImages, 3, posX[spIndex], 10, spriteWidth[spIndex], posY[spIndex], 2, facing[spIndex]);
                                return;
                        }
                        return;

                    case 15: // '\017'
                        drawActorFrame(spIndex, 1, 4);
                        return;

                    case 30: // '\036'
                        switch (actorFrame[spIndex]) {
                            case 1: // '\001'
                                drawActorFrame(spIndex, 3, 9);
                                drawSpriteFrame(monsterEffectImages, 4, posX[spIndex], 43, spriteWidth[spIndex], posY[spIndex], -4, facing[spIndex]);
                                return;

                            case 2: // '\002'
                                drawActorFrame(spIndex, 4, 9);
                                drawSpriteFrame(monsterEffectImages, 3, posX[spIndex], 27, spriteWidth[spIndex], posY[spIndex], -1, facing[spIndex]);
                                return;
                        }
                        return;

                    case 2: // '\002'
                        switch (actorFrame[spIndex]) {
                            case 1: // '\001'
                                drawActorFrame(spIndex, 1, 4);
                                return;

                            case 2: // '\002'
                                drawActorFrame(spIndex, 2, 5);
                                return;
                        }
                        return;

                    case 1: // '\001'
                        drawActor(spIndex, 0, 0, 4);
                        return;
                }
                break;

        }
    }
  public final void drawCharacter() {
    // This frame is drawn before the state-24 check below, so it stays visible on ticks where the
    // player is skipped.
    if (rageTimer > 0) {
      int
          footY = -actorHeights[0] - 6;
      if (animCounter % 2 == 0)
        footY -= 2;

      drawSpriteFrame(heroImages, 29,
          posX[0], 3, spriteWidth[0],
          posY[0], footY, facing[0]);
    }
    int frameMod;
    // In state 24 the player is skipped on every even counter value, so it shows only on
    // alternating ticks.
    if (specialMove == 24 && counter % 2 == 0)
      return;
    // Many states alternate between two frames by the parity of actorFrame[0]. Any odd value,
    // negative ones included, takes the second frame.
    frameMod = actorFrame[0] % 2;
    // Unknown actorState values draw nothing. Within each state, actorFrame[0] selects the step, and
    // unlisted steps draw nothing.
    switch (actorState[0]) {
      default:
        return;

      case 2: // '\002'
        if (frameMod == 0)
          drawPlayerSprite(9, 10);
        else
          drawPlayerSprite(10, 10);
        return;

      case 1: // '\001'
        if (frameMod == 0)
          drawPlayerSprite(7, 12);
        else
          drawPlayerSprite(8, 12);
        return;

      case 4: // '\004'
        switch (actorFrame[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(19, 3);
            break;

          case 2: // '\002'
            drawPlayerSprite(20, 4);
            break;

          case 3: // '\003'
          case 4: // '\004'
          case 5: // '\005'
          case 6: // '\006'
            drawPlayerSprite(21, 9);
            break;

          case 7: // '\007'
            drawPlayerSprite(20, 4);
            break;

          case 8: // '\b'
            drawPlayerSprite(8, 12);
            break;
        }
        return;

      case 5: // '\005'
      case 34: // '"'
        if (frameMod == 0)
          drawPlayerFrame(52, 1, 1);
        else
          drawPlayerFrame(53, 1, 1);
        return;

      case 6: // '\006'
        switch (actorFrame[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(14, 5);
            break;

          case 2: // '\002'
            drawPlayerSprite(15, 10);
            break;

          case 3: // '\003'
            drawPlayerSprite(16, 9);
            break;

          case 4: // '\004'
            drawPlayerSprite(17, 6);
            break;

          case 5: // '\005'
            drawSpriteFrame(effectImages, 39,
                posX[0], -6, spriteWidth[0],
                posY[0], 6, facing[0]);
            drawPlayerSprite(17, 6);
            break;

          case 6: // '\006'
            drawSpriteFrame(effectImages, 40,
                posX[0], -8, spriteWidth[0],
                posY[0], 9, facing[0]);
            drawPlayerSprite(18, 5);
            break;

          case 7: // '\007'
            drawSpriteFrame(effectImages, 39,
                posX[0], -6, spriteWidth[0],
                posY[0], 8, facing[0]);
            drawPlayerSprite(4, 5);
            break;
        }
        return;

      case 7: // '\007'
      case 32: // ' '
        switch (actorFrame[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(4, 6);
            break;

          case 2: // '\002'
            drawPlayerSprite(5, 5);
            break;

          case 3: // '\003'
            drawPlayerSprite(14, 7);
            break;

          case 4: // '\004'
            drawPlayerSprite(15, 10);
            break;

          case 5: // '\005'
            drawPlayerSprite(16, 17);
            break;

          case 6: // '\006'
            drawPlayerSprite(18, 6);
            break;

          case 7: // '\007'
            drawPlayerSprite(4, 5);
            break;
        }
        return;

      case 8: // '\b'
      case 28: // '\034'
        switch (actorFrame[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(20, 4);
            break;

          case 2: // '\002'
            drawPlayerSprite(19, 3);
            break;

          case 3: // '\003'
            drawPlayerSprite(30, 2);
            // Only state 8 adds these two images; state 28 shares the body frames without them.
            if (actorState[0] == 8)
              drawImageAt(effectImages[1],
                  (posX[0] + spriteWidth[0] / 2) - cameraX - 11,
                  posY[0] - cameraY - 6);
            break;

          case 4: // '\004'
            drawPlayerSprite(31, 0);
            if (actorState[0] == 8)
              drawImageAt(effectImages[2],
                  (posX[0] + spriteWidth[0] / 2) - cameraX - 7,
                  posY[0] - cameraY + 13);
            break;

          case 5: // '\005'
            drawPlayerSprite(32, 7);
            break;
        }
        return;

      case 9: // '\t'
        switch (actorFrame[0]) {
          default:
            return;

          case 2: // '\002'
          case 3: // '\003'
            drawPlayerSprite(34, 11);
            break;

          case 1: // '\001'
          case 4: // '\004'
            drawPlayerSprite(33, 7);
            break;
        }
        return;

      case 10: // '\n'
        switch (actorFrame[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(11, 6);
            drawSpriteFrame(effectImages, 0,
                posX[0], -28, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 2: // '\002'
            drawPlayerSprite(12, 7);
            drawSpriteFrame(effectImages, 1, posX[0], -20, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 3: // '\003'
            drawPlayerSprite(13, 11);
            drawSpriteFrame(effectImages, 2, posX[0], -13, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 4: // '\004'
            drawPlayerSprite(8, 12);
            break;
        }
        return;

      case 11: // '\013'
        switch (actorFrame[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(28, 3);
            break;

          case 2: // '\002'
            drawPlayerOffset(29, 2, 2);
            drawSpriteFrame(effectImages, 0,
                posX[0], -34, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 3: // '\003'
          case 4: // '\004'
            drawPlayerOffset(29, 2, 2);
            drawSpriteFrame(effectImages, 1, posX[0], -24, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 5: // '\005'
            drawPlayerSprite(28, 3);
            drawSpriteFrame(effectImages, 2, posX[0], -16, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

        }
        return;

      case 12: // '\f'
        switch (actorFrame[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(20, 4);
            break;

          case 2: // '\002'
            drawPlayerSprite(19, 3);
            break;

          case 3: // '\003'
            drawPlayerSprite(30, 2);
            drawSpriteFrame(effectImages, 1, posX[0], -4, spriteWidth[0],
                posY[0], 11, facing[0]);
            break;

          case 4: // '\004'
            drawPlayerSprite(41, 20);
            drawSpriteFrame(effectImages, 2, posX[0], -8, spriteWidth[0],
                posY[0], 19, facing[0]);
            break;

          case 5: // '\005'
            drawPlayerSprite(31, 0);
            break;

          case 6: // '\006'
            drawPlayerSprite(32, 7);
            break;

          case 7: // '\007'
            drawPlayerSprite(8, 12);
            break;
        }
        return;

      case 13: // '\r'
        switch (actorFrame[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(22, 8);
            drawSpriteFrame(effectImages, 0,
                posX[0], -26, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 2: // '\002'
            drawPlayerSprite(23, 2);
            drawSpriteFrame(effectImages, 1, posX[0], -9, spriteWidth[0],
                posY[0], 9, facing[0]);
            break;

          case 3: // '\003'
            drawPlayerSprite(27, 10);
            drawSpriteFrame(effectImages, 2, posX[0], 0, spriteWidth[0],
                posY[0], 24, facing[0]);
            break;

          case 4: // '\004'
            drawPlayerSprite(12, 7);
            break;

          case 5: // '\005'
            drawPlayerSprite(13, 11);
            break;

          case 6: // '\006'
            drawPlayerSprite(8, 12);
            break;
        }
        return;

      case 14: // '\016'
        switch (actorFrame[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(22, 8);
            drawSpriteFrame(effectImages, 0,
                posX[0], -26, spriteWidth[0],
                posY[0], 6, facing[0]);
            break;

          case 2: // '\002'
            drawPlayerSprite(23, 2);
            drawSpriteFrame(effectImages, 1, posX[0], -9, spriteWidth[0],
                posY[0], 17, facing[0]);
            break;

          case 3: // '\003'
            drawPlayerSprite(24, 10);
            drawSpriteFrame(effectImages, 2, posX[0], -2, spriteWidth[0],
                posY[0], 29, facing[0]);
            break;

          case 4: // '\004'
            drawPlayerSprite(25, 6);
            break;

          case 5: // '\005'
            drawPlayerSprite(26, 6);
            break;

          case 6: // '\006'
            drawPlayerSprite(8, 12);
            break;

        }
        return;

      case 19: // '\023'
        // Steps 1 and 2 have their own frames; steps 0 and below draw nothing.
        if (actorFrame[0] < 3) {
          if (actorFrame[0] == 1) {
            drawPlayerSprite(48, 7);
            drawSpriteFrame(effectImages, 0,
                posX[0], -19, spriteWidth[0],
                posY[0], 0, facing[0]);
            return;
          }
          if (actorFrame[0] == 2) {
            drawPlayerSprite(49, 5);
            drawSpriteFrame(effectImages, 15,
                posX[0], 22, spriteWidth[0],
                posY[0], 0, facing[0]);
            return;
          }
          break;
        }
        if (actorFrame[0] % 2 == 0)
          drawPlayerSprite(40, 7);
        else
          drawPlayerSprite(4, 5);

        // Every three steps move the effect 18 pixels further out: steps 3-5 add 0, 6-8 add 18,
        // 9-11 add 36. Step 7, for example, gives (7 - 3) % 3 = 1, so effect 5 is drawn at offsetX
        // 44.
        int
            swingOffset = 18 * ((actorFrame[0] - 3) / 3);
        if (actorFrame[0] <= 10) {
          switch ((actorFrame[0] - 3) % 3) {
            case 0: // '\0'
              drawSpriteFrame(effectImages, 15,
                  posX[0], 21 + swingOffset, spriteWidth[0],
                  posY[0], 0, facing[0]);
              break;

            case 1: // '\001'
              drawSpriteFrame(effectImages, 5,
                  posX[0], 26 + swingOffset, spriteWidth[0],
                  posY[0], 0, facing[0]);
              break;

            case 2: // '\002'
              drawSpriteFrame(effectImages, 7,
                  posX[0], 25 + swingOffset, spriteWidth[0],
                  posY[0], 0, facing[0]);
              drawSpriteFrame(effectImages, 16, posX[0], 36 + swingOffset, spriteWidth[0],
                  posY[0], 0, facing[0]);
              break;

          }
          return;
        }
        // Step 11 keeps only effect 7, at offsetX 61. From step 12 on, only the body is drawn.
        if (actorFrame[0] == 11)
          drawSpriteFrame(effectImages, 7,
              posX[0], 25 + swingOffset, spriteWidth[0],
              posY[0], 0, facing[0]);
        return;

      case 20: // '\024'
        switch (actorFrame[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(33, 7);
            break;

          case 2: // '\002'
            drawPlayerSprite(34, 11);
            drawSpriteFrame(effectImages, 26,
                posX[0], 16, spriteWidth[0],
                posY[0], -9, facing[0]);
            break;

          case 3: // '\003'
            drawPlayerSprite(34, 11);
            drawSpriteFrame(effectImages, 29,
                posX[0], 3, spriteWidth[0],
                posY[0], 1, facing[0]);
            break;

          case 4: // '\004'
            drawPlayerSprite(34, 11);
            drawSpriteFrame(effectImages, 10, posX[0], 26, spriteWidth[0],
                posY[0], -9, facing[0]);
            drawSpriteFrame(effectImages, 28,
                posX[0], 10, spriteWidth[0],
                posY[0], -4, facing[0]);
            break;

          case 5: // '\005'
            drawPlayerSprite(34, 11);
            drawSpriteFrame(effectImages, 9, posX[0], 44, spriteWidth[0],
                posY[0], -9, facing[0]);
            break;

          case 6: // '\006'
            drawPlayerSprite(34, 11);
            drawSpriteFrame(effectImages, 8, posX[0], 67, spriteWidth[0],
                posY[0], -10, facing[0]);
            drawSpriteFrame(effectImages, 6,
                posX[0], 87, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 7: // '\007'
            drawPlayerSprite(34, 11);
            drawSpriteFrame(effectImages, 8, posX[0], 108, spriteWidth[0],
                posY[0], -10, facing[0]);
            drawSpriteFrame(effectImages, 6,
                posX[0], 128, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;
        }
        return;

      case 21: // '\025'
        switch (actorFrame[0]) {
          default:
            return;

          case 2: // '\002'
          case 4: // '\004'
            drawPlayerSprite(37, 14);
            // Steps 2 and 4 draw image 11 through drawSpriteImage, which never flips it. Steps 1
            // and 3 draw the same image flipped when facing is 0.
            drawSpriteImage(effectImages[11],
                posX[0], -8, spriteWidth[0],
                posY[0], 1, facing[0]);
            break;

          case 1: // '\001'
          case 3: // '\003'
            drawPlayerSprite(36, 14);
            drawSpriteFrame(effectImages, 11, posX[0], -8, spriteWidth[0],
                posY[0], 1, facing[0]);
            break;

          case 5: // '\005'
            drawPlayerSprite(22, 8);
            break;

          case 6: // '\006'
            drawPlayerSprite(23, 2);
            break;

          case 7: // '\007'
            drawPlayerSprite(24, 10);
            break;

          case 8: // '\b'
            drawPlayerSprite(25, 6);
            break;

          case 9: // '\t'
            drawPlayerSprite(50, 3);
            drawSpriteFrame(effectImages, 3, posX[0], 17, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 10: // '\n'
            drawPlayerSprite(50, 3);
            drawSpriteFrame(effectImages, 7, posX[0], 79, spriteWidth[0],
                posY[0], 0, facing[0]);
            drawSpriteFrame(effectImages, 4, posX[0], 40, spriteWidth[0],
                posY[0], 0, facing[0]);
            drawSpriteFrame(effectImages, 3,
                posX[0], 24, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 11: // '\013'
            drawPlayerSprite(51, 4);
            drawSpriteFrame(effectImages, 6,
                posX[0], 51, spriteWidth[0],
                posY[0], 0, facing[0]);
            drawSpriteFrame(effectImages, 4,
                posX[0], 31, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 12: // '\f'
            drawPlayerSprite(50, 3);
            drawSpriteFrame(effectImages, 5, posX[0], 35, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 13: // '\r'
            drawPlayerSprite(51, 4);
            break;
        }
        return;

      case 22: // '\026'
        // Effect 14 switches each step between the helper that flips on facing 0 and the one that
        // never flips.
        if (actorFrame[0] % 2 == 0)
          drawSpriteFrame(effectImages, 14,
              posX[0], -7, spriteWidth[0],
              posY[0], -4, facing[0]);
        else
          drawSpriteImage(effectImages[14],
              posX[0], -9, spriteWidth[0],
              posY[0], -5, facing[0]);
        // Below step 5 the body alternates between 36 and 37, and from step 5 on between 38 and
        // 39. Steps 5-8 add one of effects 17-20 far above the actor, and steps past 5 add 35 or
        // 36.
        if (actorFrame[0] < 5) {
          if (actorFrame[0] % 2 == 0)
            drawPlayerSprite(36, 14);
          else
            drawPlayerSprite(37, 14);
        } else if (actorFrame[0] % 2 == 0)
          drawPlayerSprite(39, 8);
        else
          drawPlayerSprite(38, 8);
        switch (actorFrame[0]) {
          case 5: // '\005'
            drawSpriteFrame(effectImages, 17,
                posX[0], -10, spriteWidth[0],
                posY[0], -68, facing[0]);
            break;

          case 6: // '\006'
            drawSpriteFrame(effectImages, 18,
                posX[0], -5, spriteWidth[0],
                posY[0], -67, facing[0]);
            break;

          case 7: // '\007'
            drawSpriteFrame(effectImages, 19,
                posX[0], -1, spriteWidth[0],
                posY[0], -67, facing[0]);
            break;

          case 8: // '\b'
            drawSpriteFrame(effectImages, 20,
                posX[0], -5, spriteWidth[0],
                posY[0], -67, facing[0]);
            break;
        }
        if (actorFrame[0] > 5)
          if (actorFrame[0] % 2 == 0)
            drawSpriteFrame(effectImages, 36,
                posX[0], 0, spriteWidth[0],
                posY[0], -62, facing[0]);
          else
            drawSpriteFrame(effectImages, 35,
                posX[0], -3, spriteWidth[0],
                posY[0], -61, facing[0]);
        return;

      case 23: // '\027'
        if (actorFrame[0] % 2 == 0)
          drawPlayerSprite(36, 14);
        else
          drawPlayerSprite(37, 14);
        // The body alternates on every step; only steps 1-5 add an effect, numbered 30 to 34.
        switch (actorFrame[0]) {
          default:
            return;

          case 1: // '\001'
            drawSpriteFrame(effectImages, 30,
                posX[0], -10, spriteWidth[0],
                posY[0], -1, facing[0]);
            break;

          case 2: // '\002'
            drawSpriteFrame(effectImages, 31,
                posX[0], -10, spriteWidth[0],
                posY[0], -1, facing[0]);
            break;

          case 3: // '\003'
            drawSpriteFrame(effectImages, 32,
                posX[0], -9, spriteWidth[0],
                posY[0], -10, facing[0]);
            break;

          case 4: // '\004'
            drawSpriteFrame(effectImages, 33,
                posX[0], -4, spriteWidth[0],
                posY[0], -24, facing[0]);
            break;

          case 5: // '\005'
            drawSpriteFrame(effectImages, 34,
                posX[0], -2, spriteWidth[0],
                posY[0], -33, facing[0]);
            break;
        }
        return;

      case 25: // '\031'
        switch (actorFrame[0]) {
          default:
            return;

          case 1: // '\001'
          case 6: // '\006'
            drawSpriteFrame(effectImages, 12,
                posX[0], -3, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 2: // '\002'
          case 5: // '\005'
            drawSpriteFrame(effectImages, 13,
                posX[0], 2, spriteWidth[0],
                posY[0], -5, facing[0]);
            break;
        }
        return;

      case 26: // '\032'
        if (actorFrame[0] < 5) {
          if (actorFrame[0] % 2 == 0) {
            drawPlayerSprite(36, 14);
            drawSpriteFrame(effectImages, 31,
                posX[0], -10, spriteWidth[0],
                posY[0], -1, facing[0]);
          } else {
            drawPlayerSprite(37, 14);
            drawSpriteFrame(effectImages, 30,
                posX[0], -10, spriteWidth[0],
                posY[0], -1, facing[0]);
          }
          return;
        }
        if (actorFrame[0] % 2 == 0)
          drawPlayerSprite(32, 7);
        else
          drawPlayerSprite(35, 7);
        return;

      case 30: // '\036'
        // frameMod is reused here as a body frame number: 44 on odd steps and 43 on even ones.
        frameMod = 44;

        if (actorFrame[0] % 2 == 0)
          frameMod = 43;
        // While stunState[0] is 2 and stunTimer[0] is past 2, a four-frame overlay cycles 45
        // pixels above posY and the body is held on frame 44.
        if (stunState[0] == 2 && stunTimer[0] > 2) {
          int frame = stunTimer[0] % 4;
          drawImageFrame(monsterEffectImages[6], posX[0] - cameraX,
              posY[0] - 37 - 8 - cameraY, frame, 21);
          frameMod = 44;
        }
        drawPlayerSprite(frameMod, 11);
        return;

      case 31: // '\037'
        if (actorFrame[0] == 1)
          drawPlayerSprite(45, 9);
        else
          drawPlayerSprite(46, 10);
        return;

      case 27: // '\033'
        drawPlayerSprite(47, 3);
        return;

      case 29: // '\035'
        if (actorFrame[0] % 2 == 0)
          drawPlayerSprite(42, 3);
        break;

      case 33: // '!'
        drawSpriteFrame(effectImages, 44,
            posX[0], -10, spriteWidth[0],
            posY[0], 3, facing[0]);
        int screenY =
            posY[0] - cameraY;
        // columns of segments from the top of the screen down to the actor
        if (actorFrame[0] == 5 || actorFrame[0] == 6) {
          // count rounds up so the column starts at or above the top edge. For example, screenY
          // 100 gives 17 segments from y -2 down to 94, the last ending at 100. A screenY of -6 or
          // less gives count 0 and nothing is drawn, because division truncates toward zero.
          int count = screenY / 6 + 1;
          int drawY = screenY - count * 6;
          int drawX = posX[0] - cameraX - 10;
          for (int n = 0; n < count; n++) {
            drawImageAt(effectImages[47],
                drawX, drawY);
            drawY += 6;
          }

        }
        // Column 47 is drawn before the body and column 45 after it, so the first sits behind the
        // actor and the second in front.
        drawPlayerSprite(7, 12);
        if (actorFrame[0] == 3 || actorFrame[0] == 4) {
          // With 5-pixel steps, screenY 100 gives 21 segments starting at y -5.
          int count = screenY / 5 + 1;
          int drawY = screenY - count * 5;
          int drawX = posX[0] - cameraX - 10;
          for (int n = 0; n < count; n++) {
            drawImageAt(effectImages[45],
                drawX, drawY);
            drawY += 5;
          }
        }
        break;

      case 35: // '#'
      case 36: // '$'
        // Steps 5 to 7 share one frame. Every branch returns, so control never falls into case 37.
        switch (actorFrame[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(20, 4);
            return;

          case 2: // '\002'
            drawPlayerSprite(19, 3);
            return;

          case 3: // '\003'
            drawPlayerSprite(30, 2);
            return;

          case 4: // '\004'
            drawPlayerSprite(31, 0);
            return;

          case 5: // '\005'
          case 6: // '\006'
          case 7: // '\007'
            drawPlayerSprite(32, 7);
            return;
        }

      case 37: // '%'
        if (frameMod == 0)
          drawPlayerFrame(52, 1, 1);
        else
          drawPlayerFrame(53, 1, 1);
        return;
    }
  }

  public final int abs(int value) {
    // Integer.MIN_VALUE has no positive counterpart, so negating it overflows and the value comes
    // back unchanged and negative.
    if (value < 0)
      return -value;
    else
      return value;
  }

  /**
   * In screenMode 9, 32 and 115 the actor is held inside the level on both axes, vertically within
   * 0..levelHeight. In every other mode posX only has a lower bound of 420 and posY stays within
   * 0..160.
   */
  public final void clampToLevel() {
    int
        minY = 0,
        maxY = 160;
    if (screenMode == 9 || screenMode == 32 || screenMode == 115) {
      minY = 0;
      maxY = levelHeight;
      if (posX[0] < 0)
        posX[0] = 0;
      if (posX[0] + spriteWidth[0] > levelWidth)
        posX[0] = levelWidth - spriteWidth[0];
    } else if (posX[0] < 420)
      posX[0] = 420;
    // Below minY the actor is placed 40 pixels under it, not at it. Above maxY it is placed 2
    // pixels above maxY.
    if (posY[0] < minY)
      posY[0] = minY + 40;
    if (posY[0] > maxY)
      posY[0] = maxY - 2;
    // Clamping runs first so the scroll checks see the final position.
    int
        marginX = centerX - bodyWidth[0],
        marginY = centerY - actorHeights[0];
    // Each test passes the shortfall to scrollView, whose first argument selects the edge.
    // Example: centerX 120 and bodyWidth[0] 20 give marginX 100, so an actor 70 pixels from the
    // left edge gives scrollView(0, 30).
    if (posX[0] - cameraX < marginX)
      scrollView(0, marginX - (posX[0] - cameraX));
    if ((cameraX + screenWidth) - (posX[0] + bodyWidth[0]) < marginX)
      scrollView(1, marginX - ((cameraX + screenWidth) - (posX[0] + bodyWidth[0])));
    if (posY[0] - actorHeights[0] - cameraY < marginY)
      scrollView(2, marginY - ((posY[0] - actorHeights[0]) - cameraY));
    if ((cameraY + screenHeight) - posY[0] < marginY)
      scrollView(3, marginY - ((cameraY + screenHeight) - posY[0]));
  }

  public final void drawImageAt(Image image, int x, int y) {
    if (image == null)
      return;
    else {
      // Anchor 20 is TOP|LEFT, so x, y is the image's top-left corner.
      graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
  }

  public final void drawFrame(Image images[], int index, int x, int y, int anchor) {
    if (images == null)
      return;
    else {
      // Only the array is checked. A null element goes on to Graphics.drawImage, which throws
      // NullPointerException.
      graphics.drawImage(images[index], x, y, anchor);
      return;
    }
  }

  public final void drawImageWithFlags(Image image, int x, int y, int anchor) {
    if (image == null)
      return;
    else {
      graphics.drawImage(image, x, y, anchor);
      return;
    }
  }

  public final void drawFrameFlipped(Image images[], int index, int x, int y, boolean mirrored) {
    if (images == null)
      return;
    // Both branches use TOP|LEFT, so x is the left edge of the drawn image whether or not it is
    // mirrored.
    if (mirrored)
      drawImageMirrored(images[index], x, y, Graphics.TOP | Graphics.LEFT);
    else
      drawImageWithFlags(images[index], x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Draws the image mirrored horizontally, one pixel column at a time.
  public final void drawImageMirrored(Image image, int x, int y, int anchor) {
    // The image is mirrored using clips. For each output column the whole image is drawn shifted
    // so that only one opposite-side source column falls inside the one-pixel clip. With width 4
    // and column 1, the image is drawn at left - 1, so the clip at left + 1 shows image column 2.
    // This costs one drawImage call per pixel of width.
    if (image == null)
      return;
    int
        width = image.getWidth(),
        left = x;
    // RIGHT (8) and HCENTER (1) are turned into LEFT (4) after moving left by the full or half
    // width, because the per-column placement below treats left as the left edge. Vertical anchor
    // bits pass through unchanged.
    if ((anchor & 8) != 0) {
      left -= width;
      anchor ^= 8;
      anchor |= 4;
    } else if ((anchor & 1) != 0) {
      left -= width / 2;
      anchor ^= 1;
      anchor |= 4;
    }
    for (int column = 0; column < width; column++) {
      graphics.setClip(left + column, 0, 1, screenHeight);
      drawImageWithFlags(image, left - width + 1 + column + column, y, anchor);
      // The clip is reset to the full screen after every column, so any clip the caller had set is
      // gone when this returns.
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }

  }

  public final void drawImageCameraRelative(Image image, int x, int y) {
    if (image == null)
      return;
    else {
      // Anchor 33 is BOTTOM|HCENTER, so x, y is a world point at the bottom middle of the image;
      // the camera offset is subtracted here.
      graphics.drawImage(image, x - cameraX, y - cameraY, Graphics.HCENTER | Graphics.BOTTOM);
      return;
    }
  }

  /**
   * When facing is 0 the frame is drawn mirrored, BOTTOM|RIGHT, with its right edge at the
   * sprite's right edge minus offsetX. Any other facing draws it unmirrored, BOTTOM|LEFT, with its
   * left edge at the sprite's left edge plus offsetX. Example: x 100, cameraX 40, width 20,
   * offsetX 3 puts the left edge at 63, or the right edge at 77 when mirrored. In both cases y +
   * offsetY is the bottom edge.
   */
  public final void drawSpriteFrame(Image images[], int index, int x, int offsetX, int width, int y, int offsetY, int facing) {
    if (images == null)
      return;
    int
        screenX = x - cameraX,
        screenY = y - cameraY;
    if (facing == 0) {
      drawImageMirrored(images[index], screenX + width - offsetX, screenY + offsetY, Graphics.BOTTOM | Graphics.RIGHT);
    } else {
      drawImageWithFlags(images[index], screenX + offsetX, screenY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
    }
  }

  /**
   * Placement matches drawSpriteFrame, but the test is facing == 1, so every other value takes the
   * mirrored position. The pixels are never flipped here; only the position moves.
   */
  public final void drawSpriteImage(Image image, int x, int offsetX, int width, int y, int offsetY, int facing) {
    if (image == null)
      return;
    int
        screenX = x - cameraX,
        screenY = y - cameraY;
    if (facing == 1) {
      graphics.drawImage(image, screenX + offsetX, screenY + offsetY, Graphics.BOTTOM | Graphics.LEFT);
      return;
    } else {
      graphics.drawImage(image, screenX - offsetX + width, screenY + offsetY, Graphics.BOTTOM | Graphics.RIGHT);
      return;
    }
  }

  public final void advanceAnimFrame() {
    // After the first call the value cycles 1, 2, 1, 2. Any value of 2 or more restarts at 1, and
    // negative values just count up.
    if (iconFrame >= 2)
      iconFrame = 0;
    iconFrame++;
  }

   /**
    * Canvas that draws the quest icons on the map, the dialogue and menu panels, and tracks the
    * status of each quest in the current group. questStates[id - baseId] holds that status: 1 can be
    * accepted, 2 accepted with requirements still open, 3 ready to turn in, 4 turned in.
    */

    /**
     * Draws the icon of kind index at screen point (x, y), with the bottom centre at that point
     * for most kinds. iconFrame (0..2) picks the frame or offset. y2 picks the marker above the
     * icon: 2 and 1 each draw a marker pair, any other value draws none.
     */
    public final void drawNpcIcon(int index, int x, int y, int y2) {
        int dx2 = 0, dy2 = 0;
        Image img = null;
        switch (index) {
            case 0: {
                img = npcImages[0];
                drawImageWithFlags(img, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                int spkx = x - img.getWidth() / 2 + 10;
                int spky = y - img.getHeight() + 3;
                Image spkimg = null;

                // The sparkle sits 10 px right and 3 px below the icon's top-left corner. Frame 0
                // draws no sparkle.
                switch (iconFrame) {
                    case 0:
                        break;
                    case 1:
                        spkimg = npcImages[1];
                        break;
                    case 2:
                        spkimg = npcImages[2];
                        break;
                }
                if (spkimg != null) {
                    drawImageWithFlags(spkimg, spkx, spky, Graphics.TOP | Graphics.LEFT);
                }
            }
            break;
            case 1:
                img = npcImages[6];
                switch (iconFrame) {
                    case 0:
                        break;
                    case 1:
                        dx2 = x;
                        dy2 = y - 4;
                        break;
                    case 2:
                        dx2 = x;
                        dy2 = y - 7;
                        break;
                }

                drawImageWithFlags(img, dx2, dy2, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 2: {
                img = npcImages[13];
                drawImageWithFlags(img, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                int spkx2 = x - img.getWidth() / 2 + 5;
                int spky2 = y - img.getHeight() + 14;
                Image spkimg2 = npcImages[14];
                // only one half of the two-frame strip is visible
                graphics.setClip(spkx2, spky2, spkimg2.getWidth() / 2, spkimg2.getHeight());

                // Frame 2 moves the strip left by half its width, so the clip window shows the
                // right half instead of the left half.
                switch (iconFrame) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        spkx2 -= spkimg2.getWidth() / 2;
                        break;
                }
                drawImageWithFlags(spkimg2, spkx2, spky2, Graphics.TOP | Graphics.LEFT);
                // The clip is reset to the whole screen, not to the earlier clip, so the icons and
                // markers after this one are not cut off.
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            break;
            case 3: {
                img = npcImages[8];
                int spkx2 = x - img.getWidth() / 2;
                int spky2 = y;
                switch (iconFrame) {
                    case 0:
                        break;
                    case 1:
                        img = npcImages[7];
                        break;
                    case 2:

                        img = npcImages[8];
                        break;

                }
                drawImageWithFlags(img, spkx2, spky2, Graphics.BOTTOM | Graphics.LEFT);
            }
            break;
            case 4: {
                img = npcImages[17];
                int spkx2 = x - img.getWidth() / 2;
                int spky2 = y;
                switch (iconFrame) {
                    case 0:
                        img = npcImages[17];
                        break;
                    case 1:
                        img = npcImages[17];
                        break;
                    case 2:

                        img = npcImages[18];
                        spkx2++;
                        break;

                }
                drawImageWithFlags(img, spkx2, spky2, Graphics.BOTTOM | Graphics.LEFT);
            }
            break;
            case 5: {
                img = npcImages[19];

                switch (iconFrame) {
                    case 0:

                        break;
                    case 1:
                        img = npcImages[19];
                        break;
                    case 2:

                        img = npcImages[20];
                        break;

                }
                drawImageWithFlags(img, x, y, Graphics.HCENTER | Graphics.BOTTOM);

                int spkx2 = x - img.getWidth() / 2 + 6;
                Image img1 = npcImages[21];
                drawImageWithFlags(img1, spkx2, y, Graphics.BOTTOM | Graphics.RIGHT);
            }
            break;
            case 6: {

                img = npcImages[26];
                int spkx2 = x + img.getWidth() / 2;
                int spky2 = y;
                switch (iconFrame) {
                    case 0:

                        break;
                    case 1:
                        img = npcImages[26];
                        break;
                    case 2:

                        img = npcImages[27];
                        break;

                }

                drawImageWithFlags(img, spkx2, spky2, Graphics.BOTTOM | Graphics.RIGHT);
            }
            break;
            case 7: {
                img = npcImages[3];

                int spkx2 = x - img.getWidth() / 2;
                int spky2 = y;
                switch (iconFrame) {
                    case 0:

                        break;
                    case 1:
                        img = npcImages[3];
                        break;
                    case 2:
                        img = npcImages[4];

                        break;
                }
                Image img1 = npcImages[5];
                drawImageWithFlags(img1, spkx2, spky2, Graphics.BOTTOM | Graphics.RIGHT);
                drawImageWithFlags(img, spkx2, spky2, Graphics.BOTTOM | Graphics.LEFT);
            }
            break;
            case 8: {
                img = npcImages[28];
                int spkx2 = x;
                int spky2 = y;
                switch (iconFrame) {
                    case 0:

                        break;
                    case 1:
                        img = npcImages[28];
                        break;
                    case 2:
                        img = npcImages[29];
                        break;
                }
                drawImageWithFlags(img, spkx2, spky2, Graphics.HCENTER | Graphics.BOTTOM);
            } break;
            case 9: {
                img = npcImages[24];

                switch (iconFrame) {
                    case 0:

                        break;
                    case 1:
                        img = npcImages[24];
                        break;
                    case 2:

                        img = npcImages[25];
                        break;

                }
                drawImageWithFlags(img, x - img.getWidth() / 2, y - 20, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 10: {
                img = npcImages[11];
                switch (iconFrame) {
                    case 0:

                        break;
                    case 1:
                        img = npcImages[11];

                        dx2 = x - img.getWidth() / 2;
                        dy2 = y;

                        break;
                    case 2:

                        img = npcImages[12];

                        dx2 = x - img.getWidth() / 2 + 2;
                        dy2 = y;
                        break;

                }
                drawImageWithFlags(img, dx2, dy2, Graphics.BOTTOM | Graphics.LEFT);

            }
            break;
            case 11: {
                img = npcImages[15];

                switch (iconFrame) {
                    case 0:

                        break;
                    case 1:
                        img = npcImages[15];

                        dx2 = x - img.getWidth() / 2 - 1;
                        dy2 = y;

                        break;
                    case 2:

                        img = npcImages[16];

                        dx2 = x - img.getWidth() / 2;
                        dy2 = y;
                        break;

                }
                drawImageWithFlags(img, dx2, dy2, Graphics.BOTTOM | Graphics.LEFT);
            }
            break;
            case 12: {
                img = npcImages[10];

                int spkx2 = x + img.getWidth() / 2;
                int spky2 = y;
                switch (iconFrame) {
                    case 0:

                        break;
                    case 1:
                        img = npcImages[9];
                        break;
                    case 2:
                        img = npcImages[10];

                        break;

                }
                drawImageWithFlags(img, spkx2, spky2, Graphics.BOTTOM | Graphics.RIGHT);

            }
            break;
            case 13: {
                // This kind is hidden in the same cases where findSelectedIndex refuses it, and it
                // also gets no marker.
                if (!isNpcPresent()) {
                    return;
                }
                img = npcImages[22];
                switch (iconFrame) {
                    case 0:

                        break;
                    case 1:
                        img = npcImages[22];
                        dx2 = x;
                        dy2 = y;

                        break;
                    case 2:

                        img = npcImages[23];
                        dx2 = x;
                        dy2 = y - 3;
                        break;

                }
                drawImageWithFlags(img, dx2, dy2, Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;
            // Unknown kinds draw nothing, and the marker step below is skipped as well.
            default:
                return;

        }
        // marker above the icon, chosen by the slot's marker type
        if (screenMode != 8 && screenMode != 115) {
            // The marker height comes from the icon drawn just above, so the marker follows the
            // size of the current frame.
            Image spkimg = img;
            int spkx = x - 1;
            int spky = y - spkimg.getHeight() - 2;
            int type = -1;
            int type2 = -1;
            if (y2 == 2) {
                type = 27;
                type2 = 30;
            } else if (y2 == 1) {
                type = 28;
                type2 = 31;
            }
            if (type > -1) {
                spkimg = displayImages[type];
                drawImageWithFlags(spkimg, spkx, spky, Graphics.HCENTER | Graphics.BOTTOM);
                spkimg = npcImages[type2];
                drawImageWithFlags(spkimg, spkx + 11, spky - 15, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }


    }

    /**
     * Draws the icon of every filled slot and sets nearbyNpc to the icon kind of a slot near the
     * player. Returns early when there is no target, and then nearbyNpc keeps its old value.
     */
    public final void drawNpcs() {
        if (townIndex == -1) {
            return;
        }
        // When several slots are in range, the last one in slot order wins.
        nearbyNpc = -1;
        for (byte i = 0; i < npcCount; i++) {
            int index = npcIds[i];
            if (index == -1) {
                continue;
            }
            // Slot positions are world coordinates, so the camera offset is subtracted to get
            // screen coordinates.
            int x = npcX[i] - cameraX;
            int y = npcY[i] - cameraY;
            int y2 = npcMarks[i];
            drawNpcIcon(index, x, y, y2);
            int dx = npcX[i] - posX[0];
            int dy = npcY[i] - posY[0];
            // The range is a box, not a circle: under 30 px across and under 10 px up or down from
            // actor 0.
            if (Math.abs(dx) < 30 && Math.abs(dy) < 10) {
                nearbyNpc = index;
            }
        }
    }

    /**
     * Maps the six accepted codes to slots 0..5. Any other code gives -1.
     */
    public final byte townIndexOf(int i) {
        if (i == 11) {
            return 0;
        } else if (i == 42) {
            return 1;
        } else if (i == 91) {
            return 2;
        } else if (i == 121) {
            return 5;
        } else if (i == 52) {
            return 4;
        } else if (i == 51) {
            return 3;
        }

        return -1;
    }

    /**
     * Returns the first slot whose icon kind equals npcId. Gives -1 when there is no action or
     * target, or when kind 13 is blocked by isNpcPresent.
     */
    public final byte findSelectedIndex() {
        if (npcId == -1) {
            return -1;
        }
        if (townIndex == -1) {
            return -1;
        }
        if (npcId == 13 && !isNpcPresent()) {
            return -1;
        }

        for (byte i = 0; i < npcCount; i++) {
            if (npcId == npcIds[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Target 2 can be used only in storyPhase 0 and target 5 only in storyPhase 2. Every other target can
     * always be used.
     */
    public final boolean isNpcPresent() {
        if (townIndex == 2 && storyPhase != 0) {
            return false;
        }
        if (townIndex == 5 && storyPhase != 2) {
            return false;
        }
        return true;
    }

    /**
     * id must belong to the current group, so that id - baseId is in 0..entryCount-1. Only moves
     * status 2 to 3.
     */
    public final boolean tryMarkReady(int id) {
        int index = id - baseId;
        if (questStates[index] == 2 && checkRequirements(id)) {
            questStates[index] = 3;
            return true;
        }
        return false;
    }

    /**
     * Moves every accepted quest in the group to "ready to turn in" once its requirements hold.
     */
    public final void refreshQuestList() {
        for (int i = 0; i < entryCount; i++) {
            if (questStates[i] != 2) {
                continue;
            }
            if (checkRequirements(baseId + i)) {
                questStates[i] = 3;
            }
        }
    }

    /**
     * Two-line text box at the bottom of the screen, with an optional name tab above it.
     */
    public final void drawScenePanel() {

        int w = screenWidth - 1;
        int h = lineHeight * 2 + 30;
        int x = 0;
        int y = screenHeight - h;

        String txt = GameData.sceneLines[menuCursor];

        drawPanel(x, y, w, h, 1);
        // the first character tells who speaks
        String buf = txt.substring(1);
        // The first character must be a digit, or parseInt throws NumberFormatException. 1 puts
        // the NPC name on the right, 2 puts the fixed name on the left.
        int psLen = Integer.parseInt(txt.substring(0, 1));
        // drawWrappedText returns -1 once the rest of the text fits. Otherwise it returns the
        // offset of the next page, which the confirm key copies into textOffset.
        nextTextOffset = drawWrappedTextFull(buf.trim(), textOffset, x + 7, y + 5,
                w - 14, h - 10, 2, 0x00ffffff, 4);
        if (psLen == 1 || psLen == 2) {
            String pstxt;
            if (psLen == 1) {
                int npcIndex = 0;
                // Maps above 140 count their NPC from 14 onward, for example map 143 gives name
                // 16. All other maps use name 0.
                if (mapId > 140) {
                    npcIndex = 14 + (mapId - 141);
                }
                pstxt = GameData.npcNames[npcIndex];
            } else {
                pstxt = "子龙";
            }

            int w2 = font.stringWidth(pstxt) + 20;
            int h2 = fontHeight + 12;

            int x2 = (psLen == 2) ? 0 : (screenWidth - w2);
            int y2 = y - h2 - 1;
            drawPanel(x2, y2, w2, h2, 1);
            drawTextWithAlign(pstxt, x2 + 10, y - h2 + 5, 16777215, Graphics.TOP | Graphics.LEFT);

        }

    }

    /**
     * While eventMode is 2, each frame covers another quarter of the screen in black. On the fifth
     * frame the fade ends and actorState[0] becomes 1. The text box is not drawn during the fade.
     */
    public final void drawDialogPanel() {

        // fade to black over five frames
        if (eventMode == 2) {
            fadeStep++;
            if (fadeStep == 5) {
                eventMode = 0;
                actorState[0] = 1;
            }

            // Example: a height of 208 gives ch 52, so frame 4 covers all 208 rows and frame 5
            // just overshoots.
            int ch = screenHeight / 4;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, ch * fadeStep);
            return;
        }

        int w = screenWidth - 1;
        int h = lineHeight * 2 + 30;
        int x = 0;
        int y = screenHeight - h;
        drawPanel(x, y, w, h, 1);

        int pos = 0;
        int psLen = 0;

        // The text must not be empty. Unlike drawScenePanel, the speaker digit is optional here.
        char c = currentText.charAt(0);
        if ('0' <= c && c <= '9') {
            // leading digit selects the speaker
            psLen = c - '0';
            pos = 1;
        }
        String buf = currentText.substring(pos);
        String pstxt;

        nextTextOffset = drawWrappedTextFull(buf.trim(), textOffset, x + 7, y + 5,
                w - 14, h - 10, 2, 0x00ffffff, 4);

        // Here the roles are the other way round from drawScenePanel: 2 shows the NPC name for
        // npcId on the left, and 1 shows the fixed name on the right.
        if (psLen == 1 || psLen == 2) {
            if (psLen == 2) {
                pstxt = GameData.npcNames[npcId];
            } else {
                pstxt = "子龙";
            }
            int w2 = font.stringWidth(pstxt) + 20;
            int h2 = fontHeight + 12;
            int x2 = (psLen == 2) ? 0 : (screenWidth - w2);
            int y2 = y - h2 - 1;

            drawPanel(x2, y2, w2, h2, 1);
            drawTextWithAlign(pstxt, x2 + 10, y - h2 + 5, 16777215, Graphics.TOP | Graphics.LEFT);

        }
    }

    /**
     * Confirm keys pick the quest under the cursor, up and down keys wrap around the list, and key
     * 7 leaves the menu.
     */
    public final void handleQuestListKey(int keyCode) {
        switch (keyCode) {
            case 5:
            case KEY_NUM5:
            case 6: {


                talkQuest = questIds[menuCursor];
                if (GameData.questHeaders[talkQuest][5] == townIndex) {
                    if (GameData.questHeaders[talkQuest][6] == npcId) {
                        acceptMode = 1;
                    }

                }

                // This check runs after the accept check, so a quest that is ready to turn in here
                // is handed in, not offered again.
                if (GameData.questHeaders[talkQuest][7] == townIndex) {

                    if (GameData.questHeaders[talkQuest][8] == npcId
                            && questStates[talkQuest - baseId] == 3) {

                        acceptMode = 0;
                    }
                }

                setState(100);
            }
            break;
            case KEY_NUM8:
            case 2: {
                if (menuCursor < questCount - 1) {
                    menuCursor++;
                } else {
                    menuCursor = 0;
                }
            }
            break;
            case 7: {
                if (isShopNpc(npcId)) {
                    setState(105);
                    return;
                }
                setState(9);
            }
            break;
            case KEY_NUM2:
            case 1: {
                if (menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = questCount - 1;
                }
            }
            break;
        }
    }

    /**
     * Fills questIds with the quests that can be accepted or turned in at the current target
     * and action. Returns the id of a quest with status 4 here, or -1. Returns -1 at once when no
     * slot is selected.
     */
    public final int collectQuests() {
        if (npcSlot == -1) {
            return -1;
        }
        // Runs first, so that quests whose requirements have just been met show up as ready to
        // turn in.
        refreshQuestList();
        questCount = 0;
        int queueIndex = -1;
        for (int i = 0; i < entryCount; i++) {
            int index = baseId + i;
            if (GameData.questHeaders[index][5] == townIndex) {
                if (GameData.questHeaders[index][6] == npcId) {
                    int status = questStates[i];
                    if (status == 1) {
                        questIds[questCount++] = index;
                    } else if (status == 4) {
                        queueIndex = index;
                    }
                }
            }
        }
        // Turn-in pass: only status-3 quests whose level need in column 1 is at most
        // actorLevel[0]. Each entry is added at most once, so questIds needs room for
        // entryCount ids.
        for (int i = 0; i < entryCount; i++) {
            int index = baseId + i;
            if (GameData.questHeaders[index][7] == townIndex) {

                if (GameData.questHeaders[index][8] == npcId && GameData.questHeaders[index][1] <= actorLevel[0]) {
                    boolean inQueue = false;
                    for (int j = 0; j < questCount; j++) {
                        if (index == questIds[j]) {
                            inQueue = true;
                        }
                    }
                    if (!inQueue && questStates[i] == 3) {
                        questIds[questCount++] = index;
                    }
                }
            }
        }
        return queueIndex;
    }

    /**
     * Confirm advances the dialogue. nextTextOffset -1 means the current line is fully shown, so the
     * next line starts at offset 0. Otherwise the same line continues at the returned offset.
     */
    public final void handleTalkKey(int keyCode) {
        switch (keyCode) {
            case 5:
            case KEY_NUM5:
            case 6: {


                if (nextTextOffset == -1) {
                    menuCursor++;
                    textOffset = 0;
                } else {
                    textOffset = nextTextOffset;
                }

                // In group 20, reaching line 5 at the start of a page starts the fade. Until the
                // fade ends, a press is taken back: the box is not drawn, so nextTextOffset stays -1 and
                // each press has just moved menuCursor on.
                if (baseId == 20) {
                    if (textOffset == 0) {
                        if (menuCursor == 5) {
                            storyPhase = 1;
                            eventMode = 2;
                            fadeStep = 0;
                            actorState[0] = 31;
                        } else {
                            if (eventMode == 2) {
                                menuCursor--;
                                return;
                            }
                        }
                    }
                }

                // Leaves the dialogue only after the last line's last page. Then it applies the
                // outcome of the talk to the quest.
                if (menuCursor >= maxSteps && nextTextOffset == -1) {
                    setState(9);
                    if (talkQuest >= 0) {

                        if (acceptMode == 1 && questStates[talkQuest - baseId] == 1) {

                            // Styles 3 and 4 have nothing to collect, so accepting them makes them
                            // ready to turn in at once.
                            short style = GameData.questData[talkQuest][0];
                            if (style != 3 && style != 4) {
                                questStates[talkQuest - baseId] = 2;
                                // Collected-item counters restart at acceptance. Flag 20 clears
                                // all 15 counters, and any other flag clears only that counter.
                                if (GameData.questData[talkQuest][0] == 1) {
                                    short flag = GameData.questData[talkQuest][5];
                                    if (flag == 20) {
                                        for (int i = 0; i < 15; i++) {
                                            killCounts[i] = 0;
                                        }
                                    } else {
                                        killCounts[flag] = 0;
                                    }
                                }


                            } else {
                                questStates[talkQuest - baseId] = 3;
                            }
                            onQuestAccepted(talkQuest);
                        } else if (acceptMode == 0 && questStates[talkQuest - baseId] == 3) {
                            // Turning in: status 4, then the next target is chosen from the list
                            // built by collectQuests.
                            questStates[talkQuest - baseId] = 4;
                            setNpcMarker(npcSlot, questIds, questCount);
                            advanceQuest(talkQuest);
                        }
                    }
                    updateNpcStates();
                    npcSlot = -1;
                } else {
                    // Shows the next line. Lines for this talk start at textBase in currentTexts.
                    currentText = currentTexts[textBase + menuCursor];
                }
            }
            break;
        }
    }

    /**
     * Confirm advances a plain dialogue list. It ends when the cursor reaches the count stored in
     * sceneStarts just after scrollTop.
     */
    public final void handleSceneKey(int keyCode) {
        switch (keyCode) {
            case 5:
            case KEY_NUM5:
            case 6: {

                if (nextTextOffset == -1) {
                    menuCursor++;
                    textOffset = 0;
                    // Line 19 on map 144 sets actorFrame[1] as the line is passed.
                    if (mapId == 144 && menuCursor == 19) {
                        actorFrame[1] = 3;
                    }
                } else {
                    textOffset = nextTextOffset;
                }

                if (nextTextOffset == -1 && menuCursor >= GameData.sceneStarts[scrollTop + 1]) {
                    if (endgamePhase == 2) {
                        setState(33);
                        return;
                    }
                    setState(9);
                }
            }
            break;
        }
    }

    /**
     * Lists the available quests as "name(等级level)" with a cursor in front of the selected row.
     */
    public final void drawQuestList() {
        // The panel is always tall enough for two rows, even when there are fewer entries.
        int num = questCount < 2 ? 2 : questCount;
        int h = lineHeight * num + 30;
        int y = screenHeight - h - 5;
        drawPanel(0, y, screenWidth, h + 5, 1);
        // center the rows vertically in the panel
        y = y + (h - (fontHeight + 5) * questCount + 5) / 2;

        String extend = "(等级";
        // Text width leaves room for the cursor image and for the margins on both sides.
        int maxW = screenWidth
                - panelImages[3].getWidth() - 18;
        for (int i = 0; i < questCount; i++) {
            String txt = String.valueOf(GameData.quests[questIds[i]][0]) + extend
                    + GameData.questHeaders[questIds[i]][1] + ")";

            // When the text is too long, the last two characters that fit are replaced by "..".
            int index = measureFittingChars(txt, 0, maxW);
            if (index < txt.length()) {
                txt = txt.substring(0, index - 2) + "..";
            } else {
                txt = txt.substring(0, index);
            }
            txt = txt.substring(0, index);
            drawTextWithAlign(txt, 7 + 20, y, 16777215, Graphics.TOP | Graphics.LEFT);
            if (i == menuCursor) {
                drawImageAt(panelImages[3], 7 + 2, y - 2);
            }
            y += fontHeight + 5;
        }
    }

    public final void showTaskMenu() {
        String[] opts = {"  任务", "  买卖"};
        drawOptionMenu(opts);
    }

    public final void showTradeMenu() {
        String[] opts = {"  购买", "  出售"};
        drawOptionMenu(opts);
    }

    public final void showTradeCombineMenu() {
        String[] opts = {"  购买", "  出售", "  组合"};
        drawOptionMenu(opts);
    }

    public final void showRepairMenu() {
        String[] opts = {"  修理", "  强化", "  出售"};
        drawOptionMenu(opts);
    }

    // 选项框
    public final void drawOptionMenu(String[] opts) {
        // Panel width depends on glyphWidth, and height grows by one row per option. The panel is
        // centred on the screen.
        int count = opts.length;
        int w = glyphWidth * 5 + 40;
        int h = count * (10 + fontHeight) + 30;
        int x = (screenWidth - w) / 2;
        int y = (screenHeight - h) / 2;

        drawPanel(x, y, w, h, 1);
        y = y + 20;
        // All options start at the x of the first option, so every option must have the same width
        // as the first one to look centred.
        int textX = x + (w - font.stringWidth(opts[0])) / 2;
        for (int i = 0; i < count; i++) {
            drawTextWithAlign(opts[i], textX, y, 16777215, Graphics.TOP | Graphics.LEFT);
            if (i == menuCursor) {
                int x2 = x + 11;

                drawImageAt(panelImages[3], x2, y);
                x2 = x + w - 11;
                drawImageWithFlags(panelImages[3],
                        x2, y, Graphics.TOP | Graphics.RIGHT);
            }
            y += 10 + fontHeight;
        }
    }

    /**
     * Checks whether quest index meets its requirements. questData rows hold the style in [0] and
     * (id, count) pairs from [5] on.
     */
    public final boolean checkRequirements(int index) {
        boolean canBuy = true;
        short[] rquires = GameData.questData[index];
        short style = rquires[0];
        // Example: a row of length 9 holds 2 pairs.
        int types = (rquires.length - 5) / 2;
        if (style == 1) {
            // 物品: first pair counts collected items, the others the inventory
            canBuy = true;
            short itemId = rquires[5];
            short needNum = rquires[6];
            int amount = 0;
            if (itemId == 20) {
                for (int iii = 0; iii < 15; iii++) {
                    amount += killCounts[iii];
                }
            } else {
                amount = killCounts[itemId];
            }
            if (amount < needNum) {
                canBuy = false;
            }
            // With only one pair, no inventory check runs, and the result falls through to the
            // final return.
            if (types > 1) {
                for (int k = 1; k < types; k++) {
                    short otherId = rquires[5 + k * 2];
                    short otherNum = rquires[5 + k * 2 + 1];
                    if (inventory[otherId] < otherNum) {
                        canBuy = false;
                    }
                }
                return canBuy;
            }
        } else {
            if (style == 2) {
                // 武器
                for (int k = 0; k < types; k++) {
                    short itemId = rquires[5 + k * 2];
                    short needNum = rquires[5 + k * 2 + 1];
                    if (inventory[itemId] < needNum) {
                        return false;
                    }
                }
                return canBuy;
            }
            if (style == 3) {
                // 等级
                canBuy = true;
            } else if (style == 5) {
                // 动作
                short actionA = rquires[5];
                canBuy = townIndex == actionA;
            } else {
                // Style 4 and unknown styles never pass. Style 4 quests do not need this check,
                // because accepting them makes them ready to turn in at once.
                canBuy = false;
            }
        }

        return canBuy;
    }

    /**
     * Gives quest index its rewards: experience from [2], and item [3] with count [4], where 51
     * means gold and -1 means no item.
     */
    public final void giveQuestReward(int index) {
        short[] eqp = GameData.questData[index];
        addExperience(eqp[2]);
        short itemID = eqp[3];
        short itemCount = eqp[4];
        if (itemID == 51) {
            gold += itemCount;
        } else if (itemID != -1) {
            inventory[itemID] += itemCount;
        }
        short style = eqp[0];
        // Weapon quests use up their required items. A count never drops below 0.
        if (style == 2) {
            int t = (eqp.length - 5) / 2;

            for (int i = 0; i < t; i++) {
                itemID = eqp[5 + i * 2];
                itemCount = eqp[5 + i * 2 + 1];
                inventory[itemID] -= itemCount;
                if (inventory[itemID] < 0) {
                    inventory[itemID] = 0;
                }
            }
        }


        // These three quests each unlock two skills.
        if (index == 13) {
            skills[1][0] = 1;
            skills[5][0] = 1;
            return;
        }
        if (index == 27) {
            skills[2][0] = 1;
            skills[6][0] = 1;
            return;
        }
        if (index == 34) {
            skills[7][0] = 1;
            skills[3][0] = 1;
        }

    }

    // 取得门序号
    public final void openConnection(int doorNumA, int doorNumB) {
        // Sets bit 0 in column 2 of the door row that leads from one of the two doors to the
        // other.
        int indexA = indexOfMap(doorNumA);
        int indexB = indexOfMap(doorNumB);
        int newIndex = -1;
        // 注意：由于数据有冗余，要考虑多对一的情形
        if (doorTable[indexA][1] == doorNumB) {
            newIndex = indexA;
        } else if (doorTable[indexB][1] == doorNumA) {
            newIndex = indexB;
        }
        // When neither row names the other door, nothing is marked.
        if (newIndex != -1) {
            doorTable[newIndex][2] |= 1;
        }

    }

    /**
     * Moves the player next to the slot for npc and opens the accept dialogue of
     * currentQuest. The map is loaded only when it is not already the current one.
     */
    public final void startQuestTalk(int map, byte npc, int currentQuest) {
        if (map != mapId) {
            mapId = map;
            loadMap(map);
            initActors();
        }
        // stand just left of the slot that holds this NPC
        for (byte i = 0; i < npcCount; i++) {
            // The player stands 30 px left of the slot. When no slot matches, the position stays
            // as it was.
            if (npcIds[i] == npc) {
                posX[0] = npcX[i] - 30;
                posY[0] = npcY[i];
                facing[0] = 1;
                break;
            }
        }
        setViewport(posX[0] - centerX, posY[0] - centerY);
        setQuestGroup(currentQuest);
        // npcId must be set before findSelectedIndex, because that method reads it.
        this.npcId = npc;
        npcSlot = findSelectedIndex();
        acceptMode = 1;
        this.talkQuest = currentQuest;
        setState(100);
    }

    /**
     * Group rows with [0] == 2 hold 5 quests below id 35 and 6 from id 35 on. Every other row is a
     * group of one quest.
     */
    public final void setQuestGroup(int baseId) {
        this.baseId = baseId;
        if (GameData.questHeaders[baseId][0] == 2) {
            entryCount = baseId < 35 ? 5 : 6;
        } else {
            entryCount = 1;
        }
        // All 6 status slots are cleared before unlockEntries runs, so no status from the previous
        // group remains.
        for (int i = 0; i < 6; i++) {
            questStates[i] = 0;
        }
        unlockEntries();
    }

    /**
     * Runs when a quest is accepted. Most quests open a door link, and quest 3 gives items and 50
     * gold.
     */
    public final void onQuestAccepted(int index) {
        switch (index) {
            case 3:
                inventory[24]++;
                inventory[15]++;
                gold += 50;
                return;
            case 6:
                openConnection(41, 42);
                return;
            case 10:
                openConnection(43, 141);
                return;
            case 13:
                openConnection(11, 71);
                openConnection(91, 92);
                return;
            case 20:
                openConnection(11, 131);
                return;
            // These quests are turned in at once: status 4 on slot 0, then the screen moves on.
            case 21:
            case 35:
                questStates[0] = 4;
                advanceQuest(index);
                break;
            case 27:
                openConnection(22, 51);
                openConnection(73, 82);
                return;
            case 32:
                openConnection(81, 142);
                return;
            case 34:
                openConnection(132, 133);
                openConnection(32, 113);
                return;
            case 40:
                openConnection(62, 143);
                return;
            case 41:
                openConnection(112, 144);
                return;
            case 42:
                openConnection(104, 145);
                return;
            default:
                break;
        }
    }

	/**
	 * Khi tất cả thành viên đều ở trạng thái 4 thì chuyển sang bước tiếp theo
	 */
	public final void advanceQuest(int member) {
		giveQuestReward(member);
		int done = 0;
		// The quest moves on only when all entryCount members are in state 4; with entryCount 0 it
		// moves on at once.
		for (int k = 0; k < entryCount; k++) {
			if (questStates[k] == 4) {
				done++;
			}
		}
		if (done < entryCount) {
			return;
		}
		// Steps come in pairs: one call sets the next step, and a later call at that step starts
		// its event. Unlisted steps do nothing.
		switch (baseId) {
			case 0:
				setQuestGroup(1);
				return;
			case 1:
				startEvent(1);
				return;
			case 6:
				startTransition(2);
				return;
			case 7:
				setQuestGroup(8);
				return;
			case 8:
				startEvent(3);
				return;
			case 13:
				startEvent(11);
				return;
			case 14:
				setQuestGroup(15);
				return;
			case 15:
				startEvent(6);
				return;
			case 20:
				startEvent(12);
				return;
			case 21:
				setQuestGroup(22);
				return;
			case 22:
				startEvent(7);
				return;
			case 27:
				startQuestTalk(51, (byte) 8, 28);
				return;
			case 28:
				setQuestGroup(29);
				return;
			case 29:
				startEvent(8);
				return;
			case 34:
				storyPhase = 2;
				startEvent(9);
				return;
			case 35:
				setQuestGroup(36);
				return;
			case 36:
				startEvent(10);
				break;
			default:
				break;
		}
	}

	public final void startEvent(int eventId) {
		this.currentEvent = eventId;
		eventMode = 0;
		setState(32);
	}

	/**
	 * Unlike startEvent, this leaves the state unchanged.
	 */
	public final void startTransition(int eventId) {
		this.currentEvent = eventId;
		eventMode = 1;
		savedPosX = posX[0];
	}

	/**
	 * Phím xác nhận: sang trang hội thoại kế tiếp, hoặc kết thúc sự kiện
	 */
	public final void handleEventKey(int key) {
		switch (key) {
			case 5:
			case 6:
			case 7:
			case KEY_NUM5:
				// Event 20 is the fade and ignores keys; it ends from drawEvent.
				if (currentEvent == 20) {
					return;
				}
				// -1 marks the last page.
				if (nextTextOffset == -1) {
					finishEvent(currentEvent);
					return;
				}
				textOffset = nextTextOffset;
				break;
			default:
				break;
		}
	}

	public final void finishEvent(int id) {
		switch (id) {
			case 0:
				startQuestTalk(11, (byte) 0, 0);
				return;
			case 1:
				startQuestTalk(11, (byte) 0, 6);
				return;
			case 2:
				startQuestTalk(42, (byte) 7, 7);
				return;
			case 3:
				startQuestTalk(42, (byte) 7, 13);
				return;
			case 4:
				setState(9);
				actorState[0] = 31;
				actorFrame[0] = 1;
				eventMode = 2;
				return;
			case 5:
				{
					setState(9);
					showMessage(new StringBuffer(String.valueOf(itemName(37))).append("\u83b7\u5f97").toString(), 6);
					int slot;
					// The slot text is added only when the item is found in a slot.
					if ((slot = checkQuests(-1, 37)) > -1) {
						queueMessage(buildDescription(slot), 6);
						return;
					}
					break;
				}
			case 6:
				startQuestTalk(91, (byte) 13, 20);
				return;
			case 7:
				startQuestTalk(52, (byte) 8, 27);
				return;
			case 8:
				startQuestTalk(51, (byte) 7, 34);
				return;
			case 9:
				startQuestTalk(121, (byte) 13, 35);
				return;
			case 10:
				startQuestTalk(121, (byte) 0, 42);
				return;
			case 11:
				startTransition(4);
				setState(9);
				return;
			case 12:
				startQuestTalk(52, (byte) 8, 21);
				break;
			default:
				break;
		}
	}

	/**
	 * Vẽ khung hội thoại, hoặc hiệu ứng tối dần khi sự kiện 20
	 */
	public final void drawEvent() {
		if (currentEvent == 20) {
			// fadeStep grows by one per draw, and the map changes at 5. With screenHeight 320 each
			// band is 80 px, so step 4 covers the screen.
			fadeStep++;
			if (fadeStep == 5) {
				startQuestTalk(91, (byte) 13, 14);
			}
			int band = screenHeight / 4;
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, band * fadeStep);
			return;
		}
		int boxWidth = screenWidth - 1;
		// With lineHeight 16 the box is 62 px high and sits flush with the bottom.
		int boxHeight = lineHeight * 2 + 30;
		int boxLeft = 0;
		int boxTop = screenHeight - boxHeight;
		drawPanel(0, boxTop, boxWidth, boxHeight, 1);
		nextTextOffset = drawWrappedTextFull(GameData.dialogTexts[currentEvent], textOffset, 7, boxTop + 5, boxWidth - 14, boxHeight - 10, 2, 16777215, 4);
		String speaker = "\u5b50\u9f99";
		int labelWidth = font.stringWidth(speaker) + 20;
		int labelHeight = fontHeight + 12;
		int labelLeft = 0;
		// The speaker label sits 1 px above the dialog box.
		drawPanel(0, boxTop - labelHeight - 1, labelWidth, labelHeight, 1);
		drawTextWithAlign(speaker, 10, boxTop - labelHeight + 5, 16777215, Graphics.TOP | Graphics.LEFT);
	}

	public final int indexOfMap(int map) {
		// Only the first 40 rows are searched; -1 means not found.
		for (int k = 0; k < 40; k++) {
			if (GameData.mapTable[k][0] == map) {
				return k;
			}
		}
		return -1;
	}

	public GameCanvas(MIDlet midlet, int flags) {
		this.frameDelay = 0x40;
		this.endTime = 2048L;
		elapsedTime = 0L;

		GameCanvas.midlet = midlet;
		// Assets load before the canvas is shown, and a failed load calls notifyDestroyed.
		loadAssets();
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void startThread() {
		new Thread(this).start();
	}

	private static final int hashString(String value) {
		byte[] bytes = value.getBytes();
		int hash = 147;
		try {
			int length = bytes.length;
			while (length > 0) {
				length--;
				// Bytes are read from last to first and sign-extended before the XOR. An empty
				// string hashes to 147, and the result depends on the default encoding.
				hash = hash * 147 ^ bytes[length];
			}
			return hash;
		} catch (Exception e) {
			return hash;
		}
	}

	public static long now() {
		// Until enable() raises stage to 1, the time reads 0 and the resource and display lookups
		// return null.
		if (cursor >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null : cursor < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	public static InputStream loadResource(Class resourceBase, String name) {
		if (cursor >= 1) {
			if (resourceBase != null) {
				return resourceBase.getResourceAsStream(name);
			}
			// Class.getResourceAsStream resolves names relative to the class package, so the
			// leading slash makes the name resolve from the jar root.
			if (!name.startsWith("/")) {
				name = "/" + name;
			}
			return "".getClass().getResourceAsStream(name);
		}
		return null;
	}

	private String decodeString(String value) {
		char[] chars = new char[value.length()];
		value.getChars(0, value.length(), chars, 0);
		int key = (char) 0;
		for (int i = 0; i < chars.length; i++) {
			// Subtraction binds before XOR, so each char becomes (c - 1) ^ i for its position i.
			chars[i] = (char) (chars[i] - 1 ^ key++);
		}
		return new String(chars);
	}

	private String unscramble(String value) {
		// A hidden string is handed back as it is: the project writes no decoder for it.
		return value;
	}

	/**
	 * Giải mã byte từ data với khóa 16 byte
	 */
	private byte[] getData() {
		try {
			byte[] key = new byte[16];
			// Each decoded string must yield at least 8 bytes, or the copy throws and getData
			// returns null.
			System.arraycopy(decodeString("g7g7b848").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("d97gc3hd").getBytes(), 0, key, 8, 8);
			return unpackData(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Gán giá trị String từ byte jar
	 */
	private void loadAssets() {
		try {
			data = this.getData();
			int index = 0;
			for (int i = 0; i < stringTable.length; i++) {
				// Each entry is the decimal text of a big-endian 4-byte int. The image starts at
				// offset 80, which leaves room for 20 entries.
				stringTable[i] = "" + 
					((data[index] & 0xff) << 24 | 
					 (data[index + 1] & 0xff) << 16 | 
					 (data[index + 2] & 0xff) << 8 | 
					 data[index + 3] & 0xff);
				index += 4;
			}
			cachedImage = Image.createImage(data, 80, data.length - 80);
			// Dropped once parsed; on any failure the MIDlet is closed.
			data = null;
			if (cachedImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Ghi byte
	 */
	private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		// The keystream position lives in frameCounter, lastPhase and keyBuffer, so consecutive
		// calls continue one stream until initKeyStream resets it.
		int i = this.frameCounter;
		int j = this.lastPhase;
		for (int k = 0; k < len; k++) {
			i = i + 1 & 0xff;
			j = j + this.keyBuffer[i] & 0xff;
			byte tmp = this.keyBuffer[i];
			this.keyBuffer[i] = this.keyBuffer[j];
			this.keyBuffer[j] = tmp;
			// Masking after the sum keeps the index in 0..255 even though the bytes are signed.
			dst[dstOff + k] = (byte) (src[srcOff + k] ^ this.keyBuffer[this.keyBuffer[i] + this.keyBuffer[j] & 0xff]);
		}
		this.frameCounter = i;
		this.lastPhase = j;
	}

	/**
	 * Thuật toán SHA-1: khởi tạo trạng thái
	 */
	private final void sha1Init() {
		this.digestA = 0x67452301;
		this.digestB = 0xEFCDAB89;
		this.digestC = 0x98BADCFE;
		this.digestD = 0x10325476;
		this.seed = 0;
		this.byteCount = 0L;
		this.bufferLen = 0;
		// The fifth SHA-1 word is kept in seed, so the zero above is overwritten.
		this.seed = 0xC3D2E1F0;
		this.block = new byte[64];
		this.blockWords = new int[80];
	}

	private static int readInt(byte[] buffer, int offset) {
		return (buffer[offset] & 0xFF) << 24 | (buffer[offset + 1] & 0xFF) << 16 | (buffer[offset + 2] & 0xFF) << 8
				| buffer[offset + 3] & 0xFF;
	}

	private static void writeInt2(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) (value >>> 16);
		buffer[offset + 2] = (byte) (value >>> 8);
		buffer[offset + 3] = (byte) value;
	}

	private void initKeyStream(byte[] key) {
		for (int i = 0; i < 256; i++) {
			this.keyBuffer[i] = (byte) i;
		}
		int i = 0;
		for (int x = 0; x < 256; x++) {
			// The key repeats cyclically; an empty key would throw on the modulo.
			i = i + this.keyBuffer[x] + key[x % key.length] & 0xff;
			byte tmp = this.keyBuffer[x];
			this.keyBuffer[x] = this.keyBuffer[i];
			this.keyBuffer[i] = tmp;
		}
		this.frameCounter = 0;
		this.lastPhase = 0;
	}

	/**
	 * Tops up a partly filled block first, hashes whole 64-byte blocks straight from the input,
	 * and buffers the rest for the next call or for sha1Finish.
	 */
	private final void sha1Update(byte[] buffer, int offset, int len) {
		if (this.bufferLen > 0) {
			int left = 64 - this.bufferLen;
			if (len >= left) {
				System.arraycopy(buffer, offset, this.block, this.bufferLen, left);
				sha1Block(this.block, 0);
				this.bufferLen = 0;
				offset += left;
				len -= left;
			}
		}
		while (len >= 64) {
			sha1Block(buffer, offset);
			offset += 64;
			len -= 64;
		}
		System.arraycopy(buffer, offset, this.block, this.bufferLen, len);
		this.bufferLen += len;
	}

	/**
	 * Giải mã dữ liệu bằng RC4 với khóa tạo từ SHA-1, rồi kiểm tra mã SHA-1 ở cuối
	 */
	private byte[] unpackData(byte[] part1, byte[] data) {
		// Layout: byte 0 is the format version, bytes 1 to 7 are mixed with the key to seed RC4,
		// and the rest is encrypted. Once decrypted, it holds a 4-byte result length, a 4-byte
		// flag that must be -1, the payload, and then a 20-byte SHA-1 over the first 8 raw bytes
		// plus everything decrypted before it. With len 136 the payload is 100 bytes and the
		// digest is tmp[108..128).
		int len = data.length;
		// 36 bytes is the smallest input: 8 raw header bytes, 8 decrypted header bytes, an empty
		// payload and the digest.
		if (len < 36 || data[0] != this.cipherMode) {
			throw new IllegalArgumentException();
		}
		sha1Init();
		sha1Update(data, 1, 7);
		sha1Update(part1, 0, part1.length);
		initKeyStream(sha1Digest());
		byte[] tmp = new byte[len - 8];
		rc4Crypt(data, 8, tmp, 0, len - 8);
		// The hash must be reset here, because sha1Finish drops the block buffer and a later
		// update would fail without sha1Init.
		sha1Init();
		sha1Update(data, 0, 8);
		sha1Update(tmp, 0, len - 28);
		byte[] digest = sha1Digest();
		for (int i = 0; i < 20; i++) {
			if (digest[i] != tmp[len - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		int dataLen = readInt(tmp, 0);
		int flag = readInt(tmp, 4);
		// If dataLen is smaller than len - 36 the copy throws; if it is larger, the tail of the
		// result stays zero.
		byte[] result = new byte[dataLen];
		if (flag == -1) {
			System.arraycopy(tmp, 8, result, 0, len - 8 - 28);
			return result;
		}
		throw new IllegalArgumentException();
	}

	private final void sha1Block(byte[] block, int offset) {
		int[] wordBuffer = this.blockWords;
		for (int k = 0; k < 16; offset += 4, k++) {
			wordBuffer[k] = block[offset] << 24 | (block[offset + 1] & 0xFF) << 16 | (block[offset + 2] & 0xFF) << 8
					| block[offset + 3] & 0xFF;
		}
		for (int k = 16; k < 80; k++) {
			int temp = wordBuffer[k - 3] ^ wordBuffer[k - 8] ^ wordBuffer[k - 14] ^ wordBuffer[k - 16];
			wordBuffer[k] = temp << 1 | temp >>> 31;
		}
		int temp1 = this.digestA;
		int temp2 = this.digestB;
		int temp3 = this.digestC;
		int temp4 = this.digestD;
		int temp5 = this.seed;

		int k = 0;
		while (k < 20) {
			int temp = (temp1 << 5 | temp1 >>> 27) + (temp2 & temp3 | ~temp2 & temp4) + temp5 +
					wordBuffer[k] + 1518500249;
			temp5 = temp4;
			temp4 = temp3;
			temp3 = temp2 << 30 | temp2 >>> 2;
			temp2 = temp1;
			temp1 = temp;
			k++;
		}
		while (k < 40) {
			int temp = (temp1 << 5 | temp1 >>> 27) + (temp2 ^ temp3 ^ temp4) + temp5 +
					wordBuffer[k] + 1859775393;
			temp5 = temp4;
			temp4 = temp3;
			temp3 = temp2 << 30 | temp2 >>> 2;
			temp2 = temp1;
			temp1 = temp;
			k++;
		}
		while (k < 60) {
			int temp = (temp1 << 5 | temp1 >>> 27) + (temp2 & temp3 | temp2 & temp4 | temp3 & temp4) + temp5 +
					wordBuffer[k] + -1894007588;
			temp5 = temp4;
			temp4 = temp3;
			temp3 = temp2 << 30 | temp2 >>> 2;
			temp2 = temp1;
			temp1 = temp;
			k++;
		}
		while (k < 80) {
			int temp = (temp1 << 5 | temp1 >>> 27) + (temp2 ^ temp3 ^ temp4) + temp5 +
					wordBuffer[k] + -899497514;
			temp5 = temp4;
			temp4 = temp3;
			temp3 = temp2 << 30 | temp2 >>> 2;
			temp2 = temp1;
			temp1 = temp;
			k++;
		}
		this.digestA += temp1;
		this.digestB += temp2;
		this.digestC += temp3;
		this.digestD += temp4;
		this.seed += temp5;
		// byteCount counts bits, 512 per 64-byte block, and sha1Finish writes it as the message
		// length.
		this.byteCount += 512L;
	}

	private final void sha1Finish(byte[] buffer, int offset) {
		byte[] block = this.block;
		if (block != null) {
			int i = this.bufferLen;
			// Bits already hashed plus 8 for each buffered byte.
			long totalBits = this.byteCount + (i << 3);
			block[i++] = (byte) 128;
			// After the 0x80 marker, 8 bytes must stay free for the length; past 56 bytes the
			// length moves into an extra block.
			if (i > 56) {
				while (i < 64) {
					block[i++] = 0;
				}
				sha1Block(block, 0);
				i = 0;
			}
			while (i < 56) {
				block[i++] = 0;
			}
			writeInt2(block, 56, (int) (totalBits >> 32));
			writeInt2(block, 60, (int) totalBits);
			sha1Block(block, 0);
			// With the buffers released, a second call only rewrites the same digest.
			this.block = null;
			this.blockWords = null;
		}
		writeInt2(buffer, offset, this.digestA);
		writeInt2(buffer, offset + 4, this.digestB);
		writeInt2(buffer, offset + 8, this.digestC);
		writeInt2(buffer, offset + 12, this.digestD);
		writeInt2(buffer, offset + 16, this.seed);
	}

	private final byte[] sha1Digest() {
		byte[] digest = new byte[20];
		sha1Finish(digest, 0);
		return digest;
	}

	public void shutdown() throws Exception {
		((Salvation) midlet).initialize();
		((Salvation) midlet).resume();
	}

	private void placeholder() {
	}

	/**
	 * Draws black copies one pixel up, left, right and down, then the white text on top as an
	 * outline. Anchor 20 is TOP|LEFT.
	 */
	private static final void drawOutlinedText(Graphics g, String str, int x, int y) {
		g.setColor(0);
		g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void enable() {
		cursor++;
	}

	// So sánh mã băm của chuỗi đã giải mã với giá trị lưu sẵn
	public static boolean verifyChecksum3() {
		// Returns true when the stored value differs from the hash minus elapsedTime.
		return checksum3 != hashString(stringTable[3]) - elapsedTime;
	}

	public static boolean verifyChecksum14() {
		return checksum14 != hashString(stringTable[14]) - elapsedTime;
	}

	public static boolean verifyChecksum2() {
		return checksum2 != hashString(stringTable[2]) - elapsedTime;
	}
}
