package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Single canvas that runs every game screen. Key input is dispatched on the state field, and the
 * shared tables worldMapGrid and itemPrices are read from GameData.
 */
public final class GameCanvas extends Canvas implements Runnable, GameData {
    public boolean paused;
    public int mapCols;
    public int mapRows;
    public byte[] mapTiles;
    public short[] mapLayer;
    public Image[] tileImages;
    public Image[] spriteImages;
    public Image[] uiImages;
    public Image[] iconImages;
    public Image[] effectImages;
    /**
     * Static handle to the canvas. Nothing in this file assigns it.
     */
    public static GameCanvas instance;
    public int[] eventFlags;
    public Image[][] animationFrames;
    public Image[] portraitImages;
    public int playerMode;
    public int currentMap;
    public int viewX;
    public int checkpointMap;
    public int checkpointPrevMap;
    public int tickCount;
    public int viewWidth;
    public int viewHeight;
    public int viewY;
    public Image[] menuImages;
    public Image[] fontImages;
    public Image[] buttonImages;
    public Image backgroundImage;
    public Image[] itemImages;
    public int difficulty;
    public int musicOn;
    public int speedLevel;
    public int gold;
    public int defense;
    public int mp;
    public int experience;
    public int maxMp;
    public int baseMaxHp;
    public int maxVigor;
    public int baseMaxEnergy;
    public int baseMaxSpirit;
    public int[][] unitData;
    public int[][] characterStats;
    public int statPoints;
    public int[] skillList;
    public int skillCount;
    /**
     * Indexed by item id. Ids 0..14 restore a gauge, 29..33 raise a character stat, 34 opens the
     * teleport screen, and 35 is sold in hundreds up to 999.
     */
    public int[] itemCounts;
    public int[] itemSlots;
    public int itemSlotCount;
    /**
     * Slots 0..7 hold typed key values, and slot 8 is the count of values written so far, which is
     * also the index the next value goes to.
     */
    public int[] codeDigits;
    /**
     * Tally per key: 0..9 for the digit keys, 10 for '*' and 11 for '#'.
     */
    public int[] codeDigitCounts;
    public int menuCursor;
    public int scrollOffset;
    public int subMode;
    /**
     * Cursor cells: [0] and [1] are the column and row on worldMapGrid, and [2] and [3] are the
     * column and row on the current map's tiles.
     */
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
    public boolean saved;
    public int gameStarted;
    public int state;
    public int[] actorX;
    public int[] actorY;
    public int[] actorAction;
    public int[] actorDir;
    public int[] hp;
    public int[] attackPower;
    public int[] vigor;
    public int[] spirit;
    public int[] energy;
    public int dialogType;
    public int keyRepeat;
    public boolean mapKeysEnabled;
    public boolean loading;
    public int helpPage;
    public int selectedSkill;
    public byte musicTrack;
    public short[][] locations;
    public int[] craftMaterials;

