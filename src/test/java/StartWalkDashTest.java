/*
 * Checks the game that GameTest's @Before leaves and the basic moves. The start state is the saved
 * slot 0 with 6 loaded and 24 in reserve, idle, rage mode, items 7 to 13 at zero, and the pet
 * added last near the player. Movement tests place the player, press a key mask, run one frame and
 * measure posX and posY deltas in 8-bit fixed point. Wall tests check the body's edge 6 px from
 * the centre.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Start, walk, dash. */
public class StartWalkDashTest extends GameTest {

    @Test
    public void startRunsInitLevelWithSavedSlotModeAndLevelStartItems() {
        Player player = World.player;
        assertEquals(0, player.getSelectedSlot());
        assertEquals(6, player.getSlotCharge());
        assertEquals(24, player.getSlotReserve());
        assertTrue(player.isIdleState());
        assertTrue(Player.isRageMode());
        for (int item = 7; item <= 13; item++) {
            assertEquals(0, World.itemCount(item));
        }
        GameObject pet = World.objects[World.objectCount - 1];
        assertEquals(GameObject.PET, pet.kind);
        assertTrue(World.distanceBetween(pet, player) <= 29);
        assertTrue(Player.isStunned());
        assertEquals(1, player.getStat(5));
        assertEquals(1, player.getAuraLevel());
        // the owned groups of the level are stored beside the saved slot
        assertTrue(player.findSlot(16) != -1);
        World.paint(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void walksEightDirectionsAtTheChosenSpeedFacingTheMotion() {
        clearObjects();
        // Masks are ordered by facing, index 0 to 7 being the facing each should give.
        int[] masks = {1024, 8, 8192, 512, 2048, 128, 4096, 2};
        // straight: (2048 + the speed item's 256) a frame, diagonal 707/1000 of it on each axis
        int straight = 2304 >> 8;
        // 2304 * 707 / 1000 is 1628, 6 px after the shift; straight is 9 px.
        int diagonal = 2304 * 707 / 1000 >> 8;
        for (int facing = 0; facing < 8; facing++) {
            placePlayer(12, 12);
            press(masks[facing]);
            assertEquals(3, World.player.state);
            int x = World.player.posX;
            int y = World.player.posY;
            tick(1);
            assertEquals(facing, World.player.getFacing());
            int step = facing % 2 == 0 ? straight : diagonal;
            // Facings 1 to 3 move right and 5 to 7 left; 3 to 5 move down and 7, 0 and 1 up.
            int dx = facing == 0 || facing == 4 ? 0 : facing < 4 ? step : -step;
            int dy = facing == 2 || facing == 6 ? 0 : facing > 2 && facing < 6 ? step : -step;
            // Shifting truncates the fraction, so each axis is checked within 1 px.
            assertEquals(dx, (World.player.posX - x) >> 8, 1);
            assertEquals(dy, (World.player.posY - y) >> 8, 1);
            release(masks[facing]);
            tick(1);
            assertEquals(2, World.player.state);
        }
    }

    @Test
    public void wallsAndBlockersStopTheWalk() {
        clearObjects();
        placePlayer(2, 17);
        press(4096);
        tick(20);
        // the body's left edge (6 px from the centre) stops less than a step (9 px) from the wall
        assertTrue(pixelX() - 6 >= 20 && pixelX() - 6 < 29);
        release(4096);
        tick(1);
        // the blocker covers cells 2-3 of row 11
        placePlayer(3, 13);
        press(1024);
        tick(20);
        assertTrue(pixelY() - 6 >= 240 && pixelY() - 6 < 249);
        release(1024);
    }

    @Test
    public void doubleTapDashes() {
        clearObjects();
        placePlayer(5, 17);
        press(8192);
        release(8192);
        // Release, two frames, then a second press is a double tap: state 5, 8 px (2048 >> 8) in
        // the next frame.
        tick(2);
        press(8192);
        assertEquals(5, World.player.state);
        int x = pixelX();
        tick(1);
        assertEquals(2048 >> 8, pixelX() - x);
        release(8192);
        tick(10);
        assertEquals(2, World.player.state);
    }
}
