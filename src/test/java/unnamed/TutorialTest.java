/*
 * Plays stage 15 with bombs of a set range and checks the tutorial's order. Targets broken before
 * its bomb step is reached are not counted. Once all three are broken, the stage ends and
 * phaseTimer rises.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 15: the player starts at (1,5), the mark is (5,5), the targets (8,2), (8,8) and (5,8). */
public class TutorialTest {
    private static final int FIRE = 53;

    /**
     * FIRE is tapped for one tick, then the stage ticks until no bomb is left.
     */
    private static void bombAndWait(final GameScreen stage) {
        Game.tick(stage, FIRE);
        while (stage.bombCount[0] > 0) Game.tick(stage, 0);
    }

    @Test
    public void theTutorialEndsTheStageOnceItsStepsAreDone() throws Exception {
        final GameScreen stage = Game.stage(15, false);
        stage.player.bombRange = 3;
        // 42 ticks at six a cell carry the player seven cells, from column 1 to 8, crossing the
        // mark at (5, 5); range 3 from (8, 5) reaches (8, 2) and (8, 8).
        Game.ticks(stage, Game.RIGHT, 42);
        assertEquals(8 * 12 + 6, stage.player.posX);
        bombAndWait(stage);
        assertEquals(2, stage.breakCounts[0]);
        Game.tick(stage, 0);
        assertTrue(stage.shakeTimer > 0);
        // With two of three targets broken the screen shakes, but the stage does not end.
        assertEquals(0, stage.phaseTimer);
        Game.ticks(stage, 0, 25);
        // Eighteen ticks left bring the player back three cells to column 5, where range 3 reaches
        // (5, 8).
        Game.ticks(stage, Game.LEFT, 18);
        assertEquals(5 * 12 + 6, stage.player.posX);
        bombAndWait(stage);
        assertEquals(3, stage.breakCounts[0]);
        Game.ticks(stage, 0, 25);
        assertTrue(stage.phaseTimer > 0);
    }

    @Test
    public void targetsCountOnlyOnceTheBombStepIsReached() throws Exception {
        final GameScreen stage = Game.stage(15, false);
        stage.player.bombRange = 6;
        // Walking down to (1, 8) skips the mark; the range 6 blast covers (5, 8), yet no target
        // counts.
        Game.ticks(stage, Game.DOWN, 18);
        bombAndWait(stage);
        assertTrue(stage.blastLayer[5][8] > -1);
        assertEquals(0, stage.breakCounts[0]);
    }
}
