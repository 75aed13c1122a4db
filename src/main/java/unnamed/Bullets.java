/*
 * Keeps the enemies' shots in a shared table with one row per shot: x, y, direction and burst age.
 * The first shotCount[0] rows are live. fire appends a row, and update moves each live shot 4
 * pixels a tick and stops it on a cell that isFree rejects. render draws shots in flight and
 * bursts. remove keeps the live rows packed in order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** The enemies' shots: they fly until a wall, an object, a bush or a bomb stops them. */
public final class Bullets extends TileMap {
    public int[][] shots;
    public int[] shotCount;
    public int[][] enemies;
    public int[] enemyCount;
    public Player player;
    /** The shots still in flight. */
    public int activeCount = 0;

    public final void fire(final int x, final int y, final int dir) {
        // When the table is full, the shot is dropped without notice.
        if (this.shotCount[0] >= this.shots.length) {
            return;
        }
        final int[] shot = this.shots[this.shotCount[0]++];
        shot[0] = x;
        shot[1] = y;
        shot[2] = dir;
        // An age of zero means the shot is in flight; update counts it up once the shot stops.
        shot[3] = 0;
    }

    public final void update() {
        this.activeCount = 0;
        for (int i = 0; i < this.shotCount[0]; i++) {
            final int[] shot = this.shots[i];
            // A stopped shot shows its burst for three ticks.
            if (shot[3] > 0) {
                if (++shot[3] > 3) {
                    // The i-- makes the loop visit this slot again, because removeRow shifts the
                    // next shot into it.
                    this.remove(i--);
                }
                continue;
            }
            shot[0] += STEP_X[shot[2]] * 4;
            shot[1] += STEP_Y[shot[2]] * 4;
            // Pixels become cells at 12 pixels a cell; for example, x 30 is column 2.
            if (!this.isFree(shot[0] / 12, shot[1] / 12)) {
                shot[3] = 1;
            } else {
                this.activeCount++;
            }
        }
    }

    public final void render(final Graphics g, final int cameraX) {
        for (int i = 0; i < this.shotCount[0]; i++) {
            final int[] shot = this.shots[i];
            // Red for a shot in flight, yellow for a burst.
            g.setColor(255, shot[3] == 0 ? 0 : 255, 0);
            g.fillRect(shot[0] - 2 - cameraX, shot[1] - 12, 4, 4);
        }
    }

    public final void remove(final int i) {
        // The post-decrement hands removeRow the old count, which still includes row i.
        removeRow(this.shots, i, this.shotCount[0]--);
    }
}
