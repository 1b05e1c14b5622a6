/**
 * Fixed tuning tables for the game, several laid out as flat rows indexed by difficulty or
 * mission. The shown code uses healthTable for enemy health by group and for the player's maximum,
 * and paramIndex to find a chain's length and link offsets in an enemy's params. The other tables
 * are read elsewhere.
 */
public final class GameData {
   // per difficulty: all enemies killed, per kill percent, ground kill, air kill, life left, full power, bonus percent
   public static final int[] scoreTable = {
      5000, 40, 100, 150, 1000, 2000, 80,
      8000, 60, 150, 200, 1500, 3000, 100,
      12000, 90, 200, 300, 2000, 4000, 120,
      16000, 120, 300, 400, 3000, 5000, 150};
   public static final int[] continueTable = {-1, 5, 3, 1};
   // health by object type group; [5] is the player's
   public static final int[] healthTable = {1, 2, 4, 8, 30, 10};
   // per mission: bronze, silver, gold
   public static final int[] medalScores = {
      6000, 9000, 12000,
      7000, 10000, 14000,
      8000, 12000, 16000,
      9000, 13000, 18000,
      10000, 15000, 20000,
      11000, 16000, 22000,
      12000, 18000, 24000,
      13000, 19000, 26000,
      15000, 22000, 30000};
   // per type: where a chain's length sits in params (its child's offsets follow)
   public static final byte[] paramIndex = {0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   // per difficulty: a chain drops an item only every chainGaps+1 links
   public static final int[] chainGaps = {0, 1, 2, 3};
}
