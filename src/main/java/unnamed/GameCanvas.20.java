package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the quest icons on the map, the dialogue and menu panels, and tracks the
 * status of each quest in the current group. comboCount[id - baseId] holds that status: 1 can be
 * accepted, 2 accepted with requirements still open, 3 ready to turn in, 4 turned in.
 */
public final class GameCanvas extends Canvas implements Runnable, LookupTables {
    public boolean active;
    public int state;
    public byte[] tileFlags;
    public short[] tileIds;
    public Image[] tileImages;
    public Image[] buttonImages;
    public Image[] particleImages;
    public Image[] frameImages;
    public Image[] effectImages2;
    public Image[] uiImages;
    public int tileNum;
    public int[] itemCounts;
    public int mapId;
    public int phase;
    public int cameraX;
    public int cameraY;
    public int layout;
    public int mapWidth;
    public int mapHeight;
    public int tileOffsetId;
    public int moveSpeed;
    public int currentImageIndex;
    public Image[] spriteImages;
    public Image[] npcImages;
    public Image[] effectImages;
    public Image[] cursorImages;
    public Image[] iconImages;
    public Image[] markerImages;
    public int comboTicks;
    public int plusTick;
    public int maxLen;
    public int cooldown;
    public int goldTotal;
    public int curHp;
    public int curMp;
    public int maxHp;
    public int baseAttack;
    public int baseDefense;
    public int baseSpeed;
    public int attackBonus;
    public int choiceIndex;
    public int[][] unlockFlags;
    public int[] comboCount;
    public int gridCount;
    public int[] enemyHp;
    public int[] enemyAttack;
    public int[] enemyDefense;
    public int[] enemyMove;
    public int focusIndex;
    public int[] availableIds;
    public int availableCount;
    public int[] inventory;
    public int menuCursor;
    public int scrollTop;
    public int jumpTimer;
    public int buttonId;
    public int screenMode;
    public int[] posX;
    public int[] posY;
    public int[] state2;
    public int[] moveFlags;
    public int[] actorHit;
    public int[] cursorLevels;
    public int animFrame3;
    public String currentText;
    public int maxSteps;
    public Graphics graphics;
    public Font font;
    public int boxCols;
    public int fontHeight;
    public int lineHeight;
    public int currentQuest;
    public byte actionMode;
    public byte actionResult;
    public byte actionId;
    public byte actionTarget;
    public int animState;
    public int animFrame2;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public short[][] doorTable;
    public int baseId;
    public int entryCount;
    public String[] currentTexts;
    public int textBase;

