package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Constants {

    // ---- Fields ----
    public boolean active;
    public int frameCounter;
    public short[] blockMap;
    public Image[] tileImages;
    public Image[] frameImages;
    public Image[] effectImages;
    public Image[] hudImages;
    public Image[] iconImages;
    public Image[] battleImages;
    public int scrollOffset;
    public int mapId;
    public int levelWidth;
    public int platformCount;
    public int[] colLefts;
    public int[] hitX;
    public int[] hitY;
    public int[] costs;
    public int[] hitH;
    public int[] platformStep;
    public int state;
    public int horizonY;
    public int hoverSlot;
    public int counter;
    public int cooldown;
    public Image[] boardImages;
    public Image[] bannerImages;
    public Image[] actorImages;
    public Image[] effectImages2;
    public Image[] frameImages2;
    public int boostCount;
    public int attackBonus;
    public int activeSprites;
    public int baseAttack2;
    public int choiceIndex;
    public int actionState;
    public int[][] enemyData;
    public int[] comboCount;
    public int[] inventory;
    public int screenMode;
    public int[] effectId;
    public int[] posX;
    public int[] posY;
    public int[] state2;
    public int[] animationId;
    public int[] spriteWidth;
    public int[] facing;
    public int[] actorHit;
    public int[] health;
    public int[] comboPhase;
    public int[] animFrame;
    public int[] effectPending;
    public boolean dirty;
    public int idleTicks;
    public int lastActionState;
    public boolean hazardImmune;
    public byte actionTarget;
    public int menuIndex;
    public int animState;
    public int cursorPos2;
    public int animFrame2;
    public int baseId;

    // ---- Methods ----

    public final void updatePlayer() {
        // Cleared every tick, so an effect request lasts only the tick in which a move sets it.
        effectPending[0] = 0;
        // Counts down, and attackBonus drops only on the tick the count reaches zero. A count
        // already at zero leaves the bonus alone.
        if (activeSprites > 0) {
            activeSprites--;
            if (activeSprites <= 0) {
                attackBonus = 0;
            }
        }
        // actorHit 0 here makes state 33 start at frame 1 in this same tick. It returns to idle
        // after frame 8, nine ticks in all.
        if (actionState == 2 && state2[0] == 1) {
            state2[0] = 33;
            actorHit[0] = 0;
            actionState = 1;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // The state 24 timer ends when counter goes negative, or as soon as state2 leaves states
        // 1, 2, 5 and 34.
        if (state == 24) {
            if (--counter < 0) {
                state = 0;
            }
            if (state2[0] != 1 && state2[0] != 2 && state2[0] != 5 && state2[0] != 34) {
                state = 0;
            }
        } else if (15 == state && posY[0] > horizonY + 5 && !isGroundBelow(0, 0, horizonY - posY[0])) {
            state2[0] = 6;
            actorHit[0] = 0;
            state = 0;
        }
        int dx = 0;
        int dy = 0;
        int animId = -1;
        // Moving more than 10 pixels from cursorPos2 while idle or walking forces idle and reopens
        // the menuIndex menu.
        if (animState == 1 && (state2[0] == 1 || state2[0] == 2) && Math.abs(posX[0] - cursorPos2) > 10) {
            state2[0] = 1;
            openMenu(menuIndex);
        }
        switch (state2[0]) {
            case 1: {
                actorHit[0]++;
                // Idle clears state, except the state 24 timer, which must keep running.
                if (state != 24) {
                    state = 0;
                    break;
                }
                break;
            }
            case 2: {
                // counter counts walking ticks while state is 0 and is reset when the walk ends.
                if (state == 0) {
                    counter++;
                }
                actorHit[0]++;
                int step = 10;
                if (state == 16 && hoverSlot == 3) {
                    if (actorHit[0] > 4) {
                        state2[0] = 10;
                        actorHit[0] = 1;
                        hoverSlot = 4;
                    }
                } else if (actorHit[0] > 2) {
                    state2[0] = 1;
                    actorHit[0] = 1;
                    step = 0;
                    if (state == 0) {
                        counter = 0;
                    }
                }
                dx = step;
                dx = snapToWall(0, dx, 0);
                // Only if snapToWall did not shorten the step, meaning there was no wall: with no
                // ground 10 ahead, the walk becomes a fall from frame 2.
                if (step == dx && !isGroundBelow(0, dx, 10)) {
                    state2[0] = 6;
                    dx = 12;
                    dy = 10;
                    actorHit[0] = 1;
                    break;
                }
                break;
            }
            case 4: {
                // Each move increments actorHit before switching on it. Assigning N therefore
                // makes the next tick run frame N+1. For example, state2 6 with actorHit 4 resumes
                // at frame 5, the falling loop, and actorHit 0 starts a move at frame 1.
                actorHit[0]++;
                switch (actorHit[0]) {
                    case 1: {
                        dx = -3;
                        break;
                    }
                    case 3: {
                        spawnEffect(0, 2, 0);
                        dx = 3;
                        break;
                    }
                    case 4:
                    case 5:
                    case 6: {
                        dx = 15;
                        if (state == 16) {
                            break;
                        }
                        boolean groundBelow = isGroundBelow(0, 15, 10);
                        boolean blocked = snapToWall(0, 15, 0) != 0;
                        if (!dirty && !groundBelow) {
                            int target;
                            // Stops at the edge instead of running off. target is the distance to
                            // the next 20-pixel boundary, less the sprite width. For example, posX
                            // 47 with width 10 gives 20 - 7 - 10 = 3. Frame 6 is then skipped to.
                            dx = (target = 20 - posX[0] % 20) - spriteWidth[0];
                            actorHit[0] = 6;
                            break;
                        }
                        // Against a wall, frame 4 repeats each tick until the way clears.
                        if (blocked) {
                            actorHit[0] = 3;
                            break;
                        }
                        // Only reached when ground exists ahead, so the move becomes a short drop
                        // from frame 5.
                        if (dirty && !blocked) {
                            state2[0] = 6;
                            dy = 7;
                            actorHit[0] = 4;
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
                        if (state == 16) {
                            if (facing[0] == 0) {
                                facing[0] = 1;
                            } else {
                                facing[0] = 0;
                            }
                            state2[0] = 2;
                            actorHit[0] = 1;
                            hoverSlot = 3;
                            break;
                        }
                        actorHit[0] = 1;
                        state2[0] = 1;
                        break;
                    }
                }
                dx = snapToWall(0, dx, dy);
                break;
            }
            // actorHit advances twice per tick in this move. The block below runs only while the
            // first increment leaves it under 3.
            case 5: {
                actorHit[0]++;
                if (actorHit[0] < 3) {
                    if (isSolidAt(0, -11)) {
                        // Moves posX to the left edge of the 20-pixel column that holds the
                        // sprite's centre. For example, posX 43 with width 10 has its centre at
                        // 48, so posX becomes 40.
                        posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2) % 20;
                        dy = -10;
                    } else {
                        // Snaps up to the current row, then returns to idle.
                        dy = -(posY[0] % 20);
                        state2[0] = 1;
                        actorHit[0] = 1;
                        idleTicks = 0;
                    }
                }
                actorHit[0]++;
                break;
            }
            case 6: {
                // Falling always ends counter-based and state-based modes.
                counter = 0;
                state = 0;
                actorHit[0]++;
                switch (actorHit[0]) {
                    case 1: {
                        dx = 22;
                        dy = 16;
                        break;
                    }
                    case 2: {
                        dx = 3;
                        dy = 19;
                        if (isGroundBelow(0, 3, 19)) {
                            // 20 - posY % 20 is the distance down to the next 20-pixel row. For
                            // example, posY 53 gives 7, so posY lands on 60. A posY already on a
                            // row gives a full 20.
                            dy = 20 - posY[0] % 20;
                            actorHit[0] = 5;
                            break;
                        }
                        if (isSolidAt(3, 19)) {
                            state2[0] = 5;
                            break;
                        }
                        if (isClimbableAt(3, 19)) {
                            state2[0] = 37;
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
                        if (isGroundBelow(0, -5, 8)) {
                            dy = 20 - posY[0] % 20;
                            actorHit[0] = 5;
                            break;
                        }
                        if (isSolidAt(-5, 8)) {
                            state2[0] = 5;
                            break;
                        }
                        if (isClimbableAt(-5, 8)) {
                            state2[0] = 37;
                            posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2 - 5) % 20;
                            dx = 0;
                        }
                        break;
                    }
                    case 4: {
                        dx = 6;
                        dy = 13;
                        if (isGroundBelow(0, 6, 13)) {
                            dy = 20 - posY[0] % 20;
                            actorHit[0] = 5;
                            break;
                        }
                        if (isSolidAt(6, 13)) {
                            state2[0] = 5;
                            break;
                        }
                        if (isClimbableAt(6, 13)) {
                            state2[0] = 37;
                            posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2 + 6) % 20;
                            dx = 0;
                        }
                        break;
                    }
                    case 5: {
                        dy = 18;
                        if (isGroundBelow(0, 0, 18)) {
                            // Handles the row-aligned case on its own, because 20 - posY % 20
                            // would otherwise move a whole row down when already standing on one.
                            if (posY[0] % 20 == 0) {
                                dy = 0;
                                break;
                            }
                            dy = 20 - posY[0] % 20;
                            break;
                        } else if (isSolidAt(0, 18)) {
                            state2[0] = 5;
                            break;
                        } else if (isClimbableAt(0, 18)) {
                            state2[0] = 37;
                            posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2 + 0) % 20;
                            dx = 0;
                            break;
                        } else {
                            // Nothing found below, so frame 5 repeats, falling 18 per tick.
                            actorHit[0] = 4;
                            break;
                        }
                    }
                    case 6: {
                        // Frame 6 confirms the landing. Without ground within 3, the fall resumes
                        // at frame 5.
                        if (!isGroundBelow(0, 0, 3)) {
                            actorHit[0] = 4;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        actorHit[0] = 1;
                        state2[0] = 1;
                        break;
                    }
                }
                // Whatever the frame chose, the actor never goes below findFloorY(). Reaching it
                // ends the fall as idle.
                int floorY = findFloorY();
                if (posY[0] + dy > floorY) {
                    dy = floorY - posY[0];
                    actorHit[0] = 1;
                    state2[0] = 1;
                }
                if (state2[0] == 1) {
                    dirty = false;
                }
                dx = snapToWall(0, dx, dy);
                break;
            }
            case 7: {
                actorHit[0]++;
                switch (actorHit[0]) {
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
                        if (isSolidAt(8, 3)) {
                            state2[0] = 5;
                        }
                        break;
                    }
                    case 5: {
                        dx = 14;
                        dy = -19;
                        if (isSolidAt(14, -19)) {
                            state2[0] = 5;
                        }
                        break;
                    }
                    case 6: {
                        dx = 11;
                        if (isGroundBelow(0, 11, 18)) {
                            dy = 20 - posY[0] % 20;
                            state2[0] = 6;
                            actorHit[0] = 4;
                            break;
                        }
                        if (isSolidAt(11, 0)) {
                            state2[0] = 5;
                            break;
                        }
                        state2[0] = 6;
                        dy = 7;
                        actorHit[0] = 4;
                        break;
                    }
                    case 8: {
                        dx = -4;
                        actorHit[0] = 1;
                        state2[0] = 1;
                        break;
                    }
                }
                dx = snapToWall(0, dx, dy);
                break;
            }
            case 28:
            case 8: {
                actorHit[0]++;
                switch (actorHit[0]) {
                    case 1: {
                        dx = 4;
                        break;
                    }
                    case 3: {
                        // States 28 and 8 share frames and differ only in these forward steps.
                        dx = state2[0] == 28 ? 8 : 2;
                        dy = -8;
                        break;
                    }
                    case 4: {
                        dx = state2[0] == 28 ? 6 : -2;
                        dy = -10;
                        break;
                    }
                    case 5: {
                        dx = state2[0] == 28 ? 8 : 3;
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
                            state2[0] = 27;
                            actorHit[0] = 0;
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
                            state2[0] = 27;
                            actorHit[0] = 0;
                            break;
                        }
                        // No wall was found, so the actor vaults forward and up and falls from
                        // frame 2.
                        dx += 15;
                        dy -= 15;
                        state2[0] = 6;
                        actorHit[0] = 1;
                        break;
                    }
                }
                dx = snapToWall(0, dx, dy);
                break;
            }
            case 9: {
                actorHit[0]++;
                switch (actorHit[0]) {
                    case 2: {
                        dx = -2;
                        // Spawning needs screenMode 8 or a positive inventory[35]. An item is
                        // consumed only when spawnEntity succeeds and one is held.
                        if (screenMode != 8 && inventory[35] <= 0) {
                            break;
                        }
                        if (spawnEntity(0, 1) && inventory[35] > 0) {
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
                        state2[0] = 1;
                        actorHit[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 10: {
                actorHit[0]++;
                animId = 39;
                switch (actorHit[0]) {
                    case 1: {
                        dx = 7;
                        break;
                    }
                    case 2: {
                        effectPending[0] = 1;
                        effectId[0] = 40;
                        break;
                    }
                    case 4: {
                        dx = -7;
                        break;
                    }
                    case 5: {
                        if (15 <= state && state <= 18) {
                            if (state == 16 && hoverSlot == 4) {
                                actorHit[0] = 1;
                                state2[0] = 1;
                                hoverSlot = 0;
                                state = 0;
                                break;
                            }
                            state2[0] = 14;
                            actorHit[0] = 2;
                            dx = 11;
                            dy = -6;
                            dx += 4;
                            dy -= 11;
                            hoverSlot = 1;
                            break;
                        }
                        actorHit[0] = 1;
                        state2[0] = 1;
                        state = 0;
                        break;
                    }
                }
                dx = snapToWall(0, dx, dy);
                break;
            }
            case 11: {
                animId = 51;
                actorHit[0]++;
                switch (actorHit[0]) {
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
                        if (dirty) {
                            if (!isGroundBelow(0, 12, 12)) {
                                dy = 5;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 4: {
                        dx = 10;
                        if (dirty) {
                            if (!isGroundBelow(0, 10, 12)) {
                                dy = 5;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 5: {
                        dx = 10;
                        if (dirty) {
                            if (!isGroundBelow(0, 10, 12)) {
                                dy = 5;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 6: {
                        dx = 4;
                        if (state == 15) {
                            state = 0;
                            hoverSlot = 0;
                        }
                        if (!isGroundBelow(0, 4, 0)) {
                            state2[0] = 6;
                            actorHit[0] = 4;
                            break;
                        }
                        if (state == 16) {
                            state2[0] = 10;
                            actorHit[0] = 1;
                            hoverSlot = 1;
                            break;
                        }
                        state2[0] = 1;
                        actorHit[0] = 1;
                        break;
                    }
                }
                if (1 < actorHit[0] && actorHit[0] < 6) {
                    effectPending[0] = 1;
                    effectId[0] = 51;
                }
                // Steps down a single row: with no ground at the target but ground one row lower,
                // dy snaps to that row.
                if (!isGroundBelow(0, dx, dy) && isGroundBelow(0, dx, dy + 20)) {
                    dy = 20 - (posY[0] + dy) % 20;
                }
                // State 16 overrides the forward step after all frame logic.
                if (state == 16) {
                    dx = 2;
                }
                dx = snapToWall(0, dx, dy);
                break;
            }
            case 12: {
                animId = 40;
                actorHit[0]++;
                switch (actorHit[0]) {
                    case 3: {
                        dx = 4;
                        dy = -11;
                        break;
                    }
                    case 4: {
                        dx = 9;
                        dy = -8;
                        effectPending[0] = 1;
                        effectId[0] = 45;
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
                        if (state != 15 && !isGroundBelow(0, -5, 3)) {
                            state2[0] = 6;
                            actorHit[0] = 4;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (state == 15) {
                            state2[0] = 11;
                            actorHit[0] = 1;
                            hoverSlot = 3;
                            break;
                        }
                        if (!isGroundBelow(0, 0, 0)) {
                            state2[0] = 6;
                            actorHit[0] = 4;
                        } else {
                            state2[0] = 1;
                            actorHit[0] = 1;
                        }
                        state = 0;
                        break;
                    }
                }
                dx = snapToWall(0, dx, dy);
                break;
            }
            case 13: {
                animId = 44;
                actorHit[0]++;
                switch (actorHit[0]) {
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
                        effectPending[0] = 1;
                        effectId[0] = 43;
                        break;
                    }
                    case 4: {
                        dx = 4;
                        dy = 9;
                        break;
                    }
                    case 5: {
                        dx = 10;
                        if (state == 17) {
                            dy = 4;
                            break;
                        }
                        dy = 19;
                        break;
                    }
                    case 6: {
                        if (state == 17) {
                            state2[0] = 14;
                            actorHit[0] = 1;
                            hoverSlot = 3;
                            dy = 5;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        state2[0] = 1;
                        actorHit[0] = 1;
                        break;
                    }
                }
                dx = snapToWall(0, dx, dy);
                break;
            }
            case 14: {
                animId = 43;
                actorHit[0]++;
                switch (actorHit[0]) {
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
                        effectPending[0] = 1;
                        effectId[0] = 43;
                        break;
                    }
                    case 5: {
                        dx = 4;
                        dy = 13;
                        if (isGroundBelow(0, 4, 13)) {
                            state2[0] = 1;
                            dy = -(posY[0] % 20);
                            actorHit[0] = 1;
                            state = 0;
                        }
                        break;
                    }
                    case 6: {
                        dy = 6;
                        if (!isGroundBelow(0, 0, 6)) {
                            state2[0] = 6;
                            actorHit[0] = 4;
                            state = 0;
                            break;
                        }
                        break;
                    }
                    case 7: {
                        if (state == 15) {
                            state2[0] = 12;
                            actorHit[0] = 1;
                            hoverSlot = 2;
                        } else if (state == 16) {
                            if (facing[0] == 0) {
                                facing[0] = 1;
                            } else {
                                facing[0] = 0;
                            }
                            state2[0] = 4;
                            actorHit[0] = 1;
                            hoverSlot = 2;
                        } else if (state == 17) {
                            if (hoverSlot == 1) {
                                state2[0] = 13;
                                actorHit[0] = 1;
                                hoverSlot = 2;
                            } else {
                                state2[0] = 1;
                                actorHit[0] = 1;
                                hoverSlot = 0;
                                state = 0;
                            }
                        } else if (state == 18) {
                            state2[0] = 12;
                            actorHit[0] = 1;
                            hoverSlot = 2;
                        } else {
                            state2[0] = 1;
                            actorHit[0] = 1;
                            state = 0;
                        }
                        // Any branch that returned to idle falls instead if nothing is underfoot.
                        if (state2[0] == 1 && !isGroundBelow(0, 0, 0)) {
                            state2[0] = 6;
                            actorHit[0] = 4;
                            break;
                        }
                        break;
                    }
                }
                dx = snapToWall(0, dx, dy);
                break;
            }
            case 19: {
                actorHit[0]++;
                if (actorHit[0] > 3 && actorHit[0] <= 10) {
                    // Effects fire on frames 5 and 8, giving effectId 50 and 65.
                    int phase = (actorHit[0] - 3) % 3;
                    if (phase == 2) {
                        effectPending[0] = 1;
                        effectId[0] = 25 + 5 * actorHit[0];
                    }
                }
                switch (actorHit[0]) {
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
                        state2[0] = 1;
                        actorHit[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 20: {
                actorHit[0]++;
                animId = 20;
                switch (actorHit[0]) {
                    case 2: {
                        dx = -1;
                        break;
                    }
                    case 4: {
                        spawnEntity(0, 2);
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
                        state2[0] = 1;
                        actorHit[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 21: {
                actorHit[0]++;
                animId = spriteWidth[0];
                switch (actorHit[0]) {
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
                        effectId[0] = 110;
                        effectPending[0] = 1;
                        break;
                    }
                    case 11: {
                        animId = 81;
                        break;
                    }
                    case 12: {
                        effectPending[0] = 1;
                        effectId[0] = 81;
                        break;
                    }
                    case 14: {
                        state2[0] = 1;
                        actorHit[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 22: {
                actorHit[0]++;
                switch (actorHit[0]) {
                    case 5: {
                        triggerEffect(0, 3);
                        break;
                    }
                    case 15: {
                        state2[0] = 1;
                        actorHit[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 23: {
                actorHit[0]++;
                if (actorHit[0] > 4) {
                    // One boost adds enemyData[0][2] health, capped at baseAttack2. Resetting
                    // actorHit to 1 spaces boosts four ticks apart until health is full or boosts
                    // run out.
                    if (health[0] < baseAttack2 && boostCount > 0) {
                        boostCount--;
                        health[0] += enemyData[0][2];
                        if (health[0] > baseAttack2) {
                            health[0] = baseAttack2;
                        }
                    }
                    if (health[0] < baseAttack2 && boostCount > 0) {
                        actorHit[0] = 1;
                        break;
                    }
                    state2[0] = 1;
                    actorHit[0] = 1;
                    break;
                }
                break;
            }
            case 24: {
                animId = 0;
                actorHit[0]++;
                break;
            }
            case 25: {
                actorHit[0]++;
                switch (actorHit[0]) {
                    case 3: {
                        if (screenMode == 8) {
                            actorHit[0] = 3;
                            break;
                        }
                        setState(17);
                        break;
                    }
                    case 7: {
                        int index = indexOfId(mapId);
                        if (index >= 0) {
                            showMessage(Constants.mapNames[index], 6);
                        }
                        // The trigger fires only while comboCount[0] is 2. Setting it to 4 keeps
                        // it from firing again on the next pass.
                        if (Constants.tileMaps[baseId][0] == 5) {
                            short trigger = Constants.tileMaps[baseId][5];
                            if (actionTarget == trigger && comboCount[0] == 2) {
                                comboCount[0] = 4;
                                advanceScreen(baseId);
                            }
                        }
                        state2[0] = 1;
                        actorHit[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 26: {
                actorHit[0]++;
                switch (actorHit[0]) {
                    case 6: {
                        dy = -4;
                        break;
                    }
                    case 7: {
                        dy = 4;
                        // Frames 6 and 7 bob up and down, consuming counter once per cycle. When
                        // counter goes negative, frame 8 lands or falls.
                        if (--counter < 0) {
                            state = 0;
                            actorHit[0] = 7;
                            break;
                        }
                        actorHit[0] = 5;
                        break;
                    }
                    case 8: {
                        if (isGroundBelow(0, 0, 20)) {
                            dy = 20 - posY[0] % 20;
                            state2[0] = 1;
                            actorHit[0] = 1;
                            int floorY = findFloorY();
                            if (posY[0] + dy > floorY) {
                                dy = floorY - posY[0];
                            }
                        } else {
                            state2[0] = 6;
                            actorHit[0] = 4;
                        }
                        state = 0;
                        break;
                    }
                }
                break;
            }
            case 27: {
                actorHit[0]++;
                if (actorHit[0] > 2) {
                    state2[0] = 6;
                    dx = -4;
                    actorHit[0] = 1;
                    break;
                }
                break;
            }
            case 29: {
                state = 0;
                actorHit[0]++;
                // Damage of 10 is dealt four ticks after entry, then every three ticks, clamped at
                // 0. A dead actor starts state 31 with its first knockback step.
                if (actorHit[0] > 3) {
                    if (!hazardImmune) {
                        health[0] -= 10;
                    }
                    if (health[0] < 0) {
                        health[0] = 0;
                    }
                    if (health[0] <= 0) {
                        state2[0] = 31;
                        dy = -7;
                        dx = -29;
                    }
                    actorHit[0] = 1;
                    break;
                }
                break;
            }
            case 30: {
                actorHit[0]++;
                dx = -5;
                if (actorHit[0] == 2 && comboPhase[0] == 2) {
                    if (actorHit[0] == 2) {
                        dx = -15;
                    } else {
                        dx = animFrame[0] % 2 * 2 - 1;
                    }
                    if (actorHit[0] > 2) {
                        actorHit[0] = 2;
                    }
                    animFrame[0]++;
                    if (animFrame[0] > 20) {
                        comboPhase[0] = 0;
                        animFrame[0] = 0;
                    }
                }
                if (actorHit[0] > 2) {
                    actorHit[0] = 1;
                    if (health[0] > 0) {
                        if (isGroundBelow(0, dx, 0)) {
                            state2[0] = 1;
                        } else {
                            state2[0] = 6;
                            actorHit[0] = 4;
                        }
                    } else {
                        state2[0] = 31;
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
                if (state2[0] != 31 && !isGroundBelow(0, dx, 0)) {
                    facing[0] = facing[0] == 0 ? 1 : 0;
                    state2[0] = 6;
                    actorHit[0] = 4;
                    break;
                }
                break;
            }
            case 31: {
                actorHit[0]++;
                switch (actorHit[0]) {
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
                        if (animState == 2) {
                            state2[0] = 1;
                            openMenu(20);
                            animFrame2 = 0;
                            break;
                        }
                        if (mapId == 145) {
                            choiceIndex = 1;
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
                actorHit[0]++;
                switch (actorHit[0]) {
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
                        if (isSolidAt(0, 3)) {
                            state2[0] = 5;
                        }
                        break;
                    }
                    case 5: {
                        if (!isGroundBelow(0, 0, 20) || isGroundBelow(0, 0, 0)) {
                            state2[0] = 6;
                            actorHit[0] = 4;
                        }
                        dy = -19;
                        if (isSolidAt(0, -19)) {
                            state2[0] = 5;
                        }
                        break;
                    }
                    case 6: {
                        if (isGroundBelow(0, 0, 20) && !isGroundBelow(0, 0, 0)) {
                            dy = 20 - posY[0] % 20;
                            break;
                        }
                        if (isSolidAt(0, 0)) {
                            state2[0] = 5;
                            break;
                        }
                        state2[0] = 6;
                        dy = 7;
                        actorHit[0] = 4;
                        break;
                    }
                    case 8: {
                        actorHit[0] = 1;
                        state2[0] = 1;
                        break;
                    }
                }
                break;
            }
            case 33: {
                actorHit[0]++;
                if (actorHit[0] > 8) {
                    state2[0] = 1;
                    actorHit[0] = 1;
                    break;
                }
                break;
            }
            case 34: {
                actorHit[0]++;
                if (actorHit[0] < 3) {
                    if (isSolidAt(0, 11)) {
                        posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2) % 20;
                        dy = 10;
                    } else {
                        dy = 20 - posY[0] % 20;
                        if (isGroundBelow(0, 0, dy)) {
                            state2[0] = 1;
                            actorHit[0] = 1;
                        } else {
                            dy += 3;
                            state2[0] = 6;
                            actorHit[0] = 3;
                        }
                        idleTicks = 0;
                    }
                }
                actorHit[0]++;
                break;
            }
            case 35:
            case 36: {
                actorHit[0]++;
                switch (actorHit[0]) {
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
                        if ((tile = getTileAt(posX[0] + spriteWidth[0] / 2, posY[0] - 20)) == 153 || tile == 154) {
                            state2[0] = 37;
                            actorHit[0] = 0;
                            posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2) % 20;
                            dy = 5;
                            break;
                        }
                        if (actorHit[0] == 6 || actorHit[0] == 7) {
                            dx = 17;
                            dy = 5;
                            break;
                        }
                        state2[0] = 6;
                        dx += 10;
                        actorHit[0] = 1;
                        break;
                    }
                }
                dx = snapToWall(0, dx, dy);
                // If the target cannot be stood on, the actor snaps back up to the current row.
                if (!canStandAt(0, dx, dy)) {
                    dy = -(posY[0] % 20);
                    break;
                }
                break;
            }
            case 37: {
                if (isSolidAt(0, 0)) {
                    posX[0] += spriteWidth[0] / 2 - (posX[0] + spriteWidth[0] / 2) % 20;
                    break;
                }
                break;
            }
            // An unknown state2 value returns here. That skips every later step, so platforms do
            // not move and no clamp runs that tick.
            default:
                return;
        }
        // dirty survives only through states 7 and 32, and is set when state 4 follows 7 or 32 as
        // lastActionState. State 4 uses it to choose between stopping at an edge and falling.
        if (state2[0] == 7 || state2[0] == 32) {
            // dirty keeps its value while in these states
        } else if ((state2[0] == 4 && lastActionState == 7) || (state2[0] == 4 && lastActionState == 32)) {
            dirty = true;
        } else {
            dirty = false;
        }
        useManaItem();
        useHealItem();
        // Runs after both item uses, so a heal applied this tick can still prevent death.
        if (health[0] <= 0 && state2[0] != 31) {
            state2[0] = 31;
            actorHit[0] = 1;
            dy = -7;
            dx = -29;
        }
        if (animId >= 0) {
            animationId[0] = animId;
        }
        // dx is relative to facing. Facing 0 subtracts it, so every step above is written as if
        // moving forward. For the same reason, a wall gap on the facing-0 side is measured as posX
        // % 20.
        int newX = posX[0] + (facing[0] == 0 ? -dx : dx);
        int newY = posY[0] + dy;
        int probeX = dx < 0 ? newX : newX + spriteWidth[0];
        // In states 15 to 18, the horizontal step is applied only if the tile ahead of the leading
        // edge is empty. The vertical step is always applied.
        if (state != 15 && state != 16 && state != 17 && state != 18 || getTile(probeX - 5, newY - 10) == 0) {
            posX[0] = newX;
        }
        posY[0] = newY;
        // Platforms live in parallel arrays: colLefts is x, hitX is y, hitY and costs are the low
        // and high bounds, and platformStep is the per-tick speed. hitH 0 moves along x, otherwise
        // along y. The old position is kept so a rider can be carried by the delta.
        for (int idx = 0; idx < platformCount; idx++) {
            int colX = colLefts[idx];
            int colY = hitX[idx];
            if (hitH[idx] == 0) {
                colLefts[idx] += platformStep[idx];
                if (colLefts[idx] < hitY[idx]) {
                    colLefts[idx] = hitY[idx];
                    // Clamps to the bound and flips the sign, so the platform bounces between hitY
                    // and costs.
                    platformStep[idx] *= -1;
                } else if (colLefts[idx] > costs[idx]) {
                    colLefts[idx] = costs[idx];
                    platformStep[idx] *= -1;
                }
            } else {
                hitX[idx] += platformStep[idx];
                if (hitX[idx] < hitY[idx]) {
                    hitX[idx] = hitY[idx];
                    platformStep[idx] *= -1;
                } else if (hitX[idx] > costs[idx]) {
                    hitX[idx] = costs[idx];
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
                    if (state2[0] == 6) {
                        state2[0] = 1;
                    }
                    if (hitH[idx] == 0) {
                        posX[0] += colLefts[idx] - colX;
                    } else {
                        posY[0] += hitX[idx] - colY;
                    }
                } else if (posY[0] - dy < colY && hitX[idx] < posY[0] - dy || posY[0] - dy < hitX[idx] && hitX[idx] < posY[0]) {
                    state2[0] = 1;
                    actorHit[0] = 1;
                    posY[0] = hitX[idx];
                    posX[0] = colLefts[idx] + 3;
                }
            }
        }
        byte tile;
        // Hazard tiles 64, 45 and 46 under the centre start state 29 and push the actor down 10.
        // States 29, 7, 31 and 32 are excluded so damage does not restart and jumps and death are
        // not cut short.
        if (((tile = getTile(posX[0] + spriteWidth[0] / 2, posY[0] + 10)) == 64 || tile == 45 || tile == 46) && state2[0] != 29 && state2[0] != 7 && state2[0] != 31 && state2[0] != 32) {
            state2[0] = 29;
            actorHit[0] = 0;
            posY[0] += 10;
        }
        // Clamping runs last so that platform carry and the hazard push cannot leave the actor
        // outside the level.
        clampToLevel();
    }

} // end GameCanvas
