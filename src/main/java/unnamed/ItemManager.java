/*
 * Keeps the floor items in a shared byte table with rows of column, row, type and age; the first
 * count[0] rows are live. drop appends a row and update ages one row. render draws a row through
 * drawAt with its bob, and remove packs the table.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The items on the floor; an item's type is its frame of /item.png. */
public final class ItemManager {
    public byte[][] entries;
    public int[] count;
    public Image image = null;

    public final void drop(final int col, final int row, final int type) {
        // When the table is full, the item is lost.
        if (this.count[0] >= this.entries.length) {
            return;
        }
        final byte[] entry = this.entries[this.count[0]++];
        entry[0] = (byte) col;
        entry[1] = (byte) row;
        entry[2] = (byte) type;
        entry[3] = 0;
    }

    public final void render(final Graphics g, final int cameraX, final int i) {
        // Column 3 counts the ticks on the floor; the item bobs a pixel every 4 of them.
        this.drawAt(g, this.entries[i][0] * 12 - cameraX, this.entries[i][1] * 12 - 8 - (this.entries[i][3] >> 2 & 1), this.entries[i][2]);
    }

    public final void drawAt(final Graphics g, final int x, final int y, final int frame) {
        GameScreen.drawTile(g, this.image, x, y, 12, 12, frame);
    }

    public final void update(final int i) {
        // The byte age wraps from 127 to -128, and the bob still alternates on bit 2.
        this.entries[i][3]++;
    }

    public final void remove(final int i) {
        // Passes the count before its decrement, so row i is still inside it.
        TileMap.removeRow(this.entries, i, this.count[0]--);
    }
}
