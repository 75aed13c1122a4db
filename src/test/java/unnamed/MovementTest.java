/*
 * Steps a frozen stage 0 with held keys and checks where the player may stand. Walls and 'o'
 * objects block, and six ticks move exactly one 12-pixel cell. A bush cell can be entered, hides
 * the player and raises a shake projectile until the player leaves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Player's tile rules on stage 0: row 1 reads "#@..o.*o.o.oo#", column 1 is open down to row 6. */
public class MovementTest {
    @Test
    public void wallsAndObjectsStopThePlayer() throws Exception {
        final GameScreen stage = Game.stage(0, true);
        final Player player = stage.player;
        // Row 0 above and column 0 to the left are walls, so posY and posX stay 18.
        Game.ticks(stage, Game.UP, 10);
        assertEquals(18, player.posY);
        Game.ticks(stage, Game.LEFT, 10);
        assertEquals(18, player.posX);
        Game.ticks(stage, Game.RIGHT, 30);
        // Thirty ticks would cover five cells, but the 'o' at column 4 stops the player in column
        // 3, at pixel 42.
        assertEquals(3 * 12 + 6, player.posX);
        Game.ticks(stage, Game.LEFT, 6);
        assertEquals(2 * 12 + 6, player.posX);
        // Column 2 has no open cell below row 1.
        Game.ticks(stage, Game.DOWN, 10);
        assertEquals(18, player.posY);
        Game.ticks(stage, Game.LEFT, 6);
        Game.ticks(stage, Game.DOWN, 30);
        assertEquals(18, player.posX);
        // The walk down column 1 ends in row 5 after thirty ticks.
        assertEquals(5, Game.row(player));
    }

    @Test
    public void aBushHidesThePlayerAndShakesUntilLeft() throws Exception {
        final GameScreen stage = Game.stage(0, true);
        final Player player = stage.player;
        // A bush, object 4, is put on cell (2, 1) and that cell's open value is cleared.
        stage.objectLayer[2][1] = 4;
        stage.openLayer[2][1] = 0;
        Game.ticks(stage, Game.RIGHT, 6);
        assertEquals(2, Game.col(player));
        assertTrue(player.isInBush());
        assertEquals(1, stage.projectileCount[0]);
        // Type 3 is the shake, and its field 0 holds the bush's column, 2.
        assertEquals(3, stage.projectileData[0][4]);
        assertEquals(2, stage.projectileData[0][0]);
        Game.ticks(stage, Game.RIGHT, 6);
        assertFalse(player.isInBush());
        Game.ticks(stage, 0, 12);
        // Twelve ticks after the player leaves, the shake is gone.
        assertEquals(0, stage.projectileCount[0]);
    }
}
