/*
 * Runs a stage's enemies as rows of a shared int table, of which the first enemyCount[0] are live.
 * checkCell sets whether an enemy sees the player this tick. update then moves the enemy a few
 * pixels along its facing and turns it at cell centres. An enemy that sees the player strikes, or
 * shoots through Bullets. hit lowers health until the enemy enters state 8; update plays that
 * state out and then removes the row. The shared world value sets health, speed, reload and sight
 * range.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The enemies of a stage. Besides the columns GameScreen reads, enemyData holds 4 health, 6 the
 * dying timer, 7 the reload timer, 13 alerted (1 once the enemy has seen the player), 14 sees the
 * player now.
 */
public final class Monsters extends TileMap {
    private static final Random RANDOM = new Random();

    /**
     * Columns: 0 and 1 are the pixel centre, 2 and 3 the cell, 12 the facing, 21 the kind, 22 the
     * state (5 striking, 8 dying) and 24 the strike timer.
     */
    public int[][] enemies;
    public int[] enemyCount;
    public byte[] world;
    public Player player;
    public Spawner spawner;
    public Bullets bullets;
    public short[] killCounts;
    public Projectiles projectiles;
    public Image[] sprites = new Image[2];
    public Image deathImage = null;

    public static int abs(final int value) {
        return value < 0 ? -value : value;
    }

    /** A number from 0 to n - 1. */
    public static int random(final int n) {
        // All enemies share one Random, so a run cannot be repeated.
        return RANDOM.nextInt(n);
    }

    public final void spawn(final int col, final int row, final int kind, final int state, final int facing) {
        // When the table is full, the spawn is dropped.
        if (this.enemyCount[0] >= this.enemies.length) {
            return;
        }
        final int[] enemy = this.enemies[this.enemyCount[0]++];
        // Rows are reused, so every column is cleared before the new values go in.
        for (int k = 0; k < enemy.length; k++) {
            enemy[k] = 0;
        }
        // The cell centre in pixels: column 2 gives 24 + 6 = 30.
        enemy[0] = col * 12 + 6;
        enemy[1] = row * 12 + 6;
        enemy[2] = col;
        enemy[3] = row;
        // World 1 gives tougher, faster, quicker-firing and farther-seeing enemies.
        enemy[4] = 1 + this.world[0] * 2;
        enemy[12] = facing;
        enemy[21] = kind;
        enemy[22] = state;
    }

    public final void update(final int i) {
        final int[] enemy = this.enemies[i];
        // Dying lasts 13 ticks while column 6 counts up. The removal then shifts later rows down
        // into index i.
        if (enemy[22] == 8) {
            if (++enemy[6] > 12) {
                removeRow(this.enemies, i, this.enemyCount[0]--);
            }
            return;
        }
        if (enemy[22] == 5) {
            // The strike pause counts down 10 ticks, then returns the enemy to state 0.
            if (--enemy[24] <= 0) enemy[22] = 0;
            return;
        }
        if (enemy[7] > 0) {
            enemy[7]--;
        }
        // Turning, striking and shooting happen only at a cell centre, which is offset 6 in a
        // 12-pixel cell.
        final boolean centred = enemy[0] % 12 == 6 && enemy[1] % 12 == 6;
        if (enemy[14] == 1 && centred) {
            // Face the player, then strike from up to two cells or shoot.
            final int dx = this.player.posX - enemy[0];
            final int dy = this.player.posY - enemy[1];
            // The enemy faces the player only along an exact pixel line; otherwise it keeps its
            // facing.
            if (dy == 0 && dx != 0) enemy[12] = dx < 0 ? 1 : 2;
            if (dx == 0 && dy != 0) enemy[12] = dy < 0 ? 3 : 4;
            // Kind 0 strikes within 24 pixels by Manhattan distance, which is two cells, and never
            // shoots.
            if (enemy[21] == 0 && abs(dx) + abs(dy) <= 24) {
                enemy[22] = 5;
                enemy[24] = 10;
                return;
            }
            if (enemy[21] != 0 && enemy[7] == 0) {
                this.bullets.fire(enemy[0], enemy[1], enemy[12]);
                // The reload is 30 ticks in world 0 and 18 in world 1.
                enemy[7] = 30 - this.world[0] * 12;
                return;
            }
        } else if (centred && (!this.isFree(enemy[2] + STEP_X[enemy[12]], enemy[3] + STEP_Y[enemy[12]]) || random(6) == 0)) {
            // At a cell centre the enemy turns where its way is shut, and at times anyway.
            for (int turn = 0, dir = 1 + random(4); turn < 4; turn++, dir = dir % 4 + 1) {
                if (this.isFree(enemy[2] + STEP_X[dir], enemy[3] + STEP_Y[dir])) {
                    enemy[12] = dir;
                    break;
                }
            }
        }
        final int dir = enemy[12];
        // A blocked enemy at a centre stands still this tick.
        if (centred && !this.isFree(enemy[2] + STEP_X[dir], enemy[3] + STEP_Y[dir])) {
            return;
        }
        // A step of 1 or 2 pixels divides the 12-pixel cell, so moves land exactly on centres.
        final int speed = 1 + this.world[0];
        final int x = enemy[0] + STEP_X[dir] * speed;
        final int y = enemy[1] + STEP_Y[dir] * speed;
        if ((x / 12 != enemy[2] || y / 12 != enemy[3]) && !this.isFree(x / 12, y / 12)) {
            // A bomb laid in its way since it left the centre turns it back.
            enemy[12] = (dir & 1) == 1 ? dir + 1 : dir - 1;
            return;
        }
        enemy[0] = x;
        enemy[1] = y;
        enemy[2] = x / 12;
        enemy[3] = y / 12;
    }

