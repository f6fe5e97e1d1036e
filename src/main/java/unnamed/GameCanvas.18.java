package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData {
    public boolean active;
    public int counter;
    public byte[] byteData;
    public short[] shortData;
    public Image[] effectImages;
    public Image[] hudImages;
    public Image[] iconImages;
    public int stage;
    public int phase;
    public int screenMode;
    /**
     * These are parallel per-slot arrays indexed by spIndex, so each must be longer than any
     * spIndex passed in. Kinds 15 and 18 also read slots 0 and 1 directly, so every array needs at
     * least two entries.
     */
    public int[] spriteKind;
    public int[] posX;
    public int[] posY;
    public int[] state2;
    public int[] spriteWidth;
    public int[] facing;
    public int[] actorHit;

    // Draws the current frame of the actor at spIndex, chosen by its kind, state and hit counter.
    public final void updateSprite(int spIndex) {
        // Kinds other than 15 to 19 draw nothing. Within each kind, a state or hit count with no
        // case also draws nothing, so the sprite is absent for that call.
        switch (spriteKind[spIndex]) {
            case 15: // '\017'
            {
                // Slot 1 controls the visibility of every kind-15 actor. While slot 1 is in state
                // 30, nothing of this kind is drawn on even hit counts of slot 1, which gives a
                // blink: counts 0, 2 and 4 are hidden, and 1, 3 and 5 are drawn.
                if (state2[1] == 30 && actorHit[1] % 2 == 0) {
                    return;
                }
                // Only slots strictly between 1 and stage - 1 use their own state. Slot 1 and slot
                // stage - 1 are drawn from slot 1's state below. For example, with stage 6, slots
                // 2 to 4 take this path.
                if (1 < spIndex && spIndex < stage - 1) {
                    switch (state2[spIndex]) {
                        case 2: // '\002'
                            drawActorFrame(spIndex, 2, 3);
                            return;

                        case 30: // '\036'
                            if (actorHit[spIndex] == 1) {
                                drawActorFrame(spIndex, 4, 3);
                                drawSpriteFrame(effectImages, 11, posX[spIndex], -7, spriteWidth[spIndex], posY[spIndex], 7, facing[spIndex]);
                                return;
                            }
                            // Hit counts 2 to 6 reuse the state 2 pose. Count 1 adds the effect
                            // overlay, and 7 switches to a separate drawActor frame. Any other
                            // count, including 0 and values above 7, draws nothing.
                            if (actorHit[spIndex] <= 6) {
                                drawActorFrame(spIndex, 2, 3);
                                return;
                            }
                            if (actorHit[spIndex] == 7) {
                                drawActor(spIndex, 5, -1, -1);
                                return;
                            }
                            break;
                    }
                    return;
                }
                // Slots reaching this switch other than 1 and stage - 1 fall through it and draw
                // nothing. This covers slot 0 and any slot at or beyond stage.
                switch (state2[1]) {
                    case 1: // '\001'
                    case 2: // '\002'
                    case 30: // '\036'
                    case 31: // '\037'
                        // In state 31 the end slots are also hidden on slot 1's hit counts 1 and
                        // 3, on top of the state 30 blink checked above.
                        if (state2[1] == 31) {
                            if (actorHit[1] == 1) {
                                return;
                            }
                            if (actorHit[1] == 3) {
                                return;
                            }
                        }
                        if (spIndex == 1) {
                            // Frame 1 is drawn on hit counts divisible by 3 (0, 3, 6) and frame 0
                            // on all others (1, 2, 4, 5).
                            if (actorHit[spIndex] % 3 == 0) {
                                drawActorFrame(spIndex, 1, 3);
                                return;
                            }
                            drawActorFrame(spIndex, 0, 3);
                            return;
                        }
                        if (spIndex == stage - 1) {
                            drawActorFrame(spIndex, 3, 3);
                            return;
                        }
                        break;
                }
                return;
            }

            case 19: // '\023'
                switch (state2[spIndex]) {
                    case 1: // '\001'
                    case 2: // '\002'
                        // Even counts, including 0, use frame 0 and odd counts use frame 1, so the
                        // pose changes whenever the counter's parity does. Each frame has its own
                        // offset pair.
                        if (actorHit[spIndex] % 2 == 0) {
                            drawActorAt(spIndex, 0, 15, 0);
                            return;
                        } else {
                            drawActorAt(spIndex, 1, 0, 16);
                            return;
                        }

                    case 10: // '\n'
                        switch (actorHit[spIndex]) {
                            case 1: // '\001'
                                drawActorAt(spIndex, 1, 0, 16);
                                return;

                            case 2: // '\002'
                            case 4: // '\004'
                                drawActorAt(spIndex, 2, 15, 0);
                                // Counts 2 and 4 pair frame 2 with hud image 4, and counts 3 and 5
                                // pair frame 1 with hud image 3. The overlay always uses facing 1,
                                // whatever this actor's facing.
                                drawSpriteFrame(hudImages, 4, posX[spIndex], -10, spriteWidth[spIndex], posY[spIndex], 7, 1);
                                return;

                            case 3: // '\003'
                            case 5: // '\005'
                                drawActorAt(spIndex, 1, 0, 16);
                                drawSpriteFrame(hudImages, 3, posX[spIndex], -35, spriteWidth[spIndex], posY[spIndex], 35, 1);
                                return;
                        }
                        return;

                    case 15: // '\017'
                        switch (actorHit[spIndex]) {
                            case 1: // '\001'
                            case 3: // '\003'
                            case 5: // '\005'
                            case 7: // '\007'
                                // Odd hit counts from 1 to 7 draw two frames together. Counts 2
                                // and 6 draw a different pair, count 4 draws a single frame, and
                                // any other count draws nothing.
                                drawActorAt(spIndex, 2, 15, 5);
                                drawActorAt(spIndex, 5, 18, 8);
                                return;

                            case 2: // '\002'
                            case 6: // '\006'
                                drawActorAt(spIndex, 1, 0, 16);
                                drawActorAt(spIndex, 6, 41, 45);
                                return;

                            case 4: // '\004'
                                drawActorAt(spIndex, 1, 0, 16);
                                return;
                        }
                        break;

                    case 30: // '\036'
                        switch (actorHit[spIndex]) {
                            case 1: // '\001'
                                drawActorAt(spIndex, 3, 0, 5);
                                drawSpriteFrame(hudImages, 4, posX[spIndex], 18, spriteWidth[spIndex], posY[spIndex], -20, 1);
                                return;

                            case 2: // '\002'
                                drawActorAt(spIndex, 4, 0, 5);
                                drawSpriteFrame(hudImages, 3, posX[spIndex], 0, spriteWidth[spIndex], posY[spIndex], -12, 1);
                                return;

                            case 3: // '\003'
                                drawActorAt(spIndex, 3, 0, 5);
                                // Hit count 3 draws the body only, with no overlay. The break
                                // leaves both switches and the method ends.
                                break;
                        }
                        break;
                }
                break;

            case 17: // '\021'
                switch (state2[spIndex]) {
                    case 1: // '\001'
                        if (actorHit[spIndex] % 2 == 0) {
                            drawActorFrame(spIndex, 0, 9);
                            return;
                        } else {
                            drawActorFrame(spIndex, 1, 8);
                            return;
                        }

                    case 10: // '\n'
                        // The parity test is the reverse of state 1's. Odd counts draw frame 2,
                        // and even counts, including 0, draw frame 3.
                        if (actorHit[spIndex] % 2 > 0) {
                            drawActorFrame(spIndex, 2, 9);
                            return;
                        } else {
                            drawActorFrame(spIndex, 3, 3);
                            return;
                        }

                    case 2: // '\002'
                        switch (actorHit[spIndex]) {
                            case 1: // '\001'
                                drawActorFrame(spIndex, 6, 20);
                                // Hit counts 1 to 3 keep body frame 6 and step through effect
                                // images 0, 1 and 2, each with its own horizontal offset.
                                drawSpriteFrame(effectImages, 0, posX[spIndex], -1, spriteWidth[spIndex], posY[spIndex], 0, facing[spIndex]);
                                return;

                            case 2: // '\002'
                                drawActorFrame(spIndex, 6, 20);
                                drawSpriteFrame(effectImages, 1, posX[spIndex], -26, spriteWidth[spIndex], posY[spIndex], 0, facing[spIndex]);
                                return;

                            case 3: // '\003'
                                drawActorFrame(spIndex, 6, 20);
                                drawSpriteFrame(effectImages, 2, posX[spIndex], -61, spriteWidth[spIndex], posY[spIndex], 0, facing[spIndex]);
                                return;
                        }
                        return;

                    case 15: // '\017'
                        switch (actorHit[spIndex]) {
                            case 1: // '\001'
                                drawActor(spIndex, 4, 8, 1);
                                return;

                            case 2: // '\002'
                                drawActorFrame(spIndex, 5, 10);
                                drawSpriteFrame(effectImages, 1, posX[spIndex], 4, spriteWidth[spIndex], posY[spIndex], 15, facing[spIndex]);
                                return;

                            case 3: // '\003'
                                drawActor(spIndex, 7, 9, 1);
                                drawSpriteFrame(effectImages, 18, posX[spIndex], 23, spriteWidth[spIndex], posY[spIndex], -63, facing[spIndex]);
                                return;

                            case 4: // '\004'
                                drawActorFrame(spIndex, 8, 5);
                                drawSpriteFrame(effectImages, 19, posX[spIndex], 23, spriteWidth[spIndex], posY[spIndex], -66, facing[spIndex]);
                                return;

                            case 5: // '\005'
                                drawActor(spIndex, 7, 9, 1);
                                drawSpriteFrame(effectImages, 20, posX[spIndex], 23, spriteWidth[spIndex], posY[spIndex], -63, facing[spIndex]);
                                return;

                            case 6: // '\006'
                                drawActor(spIndex, 9, 10, 3);
                                drawSpriteFrame(iconImages, 0, posX[spIndex], -9, spriteWidth[spIndex], posY[spIndex], 2, facing[spIndex]);
                                return;

                            case 7: // '\007'
                                drawActor(spIndex, 9, 10, 3);
                                drawSpriteFrame(iconImages, 1, posX[spIndex], -3, spriteWidth[spIndex], posY[spIndex], 2, facing[spIndex]);
                                return;
                        }
                        return;

                    // State 30 is the only state that leaves this switch. It goes on to the shared
                    // hit-counter switch below, while every unlisted state returns through default
                    // without drawing. A new state added here must return, or it will reach that
                    // block too.
                    case 30: // '\036'
                        break;

                    default:
                        return;
                }
                // This is reached only with state2 equal to 30. Hit counts 1 and 3 both draw frame
                // 10, only 1 and 2 add a hud overlay, and any other count draws nothing.
                switch (actorHit[spIndex]) {
                    case 1: // '\001'
                        drawActorFrame(spIndex, 10, 3);
                        drawSpriteFrame(hudImages, 4, posX[spIndex], 26, spriteWidth[spIndex], posY[spIndex], -18, facing[spIndex]);
                        return;

                    case 2: // '\002'
                        drawActorFrame(spIndex, 11, 3);
                        drawSpriteFrame(hudImages, 3, posX[spIndex], 19, spriteWidth[spIndex], posY[spIndex], -11, facing[spIndex]);
                        return;

                    case 3: // '\003'
                        drawActorFrame(spIndex, 10, 3);
                        return;
                }
                return;

            case 18: // '\022'
                switch (state2[spIndex]) {
                    case 1: // '\001'
                        switch (actorHit[spIndex]) {
                            case 3: // '\003'
                                // This is the same frame and offsets as state 24 with hit count 2.
                                drawActor(spIndex, 3, -10, -7);
                                // Drawing here also advances the actor. While screenMode is 115, a
                                // hit counter of 3 becomes 4 right after this frame is drawn, so
                                // the next call takes the case 4 branch. Any redraw in that mode
                                // changes this state, even one made without stepping the game.
                                if (screenMode == 115) {
                                    actorHit[spIndex] = 4;
                                    return;
                                } else {
                                    return;
                                }

                            case 4: // '\004'
                                drawActor(spIndex, 2, -2, -4);
                                // While screenMode is 115, the hit-4 pose is drawn once and then
                                // state2 moves to 2, so the next call draws the alternating state
                                // 2 poses. In any other screen mode the actor stays in this pose.
                                if (screenMode == 115) {
                                    state2[spIndex] = 2;
                                }
                                return;
                        }
                        return;

                    case 2: // '\002'
                        if (actorHit[spIndex] % 2 == 0) {
                            drawActor(spIndex, 0, 1, -4);
                            return;
                        } else {
                            drawActor(spIndex, 1, 0, -4);
                            return;
                        }

                    case 10: // '\n'
                        switch (actorHit[spIndex]) {
                            case 1: // '\001'
                                drawActor(spIndex, 4, 4, -3);
                                return;

                            case 2: // '\002'
                                drawActor(spIndex, 5, 0, -2);
                                return;
                        }
                        return;

                    case 15: // '\017'
                        switch (actorHit[spIndex]) {
                            case 1: // '\001'
                                drawActorFrame(spIndex, 7, -1);
                                // These overlays take slot 0's position, width and facing rather
                                // than this actor's. They follow slot 0, while the actor frame
                                // itself is drawn at spIndex.
                                drawSpriteFrame(iconImages, 2, posX[0], -8, spriteWidth[0], posY[0], 0, facing[0]);
                                return;

                            case 2: // '\002'
                                drawActorFrame(spIndex, 8, -1);
                                drawSpriteFrame(iconImages, 3, posX[0], -8, spriteWidth[0], posY[0], 0, facing[0]);
                                return;

                            case 3: // '\003'
                                drawActorFrame(spIndex, 8, -1);
                                // Hit counts 3 and 4 share frame 8 with no overlay. Counts 1 and 2
                                // add an icon at slot 0's position.
                                return;

                            case 4: // '\004'
                                drawActorFrame(spIndex, 8, -1);
                                return;
                        }
                        return;

                    case 24: // '\030'
                        switch (actorHit[spIndex]) {
                            case 1: // '\001'
                                drawActor(spIndex, 2, -2, -4);
                                return;

                            case 2: // '\002'
                                drawActor(spIndex, 3, -10, -7);
                                return;
                        }
                        return;

                    case 30: // '\036'
                        switch (actorHit[spIndex]) {
                            case 1: // '\001'
                                drawActor(spIndex, 9, 6, -6);
                                drawSpriteFrame(hudImages, 4, posX[spIndex], 19, spriteWidth[spIndex], posY[spIndex], -19, facing[spIndex]);
                                return;

                            case 2: // '\002'
                                drawActor(spIndex, 10, 6, -6);
                                drawSpriteFrame(hudImages, 3, posX[spIndex], 9, spriteWidth[spIndex], posY[spIndex], -10, facing[spIndex]);
                                return;
                        }
                        return;
                }
                return;

            case 16: // '\020'
                switch (state2[spIndex]) {
                    case 10: // '\n'
                        switch (actorHit[spIndex]) {
                            case 1: // '\001'
                                drawActorFrame(spIndex, 2, 5);
                                return;

                            case 2: // '\002'
                                // The body, icon image and hud image are drawn in that order, all
                                // placed from this actor's position and facing.
                                drawActor(spIndex, 0, 0, 4);
                                drawSpriteFrame(iconImages, 0, posX[spIndex], -2, spriteWidth[spIndex], posY[spIndex], 2, facing[spIndex]);
                                drawSpriteFrame(hudImages, 4, posX[spIndex], 19, spriteWidth[spIndex], posY[spIndex], -5, facing[spIndex]);
                                return;

                            case 3: // '\003'
                                drawActorFrame(spIndex, 1, 4);
                                drawSpriteFrame(iconImages, 1, posX[spIndex], 5, spriteWidth[spIndex], posY[spIndex], 2, facing[spIndex]);
                                drawSpriteFrame(hudImages, 3, posX[spIndex], 10, spriteWidth[spIndex], posY[spIndex], 2, facing[spIndex]);
                                return;
                        }
                        return;

                    case 15: // '\017'
                        drawActorFrame(spIndex, 1, 4);
                        return;

                    case 30: // '\036'
                        switch (actorHit[spIndex]) {
                            case 1: // '\001'
                                drawActorFrame(spIndex, 3, 9);
                                drawSpriteFrame(hudImages, 4, posX[spIndex], 43, spriteWidth[spIndex], posY[spIndex], -4, facing[spIndex]);
                                return;

                            case 2: // '\002'
                                drawActorFrame(spIndex, 4, 9);
                                drawSpriteFrame(hudImages, 3, posX[spIndex], 27, spriteWidth[spIndex], posY[spIndex], -1, facing[spIndex]);
                                return;
                        }
                        return;

                    case 2: // '\002'
                        switch (actorHit[spIndex]) {
                            case 1: // '\001'
                                drawActorFrame(spIndex, 1, 4);
                                return;

                            case 2: // '\002'
                                drawActorFrame(spIndex, 2, 5);
                                return;
                        }
                        return;

                    case 1: // '\001'
                        drawActor(spIndex, 0, 0, 4);
                        return;
                }
                break;

        }
    }
}
