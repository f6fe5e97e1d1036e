package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Per-actor arrays share one index: slot 0 is the player and slots 1 to stage - 1 are the others.
 * Effect arrays are indexed by effect ID.
 */
public final class GameCanvas extends Canvas implements Runnable, LookupTables {
    public int[][] enemyData;
    public int[] actorHeights, spriteWidth, height, effectWidth, effectHeight, effectDirection;
    public int[] posX, posY, state2, animationId, spriteKind, effectId, effectType, effectX, effectY;
    public int[] facing, health, atkVal, cursorSize, accuracy, agilities, cursorLevel, animFrame;
    public int[] cooldowns, effectPending, effectTimer, actorHit;
    public int[] comboPhase;
    public boolean flagCA;
    public Image portrait;
    public Image[] menuImages, actorImages, buttonImages2, effectImages2, tileImages;
    public int[][] unitStats;
    public int stage, mapId, choiceIndex;
    public int activeSprites, comboTicks, attackBonus, baseAttack, cursorRow;
    public boolean active;
    public int state, mapHeight, cameraY, levelWidth, cooldown;

    public final void processAttacks() {
        if (this.state2[0] == 5 || this.state2[0] == 34) {
            return;
        }
        int sound;
        if (this.effectPending[0] == 1) {
            sound = 1;
        } else {
            sound = 0;
        }
        this.effectPending[0] = 0;
        int bounds;
        int srcHP;
        if (sound != 0) {
            bounds = this.effectId[0];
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
            if (this.state2[i] == 0) {
                continue;
            }
            int leftBound = 0;
            int kind=this.spriteKind[i];
            if (mapGrids[kind][10]==3 ||  this.effectPending[i] == 1) {
                ++leftBound;
            }
            // The pending flag is consumed every frame, even when a later check skips this actor,
            // so an attack only lands on the frame it was raised.
            this.effectPending[i] = 0;
            // Kind 7 can still take part while in state 5 or 34.
            if (this.spriteKind[i] != 7 && (this.state2[i] == 5 || this.state2[i] == 34)) {
                continue;
            }
            if (this.state2[i] == 30 && this.comboPhase[i] != 2) {
                continue;
            }
            if (sound == 0 && leftBound == 0) {
                continue;
            }
            int centerX;
            int centerY;
            if (leftBound != 0) {
                centerX = this.effectId[i];
                centerY = this.height[i];
            } else {
                centerX = this.animationId[i];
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
                atk_val -= (this.animationId[i] + centerX) / 2;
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
                // Every third contact with the player raises attackBonus; at 6, that is 18
                // contacts, activeSprites is set to 1200, which doubles player attack and defence
                // in attack. Contacts are counted here even when the defender check below skips
                // the hit.
                if (this.activeSprites == 0) {
                    ++this.comboTicks;
                    if (this.comboTicks >= 3) {
                        this.comboTicks = 0;
                        ++this.attackBonus;
                        if (this.attackBonus >= 6) {
                            this.activeSprites = 1200;
                        }
                    }
                }
            }
            if (this.state2[defender] == 30 || this.state2[defender] == 31) {
                continue;
            }
            if (sound != 0 && this.spriteKind[defender] < 15) {
                if (this.posX[attacker] < this.posX[defender]) {
                    this.facing[defender] = 0;
                } else {
                    this.facing[defender] = 1;
                }
            }
            // Stops the whole scan, not just this actor, once enemyData[8][1] is zero or below.
            if (sound != 0 && this.enemyData[8][1] <= 0) {
                return;
            }
            this.attack(attacker, defender, 0);
        }

    }

