package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData {
    public boolean active;
    public int mapWidth;
    public int mapHeight;
    public byte[] tileFlags;
    public short[] tileIds;
    public short[] blockMap;

    // ── Images ─────────────────────────────────────────────────────────────
    public Image[] tileImages;
    public Image[] effectImages;
    public Image[] buttonImages;
    public Image[] overlayImages;
    public Image[] uiImages;
    public Image[] hudImages;
    public Image[] frameImages;

    public static GameCanvas instance;
    public int[] saveSlots;
    public Image[][] animFrames;
    public Image[] menuImages;

    // ── Map / world ────────────────────────────────────────────────────────
    public int entityCount;
    public int[] progressFlags;
    public int mapId;
    public int frameCounter;
    public int cameraX;
    public int cameraY;
    public int levelWidth;
    public int levelHeight;
    public int tickTimer;
    public int playerStartValue;
    public int playerMode;
    public int previousMode;
    public int stepCounter;
    public int bonusValue;
    public int extraValue;
    public int cooldownDuration;
    public int choiceIndex;
    public int[][] inventory;

    // ── Events ─────────────────────────────────────────────────────────────
    public int[] eventStates;
    public int selectedItem;
    public int[] activeEvents;
    public int activeEventCount;
    public int pendingEventCount;

    // ── State machine ──────────────────────────────────────────────────────
    public int menuCursor;
    public int sceneIndex;
    public int subSelection;
    public byte[] mapCursor;
    public int exitType;
    public int menuCursor2;
    public int animTimer;
    public int slotA;
    public int slotB;
    public int lastTarget;
    public int jumpTimer;
    public int buttonId;
    public boolean hasSave;
    public int controlMode;
    public int screenMode;

    // ── Entities ───────────────────────────────────────────────────────────
    public int[] entityType;
    public int[] entityX;
    public int[] entityY;
    public int[] entityState;
    public int[] entityHeight;
    public int[] entityWidth;
    public int[] entityDir;      // 0 = facing left, otherwise right
    public int[] entityAnim;
    public int[] entityParam;

    // ── Effects ────────────────────────────────────────────────────────────
    public int[] effectType;
    public int[] effectX;
    public int[] effectY;
    public int[] effectWidth;
    public int[] effectHeight;
    public int[] effectDir;
    public int[] effectOwner;
    public int[] effectAttached;
    public int[] effectActive;

    public int newGameFlag;
    public int fieldState;
    public String currentText;
    public int maxSteps;
    public int idleTicks;
    public boolean busy;
    public int animCounter;
    public Random random;
    public int lastRandom;
    public int pressedKey;
    public int releasedKey;
    public int talkEvent;
    public byte actionMode;
    public byte actionResult;
    public byte actionId;
    public byte actionTarget;
    public int screenWidth;
    public int screenHeight;
    public int[] eventCounters;
    public short[][] doorTable;
    public int eventBase;
    public int eventCount;
    public String[] currentTexts;
    public int textIndex;

    // ── Interaction ────────────────────────────────────────────────────────

    public final boolean tryInteract() {
        if (this.screenMode != 9) {
            return false;
        }
        if (this.entityState[0] != 1) {
            return false;
        }
        // The probe is the player's horizontal center, 5 px above its y, in 20 px tiles. Outside
        // the map, nothing is handled.
        int col = (this.entityX[0] + this.entityWidth[0] / 2) / 20;
        int row = (this.entityY[0] - 5) / 20;
        if (col >= 0 && this.mapWidth - 1 >= col) {
            if (row >= 0 && this.mapHeight - 1 >= row) {
                short block = this.blockMap[row * this.mapWidth + col];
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
                        beginTileEvent();
                        openTile(col, row, true);
                    } else if (arg == 2) {
                        handled = true;
                        triggerSwitch(col, row);
                    } else if (arg == 3) {
                        handled = true;
                        triggerGate(col, row);
                    }
                } else if (kind == 2) {
                    if (isItemAvailable(arg)) {
                        collectItem(arg);
                        setState(19);
                        handled = true;
                    }
                } else if (kind == 3 || this.selectedItem != -1) {
                    this.actionId = (byte) (this.selectedItem != -1 ? this.selectedItem : arg & 0xf);
                    this.actionResult = findActionSlot();
                    if (this.actionResult >= 0) {
                        locateTarget();
                        boolean unrelated = isUnrelatedAction();
                        if (isSpecialItem(this.actionId)) {
                            // While events are active, an action that matches none of them still
                            // goes to the normal item or talk scenes.
                            if (this.activeEventCount > 0 && !unrelated) {
                                setState(105);
                            } else {
                                switch (this.actionId) {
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
                        } else if (this.activeEventCount > 0 && !unrelated) {
                            setState(114);
                        } else {
                            this.talkEvent = -1;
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
        for (int n = 0; n < this.activeEventCount; n++) {
            // The event is refreshed before its progress is read.
            refreshEvent(this.activeEvents[n]);
            int progress = this.eventStates[this.activeEvents[n] - this.eventBase];
            if (GameData.intMatrix[this.activeEvents[n]][7] == this.actionTarget && GameData.intMatrix[this.activeEvents[n]][8] == this.actionId && progress == 3
                    || GameData.intMatrix[this.activeEvents[n]][5] == this.actionTarget && GameData.intMatrix[this.activeEvents[n]][6] == this.actionId && progress == 1) {
                return false;
            }
        }
        return true;
    }

    // Looks at the current action id only; the argument is not read.
    public final boolean isSpecialItem(int item) {
        if (this.actionId != 11 && this.actionId != 12 && this.actionId != 3) {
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
        int third = this.entityWidth[index] / 3;
        int x;
        if (this.entityDir[index] == 0) {
            x = this.entityX[index] - dx + third * 2;
        } else {
            x = this.entityX[index] + dx + third;
        }
        if (getTile(x, this.entityY[index] + dy) == 0) {
            return true;
        }
        return false;
    }

    public final boolean isLedgeAhead(int index, int dx, int dy) {
        int third = this.entityWidth[index] / 3;
        int x;
        if (this.entityDir[index] == 0) {
            x = this.entityX[index] - dx + third * 2;
        } else {
            x = this.entityX[index] + dx + third;
        }
        int y = this.entityY[index] + dy;
        byte tile = getTile(x, y);
        byte tileAbove = getTile(x, y - 20);
        // A ledge is a non-zero tile with an empty tile one row (20 px) above. Entity type 7 in
        // state 34 also counts tile -1 as a ledge. Tiles 64, 45 and 46 never count.
        boolean ledge = tile != 0 && tileAbove == 0;
        if (this.entityType[index] == 7 && this.entityState[index] == 34 && tile == -1) {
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
        if (this.entityDir[index] == 0) {
            x = this.entityX[index] - dx;
        } else {
            x = this.entityX[index] + this.entityWidth[index] + dx;
        }
        // Past the left map edge the entity's own x is returned, which is exactly the distance to
        // x=0.
        if (x < 0) {
            return this.entityX[index];
        }
        int y = this.entityY[index] + dy - 5;
        byte tile = getTile(x, y);
        short tileId = getTileId(x, y);
        if (tile != 0 && !isPassable(tileId)) {
            // Cuts the move back to the tile boundary. Facing left from x=105 with dx=10: the
            // probe is at 95, offset 15, dx becomes 5, ending at 100, the right edge of that tile.
            int offset = x % 20;
            if (this.entityDir[index] == 0) {
                dx -= 20 - offset;
            } else {
                dx -= offset;
            }
        }
        return dx;
    }

    // ── Levels / maps ──────────────────────────────────────────────────────

    public final void resetPlayer() {
        this.entityX[0] = 520;
        this.entityY[0] = 160;
        this.entityState[0] = 1;
        // Places the camera at the right end of the level.
        this.cameraX = this.levelWidth - this.screenWidth;
        this.cameraY = 0;
        this.entityDir[0] = 0;
    }

    public final void initGame2() {
        this.mapId = -1;
        loadMap(11);
        resetPlayer();
        this.entityParam[0] = 88;
        this.newGameFlag = 1;
        this.entityCount = 1;
        // Rows 0..9: field 0 set to 1, field 3 cleared, field 2 set to 5 for rows 0..3 and 0 for
        // the rest. Row 9 then gets 500 in field 1.
        for (int i = 0; i < 10; i++) {
            this.inventory[i][0] = 1;
            this.inventory[i][3] = 0;
            this.inventory[i][2] = i <= 3 ? 5 : 0;
        }
        this.playerMode = 19;
        this.playerStartValue = 23;
        this.entityState[0] = 1;
        this.entityAnim[0] = 0;
        this.inventory[9][1] = 500;
        this.cooldownDuration = 100;
        // A fresh array, so every event counter starts at zero.
        this.eventCounters = new int[11];
    }

    // ── State machine ──────────────────────────────────────────────────────

    public final void setState(int nextState) {
        this.menuCursor = 0;
        this.jumpTimer = 0;
        this.buttonId = 0;
        this.animCounter = 0;
        this.fieldState = 0;

        // screenMode is assigned only at the end, so changeScene and every check below still see
        // the mode being left.
        changeScene(nextState, this.screenMode);

        // Leaving mode 3 or 7 stops sound. Leaving mode 115 on maps above 140 restores the
        // positions that case 115 saved in entity slots 13 and 12.
        if (this.screenMode != 3 && this.screenMode != 7) {
            if (this.screenMode == 115 && this.mapId > 140) {
                this.entityX[0] = this.entityX[13];
                this.entityY[0] = this.entityY[13];
                this.entityDir[0] = this.entityDir[13];
                this.entityDir[1] = this.entityDir[12];
                this.entityX[1] = this.entityX[12];
                this.entityY[1] = this.entityY[12];
                // Map 141 reads progressFlags[15], map 142 reads [16], and so on.
                if (this.progressFlags[this.mapId - 141 + 15] > 0) {
                    this.entityState[1] = 0;
                }
                if (this.mapId == 145 && this.choiceIndex == 0) {
                    this.playerMode = 21;
                    this.entityState[0] = this.playerMode;
                    this.previousMode = this.playerMode;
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
                this.controlMode = 0;
                break;
            case 4:
                this.controlMode = 0;
                break;
            case 7:
                playSound(1, 1);
                this.animCounter = 0;
                break;
            case 8:
                this.menuCursor = 1;
                initGame2();
                break;
            case 9:
                this.controlMode = 1;
                this.hasSave = false;
                break;
            case 12:
                this.menuCursor2 = 0;
                this.sceneIndex = 0;
                break;
            case 13:
                this.sceneIndex = 0;
                this.subSelection = 0;
                refreshUnlocks();
                collectTargets2();
                break;
            case 14:
                this.sceneIndex = 0;
                collectAvailable(0, 34);
                break;
            case 15:
                shuffleDigits(3);
                break;
            case 17:
            case 18:
            case 19:
            case 34:
                // Default map cursor (col 4, row 6). A byteTable entry is a 1-based index into
                // doorTable; when several entries match the current map, the last one wins.
                this.mapCursor[1] = 6;
                this.mapCursor[0] = 4;
                for (int row = 0; row < 12; row++) {
                    for (int col = 0; col < 10; col++) {
                        byte tile;
                        if ((tile = GameData.byteTable[row][col]) != 0 && this.doorTable[tile - 1][0] == this.mapId) {
                            this.mapCursor[1] = (byte) row;
                            this.mapCursor[0] = (byte) col;
                        }
                    }
                }
                resetMoveMap();
                if (nextState == 17) {
                    this.menuCursor = 1;
                }
                // State 34 always uses the default cursor, whatever the scan found.
                if (nextState == 34) {
                    this.mapCursor[1] = 6;
                    this.mapCursor[0] = 4;
                }
                this.mapCursor[2] = (byte) (this.entityX[0] / 20);
                // Tile column of the player, and the tile row above the one holding the player's
                // y.
                this.mapCursor[3] = (byte) (this.entityY[0] / 20 - 1);
                this.sceneIndex = 0;
                break;
            case 25:
                this.menuCursor = 0;
                break;
            case 26:
                this.menuCursor2 = 0;
                this.animTimer = 1;
                this.slotA = -1;
                this.slotB = -1;
                this.lastTarget = -1;
                this.subSelection = (this.exitType == 1) ? 1 : 0;
                this.sceneIndex = 0;
                if (this.exitType == 3) {
                    collectAvailable(15, 28);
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
                if (this.talkEvent >= 0) {
                    this.currentTexts = GameData.intMatrix[this.talkEvent][0] == 2 ? GameData.dialogueLines : GameData.lines;
                    int progress = this.eventStates[this.talkEvent - this.eventBase];
                    this.textIndex = GameData.intMatrix[this.talkEvent][2];
                    int firstLine = GameData.intMatrix[this.talkEvent][2];
                    // intMatrix column 2 is the first line and column 3 the line count for
                    // progress 1. Progress 3 continues after those lines for column 4 lines. For
                    // example, with 10, 4, 3: lines 10..13, then from 14 for 3 steps.
                    if (progress == 1 && this.actionMode == 1) {
                        this.textIndex = firstLine;
                        this.maxSteps = GameData.intMatrix[this.talkEvent][3];
                    } else if (progress == 3 && this.actionMode == 0) {
                        this.textIndex = firstLine + GameData.intMatrix[this.talkEvent][3];
                        this.maxSteps = GameData.intMatrix[this.talkEvent][4];
                    } else {
                        eventScene = true;
                    }
                } else {
                    eventScene = true;
                }
                if (eventScene) {
                    int i;
                    // Without a matching event, a generic line is chosen: the group comes from
                    // eventBase (below 14, below 28, else the last group) and the line from
                    // actionId.
                    if (this.eventBase < 14) {
                        i = 0;
                    } else if (this.eventBase < 28) {
                        i = 1;
                    } else {
                        i = 2;
                    }
                    this.currentTexts = GameData.lines2[i];
                    this.textIndex = this.actionId;
                    this.maxSteps = 1;
                }
                this.currentText = this.currentTexts[this.textIndex];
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
                        i8 = (this.choiceIndex == 0) ? 8 : 9;
                    } else {
                        // Maps 141..144 give scenes 0, 2, 4, 6 and map 145 gives 8 or 9. The odd
                        // neighbour is used when entity 1 is in state 0 or 31.
                        i8 = ((this.mapId - 140) - 1) * 2;
                    }
                    if (this.entityState[1] == 0 || this.entityState[1] == 31) {
                        i8++;
                    }
                } else if (this.mapId == 11) {
                    if (this.choiceIndex == 1) {
                        i8 = 11;
                    } else if (this.choiceIndex == 2) {
                        i8 = 12;
                    }
                }
                // Any other map keeps the current scene and positions, but the mode still changes
                // below.
                if (i8 < 0) {
                    break;
                }
                this.sceneIndex = i8;
                this.menuCursor = GameData.mapFlags[this.sceneIndex];
                if (this.mapId > 140) {
                    // Slots 13 and 12 keep the player and entity 1 positions so that leaving mode
                    // 115 can restore them.
                    this.entityX[13] = this.entityX[0];
                    this.entityY[13] = this.entityY[0];
                    this.entityDir[13] = this.entityDir[0];
                    this.entityX[12] = this.entityX[1];
                    this.entityY[12] = this.entityY[1];
                    this.entityDir[12] = this.entityDir[1];
                    // spawnPoints holds four values per map: player x, player y, entity 1 x,
                    // entity 1 y.
                    int i10 = (this.mapId - 141) * 4;
                    this.entityX[0] = GameData.spawnPoints[i10];
                    this.entityY[0] = GameData.spawnPoints[i10 + 1];
                    this.entityX[1] = GameData.spawnPoints[i10 + 2];
                    this.entityY[1] = GameData.spawnPoints[i10 + 3];
                    this.entityDir[0] = 1;
                    this.entityDir[1] = 0;
                    this.entityState[0] = 1;
                    this.entityState[1] = 1;
                    if (this.mapId == 141) {
                        // On map 141, entity 1 stands 40 px inside the right screen edge, and
                        // entity 2 is placed 18 px right of and 5 px below it.
                        this.entityX[1] = this.cameraX + this.screenWidth - 40;
                        this.entityState[2] = 2;
                        this.entityDir[2] = 0;
                        this.entityX[2] = this.entityX[1] + 18;
                        this.entityY[2] = this.entityY[1] + 5;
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
        this.idleTicks = 0;
        this.busy = false;
    }

    /**
     * Lists events in state 2 first, then those in state 3. pendingEventCount marks where the
     * state-3 entries begin. Entries are absolute ids (eventBase + i), so activeEvents needs room
     * for eventCount entries.
     */
    public final void collectTargets2() {
        this.activeEventCount = 0;
        for (int i = 0; i < this.eventCount; i++) {
            if (this.eventStates[i] == 2) {
                this.activeEvents[this.activeEventCount] = this.eventBase + i;
                this.activeEventCount++;
            }
        }
        this.pendingEventCount = this.activeEventCount;
        for (int i2 = 0; i2 < this.eventCount; i2++) {
            if (this.eventStates[i2] == 3) {
                this.activeEvents[this.activeEventCount] = this.eventBase + i2;
                this.activeEventCount++;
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
            wallMargin = this.entityWidth[0] + 30;
            dir = -20;
        }
        int x = this.entityX[0] + dx + wallMargin;
        int y = this.entityY[0] + dy - 2;
        byte tile1 = getTile(x, y - 20);
        byte tile2 = getTile(x + dir, y - 20);
        byte tile3 = getTile(x, y - 40);
        byte tile4 = getTile(x + dir, y - 40);
        byte tile5 = getTile(x, y - 60);
        byte tile6 = getTile(x + dir, y - 60);
        // Standing needs solid tiles two and three rows up with the inner column empty at both.
        // States 8 and 28 need this only one row up. Every other state gets false.
        if (this.entityState[0] == 1) {
            if (tile3 > 0 && tile4 == 0 && tile5 > 0 && tile6 == 0) {
                return true;
            }
            return false;
        }
        if (this.entityState[0] != 8 && this.entityState[0] != 28) {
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
        int x = this.entityX[0] + (this.entityWidth[0] / 2);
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
        if (this.entityDir[0] == 0) {
            x = this.entityX[0] - dx;
            dir = 20;
        } else {
            x = this.entityX[0] + this.entityWidth[0] + dx;
            dir = -20;
        }
        int y = this.entityY[0] + dy - 5;
        byte tile1 = getTile(x, y);
        byte tile2 = getTile(x + dir, y);
        if (tile1 != 0 && tile2 == 0) {
            return true;
        }
        return false;
    }

    // ── Trigger scan ───────────────────────────────────────────────────────

    public final void updateVisibleSprites(int triggerType, int spawnType) {
        // Runs only while the entity at index triggerType is fully on screen horizontally and
        // overlaps it vertically.
        if (this.entityX[triggerType] >= this.cameraX && this.cameraX + this.screenWidth >= this.entityX[triggerType] + this.entityWidth[triggerType]) {
            if (this.entityY[triggerType] + this.entityHeight[triggerType] >= this.cameraY && this.cameraY + this.screenHeight >= this.entityY[triggerType]) {
                int start;
                int end;
                // Type 3 applies to every entity except the player, types 10 and 11 to the player
                // only. Other types spawn nothing.
                switch (spawnType) {
                    case 3:
                        start = 1;
                        end = this.entityCount;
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
                    if (this.entityState[tid] != 0 && this.entityX[tid] >= this.cameraX && this.cameraX + this.screenWidth >= this.entityX[tid] + this.entityWidth[tid]
                            && this.entityY[tid] + this.entityHeight[tid] >= this.cameraY && this.cameraY + this.screenHeight >= this.entityY[tid]) {
                        spawnEntity(tid, spawnType);
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * Claims the first free slot among 15 (effectActive 0 means free) and returns false when all
     * are in use. triggerId is an entity index; the effect copies that entity's facing.
     */
    public final boolean spawnEntity(int triggerId, int spawnType) {
        int slot = 0;
        while (slot < 15 && this.effectActive[slot] != 0) {
            slot++;
        }
        if (slot == 15) {
            // Fills the effect with a single bar: effectY equals cameraY, so the bar runs from the
            // top of the view down to the floor.
            return false;
        }
        this.effectType[slot] = spawnType;
        this.effectActive[slot] = 1;
        this.effectAttached[slot] = 1;
        this.effectOwner[slot] = triggerId;
        this.effectDir[slot] = this.entityDir[triggerId];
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
                int standY = this.entityY[triggerId] + 5;
                // Walks down one tile at a time from 5 px below the entity's y until a non-zero
                // tile, then snaps to that tile's top edge. For example, standY=187 gives
                // floorY=180.
                while (getTile(this.entityX[triggerId] + this.entityWidth[triggerId] / 2, standY) == 0) {
                    standY += 20;
                }
                int floorY = standY - standY % 20;
                height = floorY - this.cameraY;
                this.effectX[slot] = this.entityX[triggerId] + (this.entityWidth[triggerId] - 24) / 2;
                this.effectY[slot] = floorY - height;
                this.effectAttached[slot] = 0;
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
                this.effectX[slot] = this.entityX[triggerId];
                this.effectY[slot] = this.entityY[triggerId] - 20;
                this.effectAttached[slot] = 1;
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
                int standY1 = this.entityY[triggerId];
                // The same floor search, but the 40x30 box is set to rest on the floor instead of
                // reaching up to the camera.
                while (getTile(this.entityX[triggerId] + this.entityWidth[triggerId] / 2, standY1 + 5) == 0) {
                    standY1 += 20;
                }
                int floorY1 = standY1 - standY1 % 20;
                this.effectX[slot] = this.entityX[triggerId] + (this.entityWidth[triggerId] - 40) / 2;
                this.effectY[slot] = floorY1 - 30;
                this.effectAttached[slot] = 0;
                break;
            }
            case 11: {
                width = 30;
                int standY2 = this.entityY[triggerId] + 5;
                while (getTile(this.entityX[triggerId] + this.entityWidth[triggerId] / 2, standY2) == 0) {
                    standY2 += 20;
                }
                int floorY2 = standY2 - standY2 % 20;
                height = floorY2 - this.cameraY;
                this.effectX[slot] = this.entityX[triggerId] + (this.entityWidth[triggerId] - 30) / 2;
                this.effectY[slot] = floorY2 - height;
                this.effectAttached[slot] = 0;
                break;
            }
            case 12:
                // Anchored at the player's center whatever triggerId is; only the height comes
                // from the trigger entity.
                this.effectX[slot] = this.entityX[0] + this.entityWidth[0] / 2;
                this.effectY[slot] = this.entityY[0];
                this.effectAttached[slot] = 0;
                width = 28;
                height = this.entityHeight[triggerId];
                this.effectAttached[slot] = 0;
                break;
            default:
                break;
        }
        if (spawnType != 7 && spawnType != 3 && spawnType != 10 && spawnType != 11 && spawnType != 12) {
            // Mirrors the offsets by facing. For type 2 with entity x=100 and width=20: facing
            // right gives 100+20-20=100, covering 100..139; facing left gives 100-(-20)-40=80,
            // covering 80..119.
            this.effectX[slot] = (this.effectDir[slot] == 1) ? this.entityX[triggerId] + this.entityWidth[triggerId] + xOffset : this.entityX[triggerId] - xOffset - width;
            // yOffset is measured to the effect's bottom edge, so height is subtracted to reach
            // its top.
            this.effectY[slot] = this.entityY[triggerId] + yOffset - height;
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
        this.idleTicks = 0;
    }
}
