package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, LookupTables {

    public boolean active;
    public int mapHeight;
    public byte[] tileFlags;
    public short[] blockMap;
    public Image[] effectImages;
    public Image[][] animFrames;
    public Image[] hudImages;
    public Image[] iconImages;
    public int cameraX;
    public int cameraY;
    public int[] intTable;
    public int count;
    public int slotCount;
    public int[] spriteKind;
    public int[] posX;
    public int[] posY;
    public int[] anchorX;
    public int[] anchorY;
    public int[] state2;
    public int[] spriteWidth;
    public int[] facing;
    public int[] actorHit;
    public int[] health;
    public int[] cursorLevel;
    public int[] comboPhase;
    public int[] animFrame;
    public int[] effectType;
    public int[] effectX;
    public int[] effectY;
    public int[] effectWidth;
    public int[] effectHeight;
    public int[] effectDirection;
    public int[] effectTimer;
    public int[] cooldowns;
    public Graphics graphics;
    
    public final void drawItem(int i){
		// A cooldowns value of 0 marks an unused effect slot. For effect types 1, 8, 9 and 12,
		// nonzero values also pick the sub-animation.
		if(cooldowns[i] == 0){
			return;
		}
		// Subtracting the camera turns the effect's world position into a screen position.
		int x = effectX[i] - cameraX;
		int y = effectY[i] - cameraY;
		switch(effectType[i]){
			case 1:
				switch(cooldowns[i]){
					case 1:
						// effectDirection 0 passes true and so draws the mirrored frame. Every
						// flipped draw below uses the same test.
						drawFrameFlipped(this.effectImages, 27, x, y, effectDirection[i] == 0);
						break;
				}
				break;
			case 3:
				// vertical beam from the top of the screen down to the effect
				int X = effectX[i] + effectWidth[i]/2 - cameraX;
				int Y = effectY[i] + effectHeight[i] - cameraY;
				// The beam shows only while effectTimer is below 5, so timer 5 draws its frame
				// without the beam.
				if(effectTimer[i] < 5){
					graphics.setColor(0xffffff);
					graphics.drawLine(X, 0, X, Y);
					// Six passes (iW = 1, 3, ..., 11) each paint two-pixel columns on both sides
					// in fontColors[iW/2], indices 0 to 5. The beam therefore spans X - 12 to X +
					// 12 around the white centre line, and fontColors needs at least 6 entries.
					for(int iW=1; iW < 12; iW+=2){
						graphics.setColor(fontColors[iW/2]);
						graphics.drawLine(X-iW, 0, X-iW, Y);
                        graphics.drawLine(X-iW-1, 0, X-iW-1, Y);
                        graphics.drawLine(X+iW, 0, X+iW, Y);
                        graphics.drawLine(X+iW+1, 0, X+iW+1, Y);
					}
				}
				// Timers 1 to 3 draw frame 25 at y = 20, then at Y / 2, then at Y, so the frame
				// drops down the beam. Timer 4 shows frame 23 and timer 5 shows frame 24; other
				// timers draw no frame here. 33 equals Graphics.HCENTER | Graphics.BOTTOM.
				switch(effectTimer[i]) {
					case 1: 
						drawFrame(effectImages, 25, X, 20, 33);
						break;
					case 2: 
						drawFrame(effectImages, 25, X, Y/2, 33);
						break;
					case 3: 
						drawFrame(effectImages, 25, X, Y, 33);
						break;
					case 5: 
						drawFrame(effectImages, 24, X, Y, 33);
						break;
					case 4: 
						drawFrame(effectImages, 23, X, Y, 33);
						break;
				}
				if(effectTimer[0] % 2 == 0){
					drawImageWithFlags(this.effectImages[11],X, Y, 33);
				}else {
					drawImageRepeated(this.effectImages[11], X, Y, 33);
				}
				break;
			case 8:
				switch(cooldowns[i]){
					case 1:
						drawFrameFlipped(animFrames[6], 5, x, y, effectDirection[i]==0);
				}
				break;
			case 9:
				switch(cooldowns[i]){
					case 1:
						switch(effectTimer[i]){
							case 1:
								drawFrameFlipped(animFrames[0x10], 5, x, y, effectDirection[i]==0);
								break;
							case 3:
							case 2:
								drawFrameFlipped(animFrames[0x10], 6, x, y, effectDirection[i]==0);
								break;
						}
						break;
					case 2:
						switch(effectTimer[i]){
							case 1:
								drawFrameFlipped(animFrames[0x10], 7, x, y, effectDirection[i]==0);
								 // The overlay's x offset mirrors with direction. With effectX 100
								 // and direction 0 it lands at world x 91; otherwise it lands at
								 // 121.
								 int offX = effectDirection[i] == 0 ? -9 : 21;
								drawFrameFlipped(hudImages, 4, effectX[i] + offX - cameraX, effectY[i] + 15 - cameraY, effectDirection[i]==0);
								break;
							case 2:
								drawFrameFlipped(animFrames[0x10], 8, x, y, effectDirection[i]==0);
								 // For the second frame the offset is -18 when direction is 0 and
								 // -2 otherwise, 2 px below effectY.
								 offX = effectDirection[i] == 0 ? -18 : -2;
								drawFrameFlipped(hudImages, 3, effectX[i] + offX - cameraX, effectY[i] + 2 - cameraY, effectDirection[i]==0);
								break;
						}
						break;
				}
				break;
			case 0x0A :
				X = effectX[i] + effectWidth[i]/2 - cameraX;
				// The icon sits 2 px below the effect's bottom edge, centred horizontally.
				Y = effectY[i] + effectHeight[i]+2 - cameraY;
				switch(effectTimer[i]){
					case 1:
						drawImageWithFlags(this.iconImages[0], X, Y, 33);
						break;
					case 2:
						drawImageWithFlags(this.iconImages[1], X, Y, 33);
						break;
				}
				break;
			case 0xb :
				X = effectX[i] + effectWidth[i]/2 - cameraX;
				Y = effectY[i] + effectHeight[i] - cameraY;
				graphics.setColor(0xffffff);
				graphics.drawLine(X, 0, X, Y);
				// This is the same 25-pixel beam as effect type 3, but in borderColors[0..5]. It
				// is drawn on every frame, not only while effectTimer is below 5.
				for(int iW=1; iW < 12; iW+=2){
					graphics.setColor(borderColors[iW/2]);
					graphics.drawLine(X-iW, 0, X-iW, Y);
                    graphics.drawLine(X-iW-1, 0, X-iW-1, Y);
                    graphics.drawLine(X+iW, 0, X+iW, Y);
                    graphics.drawLine(X+iW+1, 0, X+iW+1, Y);
				}
				switch(effectTimer[i]){
					case 1:
						drawImageWithFlags(this.iconImages[0], X, Y+2, 33);
						break;
					case 2:
						drawImageWithFlags(this.iconImages[1], X, Y+2, 33);
						break;
				}
				break;
			case 0x0C:
				switch(cooldowns[i]){
					case 1:
						switch(effectTimer[i]){
							case 1:
								// This call receives world coordinates rather than x and y. Timer
								// 1 draws the frame 1 px lower than timer 2 does.
								drawImageCameraRelative(effectImages[23], effectX[i], effectY[i]+1);
								break;
							case 2:
								drawImageCameraRelative(effectImages[24], effectX[i], effectY[i]);
								break;
						}
						break;
				}
				break;
		}
	}




    /**
     * Draws unit slot i from the parallel arrays. The body frame is chosen by spriteKind, state2
     * and actorHit. After that comes either the state-30 hit overlay or, for units near unit 0, a
     * health bar.
     */
    public final void drawUnit(int i){

        // A state2 of 0 means the slot draws nothing at all.
        if (this.state2[i] == 0) {
            return;
        }

        // Kinds 15 and above are drawn entirely by drawFallen, so they get no frames, overlay or
        // bar from this method.
        if (this.spriteKind[i] >= 0x0f) {
            drawFallen(i);
            return;
        }

        int offsetX;
        int offsetY;
        // State 0x1f draws only hudImages[actorHit - 1], so actorHit must be at least 1 here.
        if (this.state2[i] == 0x1f) {
            drawImageWithFlags(this.hudImages[this.actorHit[i] - 1], this.posX[i] - this.cameraX, this.posY[i] - this.cameraY, 33);
            return;
        }

        // offsetX and offsetY stay 0 except in state 30, where they position the hit overlay drawn
        // after the switch.
        offsetX = 0;
        offsetY = 0;
        // Each kind maps its (state2, actorHit) pairs to frames. A pair not listed draws no body
        // but still reaches the bar and overlay step below.
        int kind = this.spriteKind[i];
        switch(kind) {
            case 0:
                switch(this.state2[i]) {
                    case 1:
                        drawActorFrame(i, 0, 4);
                        break;
                    case 2:
                        switch(this.actorHit[i]) {
                            case 1:
                                drawActorFrame(i, 0, 4);
                                break;
                            case 2:
                                drawActorFrame(i, 1, 0);
                                break;
                            case 3:
                                drawActorFrame(i, 2, 2);
                        }
                        break;
                    case 10:
                        // Odd actorHit shows frame 3 and even shows frame 4, so the two alternate
                        // at each step.
                        if (this.actorHit[i] % 2 > 0) {
                            drawActorFrame(i, 3, 4);
                        } else {
                            drawActorFrame(i, 4, 8);
                        }
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 0;
                                offsetY = -4;
                                drawActorFrame(i, 5, 8);
                                break;
                            case 2:
                                offsetX = -8;
                                offsetY = 5;
                                drawActorFrame(i, 6, 8);
                            case 3:
                                drawActorFrame(i, 5, 8);
                        }
                }
                break;
            case 1:
                switch(this.state2[i]) {
                    case 1:
                        drawActorFrame(i, 0, 5);
                        break;
                    case 2:
                        switch(this.actorHit[i]) {
                            case 1:
                                drawActorFrame(i, 1, 3);
                                break;
                            case 2:
                                drawActorFrame(i, 2, 0);
                        }
                        break;
                    case 10:
                        switch(this.actorHit[i]) {
                            case 1:
                                drawActorFrame(i, 0, 5);
                                break;
                            case 2:
                                drawActorFrame(i, 3, 6);
                                break;
                            case 3:
                                drawActorFrame(i, 4, 0);
                                break;
                            case 4:
                                drawActorFrame(i, 5, 2);
                                break;
                            case 5:
                                drawActorFrame(i, 0, 5);
                        }
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 3;
                                offsetY = -14;
                                drawActorFrame(i, 6, 2);
                                break;
                            case 2:
                                offsetX = -11;
                                offsetY = -5;
                                drawActorFrame(i, 7, 2);
                            case 3:
                                drawActorFrame(i, 6, 2);
                        }
                }
                break;
            case 2:
                switch(this.state2[i]) {
                    case 1:
                        drawActorFrame(i, 0, 8);
                        break;
                    case 2:
                        switch(this.actorHit[i]) {
                            case 1:
                                drawActorFrame(i, 0, 8);
                                break;
                            case 2:
                                drawActorFrame(i, 1, 6);
                                break;
                            case 3:
                                drawActorFrame(i, 2, 10);
                        }
                        break;
                    case 10:
                        switch(this.actorHit[i]) {
                            case 1:
                            case 3:
                                drawActorFrame(i, 3, 6);
                                break;
                            case 2:
                                drawActorFrame(i, 0, 8);
                                break;
                            case 4:
                                drawActorFrame(i, 4, 3);
                                // This extra hud frame mirrors with facing. It uses frame 4 here
                                // and frame 3 in the next case, the same pairing as the hit
                                // overlay.
                                drawSpriteFrame(this.hudImages, 4, this.posX[i], 28, this.spriteWidth[i], this.posY[i], -8, this.facing[i]);
                                break;
                            case 5:
                                drawActorFrame(i, 4, 3);
                                drawSpriteFrame(this.hudImages, 3, this.posX[i], 19, this.spriteWidth[i], this.posY[i], -1, this.facing[i]);
                        }
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 25;
                                offsetY = -6;
                                drawActorFrame(i, 5, 7);
                                break;
                            case 2:
                                offsetX = 14;
                                offsetY = 7;
                                drawActorFrame(i, 6, 7);
                                break;
                            case 3:
                                drawActorFrame(i, 5, 7);
                        }
                }
                break;
            case 3:
                switch(this.state2[i]) {
                    case 1:
                        drawActorFrame(i, 0, 2);
                        break;
                    case 10:
                        switch(this.actorHit[i]) {
                            case 1:
                            case 5:
                                // The layer is drawn before the body frame so that the body
                                // overlaps it.
                                drawActorLayer(i, 4, 3, 13);
                                drawActorFrame(i, 1, 1);
                                break;
                            case 2:
                            case 4:
                                drawActorLayer(i, 5, 8, 11);
                                drawActorFrame(i, 0, 2);
                                break;
                            case 3:
                                drawActorLayer(i, 6, 19, 17);
                                drawActorFrame(i, 1, 1);
                        }
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 1;
                                offsetY = -10;
                                drawActorFrame(i, 2, 1);
                                break;
                            case 2:
                                offsetX = -12;
                                offsetY = -4;
                                drawActorFrame(i, 3, 1);
                                break;
                            case 3:
                                drawActorFrame(i, 2, 1);
                        }
                }
                break;
            case 4:
                switch(this.state2[i]) {
                    case 1:
                        drawActorFrame(i, 0, 0);
                        break;
                    case 2:
                        switch(this.actorHit[i]) {
                            case 1:
                                drawActorFrame(i, 0, 0);
                                break;
                            case 2:
                                drawActorFrame(i, 1, 0);
                        }
                        break;
                    case 10:
                        switch(this.actorHit[i]) {
                            case 1:
                            case 4:
                                drawActorFrame(i, 2, 6);
                                break;
                            case 2:
                                drawActorFrame(i, 3, 0);
                                break;
                            case 3:
                                drawActorFrame(i, 4, 7);
                        }
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 3;
                                offsetY = -14;
                                drawActorFrame(i, 5, 2);
                                break;
                            case 2:
                                offsetX = -11;
                                offsetY = -5;
                                drawActorFrame(i, 6, 2);
                                break;
                            case 3:
                                drawActorFrame(i, 5, 2);
                        }
                }
                break;
            case 5:
            // Kinds 5 and 9 share every frame and offset.
            case 9:
                switch(this.state2[i]) {
                    case 1:
                        drawActorFrame(i, 0, -2);
                        break;
                    case 2:
                        switch(this.actorHit[i]) {
                            case 1:
                                drawActorFrame(i, 0, -2);
                                break;
                            case 2:
                                drawActorFrame(i, 1, 0);
                                break;
                            case 3:
                                drawActorFrame(i, 2, 0);
                        }
                        break;
                    case 10:
                        switch(this.actorHit[i]) {
                            case 1:
                                drawActorFrame(i, 3, 6);
                                break;
                            case 2:
                                drawActorFrame(i, 4, -2);
                                drawSpriteFrame(this.hudImages, 4, this.posX[i], 35, this.spriteWidth[i], this.posY[i], -13, this.facing[i]);
                                break;
                            case 3:
                                drawActorFrame(i, 4, -2);
                                drawSpriteFrame(this.hudImages, 3, this.posX[i], 24, this.spriteWidth[i], this.posY[i], -3, this.facing[i]);
                        }
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 16;
                                offsetY = -2;
                                drawActorFrame(i, 5, -5);
                                break;
                            case 2:
                                offsetX = 7;
                                offsetY = 3;
                                drawActorFrame(i, 6, -5);
                                break;
                            case 3:
                                drawActorFrame(i, 5, -5);
                        }
                }
                break;
            case 6:
                switch(this.state2[i]) {
                    case 1:
                        drawActorFrame(i, 0, 3);
                        break;
                    case 10:
                        switch(this.actorHit[i]) {
                            case 1:
                                drawActorFrame(i, 1, 4);
                                break;
                            case 2:
                                drawActorFrame(i, 2, 4);
                        }
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 2;
                                offsetY = -11;
                                drawActorFrame(i, 3, 4);
                                break;
                            case 2:
                                offsetX = -11;
                                offsetY = -1;
                                drawActorFrame(i, 4, 4);
                                break;
                            case 3:
                                drawActorFrame(i, 3, 4);
                        }
                }
                break;
            case 7:
                // The tether is drawn before the body so the sprite covers its lower end. It runs
                // at anchorX + 10 from 45 px above anchorY down to 10 px above posY. 16777215 is
                // 0xFFFFFF, white.
                this.graphics.setColor(16777215);
                this.graphics.drawLine(10 + this.anchorX[i] - this.cameraX, this.anchorY[i] - 45 - this.cameraY, 10 + this.anchorX[i] - this.cameraX, this.posY[i] - 10 - this.cameraY);
                switch(this.state2[i]) {
                    case 1:
                    case 5:
                    case 34:
                        if (this.actorHit[i] % 2 == 0) {
                            drawActorFrame(i, 0, 1);
                        } else {
                            drawActorFrame(i, 1, 0);
                        }
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 0;
                                offsetY = -4;
                                drawActorFrame(i, 2, -1);
                                break;
                            case 2:
                                offsetX = -4;
                                offsetY = 0;
                                drawActorFrame(i, 3, -1);
                                break;
                            case 3:
                                drawActorFrame(i, 2, -1);
                        }
                }
                break;
            case 8:
                switch(this.state2[i]) {
                    case 1:
                        if (this.actorHit[i] % 2 == 0) {
                            drawActorFrame(i, 0, 3);
                        } else {
                            drawActorFrame(i, 1, 2);
                        }
                        break;
                    case 10:
                        // actorHit 1 and 12 bracket the sequence and show only frame 2, with no
                        // trailing parts.
                        if (this.actorHit[i] == 1 || this.actorHit[i] == 12) {
                            drawActorFrame(i, 2, 1);
                            break;
                        }

                        int partX;
                        if (this.actorHit[i] % 2 == 0) {
                            drawActorFrame(i, 3, 2);
                        } else {
                            drawActorFrame(i, 4, 2);
                        }

                        // Trailing parts start 22 px behind the body and step 7 px further each
                        // time. partCount rises as actorHit - 1 below 10, falls as 12 - actorHit
                        // from 10 on, and is capped at 3. So actorHit 3 gives 2 parts, 6 gives 3
                        // and 11 gives 1. Above 12 the count is negative and no parts are drawn.
                        partX = -22;
                        int partCount;
                        if (this.actorHit[i] < 10) {
                            partCount = this.actorHit[i] - 1;
                        } else {
                            partCount = 12 - this.actorHit[i];
                        }

                        if (partCount > 3) {
                            partCount = 3;
                        }

                        for(int part = 0; part < partCount; ++part) {
                            drawActor(i, 7, partX, -15);
                            partX -= 7;
                        }

                        // At the cap, piece 8 is added one step past the last part. After three
                        // parts partX has reached -43.
                        if (partCount == 3) {
                            drawActor(i, 8, partX, -13);
                        }
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 8;
                                offsetY = -7;
                                drawActorFrame(i, 5, 3);
                                break;
                            case 2:
                                offsetX = -3;
                                offsetY = 0;
                                drawActorFrame(i, 6, 3);
                                break;
                            case 3:
                                drawActorFrame(i, 5, 3);
                        }
                }
                break;
            case 10:
                if (this.state2[i] != 0) {
                    // hudImages frame 5 is drawn at the anchor before the body, so it sits behind
                    // the sprite. 36 equals Graphics.LEFT | Graphics.BOTTOM, and x is shifted 4 px
                    // left.
                    drawFrame(this.hudImages, 5, this.anchorX[i] - 4 - this.cameraX, this.anchorY[i] - this.cameraY, 36);
                }

                switch(this.state2[i]) {
                    case 1:
                        drawActorFrame(i, 2, 1);
                        break;
                    case 5:
                        switch(this.actorHit[i]) {
                            case 1:
                                drawActor(i, 0, -11, -4);
                                break;
                            case 2:
                                drawActor(i, 1, 3, -4);
                        }
                        break;
                    case 10:
                        if (this.actorHit[i] == 1) {
                            drawActorFrame(i, 3, 0);
                        }
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 10;
                                offsetY = -12;
                                drawActorFrame(i, 4, 5);
                                break;
                            case 2:
                                offsetX = -1;
                                offsetY = -6;
                                drawActorFrame(i, 5, 5);
                                break;
                            case 3:
                                drawActorFrame(i, 4, 5);
                        }
                }
                break;
            case 11:
                switch(this.state2[i]) {
                    case 1:
                        drawActorFrame(i, 0, 6);
                        break;
                    case 2:
                        switch(this.actorHit[i]) {
                            case 1:
                                drawActorFrame(i, 1, 10);
                                break;
                            case 2:
                                drawActorFrame(i, 2, 9);
                        }
                        break;
                    case 10:
                        switch(this.actorHit[i]) {
                            case 1:
                            case 4:
                                drawActorFrame(i, 3, 6);
                                break;
                            case 2:
                                drawActorFrame(i, 3, 6);
                                break;
                            case 3:
                                drawActorFrame(i, 4, 17);
                        }
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 8;
                                offsetY = -14;
                                drawActorFrame(i, 5, 0);
                                break;
                            case 2:
                                offsetX = 0;
                                offsetY = -6;
                                drawActorFrame(i, 6, 0);
                                break;
                            case 3:
                                drawActorFrame(i, 7, 0);
                        }
                }
                break;
            case 12:
                if (this.state2[i] != 0) {
                    drawFrame(this.hudImages, 5, this.anchorX[i] - 4 - this.cameraX, this.anchorY[i] - this.cameraY, 36);
                }

                switch(this.state2[i]) {
                    case 5:
                        switch(this.actorHit[i]) {
                            case 1:
                                drawActor(i, 0, 3, 3);
                                break;
                            case 2:
                                drawActor(i, 1, 3, -4);
                        }
                        break;
                    case 10:
                        if (this.actorHit[i] % 2 == 0) {
                            drawActor(i, 2, 7, -4);
                        } else {
                            drawActor(i, 3, 2, -4);
                        }

                        // Drawing it again after the body in states 10 and 30 puts it on top of
                        // the sprite.
                        drawFrame(this.hudImages, 5, this.anchorX[i] - 4 - this.cameraX, this.anchorY[i] - this.cameraY, 36);
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 10;
                                offsetY = -4;
                                drawActor(i, 1, 3, -4);
                                break;
                            case 2:
                                offsetX = -2;
                                offsetY = 2;
                                drawActor(i, 4, 3, -2);
                        }

                        drawFrame(this.hudImages, 5, this.anchorX[i] - 4 - this.cameraX, this.anchorY[i] - this.cameraY, 36);
                        break;
                    case 34:
                        switch(this.actorHit[i]) {
                            case 1:
                                drawActor(i, 1, 3, -4);
                                break;
                            case 2:
                                drawActor(i, 0, 3, 3);
                        }
                }
                break;
            case 13:
                if (this.state2[i] != 0) {
                    drawFrame(this.hudImages, 5, this.anchorX[i] - 4 - this.cameraX, this.anchorY[i] - this.cameraY, 36);
                }

                switch(this.state2[i]) {
                    case 10:
                        switch(this.actorHit[i]) {
                            case 1:
                            case 8:
                                drawActor(i, 0, 3, -1);
                                break;
                            case 2:
                            case 7:
                                drawActor(i, 1, 2, -5);
                                break;
                            case 3:
                            case 6:
                                drawActorFrame(i, 2, -1);
                                break;
                            case 4:
                                drawActorFrame(i, 3, -1);
                                drawActor(i, 6, -26, -8);
                                break;
                            case 5:
                                drawActorFrame(i, 2, -1);
                                drawActor(i, 7, -20, -9);
                        }
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 9;
                                offsetY = -11;
                                drawActorFrame(i, 4, -2);
                                break;
                            case 2:
                                offsetX = -7;
                                offsetY = -4;
                                drawActorFrame(i, 5, -2);
                                break;
                            case 3:
                                drawActorFrame(i, 4, 5);
                        }
                }
                break;
            case 14:
                switch(this.state2[i]) {
                    case 1:
                        drawActorFrame(i, 0, 0);
                        break;
                    case 2:
                        switch(this.actorHit[i]) {
                            case 1:
                                drawActorFrame(i, 0, 0);
                                break;
                            case 2:
                                drawActorFrame(i, 1, 0);
                                break;
                            case 3:
                                drawActorFrame(i, 2, 0);
                        }
                        break;
                    case 10:
                        switch(this.actorHit[i]) {
                            case 1:
                            case 3:
                            case 5:
                                drawActorFrame(i, 3, 0);
                                break;
                            case 2:
                            case 4:
                                drawActorFrame(i, 2, 0);
                                break;
                            case 6:
                            case 8:
                                drawActorFrame(i, 4, -7);
                                drawSpriteFrame(this.hudImages, 4, this.posX[i], 31, this.spriteWidth[i], this.posY[i], -7, this.facing[i]);
                                break;
                            case 7:
                            case 9:
                                drawActorFrame(i, 5, 1);
                                drawSpriteFrame(this.hudImages, 3, this.posX[i], 17, this.spriteWidth[i], this.posY[i], 0, this.facing[i]);
                        }
                        break;
                    case 30:
                        switch(this.actorHit[i]) {
                            case 1:
                                offsetX = 34;
                                offsetY = -6;
                                drawActorFrame(i, 6, -1);
                                break;
                            case 2:
                                offsetX = 28;
                                offsetY = 0;
                                drawActorFrame(i, 7, -1);
                                break;
                            case 3:
                                drawActorFrame(i, 6, -1);
                        }
                }
                break;
            // An unknown kind returns here, so it also gets no health bar or overlay.
            default:
                return;
        }

        int startX = 0;
        int barHeight = mapGrids[kind][8];
        // 0x1e is state 30, the same state whose cases above set offsetX and offsetY. In this
        // state the hit overlay replaces the health bar. In all other states the bar is drawn only
        // when heuristicDistance to unit 0 is at most 80.
        if (this.state2[i] == 0x1e) {
            // With comboPhase 2 and animFrame past 2, hudImages[6] cycles through frames 0 to 3.
            // Otherwise actorHit 1 shows hud frame 4 and actorHit 2 shows frame 3, at this kind's
            // offsets. actorHit 3 shows no overlay.
            if (this.comboPhase[i] == 2 && this.animFrame[i] > 2) {
                int frame = this.animFrame[i] % 4;
                int frameAnchor = 0;
                // The cycling frame sits 8 px above posY - barHeight, the height the health bar
                // uses.
                drawImageFrame(this.hudImages[6], this.posX[i] - this.cameraX, this.posY[i] - barHeight - 8 - this.cameraY, frame, 21);
            } else if (this.actorHit[i] == 1 || this.actorHit[i] == 2) {
                int frame = 4;
                if (this.actorHit[i] == 2) {
                    frame = 3;
                }

                drawSpriteFrame(this.hudImages, frame, this.posX[i], offsetX, this.spriteWidth[i], this.posY[i], offsetY, this.facing[i]);
            }
        } else if (heuristicDistance(this.posX[0], this.posY[0], this.posX[i], this.posY[i]) <= 80) {
            // health bar, colored by the level difference
            int barWidth = this.health[i] * 25 / (mapGrids[kind][0] * 8);
            int levelGap;
            int color;
            // levelGap is mapGrids[kind][5] minus cursorLevel[0]. A gap below 3, negative ones
            // included, gives 0x99CC00; a gap above 3 gives 0xCC3300; a gap of exactly 3 gives
            // 0xFF9900.
            if ((levelGap = mapGrids[kind][5] - this.cursorLevel[0]) < 3) {
                color = 10079232;
            } else if (levelGap > 3) {
                color = 13382400;
            } else {
                color = 16750848;
            }

            this.graphics.setColor(color);
            // drawRect outlines width + 1 by height + 1 pixels, so the 26 by 5 outline encloses
            // the 25-pixel fill at full health. Both sit 8 px above posY - barHeight.
            this.graphics.drawRect(this.posX[i] - this.cameraX, this.posY[i] - barHeight - 8 - this.cameraY, 25, 4);
            this.graphics.fillRect(this.posX[i] - this.cameraX, this.posY[i] - barHeight - 8 - this.cameraY, barWidth, 4);
        }
    }
}
