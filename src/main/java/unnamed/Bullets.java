package unnamed;

import javax.microedition.lcdui.Graphics;

/** The enemies' shots: they fly until a wall, an object, a bush or a bomb stops them. */
public final class Bullets extends TileMap {
    public int[][] pickups;
    public int[] pickupCount;
    public int[][] enemies;
    public int[] enemyCount;
    public Player player;
    /** The shots still in flight. */
    public int activeCount = 0;

    public final void fire(final int x, final int y, final int dir) {
        if (this.pickupCount[0] >= this.pickups.length) {
            return;
        }
        final int[] shot = this.pickups[this.pickupCount[0]++];
        shot[0] = x;
        shot[1] = y;
        shot[2] = dir;
        shot[3] = 0;
    }

    public final void update() {
        this.activeCount = 0;
        for (int i = 0; i < this.pickupCount[0]; i++) {
            final int[] shot = this.pickups[i];
            // A stopped shot shows its burst for three ticks.
            if (shot[3] > 0) {
                if (++shot[3] > 3) {
                    this.remove(i--);
                }
                continue;
            }
            shot[0] += STEP_X[shot[2]] * 4;
            shot[1] += STEP_Y[shot[2]] * 4;
            if (!this.isFree(shot[0] / 12, shot[1] / 12)) {
                shot[3] = 1;
            } else {
                this.activeCount++;
            }
        }
    }

    public final void render(final Graphics g, final int cameraX) {
        for (int i = 0; i < this.pickupCount[0]; i++) {
            final int[] shot = this.pickups[i];
            g.setColor(255, shot[3] == 0 ? 0 : 255, 0);
            g.fillRect(shot[0] - 2 - cameraX, shot[1] - 12, 4, 4);
        }
    }

    public final void remove(final int i) {
        removeRow(this.pickups, i, this.pickupCount[0]--);
    }
}
