/*
 * JUnit tests that build stage 0 through Game.stage and advance it a tick at a time with key codes
 * through Game.tick. They check bombs, chained blasts, strong objects, pickups, the remote card,
 * burning items, freed items and death. Each test builds its own stage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Bombs, flames, objects and items on stage 0, whose row 1 reads "#@..o.*o.o.oo#"; enemies stand still. */
public class BombTest {
    /**
     * 53 and 48 equal Canvas.KEY_NUM5 and KEY_NUM0.
     */
    private static final int FIRE = 53;
    private static final int ZERO = 48;

    @Test
    public void aBombBurnsACrossThatWallsAndObjectsStop() throws Exception {
        final GameScreen stage = Game.stage(0, true);
        // Range 3 lets the blast reach (3,1), while the object at (4,1) stops it.
        stage.player.bombRange = 3;
        Game.tick(stage, FIRE);
        assertEquals(1, stage.bombCount[0]);
        // The start cell (1,1) now holds the bomb as occupant 0.
        assertEquals(0, stage.occupantLayer[1][1]);
        Game.ticks(stage, Game.RIGHT, 6);
        Game.ticks(stage, Game.LEFT, 6);
        // The player ends at 2 * 12 + 6 = 30, the centre of column 2, next to the bomb.
        assertEquals(2 * 12 + 6, stage.player.posX);
        Game.ticks(stage, Game.DOWN, 40);
        assertEquals(0, stage.bombCount[0]);
        assertEquals(-1, stage.occupantLayer[1][1]);
        // Flames lie on the centre, on (3,1) and on (1,4). None lie on the wall at column 0, on
        // (1,5), or on the object at (4,1).
        assertTrue(stage.blastLayer[1][1] > -1 && stage.blastLayer[3][1] > -1 && stage.blastLayer[1][4] > -1);
        assertEquals(-1, stage.blastLayer[0][1]);
        assertEquals(-1, stage.blastLayer[1][5]);
        assertEquals(-1, stage.blastLayer[4][1]);
        assertTrue(stage.player.health < 80);
        // After 30 more ticks, all flames are gone and the object at (4,1) has broken through
        // Zombies, counted once.
        Game.ticks(stage, 0, 30);
        assertEquals(0, stage.flameCount[0]);
        assertEquals(-1, stage.blastLayer[1][1]);
        assertEquals(-1, stage.objectLayer[4][1]);
        assertEquals(1, stage.openLayer[4][1]);
        assertEquals(-1, stage.wallLayer[4][1]);
        assertEquals(1, stage.breakCounts[0]);
    }

    @Test
    public void aFlameSetsOffTheBombsItReaches() throws Exception {
        final GameScreen stage = Game.stage(0, true);
        stage.player.bombLimit = 2;
        Game.tick(stage, FIRE);
        Game.ticks(stage, Game.DOWN, 6);
        Game.tick(stage, FIRE);
        assertEquals(2, stage.bombCount[0]);
        Game.ticks(stage, Game.DOWN, 12);
        // The first bomb's flame sets off the second; both are gone and a flame lies on (1,3).
        Game.ticks(stage, 0, 27);
        assertEquals(0, stage.bombCount[0]);
        assertTrue(stage.blastLayer[1][3] > -1);
    }

    @Test
    public void aStrongObjectBreaksAtTheSecondHit() throws Exception {
        final GameScreen stage = Game.stage(0, true);
        // Strength 2 makes the object at (4,1) need two blasts.
        stage.strengthLayer[4][1] = 2;
        Game.ticks(stage, Game.RIGHT, 12);
        Game.tick(stage, FIRE);
        Game.ticks(stage, Game.LEFT, 30);
        Game.ticks(stage, 0, 40);
        // After the first blast, the object stays and its strength is 1.
        assertEquals(1, stage.objectLayer[4][1]);
        assertEquals(1, stage.strengthLayer[4][1]);
        stage.player.hitCooldown = 0;
        Game.ticks(stage, Game.RIGHT, 30);
        Game.tick(stage, FIRE);
        Game.ticks(stage, Game.LEFT, 30);
        Game.ticks(stage, 0, 40);
        assertEquals(-1, stage.objectLayer[4][1]);
        assertEquals(1, stage.breakCounts[0]);
    }

