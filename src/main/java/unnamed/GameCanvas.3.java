package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import salvation.Salvation;

// Main canvas of the game: runs the game loop, saves and loads the player's state in the
// record store, works out which map cells can be reached and resets the game state.
public final class GameCanvas extends Canvas implements Runnable, LookupTables {
   public boolean active;
   public int menuState;
   public byte[] mapBytes;
   public short[] mapShorts;
   public short[] layerShorts;
   public Image[] images;
   public Image[] tileImages;
   public Image[] spriteImages;
   public Image[] effectImages;
   public Image[] iconImages;
   public Image[] fontImages;
   public Image[] uiImages;
   public static GameCanvas instance;
   public int[] saveSlots;
   public Image[][] animFrames;
   public Image[] backgroundImages;
   public int scrollOffset;
   public int[] itemCounts;
   public int mapId;
   public int homeMap;
   public int cursorX;
   public int cursorY;
   public int phase;
   public int tilesX;
   public int tilesY;
   public int timer;
   public int[] menuValues;
   public int[] slotValues;
   public int[] slotCounts;
   public int[] slotTargets;
   public int[] slotTimers;
   public int[] slotFlags;
   public int[] slotStates;
   public int reserve;
   public int level;
   public int turnCount;
   public int waitTicks;
   public Image[] portraitImages;
   public Image[] itemImages;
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
   public int maxHp;
   public int baseAttack2;
   public int baseHp;
   public int agility;
   public int baseDefense;
   public int ammoCount;
   public int choiceIndex;
   public int[][] enemyData;
   public int[][] unitStats;
   public int gridCountI;
   public int[] comboCount;
   public int[] listX;
   public int[] listY;
   public int[] listTypes;
   public int[] listStates;
   public int[] optionValues;
   public int[] inventory;
   public int[] inventoryFlags;
   public int[] gridX;
   public int[] gridY;
   public int[] counters;
   public byte[] inputBuffer;
   public boolean hasSave;
   public int gameState;
   public int[] unitStates;
   public int[] state2;
   public int[] actionFlags;
   public int[] health;
   public int[] atkVal;
   public int[] cursorSize;
   public int[] accuracy;
   public int[] agilities;
   public int[] cursorLevel;
   public boolean paused;
   public int eventCode;
   public int pendingKey;
   public boolean handlingKey;
   public boolean redraw;
   public boolean firstRun;
   public Thread thread;
   public Salvation midlet;
   // Neighbour offsets as (dx, dy) pairs: four straight directions, then four diagonals
   public int[] neighborOffsets;
   public int pendingCommand;
   public int cancelRequest;
   public Player[] players;
   public int selection;
   public byte highlightSlot;
   public byte targetSlot;
   public byte actionTarget;
   public int screenWidth;
   public int screenHeight;
   public int centerX;
   public int centerY;
   // Low nibble 1 = reachable cell, high nibble = visited during a flood search
   public byte[][] moveMap;
   public byte[] keyChars;
   public byte[] slotOrder;
   public short[][] doorTable;
   public short flagA;
   public short flagB;
   public int[] actionCodes;
   public int baseId;
   public int entryCount;
   public int stepCount;
   private int frameMillis;
   private long endTime;
   private static long elapsedTime;
   private byte loopState = 2;
   private int loopTicks;
   private int loopStep;
   private int loopMark;
   private static int runMode;

