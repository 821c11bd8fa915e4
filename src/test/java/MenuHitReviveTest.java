/*
 * Checks the group menu, hits, death and revival, potions and the save record. The tests drive
 * World's and Player's statics along with the player object. Menu tests run frames the way the
 * game screen does, a tick then a paint onto an off-screen 240x320 image; the rest only tick.
 * Enemy shots lower attrs[6] before health in attrs[3], so tests set attrs[6] to 0 when a hit must
 * reach health. useUpItems empties item counts by adding the negative of each count.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The weapon-group menu, getting hit, death and revive, potions; and the save data. */
public class MenuHitReviveTest extends GameTest {
    private static final Graphics SCREEN = Image.createImage(240, 320).getGraphics();

    /** A frame as the game screen runs it: tick, then paint. */
    private static void frames(int count) {
        for (int frame = 0; frame < count; frame++) {
            tick(1);
            World.paint(SCREEN);
        }
    }

    @Test
    public void menuPicksAnOwnedGroupAndEquipsItsFirstSlotKeepingTheAmmo() {
        clearObjects();
        // 524288 opens the menu, state 119 and screen -5. After 7 painted frames, 4 picks group 1,
        // and 14 more frames close it to state 2, screen -4, with slot 4 equipped.
        press(524288);
        release(524288);
        assertEquals(119, World.player.state);
        assertEquals(-5, World.screenId);
        frames(7);
        press(4);
        release(4);
        assertEquals(1, Player.selectedSpell);
        frames(14);
        assertEquals(2, World.player.state);
        assertEquals(-4, World.screenId);
        assertEquals(4, World.player.getSelectedSlot());
        assertEquals(10, World.player.getSlotCharge());
        assertEquals(30 + 40, World.player.getSlotReserve());
    }

    @Test
    public void starClosesTheMenuAndGroupsNotOwnedCannotBePicked() {
        clearObjects();
        // slotData holds three entries per slot, so findSlot(12) * 3 is the first entry of slot
        // 12's record, and -1 there takes its group out of the owned ones.
        World.player.slotData[World.player.findSlot(12) * 3] = -1;
        press(524288);
        release(524288);
        frames(7);
        press(4096);
        release(4096);
        assertEquals(-1, Player.selectedSpell);
        press(524288);
        release(524288);
        frames(7);
        assertEquals(2, World.player.state);
        assertEquals(0, World.player.getSelectedSlot());
    }

    @Test
    public void enemyShotsHurtTheShieldThenHealth() {
        clearObjects();
        // A second 524288 press, after 7 painted frames, closes the menu with no pick made, so
        // slot 0 stays selected.
        Player.setLevelAndStun(0, 0);
        placePlayer(12, 17);
        GameObject enemy = addObject(1, 15, 17, 60);
        enemy.setAggressor(World.player);
        // it shoots on every 40th frame; the counter only grows, as in the game
        MathUtil.frameCounter += 40 - MathUtil.frameCounter % 40;
        tick(60);
        assertEquals(20, World.player.attrs[6]);
        assertEquals(100, World.player.attrs[3]);
        World.player.attrs[6] = 0;
        tick(40);
        assertEquals(90, World.player.attrs[3]);
    }

    @Test
    public void hitsGiveGraceKnockbackStaggerAndFlash() {
        clearObjects();
        Player player = World.player;
        GameObject enemy = addObject(1, 15, 17, 60);
        placePlayer(12, 17);
        player.attrs[6] = 0;
        // The enemy is 60 px to the right; kind 1 takes 10 health, gives state 57, pushes the
        // player left and faces it right, toward the attacker.
        player.takeHit(enemy, 10, 1);
        assertEquals(90, player.attrs[3]);
        assertEquals(57, player.state);
        assertTrue(player.velX < 0);
        assertEquals(2, player.getFacing());
        // the grace: 8 frames for a knockback kind
        player.takeHit(enemy, 10, 1);
        assertEquals(90, player.attrs[3]);
        int x = pixelX();
        tick(8);
        assertTrue(pixelX() < x);
        assertEquals(6, player.state);
        player.takeHit(enemy, 10, 2);
        assertEquals(16, player.state);
        tick(14);
        assertEquals(6, player.state);
        player.takeHit(enemy, 10, 20);
        assertEquals(16, player.attrs[33]);
        assertEquals(70, player.attrs[3]);
    }

