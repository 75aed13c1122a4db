/*
 * Draws and runs the title and the main menu. Each frame, update reads that frame's input and
 * returns a code for the caller to act on, and render draws the current state. The title waits for
 * any key other than 999. The menu then moves a green highlight over four labels and picks one.
 * The constructor starts music track 0.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The title screen (state 0) and the main menu (state 1). */
public final class Menu {
    public boolean soundOn = true;
    public int state = 0;
    private int selection = 0;
    /**
     * The entries are listed in the order the switch in update maps to 1, 2, 5 and 6.
     */
    private final String[] labels = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u58f0\u97f3:", "\u9000\u51fa" };

    public Menu() {
        // SoundPlayer.play does nothing when its volume is 0.
        SoundPlayer.play(0);
    }

    public final void render(final Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(255, 255, 255);
        if (this.state == 0) {
            g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 28, 80, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = 0; i < this.labels.length; i++) {
            if (i == this.selection) g.setColor(0, 255, 0);
            else g.setColor(255, 255, 255);
            g.drawString(this.labels[i], 40, 20 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        // The sound state is drawn beside label 2, on its row at 20 + 2 * 20 = 60.
        g.drawString(this.soundOn ? "\u5f00" : "\u5173", 76, 60, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.drawString("\u786e\u5b9a", 2, 112, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u9000\u51fa", 100, 112, Graphics.TOP | Graphics.LEFT);
    }

    /** Returns 1 new game, 2 continue, 5 sound switched, 6 exit, 0 nothing. */
    public final int update(final int lastKey, final boolean leftTapped, final boolean rightTapped, final boolean softLeftTapped, final boolean softRightTapped) {
        if (this.state == 0) {
            // Leaving the title returns 0, so the same key is not also taken as a menu action.
            if (lastKey != 999) this.state = 1;
            return 0;
        }
        // The right soft key exits from any selection.
        if (softRightTapped) return 6;
        // Adding 3 modulo 4 steps up with wrap-around, for example from 0 to 3, without a negative
        // remainder.
        if (lastKey == -1 || lastKey == Canvas.KEY_NUM2) this.selection = (this.selection + 3) % 4;
        if (lastKey == -2 || lastKey == Canvas.KEY_NUM8) this.selection = (this.selection + 1) % 4;
        // Nothing is chosen unless the left soft key, -5 or KEY_NUM5 is pressed; on the sound row,
        // left or right also toggle.
        if (!softLeftTapped && lastKey != -5 && lastKey != Canvas.KEY_NUM5 && !(this.selection == 2 && (leftTapped || rightTapped))) return 0;
        switch (this.selection) {
            case 0: return 1;
            case 1: return 2;
            case 2:
                this.soundOn = !this.soundOn;
                return 5;
            default: return 6;
        }
    }
}
