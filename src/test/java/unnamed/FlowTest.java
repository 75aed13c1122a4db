/*
 * Runs the game through the shared canvas with real key presses and waits, in three tests chained
 * by NAME_ASCENDING order. Test a clears stage 0, then checks the score screen, the carry-over of
 * player stats and the save. Test b returns to the menu and continues from that save. Test c
 * forces the save to stage 15 and checks that finishing it ends the game and leaves the save
 * alone. Each test depends on the record store and menu state the one before left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Through the canvas: the end of a stage, the saved game and the end of the game, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    /** With the ticks held, every enemy of the stage takes a deadly blow as a flame gives it. */
    private static void killAll(final GameScreen2 screen) throws Exception {
        // The pause and the 200 ms sleep stop the canvas ticking before this thread touches the
        // stage; each enemy takes a hit of 99.
        screen.pause();
        Thread.sleep(200);
        for (int i = 0; i < screen.stage.enemyCount[0]; i++) screen.stage.foes.hit(i, 99);
        screen.resume();
    }

    /** The pause menu's last choice, "back to the main menu". */
    private static GameScreen2 backToTheMenu() throws Exception {
        // SOFT_LEFT opens the pause menu, UP wraps from its first choice to the last, and
        // SOFT_LEFT takes it.
        final GameScreen2 screen = Game.canvas();
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.UP);
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.waitFor(() -> screen.screenMode == 1));
        return screen;
    }

    private static RecordStore store() throws Exception {
        // The game's record store, where true creates it when missing; record 1 starts with the
        // saved stage number and record 2 with the total score as an int.
        return RecordStore.openRecordStore("manasoft", true);
    }

    @Test
    public void a_clearedStageShowsItsScoreThenTheNextStageCarriesThePlayerOver() throws Exception {
        final GameScreen2 screen = Game.canvas();
        // On a fresh canvas DOWN leaves the title for the menu, and SELECT takes its first choice,
        // a new game on stage 0.
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertTrue(Game.waitFor(() -> screen.stage != null && !screen.stage.loading));
        final GameScreen stage = screen.stage;
        final int enemies = stage.enemyCount[0];
        // Speed 3 and card 4 are set only to see them carried into the next stage and into the
        // save.
        stage.player.speed = 3;
        stage.player.addCard(4);
        killAll(screen);
        // A phaseTimer of 130 or more is taken as the score screen of the cleared stage.
        assertTrue(Game.waitFor(() -> stage.phaseTimer >= 130));
        assertEquals(enemies, stage.killCounts[0]);
        Game.press(Game.SOFT_LEFT);
        // The same GameScreen object loads stage 1, so the reference taken earlier still reads it.
        assertTrue(Game.waitFor(() -> stage.stage == 1 && !stage.loading));
        // Each kill is worth 100, so a stage of 5 enemies gives 500.
        assertEquals(enemies * 100, stage.totalScore);
        assertEquals(3, stage.player.speed);
        assertEquals(0, stage.player.findCard(4));
        // The sleeps let stage 1 start and then hold RIGHT long enough to walk; the camera stays
        // at 0 after the walk.
        Thread.sleep(1500);
        screen.keyPressed(Game.RIGHT);
        Thread.sleep(1500);
        screen.keyReleased(Game.RIGHT);
        assertTrue(stage.player.posX > 18);
        assertEquals(0, stage.cameraX);
        final RecordStore store = store();
        // The save holds stage 1 and, in record 2, the score earned on stage 0.
        assertEquals(1, store.getRecord(1)[0]);
        final DataInputStream stats = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
        assertEquals(enemies * 100, stats.readInt());
        store.closeRecordStore();
    }

    @Test
    public void b_continueStartsTheSavedStageWithItsScoreAndStats() throws Exception {
        final GameScreen2 screen = backToTheMenu();
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        // A totalScore above zero tells the continued stage apart from a fresh one.
        assertTrue(Game.waitFor(() -> screen.stage != null && !screen.stage.loading && screen.stage.totalScore > 0));
        assertEquals(1, screen.stage.stage);
        assertEquals(3, screen.stage.player.speed);
        assertEquals(0, screen.stage.player.findCard(4));
    }

    @Test
    public void c_theGameEndsAfterStageFifteenWithoutSaving() throws Exception {
        final GameScreen2 screen = backToTheMenu();
        final RecordStore store = store();
        // Forcing the saved stage to 15 makes Continue open stage 15, which carries a tutorial.
        store.setRecord(1, new byte[] { 15 }, 0, 1);
        store.closeRecordStore();
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertTrue(Game.waitFor(() -> screen.stage != null && !screen.stage.loading && screen.stage.stage == 15));
        assertTrue(screen.stage.tutorial != null);
        screen.pause();
        Thread.sleep(200);
        // Setting phaseTimer to 1 while the ticks are held skips the play; the two SOFT_LEFT
        // presses, spaced by sleeps, then lead back to the menu with no stage.
        screen.stage.phaseTimer = 1;
        screen.resume();
        Thread.sleep(500);
        Game.press(Game.SOFT_LEFT);
        Thread.sleep(500);
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.waitFor(() -> screen.screenMode == 1 && screen.stage == null));
        // Record 1 still reads 15, so nothing was saved past stage 15.
        assertEquals(15, store().getRecord(1)[0]);
    }
}