    @Test
    public void pickupsApplyUpToTheirCaps() throws Exception {
        final GameScreen stage = Game.stage(0, true);
        final Player player = stage.player;
        player.speed = 4;
        player.health = 70;
        player.bombLimit = 5;
        player.bombRange = 5;
        player.addCard(3);
        player.slots[0][1] = 1;
        // Nine items land on (2,1): types 0 to 6, plus a second 1 and a second 2.
        for (int type = 0; type <= 6; type++) {
            stage.items.drop(2, 1, type);
        }
        stage.items.drop(2, 1, 1);
        stage.items.drop(2, 1, 2);
        Game.ticks(stage, Game.RIGHT, 3);
        assertEquals(2, Game.col(player));
        // No item is left on the floor and all nine were picked up. Speed and bomb limit stay at 4
        // and 5, health goes from 70 to 80, range rises to 6, and card 3 reaches count 3.
        assertEquals(0, stage.itemSlots[0]);
        assertEquals(9, stage.pickupCounts[0]);
        assertEquals(4, player.speed);
        assertEquals(80, player.health);
        assertEquals(5, player.bombLimit);
        assertEquals(6, player.bombRange);
        assertEquals(3, player.slotCount[0]);
        assertEquals(3, player.slots[player.findCard(3)][1]);
        assertTrue(player.findCard(4) > -1 && player.findCard(6) > -1);
    }

    @Test
    public void theRemoteCardHoldsBombsUntilZero() throws Exception {
        final GameScreen stage = Game.stage(0, true);
        // With card 4, the bomb outlasts 120 ticks, has type 2, and goes off one tick after ZERO.
        stage.player.addCard(4);
        Game.tick(stage, FIRE);
        Game.ticks(stage, Game.DOWN, 20);
        Game.ticks(stage, 0, 100);
        assertEquals(1, stage.bombCount[0]);
        assertEquals(2, stage.bombData[0][2]);
        Game.tick(stage, ZERO);
        Game.tick(stage, 0);
        assertEquals(0, stage.bombCount[0]);
        assertTrue(stage.blastLayer[1][1] > -1);
    }

    @Test
    public void flamesBurnItemsOnTheFloor() throws Exception {
        final GameScreen stage = Game.stage(0, true);
        // An item at (1,2), beside the bomb at (1,1), burns, so nothing is left or picked up.
        stage.items.drop(1, 2, 0);
        Game.tick(stage, FIRE);
        Game.ticks(stage, Game.RIGHT, 20);
        Game.ticks(stage, 0, 30);
        assertEquals(0, stage.itemSlots[0]);
        assertEquals(0, stage.pickupCounts[0]);
    }

    @Test
    public void aBrokenObjectMayFreeAnItemThatLands() throws Exception {
        boolean landed = false;
        // Freeing an item is random, so up to 12 fresh stages are tried. The item lands on (4,1),
        // the broken object's cell.
        for (int attempt = 0; attempt < 12 && !landed; attempt++) {
            final GameScreen stage = Game.stage(0, true);
            Game.ticks(stage, Game.RIGHT, 12);
            Game.tick(stage, FIRE);
            Game.ticks(stage, Game.LEFT, 30);
            Game.ticks(stage, 0, 40);
            landed = stage.itemSlots[0] == 1;
            if (landed) {
                assertEquals(4, stage.itemData[0][0]);
                assertEquals(1, stage.itemData[0][1]);
            }
        }
        assertTrue(landed);
    }

    @Test
    public void deathRespawnsWhileLivesLastThenEndsTheGame() throws Exception {
        final GameScreen stage = Game.stage(0, true);
        final Player player = stage.player;
        Game.ticks(stage, Game.DOWN, 20);
        player.health = 0;
        boolean over = false;
        // After 125 ticks the player is back at posY 18, the centre of row 1, with one life left
        // and health 80.
        for (int i = 0; i < 125; i++) over |= Game.tick(stage, 0);
        assertFalse(over);
        assertEquals(1, player.lives);
        assertEquals(18, player.posY);
        assertEquals(80, player.health);
        // Two items remain between the floor and the pickups.
        assertEquals(2, stage.itemSlots[0] + stage.pickupCounts[0]);
        // With no lives left, the next death ends the game within 145 ticks.
        player.lives = 0;
        player.hitCooldown = 0;
        player.health = 0;
        for (int i = 0; i < 145 && !over; i++) over = Game.tick(stage, 0);
        assertTrue(over);
    }
}
