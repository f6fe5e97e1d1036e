package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Map 145's scene (state 115) and, after its boss, the ending (state 33). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest extends Phone {
   /**
    * Confirms pages while the state stays the given one, at most 20. Each page's text must have
    * run out (nextTextOffset -1) before fire takes it.
    */
   static void pages(int mode) throws Exception {
      for (int i = 0; i < 20 && game.screenMode == mode; i++) {
         waitFor(() -> game.nextTextOffset == -1);
         press(FIRE);
      }
   }

   @Test
   public void a_finalMapSceneThenPlayWithItsBoss() throws Exception {
      newGame();
      // travel skill 25 at level 2: world map, region of map 104, then its door to 103 at (2, 12)
      openMap(2);
      press(35);
      press(DOWN, 4);
      press(RIGHT, 2);
      press(FIRE);
      assertEquals(104, game.mapId);
      press(LEFT, 10);
      press(DOWN, 5);
      press(FIRE);
      // Play must have settled, with the player standing, before the door is used. The first fire
      // finds it closed.
      waitFor(() -> game.screenMode == 9 && game.actorState[0] == 1);
      game.onQuestAccepted(42); // accepting quest 42 opens 104-145
      press(FIRE); // the door now detours into map 145
      assertEquals(19, game.screenMode);
      assertEquals(145, game.mapId);
      press(FIRE);
      waitFor(() -> game.screenMode == 115);
      // The scene places the player and the boss at spawnPoints 16..19: x and y of actor 0, then x
      // and y of actor 1.
      int[] spawn = {game.posX[0], game.posY[0], game.posX[1], game.posY[1]};
      assertEquals(GameData.spawnPoints[16], spawn[0]);
      assertEquals(GameData.spawnPoints[17], spawn[1]);
      assertEquals(GameData.spawnPoints[18], spawn[2]);
      assertEquals(GameData.spawnPoints[19], spawn[3]);
      pages(115);
      assertEquals(9, game.screenMode);
      // After the scene, actor 1 is the kind 19 boss that test b watches.
      assertEquals(19, game.spriteKind[1]);
   }

   @Test
   public void b_bossStopsOnlyWithThePlayer40To50PixelsBelowIt() throws Exception {
      // the player's opening strike over; kind 19 flying left (facing 0), still far
      waitFor(() -> game.actorState[0] == 1 && game.actorState[1] == 2 && game.facing[1] == 0
            && game.posX[1] - game.posX[0] > 60);
      int x = game.posX[1];
      // Runs on the event thread between two updates, so the boss and the player move together
      // within one frame.
      paint(() -> {
         game.posY[1] = game.posY[0]; // level with the player: it rises 9 a frame to the gap
         game.posX[0] = x - 10; // 10 px ahead of it: near, but not 40..50 below
      });
      // Ends once the player is more than 40 px below the boss, or the boss has reached state 15.
      waitFor(() -> game.posY[0] - game.posY[1] > 40 || game.actorState[1] == 15);
      assertTrue(game.posX[1] < x - 20); // flew on 10 a frame while it rose: no stop, no attack
   }

   @Test
   public void c_bossFallsThenEndingToMainMenu() throws Exception {
      // Relies on a and b leaving play on map 145 with actor 1 alive.
      game.killMonster(1); // the final boss falls
      assertEquals(115, game.screenMode);
      pages(115);
      assertEquals(33, game.screenMode);
      // The ending opens on menuCursor 6. Its last fire moves it to 7, and then '#' leaves to the
      // main menu (state 3).
      assertEquals(6, game.menuCursor);
      waitFor(() -> game.nextTextOffset == -1);
      press(FIRE);
      assertEquals(7, game.menuCursor);
      press(35);
      assertEquals(3, game.screenMode);
   }
}
