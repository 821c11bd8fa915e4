import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game world, all static: the level's map and objects, the player, shots, input, camera, save
 * data and balance figures. tick() runs one frame and paint() draws it. The screen is 240 x 320 and
 * map cells are 20 x 20 px; a map byte is a tile code with bit 0x80 marking a crawl space.
 */
final class World {
    // balance figures
    static final int SHOT_POWER = 20;
    static final int CRUSH_POWER = 130;
    static final int RAGE_DAMAGE = 50;
    /** 16 px a frame, faster than the player walks (9) or dashes (12): a thrower never catches its shot. */
    private static final int SHOT_SPEED = 4096;
    private static final int[] MODE_DEFENSE = {0, 10, 10, 10, 25};
    /** Aura and collect damage by upgrade level 0-3. */
    private static final int[] LEVEL_AURA = {0, 0, 1, 2};
    private static final int[] LEVEL_DAMAGE = {10, 20, 30, 40};

    static int frameTime = 50;
    static Player player;
    static GameObject[] objects = new GameObject[64];
    static int objectCount;
    static GameObject[] projectiles = new GameObject[64];
    static int projectileCount;
    /** Rectangles (fixed point boxes) that stop the player like walls. */
    static int[][] blockers = new int[8][];
    static int blockerCount;
    /** The map in pixels: 0, 0, width, height. */
    static final int[] mapBounds = new int[4];
    static int cameraX;
    static int cameraY;
    static GameObject focusObject;
    /** The lock marker; it sits on the player's lock target. */
    static GameObject cursor;
    static Popup dialog;
    static Popup popup;
    static int screenId = -4;
    static int stealthTimer;
    static final int[] stepVector = new int[2];
    static boolean godMode;
    static boolean paused;
    static boolean inCutscene;
    static boolean menuEnabled = true;
    static boolean tutorialMode;
    static boolean tutorialPending;
    static boolean replay;
    static boolean campaign;
    /** Sprite sheets: {frames, attack frame, width, height, colour}; an object uses sheet kind & 15. */
    static final int[][] spriteSets = new int[16][];
    /** The Graphics being painted, null outside paint. */
    static Graphics graphics;
    static Display display;

    // save data, written by markDirty
    private static int savedSlot;
    static int savedMode;
    static int savedModeA;
    static int savedModeB;
    private static int savedReserveValue;
    static int currentAura;
    private static int[] items = new int[14];
    private static int[] upgrades = new int[20];
    private static int[] owned = new int[20];
    private static int ownedCount;

    private static byte[] map;
    private static int mapColumns;
    private static int mapRows;
    private static int held;
    private static int incoming;
    private static int pressed;
    private static int doubled;
    private static final int[] lastPress = new int[20];
    private static final int[] taps = new int[20];
    private static int shake;
    static int warnTimer;
    private static String[] menuText = new String[64];
    private static final Random random = new Random();
    private static String levelText;
    private static int cursorPos;

    static {
        int[] colours = {0x3080FF, 0xE03030, 0xFFE040, 0x60E0E0, 0xB0B0B0, 0x909090, 0xC060E0, 0xA07040,
            0x808080, 0xE0E000, 0x909090, 0x909090, 0xFF8000, 0x202040, 0x905020, 0x909090};
        for (int index = 0; index < 16; index++) {
            spriteSets[index] = new int[] {6, 2, 16, 16, colours[index]};
        }
        spriteSets[2] = new int[] {6, -1, 4, 4, colours[2]};
        spriteSets[13] = new int[] {6, -1, 220, 90, colours[13]};
    }