    // Key handling for the current game state; an open dialog takes the key first.
    public final void handleKey2(int keyCode) {
        // Some devices report key codes as negative numbers. Folding them to positive lets those
        // devices share the same cases as the Canvas KEY_NUM codes (48..57, 35 '#', 42 '*').
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        // While loading or paused, every key is dropped, including keys meant to close an open
        // dialog.
        if (!loading && !paused) {
            // Dialog type 6 does not capture keys, so those keys go on to the current state's
            // handler as if no dialog were open.
            if (dialogType > 0 && dialogType != 6) {
                switch (dialogType) {
                    case 1:
                    case 2:
                        // Only code 5 or KEY_NUM5 dismisses these dialogs. Any other key leaves
                        // the dialog up.
                        if (keyCode != 5 && keyCode != 53) {
                            break;
                        }
                        closeDialog();
                        // Action 31 on actor 0 marks the player as down. Closing the dialog in
                        // that case sends the player back to the checkpoint map instead of
                        // resuming in place.
                        if (actorAction[0] == 31) {
                            // player is down: restore at the checkpoint
                            hp[0] = getMaxHp();
                            mp = maxMp;
                            // The penalty keeps 80% of experience, truncated: 1234 becomes 987.
                            // The multiply runs first, so experience must stay at or below
                            // 268435455 for experience * 8 to fit in an int.
                            experience = experience * 8 / 10;
                            this.playerMode = 1;
                            // currentMap is set before changeMap is called, so that call sees the
                            // checkpoint's previous map as the current one.
                            currentMap = checkpointPrevMap;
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
                            case 53:
                                closeDialog();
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
                            case 50:
                                closeDialog();
                                break;
                            case 49:
                                setState(3);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Any other dialog type closes on any key.
                    default:
                        closeDialog();
                        break;
                }
                // keyRepeat is cleared after a dialog key, so a held key does not carry over into
                // the screen underneath.
                keyRepeat = 0;
                return;
            }
            // Each state consumes the key and returns. Reaching the end of this switch leaves the
            // key unused.
            stateSwitch: switch (state) {
                // State 2 treats any key as "continue" and moves on to the main menu.
                case 2:
                    setState(3);
                    return;
                // Main menu with 5 entries. Up (code 1 or KEY_NUM2) and down (code 2 or KEY_NUM8)
                // wrap around: 0 up goes to 4, and 4 down goes to 0.
                case 3:
                    switch (keyCode) {
                        case 1:
                        case 50:
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 4;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case 56:
                            menuCursor = (menuCursor + 1) % 5;
                            return;
                        case 5:
                        case 6:
                        case 53:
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
                                    helpPage = 0;
                                    setState(23);
                                    return;
                                // Entry 4 sets state 28 directly, skipping whatever setState would
                                // do for that state.
                                case 4:
                                    state = 28;
                                    return;
                                default:
                                    return;
                            }
                        default:
                            break;
                    }
                    return;
                // Load screen with 3 entries. Entry 0 starts a new game through the intro (state
                // 7). Entries 1 and 2 are passed to loadGame as the slot number.
                case 4:
                    switch (keyCode) {
                        case 1:
                        case 50:
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case 56:
                            menuCursor = (menuCursor + 1) % 3;
                            return;
                        case 5:
                        case 6:
                        case 53:
                            if (menuCursor == 0) {
                                setState(7);
                                return;
                            }
                            loadGame(menuCursor);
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
                        case 50:
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 3;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case 56:
                            menuCursor = (menuCursor + 1) % 4;
                            return;
                        case 5:
                        case 6:
                        case 53:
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
                        case 50:
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case 56:
                            menuCursor = (menuCursor + 1) % 3;
                            return;
                        case 3:
                        case 52:
                            switch (menuCursor) {
                                case 0:
                                    if (difficulty > 1) {
                                        difficulty--;
                                        return;
                                    }
                                    break stateSwitch;
                                case 1:
                                    // Toggling with 1 - musicOn relies on musicOn being exactly 0
                                    // or 1.
                                    musicOn = 1 - musicOn;
                                    return;
                                case 2:
                                    if (speedLevel > 1) {
                                        speedLevel--;
                                        break;
                                    }
                                    break stateSwitch;
                                default:
                                    break;
                            }
                            return;
                        case 4:
                        case 54:
                            switch (menuCursor) {
                                case 0:
                                    if (difficulty < 3) {
                                        difficulty++;
                                        return;
                                    }
                                    break stateSwitch;
                                case 1:
                                    musicOn = 1 - musicOn;
                                    return;
                                case 2:
                                    if (speedLevel < 3) {
                                        speedLevel++;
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
                        case 53:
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
                        case 35:
                            // The track is chosen before loadGame(0) and startChapter(0), so both
                            // calls see the new musicTrack.
                            musicTrack = pickTrack(11);
                            gameStarted = 1;
                            loadGame(0);
                            startChapter(0);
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
                            state = 22;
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
                        case 50:
                            if (menuCursor > 1) {
                                menuCursor -= 2;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case 56:
                            if (menuCursor < 5) {
                                menuCursor += 2;
                                return;
                            }
                            break stateSwitch;
                        case 3:
                        case 52:
                            if (menuCursor % 2 == 1) {
                                menuCursor--;
                                return;
                            }
                            break stateSwitch;
                        case 4:
                        case 54:
                            if (menuCursor % 2 == 0 && menuCursor < 6) {
                                menuCursor++;
                                return;
                            }
                            break stateSwitch;
                        case 5:
                        case 6:
                        case 53:
                            // spend one stat point on the selected stat
                            if (statPoints > 0) {
                                switch (menuCursor) {
                                    case 0:
                                        baseMaxHp += 8;
                                        hp[0] += 8;
                                        break;
                                    case 1:
                                        maxMp += 8;
                                        mp += 8;
                                        break;
                                    case 2:
                                        attackPower[0] += 3;
                                        break;
                                    case 3:
                                        defense += 5;
                                        break;
                                    case 4:
                                        maxVigor += 5;
                                        vigor[0] += 5;
                                        break;
                                    case 5:
                                        baseMaxSpirit += 2;
                                        spirit[0] += 2;
                                        break;
                                    case 6:
                                        baseMaxEnergy += 8;
                                        energy[0] += 8;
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
                        case 35:
                            setState(11);
                            return;
                        case 42:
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
                        case 50:
                            if (menuCursor > 0) {
                                menuCursor--;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case 56:
                            if (menuCursor < 7) {
                                menuCursor++;
                                return;
                            }
                            break stateSwitch;
                        case 7:
                            setState(9);
                            break;
                        case 35:
                            setState(12);
                            return;
                        case 42:
                            setState(10);
                            return;
                        default:
                            break;
                    }
                    return;
                // The window shows 4 of 7 rows, so scrollOffset stays within 0..3. scrollOffset +
                // 4 < 7 stops it at 3.
                case 12:
                    switch (keyCode) {
                        case 1:
                        case 50:
                            if (scrollOffset > 0) {
                                scrollOffset--;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case 56:
                            if (scrollOffset + 4 < 7) {
                                scrollOffset++;
                                return;
                            }
                            break stateSwitch;
                        case 3:
                        case 4:
                        case 52:
                        case 54:
                            // subCursor toggles between two columns. Both left and right keys do
                            // the same thing.
                            subCursor = subCursor == 0 ? 1 : 0;
                            return;
                        case 7:
                            setState(9);
                            break;
                        case 35:
                            setState(13);
                            return;
                        case 42:
                            setState(11);
                            return;
                        default:
                            break;
                    }
                    return;
                // Skill screen. subMode 0 is the list, and subMode 1 and 2 are two detail pages
                // for selectedSkill. Left and right switch between the detail pages.
                case 13:
                    switch (keyCode) {
                        case 1:
                        case 50:
                            // In the list, 5 rows are visible starting at scrollOffset. The window
                            // shifts by one row when the cursor leaves it.
                            if (subMode == 0 && menuCursor > 0) {
                                menuCursor--;
                                if (menuCursor < scrollOffset) {
                                    scrollOffset--;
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
                        case 56:
                            if (subMode == 0 && menuCursor < skillCount - 1) {
                                menuCursor++;
                                if (menuCursor >= scrollOffset + 5) {
                                    scrollOffset++;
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
                        case 52:
                            if (subMode == 2) {
                                subMode = 1;
                                textOffset = 0;
                                return;
                            }
                            break stateSwitch;
                        case 4:
                        case 54:
                            if (subMode == 1) {
                                subMode = 2;
                                textOffset = 0;
                                return;
                            }
                            break stateSwitch;
                        case 5:
                        case 6:
                        case 53:
                            // With no skills, confirm only resets textOffset, so skillList is
                            // never read with an empty list.
                            if (skillCount > 0) {
                                if (subMode == 0) {
                                    subMode = 1;
                                    selectedSkill = skillList[menuCursor];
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
                        case 35:
                            if (subMode == 0) {
                                setState(14);
                                return;
                            }
                            break stateSwitch;
                        case 42:
                            if (subMode == 0) {
                                setState(12);
                                return;
                            }
                            break stateSwitch;
                        default:
                            break;
                    }
                    return;
                // Item grid with 5 items per row and 3 rows (15 items) visible from scrollOffset.
                // scrollOffset moves a whole row (5) at a time. Example: with 20 items, cursor 12
                // moved down becomes 17, which is at or past 0 + 15, so scrollOffset becomes 5.
                case 14:
                    switch (keyCode) {
                        case 1:
                        case 50:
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
                            if (menuCursor < scrollOffset) {
                                scrollOffset -= 5;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case 56:
                            if (subMode == 1) {
                                subCursor = subCursor == 0 ? 1 : 0;
                                return;
                            }
                            // Down is refused when no item exists five places further on. Right is
                            // refused past the last item as well as at the row end.
                            if (menuCursor + 5 < itemSlotCount) {
                                menuCursor += 5;
                            }
                            if (menuCursor >= scrollOffset + 15) {
                                scrollOffset += 5;
                                return;
                            }
                            break stateSwitch;
                        case 3:
                        case 52:
                            if (subMode != 0) {
                                return;
                            }
                            if (menuCursor % 5 > 0) {
                                menuCursor--;
                                return;
                            }
                            break stateSwitch;
                        case 4:
                        case 54:
                            if (subMode != 0) {
                                return;
                            }
                            if (menuCursor % 5 < 4 && menuCursor < itemSlotCount - 1) {
                                menuCursor++;
                                return;
                            }
                            break stateSwitch;
                        case 5:
                        case 6:
                        case 53:
                            {
                                // menuCursor indexes itemSlots, and the item id read there indexes
                                // itemCounts.
                                int itemId = itemSlots[menuCursor];
                                if (itemCounts[itemId] <= 0) {
                                    return;
                                }
                                // items 29..33 raise a stat of the chosen character
                                if (29 <= itemId && itemId <= 33) {
                                    // First confirm opens the character choice. The second confirm
                                    // applies the item to characterStats[subCursor].
                                    if (subMode == 0) {
                                        subMode = 1;
                                        return;
                                    }
                                    String[] statNames = {"\u751f\u547d", "\u5185\u529b", "\u547d\u4e2d\u7387",
                                            "\u654f\u6377\u5ea6", "\u52b2\u529b"};
                                    // Stat index runs 0..4 for items 29..33. For example, item 31
                                    // raises characterStats[subCursor][2].
                                    int statIndex = itemId - 29;
                                    characterStats[subCursor][statIndex]++;
                                    subMode = 0;
                                    showMessage(statNames[statIndex] + "  +1|\u4e0a\u5347", 4);
                                    itemCounts[itemId]--;
                                    // The list is rebuilt after the count drops, and the cursor is
                                    // clamped against itemSlotCount. Clamping to 0 comes second,
                                    // so an empty list, where itemSlotCount - 1 is -1, ends with
                                    // the cursor at 0.
                                    buildItemList(0, 34);
                                    if (menuCursor > itemSlotCount - 1) {
                                        menuCursor = itemSlotCount - 1;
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
                                                hp[0] += amount;
                                                if (hp[0] > maxHp) {
                                                    hp[0] = maxHp;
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
                                                int amount = maxVigor * tenths / 10;
                                                vigor[0] += amount;
                                                if (vigor[0] > maxVigor) {
                                                    vigor[0] = maxVigor;
                                                }
                                                break;
                                            }
                                        case 3:
                                            {
                                                int maxEnergy;
                                                int amount = (maxEnergy = getMaxEnergy()) * tenths / 10;
                                                energy[0] += amount;
                                                if (energy[0] > maxEnergy) {
                                                    energy[0] = maxEnergy;
                                                }
                                                break;
                                            }
                                        case 4:
                                            {
                                                int maxSpirit;
                                                int amount = (maxSpirit = getMaxSpirit()) * tenths / 10;
                                                spirit[0] += amount;
                                                if (spirit[0] > maxSpirit) {
                                                    spirit[0] = maxSpirit;
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    itemCounts[itemId]--;
                                    buildItemList(0, 34);
                                    if (menuCursor > itemSlotCount - 1) {
                                        menuCursor = itemSlotCount - 1;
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
                        case 35:
                            setState(10);
                            return;
                        case 42:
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
                        case 35:
                            if (menuCursor == 1) {
                                codeDigitCounts[11]++;
                                codeDigits[codeDigits[8]] = 11;
                                codeDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 42:
                            if (menuCursor == 1) {
                                codeDigitCounts[10]++;
                                codeDigits[codeDigits[8]] = 10;
                                codeDigits[8]++;
                                menuCursor = 2;
                                break;
                            }
                            break stateSwitch;
                        case 48:
                            if (menuCursor == 1) {
                                codeDigitCounts[0]++;
                                codeDigits[codeDigits[8]] = 0;
                                codeDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 49:
                            if (menuCursor == 1) {
                                codeDigitCounts[1]++;
                                codeDigits[codeDigits[8]] = 1;
                                codeDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 50:
                            if (menuCursor == 1) {
                                codeDigitCounts[2]++;
                                codeDigits[codeDigits[8]] = 2;
                                codeDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 51:
                            if (menuCursor == 1) {
                                codeDigitCounts[3]++;
                                codeDigits[codeDigits[8]] = 3;
                                codeDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 52:
                            if (menuCursor == 1) {
                                codeDigitCounts[4]++;
                                codeDigits[codeDigits[8]] = 4;
                                codeDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 53:
                            if (menuCursor == 1) {
                                codeDigitCounts[5]++;
                                codeDigits[codeDigits[8]] = 5;
                                codeDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 54:
                            if (menuCursor == 1) {
                                codeDigitCounts[6]++;
                                codeDigits[codeDigits[8]] = 6;
                                codeDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 55:
                            if (menuCursor == 1) {
                                codeDigitCounts[7]++;
                                codeDigits[codeDigits[8]] = 7;
                                codeDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 56:
                            if (menuCursor == 1) {
                                codeDigitCounts[8]++;
                                codeDigits[codeDigits[8]] = 8;
                                codeDigits[8]++;
                                menuCursor = 2;
                                return;
                            }
                            break stateSwitch;
                        case 57:
                            if (menuCursor == 1) {
                                codeDigitCounts[9]++;
                                codeDigits[codeDigits[8]] = 9;
                                codeDigits[8]++;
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
                            case 50:
                                moveWorldCursor(2);
                                return;
                            case 2:
                            case 56:
                                moveWorldCursor(3);
                                return;
                            case 3:
                            case 52:
                                moveWorldCursor(0);
                                return;
                            case 4:
                            case 54:
                                moveWorldCursor(1);
                                return;
                            case 5:
                            case 6:
                            case 53:
                                {
                                    keyRepeat = 0;
                                    // worldMapGrid is indexed by row, then column. Grid value 0
                                    // has no location entry and maps to map 0. Otherwise
                                    // locations[value - 1][0] is the map id.
                                    byte location = GameData.worldMapGrid[cursorPos[1]][cursorPos[0]];
                                    short targetMap = 0;
                                    if (location > 0) {
                                        targetMap = locations[location - 1][0];
                                    }
                                    // The map is swapped only when the chosen region is a
                                    // different map. Either way, selection moves on to tile
                                    // picking.
                                    if (targetMap != currentMap) {
                                        changeMap(targetMap);
                                        releaseMap(currentMap);
                                        loadTiles();
                                        initActors();
                                        if (musicTrack != -1) {
                                            playMusic();
                                        }
                                    }
                                    menuCursor = 1;
                                    break;
                                }
                            case 42:
                                menuCursor = 1;
                                keyRepeat = 0;
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    // The tile cursor wraps on both axes within mapCols by mapRows.
                    if (menuCursor == 1) {
                        switch (keyCode) {
                            case 1:
                            case 50:
                                cursorPos[3]--;
                                if (cursorPos[3] < 0) {
                                    cursorPos[3] = (byte) (mapRows - 1);
                                    return;
                                }
                                break stateSwitch;
                            case 2:
                            case 56:
                                cursorPos[3]++;
                                if (cursorPos[3] > mapRows - 1) {
                                    cursorPos[3] = 0;
                                    return;
                                }
                                break stateSwitch;
                            case 3:
                            case 52:
                                cursorPos[2]--;
                                if (cursorPos[2] < 0) {
                                    cursorPos[2] = (byte) (mapCols - 1);
                                    return;
                                }
                                break stateSwitch;
                            case 4:
                            case 54:
                                cursorPos[2]++;
                                if (cursorPos[2] > mapCols - 1) {
                                    cursorPos[2] = 0;
                                    return;
                                }
                                break stateSwitch;
                            case 5:
                            case 6:
                            case 53:
                                {
                                    keyRepeat = 0;
                                    // Tiles are stored row-major, at row * mapCols + column.
                                    byte tile = mapTiles[cursorPos[3] * mapCols + cursorPos[2]];
                                    byte tileBelow = 0;
                                    // On the last row there is no tile below, and tileBelow stays
                                    // 0, so a bottom-row tile is never accepted.
                                    if (cursorPos[3] < mapRows - 1) {
                                        tileBelow = mapTiles[(cursorPos[3] + 1) * mapCols + cursorPos[2]];
                                    }
                                    // the player may only be placed on a free tile standing on ground
                                    if (tile == 0 && tileBelow != 0) {
                                        // Tiles are 20 pixels square. The player's y is the bottom
                                        // edge of the chosen tile. Example: column 3, row 4 gives
                                        // (60, 100).
                                        actorX[0] = cursorPos[2] * 20;
                                        actorY[0] = (cursorPos[3] + 1) * 20;
                                        actorAction[0] = 25;
                                        actorDir[0] = 3;
                                        setState(9);
                                        return;
                                    }
                                    showMessage("\u5728\u7a7a\u4e2d\u4e0d\u80fd\u4f7f\u7528\uff0c\u8bf7\u843d\u5730\u540e\u4f7f\u7528!",
                                            4);
                                    return;
                                }
                            // Returning to region selection with '#' is allowed only when
                            // unitData[2][0] is above 1.
                            case 35:
                                keyRepeat = 0;
                                if (unitData[2][0] > 1) {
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
                        keyRepeat = 0;
                        setState(20);
                        return;
                    }
                    break;
                // Confirm calls enterMap. Other keys are ignored.
                case 19:
                    switch (keyCode) {
                        case 5:
                        case 6:
                        case 53:
                            keyRepeat = 0;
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
                        case 50:
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 5;
                                return;
                            }
                            break stateSwitch;
                        case 2:
                        case 56:
                            menuCursor = (menuCursor + 1) % 6;
                            return;
                        case 5:
                        case 6:
                        case 53:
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
                                    if (saved) {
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
                        state = 9;
                    }
                    break;
                // Two help pages. Left and right both just flip between them.
                case 23:
                    switch (keyCode) {
                        case 3:
                        case 52:
                            helpPage = helpPage == 0 ? 1 : 0;
                            return;
                        case 4:
                        case 54:
                            helpPage = helpPage == 1 ? 0 : 1;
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
                        case 52:
                            if (menuCursor > 0) {
                                menuCursor--;
                                return;
                            }
                            break stateSwitch;
                        case 4:
                        case 54:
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
                                    case 52:
                                    case 54:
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
                                        if (keyCode != 3 && keyCode != 52) {
                                            if (keyCode != 4 && keyCode != 54) {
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
                                    case 53:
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
                                            if (subCursor == 1 && itemCounts[35] + quantity > 999) {
                                                showMessage("\u5f13\u7bad\u6700\u591a\u80fd\u62ff999\u4e2a.", 4);
                                            } else {
                                                gold -= price;
                                                itemCounts[subCursor + 34] += quantity;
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
                                    case 52:
                                        if (quantity > 1) {
                                            quantity--;
                                            break;
                                        }
                                        quantity = itemCounts[34];
                                        break;
                                    case 4:
                                    case 54:
                                        if (quantity < itemCounts[34]) {
                                            quantity++;
                                        }
                                        break;
                                    case 5:
                                    case 6:
                                    case 53:
                                        // The sale goes through only if enough are held. Gold
                                        // rises by price, not by a per-item amount computed here.
                                        if (itemCounts[34] >= quantity) {
                                            gold += price;
                                            itemCounts[34] -= quantity;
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
                                    case 50:
                                        if (subMode == 0 && subCursor > 4) {
                                            subCursor -= 5;
                                        }
                                        break;
                                    case 2:
                                    case 56:
                                        if (subMode == 0 && subCursor < 10) {
                                            subCursor += 5;
                                        }
                                        break;
                                    case 3:
                                    case 52:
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
                                    case 54:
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
                                    case 53:
                                        if (subMode == 0) {
                                            subMode = 1;
                                            break;
                                        }
                                        if (gold >= price) {
                                            gold -= price;
                                            itemCounts[subCursor] += quantity;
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
                            // moves are limited by itemSlotCount, and quantity is limited by the
                            // held count of the selected entry.
                            case 3:
                                switch (keyCode) {
                                    case 1:
                                    case 50:
                                        if (subMode == 0 && subCursor > 4) {
                                            subCursor -= 5;
                                        }
                                        break;
                                    case 2:
                                    case 56:
                                        if (subMode == 0 && subCursor + 5 < itemSlotCount) {
                                            subCursor += 5;
                                        }
                                        break;
                                    case 3:
                                    case 52:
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
                                        quantity = itemCounts[itemSlots[subCursor]];
                                        break;
                                    case 4:
                                    case 54:
                                        if (subMode == 0) {
                                            if (subCursor % 5 < 4 && subCursor < itemSlotCount - 1) {
                                                subCursor++;
                                            }
                                            break;
                                        }
                                        if (quantity < itemCounts[itemSlots[subCursor]]) {
                                            quantity++;
                                        }
                                        break;
                                    case 5:
                                    case 6:
                                    case 53:
                                        if (subMode == 0) {
                                            // A row whose price is 0 cannot be opened for sale.
                                            if (price > 0) {
                                                subMode = 1;
                                            }
                                            break;
                                        }
                                        if (itemCounts[itemSlots[subCursor]] >= quantity) {
                                            itemCounts[itemSlots[subCursor]] -= quantity;
                                            gold += price;
                                        }
                                        subMode = 0;
                                        // After a sale, the list is rebuilt and the cursor is
                                        // clamped the same way as in the item screen. An empty
                                        // list ends at 0.
                                        buildItemList(15, 28);
                                        if (subCursor > itemSlotCount - 1) {
                                            subCursor = itemSlotCount - 1;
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
                            // Crafting. Cells 0..6 of craftMaterials are selectable. After the
                            // first pick, the cursor jumps to cell 5, so the second material comes
                            // from cells 5 or 6. Left and right are locked once a result exists.
                            case 4:
                                // combine two materials into a new item
                                switch (keyCode) {
                                    case 3:
                                    case 52:
                                        if (craftResult < 0 && subCursor % 5 > 0) {
                                            subCursor--;
                                        }
                                        break;
                                    case 4:
                                    case 54:
                                        if (craftResult < 0 && subCursor % 5 < 4 && subCursor < 7) {
                                            subCursor++;
                                        }
                                        break;
                                    case 5:
                                    case 6:
                                    case 53:
                                        if (firstMaterial < 0) {
                                            if (itemCounts[craftMaterials[subCursor]] > 0) {
                                                firstMaterial = craftMaterials[subCursor];
                                                subCursor = 5;
                                            }
                                            break;
                                        }
                                        if (secondMaterial < 0) {
                                            if (itemCounts[craftMaterials[subCursor]] > 0) {
                                                secondMaterial = craftMaterials[subCursor];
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
                                    case 49:
                                        if (menuCursor == 1) {
                                            if (gold >= price) {
                                                menuCursor = 2;
                                                quantity = 1;
                                                itemCounts[firstMaterial]--;
                                                itemCounts[secondMaterial]--;
                                                itemCounts[craftResult]++;
                                                gold -= price;
                                            } else {
                                                showMessage("\u91d1\u94b1\u4e0d\u8db3.", 3);
                                                menuCursor = 0;
                                            }
                                        }
                                        break;
                                    // KEY_NUM2 at the payment step re-enters the shop screen as
                                    // shop 4 through setState.
                                    case 50:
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
                            // characterStats[subCursor][6] into unitData[8 + subCursor][1].
                            case 5:
                                switch (keyCode) {
                                    case 1:
                                    case 50:
                                        if (subMode == 0) {
                                            if (scrollOffset > 0) {
                                                scrollOffset--;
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
                                    case 56:
                                        if (subMode == 0 && scrollOffset + 4 < 7) {
                                            scrollOffset++;
                                        }
                                        break;
                                    case 3:
                                    case 4:
                                    case 52:
                                    case 54:
                                        if (subMode == 0) {
                                            subCursor = 1 - subCursor;
                                        }
                                        break;
                                    case 5:
                                    case 6:
                                    case 53:
                                        if (subMode == 0 && price > 0) {
                                            subMode = 1;
                                        }
                                        break;
                                    case 7:
                                        leaveShop = 1;
                                        break;
                                    case 49:
                                        if (subMode == 1) {
                                            if (gold >= price) {
                                                subMode = 2;
                                                quantity = 1;
                                                gold -= price;
                                                unitData[8 + subCursor][1] = characterStats[0 + subCursor][6];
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
                                    case 50:
                                        if (subMode == 0) {
                                            if (scrollOffset > 0) {
                                                scrollOffset--;
                                            }
                                            break;
                                        }
                                        // In subMode 1 only KEY_NUM2 returns to browsing. Code 1
                                        // does nothing there.
                                        if (subMode == 1 && keyCode == 50) {
                                            subMode = 0;
                                        }
                                        break;
                                    case 2:
                                    case 56:
                                        if (subMode == 0 && scrollOffset + 4 < 7) {
                                            scrollOffset++;
                                        }
                                        break;
                                    case 3:
                                    case 4:
                                    case 52:
                                    case 54:
                                        if (subMode == 0) {
                                            subCursor = subCursor == 0 ? 1 : 0;
                                        }
                                        break;
                                    case 5:
                                    case 6:
                                    case 53:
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
                                    case 49:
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
                            if (skillCount > 0) {
                                setState(105);
                                return;
                            }
                            setState(9);
                            return;
                        }
                        break;
                    }
                // Save screen. menuCursor toggles between slots 1 and 2, which are the same slot
                // numbers the load screen passes to loadGame.
                case 27:
                    switch (keyCode) {
                        case 1:
                        case 2:
                        case 50:
                        case 56:
                            menuCursor = menuCursor == 1 ? 2 : 1;
                            return;
                        case 5:
                        case 6:
                        case 53:
                            if (saveGame(menuCursor)) {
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
                    handleScriptKey(keyCode);
                    return;
                // Page reader like the intro, with 11 pages (menuCursor 0..10). Finishing the last
                // page or pressing '#' returns to the main menu.
                case 33:
                    switch (keyCode) {
                        case 5:
                        case 6:
                        case 53:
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
                        case 35:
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
                        case 50:
                            moveTeleportCursor(2);
                            return;
                        case 2:
                        case 56:
                            moveTeleportCursor(3);
                            return;
                        case 3:
                        case 52:
                            moveTeleportCursor(0);
                            return;
                        case 4:
                        case 54:
                            moveTeleportCursor(1);
                            return;
                        case 5:
                        case 6:
                        case 53:
                            {
                                byte location = GameData.worldMapGrid[cursorPos[1]][cursorPos[0]];
                                short targetMap = 0;
                                if (location > 0) {
                                    targetMap = locations[location - 1][0];
                                }
                                // One item 34 is spent only when the target map differs from the
                                // current one. Choosing the current map returns to play without
                                // spending it.
                                if (targetMap != currentMap) {
                                    itemCounts[34]--;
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
                // Battle states have their own handlers. States 102 to 105 clear keyRepeat first
                // so a held key does not repeat into their menus.
                case 100:
                    handleBattleKey(keyCode);
                    return;
                case 102:
                case 103:
                case 104:
                    keyRepeat = 0;
                    handleBattleMenuKey(keyCode);
                    return;
                case 105:
                    keyRepeat = 0;
                    handleSkillKey(keyCode);
                    return;
                case 114:
                    handleResultKey(keyCode);
                    return;
                case 115:
                    handleLevelUpKey(keyCode);
                    return;
                default:
                    break;
            }
            return;
        }
    }
}
