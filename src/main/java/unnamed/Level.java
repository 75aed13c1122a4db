/*
 * Reads the stage maps from the /stages.txt resource and turns one of them into the game's layers.
 * loadStage must run first; it keeps the text of the chosen stage. build then reads that text cell
 * by cell. It looks each character up in CELLS, takes its wall, base and object values from the
 * tables at the same index, and records enemy starts in spawns.
 */
package unnamed;

import java.io.InputStream;

/**
 * The map of one stage, read from /stages.txt: the stages in order, a blank line between them, a
 * character a cell ('#' wall, '.' floor, 'o' object, 'O' strong object, '*' bush, '@' start,
 * 'e' and 's' enemies of kind 0 and 1 on the floor, '-' the edge of a map without walls).
 */
public final class Level {
    private static final String CELLS = "#.oO*@es-";
    /**
     * These tables are indexed by a character's place in CELLS; -1 means no wall or object.
     */
    private static final byte[] WALLS = { 0, -1, 1, 2, 3, -1, -1, -1, -1 };
    private static final byte[] BASES = { 0, 1, 1, 1, 1, 1, 1, 1, 0 };
    private static final byte[] OBJECTS = { -1, -1, 1, 5, 4, 29, -1, -1, -1 };

    public int width = 0;
    public int height = 0;
    public int stageNumber = 0;
    /**
     * The layers are [column][row], so a stage may be at most 19 cells wide and 13 high.
     */
    public byte[][] groundLayer = new byte[19][13];
    public byte[][] wallLayer = new byte[19][13];
    public byte[][] baseLayer = new byte[19][13];
    public byte[][] objectLayer = new byte[19][13];
    /**
     * Three bytes per enemy (column, row, kind), so 60 bytes hold 20 enemies.
     */
    public byte[] spawns = new byte[60];
    public int spawnLength = 0;
    /** Height in pixels of each frame of /lay2.png. */
    public int[] tileHeights = { 12, 12, 12, 12 };
    private String rows = "";

    public final void loadStage(final int stage) {
        this.stageNumber = stage;
        try {
            final InputStream in = this.getClass().getResourceAsStream("/stages.txt");
            final StringBuffer text = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                // Dropping carriage returns lets the blank-line search work on files with CRLF
                // line ends.
                if (c != '\r') text.append((char) c);
            }
            in.close();
            final String all = text.toString();
            int start = 0;
            // Reaching stage n means passing n blank-line separators; for example, stage 2 starts
            // after the second "\n\n".
            for (int i = 0; i < stage; i++) {
                start = all.indexOf("\n\n", start) + 2;
            }
            final int end = all.indexOf("\n\n", start);
            // The last stage has no separator after it, so end is -1 and the text runs to the end;
            // trim removes stray line breaks.
            this.rows = all.substring(start, end < 0 ? all.length() : end).trim();
        } catch (Exception exception) { System.out.println(exception.toString()); }
    }

    public final void build() {
        // All rows share one width, so the first newline gives it. Height counts rows of width + 1
        // characters, the last row having no newline; for example, 3 rows of 14 give (44 + 1) / 15
        // = 3.
        this.width = this.rows.indexOf('\n');
        this.height = (this.rows.length() + 1) / (this.width + 1);
        this.spawnLength = 0;
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                // A character missing from CELLS gives index -1, and the table look-ups below then
                // throw.
                final int cell = CELLS.indexOf(this.rows.charAt(y * (this.width + 1) + x));
                this.groundLayer[x][y] = 0;
                this.wallLayer[x][y] = WALLS[cell];
                this.baseLayer[x][y] = BASES[cell];
                this.objectLayer[x][y] = OBJECTS[cell];
                // Index 6 is 'e' and 7 is 's', so the stored kind is 0 or 1.
                if (cell == 6 || cell == 7) {
                    this.spawns[this.spawnLength++] = (byte) x;
                    this.spawns[this.spawnLength++] = (byte) y;
                    this.spawns[this.spawnLength++] = (byte) (cell - 6);
                }
            }
        }
    }
}