    public final void attack(int attacker, int defender, int weaponId) {
        int atk_val = this.atkVal[attacker];
        if (attacker == 0) {
            atk_val += (this.unitStats[weaponId][4] + this.unitStats[weaponId][5]) * 4;
            if (this.state != 0) {
                if (19 <= this.state && this.state <= 22) {
                    // Replaces the weapon-based value computed above; states 19..22 read rows 4..7
                    // of enemyData.
                    atk_val = this.baseAttack + this.unitStats[0][1] + this.unitStats[1][1] + this.enemyData[this.state - 19 + 4][2];
                }

                if (this.state == 16) {
                    atk_val *= 2;
                }
            }
            // Applied after the state 16 doubling, so both together make four times the attack.
            if (this.activeSprites != 0) {
                atk_val *= 2;
            }
        }
        int def_val = this.cursorSize[defender];
        if (defender == 0 && this.activeSprites != 0) {
            def_val *= 2;
        }

        int damage;
        // A hit that gets through always does at least 1 damage.
        if (atk_val <= def_val) {
            damage = 1;
        } else {
            damage = atk_val - def_val;
        }

        int oddRate = this.accuracy[attacker] + this.cursorLevel[attacker] - (this.agilities[defender] + this.cursorLevel[defender]);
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
        if (this.mapId == 145 && this.choiceIndex == 0 && defender == 0) {
            criRate = 100;
        }

        if (this.randomInt(100) < criRate) {
            if (this.randomInt(100) < 10) {
                if (this.comboPhase[defender] != 2) {
                    this.comboPhase[defender] = 2;
                    this.animFrame[defender] = 0;
                } else {
                    this.comboPhase[defender] = 0;
                    this.animFrame[defender] = 0;
                }

                // Rare extra: 10% of hits toggle the defender's comboPhase and add 80%, in integer
                // maths: 5 becomes 5 + 4 = 9.
                damage += damage * 8 / 10;
            }
        } else {
            damage = 0;
        }

        if (damage > 0) {
            this.state2[defender] = 30;
            // While flagCA is set the player loses no health but still gets the hit state and
            // cooldown.
            if (this.flagCA) {
                if (defender != 0) {
                    this.health[defender] -= damage;
                }
            } else {
                this.health[defender] -= damage;
            }

            if (this.health[defender] < 0) {
                this.health[defender] = 0;
            }

            this.actorHit[defender] = 1;
            this.cooldown = 5;
            if (this.mapId == 145 && this.choiceIndex == 0 && defender == 0) {
                this.state2[defender] = 31;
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
            this.spawnEffect(defender, 3, damage);
        }

    }

    public final void drawIcon(int icon, int x, int y) {
        // The portrait sheet holds 20x20 cells, ten per row; icon 23 reads the cell at source (60,
        // 40).
        int sy = icon / 10;
        int sx_off = icon % 10;
        drawImageClipped(this.portrait, x, y, sx_off * 20, sy * 20, 20, 20);
    }

    public final void updateEffect(int ID) {
        // cooldowns is the effect phase: 0 idle, 1 running, 2 ending on the next update.
        if (this.cooldowns[ID] == 0) {
            return;
        }
        int sz = 0;
        int sy = 0;
        switch (this.effectType[ID]) {
            case 1:
                ++this.effectTimer[ID];
                this.effectWidth[ID] = 16;
                this.effectHeight[ID] = 2;
                switch (this.cooldowns[ID]) {
                    case 1:
                        sz = 10;
                        int nextX = this.effectX[ID] + (this.effectDirection[ID] == 0 ? -10 : 10);
                        if (this.effectTimer[ID] > 10) {
                            this.cooldowns[ID] = 0;
                            break;
                        }

                        // Tests the tiles at the position the shot is about to move to, so it
                        // stops before entering a wall.
                        if (this.getTile(nextX, this.effectY[ID]) != 0 || this.getTile(nextX + this.effectWidth[ID], this.effectY[ID] + this.effectHeight[ID]) != 0) {
                            this.cooldowns[ID] = 0;
                        }
                        break;
                    case 2:
                        this.cooldowns[ID] = 0;
                }
                break;
            case 2:
                ++this.effectTimer[ID];
                this.effectWidth[ID] = 40;
                this.effectHeight[ID] = 25;
                switch (this.cooldowns[ID]) {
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
                            this.cooldowns[ID] = 2;
                            break;
                        }

                        if (this.getTile(d, this.effectY[ID]) == 0 && this.getTile(d + this.effectWidth[ID], this.effectY[ID] + this.effectHeight[ID]) == 0) {
                            break;
                        }

                        this.cooldowns[ID] = 2;
                        break;
                    case 2:
                        this.cooldowns[ID] = 0;
                }
                break;
            case 3:
                ++this.effectTimer[ID];
                if (this.effectTimer[ID] > 5) {
                    this.cooldowns[ID] = 0;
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
                switch (this.cooldowns[ID]) {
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
                        // This reads the player's direction, not this effect's; sz is then the
                        // width change, which the final step applies as a move.
                        if (this.effectDirection[0] == 0) {
                            sz = dt - this.effectWidth[ID];
                        }

                        this.effectWidth[ID] = dt;
                        if (this.effectTimer[ID] > 12) {
                            this.cooldowns[ID] = 0;
                        }
                        break;
                    case 2:
                        this.cooldowns[ID] = 0;
                }
                break;
            case 7:
                switch (this.cooldowns[ID]) {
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
                                this.cooldowns[ID] = 0;
                        }
                        break;
                    case 2:
                        this.cooldowns[ID] = 0;
                }

                // Incremented after the switch, so each case acts on the previous tick's count.
                ++this.effectTimer[ID];
                break;
            case 8:
                ++this.effectTimer[ID];
                this.effectWidth[ID] = 19;
                this.effectHeight[ID] = 6;
                switch (this.cooldowns[ID]) {
                    case 1:
                        if (this.effectTimer[ID] > 10) {
                            this.cooldowns[ID] = 0;
                        }

                        sz = 10;
                        break;
                    case 2:
                        this.cooldowns[ID] = 0;
                }
                break;
            case 9:
                switch (this.cooldowns[ID]) {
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
                                        this.cooldowns[ID] = 2;
                                        this.effectTimer[ID] = 1;
                                    }
                                } else if (this.effectX[ID] + 45 > this.levelWidth - 20) {
                                    // Puts the 31-wide box flush with the margin at levelWidth -
                                    // 20.
                                    this.effectX[ID] = this.levelWidth - 20 - 31;
                                    sz = 0;
                                    this.cooldowns[ID] = 2;
                                    this.effectTimer[ID] = 1;
                                    sy = -11;
                                }
                                break;
                            case 4:
                                this.cooldowns[ID] = 0;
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
                                this.cooldowns[ID] = 0;
                        }
                }
                break;
            case 10:
                ++this.effectTimer[ID];
                // Lasts three updates when effectTimer starts at 0.
                if (this.effectTimer[ID] > 2) {
                    this.cooldowns[ID] = 0;
                }
                break;
            case 11:
                ++this.effectTimer[ID];
                if (this.effectTimer[ID] > 2) {
                    this.cooldowns[ID] = 0;
                }
                break;
            case 12:
                ++this.effectTimer[ID];
                switch (this.cooldowns[ID]) {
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
                                this.cooldowns[ID] = 0;
                        }
                        break;
                    case 2:
                        this.cooldowns[ID] = 0;
                }
        }
        // move the effect horizontally along its direction and vertically by the step
        this.effectX[ID] += this.effectDirection[ID] == 1 ? sz : -sz;
        this.effectY[ID] += sy;
    }
}