   public GameCanvas(Salvation midlet){
      images=new Image[70];
      tileImages=new Image[254];
      spriteImages=null;
      effectImages=null;
      iconImages=null;
      fontImages=null;
      saveSlots=new int[8];
      animFrames=new Image[20][];
      itemCounts=new int[20];
      menuValues=new int[4];
      slotValues=new int[3];
      slotCounts=new int[3];
      slotTargets=new int[3];
      slotTimers=new int[3];
      slotFlags=new int[3];
      slotStates=new int[3];
      enemyData=new int[10][4];
      unitStats=new int[2][7];
      comboCount=new int[6];
      listX=new int[14];
      listY=new int[14];
      listTypes=new int[14];
      listStates=new int[14];
      optionValues=new int[6];
      inventory=new int[40];
      inventoryFlags=new int[40];
      gridX=new int[9];
      gridY=new int[9];
      counters=new int[12];
      inputBuffer=new byte[4];
      paused=false;
      eventCode=0;
      pendingKey=0;
      handlingKey=false;
      redraw=true;
      firstRun=true;
      neighborOffsets=new int[]{-1,0, 1,0, 0,-1, 0,1, -1,-1, 1,-1, -1,1, 1,1};
      pendingCommand=0;
      cancelRequest=0;
      highlightSlot=-1;
      targetSlot=-1;
      actionTarget=-1;
      // The array is indexed [y][x]: 12 rows by 10 columns.
      moveMap=new byte[12][10];
      keyChars=new byte[]{49, 50, 51, 52, 54, 53, 56, 55, 57, 42, 35};
      slotOrder=new byte[]{3, 5, 7, 0, 0, 9, 11, 0};
      doorTable=new short[40][4];
      flagA=0;
      flagB=0;
      actionCodes=new int[]{24, 23, 18, 27, 26, 15, 16, 17};
      this.midlet=midlet;
      instance=this;
      Display.getDisplay(this.midlet);
      setFullScreenMode(true);
      firstRun=true;
      screenWidth=getWidth();
      screenHeight=getHeight();
      centerX=screenWidth/2;
      centerY=screenHeight/2;
      selection=-1;
      // Sounds are loaded before the thread starts, so the loop can play them from the first tick.
      loadSounds();
      thread=new Thread(this);
      thread.start();
   }

