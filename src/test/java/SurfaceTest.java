/*
 * Checks the smaller parts of Player one at a time: hit kinds, frozen, stats and modes, slots and
 * single helpers. hitBy resets state, velocity, grace and attrs[6] before each hit, so each one is
 * judged alone and a hit right after another is not ignored. Most checks call Player methods or
 * set attrs directly rather than play frames. The last test reads World's private map by
 * reflection to edit single cells.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** takeHit kinds, frozen, stats and modes, slots, and the rest of Player's surface. */
public class SurfaceTest extends GameTest {

    /** A fresh hit on an idle player with no shield and no grace. */
    private static Player hitBy(GameObject attacker, int kind) {
        Player player = World.player;
        player.changeState(2);
        player.stop();
        player.graceFrames = 0;
        player.attrs[6] = 0;
        player.takeHit(attacker, 10, kind);
        return player;
    }

    @Test
    public void takeHitKindFamilies() {
        clearObjects();
        placePlayer(12, 12);
        GameObject enemy = addObject(1, 14, 12, 60);
        assertEquals(56, hitBy(enemy, 8).state);
        assertEquals(57, hitBy(enemy, 22).state);
        assertTrue(World.player.velX < 0);
        assertEquals(16, hitBy(enemy, 16).state);
        // attrs[1] of 3 sets the push of kind 23: velX 6144 * cos(32) >> 8 and facing 7.
        enemy.attrs[1] = 3;
        Player player = hitBy(enemy, 23);
        assertEquals(58, player.state);
        assertEquals(6144 * MathUtil.cos(32) >> 8, player.velX);
        assertEquals(7, player.getFacing());
        player = hitBy(enemy, 3);
        assertEquals(2, player.state);
        assertEquals(16, player.attrs[33]);
        // mode defence: mode A 4 takes off 25 of every 100
        player.setModeA(4);
        int health = player.attrs[3];
        hitBy(enemy, 0);
        assertEquals(health - 7, player.attrs[3]);
    }

    @Test
    public void frozenDrainsTheTurnRateThenHealthUntilDeath() {
        clearObjects();
        Player player = World.player;
        player.setFrozen(true);
        assertTrue(Player.isFrozen());
        // 720 - 700 leaves 20; the rate is held between 0 and 720, so -100 gives 0 and +1000 gives
        // 720, and -719 leaves 1.
        player.addTurnRate(-700);
        assertEquals(20, player.getTurnRate());
        player.addTurnRate(-100);
        assertEquals(0, player.getTurnRate());
        player.addTurnRate(1000);
        assertEquals(720, player.getTurnRate());
        player.addTurnRate(-719);
        // Removing items 0 to 3 keeps a potion from healing, so one frame takes 10 health and 9
        // more bring death (67), which clears frozen.
        World.addItem(0, -1);
        World.addItem(1, -1);
        World.addItem(2, -1);
        World.addItem(3, -1);
        tick(1);
        assertEquals(90, player.attrs[3]);
        tick(9);
        assertEquals(67, player.state);
        assertFalse(Player.isFrozen());
    }

    @Test
    public void statsModesAndBonuses() {
        Player player = World.player;
        player.attrs[23] = 0;
        player.addRegen(100);
        assertEquals(2, player.attrs[24]);
        player.addRegen(-90);
        assertEquals(1, player.attrs[24]);
        // Energy is capped at 96000.
        player.setEnergy(200000);
        assertEquals(96000, player.getEnergy());
        Player.setRageMode(false);
        assertFalse(Player.isRageMode());
        // setState(0) turns rage mode back on; each setState(1) adds 3 points, 6 for two.
        player.setState(0);
        assertTrue(Player.isRageMode());
        int points = player.getPoints();
        player.setState(1);
        player.setState(1);
        assertEquals(points + 6, player.getPoints());
        assertTrue(player.isChargingState());
        assertEquals(1, World.loadSaved(1));
        player.setModeA(1);
        assertEquals(1, World.savedModeA);
        // Mode 1 makes the first bonus 30 on 200 and leaves the second at 200; mode 2 turns these
        // into 0 and 230.
        assertEquals(30, player.applyModeOneBonus(200));
        assertEquals(200, player.applyModeTwoBonus(200));
        player.setModeA(2);
        assertEquals(0, player.applyModeOneBonus(200));
        assertEquals(230, player.applyModeTwoBonus(200));
        player.setModeA(3);
        assertEquals(230, player.applyModeThreeBonus(200));
        player.setModeB(2);
        assertEquals(2, World.savedModeB);
    }

