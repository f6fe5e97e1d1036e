package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData {

    public boolean active;
    public int mapWidth;
    public int mapHeight;
    public byte[] tileFlags;
    public short[] tileIds;
    public Image[] spriteImages;
    public Image[] iconImages;
    public Image[] effectImages;
    public static GameCanvas instance;
    public int[] saveSlots;
    public int tickCount;
    public int mapId;
    public int playerX;
    public int playerY;
    public int targetX;
    public int targetY;
    public int moveStep;
    public int cameraX;
    public int cameraY;
    public int levelWidth;
    public int levelHeight;
    public int enemyIndex;
    public int enemyTotal;
    public int turnCount;
    public int actionIndex;
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyHp;
    public int[] enemyType;
    public int[] enemyState;
    public int[] enemyFrame;
    public int[] enemyTimer;
    public int viewOffsetX;
    public int viewOffsetY;
    public int popupTimer;
    public int popupType;
    public int keyCode;
    public Image[] titleImages;
    public Image[] menuTextImages;
    public Image[] selectImages;
    public Image[] frameImages;
    public Image[] buttonImages;
    public Image[] logoImages;
    public int gold;
    public int experience;
    public int level;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int selectedHero;
    public int choiceIndex;
    public int menuCursor;
    public byte[] cursorPos;
    public int difficulty2;
    public int screenMode;
    public int[] heroSlots;
    public int fieldState;
    public int frameCount;
    public boolean firstRun;
    public Graphics graphics;
    public Font font;
    public int animFrame4;
    public int boxCols;
    public int fontHeight;
    public int lineHeight;
    public int introFrame;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public byte[][] cellStates;
    public int baseId;
    private static String[] stringTable;
    private int decodeIndex = 0;
    private Image splashImage;
    private long lastTime;
    private static int loadingStage;

    public final void setViewport(int cameraX, int cameraY) {
        this.cameraX = cameraX;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraX + this.screenWidth > this.levelWidth) {
            this.cameraX = this.levelWidth - this.screenWidth;
        }
        this.cameraY = cameraY;
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.cameraY + this.screenHeight > this.levelHeight) {
            this.cameraY = this.levelHeight - this.screenHeight;
        }
        return;
    }

    public final void scrollView(int direction, int amount) {
        if (this.screenMode != 9) {
            return;
        }
        switch (direction) {
            case 0: {
                this.cameraX -= amount;
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                }
                return;
            }
            case 1: {
                this.cameraX += amount;
                if (this.cameraX + this.screenWidth > this.levelWidth) {
                    this.cameraX = this.levelWidth - this.screenWidth;
                }
                return;
            }
            case 2: {
                this.cameraY -= amount;
                if (this.cameraY < 0) {
                    this.cameraY = 0;
                }
                return;
            }
            case 3: {
                this.cameraY += amount;
                if (this.cameraY + this.screenHeight > this.levelHeight) {
                    this.cameraY = this.levelHeight - this.screenHeight;
                }
                return;
            }
        }
        return;
    }

    public final void paint(Graphics graphics) {
        if (loadingStage < 1) {
            // while loading, restore one string table entry per frame
            if (this.decodeIndex < 20) {
                stringTable[this.decodeIndex] = unscramble(stringTable[this.decodeIndex]);
                this.decodeIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xFFFFFF);
            if (this.splashImage != null) {
                graphics.drawImage(this.splashImage, getWidth() / -2, getHeight() / -2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        if (!this.firstRun && !this.active) {
            this.graphics = graphics;
            graphics.setFont(this.font);
            if (this.animFrame4 < Integer.MAX_VALUE) {
                ++this.animFrame4;
            } else {
                this.animFrame4 = 0;
            }
            System.out.println("m_nGameStatus" + this.screenMode);
            switch (this.screenMode) {
                case 1: {
                    this.drawIntro();
                    break;
                }
                case 2: {
                    this.drawStatusScreen();
                    break;
                }
                case 3: {
                    this.drawSelectScreen();
                    break;
                }
                case 4: {
                    this.drawMainMenu2();
                    this.drawSaveSlots(0);
                    break;
                }
                case 5:
                case 6:
                case 22:
                case 23:
                case 24:
                case 25:
                case 29:
                case 30: {
                    if (this.difficulty2 == 0) {
                        this.drawMainMenu2();
                    } else {
                        this.render();
                    }
                    switch (this.screenMode) {
                        case 5: {
                            this.drawMenuItems();
                            break;
                        }
                        case 6: {
                            this.drawOptionsMenu();
                            break;
                        }
                        case 23: {
                            this.drawPageMenu();
                            break;
                        }
                        case 24: {
                            this.drawDialogFrame();
                            break;
                        }
                        case 25: {
                            this.drawStageSelect();
                            break;
                        }
                        case 29: {
                            this.drawDialog(0);
                            break;
                        }
                        case 30: {
                            this.drawDialog(1);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (this.screenMode == 22) {
                        int boxW = this.boxCols * 4;
                        int boxH = this.fontHeight + 10;
                        int boxX = (this.screenWidth - boxW) / 2;
                        int boxY = (this.screenHeight - boxH) / 2;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(boxX, boxY, boxW, boxH);
                        graphics.setColor(0xFF0000);
                        graphics.drawString("\u6682\u505c", this.centerX, this.centerY - this.fontHeight / 2, 17);
                        break;
                    }
                    this.drawSoftKeys(2);
                    break;
                }
                case 7:
                case 33: {
                    this.drawTitleScreen();
                    break;
                }
                case 9: {
                    if (this.fieldState == 0 || this.fieldState == 6) {
                        this.updateAll();
                    }
                    this.render();
                    break;
                }
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                case 20:
                case 26:
                case 27:
                case 32:
                case 34:
                case 100:
                case 102:
                case 103:
                case 104:
                case 105:
                case 114:
                case 115: {
                    this.render();
                    switch (this.screenMode) {
                        case 10: {
                            this.drawSettingsMenu();
                            this.drawImageAt(this.buttonImages[1], 1, this.screenHeight - this.buttonImages[1].getHeight() - 1);
                            break;
                        }
                        case 11: {
                            this.drawCharacterList();
                            this.drawImageAt(this.buttonImages[1], 1, this.screenHeight - this.buttonImages[1].getHeight() - 1);
                            break;
                        }
                        case 12: {
                            this.drawEquipPanel();
                            this.drawImageAt(this.buttonImages[1], 1, this.screenHeight - this.buttonImages[1].getHeight() - 1);
                            break;
                        }
                        case 13: {
                            this.drawTaskList();
                            this.drawImageAt(this.buttonImages[1], 1, this.screenHeight - this.buttonImages[1].getHeight() - 1);
                            break;
                        }
                        case 14: {
                            this.drawItemGrid();
                            this.drawImageAt(this.buttonImages[1], 1, this.screenHeight - this.buttonImages[1].getHeight() - 1);
                            break;
                        }
                        case 15: {
                            this.drawExtra();
                            break;
                        }
                        case 17: {
                            this.drawOverlay();
                            break;
                        }
                        case 18:
                        case 19:
                        case 34: {
                            this.drawBoard();
                            this.drawSoftKeys(4);
                            break;
                        }
                        case 20: {
                            this.drawMainMenu();
                            break;
                        }
                        case 26: {
                            this.drawInfoPanel();
                            break;
                        }
                        case 27: {
                            this.drawSaveSlots(1);
                            break;
                        }
                        case 32: {
                            this.drawNoticeDialog();
                            break;
                        }
                        case 100: {
                            this.drawDialogPanel();
                            break;
                        }
                        case 102: {
                            this.showTradeCombineMenu();
                            this.drawSoftKeys(6);
                            break;
                        }
                        case 103: {
                            this.showRepairMenu();
                            this.drawSoftKeys(6);
                            break;
                        }
                        case 104: {
                            this.showTradeMenu();
                            this.drawSoftKeys(6);
                            break;
                        }
                        case 105: {
                            this.showTaskMenu();
                            this.drawSoftKeys(6);
                            break;
                        }
                        case 114: {
                            this.drawItemList();
                            this.drawSoftKeys(6);
                            break;
                        }
                        case 115: {
                            this.drawDetailPanel();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 31: {
                    this.drawLevelIntro();
                    break;
                }
                default: {
                    break;
                }
            }
            if (this.fieldState > 0) {
                if (this.fieldState == 6 && this.screenMode != 22) {
                    ++this.frameCount;
                }
                this.drawMessage();
            }
            return;
        }
    }

    public final void startNewGame() {
        this.choiceIndex = 2;
        this.mapId = 131;
        this.moveCursor(11);
        this.endTurn();
        this.heroSlots[0] = this.selectedHero;
        this.resetPlayer();
        this.setState(115);
    }

    // Searches a 3-cell wide strip up to 6 cells away in the given direction for a usable tile.
    public final void findCellInDirection(int k) {
        int minX;
        int maxX;
        int minY;
        int maxY;
        byte refX = this.cursorPos[1];
        byte refY = this.cursorPos[0];
        switch (k) {
            case 0: {
                minX = refX - 1;
                maxX = refX + 1;
                minY = refY - 6;
                maxY = refY - 1;
                break;
            }
            case 1: {
                minX = refX - 1;
                maxX = refX + 1;
                minY = refY + 1;
                maxY = refY + 6;
                break;
            }
            case 2: {
                minX = refX - 6;
                maxX = refX - 1;
                minY = refY - 1;
                maxY = refY + 1;
                break;
            }
            case 3: {
                minX = refX + 1;
                maxX = refX + 6;
                minY = refY - 1;
                maxY = refY + 1;
                break;
            }
            default: {
                return;
            }
        }
        boolean found = false;
        for (int ty = minY; ty <= maxY; ++ty) {
            if (ty < 0 || 9 < ty) continue;
            int tx;
            for (tx = minX; tx <= maxX && tx >= 0 && 11 >= tx; ++tx) {
                byte type;
                if ((type = GameData.boardTiles[tx][ty]) != 0 && this.isTileAllowed(type)) {
                    found = true;
                    break;
                }
            }
            if (found && this.cellStates[tx][ty] == 1) {
                this.cursorPos[1] = (byte) tx;
                this.cursorPos[0] = (byte) ty;
                return;
            }
            found = false;
        }
    }

    public final boolean isTileAllowed(int tile) {
        byte type;
        if ((type = this.keyToSlot(GameData.tileInfo[tile - 1][0])) == 0) {
            return true;
        }
        if (this.baseId >= 13 && type == 1) {
            return true;
        }
        if (this.baseId >= 20 && type == 2) {
            return true;
        }
        if (this.baseId >= 27 && type == 4) {
            return true;
        }
        if (this.baseId >= 28 && type == 3) {
            return true;
        }
        return this.baseId >= 42 && type == 5;
    }

    public final void moveCursor3(int k) {
        int i;
        int hmax;
        int vmax;
        int range2min = -1;
        int range2max = 1;
        int[] dRay2 = new int[]{0, range2min, range2max};
        int cursorX = this.cursorPos[1];
        int cursorY = this.cursorPos[0];
        switch (k) {
            case 0: {
                --cursorY;
                hmax = 1;
                vmax = 3;
                break;
            }
            case 1: {
                ++cursorY;
                hmax = 1;
                vmax = 3;
                break;
            }
            case 2: {
                --cursorX;
                hmax = 3;
                vmax = 1;
                break;
            }
            case 3: {
                ++cursorX;
                hmax = 3;
                vmax = 1;
                break;
            }
            default: {
                return;
            }
        }
        for (int j = 0; j < vmax; ++j) {
            int x;
            if ((x = cursorX + dRay2[j]) < 0 || x >= 12) continue;
            for (i = 0; i < hmax; ++i) {
                int y;
                if ((y = cursorY + dRay2[i]) < 0 || y >= 10 || GameData.boardTiles[x][y] > 35 || this.cellStates[x][y] != 1) continue;
                this.cursorPos[1] = (byte) x;
                this.cursorPos[0] = (byte) y;
                return;
            }
        }
        return;
    }

    public final void drawBoard2() {
        int mapOffsetX = (this.screenWidth - this.mapWidth * 4) / 2;
        int mapOffsetY = (this.screenHeight - this.mapHeight * 5) / 2;
        this.graphics.setColor(0);
        this.graphics.fillRect(mapOffsetX, mapOffsetY, this.mapWidth * 4, this.mapHeight * 5);
        for (int y = 0; y < this.mapHeight; ++y) {
            for (int x = 0; x < this.mapWidth; ++x) {
                if (this.tileIds[y * this.mapWidth + x] == 152) {
                    this.drawFilledBox(mapOffsetX + x * 4, mapOffsetY + y * 5, 4, 7, 0xFFFFFF, 27779);
                }
                if (this.tileFlags[y * this.mapWidth + x] == 0) continue;
                this.drawFilledBox(mapOffsetX + x * 4, mapOffsetY + y * 5, 4, 5, 54015, 27779);
            }
        }
        this.graphics.setColor(0xFF0000);
        this.graphics.drawRect(mapOffsetX + this.cursorPos[2] * 4, mapOffsetY + this.cursorPos[3] * 5, 4, 5);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawRect(mapOffsetX - 1, mapOffsetY - 1, this.mapWidth * 4 + 2, this.mapHeight * 5 + 2);
    }

    public final void drawText(String s, int x, int y, int color) {
        this.graphics.setColor(color);
        this.graphics.drawString(s, x, y, 20);
    }

    public final void drawTextWithAlign(String s, int x, int y, int color, int anchor) {
        this.graphics.setColor(color);
        this.graphics.drawString(s, x, y, anchor);
    }

    public final void fillRectColor(int x, int y, int width, int height, int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(x, y, width, height);
    }

    public final void drawRectColor(int x, int y, int width, int height, int color) {
        this.graphics.setColor(color);
        this.graphics.drawRect(x, y, width, height);
    }

    public final int measureFittingChars(String str, int offset, int maxWidth) {
        if (str == null) {
            return 0;
        }
        int length = str.length();
        int fitCount = 0;
        char c = '\u0000';
        int totalWidth = 0;
        for (int i = offset; i < length; ++i) {
            c = str.charAt(i);
            totalWidth += this.font.charWidth(c);
            if (totalWidth > maxWidth) break;
            ++fitCount;
        }
        return fitCount;
    }

    public final int drawWrappedText(String text, int offset, int startX, int startY, int windowWidth, int windowHeight, int maxLines, int color) {
        return this.drawWrappedTextFull(text, offset, startX, startY, windowWidth, windowHeight, maxLines, color, 1);
    }

    // Lines break at the window width or at '|'; returns the offset of the first undrawn char, or -1.
    public final int drawWrappedTextFull(String text, int offset, int startX, int startY, int windowWidth, int windowHeight, int maxLines, int color, int alignMode) {
        if (text == null) {
            return -1;
        }
        text = text.trim();
        int textLen = text.length();
        if (textLen == 0 || offset > textLen - 1) {
            return -1;
        }
        if (maxLines < 0) {
            maxLines = 50;
        }
        char[] chars = text.toCharArray();
        int totalHeight = 0;
        int lineCount = 0;
        String[] lines = new String[maxLines];
        while (lineCount < maxLines && offset < textLen) {
            int lineLen = 0;
            for (; offset < textLen && (chars[offset] == ' ' || chars[offset] == '|'); ++offset) {
            }
            if (totalHeight + this.fontHeight > windowHeight) break;
            while (offset + lineLen < textLen) {
                if (this.font.charsWidth(chars, offset, ++lineLen) > windowWidth) {
                    --lineLen;
                    break;
                }
                if (chars[offset + lineLen - 1] != '|') continue;
                --lineLen;
                break;
            }
            lines[lineCount] = new String(chars, offset, lineLen);
            if (lineLen == 0) break;
            totalHeight += this.fontHeight;
            offset += lineLen;
            ++lineCount;
        }
        int drawY = (windowHeight - totalHeight) / 2;
        int drawX = 0;
        int anchor = 0;
        if (alignMode == 8) {
            drawX = startX + windowWidth;
            anchor = Graphics.RIGHT | Graphics.TOP;
        } else if (alignMode == 1) {
            drawX = startX + windowWidth / 2;
            anchor = Graphics.HCENTER | Graphics.TOP;
        } else {
            drawX = startX;
            anchor = Graphics.LEFT | Graphics.TOP;
            drawY = 0;
        }
        this.graphics.setColor(color);
        for (int i = 0; i < lineCount; ++i) {
            this.graphics.drawString(lines[i], drawX, startY + drawY, anchor);
            drawY += this.fontHeight + 1;
        }
        if (offset > textLen - 1) {
            offset = -1;
        }
        return offset;
    }

    public final void drawIntro() {
        if (this.introFrame < 10) {
            this.graphics.setColor(0xFFFFFF);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            int modifyX = (this.screenWidth - this.logoImages[0].getWidth()) / 2;
            int modifyY = (this.screenHeight - this.logoImages[0].getHeight()) / 2;
            this.graphics.drawImage(this.logoImages[0], modifyX, modifyY, 0);
        } else if (this.introFrame < 20) {
            this.graphics.setColor(0xFFFFFF);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.drawImage(this.logoImages[1], 5, 5, 0);
            int modifyX = (this.screenWidth - this.logoImages[2].getWidth()) / 2;
            int modifyY = (this.screenHeight - this.logoImages[2].getHeight()) / 2;
            this.graphics.setColor(0x020287);
            this.graphics.fillRect(0, modifyY + 21, this.screenWidth, 40);
            this.graphics.drawImage(this.logoImages[2], modifyX, modifyY - 1, 0);
        } else if (this.introFrame < 30) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            int modifyX = (this.screenWidth - this.logoImages[3].getWidth()) / 2;
            int modifyY = (this.screenHeight - this.logoImages[3].getHeight()) / 2;
            this.graphics.drawImage(this.logoImages[3], modifyX, modifyY, 0);
        } else if (this.introFrame == 30) {
            this.setState(2);
        }
        ++this.introFrame;
    }

    public final void drawMainMenu2() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawImageAt(this.titleImages[0], 0, 0);
        this.drawImageAt(this.titleImages[1], 0, 7);
        this.drawImageAt(this.titleImages[8], 62, 33);
        this.drawImageAt(this.titleImages[2], 0, 66);
        this.drawImageAt(this.titleImages[3], 39, 70);
    }

    public final void drawStatusScreen() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawImageAt(this.titleImages[0], 0, 0);
        this.drawImageAt(this.titleImages[2], 0, 112);
        this.drawImageAt(this.titleImages[4], 0, 212);
        boolean drawName = false;
        boolean drawLogo = false;
        boolean drawStar = false;
        switch (this.animFrame4) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                if (this.animFrame4 % 2 != 0) break;
                drawName = true;
                break;
            }
            case 6:
            case 9:
            case 12:
            case 13:
            case 16:
            case 17: {
                drawStar = true;
            }
            case 7:
            case 10: {
                drawName = true;
                drawLogo = true;
            }
        }
        if (this.animFrame4 > 19) {
            drawName = true;
            drawLogo = true;
            drawStar = true;
        }
        if (drawName) {
            this.drawImageAt(this.titleImages[1], 0, 7);
        }
        if (drawStar) {
            this.drawImageAt(this.titleImages[8], 62, 33);
        }
        if (drawLogo) {
            this.drawImageAt(this.titleImages[3], 39, 116);
        }
        if (this.animFrame4 >= 12 && this.animFrame4 <= 17) {
            int nImage = 5 + (this.animFrame4 - 12) / 2;
            this.drawImageWithFlags(this.titleImages[nImage], 63, 302, 36);
        }
        if (this.animFrame4 == 18 || this.animFrame4 == 19) {
            this.fillRectColor(0, 0, this.screenWidth, this.screenHeight, 0xFFFFFF);
        }
        if (this.animFrame4 > 19) {
            this.drawImageAt(this.titleImages[10], 42, 50);
            this.drawImageAt(this.titleImages[9], this.screenWidth - this.titleImages[9].getWidth(), 19);
            if (this.animFrame4 % 2 == 0) {
                this.drawImageWithFlags(this.titleImages[12], this.centerX, this.centerY + 90, 17);
            }
        }
    }

    public final void drawSelectScreen() {
        this.drawMainMenu2();
        int sy = 0;
        sy = 135;
        sy += this.menuCursor * 21;
        this.drawImageWithFlags(this.selectImages[2], this.centerX - 2, sy + 5, 17);
        this.drawImageWithFlags(this.selectImages[1], this.centerX, 135, 17);
        this.graphics.setClip(0, sy, this.screenWidth, 21);
        this.drawImageWithFlags(this.selectImages[0], this.centerX, 135, 17);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawImageWithFlags(this.titleImages[11], this.centerX, this.screenHeight - 3, 33);
    }

    public final void drawPanel(int xBegin, int yBegin, int width, int height, int type) {
        if (type == 0) {
            this.graphics.setClip(xBegin + 6, yBegin + 4, width - 11, height - 7);
            int imgWidth = this.frameImages[0].getWidth();
            int imgHeight = this.frameImages[0].getHeight();
            int countX = (width - 12) / imgWidth;
            int countY = (height - 8) / imgHeight;
            for (int cx = 0; cx <= countX; ++cx) {
                for (int cy = 0; cy <= countY; ++cy) {
                    this.drawImageAt(this.frameImages[0], xBegin + 6 + cx * imgWidth, yBegin + 4 + cy * imgHeight);
                }
            }
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        } else if (type == 1 || type == 4) {
            this.fillRectColor(xBegin + 6, yBegin + 4, width - 11, height - 7, 0x092746);
        } else if (type == 2) {
            this.fillRectColor(xBegin + 6, yBegin + 4, width - 11, height - 7, 0);
        } else if (type == 3) {
            this.fillRectColor(xBegin + 6, yBegin + 4, width - 11, height - 7, 0xCBF9FF);
        }
        int j = type <= 2 ? 1 : 2;
        this.drawNineSlice(this.frameImages[j], xBegin, yBegin, width, height, 10, 8, 10, 8);
    }

    // Draws the image as a frame of the given size: edges are tiled, corners drawn once.
    public final void drawNineSlice(Image image, int xBegin, int yBegin, int width, int height, int left, int top, int right, int bottom) {
        int i = width - left - right;
        int j = height - top - bottom;
        int nImageWidth = image.getWidth() - left - right;
        int nImageHeight = image.getHeight() - top - bottom;
        int x = 0;
        int y = 0;
        int w = nImageWidth;
        do {
            this.drawImageClipped(image, xBegin + left + x, yBegin, left, 0, w, top);
            this.drawImageClipped(image, xBegin + left + x, yBegin + height - bottom, left, top + nImageHeight, w, bottom);
            if ((x += nImageWidth) + nImageWidth <= i) continue;
            w = i - x;
        } while (x < i);
        int h = nImageHeight;
        do {
            this.drawImageClipped(image, xBegin, yBegin + top + y, 0, top, left, h);
            this.drawImageClipped(image, xBegin + width - right, yBegin + top + y, left + nImageWidth, top, right, h);
            if ((y += nImageHeight) + nImageHeight <= j) continue;
            h = j - y;
        } while (y < j);
        this.drawImageClipped(image, xBegin, yBegin, 0, 0, left, top);
        this.drawImageClipped(image, xBegin, yBegin + height - bottom, 0, top + nImageHeight, left, bottom);
        this.drawImageClipped(image, xBegin + width - right, yBegin, left + nImageWidth, 0, right, top);
        this.drawImageClipped(image, xBegin + width - right, yBegin + height - bottom, left + nImageWidth, top + nImageHeight, right, bottom);
    }

    public final void drawImageFrame(Image image, int x, int y, int frame, int size) {
        if (image == null) {
            return;
        }
        this.drawImageClipped(image, x, y, size * frame, 0, size, image.getHeight());
    }

    public final void drawImageRow(Image image, int x, int y, int row, int rowHeight) {
        if (image == null) {
            return;
        }
        this.drawImageClipped(image, x, y, 0, rowHeight * row, image.getWidth(), rowHeight);
    }

    public final void drawImageClipped(Image image, int x, int y, int sx, int sy, int width, int height) {
        this.graphics.setClip(x, y, width, height);
        this.drawImageAt(image, x - sx, y - sy);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public final void drawSaveSlots(int startIdx) {
        int slotHeight = 45;
        int panelHeight = 130;
        int xBegin = (this.screenWidth - 120) / 2;
        int yBegin = (this.screenHeight - panelHeight) / 2;
        this.drawPanel(xBegin, yBegin, 120, panelHeight, 0);
        if (startIdx == 1) {
            this.drawImageWithFlags(this.menuTextImages[21], this.centerX, yBegin + 10, 17);
        }
        int y = 0;
        for (int i = startIdx; i < 3; ++i) {
            int chosen = 0;
            chosen = i == this.menuCursor ? 1 : 0;
            if (i == 0) {
                this.drawButton(xBegin + 21, (yBegin + 12), 80, this.lineHeight + 4, null, chosen);
                this.drawImageAt(this.menuTextImages[6], xBegin + 40, yBegin + 15);
                continue;
            }
            y = yBegin + 29 + (i - 1) * slotHeight;
            int idx = (i - 1) * 4;
            String str = null;
            if (this.saveSlots[idx] > 0) {
                str = "\u7b49\u7ea7:" + this.saveSlots[idx + 2] + "|" + GameData.mapNames[this.saveSlots[idx + 1]];
            } else {
                str = "\u6ca1\u6709\u5b58\u6863";
            }
            this.drawButton(xBegin + 21, y, 80, slotHeight + 1, str, chosen);
        }
        this.drawSoftKeys(6);
    }

    public final void drawDialog(int idx) {
        int boxWidth = 200;
        int boxHeight = 220;
        if (idx == 0) {
            boxWidth = 220;
            boxHeight = 270;
        }
        int xBegin = (this.screenWidth - boxWidth) / 2;
        int yBegin = (this.screenHeight - boxHeight) / 2;
        this.drawPanel(xBegin - 5, yBegin, boxWidth + 10, boxHeight, 1);
        if (idx == 0) {
            this.drawWrappedText(GameData.dialogTexts[29], 0, xBegin, yBegin - 1, boxWidth, boxHeight, -1, 0xFFFFFF);
            return;
        }
        this.drawWrappedText(GameData.dialogTexts[30], 0, xBegin + 2, yBegin + 1, boxWidth - 4, boxHeight, -1, 0xFFFFFF);
    }

    public final void drawMenuItems() {
        int boxWidth = 110;
        int boxHeight = 125;
        int xBegin = (this.screenWidth - boxWidth) / 2;
        int yBegin = (this.screenHeight - boxHeight) / 2;
        this.drawPanel(xBegin, yBegin, boxWidth, boxHeight, 0);
        this.drawImageWithFlags(this.menuTextImages[1], this.centerX, yBegin - 20, 17);
        int hSpacing = 25;
        for (int i = 0; i < 4; ++i) {
            int x = xBegin + 29;
            int y = yBegin + 19 + i * hSpacing;
            if (i == this.menuCursor) {
                this.drawImageAt(this.frameImages[3], x - this.frameImages[3].getWidth() - 5, y - 2);
                this.drawImageAt(this.frameImages[3], x + 56, y - 2);
            }
            if (i < 3) {
                this.drawImageAt(this.menuTextImages[7 + i], x, y);
                continue;
            }
            this.drawImageAt(this.menuTextImages[11], x, y);
        }
    }

}