    /**
     * A new game: the level file, then the saved record over its new-game values.
     */
    static void start() {
        loadLevel(true);
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                savedSlot = in.readInt();
                savedMode = in.readInt();
                savedModeA = in.readInt();
                savedModeB = in.readInt();
                savedReserveValue = in.readInt();
                currentAura = in.readInt();
                for (int index = 0; index < 14; index++) {
                    items[index] = in.readInt();
                }
                for (int index = 0; index < 20; index++) {
                    upgrades[index] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reloads the level and a fresh player, who runs initLevel on its first frame. Save data stays.
     */
    static void restartLevel() {
        loadLevel(false);
    }

    /**
     * Reads level.txt: keyword lines (see the README). The save values are read only for a new
     * game.
     */
    private static void loadLevel(boolean newGame) {
        if (levelText == null) {
            try {
                InputStream in = World.class.getResourceAsStream("/level.txt");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int value = in.read(); value != -1; value = in.read()) {
                    bytes.write(value);
                }
                in.close();
                levelText = new String(bytes.toByteArray());
            } catch (Exception exception) {
                throw new RuntimeException("level.txt: " + exception);
            }
        }
        cursorPos = 0;
        objectCount = 0;
        projectileCount = 0;
        blockerCount = 0;
        player = new Player();
        cursor = new GameObject(3, 0, 0);
        for (String key = nextToken(); key != null; key = nextToken()) {
            if (key.equals("map")) {
                mapColumns = nextInt();
                mapRows = nextInt();
                map = new byte[mapColumns * mapRows];
                for (int index = 0; index < map.length; index++) {
                    map[index] = (byte) nextInt();
                }
                mapBounds[2] = mapColumns * 20;
                mapBounds[3] = mapRows * 20;
            } else if (key.equals("player")) {
                player.posX = cellCentre(nextInt());
                player.posY = cellCentre(nextInt());
                player.attrs[2] = nextInt();
                player.attrs[3] = player.attrs[2];
                player.attrs[6] = nextInt();
            } else if (key.equals("object")) {
                GameObject object = new GameObject(nextInt(), cellCentre(nextInt()), cellCentre(nextInt()));
                object.velX = nextInt();
                object.velY = nextInt();
                object.attrs[0] = nextInt();
                addObject(object, nextInt());
                if (object.kind == 1 && object.attrs[0] == 2) {
                    object.setAggressor(player);
                }
            } else if (key.equals("blocker")) {
                blockers[blockerCount++] = new int[] {nextInt() * 20 << 8, nextInt() * 20 << 8, nextInt() * 20 << 8, nextInt() * 20 << 8};
            } else if (key.equals("capacity")) {
                Player.capacityUnits = nextInt();
            } else if (key.equals("campaign")) {
                campaign = nextInt() != 0;
            } else if (key.equals("owned")) {
                ownedCount = nextInt();
                for (int index = 0; index < ownedCount; index++) {
                    owned[index] = nextInt();
                }
            } else if (!newGame) {
                while (cursorPos < levelText.length() && levelText.charAt(cursorPos) != '\n') {
                    cursorPos++;
                }
            } else if (key.equals("save")) {
                savedSlot = nextInt();
                savedMode = nextInt();
                savedModeA = nextInt();
                savedModeB = nextInt();
                savedReserveValue = nextInt();
                currentAura = nextInt();
            } else if (key.equals("items")) {
                for (int index = 0; index < 14; index++) {
                    items[index] = nextInt();
                }
            } else if (key.equals("upgrades")) {
                for (int index = 0; index < 20; index++) {
                    upgrades[index] = nextInt();
                }
            }
        }
        Player.resetView();
        Player.setJumpHeight(0);
        updateCamera();
    }

    private static int cellCentre(int cell) {
        return cell * 20 + 10 << 8;
    }

    /** The next word of the level text, skipping blanks and # comments; null at the end. */
    private static String nextToken() {
        String text = levelText;
        while (cursorPos < text.length()) {
            char c = text.charAt(cursorPos);
            if (c == '#') {
                while (cursorPos < text.length() && text.charAt(cursorPos) != '\n') {
                    cursorPos++;
                }
            } else if (c <= ' ') {
                cursorPos++;
            } else {
                int begin = cursorPos;
                while (cursorPos < text.length() && text.charAt(cursorPos) > ' ') {
                    cursorPos++;
                }
                return text.substring(begin, cursorPos);
            }
        }
        return null;
    }

    private static int nextInt() {
        return Integer.parseInt(nextToken());
    }

    static GameObject addObject(GameObject object, int health) {
        object.attrs[2] = health;
        object.attrs[3] = health;
        object.updateBoxes(0);
        object.updateBoxes(1);
        objects[objectCount++] = object;
        return object;
    }

    /**
     * One frame: input, then the player, the other objects, the shots, the lock marker and the
     * camera; this frame's presses are cleared at the end.
     */
    static void tick(int elapsed) {
        pressed = incoming;
        incoming = 0;
        doubled = 0;
        for (int bit = 0; bit < 20; bit++) {
            if ((pressed >> bit & 1) != 0) {
                taps[bit] = MathUtil.frameCounter - lastPress[bit] <= 8 ? taps[bit] + 1 : 1;
                if (taps[bit] > 1) {
                    doubled |= 1 << bit;
                }
                lastPress[bit] = MathUtil.frameCounter;
            }
        }
        MathUtil.frameCounter++;
        MathUtil.deltaTime = elapsed;
        if (shake > 0) {
            shake--;
        }
        if (warnTimer > 0) {
            warnTimer--;
        }
        if (player.state == 60) {
            stealthTimer++;
        }
        if (dialog != null && dialog.isOpen() && keyPressed(16416)) {
            // the key that closes the dialog does not also fire
            dialog.dismiss();
            clearKeys(16416);
            keyUp(16416);
            if (player.state == 110) {
                player.goIdle(true);
            }
        }
        if (keyPressed(524288)) {
            if (player.state == 119) {
                Player.showSpellMenu();
            } else if (Player.canOpenMenu()) {
                player.changeState(119);
                switchScreen(-5, -2, false);
            }
        }
        boolean starting = player.state == 0;
        player.tickFrame(true);
        if (starting) {
            // the level's starting weapons, beside the saved slot
            for (int index = 0; index < ownedCount; index++) {
                if (player.findSlot(owned[index]) == -1) {
                    player.storeSlot(owned[index], player.findFreeSlot());
                }
            }
        }
        for (int index = 0; index < objectCount; index++) {
            objects[index].tickFrame(false);
        }
        updateProjectiles();
        int kept = 0;
        for (int index = 0; index < objectCount; index++) {
            if (!GameObject.isDead(objects[index])) {
                objects[kept++] = objects[index];
            }
        }
        objectCount = kept;
        kept = 0;
        for (int index = 0; index < projectileCount; index++) {
            if (projectiles[index].state != 2) {
                projectiles[kept++] = projectiles[index];
            }
        }
        projectileCount = kept;
        hasNoCursor();
        updateCamera();
        pressed = 0;
    }

    private static void updateCamera() {
        GameObject centre = focusObject != null ? focusObject : player;
        cameraX = clamp((centre.posX >> 8) - 120, 0, Math.max(0, mapBounds[2] - 240));
        cameraY = clamp((centre.posY >> 8) - 160, 0, Math.max(0, mapBounds[3] - 320));
    }

    /**
     * Shots fly along their angle; one ends (state 2) at a wall or the map's edge, or on the first
     * live object of the other side on its layer whose body it enters, which takes its power.
     */
    private static void updateProjectiles() {
        for (int index = 0; index < projectileCount; index++) {
            GameObject shot = projectiles[index];
            if (shot.state == 2) {
                continue;
            }
            shot.finishFrame();
            if (!GameObject.isPassable(tileAt(shot.posX >> 8, shot.posY >> 8))) {
                shot.state = 2;
                continue;
            }
            for (int other = 0; other < objectCount; other++) {
                GameObject object = objects[other];
                if (!GameObject.sameTeam(object, shot) && !GameObject.isDead(object) && (object.flags & 512) == (shot.flags & 512)
                        && hitsBox(shot, object.hitBox) && hit(object, shot.attrs[4])) {
                    shot.state = 2;
                    break;
                }
            }
        }
    }

    /**
     * Applies power through the object's own method; false for kinds that take no hits.
     */
    private static boolean hit(GameObject object, int power) {
        switch (object.kind) {
            case 1:
                object.applyHit(power, 17, -1);
                return true;
            case 12:
                object.hitTrap(power, -1);
                return true;
            case 22:
                object.hitTurret(power, 17);
                return true;
            case 41:
                object.hitMine(power, 17);
                return true;
            case 39:
                object.hitCrate(0, 0, power, 17, -1);
                return true;
            default:
                return false;
        }
    }

    /**
     * Creates a shot of a type at (x, y) flying along angle with power. fromX/fromY, strike, height
     * and target are the shooter's record of the shot; the flight does not use them.
     */
    static GameObject fireProjectile(int type, int angle, int x, int y, int power, int fromX, int fromY, boolean strike,
            int height, int shotFlags, GameObject target) {
        GameObject shot = new GameObject(2, x, y);
        shot.attrs[0] = type;
        shot.attrs[4] = power;
        shot.attrs[16] = angle;
        shot.velX = SHOT_SPEED * MathUtil.cos(angle) >> 8;
        shot.velY = SHOT_SPEED * MathUtil.sin(angle) >> 8;
        shot.flags = shotFlags;
        shot.updateBoxes(0);
        if (projectileCount < projectiles.length) {
            projectiles[projectileCount++] = shot;
        }
        return shot;
    }

    /** An effect object of the kind at (x, y), playing the animation. */
    static GameObject createEffect(int x, int y, int kind, int anim) {
        GameObject effect = addObject(new GameObject(kind, x, y), 1);
        effect.startAnim(anim, -1);
        return effect;
    }

    /**
     * Damages every live enemy, trap, turret, mine or crate within 60 px of the point.
     */
    static void triggerRage(int x, int y) {
        for (int index = 0; index < objectCount; index++) {
            GameObject object = objects[index];
            if (!GameObject.isDead(object) && distance(object.posX, object.posY, x, y) <= 60) {
                hit(object, RAGE_DAMAGE);
            }
        }
    }

    // input: bits 0-9 the number keys, 1024 UP, 2048 DOWN, 4096 LEFT, 8192 RIGHT, 16384 FIRE,
    // 262144 '#', 524288 '*'

    static void keyDown(int mask) {
        held |= mask;
        incoming |= mask;
    }

    static void keyUp(int mask) {
        held &= ~mask;
    }

    static boolean keyHeld(int mask) {
        return ((held | pressed) & mask) != 0;
    }

    static boolean keyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** A key of the mask pressed this frame, its previous press no more than 8 frames ago. */
    static boolean keyDoubleTapped(int mask) {
        return (doubled & mask) != 0;
    }

    /** On the frame a key is pressed: how many quick presses of it in a row, this one included. */
    static int tapCount(int bit) {
        return (pressed >> bit & 1) != 0 ? taps[bit] : 0;
    }

    /** Forgets this frame's presses of the mask; held keys stay held. */
    static void clearKeys(int mask) {
        pressed &= ~mask;
        doubled &= ~mask;
    }

    static void resetInput() {
        held = 0;
        incoming = 0;
        pressed = 0;
        doubled = 0;
    }

    // the map

    static int rawTileAt(int x, int y) {
        int column = x / 20;
        int row = y / 20;
        if (x < 0 || y < 0 || column >= mapColumns || row >= mapRows) {
            return 0;
        }
        return map[row * mapColumns + column] & 0xFF;
    }

    static int tileAt(int x, int y) {
        return rawTileAt(x, y);
    }

    static int gridTile(int column, int row) {
        return column < 0 || row < 0 ? 0 : rawTileAt(column * 20, row * 20) & 0x7F;
    }

    static int tileFlagsAt(int column, int row) {
        return column < 0 || row < 0 ? 0 : rawTileAt(column * 20, row * 20) & 0x80;
    }

    // geometry

    static int toScreenX(int x) {
        return (x >> 8) - cameraX;
    }

    static int toScreenY(int y) {
        return (y >> 8) - cameraY;
    }

    /** Distance in pixels between two fixed point positions. */
    static int distance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2 >> 8;
        int dy = y1 - y2 >> 8;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    static int distanceBetween(GameObject first, GameObject second) {
        return distance(first.posX, first.posY, second.posX, second.posY);
    }

    /** A box of no size overlaps nothing. */
    static boolean overlaps(int[] first, int[] second) {
        return !isEmptyBox(first) && !isEmptyBox(second) && first[0] < second[2] && second[0] < first[2]
                && first[1] < second[3] && second[1] < first[3];
    }

    static boolean isEmptyBox(int[] box) {
        return box[0] == box[2] || box[1] == box[3];
    }

    static boolean containsPoint(int x, int y, int[] box) {
        return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    static boolean hitsBox(GameObject shot, int[] box) {
        return containsPoint(shot.posX, shot.posY, box);
    }

    /** The box lifted by half a cell, where thrown shots fly. */
    static int[] shiftBox(int[] box) {
        return new int[] {box[0], box[1] - 2560, box[2], box[3] - 2560};
    }

    static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    static int randomRange(int low, int high) {
        return low + random.nextInt(high - low + 1);
    }

    // the lock marker

    /** True while the player has no lock target; otherwise the marker is moved onto it. */
    static boolean hasNoCursor() {
        GameObject target = player == null ? null : player.lockTarget;
        if (target != null) {
            cursor.posX = target.posX;
            cursor.posY = target.posY;
        }
        return target == null;
    }

    static void resetLockIndicator(int anim) {
        cursor.startAnim(anim, -1);
    }

    // screens, effects, sound

    static void switchScreen(int id, int transition, boolean animate) {
        screenId = id;
    }

    static void showHint(int id) {
        popup = new Popup(id);
        dialog = popup;
    }

    static void shakeScreen() {
        shake = 6;
    }

    static void vibrate() {
        if (display != null) {
            display.vibrate(200);
        }
    }

    /** Shows the low health warning for the given frames. */
    static void warnLow(int frames) {
        warnTimer = frames;
    }

    /** There are no sound assets: like the art, sound is a silent placeholder. */
    static void playSound(int id) {
    }

    // the weapon-group menu (sheet 13: open 2, shown 4, close 3, group icons 21-25)

    static Animator createAnimator(int sheet, int anim, boolean loop) {
        Animator animator = new Animator(spriteSets[sheet], 120, 160);
        animator.playAnimation(anim, loop ? -1 : 1);
        return animator;
    }

    static int menuFrameId(int menu, int id) {
        return id;
    }

    static int menuFrameIdFor(int menu, int id, int count) {
        return menuFrameId(menu, id);
    }

    /** Dims the game behind the menu. */
    static void beginMenu(int menu) {
        if (graphics != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 110, 240, 100);
        }
    }

    static void resetMenu(int menu) {
        menuText = new String[64];
    }

    static void setMenuText(int menu, int id, String text) {
        menuText[id] = text;
    }

    /**
     * Items 0-7 stand in a row: frames 13-20 are owned groups, 29-36 empty places, and 5-12 the
     * figures set as text 37-44.
     */
    static void drawMenuItem(int menu, int frame) {
        if (graphics == null) {
            return;
        }
        int item = frame >= 29 ? frame - 29 : frame >= 13 ? frame - 13 : frame - 5;
        int x = 8 + item * 28;
        graphics.setColor(0xFFFFFF);
        if (frame >= 29) {
            graphics.drawRect(x, 135, 24, 24);
        } else if (frame >= 13) {
            graphics.setColor(0x40A0FF);
            graphics.fillRect(x, 135, 24, 24);
        } else if (menuText[frame + 32] != null) {
            graphics.drawString(menuText[frame + 32], x + 12, 163, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // save data and items

    static int loadSaved(int which) {
        return which == 0 ? savedSlot : savedMode;
    }

    /** Ammo beyond a fresh load of the saved slot, given back when a level starts. */
    static int savedReserve() {
        return savedReserveValue;
    }

    static boolean isReplay() {
        return replay;
    }

    static boolean isCampaign() {
        return campaign;
    }

    /**
     * Takes the player's slot and its ammo into the save data and writes the record, unless this is
     * a replay.
     */
    static void markDirty(int part) {
        if (replay) {
            return;
        }
        int slot = player.getSelectedSlot();
        if (slot >= 0 && player.findSlot(slot) != -1) {
            savedSlot = slot;
            savedReserveValue = player.getSlotTotal() - Tables.weaponStats[slot * 5 + 4];
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(savedSlot);
            out.writeInt(savedMode);
            out.writeInt(savedModeA);
            out.writeInt(savedModeB);
            out.writeInt(savedReserveValue);
            out.writeInt(currentAura);
            for (int index = 0; index < 14; index++) {
                out.writeInt(items[index]);
            }
            for (int index = 0; index < 20; index++) {
                out.writeInt(upgrades[index]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    static int itemCount(int item) {
        return items[item];
    }

    static void addItem(int item, int count) {
        items[item] += count;
    }

    static int upgradeLevel(int id, int max) {
        return Math.min(upgrades[id], max);
    }

    static int levelOfSlot(int slot) {
        return slot < 0 ? 0 : upgrades[slot];
    }

    static int auraOfLevel(int level) {
        return LEVEL_AURA[level];
    }

    /** The collect damage of an upgrade level. */
    static int levelProbe(int level) {
        return LEVEL_DAMAGE[level];
    }

    static void setLevel(int level) {
        Player.weaponLevel = levelProbe(level);
    }

    /** The player died: the save data is written. */
    static void onPlayerDeath() {
        markDirty(0);
    }

    /** The campaign revives the player where it fell, at full health. */
    static void reviveCampaign() {
        player.attrs[3] = player.attrs[2];
        player.changeState(2);
    }

    static int modeIndex(int mode) {
        return mode;
    }

    static int modeDefense(int index) {
        return MODE_DEFENSE[index];
    }

    static int modeOneRate() {
        return 15;
    }

    static int modeTwoRate() {
        return 15;
    }

    static int modeThreeRate() {
        return 15;
    }

    static int regenBonus() {
        return 16;
    }

    static int smallPotionRate() {
        return 25;
    }

    static int mediumPotionRate() {
        return 50;
    }

    static int largePotionRate() {
        return 75;
    }

    static int elixirRate() {
        return 100;
    }

    static int elixirGrace() {
        return 48;
    }

    static int smallReviveRate() {
        return 25;
    }

    static int mediumReviveRate() {
        return 50;
    }

    static int largeReviveRate() {
        return 100;
    }

    static int smallReviveGrace() {
        return 32;
    }

    static int mediumReviveGrace() {
        return 48;
    }

    static int largeReviveGrace() {
        return 64;
    }

    static int stunItemDuration() {
        return 600;
    }

    static int speedItemValue() {
        return 1;
    }

    static int auraItemValue() {
        return 1;
    }

    /**
     * Draws the map, objects with their health, shots, the player, the lock marker, the hook bar,
     * the menu, a popup and the figures: health, shield, and the slot's charge and reserve.
     */
    static void paint(Graphics g) {
        graphics = g;
        int shakeX = shake > 0 ? randomRange(-3, 3) : 0;
        g.translate(shakeX, 0);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int row = cameraY / 20; row <= (cameraY + 320) / 20; row++) {
            for (int column = cameraX / 20; column <= (cameraX + 240) / 20; column++) {
                int code = gridTile(column, row);
                int x = column * 20 - cameraX;
                int y = row * 20 - cameraY;
                g.setColor(code == 0 ? 0x303030 : GameObject.isLadderTile(code) ? 0x9A6A30 : code >= 12 ? 0x70A850 : 0x3C783C);
                g.fillRect(x, y, 20, 20);
                g.setColor(0xFFFFFF);
                if (GameObject.isLadderNorth(code)) {
                    g.drawLine(x, y, x + 19, y);
                } else if (GameObject.isLadderSouth(code)) {
                    g.drawLine(x, y + 19, x + 19, y + 19);
                } else if (GameObject.isLadderWest(code)) {
                    g.drawLine(x, y, x, y + 19);
                } else if (GameObject.isLadderEast(code)) {
                    g.drawLine(x + 19, y, x + 19, y + 19);
                }
                if (tileFlagsAt(column, row) != 0) {
                    g.setColor(0x806040);
                    g.fillRect(x + 2, y + 8, 16, 4);
                }
            }
        }
        g.setColor(0x808080);
        for (int index = 0; index < blockerCount; index++) {
            int[] box = blockers[index];
            g.fillRect(toScreenX(box[0]), toScreenY(box[1]), box[2] - box[0] >> 8, box[3] - box[1] >> 8);
        }
        // the layer is the draw order: objects up to the player's layer, the player, then the rest
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1 && !player.isFlashing()) {
                drawObject(player);
            }
            for (int index = 0; index < objectCount; index++) {
                GameObject object = objects[index];
                if (object.getLayer() > player.getLayer() == (pass == 1)) {
                    drawObject(object);
                    if (object.attrs[2] > 1) {
                        g.setColor(0xFFFFFF);
                        g.drawString(String.valueOf(object.attrs[3]), object.screenX, object.screenY - 8, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
        }
        for (int index = 0; index < projectileCount; index++) {
            drawObject(projectiles[index]);
        }
        if (player.overlay != null) {
            player.overlay.step();
        }
        if (!hasNoCursor()) {
            int size = 12 + cursor.frameIndex();
            g.setColor(0xFF4040);
            g.drawRect(toScreenX(cursor.posX) - size, toScreenY(cursor.posY) - size, size * 2, size * 2);
        }
        player.paintBar(g);
        if (player.state == 119) {
            player.updateSpellMenu();
        }
        g.setColor(0xFFFFFF);
        if (popup != null && popup.visible) {
            g.fillRect(20, 130, 200, 40);
            g.setColor(0);
            g.drawString("Hint " + popup.messageId + " - 5 closes", 120, 142, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
        }
        String figures = "HP " + player.attrs[3] + "/" + player.attrs[2] + " SH " + player.attrs[6];
        if (!player.hasNoSlot()) {
            figures += " AMMO " + player.getSlotCharge() + "/" + player.getSlotReserve();
        }
        g.drawString(figures, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (warnTimer > 0) {
            g.setColor(0xFF2020);
            g.drawString("LOW HEALTH", 120, 300, Graphics.TOP | Graphics.HCENTER);
        }
        g.translate(-shakeX, 0);
        graphics = null;
    }

    private static void drawObject(GameObject object) {
        object.updateScreenPos();
        object.sprite.setPosition(object.screenX, object.screenY);
        object.sprite.step();
    }
}
