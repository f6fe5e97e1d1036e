package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData {
    public boolean active;
    public Image[] tileImages;
    public Image[] effectImages2;
    public int stage;
    public int levelWidth;
    public int cameraZoom;
    public int[] costs;

    public int level;
    public int[] spriteKind;
    public int[] effectId;
    public int[] posX;
    public int[] posY;
    public int[] anchorY;
    public int[] state2;
    public int[] animationId;
    public int[] spriteWidth;
    public int[] facing;
    public int[] actorHit;
    public int[] health;
    public int[] effectPending;
    public int[] damage;
    public int cameraX;


    public final void updateCar(int i) {
        // Both steps default to zero, so any frame that sets neither leaves the sprite in place.
        int i1 = 0;
        int i2 = 0;
        switch (spriteKind[i]) {
            case 15:
                actorHit[i]++;
                // i1 is a margin here: 0 while the head is in its short hit state, else 13.
                // Because i1 is also the step at the end, every segment, head included, moves 13
                // per frame outside that window.
                if (state2[1] == 30 && actorHit[1] < 6)
                    i1 = 0;
                else
                    i1 = 13;
                if (i == 1) {
                    switch (state2[i]) {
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
                                state2[i3] = 2;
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
                                        state2[l1] = 1;
                                        facing[l1] = 0;
                                    }
                                }
                            } else if (posX[stage - 1] - i1 < 0) {
                                for (int l2 = 1; l2 < stage; l2++) {
                                    state2[l2] = 1;
                                    facing[l2] = 1;
                                }

                            }
                            break;
                        case 30:
                            if (actorHit[i] > 6) {
                                state2[i] = 2;
                                actorHit[i] = 1;
                            }
                            break;
                    }
                    break;
                }
                // A hit segment passes its hit state to the head on its first counted frame, so
                // the head shows it too. Nine frames later a dead segment lowers stage by one,
                // which drops the last index from every loop. Below 4 the head enters 31 and stage
                // is forced to 2.
                if (state2[i] == 30) {
                    switch (actorHit[i]) {
                        case 1:
                            state2[1] = 30;
                            actorHit[1] = 1;
                            break;

                        case 9:
                            actorHit[i] = 1;
                            if (health[i] <= 0) {
                                stage--;
                                if (stage < 4) {
                                    state2[1] = 31;
                                    stage = 2;
                                }
                            } else {
                                state2[i] = 2;
                            }
                            break;
                    }
                }
                break;

            case 16:
                actorHit[i]++;
                switch (state2[i]) {
                    case 1:
                        state2[i] = 2;
                        actorHit[i] = 1;
                        if (posY[i] != anchorY[i])
                            posY[i] = anchorY[i];
                        int l = centerDistance(i);
                        if (l < 50) {
                            // Act only when the sprite faces the player: facing 1 to the player's
                            // left, or facing 0 to the player's right.
                            if (facing[i] == 1 && posX[i] < posX[0] || facing[i] == 0 && posX[i] > posX[0]) {
                                state2[i] = 10;
                                posX[i] = posX[0] - 20;
                                i2 = -23;
                                actorHit[i] = 1;
                            }
                        } else if (80 < l && l < 120) {
                            if (facing[i] == 1 && posX[i] < posX[0] || facing[i] == 0 && posX[i] > posX[0]) {
                                state2[i] = 15;
                                actorHit[i] = 1;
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
                        switch (actorHit[i]) {
                            case 2:
                                i1 = 20;
                                i2 = -23;
                                break;

                            case 3:
                                i1 = 14;
                                i2 = 23;
                                state2[i] = 1;
                                actorHit[i] = 1;
                                break;
                        }
                        break;

                    case 10:
                        switch (actorHit[i]) {
                            case 2:
                                i2 = 23;
                                effectPending[i] = 1;
                                effectId[i] = animationId[i];
                                break;

                            // The hop ends by setting the counter to 2, so the next frame's
                            // increment lands on case 3 of state 2. That +23 cancels this -23, and
                            // the -23 taken on entry is cancelled by the +23 at frame 2.
                            case 4:
                                i1 = 11;
                                i2 = -23;
                                state2[i] = 2;
                                actorHit[i] = 2;
                                break;
                        }
                        break;

                    case 15:
                        switch (actorHit[i]) {
                            case 2:
                                spawnEntity(i, 9);
                                break;

                            case 3:
                                state2[i] = 2;
                                actorHit[i] = 1;
                                break;
                        }
                        break;

                    // Recoil 2 per frame for two frames, then leave the hit state with the counter
                    // reset.
                    case 30:
                        if (posY[i] != anchorY[i])
                            posY[i] = anchorY[i];
                        switch (actorHit[i]) {
                            case 1:
                                i1 = -2;
                                break;

                            case 2:
                                i1 = -2;
                                break;

                            case 3:
                                actorHit[i] = 1;
                                // The end state is written to slot 1 whatever i is.
                                if (health[i] <= 0)
                                    state2[1] = 31;
                                else
                                    state2[i] = 1;
                                break;
                        }
                        break;
                }
                break;

            case 17:
                actorHit[i]++;
                switch (state2[i]) {
                    case 1:
                        if (posY[i] != anchorY[i])
                            posY[i] = anchorY[i];
                        if (actorHit[i] > 6) {
                            i1 = 25;
                            state2[i] = 2;
                            actorHit[i] = 1;
                            int j1 = centerDistance(i);
                            if (45 < j1 && j1 < 55) {
                                if (facing[i] == 1 && posX[i] < posX[0] || facing[i] == 0 && posX[i] > posX[0]) {
                                    state2[i] = 10;
                                    posX[i] = posX[0] - 50;
                                    actorHit[i] = 1;
                                    i1 = 0;
                                    i2 = 0;
                                }
                            } else if (60 < j1 && j1 < 90)
                                if (facing[i] == 1 && posX[i] < posX[0] || facing[i] == 0 && posX[i] > posX[0]) {
                                    state2[i] = 15;
                                    actorHit[i] = 1;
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
                        switch (actorHit[i]) {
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
                                state2[i] = 1;
                                actorHit[i] = 1;
                                break;
                        }
                        break;

                    case 10:
                        if (actorHit[i] == 2) {
                            effectPending[i] = 1;
                            effectId[i] = animationId[i];
                        }
                        if (actorHit[i] > 4) {
                            state2[i] = 2;
                            actorHit[i] = 1;
                        }
                        break;

                    // The y steps -16, -22, +38 sum to zero, and the x steps 4, 3, -7 do too, so
                    // the jump ends where it started. The camera is shifted 3 and shifted back on
                    // the next frame.
                    case 15:
                        switch (actorHit[i]) {
                            case 2:
                                i2 = -16;
                                break;

                            case 3:
                                i1 = 4;
                                i2 = -22;
                                break;

                            case 5:
                                updateVisibleSprites(0, 10);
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
                                state2[i] = 2;
                                actorHit[i] = 1;
                                break;
                        }
                        break;

                    case 30:
                        i1 = -2;
                        if (health[i] <= 0) {
                            state2[1] = 31;
                            actorHit[i] = 1;
                        } else if (actorHit[i] > 4) {
                            state2[i] = 1;
                            actorHit[i] = 1;
                            tryAttack(i);
                            break;
                        }
                        break;
                }
                break;

            case 18:
                actorHit[i]++;
                switch (state2[i]) {
                    case 1:
                        if (actorHit[i] == 2) {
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
                        if (actorHit[i] > 4) {
                            state2[i] = 2;
                            actorHit[i] = 1;
                        }
                        break;

                    case 2:
                        // The band check is taken within the current half of the level. With
                        // levelWidth 400, posX 250 gives 50, which is below 60, so the sprite
                        // pauses in state 24 and then relocates.
                        int l1 = posX[i] % (levelWidth / 2);
                        if (l1 < 60 || 140 < l1 + spriteWidth[i]) {
                            state2[i] = 24;
                            actorHit[i] = 1;
                        }
                        int j3 = centerDistance(i);
                        if (abs(posY[0] - posY[i]) < 10 && j3 < 30) {
                            state2[i] = 10;
                            actorHit[i] = 1;
                        } else if (65 < j3 && j3 < 70) {
                            state2[i] = 15;
                            actorHit[i] = 1;
                        }
                        i1 = 6;
                        break;

                    // The x steps 4, 6, -10 sum to zero, so the lunge returns to its start.
                    case 10:
                        switch (actorHit[i]) {
                            case 1:
                                i1 = 4;
                                break;

                            case 2:
                                i1 = 6;
                                effectPending[i] = 1;
                                effectId[i] = 55;
                                break;

                            case 3:
                                i1 = -10;
                                state2[i] = 2;
                                actorHit[i] = 1;
                                break;
                        }
                        break;

                    case 15:
                        switch (actorHit[i]) {
                            case 1:
                                i1 = 1;
                                break;

                            case 3:
                                updateVisibleSprites(0, 11);
                                break;

                            case 5:
                                state2[i] = 2;
                                actorHit[i] = 1;
                                break;
                        }
                        break;

                    case 24:
                        if (actorHit[i] > 2) {
                            state2[i] = 1;
                            actorHit[i] = 1;
                        }
                        break;

                    case 30:
                        i1 = -2;
                        if (health[i] <= 0) {
                            state2[1] = 31;
                            actorHit[i] = 1;
                        } else if (actorHit[i] > 2) {
                            state2[i] = 2;
                            actorHit[i] = 1;
                            tryAttack(i);
                        }
                        break;
                }
                break;

            case 19:
                actorHit[i]++;
                switch (state2[i]) {
                    case 1:
                        if (actorHit[i] > 10) {
                            state2[i] = 2;
                            // The counter returns to 1 or 2 and keeps its parity (11 becomes 1, 12
                            // becomes 2). State 2 lets an attack start only on even counts.
                            actorHit[i] = 2 - actorHit[i] % 2;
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
                            state2[i] = 1;
                            actorHit[i] = 2 - actorHit[i] % 2;
                        }
                        if (facing[i] == 0 && posX[i] - posX[0] < 35 && (40 < posY[0] - posY[i] || posY[0] - posY[i] < 50)) {
                            if (actorHit[i] % 2 == 0) {
                                state2[i] = 15;
                                actorHit[i] = 1;
                            }
                            i1 = 0;
                            i2 = 0;
                        }
                        break;

                    // Two identical thrusts, each followed by its exact reverse. Facing is set to
                    // 1 when the sequence ends.
                    case 10:
                        switch (actorHit[i]) {
                            case 2:
                            case 4:
                                i1 = 27;
                                i2 = 15;
                                effectPending[i] = 1;
                                effectId[i] = animationId[i];
                                break;

                            case 3:
                            case 5:
                                i1 = -27;
                                i2 = -15;
                                break;

                            case 6:
                                state2[i] = 2;
                                actorHit[i] = 1;
                                facing[i] = 1;
                                break;
                        }
                        break;

                    case 15:
                        switch (actorHit[i]) {
                            case 6:
                                spawnEntity(i, 12);
                                break;

                            case 8:
                                state2[i] = 2;
                                actorHit[i] = 1;
                                facing[i] = 1;
                                break;
                        }
                        break;

                    case 30:
                        i1 = -2;
                        if (health[i] <= 0) {
                            state2[1] = 31;
                            actorHit[i] = 1;
                        } else if (actorHit[i] > 2) {
                            state2[i] = 2;
                            // Resetting to 2 keeps the counter even on entry to state 2.
                            actorHit[i] = 2;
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


}
