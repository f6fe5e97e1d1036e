package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story events (state 32) started by an item cell and by a quest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryEventTest extends Phone {
   /**
    * Tests run in name order on one game, so b goes on from where a leaves play on map 71.
    */
   @BeforeClass
   public static void toPlay() throws Exception {
      newGame();
   }

   /** Shows the last page of the event and confirms it. */
   static void lastPage(int event) throws Exception {
      // nextTextOffset -1 means the event has no more text to show.
      waitFor(() -> game.screenMode == 32 && game.nextTextOffset == -1);
      assertEquals(event, game.currentEvent);
      press(FIRE);
   }

   @Test
   public void a_keyCellShowsItsItemAndPlayGoesOn() throws Exception {
      // travel skill 25 at level 2: world map, region of map 71, the cell left of the key (19, 12)
      game.skills[2][0] = 2;
      // '*' once selects travel skill 25, and '7' opens the world map.
      press(42);
      press(55);
      waitFor(() -> game.screenMode == 17);
      press(35);
      press(LEFT, 2);
      press(FIRE);
      assertEquals(71, game.mapId);
      press(RIGHT, 6);
      press(DOWN, 5);
      press(FIRE);
      waitFor(() -> game.screenMode == 9 && game.actorState[0] == 1);
      // Short steps, at most 10, until stepping onto the key cell stops play.
      for (int i = 0; i < 10 && game.screenMode == 9; i++) {
         game.keyPressed(RIGHT); // a short step onto the key
         Thread.sleep(10);
         game.keyReleased(RIGHT);
         Thread.sleep(400);
      }
      lastPage(5);
      assertEquals(9, game.screenMode);
      assertEquals(1, game.inventory[37]);
      // The message is the item's name followed by a fixed suffix.
      assertEquals(game.itemName(37) + "\u83b7\u5f97", game.currentText);
   }

   @Test
   public void b_questTurnInLeadsThroughTheFadeToTheNextTalk() throws Exception {
      waitFor(() -> game.screenMode == 9 && game.actorState[0] == 1);
      // The quest group is set before quest 0 is marked turned in and quest 13 advanced.
      game.setQuestGroup(13);
      game.questStates[0] = 4; // turned in, as the talk does before advanceQuest
      game.advanceQuest(13);
      lastPage(11);
      assertEquals(9, game.screenMode);
      press(RIGHT, 2); // walking on starts event 4
      lastPage(4);
      waitFor(() -> game.screenMode == 100); // the flight, the fade (event 20), then the talk
      assertEquals(91, game.mapId);
      assertEquals(14, game.talkQuest);
      // Fire through the talk, at most 10 times, back to play.
      for (int i = 0; i < 10 && game.screenMode != 9; i++) {
         press(FIRE);
      }
      assertEquals(9, game.screenMode);
      assertEquals(91, game.mapId);
   }
}
