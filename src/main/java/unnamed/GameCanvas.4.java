package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, LookupTables {
   public boolean active;
   public int mapWidth;
   public int mapHeight;
   public byte[] tileFlags;
   public short[] tileIds;
   public short[] blockMap;
   public Image[] frameImages2;
   public Image[] tileImages;
   public Image[] menuImages;
   public Image[] buttonImages2;
   public Image[] effectImages;
   public Image[] portrait;
   public Image[] uiImages;
   public int[] saveSlots1;
   public Image[][] animFrames;
   public Image[] hudImages;
   public Image[] iconImages;
   public int stage;
   public int[] itemCounts;
   public int mapId;
   public int animTimer2;
   public int homeMap;
   public int cursorX;
   public int y2;
   public int extraState;
   public int cameraX;
   public int cameraY;
   public int levelWidth;
   public int levelHeight;
   public int platformCount;
   public int[] colLefts;
   public int[] hitX;
   public int[] hitY;
   public int[] costs;
   public int[] hitH;
   public int[] platformSpeed;
   public int platformTile;
   public int levelLimit;
   public int level;
   public int extraCounter;
   public int battleCounter;
   public Image[] titleImages;
   public Image[] menuTextImages;
   public Image[] mainMenuImages;
   public Image[] boardImages;
   public Image[] digitImages;
   public Image[] displayImages;
   public Image[] dialogImages;
   public Image[] puzzleImages;
   public Image itemImage;
   public Image[] conditionImages;
   public Image[] keyInfoImages;
   public Image[] boardImages2;
   public Image[] sceneImages;
   public Image[] bannerImages;
   public Image[] logoImages;
   public int attackBonus;
   public int activeSprites;
   public int actionState;
   public int[] itemDetail;
   public int gridCount;
   public int[] enemyHp;
   public int[] enemyAttack;
   public int[] enemyDefense;
   public int[] enemyMove;
   public int selectedIndex;
   public int[] inventory;
   public int difficulty2;
   public int[] spriteKind;
   public int[] effectId;
   public int[] posX;
   public int[] posY;
   public int[] anchorX;
   public int[] anchorY;
   public int[] comboPhase;
   public int[] animationId;
   public int[] actorHeights;
   public int[] spriteWidth;
   public int[] facing;
   public int[] battleStatus;
   public int[] health;
   public int[] atkVal;
   public int[] cursorSize2;
   public int[] accuracy;
   public int[] agilities;
   public int[] attackRange;
   public int[] dropItem;
   public int[] cursorLevel;
   public int[] behaviorType;
   public int[] animFrame;
   public int[] monsterRank;
   public int[] height;
   public int[] actorState;
   public int[] battleTimers;
   public int[] battleDamage;
   public int[] battleHits;
   public int[] battleDelay;
   public int[] battleRecovery;
   public int[] battleFlags;
   public int[] effectType;
   public int[] effectX;
   public int[] effectY;
   public int[] effectWidth;
   public int[] effectHeight;
   public int[] effectDirection;
   public int[] effectFrame;
   public int[] effectTimer;
   public int[] comboCounter;
   public Font font;
   public int charWidth;
   public int fontHeight;
   public int lineHeight;
   public Random random;
   public byte actionTarget;
   public short[][] doorTable;
   public int baseId;
   public int entryCount;
   private int resourceIndex;
   private int clockValue;

   public final void initGame() {
      this.random = new Random(now());
      // Actor arrays have 14 slots, with slot 0 the player; the effect and battle arrays have 15.
      this.posX = new int[14];
      this.posY = new int[14];
      this.animationId = new int[14];
      this.actorHeights = new int[14];
      this.spriteWidth = new int[14];
      this.anchorX = new int[14];
      this.anchorY = new int[14];
      this.facing = new int[14];
      this.effectId = new int[14];
      this.spriteKind = new int[14];
      this.comboPhase = new int[14];
      this.battleStatus = new int[14];
      this.health = new int[14];
      this.attackRange = new int[14];
      this.atkVal = new int[14];
      this.cursorSize2 = new int[14];
      this.accuracy = new int[14];
      this.agilities = new int[14];
      this.dropItem = new int[14];
      this.cursorLevel = new int[14];
      this.behaviorType = new int[14];
      this.animFrame = new int[14];
      this.monsterRank = new int[14];
      this.height = new int[14];
      this.actorState = new int[14];
      this.effectType = new int[15];
      this.effectX = new int[15];
      this.effectY = new int[15];
      this.effectWidth = new int[15];
      this.effectHeight = new int[15];
      this.effectDirection = new int[15];
      this.effectFrame = new int[15];
      this.effectTimer = new int[15];
      this.comboCounter = new int[15];
      this.battleTimers = new int[15];
      this.battleDamage = new int[15];
      this.battleHits = new int[15];
      this.battleDelay = new int[15];
      this.battleRecovery = new int[15];
      this.battleFlags = new int[15];
      this.animationId[0] = 20;
      this.spriteWidth[0] = 16;
      this.actorHeights[0] = 30;
      // System face, plain style, small size.
      this.font = Font.getFont(0, 0, 8);
      // This is the average width of one glyph, taken from the two-character sample.
      this.charWidth = this.font.stringWidth("\u5b50\u9f99") / 2;
      this.fontHeight = this.font.getHeight();
      this.lineHeight = this.fontHeight + 1;
      this.level = 19;
      this.levelLimit = 23;

      for(int i = 0; i < 40; ++i) {
         // doorTable must already hold 40 rows of at least 4. The values are copied, so later
         // changes leave shortTable alone.
         System.arraycopy(shortTable[i], 0, this.doorTable[i], 0, 4);
      }

      for(int i = 0; i < 8; ++i) {
         // saveSlots1 needs at least 8 entries; -1 marks an empty slot.
         this.saveSlots1[i] = -1;
      }

   }

   public final void unlockEntries() {
      for(int i = 0; i < this.entryCount; ++i) {
         // Only entries still at 0 are raised, once cursorLevel[0] reaches column 1; higher states
         // are never lowered.
         if (this.itemDetail[i] == 0 && this.cursorLevel[0] >= intMatrix[this.baseId + i][1]) {
            this.itemDetail[i] = 1;
         }
      }
   }

   public final void updateNpcStates() {
      // Everything is reset first so grid points with no matching entry end at 0.
      for(int i = 0; i < this.gridCount; ++i) {
         this.enemyHp[i] = 0;
      }

      for(int i = 0; i < this.gridCount; ++i) {
         // Columns 5/6 give 1 or 2 depending on the state, while columns 7/8 can only give 2. For
         // one grid point, a later matching entry overrides an earlier one.
         for(int entry = 0; entry < this.entryCount; ++entry) {
            int row = this.baseId + entry;
            if (intMatrix[row][5] == this.actionTarget && intMatrix[row][6] == this.enemyAttack[i]) {
               if (this.itemDetail[entry] == 1) {
                  this.enemyHp[i] = 1;
               }

               if (this.itemDetail[entry] == 2 || this.itemDetail[entry] == 3) {
                  this.enemyHp[i] = 2;
               }
            }

            if (intMatrix[row][7] == this.actionTarget && intMatrix[row][8] == this.enemyAttack[i] && (this.itemDetail[entry] == 2 || this.itemDetail[entry] == 3)) {
               this.enemyHp[i] = 2;
            }
         }
      }

   }

   public final void selectNextTarget(int index, int[] ids, int count) {
      for(int i = 0; i < count - 1; ++i) {
         for(int j = i + 1; j < count; ++j) {
            // This reorders the caller's ids in place, highest itemDetail first. Every id must lie
            // in baseId .. baseId + entryCount - 1.
            if (this.itemDetail[ids[i] - this.baseId] < this.itemDetail[ids[j] - this.baseId]) {
               int swap = ids[i];
               ids[i] = ids[j];
               ids[j] = swap;
            }
         }
      }

      int first;
      for(first = 0; first < count && this.itemDetail[ids[first] - this.baseId] == 0; ++first) {
      }

      // After the sort, the first id has the highest value, so this takes it unless all are 0, in
      // which case enemyHp[index] keeps its old value.
      if (first < count) {
         this.enemyHp[index] = this.itemDetail[ids[first] - this.baseId];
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
            stream.read(data, 0, length);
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
      this.animTimer2 = -1;
      int slot = 0;
      switch(option) {
      case 0:
         this.setState(9);
         this.animTimer2 = -1;
         this.cursorX = 11;
         this.y2 = 131;
         this.mapId = 131;
         this.moveCursor(11);
         this.endTurn();
         this.resetGame();
         break;
      case 2:
         // Option 2 reads slot index 4, then shares option 1's path.
         slot += 4;
         // fall through
      case 1:
         boolean loaded;
         // Slots start at -1 from initGame, so an unused slot never reaches loadSlot.
         if (loaded = this.saveSlots1[slot] > 0) {
            loaded = this.loadSlot(option);
         }

         if (!loaded) {
            this.showMessage("\u6ca1\u6709\u5b58\u6863.", 3);
            return;
         }

         // mapId must take homeMap before moveCursor receives the old map.
         int previousMap = this.mapId;
         this.mapId = this.homeMap;
         this.moveCursor(previousMap);
         this.endTurn();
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
            drop = mapGrids[kind][15];
         } else if (roll < 50) {
            drop = mapGrids[kind][16];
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

   public final void initBattle() {
      this.comboPhase[0] = 1;
      this.battleStatus[0] = 0;
      this.actionState = 0;
      this.cameraX = 0;
      this.cameraY = 0;
      this.battleCounter = 0;
      this.attackBonus = 0;
      this.activeSprites = 0;
      this.selectedIndex = -1;

      for(int i = 0; i < 15; ++i) {
         this.comboCounter[i] = 0;
      }

      if (this.actionTarget == -1) {
         // Battles are set up only on monster maps, and above map 140 only while that map's
         // counter is 0 or less; map 141 reads itemCounts[15].
         if (this.mapId <= 140 || this.itemCounts[this.mapId - 141 + 15] <= 0) {
            for(int i = 0; i < 15; ++i) {
               this.battleTimers[i] = 0;
            }

            // Kind 15 in slot 1 fills slots 1..8 with kind 15.
            if (this.spriteKind[1] == 15) {
               this.stage = 9;

               for(int i = 1; i < this.stage; ++i) {
                  this.spriteKind[i] = 15;
                  this.comboPhase[i] = 1;
                  this.battleStatus[i] = 0;
               }
            }

            for(int i = 1; i < this.stage; ++i) {
               this.facing[i] = 1;
               this.comboPhase[i] = 1;
               // i % 6 staggers the starting statuses across actors.
               this.battleStatus[i] = i % 6;
               int kind;
               int[] stats = mapGrids[kind = this.spriteKind[i]];
               // Positions restart from the placement anchors on every battle.
               this.posX[i] = this.anchorX[i];
               this.posY[i] = this.anchorY[i];
               this.animationId[i] = stats[7];
               this.actorHeights[i] = stats[8];
               this.spriteWidth[i] = stats[14];
               this.effectId[i] = stats[12];
               this.height[i] = stats[13];
               this.health[i] = stats[0] * 8;
               this.atkVal[i] = stats[1] * 3;
               this.cursorSize2[i] = stats[2] * 5;
               this.accuracy[i] = stats[3] * 2;
               this.agilities[i] = stats[4] * 8;
               this.attackRange[i] = stats[9];
               this.cursorLevel[i] = stats[5];
               this.behaviorType[i] = stats[10];
               this.monsterRank[i] = stats[11];
               this.dropItem[i] = this.rollDrop(kind);
            }

            int[] bossStats;
            if (this.spriteKind[1] == 15) {
               bossStats = mapGrids[15];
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
         this.tileFlags = new byte[cells];
         this.tileIds = new short[cells];
         stream.read(this.tileFlags);

         for(int i = 0; i < cells; ++i) {
            this.tileIds[i] = (short)stream.read();
         }

         stream.close();
         // Tiles are 20 pixels square, so a 30-column map is 600 pixels wide.
         this.levelWidth = this.mapWidth * 20;
         this.levelHeight = this.mapHeight * 20;
         this.blockMap = new short[cells];
         DataInputStream events = new DataInputStream(loadResource(this.getClass(), "/res/event/" + mapNumber + ".map"));

         for(int i = 0; i < cells; ++i) {
            // Event cells are big-endian shorts in the same row-major order.
            this.blockMap[i] = events.readShort();
         }

         events.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         // The st archive fills frameImages2 from slot 0, cst fills 40..59 and loadUiImages puts
         // ct at 60, so an archive longer than its range overwrites the next one's slots.
         if (this.mapId + 1 != tileSet) {
            Image[] images;
            System.arraycopy(images = this.loadImageArchive("st" + tileSet), 0, this.frameImages2, 0, images.length);
         }

         // animTimer2 caches the scenery number. handleMenuOption sets it to -1, which no header
         // byte (0..255) can equal, so the next load refreshes the scenery images.
         if (this.animTimer2 != scenery) {
            Image[] images;
            System.arraycopy(images = this.loadImageArchive("so" + scenery), 0, this.tileImages, 0, images.length);
            this.menuImages = null;
            this.menuImages = this.loadBackgrounds(scenery);

            // Clearing 40..59 drops the previous scenery's overlays, since only sceneries 1 and 2
            // refill them.
            for(int i = 40; i < 60; ++i) {
               this.frameImages2[i] = null;
            }

            if (scenery == 1 || scenery == 2) {
               int overlaySet = scenery;
               // Tile set 9 always takes overlay set 1.
               if (tileSet == 9) {
                  overlaySet = 1;
               }

               Image[] overlayImages;
               System.arraycopy(overlayImages = this.loadImageArchive("cst" + overlaySet), 0, this.frameImages2, 40, overlayImages.length);
            }
         }

         this.animTimer2 = scenery;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.platformCount = 0;
      this.stage = 1;
      this.gridCount = 0;
      int lastRow = -1;
      int lastCol = -1;
      boolean entranceFound = false;
      int[] usedMonsters = new int[20];

      try {
         for(int row = 0; row < this.mapHeight; ++row) {
            for(int col = 0; col < this.mapWidth; ++col) {
               // high 4 bits: cell type, low 12 bits: its parameter
               short cell = this.blockMap[row * this.mapWidth + col];
               // This is an arithmetic shift, so a cell with the top bit set gives a negative
               // type, matches no case and is skipped.
               int type = cell >> 12;
               int param = cell & 0xFFF;
               switch(type) {
               case 1:
                  switch(param) {
                  case 0:
                     this.applySkill(col, row, false);
                     break;
                  case 1:
                     this.applyTrap(col, row, false);
                     break;
                  case 2:
                     this.applyEventA(col, row, false);
                     break;
                  case 3:
                     this.applyEventB(col, row, false);
                     break;
                  default:
                     break;
                  }
                  break;
               case 2:
                  // The player starts one tile beside the door, on the side toward the map centre,
                  // facing inward.
                  if (param == this.homeMap || this.mapId > 140) {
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
                  this.enemyAttack[this.gridCount] = param & 15;
                  // x is the tile centre and y the tile's bottom edge, in 20-pixel tiles.
                  this.enemyDefense[this.gridCount] = col * 20 + 10;
                  this.enemyMove[this.gridCount] = (row + 1) * 20;
                  ++this.gridCount;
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
                  this.platformTile = this.tileFlags[row * this.mapWidth + col];
                  this.tileFlags[row * this.mapWidth + col] = 0;
                  this.hitH[this.platformCount] = vertical == 0 ? 0 : 2;
                  this.platformSpeed[this.platformCount] = (speed + 1) * 4;
                  this.colLefts[this.platformCount] = col * 20;
                  this.hitX[this.platformCount] = row * 20;
                  if (vertical == 0) {
                     this.hitY[this.platformCount] = (col - rangeBack) * 20;
                     this.costs[this.platformCount] = (col + rangeForward) * 20;
                  } else {
                     this.hitY[this.platformCount] = (row - rangeBack) * 20;
                     this.costs[this.platformCount] = (row + rangeForward) * 20;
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
            if (this.iconImages == null) {
               this.iconImages = this.loadImages("/res/monster/beffect");
            }
         } else {
            this.iconImages = null;
         }

         int kind;
         // Unused monster frames are freed before any new set is loaded, which keeps peak memory
         // lower.
         for(kind = 0; kind < 20; ++kind) {
            if (usedMonsters[kind] != 1) {
               this.animFrames[kind] = null;
            }
         }

         for(kind = 0; kind < 20; ++kind) {
            if (usedMonsters[kind] == 1 && this.animFrames[kind] == null) {
               this.animFrames[kind] = this.loadImages("/res/monster/" + kind);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // -1 marks a monster map. Any other value is an NPC map, where resetting stage to 1 discards
      // the monsters placed above.
      this.actionTarget = this.keyToSlot(mapNumber);
      if (this.actionTarget != -1) {
         this.cursorX = mapNumber;
         this.y2 = this.homeMap;
         this.stage = 1;
         this.hudImages = null;
         if (this.portrait == null) {
            this.portrait = this.loadImages("/res/chara/npc");
         }
      } else {
         this.portrait = null;
         if (this.hudImages == null) {
            this.hudImages = this.loadImages("/res/monster/moneffect");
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
      // active stays true while loading, and a failed archive copy still lets the menu images
      // load.
      this.active = true;

      try {
         Image[] images;
         System.arraycopy(images = this.loadImageArchive("ct"), 0, this.frameImages2, 60, images.length);
         Image[] objectImages;
         System.arraycopy(objectImages = this.loadImageArchive("co"), 0, this.tileImages, 100, objectImages.length);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.boardImages = this.loadImages("/res/menu/board");
      this.digitImages = this.loadImages("/res/menu/digit");
      this.menuTextImages = this.loadImages("/res/menu/mmtxt");
      this.keyInfoImages = this.loadImages("/res/info/keyinfo");
      this.puzzleImages = this.loadImages("/res/info/puzzle");
      this.itemImage = this.loadImage("/res/info/item.png");
      this.dialogImages = this.loadImages("/res/info/dialog");
      this.conditionImages = this.loadImages("/res/info/condition");
      this.active = false;
   }

   public final void changeScene(int next, int previous) {
      int nextType = this.getSceneType(next);
      int previousType = this.getSceneType(previous);
      this.active = true;
      if (previous == 25) {
         this.uiImages = null;
         this.bannerImages = null;
      }

      if (next == 25) {
         this.uiImages = this.loadImages("/res/chara/view");
         this.bannerImages = this.loadImages("/res/menu/mview");
      }

      // Leaving a map scene frees its map images and restores the effect images; entering one does
      // the reverse, collecting garbage between freeing and loading.
      if (previous == 18 || previous == 19 || previous == 34 || previous == 17) {
         this.boardImages2 = null;
         System.gc();
         if (this.effectImages == null) {
            this.effectImages = this.loadImages("/res/chara/effect");
         }
      }

      if (next == 18 || next == 19 || next == 34 || next == 17) {
         this.effectImages = null;
         System.gc();
         this.boardImages2 = this.loadImages("/res/info/map");
      }

      // When the type is unchanged, only type 0 reloads its logos.
      if (nextType == previousType) {
         if (nextType == 0) {
            this.logoImages = this.loadImages("/res/menu/logo");
         }

         this.active = false;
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
            if (this.buttonImages2 == null) {
               this.buttonImages2 = this.loadImages("/res/chara/char");
            }

            if (this.effectImages == null) {
               this.effectImages = this.loadImages("/res/chara/effect");
            }

            if (this.actionTarget == -1) {
               if (this.hudImages == null) {
                  this.hudImages = this.loadImages("/res/monster/moneffect");
               }
            } else if (this.portrait == null) {
               this.portrait = this.loadImages("/res/chara/npc");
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

         this.active = false;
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
         // The type of these scenes depends on difficulty2.
         type = this.difficulty2 == 0 ? 1 : 3;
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
            stream.read(data);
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
            return this.tileFlags[row * this.mapWidth + col];
         } else {
            return (byte)-1;
         }
      } else {
         return (byte)-1;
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
      this.applyEventA(col, row, true);
      ++this.inventory[36];
      this.showMessage(this.getItemName(36) + "\u83b7\u5f97", 6);
      int trigger;
      // A matching trigger queues its description after the pickup message.
      if ((trigger = this.findTrigger(-1, 36)) > -1) {
         this.setPendingMessage(this.buildDescription(trigger), 6);
      }

   }

   public final void obtainKey(int col, int row) {
      this.applyEventB(col, row, true);
      ++this.inventory[37];
      this.openMenu(5);
   }

}
