import static org.junit.Assert.*;

import org.junit.Test;

/** Ladders, crawl spaces and ground objects. */
public class LadderCrawlGroundTest extends GameTest {

    /** Holds the keys until the player reaches the state, then releases them. */
    private static void holdUntil(int mask, int state, int limit) {
        World.keyDown(mask);
        for (int frame = 0; frame < limit && World.player.state != state; frame++) {
            tick(1);
        }
        World.keyUp(mask);
        assertEquals(state, World.player.state);
    }

    @Test
    public void climbsUpTheLadderAndHopsBackDown() {
        clearObjects();
        placePlayer(10, 11);
        // snaps onto the lower ladder cell (row 8), steps off north, snaps onto row 7
        holdUntil(1024, 51, 20);
        assertEquals(8 * 20 + 10, pixelY());
        assertEquals(4, World.player.getFacing());
        holdUntil(1024, 3, 5);
        holdUntil(1024, 51, 5);
        assertEquals(7 * 20 + 10, pixelY());
        // steps off onto the upper ground
        holdUntil(1024, 3, 5);
        World.keyDown(1024);
        tick(5);
        World.keyUp(1024);
        assertEquals(12, World.gridTile(10, pixelY() / 20));
        // down onto the ladder, then the hop over the lower ladder cell to the landing cell
        holdUntil(2048, 51, 20);
        holdUntil(2048, 63, 10);
        assertEquals(21, World.player.getLayer());
        tick(12);
        assertEquals(55, World.player.state);
        assertEquals(20, World.player.getLayer());
        assertEquals(3, World.gridTile(10, pixelY() / 20));
        tick(6);
        assertEquals(2, World.player.state);
    }

    @Test
    public void climbsAlongTheLadderAndStepsOffSideways() {
        clearObjects();
        placePlayer(11, 11);
        holdUntil(1024, 51, 20);
        World.keyDown(8192);
        tick(1);
        assertEquals(52, World.player.state);
        holdUntil(8192, 54, 10);
        assertEquals(12 * 20 + 10, pixelX());
        tick(6);
        assertEquals(2, World.player.state);
        assertEquals(13, pixelX() / 20);
        // a jump the game sets in attrs[8], its key bit in attrs[9], lands 40 px on and 60 px down
        placePlayer(11, 11);
        holdUntil(1024, 51, 20);
        World.keyDown(8192);
        tickUntil(53, 10);
        World.player.attrs[8] = 3;
        World.player.attrs[9] = 13;
        tickUntil(61, 3);
        int x = pixelX();
        World.keyUp(8192);
        tickUntil(2, 30);
        assertEquals(x + 40, pixelX());
        assertEquals(8 * 20 + 10 + 60, pixelY());
    }

    @Test
    public void aProneMoverCrawlsOnlyThroughCrawlSpaces() {
        clearObjects();
        placePlayer(13, 15);
        World.keyDown(8192);
        tick(5);
        World.keyUp(8192);
        tick(1);
        assertEquals(13, pixelX() / 20);
        World.player.queuedState = 45;
        World.player.goIdle(true);
        assertEquals(45, World.player.state);
        World.keyDown(8192);
        tick(1);
        assertEquals(46, World.player.state);
        tick(45);
        assertEquals(2, World.player.getFacing());
        assertEquals(21, pixelX() / 20);
        World.keyUp(8192);
        tick(1);
        assertEquals(45, World.player.state);
        // prone, the player cannot leave the crawl space for open ground
        World.keyDown(2048);
        tick(5);
        assertEquals(15, pixelY() / 20);
    }

    private static int walkRightOneFrame() {
        World.keyDown(8192);
        tick(1);
        int x = World.player.posX;
        tick(1);
        World.keyUp(8192);
        return World.player.posX - x;
    }

    @Test
    public void groundObjectsSlowStopCarryAndLift() {
        clearObjects();
        placePlayer(12, 12);
        addObject(39, 12, 12, 30);
        tick(1);
        int speedItem = 256;
        assertEquals((2048 << 1) / 3 + speedItem, walkRightOneFrame());
        clearObjects();
        // far enough from the last press not to be a double tap
        tick(10);
        placePlayer(12, 12);
        GameObject platform = addObject(4, 12, 12, 1);
        platform.velX = 256;
        tick(1);
        assertEquals((2048 << 1) / 3 + speedItem + 256, walkRightOneFrame(), 256);
        clearObjects();
        tick(10);
        placePlayer(12, 12);
        GameObject lift = addObject(104, 12, 12, 1);
        lift.velY = -256;
        tick(1);
        int y = World.player.posY;
        walkRightOneFrame();
        assertTrue(World.player.posY < y);
        clearObjects();
        placePlayer(12, 12);
        addObject(7, 12, 12, 1);
        tick(1);
        World.keyDown(8192);
        tick(3);
        assertEquals(2, World.player.state);
        assertEquals(12 * 20 + 10, pixelX());
    }
}
