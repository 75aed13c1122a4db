/*
 * Runs short-lived effects as rows of a shared short table, of which the first count[0] are live.
 * Columns 0 and 1 hold the position, column 4 the kind, and the rest vary by kind. spawn,
 * onTileChanged and breakObject add rows through add. update advances one row per call and marks
 * finished rows 99, and remove packs the table. A flying item that lands is handed to
 * ItemManager.drop.
 */
package unnamed;

/**
 * The short-lived effects (kind in column 4): 1 the effect of a broken object, 2 the alert sign,
 * 3 a shaking cell, 4 a flying item, 99 to be removed.
 */
public final class Projectiles extends TileMap implements MoveListener {
    /** The items a broken object may free: the first four in world 0, all of them in world 1. */
    private static final byte[] DROPS = { 0, 1, 2, 5, 3, 4, 6 };

    public short[][] data;
    public int[] count;
    public ItemManager items;
    public short[] breakCounts;
    public byte[] world;

    private short[] add(final int kind, final int x, final int y) {
        if (this.count[0] >= this.data.length) {
            // When the table is full, a throwaway row lets callers write without a check, but the
            // effect is lost.
            return new short[8];
        }
        final short[] entry = this.data[this.count[0]++];
        // Reused rows are cleared first.
        for (int k = 0; k < 8; k++) {
            entry[k] = 0;
        }
        entry[0] = (short) x;
        entry[1] = (short) y;
        entry[4] = (short) kind;
        return entry;
    }

    /** The alert sign over an enemy: offset is its pixel within the cell. */
    public final void spawn(final int col, final int row, final int offset) {
        final short[] entry = this.add(2, col, row);
        entry[2] = (short) offset;
        entry[5] = 15;
    }

    /** The cell shakes while the player moves through it; one entry a cell. */
    public final void onTileChanged(final int x, final int y) {
        for (int i = 0; i < this.count[0]; i++) {
            // A shake already on the cell is restarted at 8 rather than added a second time.
            if (this.data[i][4] == 3 && this.data[i][0] == x && this.data[i][1] == y) {
                this.data[i][5] = 8;
                return;
            }
        }
        this.add(3, x, y)[5] = 8;
    }

    /** An object on the cell breaks: its effect shows, it counts, and at times an item flies out. */
    public final void breakObject(final int col, final int row) {
        this.breakCounts[0]++;
        this.add(1, col, row)[5] = -1;
        // Half of the breaks free an item.
        if (Monsters.random(2) == 0) {
            final short[] entry = this.add(4, col * 12, row * 12 - 8);
            // Columns 2 and 3: the speed upwards and the height it lands at.
            entry[2] = -6;
            entry[3] = (short) (row * 12 - 8);
            // random(4) picks from 0, 1, 2 and 5 in world 0; random(7) picks from all seven in
            // world 1.
            entry[6] = DROPS[Monsters.random(this.world[0] == 0 ? 4 : DROPS.length)];
            entry[7] = 1;
        }
    }

    public final void update(final int i) {
        final short[] entry = this.data[i];
        switch (entry[4]) {
            case 1:
                // The break effect ends on its sixth update.
                if (++entry[6] > 5) entry[4] = 99;
                break;
            case 2:
                // The alert sign lasts 15 updates from spawn.
                if (--entry[5] <= 0) entry[4] = 99;
                break;
            case 3:
                // A shake set to 8 ends on its eighth update.
                if (entry[5] <= 1) entry[4] = 99;
                else entry[5]--;
                break;
            case 4:
                // Moves by the speed, then adds 1 to it. From -6 the item rises 21 pixels, then
                // falls back, and reaches its start height on the thirteenth update.
                entry[1] += entry[2]++;
                if (entry[2] > 0 && entry[1] >= entry[3]) {
                    // Adding 8 and dividing by 12 gives back the object's row, and x / 12 gives
                    // back its column.
                    this.items.drop(entry[0] / 12, (entry[3] + 8) / 12, entry[6]);
                    entry[4] = 99;
                }
                break;
        }
    }

    public final void remove(final int i) {
        removeRow(this.data, i, this.count[0]--);
    }
}