   public final void run(){
      // Timed frame loop used while runMode is below 1
      if(runMode<1){
         while(elapsedTime<endTime){
            if(isShown()){
               long start=System.currentTimeMillis();
               stepFrame();
               repaint();
               serviceRepaints();
               int spent=(int)(System.currentTimeMillis()-start);
               if(spent<frameMillis){
                  try{
                     Thread.sleep(frameMillis-spent);
                  } catch(Exception e){}
               }
               // Time only advances while the canvas is shown, so hidden periods do not count
               // toward endTime.
               elapsedTime+=(long)frameMillis;
            }
         }
         onLoopEnd();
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
      // The loop runs until gameState reaches 28, then the sounds are released and the MIDlet
      // ends.
      while(gameState!=28){
         long start=System.currentTimeMillis();
         if(timer>0){
            timer--;
            if(timer<=0)
               pushDirection(-1);
         }
         try{
            // A queued command takes priority over a key. pendingKey is cleared before handling,
            // so a key pressed meanwhile is kept for the next tick.
            if(pendingCommand!=0){
               handleKey2(pendingCommand);
               pendingCommand=0;
            } else if(pendingKey!=0){
               handlingKey=true;
               int key=pendingKey;
               pendingKey=0;
               pushDirection(-1);
               handleKey2(key);
               handlingKey=false;
               pendingCommand=0;
            }
            if(cancelRequest!=0){
               cancelRequest=0;
               if(pendingKey!=0 && state2[0]==2){
                  state2[0]=1;
                  actionFlags[0]=1;
                  waitTicks=0;
               }
               pendingKey=0;
            }
         } catch(Exception e){
            e.printStackTrace();
         }
         repaint(0, 0, screenWidth, screenHeight);
         serviceRepaints();
         long spent=System.currentTimeMillis()-start;
         int delay;
         if(gameState==1)
            delay=200;
         else
            delay=130-(difficulty-1)*30;
         if(spent<delay){
            try{
               Thread.sleep(delay-spent);
            } catch(Exception e){}
         }
      }
      stopSound();
      for(int i=0; i<LookupTables.soundNames.length; i++)
         players[i]=null;
      midlet.notifyDestroyed();
   }

   public final void startGame(){
      // Tiles are 20 px. Two extra tiles cover partly visible edges, so a width of 240 gives 14.
      tilesX=screenWidth/20+2;
      tilesY=screenHeight/20+2;
      loadUiImages();
      initGame();
      // Settings are loaded after initGame, so stored values replace what it set.
      loadSettings();
      repaint(0, 0, screenWidth, screenHeight);
   }

   private static final String SAVE_RECORD="salvat";
   public final boolean saveSlot(int slot){
      boolean saved=true;
      try{
         
         ByteArrayOutputStream baos=new ByteArrayOutputStream();
         DataOutputStream dos=new DataOutputStream(baos);
         // The write order and widths here must match loadSlot exactly. A field added, removed or
         // reordered on one side shifts every value read after it.
         dos.writeInt(gold);
         dos.writeInt(baseAttack);
         dos.writeInt(boostCount);
         dos.writeInt(curMp);
         dos.writeInt(baseAttack2);
         dos.writeInt(maxHp);
         dos.writeInt(baseHp);
         dos.writeInt(agility);
         dos.writeInt(baseDefense);
         dos.writeInt(ammoCount);
         dos.writeInt(choiceIndex);
         dos.writeInt(health[0]);
         dos.writeInt(cursorLevel[0]);
         dos.writeInt(atkVal[0]);
         dos.writeInt(cursorSize[0]);
         dos.writeInt(accuracy[0]);
         dos.writeInt(agilities[0]);
         for(int i=0; i<2; i++)
            for(int j=0; j<7; j++)
               dos.writeInt(unitStats[i][j]);
         for(int i=0; i<40; i++)
            for(int j=0; j<4; j++)
               dos.writeShort(doorTable[i][j]);
         dos.writeInt(mapId);
         dos.writeInt(homeMap);
         dos.writeInt(cursorX);
         dos.writeInt(cursorY);
         dos.writeInt(phase);
         for(int i=0; i<40; i++)
            dos.writeInt(inventory[i]);
         // This writes the shared static table, and loadSlot overwrites that table in place.
         for(int i=0; i<27; i++)
            for(int j=0; j<3; j++)
               dos.writeShort(LookupTables.shortTableAlt[i][j]);
         dos.writeShort(flagA);
         dos.writeShort(flagB);
         for(int i=0; i<20; i++)
            dos.writeInt(itemCounts[i]);
         // enemyData is stored as shorts, so only values from -32768 to 32767 survive a save and
         // reload.
         for(int i=0; i<10; i++)
            for(int j=0; j<4; j++)
               dos.writeShort(enemyData[i][j]);
         for(int i=0; i<6; i++)
            dos.writeInt(comboCount[i]);
         dos.writeInt(baseId);
         dos.writeInt(entryCount);
         dos.writeInt(stepCount);
         dos.writeInt(reserve);
         dos.writeInt(level);
         byte[] data=baos.toByteArray();
         dos.close();
         RecordStore rs=RecordStore.openRecordStore(SAVE_RECORD, true);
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
               rs.addRecord(data, 0, data.length);
               saveSlots[i]=n+1;
            }
            saveSlots[i+1]=indexOfId(mapId);
            saveSlots[i+2]=cursorLevel[0];
            saveSlots[i+3]=(int)now();
            saveSettings(rs);
            hasSave=true;
         }
         else
            saved=false;
         rs.closeRecordStore();
         return saved;
      } catch(Exception e){
         e.printStackTrace();
      }
      return false;
   }
   public final boolean saveSettings(RecordStore rs){
      try{
         ByteArrayOutputStream baos=new ByteArrayOutputStream();
         DataOutputStream dos=new DataOutputStream(baos);
         // Each setting is cut to its low 8 bits. The record is 4 bytes plus 8 ints, which is 36
         // bytes.
         dos.writeByte(difficulty);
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
            difficulty=dis.readByte();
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
            difficulty=3;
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
         baseAttack=dis.readInt();
         boostCount=dis.readInt();
         curMp=dis.readInt();
         baseAttack2=dis.readInt();
         maxHp=dis.readInt();
         baseHp=dis.readInt();
         agility=dis.readInt();
         baseDefense=dis.readInt();
         ammoCount=dis.readInt();
         choiceIndex=dis.readInt();
         health[0]=dis.readInt();
         cursorLevel[0]=dis.readInt();
         atkVal[0]=dis.readInt();
         cursorSize[0]=dis.readInt();
         accuracy[0]=dis.readInt();
         agilities[0]=dis.readInt();
         for(int i=0; i<2; i++)
            for(int j=0; j<7; j++)
               unitStats[i][j]=dis.readInt();
         for(int i=0; i<40; i++)
            for(int j=0; j<4; j++)
               doorTable[i][j]=dis.readShort();
         mapId=dis.readInt();
         homeMap=dis.readInt();
         cursorX=dis.readInt();
         cursorY=dis.readInt();
         phase=dis.readInt();
         for(int i=0; i<40; i++)
            inventory[i]=dis.readInt();
         for(int i=0; i<27; i++)
            for(int j=0; j<3; j++)
               LookupTables.shortTableAlt[i][j]=dis.readShort();
         flagA=dis.readShort();
         flagB=dis.readShort();
         for(int i=0; i<20; i++)
            itemCounts[i]=dis.readInt();
         for(int i=0; i<10; i++)
            for(int j=0; j<4; j++)
               enemyData[i][j]=dis.readShort();
         for(int i=0; i<6; i++)
            comboCount[i]=dis.readInt();
         baseId=dis.readInt();
         entryCount=dis.readInt();
         stepCount=dis.readInt();
         reserve=dis.readInt();
         level=dis.readInt();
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
      int a=indexOfId(from);
      int b=indexOfId(to);
      if(doorTable[a][1]==to){
         return doorTable[a][2];
      }
      return(doorTable[b][1]==from?doorTable[b][2]:1);
   }
   /**
    * Check if we can reach the target map
    */
   public final boolean canMoveTo(int to){
      // Maps above 140 block all movement while state2[1] is non-zero.
      if(mapId>140 && state2[1]!=0)
         return false;
      int lockLevel;
      // Only the low nibble is tested, so the 0x10 used bit does not block movement.
      if((lockLevel=getConnection(mapId, to) & 15)==1)
         return true;
      return false;
   }
   public final void resetMoveMap(){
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
      markAttackable();
   }
   public final void markAttackable(){
      for (int i = 0; i < 12; i++){
         for (int j = 0; j < 10; j++){
            // The scan goes row by row, so a cell marked here can enable later cells in the same
            // pass but not earlier ones.
            int x=j, y=i;
            byte xtime=LookupTables.byteTable[y][x];
            // Only cells with a table value of 36 or more take part. A cell becomes reachable if
            // any orthogonal neighbour is reachable and the two are connected.
            if(xtime==0 || xtime < 36) continue;
            short entry=LookupTables.shortTable[xtime-1][0];
            for(byte d=0; d<4; d++){
               int x2=x+neighborOffsets[d*2];
               int y2=y+neighborOffsets[d*2+1];
               if(x2<0||9<x2 || y2<0||11<y2)
                  continue;
               byte xtime2=LookupTables.byteTable[y2][x2];
               if(xtime2==0)
                  continue;
               short entry2=LookupTables.shortTable[xtime2-1][0];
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
   
      int xt0=LookupTables.byteTable[y][x];
      if((moveMap[y][x]&0xf)!=1) //Start cell is not reachable
         return;
      // All high bits are set on the start cell so the walk treats it as visited. The closing loop
      // clears them again.
      moveMap[y][x]|=0xf0;
   
      int xt2=xt0, e2=LookupTables.shortTable[xt2-1][0];
      int e=e2;
   
      //Keep the first match found as a fallback position
      int costPrev=-1, prevX=-1, prevY=-1, prevtime=-1;
   
      int safe=0;
      // At most 31 steps are taken, which bounds the walk even if the connections form a cycle.
      while(safe++ <= 30){
         int cost2=-1, x2=0, y2=0;
         int xt=LookupTables.byteTable[y][x];
         
         for(int i=0; i<8; i++){
            x2=x+neighborOffsets[i*2];
            y2=y+neighborOffsets[i*2+1];
            // The lower y bound works out to minY. Bounds are inclusive: (minX, minY) to (maxX,
            // maxY).
            if(x2<minX||maxX<x2 || y2<minX-minX+minY||maxY<y2)
               continue;
            byte xt3=LookupTables.byteTable[y2][x2];
            if(xt3==0 || xt3==xt2 || (moveMap[y2][x2]&0xf0)==0x10) //The same as old or no data
               continue;
            cost2=LookupTables.shortTable[xt3-1][0];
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
      // stay for later floods and for markAttackable.
      for(int x3=minX; x3<=maxX; x3++)
         for (int y3=minY; y3<=maxY; y3++)
            moveMap[y3][x3]&=~0xf0;
   }
   public final void moveCursor(int to){
      int mapIndex=indexOfId(mapId);
      boolean route=true;
      boolean isExit=false;
      if(mapId>140){
         //Go back to the previous map
         int x=homeMap;
         homeMap=to;
         mapId=x;
         // When leaving a map above 140, the door is only marked used if state2[1] is 0 or 31.
         route=state2[1]==0 || state2[1]==31;
      } else{
         int connection;
         // A detour happens when the current map's door leads to a map above 140, that door is
         // passable, the move is not back home, and the linked map's door is not yet used. The
         // player then enters that map and `to` becomes the place to return to.
         if((connection=doorTable[mapIndex][1])>140){
            if((doorTable[mapIndex][2]&0xf)==1){
               if(to!=homeMap){
                  int cIndex=indexOfId(connection);
                  if((doorTable[cIndex][2]&0xf0)!=0x10){
                     isExit=true;
                  }
               }
            } 
         }
         if(isExit){
            homeMap=to;
            mapId=doorTable[mapIndex][1];
         } else{
            homeMap=mapId;
            mapId=to;
         }
      }
      actionTarget=keyToSlot(mapId);
      if(route){
         //Mark the connection as used
         doorTable[mapIndex][2]|=0x10;
      }
   }
   public final void endTurn(){
      active=true;
      loadMap(mapId);
      initBattle();
      unlockEntries();
      if(actionTarget!=-1){
         updateNpcStates();
      }
      active=false;
   
      if(mapId>140)
         setState(115);
      else
         setState(9);
      int mapIndex;
      if((mapIndex=indexOfId(mapId))>=0)
         getConnection(LookupTables.mapNames[mapIndex], 6);
      if(LookupTables.tileMaps[baseId][0]==5){
         short talks=LookupTables.tileMaps[baseId][5];
         // The screen advances only once: comboCount[0] moves from 2 to 4, so this branch does not
         // run again.
         if(actionTarget==talks && comboCount[0]==2){
            comboCount[0]=4;
            advanceScreen(baseId);
         }
      }
   }
   public final void resetGame(){
      maxHp=88;
      baseAttack2=maxHp;
      baseHp=5;
      agility=8;
      baseDefense=2;
      atkVal[0]=3;
      attackBonus=0;
      comboTicks=0;
      // Health starts full, equal to baseAttack2, which is 88.
      health[0]=baseAttack2;
      baseAttack=10;
      boostCount=maxHp;
      cursorSize[0]=baseHp;
      agilities[0]=agility;
      accuracy[0]=baseDefense;
      for(int i=0; i<2; i++)
         for(int j=0; j<7; j++)
            unitStats[i][j]=0;
      unitStats[0][5]=15;
      unitStats[1][5]=5;
      unitStats[0][6]=1000;
      unitStats[1][6]=500;
      ammoCount=20;
      curMp=0;
      cursorLevel[0]=1;
      gold=0;
   
      for(int i=0; i<40; i++)
         inventory[i]=0;
      inventory[35]=500;
      inventory[18]=1;
   
      choiceIndex=0;
      phase=0;
      for(int i=0; i<10; i++){
         enemyData[i][0]=1;
         enemyData[i][3]=0;
         // Rows 0 to 3 get 5 in column 2, and row 2 is then raised to 30. Only rows 0, 4, 8 and 9
         // keep column 0 at 1.
         enemyData[i][2]=(i<=3?5:0);
      }
      enemyData[1][0]=0;
      enemyData[5][0]=0;
      enemyData[7][0]=0;
      enemyData[3][0]=0;
      enemyData[2][0]=0;
      enemyData[6][0]=0;
      enemyData[2][2]=30;
      enemyData[8][1]=1000;
      enemyData[9][1]=500;
      level=19;
      reserve=23;
      gridCountI=0;
      for(int i=0; i<6; i++)
         comboCount[i]=0;
   
      for(int i=0; i<20; i++)
         itemCounts[i]=0;
      for (int i = 0; i < 40; i++)
         System.arraycopy(LookupTables.shortTable[i], 0, doorTable[i], 0, 4);
      saveSettings(null);
      unlockEntries();
      if(actionTarget!=-1)
         updateNpcStates();
   }
}
