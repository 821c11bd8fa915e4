import javax.microedition.rms.RecordStore;
import org.junit.Before;

/**
 * Base of the tests: MicroEmulator's headless context (record store in memory, image Graphics), then
 * a new game from level.txt with no save record, ticked through the player's first frame.
 */
public abstract class GameTest {
    static {
        try {
            java.lang.reflect.Constructor context = Class.forName("org.microemu.app.Headless$1").getDeclaredConstructors()[0];
            context.setAccessible(true);
            org.microemu.app.Common common = new org.microemu.app.Common(
                    (org.microemu.EmulatorContext) context.newInstance(new org.microemu.app.Headless()));
            java.util.List params = new java.util.ArrayList();
            params.add("--rms");
            params.add("memory");
            common.initParams(params, new org.microemu.app.util.DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), org.microemu.device.j2se.J2SEDevice.class);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Before
    public void newGame() throws Exception {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception none) {
            // no save record yet
        }
        World.start();
        tick(1);
    }

    static void tick(int frames) {
        for (int frame = 0; frame < frames; frame++) {
            World.tick(World.frameTime);
        }
    }

    /** Runs frames until the player is in the state, at most limit of them. */
    static void tickUntil(int state, int limit) {
        for (int frame = 0; frame < limit && World.player.state != state; frame++) {
            tick(1);
        }
        org.junit.Assert.assertEquals(state, World.player.state);
    }

    /** Presses the keys of the mask and runs one frame. */
    static void press(int mask) {
        World.keyDown(mask);
        tick(1);
    }

    static void release(int mask) {
        World.keyUp(mask);
    }

    /** Removes every object, so that nothing is locked on or in the way. */
    static void clearObjects() {
        World.objectCount = 0;
        World.player.lockTarget = null;
        World.player.changeState(2);
    }

    static void placePlayer(int column, int row) {
        World.player.posX = column * 20 + 10 << 8;
        World.player.posY = row * 20 + 10 << 8;
    }

    static GameObject addObject(int kind, int column, int row, int health) {
        return World.addObject(new GameObject(kind, column * 20 + 10 << 8, row * 20 + 10 << 8), health);
    }

    /** Equips a slot the way the menu does, keeping its ammo. */
    static void equip(int slot) {
        Player player = World.player;
        player.selectSlot(slot);
        if (player.findSlot(slot) == -1) {
            player.storeSlot(slot, player.findFreeSlot());
        }
    }

    static int pixelX() {
        return World.player.posX >> 8;
    }

    static int pixelY() {
        return World.player.posY >> 8;
    }
}
