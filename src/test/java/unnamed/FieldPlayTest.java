package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, then play on maps 11 and 12: walking, the rope, doors, monsters, death, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldPlayTest extends Phone {
   /**
    * All tests share one game and run in name order, each starting where the previous one left the
    * player.
    */
   @BeforeClass
   public static void toLoadScreen() throws Exception {
      start();
      // Keys are dropped while the game loads, so fire repeats until the load screen (state 4)
      // shows.
      pressUntil(FIRE, () -> game.screenMode == 4);
   }

   @Test
   public void a_newGameShowsFiveIntroPagesThenPlaysMap11FromMap131() throws Exception {
      press(FIRE);
      assertEquals(7, game.screenMode);
      // Each fire turns one intro page. menuCursor counts pages 1..4 while the state stays 7.
      for (int page = 1; page < 5; page++) {
         press(FIRE);
         assertEquals(page, game.menuCursor);
      }
      assertEquals(7, game.screenMode);
      pressUntil(FIRE, () -> game.screenMode == 9);
      assertEquals(11, game.mapId);
      assertEquals(131, game.previousMapId);
   }

   @Test
   public void b_walkingStopsAtWallsAndTheRopeIsClimbed() throws Exception {
      walkToColumn(22); // the rope, up from the ground (y 160) to row 2
      // The key is held through keyPressed alone, so the climb goes on until posY reaches 40,
      // which is row 2 at 20 px a tile.
      game.keyPressed(UP);
      waitFor(() -> game.actorState[0] == 5);
      waitFor(() -> game.posY[0] == 40);
      game.keyReleased(UP);
      // releasedKey returns to 0 once the loop has taken the release.
      waitFor(() -> game.releasedKey == 0 && game.actorState[0] == 1 && game.posY[0] == 40);
      game.keyPressed(RIGHT); // off the rope top, down to the ground and on to the wall
      // The wall at column 29 starts at x 580 (29 × 20), and the 16 px wide player stops flush
      // against it.
      waitFor(() -> game.posX[0] == 580 - 16);
      game.keyReleased(RIGHT);
      waitFor(() -> game.actorState[0] == 1);
      assertEquals(160, game.posY[0]);
   }

   @Test
   public void c_aDoorShowsTheBoardThenPlacesThePlayerBesideTheDoorBack() throws Exception {
      walkToColumn(27); // to map 131: closed
      press(FIRE);
      assertEquals(9, game.screenMode);
      walkToColumn(4); // to map 12
      press(FIRE);
      assertEquals(19, game.screenMode);
      press(FIRE);
      waitFor(() -> game.screenMode == 9);
      assertEquals(12, game.mapId);
      // Column 3, one tile right of the door at column 2.
      assertEquals(3 * 20, game.posX[0]); // beside the door back to map 11 at column 2
   }

   @Test
   public void d_monstersPatrolSpotThePlayerAndDropWhenKilled() throws Exception {
      walkToColumn(12); // monsters at columns 13, 17 and 19 come into view
      // Patrol has begun once monster 2 or 3 leaves its anchor.
      waitFor(() -> game.posX[2] != game.anchorX[2] || game.posX[3] != game.anchorX[3]);
      // 88 is the new player's full HP, still untouched while behind the monster.
      assertEquals(88, game.health[0]); // behind the kind 3 monster, which faces right
      walkToColumn(15); // in front of it
      waitFor(() -> game.health[0] < 88);
      game.facing[0] = 0;
      // Drops are counted as the gain in item counts 15..34 between before and after the kill.
      int drops = 0;
      for (int id = 15; id < 35; id++) {
         drops -= game.inventory[id];
      }
      pressUntil(FIRE, () -> game.actorState[1] == 0); // killed: waits to come back
      assertEquals(1, game.killCounts[3]);
      assertTrue(game.exp >= 9); // its experience
      for (int id = 15; id < 35; id++) {
         drops += game.inventory[id];
      }
      assertEquals(1, drops); // ids from 15 up; the pick-up on column 15 gives 0..14
   }

   @Test
   public void e_deathReturnsToTheCheckpointWithHpMpAndFourFifthsOfTheExperience() throws Exception {
      int experience = game.exp;
      game.inventory[0] = 1; // a potion in slot 0, 5 or 10 is drunk instead: 30% of 88 from slot 0
      game.inventory[5] = game.inventory[10] = 0;
      game.health[0] = 0;
      waitFor(() -> game.inventory[0] == 0);
      // 30% of 88 is 26.4, and the integer result is 26.
      assertEquals(26, game.health[0]);
      // mp is emptied, so the 88 after reviving shows that mp is refilled too.
      game.mp = 0;
      game.health[0] = 0;
      waitFor(() -> game.messageKind == 1); // the revive dialog
      // The map stays 12 until the revive is confirmed with fire.
      press(UP);
      assertEquals(12, game.mapId);
      press(FIRE);
      waitFor(() -> game.mapId == 11);
      assertEquals(26 * 20, game.posX[0]); // beside the door from map 131
      assertEquals(88, game.health[0]);
      assertEquals(88, game.mp);
      // Integer four fifths: for example, 47 experience becomes 37.
      assertEquals(experience * 8 / 10, game.exp);
   }

   @Test
   public void f_hidingTheCanvasPausesPlayUntilTheRightSoftKey() throws Exception {
      // The revive dialog (messageKind 1) must be gone before pausing.
      waitFor(() -> game.screenMode == 9 && game.messageKind != 1);
      game.hideNotify();
      assertEquals(22, game.screenMode);
      Thread.sleep(300); // a frame under way ends
      int frame = game.actorFrame[0];
      Thread.sleep(500);
      // No frame advances while paused.
      assertEquals(frame, game.actorFrame[0]);
      game.showNotify();
      // Fire does not resume play. Only the right soft key (-7) does.
      press(FIRE);
      assertEquals(22, game.screenMode);
      press(-7);
      assertEquals(9, game.screenMode);
      waitFor(() -> game.actorFrame[0] != frame);
   }

   @Test
   public void g_aStunningHitShakesThePlayerForTwentyTicksThenLetsGo() throws Exception {
      waitFor(() -> game.screenMode == 9 && game.actorState[0] == 1);
      paint(() -> { // a hit that toggles stunState to 2, as attack leaves it
         game.stunState[0] = 2;
         game.stunTimer[0] = 0;
         game.actorState[0] = 30;
         game.actorFrame[0] = 1;
      });
      // The stun clears first, and then the player returns to standing.
      waitFor(() -> game.stunState[0] == 0);
      waitFor(() -> game.actorState[0] == 1);
   }

   @Test
   public void h_skillEffectsAreDrawnBesideThePlayer() throws Exception {
      waitFor(() -> game.screenMode == 9 && game.actorState[0] == 1);
      // A message (messageKind 2) stops the update, so each paint draws the step set.
      game.facing[0] = 0;
      Image image20 = paint(() -> { game.messageKind = 2; game.actorState[0] = 20; game.actorFrame[0] = 2; });
      Image image21 = paint(() -> { game.actorState[0] = 21; game.actorFrame[0] = 10; });
      // The player's screen position is its world position minus the camera.
      int x = game.posX[0] - game.cameraX, y = game.posY[0] - game.cameraY;
      game.messageKind = 0;
      int effect = rgb(game.effectImages[0], 0, 0); // all effects are one colour
      assertEquals(effect, rgb(image20, x - 12, y - 20)); // effect 26: 16 px in from the right edge, 9 up
      assertEquals(effect, rgb(image21, x - 16, y - 10)); // effect 3: 24 px in
   }

   @Test
   public void i_deathInAFireMoveKnocksThePlayerBackOnlyUpToTheWall() throws Exception {
      walkToColumn(28); // beside the right wall, column 29
      game.facing[0] = 0; // back to the wall: the knockback steps right, against facing
      for (int i = 0; i < 10 && game.specialMove != 16; i++) { // the fifth fire from standing: state 16
         waitFor(() -> game.actorState[0] == 1);
         game.keyPressed(FIRE);
         waitFor(() -> game.actorState[0] != 1);
         game.keyReleased(FIRE);
      }
      assertEquals(16, game.specialMove);
      game.health[0] = 0;
      // Death move state 31 at frame 3 or later.
      waitFor(() -> game.actorState[0] == 31 && game.actorFrame[0] >= 3);
      assertEquals(28, (game.posX[0] + 8) / 20); // the tile ahead is probed on the right edge
   }
}
