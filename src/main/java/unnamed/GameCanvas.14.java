package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData {
    public boolean running;
    public int mapWidth;
    public int mapHeight;
    public byte[] mapTiles;
    public short[] objectIds;
    public short[] objectFlags;
    public Image[] tileImages;
    public Image[] spriteImages;
    public int tick;
    public int[] killCounts;
    public int mapId;
    public int previousMapId;
    public int cameraX;
    public int cameraY;
    public int[] keyStates;
    public int selectedIndex;
    public int[] menuOptions;
    public int[] shopItems;
    public int[] storageItems;
    public int[] equippedItems;
    public int menuIndex;
    public int playerAction;
    public Image[] monsterImages;
    public Image[] heroImages;
    public Image backgroundImage;
    public Image[] iconImages;
    public Image[] uiImages;
    public int gold;
    public int score;
    public int mana;
    public int experience;
    public int maxMana;
    public int baseMaxHp;
    public int baseDodge;
    public int baseAttack;
    public int baseDefense;
    public int nextLevelExp;
    public int levelUpEffect;
    // per skill: [0] level (0 = not learned), [2] power, [3] times used
    public int[][] skills;
    // per equipment slot: [0] hp bonus, [2] defense bonus, [3] attack bonus
    public int[][] equipStats;
    public int statPoints;
    public int[] questStates;
    public int[] itemCounts;
    public int state;
    public int[] entityTypes;
    public int[] entityX;
    public int[] entityY;
    public int[] spawnX;
    public int[] spawnY;
    public int[] entityStates;
    public int[] entityWidths;
    public int[] entityFacing;
    public int[] entityAlert;
    public int[] entityHp;
    public int[] entityPower;
    public int[] entityDodge;
    public int[] entityDefense;
    public int[] entityAttack;
    public int[] entityDrops;
    public int[] entityLevels;
    public int[] sightRanges;
    public int messageType;
    public int pendingMessageType;
    public int messageTimer;
    public String message;
    public String pendingMessage;
    public int fontHeight;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public short[][] mapEvents;
    public short firstSwitch;
    public short secondSwitch;
    public int questOffset;
    public int questCount;

    public final boolean inAttackRange(int index, int range) {
        // While playerAction is 24 nothing is in range, so no entity can spot the player either.
        if (playerAction == 24) {
            return false;
        }
        if (abs(entityY[0] - entityY[index]) > 20) {
            return false;
        }
        int gap;
        // Index 0 is the player, and the widths make this the space between the facing edges.
        if (entityX[index] < entityX[0]) {
            gap = entityX[0] - (entityX[index] + entityWidths[index]);
        } else {
            gap = entityX[index] - (entityX[0] + entityWidths[0]);
        }
        // The gap is edge to edge and goes negative when the boxes overlap, so overlap always
        // passes for a non-negative range. Scaling truncates, e.g. a gap of 31 counts as 20.
        if (gap * 2 / 3 > range) {
            return false;
        }
        return true;
    }

    public final boolean checkAlert(int index) {
        if (!inAttackRange(index, sightRanges[index])) {
            return false;
        }
        // only when the entity is facing the player
        if (entityX[index] < entityX[0] && entityFacing[index] == 1 || entityX[index] >= entityX[0] && entityFacing[index] == 0) {
            // Spotting the player sets state 10 and marks the entity alerted.
            entityStates[index] = 10;
            entityAlert[index] = 1;
            return true;
        }
        return false;
    }

    public final void applyMapEvent(int x, int y, boolean trigger) {
        int eventIndex = eventIndexOf(mapId);
        if (trigger) {
            // Flag [3] stays set, so later calls with trigger false repeat the changes below.
            mapEvents[eventIndex][3] = 1;
        }
        if (mapEvents[eventIndex][3] != 1) {
            return;
        }
        objectFlags[y * mapWidth + x] = 0;
        objectIds[y * mapWidth + x] = 255;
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
            objectFlags[y * mapWidth + x] = 0;
            objectIds[y * mapWidth + x] = 255;
        }
    }

    public final void applyFirstSwitch(int x, int y, boolean trigger) {
        // Once set, the switch stays set; a call with trigger false clears the cell only if it was
        // set earlier.
        if (trigger) {
            firstSwitch = 1;
        }
        if (firstSwitch == 1) {
            objectFlags[y * mapWidth + x] = 0;
            objectIds[y * mapWidth + x] = 255;
        }
    }

    public final void applySecondSwitch(int x, int y, boolean trigger) {
        // Same rule as applyFirstSwitch, with its own flag.
        if (trigger) {
            secondSwitch = 1;
        }
        if (secondSwitch == 1) {
            objectFlags[y * mapWidth + x] = 0;
            objectIds[y * mapWidth + x] = 255;
        }
    }

    public final void killMonster(int index) {
        entityStates[index] = 0;
        int type;
        if ((type = entityTypes[index]) < 15) {
            // ordinary monsters respawn at their start position
            entityAlert[index] = 1;
            entityFacing[index] = 1;
            entityX[index] = spawnX[index];
            entityY[index] = spawnY[index];
            // For example, monsterData[type][0] of 5 gives 40 hp.
            entityHp[index] = GameData.monsterData[type][0] * 8;
            entityPower[index] = GameData.monsterData[type][1] * 3;
        } else {
            // Type 19 returns at once, so it gives no experience, kill count, score or quest
            // progress.
            if (type == 19) {
                onBossDefeated();
                return;
            }
            setState(115);
            // Other types of 15 and above never drop an item.
            entityDrops[index] = -1;
        }
        addExperience(GameData.monsterData[type][6]);
        this.killCounts[type]++;
        score += 10;
        if (entityDrops[index] != -1) {
            itemCounts[entityDrops[index]]++;
            showMessage(new StringBuffer(String.valueOf(itemName(entityDrops[index]))).append("\u83b7\u5f97").toString(), 6);
        }
        int quest;
        if ((quest = checkQuests(entityTypes[index], entityDrops[index])) > -1) {
            // A message already on screen makes this one wait in the single pending slot,
            // replacing anything queued there.
            if (messageType != 0) {
                queueMessage(questMessage(quest), 6);
                return;
            }
            showMessage(questMessage(quest), 6);
        }
    }

    public final int checkQuests(int monsterType, int itemId) {
        int result = -1;
        for (int slot = 0; slot < questCount; slot++) {
            int matched = 0;
            int questState;
            if ((questState = questStates[slot]) == 2) {
                int quest = questOffset + slot;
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
        experience += amount;
        // Loops so one large gain can pass several thresholds at once; nextLevelExp must stay
        // above zero or this never ends.
        while (experience >= nextLevelExp) {
            experience -= nextLevelExp;
            levelUpEffect = 2;
            // Level is capped at 42. A capped player still spends experience at each threshold and
            // still gets the refill below.
            if (entityLevels[0] < 42) {
                entityLevels[0]++;
                // The threshold grows by the new level + 9 only while the new level is under 30,
                // e.g. reaching level 5 adds 14. From level 30 on it stays fixed.
                if (entityLevels[0] < 30) {
                    nextLevelExp += entityLevels[0] + 9;
                }
                statPoints += 6;
                refreshLevelStats();
            }
            entityHp[0] = getMaxHp();
            mana = maxMana;
            entityDodge[0] = baseDodge;
            entityDefense[0] = getDefense();
            entityAttack[0] = getAttack();
        }
    }

    /**
     * Only equipment slots 0 and 1 add to these totals.
     */
    public final int getMaxHp() {
        return baseMaxHp + equipStats[0][0] + equipStats[1][0];
    }

    public final int getDefense() {
        return baseDefense + equipStats[0][2] + equipStats[1][2];
    }

    public final int getAttack() {
        return baseAttack + equipStats[0][3] + equipStats[1][3];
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
            if (mana < cost) {
                return false;
            }
            // In state 8 the skill costs nothing but still counts toward leveling.
            if (state != 8) {
                mana -= cost;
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
        this.messageType = messageType;
        this.message = message;
        // Resetting the timer restarts the type 6 slide-in.
        messageTimer = 0;
    }

    public final void nextMessage() {
        // A queued message replaces the current one and empties the queue; with nothing queued, no
        // message shows.
        if (pendingMessageType > 0) {
            showMessage(pendingMessage, pendingMessageType);
            pendingMessageType = 0;
            pendingMessage = null;
            return;
        }
        messageType = 0;
        message = null;
    }

    public final void queueMessage(String pendingMessage, int pendingMessageType) {
        // Single slot: queuing again overwrites a message not yet shown.
        this.pendingMessageType = pendingMessageType;
        this.pendingMessage = pendingMessage;
    }

    public final void drawMessage() {
        int indicatorY = screenHeight - 12;
        String text = this.message;
        int boxX = 0;
        switch (messageType) {
            case 1:
                // Type 1 adds the prefix, then draws the same bottom bar as type 2.
                text = new StringBuffer("[\u4fe1\u606f]").append(text).toString();
                // falls through to the bottom bar
            case 2:
                {
                    drawPanel(0, screenHeight - 50, screenWidth, 50, 1);
                    drawTextBox(text, 0, 5, screenHeight - 50, screenWidth - 10, 50, -1, 16776960);
                    break;
                }
            case 3:
                {
                    boxX = (screenWidth - 100) / 2;
                    int boxY = (screenHeight - 60) / 2;
                    drawPanel(boxX, boxY, 100, 60, 1);
                    drawTextBox(this.message, 0, boxX + 5, boxY + 5, 90, 40, -1, 16776960);
                    indicatorY = boxY + 60 - 13;
                    break;
                }
            case 4:
                {
                    boxX = (screenWidth - 120) / 2;
                    int boxY = (screenHeight - 100) / 2;
                    drawPanel(boxX, boxY, 120, 100, 1);
                    drawTextBox(this.message, 0, boxX + 5, boxY + 5, 110, 90, -1, 16776960);
                    indicatorY = boxY + 100 - 13;
                    break;
                }
            case 5:
                {
                    int dialogX = (screenWidth - 120) / 2;
                    int dialogY = (screenHeight - 130) / 2;
                    drawPanel(dialogX, dialogY, 120, 130, 1);
                    drawTextBoxWithSpacing(this.message, 0, dialogX + 10, dialogY + 5, 100, 120 - fontHeight, -1, 16777215, 4);
                    // Type 5 is a two-choice prompt and returns without the indicator.
                    drawTextWithAlign("1.\u662f  2.\u5426", centerX, dialogY + 130 - 5, 16777215, 33);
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
                    drawTextBox(text, 0, 5, barY, screenWidth - 10, barHeight, 1, 16776960);
                    return;
                }
            default:
                return;
        }
        // The indicator is drawn only for types 2, 3 and 4; for type 2 it sits at x 0.
        if (messageType != 1) {
            drawImageAt(uiImages[2], boxX, indicatorY - 2);
        }
    }

    public final int distanceToPlayer(int index) {
        // Center to center along x only; vertical position is ignored.
        int playerCenter = entityX[0] + entityWidths[0] / 2;
        return abs(entityX[index] + entityWidths[index] / 2 - playerCenter);
    }
}