    public final void render(final Graphics g, final int i, final int cameraX) {
        final int[] enemy = this.enemies[i];
        if (enemy[22] == 8) {
            // The dying frame changes every 5 ticks, giving frames 0 to 2 as column 6 runs from 0
            // to 12.
            GameScreen.drawTile(g, this.deathImage, enemy[0] - 8 - cameraX, enemy[1] - 26, 15, 22, enemy[6] / 5);
        } else {
            // The frame is facing - 1, so the sheet holds left, right, up and down in that order.
            GameScreen.drawTile(g, this.sprites[enemy[21]], enemy[0] - 8 - cameraX, enemy[1] - 24, 16, 20, enemy[12] - 1);
        }
    }

    /** Whether enemy i sees the player's cell now; 1 only the first time it does. */
    public final int checkCell(final int i, final int col, final int row) {
        // An index past the live enemies sees nothing.
        if (i >= this.enemyCount[0]) {
            return 0;
        }
        final int[] enemy = this.enemies[i];
        // Column 14 is recomputed on every call, and a dying enemy never sees.
        enemy[14] = enemy[22] != 8 && this.sees(enemy[2], enemy[3], col, row) ? 1 : 0;
        // Column 13 latches, so the result 1 comes only once per enemy.
        if (enemy[14] == 1 && enemy[13] == 0) {
            enemy[13] = 1;
            return 1;
        }
        return 0;
    }

    private boolean sees(final int col, final int row, final int playerCol, final int playerRow) {
        // The player is unseen when hurt, when in a bush, or when off the enemy's row and column.
        if (this.player.hurtTimer > 0 || this.player.isInBush() || (col != playerCol && row != playerRow)) {
            return false;
        }
        final int distance = abs(playerCol - col) + abs(playerRow - row);
        // Sight reaches 4 cells in world 0 and 6 in world 1.
        if (distance > 4 + this.world[0] * 2) {
            return false;
        }
        for (int step = 1; step < distance; step++) {
            // Checks each cell strictly between the two. For example, at distance 3 to the right
            // it tests col + 1 and col + 2; the integer division is exact on a straight line.
            if (!this.isFree(col + (playerCol - col) * step / distance, row + (playerRow - row) * step / distance)) {
                return false;
            }
        }
        return true;
    }

    public final void hit(final int i, final int damage) {
        final int[] enemy = this.enemies[i];
        if (enemy[22] == 8) {
            return;
        }
        // A killed enemy enters state 8 and is counted once, because later hits return early.
        enemy[4] -= damage;
        if (enemy[4] <= 0) {
            enemy[22] = 8;
            enemy[6] = 0;
            this.killCounts[0]++;
        }
    }
}
