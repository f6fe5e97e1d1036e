package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quests at NPC 0 of town 11, played on from one new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTalkTest extends TownPhone {
   /**
    * Tests run in name order on one game, so quest states carry over from test to test.
    */
   @BeforeClass
   public static void play() throws Exception {
      newGame();
   }

   /** Quest 0, taken in the intro, goes back to NPC 0; its experience brings level 2, which opens quest 1. */
   @Test
   public void a_turnInPaysAndTheNextQuestOpensByLevel() throws Exception {
      // 10 experience plus the quest reward is enough for level 2, and the level-up resets
      // experience to 0.
      game.exp = 10; // experience from earlier kills
      walkTo(0);
      pressTo(FIRE, 114);
      assertEquals(0, game.questIds[0]);
      pressTo(FIRE, 100);
      assertEquals("2任务0：多谢。", game.currentText);
      pressTo(FIRE, 9);
      assertEquals(2, game.actorLevel[0]);
      assertEquals(0, game.exp);
      assertEquals(1, game.baseId);
      assertEquals(1, game.questStates[0]); // offered
      assertEquals(1, game.npcMarks[0]); // NPC 0 shows the offer mark
      waitFor(() -> game.actorState[0] == 1); // the level-up pose ends
   }

   /** Quest 1, a kill quest (2 of kind 3, 30 gold): taken, listed with its progress, and handed in at the trader's task menu. */
   @Test
   public void b_killQuestIsListedAndPaidWhenItsKillsAreMade() throws Exception {
      // Kills made before the quest is taken must not count: taking it resets the count from 5 to
      // 0.
      game.killCounts[3] = 5;
      pressTo(FIRE, 114);
      pressTo(FIRE, 100);
      assertEquals("2任务1：请帮忙。", game.currentText);
      pressTo(FIRE, 9);
      assertEquals(2, game.questStates[0]); // taken, kills counted from now on
      assertEquals(0, game.killCounts[3]);
      // One of the two kills needed, shown below as 1/2.
      game.killCounts[3] = 1; // as killMonster counts a kill
      pressTo(FIRE, 100); // nothing to hand in yet: a plain line
      assertEquals("2闲话0-0", game.currentText);
      pressTo(FIRE, 9);
      press(48);
      press(35, 3);
      waitFor(() -> game.screenMode == 13);
      assertEquals(1, game.questCount);
      assertEquals(1, game.pendingQuestCount); // in progress
      press(FIRE);
      waitFor(() -> game.subMode == 1);
      // A paint pass runs between the list moves before the description is read.
      paint(() -> {});
      press(RIGHT);
      waitFor(() -> game.subMode == 2);
      paint(() -> {});
      assertEquals("目标1/2", game.buildDescription(1));
      press(-7);
      waitFor(() -> game.subMode == 0);
      pressTo(-7, 9);
      // Two kills meet the target, so the trader offers quests as well as the shop.
      game.killCounts[3] = 2;
      walkTo(3);
      pressTo(FIRE, 105); // done: quests or shop
      press(DOWN);
      pressTo(FIRE, 104);
      pressTo(-7, 105);
      pressTo(FIRE, 114);
      pressTo(-7, 105);
      pressTo(FIRE, 114);
      pressTo(FIRE, 100);
      assertEquals("2任务1：多谢。", game.currentText);
      // Handing in finishes group 1, which starts event 1 instead of returning to play.
      pressTo(FIRE, 32); // group 1 done: event 1
      assertEquals(30, game.gold);
      assertEquals(20, game.exp);
   }
}
