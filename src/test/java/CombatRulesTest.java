/*
 * Checks calcDamage and initStats directly, without the emulator. Each test starts from a Random
 * seeded with 7 and a zeroed 64-byte state, so the damage rolls repeat from run to run; roll()
 * samples fifty hits to pin both the range of each result and the key calcDamage leaves in
 * lastKey.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Before;
import org.junit.Test;

/** calcDamage's rolls, element shifts and clamp; the level-up goal and stats of initStats. */
public class CombatRulesTest {
    @Before
    public void state() {
        GameEngine.random = new Random(7);
        GameEngine.stateBytes = new byte[64];
    }

    private static void roll(int low, int high, int key, int attack, int power, int defense, int affinity, boolean critical, int element) {
        for (int i = 0; i < 50; i++) {
            int damage = GameEngine.calcDamage(attack, power, defense, affinity, critical, 0, element, 1);
            assertTrue(damage + " not in " + low + ".." + high, damage >= low && damage <= high);
            assertEquals(key, GameEngine.lastKey);
        }
    }

    @Test
    public void plainHitsRollHalfToThreeQuartersAndCriticalsNinetyToAll() {
        // base 5, raw (5 * 5 / 1 / 20) * 2 + 1 = 3
        roll(1, 2, 0, 0, 5, 1, -1, false, 0);
        roll(2, 3, 0, 0, 5, 1, -1, true, 0);
        // An attack of 5000 on a critical hit is clamped to 999.
        assertEquals(999, GameEngine.calcDamage(5000, 100, 1, -1, true, 0, 0, 1));
    }

    @Test
    public void weaknessMultipliesAndResistanceTurnsTheHitNegative() {
        // weak (bit 2) to element 1: multiplier 9, bonus 1, raw 1 * 10 + 9 = 19
        roll(18, 20, 9, 0, 5, 1, 2, true, 1);
        // resists (bit 1): multiplier -9, bonus -1, raw -8 - 9 = -17, negated roll minus 1
        roll(-18, -16, 27, 0, 5, 1, 1, true, 1);
    }

    @Test
    public void levelUpGoalIsLevelTimesNextLevelTimesHundred() {
        Hero hero = new Hero();
        // Each goal is level times (level + 1) times 100, so level 2 gives 2 * 3 * 100 = 600;
        // maxAmmo is always level + 1.
        int[] goals = {0, 200, 600, 1200};
        for (int level = 0; level < goals.length; level++) {
            GameEngine.stateBytes[1] = (byte) level;
            hero.initStats();
            assertEquals(goals[level], GameEngine.expToNextLevel);
            assertEquals(level + 1, hero.maxAmmo);
        }
        // Level 5 with state bytes 13 and 14 both set to 1 must give exactly these attack and max
        // health totals.
        GameEngine.stateBytes[1] = 5;
        GameEngine.stateBytes[13] = 1;
        GameEngine.stateBytes[14] = 1;
        hero.initStats();
        assertEquals(7 + 4, hero.attackPower);
        assertEquals(5 + 6, hero.maxHealth);
    }
}
