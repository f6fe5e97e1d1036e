package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable, GameData
{
    public boolean active;
    public int tick;
    public byte[] mapBytes;
    public short[] tileLayer;
    public short[] objectLayer;
    public Image[] tileImages;
    public Image[] playerImages;
    public Image[] enemyImages;
    public Image[] effectImages;
    public Image[] itemImages;
    public Image[] menuImages;
    public static GameCanvas instance;
    public int[] objectData;
    public Image[][] spriteFrames;
    public Image[] hudImages;
    public Image[] fontImages;
    public int scrollOffset;
    public int[] lineOffsets;
    public int mapId;
    public int frameDelay;
    public int cameraY2;
    public int cameraZoom;
    public int[] dirHistory;
    public int[] keyStates;
    public int menuFocus;
    public int level;
    public int state;
    public int horizonY;
    public int hoverSlot;
    public int counter;
    public Image[] backgroundImages;
    public int soundOn;
    public int boostCount;
    public int maxHp;
    public int baseAttack2;
    public int choiceIndex;
    public int stateTicks;
    public int[][] enemyData;
    public int[][] unitStats;
    public int availableCount;
    public int[] inventory;
    public int menuCursor;
    public int exitType;
    public int screenMode;
    public int[] posX;
    public int[] posY;
    public int[] state2;
    public int[] spriteWidth;
    public int[] facing;
    public int[] actorHit;
    public int[] health;
    public boolean dirty;
    public int idleTicks;
    public boolean busy;
    public int previousState;
    public Player[] players;
    public int currentSound;
    public byte actionId;
    public byte[] keyCodes;
    public int[] keyMatched;
    public byte[] keyCodeCounts;
    private int resourceCount;

    /**
     * Rolls one skill up or down and rebuilds its two derived stats. Returns 2 on a raise and 3 on
     * a drop.
     */
    public final int trainSkill(int index)
    {
        int skillLevel = enemyData[8 + index][0];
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

        enemyData[8 + index][0] = skillLevel;

        int maxDamage = index == 0 ? 15 : 5;
        // Level 3 on index 0 gives 15 + 3 * 2 = 21.
        unitStats[0 + index][5] = maxDamage + skillLevel * (skillLevel - 1);

        int expToNext = index == 0 ? 1000 : 500;
        // Each level adds 30% with integer truncation. Index 0 at level 2 gives 1000 -> 1300 ->
        // 1690, and level 0 keeps the base.
        for (int step = 0; step < skillLevel; step++)
        {
            expToNext = expToNext * 13 / 10;
        }
        
        unitStats[0 + index][6] = expToNext;

        // A drop in level can lower the threshold, so current experience is capped to it.
        if (enemyData[8 + index][1] > expToNext)
        {
            enemyData[8 + index][1] = expToNext;
        }

        return outcome;
    }

    /**
     * Number-key codes and action codes fall into the same cases. idleTicks is cleared first, and
     * moving branches set it back to the key.
     */
    public final void handleKey3(int key) {
        idleTicks = 0;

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
        if (mapId == 145 && choiceIndex == 0) {
            return;
        }

        switch (key) {
        case 50: // 2 - up
        case 1: {
            // State 26 moves freely in 10 px steps, clamped to the level, and skips combos.
            if (state2[0] == 26) {
                posY[0] -= 10;
                clampToLevel();

                idleTicks = key;
                break;
            }

            if (tryAction(key)) {
                break;
            }
            idleTicks = key;

            if (state2[0] == 5) {
                if (actorHit[0] > 0) {
                    // Toggles the frame between 1 and 0: odd values give 0 and even values give 1.
                    actorHit[0] = 1 - actorHit[0] % 2;
                }
                break;
            }

            int moved1 = 0;

            if (state2[0] == 34) {
                state2[0] = 5;
                if (actorHit[0] > 0) {
                    actorHit[0] = 1 - actorHit[0] % 2;
                }
            } else if (state2[0] == 1 ||
                    (state2[0] == 2 ||
                    (state2[0] == 7 ||
                    state2[0] == 6))) {

                if (isSolidAt(0, -5)) {
                    state2[0] = 5;
                    actorHit[0] = 0;
                    moved1 = 1;
                }
            } else if (state2[0] == 37) {
                actorHit[0]++;

                // Climbing moves only while the probe hits tile 153 or 154. The frame still
                // advances when it does not.
                if (isEdgeTile(0, -10)) {
                    posY[0] -= 10;
                }

                moved1 = 1;
            }

            // A standing up-press that changed nothing becomes state 32 and sets dirty, which lets
            // tryAction start a dash from it.
            if (moved1 == 0
                    && (state2[0] == 1 || (state2[0] == 2 || state2[0] == 29))) {
                state2[0] = 32;
                actorHit[0] = 0;

                dirty = true;
                idleTicks = 0;
            }
            break;
        }
        case 56: // 8 - down
        case 2: {
            boolean falling = false;

            if (state2[0] == 29) {
                break;
            }

            if (state2[0] == 26) {
                int floorDist4 = findFloorY();
                // A down step is taken only if it stays above the floor found below.
                if (posY[0] + 10 < floorDist4) {
                    posY[0] += 10;
                }
                clampToLevel();

                idleTicks = key;
                break;
            }

            if (tryAction(key)) {
                break;
            }
            idleTicks = key;

            if (state2[0] == 34) {
                if (actorHit[0] > 0) {
                    actorHit[0] = 1 - actorHit[0] % 2;
                }
                break;
            }

            if (state2[0] == 5) {
                falling = true;

                state2[0] = 34;
                if (actorHit[0] > 0) {
                    actorHit[0] = 1 - actorHit[0] % 2;
                }
            } else if (state2[0] == 1 ||
                    state2[0] == 2) {
                if (isSolidAt(0, 5)) {
                    state2[0] = 34;
                    actorHit[0] = 0;
                    falling = true;
                }
            } else if (state2[0] == 32 ||
                    (state2[0] == 7 ||
                    state2[0] == 6)) {
                // Outside screenMode 8, spawning costs one inventory[35] and 2 of enemyData[9][1],
                // floored at 0. Nothing is spent if the spawn fails.
                if (screenMode == 8) {
                    spawnEntity(0, 1);
                } else if (enemyData[9][1] > 0 && inventory[35] > 0) {
                    falling = spawnEntity(0, 1);
                    if (falling && inventory[35] > 0) {
                        inventory[35]--;
                        enemyData[9][1] -= 2;
                        if (enemyData[9][1] < 0) {
                            enemyData[9][1] = 0;
                        }
                    }
                }
                idleTicks = 0;
            } else if (state2[0] == 37) {
                actorHit[0]++;

                if (isEdgeTile(0, 10)) {
                    posY[0] += 10;
                } else {
                    state2[0] = 6;
                    actorHit[0] = 4;
                }
                falling = true;
            } else if (state2[0] != 1) {
                falling = true;
            }

            // Down with nothing else handled enters state 9. Here only enemyData[9][1] is reduced.
            if (!falling) {
                if (state2[0] == 9) {
                    if (actorHit[0] == 4) {
                        actorHit[0] = 0;
                    }
                } else if (screenMode == 8
                        || (enemyData[9][1] > 0 && inventory[35] > 0)) {

                    state2[0] = 9;
                    actorHit[0] = 0;

                    enemyData[9][1] -= 2;
                    if (enemyData[9][1] < 0) {
                        enemyData[9][1] = 0;
                    }
                }
            }
            break;
        }
        case 53: // 5 - fire
        case 5:
            if (state2[0] == 29) {
                break;
            }

            if (state2[0] == 34 || state2[0] == 37) {
                break;
            } else if (state2[0] == 5) {
                break;
            }

            if (interactWithTile()) {
                break;
            }
            if (tryAction(key)) {
                break;
            }

            if (state2[0] == 4) {
                enemyData[8][1] -= 2;
                if (enemyData[8][1] < 0) {
                    enemyData[8][1] = 0;
                }

                state2[0] = 11;
                actorHit[0] = 1;

                break;
            } else if (state2[0] == 1) {
                // Counts fire presses while standing, and keys 1 and 3 reset the count. The fifth
                // press starts the state 16 move instead of a plain attack.
                counter++;
                if (counter > 4) {
                    state2[0] = 11;
                    actorHit[0] = 0;

                    state = 16;
                    hoverSlot = 0;
                    horizonY = posY[0];
                } else {
                    state2[0] = 10;

                    enemyData[8][1] -= 2;
                    if (enemyData[8][1] < 0) {
                        enemyData[8][1] = 0;
                    }

                    actorHit[0] = 0;
                }
            }
            break;
        case 57: // 9
            if (state2[0] == 29) {
                break;
            }
            switch (state2[0]) {
            case 1:
            case 2:
            case 10: {
                if (19 <= state2[0] && state2[0] <= 25) {
                    break;
                }

                int selected4 = -1;

                // level holds the skill chosen with '#'. Skills 19..22 map to useSkill 4..7, and
                // success puts both the actor and the game into that state.
                switch (level) {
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
                        state2[0] = level;
                        actorHit[0] = 0;
                        state = level;
                    }
                }
                break;
            }

            default:
                break;
            }
            break;
        case 54: // 6 - right
        case 4:
            if (state2[0] == 29) {
                break;
            }

            if (state2[0] == 26) {
                posX[0] += 10;
                facing[0] = 1;
                clampToLevel();
            } else {
                if (state2[0] == 4) {
                    break;
                }

                if (state2[0] == 34 || state2[0] == 37 || state2[0] == 5) {
                    if (isGroundBelow(0, 0, 20)) {
                        // Snaps down to the next multiple of 20: y 47 becomes 60, and y 40 becomes
                        // 60 too.
                        posY[0] += 20 - posY[0] % 20;

                        state2[0] = 1;
                        actorHit[0] = 1;
                    } else {
                        state2[0] = 6;
                        posX[0] += 12;
                        posY[0] += 5;
                        actorHit[0] = 1;
                    }
                } else {
                    if (tryAction(key)) {
                        break;
                    }

                    if (state2[0] == 6) {
                        facing[0] = 1; // right
                        int wallBottom1 = snapToWall(0, 3, 0);
                        posX[0] += wallBottom1;
                    } else if (state2[0] == 32 || (state2[0] == 7 ||
                            (state2[0] == 27 ||
                            state2[0] == 28))) {
                        break;
                    } else if (state2[0] == 36) {
                        break;
                    } else if (state2[0] == 1 || (state2[0] == 2 || state2[0] == 24)) {

                        // A press toward the facing side starts or restarts walking. A press the
                        // other way only turns, and only while the history index is 0 or 1.
                        if (facing[0] == 1) {
                            if (state2[0] != 2) {
                                state2[0] = 2;
                                actorHit[0] = 1;
                                spawnEffect(0, 1, 0);
                            } else if (actorHit[0] == 2) {
                                actorHit[0] = 0;
                                spawnEffect(0, 1, 0);
                            }
                        } else if (cameraY2 < 2) {
                            facing[0] = 1;
                        }
                    } else {
                        break;
                    }
                }
            }
            idleTicks = key;
            break;
        case 52: // 4 - left
        case 3:
            if (state2[0] == 29) {
                break;
            }

            if (state2[0] == 26) {
                posX[0] -= 10;
                facing[0] = 0;
                clampToLevel();
            } else {
                if (state2[0] == 4) {
                    break;
                }

                if (state2[0] == 34 || state2[0] == 37 || state2[0] == 5) {
                    if (isGroundBelow(0, 0, 20)) {
                        posY[0] += 20 - posY[0] % 20;

                        state2[0] = 1;
                        actorHit[0] = 1;
                    } else {
                        state2[0] = 6;
                        posX[0] -= 12;
                        posY[0] += 5;
                        actorHit[0] = 1;
                    }
                } else {
                    if (tryAction(key)) {
                        break;
                    }

                    if (state2[0] == 6) {
                        facing[0] = 0; // left
                        int wallBottom2 = snapToWall(0, 3, 0);
                        posX[0] -= wallBottom2;
                    } else if (state2[0] == 32 ||
                            (state2[0] == 7 ||
                            (state2[0] == 27 ||
                            state2[0] == 28))) {
                        break;
                    } else if (state2[0] == 36) {
                        break;
                    } else if (state2[0] == 1 || (state2[0] == 2 || state2[0] == 24)) {

                        if (facing[0] == 0) {
                            if (state2[0] != 2) {
                                state2[0] = 2;
                                actorHit[0] = 1;
                                spawnEffect(0, 1, 0);
                            } else if (actorHit[0] == 2) {
                                actorHit[0] = 0;
                                spawnEffect(0, 1, 0);
                            }
                        } else if (cameraY2 < 2) {
                            facing[0] = 0;
                        }

                    } else {
                        break;
                    }
                }
            }
            idleTicks = key;
            break;
        case 49: // 1
            counter = 0;

            if (tryAction(key)) {
                break;
            }

            if (state2[0] == 7
                    || state2[0] == 35
                    || state2[0] == 6) {
                break;
            } else if (state2[0] == 27 && facing[0] == 1) {
                state2[0] = 28;
                actorHit[0] = 2;
                facing[0] = 0; // left

            } else if (state2[0] == 1
                    || state2[0] == 29
                    || state2[0] == 5
                    || state2[0] == 34) {

                if (canWallJump(0, 0, 0)) {
                    state2[0] = 8;
                    actorHit[0] = 0;
                } else {
                    state2[0] = 7;
                    actorHit[0] = 0;
                    dirty = true;
                }

                facing[0] = 0; // left

            }
            break;
        case 51: // 3
            counter = 0;

            if (tryAction(key)) {
                break;
            }

            if (state2[0] == 7
                    || state2[0] == 35
                    || state2[0] == 6) {
                break;
            } else if (state2[0] == 27 && facing[0] == 0) {
                state2[0] = 28;
                actorHit[0] = 2;
                facing[0] = 1; // right

            } else if (state2[0] == 1
                    || state2[0] == 29
                    || state2[0] == 5
                    || state2[0] == 34) {

                if (canWallJump(0, 0, 1)) {
                    state2[0] = 8;
                    actorHit[0] = 0;
                } else {
                    state2[0] = 7;
                    actorHit[0] = 0;
                    dirty = true;
                }

                facing[0] = 1; // right

            }
            break;

        case 35: // '#' - cycle to the next available skill 19..22
            do {
                level++;
                if (level > 22) {
                    level = 19;
                }
            } while (enemyData[level - 19 + 4][0] == 0);
            break;

        case 42: // '*' - cycle to the next available skill 23..26
            do {
                menuFocus++;
                if (menuFocus > 26) {
                    menuFocus = 23;
                }
            } while (enemyData[menuFocus - 23 + 0][0] == 0);
            break;

        case 48: // 0
            setState(10);
            stateTicks = 0;
            break;

        case 55: { // 7
            if (state2[0] == 29) {
                break;
            }

            // Key 7 cancels states 19..25: the actor lands if there is ground, otherwise it falls
            // with frame 3.
            if (19 <= state2[0] && state2[0] <= 25) {
                if (isGroundBelow(0, 0, 0)) {
                    state2[0] = 1;
                    actorHit[0] = 0;
                } else {
                    state2[0] = 6;
                    actorHit[0] = 3;
                }

                state = 0;
                break;
            }

            int selected3 = -1;

            if (state2[0] != 1 && state2[0] != 2) {
                break;
            }

            switch (menuFocus) {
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
                    // Skill 24 leaves the actor in state 1 while the game state is 24, which
                    // tryAction still lets movement through.
                    if (menuFocus == 24) {
                        state2[0] = 1;
                    } else {
                        state2[0] = menuFocus;
                    }

                    // counter is reused here as the skill's duration.
                    counter = unitStats[1][2] * 3;
                    actorHit[0] = 0;

                    state = menuFocus;
                }
                break;
            }

            break;
        }
        }
    }

    /**
     * Works only at or below half of baseAttack2 and uses one item from the richest of slots 10,
     * 5, 0 that has stock. Nothing is spent when all three are empty.
     */
    public final void useManaItem()
    {
        if (this.health[0] * 2 > this.baseAttack2)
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
        int manaGain = this.baseAttack2 * percent / 10;
        this.health[0] += manaGain;
        if (this.health[0] > this.baseAttack2)
        {
            this.health[0] = this.baseAttack2;
        }
    }

    /**
     * Same rules as useManaItem, using slots 11, 6 and 1 on boostCount, capped at maxHp.
     */
    public final void useHealItem()
    {
        if (this.boostCount * 2 > this.maxHp)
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

        // Tenths again: with maxHp 300, slot 6 gives 150.
        int hpGain = this.maxHp * percent / 10;
        this.boostCount += hpGain;
        if (this.boostCount > this.maxHp)
        {
            this.boostCount = this.maxHp;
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
            VolumeControl control = (VolumeControl) ((Controllable) this.players[soundIndex]).getControl("VolumeControl");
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
     * depends on actionId. Any other actionId does nothing.
     */
    public final void moveCursor2(int key) {
        switch (key) {
        case 7:
            setState(9);
            break;

        case 50: // 2 - up
        case 1:
            if (menuCursor > 0) {
                menuCursor--;
            } else {
                menuCursor = 1;
            }
            break;

        case 2:
        case 56: // 8 - down
            if (menuCursor < 1) {
                menuCursor++;
            } else {
                menuCursor = 0;
            }
            break;

        case 5:
        case 6:
        case 53:
            switch (actionId) {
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
        case 50: // 2 - up
        case 1:
            if (menuCursor > 0) {
                menuCursor--;
            } else {
                menuCursor = menuSize;
            }

            break;

        case 56: // 8 - down
        case 2:
            if (menuCursor < menuSize) {
                menuCursor++;
            } else {
                menuCursor = 0;
            }

            break;

        case 7:
            // Back goes to 105 only while availableCount > 0 and isClearOfTargets() is false.
            if (availableCount > 0 && !isClearOfTargets()) {
                setState(105);
            } else {
                setState(9);
            }
            break;

        case 5:
        case 6:
        case 53:
            selected = menuCursor + 1;
            // Screen 102 gives exitType 2..4, 103 gives 5, 6, 3, and 104 gives 0..1. State 26
            // follows in every case, and other screens leave exitType unchanged.
            switch (screenMode) {
            case 102:
                exitType = 1 + selected;
                break;

            case 103:
                switch (selected) {
                case 1:
                    exitType = 5;
                    break;

                case 2:
                    exitType = 6;
                    break;

                case 3:
                    exitType = 3;
                    break;

                default:
                    break;
                }
                break;

            case 104:
                exitType = selected - 1;
                break;
            }
            setState(26);
            break;
        }
    }

    // ring buffer of the last four keys
    public final void pushDirection(int dir)
    {
        // cameraY2 is the next write slot, 0..3.
        dirHistory[cameraY2] = dir;
        cameraY2++;
        if (cameraY2 > 3)
        {
            cameraY2 = 0;
        }
    }

    public final int peekDirection(int back)
    {
        // Index of the entry pushed back+1 calls ago, so 0 is the newest and 1 the one before it.
        // With cameraY2 = 0 and back = 1: (0 - 1 - 1 + 4) % 4 = 2. The +4 keeps the result
        // non-negative only while back is 0..3.
        int idx = (cameraY2 - back - 1 + 4) % 4;
        return dirHistory[idx];
    }

    // detects key combos from the key history; true when a combo was started
    public final boolean tryAction(int action)
    {
        // Any active game state swallows every key, except state 24, which lets movement through.
        if (state != 0)
        {
            if (state == 24)
            {
                return false;
            }
            return true;
        }

        if (busy)
        {
            return false;
        }

        switch (state2[0])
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
            // Combo window is open: cameraZoom stays 4 unless the key is not a combo key or a
            // combo fires.
            cameraZoom = 4;
            pushDirection(action);
            boolean acted = false;
            switch (action)
            {
            case 3:
            case 52:
                // Action codes and numeric key codes share one history, so either form of the
                // earlier tap counts.
                if (peekDirection(1) == 52 || peekDirection(1) == 3)
                {
                    // Dashing needs standing or walking, or the dirty flag set by the jump and
                    // crouch transitions in handleKey3.
                    if ((state2[0] == 2 || state2[0] == 1) || dirty)
                    {
                        // The double tap counts as handled even when the tile 40 px ahead is -1,
                        // so the key is consumed without a dash.
                        acted = true;

                        if (getTile(posX[0] - 40, posY[0]) == -1)
                        {
                            break;
                        }
                        previousState = state2[0];
                        state2[0] = 4;
                        facing[0] = 0; // left
                        actorHit[0] = 0;
                    }
                }
                break;

            case 4:
            case 54:
                if (peekDirection(1) == 54 || peekDirection(1) == 4)
                {
                    if ((state2[0] == 2 || state2[0] == 1) || dirty)
                    {
                        acted = true;

                        if (getTile(posX[0] + 40, posY[0]) == -1)
                        {
                            break;
                        }
                        previousState = state2[0];
                        state2[0] = 4;
                        facing[0] = 1; // right
                        actorHit[0] = 0;
                    }
                }
                break;

            case 49:
                if (peekDirection(1) == 49)
                {
                    facing[0] = 0; // left

                    if (state2[0] == 37)
                    {
                        state2[0] = 36;
                        posX[0] -= 6;
                        actorHit[0] = 2;
                    }
                    else
                    {
                        state2[0] = 35;
                        actorHit[0] = 0;
                    }
                    acted = true;
                }
                break;

            case 51:
                if (peekDirection(1) == 51)
                {
                    facing[0] = 1; // right

                    if (state2[0] == 37)
                    {
                        state2[0] = 36;
                        posX[0] += 6;
                        actorHit[0] = 2;
                    }
                    else
                    {
                        state2[0] = 35;
                        actorHit[0] = 0;
                    }
                    acted = true;
                }
                break;

            case 53:
                // Fire combo is fire, fire, a direction, then this fire. The direction picks state
                // 15 (right), 16 (left), 17 (up) or 18 (down).
                if (peekDirection(3) == 53 && peekDirection(2) == 53)
                {
                    if (peekDirection(1) == 54)
                    {
                        acted = true;
                        state2[0] = 10;
                        actorHit[0] = 0;
                        state = 15;
                        hoverSlot = 0;
                    }
                    else if (peekDirection(1) == 52)
                    {
                        acted = true;
                        state2[0] = 10;
                        actorHit[0] = 0;
                        state = 16;
                        hoverSlot = 0;
                    }
                    else if (peekDirection(1) == 50)
                    {
                        acted = true;
                        state2[0] = 10;
                        actorHit[0] = 0;
                        state = 17;
                        hoverSlot = 0;
                    }
                    else if (peekDirection(1) == 56)
                    {
                        acted = true;
                        state2[0] = 10;
                        actorHit[0] = 0;
                        state = 18;
                        hoverSlot = 0;
                    }
                }
                else if (state2[0] == 4 && actorHit[0] > 7)
                {
                    acted = true;
                    state2[0] = 10;
                    actorHit[0] = 0;
                    state = 17;
                    hoverSlot = 0;
                }
                if (acted)
                {
                    horizonY = posY[0];
                }
                break;

            default:
                cameraZoom = 0;
                break;
            }

            if (acted)
            {
                // Pushing -1 after a combo breaks the history, so the same presses cannot fire a
                // second combo at once.
                pushDirection(-1);
                cameraZoom = 0;
            }
            return acted;

        default:
            // States without combos push -1, so taps made in them cannot complete a combo later.
            pushDirection(-1);
            return false;
        }
    }

    public final boolean isSolidAt(int dx, int dy)
    {
        if (facing[0] == 0)
        {
            dx = -dx;
        }
        // Probe starts at the sprite's horizontal centre, and dx is mirrored when facing left.
        short tile = getTileAt(posX[0] + dx + spriteWidth[0] / 2, posY[0] + dy);
        return isSolidTile(tile);
    }
    
    public final boolean isSolidTile(int tile)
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
        short tile = getTileAt(posX[0] + dx + spriteWidth[0] / 2, posY[0] - 20 + dy);
        if (tile == 153 || tile == 154)
        {
            return true;
        }

        return false;
    }
}
