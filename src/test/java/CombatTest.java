/*
 * Drives the player's combat through GameTest's harness. Each test sets up objects, presses and
 * releases key masks and advances frames with tick or tickUntil. It then checks World.player's
 * state number, slot charge and reserve, the object and projectile counts, and target health in
 * attrs[3]. enemyAbove is the shared setup for target tests: it empties the object list, puts the
 * player at column 12, row 17 facing 0, and adds a kind-1 object some rows straight above. The
 * inherited @Before restarts World, so no test sees another's objects or ammo.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Fire, beam, collect, empty, reload, lock-on and the mode action. */
public class CombatTest extends GameTest {

    /** An enemy straight above the player, which faces up. */
    private static GameObject enemyAbove(int cells, int health) {
        // Clearing first matters because a new game already holds objects such as the pet, which
        // could take the lock or block the shot meant for the returned enemy.
        clearObjects();
        placePlayer(12, 17);
        World.player.setFacing(0);
        // Rows are 20 px, so with cells 5 the enemy sits at row 12, 100 px above; a negative count
        // puts it below, behind a player facing 0.
        return addObject(1, 12, 17 - cells, health);
    }

    @Test
    public void fireStrikesAndTheShotDamagesTheTarget() {
        GameObject enemy = enemyAbove(5, 60);
        // One frame lets the player lock onto the new enemy, which the state 6 check confirms
        // before any key is pressed.
        tick(1);
        assertEquals(6, World.player.state);
        // press runs one frame with the mask down, so state 35 is already set when checked;
        // release only lifts the key, without a frame.
        press(16384);
        release(16384);
        assertEquals(35, World.player.state);
        // Twenty frames cover the strike and the shot's 100 px flight. Health drops by exactly
        // SHOT_POWER, and the charge falls from the 6 loaded at start to 5.
        tick(20);
        assertEquals(6, World.player.state);
        assertEquals(60 - World.SHOT_POWER, enemy.attrs[3]);
        assertEquals(5, World.player.getSlotCharge());
    }

    @Test
    public void holdingFireChainsStrikesUntilTheTargetDies() {
        GameObject enemy = enemyAbove(5, 40);
        tick(1);
        press(16384);
        // Held for 30 frames in all (press plus 29), the strikes repeat: five units go, 6 down to
        // 1, and the player is still mid-strike (35).
        tick(29);
        assertEquals(35, World.player.state);
        assertTrue(GameObject.isDead(enemy));
        // The dead enemy is also removed, and enemyAbove cleared the rest, so the list is empty.
        assertEquals(0, World.objectCount);
        assertEquals(1, World.player.getSlotCharge());
    }

    @Test
    public void firesOnTheMoveWithTheSecondGroup() {
        clearObjects();
        placePlayer(5, 17);
        // Slot 4 starts with a charge of 10, which both last checks compare against.
        equip(4);
        // The mask is held without a frame so that the next press brings both masks down in one
        // frame, giving state 34 and a strike while moving.
        World.keyDown(8192);
        press(16384);
        assertEquals(34, World.player.state);
        int x = pixelX();
        tick(6);
        assertTrue(pixelX() > x);
        assertTrue(World.projectileCount > 0 || World.player.getSlotCharge() < 10);
        assertTrue(World.player.getSlotCharge() < 10);
    }

    @Test
    public void shotsStopAtWallsAndPassTheirOwnSide() {
        clearObjects();
        placePlayer(12, 10);
        GameObject pet = addObject(GameObject.PET, 12, 9, 5);
        // Setting owner after the call puts the shot on the player's side, so the pet one row
        // above keeps its 5 health and a wall removes the shot within 40 frames.
        GameObject shot = World.fireProjectile(0, 192, World.player.posX, World.player.posY, 20, 0, 0, true, 0, 0, null);
        shot.owner = World.player;
        tick(40);
        assertEquals(5, pet.attrs[3]);
        assertEquals(0, World.projectileCount);
        // an upper-layer shot passes a lower-layer enemy
        GameObject enemy = addObject(1, 12, 8, 30);
        // The only change from the first shot is 512 in place of 0 in the tenth argument, which
        // per the comment above sets the layer; the enemy one row up keeps 30.
        shot = World.fireProjectile(0, 192, World.player.posX, World.player.posY, 20, 0, 0, true, 0, 512, null);
        shot.owner = World.player;
        tick(10);
        assertEquals(30, enemy.attrs[3]);
    }

