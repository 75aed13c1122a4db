/*
 * Holds one headless MicroEmulator run for the whole JVM: canvas() starts the MIDlet once and
 * caches its GameScreen2, and every other helper goes through that screen or its offscreen
 * Graphics. Canvas tests use press and waitFor against the game's own tick thread. Stage tests
 * build a separate GameScreen and step it with tick, which repeats the canvas order of update,
 * input, collisions and render.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in headless MicroEmulator and drives it: through the canvas, or a stage tick by tick. */
final class Game {
    /**
     * MIDP key codes for the arrows, select and the two soft keys, as the canvas receives them.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static GameScreen2 screen;
    private static Graphics graphics;

    static synchronized GameScreen2 canvas() throws Exception {
        if (screen == null) {
            // With the system class loader, the game classes are the ones the tests see, so the
            // cast to GameScreen2 and the direct field reads work.
            Headless.main(new String[] { "--appclassloader", "system", "ppz_s40.ppz_s40_2" });
            // Polls every 50 ms, up to 100 times (5 s), for the current displayable.
            for (int i = 0; i < 100 && screen == null; i++) {
                Thread.sleep(50);
                screen = (GameScreen2) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
            // A 128 by 128 offscreen image gives tick a Graphics to render into.
            graphics = Image.createImage(128, 128).getGraphics();
        }
        return screen;
    }

    interface Check {
        boolean holds();
    }

    /** Waits up to five seconds of ticks for the check to hold. */
    static boolean waitFor(final Check check) throws Exception {
        // Tries 500 times, 10 ms apart, then checks one final time.
        for (int i = 0; i < 500; i++) {
            if (check.holds()) return true;
            Thread.sleep(10);
        }
        return check.holds();
    }

    static void press(final int key) throws Exception {
        screen.keyPressed(key);
        // Holding the key 150 ms gives the canvas's tick thread time to see it down.
        Thread.sleep(150);
        screen.keyReleased(key);
    }

    /** A stage as the canvas starts it, with its intro pan over; frozen: its enemies stand still. */
    static GameScreen stage(final int number, final boolean frozen) throws Exception {
        // canvas() makes sure the emulator and the offscreen graphics exist before a stage is
        // built.
        canvas();
        final GameScreen stage = new GameScreen();
        stage.stage = number;
        stage.startStage();
        // Freezing comes before the 50 ticks, so enemies do not move during the intro pan.
        if (frozen) freezeEnemies(stage);
        for (int i = 0; i < 50; i++) tick(stage, 0);
        return stage;
    }

    /** One tick as the canvas runs it, with these keys held (or tapped: 5 and 0). */
    static boolean tick(final GameScreen stage, final int key) {
        stage.update();
        // Only LEFT, UP, RIGHT or DOWN counts as held; 53 and 48 are the key codes of '5' and '0'.
        stage.handleInput(key == LEFT, key == UP, key == RIGHT, key == DOWN, key == 53, key == 48);
        stage.checkCollisions();
        return stage.render(graphics, 0);
    }

    static void ticks(final GameScreen stage, final int key, final int count) {
        for (int i = 0; i < count; i++) tick(stage, key);
    }

    /** Stops every enemy where it stands, so that a test's own moves are the only ones. */
    private static void freezeEnemies(final GameScreen stage) {
        for (int i = 0; i < stage.enemyCount[0]; i++) {
            // Field 22 set to 5 and field 24 set to the largest int hold the enemy still; place()
            // clears both to wake one.
            stage.enemyData[i][21] = 1;
            stage.enemyData[i][22] = 5;
            stage.enemyData[i][24] = Integer.MAX_VALUE;
        }
    }

    static int col(final Player player) {
        return player.posX / 12;
    }

    static int row(final Player player) {
        return player.posY / 12;
    }
}
