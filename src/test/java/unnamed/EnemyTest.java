/*
 * Drives stage 0 tick by tick through Game.stage and Game.tick and checks how enemies walk, alert,
 * shoot and die, reading the stage's enemy, projectile and shot arrays directly. Most tests start
 * from a frozen stage and wake one enemy with place, which rewrites that enemy's row of enemyData
 * in the layout freezeEnemies uses. Fields 0 and 1 are pixel centres and 2 and 3 are cells, at 12
 * pixels a cell. The player starts at pixel (18, 18), the centre of column 1, row 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The enemies of stage 0 (row 1 reads "#@..o.*o.o.oo#", column 1 is open down to row 6). */
public class EnemyTest {
    /**
     * Key code of '5', which Game.tick passes on as the fire input that lays a bomb.
     */
    private static final int FIRE = 53;

    /** Wakes enemy i at a cell, of a kind and facing a way, seeing the player; the others stay frozen. */
    private static void place(final GameScreen stage, final int i, final int col, final int row, final int kind, final int facing) {
        // Writing 0 into fields 22 and 24 undoes the values freezeEnemies left there, so this one
        // enemy acts again; for column 3 the pixel centre is 3 * 12 + 6 = 42.
        final int[] enemy = stage.enemyData[i];
        enemy[0] = col * 12 + 6;
        enemy[1] = row * 12 + 6;
        enemy[2] = col;
        enemy[3] = row;
        enemy[12] = facing;
        enemy[14] = 1;
        enemy[21] = kind;
        enemy[22] = 0;
        enemy[24] = 0;
    }

    @Test
    public void enemiesWalkTheOpenCellsAndBlockThePlayer() throws Exception {
        final GameScreen stage = Game.stage(0, false);
        for (int i = 0; i < 60; i++) {
            Game.tick(stage, 0);
            for (int e = 0; e < stage.enemyCount[0]; e++) {
                // openLayer is indexed column first, from the pixel centre divided by 12, so no
                // enemy may stand on a cell whose open value is 0.
                assertNotEquals(0, stage.openLayer[stage.enemyData[e][0] / 12][stage.enemyData[e][1] / 12]);
            }
        }
        // After 60 unfrozen ticks, enemy 1 must not be centred on cell (6, 7).
        assertTrue(stage.enemyData[1][0] != 6 * 12 + 6 || stage.enemyData[1][1] != 7 * 12 + 6);
        final GameScreen still = Game.stage(0, true);
        // Only the pixel position moves, to the centre of cell (2, 1) just right of the player,
        // while fields 2 and 3 keep the old cell; ten ticks of RIGHT still leave the player at 18.
        still.enemyData[0][0] = 2 * 12 + 6;
        still.enemyData[0][1] = 18;
        Game.ticks(still, Game.RIGHT, 10);
        assertEquals(18, still.player.posX);
    }

    @Test
    public void anEnemyThatSeesThePlayerAlertsOnceThenStrikes() throws Exception {
        final GameScreen stage = Game.stage(0, true);
        // A kind 0 enemy three cells below the player in the open column 1, facing way 3; a single
        // tick raises one projectile of type 2, the alert.
        place(stage, 0, 1, 4, 0, 3);
        Game.tick(stage, 0);
        assertEquals(1, stage.projectileCount[0]);
        assertEquals(2, stage.projectileData[0][4]);
        Game.ticks(stage, 0, 30);
        // Unharmed health in this setup is 80, as the carded shooter test shows, so the strike
        // took 10; no type 2 projectile remains, so the alert came only once.
        assertEquals(70, stage.player.health);
        for (int i = 0; i < stage.projectileCount[0]; i++) {
            assertNotEquals(2, stage.projectileData[i][4]);
        }
    }

    @Test
    public void aShooterHurtsThePlayerUnlessCardThreeTakesTheShot() throws Exception {
        final GameScreen stage = Game.stage(0, true);
        // A kind 1 enemy at (3, 1) facing way 1 shoots along row 1 toward the player two cells to
        // its left; without the card the hit costs 5 of the 80.
        place(stage, 1, 3, 1, 1, 1);
        Game.ticks(stage, 0, 20);
        assertEquals(75, stage.player.health);
        final GameScreen carded = Game.stage(0, true);
        carded.player.addCard(3);
        place(carded, 1, 3, 1, 1, 1);
        Game.ticks(carded, 0, 20);
        assertEquals(80, carded.player.health);
        // The card in slot 0 takes the hit, and that slot's second field reads 2 afterwards.
        assertEquals(2, carded.player.slots[0][1]);
    }

    @Test
    public void aShotFliesOnUntilAWallStopsIt() throws Exception {
        final GameScreen stage = Game.stage(0, true);
        place(stage, 1, 3, 1, 1, 1);
        // Ticks only until the first shot exists, so the shot is caught in flight.
        for (int i = 0; i < 20 && stage.shotCount[0] == 0; i++) Game.tick(stage, 0);
        assertEquals(1, stage.shotCount[0]);
        // Row 5 is out of the shot's row; after seven ticks the shot is still live with field 3
        // above zero, health is unharmed, and its pixel x lies in column 0, the wall, since it
        // flew left past column 1.
        stage.player.posY = 5 * 12 + 6;
        Game.ticks(stage, 0, 7);
        assertEquals(80, stage.player.health);
        assertTrue(stage.shotData[0][3] > 0);
        assertEquals(0, stage.shotData[0][0] / 12);
        Game.ticks(stage, 0, 4);
        // Four ticks more and the wall has removed it.
        assertEquals(0, stage.shotCount[0]);
    }

    @Test
    public void flamesKillEnemiesAndWorldOneEnemiesLastLonger() throws Exception {
        final int[] ticksToDie = new int[2];
        for (int world = 0; world < 2; world++) {
            // world * 8 picks stage 0 and stage 8, the stages this test runs for worlds 0 and 1.
            final GameScreen stage = Game.stage(world * 8, true);
            final int enemies = stage.enemyCount[0];
            // Pixels and cell both move the enemy next to the player, so the bomb laid at column 1
            // reaches it; the player then steps down to row 5, out of the blast.
            stage.enemyData[0][0] = 2 * 12 + 6;
            stage.enemyData[0][1] = 18;
            stage.enemyData[0][2] = 2;
            stage.enemyData[0][3] = 1;
            Game.tick(stage, FIRE);
            stage.player.posY = 5 * 12 + 6;
            while (stage.bombCount[0] > 0) Game.tick(stage, 0);
            // Field 22 reaching 8 marks the kill; ticks are counted only once no bomb is left.
            while (stage.enemyData[0][22] != 8) {
                Game.tick(stage, 0);
                ticksToDie[world]++;
            }
            assertEquals(1, stage.killCounts[0]);
            // The dead enemy leaves the count 14 ticks later.
            Game.ticks(stage, 0, 14);
            assertEquals(enemies - 1, stage.enemyCount[0]);
        }
        // In world 0 the enemy is already dead when the last bomb is gone; in world 1 it takes two
        // ticks more.
        assertEquals(0, ticksToDie[0]);
        assertEquals(2, ticksToDie[1]);
    }
}