    @Test
    public void beamFollowsThePlayerAndDrainsTheCharge() {
        clearObjects();
        placePlayer(12, 17);
        equip(8);
        World.keyDown(16384);
        tick(1);
        assertEquals(36, World.player.state);
        // Holding the mask with slot 8 gives state 36 and a kind-54 object held in linkedObject.
        GameObject beam = World.player.linkedObject;
        assertEquals(54, beam.kind);
        tick(12);
        assertEquals(37, World.player.state);
        assertEquals(World.player.posX, beam.posX);
        assertTrue(World.player.getSlotCharge() < 30);
        release(16384);
        // After release the player is back in 6 within 20 frames and the link is null, but the
        // beam object leaves the list only one frame later, hence the extra tick.
        tickUntil(6, 20);
        assertNull(World.player.linkedObject);
        tick(1);
        assertEquals(0, World.objectCount);
    }

    @Test
    public void collectHitsWhatIsInReachAndFillsTheUnits() {
        GameObject enemy = enemyAbove(1, 60);
        equip(12);
        press(16384);
        assertEquals(39, World.player.state);
        // tickUntil waits for the attack state 40; six more frames land the hit, taking exactly
        // levelProbe(1) from the enemy one row above.
        tickUntil(40, 10);
        tick(6);
        assertEquals(60 - World.levelProbe(1), enemy.attrs[3]);
        assertTrue(World.player.getUnits() > 0);
        release(16384);
        tickUntil(2, 20);
    }

    @Test
    public void collectOnACrateUnderThePlayerHitsItOncePerAttackFrame() {
        clearObjects();
        placePlayer(12, 17);
        GameObject crate = addObject(39, 12, 17, 300);
        equip(12);
        World.keyDown(16384);
        tickUntil(40, 10);
        int health = crate.attrs[3];
        // One animation length from the start of state 40 is one attack frame, so the crate in the
        // player's own cell loses 30 once.
        tick(World.player.animLength());
        assertEquals(health - 30, crate.attrs[3]);
        release(16384);
    }

    @Test
    public void anEmptyWeaponPlaysTheEmptyStrike() {
        clearObjects();
        World.player.setSlotCharge(0, 0);
        World.player.setSlotReserve(0, 0);
        press(16384);
        assertEquals(42, World.player.state);
        release(16384);
        tickUntil(2, 10);
    }

    @Test
    public void reloadsAfter32IdleFramesTakingColumnTwoFrames() {
        clearObjects();
        // Charge 2 with 24 in reserve: 31 idle frames stay in 2, and the 32nd starts the reload
        // (65).
        World.player.setSlotCharge(0, 2);
        tick(31);
        assertEquals(2, World.player.state);
        tick(1);
        assertEquals(65, World.player.state);
        assertNotNull(World.player.overlay);
        // 20 in column 2 takes 21 frames, the reload frame included
        tick(19);
        assertEquals(65, World.player.state);
        tick(1);
        assertEquals(2, World.player.state);
        assertEquals(6, World.player.getSlotCharge());
        assertEquals(20, World.player.getSlotReserve());
    }

    @Test
    public void anEmptyChargeReloadsAtOnceAndADoubleTapCancelsIntoADash() {
        clearObjects();
        World.player.setSlotCharge(0, 0);
        // A zero charge starts the reload on the very next frame, with no idle wait.
        tick(1);
        assertEquals(65, World.player.state);
        press(8192);
        assertEquals(66, World.player.state);
        release(8192);
        tick(1);
        // A first press during the reload gives 66; a second press two frames later gives the dash
        // state 5, and the charge stays 0.
        press(8192);
        assertEquals(5, World.player.state);
        assertEquals(0, World.player.getSlotCharge());
    }

