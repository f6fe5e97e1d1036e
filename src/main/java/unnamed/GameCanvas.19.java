package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData {
  public final void drawCharacter() {
    // This frame is drawn before the state-24 check below, so it stays visible on ticks where the
    // player is skipped.
    if (activeSprites > 0) {
      int
          footY = -actorHeights[0] - 6;
      if (animFrame4 % 2 == 0)
        footY -= 2;

      drawSpriteFrame(actorImages, 29,
          posX[0], 3, spriteWidth[0],
          posY[0], footY, facing[0]);
    }
    int frameMod;
    // In state 24 the player is skipped on every even counter value, so it shows only on
    // alternating ticks.
    if (state == 24 && counter % 2 == 0)
      return;
    // Many states alternate between two frames by the parity of actorHit[0]. Any odd value,
    // negative ones included, takes the second frame.
    frameMod = actorHit[0] % 2;
    // Unknown state2 values draw nothing. Within each state, actorHit[0] selects the step, and
    // unlisted steps draw nothing.
    switch (state2[0]) {
      default:
        return;

      case 2: // '\002'
        if (frameMod == 0)
          drawPlayerSprite(9, 10);
        else
          drawPlayerSprite(10, 10);
        return;

      case 1: // '\001'
        if (frameMod == 0)
          drawPlayerSprite(7, 12);
        else
          drawPlayerSprite(8, 12);
        return;

      case 4: // '\004'
        switch (actorHit[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(19, 3);
            break;

          case 2: // '\002'
            drawPlayerSprite(20, 4);
            break;

          case 3: // '\003'
          case 4: // '\004'
          case 5: // '\005'
          case 6: // '\006'
            drawPlayerSprite(21, 9);
            break;

          case 7: // '\007'
            drawPlayerSprite(20, 4);
            break;

          case 8: // '\b'
            drawPlayerSprite(8, 12);
            break;
        }
        return;

      case 5: // '\005'
      case 34: // '"'
        if (frameMod == 0)
          drawPlayerFrame(52, 1, 1);
        else
          drawPlayerFrame(53, 1, 1);
        return;

      case 6: // '\006'
        switch (actorHit[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(14, 5);
            break;

          case 2: // '\002'
            drawPlayerSprite(15, 10);
            break;

          case 3: // '\003'
            drawPlayerSprite(16, 9);
            break;

          case 4: // '\004'
            drawPlayerSprite(17, 6);
            break;

          case 5: // '\005'
            drawSpriteFrame(effectImages, 39,
                posX[0], -6, spriteWidth[0],
                posY[0], 6, facing[0]);
            drawPlayerSprite(17, 6);
            break;

          case 6: // '\006'
            drawSpriteFrame(effectImages, 40,
                posX[0], -8, spriteWidth[0],
                posY[0], 9, facing[0]);
            drawPlayerSprite(18, 5);
            break;

          case 7: // '\007'
            drawSpriteFrame(effectImages, 39,
                posX[0], -6, spriteWidth[0],
                posY[0], 8, facing[0]);
            drawPlayerSprite(4, 5);
            break;
        }
        return;

      case 7: // '\007'
      case 32: // ' '
        switch (actorHit[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(4, 6);
            break;

          case 2: // '\002'
            drawPlayerSprite(5, 5);
            break;

          case 3: // '\003'
            drawPlayerSprite(14, 7);
            break;

          case 4: // '\004'
            drawPlayerSprite(15, 10);
            break;

          case 5: // '\005'
            drawPlayerSprite(16, 17);
            break;

          case 6: // '\006'
            drawPlayerSprite(18, 6);
            break;

          case 7: // '\007'
            drawPlayerSprite(4, 5);
            break;
        }
        return;

      case 8: // '\b'
      case 28: // '\034'
        switch (actorHit[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(20, 4);
            break;

          case 2: // '\002'
            drawPlayerSprite(19, 3);
            break;

          case 3: // '\003'
            drawPlayerSprite(30, 2);
            // Only state 8 adds these two images; state 28 shares the body frames without them.
            if (state2[0] == 8)
              drawImageAt(effectImages[1],
                  (posX[0] + spriteWidth[0] / 2) - cameraX - 11,
                  posY[0] - cameraY - 6);
            break;

          case 4: // '\004'
            drawPlayerSprite(31, 0);
            if (state2[0] == 8)
              drawImageAt(effectImages[2],
                  (posX[0] + spriteWidth[0] / 2) - cameraX - 7,
                  posY[0] - cameraY + 13);
            break;

          case 5: // '\005'
            drawPlayerSprite(32, 7);
            break;
        }
        return;

      case 9: // '\t'
        switch (actorHit[0]) {
          default:
            return;

          case 2: // '\002'
          case 3: // '\003'
            drawPlayerSprite(34, 11);
            break;

          case 1: // '\001'
          case 4: // '\004'
            drawPlayerSprite(33, 7);
            break;
        }
        return;

      case 10: // '\n'
        switch (actorHit[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(11, 6);
            drawSpriteFrame(effectImages, 0,
                posX[0], -28, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 2: // '\002'
            drawPlayerSprite(12, 7);
            drawSpriteFrame(effectImages, 1, posX[0], -20, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 3: // '\003'
            drawPlayerSprite(13, 11);
            drawSpriteFrame(effectImages, 2, posX[0], -13, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 4: // '\004'
            drawPlayerSprite(8, 12);
            break;
        }
        return;

      case 11: // '\013'
        switch (actorHit[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(28, 3);
            break;

          case 2: // '\002'
            drawActorAlt(29, 2, 2);
            drawSpriteFrame(effectImages, 0,
                posX[0], -34, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 3: // '\003'
          case 4: // '\004'
            drawActorAlt(29, 2, 2);
            drawSpriteFrame(effectImages, 1, posX[0], -24, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 5: // '\005'
            drawPlayerSprite(28, 3);
            drawSpriteFrame(effectImages, 2, posX[0], -16, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

        }
        return;

      case 12: // '\f'
        switch (actorHit[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(20, 4);
            break;

          case 2: // '\002'
            drawPlayerSprite(19, 3);
            break;

          case 3: // '\003'
            drawPlayerSprite(30, 2);
            drawSpriteFrame(effectImages, 1, posX[0], -4, spriteWidth[0],
                posY[0], 11, facing[0]);
            break;

          case 4: // '\004'
            drawPlayerSprite(41, 20);
            drawSpriteFrame(effectImages, 2, posX[0], -8, spriteWidth[0],
                posY[0], 19, facing[0]);
            break;

          case 5: // '\005'
            drawPlayerSprite(31, 0);
            break;

          case 6: // '\006'
            drawPlayerSprite(32, 7);
            break;

          case 7: // '\007'
            drawPlayerSprite(8, 12);
            break;
        }
        return;

      case 13: // '\r'
        switch (actorHit[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(22, 8);
            drawSpriteFrame(effectImages, 0,
                posX[0], -26, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 2: // '\002'
            drawPlayerSprite(23, 2);
            drawSpriteFrame(effectImages, 1, posX[0], -9, spriteWidth[0],
                posY[0], 9, facing[0]);
            break;

          case 3: // '\003'
            drawPlayerSprite(27, 10);
            drawSpriteFrame(effectImages, 2, posX[0], 0, spriteWidth[0],
                posY[0], 24, facing[0]);
            break;

          case 4: // '\004'
            drawPlayerSprite(12, 7);
            break;

          case 5: // '\005'
            drawPlayerSprite(13, 11);
            break;

          case 6: // '\006'
            drawPlayerSprite(8, 12);
            break;
        }
        return;

      case 14: // '\016'
        switch (actorHit[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(22, 8);
            drawSpriteFrame(effectImages, 0,
                posX[0], -26, spriteWidth[0],
                posY[0], 6, facing[0]);
            break;

          case 2: // '\002'
            drawPlayerSprite(23, 2);
            drawSpriteFrame(effectImages, 1, posX[0], -9, spriteWidth[0],
                posY[0], 17, facing[0]);
            break;

          case 3: // '\003'
            drawPlayerSprite(24, 10);
            drawSpriteFrame(effectImages, 2, posX[0], -2, spriteWidth[0],
                posY[0], 29, facing[0]);
            break;

          case 4: // '\004'
            drawPlayerSprite(25, 6);
            break;

          case 5: // '\005'
            drawPlayerSprite(26, 6);
            break;

          case 6: // '\006'
            drawPlayerSprite(8, 12);
            break;

        }
        return;

      case 19: // '\023'
        // Steps 1 and 2 have their own frames; steps 0 and below draw nothing.
        if (actorHit[0] < 3) {
          if (actorHit[0] == 1) {
            drawPlayerSprite(48, 7);
            drawSpriteFrame(effectImages, 0,
                posX[0], -19, spriteWidth[0],
                posY[0], 0, facing[0]);
            return;
          }
          if (actorHit[0] == 2) {
            drawPlayerSprite(49, 5);
            drawSpriteFrame(effectImages, 15,
                posX[0], 22, spriteWidth[0],
                posY[0], 0, facing[0]);
            return;
          }
          break;
        }
        if (actorHit[0] % 2 == 0)
          drawPlayerSprite(40, 7);
        else
          drawPlayerSprite(4, 5);

        // Every three steps move the effect 18 pixels further out: steps 3-5 add 0, 6-8 add 18,
        // 9-11 add 36. Step 7, for example, gives (7 - 3) % 3 = 1, so effect 5 is drawn at offsetX
        // 44.
        int
            swingOffset = 18 * ((actorHit[0] - 3) / 3);
        if (actorHit[0] <= 10) {
          switch ((actorHit[0] - 3) % 3) {
            case 0: // '\0'
              drawSpriteFrame(effectImages, 15,
                  posX[0], 21 + swingOffset, spriteWidth[0],
                  posY[0], 0, facing[0]);
              break;

            case 1: // '\001'
              drawSpriteFrame(effectImages, 5,
                  posX[0], 26 + swingOffset, spriteWidth[0],
                  posY[0], 0, facing[0]);
              break;

            case 2: // '\002'
              drawSpriteFrame(effectImages, 7,
                  posX[0], 25 + swingOffset, spriteWidth[0],
                  posY[0], 0, facing[0]);
              drawSpriteFrame(effectImages, 16, posX[0], 36 + swingOffset, spriteWidth[0],
                  posY[0], 0, facing[0]);
              break;

          }
          return;
        }
        // Step 11 keeps only effect 7, at offsetX 61. From step 12 on, only the body is drawn.
        if (actorHit[0] == 11)
          drawSpriteFrame(effectImages, 7,
              posX[0], 25 + swingOffset, spriteWidth[0],
              posY[0], 0, facing[0]);
        return;

      case 20: // '\024'
        switch (actorHit[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(33, 7);
            break;

          case 2: // '\002'
            drawPlayerSprite(34, 11);
            drawSpriteFrame(effectImages, 26, spriteWidth[0],
                posX[0], 16,
                posY[0], -9, facing[0]);
            break;

          case 3: // '\003'
            drawPlayerSprite(34, 11);
            drawSpriteFrame(effectImages, 29,
                posX[0], 3, spriteWidth[0],
                posY[0], 1, facing[0]);
            break;

          case 4: // '\004'
            drawPlayerSprite(34, 11);
            drawSpriteFrame(effectImages, 10, posX[0], 26, spriteWidth[0],
                posY[0], -9, facing[0]);
            drawSpriteFrame(effectImages, 28,
                posX[0], 10, spriteWidth[0],
                posY[0], -4, facing[0]);
            break;

          case 5: // '\005'
            drawPlayerSprite(34, 11);
            drawSpriteFrame(effectImages, 9, posX[0], 44, spriteWidth[0],
                posY[0], -9, facing[0]);
            break;

          case 6: // '\006'
            drawPlayerSprite(34, 11);
            drawSpriteFrame(effectImages, 8, posX[0], 67, spriteWidth[0],
                posY[0], -10, facing[0]);
            drawSpriteFrame(effectImages, 6,
                posX[0], 87, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 7: // '\007'
            drawPlayerSprite(34, 11);
            drawSpriteFrame(effectImages, 8, posX[0], 108, spriteWidth[0],
                posY[0], -10, facing[0]);
            drawSpriteFrame(effectImages, 6,
                posX[0], 128, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;
        }
        return;

      case 21: // '\025'
        switch (actorHit[0]) {
          default:
            return;

          case 2: // '\002'
          case 4: // '\004'
            drawPlayerSprite(37, 14);
            // Steps 2 and 4 draw image 11 through drawSpriteImage, which never flips it. Steps 1
            // and 3 draw the same image flipped when facing is 0.
            drawSpriteImage(effectImages[11],
                posX[0], -8, spriteWidth[0],
                posY[0], 1, facing[0]);
            break;

          case 1: // '\001'
          case 3: // '\003'
            drawPlayerSprite(36, 14);
            drawSpriteFrame(effectImages, 11, posX[0], -8, spriteWidth[0],
                posY[0], 1, facing[0]);
            break;

          case 5: // '\005'
            drawPlayerSprite(22, 8);
            break;

          case 6: // '\006'
            drawPlayerSprite(23, 2);
            break;

          case 7: // '\007'
            drawPlayerSprite(24, 10);
            break;

          case 8: // '\b'
            drawPlayerSprite(25, 6);
            break;

          case 9: // '\t'
            drawPlayerSprite(50, 3);
            drawSpriteFrame(effectImages, 3, posX[0], 17, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 10: // '\n'
            drawPlayerSprite(50, 3);
            drawSpriteFrame(effectImages, 7, posX[0], 79, spriteWidth[0],
                posY[0], 0, facing[0]);
            drawSpriteFrame(effectImages, 4, posX[0], 40, spriteWidth[0],
                posY[0], 0, facing[0]);
            drawSpriteFrame(effectImages, 3,
                spriteWidth[0], posX[0], 24,
                posY[0], 0, facing[0]);
            break;

          case 11: // '\013'
            drawPlayerSprite(51, 4);
            drawSpriteFrame(effectImages, 6,
                posX[0], 51, spriteWidth[0],
                posY[0], 0, facing[0]);
            drawSpriteFrame(effectImages, 4,
                posX[0], 31, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 12: // '\f'
            drawPlayerSprite(50, 3);
            drawSpriteFrame(effectImages, 5, posX[0], 35, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 13: // '\r'
            drawPlayerSprite(51, 4);
            break;
        }
        return;

      case 22: // '\026'
        // Effect 14 switches each step between the helper that flips on facing 0 and the one that
        // never flips.
        if (actorHit[0] % 2 == 0)
          drawSpriteFrame(effectImages, 14,
              posX[0], -7, spriteWidth[0],
              posY[0], -4, facing[0]);
        else
          drawSpriteImage(effectImages[14],
              posX[0], -9, spriteWidth[0],
              posY[0], -5, facing[0]);
        // Below step 5 the body alternates between 36 and 37, and from step 5 on between 38 and
        // 39. Steps 5-8 add one of effects 17-20 far above the actor, and steps past 5 add 35 or
        // 36.
        if (actorHit[0] < 5) {
          if (actorHit[0] % 2 == 0)
            drawPlayerSprite(36, 14);
          else
            drawPlayerSprite(37, 14);
        } else if (actorHit[0] % 2 == 0)
          drawPlayerSprite(39, 8);
        else
          drawPlayerSprite(38, 8);
        switch (actorHit[0]) {
          case 5: // '\005'
            drawSpriteFrame(effectImages, 17,
                posX[0], -10, spriteWidth[0],
                posY[0], -68, facing[0]);
            break;

          case 6: // '\006'
            drawSpriteFrame(effectImages, 18,
                posX[0], -5, spriteWidth[0],
                posY[0], -67, facing[0]);
            break;

          case 7: // '\007'
            drawSpriteFrame(effectImages, 19,
                posX[0], -1, spriteWidth[0],
                posY[0], -67, facing[0]);
            break;

          case 8: // '\b'
            drawSpriteFrame(effectImages, 20,
                posX[0], -5, spriteWidth[0],
                posY[0], -67, facing[0]);
            break;
        }
        if (actorHit[0] > 5)
          if (actorHit[0] % 2 == 0)
            drawSpriteFrame(effectImages, 36,
                posX[0], 0, spriteWidth[0],
                posY[0], -62, facing[0]);
          else
            drawSpriteFrame(effectImages, 35,
                posX[0], -3, spriteWidth[0],
                posY[0], -61, facing[0]);
        return;

      case 23: // '\027'
        if (actorHit[0] % 2 == 0)
          drawPlayerSprite(36, 14);
        else
          drawPlayerSprite(37, 14);
        // The body alternates on every step; only steps 1-5 add an effect, numbered 30 to 34.
        switch (actorHit[0]) {
          default:
            return;

          case 1: // '\001'
            drawSpriteFrame(effectImages, 30,
                posX[0], -10, spriteWidth[0],
                posY[0], -1, facing[0]);
            break;

          case 2: // '\002'
            drawSpriteFrame(effectImages, 31,
                posX[0], -10, spriteWidth[0],
                posY[0], -1, facing[0]);
            break;

          case 3: // '\003'
            drawSpriteFrame(effectImages, 32,
                posX[0], -9, spriteWidth[0],
                posY[0], -10, facing[0]);
            break;

          case 4: // '\004'
            drawSpriteFrame(effectImages, 33,
                posX[0], -4, spriteWidth[0],
                posY[0], -24, facing[0]);
            break;

          case 5: // '\005'
            drawSpriteFrame(effectImages, 34,
                posX[0], -2, spriteWidth[0],
                posY[0], -33, facing[0]);
            break;
        }
        return;

      case 25: // '\031'
        switch (actorHit[0]) {
          default:
            return;

          case 1: // '\001'
          case 6: // '\006'
            drawSpriteFrame(effectImages, 12,
                posX[0], -3, spriteWidth[0],
                posY[0], 0, facing[0]);
            break;

          case 2: // '\002'
          case 5: // '\005'
            drawSpriteFrame(effectImages, 13,
                posX[0], 2, spriteWidth[0],
                posY[0], -5, facing[0]);
            break;
        }
        return;

      case 26: // '\032'
        if (actorHit[0] < 5) {
          if (actorHit[0] % 2 == 0) {
            drawPlayerSprite(36, 14);
            drawSpriteFrame(effectImages, 31,
                posX[0], -10, spriteWidth[0],
                posY[0], -1, facing[0]);
          } else {
            drawPlayerSprite(37, 14);
            drawSpriteFrame(effectImages, 30,
                posX[0], -10, spriteWidth[0],
                posY[0], -1, facing[0]);
          }
          return;
        }
        if (actorHit[0] % 2 == 0)
          drawPlayerSprite(32, 7);
        else
          drawPlayerSprite(35, 7);
        return;

      case 30: // '\036'
        // frameMod is reused here as a body frame number: 44 on odd steps and 43 on even ones.
        frameMod = 44;

        if (actorHit[0] % 2 == 0)
          frameMod = 43;
        // While comboPhase[0] is 2 and animFrame[0] is past 2, a four-frame overlay cycles 45
        // pixels above posY and the body is held on frame 44.
        if (comboPhase[0] == 2 && animFrame[0] > 2) {
          int frame = animFrame[0] % 4;
          drawImageFrame(hudImages[6], posX[0] - cameraX,
              posY[0] - 37 - 8 - cameraY, frame, 21);
          frameMod = 44;
        }
        drawPlayerSprite(frameMod, 11);
        return;

      case 31: // '\037'
        if (actorHit[0] == 1)
          drawPlayerSprite(45, 9);
        else
          drawPlayerSprite(46, 10);
        return;

      case 27: // '\033'
        drawPlayerSprite(47, 3);
        return;

      case 29: // '\035'
        if (actorHit[0] % 2 == 0)
          drawPlayerSprite(42, 3);
        break;

      case 33: // '!'
        drawSpriteFrame(effectImages, 44,
            posX[0], -10, spriteWidth[0],
            posY[0], 3, facing[0]);
        int screenY =
            posY[0] - cameraY;
        // columns of segments from the top of the screen down to the actor
        if (actorHit[0] == 5 || actorHit[0] == 6) {
          // count rounds up so the column starts at or above the top edge. For example, screenY
          // 100 gives 17 segments from y -2 down to 94, the last ending at 100. A screenY of -6 or
          // less gives count 0 and nothing is drawn, because division truncates toward zero.
          int count = screenY / 6 + 1;
          int drawY = screenY - count * 6;
          int drawX = posX[0] - cameraX - 10;
          for (int n = 0; n < count; n++) {
            drawImageAt(effectImages[47],
                drawX, drawY);
            drawY += 6;
          }

        }
        // Column 47 is drawn before the body and column 45 after it, so the first sits behind the
        // actor and the second in front.
        drawPlayerSprite(7, 12);
        if (actorHit[0] == 3 || actorHit[0] == 4) {
          // With 5-pixel steps, screenY 100 gives 21 segments starting at y -5.
          int count = screenY / 5 + 1;
          int drawY = screenY - count * 5;
          int drawX = posX[0] - cameraX - 10;
          for (int n = 0; n < count; n++) {
            drawImageAt(effectImages[45],
                drawX, drawY);
            drawY += 5;
          }
        }
        break;

      case 35: // '#'
      case 36: // '$'
        // Steps 5 to 7 share one frame. Every branch returns, so control never falls into case 37.
        switch (actorHit[0]) {
          default:
            return;

          case 1: // '\001'
            drawPlayerSprite(20, 4);
            return;

          case 2: // '\002'
            drawPlayerSprite(19, 3);
            return;

          case 3: // '\003'
            drawPlayerSprite(30, 2);
            return;

          case 4: // '\004'
            drawPlayerSprite(31, 0);
            return;

          case 5: // '\005'
          case 6: // '\006'
          case 7: // '\007'
            drawPlayerSprite(32, 7);
            return;
        }

      case 37: // '%'
        if (frameMod == 0)
          drawPlayerFrame(52, 1, 1);
        else
          drawPlayerFrame(53, 1, 1);
        return;
    }
  }

  public final int abs(int value) {
    // Integer.MIN_VALUE has no positive counterpart, so negating it overflows and the value comes
    // back unchanged and negative.
    if (value < 0)
      return -value;
    else
      return value;
  }

  /**
   * In screenMode 9, 32 and 115 the actor is held inside the level on both axes, vertically within
   * 0..levelHeight. In every other mode posX only has a lower bound of 420 and posY stays within
   * 0..160.
   */
  public final void clampToLevel() {
    int
        minY = 0,
        maxY = 160;
    if (screenMode == 9 || screenMode == 32 || screenMode == 115) {
      minY = 0;
      maxY = levelHeight;
      if (posX[0] < 0)
        posX[0] = 0;
      if (posX[0] + spriteWidth[0] > levelWidth)
        posX[0] = levelWidth - spriteWidth[0];
    } else if (posX[0] < 420)
      posX[0] = 420;
    // Below minY the actor is placed 40 pixels under it, not at it. Above maxY it is placed 2
    // pixels above maxY.
    if (posY[0] < minY)
      posY[0] = minY + 40;
    if (posY[0] > maxY)
      posY[0] = maxY - 2;
    // Clamping runs first so the scroll checks see the final position.
    int
        marginX = centerX - animationId[0],
        marginY = centerY - actorHeights[0];
    // Each test passes the shortfall to scrollView, whose first argument selects the edge.
    // Example: centerX 120 and animationId[0] 20 give marginX 100, so an actor 70 pixels from the
    // left edge gives scrollView(0, 30).
    if (posX[0] - cameraX < marginX)
      scrollView(0, marginX - (posX[0] - cameraX));
    if ((cameraX + screenWidth) - (posX[0] + animationId[0]) < marginX)
      scrollView(1, marginX - ((cameraX + screenWidth) - (posX[0] + animationId[0])));
    if (posY[0] - actorHeights[0] - cameraY < marginY)
      scrollView(2, marginY - ((posY[0] - actorHeights[0]) - cameraY));
    if ((cameraY + screenHeight) - posY[0] < marginY)
      scrollView(3, marginY - ((cameraY + screenHeight) - posY[0]));
  }

  public final void drawImageAt(Image image, int x, int y) {
    if (image == null)
      return;
    else {
      // Anchor 20 is TOP|LEFT, so x, y is the image's top-left corner.
      graphics.drawImage(image, x, y, 20);
      return;
    }
  }

  public final void drawFrame(Image images[], int index, int x, int y, int anchor) {
    if (images == null)
      return;
    else {
      // Only the array is checked. A null element goes on to Graphics.drawImage, which throws
      // NullPointerException.
      graphics.drawImage(images[index], x, y, anchor);
      return;
    }
  }

  public final void drawImageWithFlags(Image image, int x, int y, int anchor) {
    if (image == null)
      return;
    else {
      graphics.drawImage(image, x, y, anchor);
      return;
    }
  }

  public final void drawFrameFlipped(Image images[], int index, int x, int y, boolean mirrored) {
    if (images == null)
      return;
    // Both branches use TOP|LEFT, so x is the left edge of the drawn image whether or not it is
    // mirrored.
    if (mirrored)
      drawImageRepeated(images[index], x, y, 20);
    else
      drawImageWithFlags(images[index], x, y, 20);
  }

  // Draws the image mirrored horizontally, one pixel column at a time.
  public final void drawImageRepeated(Image image, int x, int y, int anchor) {
    // The image is mirrored using clips. For each output column the whole image is drawn shifted
    // so that only one opposite-side source column falls inside the one-pixel clip. With width 4
    // and column 1, the image is drawn at left - 2, so the clip at left + 1 shows image column 3.
    // This costs one drawImage call per pixel of width.
    if (image == null)
      return;
    int
        width = image.getWidth(),
        left = x;
    // RIGHT (8) and HCENTER (1) are turned into LEFT (4) after moving left by the full or half
    // width, because the per-column placement below treats left as the left edge. Vertical anchor
    // bits pass through unchanged.
    if ((anchor & 8) != 0) {
      left -= width;
      anchor ^= 8;
      anchor |= 4;
    } else if ((anchor & 1) != 0) {
      left -= width / 2;
      anchor ^= 1;
      anchor |= 4;
    }
    for (int column = 0; column < width; column++) {
      graphics.setClip(left + column, 0, 1, screenHeight);
      drawImageWithFlags(image, left - width + column + column, y, anchor);
      // The clip is reset to the full screen after every column, so any clip the caller had set is
      // gone when this returns.
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }

  }

  public final void drawImageCameraRelative(Image image, int x, int y) {
    if (image == null)
      return;
    else {
      // Anchor 33 is BOTTOM|HCENTER, so x, y is a world point at the bottom middle of the image;
      // the camera offset is subtracted here.
      graphics.drawImage(image, x - cameraX, y - cameraY, 33);
      return;
    }
  }

  /**
   * When facing is 0 the frame is drawn mirrored, BOTTOM|RIGHT, with its right edge at the
   * sprite's right edge minus offsetX. Any other facing draws it unmirrored, BOTTOM|LEFT, with its
   * left edge at the sprite's left edge plus offsetX. Example: x 100, cameraX 40, width 20,
   * offsetX 3 puts the left edge at 63, or the right edge at 77 when mirrored. In both cases y +
   * offsetY is the bottom edge.
   */
  public final void drawSpriteFrame(Image images[], int index, int x, int offsetX, int width, int y, int offsetY, int facing) {
    if (images == null)
      return;
    int
        screenX = x - cameraX,
        screenY = y - cameraY;
    if (facing == 0) {
      drawImageRepeated(images[index], screenX + width - offsetX, screenY + offsetY, 40);
    } else {
      drawImageWithFlags(images[index], screenX + offsetX, screenY + offsetY, 36);
    }
  }

  /**
   * Placement matches drawSpriteFrame, but the test is facing == 1, so every other value takes the
   * mirrored position. The pixels are never flipped here; only the position moves.
   */
  public final void drawSpriteImage(Image image, int x, int offsetX, int width, int y, int offsetY, int facing) {
    if (image == null)
      return;
    int
        screenX = x - cameraX,
        screenY = y - cameraY;
    if (facing == 1) {
      graphics.drawImage(image, screenX + offsetX, screenY + offsetY, 36);
      return;
    } else {
      graphics.drawImage(image, screenX - offsetX + width, screenY + offsetY, 40);
      return;
    }
  }

  public final void advanceAnimFrame() {
    // After the first call the value cycles 1, 2, 1, 2. Any value of 2 or more restarts at 1, and
    // negative values just count up.
    if (animFrame3 >= 2)
      animFrame3 = 0;
    animFrame3++;
  }

  public static GameCanvas instance;
  public int screenWidth;
  public int screenHeight;
  public boolean active;
  public int centerX;
  public int centerY;
  public int cameraX;
  public int cameraY;
  public int levelWidth;
  public int levelHeight;
  public int level;
  public int state;
  public int counter;
  public short[] tileIds;
  public int[] posX;
  public int[] posY;
  public int[] actorHeights;
  public int[] spriteWidth;
  public int[] animationId;
  public int[] facing;
  public int[] state2;
  public int[] actorHit;
  public int[] animFrame;
  public int animFrame3;
  public int animFrame4;
  public int[] comboPhase;
  public int activeSprites;
  public int screenMode;
  public Image[] effectImages;
  public Image[] hudImages;
  public Image[] menuImages;
  public Image[] iconImages;
  public Image[] actorImages;
  public Image[] logoImages;
  public Image[] cardImages;
  public Image[] bannerImages;
  public Image[] frameImages2;
  public Graphics graphics;
}
