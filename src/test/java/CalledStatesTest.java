/*
 * Tests that drive the Player through the scripted states started with changeState, mostly
 * numbered 12 to 124, and check the results. Each test clears the world's objects and places the
 * player and any targets. It sets a state, then runs frames with tick or tickUntil and checks the
 * state, position, layer or attributes that follow. Targets are passed in beforehand through
 * lockTarget, chaseTarget or path.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The scripted states the rest of the game enters with changeState. */
public class CalledStatesTest extends GameTest {

    @Test
    public void hookPullsWithItsBarHoldsThenRestartsTheLevel() {
        clearObjects();
        Player player = World.player;
        placePlayer(12, 17);
        GameObject hook = addObject(116, 12, 12, 1);
        player.setFrozen(true);
        // The player is frozen before state 12 starts, and the hook is placed on the same column
        // 12 as the player.
        player.changeState(12);
        tick(1);
        assertSame(hook, player.linkedObject);
        player.paintBar(Image.createImage(240, 320).getGraphics());
        // The bar is painted first, then pixelY is read as the baseline that the pulled position
        // must rise above.
        int y = pixelY();
        tick(12);
        assertTrue(pixelY() < y);
        tickUntil(13, 40);
        assertEquals(10, player.getStat(30));
        // the hold lasts 100 / stat 30 frames
        tick(10);
        assertSame(player, World.player);
        assertEquals(13, player.state);
        tick(1);
        assertNotSame(player, World.player);
    }

    @Test
    public void grabStunsTheTargetAndWaitsWhileItIsHeld() {
        clearObjects();
        Player player = World.player;
        GameObject enemy = addObject(1, 12, 16, 60);
        placePlayer(12, 17);
        player.setFacing(0);
        player.lockTarget = enemy;
        player.changeState(15);
        tickUntil(2, 10);
        assertEquals(21, enemy.state);
        // lockTarget is set again before state 14, which expects a held target. Its state 14 lasts
        // past two frames, and the enemy returns to state 0 only once the grab ends.
        player.lockTarget = enemy;
        player.changeState(14);
        tick(2);
        assertEquals(14, player.state);
        tickUntil(2, 60);
        assertEquals(0, enemy.state);
    }

    @Test
    public void staggerWaitsAndAimRaisesTheElevationAndTurns() {
        clearObjects();
        Player player = World.player;
        player.changeState(16);
        tickUntil(17, 10);
        tickUntil(2, 10);
        player.setFacing(0);
        player.changeState(18);
        tickUntil(19, 10);
        World.keyDown(1024);
        tick(20);
        World.keyUp(1024);
        // After key 1024 is held for 20 frames, the elevation is expected to reach 10240.
        assertEquals(10240, player.elevation);
        press(4096);
        assertEquals(6, player.getFacing());
        release(4096);
        press(1);
        assertEquals(20, player.state);
        tickUntil(2, 10);
    }

    @Test
    public void fallsToTheGroundBelow() {
        clearObjects();
        Player player = World.player;
        placePlayer(10, 7);
        // Flag 512 is set before state 21, and the player is expected to end up off the upper
        // layer at pixel row 210.
        player.setFlag(512);
        player.changeState(21);
        tickUntil(17, 10);
        assertEquals(10 * 20 + 10, pixelY());
        assertFalse(player.isUpperLayer());
        tickUntil(2, 10);
    }

    @Test
    public void leapsUpALayerAndDownOntoAnEnemyOnACurve() {
        clearObjects();
        Player player = World.player;
        placePlayer(10, 10);
        player.setFacing(0);
        player.changeState(22);
        tickUntil(23, 10);
        int highest = pixelY();
        // The lowest pixelY over eight frames is recorded to show that the leap rises above its
        // landing row of 6 * 20 + 10 = 130.
        for (int frame = 0; frame < 8; frame++) {
            tick(1);
            highest = Math.min(highest, pixelY());
        }
        assertEquals(24, player.state);
        assertEquals(6 * 20 + 10, pixelY());
        assertTrue(highest < 6 * 20 + 10);
        assertTrue(player.isUpperLayer());
        assertEquals(70, player.getLayer());
        tickUntil(2, 10);
        GameObject enemy = addObject(1, 10, 10, 60);
        player.setFacing(4);
        player.changeState(25);
        tickUntil(27, 20);
        assertEquals(10 * 20 + 10, pixelY());
        assertEquals(20, player.getLayer());
        // The enemy's attrs[3] starts at 60 and falls by CRUSH_POWER minus 100.
        assertEquals(60 - (World.CRUSH_POWER - 100), enemy.attrs[3]);
    }

    @Test
    public void chaseKillStealthPathReviveWaitAndHint() {
        clearObjects();
        Player player = World.player;
        placePlayer(12, 17);
        player.setFacing(0);
        GameObject boss = addObject(1, 12, 16, 500);
        boss.attrs[0] = 1;
        player.chaseTarget = boss;
        player.changeState(43);
        tickUntil(2, 10);
        assertTrue(GameObject.isDead(boss));

        player.changeState(60);
        tick(3);
        assertEquals(3, World.stealthTimer);
        player.attrs[6] = 0;
        // With attrs[6] cleared, a hit of 10 still leaves attrs[3] at 100.
        player.takeHit(player, 10, 1);
        assertEquals(100, player.attrs[3]);

        // The shift binds after the addition, so x is (15 * 20 + 10) << 8 = 310 << 8 = 79360.
        // pixelX later reads 310.
        player.path = new Path(15 * 20 + 10 << 8, 17 * 20 + 10 << 8);
        player.changeState(69);
        // The path's x lies beyond the player's column 12, and facing 2 is expected at once,
        // before any tick.
        assertEquals(2, player.getFacing());
        tickUntil(2, 30);
        assertEquals(15 * 20 + 10, pixelX());

        player.changeState(104);
        tick(2);
        assertEquals(104, player.state);
        press(8192);
        assertEquals(2, player.state);
        release(8192);

        tick(10);
        player.changeState(110);
        int x = pixelX();
        World.keyDown(8192);
        // While key 8192 is held in state 110, pixelX stays put for three frames, and pressing key
        // 16384 leaves the dialog closed.
        tick(3);
        assertEquals(x, pixelX());
        press(16384);
        release(16384);
        assertFalse(World.dialog.isOpen());
        tick(3);
        World.keyUp(8192);
        assertTrue(pixelX() > x);
    }

    @Test
    public void rollingAndTheEndingStates() {
        clearObjects();
        Player player = World.player;
        World.switchScreen(-5, -2, false);
        player.changeState(111);
        assertTrue(player.isRolling());
        player.changeState(112);
        tickUntil(2, 10);
        // The screen switched to -5 is expected to read -4 once rolling ends.
        assertEquals(-4, World.screenId);
        player.changeState(121);
        assertFalse(player.canBeHit(1));
        player.changeState(123);
        assertEquals(0, player.attrs[3]);
        tickUntil(2, 10);
        assertTrue(player.attrs[3] > 0);
        placePlayer(12, 12);
        player.changeState(124);
        tickUntil(2, 10);
        // The expected row is 12 * 20 + 10 + 6 = 256.
        assertEquals(12 * 20 + 10 + 6, pixelY());
    }
}
