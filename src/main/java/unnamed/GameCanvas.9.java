package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, LookupTables {

    public boolean active;
    public int counter;
    public byte[] mapData;
    public short[] tileData;
    public Image[] spriteImages;
    public Image[] effectImages;
    public Image[] itemImages;
    public Image[] uiImages;
    public static GameCanvas instance;
    public int mapId;
    public int cameraX;
    public int levelHeight;
    public int levelWidth;
    public int menuIndex;
    public int cameraZoom;
    public int offsetX;
    public int offsetY;
    public int tickCount;
    public int[] dirHistory;
    public int stepCount;
    public int[] colLefts;
    public int[] hitX;
    public int facing;
    public int level;
    public Image[] titleImages;
    public Image[] menuLabelImages;
    public Image[] cursorImages;
    public Image[] frameImages;
    public Image[] hudImages;
    public Image[] panelImages;
    public Image[] buttonImages;
    public Image[] cardImages;
    public Image[] bannerImages;
    public int difficulty;
    public int soundOn;
    public int cursorCol;
    public int gold;
    public int baseAttack;
    public int boostCount;
    public int curMp;
    public int attackBonus;
    public int activeSprites;
    public int maxHp;
    public int baseAttack2;
    public int baseHp;
    public int agility;
    public int baseDefense;
    public int ammoCount;
    public int actionState;
    public int[][] enemyData;
    public int statPoints;
    public int[] inventory;
    public int menuCursor;
    public int jumpTimer;
    public int buttonId;
    public int screenMode;
    public int[] health;
    public int[] atkVal;
    public int[] cursorLevel;
    public Graphics graphics;
    public Font font;
    public int animFrame4;
    public int lineHeight;
    public int pageIndex;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public static final String[] contacts;
    private static int cursor;

    public final void drawOptionsMenu() {
        int panelX = (screenWidth - 120) / 2;
        int panelY = (screenHeight - 125) / 2;
        drawPanel(panelX, panelY, 120, 125, 0);
        drawImageWithFlags(menuLabelImages[2], centerX, panelY - 20, 17);
        for (int i = 0; i < 3; i++) {
            int x = panelX + 24;
            int y = panelY + 33 + i * 25;
            if (i == menuCursor) {
                drawImageAt(cursorImages[3], x - cursorImages[3].getWidth() - 2, y - 2);
            }
            // Row 2's label is image 17, not 16.
            if (i < 2) {
                drawImageAt(menuLabelImages[14 + i], x, y);
            } else {
                drawImageAt(menuLabelImages[17], x, y);
            }
            x += 55;
            drawImageAt(frameImages[13], x, y + 2);
            drawImageAt(frameImages[14], x + 25, y + 2);
            switch (i) {
                case 0: {
                    // The value glyph is centred in the 19-pixel gap between the arrow images.
                    // Example: a glyph 7 wide lands at x + 12.
                    int valueX = x + 6 + (19 - frameImages[difficulty].getWidth()) / 2;
                    y += 3;
                    drawImageAt(frameImages[difficulty], valueX, y);
                    break;
                }

                case 1: {
                    // soundOn picks frameImages 15 or 16, while difficulty and cursorCol are drawn
                    // as single digit glyphs.
                    int valueX = x + 6 + (19 - frameImages[15 + soundOn].getWidth()) / 2;
                    y++;
                    drawImageAt(frameImages[15 + soundOn], valueX, y);
                    break;
                }

                case 2: {
                    int valueX = x + 6 + (19 - frameImages[cursorCol].getWidth()) / 2;
                    y += 3;
                    drawImageAt(frameImages[cursorCol], valueX, y);
                    break;
                }

                default:
                    break;
            }
        }
    }

    public final void drawPageMenu() {
        drawPanel(0, 0, screenWidth, screenHeight, 1);
        switch (pageIndex) {
            case 0: {
                // Page 0 shows contacts 0..6 and page 1 shows the rest. Any other pageIndex draws
                // only the frame, indicator and title.
                for (byte line = 0; line < 7; line++) {
                    drawTextWithAlign(contacts[line], (screenWidth - font.stringWidth(contacts[line])) / 2, 40 + line * font.getHeight(), 16777215, 0);
                }
                break;
            }

            case 1: {
                for (byte line = 7; line < contacts.length; line++) {
                    drawTextWithAlign(contacts[line], (screenWidth - font.stringWidth(contacts[line])) / 2, 40 + (line - 7) * font.getHeight(), 16777215, 0);
                }
                break;
            }

            default:
                break;
        }
        // The indicator is centred on the width of "<<2>>", so its position does not depend on the
        // page number.
        drawTextWithAlign(new StringBuffer("<<").append(pageIndex + 1).append(">>").toString(), (screenWidth - font.stringWidth("<<2>>")) / 2, screenHeight - font.getHeight(), 16777215, 0);
        drawImageWithFlags(menuLabelImages[13], centerX, 5, 17);
    }

    public final void drawTitleScreen() {
        // Cards for cursor values 0..10 are chosen below. Other values draw no card.
        graphics.setColor(menuCursor <= 5 ? 0 : 16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int cardIndex = -1;
        switch (menuCursor) {
            case 0: {
                cardIndex = 0;
                break;
            }

            case 1:
            case 2: {
                cardIndex = 1;
                break;
            }

            case 3: {
                cardIndex = 2;
                break;
            }

            case 4:
            case 5: {
                cardIndex = 3;
                break;
            }

            case 6:
            case 7: {
                cardIndex = 4;
                break;
            }

            case 8:
            case 9:
            case 10: {
                cardIndex = 5;
                break;
            }

            default:
                break;
        }
        if (cardIndex != -1) {
            drawImageWithFlags(cardImages[cardIndex], centerX, centerY / 2, 3);
        }
        int textColor = menuCursor < 5 ? 16777215 : 0;
        // The result of drawWrappedTextFull is kept in buttonId.
        buttonId = drawWrappedTextFull(LookupTables.dialogueLines3[menuCursor], jumpTimer, 25, centerY, screenWidth - 60, centerY - 15, 5, textColor, 4);
        buttonImages[0].getWidth();
        buttonImages[4].getWidth();
        int keyY = screenHeight - buttonImages[0].getHeight() - 2;
        drawImageAt(buttonImages[0], 0, keyY);
        drawImageAt(buttonImages[4], 2 + buttonImages[0].getWidth(), keyY);
        drawImageAt(frameImages[11], screenWidth - frameImages[11].getWidth(), screenHeight - 14 + 2);
        drawImageAt(buttonImages[5], screenWidth - buttonImages[5].getWidth() - 2 - frameImages[11].getWidth(), keyY);
    }

    public final void drawLevelIntro() {
        int phase = animFrame4 / 5;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawImageWithFlags(titleImages[1], centerX, screenHeight - 76, 17);
        if (animFrame4 == 1) {
            drawImageAt(cursorImages[3], 83, 67);
        } else if (animFrame4 == 2) {
            drawImageAt(titleImages[9], 40, 67);
        } else if (animFrame4 == 3) {
            drawImageWithFlags(titleImages[2], centerX, screenHeight - 76, 17);
            drawImageAt(titleImages[8], 72, 67);
        } else if (animFrame4 == 4) {
            drawImageAt(titleImages[9], 103, 67);
        }
        switch (menuCursor) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // Rows whose step falls in 2..4 are drawn. Row colour alternates by parity of
                // step, so each row's colour changes as menuCursor advances.
                for (int j = 0; j < 3; j++) {
                    int step;
                    if ((step = menuCursor + j) >= 2 && 4 >= step) {
                        // substring(1) drops the first character, so this entry must hold at least
                        // one character.
                        drawWrappedText(LookupTables.dialogueLines1[33].substring(1), 0, 30, 45 + (lineHeight + 4) * j, screenWidth - 60, lineHeight * 4, -1, step % 2 == 0 ? 16777215 : 54015);
                    }
                }
                break;
            }

            case 6:
            case 7: {
                drawWrappedText(LookupTables.dialogueLines1[34].substring(1), 0, 30, 45 + lineHeight, screenWidth - 60, lineHeight * 4, -1, menuCursor == 6 ? 16777215 : 54015);
                break;
            }

            // Step 8 leaves the intro: it selects map 131, refills health[0] from baseAttack2 and
            // switches to state 115.
            case 8: {
                mapId = 131;
                moveCursor(11);
                endTurn();
                health[0] = baseAttack2;
                resetPlayer();
                setState(115);
                break;
            }

            default:
                break;
        }
        // Once animFrame4 reaches 10 the intro advances one step and the frame counter restarts.
        if (phase == 2) {
            menuCursor++;
            animFrame4 = 0;
        }
    }

    public final void drawDialogFrame() {
        int panelX = (screenWidth - 220) / 2;
        int panelY = (screenHeight - 220) / 2;
        drawPanel(panelX, panelY, 220, 220, 1);
        // Text gets a 3-pixel margin inside the 220 by 220 panel, hence the 214 by 214 area.
        drawWrappedText(LookupTables.dialogLines[45], 0, panelX + 3, panelY + 3, 214, 214, -1, 16777215);
    }

    public final void drawStageSelect() {
        // The five stats are shown in the order stageData 0, 3, 1, 4, 6, laid out two per row with
        // the fifth alone on the third row.
        int[] stageData = LookupTables.mapGrids[menuCursor];
        int[] shownStats = new int[5];
        shownStats[0] = stageData[0];
        shownStats[1] = stageData[3];
        shownStats[2] = stageData[1];
        shownStats[3] = stageData[4];
        shownStats[4] = stageData[6];
        int narrow;
        // Screens narrower than 170 get a 120-wide panel and omit the neighbouring stage banners,
        // keeping only the arrows.
        int panelWidth = (narrow = screenWidth < 170 ? 1 : 0) != 0 ? 120 : 170;
        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = (screenHeight - 150) / 2;
        int halfWidth = panelWidth / 2 - 10;
        drawPanel(panelX, panelY, panelWidth, 150, 0);
        int boxX = panelX + 10;
        int boxY = panelY + 5;
        drawFilledBox(boxX, boxY, halfWidth * 2, 60, 2637145, 5208754);
        drawImageWithFlags(uiImages[menuCursor], panelX + panelWidth / 2, boxY + 30, 3);
        int[] iconIndices = new int[]{
                23,
                28,
                25,
                29,
                50
        };
        for (int i = 0; i < 5; i++) {
            int x = panelX + 10 + (halfWidth + 25) * (i % 2);
            int y = panelY + 72 + 17 * (i / 2);
            drawImageAt(panelImages[iconIndices[i]], x, y);
            drawFilledBox(i % 2 == 0 ? x + 37 : x + 26, y + 1, 21, 11, 5208754, 0);
            // The box is right-aligned: drawNumber with align 8 places the ones digit 7 pixels
            // inside the box's right end.
            drawNumber(i % 2 == 0 ? x + 57 - 7 : x + 46 - 7, y + 3, shownStats[i], 8);
        }
        int bottomY = panelY + 150 - 5;
        drawImageWithFlags(bannerImages[menuCursor], centerX, bottomY, 33);
        // The left arrow appears only after stage 0, and the right one only before stage 19, the
        // last selectable stage.
        if (menuCursor > 0) {
            if (narrow == 0) {
                drawImageWithFlags(bannerImages[menuCursor - 1], panelX + 5, bottomY, 36);
            }
            drawImageWithFlags(frameImages[13], centerX - 2 - bannerImages[menuCursor].getWidth() / 2, bottomY - 1, 40);
        }
        if (menuCursor < 19) {
            if (narrow == 0) {
                drawImageWithFlags(bannerImages[menuCursor + 1], panelX + panelWidth - 5, bottomY, 40);
            }
            drawImageWithFlags(frameImages[14], centerX + bannerImages[menuCursor].getWidth() / 2 + 2, bottomY - 1, 36);
        }
    }

    public final void drawFilledBox(int x, int y, int width, int height, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        // Graphics.drawRect covers width + 1 by height + 1 pixels, so the border uses width - 1
        // and height - 1 to sit exactly on the filled area's edge.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public final void drawMainMenu() {
        int panelX = (screenWidth - 100) / 2;
        int panelY = 15 + (screenHeight - 20 - 120) / 2;
        drawPanel(panelX, panelY, 100, 120, 0);
        for (int c = 0; c < 6; c++) {
            int x = panelX + 27;
            int y = panelY + 9 + c * 18;
            if (c == menuCursor) {
                drawImageAt(cursorImages[3], panelX + 11, y - 2);
                drawImageAt(cursorImages[3], x + 50, y - 2);
            }
            int labelIndex;
            switch (c) {

                case 0:
                    labelIndex = 18;
                    break;

                case 1:
                    labelIndex = 20;
                    break;

                case 2:
                    labelIndex = 21;
                    break;

                case 3:
                    labelIndex = 1;
                    break;

                case 4:
                    labelIndex = 2;
                    break;

                case 5:
                    labelIndex = 19;
                    break;

                default: {
                    continue;
                }

            }
            drawImageAt(menuLabelImages[labelIndex], x, y);
        }

        // Mask 6 sets both bits, so both soft keys are drawn.
        drawSoftKeys(6);
    }

    public final void drawSoftKeys(int keyMask) {
        // Bit 2 draws the right key, placed using buttonImages[0]'s width. Bit 4 draws the left
        // key.
        int keyY = screenHeight - buttonImages[0].getHeight() - 2;
        if ((keyMask & 2) != 0) {
            drawImageAt(buttonImages[2], screenWidth - 2 - buttonImages[0].getWidth(), keyY);
        }
        if ((keyMask & 4) != 0) {
            drawImageAt(buttonImages[0], 2, keyY);
        }
    }

    public final void showNotify() {
        // Modes 2 and 3 share sound 0 and mode 7 uses sound 1, matching the stopSound calls in
        // hideNotify.
        if (screenMode == 3 || screenMode == 2) {
            playSound(0, 1);
        } else if (screenMode == 7) {
            playSound(1, 1);
        }
        repaint(0, 0, screenWidth, screenHeight);
    }

    public final void hideNotify() {
        // While the static cursor is 1, the first hide only advances it to 2 and leaves sound and
        // screenMode untouched.
        if (cursor == 1) {
            cursor++;
        } else if (screenMode == 9) {
            screenMode = 22;
        } else if (screenMode == 3 || screenMode == 2) {
            stopSound();
        } else if (screenMode == 7) {
            stopSound();
        }
    }

    public final void drawProgressBar(int x, int y, int width, int current, int max, int type) {
        // Returning early when max is zero or below draws nothing, not even the empty frame, and
        // avoids dividing by zero below.
        if (max <= 0) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(x, y, width, 7);
        graphics.setColor(3758208);
        graphics.drawLine(x, y + 1, x + width, y + 1);
        graphics.drawLine(x, y + 5, x + width, y + 5);
        drawImageAt(hudImages[4], x + width, y);
        if (current > max) {
            current = max;
        }
        // The bar is clamped to max, so fillWidth never exceeds width. Example: width 40, current
        // 30, max 120 gives fillWidth 10.
        int fillWidth = (width * current) / max;
        int shadeColor = 7995392;
        int fillColor = 0x00ff0000;
        switch (type) {

            case 1: {
                shadeColor = 27779;
                fillColor = 54015;
                break;
            }

            case 2: {
                shadeColor = 4849779;
                fillColor = 10813695;
                break;
            }

            default:
                break;
        }
        graphics.setColor(shadeColor);
        graphics.drawLine(x, y + 2, (x + fillWidth) - 1, y + 2);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y + 3, fillWidth, 2);
        // The end cap hudImages[8 + type] appears only when the bar is exactly full, which
        // includes any current that was clamped down to max.
        if (current == max) {
            drawImageAt(hudImages[8 + type], (x + fillWidth) - 1, y + 2);
        }
    }

    public final void drawSmallProgressBar(int x, int y, int width, int current, int max, int type) {
        if (max <= 0) {
            return;
        }
        drawFilledBox(x, y, width - 1, 4, 0, 3758208);
        if (current > max) {
            current = max;
        }
        // The fill spans at most width - 2 so it stays inside the border. Example: width 50,
        // current 2, max 3 gives (48 * 2) / 3 = 32.
        int fillWidth = ((width - 2) * current) / max;
        // The type codes differ from drawProgressBar: here 0 is the 27779/54015 pair and 1 is the
        // red pair, the reverse of types 1 and 0 there.
        if (type == 0) {
            graphics.setColor(27779);
            graphics.drawLine(x + 1, y + 1, x + fillWidth, y + 1);
            graphics.setColor(54015);
            graphics.fillRect(x + 1, y + 2, fillWidth, 2);
        } else if (type == 1) {
            graphics.setColor(7995392);
            graphics.drawLine(x + 1, y + 1, x + fillWidth, y + 1);
            graphics.setColor(0x00ff0000);
            graphics.fillRect(x + 1, y + 2, fillWidth, 2);
        } else {
            graphics.setColor(4849779);
            graphics.drawLine(x + 1, y + 1, x + fillWidth, y + 1);
            graphics.setColor(10813695);
            graphics.fillRect(x + 1, y + 2, fillWidth, 2);
        }
    }

    // With align 8 the digits are drawn right to left starting at x; returns the total width drawn.
    public final int drawNumber(int x, int y, int num, int align) {
        // Negative values draw nothing and report a width of 0.
        if (num < 0) {
            return 0;
        }
        int[] digits = new int[12];
        int rest = num;
        int digitCount = 0;
        // The do-while always yields one digit for 0 and stops after 12 digits. Digits are stored
        // least significant first, and frameImages 0 to 9 serve as their glyphs.
        do {
            digits[digitCount] = rest % 10;
            digitCount++;
        } while ((rest /= 10) > 0 && digitCount < 12);
        int totalWidth = 0;
        int drawX = x;
        int step;
        int index;
        // Example with align 8 and 305: "5" is drawn at x, then "0" and "3" each one glyph width
        // further left.
        if (align == 8) {
            step = -1;
            index = 0;
        } else {
            step = 1;
            index = digitCount - 1;
        }
        for (int j = 0; j < digitCount; j++) {
            drawImageAt(frameImages[digits[index]], drawX, y);
            drawX += frameImages[digits[index]].getWidth() * step;
            totalWidth += frameImages[digits[index]].getWidth();
            index -= step;
        }

        return totalWidth;
    }

    public final int drawNumberWithImage(int value, int minDigits, int x, int y, int align, Image digitImage, int digitWidth) {
        int digitCount = 0;
        int rest = value;
        // A minDigits of 0 counts the digits, and 0 itself counts as one. Any other value fixes
        // the count, zero-padding short values and dropping high digits. Example: 1234 with
        // minDigits 2 shows "34".
        if (minDigits == 0) {
            do {
                rest /= 10;
                digitCount++;
            } while (rest != 0);
        } else {
            digitCount = minDigits;
        }

        int[] digits = new int[digitCount];
        int remaining = value;
        for (int i = digitCount - 1; i >= 0; i--) {
            digits[i] = remaining % 10;
            remaining /= 10;
        }

        int totalWidth = digitCount * digitWidth;
        int startX = x;
        // Example: value 7, minDigits 3, digitWidth 6, align 8 draws "007" across x - 18 to x and
        // returns 18. Align 1 centres on x, and any other value starts at x.
        if (align == 8) {
            startX -= totalWidth;
        } else if (align == 1) {
            startX -= totalWidth / 2;
        }

        for (int i = 0; i < digitCount; i++) {
            drawImageFrame(digitImage, startX + i * digitWidth, y, digits[i], digitWidth);
        }

        return totalWidth;
    }

    public final void drawHud() {
        // Mode 8 hides the bars and counters and can only show the lower panel.
        if (screenMode != 8) {
            drawProgressBar(27, 6, 40, health[0], getMaxHealth(), 0);
            int healthWidth = drawNumber(79, 6, health[0], 4);
            drawImageAt(frameImages[12], 79 + healthWidth, 6);
            drawNumber(79 + healthWidth + frameImages[12].getWidth(), 6, getMaxHealth(), 4);
            drawProgressBar(31, 14, 40, boostCount, maxHp, 1);
            int boostWidth = drawNumber(83, 14, boostCount, 4);
            drawImageAt(frameImages[12], 83 + boostWidth, 14);
            drawNumber(83 + boostWidth + frameImages[12].getWidth(), 14, maxHp, 4);
            drawProgressBar(26, 22, 70, curMp, ammoCount, 2);
            int[] markerX = {11, 18, 16, 6, 4, 11};
            int[] markerY = {7, 11, 19, 19, 11, 14};
            drawImageAt(hudImages[0], 3, 3);
            // At most 6 attack markers are drawn, one per point of attackBonus, at the fixed
            // offsets above.
            for (int i = 0; i < 6 && i <= attackBonus - 1; i++) {
                drawImageAt(hudImages[2], 3 + markerX[i], 3 + markerY[i]);
            }
            if (activeSprites != 0 && animFrame4 % 2 == 0) {
                drawImageAt(hudImages[1], 7, 10);
            }
            int width = hudImages[11].getWidth();
            drawImageAt(hudImages[11], screenWidth - width - 10, 7);
            drawImageAt(hudImages[13], screenWidth - 28, 14);
            drawNumber(screenWidth - 20, 22, inventory[35], 4);
        }
        if (screenMode == 9 || screenMode == 8 && menuCursor == 20) {
            // In mode 9 the panel sits on the screen bottom. In mode 8 with menuCursor 20 it is
            // raised by two text lines plus 30 pixels.
            int baseY = screenMode == 9 ? screenHeight : screenHeight - (lineHeight * 2 + 30);
            if (screenMode == 9 && (actionState == 0 || animFrame4 % 2 == 0)) {
                drawImageWithFlags(hudImages[26], centerX, baseY - 3, 33);
            }
            // facing is expected from 23 upward (23 picks hudImages[16]), and below level is
            // expected from 19 upward (19 picks hudImages[20]).
            drawImageWithFlags(hudImages[16 + facing - 23], 1, baseY - 1, 36);
            drawImageWithFlags(hudImages[24], 2, baseY - 28, 36);
            drawImageWithFlags(hudImages[25], screenWidth - 2, baseY - 28, 40);
            drawImageWithFlags(hudImages[20 + level - 19], screenWidth - 1, baseY - 1, 40);
        }
    }

    public final void drawCharacterList() {
        int panelX = (screenWidth - 165) / 2;
        // The extra 20 matches drawTabs, which starts its panel 20 pixels below the tab row.
        int panelY = 20 + (screenHeight - 170) / 2;
        drawTabs(1);
        if (menuCursor < 4) {
            for (int j = 0; j < 4; j++) {
                int x = panelX + 14;
                int y = panelY + 20 + 30 * j;
                if (enemyData[j][0] > 0) {
                    drawImageAt(panelImages[32 + j], x, y);
                } else {
                    drawImageAt(panelImages[36 + j], x, y);
                }
                if (j == menuCursor) {
                    drawImageAt(hudImages[2], x - 8, y + 4);
                }
                x += panelImages[32 + j].getWidth() + 3;
                y += 3;
                if (enemyData[j][0] > 0) {
                    drawNumber(x, y + 3, enemyData[j][0], 4);
                    drawImageAt(panelImages[31], x + 6, y);
                }
                x += 40;
                y++;
                // A maximum of 3 means enemyData[j][0] is shown on a 0..3 scale. Larger values
                // fill the bar fully.
                drawSmallProgressBar(x, y + 3, 50, enemyData[j][0], 3, 0);
            }

            drawImageAt(panelImages[14], panelX + 165 - 15, panelY + 170 - 30);
        } else {
            // The second page holds entries 4..7. Images 40..43 mark present entries and 44..47
            // absent ones, whereas page one uses 32..35 and 36..39.
            for (int j = 4; j < 8; j++) {
                int x = panelX + 14;
                int y = panelY + 20 + 30 * (j - 4);
                if (enemyData[j][0] > 0) {
                    drawImageAt(panelImages[36 + j], x, y);
                } else {
                    drawImageAt(panelImages[40 + j], x, y);
                }
                if (j == menuCursor) {
                    drawImageAt(hudImages[2], x - 8, y + 4);
                }
                x += panelImages[32 + j].getWidth() + 3;
                y += 3;
                if (enemyData[j][0] > 0) {
                    drawNumber(x, y + 3, enemyData[j][0], 4);
                    drawImageAt(panelImages[31], x + 6, y);
                }
                x += 40;
                y++;
                drawSmallProgressBar(x, y + 3, 50, enemyData[j][0], 3, 1);
            }

            drawImageAt(panelImages[15], panelX + 165 - 15, panelY + 170 - 30);
        }
    }

    public final void drawTabs(int selectedTab) {
        int panelX = (screenWidth - 165) / 2;
        int panelY = (screenHeight - 170) / 2;
        int tabX = panelX;
        for (int j = 0; j < 5; j++) {
            if (j != selectedTab) {
                drawImageAt(panelImages[2], tabX, panelY + 6);
                drawImageWithFlags(panelImages[4 + j], tabX + panelImages[2].getWidth() / 2, panelY + 6 + 11, 3);
            }
            tabX += panelImages[2].getWidth();
        }
        // The selected tab is drawn after the others and 6 pixels higher, so it overlaps its
        // neighbours and appears raised.
        int selectedX = panelX + selectedTab * panelImages[2].getWidth();
        drawImageAt(panelImages[2], selectedX, panelY);
        drawImageWithFlags(panelImages[9 + selectedTab], selectedX + panelImages[2].getWidth() / 2, panelY + 11, 3);
        // The side arrows blink on even animFrame4 and appear only when a tab exists on that side.
        if (animFrame4 % 2 == 0) {
            if (selectedTab > 0) {
                drawImageAt(frameImages[10], selectedX - 9, panelY + 13);
            }
            if (selectedTab < 4) {
                drawImageAt(frameImages[11], selectedX + panelImages[2].getWidth() + 2, panelY + 13);
            }
        }
        drawPanel(panelX, panelY + 20, 165, 150, 0);
    }

    public final void drawSettingsMenu() {
        drawTabs(0);
        int[] stats = new int[8];
        // Shown values are integer-scaled. Example: baseAttack 23 appears as 23 / 5 = 4.
        stats[0] = baseAttack2 / 8;
        stats[1] = boostCount / 8;
        stats[2] = atkVal[0] / 3;
        stats[3] = baseAttack / 5;
        stats[4] = baseHp / 5;
        stats[5] = baseDefense / 2;
        stats[6] = agility / 8;
        stats[7] = statPoints;
        int panelX = (screenWidth - 165) / 2;
        int panelY = 20 + (screenHeight - 170) / 2;
        int boxX = panelX + 10;
        int rowY = panelY + 7;
        drawPanel(boxX, rowY, 144, 59, 1);
        int labelX = panelX + 30;
        rowY += 7;
        drawImageAt(panelImages[20], labelX, rowY);
        drawNumber(panelX + 165 - 40, rowY + 3, cursorLevel[0], 8);
        rowY += panelImages[20].getHeight() + 3;
        drawImageAt(panelImages[21], labelX, rowY);
        drawNumber(panelX + 165 - 40, rowY + 3, gold, 8);
        rowY += panelImages[21].getHeight() + 3;
        drawImageAt(panelImages[50], labelX, rowY);
        // "curMp/ammoCount" is composed right to left. ammoCount is right-aligned at numberX, the
        // slash goes 2 pixels left of it, and curMp ends 6 pixels left of the slash.
        int numberX = panelX + 165 - 40;
        int slashX = numberX - drawNumber(numberX, rowY + 3, ammoCount, 8);
        slashX -= 2;
        drawImageAt(frameImages[12], slashX, rowY + 3);
        drawNumber(slashX - 6, rowY + 3, curMp, 8);
        for (int j = 0; j < 8; j++) {
            int x = panelX + 10 + 77 * (j % 2);
            int y = panelY + 75 + 17 * (j / 2);
            drawImageAt(panelImages[23 + j], x, y);
            graphics.setColor(5208754);
            graphics.fillRect(x + panelImages[23].getWidth() + 3, y + 2, 20, 9);
            // Unspent statPoints blink in red. Only rows 0..6 get a selector icon.
            if (j == 7 && stats[j] > 0 && animFrame4 % 2 == 0) {
                graphics.setColor(0x00ff0000);
            } else {
                graphics.setColor(0);
            }
            graphics.drawRect(x + panelImages[23].getWidth() + 2, y + 1, 21, 10);
            drawNumber(x + panelImages[23].getWidth() + 4, y + 3, stats[j], 4);
            if (j < 7) {
                if (j == menuCursor && animFrame4 % 2 == 0) {
                    drawImageAt(panelImages[19], x + panelImages[23].getWidth() + 24, y + 2);
                } else {
                    drawImageAt(panelImages[18], x + panelImages[23].getWidth() + 24, y + 2);
                }
            }
        }
    }

}
