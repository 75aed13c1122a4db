/*
 * The direction tables and helpers shared by Bullets, Monsters, Projectiles, Spawner and Zombies.
 * They test cells through isFree, step with STEP_X and STEP_Y, and drop rows from fixed-size
 * tables through removeRow.
 */
package unnamed;

/**
 * The layers of a stage, byte[column][row]. GameScreen owns them and hands them to the parts that
 * read or change them.
 */
public class TileMap {
    /** The bounce of a dropped bomb, pixels by frame. */
    public static final int[] waveOffsets = {
        0, -2, -4, -5, -6, -6, -5, -4, -2, 0, 0, -1, -2, -3, -3,
        -3, -2, -1, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0
    };

    /** The step of each direction code (1 left, 2 right, 3 up, 4 down). */
    public static final int[] STEP_X = { 0, -1, 1, 0, 0 };
    /**
     * Index 0 is no move, so direction 0 stays in place.
     */
    public static final int[] STEP_Y = { 0, 0, 0, -1, 1 };

    public byte[][] groundLayer;
    public byte[][] wallLayer;
    public byte[][] baseLayer;
    public byte[][] objectLayer;
    public byte[][] openLayer;
    public byte[][] occupantLayer;
    public byte[][] strengthLayer;
    public byte[][] blastLayer;
    public byte[][] blastDirLayer;

    /** The shape id and occupant of the cell the player's moves last read. */
    public int tileId;
    public int occupantId;

    /** Whether a walker or a shot may enter the cell: it is open and holds no bomb. */
    protected final boolean isFree(final int col, final int row) {
        // An open value of 0 blocks the cell, and occupant 0 is a bomb, as placeBomb sets it.
        return this.openLayer[col][row] != 0 && this.occupantLayer[col][row] != 0;
    }

    /** Takes row i out of the first count rows of a table, keeping the order of the others. */
    public static void removeRow(final Object[] rows, final int i, final int count) {
        final Object row = rows[i];
        // Shifts rows i + 1 to count - 1 down by one and puts the removed row object last, so rows
        // are reused rather than lost. For example, ABCD with i 1 and count 4 gives ACDB.
        System.arraycopy(rows, i + 1, rows, i, count - 1 - i);
        rows[count - 1] = row;
    }
}
