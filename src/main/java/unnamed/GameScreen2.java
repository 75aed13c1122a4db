/*
 * A full-screen canvas runs the game through one background thread that ticks every 60 ms. Each
 * tick advances either the menu (screenMode 1) or a stage (screenMode 2), then repaints and waits
 * for that paint to finish. Key callbacks only set held and tapped flags, which the next tick
 * reads. Switching screens drops one object before building the other, carries the sound setting
 * across, and shows a loading frame meanwhile. Progress goes to a record store as a one-byte stage
 * number in record 1 and player stats in record 2, which are read back when the menu asks to
 * continue.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import ppz_s40.ppz_s40_2;

public final class GameScreen2 extends FullCanvas implements Runnable {
    private final ppz_s40_2 host;
    /**
     * Created once by startThread and never replaced, so pausing and showing the canvas again
     * reuses the same loop.
     */
    private volatile Thread thread = null;
    public boolean running = false;
    /**
     * Held flags are set on press and cleared only by keyReleased, so they stay true across as
     * many ticks as the key is down.
     */
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean upHeld = false;
    public boolean downHeld = false;
    public boolean stateChanged = true;
    /**
     * Tapped flags are one-shot: the tick loop clears them after each update, so a press is seen
     * for a single tick.
     */
    public boolean leftTapped = false;
    public boolean rightTapped = false;
    public boolean upTapped = false;
    public boolean downTapped = false;
    public boolean selectTapped = false;
    public boolean softLeftTapped = false;
    public boolean softRightTapped = false;
    public boolean fireTapped = false;
    public boolean zeroTapped = false;
    /**
     * 999 marks "no key this tick"; keyPressed overwrites it and the tick loop restores it.
     */
    public int lastKey = 999;
    public int screenMode = 1;
    /**
     * While true, paint draws only the loading frame, and the soft-left key cannot pause the
     * stage.
     */
    private boolean switching = false;
    /**
     * Set from record 1 when continuing; loadPending tells setScreen to apply it to the new stage
     * before startStage.
     */
    public int savedStage = 0;
    public boolean loadPending = false;
    public GameScreen stage = null;
    public Menu menu = null;
    public SoundPlayer soundPlayer = null;

    public GameScreen2(final ppz_s40_2 host) {
        this.host = host;
        try {
            // The menu exists from construction, so the first paint in mode 1 has something to
            // draw; any failure is only printed.
            this.initMenu();
        } catch (Exception exception) { System.out.println(exception.getMessage()); }
    }

    /**
     * Covers a 128x128 area with black and draws a white caption, then requests garbage collection
     * while nothing else is drawn.
     */
    private static void drawLoading(final Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(255, 255, 255);
        graphics.drawString("读取中", 40, 56, Graphics.TOP | Graphics.LEFT);
        System.gc();
    }

    public final void paint(final Graphics graphics) {
        if (this.running) {
            if (this.switching) {
                drawLoading(graphics);
                return;
            }
            switch (this.screenMode) {
                case 1: {
                    if (this.menu != null) {
                        this.menu.render(graphics);
                    }
                    break;
                }
                case 2: {
                    if (this.stage == null) {
                        break;
                    }
                    // phaseTimer picks what is drawn: below 50 the stage itself, exactly 179 a
                    // single loading frame, and anything else, for example 50 to 178, the score
                    // screen.
                    if (this.stage.phaseTimer < 50) {
                        // A true result from render ends the game on this frame, so the menu is
                        // rebuilt and nothing more is painted.
                        if (this.stage.render(graphics, 0)) {
                            this.returnToMenu();
                            return;
                        }
                        break;
                    } else if (this.stage.phaseTimer == 179) {
                        drawLoading(graphics);
                        // Moving to 180 after the loading frame is painted is what lets the next
                        // updateStage call advance to the next stage.
                        this.stage.phaseTimer = 180;
                        return;
                    } else {
                        this.stage.drawScore(graphics);
                        break;
                    }
                }
            }
            System.gc();
        }
    }

    /**
     * The loop never exits on its own; pause only makes it skip the update and repaint while it
     * keeps polling the clock.
     */
    public final void run() {
        try {
            long lastTick = System.currentTimeMillis();
            while (true) {
                // one tick every 60 ms
                if (System.currentTimeMillis() - lastTick < 60L) {
                    continue;
                }
                // The timestamp is taken after the check, so a slow tick pushes the next one back
                // rather than running extra ticks to catch up.
                lastTick = System.currentTimeMillis();
                if (this.running) {
                    // Set before each update, so unless it is false afterwards, all tapped flags
                    // and lastKey are reset at the end of this tick.
                    this.stateChanged = true;
                    switch (this.screenMode) {
                        case 1: {
                            this.updateMenu();
                            break;
                        }
                        case 2: {
                            this.updateStage();
                            break;
                        }
                    }
                    if (this.stateChanged) {
                        this.softLeftTapped = false;
                        this.softRightTapped = false;
                        this.selectTapped = false;
                        this.leftTapped = false;
                        this.rightTapped = false;
                        this.upTapped = false;
                        this.downTapped = false;
                        this.fireTapped = false;
                        this.zeroTapped = false;
                        this.lastKey = 999;
                    }
                    this.repaint();
                    // serviceRepaints blocks until paint has run, so update and paint alternate
                    // and do not overlap within a tick.
                    this.serviceRepaints();
                }
            }
        } catch (Exception exception) {
            System.out.println(exception.toString());
        }
    }

    public final void resume() {
        this.running = true;
    }

    /**
     * Reuses an existing menu rather than building a new one.
     */
    private void initMenu() {
        this.screenMode = 1;
        if (this.menu == null) {
            this.menu = new Menu();
        }
    }

    public final void showNotify() {
        this.startThread();
    }

    public final void hideNotify() {
        this.pause();
    }

    /**
     * Synchronized so two quick showNotify calls cannot both see a null thread and start two
     * loops.
     */
    private synchronized void startThread() {
        this.running = true;
        if (this.thread != null) {
            return;
        }
        (this.thread = new Thread(this)).start();
    }

    public final synchronized void pause() {
        this.running = false;
    }

    /**
     * The switching flag plus an immediate repaint puts the loading frame on screen before the
     * possibly slow stage set-up below. The menu is released first so its memory can be reclaimed
     * before the stage is built.
     */
    private void setScreen(final int screenMode) {
        this.switching = true;
        boolean soundOn = true;
        if (this.menu != null) {
            soundOn = this.menu.soundOn;
            this.menu = null;
        }
        System.gc();
        this.screenMode = screenMode;
        this.repaint();
        this.serviceRepaints();
        switch (this.screenMode) {
            case 2: {
                if (this.stage == null) {
                    this.stage = new GameScreen();
                }
                // When continuing, the saved stage number must be set before startStage so that
                // stage is the one built.
                if (this.loadPending) {
                    this.loadPending = false;
                    this.stage.stage = this.savedStage;
                }
                this.stage.startStage();
                // Set after startStage, so the sound choice carried from the menu is the value the
                // stage keeps.
                this.stage.soundOn = soundOn;
                break;
            }
        }
        this.switching = false;
    }

    /**
     * Only the held flags are released here; tapped flags are cleared by the tick loop instead.
     */
    public final void keyReleased(final int keyCode) {
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2: {
                this.upHeld = false;
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                this.downHeld = false;
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                this.leftHeld = false;
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                this.rightHeld = false;
                break;
            }
        }
    }

    /**
     * Restarts playback from track 0, so changes to SoundPlayer volume or mode made just before
     * take effect at once.
     */
    private void resetSound() {
        SoundPlayer.stop();
        SoundPlayer.play(0);
    }

    public final void keyPressed(final int keyCode) {
        this.lastKey = keyCode;
        // Read once: the tick thread drops the menu in setScreen before it changes screenMode.
        final Menu menu = this.menu;
        // Any key pressed while the menu is in state 0 restarts the music.
        if (this.screenMode == 1 && menu != null && menu.state == 0) {
            this.resetSound();
        }
        switch (keyCode) {
            case -7: {
                this.softRightTapped = true;
                break;
            }
            case -6: {
                this.softLeftTapped = true;
                if (this.stage != null) {
                    // Soft-left skips ahead: a timer of 11 to 129 jumps to 130, which starts the
                    // score screen. A timer of 131 to 179 jumps to 179, so the next paint shows
                    // the loading frame and sets 180. For example, 140 becomes 179, then 180, and
                    // the following tick moves on to the next stage.
                    if (this.stage.phaseTimer > 10 && this.stage.phaseTimer < 130 && this.screenMode == 2) {
                        this.stage.phaseTimer = 130;
                    }
                    if (this.stage.phaseTimer > 130 && this.stage.phaseTimer < 180 && this.screenMode == 2) {
                        this.stage.phaseTimer = 179;
                    }
                    // With the stage paused at timer 0, soft-left acts on the pause menu: 1
                    // resumes, 2 toggles sound and sets the volume to 255 or 0, and 3 quits to the
                    // menu.
                    if (this.stage.phaseTimer == 0 && this.stage.paused) {
                        switch (this.stage.menuSelection) {
                            case 1:
                                this.stage.paused = false;
                                return;
                            case 2:
                                this.stage.soundOn = !this.stage.soundOn;
                                if (this.stage.soundOn) {
                                    SoundPlayer.volume = 255;
                                    this.resetSound();
                                    return;
                                }
                                SoundPlayer.volume = 0;
                                this.resetSound();
                                return;
                            case 3:
                                this.returnToMenu();
                                // Cleared so the menu that has just been built does not also see
                                // this press on the next tick.
                                this.softLeftTapped = false;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // Otherwise soft-left pauses a running stage, but not while a stage swap is in
                    // progress.
                    if (this.stage.phaseTimer == 0 && !this.stage.paused && !this.switching) {
                        this.stage.paused = true;
                        return;
                    }
                }
                break;
            }
            case -4: {
                // The -4 and -3 codes set both held and tapped flags, while the numeric keys 4 and
                // 6 set only held, so menu left/right steps come only from -3 and -4.
                this.rightHeld = true;
                this.rightTapped = true;
                return;
            }
            case -3: {
                this.leftHeld = true;
                this.leftTapped = true;
                return;
            }
            case -2: {
                this.downHeld = true;
                return;
            }
            case -1: {
                this.upHeld = true;
                return;
            }
            case Canvas.KEY_NUM0: {
                this.zeroTapped = true;
                return;
            }
            case Canvas.KEY_NUM2: {
                this.upHeld = true;
                return;
            }
            case Canvas.KEY_NUM4: {
                this.leftHeld = true;
                return;
            }
            case Canvas.KEY_NUM5: {
                this.fireTapped = true;
                return;
            }
            case Canvas.KEY_NUM6: {
                this.rightHeld = true;
                return;
            }
            case Canvas.KEY_NUM8: {
                this.downHeld = true;
                return;
            }
            default:
                break;
        }
    }

    // Synchronized with returnToMenu, which a key can run while the tick thread updates the stage.
    private synchronized void updateStage() {
        // The stage is updated only while phaseTimer is below 130. From 130 to 179 the score
        // screen is left alone, and at 180 or more the next stage is built.
        try {
            if (this.stage == null) {
                return;
            }
            if (this.stage.phaseTimer < 130) {
                // While the stage reports loading, no update, input or collision pass runs.
                if (this.stage.loading) {
                    return;
                }
                this.stage.update();
                this.stage.handleInput(this.leftHeld, this.upHeld, this.rightHeld, this.downHeld, this.fireTapped, this.zeroTapped);
                if (this.stage.paused) {
                    // The pause menu consumes up/down, so they are cleared to stop the held state
                    // moving the selection again on the next tick.
                    this.upHeld = false;
                    this.downHeld = false;
                }
                this.stage.checkCollisions();
                if (!this.stage.player.dead) {
                    return;
                }
                // On a death the sound switches to mode 1 and restarts, and dead is cleared so
                // this runs once per death.
                SoundPlayer.mode = 1;
                this.stage.player.dead = false;
                this.resetSound();
            }
            else {
                if (this.stage.phaseTimer < 180) {
                    return;
                }
                // Marks the swap so paint shows the loading frame and soft-left cannot pause while
                // the next stage is built.
                this.switching = true;
                this.stage.nextStage();
                this.stage.startStage();
                this.switching = false;
                // If the stage is not finished, both records are saved after each stage change.
                // Otherwise play returns to the menu.
                if (!this.stage.stageDone) {
                    this.saveProgress();
                    this.saveStageData();
                    return;
                }
                this.returnToMenu();
            }
        }
        catch (Exception exception) {
            System.out.println(exception.getMessage());
        }
    }

    private void updateMenu() {
        if (this.menu != null) {
            SoundPlayer.mode = 0;
            // The menu result picks the action: 1 starts a new game at score 0, 2 continues from
            // the save, 5 applies the menu's sound setting, and 6 asks the host to exit.
            switch (this.menu.update(this.lastKey, this.leftTapped, this.rightTapped, this.softLeftTapped, this.softRightTapped)) {
                case 1: {
                    this.setScreen(2);
                    this.stage.totalScore = 0;
                    return;
                }
                case 2: {
                    // A stored value of 0 or less, including the 0 returned for an empty store,
                    // leaves the menu showing.
                    this.savedStage = loadSavedValue();
                    if (this.savedStage <= 0) {
                        return;
                    }
                    this.loadPending = true;
                    this.setScreen(2);
                    // Runs after setScreen so that this.stage exists and the saved stats overwrite
                    // those set by startStage.
                    this.loadStageData();
                    return;
                }
                case 5: {
                    if (this.menu.soundOn) {
                        SoundPlayer.volume = 255;
                        this.resetSound();
                        return;
                    }
                    SoundPlayer.volume = 0;
                    this.resetSound();
                    return;
                }
                case 6: {
                    this.host.exit();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Requires a non-null stage. Its images are released and the reference dropped before the menu
     * is rebuilt, so the two never hold memory at the same time.
     */
    private synchronized void returnToMenu() {
        this.switching = true;
        final boolean soundOn = this.stage.soundOn;
        this.stage.releaseImages();
        this.stage = null;
        System.gc();
        this.initMenu();
        this.menu.soundOn = soundOn;
        // State 1 keeps keyPressed from restarting the music, since that happens only in state 0.
        this.menu.state = 1;
        this.switching = false;
    }

    /**
     * Record 1 holds one byte, the current stage number. The first save adds it, and later saves
     * overwrite it in place.
     */
    private void saveProgress() {
        RecordStore openRecordStore = null;
         try {
            if (this.stage == null) {
                return;
            }
            final int numRecords = (openRecordStore = RecordStore.openRecordStore("manasoft", true)).getNumRecords();
            final byte[] array = new byte[1];
            // The cast keeps only the low 8 bits of the stage number.
            array[0] = (byte) this.stage.stage;
            if (numRecords == 0) {
                openRecordStore.addRecord(array, 0, 1);
            }
            else {
                openRecordStore.setRecord(1, array, 0, 1);
            }
            openRecordStore.closeRecordStore();
        } catch (Exception exception) { System.out.println(exception.getMessage()); closeStore(openRecordStore); }
    }

    /**
     * Nothing is saved when health is 0 or less, so the previous record 2 stays in place.
     */
    private void saveStageData() {
        if (this.stage == null) {
            return;
        }
        if (this.stage.player.health <= 0) {
            return;
        }
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("manasoft", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Layout of record 2: score, lives, health, bomb range, bomb limit, speed, a slot
            // count, then one int per slot. With 2 slots that is 9 ints, or 36 bytes.
            // loadStageData must read the same order.
            dataOutputStream.writeInt(this.stage.totalScore);
            dataOutputStream.writeInt(this.stage.player.lives);
            dataOutputStream.writeInt(this.stage.player.health);
            dataOutputStream.writeInt(this.stage.player.bombRange);
            dataOutputStream.writeInt(this.stage.player.bombLimit);
            dataOutputStream.writeInt(this.stage.player.speed);
            dataOutputStream.writeInt(this.stage.player.slotCount[0]);
            for (int i = 0; i < this.stage.player.slotCount[0]; ++i) {
                dataOutputStream.writeInt(this.stage.player.slots[i][0]);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Record 2 is added by the first save; saveProgress adds only record 1.
            if (openRecordStore.getNumRecords() < 2) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                openRecordStore.setRecord(2, byteArray, 0, byteArray.length);
            }
            openRecordStore.closeRecordStore();
        } catch (Exception exception) { System.out.println(exception.getMessage()); closeStore(openRecordStore); }
    }

    /**
     * Returns 0 for an empty store. On an exception the array is still unfilled, so 0 is returned
     * unless the read had already completed.
     */
    private static byte loadSavedValue() {
        final byte[] array = new byte[1];
        RecordStore openRecordStore = null;
        try {
            if ((openRecordStore = RecordStore.openRecordStore("manasoft", true)).getNumRecords() == 0) {
                openRecordStore.closeRecordStore();
                return 0;
            }
            openRecordStore.getRecord(1, array, 0);
            openRecordStore.closeRecordStore();
        }
        catch (Exception exception) { System.out.println(exception.toString()); closeStore(openRecordStore); }
        return array[0];
    }

    private void loadStageData() {
        RecordStore openRecordStore = null;
        try {
            final byte[] array = new byte[(openRecordStore = RecordStore.openRecordStore("manasoft", true)).getRecordSize(2)];
            openRecordStore.getRecord(2, array, 0);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
            this.stage.totalScore = dataInputStream.readInt();
            // Lives, bomb range, bomb limit and speed were written as ints but are narrowed to
            // bytes here. Score and health stay ints.
            this.stage.player.lives = (byte) dataInputStream.readInt();
            this.stage.player.health = dataInputStream.readInt();
            this.stage.player.bombRange = (byte) dataInputStream.readInt();
            this.stage.player.bombLimit = (byte) dataInputStream.readInt();
            this.stage.player.speed = (byte) dataInputStream.readInt();
            // The stored slot count says how many card ids follow, and each one is passed to
            // addCard in saved order.
            for (int count = dataInputStream.readInt(), i = 0; i < count; ++i) {
                this.stage.player.addCard(dataInputStream.readInt());
            }
            System.gc();
            openRecordStore.closeRecordStore();
        } catch (Exception exception) { System.out.println(exception.toString()); closeStore(openRecordStore); }
    }

    /** Closes the store that a failed read or write above left open. */
    private static void closeStore(final RecordStore openRecordStore) {
        try {
            // A failure while closing is printed and dropped, so the caller's own catch block
            // still completes.
            if (openRecordStore != null) openRecordStore.closeRecordStore();
        } catch (Exception exception) { System.out.println(exception.toString()); }
    }
}