    @Test
    public void knockbackStopsTheBodyOutsideTheWallAndTheWalkGoesOn() {
        clearObjects();
        Player player = World.player;
        GameObject enemy = addObject(1, 5, 17, 60);
        player.attrs[6] = 0;
        // The body's left edge is 6 px from the centre, so at x 33 it is 27 px; the push must
        // leave it at 20 px or more.
        player.posX = 33 << 8;
        player.posY = 17 * 20 + 10 << 8;
        player.takeHit(enemy, 10, 1);
        tick(8);
        assertTrue(pixelX() - 6 >= 20);
        int y = pixelY();
        press(1024);
        tick(3);
        assertTrue(pixelY() < y);
        release(1024);
        // kind 23 pushes 24 px a frame, here down and left toward the one-cell wall of column 8
        player.posX = 199 << 8;
        player.posY = 12 * 20 + 10 << 8;
        enemy.attrs[1] = 5;
        // Clearing the grace left by the first hit lets the kind-23 hit land.
        player.graceFrames = 0;
        player.takeHit(enemy, 10, 23);
        assertEquals(58, player.state);
        tickUntil(16, 10);
        assertTrue(pixelX() - 6 >= 180);
    }

    private static void useUpItems(int first, int last) {
        // The range is inclusive, so useUpItems(0, 3) empties four items.
        for (int item = first; item <= last; item++) {
            World.addItem(item, -World.itemCount(item));
        }
    }

    @Test
    public void deathUsesTheSmallestReviveItemFirst() {
        clearObjects();
        // Emptying items 0 to 3, the potions used at low health, keeps one from healing the player
        // before the lethal hit. After 7 frames of 67, item 4 is used and item 5 is left.
        useUpItems(0, 3);
        Player player = World.player;
        player.attrs[6] = 0;
        player.attrs[3] = 5;
        player.takeHit(player, 10, 0);
        assertEquals(67, player.state);
        tick(7);
        assertEquals(2, player.state);
        assertEquals(100 * World.smallReviveRate() / 100, player.attrs[3]);
        assertEquals(0, World.itemCount(4));
        assertEquals(1, World.itemCount(5));
        assertTrue(player.graceFrames > 0);
    }

    @Test
    public void withoutReviveItemsTheCampaignRevivesElseTheLevelRestarts() {
        clearObjects();
        // With items 0 to 6 gone, a campaign death revives the same object at 100. With campaign
        // off, the level restarts and World.player becomes a new object.
        useUpItems(0, 6);
        Player player = World.player;
        player.attrs[6] = 0;
        player.takeHit(player, 200, 0);
        tick(7);
        assertSame(player, World.player);
        assertEquals(100, player.attrs[3]);
        World.campaign = false;
        player.takeHit(player, 200, 0);
        tick(7);
        assertNotSame(player, World.player);
        assertEquals(2, World.player.state);
        assertEquals(100, World.player.attrs[3]);
    }

    @Test
    public void potionsAtAQuarterOfHealthSmallestFirstAndTheWarning() {
        clearObjects();
        Player player = World.player;
        // 20 is under a quarter of 100, so the next frame uses item 0: 25 health and the warning
        // timer.
        player.attrs[3] = 20;
        tick(1);
        assertEquals(20 + 25, player.attrs[3]);
        assertEquals(0, World.itemCount(0));
        assertEquals(1, World.itemCount(1));
        assertTrue(World.warnTimer > 0);
        // the elixir (item 3) heals fully and starts a grace
        World.addItem(1, -1);
        World.addItem(2, -1);
        player.attrs[3] = 10;
        player.graceFrames = 0;
        tick(1);
        assertEquals(100, player.attrs[3]);
        assertEquals(World.elixirGrace() - 1, player.graceFrames, 1);
    }

    @Test
    public void theRegenPoolHealsUntilFull() {
        clearObjects();
        Player player = World.player;
        player.attrs[3] = 60;
        // Forty points are missing; after 45 frames health is 100 and the pool in attrs[23] is
        // back to 0.
        player.addRegen(100);
        tick(5);
        assertTrue(player.attrs[3] > 60);
        tick(40);
        assertEquals(100, player.attrs[3]);
        assertEquals(0, player.attrs[23]);
    }

    @Test
    public void savedSlotAndModeComeBackAfterARestartAndANewStart() throws Exception {
        clearObjects();
        equip(4);
        World.player.setState(2);
        World.player.attrs[6] = 0;
        // Slot 4 and mode 2 are saved before the death; with campaign off and no items, 8 frames
        // restart the level, and the new player has slot 4 before and after World.start.
        World.player.takeHit(World.player, 500, 0);
        World.campaign = false;
        useUpItems(0, 6);
        tick(8);
        assertEquals(4, World.player.getSelectedSlot());
        assertTrue(World.player.isReadyState());
        World.start();
        tick(1);
        assertEquals(4, World.player.getSelectedSlot());
        assertEquals(2, World.loadSaved(1));
        // a replay writes nothing
        RecordStore.deleteRecordStore("save");
        // With replay set, setState saves nothing, so the store deleted just before reopens with
        // no records.
        World.replay = true;
        World.player.setState(1);
        World.replay = false;
        RecordStore store = RecordStore.openRecordStore("save", true);
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();
    }
}
