/*
 * Runs the tutorial as steps 0 to 3. check advances from the mark to the first bomb, then to the
 * targets. It breaks each target through Projectiles when blastCells shows a flame on it. update
 * reports each hit once and ends the tutorial 21 calls after the last target. drawBack and
 * drawFront draw the marks and the current step's text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stage 15 takes the player through the game's moves: walk to the mark, lay a bomb, then blow up
 * the three targets. Each target hit shakes the screen; the last one ends the stage.
 */
public final class Tutorial {
    /**
     * drawFront shows one line per step, TEXTS[step].
     */
    private static final String[] TEXTS = {
        "\u7528\u65b9\u5411\u952e\u8d70\u5230\u6807\u8bb0\u5904",
        "\u63095\u952e\u653e\u70b8\u5f39",
        "\u70b8\u6389\u4e09\u4e2a\u76ee\u6807",
        "\u5b8c\u6210"
    };
    /** The mark, then the targets: column, row. */
    private static final int[][] CELLS = { { 5, 5 }, { 8, 2 }, { 8, 8 }, { 5, 8 } };

    public byte[][] blastCells;
    public Player player;
    public Monsters foes;
    public Zombies zombies;
    public Spawner spawner;
    public Projectiles projectiles;
    private int step = 0;
    private final boolean[] hit = new boolean[CELLS.length];
    /**
     * Counts down from 3; at 0 the tutorial moves to step 3.
     */
    private int targetsLeft = CELLS.length - 1;
    private int result = 0;
    private int endTimer = 0;

    public final void drawBack(final Graphics g, final int cameraX) {
        for (int i = 0; i < CELLS.length; i++) {
            final int x = CELLS[i][0] * 12 - cameraX;
            final int y = CELLS[i][1] * 12 - 8;
            // The mark shows until it is reached; targets show as orange squares until hit.
            if (i == 0 && this.step == 0) {
                g.setColor(0, 255, 0);
                g.drawRect(x, y, 11, 11);
            } else if (i > 0 && !this.hit[i]) {
                g.setColor(255, 128, 0);
                g.fillRect(x + 1, y + 1, 10, 10);
            }
        }
    }

    public final void drawFront(final Graphics g, final int cameraX) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0, 0, 0);
        g.fillRect(0, 4, 128, 14);
        g.setColor(255, 255, 255);
        g.drawString(TEXTS[this.step], 2, 5, Graphics.TOP | Graphics.LEFT);
    }

    /** Gives 1 when a target was hit since the last call, 99 once the tutorial is over. */
    public final int update(final int cameraX) {
        // From step 3, the 21st call returns 99; earlier calls still report hits.
        if (this.step == 3 && ++this.endTimer > 20) {
            return 99;
        }
        // The result is read and cleared, so each hit is reported only once.
        final int result = this.result;
        this.result = 0;
        return result;
    }

    public final void check() {
        final int col = this.player.posX / 12;
        final int row = this.player.posY / 12;
        if (this.step == 0 && col == CELLS[0][0] && row == CELLS[0][1]) {
            this.step = 1;
        }
        // Any live bomb counts, so step 1 passes as soon as one is placed.
        if (this.step == 1 && this.spawner.bombCount[0] > 0) {
            this.step = 2;
        }
        // Several targets caught by one blast all break and count in the same call. A flame before
        // step 2 does not count.
        for (int i = 1; i < CELLS.length; i++) {
            // The blast layer starts at -1, so a value above -1 means a flame is on the target.
            if (this.step == 2 && !this.hit[i] && this.blastCells[CELLS[i][0]][CELLS[i][1]] > -1) {
                this.hit[i] = true;
                this.projectiles.breakObject(CELLS[i][0], CELLS[i][1]);
                this.result = 1;
                if (--this.targetsLeft == 0) this.step = 3;
            }
        }
    }
}
