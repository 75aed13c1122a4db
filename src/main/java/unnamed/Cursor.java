/*
 * Holds a map cell as a column and row pair and has no behaviour.
 */
package unnamed;

/** A cell of the map: column and row. */
public final class Cursor {
    public int tileX;
    public int tileY;
}
