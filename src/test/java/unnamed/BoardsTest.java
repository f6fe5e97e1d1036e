package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The door board (state 19) and the map board of the in-game menu (state 18). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardsTest extends Phone {
   /**
    * Both tests share one game and run in name order, so b starts in play on map 71, where a
    * leaves the player.
    */
   @BeforeClass
   public static void toPlay() throws Exception {
      newGame();
      assertEquals(11, game.mapId);
   }

   @Test
   public void a_doorShowsTheBoardAndConfirmEntersOnceTheLinkIsOpen() throws Exception {
      walkToColumn(2); // door of map 11 to map 71, locked until quest 13
      press(FIRE);
      assertEquals(9, game.screenMode);
      assertEquals(11, game.mapId);
      game.onQuestAccepted(13); // accepting quest 13 opens 11-71
      press(FIRE);
      assertEquals(19, game.screenMode);
      // Up, '#' and the right soft key all leave the board open. Only fire confirms.
      press(UP);
      press(35);
      press(-7);
      assertEquals(19, game.screenMode);
      press(FIRE);
      waitFor(() -> game.screenMode == 9);
      assertEquals(71, game.mapId);
      assertEquals(60, game.posX[0]); // beside map 71's door back to map 11
   }

   @Test
   public void b_mapBoardLeavesOnlyByBack() throws Exception {
      // From play, the left soft key opens the in-game menu (state 20). The entry below the first
      // opens the map board.
      press(-6);
      assertEquals(20, game.screenMode);
      press(DOWN);
      press(FIRE);
      assertEquals(18, game.screenMode);
      // Fire, up and '#' keep the map board. Only the right soft key returns to the menu.
      press(FIRE);
      press(UP);
      press(35);
      assertEquals(18, game.screenMode);
      press(-7);
      assertEquals(20, game.screenMode);
   }
}
