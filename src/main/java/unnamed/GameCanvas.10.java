package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData {
    public boolean active;
    public int mapHeight;
    public byte[] tileFlags;
    public Image[] buttonImages2;
    public Image[] effectImages;
    public int[] auxValues;
    public Image[][] animFrames;
    public int stage;
    public int[] itemCounts;
    public int cameraY;
    public int levelWidth;
    public int[] llx;
    public int[] hitX;
    public int[] hitY;
    public int[] hitW;
    public int[] hitH;
    public int[] hp;
    public Image[] extraImages;
    public Image[] hintImages;
    public Image[] frameImages;
    public Image[] iconImages;
    public Image[] uiImages;
    public Image[] battleImages;
    public Image[] buttonImages;
    public int gold;
    public int[][] enemyData;
    public int[][] unitStats;
    public int[] comboCount;
    public int[] availableIds;
    public int availableCount;
    public int firstTargetEnd;
    public int[] inventory;
    public int[] filteredIds;
    public int filteredCount;
    public int menuCursor;
    public int scrollTop;
    public int popupMode;
    public int exitType;
    public int menuCursor2;
    public int animTimer;
    public int slotA;
    public int slotB;
    public int lastTarget;
    public int costNum;
    public int jumpTimer;
    public int buttonId;
    public int[] atkVal;
    public Graphics graphics;
    public Font font;
    public int lineHeight;
    public int selectedQuestId;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int[] mixItems;
    public int baseId;

    public final void drawEquipPanel() {
        int px = (screenWidth - 165) / 2;
        int py = (screenHeight - 170) / 2 + 30;
        drawTabs(2);
        // This cancels the +30 above, leaving py as the plain vertical centre of the 170 px panel.
        py -= 30;
        int cx, cy;
        int temp;
        // Red marks hero 0 as selected, green marks hero 1.
        int color = menuCursor2 == 0 ? 0xff0000 : 0x85ff00;
        // hero portraits
        cy = py + 27 + 10;
        for (int i = 0; i < 2; i++) {
            cx = centerX - 40 + 50 * i;
            drawImageAt(uiImages[48 + i], cx, cy);
            if (i == menuCursor2) {
                drawRectColor(cx - 1, cy - 1, 31, 31, color);
            }
            // Hero data sits at rows 8 and 9 of enemyData, read as [0] level and [1] current
            // value; unitStats[i][6] is the maximum for the bar.
            drawSmallProgressBar(cx, cy + 33, 30, enemyData[8 + i][1], unitStats[i][6], 2);
        }
        // lower panel
        cx = px + 55;
        cy = py + 170 - 64 - 20;
        drawPanel(px, cy, 165, 20, 1);
        drawImageRow(uiImages[51], cx, cy + 4, menuCursor2, 14);
        cx += (uiImages[51].getWidth() + 3);
        drawImageFrame(uiImages[53], cx, cy + 6, 11, 7);
        drawNumberWithImage(enemyData[8 + menuCursor2][0],
                0, (cx += (10)),
                cy + 6, 4, uiImages[53], 7);
        // stats panel with scroll bar
        cx = px;
        cy += 20;
        drawPanel(cx, cy, 165, 64, 1);
        fillRectColor(cx + 165 - 5 - 4, cy + 3, 4, 58, 0x000000);
        cy += 5;
        // The thumb moves 14 px per scrolled row, the same pitch as the stat rows.
        drawImageAt(uiImages[54], cx + 165 - 5 - 4, cy + 14 * scrollTop);
        cx += 35;
        // Four rows are visible starting at scrollTop. Row 0 is stat 5 plus atkVal[0], row 1 is
        // current/maximum, and row j ≥ 2 is unitStats[j - 2].
        for (int i = 0, j, k; i < 4; i++) {
            j = scrollTop + i;
            drawImageRow(uiImages[52], cx + 6, cy, j, 15);
            k = 0;
            if (j == 0) {
                k = unitStats[menuCursor2][5] + atkVal[0];
            } else if (j == 1) {
                k = enemyData[8 + menuCursor2][1];
            } else {
                k = unitStats[menuCursor2][j - 2];
            }
            if (j == 1) {
                temp = 45;
                // The returned digit width is accumulated so the separator and maximum follow the
                // current value without overlap.
                temp += drawNumberWithImage(k, 0, cx + temp,
                        cy + 3, 4,
                        uiImages[53], 7);
                drawImageFrame(uiImages[53], (cx + temp),
                        cy + 3, 10, 7);
                drawNumberWithImage(unitStats[menuCursor2][6], 0, (cx + temp + 8),
                        cy + 3, 4, uiImages[53], 7);
            } else {
                drawNumberWithImage(k, 0, (cx + 62),
                        cy + 3, 4, uiImages[53], 7);
            }
            cy += 14;
        }
    }

    public final void drawTaskList() {
        int px = (screenWidth - 165) / 2;
        int py = (screenHeight - 170) / 2 + 20;
        drawTabs(3);
        int rowH = lineHeight + 2;
        int cx = 0, cy = 0;
        int j;
        for (int i = 0; i < 5; i++) {
            j = scrollTop + i;
            if (j >= availableCount) {
                break;
            }
            cx = px + 10;
            // a gap separates the rows before firstTargetEnd from the rest
            if (scrollTop < firstTargetEnd && j >= firstTargetEnd) {
                cy = py + 8 + rowH * i + 5;
            } else {
                cy = py + 8 + rowH * i;
            }
            graphics.setColor(0x000000);
            graphics.drawRect(cx, cy, 126, rowH);
            graphics.drawRect(cx + 86 + 40, cy, 15, rowH);
            if (j < firstTargetEnd) {
                graphics.setColor(0x395880);
            } else {
                graphics.setColor(0x257182);
            }
            graphics.drawRect(cx + 1, cy + 1, 124, rowH);
            graphics.fillRect(cx + 87 + 40, cy + 1, 14, rowH);
            if (j < firstTargetEnd) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(0xa1edff);
            }
            graphics.fillRect(cx + 2, cy + 2, 123, rowH - 1);
            drawWrappedText(GameData.quests[availableIds[j]][0], 0,
                    cx + 2, cy + 2, 123, rowH, -1, 0);
            if (j < firstTargetEnd) {
                drawImageAt(iconImages[27], cx + 88 + 40, cy + ((rowH - 12) / 2));
            } else {
                drawImageAt(iconImages[28], cx + 88 + 40, cy + ((rowH - 12) / 2));
            }
        }
        // cursor
        cx = px + 10;
        // The cursor applies the same gap rule as the rows so it stays aligned with them.
        if (scrollTop < firstTargetEnd && menuCursor >= firstTargetEnd) {
            cy = py + 8 + rowH * (menuCursor - scrollTop) + 5;
        } else {
            cy = py + 8 + rowH * (menuCursor - scrollTop);
        }
        // With nothing listed, no cursor is drawn and the empty marker fills the panel instead.
        if (availableCount > 0) {
            drawRectColor(cx, cy, 141, rowH + 1, 0x00d2ff);
        } else {
            drawWrappedText("无", 0, px, py, 165, 170
                    - 20, 1,
                    0x00d2ff);
        }
        if (popupMode > 0) { // quest detail popup
            int w, h;
            int buttonPx;
            String info;
            int align, lines;
            px = (screenWidth - 155) / 2;
            w = 155;
            h = 140;
            fillRectColor(px, py, w, h, 0xf9cb4e);
            drawRectColor(px, py, w, h, 0x000000);
            info = GameData.quests[selectedQuestId][0];
            drawWrappedText(info, 0, px + 2,
                    py + 5, w - 4, lineHeight * 2 + 2,
                    2, 0x000000);
            // buttonPx holds the button row's y here. It is reused below as the height of the text
            // area.
            buttonPx = py + h - 14;
            align = 4;
            drawImageAt(buttonImages[2], px + 2, buttonPx);
            if (popupMode == 1) {
                info = GameData.quests[selectedQuestId][1];
                drawImageAt(frameImages[14], px + w - frameImages[14].getWidth()
                        - hintImages[22].getWidth() - 4, buttonPx + 2);
                drawImageAt(hintImages[22], px + w
                        - hintImages[22].getWidth() - 2, buttonPx - 2);
            } else if (popupMode == 2) {
                info = buildDescription(selectedQuestId);
                align = 1;
                drawImageAt(frameImages[13], px + w - frameImages[13].getWidth()
                        - hintImages[23].getWidth() - 4, buttonPx + 2);
                drawImageAt(hintImages[23], px + w
                        - hintImages[23].getWidth() - 2, buttonPx - 2);
            }
            // height of the scrollable text area
            buttonPx = h - (lineHeight * 2 + 4 + 1 + 8 + 7 + 5);
            buttonId = drawWrappedTextFull(info, jumpTimer,
                    px + 2, py + lineHeight * 2 + 4 + 1, w - 8 - 2, buttonPx,
                    -1, 0, align);
            // The scroll bar appears only on the plain-text popup, and only when the text is
            // offset or drawWrappedTextFull reports it did not finish (result other than -1).
            if (popupMode == 1 && (jumpTimer != 0 || buttonId != -1)) {
                fillRectColor(px + w - 7 - 1, py + lineHeight * 2 + 4 + 1, 4, buttonPx, 0x808080);
                // The thumb is half the track height: at the top while text remains, at the bottom
                // otherwise.
                if (buttonId != -1) {
                    lines = py + lineHeight * 2 + 4 + 1;
                } else {
                    lines = py + lineHeight * 2 + 4 + 1 + buttonPx - buttonPx / 2;
                }
                fillRectColor(px + w - 7 - 1, lines, 4, buttonPx / 2, 0xffffff);
                drawRectColor(px + w - 7 - 1, lines, 3, buttonPx / 2 - 1, 0x000000);
            }
        }
    }

    // Builds the progress text of a quest's conditions
    public final String buildDescription(int questId) {
        int i, j, k, m;
        int flag1;
        String strTotal = "";
        String temp = "";
        // Conditions are stored as (id, target) pairs starting at index 5, so a 9-entry map gives
        // (9 - 5) / 2 = 2 conditions. A map with no pairs is still treated as one condition, so
        // its first label is always shown.
        int len = (GameData.tileMaps[questId].length - 5) / 2;
        if (len == 0) {
            len = 1;
        }
        // Index 0 selects how only the first condition is counted; line 292 switches every later
        // condition to inventory counting.
        flag1 = GameData.tileMaps[questId][0];
        for (i = 0; i < len; i++) {
            strTotal += (temp + GameData.quests[questId][2 + i]);
            j = 5 + i * 2;
            switch (flag1) {
                case 1:
                    m = 0;
                    k = GameData.tileMaps[questId][j];
                    // Id 20 is an aggregate that sums itemCounts[0..14] instead of reading a
                    // single slot.
                    if (k == 20) {
                        for (k = 0; k < 15; k++) {
                            m += itemCounts[k];
                        }
                    } else {
                        m = itemCounts[k];
                    }
                    k = GameData.tileMaps[questId][j + 1];
                    // Progress is capped at the target, so holding 7 against a target of 5 shows
                    // "5/5".
                    if (m > k) {
                        m = k;
                    }
                    strTotal += m + "/" + k;
                    break;
                case 2:
                    k = GameData.tileMaps[questId][j];
                    m = inventory[k];
                    k = GameData.tileMaps[questId][j + 1];
                    if (m > k) {
                        m = k;
                    }
                    strTotal += m + "/" + k;
                    break;
                case 3:
                    // Types 3 and 4 show no count. Their word is appended only when the quest's
                    // comboCount entry, offset by baseId, has reached 3.
                    if (comboCount[questId - baseId] == 3) {
                        strTotal += "获得";
                    }
                    break;
                case 4:
                    if (comboCount[questId - baseId] == 3) {
                        strTotal += "逮捕";
                    }
                    break;
                default:
                    break;
            }

            flag1 = 2;
            // Every label after the first is preceded by ", ".
            temp = ", ";
        }
        // The completion tag depends only on checkRequirements, not on the counts built above.
        if (checkRequirements(questId)) {
            strTotal += "(完成)";
        }
        return strTotal;
    }

    /**
     * The range is inclusive of end, so filteredIds must hold end - begin + 1 entries. Entries
     * past filteredCount keep stale ids from earlier calls.
     */
    public final void collectAvailable(int begin, int end) {
        int j = 0;
        for (int i = begin; i <= end; i++) {
            if (inventory[i] > 0) {
                filteredIds[j++] = i;
            }
        }
        filteredCount = j;
    }

    public final void drawItemGrid() {
        int i, j;
        int px, py;
        int cx0 = (screenWidth - 165) / 2;
        int cy0 = 20 + (screenHeight - 170) / 2;
        int x, y;
        drawTabs(4);
        cy0 += 5;
        drawPanel(cx0 + 5, cy0, 155, 50, 2);
        if (filteredCount > 0) {
            drawWrappedTextFull(getItemName(filteredIds[menuCursor]) + "|" + getItemDescription(filteredIds[menuCursor]), 0,
                    cx0 + 5, cy0, 155, 50, 2, 0xffffff, 1);
        }
        cy0 += 50;
        // Cursors at index 15 and above switch both the arrow image and the cursor colour.
        if (menuCursor < 15) {
            drawImageAt(uiImages[14], cx0 + 165 - 15, cy0);
        } else {
            drawImageAt(uiImages[15], cx0 + 165 - 15, cy0);
        }
        cy0 += 5;
        // The grid is 5 columns by 3 rows at a 21 px pitch; cell i sits at column i % 5, row i /
        // 5, so i = 7 is column 2, row 1.
        for (i = 0; i < 15; i++) {
            if (scrollTop + i > filteredCount - 1) {
                break;
            }
            x = cx0 + 30 + 21 * (i % 5);
            y = cy0 + 10 + 21 * (i / 5);
            drawFilledBox(x, y, 22, 22, 0x283d59, 0x4f7ab2);
            j = filteredIds[scrollTop + i];
            drawIcon(j, x + 1, y + 1);
            drawNumber(x + 14,
                    y + 13, inventory[j], 8);
        }

        if (filteredCount > 0) {
            if (menuCursor < 15) {
                graphics.setColor(0x00d2ff);
            } else {
                graphics.setColor(0xff0000);
            }
            // The cursor cell is relative to scrollTop, so menuCursor must lie within
            // scrollTop..scrollTop + 14.
            i = menuCursor - scrollTop;
            x = cx0 + 30 + 21 * (i % 5);
            y = cy0 + 10 + 21 * (i / 5);
            graphics.drawRect(x, y, 21, 21);
        }
        if (popupMode == 1) {
            px = centerX - 70 / 2;
            py = centerY - 50 / 2;
            drawPanel(px, py, 70, 50, 4);
            for (i = 0; i < 2; i++) {
                drawImageRow(uiImages[51], px + 15, py + 9 + 20 * i, i, 13);
            }
            drawRectColor(px + 7, py + 6 + menuCursor2 * 20, 55, 17, 0x85ff00);
        }
    }

    public final void drawDetailPanel() {
        int cx = (screenWidth - 120) / 2;
        int cy = (screenHeight - 150) / 2;
        int y2 = cy + 150 - 20;
        int i, j, temp, y;

        // header: gold amount, centred by its digit count
        drawPanel(cx + 10, cy, 100, 20, 1);
        // This counts decimal digits of gold, so 0 gives 1 and 12345 gives 5. Each digit is
        // assumed to be 6 px wide when centring the header.
        i = 1;
        int label = gold;
        while (label / 10 > 0) {
            label /= 10;
            i++;
        }
        j = cx + (120 - (uiImages[21].getWidth() + 2 + 6 * i
                + battleImages[9].getWidth() + 1)) / 2;
        drawImageAt(uiImages[21], j, cy + 4);
        drawNumber((j += (uiImages[21].getWidth() + 2)), cy + 7, gold, 4);
        drawImageAt(battleImages[9], j + (6 * i + 1), cy + 4);

        if (exitType < 5) {
            drawPanel(cx, cy + 20, 120, 110, 0);
            drawPanel(cx, y2, 120, 27, 1);
        } else {
            drawPanel(cx, cy + 20, 120, 130, 0);
        }
        switch (exitType) {
            case 0: {
                drawButton(cx + 21, cy + 36, 76, lineHeight + 4, getItemName(34 + menuCursor2), 0);
                for (i = 0; i < 2; i++) {
                    j = cx + 28 + 42 * i;
                    temp = cy + 76;
                    if (menuCursor2 == i) {
                        graphics.setColor(0x00d2ff);
                    } else {
                        graphics.setColor(0x4f7ab2);
                    }
                    graphics.drawRect(j, temp, 22, 22);

                    if (i == 0) {
                        drawIcon(34, j + 1, temp + 1);
                    } else {
                        drawImageAt(iconImages[13], j + 6,
                                temp + 6);
                    }
                    drawNumber(j + 14,
                            temp + 13,
                            inventory[34 + i], 8);
                }
                // The cost is animTimer times the unit price of the chosen item, 34 or 35.
                costNum = animTimer * GameData.intTable[34 + menuCursor2];
                break;
            }

            case 1:
                drawButton(cx + 21, cy + 36, 76, lineHeight + 4, getItemName(34), 0);
                j = cx + 49;
                temp = cy + 76;
                graphics.setColor(0x00d2ff);
                graphics.drawRect(j, temp, 22, 22);

                drawIcon(34, j + 1, temp + 1);
                drawNumber(j + 14,
                        temp + 13, inventory[34], 8);
                // Integer half price: animTimer 3 at price 15 gives 45 / 2 = 22.
                costNum = animTimer * (GameData.intTable[34]) / 2;
                break;

            case 2: {
                drawButton(cx + 6, cy + 30, 107, lineHeight + 4, getItemName(menuCursor2), 0);
                for (i = 0; i < 15; i++) {
                    j = cx + 7 + 21 * (i % 5);
                    temp = cy + 55 + 21 * (i / 5);
                    drawFilledBox(j, temp, 21, 21, 0x283d59, 0x4f7ab2);
                    drawIcon(i, j + 1, temp + 1);
                    drawNumber(j + 14,
                            temp + 13, inventory[i], 8);
                }

                graphics.setColor(0x00d2ff);
                j = cx + 7 + 21 * (menuCursor2 % 5);
                temp = cy + 55 + 21 * (menuCursor2 / 5);
                graphics.drawRect(j, temp, 21, 21);

                costNum = animTimer * (GameData.intTable[menuCursor2]);
                break;
            }
            case 3: {
                String tempb = "";
                if (filteredCount > 0) {
                    tempb = getItemName(filteredIds[menuCursor2]);
                }
                drawButton(cx + 21, cy + 30, 76, lineHeight + 4, tempb, 0);
                for (i = 0; i < filteredCount; i++) {
                    j = filteredIds[i];
                    temp = cx + 7 + 21 * (i % 5);
                    y = cy + 55 + 21 * (i / 5);
                    graphics.setColor(0x4f7ab2);
                    graphics.drawRect(temp, y, 21, 21);
                    drawIcon(j, temp + 1, y + 1);
                    drawNumber(temp + 14,
                            y + 13, inventory[j], 8);
                }
                if (filteredCount > 0) {
                    i = menuCursor2;
                    j = cx + 7 + 21 * (i % 5);
                    temp = cy + 55 + 21 * (i / 5);
                    graphics.setColor(0x00d2ff);
                    graphics.drawRect(j, temp, 21, 21);
                }
                // This still indexes filteredIds when filteredCount is 0, reading whatever id is
                // left there.
                costNum = animTimer * (GameData.intTable[filteredIds[menuCursor2]]);
                break;
            }

            case 4: {

                drawButton(cx + 21, cy + 30, 76, lineHeight + 4, getItemName(mixItems[menuCursor2]), 0);

                // Exactly 8 mix entries are shown, in rows of 5, starting 10 px lower than the
                // other grids.
                for (i = 0; i < 8; i++) {
                    j = mixItems[i];
                    temp = cx + 7 + 21 * (i % 5);
                    y = cy + 65 + 21 * (i / 5);
                    graphics.setColor(0x4f7ab2);
                    graphics.drawRect(temp, y, 21, 21);
                    drawIcon(j, temp + 1, y + 1);
                    drawNumber(temp + 14,
                            y + 13, inventory[j], 8);
                }

                graphics.setColor(0x00d2ff);
                i = menuCursor2;
                j = cx + 7 + 21 * (i % 5);
                temp = cy + 65 + 21 * (i / 5);
                graphics.drawRect(j, temp, 21, 21);

                // The fee depends only on the second ingredient: 10 for id 29, 30 for id 30, 50
                // for anything else.
                if (slotB == 29) {
                    costNum = 10;
                } else if (slotB == 30) {
                    costNum = 30;
                } else {
                    costNum = 50;
                }
                if (menuCursor == 1) {
                    drawButton(cx + 15, cy + 25, 90, 70, GameData.dialogLines[46], costNum);
                }
                if (menuCursor < 2) {
                    // slotA + slotB = result
                    j = cx + 17;
                    temp = y2 + 4;
                    // A negative slot or target means empty and is drawn as a dark placeholder.
                    if (slotA < 0) {
                        graphics.setColor(0x283d59);
                        graphics.fillRect(j, temp, 20, 20);
                    } else {
                        drawIcon(slotA, j, temp);
                    }
                    j += 23;
                    drawText("+", j, temp + 2, 0xffffff);
                    j += 3 + font.charWidth('+');
                    if (slotB < 0) {
                        graphics.setColor(0x283d59);
                        graphics.fillRect(j, temp, 20, 20);
                    } else {
                        drawIcon(slotB, j, temp);
                    }
                    j += 25;
                    drawText("=", j, temp + 2, 0xffffff);
                    j += 5 + font.charWidth('=');
                    graphics.setColor(0x283d59);
                    graphics.fillRect(j, temp, 20, 20);
                    if (lastTarget >= 0) {
                        drawIcon(lastTarget, j, temp);
                    }

                } else if (menuCursor == 2) {
                    drawImageAt(battleImages[10], cx + 39, y2 + 9);
                    // animTimer counts frames of the result animation; on the 21st the panel hands
                    // off to state 26, with exitType recording which panel it came from.
                    animTimer++;
                    if (animTimer > 20) {
                        exitType = 4;
                        setState(26);
                    }
                }
                break;
            }

            case 5: {
                drawHeroPanel(cx, cy);

                // Restoring costs the missing amount times (hero index + 1). For example, max 100
                // and current 60 on hero 1 gives 40 * 2 = 80.
                costNum = (unitStats[0 + menuCursor2][6]
                        - enemyData[8 + menuCursor2][1]) * (menuCursor2 + 1);
                if (popupMode == 1) {
                    drawButton(cx + 15, cy + 30, 90, 70, GameData.dialogLines[47], costNum);
                } else if (popupMode == 2) {
                    drawButton(cx + 15, cy + 45, 90, 50, GameData.dialogLines[48], 0);

                    animTimer++;
                    if (animTimer > 20) {
                        exitType = 5;

                        setState(26);
                    }
                    break;
                }
                break;
            }
            case 6: {
                drawHeroPanel(cx, cy);

                // The durations table is read in pairs per hero: the first entry at level 1, the
                // second otherwise.
                i = (enemyData[8 + menuCursor2][0]) == 1 ? 0 : 1;
                costNum = GameData.durations[menuCursor2 * 2 + i];

                if (popupMode == 1) {
                    drawButton(cx + 5, cy + 20, 110, 100, GameData.dialogLines[49], costNum);
                } else if (popupMode == 2 || popupMode == 3) {
                    j = ((popupMode == 2) ? 50 : 53);

                    String title = GameData.dialogLines[j]
                            + "|"
                            + (((menuCursor2) == 0) ? "修罗剑" : "波力弓")
                            + " + " + (enemyData[8 + menuCursor2][0]);
                    drawButton(cx + 5, cy + 30, 110, 70, GameData.dialogLines[j], 0);

                    animTimer++;
                    if (animTimer > 20) {
                        exitType = 6;
                        setState(26);
                    }

                }
                break;
            }

            default:
                break;
        }
        // The cost footer is shown only for the purchase-style panels 0 to 3; the quantity counter
        // appears only while popupMode is 1.
        if (exitType < 4) {
            cx += 5;
            if (popupMode == 1) {
                drawImageAt(battleImages[5], cx, y2 + 7);
                cx += battleImages[5].getWidth() + 1;
                drawImageAt(frameImages[13], cx, y2 + 8);

                cx += 6;
                // drawNumber returns the drawn width, so the following image lands just after the
                // digits.
                cx += drawNumber(cx, y2 + 9,
                        animTimer, 4) + 1;
                drawImageAt(frameImages[14], cx, y2 + 8);
            }
            cx += 5;
            drawImageAt(battleImages[6], cx, y2 + 7);
            cx += battleImages[6].getWidth();
            cx += drawNumber(cx, y2 + 9,
                    costNum, 4) + 1;
            drawImageAt(battleImages[9], cx - 1, y2 + 7);
        }
        // soft key buttons
        drawImageAt(buttonImages[1],
                screenWidth - 1 - buttonImages[0].getWidth(),
                screenHeight - buttonImages[0].getHeight() - 1);
        // label now picks the battleImages caption for the left soft key; panel 4 with no result
        // target hides it by using -1.
        switch (exitType) {
            case 0:
            case 2:
                label = 0;
                break;

            case 1:
            case 3:
                label = 1;
                break;
            case 4:
                if (lastTarget < 0) {
                    label = -1;
                    break;
                }
                label = 2;
                break;
            case 5:
                label = 3;
                break;
            case 6:
                label = 4;
                break;
            default:
                break;
        }
        if (label != -1) {
            y = screenHeight - battleImages[label].getHeight() - 1;
            drawImageAt(battleImages[label],
                    buttonImages[0].getWidth(), y);
        }
        drawImageAt(buttonImages[0], 1, screenHeight - buttonImages[1].getHeight() - 1);
    }

    public final void drawHeroPanel(int px, int py) {
        int cx, cy;
        int jj;
        int color = menuCursor2 == 0 ? 0xff0000 : 0x85ff00;
        // hero portraits
        cx = px;
        cy = py;
        cy += 27;
        for (int i = 0; i < 2; i++) {
            cx = centerX - 40 + 50 * i;
            drawImageAt(uiImages[48 + i], cx, cy);

            if (i == menuCursor2) {
                drawRectColor(cx - 1, cy - 1,
                        31, 31, color);
            }
            drawSmallProgressBar(cx, cy + 33, 30, enemyData[8 + i][1], unitStats[i][6], 2);
        }
        // lower panel
        cx = px;
        cy = py + 150 - 64 - 20;
        drawPanel(px, cy, 120, 20, 1);
        drawImageRow(uiImages[51], cx + 20, cy + 4, menuCursor2, 14);
        cx += 50 + 20;
        drawImageFrame(uiImages[53], cx, cy + 6, 11, 7);
        drawNumberWithImage(enemyData[8 + menuCursor2][0],
                0, (cx += (10)),
                cy + 6, 4, uiImages[53], 7);
        // stats panel with scroll bar
        cx = px;
        cy += 20;
        drawPanel(cx, cy, 120, 64, 1);
        fillRectColor(cx + 120 - 5 - 4, cy + 3, 4, 58, 0x000000);
        cy += 5;
        drawImageAt(uiImages[54], cx + 120 - 5 - 4, cy + 14 * scrollTop);

        for (int i = 0, j, k; i < 4; i++) {
            j = scrollTop + i;
            drawImageRow(uiImages[52], cx + 6, cy, j, 15);
            k = 0;
            if (j == 0) {
                k = unitStats[menuCursor2][5] + atkVal[0];
            } else if (j == 1) {
                k = enemyData[8 + menuCursor2][1];
            } else {
                k = unitStats[menuCursor2][j - 2];
            }
            if (j == 1) {
                jj = 45;
                jj += drawNumberWithImage(k, 0, cx + jj,
                        cy + 3, 4,
                        uiImages[53], 7);
                drawImageFrame(uiImages[53], (cx + jj),
                        cy + 3, 10, 7);
                drawNumberWithImage(unitStats[menuCursor2][6], 0, (cx + jj + 8),
                        cy + 3, 4, uiImages[53], 7);
            } else {
                drawNumberWithImage(k, 0, (cx + 62),
                        cy + 3, 4, uiImages[53], 7);
            }
            cy += 14;
        }
    }
}
