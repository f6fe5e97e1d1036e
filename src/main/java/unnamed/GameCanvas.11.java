package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData {

    public boolean active;
    public int mapWidth;
    public int mapHeight;
    public byte[] tileFlags;
    public short[] tileIds;
    public short[] blockMap;
    public Image[] frameImages2;
    public Image[] tileImages;
    public Image[] menuImages;
    public Image[] buttonImages2;
    public Image[] effectImages;
    public Image[][] animFrames;
    public Image[] iconImages;
    public Image[] overlayImages;
    public int stage;
    public int mapId;
    public int animTimer2;
    public int tickCounter;
    public int cameraX;
    public int cameraY;
    public int levelWidth;
    public int levelHeight;
    public int visibleCols;
    public int visibleRows;
    public int frameCounter;
    public int countJ;
    public int[] decorX;
    public int[] decorY;
    public int[] slotValues;
    public int count;
    public int statusValue;
    public int pendingValue;
    public int state;
    public int stepCounter;
    public int phaseValue;
    public int waitCounter;
    public int modeValue;
    public Image[] bgImages;
    public Image[] uiImages;
    public Image[] itemImages;
    public Image[] enemyImages;
    public Image[] frameImages;
    public Image[] actorImagesAd;
    public Image[] actorImagesAe;
    public Image[] actorImagesAf;
    public Image[] labelImages;
    public Image[] boardImages;
    public Image[] npcImages;
    public Image[] shopImages;
    public int spareIndex;
    public int[][] enemyData;
    public int focusIndex;
    public int[] inventory;
    public int[] gridRowsW;
    public int[] gridRowsX;
    public int[] bridgeCosts;
    public int menuCursor;
    public int scrollTop;
    public byte[] cursorPos;
    public int screenMode;
    public int[] spriteKind;
    public int[] posX;
    public int[] posY;
    public int[] state2;
    public int[] actorHeights;
    public int[] spriteWidth;
    public int[] facing;
    public int[] actorHit;
    public int[] battleTimers;
    public int[] battleEffects;
    public int[] battleHits;
    public int[] battleDamage;
    public int[] battleRecovery;
    public int[] battleStatus;
    public int[] effectType;
    public int[] effectX;
    public int[] effectY;
    public int[] effectWidth;
    public int[] effectHeight;
    public int[] mapDataCb;
    public int[] effectTimer;
    public int[] cooldowns;
    public int fieldState;
    public Graphics graphics;
    public int animFrame4;
    public int boxCols;
    public int fontHeight;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public byte[][] byteTablesCV;
    public short[][] doorTable;
    private int seed;

    /**
     * Draws a button with a two-pixel border. The fill is highlighted only when value is 1. Any
     * value above 2 also draws a bar that overlaps the button's bottom 2 px and shows icon, number
     * and suffix.
     */
    public final void drawButton(int x, int y, int width, int height, String text, int value) {
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(3758208);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        if (value != 1) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(10612223);
        }
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        drawWrappedText(text, 0, x + 2, y, width - 2, height, -1, 0);
        if (value > 2) {
            int barY = y + height - 2;
            graphics.setColor(0);
            graphics.drawRect(x, barY, width, 17);
            graphics.setColor(3758208);
            graphics.drawRect(x + 1, barY, width - 2, 16);
            graphics.setColor(10612223);
            graphics.fillRect(x + 2, barY + 1, width - 3, 15);
            int digits = 1;
            int rest = value;
            while (rest / 10 > 0) {
                rest /= 10;
                digits++;
            }
            // The content width is taken as 30 px plus 6 px per digit. For value 125 that is 3
            // digits and 48 px, centred within width.
            int iconX = x + (width - (30 + 6 * digits)) / 2;
            drawImageAt(labelImages[6], iconX, barY + 2);
            int numberX = iconX + (labelImages[6].getWidth() + 1);
            drawNumber(numberX, barY + 5, value, 4);
            drawImageAt(labelImages[9], numberX + (6 * digits + 1), barY + 2);
            return;
        }
    }

    // Picks distinct pad keys from the decimal digits of a random value.
    public final void shuffleDigits(int length) {
        Object holder = null;
        long stamp = 0L;
        Object other = null;
        int seedValue;
        if ((seedValue = (int) randomLong()) < 0) {
            seedValue = -seedValue;
        }
        gridRowsW[8] = length;
        int[] keys = new int[12];
        keys[1] = 1;
        keys[2] = 2;
        keys[3] = 3;
        keys[4] = 4;
        keys[5] = 5;
        keys[6] = 6;
        keys[7] = 7;
        keys[8] = 8;
        keys[9] = 9;
        keys[10] = 10;
        keys[11] = 11;
        int[] pool = keys;
        for (int i = 0; i < length; i++) {
            int divisor = 1;
            if (i > 0) {
                for (int k = 0; k < i; k++) {
                    divisor *= 10;
                }
            }
            int quotient;
            int slot;
            // Digit i of the seed picks a start slot; taken slots hold -1, so it probes forward
            // and wraps at 12. With seed 4755 and length 3, the digits 5, 5, 7 give keys 5, 6, 7.
            // Slots 10 and 11 can only be reached by probing.
            for (slot = (quotient = seedValue / divisor) % 10; pool[slot] < 0; slot = (slot + 1) % 12) {}
            gridRowsW[i] = pool[slot];
            pool[slot] = -1;
        }
        for (int i = 0; i < 9; i++) {
            gridRowsX[i] = 0;
        }
    }

    public final void grantReward() {
        int id = randomInt(15);
        int n = randomInt(5) + 1;
        this.inventory[id] += n;
        showMessage(new StringBuffer(String.valueOf(getItemName(id))).append(n).append("个获得").toString(), 3);
    }

    /**
     * Draws a 3-column by 4-row pad of 16x15 keys on a 21x18 grid, 58 px wide. A style above 0
     * adds a title image above it, and an 8-cell progress bar sits to its right.
     */
    public final void drawNumberPad(int style, int digits) {
        int x = (screenWidth - 58) / 2;
        int y = 30 + (screenHeight - 99) / 2;
        int w = 0;
        int h = 0;
        if (style > 0) {
            int titleX = x + (58 - actorImagesAf[style + 3].getWidth()) / 2;
            drawImageAt(actorImagesAf[style + 3], titleX, y - 14);
        }
        for (int i = 0; i < 12; i++) {
            int keyX = x + 21 * (i % 3);
            int keyY = y + 18 * (i / 3);
            int id;
            // Pad positions 0-9 show keys 1-10, position 10 shows key 0 and position 11 shows key
            // 11. This key id indexes both the label image and bridgeCosts.
            if (i < 10) {
                id = i + 1;
            } else if (i == 10) {
                id = 0;
            } else {
                id = 11;
            }
            if (this.bridgeCosts[id] > 0) {
                drawImageAt(actorImagesAf[1], keyX, keyY);
            } else {
                drawImageAt(actorImagesAf[0], keyX, keyY);
            }
            int labelX = keyX + (16 - frameImages[id].getWidth()) / 2;
            int labelY = keyY + (15 - frameImages[id].getHeight()) / 2;
            drawImageAt(frameImages[id], labelX, labelY);
        }
        int barX = x + 64;
        for (int i = 7; i >= 0; i--) {
            // Bar cell 0 is drawn at the bottom, so the bar fills upward as digits are entered.
            int barY = y - 1 + 9 * (7 - i);
            if (i < digits) {
                drawImageAt(actorImagesAf[3], barX, barY);
            } else {
                drawImageAt(actorImagesAf[2], barX, barY);
            }
        }
    }

    /**
     * Runs the memory-pad sequence as a state machine on menuCursor: 0 shows the sequence, 1 waits
     * for input, 2 checks the latest key, 3 is success and 4 is failure.
     */
    public final void drawCardSequence() {
        int[] oldBridgeCosts = new int[12];
        if (menuCursor == 0) {
            for (int i = 0; i < 12; i++) {
                bridgeCosts[i] = 0;
            }
            // bridgeCosts is cleared every frame, so each key stays lit for only the single even
            // frame that sets it.
            if (animFrame4 < 5) {
                drawNumberPad(0, 0);
                return;
            } else if (animFrame4 == 5) {
                drawNumberPad(1, 0);
                return;
            } else if (animFrame4 == 6) {
                drawNumberPad(0, 0);
                return;
            } else if (animFrame4 == 7) {
                drawNumberPad(1, 0);
                return;
            } else if (animFrame4 % 2 == 1) {
                drawNumberPad(0, 0);
                // The last key is lit at frame 6 + 2 * length, and input opens on the odd frame
                // after it. With length 3, keys light at frames 8, 10 and 12, and input starts at
                // 13.
                if (animFrame4 == 7 + gridRowsW[8] * 2) {
                    menuCursor = 1;
                }
                return;
            } else {
                int index = (animFrame4 - 8) / 2;
                bridgeCosts[gridRowsW[index]] = 1;
                drawNumberPad(0, 0);
                return;
            }
        } else if (menuCursor < 3) {
            int i = 0;
            if (menuCursor == 2) {
                // gridRowsX[8] already counts the key just entered, so the key to check is at
                // count - 1. A wrong key is dropped from the count before the failure screen.
                int index = gridRowsX[8] - 1;
                if (gridRowsX[index] == gridRowsW[index]) {
                    i = 2;
                } else {
                    i = 1;
                    gridRowsX[8]--;
                }
                // Goes back to waiting; the branches below move on to 3 or 4 when the check ends
                // the round.
                menuCursor = 1;
            }

            if (i == 2) {
                if (gridRowsX[8] == gridRowsW[8]) {
                    drawNumberPad(0, gridRowsX[8]);
                    menuCursor = 3;
                    // From here on gridRowsW[8] no longer holds the length. It counts the ticks of
                    // the result animation.
                    gridRowsW[8] = 0;
                } else {
                    drawNumberPad(2, gridRowsX[8]);
                }
            } else if (i == 1) {
                drawNumberPad(0, gridRowsX[8]);
                menuCursor = 4;
                gridRowsW[8] = 0;
            } else {
                // Every third frame draws an empty bar, so the entered digits blink while input is
                // awaited.
                if (animFrame4 % 3 == 2) {
                    drawNumberPad(0, 0);
                } else {
                    drawNumberPad(0, gridRowsX[8]);
                }
            }
            return;
        } else if (menuCursor == 3) {
            if (animFrame4 % 3 == 2) {
                // Lit keys are saved and cleared so that this frame draws every key unlit, then
                // restored so the next frame still shows them.
                for (int i = 0; i < 12; i++) {
                    oldBridgeCosts[i] = bridgeCosts[i];
                    bridgeCosts[i] = 0;
                }
                drawNumberPad(3, gridRowsX[8]);
                for (int i = 0; i < 12; i++) {
                    bridgeCosts[i] = oldBridgeCosts[i];
                }
                gridRowsW[8]++;
                // After four blink ticks the skill is applied at the tile under the player's
                // horizontal centre, 10 px above its feet, and state 9 resumes.
                if (gridRowsW[8] > 3) {
                    applySkill((posX[0] + spriteWidth[0] / 2) / 20, (posY[0] - 10) / 20, true);
                    setState(9);
                }
            } else {
                drawNumberPad(3, gridRowsX[8]);
            }
            return;
        } else if (menuCursor == 4) {
            if (animFrame4 % 2 == 1) {
                for (int i = 0; i < 12; i++) {
                    oldBridgeCosts[i] = bridgeCosts[i];
                    bridgeCosts[i] = 0;
                }
                drawNumberPad(0, 0);
                for (int i = 0; i < 12; i++) {
                    bridgeCosts[i] = oldBridgeCosts[i];
                }
                gridRowsW[8]++;
                // Failure ends after three flashes.
                if (gridRowsW[8] > 2) {
                    setState(9);
                }
            } else {
                drawNumberPad(4, gridRowsX[8]);
            }
        }
    }

    /**
     * The first two calls show the intro image, because scrollTop counts up to 2 and then stays
     * there. Later calls draw the 12x10 grid.
     */
    public final void drawBoard() {
        this.drawPanel(0, 0, screenWidth, screenHeight, 0);

        int row = 0;
        int column = 0;
        int x = (screenWidth - 120) / 2;
        int y = 20 + (screenHeight - 120) / 2;

        int t = 0;
        int n = 0;
        if (scrollTop != 0 && scrollTop != 1) {
            drawImageAt(boardImages[1], x, y);
            for (int j = 0; j < 12; j++) {
                for (int k = 0; k < 10; k++) {
                    // A cell value is a 1-based index into doorTable and mapNames, and 0 is an
                    // empty cell. The cell under cursorPos (x in [0], y in [1]) supplies the name
                    // shown and is hidden on even frames to make it blink.
                    byte cell = byteTable[j][k];
                    if (j == cursorPos[1] && k == cursorPos[0]) {
                        n = cell - 1;
                        if (animFrame4 % 2 == 0) {
                            continue;
                        }
                    }
                    byte m = byteTablesCV[j][k];

                    if (cell != 0) {
                        int tx = x + 15 + k * 9;
                        int ty = y + 7 + j * 8;
                        short desId = doorTable[cell - 1][0];
                        int virtual = 0;
                        // Frame choice: 3 marks the current map, and 1 is added when keyToSlot
                        // finds no slot. Cells not marked 1 in byteTablesCV use frame 2.
                        if (m == 1) {
                            virtual = desId == this.mapId ? 3 : 0;
                            if (keyToSlot(desId) == -1) {
                                ++virtual;
                            }
                        } else {
                            virtual = 2;
                        }
                        drawFrame(boardImages[2], tx, ty, virtual, 10);
                    }
                }
            }
        } else {
            this.drawImageWithFlags(boardImages[0], centerX, y, 17);
        }

        int boxWidth = boxCols * 6;
        int boxHeight = fontHeight + 8;
        this.drawButton((screenWidth - boxWidth) / 2, y - boxHeight - 25, boxWidth, boxHeight, mapNames[n], 0);
        if (this.scrollTop < 2) {
            this.scrollTop++;
        }
    }

    public final void drawOverlay() {
        this.drawPanel(0, 0, screenWidth, screenHeight, 0);
        if (this.menuCursor == 0) {
            this.drawBoard();
        } else if (this.menuCursor == 1) {
            this.drawBoard2();
        }
        // 36 equals Graphics.BOTTOM | Graphics.LEFT and 40 equals Graphics.BOTTOM |
        // Graphics.RIGHT, so the hints sit in the bottom corners.
        if (this.enemyData[2][0] > 1) {
            int y = this.screenHeight - 5;
            this.drawImageWithFlags(this.frameImages[10], 5, y, 36);
            this.drawImageWithFlags(this.actorImagesAe[0], 5 + this.frameImages[10].getWidth() + 2, y, 36);
            this.drawImageWithFlags(this.frameImages[11], screenWidth - 5 - 2 - this.actorImagesAe[1].getWidth(), y, 40);
            this.drawImageWithFlags(this.actorImagesAe[1], (this.screenWidth - 5), y, 40);
        }
    }

    public final void drawMap() {
        int id = this.animTimer2;
        // While the player is in states 19-22 on field screen 9, even frames set id to -1 so that
        // no background layer is drawn.
        if (this.screenMode == 9 && this.fieldState == 0 && 19 <= this.state2[0] && this.state2[0] <= 22
                && this.animFrame4 % 2 == 0) {
            this.fillRectColor(0, 0, screenWidth, screenHeight, 0);
            id = -1;
        }
        this.graphics.setColor(250865);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The background scrolls at two thirds of the camera speed. With cameraX 90 it is offset
        // by 60.
        int x = (cameraX * 2 / 3);
        switch (id) {
            case 1:
            case 2:
            case 3:
            case 4: {
                // The horizon lies 193 px above the level bottom. Sky colour fills above it, and
                // the two strips are stacked 47 px apart. Starting each row at -(x % width) keeps
                // the tiling seamless while it scrolls.
                int h = this.levelHeight - 193;
                int color = this.animTimer2 <= 2 ? 250865 : 2622219;
                if (this.cameraY < h) {
                    this.graphics.setColor(color);
                    this.graphics.fillRect(0, 0, screenWidth, h - this.cameraY);
                }
                if (h < this.cameraY + this.screenHeight) {
                    int mx = this.menuImages[0].getWidth();
                    for (int i = -(x % mx); i < screenWidth; i += mx) {
                        this.drawImageAt(this.menuImages[0], i, h - this.cameraY);
                    }
                }
                h += 47;
                if (h < this.cameraY + this.screenHeight) {
                    int mx = this.menuImages[1].getWidth();
                    for (int i = -(x % mx); i < screenWidth; i += mx) {
                        this.drawImageAt(this.menuImages[1], i, h - this.cameraY);
                    }
                }
                break;
            }
            case 5: {
                int mx = this.menuImages[0].getWidth();
                int my1 = this.menuImages[0].getHeight();
                // The vertical repeat period is both images' heights combined, so the pair tiles
                // the whole screen.
                int my2 = my1 + this.menuImages[1].getHeight();

                for (int i = -(x % mx); i < screenWidth; i += mx) {
                    for (int j = -(cameraY % my2); j < screenHeight; j += my2) {
                        this.drawImageAt(this.menuImages[0], i, j);
                        this.drawImageAt(this.menuImages[1], i, j + my1);
                    }
                }
                break;
            }
            case 6: {
                int mx = 0;
                int my = 0;
                int h = this.levelHeight - 204 - 46;
                if (this.cameraY < h) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, screenWidth, h - this.cameraY);
                }

                for (int i = 0; i <= this.levelWidth; i += 120) {
                    this.drawImageAt(this.menuImages[1], i, h);
                }

                int rest;
                if ((rest = this.levelHeight - (h + 204)) > 0) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, (this.screenHeight - rest), this.screenWidth, rest);
                }
                break;
            }
            default:
                break;
        }

        int mx = 0;
        // Tiles are 20 px. mx1/my1 give the first visible tile and mx2/my2 its pixel offset, which
        // is zero or negative. With cameraX 47, the first column is 2 and is drawn at x = -7.
        int mx1 = this.cameraX / 20;
        int my1 = this.cameraY / 20;
        int mx2 = (mx1 * 20) - this.cameraX;
        int my2 = (my1 * 20) - this.cameraY;
        int area = this.mapWidth * this.mapHeight;
        for (int i = 0; i < this.visibleRows; i++) {
            for (int j = 0; j < this.visibleCols; j++) {
                int index;
                if ((index = (my1 + i) * this.mapWidth + (mx1 + j)) <= area - 1) {
                    short block;
                    // The high nibble of a blockMap entry is its type and the low 12 bits its
                    // handler. Type 2 gets a two-frame blinking marker when canMoveTo allows the
                    // handler, except on screen 8.
                    if (this.screenMode != 8
                            && ((block = this.blockMap[index]) & 0xf000) >> 12 == 2
                            && canMoveTo(block & 0xfff)) {
                        this.drawImageWithFlags(
                                this.actorImagesAd[14 + this.animFrame4 % 2],
                                mx2 + j * 20 + 10,
                                my2 + i * 20 + 20, 33);
                    }
                    byte tile;
                    // A tileFlags value of 0 and a tileIds value of 255 both mean an empty cell.
                    if ((tile = this.tileFlags[index]) != 0 && this.frameImages2[tile] != null) {
                        int tx = mx2 + j * 20;
                        int ty = my2 + i * 20;
                        if ((tx >= this.cameraX && ty >= this.cameraY) || (tx < this.cameraX + this.screenWidth && ty < this.cameraY + this.screenHeight)) {
                            this.drawImageAt(this.frameImages2[tile], tx, ty);
                        }
                    }
                    short overlay;
                    if ((overlay = this.tileIds[index]) != 255 && this.tileImages[overlay] != null) {
                        int ty = my2 + i * 20;
                        // Overlays with ids below 60 are drawn 2 px lower than the tile grid.
                        if (overlay < 60) {
                            ty += 2;
                        }
                        int tx = mx2 + j * 20;
                        int drawY = ty;
                        if ((tx >= this.cameraX && drawY >= this.cameraY) || (tx < this.cameraX + this.screenWidth && drawY < this.cameraY + this.screenHeight)) {
                            this.drawImageAt(this.tileImages[overlay], tx, drawY);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < this.countJ; i++) {
            int tx = this.decorX[i] - this.cameraX;
            int ty = this.decorY[i] - this.cameraY;
            if ((tx >= this.cameraX && ty >= this.cameraY) || (tx < this.cameraX + this.screenWidth && ty < this.cameraY + this.screenHeight)) {
                this.drawImageAt(this.frameImages2[this.count], tx, ty);
            }
        }
    }

    /**
     * Sprites are drawn only in scenes of type 2. The hint is drawn last so that it covers
     * everything else.
     */
    public final void render() {
        this.drawMap();
        if (this.getSceneType(this.screenMode) == 2) {
            this.updateHitTargets();
            this.drawSprites();
        }
        this.drawEffects();
        this.drawHud();
        if (this.focusIndex != -1
                && this.fieldState == 0
                && this.screenMode == 9) {
            this.drawHint(this.focusIndex);
        }
    }

    public final void drawHint(int id) {
        int y = this.fontHeight + 20;
        y = screenHeight - y;
        this.drawPanel(0, y, screenWidth, this.fontHeight + 20, 1);
        this.drawWrappedText(npcNames[id], 0, 5, y, screenWidth - 10, this.fontHeight + 20, 1, 0xffff00);
    }

    public final void drawSprites() {
        this.drawCharacter();
        for (int i = 1; i < stage; i++) {
            if (this.state2[i] != 0) {
                int tx = this.posX[i];
                int ty = this.posY[i];
                if (tx < this.cameraX + this.centerX) {
                    tx += 20;
                } else {
                    tx -= 20;
                }

                // The test point is moved 20 px toward the screen centre, so an actor that starts
                // up to 20 px outside the view still counts as visible.
                if (tx >= this.cameraX && ty >= this.cameraY && tx < this.cameraX + this.screenWidth && ty < this.cameraY + this.screenHeight) {
                    this.drawUnit(i);
                }
            }
        }
        for (int i = 0; i < 15; i++) {
            this.drawItem(i);
        }
    }

    public final void drawPlayerSprite(int animId, int reverse) {
        if (this.facing[0] == 1) {
            this.drawSpriteFrame(this.buttonImages2, animId, this.posX[0], -reverse, this.spriteWidth[0], this.posY[0], 0, this.facing[0]);
        } else {
            this.drawSpriteFrame(this.buttonImages2, animId, this.posX[0], -reverse, this.spriteWidth[0], this.posY[0], 0, this.facing[0]);
        }
    }

    public final void drawPlayerFrame(int animId, int reverse, int frame) {
        if (this.facing[0] == 1) {
            this.drawSpriteFrame(this.buttonImages2, animId, this.posX[0], -reverse, this.spriteWidth[0], this.posY[0], 0, frame);
        } else {
            this.drawSpriteFrame(this.buttonImages2, animId, this.posX[0], -reverse, this.spriteWidth[0], this.posY[0], 0, frame);
        }
    }

    public final void drawActorFrame(int actorId, int animId, int reverse) {
        int id = this.spriteKind[actorId];
        this.drawSpriteFrame(this.animFrames[id], animId, this.posX[actorId], -reverse, this.spriteWidth[actorId], this.posY[actorId], 0, this.facing[actorId]);
    }

    public final void drawActor(int actorId, int animId, int reverse, int frame) {
        int id = this.spriteKind[actorId];
        this.drawSpriteFrame(this.animFrames[id], animId, this.posX[actorId], -reverse, this.spriteWidth[actorId], this.posY[actorId], frame, this.facing[actorId]);
    }

    public final void drawActorAt(int actorId, int animId, int deltaX, int deltaY) {
        int id = this.spriteKind[actorId];
        int x = this.posX[actorId] - this.cameraX;
        int y = this.posY[actorId] - this.cameraY;
        this.drawSetFrame(this.animFrames[id], animId, x - deltaX, y + deltaY, 36);
    }

    public final void drawActorAlt(int animId, int reverse, int frame) {
        if (this.facing[0] == 1) {
            this.drawSpriteFrame(this.buttonImages2, animId, this.posX[0], -reverse, this.spriteWidth[0], this.posY[0], frame, this.facing[0]);
        } else {
            this.drawSpriteFrame(this.buttonImages2, animId, this.posX[0], -reverse, this.spriteWidth[0], this.posY[0], frame, this.facing[0]);
        }
    }

    /**
     * Other actors move before the player. The tile trigger then reads the player's updated
     * position.
     */
    public final void updateAll() {
        for (int i = 1; i < this.stage; i++) {
            this.updateSprite(i);
        }

        this.updatePlayer();
        this.checkTileTrigger();

        for (int i = 0; i < 15; i++) {
            this.updateEffect(i);
        }

        this.updateEffects();

        if (this.screenMode == 9) {
            this.updateTriggers();
            this.advanceAnimFrame();
        }
    }

    public final void checkTileTrigger() {
        // Samples the tile under the player's horizontal centre, 5 px above posY, where posY is
        // the foot line. Both axes are bounds-checked so the index stays inside blockMap.
        int ix = (this.posX[0] + this.spriteWidth[0] / 2) / 20;
        int iy = (this.posY[0] - 5) / 20;
        if (ix >= 0 && this.mapWidth - 1 >= ix) {

            if (iy >= 0 && this.mapHeight - 1 >= iy) {

                short info = this.blockMap[(iy * this.mapWidth + ix)];
                int type = (info & 0xf000) >> 12;
                int handler = info & 0xfff;
                switch (type) {
                    case 1:
                        if (handler == 2) {
                            this.obtainTreasure(ix, iy);
                        } else if (handler == 3) {
                            this.obtainKey(ix, iy);
                        }

                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * battleTimers holds the effect kind (0 means a free slot) and battleStatus its age in ticks.
     * Kind 1 lives 2 ticks, and kinds 2 and 3 live 3 ticks, before the slot is freed.
     */
    public final void updateEffects() {
        int limit = 0;
        int dx = 0;
        int dy = 0;
        for (int i = 0; i < 15; i++) {
            if (this.battleTimers[i] != 0) {
                this.battleStatus[i]++;
                switch (this.battleTimers[i]) {
                    case 1:
                        limit = 2;
                        if (this.battleStatus[i] == 2) {
                            dx = 1;
                            dy = 1;
                        }
                        break;
                    case 2:
                        limit = 3;
                        if (this.battleStatus[i] == 2) {
                            dx = 6;
                            dy = 1;
                        } else if (this.battleStatus[i] == 2) {
                            dx = 9;
                            dy = 5;
                        }
                        break;

                    case 3:
                        limit = 3;
                        dy = 4;
                        break;

                    default:
                        this.battleTimers[i] = 0;
                        break;
                }

                if (this.battleStatus[i] > limit) {
                    this.battleTimers[i] = 0;
                } else {
                    // Effects drift by dx in the direction stored in battleRecovery (1 means +x)
                    // and rise by dy.
                    this.battleEffects[i] += (this.battleRecovery[i] == 1 ? dx : -dx);
                    this.battleHits[i] -= dy;
                }
            }
        }
    }

    public final void drawEffects() {
        for (int i = 0; i < 15; i++) {
            if (this.battleTimers[i] != 0) {
                switch (this.battleTimers[i]) {
                    case 1:
                    case 2:
                        // spawnEffect starts the age at 0, so drawing before the first update
                        // would otherwise pick a frame one too low.
                        if (this.battleStatus[i] < 1) {
                            this.battleStatus[i] = 1;
                        }

                        int iframe = -1;
                        if (this.battleTimers[i] == 1 && this.battleStatus[i] <= 2) {
                            iframe = 37 + this.battleStatus[i] - 1;
                        } else if (this.battleTimers[i] == 2 && this.battleStatus[i] <= 3) {
                            iframe = 41 + this.battleStatus[i] - 1;
                        }
                        if (iframe != -1) {
                            this.drawSpriteFrame(this.effectImages, iframe, this.battleEffects[i], 0, this.spriteWidth[0], this.battleHits[i], 0, this.battleRecovery[i]);
                        }
                        break;

                    case 3:
                        // A damage of 0 or less draws a fixed image instead of a number.
                        if (this.battleDamage[i] > 0) {
                            this.drawNumberWithImage(this.battleDamage[i], 0, this.battleEffects[i] - this.cameraX, this.battleHits[i] - this.cameraY - 10, 1, this.actorImagesAd[30], 9);
                            break;
                        }
                        this.drawImageWithFlags(this.actorImagesAd[31], this.battleEffects[i] - this.cameraX, this.battleHits[i] - this.cameraY - 10, 17);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public final void spawnEffect(int id, int type, int value) {
        int index = -1;

        // Takes the first free of 15 slots. When all are busy, the effect is dropped without
        // notice.
        for (int i = 0; i < 15; i++) {
            if (this.battleTimers[i] == 0) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return;
        }

        int r = index;

        int eh = 0;
        int ex = 0;
        switch (type) {
            case 1:
                ex = 7;
                eh = -1;
                break;
            case 2:
                ex = 20;
                break;
            case 3:
                ex = -10;
                eh = this.actorHeights[id] + 6;
                break;
            // An unknown type returns before the slot is written, so the slot stays free.
            default:
                return;
        }
        this.battleTimers[r] = type;
        this.battleRecovery[r] = this.facing[id];
        this.battleDamage[r] = value;
        this.battleStatus[r] = 0;

        // Kind 3 is centred on the actor, 6 px above its height. The other kinds are placed ex px
        // ahead or behind according to facing.
        if (type == 3) {
            this.battleEffects[index] = this.posX[id] + this.spriteWidth[id] / 2;
        } else {
            this.battleEffects[index] = this.posX[id] + (this.battleRecovery[r] == 1 ? -ex : ex);
        }
        this.battleHits[index] = this.posY[id] - eh;
    }

    public final void updateTriggers() {
        // Hits are not resolved while the player is in state 0, 24, 25 or 29, or while the game
        // state is 24.
        if (this.state2[0] != 0 && this.state2[0] != 24 && this.state2[0] != 29 && this.state2[0] != 25) {
            if (this.state == 24) {
                return;
            }

            this.processAttacks();
            this.checkCollisions();
        }
    }

    public final void checkCollisions() {
        for (int i = 0; i < 15; i++) {
            if (this.cooldowns[i] == 0) {
                continue;
            }

            int type = this.effectType[i];
            int focusStart = 1;
            int focusEnd = this.stage;
            // Hitbox types above 3 test only the player (index 0); the others test actors 1 to
            // stage-1. In state 24 the return ends the whole scan, not just this hitbox.
            if (type > 3) {
                focusStart = 0;
                focusEnd = 1;
                if (this.state == 24) {
                    return;
                }
            }
            int w = this.effectWidth[i];
            int h = this.effectHeight[i];
            int x = this.effectX[i];
            int y = this.effectY[i];

            for (int j = focusStart; j < focusEnd; j++) {
                if (this.state2[j] == 0) {
                    continue;
                }

                int tw = this.spriteWidth[j];
                int th = this.actorHeights[j];
                int tx = this.posX[j];
                // An actor's box runs from posY - height up to posY, with posY as the foot line.
                int ty = this.posY[j] - th;
                // Actors in states 5, 30, 31 and 34 are never hit.
                if ((tx + tw < x || x + w < tx || ty + th < y || y + h < ty) || this.state2[j] == 30
                        || this.state2[j] == 5 || this.state2[j] == 34 || this.state2[j] == 31) {
                    continue;
                }
                this.actorHit[j] = 1;
                this.attack(this.mapDataCb[i], j, 0);
                // For type 9, effectTimer is set only on the first hit, before cooldowns becomes
                // 2.
                if (this.effectType[i] == 9 && this.cooldowns[i] != 2) {
                    this.effectTimer[i] = 1;
                }

                this.cooldowns[i] = 2;
            }

        }
    }
}
