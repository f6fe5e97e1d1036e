package unnamed;

/** A new game in town 11 (NPCs 0, 3, 11 and 12 from the left). */
abstract class TownPhone extends Phone {
   /** Walks right until the player stands by NPC npc. */
   static void walkTo(int npc) throws Exception {
      // Gives up after 12 steps, and the final wait then decides whether the NPC was reached.
      for (int i = 0; i < 12 && game.nearbyNpc != npc; i++) {
         press(RIGHT);
         waitFor(() -> game.actorState[0] == 1); // standing again
         int frame = game.animCounter;
         waitFor(() -> game.animCounter != frame); // painted, so nearbyNpc is up to date
      }
      waitFor(() -> game.nearbyNpc == npc);
   }
}
