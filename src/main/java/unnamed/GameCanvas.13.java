package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Sprite data sits in parallel arrays indexed by slot. Slot 0 is the position that several kinds,
 * and every sprite in state 30, turn toward.
 */
public final class GameCanvas extends Canvas implements Runnable, GameData {

    public boolean active;

    public int cTick;

    public short[] animState;

    public int stage;

    public int cameraY;

    public int cameraZoom;

    public int levelWidth;

    public int totalUnits;

    public int sceneState;

    public int[] spriteValues;

    public int[] spriteCounters;

    public int[] spriteKind;

    /**
     * Each array below holds one entry per sprite slot, and updateSprite reads and writes them all
     * at the same index.
     */
    public int[] effectId;
    public int[] posX;
    public int[] posY;
    public int[] anchorX;
    public int[] anchorY;
    public int[] state2;
    public int[] spriteWidth;
    public int[] facing;
    public int[] actorHit;
    public int[] health;
    public int[] attackRange;
    public int[] dropItem;
    public int[] comboPhase;
    public int[] animFrame;
    public int[] effectPending;

    public int screenWidth;
    public int screenHeight;
    public int halfScreenWidth;

    // Per-frame update of one monster sprite: runs its state machine and moves it.
    public final void updateSprite(int i)
    {
        // Cleared on every update, so an effect request lasts only for the tick that sets it.
        // effectId is not cleared and may have been set on an earlier tick.
        effectPending[i] = 0;
        // Signed step chosen by the kind switch; 0 means no horizontal move.
        int actionType = 0;

        // State 31: dying; the sprite is removed after a few ticks.
        if (state2[i] == 31) {
            // This runs before the car check and the visibility test, so a dying sprite of any
            // kind is removed even while off screen.
            actorHit[i]++;
            // The hit sequences enter state 31 with the counter at 1. Counts 2 and 3 return, and
            // count 4 removes the sprite, so removal happens on the third update after entering.
            switch (actorHit[i]) {
                case 1:
                    return;
                case 2:
                case 3:
                    return;
                default:
                    removeNpc(i);
                    return;
            }
        }

        // Kinds 15 and up leave here. They skip the waiting state and the visibility test below,
        // and only state 31 above applies to them.
        if (spriteKind[i] >= 15) {
            updateCar(i);
            return;
        }

        // State 0: waiting before becoming active.
        if (state2[i] == 0) {
            // The wait counts every update, whether or not the sprite is visible.
            actorHit[i]++;
            if (actorHit[i] <= 100) {
                return;
            }
            // The counter is not reset here, so it is already past 100 when the kind switch raises
            // it again. A visible sprite therefore passes its state 1 pause (more than 5, 10 or 20
            // ticks) on this same tick.
            state2[i] = 1;
            // The drop is rolled once, on leaving state 0.
            dropItem[i] = rollDrop(spriteKind[i]);
        }

        int checkX = posX[i];
        int checkY = posY[i];
        // Shift the test point 20 pixels toward the middle of the view before the visibility test.
        if (checkX < cameraY + halfScreenWidth) {
            checkX += 20;
        } else {
            checkX -= 20;
        }
        // Sprites outside the view keep their state, counters and position unchanged, because
        // nothing below runs for them.
        if (checkX >= cameraY && checkY >= cameraZoom && checkX < cameraY + screenWidth && checkY < cameraZoom + screenHeight) {
            // Saved before the kind switch so the movement code can tell whether the switch turned
            // the sprite or changed its state this tick.
            int prevFacing = facing[i];
            int prevState = state2[i];

            switch (spriteKind[i]) {
                case 0:
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            if (actorHit[i] > 5) {
                                state2[i] = 2;
                                actorHit[i] = 1;
                            }
                            break;
                        case 2:
                            // The counter is raised before this switch and set back to 1 at the
                            // end of a cycle. The walk therefore repeats with counter values 2, 3
                            // and 4, each giving the step in its case.
                            switch (actorHit[i]) {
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
                                    actorHit[i] = 1;
                                    break;
                                default:
                                    actorHit[i] = 1;
                                    break;
                            }
                            // Tested after the switch, so it sees the counter as the switch left
                            // it. It fires on the tick that took step 6, not after the reset.
                            if (actorHit[i] == 3) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            switch (actorHit[i]) {
                                case 1:
                                    actionType = -1;
                                    break;
                                case 2:
                                    actionType = 4;
                                    effectPending[i] = 1;
                                    effectId[i] = 25;
                                    break;
                                case 3:
                                    actionType = -3;
                                    break;
                                case 4:
                                    state2[i] = 2;
                                    actorHit[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorHit[i]) {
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
                                        state2[i] = 2;
                                        actorHit[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    state2[i] = 31;
                                    actorHit[i] = 1;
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
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            if (actorHit[i] > 5) {
                                state2[i] = 2;
                                actorHit[i] = 1;
                            }
                            break;
                        case 2:
                            switch (actorHit[i]) {
                                case 1:
                                    actionType = 8;
                                    break;
                                case 2:
                                    actionType = 2;
                                    break;
                                case 3:
                                    actionType = 8;
                                    actorHit[i] = 1;
                                    break;
                                default:
                                    actorHit[i] = 1;
                                    break;
                            }
                            // Unlike kind 0, kind 1 calls tryAttack on every tick of its walk.
                            tryAttack(i);
                            break;
                        case 10:
                            switch (actorHit[i]) {
                                case 1:
                                    actionType = 5;
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    // Cases 2 to 5 share this body, and only the tick with the
                                    // counter at 3 requests effect 34.
                                    if (actorHit[i] == 3) {
                                        effectPending[i] = 1;
                                        effectId[i] = 34;
                                    }
                                    break;
                                case 6:
                                    state2[i] = 2;
                                    actorHit[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorHit[i]) {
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
                                        state2[i] = 2;
                                        actorHit[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    state2[i] = 31;
                                    actorHit[i] = 1;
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
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            if (actorHit[i] > 5) {
                                state2[i] = 2;
                                actorHit[i] = 1;
                            }
                            break;
                        case 2:
                            switch (actorHit[i]) {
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
                                    actorHit[i] = 1;
                                    break;
                                default:
                                    actorHit[i] = 1;
                                    break;
                            }
                            // After the switch the counter is above 2 only on the tick that took
                            // step 8, so tryAttack runs once per walk cycle.
                            if (actorHit[i] > 2) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            switch (actorHit[i]) {
                                case 1:
                                case 3:
                                    actionType = 6;
                                    break;
                                case 2:
                                    actionType = -6;
                                    break;
                                case 4:
                                    actionType = 10;
                                    effectPending[i] = 1;
                                    effectId[i] = 44;
                                    break;
                                case 5:
                                    actionType = 3;
                                    break;
                                case 6:
                                    state2[i] = 2;
                                    actorHit[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorHit[i]) {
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
                                        state2[i] = 2;
                                        actorHit[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    state2[i] = 31;
                                    actorHit[i] = 1;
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
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            if (actorHit[i] > 5) {
                                tryAttack(i);
                            }
                            break;
                        case 2:
                            state2[i] = 1;
                            actorHit[i] = 1;
                            break;
                        case 10:
                            switch (actorHit[i]) {
                                case 2:
                                    spawnEntity(i, 7);
                                    break;
                                case 6:
                                    state2[i] = 1;
                                    actorHit[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorHit[i]) {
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
                                        state2[i] = 1;
                                        actorHit[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    state2[i] = 31;
                                    actorHit[i] = 1;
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
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            if (actorHit[i] > 5) {
                                state2[i] = 2;
                                actorHit[i] = 1;
                            }
                            break;
                        case 2:
                            switch (actorHit[i]) {
                                case 1:
                                    actionType = 10;
                                    break;
                                case 2:
                                    actionType = 10;
                                    break;
                                case 3:
                                    actionType = 10;
                                    actorHit[i] = 1;
                                    break;
                                default:
                                    actorHit[i] = 1;
                                    break;
                            }
                            // The walk here cycles over counter values 2 and 3, and tryAttack runs
                            // on the first of them.
                            if (actorHit[i] == 2) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            switch (actorHit[i]) {
                                case 1:
                                    actionType = 16;
                                    break;
                                case 2:
                                    actionType = 2;
                                    break;
                                case 3:
                                    effectPending[i] = 1;
                                    effectId[i] = 50;
                                    actionType = 3;
                                    break;
                                case 5:
                                    // This step of -5 and the return to state 2 happen together,
                                    // and the step is still applied below this tick.
                                    actionType = -5;
                                    state2[i] = 2;
                                    actorHit[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorHit[i]) {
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
                                        state2[i] = 2;
                                        actorHit[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    state2[i] = 31;
                                    actorHit[i] = 1;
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
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            if (actorHit[i] > 5) {
                                state2[i] = 2;
                                actorHit[i] = 1;
                            }
                            break;
                        case 2:
                            switch (actorHit[i]) {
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
                                    actorHit[i] = 1;
                                    break;
                                default:
                                    actorHit[i] = 1;
                                    break;
                            }
                            // Only the tick that took step 5 leaves the counter above 2.
                            if (actorHit[i] > 2) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            switch (actorHit[i]) {
                                case 1:
                                    actionType = 20;
                                    break;
                                case 2:
                                    actionType = 13;
                                    effectPending[i] = 1;
                                    effectId[i] = 58;
                                    break;
                                case 3:
                                    actionType = 3;
                                    break;
                                case 4:
                                    state2[i] = 2;
                                    actorHit[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorHit[i]) {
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
                                        state2[i] = 2;
                                        actorHit[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    state2[i] = 31;
                                    actorHit[i] = 1;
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
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            // Turns toward index 0 on each idle tick, taking facing 0 when posX[0]
                            // is to the left.
                            facing[i] = posX[0] < posX[i] ? 0 : 1;
                            if (actorHit[i] > 6) {
                                tryAttack(i);
                            }
                            break;
                        case 2:
                            state2[i] = 1;
                            actorHit[i] = 1;
                            break;
                        case 10:
                            if (actorHit[i] > 2) {
                                spawnEntity(i, 8);
                                state2[i] = 1;
                                actorHit[i] = 1;
                                tryAttack(i);
                            }
                            break;
                        case 30:
                            switch (actorHit[i]) {
                                case 2:
                                    actionType = -2;
                                    break;
                                case 3:
                                    actionType = -2;
                                    break;
                                case 4:
                                    actionType = 4;
                                    if (health[i] > 0) {
                                        state2[i] = 1;
                                        actorHit[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    state2[i] = 31;
                                    actorHit[i] = 1;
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
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            // After more than 10 ticks the sprite heads back across anchorY: it
                            // drops when above it (smaller y) and climbs otherwise.
                            if (actorHit[i] > 10) {
                                if (posY[i] < anchorY[i]) {
                                    state2[i] = 34;
                                } else {
                                    state2[i] = 5;
                                }
                                actorHit[i] = 1;
                            }
                            break;
                        case 2:
                            state2[i] = 1;
                            actorHit[i] = 1;
                            break;
                        case 5:
                            // Rises 9 px per tick until it is above anchorY, so it can stop up to
                            // 9 px above it. For example, from y 120 with anchorY 100 it passes
                            // 111 and 102, then stops at 93 and returns to state 1.
                            posY[i] -= 9;
                            if (posY[i] < anchorY[i]) {
                                state2[i] = 1;
                                actorHit[i] = 1;
                            }
                            break;
                        case 30:
                            switch (actorHit[i]) {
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
                                        state2[i] = 1;
                                        actorHit[i] = 1;
                                        break;
                                    }
                                    state2[i] = 31;
                                    actorHit[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 34:
                            // Falls 9 px per tick until isGroundBelow passes with an offset of 9.
                            posY[i] += 9;
                            if (isGroundBelow(i, 0, 9)) {
                                state2[i] = 1;
                                actorHit[i] = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            facing[i] = posX[0] < posX[i] ? 0 : 1;
                            if (actorHit[i] > 5) {
                                tryAttack(i);
                            }
                            break;
                        case 2:
                            state2[i] = 1;
                            actorHit[i] = 1;
                            break;
                        case 10:
                            // The break skips the test below on the spawn tick. The sprite then
                            // stays in state 10 until the counter passes 12.
                            if (actorHit[i] == 2) {
                                spawnEntity(i, 6);
                                break;
                            }
                            if (actorHit[i] > 12) {
                                state2[i] = 1;
                                actorHit[i] = 1;
                                tryAttack(i);
                            }
                            break;
                        case 30:
                            switch (actorHit[i]) {
                                case 2:
                                    actionType = -2;
                                    break;
                                case 3:
                                    actionType = -3;
                                    break;
                                case 4:
                                    actionType = 5;
                                    if (health[i] > 0) {
                                        state2[i] = 1;
                                        actorHit[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    state2[i] = 31;
                                    actorHit[i] = 1;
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
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            if (actorHit[i] > 5) {
                                state2[i] = 5;
                                // Reset to 0 rather than 1 because the counter is raised before
                                // each test, so state 5 reaches 3 after three updates.
                                actorHit[i] = 0;
                            }
                            break;
                        case 2:
                            facing[i] = posX[0] < posX[i] ? 0 : 1;
                            // The counter is not reset in state 2, so once it passes 2, tryAttack
                            // runs on every tick while the state stays 2.
                            if (actorHit[i] > 2) {
                                tryAttack(i);
                            }
                            break;
                        case 5:
                            switch (actorHit[i]) {
                                case 3:
                                    state2[i] = 2;
                                    actorHit[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 10:
                            switch (actorHit[i]) {
                                case 1:
                                    // effectId is set one tick before effectPending. It keeps its
                                    // value between updates, so the request on the next tick uses
                                    // 47.
                                    effectId[i] = 47;
                                    break;
                                case 2:
                                    effectPending[i] = 1;
                                    // Returns to state 1, so the pause and state 5 run again
                                    // before the next walk.
                                    state2[i] = 1;
                                    actorHit[i] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorHit[i]) {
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
                                        state2[i] = 1;
                                        actorHit[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    state2[i] = 31;
                                    actorHit[i] = 1;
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
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            // Kind 11 pauses only until the counter passes 2.
                            if (actorHit[i] > 2) {
                                state2[i] = 2;
                                actorHit[i] = 1;
                            }
                            break;
                        case 2:
                            switch (actorHit[i]) {
                                case 1:
                                    actionType = 6;
                                    break;
                                case 2:
                                    actionType = 8;
                                    break;
                                case 3:
                                    actionType = 12;
                                    actorHit[i] = 1;
                                    break;
                                default:
                                    actorHit[i] = 1;
                                    break;
                            }
                            if (actorHit[i] == 2) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            switch (actorHit[i]) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    if (actorHit[i] == 3) {
                                        effectPending[i] = 1;
                                        effectId[i] = 53;
                                    }
                                    break;
                                case 5:
                                    state2[i] = 2;
                                    actorHit[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorHit[i]) {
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
                                        state2[i] = 2;
                                        actorHit[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    state2[i] = 31;
                                    actorHit[i] = 1;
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
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            if (actorHit[i] > 20) {
                                state2[i] = 5;
                                actorHit[i] = 1;
                            }
                            break;
                        case 2:
                            // Kind 12 does not stay in state 2 and goes straight to state 10.
                            state2[i] = 10;
                            actorHit[i] = 1;
                            break;
                        case 5:
                            if (actorHit[i] > 2) {
                                state2[i] = 10;
                                actorHit[i] = 1;
                            }
                            break;
                        case 10:
                            // Entered with the counter at 1, the counter reaches 4, 8, 12, 16 and
                            // 20 before passing 20. Effect 30 is therefore requested five times
                            // per run of state 10.
                            if (actorHit[i] % 4 == 0) {
                                effectPending[i] = 1;
                                effectId[i] = 30;
                            }
                            if (actorHit[i] > 20) {
                                state2[i] = 34;
                                actorHit[i] = 1;
                                tryAttack(i);
                            }
                            break;
                        case 30:
                            // Kind 12 does not step through counter values here. It leaves state
                            // 30 as soon as the counter passes 2.
                            if (actorHit[i] > 2) {
                                if (health[i] > 0) {
                                    state2[i] = 34;
                                    actorHit[i] = 1;
                                    tryAttack(i);
                                } else {
                                    state2[i] = 31;
                                    actorHit[i] = 1;
                                }
                            }
                            break;
                        case 34:
                            if (actorHit[i] > 2) {
                                state2[i] = 1;
                                actorHit[i] = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            if (actorHit[i] > 5) {
                                state2[i] = 2;
                                actorHit[i] = 1;
                            }
                            break;
                        case 2:
                            // There is no reset in state 2, so tryAttack runs on every tick once
                            // the counter passes 2.
                            if (actorHit[i] > 2) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            switch (actorHit[i]) {
                                case 4:
                                    effectPending[i] = 1;
                                    effectId[i] = 48;
                                    break;
                                case 9:
                                    state2[i] = 2;
                                    actorHit[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorHit[i]) {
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
                                        state2[i] = 2;
                                        actorHit[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    state2[i] = 31;
                                    actorHit[i] = 1;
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
                    actorHit[i]++;
                    switch (state2[i]) {
                        case 1:
                            if (actorHit[i] > 5) {
                                state2[i] = 2;
                                actorHit[i] = 1;
                            }
                            break;
                        case 2:
                            switch (actorHit[i]) {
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
                                    actorHit[i] = 1;
                                    break;
                                default:
                                    actorHit[i] = 1;
                                    break;
                            }
                            // Only the tick that took step 18 leaves the counter above 2.
                            if (actorHit[i] > 2) {
                                tryAttack(i);
                            }
                            break;
                        case 10:
                            // State 10 sways with steps 3 and -3 before the larger steps from 6
                            // on. The step of 17 set with the state change at 10 still applies
                            // this tick.
                            switch (actorHit[i]) {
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
                                    effectPending[i] = 1;
                                    effectId[i] = 43;
                                    break;
                                case 7:
                                    actionType = 9;
                                    break;
                                case 8:
                                    actionType = -9;
                                    break;
                                case 9:
                                    effectPending[i] = 1;
                                    effectId[i] = 33;
                                    actionType = 9;
                                    break;
                                case 10:
                                    actionType = 17;
                                    state2[i] = 2;
                                    actorHit[i] = 1;
                                    tryAttack(i);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                            switch (actorHit[i]) {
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
                                        state2[i] = 2;
                                        actorHit[i] = 1;
                                        tryAttack(i);
                                        break;
                                    }
                                    state2[i] = 31;
                                    actorHit[i] = 1;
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

            // Combo phase 2 while hit: knock back once, then shake in place for a while.
            if (comboPhase[i] == 2 && state2[i] == 30) {
                // The block runs after the kind switch. If step 4 already moved the sprite out of
                // state 30, it does nothing. Only the first shake tick, with the counter at 2,
                // takes the large step of -15.
                if (actorHit[i] == 2) {
                    actionType = -15;
                } else {
                    // Alternates between -1 and +1 as animFrame counts up (even gives -1, odd
                    // gives +1), so the sprite shakes in place. This replaces whatever step the
                    // kind switch chose this tick.
                    actionType = animFrame[i] % 2 * 2 - 1;
                }
                // Holding the counter at 2 means the kind switch raises it only to 3 on the next
                // tick. The hit sequences that branch at 4 therefore cannot reach their health
                // check until comboPhase is cleared. Starting from animFrame 0, that happens on
                // the 21st tick.
                if (actorHit[i] > 2) {
                    actorHit[i] = 2;
                }
                animFrame[i]++;
                if (animFrame[i] > 20) {
                    comboPhase[i] = 0;
                    animFrame[i] = 0;
                }
            }

            // Only sprites with a positive attackRange move horizontally here. Kind 7 moves
            // vertically inside its own states.
            if (attackRange[i] > 0) {
                // Kept because snapToWall replaces the step. The turn after a blocked walk needs
                // the original value.
                int requestedStep = actionType;
                int snapToWall = snapToWall(i, actionType, 0);
                // A step is kept only if isGroundBelow passes with an offset of the step plus 5.
                // Otherwise the sprite does not move this tick.
                if (!isGroundBelow(i, snapToWall + 5, 0)) {
                    snapToWall = 0;
                }
                if (snapToWall != 0) {
                    // While hit, the step is also cancelled if the tile at nextX, 5 px above posY,
                    // is not 0, or if nextX lies outside 0 to levelWidth. This test uses the
                    // facing left by the kind switch; the turn toward index 0 comes after it.
                    if (state2[i] == 30) {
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
                } else if (prevState == 2 && state2[i] == 2) {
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
                if (state2[i] == 30) {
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
                if (prevFacing == facing[i] && !canAttack(i, screenWidth)) {
                    // This check is skipped on any tick where facing already changed above, and
                    // while canAttack holds for screenWidth. The left bound tests the edge posX -
                    // spriteWidth/2, while the right bound tests posX itself. With anchorX 200,
                    // attackRange 50 and spriteWidth 20, the sprite turns right below x 160 and
                    // left above x 250.
                    if (posX[i] - spriteWidth[i] / 2 < anchorX[i] - attackRange[i]) {
                        facing[i] = 1;
                    } else if (anchorX[i] + attackRange[i] < posX[i]) {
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
}
