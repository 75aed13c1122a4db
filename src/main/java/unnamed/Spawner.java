/*
 * Lays bombs and sets them off over the inherited layers. Bombs and flames are rows in shared
 * tables whose live parts are the first bombCount[0] and flameCount[0] rows. placeBomb writes a
 * row and marks its cell as occupant 0. detonate removes the row, frees the cell and walks a cross
 * of flames. On the way it hands objects to Zombies.burn and zeroes the countdown of other bombs.
 * clearFlame undoes one flame's count on blastLayer.
 */
package unnamed;

/** Lays bombs and sets them off: the flames of an explosion and what they reach. */
public final class Spawner extends TileMap {
    public int[][] bombs;
    public int[] bombCount;
    public byte[][] flames;
    public int[] flameCount;
    public Zombies zombies;
    public Player player;

    public final void placeBomb(final int col, final int row, final int type, final int countdown, final int range, final boolean dropped, final boolean card6) {
        // Occupant 0 marks a bomb, so a second bomb on the same cell is refused.
        if (this.bombCount[0] >= this.bombs.length || this.occupantLayer[col][row] == 0) {
            return;
        }
        final int[] bomb = this.bombs[this.bombCount[0]++];
        bomb[0] = col;
        bomb[1] = row;
        bomb[2] = type;
        // Column 3 is the countdown, which detonate sets to 0 for bombs caught in a chain.
        bomb[3] = countdown;
        bomb[4] = range;
        bomb[5] = dropped ? 1 : 0;
        bomb[6] = card6 ? 1 : 0;
        this.occupantLayer[col][row] = 0;
    }

    /** Takes bomb i out of the list and lays its flames in a cross of its range. */
    public final void detonate(final int i) {
        final int col = this.bombs[i][0];
        final int row = this.bombs[i][1];
        final int range = this.bombs[i][4];
        // The row is removed before the walk, so the search for bombs below never finds this one;
        // its values are read first.
        removeRow(this.bombs, i, this.bombCount[0]--);
        this.occupantLayer[col][row] = -1;
        this.addFlame(col, row, 0);
        // Each arm reaches up to range cells. For example, range 3 from (1,1) would reach (4,1)
        // unless something stops it.
        for (int dir = 1; dir <= 4; dir++) {
            for (int step = 1; step <= range; step++) {
                final int x = col + STEP_X[dir] * step;
                final int y = row + STEP_Y[dir] * step;
                // Base 0, which covers walls and the '-' edge, stops the arm without a flame and
                // keeps the walk inside the map.
                if (this.baseLayer[x][y] == 0) {
                    break;
                }
                final byte object = this.objectLayer[x][y];
                // Objects other than 4 (bush) and 29 (start) absorb the flame and are burned.
                if (object > -1 && object != 4 && object != 29) {
                    this.zombies.burn(x, y);
                    break;
                }
                if (this.occupantLayer[x][y] == 0) {
                    // A bomb in the way goes off at the next count.
                    for (int j = 0; j < this.bombCount[0]; j++) {
                        if (this.bombs[j][0] == x && this.bombs[j][1] == y) {
                            this.bombs[j][3] = 0;
                        }
                    }
                    break;
                }
                this.addFlame(x, y, dir);
            }
        }
    }

    private void addFlame(final int col, final int row, final int dir) {
        if (this.flameCount[0] >= this.flames.length) {
            return;
        }
        final byte[] flame = this.flames[this.flameCount[0]++];
        flame[0] = (byte) col;
        flame[1] = (byte) row;
        flame[2] = 1;
        flame[3] = 0;
        flame[4] = 0;
        flame[5] = 0;
        flame[6] = 0;
        // The blast layer counts the flames on a cell, so -1 is none.
        this.blastLayer[col][row]++;
        // The latest flame's direction wins, with 0 for a centre.
        this.blastDirLayer[col][row] = (byte) dir;
    }

    public final void clearFlame(final int i) {
        // Must run once per flame, so the cell returns to -1 when its last flame goes.
        this.blastLayer[this.flames[i][0]][this.flames[i][1]]--;
        removeRow(this.flames, i, this.flameCount[0]--);
    }
}