    /**
     * Draws the icon of kind index at screen point (x, y), with the bottom centre at that point
     * for most kinds. animFrame3 (0..2) picks the frame or offset. y2 picks the marker above the
     * icon: 2 and 1 each draw a marker pair, any other value draws none.
     */
    public final void drawMenuIcon(int index, int x, int y, int y2) {
        int dx2 = 0, dy2 = 0;
        Image img = null;
        switch (index) {
            case 0: {
                img = effectImages2[0];
                drawImageWithFlags(img, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                int spkx = x - img.getWidth() / 2 + 10;
                int spky = y - img.getHeight() + 3;
                Image spkimg = null;

                // The sparkle sits 10 px right and 3 px below the icon's top-left corner. Frame 0
                // draws no sparkle.
                switch (animFrame3) {
                    case 0:
                        break;
                    case 1:
                        spkimg = effectImages2[1];
                        break;
                    case 2:
                        spkimg = effectImages2[2];
                        break;
                }
                if (spkimg != null) {
                    drawImageWithFlags(spkimg, spkx, spky, Graphics.TOP | Graphics.LEFT);
                }
            }
            break;
            case 1:
                img = effectImages2[6];
                switch (animFrame3) {
                    case 0:
                        break;
                    case 1:
                        dx2 = x;
                        dy2 = y - 4;
                        break;
                    case 2:
                        dx2 = x;
                        dy2 = y - 7;
                        break;
                }

                drawImageWithFlags(img, dx2, dy2, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 2: {
                img = effectImages2[13];
                drawImageWithFlags(img, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                int spkx2 = x - img.getWidth() / 2 + 5;
                int spky2 = y - img.getHeight() + 14;
                Image spkimg2 = effectImages2[14];
                // only one half of the two-frame strip is visible
                graphics.setClip(spkx2, spky2, spkimg2.getWidth() / 2, spkimg2.getHeight());

                // Frame 2 moves the strip left by half its width, so the clip window shows the
                // right half instead of the left half.
                switch (animFrame3) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        spkx2 -= spkimg2.getWidth() / 2;
                        break;
                }
                drawImageWithFlags(spkimg2, spkx2, spky2, Graphics.TOP | Graphics.LEFT);
                // The clip is reset to the whole screen, not to the earlier clip, so the icons and
                // markers after this one are not cut off.
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            break;
            case 3: {
                img = effectImages2[8];
                int spkx2 = x - img.getWidth() / 2;
                int spky2 = y;
                switch (animFrame3) {
                    case 0:
                        break;
                    case 1:
                        img = effectImages2[7];
                        break;
                    case 2:

                        img = effectImages2[8];
                        break;

                }
                drawImageWithFlags(img, spkx2, spky2, Graphics.BOTTOM | Graphics.LEFT);
            }
            break;
            case 4: {
                img = effectImages2[17];
                int spkx2 = x - img.getWidth() / 2;
                int spky2 = y;
                switch (animFrame3) {
                    case 0:
                        img = effectImages2[17];
                        break;
                    case 1:
                        img = effectImages2[17];
                        break;
                    case 2:

                        img = effectImages2[18];
                        spkx2++;
                        break;

                }
                drawImageWithFlags(img, spkx2, spky2, Graphics.BOTTOM | Graphics.LEFT);
            }
            break;
            case 5: {
                img = effectImages2[19];

                switch (animFrame3) {
                    case 0:

                        break;
                    case 1:
                        img = effectImages2[19];
                        break;
                    case 2:

                        img = effectImages2[20];
                        break;

                }
                drawImageWithFlags(img, x, y, Graphics.HCENTER | Graphics.BOTTOM);

                int spkx2 = x - img.getWidth() / 2 + 6;
                Image img1 = effectImages2[21];
                drawImageWithFlags(img1, spkx2, y, Graphics.BOTTOM | Graphics.RIGHT);
            }
            break;
            case 6: {

                img = effectImages2[26];
                int spkx2 = x + img.getWidth() / 2;
                int spky2 = y;
                switch (animFrame3) {
                    case 0:

                        break;
                    case 1:
                        img = effectImages2[26];
                        break;
                    case 2:

                        img = effectImages2[27];
                        break;

                }

                drawImageWithFlags(img, spkx2, spky2, Graphics.BOTTOM | Graphics.RIGHT);
            }
            break;
            case 7: {
                img = effectImages2[3];

                int spkx2 = x - img.getWidth() / 2;
                int spky2 = y;
                switch (animFrame3) {
                    case 0:

                        break;
                    case 1:
                        img = effectImages2[3];
                        break;
                    case 2:
                        img = effectImages2[4];

                        break;
                }
                Image img1 = effectImages2[5];
                drawImageWithFlags(img1, spkx2, spky2, Graphics.BOTTOM | Graphics.RIGHT);
                drawImageWithFlags(img, spkx2, spky2, Graphics.BOTTOM | Graphics.LEFT);
            }
            break;
            case 8: {
                img = effectImages2[28];
                int spkx2 = x;
                int spky2 = y;
                switch (animFrame3) {
                    case 0:

                        break;
                    case 1:
                        img = effectImages2[28];
                        break;
                    case 2:
                        img = effectImages2[29];
                        break;
                }
                drawImageWithFlags(img, spkx2, spky2, Graphics.HCENTER | Graphics.BOTTOM);
            } break;
            case 9: {
                img = effectImages2[24];

                switch (animFrame3) {
                    case 0:

                        break;
                    case 1:
                        img = effectImages2[24];
                        break;
                    case 2:

                        img = effectImages2[25];
                        break;

                }
                drawImageWithFlags(img, x - img.getWidth() / 2, y - 20, Graphics.TOP | Graphics.LEFT);
            }
            break;
            case 10: {
                img = effectImages2[11];
                switch (animFrame3) {
                    case 0:

                        break;
                    case 1:
                        img = effectImages2[11];

                        dx2 = x - img.getWidth() / 2;
                        dy2 = y;

                        break;
                    case 2:

                        img = effectImages2[12];

                        dx2 = x - img.getWidth() / 2 + 2;
                        dy2 = y;
                        break;

                }
                drawImageWithFlags(img, dx2, dy2, Graphics.BOTTOM | Graphics.LEFT);

            }
            break;
            case 11: {
                img = effectImages2[15];

                switch (animFrame3) {
                    case 0:

                        break;
                    case 1:
                        img = effectImages2[15];

                        dx2 = x - img.getWidth() / 2 - 1;
                        dy2 = y;

                        break;
                    case 2:

                        img = effectImages2[16];

                        dx2 = x - img.getWidth() / 2;
                        dy2 = y;
                        break;

                }
                drawImageWithFlags(img, dx2, dy2, Graphics.BOTTOM | Graphics.LEFT);
            }
            break;
            case 12: {
                img = effectImages2[10];

                int spkx2 = x + img.getWidth() / 2;
                int spky2 = y;
                switch (animFrame3) {
                    case 0:

                        break;
                    case 1:
                        img = effectImages2[9];
                        break;
                    case 2:
                        img = effectImages2[10];

                        break;

                }
                drawImageWithFlags(img, spkx2, spky2, Graphics.BOTTOM | Graphics.RIGHT);

            }
            break;
            case 13: {
                // This kind is hidden in the same cases where findSelectedIndex refuses it, and it
                // also gets no marker.
                if (!canUseItem()) {
                    return;
                }
                img = effectImages2[22];
                switch (animFrame3) {
                    case 0:

                        break;
                    case 1:
                        img = effectImages2[22];
                        dx2 = x;
                        dy2 = y;

                        break;
                    case 2:

                        img = effectImages2[23];
                        dx2 = x;
                        dy2 = y - 3;
                        break;

                }
                drawImageWithFlags(img, dx2, dy2, Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;
            // Unknown kinds draw nothing, and the marker step below is skipped as well.
            default:
                return;

        }
        // marker above the icon, chosen by the slot's marker type
        if (screenMode != 8 && screenMode != 115) {
            // The marker height comes from the icon drawn just above, so the marker follows the
            // size of the current frame.
            Image spkimg = img;
            int spkx = x - 1;
            int spky = y - spkimg.getHeight() - 2;
            int type = -1;
            int type2 = -1;
            if (y2 == 2) {
                type = 27;
                type2 = 30;
            } else if (y2 == 1) {
                type = 28;
                type2 = 31;
            }
            if (type > -1) {
                spkimg = markerImages[type];
                drawImageWithFlags(spkimg, spkx, spky, Graphics.HCENTER | Graphics.BOTTOM);
                spkimg = effectImages2[type2];
                drawImageWithFlags(spkimg, spkx + 11, spky - 15, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }


    }

    /**
     * Draws the icon of every filled slot and sets focusIndex to the icon kind of a slot near the
     * player. Returns early when there is no target, and then focusIndex keeps its old value.
     */
    public final void updateHitTargets() {
        if (actionTarget == -1) {
            return;
        }
        // When several slots are in range, the last one in slot order wins.
        focusIndex = -1;
        for (byte i = 0; i < gridCount; i++) {
            int index = enemyAttack[i];
            if (index == -1) {
                continue;
            }
            // Slot positions are world coordinates, so the camera offset is subtracted to get
            // screen coordinates.
            int x = enemyDefense[i] - cameraX;
            int y = enemyMove[i] - cameraY;
            int y2 = enemyHp[i];
            drawMenuIcon(index, x, y, y2);
            int dx = enemyDefense[i] - posX[0];
            int dy = enemyMove[i] - posY[0];
            // The range is a box, not a circle: under 30 px across and under 10 px up or down from
            // actor 0.
            if (Math.abs(dx) < 30 && Math.abs(dy) < 10) {
                focusIndex = index;
            }
        }
    }

    /**
     * Maps the six accepted codes to slots 0..5. Any other code gives -1.
     */
    public final byte keyToSlot(int i) {
        if (i == 11) {
            return 0;
        } else if (i == 42) {
            return 1;
        } else if (i == 91) {
            return 2;
        } else if (i == 121) {
            return 5;
        } else if (i == 52) {
            return 4;
        } else if (i == 51) {
            return 3;
        }

        return -1;
    }

    /**
     * Returns the first slot whose icon kind equals actionId. Gives -1 when there is no action or
     * target, or when kind 13 is blocked by canUseItem.
     */
    public final byte findSelectedIndex() {
        if (actionId == -1) {
            return -1;
        }
        if (actionTarget == -1) {
            return -1;
        }
        if (actionId == 13 && !canUseItem()) {
            return -1;
        }

        for (byte i = 0; i < gridCount; i++) {
            if (actionId == enemyAttack[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Target 2 can be used only in phase 0 and target 5 only in phase 2. Every other target can
     * always be used.
     */
    public final boolean canUseItem() {
        if (actionTarget == 2 && phase != 0) {
            return false;
        }
        if (actionTarget == 5 && phase != 2) {
            return false;
        }
        return true;
    }

    /**
     * id must belong to the current group, so that id - baseId is in 0..entryCount-1. Only moves
     * status 2 to 3.
     */
    public final boolean tryUnlock(int id) {
        int index = id - baseId;
        if (comboCount[index] == 2 && checkRequirements(id)) {
            comboCount[index] = 3;
            return true;
        }
        return false;
    }

    /**
     * Moves every accepted quest in the group to "ready to turn in" once its requirements hold.
     */
    public final void refreshUnlocks() {
        for (int i = 0; i < entryCount; i++) {
            if (comboCount[i] != 2) {
                continue;
            }
            if (checkRequirements(baseId + i)) {
                comboCount[i] = 3;
            }
        }
    }

    /**
     * Two-line text box at the bottom of the screen, with an optional name tab above it.
     */
    public final void drawDetailPanel() {

        int w = screenWidth - 1;
        int h = lineHeight * 2 + 30;
        int x = 0;
        int y = screenHeight - h;

        String txt = LookupTables.dialogueLines1[menuCursor];

        drawPanel(x, y, w, h, 1);
        // the first character tells who speaks
        String buf = txt.substring(1);
        // The first character must be a digit, or parseInt throws NumberFormatException. 1 puts
        // the NPC name on the right, 2 puts the fixed name on the left.
        int psLen = Integer.parseInt(txt.substring(0, 1));
        // drawWrappedText returns -1 once the rest of the text fits. Otherwise it returns the
        // offset of the next page, which the confirm key copies into jumpTimer.
        buttonId = drawWrappedText(buf.trim(), jumpTimer, x + 7, y + 5,
                w - 14, h - 10, 2, 0x00ffffff, 4);
        if (psLen == 1 || psLen == 2) {
            String pstxt;
            if (psLen == 1) {
                int npcIndex = 0;
                // Maps above 140 count their NPC from 14 onward, for example map 143 gives name
                // 16. All other maps use name 0.
                if (mapId > 140) {
                    npcIndex = 14 + (mapId - 141);
                }
                pstxt = LookupTables.npcNames[npcIndex];
            } else {
                pstxt = "子龙";
            }

            int w2 = font.stringWidth(pstxt) + 20;
            int h2 = fontHeight + 12;

            int x2 = (psLen == 2) ? 0 : (screenWidth - w2);
            int y2 = y - h2 - 1;
            drawPanel(x2, y2, w2, h2, 1);
            drawTextWithAlign(pstxt, x2 + 10, y - h2 + 5, 16777215, Graphics.TOP | Graphics.LEFT);

        }

    }

    /**
     * While animState is 2, each frame covers another quarter of the screen in black. On the fifth
     * frame the fade ends and state2[0] becomes 1. The text box is not drawn during the fade.
     */
    public final void drawDialogPanel() {

        // fade to black over five frames
        if (animState == 2) {
            animFrame2++;
            if (animFrame2 == 5) {
                animState = 0;
                state2[0] = 1;
            }

            // Example: a height of 208 gives ch 52, so frame 4 covers all 208 rows and frame 5
            // just overshoots.
            int ch = screenHeight / 4;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, ch * animFrame2);
            return;
        }

        int w = screenWidth - 1;
        int h = lineHeight * 2 + 30;
        int x = 0;
        int y = screenHeight - h;
        drawPanel(x, y, w, h, 1);

        int pos = 0;
        int psLen = 0;

        // The text must not be empty. Unlike drawDetailPanel, the speaker digit is optional here.
        char c = currentText.charAt(0);
        if ('0' <= c && c <= '9') {
            // leading digit selects the speaker
            psLen = c - '0';
            pos = 1;
        }
        String buf = currentText.substring(pos);
        String pstxt;

        buttonId = drawWrappedText(buf.trim(), jumpTimer, x + 7, y + 5,
                w - 14, h - 10, 2, 0x00ffffff, 4);

        // Here the roles are the other way round from drawDetailPanel: 2 shows the NPC name for
        // actionId on the left, and 1 shows the fixed name on the right.
        if (psLen == 1 || psLen == 2) {
            if (psLen == 2) {
                pstxt = LookupTables.npcNames[actionId];
            } else {
                pstxt = "子龙";
            }
            int w2 = font.stringWidth(pstxt) + 20;
            int h2 = fontHeight + 12;
            int x2 = (psLen == 2) ? 0 : (screenWidth - w2);
            int y2 = y - h2 - 1;

            drawPanel(x2, y2, w2, h2, 1);
            drawTextWithAlign(pstxt, x2 + 10, y - h2 + 5, 16777215, Graphics.TOP | Graphics.LEFT);

        }
    }

    /**
     * Confirm keys pick the quest under the cursor, up and down keys wrap around the list, and key
     * 7 leaves the menu.
     */
    public final void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case 5:
            case 53:
            case 6: {


                currentQuest = availableIds[menuCursor];
                if (LookupTables.intMatrix[currentQuest][5] == actionTarget) {
                    if (LookupTables.intMatrix[currentQuest][6] == actionId) {
                        actionMode = 1;
                    }

                }

                // This check runs after the accept check, so a quest that is ready to turn in here
                // is handed in, not offered again.
                if (LookupTables.intMatrix[currentQuest][7] == actionTarget) {

                    if (LookupTables.intMatrix[currentQuest][8] == actionId
                            && comboCount[currentQuest - baseId] == 3) {

                        actionMode = 0;
                    }
                }

                setState(100);
            }
            break;
            case 56:
            case 2: {
                if (menuCursor < availableCount - 1) {
                    menuCursor++;
                } else {
                    menuCursor = 0;
                }
            }
            break;
            case 7: {
                if (isSpecialAction(actionId)) {
                    setState(105);
                    return;
                }
                setState(9);
            }
            break;
            case 50:
            case 1: {
                if (menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = availableCount - 1;
                }
            }
            break;
        }
    }

    /**
     * Fills availableIds with the quests that can be accepted or turned in at the current target
     * and action. Returns the id of a quest with status 4 here, or -1. Returns -1 at once when no
     * slot is selected.
     */
    public final int collectTargets() {
        if (actionResult == -1) {
            return -1;
        }
        // Runs first, so that quests whose requirements have just been met show up as ready to
        // turn in.
        refreshUnlocks();
        availableCount = 0;
        int queueIndex = -1;
        for (int i = 0; i < entryCount; i++) {
            int index = baseId + i;
            if (LookupTables.intMatrix[index][5] == actionTarget) {
                if (LookupTables.intMatrix[index][6] == actionId) {
                    int status = comboCount[i];
                    if (status == 1) {
                        availableIds[availableCount++] = index;
                    } else if (status == 4) {
                        queueIndex = index;
                    }
                }
            }
        }
        // Turn-in pass: only status-3 quests whose level need in column 1 is at most
        // cursorLevels[0]. Each entry is added at most once, so availableIds needs room for
        // entryCount ids.
        for (int i = 0; i < entryCount; i++) {
            int index = baseId + i;
            if (LookupTables.intMatrix[index][7] == actionTarget) {

                if (LookupTables.intMatrix[index][8] == actionId && LookupTables.intMatrix[index][1] <= cursorLevels[0]) {
                    boolean inQueue = false;
                    for (int j = 0; j < availableCount; j++) {
                        if (index == availableIds[j]) {
                            inQueue = true;
                        }
                    }
                    if (!inQueue && comboCount[i] == 3) {
                        availableIds[availableCount++] = index;
                    }
                }
            }
        }
        return queueIndex;
    }

    /**
     * Confirm advances the dialogue. buttonId -1 means the current line is fully shown, so the
     * next line starts at offset 0. Otherwise the same line continues at the returned offset.
     */
    public final void handleActionKey(int keyCode) {
        switch (keyCode) {
            case 5:
            case 53:
            case 6: {


                if (buttonId == -1) {
                    menuCursor++;
                    jumpTimer = 0;
                } else {
                    jumpTimer = buttonId;
                }

                // In group 20, reaching line 5 at the start of a page starts the fade. Until the
                // fade ends, presses on other lines are ignored.
                if (baseId == 20) {
                    if (jumpTimer == 0) {
                        if (menuCursor == 5) {
                            phase = 1;
                            animState = 2;
                            animFrame2 = 0;
                            state2[0] = 31;
                        } else {
                            if (animState == 2) {
                                return;
                            }
                        }
                    }
                }

                // Leaves the dialogue only after the last line's last page. Then it applies the
                // outcome of the talk to the quest.
                if (menuCursor >= maxSteps && buttonId == -1) {
                    setState(9);
                    if (currentQuest >= 0) {

                        if (actionMode == 1 && comboCount[currentQuest - baseId] == 1) {

                            // Styles 3 and 4 have nothing to collect, so accepting them makes them
                            // ready to turn in at once.
                            short style = LookupTables.tileMaps[currentQuest][0];
                            if (style != 3 && style != 4) {
                                comboCount[currentQuest - baseId] = 2;
                                // Collected-item counters restart at acceptance. Flag 20 clears
                                // all 15 counters, and any other flag clears only that counter.
                                if (LookupTables.tileMaps[currentQuest][0] == 1) {
                                    short flag = LookupTables.tileMaps[currentQuest][5];
                                    if (flag == 20) {
                                        for (int i = 0; i < 15; i++) {
                                            itemCounts[i] = 0;
                                        }
                                    } else {
                                        itemCounts[flag] = 0;
                                    }
                                }


                            } else {
                                comboCount[currentQuest - baseId] = 3;
                            }
                            applyTriggerEffect(currentQuest);
                        } else if (actionMode == 0 && comboCount[currentQuest - baseId] == 3) {
                            // Turning in: status 4, then the next target is chosen from the list
                            // built by collectTargets.
                            comboCount[currentQuest - baseId] = 4;
                            selectNextTarget(actionResult, availableIds, availableCount);
                            advanceScreen(currentQuest);
                        }
                    }
                    updateNpcStates();
                    actionResult = -1;
                } else {
                    // Shows the next line. Lines for this talk start at textBase in currentTexts.
                    currentText = currentTexts[textBase + menuCursor];
                }
            }
            break;
        }
    }

    /**
     * Confirm advances a plain dialogue list. It ends when the cursor reaches the count stored in
     * mapFlags just after scrollTop.
     */
    public final void handleListKey(int keyCode) {
        switch (keyCode) {
            case 5:
            case 53:
            case 6: {

                if (buttonId == -1) {
                    menuCursor++;
                    jumpTimer = 0;
                    // Line 19 on map 144 sets actorHit[1] as the line is passed.
                    if (mapId == 144 && menuCursor == 19) {
                        actorHit[1] = 3;
                    }
                } else {
                    jumpTimer = buttonId;
                }

                if (buttonId == -1 && menuCursor >= LookupTables.mapFlags[scrollTop + 1]) {
                    if (choiceIndex == 2) {
                        setState(33);
                        return;
                    }
                    setState(9);
                }
            }
            break;
        }
    }

    /**
     * Lists the available quests as "name(等级level)" with a cursor in front of the selected row.
     */
    public final void drawItemList() {
        // The panel is always tall enough for two rows, even when there are fewer entries.
        int num = availableCount < 2 ? 2 : availableCount;
        int h = lineHeight * num + 30;
        int y = screenHeight - h - 5;
        drawPanel(0, y, screenWidth, h + 5, 1);
        // center the rows vertically in the panel
        y = y + (h - (fontHeight + 5) * availableCount + 5) / 2;

        String extend = "(等级";
        // Text width leaves room for the cursor image and for the margins on both sides.
        int maxW = screenWidth
                - cursorImages[3].getWidth() - 18;
        for (int i = 0; i < availableCount; i++) {
            String txt = String.valueOf(LookupTables.quests[availableIds[i]][0]) + extend
                    + LookupTables.intMatrix[availableIds[i]][1] + ")";

            // When the text is too long, the last two characters that fit are replaced by "..".
            int index = measureFittingChars(txt, 0, maxW);
            if (index < txt.length()) {
                txt = txt.substring(0, index - 2) + "..";
            } else {
                txt = txt.substring(0, index);
            }
            txt = txt.substring(0, index);
            drawTextWithAlign(txt, 7 + 20, y, 16777215, Graphics.TOP | Graphics.LEFT);
            if (i == menuCursor) {
                drawImageAt(cursorImages[3], 7 + 2, y - 2);
            }
            y += fontHeight + 5;
        }
    }

    public final void showTaskMenu() {
        String[] opts = {"  任务", "  买卖"};
        drawOptionMenu(opts);
    }

    public final void showTradeMenu() {
        String[] opts = {"  购买", "  出售"};
        drawOptionMenu(opts);
    }

    public final void showTradeCombineMenu() {
        String[] opts = {"  购买", "  出售", "  组合"};
        drawOptionMenu(opts);
    }

    public final void showRepairMenu() {
        String[] opts = {"  修理", "  强化", "  出售"};
        drawOptionMenu(opts);
    }

    // 选项框
    public final void drawOptionMenu(String[] opts) {
        // Panel width depends on boxCols, and height grows by one row per option. The panel is
        // centred on the screen.
        int count = opts.length;
        int w = boxCols * 5 + 40;
        int h = count * (10 + fontHeight) + 30;
        int x = (screenWidth - w) / 2;
        int y = (screenHeight - h) / 2;

        drawPanel(x, y, w, h, 1);
        y = y + 20;
        // All options start at the x of the first option, so every option must have the same width
        // as the first one to look centred.
        int textX = x + (w - font.stringWidth(opts[0])) / 2;
        for (int i = 0; i < count; i++) {
            // 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
            drawTextWithAlign(opts[i], textX, y, 16777215, 20);
            if (i == menuCursor) {
                int x2 = x + 11;

                drawImageAt(cursorImages[3], x2, y);
                x2 = x + w - 11;
                drawImageWithFlags(cursorImages[3],
                        x2, y, Graphics.TOP | Graphics.RIGHT);
            }
            y += 10 + fontHeight;
        }
    }

    /**
     * Checks whether quest index meets its requirements. tileMaps rows hold the style in [0] and
     * (id, count) pairs from [5] on.
     */
    public final boolean checkRequirements(int index) {
        boolean canBuy = true;
        short[] rquires = LookupTables.tileMaps[index];
        short style = rquires[0];
        // Example: a row of length 9 holds 2 pairs.
        int types = (rquires.length - 5) / 2;
        if (style == 1) {
            // 物品: first pair counts collected items, the others the inventory
            canBuy = true;
            short itemId = rquires[5];
            short needNum = rquires[6];
            int amount = 0;
            if (itemId == 20) {
                for (int iii = 0; iii < 15; iii++) {
                    amount += itemCounts[iii];
                }
            } else {
                amount = itemCounts[itemId];
            }
            if (amount < needNum) {
                canBuy = false;
            }
            // With only one pair, no inventory check runs, and the result falls through to the
            // final return.
            if (types > 1) {
                for (int k = 1; k < types; k++) {
                    short otherId = rquires[5 + k * 2];
                    short otherNum = rquires[5 + k * 2 + 1];
                    if (inventory[otherId] < otherNum) {
                        canBuy = false;
                    }
                }
                return canBuy;
            }
        } else {
            if (style == 2) {
                // 武器
                for (int k = 0; k < types; k++) {
                    short itemId = rquires[5 + k * 2];
                    short needNum = rquires[5 + k * 2 + 1];
                    if (inventory[itemId] < needNum) {
                        return false;
                    }
                }
                return canBuy;
            }
            if (style == 3) {
                // 等级
                canBuy = true;
            } else if (style == 5) {
                // 动作
                short actionA = rquires[5];
                canBuy = actionTarget == actionA;
            } else {
                // Style 4 and unknown styles never pass. Style 4 quests do not need this check,
                // because accepting them makes them ready to turn in at once.
                canBuy = false;
            }
        }

        return canBuy;
    }

    /**
     * Gives quest index its rewards: experience from [2], and item [3] with count [4], where 51
     * means gold and -1 means no item.
     */
    public final void applyEffects(int index) {
        short[] eqp = LookupTables.tileMaps[index];
        addExperience(eqp[2]);
        short itemID = eqp[3];
        short itemCount = eqp[4];
        if (itemID == 51) {
            goldTotal += itemCount;
        } else if (itemID != -1) {
            inventory[itemID] += itemCount;
        }
        short style = eqp[0];
        // Weapon quests use up their required items. A count never drops below 0.
        if (style == 2) {
            int t = (eqp.length - 5) / 2;

            for (int i = 0; i < t; i++) {
                itemID = eqp[5 + i * 2];
                itemCount = eqp[5 + i * 2 + 1];
                inventory[itemID] -= itemCount;
                if (inventory[itemID] < 0) {
                    inventory[itemID] = 0;
                }
            }
        }


        // These three quests each open two entries in unlockFlags.
        if (index == 13) {
            unlockFlags[1][0] = 1;
            unlockFlags[5][0] = 1;
            return;
        }
        if (index == 27) {
            unlockFlags[2][0] = 1;
            unlockFlags[6][0] = 1;
            return;
        }
        if (index == 34) {
            unlockFlags[7][0] = 1;
            unlockFlags[3][0] = 1;
        }

    }

    // 取得门序号
    public final void markLink(int doorNumA, int doorNumB) {
        // Sets bit 0 in column 2 of the door row that leads from one of the two doors to the
        // other.
        int indexA = indexOfId(doorNumA);
        int indexB = indexOfId(doorNumB);
        int newIndex = -1;
        // 注意：由于数据有冗余，要考虑多对一的情形
        if (doorTable[indexA][1] == doorNumB) {
            newIndex = indexA;
        } else if (doorTable[indexB][1] == doorNumA) {
            newIndex = indexB;
        }
        // When neither row names the other door, nothing is marked.
        if (newIndex != -1) {
            doorTable[newIndex][2] |= 1;
        }

    }

    /**
     * Moves the player next to the slot for actionId and opens the accept dialogue of
     * currentQuest. The map is loaded only when it is not already the current one.
     */
    public final void startQuestTalk(int map, byte actionId, int currentQuest) {
        if (map != mapId) {
            loadMap(map);
            initMap();
        }
        // stand just left of the slot that holds this action
        for (byte i = 0; i < gridCount; i++) {
            // The player stands 30 px left of the slot. When no slot matches, the position stays
            // as it was.
            if (enemyAttack[i] == actionId) {
                posX[0] = enemyDefense[i] - 30;
                posY[0] = enemyMove[i];
                moveFlags[0] = 1;
                break;
            }
        }
        moveCamera(posX[0] - centerX, posY[0] - centerY);
        setQuestGroup(currentQuest);
        // actionId must be set before findSelectedIndex, because that method reads it.
        this.actionId = actionId;
        actionResult = findSelectedIndex();
        actionMode = 1;
        this.currentQuest = currentQuest;
        setState(100);
    }

    /**
     * Group rows with [0] == 2 hold 5 quests below id 35 and 6 from id 35 on. Every other row is a
     * group of one quest.
     */
    public final void setQuestGroup(int baseId) {
        this.baseId = baseId;
        if (LookupTables.intMatrix[baseId][0] == 2) {
            entryCount = baseId < 35 ? 5 : 6;
        } else {
            entryCount = 1;
        }
        // All 6 status slots are cleared before refreshQuests runs, so no status from the previous
        // group remains.
        for (int i = 0; i < 6; i++) {
            comboCount[i] = 0;
        }
        refreshQuests();
    }

    /**
     * Runs when a quest is accepted. Most quests open a door link, and quest 3 gives items and 50
     * gold.
     */
    public final void applyTriggerEffect(int index) {
        switch (index) {
            case 3:
                inventory[24]++;
                inventory[15]++;
                goldTotal += 50;
                return;
            case 6:
                markLink(41, 42);
                return;
            case 10:
                markLink(43, 141);
                return;
            case 13:
                markLink(11, 71);
                markLink(91, 92);
                return;
            case 20:
                markLink(11, 131);
                return;
            // These quests are turned in at once: status 4 on slot 0, then the screen moves on.
            case 21:
            case 35:
                comboCount[0] = 4;
                advanceScreen(index);
                break;
            case 27:
                markLink(22, 51);
                markLink(73, 82);
                return;
            case 32:
                markLink(81, 142);
                return;
            case 34:
                markLink(132, 133);
                markLink(32, 113);
                return;
            case 40:
                markLink(62, 143);
                return;
            case 41:
                markLink(112, 144);
                return;
            case 42:
                markLink(104, 145);
                return;
            default:
                break;
        }
    }

}
