package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The teleport screen (state 34), opened by using item 34 from the item list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TeleportTest extends Phone {
   /**
    * Tests run in name order and share this one game, so each test starts where the previous one
    * stopped.
    */
   @BeforeClass
   public static void toPlay() throws Exception {
      newGame();
      // One teleport item: test a must leave it unused, and test b must use it up.
      game.inventory[34] = 1;
   }

   static void openTeleport() throws Exception {
      // Wait for free play with the player standing, or the key presses are lost.
      waitFor(() -> game.screenMode == 9 && game.actorState[0] == 1);
      press(48); // character screen
      press(42); // back to the item list
      assertEquals(14, game.screenMode);
      press(RIGHT); // item 18, then item 34
      press(FIRE);
      assertEquals(34, game.screenMode);
   }

   @Test
   public void a_onlyOpenTownsAreReachedAndTheCurrentMapCostsNothing() throws Exception {
      openTeleport();
      press(DOWN); // map 42 is a town, but not open before quest 13
      press(LEFT);
      assertEquals(6, game.cursorPos[1]);
      assertEquals(4, game.cursorPos[0]);
      press(FIRE);
      assertEquals(9, game.screenMode);
      assertEquals(11, game.mapId);
      assertEquals(1, game.inventory[34]);
   }

   @Test
   public void b_confirmTakesThePlayerToTheTown() throws Exception {
      // Opens town 42, which test a could not reach.
      game.setQuestGroup(13);
      openTeleport();
      press(DOWN);
      assertEquals(7, game.cursorPos[1]);
      assertEquals(4, game.cursorPos[0]);
      press(RIGHT); // no town to the right
      assertEquals(4, game.cursorPos[0]);
      press(FIRE);
      waitFor(() -> game.screenMode == 9);
      assertEquals(42, game.mapId);
      // A real trip uses up the single item.
      assertEquals(0, game.inventory[34]);
   }
}
