/*
 * Projectiles implements this one method to shake the cell the player moves through.
 */
package unnamed;

/** Told of each cell the player moves through while hidden in a bush. */
public interface MoveListener {
    void onTileChanged(int x, int y);
}