    @Test
    public void locksTheNearestValidTargetAndHashCyclesStrafingWhenMoving() {
        GameObject far = enemyAbove(6, 60);
        // near is 20 px right and 60 px up, about 63 px away, against far at 120 px straight up,
        // so the first lock and the cursor go to near.
        GameObject near = addObject(1, 13, 14, 60);
        tick(1);
        assertSame(near, World.player.lockTarget);
        assertEquals(6, World.player.state);
        assertFalse(World.hasNoCursor());
        assertEquals(near.posX, World.cursor.posX);
        press(262144);
        assertSame(far, World.player.lockTarget);
        // With a lock, 4096 gives state 7, and the facing is the direction toward far rather than
        // toward the key's direction.
        press(4096);
        assertEquals(7, World.player.state);
        assertEquals(GameObject.directionOf(far.posX - World.player.posX, far.posY - World.player.posY), World.player.getFacing());
    }

    @Test
    public void lockNeedsRangeConeAndAClearLine() {
        // behind the player and farther than 60 px: no lock; within 60 px: lock
        enemyAbove(-4, 60);
        tick(1);
        assertNull(World.player.lockTarget);
        GameObject close = addObject(1, 12, 19, 60);
        tick(1);
        assertSame(close, World.player.lockTarget);
        // beyond 320 px
        enemyAbove(17, 60);
        // The enemy is at row 0 and the player moves to row 20, a gap of 400 px.
        placePlayer(12, 20);
        tick(1);
        assertNull(World.player.lockTarget);
        // a wall between
        clearObjects();
        // Facing 6 is leftward, and the enemy at column 5 is 80 px away on the same row.
        placePlayer(9, 12);
        World.player.setFacing(6);
        addObject(1, 5, 12, 60);
        tick(1);
        assertNull(World.player.lockTarget);
    }

    @Test
    public void modeZeroRageStrikeDamagesAroundTheTarget() {
        GameObject enemy = enemyAbove(3, 100);
        // beside is one column right of the locked enemy on row 14; both lose RAGE_DAMAGE, and
        // energy drops more than 30000 from 96000.
        GameObject beside = addObject(1, 13, 14, 100);
        tick(1);
        press(1);
        assertEquals(31, World.player.state);
        tick(10);
        assertEquals(100 - World.RAGE_DAMAGE, enemy.attrs[3]);
        assertEquals(100 - World.RAGE_DAMAGE, beside.attrs[3]);
        assertTrue(World.player.getEnergy() < 96000 - 30000);
    }

    @Test
    public void modeOneMakesAnEffectAndModeTwoThrows() {
        clearObjects();
        World.player.setState(1);
        // In mode 1 the action gives state 33 and, 8 frames later, a kind-35 object last in the
        // list; points go to 2, and the mode 2 throw brings them to 4.
        press(1);
        assertEquals(33, World.player.state);
        tick(8);
        assertEquals(35, World.objects[World.objectCount - 1].kind);
        assertEquals(2, World.player.getPoints());
        World.player.setState(2);
        press(1);
        assertEquals(85, World.player.state);
        tick(3);
        assertEquals(1, World.projectileCount);
        assertEquals(7, World.projectiles[0].attrs[0]);
        assertEquals(4, World.player.getPoints());
    }

    @Test
    public void theThrowerNeverCatchesItsOwnShot() {
        clearObjects();
        placePlayer(2, 17);
        World.player.setFacing(2);
        World.player.setState(2);
        // The shot flies right from column 2, and the dash and walk then follow its path past 200
        // px; health 100 and attrs[6] 30 are unchanged.
        press(1);
        release(1);
        tickUntil(2, 10);
        // a dash, then a walk after the shot
        press(8192);
        release(8192);
        tick(2);
        press(8192);
        assertEquals(5, World.player.state);
        tick(30);
        assertTrue(pixelX() > 200);
        assertEquals(100, World.player.attrs[3]);
        assertEquals(30, World.player.attrs[6]);
    }
}
