/*
 * Breaks objects that flames reach, after a delay. burn queues the cell in a shared byte table of
 * column, row, state and timer. update counts the timer down and marks the row ready. applyChange
 * breaks the object, opens the cell and records it in changedCells. State 0 waits, 1 is ready and
 * 99 is done.
 */
package unnamed;

/** The objects that flames break: each waits in spawnData until it opens its cell. */
public final class Zombies extends TileMap {
    public byte[][] spawnData;
    public int[] spawnCount;
    public Projectiles projectiles;
    public Spawner spawner;
    public Monsters foes;
    public Player player;
    public int[][] changedCells = new int[1][2];
    public int changedCount = 0;

    /** A flame reaches the object on a cell: a strong one only shakes and weakens the first time. */
    public final void burn(final int col, final int row) {
        for (int i = 0; i < this.spawnCount[0]; i++) {
            // A cell already queued and not done is ignored, so several flames break it only once.
            if (this.spawnData[i][0] == col && this.spawnData[i][1] == row && this.spawnData[i][2] != 99) {
                return;
            }
        }
        // Strength above 1 loses one point and the cell shakes. For example, strength 2 survives
        // the first blast and breaks on the second.
        if (this.strengthLayer[col][row] > 1) {
            this.strengthLayer[col][row]--;
            this.projectiles.onTileChanged(col, row);
            return;
        }
        if (this.spawnCount[0] >= this.spawnData.length) {
            return;
        }
        final byte[] entry = this.spawnData[this.spawnCount[0]++];
        entry[0] = (byte) col;
        entry[1] = (byte) row;
        entry[2] = 0;
        // With a timer of 4, the state becomes 1 on the fourth update.
        entry[3] = 4;
    }

    public final void update(final int i) {
        if (--this.spawnData[i][3] <= 0) {
            this.spawnData[i][2] = 1;
        }
    }

    public final void applyChange(final int i) {
        final int col = this.spawnData[i][0];
        final int row = this.spawnData[i][1];
        this.projectiles.breakObject(col, row);
        // Clearing the object and wall, and copying the base into the open layer, makes the cell
        // walkable.
        this.objectLayer[col][row] = -1;
        this.wallLayer[col][row] = -1;
        this.strengthLayer[col][row] = 1;
        this.openLayer[col][row] = this.baseLayer[col][row];
        // Only the latest change is kept, and changedCount 1 says it is there.
        this.changedCells[0][0] = col;
        this.changedCells[0][1] = row;
        this.changedCount = 1;
        // State 99 marks the row done, so burn can queue the cell again.
        this.spawnData[i][2] = 99;
    }
}
