/*
 * Drives the town's three shops by key presses in one shared game, so the tests must run in name
 * order: each starts where the previous one left the player. Gold is set in the first two tests
 * and then carried forward, so the later expected totals build on earlier sales, fees and repairs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The trader (NPC 3), mixer (11) and smith (12) of town 11, played on from one new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownShopTest extends TownPhone {
   @BeforeClass
   public static void play() throws Exception {
      newGame();
      press(FIRE); // a sword swing wears the sword
      // Waiting until the sword's durability drops below 1000 gives the smith test something to
      // repair.
      waitFor(() -> game.skills[8][1] < 1000);
   }

   @Test
   public void a_buyingTakesPriceTimesQuantity() throws Exception {
      game.gold = 100;
      walkTo(3);
      pressTo(FIRE, 104);
      pressTo(FIRE, 26);
      assertEquals(0, game.shopType);
      press(FIRE); // quantity
      // One step right brings the quantity to 2, so the charge is 2 times the price of 15.
      press(RIGHT);
      press(FIRE);
      waitFor(() -> game.subMode == 0);
      assertEquals(100 - 2 * 15, game.gold);
      assertEquals(2, game.inventory[34]);
   }

   @Test
   public void b_tooLittleGoldOrAFullStackIsRefused() throws Exception {
      // Ten gold is below the price of 15, so the purchase is refused with message kind 3 and gold
      // and stock stay unchanged.
      game.gold = 10;
      press(FIRE);
      press(FIRE);
      waitFor(() -> game.messageKind == 3);
      assertEquals(10, game.gold);
      assertEquals(2, game.inventory[34]);
      press(FIRE);
      // The 500 arrows held plus 600 more would pass 999, so the full-stack refusal (kind 4) comes
      // even though there is enough gold.
      press(RIGHT); // arrows, 500 held, 999 at most
      game.gold = 1000;
      press(FIRE);
      press(RIGHT, 5);
      waitFor(() -> game.quantity == 600);
      press(FIRE);
      waitFor(() -> game.messageKind == 4);
      assertEquals(500, game.inventory[35]);
      assertEquals(1000, game.gold);
      press(FIRE);
   }

   @Test
   public void c_backLeavesOneLevelAtATimeAndSellingPaysHalf() throws Exception {
      press(FIRE);
      waitFor(() -> game.subMode == 1);
      // Key -7 goes back one level, to the shop list, rather than leaving the shop.
      press(-7);
      waitFor(() -> game.subMode == 0);
      assertEquals(26, game.screenMode);
      pressTo(-7, 9);
      pressTo(FIRE, 104);
      press(DOWN);
      pressTo(FIRE, 26);
      assertEquals(1, game.shopType);
      press(FIRE);
      waitFor(() -> game.inventory[34] == 1);
      // Selling pays half the price of 15, and integer division rounds that down to 7.
      assertEquals(1000 + 15 / 2, game.gold);
      pressTo(-7, 9);
   }

   @Test
   public void d_mixingMakesAThirdItemForAFee() throws Exception {
      game.inventory[24] = 1; // the materials quest 3 hands out
      game.inventory[15] = 1;
      walkTo(11);
      pressTo(FIRE, 102);
      press(DOWN, 2);
      pressTo(FIRE, 26);
      assertEquals(4, game.shopType);
      press(FIRE, 3); // first material, second material, fee prompt
      waitFor(() -> game.menuCursor == 1);
      press(49);
      waitFor(() -> game.inventory[0] == 1);
      assertEquals(0, game.inventory[24] + game.inventory[15]);
      // The 1007 is the gold left after the sale, and the mixing fee is 50.
      assertEquals(1007 - 50, game.gold);
      pressTo(-7, 9);
   }

   @Test
   public void f_repairRestoresTheSword() throws Exception {
      walkTo(12);
      pressTo(FIRE, 103);
      pressTo(FIRE, 26);
      assertEquals(5, game.shopType);
      // The repair price equals the wear, so durability 990 would cost 10.
      int worn = 1000 - game.skills[8][1];
      waitFor(() -> game.price == worn);
      press(FIRE);
      press(49);
      waitFor(() -> game.skills[8][1] == 1000);
      // The 957 is the 1007 less the 50 mixing fee.
      assertEquals(957 - worn, game.gold);
      waitFor(() -> game.price == 0 && game.subMode == 0);
      press(FIRE); // nothing left to repair
      assertEquals(0, game.subMode);
   }
}
