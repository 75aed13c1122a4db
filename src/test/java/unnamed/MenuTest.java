/*
 * Drives the shared canvas with key presses in NAME_ASCENDING order, and each test leaves the
 * screen and menu cursor where the next expects them. The title opens the menu, and the third menu
 * choice toggles sound. Continue with no save stays put, and the first choice starts stage 0. The
 * pause menu resumes, toggles sound and returns to the menu. SOFT_RIGHT last ends the MIDlet,
 * after which the canvas can't be driven.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The canvas as a user meets it: title, menu, a new game, the pause menu and the exit, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void a_titleShowsAndAKeyOpensTheMenu() throws Exception {
        final GameScreen2 screen = Game.canvas();
        // Screen mode 1 is the menu screen and menu state 0 its title; a key moves it to state 1.
        assertEquals(1, screen.screenMode);
        assertEquals(0, screen.menu.state);
        Game.press(Game.DOWN);
        assertTrue(Game.waitFor(() -> screen.menu.state == 1));
    }

    @Test
    public void b_soundChoiceSwitchesTheSoundOffAndOn() throws Exception {
        final GameScreen2 screen = Game.canvas();
        // Two DOWNs from the first choice reach the sound choice.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertTrue(Game.waitFor(() -> SoundPlayer.volume == 0));
        assertFalse(screen.menu.soundOn);
        // RIGHT on the same choice switches sound back on at volume 255.
        Game.press(Game.RIGHT);
        assertTrue(Game.waitFor(() -> SoundPlayer.volume == 255));
        // Back up to the first choice, which the next test counts from.
        Game.press(Game.UP);
        Game.press(Game.UP);
    }

    @Test
    public void c_continueWithNothingSavedStaysInTheMenu() throws Exception {
        final GameScreen2 screen = Game.canvas();
        // DOWN reaches Continue; with no record saved the screen stays in the menu with no stage.
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Thread.sleep(300);
        assertEquals(1, screen.screenMode);
        assertNull(screen.stage);
        Game.press(Game.UP);
    }

    @Test
    public void d_newGameLoadsStageZeroAndThePlayerWalks() throws Exception {
        final GameScreen2 screen = Game.canvas();
        Game.press(Game.SELECT);
        assertTrue(Game.waitFor(() -> screen.stage != null && !screen.stage.loading));
        final GameScreen stage = screen.stage;
        assertEquals(0, stage.stage);
        // 18 is the centre of column 1 (1 * 12 + 6), and openLayer[1][1] marks the start cell
        // open.
        assertEquals(18, stage.player.posX);
        assertEquals(0, stage.baseLayer[0][1]);
        assertEquals(1, stage.openLayer[1][1]);
        assertTrue(stage.enemyCount[0] > 0);
        // The sleep lets the stage start before RIGHT is held, and the key stays down until the
        // player has moved.
        Thread.sleep(3000);
        screen.keyPressed(Game.RIGHT);
        assertTrue(Game.waitFor(() -> stage.player.posX > 18));
        screen.keyReleased(Game.RIGHT);
    }

    @Test
    public void e_pauseMenuResumesAndGoesBackToTheMainMenu() throws Exception {
        final GameScreen2 screen = Game.canvas();
        final GameScreen stage = screen.stage;
        // The first SOFT_LEFT pauses and opens the pause menu; the second takes its first choice,
        // resume.
        Game.press(Game.SOFT_LEFT);
        assertTrue(stage.paused);
        Game.press(Game.SOFT_LEFT);
        assertFalse(stage.paused);
        Game.press(Game.SOFT_LEFT);
        // DOWN then SOFT_LEFT switches sound off, and the pause menu stays open for the next DOWN
        // to the back choice.
        Game.press(Game.DOWN);
        Game.press(Game.SOFT_LEFT);
        assertFalse(stage.soundOn);
        assertEquals(0, SoundPlayer.volume);
        Game.press(Game.DOWN);
        Game.press(Game.SOFT_LEFT);
        assertTrue(Game.waitFor(() -> screen.screenMode == 1 && screen.stage == null));
        // The menu keeps the sound setting and opens at state 1, not the title.
        assertFalse(screen.menu.soundOn);
        assertEquals(1, screen.menu.state);
        final RecordStore store = RecordStore.openRecordStore("manasoft", true);
        // Leaving stage 0 this way saves nothing: the store holds no records.
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void f_exitEndsTheMidlet() throws Exception {
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        // SOFT_RIGHT on the menu exits, so the emulator's current MIDlet differs from the one
        // held.
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