    @Test
    public void slotsKeepTheirAmmo() {
        Player player = World.player;
        player.setSlotCharge(0, 3);
        player.setSlotReserve(0, 10);
        // The rebuild sets slot 0 back to 6 loaded with 37 in reserve.
        player.refreshSlots();
        assertEquals(0, player.getSelectedSlot());
        assertEquals(6, player.getSlotCharge());
        assertEquals(24 + 13, player.getSlotReserve());
        assertEquals(-1, player.findFreeSlot());
        // All 20 slots are present and findFreeSlot gives -1.
        for (int slot = 0; slot < 20; slot++) {
            assertTrue(player.findSlot(slot) != -1);
        }
        player.selectSlot(9);
        assertTrue(player.isGroupThree());
        assertEquals(40, player.getSlotCharge());
        assertEquals(80, player.getSlotReserve());
        // Slot 9 holds 40 + 80 = 120, and taking 5 from its reserve leaves a total of 115.
        player.addSlotReserve(9, -5);
        assertEquals(115, player.getSlotTotal());
        // slot upgrade levels switch the collect damage and the aura
        player.selectSlot(12);
        assertEquals(World.levelProbe(1), Player.weaponLevel);
        assertEquals(World.auraOfLevel(1), World.currentAura);
        assertEquals(World.levelProbe(2), Player.probeLevel(2));
        // with no slot selected, the rebuild leaves none selected
        player.selectSlot(-1);
        player.refreshSlots();
        assertTrue(player.hasNoSlot());
    }

    @Test
    public void restOfTheSurface() throws Exception {
        clearObjects();
        Player player = World.player;
        // attached, the player does not strike
        player.attachTo(player, true);
        press(16384);
        release(16384);
        assertEquals(2, player.state);
        player.attachTo(null, false);
        // corner slides only with the collision flag: blocked going left at row 12, column 9's
        // wall ends at row 13, so the slide goes down
        placePlayer(9, 14);
        // 10 px up from row 14's centre is 280 px, the row's top edge, so any slide past it goes
        // down.
        player.posY -= 10 << 8;
        player.setCollisionFlag(true);
        World.keyDown(4096);
        tick(3);
        World.keyUp(4096);
        assertTrue(pixelY() > 14 * 20);
        // blocked going up at row 18 with walls left and right on that row: the opening up and to
        // the right, past the right wall, is no way round
        java.lang.reflect.Field field = World.class.getDeclaredField("map");
        field.setAccessible(true);
        byte[] map = (byte[]) field.get(null);
        // The map is 24 cells a row, indexed row * 24 + column; these four cells are set to 0 to
        // build the layout that the comment above describes.
        map[17 * 24 + 2] = map[17 * 24 + 3] = map[18 * 24 + 1] = map[18 * 24 + 4] = 0;
        placePlayer(2, 18);
        World.keyDown(1024);
        tick(3);
        World.keyUp(1024);
        assertEquals(2 * 20 + 10, pixelX());
        player.setCollisionFlag(false);
        // leap sideways by setOffset's step
        placePlayer(10, 10);
        player.setFacing(2);
        // An offset of 2 with state 22 leaps two columns right, 10 to 12.
        player.setOffset(2, 0);
        player.changeState(22);
        tick(20);
        assertEquals(12 * 20 + 10, pixelX());
        Player.setJumpHeight(0);
        World.focusObject = player;
        Player.resetView();
        assertNull(World.focusObject);
        assertEquals(World.mapBounds[2], Player.viewBounds[2]);
        placePlayer(10, 8);
        // Column 10, row 8 is the lower ladder cell in LadderCrawlGroundTest, where going idle
        // gives 51.
        player.goIdle(false);
        assertEquals(51, player.state);
        GameObject other = addObject(39, 10, 12, 30);
        // The object is four rows straight below, so the player turns to facing 4.
        player.faceActor(other);
        assertEquals(4, player.getFacing());
        player.changeState(2);
        assertTrue(Player.canOpenMenu());
        assertFalse(Player.canSwapMenu());
        player.changeState(119);
        Player.showSpellMenu();
        Player.selectedSpell = 3;
        Player.clearSpell();
        assertEquals(-1, Player.selectedSpell);
        assertFalse(Player.canOpenMenu());
    }
}
