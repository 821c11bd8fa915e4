/*
 * Runs the player-controlled GameObject as a state machine. tickFrame runs each frame: it lowers
 * the timers, handles reloads, incoming projectiles, target lock-on, regeneration and healing
 * items, then dispatches on the integer state to a per-state handler. New states are entered
 * through changeState, which picks the animation and any starting velocity before it stores the
 * state, though some handlers assign state directly to skip that setup. Ground movement goes
 * tryMove, then resolveCollisions, then applyMovement, and the ladder states 51, 52, 53, 62 and 63
 * add computeNeighbors, tryDirection and the hop handlers. Weapons live in slotData as
 * id/charge/reserve triples for slot numbers 0–19, grouped in fours, with stats read from
 * Tables.weaponStats. Every static field is shared by all Player instances: the view bounds, the
 * stun/slow/cooldown timers, the rage and frozen flags, the target list and cursor, and the spell
 * menu animators.
 */
import javax.microedition.lcdui.Graphics;

final class Player extends GameObject {

    /**
     * Clamp rectangle in pixels as left, top, right, bottom. resolveCollisions flags an axis as
     * blocked when the leading edge, shifted right by 8, reaches or passes it. updateViewBounds
     * resets it to the origin and to World.mapBounds[2] and [3].
     */
    public static int[] viewBounds = new int[4];
    public static int[] viewBoundsTmp = new int[4];
    /**
     * Object locked on for aiming. The target search in tickFrame sets and clears it. States 6, 7
     * and 9 turn to face it, and the firing states aim their shots from it.
     */
    GameObject lockTarget;
    /**
     * When set, holding fire in states 2, 6, 8 or 9 enters state 43. That state's active frame
     * deals 9999 to a boss enemy or a carryable turret and then clears this field.
     */
    GameObject chaseTarget;
    /**
     * attachTo(tether, true) sets it and clears active, so startCombo does nothing while tethered.
     * State 32's active frame plays animation 9 on it once and drops it.
     */
    GameObject tetherTarget;
    /**
     * Non-null makes isGrabbed true, which cuts movement speed to 512 and changes the walk
     * animation and the collision slide probes. goIdle clears it.
     */
    GameObject carrier;
    GameObject secondaryTarget;
    /**
     * After tickFrame returns it holds the final posY. It is zeroed just before the state switch
     * and refilled at the end.
     */
    int lastY;
    int stepDelay;

    /* Flags */
    boolean active = true;
    /**
     * Flipped by a third tap on a ladder or by a key-1 press in prone state 45. While it is true,
     * movement uses 1536 instead of 2048 and walking plays animation 53, the same as with hiding.
     * takeHit clears it.
     */
    boolean toggled = false;
    private boolean firstTick = true;
    /**
     * startCombo returns before choosing an attack state while this is false. resetAll sets it.
     */
    boolean canAct = true;

    int hitTimer;
    /**
     * Slide direction chosen by resolveCollisions when a straight move is blocked at a corner: 1
     * up, 2 down, 3 left, 4 right, 0 none. applyMovement turns a non-zero value into full speed on
     * the other axis, and tickFrame clears it outside states 3 and 7.
     */
    private int moveDir = 0;
    /**
     * When false, resolveCollisions zeroes the velocity on each blocked axis and cancels any
     * slide. When true, the slide found by the corner search survives.
     */
    private boolean collisionSnap;
    /**
     * Accumulates MathUtil.deltaTime while strafing in state 7. changeState(7) zeroes it, and
     * state 7 gives up for walking once it reaches 1500.
     */
    private int strafeTime = 0;
    /**
     * Selected weapon slot, -1 for none. Slots 0–3, 4–7, 8–11, 12–15 and 16–19 form the five
     * groups that choose animations, targeting range and attack style. The value also selects a
     * five-column row of Tables.weaponStats.
     */
    private int currentSlot;
    /**
     * Set by setState. isIdleState, isChargingState and isReadyState report 0, 1 and 2, and
     * startModeAction branches on it.
     */
    private int mode;
    // three ints per slot: slot id, charge, reserve
    int[] slotData = new int[60];
    int fireHeldTicks = 0;
    /**
     * -1 means none. Values 1, 2 and 3 enable applyModeOneBonus, Two and Three, and 4 adds
     * World.regenBonus to healing every 16th frame. Any value other than -1 lets takeHit reduce
     * damage by World.modeDefense.
     */
    private int modeA;
    /**
     * initLevel sets attrs[1] to 1 when this is not -1, and to -1 otherwise.
     */
    private int modeB;
    /**
     * Direction of the current ladder move, set by the ladder handlers and reset to 0 once the
     * player is snapped back onto a ladder in state 51. State 53 reads it to decide which key
     * group must stay held.
     */
    private int ladderDir = 0;
    private int edgeAngleA;
    private int edgeAngleB;
    public boolean pendingSwap = false;
    public int bonusCount = 0;
    public int bonusTimer = 0;
    public int graceFrames = 0;
    /**
     * Together with toggled, it selects the slower 1536 speed and walk animation 53. resetAll
     * clears it.
     */
    boolean hiding;
    /**
     * Both confirmFlag and menuOpen must be true for the ladder triple tap or the prone key-1
     * press to flip toggled. resetAll sets both, and checkRevive sets menuOpen again.
     */
    public boolean confirmFlag;
    private boolean menuOpen;
    /**
     * canSwapMenu requires 2. initLevel sets 1.
     */
    private int phase;
    private boolean dashing = false;
    /**
     * Static counter of consecutive frames that meet the idle-reload test in tickFrame. Any hit in
     * takeHit resets it, which restarts the 32-frame wait.
     */
    private static int idleFrames = 0;
    /**
     * Angle toward the current or candidate lock, written by the target search and by target
     * cycling. startCombo uses it as the shot heading when there is no cursor.
     */
    private int aimAngle;
    /**
     * Heading used for shots in states 11, 34 and 35. startCombo copies aimAngle into it, and the
     * firing states refresh it from lockTarget each frame.
     */
    private int lastAngle;
    /**
     * setState(0) turns this on. While it is on, tickFrame refills energy by 100 per frame, or 200
     * while firing at a lock in state 35. In mode 0, startModeAction can then spend 32000 energy
     * to enter state 31.
     */
    private static boolean rageMode = false;
    /**
     * While set, tickFrame drains attrs[12] by 1 per frame from 720, and at 0 health drops by 10
     * per frame. States 12 and 13 only act while it is set.
     */
    private static boolean frozen = false;
    static int levelIndex;
    static int stageIndex;
    static int rank;
    /**
     * isFull compares attrs[13] with this value shifted left by 4, so one unit is 16 in attrs[13].
     * Example: 5 units are full at 80.
     */
    static int capacityUnits;
    /**
     * Damage dealt per contact by collectItems when a group-four weapon is selected.
     */
    static int weaponLevel;
    static int pendingLevel;
    /**
     * Static; counted down once per tickFrame. isStunned is true while it is above 0, and
     * isStunnedBrief only for values 1–47.
     */
    private static int stunTimer;
    private static int slowTimer;
    /**
     * While above 0, computeSpeed skips the ground-object slowdown.
     */
    private static int cooldownTimer;
    /**
     * Gauge from 0 to 100 for state 12. changeState(12) starts it at 50, it drops 5 per frame,
     * each fire press adds 20, and at 0 the player is pulled toward the hook.
     */
    private static int chargeLevel = 50;
    int proneFacing;
    /**
     * Bit 1 << facing for each of facings 0, 2, 4 and 6 whose cells pass scanOpenDirs.
     * playProneAnim masks movement against it.
     */
    private int openDirs;
    /**
     * Movement bits of the current frame in the same 1 << facing layout: 1 for negative Y, 4 for
     * positive X, 0x10 for positive Y, 0x40 for negative X.
     */
    private int moveMask;
    private int candidateAngle;

    // targeting
    private static GameObject[] nearbyTargets = new GameObject[10];
    /**
     * Index into nearbyTargets chosen by the cycle key, or -1 when the search picks the nearest
     * target by itself.
     */
    private static int targetCursor = -1;

    // frames that collect upgrades skip
    private static int[][] skippedFrames = {{1, 2}, {1, 2, 4, 6}, {1, 2, 4, 5, 6}};

    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Frame countdown before a ladder move acts. It is set to 6 when stepping off or starting a
     * hop and to 1 for state 53. handleHopStart and state 53 decrement it before testing and act
     * once it is below 0, and state 63 reuses it to tell its two animations apart.
     */
    private static int moveDelay = 0;
    /**
     * Fall distance, in the same fixed units as posY, at or above which state 21 marks the fall
     * fatal. setJumpHeight(0) restores the default of 51200, which is 200 px.
     */
    private static int jumpHeight;
    /**
     * Set by changeState(21) from the fall distance. When handleDig finishes the fall it restarts
     * the level instead of entering state 17.
     */
    private boolean fatalFall = false;
    /**
     * startX through targetY form the quadratic path of the lunge states 23, 26 and 29. beginLunge
     * sets the two ends and a control point 40 px above the higher one, and updateFlight samples
     * the curve.
     */
    private int startX;
    private int startY;
    private int midX;
    private int midY;
    private int targetX;
    private int targetY;
    /**
     * stepIndex counts the frames sampled so far and stepCount is the animation length read in
     * beginLunge. The curve finishes after stepCount + 1 samples.
     */
    private int stepIndex;
    private int stepCount;
    /**
     * Cell offsets set by setOffset. beginLunge adds them to the current cell for sideways lunges
     * and for a down lunge with a non-zero stepDy.
     */
    private int stepDx;
    private int stepDy;

    /* Items */
    public static int selectedSpell = -1;
    /**
     * spellMenu is created when entering state 119 and is driven by handleSpellMenu and
     * updateSpellMenu. spellIcon plays the chosen item's short animation before the menu closes.
     */
    private static Animator spellMenu;
    private static Animator spellIcon;

    /* views */
    public static void resetView() {
        World.focusObject = null;
        updateViewBounds();
    }

    public static void updateViewBounds() {
        viewBounds[0] = 0;
        viewBounds[1] = 0;
        viewBounds[2] = World.mapBounds[2];
        viewBounds[3] = World.mapBounds[3];
    }

    /**
     * Tethering disables attacks through active. Releasing with false restores active and forgets
     * the tether.
     */
    final void attachTo(GameObject tether, boolean attached) {
        if (attached) {
            active = false;
            tetherTarget = tether;
            return;
        }
        active = true;
        tetherTarget = null;
    }

    /**
     * graceFrames counts the hit grace: takeHit ignores damage while it is above 0, and tickFrame
     * lowers it by 1 each frame. This only starts a grace when none is running and never lengthens
     * one. It acts on World.player.
     */
    private static void startGrace(int value) {
        if (World.player.graceFrames <= 0 && value > 0) {
            World.player.graceFrames = value;
        }
    }

    public final boolean isFlying() {
        return false;
    }

    private void refreshSelf() {
    }

    /**
     * Energy lives in attrs[11] with a cap of 96000, so a full bar covers three uses of the 32000
     * rage attack.
     */
    public final int getEnergy() {
        return attrs[11];
    }

    /**
     * Values at or above 96000 are stored as 96000. There is no lower bound, so negative values
     * are stored as given.
     */
    public final void setEnergy(int value) {
        attrs[11] = value;
        if (attrs[11] >= 96000) {
            attrs[11] = 96000;
        }
    }

    private void addEnergy(int value) {
        attrs[11] += value;
        if (attrs[11] >= 96000) {
            attrs[11] = 96000;
        }
    }

    /**
     * Runs on a key-1 press in idle states 2 and 6. Mode 0 enters rage state 31 only with rageMode
     * on and at least 32000 energy. Modes 1 and 2 need points in attrs[21] above 0 and enter state
     * 33 in mode 1 or state 85 in mode 2. The point is spent later, by state 33 on completion or
     * by each active frame of the throw in state 85.
     */
    private void startModeAction() {
        switch (mode) {
            case 0:
                if (rageMode) {
                    if (attrs[11] >= 32000) {
                        changeState(31);
                    }
                }
                return;
            case 1:
            case 2:
                if (attrs[21] > 0) {
                    if (isChargingState()) {
                        changeState(33);
                        return;
                    }
                    changeState(85);
                }
                break;
            default:
                break;
        }
    }

    public static boolean isRageMode() {
        return rageMode;
    }

    public static void setRageMode(boolean value) {
        rageMode = value;
    }

    /**
     * attrs[23] is the healing pool still to pay and attrs[24] the amount paid per frame.
     * tickFrame pays attrs[24] each frame and, every 16th frame, the whole remaining pool at once.
     */
    public final void addRegen(int value) {
        attrs[23] += value;
        // Spreads the pool over 48 payments. Example: a pool of 480 gives 10 per frame, and a pool
        // under 48 would divide to 0, so 1 is used instead.
        attrs[24] = attrs[23] / 48;
        if (attrs[24] == 0) {
            attrs[24] = 1;
        }
    }

    public static boolean isFrozen() {
        return frozen;
    }

    /**
     * Does nothing while suspended. Otherwise it sets the flag and refills attrs[12] to 720 in
     * both directions, which is the number of frames the frozen drain takes before health damage
     * starts.
     */
    public final void setFrozen(boolean value) {
        if (GameObject.isSuspended()) {
            return;
        }
        frozen = value;
        attrs[12] = 720;
    }

    public final int getTurnRate() {
        return attrs[12];
    }

    /**
     * Keeps attrs[12] in 0..720. tickFrame calls it with -1 each frozen frame.
     */
    public final void addTurnRate(int value) {
        attrs[12] += value;
        if (attrs[12] < 0) {
            attrs[12] = 0;
            return;
        }
        if (attrs[12] > 720) {
            attrs[12] = 720;
        }
    }

    /**
     * Returns only the extra amount, value × rate / 100, when modeA is 1, and 0 otherwise. The Two
     * and Three variants return the whole scaled value instead. Example: value 200 at rate 25
     * gives 50 here but 250 from applyModeTwoBonus.
     */
    public final int applyModeOneBonus(int value) {
        int bonus;
        if (World.player.modeA == 1) {
            bonus = value * World.modeOneRate() / 100;
        } else {
            bonus = 0;
        }
        return bonus;
    }

    public final int applyModeTwoBonus(int value) {
        if (World.player.modeA == 2) {
            value = value * (World.modeTwoRate() + 100) / 100;
        }
        return value;
    }

    public final int applyModeThreeBonus(int value) {
        if (World.player.modeA == 3) {
            value = value * (World.modeThreeRate() + 100) / 100;
        }
        return value;
    }

    /**
     * The value is mirrored into World.savedModeA, and setModeB does the same with savedModeB, so
     * that initLevel can restore both.
     */
    public final void setModeA(int value) {
        modeA = value;
        World.savedModeA = value;
    }

    public final void setModeB(int value) {
        modeB = value;
        World.savedModeB = value;
    }

    /**
     * Stat 4 is set to 1 by consuming item 11 in initLevel.
     */
    public final boolean isSlowed() {
        if (getStat(4) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds every slot 0–19 from the weapon table. A slot that already has a triple keeps its
     * index and gets its old charge plus reserve added back onto the fresh reserve. A new slot
     * takes the first free triple. Example: a stored slot with 3 charge and 10 reserve is reset to
     * base values and then receives 13 more reserve.
     */
    public final void refreshSlots() {
        try {
            int savedSlot = currentSlot;
            for (int slot = 0; slot <= 19; slot++) {
                // selectSlot also switches World's level and aura for that slot, so the loop runs
                // those side effects for every slot before savedSlot is selected again at the end.
                selectSlot(slot);
                int index = findSlot(currentSlot);
                int reserve = 0;
                if (index == -1) {
                    index = findFreeSlot();
                } else {
                    reserve = getSlotTotal();
                }
                storeSlot(currentSlot, index);
                if (reserve > 0) {
                    addSlotReserve(currentSlot, reserve);
                }
            }
            selectSlot(savedSlot);
            return;
        } catch (Exception exception) {
            // Any exception thrown during the rebuild stops the loop. It is printed and not
            // rethrown.
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Besides storing the slot, it points World at the slot's level. Outside replays, when the
     * level's aura is non-negative and differs from World.currentAura, it records that aura and
     * calls World.markDirty(9).
     */
    public final void selectSlot(int slot) {
        currentSlot = slot;
        World.setLevel(World.levelOfSlot(slot));
        int aura = World.auraOfLevel(World.levelOfSlot(slot));
        if (World.currentAura != aura && aura >= 0 && !World.isReplay()) {
            World.currentAura = aura;
            World.markDirty(9);
        }
    }

    /**
     * Mode 0 also switches rage on, and modes 1 and 2 each grant 3 points. Outside replays a
     * changed mode is saved to World.savedMode and marked dirty, and initLevel reads it back
     * through World.loadSaved(1).
     */
    public final void setState(int state) {
        mode = state;
        switch (mode) {
            case 0:
                rageMode = true;
                break;
            case 1:
                addPoints(3);
                break;
            case 2:
                addPoints(3);
                break;
            default:
                break;
        }
        if (World.savedMode != state && !World.isReplay()) {
            World.savedMode = state;
            World.markDirty(9);
        }
    }

    public final void addPoints(int value) {
        attrs[21] += value;
    }

    public final int getPoints() {
        return attrs[21];
    }

    public final boolean isIdleState() {
        if (mode == 0) {
            return true;
        }
        return false;
    }

    public final boolean isChargingState() {
        if (mode == 1) {
            return true;
        }
        return false;
    }

    public final boolean isReadyState() {
        if (mode == 2) {
            return true;
        }
        return false;
    }

    /**
     * Reports slot 0 while suspended, so callers such as the firing states spend charge from slot
     * 0 in that case.
     */
    public final int getSelectedSlot() {
        if (GameObject.isSuspended()) {
            return 0;
        }
        return currentSlot;
    }

    public final boolean hasNoSlot() {
        if (currentSlot == -1) {
            return true;
        }
        return false;
    }

    /**
     * Only this group test returns false while suspended. The other four test currentSlot
     * directly.
     */
    public final boolean isGroupOne() {
        if (GameObject.isSuspended()) {
            return false;
        }
        if (currentSlot != 0 && currentSlot != 1 && currentSlot != 2 && currentSlot != 3) {
            return false;
        }
        return true;
    }

    public final boolean isGroupTwo() {
        if (currentSlot != 4 && currentSlot != 5 && currentSlot != 6 && currentSlot != 7) {
            return false;
        }
        return true;
    }

    public final boolean isGroupThree() {
        if (currentSlot != 8 && currentSlot != 9 && currentSlot != 10 && currentSlot != 11) {
            return false;
        }
        return true;
    }

    public final boolean isGroupFour() {
        if (currentSlot != 12 && currentSlot != 13 && currentSlot != 14 && currentSlot != 15) {
            return false;
        }
        return true;
    }

    public final boolean isGroupFive() {
        if (currentSlot != 16 && currentSlot != 17 && currentSlot != 18 && currentSlot != 19) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first triple whose id is -1, or -1 when all 20 are in use.
     */
    public final int findFreeSlot() {
        for (int index = 0; index < 20; index++) {
            if (slotData[index * 3] == -1) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns 0 while locked, without scanning. Otherwise it returns the triple index holding
     * slot, or -1. indexOfSlot does the same scan without the lock shortcut.
     */
    public final int findSlot(int slot) {
        if (GameObject.isLocked()) {
            return 0;
        }
        for (int index = 0; index < 20; index++) {
            if (slot == slotData[index * 3]) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Writes a fresh triple at index, with charge set to weaponStats column 0 and reserve to
     * column 4 minus column 0, so charge plus reserve equals column 4. Example: column 0 of 12 and
     * column 4 of 60 give 12 charge and 48 reserve. The slot is selected only to read its row, and
     * the previous slot is selected again afterward.
     */
    public final void storeSlot(int slot, int index) {
        int savedSlot = currentSlot;
        selectSlot(slot);
        int base = index * 3;
        slotData[base] = slot;
        slotData[base + 1] = getSlotBase();
        slotData[base + 2] = Tables.weaponStats[currentSlot * 5 + 4] - getSlotBase();
        selectSlot(savedSlot);
    }

    private int indexOfSlot(int slot) {
        for (int index = 0; index < 20; index++) {
            if (slot == slotData[index * 3]) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Column 0 of the slot's five-column row is the full charge: reloadSlot refills up to it, and
     * the idle reload in tickFrame triggers below it.
     */
    private int getSlotBase() {
        return Tables.weaponStats[currentSlot * 5];
    }

    public static int probeLevel(int level) {
        return World.levelProbe(level);
    }

    public final int getSlotCost() {
        return Tables.weaponStats[currentSlot * 5 + 1];
    }

    /**
     * Column 2 is copied into attrs[28] as the reload countdown in tickFrame, so it sets how many
     * frames states 65 and 66 take.
     */
    public final int getSlotRange() {
        return Tables.weaponStats[currentSlot * 5 + 2];
    }

    /**
     * Column 3 is the charge spent per shot, or per third frame while a beam is firing.
     */
    private int getChargePerShot() {
        return Tables.weaponStats[currentSlot * 5 + 3];
    }

    /**
     * These accessors resolve the current slot to its triple each call, so they read the same
     * triple storeSlot wrote.
     */
    public final int getSlotCharge() {
        int index = indexOfSlot(currentSlot);
        return slotData[index * 3 + 1];
    }

    public final int getSlotReserve() {
        int index = indexOfSlot(currentSlot);
        return slotData[index * 3 + 2];
    }

    public final int getSlotTotal() {
        return getSlotCharge() + getSlotReserve();
    }

    public final void setSlotCharge(int slot, int value) {
        int index = indexOfSlot(slot);
        slotData[index * 3 + 1] = value;
    }

    public final void setSlotReserve(int slot, int value) {
        int index = indexOfSlot(slot);
        slotData[index * 3 + 2] = value;
    }

    private void addSlotCharge(int slot, int value) {
        int index = indexOfSlot(slot);
        slotData[index * 3 + 1] += value;
    }

    public final void addSlotReserve(int slot, int value) {
        int index = indexOfSlot(slot);
        slotData[index * 3 + 2] += value;
    }

    private void flipToggled() {
        toggled = !toggled;
    }

    /**
     * True in every state except the seven listed.
     */
    public final boolean isRiding2() {
        if (state != 119 && state != 109 && state != 111 && state != 113 && state != 112 && state != 114
                && state != 115) {
            return true;
        }
        return false;
    }

    /**
     * With resumeProne set and state 45 queued, the player returns to state 45; on a ladder, to 51;
     * otherwise to 2.
     */
    public final void goIdle(boolean resumeProne) {
        carrier = null;
        // The remaining choice follows queuedState. changeState(67) and changeState(119) store the
        // state they were entered from there, so a prone player returns to prone state 45.
        stop();
        refreshTiles();
        if (resumeProne && queuedState == 45) {
            changeState(45);
            return;
        }
        if (isOnLadder()) {
            changeState(51);
            return;
        }
        changeState(2);
    }

    public final void goIdleNow() {
        goIdle(true);
    }

    /**
     * Edge-triggered check of the 16416 mask, while pollHold tests the same mask as held.
     */
    private static boolean isFirePressed() {
        if (World.keyPressed(16416)) {
            return true;
        }
        return false;
    }

    /**
     * fireHeldTicks counts consecutive frames the 16416 mask is held and resets on release.
     */
    private boolean pollHold() {
        if (World.keyHeld(16416)) {
            fireHeldTicks++;
            return true;
        }
        fireHeldTicks = 0;
        return false;
    }

    public static int getLevelIndex() {
        return levelIndex;
    }

    public static int getBaseLevel() {
        return 0;
    }

    /**
     * Full capacity in attrs[13] units, with 16 per capacity unit.
     */
    static int getCapacityUnits() {
        return capacityUnits << 4;
    }

    static boolean isStunned() {
        if (stunTimer > 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for the last 47 frames of a stun, values 1–47.
     */
    static boolean isStunnedBrief() {
        if (stunTimer > 0 && stunTimer < 48) {
            return true;
        }
        return false;
    }

    /**
     * Also used with (0, 0) by initLevel to clear a stun, and with item 10 to start one.
     */
    static void setLevelAndStun(int level, int stun) {
        pendingLevel = level;
        stunTimer = stun;
    }

    static boolean isSlowedBrief() {
        if (slowTimer > 0 && slowTimer < 48) {
            return true;
        }
        return false;
    }

    final void setAuraLevel(int value) {
        setStat(6, value);
    }

    final int getAuraLevel() {
        return getStat(6);
    }

    /**
     * Maps an animation id to the group argument that animIndex and isPlaying need. Ids 2–392 give
     * 0 and 397–464 give 1. Everything else, including -1, 0, 1 and 393–396, gives 2.
     */
    private static int directionGroup(int anim) {
        if (anim > 1 && anim < 393) {
            return 0;
        }
        if (anim > 396 && anim < 465) {
            return 1;
        }
        return 2;
    }

    final int getFacing() {
        return attrs[31];
    }

    /**
     * For current-cell tiles 4/18, 5/19, 6/20 and 7/21 it checks one neighbour tile (tiles[12],
     * [9], [11] or [10]) for 3 or 17 and returns facing 4, 0, 2 or 6. Any other tile, or a failed
     * check, returns -1. tryDirection pairs the same neighbour tiles with the same facings.
     */
    final int findJumpDir() {
        switch (tiles[8]) {
            case 4:
            case 18:
                if (tiles[12] != 3 && tiles[12] != 17) {
                    return -1;
                }
                return 4;
            case 5:
            case 19:
                if (tiles[9] != 3 && tiles[9] != 17) {
                    return -1;
                }
                return 0;
            case 6:
            case 20:
                if (tiles[11] != 3 && tiles[11] != 17) {
                    return -1;
                }
                return 2;
            case 7:
            case 21:
                if (tiles[10] != 3 && tiles[10] != 17) {
                    return -1;
                }
                return 6;
            default:
                return -1;
        }
    }

    /**
     * attrs[32] is the facing requested this frame. tickFrame resets it to -1 each frame, and
     * setFacing sets it together with attrs[31].
     */
    final int getPendingFacing() {
        return attrs[32];
    }

    /**
     * Outside the lunge flight states 23, 26 and 29 the value comes from restFacing() rather than
     * attrs[31].
     */
    final int getAimFacing() {
        if (state != 23 && state != 26 && state != 29) {
            return restFacing();
        }
        return attrs[31];
    }

    private boolean isRollingOrHolding() {
        if (!isRolling() && !isTumbling() && !isHoldingCrate()) {
            return false;
        }
        return true;
    }

    private boolean isMovingBlocked() {
        if (!isPlayingAnim(-1) && !isPlayingAnim(-1)) {
            return false;
        }
        return true;
    }

    public final boolean isPlayingAnim(int anim) {
        return isPlaying(anim, directionGroup(anim));
    }

    /**
     * Tests the masks in a fixed order, so when several are held the earlier one wins: 4112→6,
     * 8256→2, 2→7, 128→5, 512→3, 8→1, 1028→0, 2304→4. Facing 0 is negative Y and the numbers run
     * clockwise, with 2 as positive X. Does nothing while locked.
     */
    private void faceInput() {
        if (GameObject.isLocked()) {
            return;
        }
        if (World.keyHeld(4112)) {
            setFacing(6);
            return;
        }
        if (World.keyHeld(8256)) {
            setFacing(2);
            return;
        }
        if (World.keyHeld(2)) {
            setFacing(7);
            return;
        }
        if (World.keyHeld(128)) {
            setFacing(5);
            return;
        }
        if (World.keyHeld(512)) {
            setFacing(3);
            return;
        }
        if (World.keyHeld(8)) {
            setFacing(1);
            return;
        }
        if (World.keyHeld(1028)) {
            setFacing(0);
            return;
        }
        if (World.keyHeld(2304)) {
            setFacing(4);
        }
    }

    /**
     * setFacing writes both the current facing attrs[31] and the pending facing attrs[32].
     * setFacingOnly below leaves attrs[32] untouched.
     */
    public final void setFacing(int facing) {
        attrs[31] = facing;
        attrs[32] = facing;
    }

    public final void setFacingOnly(int facing) {
        attrs[31] = facing;
    }

    /**
     * The sprite animation is resolved from the base id, its group and attrs[31], so the facing
     * must be set before the call for the right direction to show.
     */
    public final void playAnim(int anim, int loops) {
        int group = directionGroup(anim);
        setAnim(animIndex(anim, group, attrs[31]), loops);
    }

    /**
     * Copies the current position into attrs[16] and attrs[17], re-enables acting and the toggle
     * preconditions, clears the flash timer and empties queuedState.
     */
    public final void resetAll() {
        updateViewBounds();
        attrs[16] = posX;
        attrs[17] = posY;
        active = true;
        confirmFlag = true;
        menuOpen = true;
        canAct = true;
        hiding = false;
        setFlashTimer(0);
        queuedState = -1;
    }

    public final void initLevel() {
        resetAll();
        // attrs[1] is reset here and recomputed from modeB further down.
        attrs[1] = -1;
        slowTimer = 0;
        setLevelAndStun(0, 0);
        rageMode = false;
        // setFrozen also refills attrs[12] to 720, unless suspended.
        setFrozen(false);
        attrs[11] = 96000;
        setStat(6, 0);
        attrs[18] = 0;
        attrs[36] = 0;
        attrs[22] = 0;
        if (attrs[22] >= 9) {
            attrs[22] = 9;
        }
        // Marks all 20 triples free, then gives the saved slot a fresh triple plus the saved
        // reserve, the same way refreshSlots handles one slot.
        for (int n = 0; n < 60; n++) {
            slotData[n] = -1;
        }
        selectSlot(World.loadSaved(0));
        if (!World.player.hasNoSlot()) {
            int index;
            if ((index = World.player.findSlot(World.player.currentSlot)) == -1) {
                index = World.player.findFreeSlot();
            }
            World.player.storeSlot(World.player.currentSlot, index);
            int reserve;
            if ((reserve = World.savedReserve()) > 0) {
                World.player.addSlotReserve(World.player.currentSlot, reserve);
            }
        }
        // resetAll has just set queuedState to -1, so this goes to ladder state 51 or idle state
        // 2, never to prone.
        World.player.goIdle(true);
        setState(World.loadSaved(1));
        setModeA(World.savedModeA);
        setModeB(World.savedModeB);
        if (modeB != -1) {
            attrs[1] = 1;
        } else {
            attrs[1] = -1;
        }
        selectedSpell = -1;
        state = 2;
        phase = 1;
        firstTick = true;
        active = true;
        stepDelay = 3;
        proneFacing = -1;
        World.resetInput();
        // In campaign play one pet item is consumed, checking 7 before 8 before 9, which give pet
        // kinds 0, 3 and 1. The pet spawns at the centre of a random neighbouring cell. Sides 0–7
        // go clockwise from the cell above to the upper-left one.
        if (World.isCampaign()) {
            int total = 0;
            for (int item = 7; item <= 9; item++) {
                total += World.itemCount(item);
            }
            if (total != 0) {
                int petKind = -1;
                if (World.itemCount(7) > 0) {
                    World.addItem(7, -1);
                    petKind = 0;
                } else if (World.itemCount(8) > 0) {
                    World.addItem(8, -1);
                    petKind = 3;
                } else if (World.itemCount(9) > 0) {
                    World.addItem(9, -1);
                    petKind = 1;
                }
                if (petKind != -1) {
                    int side = World.randomRange(0, 7);
                    // Cells are 20 px. Example: a player at 47 px is in column 2, and the pet is
                    // placed at the column's centre, 2 × 20 + 10 = 50 px, before conversion back
                    // to fixed units.
                    int col = MathUtil.fromFixed(posX) / 20;
                    int row = MathUtil.fromFixed(posY) / 20;
                    switch (side) {
                        case 0:
                            row--;
                            break;
                        case 1:
                            col++;
                            row--;
                            break;
                        case 2:
                            col++;
                            break;
                        case 3:
                            col++;
                            row++;
                            break;
                        case 4:
                            row++;
                            break;
                        case 5:
                            col--;
                            row++;
                            break;
                        case 6:
                            col--;
                            break;
                        case 7:
                            col--;
                            row--;
                            break;
                        default:
                            break;
                    }
                    GameObject spawned = GameObject.spawnPet(MathUtil.toFixed(col * 20 + 10), MathUtil.toFixed(row * 20 + 10), petKind);
                    // The pet inherits the upper-layer flag 512 and the player's layer so it
                    // collides on the same level.
                    if (isUpperLayer()) {
                        spawned.setFlag(512);
                    }
                    spawned.setLayer(getLayer());
                }
            }
        }
        // Items 10–13 are each used once at level start. Item 10 starts a stun and sets
        // pendingLevel 100, 11 sets stat 4 (isSlowed), 12 sets stat 5, which computeSpeed adds to
        // speed, and 13 sets stat 6, the aura level.
        if (World.itemCount(10) > 0) {
            World.addItem(10, -1);
            setLevelAndStun(100, World.stunItemDuration());
        }
        if (World.itemCount(11) > 0) {
            World.addItem(11, -1);
            setStat(4, 1);
        }
        if (World.itemCount(12) > 0) {
            World.addItem(12, -1);
            setStat(5, World.speedItemValue());
        }
        if (World.itemCount(13) > 0) {
            World.addItem(13, -1);
            setStat(6, World.auraItemValue());
        }
    }

    /**
     * Only a ground object of kind 7 counts. When its hit box no longer overlaps the player's, the
     * reference is dropped so later calls skip the test. While touching, computeSpeed gives no
     * base speed and the idle and reload states refuse dashes and walks.
     */
    public final boolean touchesStopObject() {
        boolean touching = false;
        if (groundObject != null && groundObject.kind == 7) {
            groundObject.updateBoxes(0);
            if (World.overlaps(hitBox, groundObject.hitBox)) {
                touching = true;
            } else {
                groundObject = null;
            }
        }
        return touching;
    }

    /**
     * Returns a speed in fixed units, or 0 while suspended. Outside a cooldown, standing inside
     * the hit box of a live ground object of kind 39 or 4 cuts the speed to two-thirds, for
     * example 2048 to 1365. A dead object, or one the player has left, is dropped.
     */
    private int computeSpeed(int baseSpeed) {
        if (GameObject.isSuspended()) {
            return 0;
        }
        boolean slowed;
        if (cooldownTimer > 0) {
            slowed = false;
        } else {
            slowed = false;
            if (groundObject != null && (groundObject.kind == 39 || groundObject.kind == 4)) {
                groundObject.updateBoxes(0);
                if (World.containsPoint(posX, posY, groundObject.hitBox) && !GameObject.isDead(groundObject)) {
                    slowed = true;
                } else {
                    groundObject = null;
                }
            }
        }
        // The slowdown is checked first, so a slowing object hides a stop object. Stat 5 is added
        // in whole pixels afterward, so even a stopped player moves at stat 5 × 256.
        if (slowed) {
            baseSpeed = (baseSpeed << 1) / 3;
        } else if (touchesStopObject()) {
            baseSpeed = 0;
        }
        return baseSpeed + MathUtil.toFixed(getStat(5));
    }

    /**
     * Base speeds are 768 prone, 512 grabbed or in state 50, 1792 holding a crate, 2048 normally,
     * and 1536 when hiding or toggled and in states 7, 34 and 66. chooseSpeedX gives the X speed
     * and chooseSpeedY the Y speed.
     */
    private int chooseSpeedX() {
        if (state != 7 && state != 34 && state != 66) {
            if (isProne()) {
                return computeSpeed(768);
            }
            if (isGrabbed()) {
                return computeSpeed(512);
            }
            if (state == 50) {
                return computeSpeed(512);
            }
            if (isHoldingCrate()) {
                return computeSpeed(1792);
            }
            if (!hiding && !toggled) {
                return computeSpeed(2048);
            }
            return computeSpeed(1536);
        }
        return computeSpeed(1536);
    }

    private int chooseSpeedY() {
        if (state != 7 && state != 34 && state != 66) {
            if (isProne()) {
                return computeSpeed(768);
            }
            if (isGrabbed()) {
                return computeSpeed(512);
            }
            if (state == 50) {
                return computeSpeed(512);
            }
            if (isHoldingCrate()) {
                return computeSpeed(1792);
            }
            if (!hiding && !toggled) {
                return computeSpeed(2048);
            }
            return computeSpeed(1536);
        }
        return computeSpeed(1536);
    }

    public final void applyMovement() {
        // The position, velocity and push are copied into locals and written back together at the
        // end, so any branch below can override them for this frame.
        int newX = posX;
        int newY = posY;
        int vx = velX;
        int vy = velY;
        int px = pushX;
        int py = pushY;
        // The tile is probed before applyVelocity runs, and the ladder tests below use it.
        int tile = probeTile();
        applyVelocity(px, py, vx, vy);
        updateScreenPos();
        sprite.setPosition(screenX, screenY);
        refreshTiles();
        boolean snapped = false;
        // Only climbing state 52 runs the ladder-end logic here. The walking state 3 and state 104
        // take the else branch, which snaps onto a ladder instead.
        if (state != 3 && state != 104) {
            if (state == 52) {
                // col and row are taken from the position read at entry. dx and dy are the signs
                // of the incoming velocity, naming the neighbouring cell the move heads into.
                int col = (newX >> 8) / 20;
                int row = (newY >> 8) / 20;
                int dx = 0;
                int dy = 0;
                if (vx > 0) {
                    dx = 1;
                } else if (vx < 0) {
                    dx = -1;
                }
                if (vy > 0) {
                    dy = 1;
                } else if (vy < 0) {
                    dy = -1;
                }
                // Horizontal motion into a blocked side (tiles[2] or tiles[0] through isDirFree)
                // and vertical motion into a blocked tiles[3] or tiles[1] are cancelled, along
                // with their push.
                if (velX > 0 && !isDirFree(2) || velX < 0 && !isDirFree(0)) {
                    vx = 0;
                    px = 0;
                }
                if (velY > 0 && isTileBlocked(tiles[3]) || velY < 0 && isTileBlocked(tiles[1])) {
                    vy = 0;
                    py = 0;
                }
                // When the next cell in the direction of travel is grid tile 1 or 12, the player
                // is centered in the current cell. Moving toward the ladder tile's named side
                // stops and ends in state 2, with ladderDir 1 north, 2 west, 3 south or 4 east, as
                // in tryStep. Moving across it enters state 53 with attrs[8] set to -1.
                if (World.gridTile(col + dx, row + dy) == 1 || World.gridTile(col + dx, row + dy) == 12) {
                    newX = col * 20 + 10 << 8;
                    newY = row * 20 + 10 << 8;
                    if (!GameObject.isLadderNorth(tile) && !GameObject.isLadderSouth(tile)) {
                        if (GameObject.isLadderWest(tile) || GameObject.isLadderEast(tile)) {
                            if (vx < 0 && GameObject.isLadderWest(tile)) {
                                vx = 0;
                                vy = 0;
                                px = 0;
                                py = 0;
                                playAnim(-1, 1);
                                ladderDir = 2;
                                state = 2;
                            } else if (vx > 0 && GameObject.isLadderEast(tile)) {
                                vx = 0;
                                vy = 0;
                                px = 0;
                                py = 0;
                                playAnim(-1, 1);
                                ladderDir = 4;
                                state = 2;
                            } else if (vy != 0) {
                                if (vy < 0) {
                                    ladderDir = 1;
                                } else if (vy > 0) {
                                    ladderDir = 3;
                                }
                                vx = 0;
                                vy = 0;
                                px = 0;
                                py = 0;
                                state = 53;
                                moveDelay = 1;
                                attrs[8] = -1;
                            }
                        }
                    } else if (vy < 0 && GameObject.isLadderNorth(tile)) {
                        vx = 0;
                        vy = 0;
                        px = 0;
                        py = 0;
                        playAnim(-1, 1);
                        ladderDir = 1;
                        state = 2;
                    } else if (vy > 0 && GameObject.isLadderSouth(tile)) {
                        vx = 0;
                        vy = 0;
                        px = 0;
                        py = 0;
                        playAnim(-1, 1);
                        ladderDir = 3;
                        state = 2;
                    } else if (vx != 0) {
                        if (vx < 0) {
                            ladderDir = 2;
                        } else if (vx > 0) {
                            ladderDir = 4;
                        }
                        vx = 0;
                        vy = 0;
                        px = 0;
                        py = 0;
                        state = 53;
                        moveDelay = 1;
                        attrs[8] = -1;
                    }
                }
            }
        } else if (isOnLadder()) {
            int col = (posX >> 8) / 20;
            int row = (posY >> 8) / 20;
            snap: {
                if (GameObject.isLadderWest(tiles[8]) || GameObject.isLadderEast(tiles[8])) {
                    if (attrs[31] == 6) {
                        newX = col * 20 + 10 << 8;
                        break snap;
                    }
                    if (attrs[31] == 2) {
                        newX = col * 20 + 10 << 8;
                        break snap;
                    }
                }
                if (GameObject.isLadderNorth(tiles[8]) || GameObject.isLadderSouth(tiles[8])) {
                    if (attrs[31] != 0) {
                        if (attrs[31] != 4) {
                            newX = col * 20 + 10 << 8;
                            newY = row * 20 + 10 << 8;
                        } else {
                            newY = row * 20 + 10 << 8;
                        }
                    } else {
                        newY = row * 20 + 10 << 8;
                    }
                } else {
                    newX = col * 20 + 10 << 8;
                    newY = row * 20 + 10 << 8;
                }
            }
            vx = 0;
            px = 0;
            vy = 0;
            py = 0;
            changeState(51);
            ladderDir = 0;
            snapped = true;
        }
        // A slide chosen by resolveCollisions replaces the velocity with the full chosen speed on
        // the other axis. Example: blocked while moving right with moveDir 1 gives vx 0 and vy
        // -2048 at normal speed.
        if (!snapped) {
            if (moveDir == 1) {
                vx = 0;
                vy = -chooseSpeedY();
            } else if (moveDir == 2) {
                vx = 0;
                vy = chooseSpeedY();
            } else if (moveDir == 3) {
                vx = -chooseSpeedX();
                vy = 0;
            } else if (moveDir == 4) {
                vx = chooseSpeedX();
                vy = 0;
            }
        }
        velX = vx;
        pushX = px;
        velY = vy;
        pushY = py;
        posX = newX;
        posY = newY;
    }

    final void setCollisionFlag(boolean value) {
        collisionSnap = value;
    }

    final void resolveCollisions() {
        if (GameObject.isLocked()) {
            return;
        }
        // The slide direction is recomputed from scratch each call. updateBoxes(1) refreshes
        // bounds, which the probes below read as left, top, right, bottom.
        moveDir = 0;
        updateBoxes(1);
        int nextX = posX;
        int nextY = posY;
        int left = bounds[0];
        int right = bounds[2];
        int top = bounds[1];
        int bottom = bounds[3];
        int pixelX = nextX >> 8;
        int pixelY = nextY >> 8;
        int leftPx = left >> 8;
        int rightPx = right >> 8;
        int topPx = top >> 8;
        int bottomPx = bottom >> 8;

        boolean outOfBoundsX = false;
        boolean outOfBoundsY = false;

        // With a box of non-zero width, the probe point is the leading edge plus velocity and
        // push, and crossing viewBounds flags that axis. Example: right edge at 310 px moving 2048
        // reaches 318 px, still inside a 320 px bound. A zero-width box probes from posX and posY
        // without the view test.
        if (bounds[0] != bounds[2]) {
            if (velX != 0) {
                if (velX > 0) {
                    outOfBoundsX = (nextX = bounds[2] + velX + pushX) >> 8 >= viewBounds[2];
                } else {
                    outOfBoundsX = (nextX = bounds[0] + velX + pushX) >> 8 <= viewBounds[0];
                }
            }
            if (velY != 0) {
                if (velY > 0) {
                    outOfBoundsY = (nextY = bounds[3] + velY + pushY) >> 8 >= viewBounds[3];
                } else {
                    outOfBoundsY = (nextY = bounds[1] + velY + pushY) >> 8 <= viewBounds[1];
                }
            }
        } else {
            nextX += velX + pushX;
            nextY += velY + pushY;
        }

        // A blocker rectangle flags X when it contains the leading X at the box's top or bottom
        // edge, and flags Y when it contains the leading Y at the left or right edge.
        for (int k = 0; k < World.blockerCount; k++) {
            int[] blocker = World.blockers[k];
            if (World.containsPoint(nextX, bounds[1], blocker) || World.containsPoint(nextX, bounds[3], blocker)) {
                outOfBoundsX = true;
            }
            if (World.containsPoint(bounds[0], nextY, blocker) || World.containsPoint(bounds[2], nextY, blocker)) {
                outOfBoundsY = true;
            }
        }

        // flagCol means the leading column is blocked at the box top or bottom. flagRow means the
        // leading row is blocked at the left edge, the right edge or the middle, where the sum of
        // both edges shifted right by 9 is their average in pixels.
        int tileX = nextX >> 8;
        int tileY = nextY >> 8;
        int tileTop = World.tileAt(tileX, bounds[1] >> 8);

        boolean flagCol = outOfBoundsX || isTileBlocked(tileTop);
        int tileBottom = World.tileAt(tileX, bounds[3] >> 8);

        flagCol = flagCol || isTileBlocked(tileBottom);
        int tileLeft = World.tileAt(bounds[0] >> 8, tileY);
        boolean flagRow;
        flagRow = outOfBoundsY || isTileBlocked(tileLeft);
        int tileRight = World.tileAt(bounds[2] >> 8, tileY);

        flagRow = flagRow || isTileBlocked(tileRight);
        int tileMid = World.tileAt(bounds[2] + bounds[0] >> 9, tileY);

        flagRow = flagRow || isTileBlocked(tileMid);

        if (flagCol || flagRow) {
            int vx = velX;
            int vy = velY;

            // A purely horizontal move that is blocked searches up to 9 steps of 10 px above and
            // below for a corner. The corner is a point where the current column stays open but
            // the target column opens. Example: blocked moving right at y 100 with both columns
            // open at y 90 gives slideUp and moveDir 1.
            if (flagCol && vx != 0) {
                if (vy == 0) {
                    // Prone probes from the box top and bottom so the whole body clears the
                    // corner. Standing, it probes from the centre.
                    int upperY = isProne() ? topPx : pixelY;
                    int lowerY = isProne() ? bottomPx : pixelY;
                    boolean upOpen = true;
                    boolean downOpen = true;
                    boolean slideUp = false;
                    boolean slideDown = false;

                    // Once a side meets a blocked tile in the current column it stops counting.
                    // slideDown is only set when slideUp is not, so upward wins when both open at
                    // the same step.
                    for (int step = 1; step < 10; step++) {
                        int probe = World.tileAt(pixelX, upperY - step * 10);
                        if (upOpen && isTileBlocked(probe)) {
                            upOpen = false;
                        }
                        probe = World.tileAt(tileX, upperY - step * 10);
                        if (upOpen && !isTileBlocked(probe)) {
                            slideUp = true;
                        }
                        probe = World.tileAt(pixelX, lowerY + step * 10);
                        if (downOpen && isTileBlocked(probe)) {
                            downOpen = false;
                        }
                        probe = World.tileAt(tileX, lowerY + step * 10);
                        if (downOpen && !slideUp && !isTileBlocked(probe)) {
                            slideDown = true;
                        }
                        // The search ends as soon as a slide is found or both sides are walled.
                        // With neither found, the move on that axis is halted.
                        if (slideUp || slideDown || (!upOpen && !downOpen)) {
                            break;
                        }
                    }

                    if (slideUp) {
                        moveDir = 1;
                    } else if (slideDown) {
                        moveDir = 2;
                    } else {
                        haltX();
                    }
                } else {
                    haltX();
                }
            } else if (flagRow && vy != 0) {
                // The vertical case mirrors the horizontal one, scanning left and right. Grabbed
                // or prone uses the box edges, and left wins ties.
                if (vx == 0) {
                    int leftX = isGrabbed() ? leftPx : isProne() ? leftPx : pixelX;
                    int rightX = isGrabbed() ? rightPx : isProne() ? rightPx : pixelX;
                    boolean leftOpen = true;
                    boolean rightOpen = true;
                    boolean slideLeft = false;
                    boolean slideRight = false;
                    for (int step = 1; step < 10; step++) {
                        int probe = World.tileAt(leftX - step * 10, pixelY);
                        if (leftOpen && isTileBlocked(probe)) {
                            leftOpen = false;
                        }
                        probe = World.tileAt(leftX - step * 10, tileY);
                        if (leftOpen && !isTileBlocked(probe)) {
                            slideLeft = true;
                        }
                        probe = World.tileAt(rightX + step * 10, pixelY);
                        if (rightOpen && isTileBlocked(probe)) {
                            rightOpen = false;
                        }
                        probe = World.tileAt(rightX + step * 10, tileY);
                        if (rightOpen && !slideLeft && !isTileBlocked(probe)) {
                            slideRight = true;
                        }
                        if (slideLeft || slideRight || (!leftOpen && !rightOpen)) {
                            break;
                        }
                    }
                    if (slideLeft) {
                        moveDir = 3;
                    } else if (slideRight) {
                        moveDir = 4;
                    } else {
                        haltY();
                    }
                } else {
                    haltY();
                }
            }
            // Blocked on both axes means no slide: the object stops outright.
            if (flagCol && flagRow) {
                stop();
                moveDir = 0;
            }
            // Without collisionSnap the blocked axes are zeroed and any slide found above is
            // discarded, so only the corner search with the flag set produces sliding.
            if (!collisionSnap) {
                if (flagCol) {
                    velX = 0;
                }
                if (flagRow) {
                    velY = 0;
                }
                moveDir = 0;
            }
        }
    }

    /**
     * Direction 1 checks tiles 1, 4 and 5, and direction 3 checks tiles 3, 6 and 7, three tiles
     * along that side. Any other direction checks tiles[dir] alone. Returns false while locked, so
     * nothing counts as free.
     */
    private boolean isDirFree(int dir) {
        if (GameObject.isLocked()) {
            return false;
        }
        if (dir == 1) {
            if (!isTileBlocked(tiles[1]) && !isTileBlocked(tiles[4]) && !isTileBlocked(tiles[5])) {
                return true;
            }
            return false;
        }
        if (dir == 3) {
            if (!isTileBlocked(tiles[3]) && !isTileBlocked(tiles[6]) && !isTileBlocked(tiles[7])) {
                return true;
            }
            return false;
        }
        if (!isTileBlocked(tiles[dir])) {
            return true;
        }
        return false;
    }

    /**
     * Prone, only tiles with bit 0x80 set are open, even in no-clip. Standing, no-clip opens
     * everything, and otherwise the bit is stripped before isPassable decides. Nothing blocks
     * while suspended.
     */
    private boolean isTileBlocked(int tile) {
        if (GameObject.isSuspended()) {
            return false;
        }
        if (isProne()) {
            if ((tile & 0x80) == 0) {
                return true;
            }
            return false;
        }
        if (isNoClip()) {
            return false;
        }
        if (!isPassable(tile & ~0x80)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true while the 16350 mask is held, even when the current tile refuses motion. On
     * release it zeroes velocity and enters fallbackState, which is how walking states fall back
     * to idle.
     */
    private boolean tryMove(int fallbackState) {
        if (World.keyHeld(16350)) {
            boolean canMove;
            if (!isProne()) {
                probeTile();
                canMove = isPassable(tiles[8]);
            } else {
                // Prone uses the raw tile flag at the player's pixel rather than tiles[8].
                canMove = (World.rawTileAt(posX >> 8, posY >> 8) & 0x80) != 0;
            }
            if (canMove) {
                velX = 0;
                velY = 0;
                int speedX = chooseSpeedX();
                int speedY = chooseSpeedY();
                // Diagonals are tested first. Mask 2, or 1028 with 4112, gives up-left. Mask 128,
                // or 2304 with 4112, gives down-left. Mask 8, or 1028 with 8256, gives up-right.
                // Mask 512, or 2304 with 8256, gives down-right. Only then are the single masks
                // tried.
                if (!World.keyHeld(2) && (!World.keyHeld(1028) || !World.keyHeld(4112))) {
                    if (!World.keyHeld(128) && (!World.keyHeld(2304) || !World.keyHeld(4112))) {
                        if (!World.keyHeld(8) && (!World.keyHeld(1028) || !World.keyHeld(8256))) {
                            if (!World.keyHeld(512) && (!World.keyHeld(2304) || !World.keyHeld(8256))) {
                                if (World.keyHeld(1028)) {
                                    velY = -speedY;
                                } else if (World.keyHeld(2304)) {
                                    velY = speedY;
                                } else if (World.keyHeld(4112)) {
                                    velX = -speedX;
                                } else if (World.keyHeld(8256)) {
                                    velX = speedX;
                                }
                            } else {
                                // Each diagonal axis is scaled by 707/1000, about 1/√2, so a
                                // diagonal step is about as long as a straight one. Example: 2048
                                // becomes 1447 on each axis.
                                velX = speedX * 707 / 1000;
                                velY = speedY * 707 / 1000;
                            }
                        } else {
                            velX = speedX * 707 / 1000;
                            velY = -speedY * 707 / 1000;
                        }
                    } else {
                        velX = -speedX * 707 / 1000;
                        velY = speedY * 707 / 1000;
                    }
                } else {
                    velX = -speedX * 707 / 1000;
                    velY = -speedY * 707 / 1000;
                }
                // A moving platform of kind 4 carries the player on both axes, and a rising kind
                // 104 object only vertically. This is added before collisions so the combined
                // motion is checked.
                if (groundObject != null && groundObject.kind == 4 && groundObject.isMoving()) {
                    velX += groundObject.velX;
                    velY += groundObject.velY;
                }
                if (groundObject != null && groundObject.kind == 104 && groundObject.isRising()) {
                    velY += groundObject.velY;
                }
                // Facing is set after collisions, so it follows the motion that survived. When
                // everything was blocked it follows the keys instead.
                resolveCollisions();
                if (velX == 0 && velY == 0) {
                    faceInput();
                } else {
                    setFacing(GameObject.directionOf(velX, velY));
                }
                // A grabbed player and state 50 use animation -1, hiding or toggled use 53, and
                // states 7 and 34 keep their own aiming animation.
                if (isGrabbed()) {
                    playAnim(-1, -1);
                } else if (!isProne()) {
                    if (state == 50) {
                        playAnim(-1, -1);
                    } else if (!hiding && !toggled) {
                        if (state != 7 && state != 34) {
                            if (state == 19) {
                                playAnim(401, -1);
                            } else if (state == 66) {
                                playReloadWalkAnim();
                            } else {
                                playWalkAnim();
                            }
                        }
                    } else {
                        playAnim(53, -1);
                    }
                }
                applyMovement();
                // Prone movement picks its facing from the open directions after the move.
                if (isProne()) {
                    playProneAnim(443, -1);
                }
            }
            return true;
        }
        velX = 0;
        velY = 0;
        changeState(fallbackState);
        return false;
    }

    public final void paintBar(Graphics graphics) {
        if (GameObject.isLocked()) {
            return;
        }
        if (state == 12) {
            // The bar is 40 px wide, starting 20 px left of the player's screen x, at the top of
            // the draw box. The green fill is chargeLevel × 38 / 100 px inside a 1 px white
            // border. Example: chargeLevel 50 fills 19 px.
            int barX = World.player.screenX - 20;
            int barY = World.toScreenY(World.player.drawBox[1]);
            graphics.setColor(16777215);
            graphics.fillRect(barX, barY, 40, 5);
            graphics.setColor(65280);
            graphics.fillRect(barX + 1, barY + 1, chargeLevel * 38 / 100, 3);
        }
    }

    private void playStrafeAnim() {
        if (isGroupOne()) {
            playAnim(138, -1);
            return;
        }
        if (isGroupTwo()) {
            playAnim(148, -1);
            return;
        }
        if (isGroupThree()) {
            playAnim(302, -1);
            return;
        }
        if (isGroupFive()) {
            playAnim(367, -1);
        }
    }

    private void playWalkAnim() {
        if (hasNoSlot()) {
            playAnim(58, -1);
            return;
        }
        if (isGroupOne()) {
            playAnim(63, -1);
            return;
        }
        if (isGroupTwo()) {
            playAnim(68, -1);
            return;
        }
        if (isGroupThree()) {
            playAnim(312, -1);
            return;
        }
        if (isGroupFour()) {
            playAnim(322, -1);
            return;
        }
        if (isGroupFive()) {
            playAnim(372, -1);
        }
    }

    public final boolean isProne() {
        if (state != 45 && state != 46 && state != 47) {
            return false;
        }
        return true;
    }

    private void playProneAnim(int anim, int loops) {
        scanOpenDirs();
        moveMask = 0;
        // Only the sign of each velocity matters. Diagonal motion sets two bits.
        if (velX > 0) {
            moveMask |= 4;
        } else if (velX < 0) {
            moveMask |= 0x40;
        }
        if (velY > 0) {
            moveMask |= 0x10;
        } else if (velY < 0) {
            moveMask |= 1;
        }
        int open;
        // An open direction also opens its opposite (0x11 pairs facings 0 and 4, and 0x44 pairs 2
        // and 6), so the player can back out of a passage it can enter.
        if (((open = openDirs) & 0x11) != 0) {
            open |= 0x11;
        }
        if ((open & 0x44) != 0) {
            open |= 0x44;
        }
        // bit becomes the lowest set bit of open & moveMask, which is the new facing number.
        // Example: moving right and down with only facing 0 open gives open 0x11 and moveMask
        // 0x14, so bit 4 and facing 4.
        int bit = 0;
        if ((open & moveMask) != 0) {
            while ((open & moveMask & 1 << bit) == 0) {
                bit++;
            }
        }
        // Standing still or moving only into closed directions keeps the last facing. Only the
        // first call, with proneFacing -1, falls back to facing 0.
        if (proneFacing == -1 || moveMask != 0 && (open & moveMask) != 0) {
            proneFacing = bit;
        }
        setFacing(proneFacing);
        playAnim(anim, -1);
    }

    private void scanOpenDirs() {
        openDirs = 0;
        int col = (posX >> 8) / 20;
        int row = (posY >> 8) / 20;
        int dx = 0;
        int dy = 0;
        // For facings 0, 2, 4 and 6, the player's own cell and the next two in that direction are
        // read. The direction counts as open only when all three carry flag 0x80.
        for (int dir = 0; dir <= 6; dir += 2) {
            if (dir == 0) {
                dx = 0;
                dy = -1;
            } else if (dir == 2) {
                dx = 1;
                dy = 0;
            } else if (dir == 4) {
                dx = 0;
                dy = 1;
            } else if (dir == 6) {
                dx = -1;
                dy = 0;
            }
            int step;
            for (step = 0; step < 3; step++) {
                int flagsAt = World.tileFlagsAt(col + dx * step, row + dy * step);
                if ((flagsAt & 0x80) == 0) {
                    break;
                }
            }
            if (step == 3) {
                openDirs |= 1 << dir;
            }
        }
    }

    /**
     * Group five fires style 3 and every other weapon style 0.
     */
    private int getAttackStyle() {
        if (isGroupFive()) {
            return 3;
        }
        return 0;
    }

    private boolean isValidTarget(GameObject target) {
        if (GameObject.sameTeam(target, this)) {
            return false;
        }
        int dist;
        // While carrying (state 59), distance is measured from the camera position offset by 120
        // and 160 px instead of from the player.
        if (isCarryingItem()) {
            int centerX = World.cameraX + 120 << 8;
            int centerY = World.cameraY + 160 << 8;
            dist = World.distance(target.posX, target.posY, centerX, centerY);
        } else {
            dist = World.distanceBetween(target, this);
        }
        // Accepted kinds, each only while not dead: kind 19 with attrs[0] 14 in pose 2 or 12, and
        // only while the player stands still; active traps (12), living enemies (1), active
        // turrets (22), active mines (41) and active crates (39).
        if ((target.kind == 19 && target.sprite != null && target.attrs[0] == 14
                && (target.getPose() == 2 || target.getPose() == 12) && velX == 0 && velY == 0
                || target.kind == 12 && target.isActiveTrap() || target.kind == 1 && target.isAliveEnemy()
                || target.kind == 22 && target.isActiveTurret() || target.kind == 41 && target.isActiveMine()
                || target.kind == 39 && target.isActiveCrate()) && !GameObject.isDead(target)) {
            // A target outside the current facing is still valid within 60. In-facing targets are
            // not limited by distance here, because the search applies its own range. Both also
            // need a clear line from isObstructed.
            int angle = MathUtil.atan2(target.posX - posX, target.posY - posY);
            if (!GameObject.facingMatches(attrs[31], angle)) {
                if (dist > 60) {
                    return false;
                }
            }
            if (!isObstructed(this, target, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Facing values of 8 and above are folded back by 8 before the cone test.
     */
    final boolean isInRange(GameObject target) {
        int angle = MathUtil.atan2(target.posX - posX, target.posY - posY);
        int facing;
        if ((facing = attrs[31]) >= 8) {
            facing -= 8;
        }
        return GameObject.facingCovers(facing, angle);
    }

    public final void faceActor(GameObject target) {
        if (target == null) {
            return;
        }
        setFacing(GameObject.directionOf(target.posX - posX, target.posY - posY));
    }

    /**
     * Carrying always searches. Otherwise the state must be outside the busy list, and the player
     * must have a slot with charge or reserve left, not be rolling, tumbling, holding a crate or
     * prone, and not have a group-four weapon.
     */
    private boolean shouldSeekTarget() {
        if (isCarryingItem()) {
            return true;
        }
        if (state != 0 && state != 12 && state != 13 && state != 5 && state != 14 && state != 15
                && state != 32 && state != 33 && state != 22 && state != 23 && state != 24 && state != 25
                && state != 26 && state != 27 && state != 28 && state != 29 && state != 30 && state != 17
                && state != 63 && state != 55 && state != 60 && state != 97 && state != 71 && state != 72
                && state != 73 && state != 106 && state != 107 && state != 108 && state != 104
                && state != 105 && state != 115 && state != 120 && state != 123 && state != 124 && !isRollingOrHolding()
                && getSlotTotal() > 0 && !isProne() && !hasNoSlot() && !isGroupFour()) {
            return true;
        }
        return false;
    }

    /**
     * When seeking is off, tickFrame clears lockTarget only while this returns true, so the listed
     * states keep their target.
     */
    final boolean isNotStaticState() {
        if (state != 71 && state != 14 && state != 15 && state != 72 && state != 73 && state != 60
                && state != 106 && state != 107 && state != 111 && state != 112 && state != 113
                && state != 108) {
            return true;
        }
        return false;
    }

    /**
     * button is the state startCombo was called with. 34 hands over to attackBySlot, and otherwise
     * the strike animation is chosen by group, with groups one and four using 28. Coming from
     * state 9 forces 472.
     */
    private void queueStrike(int button) {
        if (button == 34) {
            attackBySlot();
            return;
        }
        int anim = 28;
        if (isGroupTwo()) {
            anim = 33;
        } else if (isGroupThree()) {
            anim = 287;
        } else if (isGroupFive()) {
            anim = 362;
        }
        if (button == 9) {
            anim = 472;
        }
        playAnim(anim, -1);
    }

    private void startCombo(int button) {
        if (!active) {
            return;
        }
        // A weapon with no charge and no reserve plays the empty animation of state 42. Zero
        // charge with reserve left does nothing, and tickFrame's restock starts the reload.
        if (getSlotTotal() <= 0 && !hasNoSlot()) {
            changeState(42);
            return;
        }
        if (getSlotCharge() <= 0) {
            return;
        }
        // Group four collects instead of firing and only starts while not full. Group three
        // standing still fires its beam from state 36.
        if (isGroupFour()) {
            if (!isFull()) {
                changeState(39);
            }
            return;
        }
        if (isGroupThree() && !World.keyHeld(16350)) {
            changeState(36);
            return;
        }
        // The caller state is remembered so state 11 or 35 can return to it after the shot. The
        // firing states themselves are not stored, to avoid returning into a shot.
        if (button != 35 && button != 11 && button != 34) {
            queuedState = button;
        }
        // State 11 is the shot from locked state 9. Moving with a group two or three weapon fires
        // on the move in 34, and any other case is the standing shot 35.
        if (lockTarget == null) {
            if (!canAct) {
                return;
            }
            if (button == 9) {
                state = 11;
            } else if (World.keyHeld(16350) && !isGroupOne() && !isGroupFive()) {
                state = 34;
            } else {
                state = 35;
            }
            // 12800 is the standing height also used by states 2, 3 and 7. The ladder states use
            // 5120, which changes which shots count as coming from above in tickFrame.
            zLevel = 12800;
            aimAngle = GameObject.angleFromFacing(attrs[31]);
            queueStrike(button);
        } else {
            if (!canAct) {
                return;
            }
            zLevel = 12800;
            if (button == 9) {
                state = 11;
            } else if (World.keyHeld(16350) && !isGroupOne() && !isGroupFive()) {
                state = 34;
            } else {
                state = 35;
            }
            // With a lock, the shot keeps the search's aimAngle unless a cursor exists, in which
            // case it aims at the cursor and the facing turns to match.
            int angle = aimAngle;
            if (!World.hasNoCursor()) {
                angle = MathUtil.atan2(World.cursor.posX - posX, World.cursor.posY - posY);
            }
            setFacing(GameObject.facingFromAngle(angle));
            queueStrike(button);
        }
        lastAngle = aimAngle;
    }

    private void collectItems() {
        for (int idx = 0; idx < World.objectCount; idx++) {
            GameObject obj;
            // Every live object in reach whose hit box overlaps attackBox is hit. Enemy kinds,
            // active traps and crates qualify.
            if ((GameObject.isEnemyKind((obj = World.objects[idx]).kind) || obj.kind == 12 && obj.isActiveTrap() || obj.kind == 39)
                    && !GameObject.isDead(obj) && GameObject.inReach(obj, this)) {
                obj.updateBoxes(0);
                if (!World.isEmptyBox(obj.hitBox) && World.overlaps(obj.hitBox, attackBox)) {
                    // Enemies take 30 as hit kind 17. With a group-four weapon they take
                    // weaponLevel as kind 19 with extra 3 instead.
                    int damage = 30;
                    if (obj.kind == 1) {
                        obj.setAttacker(this);
                        int hitKind = 17;
                        int extra = -1;
                        if (isGroupFour()) {
                            hitKind = 19;
                            extra = 3;
                            damage = weaponLevel;
                        }
                        obj.applyHit(damage, hitKind, extra);
                        // A surviving non-boss enemy that can be scared becomes aggressive toward
                        // the player when randomRange(0, 100) falls below 5, and never with a
                        // group-four weapon.
                        if (!isGroupFour() && !GameObject.isDead(obj) && !obj.isBoss() && obj.canBeScared()
                                && World.randomRange(0, 100) < 5) {
                            obj.setAggressor(this);
                        }
                    } else if (obj.kind == 12) {
                        obj.hitTrap(30, -1);
                    } else if (obj.kind == 22) {
                        obj.hitTurret(30, 17);
                    } else if (obj.kind == 41) {
                        obj.hitMine(30, 17);
                    } else if (obj.kind == 39) {
                        obj.hitCrate(0, 0, 30, 17, -1);
                    }
                }
            }
        }
    }

    public final boolean isCollectState() {
        if (GameObject.isLocked()) {
            return false;
        }
        if (state != 39 && state != 40 && state != 41) {
            return false;
        }
        return true;
    }

    /**
     * Example: 5 capacity units are full once attrs[13] reaches 80.
     */
    public final boolean isFull() {
        if (attrs[13] >= capacityUnits << 4) {
            return true;
        }
        return false;
    }

    public final int getUnits() {
        return attrs[13];
    }

    private void addUnits(int value) {
        attrs[13] += value;
        // Reaching full clamps the count and sets attrs[14] to 48. tickFrame counts that down, so
        // units only start draining 49 frames later. After that they change by one step per frame,
        // -1 outside state 40 and +2 in it.
        if (isFull()) {
            attrs[14] = 48;
            attrs[13] = capacityUnits << 4;
            return;
        }
        if (attrs[13] < 0) {
            attrs[13] = 0;
        }
    }

    private void playLockedAnim() {
        if (state == 9) {
            setFacingOnly(0);
            playAnim(471, -1);
            return;
        }
        if (isGroupOne()) {
            playAnim(18, -1);
            return;
        }
        if (isGroupTwo()) {
            playAnim(23, -1);
            return;
        }
        if (isGroupThree()) {
            playAnim(282, -1);
            return;
        }
        if (isGroupFive()) {
            playAnim(357, -1);
        }
    }

    private void spawnBeam() {
        // The beam is an effect of kind 54 placed one layer above the player and kept in
        // linkedObject. updateBeam moves it each frame and state 38 plays its closing animation.
        linkedObject = World.createEffect(World.player.posX, World.player.posY, 54, 0);
        int anim = linkedObject.animIndex(0, 0, attrs[31]);
        linkedObject.startAnim(anim, -1);
        linkedObject.setLayer(getLayer() + 1);
        linkedObject.setFlag(6144);
    }

    private void updateBeam() {
        int anim = linkedObject.animIndex(5, 0, attrs[31]);
        linkedObject.setAnim(anim, -1);
        linkedObject.posX = posX;
        linkedObject.posY = posY;
        // Sound plays every 16th frame and charge drains every 3rd, so 48 frames of beam cost 16
        // shots' worth.
        if (MathUtil.frameCounter % 16 == 0) {
            World.playSound(17);
        }
        if (MathUtil.frameCounter % 3 == 0) {
            addSlotCharge(currentSlot, -getChargePerShot());
        }
    }

    private void clearFollower() {
        linkedObject = null;
    }

    public final boolean isBeamState() {
        if (state != 36 && state != 37 && state != 38) {
            return false;
        }
        return true;
    }

    private void attackBySlot() {
        if (isGroupOne()) {
            playAnim(143, -1);
            return;
        }
        if (isGroupTwo()) {
            playAnim(153, -1);
            return;
        }
        if (isGroupThree()) {
            // The beam is created lazily, so continuous fire in state 34 with a group-three weapon
            // reuses the one made on the first frame.
            if (linkedObject == null) {
                spawnBeam();
            }
            updateBeam();
            playAnim(307, -1);
        }
    }

    /**
     * isCarryingItem and isHoldingItem both report state 59. Carrying changes the target origin
     * and range and keeps the player ticking through dialogs.
     */
    final boolean isCarryingItem() {
        if (state == 59) {
            return true;
        }
        return false;
    }

    final boolean isHoldingItem() {
        if (state == 59) {
            return true;
        }
        return false;
    }

    private void handleThrow() {
        if (sprite.isDone()) {
            if (isOnLadder()) {
                changeState(51);
                return;
            }
            changeState(2);
            return;
        }
        updateBoxes(2);
        // Each frame with a non-empty attack box costs a point, except in god mode, and fires
        // projectile type 7. It aims at the lock if there is one, or otherwise at a point 120 ×
        // (cos, sin) of the facing angle ahead.
        if (!World.isEmptyBox(attackBox)) {
            if (!World.godMode) {
                addPoints(-1);
            }
            World.playSound(16);
            if (lockTarget != null) {
                fireAt(7, lockTarget.posX, lockTarget.posY);
                return;
            }
            int angle = GameObject.angleFromFacing(attrs[31]);
            int dx = 120 * MathUtil.cos(angle);
            int dy = 120 * MathUtil.sin(angle);
            fireAt(7, posX + dx, posY + dy);
        }
    }

    /**
     * For the ladder in the current cell, this finds how far the ladder's edge row or column
     * extends: up to 2 cells each side, counting ladder tiles and tile 2. It stores in edgeAngleA
     * and edgeAngleB the angles from the player to the two ends. tickFrame blocks higher shots whose
     * reversed heading falls between them.
     */
    private void computeNeighbors() {
        int dirX = 0;
        int dirY = 0;
        // dirX and dirY point away from the ladder's named side. A north ladder looks at the row
        // below (dirY 1), and an east ladder at the column to the left.
        if (GameObject.isLadderNorth(tiles[8])) {
            dirY = 1;
        } else if (GameObject.isLadderSouth(tiles[8])) {
            dirY = -1;
        } else if (GameObject.isLadderWest(tiles[8])) {
            dirX = 1;
        } else if (GameObject.isLadderEast(tiles[8])) {
            dirX = -1;
        }
        int pixelX = posX >> 8;
        int pixelY = posY >> 8;
        int col = pixelX / 20;
        int row = pixelY / 20;
        int high;
        int low;
        // low and high start at the player's row, for a west or east ladder, or column, for a
        // north or south ladder, and grow along the neighbouring line.
        if (dirX != 0) {
            high = row;
            low = row;
        } else {
            high = col;
            low = col;
        }
        boolean lowDone = false;
        boolean highDone = false;
        // Two steps each way. Each side stops growing at the first cell that is neither a ladder
        // nor tile 2, so the span is at most five cells.
        for (int step = 1; step < 3; step++) {
            int highCol;
            int lowCol;
            int lowRow;
            int highRow;
            if (dirX != 0) {
                lowCol = highCol = col + dirX;
                lowRow = row - step;
                highRow = row + step;
            } else {
                lowCol = col - step;
                highCol = col + step;
                lowRow = highRow = row + dirY;
            }
            int lowTile = World.gridTile(lowCol, lowRow);
            if (!lowDone && (GameObject.isLadderTile(lowTile) || lowTile == 2)) {
                low--;
            } else {
                lowDone = true;
            }
            int highTile = World.gridTile(highCol, highRow);
            if (!highDone && (GameObject.isLadderTile(highTile) || highTile == 2)) {
                high++;
            } else {
                highDone = true;
            }
        }

        // For a north ladder the edge line is the bottom of the player's cell, and for a south
        // ladder its top. edgeY works this out from row + dirY plus the offset.
        int offset = 0;
        if (GameObject.isLadderNorth(tiles[8]) || GameObject.isLadderSouth(tiles[8])) {
            if (GameObject.isLadderNorth(tiles[8])) {
                offset = -1;
            }
            offset++;
            int lowEdge = low * 20;
            int highEdge = high * 20 + 20;
            int edgeY = (row + dirY) * 20 + offset * 20;
            if (GameObject.isLadderNorth(tiles[8])) {
                edgeAngleA = MathUtil.atan2(highEdge - pixelX, edgeY - pixelY);
                edgeAngleB = MathUtil.atan2(lowEdge - pixelX, edgeY - pixelY);
            } else {
                edgeAngleA = MathUtil.atan2(lowEdge - pixelX, edgeY - pixelY);
                edgeAngleB = MathUtil.atan2(highEdge - pixelX, edgeY - pixelY);
            }
        } else if (GameObject.isLadderWest(tiles[8]) || GameObject.isLadderEast(tiles[8])) {
            if (GameObject.isLadderWest(tiles[8])) {
                offset = -1;
            }
            offset++;
            int edgeX = (col + dirX) * 20 + offset * 20;
            int lowEdge = low * 20;
            int highEdge = high * 20 + 20;
            if (GameObject.isLadderWest(tiles[8])) {
                edgeAngleA = MathUtil.atan2(edgeX - pixelX, lowEdge - pixelY);
                edgeAngleB = MathUtil.atan2(edgeX - pixelX, highEdge - pixelY);
            } else {
                edgeAngleA = MathUtil.atan2(edgeX - pixelX, highEdge - pixelY);
                edgeAngleB = MathUtil.atan2(edgeX - pixelX, lowEdge - pixelY);
            }
        }
    }

    private void checkRevive() {
        // State 104 waits for the 16350 mask. It then stops and sets state 2 directly, without
        // changeState's idle animation, and re-enables the menu flag.
        if (World.keyPressed(16350)) {
            stop();
            state = 2;
            menuOpen = true;
        }
    }

    private void handleJump() {
        // While the jump animation plays, the player moves 1536 horizontally, negated when flag
        // bit 1 is set.
        if ((isPlayingAnim(-1) || isPlayingAnim(-1)) && !sprite.isDone()) {
            velX = 1536;
            if ((flags & 1) != 0) {
                velX = -1536;
            }
            applyMovement();
        }
        if (sprite.isDone()) {
            velX = 0;
            velY = 0;
            // On landing the player is moved 40 px (10240) across and 60 px (15360) vertically:
            // upward when attrs[8] is -1, downward otherwise. The horizontal side follows flag bit
            // 1. The tile is probed again so the ladder test sees the new cell.
            if (attrs[8] == -1) {
                if ((flags & 1) != 0) {
                    posX += 10240;
                    posY -= 15360;
                } else {
                    posX -= 10240;
                    posY -= 15360;
                }
            } else {
                if ((flags & 1) != 0) {
                    posX -= 10240;
                    posY += 15360;
                } else {
                    posX += 10240;
                    posY += 15360;
                }
            }
            probeTile();
            if (isOnLadder()) {
                changeState(51);
                return;
            }
            changeState(2);
        }
    }

    private boolean tryStep(int direction, boolean apply) {
        int col = (posX >> 8) / 20;
        int row = (posY >> 8) / 20;
        int[] stepTable = World.stepVector;
        // Directions 1–4 are north, west, south and east, and the unit step goes into the shared
        // World.stepVector. Any other direction leaves the vector from its previous use.
        switch (direction) {
            case 1:
                stepTable[0] = 0;
                stepTable[1] = -1;
                break;
            case 2:
                stepTable[0] = -1;
                stepTable[1] = 0;
                break;
            case 3:
                stepTable[0] = 0;
                stepTable[1] = 1;
                break;
            case 4:
                stepTable[0] = 1;
                stepTable[1] = 0;
                break;
            default:
                break;
        }
        int dx = World.stepVector[0];
        int dy = World.stepVector[1];
        // The adjacent cell must be a ladder and the one beyond it passable, so there is room to
        // land. Example: at column 3, row 5, direction 4 checks (4, 5) for a ladder and (5, 5) for
        // passability.
        if (GameObject.isLadderTile(World.gridTile(col + dx, row + dy)) && isPassable(World.gridTile(col + (dx << 1), row + (dy << 1)))) {
            if (apply) {
                playAnim(-1, 1);
                ladderDir = direction;
            }
            return true;
        }
        return false;
    }

    final boolean tryDirection(boolean apply) {
        refreshTiles();
        // Only the first held mask, in the order 8256, 1028, 4112, 2304, is tried. If its tile
        // test fails, the other masks are not checked. With apply false nothing changes, so the
        // call works as a test.
        if (World.keyHeld(8256)) {
            if ((GameObject.isLadderTile(tiles[11]) || tiles[11] == 14) && tryStep(4, apply)) {
                if (apply) {
                    setFacing(2);
                }
                return true;
            }
        } else if (World.keyHeld(1028)) {
            if ((GameObject.isLadderTile(tiles[9]) || tiles[9] == 14) && tryStep(1, apply)) {
                if (apply) {
                    setFacing(0);
                }
                return true;
            }
        } else if (World.keyHeld(4112)) {
            if ((GameObject.isLadderTile(tiles[10]) || tiles[10] == 14) && tryStep(2, apply)) {
                if (apply) {
                    setFacing(6);
                }
                return true;
            }
        } else if (World.keyHeld(2304) && (GameObject.isLadderTile(tiles[12]) || tiles[12] == 14) && tryStep(3, apply)) {
            if (apply) {
                setFacing(4);
            }
            return true;
        }
        return false;
    }

    /**
     * While the 16350 mask stays held, this waits moveDelay frames (6 when set by handleOnLadder)
     * and then hops. The speed splits 41 px over the two animations, so the hop covers that
     * distance as they play.
     */
    private void handleHopStart() {
        if (GameObject.isSuspended()) {
            return;
        }
        if (World.keyHeld(16350)) {
            // The delay is consumed only while the mask stays held. Releasing it returns to ladder
            // state 51.
            if (--moveDelay < 0) {
                if (tryDirection(true)) {
                    state = 63;
                    setLayer(getLayer() + 1);
                    playAnim(-1, 1);
                    // Both hop animations are played only to read their lengths, and the second is
                    // left playing. Example: 10 and 12 frames give toFixed(41) / 22, or 10496 /
                    // 22, which is 477 per frame.
                    int firstLength = animLength();
                    playAnim(-1, 1);
                    int total = firstLength + animLength();
                    int speed = MathUtil.toFixed(41) / total;
                    switch (attrs[31]) {
                        case 0:
                            velY = -speed;
                            return;
                        case 2:
                            velX = speed;
                            break;
                        case 4:
                            velY = speed;
                            return;
                        case 6:
                            velX = -speed;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                changeState(51);
                return;
            }
        } else {
            changeState(51);
        }
    }

    private void handleOnLadder() {
        // The tile is probed first, so stepping off the ladder is noticed on the first frame and
        // the player returns to idle.
        probeTile();
        if (!isOnLadder()) {
            changeState(2);
            return;
        }
        // Ladder height 5120, lower than the standing 12800. computeNeighbors refreshes the edge
        // angles that tickFrame uses to stop shots.
        zLevel = 5120;
        computeNeighbors();
        if (isPlayingAnim(-1)) {
            velX = 0;
            velY = 0;
        }
        if (isPlayingAnim(-1) && sprite.isDone()) {
            playAnim(-1, -1);
        }
        // The masks 1038, 2944, 4242 and 8776 are tested in that order. Moving toward the ladder's
        // named side steps off when the next cell is passable and stays put otherwise. Moving
        // toward the opposite side starts a hop from state 62 after 6 frames.
        if (World.keyHeld(16350) && isPassable(tiles[8])) {
            int col = (posX >> 8) / 20;
            int row = (posY >> 8) / 20;
            if (World.keyHeld(1038)) {
                setFacing(0);
                if (GameObject.isLadderNorth(tiles[8])) {
                    if (isPassable(World.gridTile(col, row - 1))) {
                        playAnim(-1, 1);
                        moveDelay = 6;
                        state = 2;
                        ladderDir = 1;
                        return;
                    }
                    changeState(51);
                    return;
                }
                if (GameObject.isLadderSouth(tiles[8])) {
                    moveDelay = 6;
                    state = 62;
                    return;
                }
            }
            if (World.keyHeld(2944)) {
                setFacing(4);
                if (GameObject.isLadderSouth(tiles[8])) {
                    if (isPassable(World.gridTile(col, row + 1))) {
                        playAnim(-1, 1);
                        moveDelay = 6;
                        state = 2;
                        ladderDir = 3;
                        return;
                    }
                    changeState(51);
                    return;
                }
                if (GameObject.isLadderNorth(tiles[8])) {
                    moveDelay = 6;
                    state = 62;
                    return;
                }
            }
            if (World.keyHeld(4242)) {
                setFacing(6);
                if (GameObject.isLadderWest(tiles[8])) {
                    if (isPassable(World.gridTile(col - 1, row))) {
                        playAnim(-1, 1);
                        moveDelay = 6;
                        state = 2;
                        ladderDir = 2;
                        return;
                    }
                    changeState(51);
                    return;
                }
                if (GameObject.isLadderEast(tiles[8])) {
                    moveDelay = 6;
                    state = 62;
                    return;
                }
            }
            if (World.keyHeld(8776)) {
                setFacing(2);
                if (GameObject.isLadderEast(tiles[8])) {
                    if (isPassable(World.gridTile(col + 1, row))) {
                        playAnim(-1, 1);
                        moveDelay = 6;
                        state = 2;
                        ladderDir = 4;
                        return;
                    }
                    changeState(51);
                    return;
                }
                if (GameObject.isLadderWest(tiles[8])) {
                    moveDelay = 6;
                    state = 62;
                    return;
                }
            }
            // A held direction that matched neither case above starts climbing along the ladder in
            // state 52.
            changeState(52);
        }
        // Firing on a ladder passes 51 as the return state, so the shot comes back to the ladder.
        if (pollHold()) {
            velX = 0;
            velY = 0;
            startCombo(51);
            return;
        }
        // A 524288 press only resets the lock indicator this frame and skips the toggle test.
        if (World.keyPressed(524288)) {
            World.resetLockIndicator(0);
            return;
        }
        // A triple tap flips toggled when both menu flags allow it. Turning it on faces along the
        // ladder and plays the toggled ladder animation.
        if (World.tapCount(0) == 3 && confirmFlag && menuOpen) {
            flipToggled();
            if (toggled) {
                faceAlongTile(probeTile());
                playAnim(-1, -1);
            }
        }
    }

    private void faceAlongTile(int tile) {
        // The player faces away from the named side: north gives 4, south 0, west 2 and east 6.
        if (GameObject.isLadderNorth(tile)) {
            setFacing(4);
            return;
        }
        if (GameObject.isLadderSouth(tile)) {
            setFacing(0);
            return;
        }
        if (GameObject.isLadderWest(tile)) {
            setFacing(2);
            return;
        }
        if (GameObject.isLadderEast(tile)) {
            setFacing(6);
        }
    }

    private void handleClimb() {
        probeTile();
        if (!isOnLadder()) {
            changeState(2);
            return;
        }
        zLevel = 5120;
        computeNeighbors();
        // Climbing needs the 16350 mask held, and releasing it returns to 51. Each frame velocity
        // is cleared first, so only the key handled this frame moves the player.
        if (World.keyHeld(16350)) {
            if (isPassable(tiles[8])) {
                velX = 0;
                velY = 0;
                int col = (posX >> 8) / 20;
                int row = (posY >> 8) / 20;
                if (World.keyHeld(1038)) {
                    if (GameObject.isLadderNorth(tiles[8])) {
                        if (isPassable(World.gridTile(col, row - 1))) {
                            setFacing(0);
                            playAnim(-1, 1);
                            moveDelay = 6;
                            state = 2;
                            ladderDir = 1;
                            return;
                        }
                        changeState(51);
                        return;
                    }
                    if (GameObject.isLadderSouth(tiles[8])) {
                        setFacing(0);
                        moveDelay = 6;
                        state = 62;
                        return;
                    }
                    // A direction along the ladder line, neither toward nor away from its named
                    // side, climbs at 1280 vertically or 1536 horizontally.
                    setFacing(0);
                    velY = -1280;
                } else if (World.keyHeld(2944)) {
                    if (GameObject.isLadderSouth(tiles[8])) {
                        if (isPassable(World.gridTile(col, row + 1))) {
                            setFacing(4);
                            playAnim(-1, 1);
                            moveDelay = 6;
                            state = 2;
                            ladderDir = 3;
                            return;
                        }
                        changeState(51);
                        return;
                    }
                    if (GameObject.isLadderNorth(tiles[8])) {
                        moveDelay = 6;
                        state = 62;
                        return;
                    }
                    setFacing(4);
                    velY = 1280;
                } else if (World.keyHeld(4242)) {
                    if (GameObject.isLadderWest(tiles[8])) {
                        if (isPassable(World.gridTile(col - 1, row))) {
                            setFacing(6);
                            playAnim(-1, 1);
                            moveDelay = 6;
                            state = 2;
                            ladderDir = 2;
                            return;
                        }
                        changeState(51);
                        return;
                    }
                    if (GameObject.isLadderEast(tiles[8])) {
                        velX = 0;
                        velY = 0;
                        moveDelay = 6;
                        state = 62;
                        return;
                    }
                    setFacing(6);
                    velX = -1536;
                } else if (World.keyHeld(8776)) {
                    if (GameObject.isLadderEast(tiles[8])) {
                        if (isPassable(World.gridTile(col + 1, row))) {
                            setFacing(2);
                            playAnim(-1, 1);
                            moveDelay = 6;
                            state = 2;
                            ladderDir = 4;
                            return;
                        }
                        changeState(51);
                        return;
                    }
                    if (GameObject.isLadderWest(tiles[8])) {
                        velX = 0;
                        velY = 0;
                        moveDelay = 6;
                        state = 62;
                        return;
                    }
                    setFacing(2);
                    velX = 1536;
                }
                // Collisions run before the move, and applyMovement's state-52 branch then handles
                // reaching the end of the ladder.
                playAnim(-1, -1);
                resolveCollisions();
                applyMovement();
            }
        } else {
            velX = 0;
            velY = 0;
            changeState(51);
        }
        if (pollHold()) {
            velX = 0;
            velY = 0;
            startCombo(51);
        }
    }

    public final boolean isFlashing() {
        // attrs[33] counts down by 1 per frame in tickFrame, so odd values make the player flash
        // on alternate frames. takeHit's 16 gives 8 flashing frames.
        if (attrs[33] % 2 == 1) {
            return true;
        }
        return false;
    }

    public final void setFlashTimer(int value) {
        attrs[33] = value;
    }

    public final boolean isBlinking() {
        if (attrs[34] % 2 == 1) {
            return true;
        }
        return false;
    }

    /**
     * The hit is ignored while a grace (graceFrames) runs, for non-positive damage, or when
     * isStatusActive is false. While the shield attrs[6] is above 0 it takes the whole amount;
     * otherwise health attrs[3] does. God mode and replays skip both, but knockback still applies.
     */
    final void takeHit(GameObject attacker, int damage, int kind) {
        if (graceFrames <= 0 && damage > 0) {
            if (!isStatusActive()) {
                return;
            }
            World.shakeScreen();
            World.vibrate();
            int amount = damage;
            if (modeA != -1) {
                // modeDefense is the percentage removed. Example: defense 25 turns 40 damage into
                // 30.
                amount = (100 - World.modeDefense(World.modeIndex(modeA))) * amount / 100;
            }
            // The hit restarts the idle-reload count and clears toggled and hitTimer even in god
            // mode.
            idleFrames = 0;
            if (!World.godMode && !World.isReplay()) {
                if (attrs[6] > 0) {
                    attrs[6] -= amount;
                } else {
                    attrs[3] -= amount;
                }
            }
            toggled = false;
            hitTimer = 0;
            // Only hit kinds 20 and 3 start the flash timer.
            if (kind == 20 || kind == 3) {
                setFlashTimer(16);
            }
            // Health at or below 0 enters death state 67 and notifies World, with no knockback or
            // grace.
            if (attrs[3] <= 0) {
                attrs[3] = 0;
                changeState(67);
                World.onPlayerDeath();
                return;
            }
            boolean knockable = true;
            // An attacker of kind 2 with attrs[0] 16 deals damage but never knocks back.
            if (attacker.kind == 2 && attacker.attrs[0] == 16) {
                knockable = false;
            }
            // canBeHit decides only knockback. Damage and grace have already been or will be
            // applied regardless.
            if (canBeHit(kind) && knockable) {
                switch (kind) {
                    // Kinds 0, 8, 9 and 10 stagger the player into state 56 instead of pushing it.
                    case 0:
                    case 8:
                    case 9:
                    case 10:
                        if (graceFrames == 0) {
                            changeState(56);
                        }
                        break;
                    case 1:
                    case 4:
                    case 22: {
                        int dx;
                        int dy;
                        // Kind 4 pushes back against the player's own motion on the attacker's
                        // axis. Example: moving left next to a horizontal attacker gives dx 1.
                        if (kind == 4) {
                            if (attacker.isHorizontal()) {
                                dx = velX < 0 ? 1 : -1;
                                dy = 0;
                            } else {
                                dx = 0;
                                dy = velY < 0 ? 1 : -1;
                            }
                        } else if (kind == 22) {
                            // Kind 22 from a retracted kind-6 attacker causes no knockback at all.
                            // When the attacker's anchor shares its X, the push is horizontal: +1
                            // when moving left, or when standing still with the attacker to the
                            // left, and -1 otherwise.
                            if (attacker.kind == 6 && attacker.isRetracted()) {
                                break;
                            }
                            if (attacker.getAnchor().posX == attacker.posX) {
                                dx = velX < 0 ? 1 : velX <= 0 && attacker.posX < posX ? 1 : -1;
                                dy = 0;
                            } else {
                                dx = 0;
                                dy = velY < 0 ? 1 : -1;
                            }
                        } else {
                            // Other knockback kinds push straight away from the attacker's
                            // position.
                            dx = posX - attacker.posX;
                            dy = posY - attacker.posY;
                        }
                        // The push has magnitude 3072, split by the cos and sin of the angle. The
                        // facing turns half of 8 steps, so the player looks back at the source.
                        int angle = MathUtil.atan2(dx, dy);
                        velX = MathUtil.fromFixed(3072 * MathUtil.cos(angle));
                        velY = MathUtil.fromFixed(3072 * MathUtil.sin(angle));
                        setFacing((GameObject.directionOf(velX, velY) + 4) % 8);
                        changeState(57);
                        break;
                    }
                    case 2:
                    case 16:
                        changeState(16);
                        break;
                    case 23: {
                        int dx = 0;
                        int dy = 0;
                        // Kind 23 picks a diagonal from the attacker's attrs[1]: 1 up-right, 3
                        // down-right, 5 down-left, 7 up-left. Any other value gives angle atan2(0,
                        // 0). The push is twice as strong and leads through state 58 to state 16.
                        switch (attacker.attrs[1]) {
                            case 1:
                                dx = 1;
                                dy = -1;
                                break;
                            case 3:
                                dx = 1;
                                dy = 1;
                                break;
                            case 5:
                                dx = -1;
                                dy = 1;
                                break;
                            case 7:
                                dx = -1;
                                dy = -1;
                                break;
                            default:
                                break;
                        }
                        int angle = MathUtil.atan2(dx, dy);
                        velX = MathUtil.fromFixed(6144 * MathUtil.cos(angle));
                        velY = MathUtil.fromFixed(6144 * MathUtil.sin(angle));
                        setFacing((GameObject.directionOf(velX, velY) + 4) % 8);
                        changeState(58);
                        break;
                    }
                    default:
                        break;
                }
            }
            // graceFrames was at most 0 on entry, so for World.player this always starts a grace: 8
            // frames for the knockback kinds and 2 otherwise.
            if (amount > 0) {
                if (kind == 1 || kind == 4 || kind == 22 || kind == 2) {
                    startGrace(8);
                    return;
                }
                startGrace(2);
            }
            return;
        }
    }

    final boolean canBeHit(int kind) {
        // Kinds 4, 1, 22 and 23 always knock back in states 3, 5 and 66. Kinds 20 and 3 never do.
        // Other cases knock back only outside the long list of busy states and only with no shield
        // in attrs[6].
        if (state != 3 && state != 5 && state != 66 || kind != 4 && kind != 1 && kind != 22 && kind != 23) {
            if (kind != 20 && kind != 3) {
                if (state != 55 && state != 62 && state != 63 && state != 65 && state != 66 && state != 3
                        && state != 5 && state != 31 && state != 32 && state != 33 && state != 35 && !isBeamState()
                        && state != 39 && state != 41 && state != 42 && state != 43 && state != 51
                        && state != 44 && state != 64 && state != 72 && state != 73 && state != 52
                        && state != 116 && state != 117 && state != 118 && state != 86 && state != 108
                        && state != 89 && state != 90 && state != 45 && state != 46 && state != 119
                        && state != 109 && state != 56 && state != 120 && state != 121 && state != 122
                        && state != 123 && state != 124 && state != 68 && state != 47 && attrs[6] <= 0) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    final boolean isStatusActive() {
        if (state != 57 && state != 58 && state != 17 && state != 12 && state != 13 && state != 14
                && state != 15 && state != 16 && state != 21 && !isLeapState() && state != 67 && state != 87
                && state != 88 && state != 93 && state != 70 && state != 85 && state != 60 && state != 54
                && state != 55 && state != 62 && state != 63 && state != 74 && state != 75 && state != 76
                && state != 83 && state != 84 && state != 104 && state != 105 && state != 59 && state != 107
                && state != 106 && state != 124 && !isNoClip()) {
            return true;
        }
        return false;
    }

    private void handleWait() {
        // The knockdown of state 16 keeps sliding with its velocity until the animation ends, then
        // stops and gets up in state 17.
        if (sprite.isDone()) {
            stop();
            changeState(17);
            return;
        }
        applyMovement();
    }

    public static void setJumpHeight(int value) {
        // 0 means the 51200 default, which is 200 px.
        if (value == 0) {
            jumpHeight = 51200;
            return;
        }
        jumpHeight = value;
    }

    private void handleDig() {
        if (isAnimDone()) {
            int col = MathUtil.fromFixed(posX) / 20;
            int row;
            int tile;
            // When the fall animation ends, the scan starts at the current row and stops at the
            // first tile 1 or 12. posY is then set to that cell's centre, so a player already on
            // such a tile stays in its row.
            for (row = MathUtil.fromFixed(posY) / 20; (tile = World.gridTile(col, row)) != 1 && tile != 12; row++) {
            }
            posY = MathUtil.toFixed(row * 20 + 10);
            // A fall judged fatal in changeState(21) restarts the level here.
            if (fatalFall) {
                World.restartLevel();
            } else {
                changeState(17);
            }
            stop();
            // The player returns to layer 20 without the upper flag 512, as on the lower level.
            setLayer(20);
            clearFlag(512);
        }
    }

    private void handleKnockback() {
        // Once slowDown(768) reports that the push has run out, a kind-23 knockback (58) continues
        // into knockdown state 16 and the others return to idle.
        if (slowDown(768)) {
            stop();
            if (state == 58) {
                changeState(16);
                return;
            }
            changeState(2);
        }
    }

    private void handleEscape() {
        if (sprite.isDone()) {
            velX = 0;
            velY = 0;
            probeTile();
            // After escaping onto a ladder the player is snapped the same way applyMovement snaps
            // a walk onto one: X kept for facing 6 or 2 on a west or east ladder, Y kept for
            // facing 0 or 4 on a north or south ladder, otherwise both axes centred.
            if (isOnLadder()) {
                int col = (posX >> 8) / 20;
                int row = (posY >> 8) / 20;
                if (GameObject.isLadderWest(tiles[8]) || GameObject.isLadderEast(tiles[8])) {
                    if (attrs[31] == 6) {
                        posX = col * 20 + 10 << 8;
                        ladderDir = 0;
                        changeState(51);
                        return;
                    }
                    if (attrs[31] == 2) {
                        posX = col * 20 + 10 << 8;
                        ladderDir = 0;
                        changeState(51);
                        return;
                    }
                }
                if (GameObject.isLadderNorth(tiles[8]) || GameObject.isLadderSouth(tiles[8])) {
                    if (attrs[31] != 0) {
                        if (attrs[31] != 4) {
                            posX = col * 20 + 10 << 8;
                            posY = row * 20 + 10 << 8;
                        } else {
                            posY = row * 20 + 10 << 8;
                        }
                    } else {
                        posY = row * 20 + 10 << 8;
                    }
                } else {
                    posX = col * 20 + 10 << 8;
                    posY = row * 20 + 10 << 8;
                }
                ladderDir = 0;
                changeState(51);
                return;
            }
            changeState(2);
            return;
        }
        applyMovement();
    }

    private void playReloadWalkAnim() {
        if (isGroupOne()) {
            playAnim(337, -1);
            return;
        }
        if (isGroupTwo()) {
            playAnim(342, -1);
            return;
        }
        if (isGroupThree()) {
            playAnim(342, -1);
            return;
        }
        if (isGroupFive()) {
            playAnim(382, -1);
        }
    }

    // moves ammo from the reserve into the current slot's charge
    private void reloadSlot() {
        // Fills up to the full charge from getSlotBase, limited by the reserve. Example: base 12,
        // charge 3 and reserve 5 move 5, leaving 8 charge and 0 reserve.
        int amount = getSlotBase() - getSlotCharge();
        if (getSlotReserve() < amount) {
            amount = getSlotReserve();
        }
        addSlotReserve(currentSlot, -amount);
        addSlotCharge(currentSlot, amount);
    }

    private void handleDeath() {
        velX = 0;
        velY = 0;
        pushX = 0;
        pushY = 0;
        // Motion stays frozen during the death animation. Revive items are only tried once it
        // ends.
        if (sprite.isDone()) {
            int total = 0;
            for (int item = 4; item <= 6; item++) {
                total += World.itemCount(item);
            }
            // The first available of items 4, 5 and 6 is consumed. It heals that item's percentage
            // of max health attrs[2] and starts its grace. Example: max 200 at rate 50 heals 100.
            if (total != 0) {
                if (World.itemCount(4) > 0) {
                    World.addItem(4, -1);
                    int heal = attrs[2] * World.smallReviveRate() / 100;
                    attrs[3] += heal;
                    startGrace(World.smallReviveGrace());
                } else if (World.itemCount(5) > 0) {
                    World.addItem(5, -1);
                    int heal = attrs[2] * World.mediumReviveRate() / 100;
                    attrs[3] += heal;
                    startGrace(World.mediumReviveGrace());
                } else if (World.itemCount(6) > 0) {
                    World.addItem(6, -1);
                    int heal = attrs[2] * World.largeReviveRate() / 100;
                    attrs[3] += heal;
                    startGrace(World.largeReviveGrace());
                }
            }
            // Positive health resumes play in idle. Otherwise campaign play uses World's revive
            // and other modes restart the level.
            if (attrs[3] > 0) {
                changeState(2);
                return;
            }
            if (World.isCampaign()) {
                World.reviveCampaign();
                return;
            }
            World.restartLevel();
        }
    }

    public final boolean isLeapState() {
        if (state != 22 && state != 23 && state != 24 && state != 25 && state != 26 && state != 27
                && state != 28 && state != 29 && state != 30) {
            return false;
        }
        return true;
    }

    public final void setOffset(int offX, int offY) {
        stepDx = offX;
        stepDy = offY;
    }

    private void beginLunge(int kind) {
        stepIndex = 0;
        stepCount = animLength();
        startX = posX;
        startY = posY;
        int facing = attrs[31];
        int tileX = MathUtil.fromFixed(posX) / 20;
        int tileY = MathUtil.fromFixed(posY) / 20;
        // Kind 6 is the upward lunge of state 23. Facing 0 scans upward to the first tile 12, and
        // facings 2 and 6 jump stepDx and stepDy cells. The target is set to a cell centre.
        if (kind == 6) {
            if (facing == 0) {
                int tile;
                do {
                    tileY--;
                } while ((tile = World.gridTile(tileX, tileY)) != 12);
            } else if (facing == 2 || facing == 6) {
                tileX += stepDx;
                tileY += stepDy;
            }
            if (facing == 0) {
                targetX = posX;
            } else if (facing == 2 || facing == 6) {
                targetX = MathUtil.toFixed(tileX * 20 + 10);
            }
            targetY = MathUtil.toFixed(tileY * 20 + 10);
        } else if (kind == 7) {
            if (facing == 4) {
                if (stepDy != 0) {
                    tileY += stepDy;
                } else {
                    int tile;
                    do {
                        tileY++;
                    } while ((tile = World.gridTile(tileX, tileY)) != 1);
                }
            } else if (facing == 2 || facing == 6) {
                tileX += stepDx;
                tileY += stepDy;
            }
            if (facing == 4) {
                targetX = posX;
            } else if (facing == 2 || facing == 6) {
                targetX = MathUtil.toFixed(tileX * 20 + 10);
            }
            targetY = MathUtil.toFixed(tileY * 20 + 10);
        } else if (kind == 8) {
            int tile;
            do {
                if (facing == 0) {
                    tileY--;
                } else if (facing == 4) {
                    tileY++;
                } else if (facing == 6) {
                    tileX--;
                } else if (facing == 2) {
                    tileX++;
                }
                tile = World.gridTile(tileX, tileY);
            } while ((!isLowerLayer() || tile != 1 && tile != 13) && (!isUpperLayer() || tile != 12 && tile != 13));
            if (facing != 0 && facing != 4) {
                if (facing == 6 || facing == 2) {
                    targetX = MathUtil.toFixed(tileX * 20 + 10);
                    targetY = posY;
                }
            } else {
                targetX = posX;
                targetY = MathUtil.toFixed(tileY * 20 + 10);
            }
        }
        // The control point lies midway in X and 40 px (10240) above the higher end. Example: ends
        // at y 100 and 60 px give a control y of 20 px.
        midX = (startX + targetX) / 2;
        midY = (startY < targetY ? startY : targetY) - 10240;
    }

    private void finishLandingUp() {
        if (isAnimDone()) {
            changeState(2);
        }
    }

    /**
     * State 25 hands over to the downward flight 26 and state 28 to the flight along 29 when their
     * wind-ups end. The landing states 24, 27 and 30 return to idle.
     */
    private void finishWindUpDown() {
        if (isAnimDone()) {
            changeState(26);
        }
    }

    private void finishLandingDown() {
        if (isAnimDone()) {
            changeState(2);
        }
    }

    private void finishWindUpAlong() {
        if (isAnimDone()) {
            changeState(29);
        }
    }

    private void finishLandingAlong() {
        if (isAnimDone()) {
            changeState(2);
        }
    }

    private void updateFlight() {
        if (GameObject.isLocked()) {
            return;
        }
        // Samples the curve at stepIndex / stepCount of MathUtil.bezierScale for stepIndex 0 to
        // stepCount. Only screenX and screenY are set from the result, and posX and posY are not
        // written here.
        if (stepIndex <= stepCount) {
            MathUtil.bezier(World.toScreenX(startX), World.toScreenY(startY), World.toScreenX(midX), World.toScreenY(midY),
                    World.toScreenX(targetX), World.toScreenY(targetY), stepIndex * MathUtil.bezierScale / stepCount);
            screenX = MathUtil.bezierX;
            screenY = MathUtil.bezierY;
            syncSprite();
            stepIndex++;
            return;
        }
        // The end of the upward flight moves the player onto the upper layer, with flag 512 and
        // layer 70, before landing in 24.
        if (state == 23) {
            setFlag(512);
            setLayer(70);
            changeState(24);
            return;
        }
        // The end of the downward flight returns to layer 20 and crushes every overlapping
        // visible, grounded enemy or turret. Turrets are stunned with 7.
        if (state == 26) {
            clearFlag(512);
            setLayer(20);
            changeState(27);
            for (int idx = 0; idx < World.objectCount; idx++) {
                GameObject obj;
                if (((obj = World.objects[idx]).kind == 1 && !obj.isHidden() && !obj.isAirborne() || obj.kind == 22)
                        && !GameObject.isDead(obj)) {
                    obj.updateBoxes(0);
                    if (!World.isEmptyBox(obj.hitBox) && World.overlaps(obj.hitBox, bounds)) {
                        if (obj.kind == 1) {
                            if (obj.isBoss()) {
                                obj.react(31);
                            } else {
                                // Non-boss enemies take crushDamage() - 100 and react with 15 when
                                // that is at most 0, or with 24 otherwise. Bosses only react with
                                // 31.
                                int crush = crushDamage() - 100;
                                obj.applyDamage(crush);
                                if (crush <= 0) {
                                    obj.react(15);
                                } else {
                                    obj.react(24);
                                }
                            }
                        } else if (obj.kind == 22) {
                            obj.stun(7);
                        }
                    }
                }
            }
            return;
        }
        if (state == 29) {
            changeState(30);
        }
    }

    final boolean isHoldingCrate() {
        if (groundObject != null && groundObject.kind == 30) {
            return true;
        }
        return false;
    }

    public final boolean isGrabbed() {
        if (carrier != null) {
            return true;
        }
        return false;
    }

    private void tickReady() {
        // State 123 is entered with health set to 0, so once its animation ends handleDeath runs
        // the revive-or-restart path.
        if (isAnimDone()) {
            holdAnim();
            handleDeath();
        }
    }

    private void updateSpawn() {
        if (GameObject.isLocked()) {
            return;
        }
        if (isAnimDone()) {
            holdAnim();
            updateBoxes(1);
            // When the spawn animation ends, the player moves to the bounds' bottom-centre if it
            // can stand there. Failing that it tries the halfway point, then halfway on X only,
            // then on Y only, and otherwise stays.
            int footX = GameObject.centerX(bounds);
            int footY = bounds[3];
            if (canStandAt(footX, footY)) {
                posX = footX;
                posY = footY;
            } else if (canStandAt((footX + posX) / 2, (footY + posY) / 2)) {
                posX = (footX + posX) / 2;
                posY = (footY + posY) / 2;
            } else if (canStandAt((footX + posX) / 2, posY)) {
                posX = (footX + posX) / 2;
            } else if (canStandAt(posX, (footY + posY) / 2)) {
                posY = (footY + posY) / 2;
            }
            changeState(2);
        }
    }

    final boolean isPhaseTwo() {
        if (phase == 2) {
            return true;
        }
        return false;
    }

    private void handleCollide() {
        if (sprite.isDone()) {
            goIdle(true);
        }
    }

    public final boolean isRolling() {
        if (state != 113 && state != 111 && state != 112) {
            return false;
        }
        return true;
    }

    final boolean isTumbling() {
        if (state == 114) {
            return true;
        }
        return false;
    }

    public final void updateSpellMenu() {
        if (World.player.state != 119) {
            return;
        }
        // Runs only in state 119. The menu animator advances here, and items are drawn only once
        // it shows frame 4.
        World.beginMenu(13);
        World.resetMenu(13);
        spellMenu.update(World.frameTime);
        spellMenu.step();
        if (spellMenu.getAnimation() != World.menuFrameId(13, 4)) {
            return;
        }
        // For each of 8 items: the chosen item plays its icon animation. Items 0–4 whose slot item
        // << 2 is stored are drawn with their ammo total. The rest, including items 5–7, are drawn
        // as placeholders.
        for (int item = 0; item < 8; item++) {
            if (spellIcon != null && !spellIcon.isDone() && selectedSpell == item) {
                spellIcon.update(World.frameTime);
                spellIcon.step();
            } else if (item <= 4 && findSlot(item << 2) != -1) {
                World.drawMenuItem(13, item + 13);
                int slot = item << 2;
                int index = indexOfSlot(slot);
                int total;
                // The total is charge plus reserve, with negatives shown as 0. It is written as
                // total / 10 followed by total % 10, so 7 shows 07 and 123 shows 123.
                if ((total = slotData[index * 3 + 2] + slotData[index * 3 + 1]) < 0) {
                    total = 0;
                }
                World.setMenuText(13, item + 37,
                        new StringBuffer().append(String.valueOf(total / 10)).append(String.valueOf(total % 10)).toString());
                World.drawMenuItem(13, item + 5);
            } else {
                World.drawMenuItem(13, item + 29);
            }
        }
    }

    public static boolean canOpenMenu() {
        if (World.player != null
                && (World.player.state == 2 || World.player.state == 6 || World.player.state == 51 || World.player.state == 45)
                && World.menuEnabled) {
            return true;
        }
        return false;
    }

    public static boolean canSwapMenu() {
        // Swapping is only offered in phase 2 and in idle, ladder or prone idle.
        if (World.player.phase == 2 && (World.player.state == 2 || World.player.state == 51 || World.player.state == 45)) {
            return true;
        }
        return false;
    }

    public static void showSpellMenu() {
        spellMenu.playAnimation(World.menuFrameIdFor(13, 3, 7), 1);
    }

    public static void clearSpell() {
        selectedSpell = -1;
    }

    private void handleSpellMenu() {
        // A key press picks a spell only while the menu shows frame 4 and nothing is chosen yet.
        // Masks 2, 1028, 8, 4112 and 8256 pick items 0–4, each needing its slot 0, 4, 8, 12 or 16
        // to be stored.
        if (spellMenu.getAnimation() == World.menuFrameIdFor(13, 4, 7)) {
            if (selectedSpell == -1) {
                if (World.keyPressed(2)) {
                    if (findSlot(0) != -1) {
                        selectedSpell = 0;
                        spellIcon = World.createAnimator(13, 21, false);
                        World.playSound(9);
                    }
                } else if (World.keyPressed(1028)) {
                    if (findSlot(4) != -1) {
                        selectedSpell = 1;
                        spellIcon = World.createAnimator(13, 22, false);
                        World.playSound(9);
                    }
                } else if (World.keyPressed(8)) {
                    if (findSlot(8) != -1) {
                        selectedSpell = 2;
                        spellIcon = World.createAnimator(13, 23, false);
                        World.playSound(9);
                    }
                } else if (World.keyPressed(4112)) {
                    if (findSlot(12) != -1) {
                        selectedSpell = 3;
                        spellIcon = World.createAnimator(13, 24, false);
                        World.playSound(9);
                    }
                } else if (World.keyPressed(8256) && findSlot(16) != -1) {
                    selectedSpell = 4;
                    spellIcon = World.createAnimator(13, 25, false);
                    World.playSound(9);
                }
            }
            // Once the chosen icon's animation ends, the menu plays frame 3 and the icon is
            // dropped.
            if (spellIcon != null && spellIcon.isDone() && selectedSpell != -1) {
                spellMenu.playAnimation(World.menuFrameIdFor(13, 3, 7), 1);
                spellIcon = null;
            }
        }
        // Frame 2 finishing moves to frame 4, and in tutorial mode also dismisses a visible popup.
        if (spellMenu.isDone() && spellMenu.getAnimation() == World.menuFrameIdFor(13, 2, 7)) {
            spellMenu.setAnimation(World.menuFrameIdFor(13, 4, 7));
            if (World.tutorialMode && World.popup != null && World.popup.visible) {
                World.popup.dismiss();
                return;
            }
        } else if (spellMenu.isDone() && spellMenu.getAnimation() == World.menuFrameIdFor(13, 3, 7)) {
            // Frame 3 finishing applies the pick the same way refreshSlots treats one slot. A slot
            // already stored keeps its triple and its old total moves into the reserve.
            if (selectedSpell >= 0 && selectedSpell <= 4) {
                World.player.selectSlot(selectedSpell << 2);
                int index = World.player.findSlot(World.player.currentSlot);
                int reserve = 0;
                if (index == -1) {
                    index = World.player.findFreeSlot();
                } else {
                    reserve = World.player.getSlotTotal();
                }
                World.player.storeSlot(World.player.currentSlot, index);
                if (reserve > 0) {
                    World.player.addSlotReserve(World.player.currentSlot, reserve);
                }
            }
            // changeState(119) saved the previous state in queuedState, so goIdle(true) brings a
            // prone player back to prone.
            if (World.player.state == 119) {
                World.player.goIdle(true);
                World.switchScreen(-4, -2, false);
                return;
            }
            World.switchScreen(-5, -2, false);
        }
    }

    public final void changeState(int newState) {
        // Exit effects run first: leaving the rolling or tumbling states while World.screenId is
        // -5 switches the screen back, and leaving state 59 stops sound channel 4. state is only
        // assigned at the very end, so every case still sees the old state.
        if ((isRolling() || isTumbling()) && newState != 113 && newState != 111 && newState != 112 && newState != 114
                && World.screenId == -5) {
            World.switchScreen(-4, -2, false);
        }
        if (state == 59 && newState != 59) {
            MathUtil.stopChannel(4);
        }
        switch (newState) {
            case 1:
            case 2:
                if (hasNoSlot()) {
                    playAnim(3, -1);
                } else if (isGroupOne()) {
                    playAnim(8, -1);
                } else if (isGroupTwo()) {
                    playAnim(13, -1);
                } else if (isGroupThree()) {
                    playAnim(277, -1);
                } else if (isGroupFour()) {
                    playAnim(317, -1);
                } else if (isGroupFive()) {
                    playAnim(352, -1);
                }
                // Idle entry also stops all motion after choosing the weapon's idle animation.
                stop();
                break;
            case 3:
                if (!hiding && !toggled) {
                    playWalkAnim();
                    break;
                }
                playAnim(53, -1);
                break;
            case 4:
                playAnim(183, 1);
                break;
            case 5:
                stop();
                playAnim(203, 1);
                // A dash sets 1536 on each moving axis of the facing, without tryMove's diagonal
                // scaling. Collisions and the first move run at once, on the frame of entry.
                switch (attrs[31]) {
                    case 0:
                        velY = -1536;
                        break;
                    case 1:
                        velX = 1536;
                        velY = -1536;
                        break;
                    case 2:
                        velX = 1536;
                        break;
                    case 3:
                        velX = 1536;
                        velY = 1536;
                        break;
                    case 4:
                        velY = 1536;
                        break;
                    case 5:
                        velX = -1536;
                        velY = 1536;
                        break;
                    case 6:
                        velX = -1536;
                        break;
                    case 7:
                        velX = -1536;
                        velY = -1536;
                        break;
                    default:
                        break;
                }
                resolveCollisions();
                applyMovement();
                break;
            case 6:
                playLockedAnim();
                break;
            case 7:
                // Strafing restarts its timer and faces the lock, if there is one.
                strafeTime = 0;
                if (lockTarget != null) {
                    faceActor(lockTarget);
                    playStrafeAnim();
                }
                break;
            case 8:
                playAnim(470, -1);
                stop();
                break;
            case 9:
                setFacingOnly(0);
                playAnim(471, -1);
                break;
            case 10:
                playAnim(473, 1);
                stop();
                break;
            case 12:
                playAnim(211, -1);
                chargeLevel = 50;
                stop();
                break;
            case 13:
                // Stat 29 is the countdown that state 13 drains. See the comment in that state.
                setStat(29, 100);
                break;
            case 14:
                playAnim(118, -1);
                stop();
                break;
            case 15:
                playAnim(133, 1);
                stop();
                break;
            case 16:
                playAnim(327, 1);
                stop();
                break;
            case 17:
                playAnim(332, 1);
                break;
            case 18:
                stop();
                playAnim(398, 1);
                World.playSound(14);
                break;
            case 19:
                playAnim(401, -1);
                break;
            case 20:
                stop();
                playAnim(404, 1);
                World.playSound(14);
                break;
            case 21: {
                playAnim(327, 1);
                stop();
                int frames = animLength();
                int col = MathUtil.fromFixed(posX) / 20;
                int row = MathUtil.fromFixed(posY) / 20;
                int tile;
                // The do-while skips the player's own row, so the ground is the first tile 1 or 12
                // strictly below.
                do {
                    row++;
                } while ((tile = World.gridTile(col, row)) != 1 && tile != 12);
                int groundY = MathUtil.toFixed(row * 20 + 10);
                // The fall speed is spread over the animation so landing matches its end: 40 px
                // (10240) over 20 frames is 512 per frame. A fall of jumpHeight or more sets
                // fatalFall, which makes handleDig restart the level.
                velY = (groundY - posY) / frames;
                if (groundY - posY >= jumpHeight) {
                    fatalFall = true;
                    break;
                }
                fatalFall = false;
                break;
            }
            case 22:
                playAnim(413, 1);
                stop();
                break;
            case 23:
                playAnim(416, 1);
                // beginLunge runs after playAnim because it reads the new animation's length as
                // its step count, and the same holds for states 26 and 29.
                beginLunge(6);
                break;
            case 24:
                playAnim(419, 1);
                break;
            case 25:
                playAnim(422, 1);
                stop();
                break;
            case 26:
                playAnim(425, 1);
                beginLunge(7);
                break;
            case 27:
                playAnim(428, 1);
                break;
            case 28:
                playAnim(422, 1);
                stop();
                break;
            case 29:
                playAnim(425, 1);
                beginLunge(8);
                break;
            case 30:
                playAnim(428, 1);
                break;
            case 31:
                playAnim(446, 1);
                break;
            case 32:
                playAnim(492, 1);
                break;
            case 33:
                playAnim(461, 1);
                break;
            case 36:
                playAnim(287, 1);
                spawnBeam();
                break;
            case 37:
                playAnim(292, 1);
                updateBeam();
                break;
            case 38: {
                playAnim(297, 1);
                // Relies on the linkedObject created by state 36's spawnBeam.
                int anim = linkedObject.animIndex(10, 0, attrs[31]);
                linkedObject.setAnim(anim, 1);
                break;
            }
            case 39:
                playAnim(452, 1);
                break;
            case 40:
                playAnim(455, 1);
                break;
            case 41:
                playAnim(458, 1);
                break;
            case 42:
                if (isGroupOne()) {
                    playAnim(262, 1);
                    break;
                }
                if (isGroupTwo()) {
                    playAnim(267, 1);
                    break;
                }
                if (isGroupThree()) {
                    playAnim(272, 1);
                    break;
                }
                if (isGroupFive()) {
                    playAnim(347, 1);
                }
                break;
            case 43:
                if (hasNoSlot()) {
                    playAnim(449, 1);
                    break;
                }
                if (isGroupOne()) {
                    playAnim(449, 1);
                    break;
                }
                if (isGroupTwo()) {
                    playAnim(449, 1);
                    break;
                }
                if (isGroupThree()) {
                    playAnim(449, 1);
                    break;
                }
                if (isGroupFour()) {
                    playAnim(449, 1);
                    break;
                }
                if (isGroupFive()) {
                    playAnim(449, 1);
                }
                break;
            case 45:
                stop();
                // Prone entry stops motion, and playProneAnim picks the facing from the open
                // directions.
                playProneAnim(440, -1);
                break;
            case 46:
                playProneAnim(443, -1);
                break;
            case 47:
                stop();
                break;
            case 48:
                playAnim(-1, -1);
                break;
            case 49:
                playAnim(-1, 1);
                break;
            case 50:
                playAnim(-1, -1);
                break;
            case 51:
                // faceAlongTile comes before playAnim because the animation index depends on the
                // facing. computeNeighbors refreshes the edge angles at once.
                faceAlongTile(probeTile());
                playAnim(-1, -1);
                computeNeighbors();
                break;
            case 52:
                playAnim(-1, -1);
                computeNeighbors();
                break;
            case 54:
                playAnim(-1, 1);
                break;
            case 56:
                stop();
                // falls through
            case 57:
                if (hasNoSlot()) {
                    playAnim(88, 1);
                } else if (isGroupOne()) {
                    playAnim(93, 1);
                } else if (isGroupTwo()) {
                    playAnim(98, 1);
                } else if (isGroupThree()) {
                    playAnim(98, 1);
                } else if (isGroupFour()) {
                    playAnim(98, 1);
                } else if (isGroupFive()) {
                    playAnim(98, 1);
                }
                break;
            case 58:
                playAnim(327, 1);
                break;
            case 60:
                playAnim(-1, -1);
                World.stealthTimer = 0;
                break;
            case 65:
                velX = 0;
                velY = 0;
                pushX = 0;
                pushY = 0;
                // The reload stance uses the ladder animation at height 5120 when on a ladder,
                // unless coming from state 118, which this test reads as the old state. Otherwise
                // it uses the weapon's standing reload at 12800.
                probeTile();
                if (isOnLadder() && state != 118) {
                    zLevel = 5120;
                    playAnim(-1, 1);
                    break;
                }
                zLevel = 12800;
                if (isGroupOne()) {
                    playAnim(168, -1);
                    break;
                }
                if (isGroupTwo()) {
                    playAnim(173, -1);
                    break;
                }
                if (isGroupThree()) {
                    playAnim(173, -1);
                    break;
                }
                if (isGroupFive()) {
                    playAnim(377, -1);
                }
                break;
            case 66:
                playReloadWalkAnim();
                break;
            case 67:
                playAnim(158, 1);
                // The state the player died in is kept in queuedState.
                queuedState = state;
                break;
            case 68:
                stop();
                if (isProne()) {
                    playProneAnim(440, -1);
                    break;
                }
                playAnim(3, -1);
                break;
            case 69:
                // Path walking faces the path destination and plays the plain walk animation.
                // State 69 repeats this each frame.
                setFacing(GameObject.facingFromAngle(MathUtil.atan2(path.destX - posX, path.destY - posY)));
                playAnim(58, -1);
                break;
            case 74:
                stop();
                setFlag(512);
                playAnim(-1, 1);
                break;
            case 75:
                stop();
                setFlag(512);
                playAnim(-1, 1);
                break;
            case 76:
                stop();
                setFlag(512);
                playAnim(-1, 1);
                break;
            case 79:
                stop();
                break;
            case 82:
                playAnim(-1, -1);
                break;
            case 83:
                stop();
                playAnim(-1, 1);
                break;
            case 84:
                stop();
                playAnim(-1, 1);
                break;
            case 85:
                stop();
                playAnim(188, 1);
                break;
            case 100:
                stop();
                playAnim(-1, 1);
                break;
            case 101:
                stop();
                playAnim(-1, 1);
                break;
            case 102:
                stop();
                playAnim(-1, 1);
                break;
            case 110:
                World.showHint(11);
                break;
            case 111:
                playAnim(-1, 1);
                break;
            case 112:
                playAnim(-1, 1);
                break;
            case 113:
                playAnim(-1, -1);
                break;
            case 119:
                // The previous state is kept so leaving the menu through goIdle(true) can return
                // to prone. The menu animator is recreated on every entry.
                queuedState = state;
                selectedSpell = -1;
                spellMenu = World.createAnimator(13, 2, false);
                if (World.tutorialMode) {
                    World.tutorialPending = false;
                }
                break;
            case 120:
                playAnim(237, 1);
                break;
            case 121:
                playAnim(242, -1);
                stop();
                break;
            case 122:
                playAnim(252, 1);
                break;
            case 123:
                // Health is forced to 0, so the ready state that follows runs handleDeath's
                // revive-or-restart path.
                attrs[3] = 0;
                playAnim(247, 1);
                break;
            case 124:
                playAnim(257, 1);
                break;
            default:
                break;
        }
        state = newState;
    }

    /**
     * Runs once per frame. Timers and sprites advance even while a dialog is open. The dialog
     * return comes before input handling. The pause, cutscene and visibility return comes after
     * graceFrames is lowered, so the grace keeps running while paused.
     */
    public final void tickFrame(boolean visibleOnly) {
        // These timers are static, so each Player whose tickFrame runs lowers them once.
        if (stunTimer > 0) {
            stunTimer--;
        }
        if (slowTimer > 0) {
            slowTimer--;
        }
        if (cooldownTimer > 0) {
            cooldownTimer--;
        }
        baseUpdate();
        lastY = posY;
        if (attrs[33] > 0) {
            attrs[33]--;
        }
        if (attrs[34] > 0) {
            attrs[34]--;
        }
        if (sprite != null) {
            sprite.update(World.frameTime);
        }
        if (overlay != null) {
            overlay.update(World.frameTime);
        }
        if (fxSprite != null) {
            fxSprite.update(World.frameTime);
        }
        if (extraSprite != null) {
            extraSprite.update(World.frameTime);
        }
        // Carrying in state 59 keeps ticking through an open dialog.
        if (World.dialog != null && World.dialog.isOpen() && !isCarryingItem()) {
            return;
        }
        if (emitter != null) {
            emitter.tick();
            if (!emitter.isAlive()) {
                emitter = null;
            }
        }
        if (!firstTick) {
            World.clearKeys(16350);
        }
        graceFrames--;
        if (graceFrames <= 0) {
            graceFrames = 0;
        }
        if (visibleOnly && !isVisibleNow() || World.paused || World.inCutscene) {
            return;
        }
        // The pending facing is cleared each frame, so only a setFacing in this frame shows
        // through getPendingFacing.
        attrs[32] = -1;

        // Idle reload: in states 2 and 6 with no lock, a partly empty slot reloads after 32
        // consecutive frames (idleFrames, which any hit resets). Restock: an empty slot with
        // reserve reloads at once outside the listed states.
        boolean reloadCheck = (state == 2 || state == 6) && lockTarget == null && getSlotReserve() > 0
                && getSlotCharge() < getSlotBase();
        boolean restockCheck = state != 0 && state != 65 && state != 66 && state != 35 && state != 67
                && state != 14 && state != 15 && state != 12 && state != 13 && state != 5
                && state != 31 && getSlotReserve() > 0 && getSlotCharge() <= 0;
        if (reloadCheck) {
            reloadCheck = ++idleFrames >= 32;
        } else {
            idleFrames = 0;
        }
        // Busy states 118, 120–122, 124, 8, 9, 11, 57 and 58 reload instantly without animation.
        // Other states stop, set queuedState, and enter the reload stance 65 with the overlay
        // animation.
        if (reloadCheck || restockCheck) {
            World.playSound(15);
            if (state != 118 && state != 120 && state != 121 && state != 122 && state != 124
                    && state != 8 && state != 9 && state != 11 && state != 57 && state != 58) {
                velX = 0;
                velY = 0;
                if (state == 118) {
                    queuedState = 118;
                } else if (state == 51) {
                    queuedState = 51;
                } else {
                    queuedState = 2;
                }
                changeState(65);
                // The overlay is created on first use, or switched back to sprite set 12 if it was
                // showing another sheet.
                if (overlay == null) {
                    overlay = new Animator(World.spriteSets[12], screenX, screenY);
                } else if (overlay.getSheet() != World.spriteSets[12]) {
                    overlay.setSheet(World.spriteSets[12]);
                }
                updateScreenPos();
                overlay.setPosition(screenX, screenY);
                overlay.playAnimation(31, 1);
                // The reload countdown comes from the weapon row. Example: 20 leads states 65 and
                // 66 to reload on the 21st decrement.
                attrs[28] = getSlotRange();
            } else {
                reloadSlot();
            }
        }

        if (isStatusActive()) {
            for (int idx = 0; idx < World.projectileCount; idx++) {
                GameObject shot;
                // Only live shots (state not 2) of the listed types are tested against the player.
                if ((shot = World.projectiles[idx]) != null && shot.state != 2 && (shot.attrs[0] == 8 || shot.attrs[0] == 5
                        || shot.attrs[0] == 16 || shot.attrs[0] == 9 || shot.attrs[0] == 11 || shot.attrs[0] == 20
                        || shot.attrs[0] == 21 || shot.attrs[0] == 22 || shot.attrs[0] == 23 || shot.attrs[0] == 7
                        || shot.attrs[0] == 29)) {
                    // a shot from above is stopped when it comes in between the two ladder edges
                    boolean blocked;
                    // Only shots above the player's zLevel can be stopped. edgeAngleA and edgeAngleB
                    // are refreshed by computeNeighbors in the ladder states.
                    if (shot.zLevel > zLevel) {
                        int heading = shot.attrs[16];
                        int from = edgeAngleA;
                        int to = edgeAngleB;
                        // Headings wrap at 256, so adding 128 reverses the shot's heading to point
                        // back at its source. When the edge range wraps past 0, all three values
                        // are turned half a turn so a plain between-test works. Example: from 240,
                        // to 20 and incoming 250 become 112, 148 and 122, which is blocked.
                        int incoming = (heading + 128) % 256;
                        if (from > to) {
                            from = (from + 128) % 256;
                            to = (to + 128) % 256;
                            incoming = (incoming + 128) % 256;
                        }
                        blocked = incoming > from && incoming < to;
                    } else {
                        blocked = false;
                    }
                    if (!blocked) {
                        // Types 29 and 7 test a shifted, refreshed hit box by overlap. All other
                        // types use World.hitsBox. Either way a hit damages the player and kills
                        // the shot.
                        if (shot.attrs[0] != 29 && shot.attrs[0] != 7) {
                            if (World.hitsBox(shot, hitBox)) {
                                takeHit(shot, GameObject.damageOf(shot.attrs[0]), 0);
                                shot.state = 2;
                                // A player holding a crate also sets the shot's attrs[19] to 3.
                                if (isHoldingCrate()) {
                                    shot.attrs[19] = 3;
                                }
                            }
                        } else {
                            shot.hitBox = World.shiftBox(shot.hitBox);
                            shot.updateBoxes(0);
                            if (World.overlaps(shot.hitBox, hitBox)) {
                                takeHit(shot, GameObject.damageOf(shot.attrs[0]), 0);
                                shot.state = 2;
                            }
                        }
                    }
                }
            }
        }
        // The lock indicator is reset each frame outside the aiming states (2 unless playing -1,
        // 6, 7, 9, 11, 35, 51 and 56) and while rolling or holding a crate.
        if ((state != 2 || state == 2 && isPlayingAnim(-1)) && state != 6 && state != 9 && state != 7 && state != 35
                && state != 11 && state != 56 && state != 51 && !isRollingOrHolding()) {
            World.resetLockIndicator(0);
        }
        // No targeting happens while holding a crate or in state 113.
        if (!isHoldingCrate() && state != 113) {
            if (shouldSeekTarget()) {
                search: {
                    // The list is rebuilt each search from objects that pass isValidTarget,
                    // keeping at most 10.
                    for (int n = 0; n < 10; n++) {
                        nearbyTargets[n] = null;
                    }
                    int found = 0;
                    for (int idx = 0; idx < World.objectCount; idx++) {
                        GameObject candidate = World.objects[idx];
                        if (isValidTarget(candidate)) {
                            nearbyTargets[found++] = candidate;
                            if (found >= 10) {
                                break;
                            }
                        }
                    }
                    // nearest targets first
                    for (int first = 0; first < 9 && nearbyTargets[first] != null; first++) {
                        // A selection sort by distance that stops at the first null, so the list
                        // stays packed from index 0.
                        for (int second = first + 1; second < 10 && nearbyTargets[second] != null; second++) {
                            int firstDist = World.distanceBetween(this, nearbyTargets[first]);
                            int secondDist;
                            if ((secondDist = World.distanceBetween(this, nearbyTargets[second])) < firstDist) {
                                GameObject swap = nearbyTargets[first];
                                nearbyTargets[first] = nearbyTargets[second];
                                nearbyTargets[second] = swap;
                            }
                        }
                    }
                    // A chosen cursor survives while it still points somewhere. If its entry is
                    // gone it steps back to the nearest earlier entry, and the lock follows it.
                    if (targetCursor != -1 && !isMovingBlocked()) {
                        if (nearbyTargets[targetCursor] == null) {
                            while (--targetCursor != -1 && nearbyTargets[targetCursor] == null) {
                            }
                        }
                        if (targetCursor != -1 && lockTarget != nearbyTargets[targetCursor]) {
                            lockTarget = nearbyTargets[targetCursor];
                        }
                    }
                    // The cursor is dropped when the lock is missing, off screen or no longer
                    // valid. A live cursor ends the search here with aimAngle toward it.
                    if (lockTarget != null && !lockTarget.isOnScreen(0) || lockTarget == null || !isValidTarget(lockTarget)) {
                        targetCursor = -1;
                    }
                    if (targetCursor != -1) {
                        aimAngle = angleTo(lockTarget, 0, 0);
                        break search;
                    }
                    GameObject previous = null;
                    if (lockTarget != null) {
                        previous = lockTarget;
                    } else {
                        World.resetLockIndicator(0);
                    }
                    // The previous lock is kept only while isMovingBlocked and it is still on
                    // screen and valid. Otherwise a new nearest target is picked.
                    if (!isMovingBlocked() || lockTarget != null && (!lockTarget.isOnScreen(0) || !isValidTarget(lockTarget))) {
                        lockTarget = null;
                    }
                    // The search radius is 320, or 140 for group three and 100 while carrying.
                    // Each accepted candidate shrinks the radius to its own distance, so the
                    // nearest one in range wins.
                    int range = 320;
                    if (isGroupThree()) {
                        range = 140;
                    }
                    if (isCarryingItem()) {
                        range = 100;
                    }
                    for (int idx = 0; idx < World.objectCount; idx++) {
                        GameObject candidate;
                        if ((candidate = World.objects[idx]) != null && isValidTarget(candidate)) {
                            int originX = posX;
                            int originY = posY;
                            if (isCarryingItem()) {
                                originX = World.cameraX + 120 << 8;
                                originY = World.cameraY + 160 << 8;
                            }
                            int dist;
                            int score;
                            if ((dist = World.distance(candidate.posX, candidate.posY, originX, originY)) > range) {
                                score = -1;
                            } else {
                                int maxAngle = MathUtil.degToAngle(180);
                                candidateAngle = angleTo(candidate, 0, 0);
                                score = !isCarryingItem() && MathUtil.atan2(MathUtil.jitter(0), MathUtil.jitter(0)) > maxAngle ? -1 : dist;
                            }
                            if (score != -1 && (!isMovingBlocked() || lockTarget == null || !isValidTarget(lockTarget))) {
                                lockTarget = candidate;
                                range = score;
                                aimAngle = candidateAngle;
                            }
                            if (lockTarget == candidate) {
                                aimAngle = candidateAngle;
                            }
                        }
                    }
                    // A changed lock resets the indicator so it redraws on the new target.
                    if (lockTarget != null && previous != lockTarget) {
                        World.resetLockIndicator(0);
                    }
                }
            } else if (isNotStaticState()) {
                lockTarget = null;
            }
            // The 262144 press cycles targets. It advances the cursor, wrapping to 0 past the end
            // or at a gap. If that entry is already the lock it moves one more, and the indicator
            // is reset.
            if (shouldSeekTarget() && World.keyPressed(262144)) {
                if (nearbyTargets[0] != null) {
                    if (++targetCursor >= 10 || nearbyTargets[targetCursor] == null) {
                        targetCursor = 0;
                    }
                    if (lockTarget != nearbyTargets[targetCursor]) {
                        lockTarget = nearbyTargets[targetCursor];
                    } else if (++targetCursor < 10 && nearbyTargets[targetCursor] != null) {
                        lockTarget = nearbyTargets[targetCursor];
                    }
                    aimAngle = angleTo(lockTarget, 0, 0);
                    World.resetLockIndicator(0);
                }
            }
        }
        updateStatus();
        // Only walking and strafing keep a slide direction across frames.
        if (state != 3 && state != 7) {
            moveDir = 0;
        }
        // Rage refills 100 energy per frame, or 200 while firing at a lock in state 35, up to the
        // 96000 cap.
        if (rageMode && attrs[11] < 96000) {
            if (state == 35 && lockTarget != null) {
                addEnergy(200);
            } else {
                addEnergy(100);
            }
        }
        if (state != 67) {
            // At or below 20% of max health World.warnLow(5) runs each frame.
            if (attrs[3] <= attrs[2] / 5) {
                World.warnLow(5);
            }
            // Every 16th frame the pool, plus the modeA-4 bonus, is paid in one go: attrs[24]
            // becomes the whole pool, so the lines below empty it. Healing stops at max health,
            // and the pool is cleared once health is full.
            if (MathUtil.frameCounter % 16 == 0) {
                int regen = attrs[23];
                int bonus = 0;
                if (World.player.modeA == 4) {
                    bonus = World.regenBonus();
                }
                attrs[23] = regen + bonus;
                attrs[24] = attrs[23];
            }
            if (attrs[23] > 0) {
                if (MathUtil.frameCounter % 16 == 0) {
                    World.playSound(13);
                }
                attrs[23] -= attrs[24];
                attrs[3] += attrs[24];
                if (attrs[3] >= attrs[2]) {
                    attrs[3] = attrs[2];
                }
                if (attrs[3] == attrs[2] || attrs[23] < 0) {
                    attrs[23] = 0;
                }
            }
        }
        // Frozen drains attrs[12] from 720 by 1 per frame. At 0, health loses 10 per frame outside
        // god mode, and reaching 0 health enters death and unfreezes.
        if (frozen) {
            addTurnRate(-1);
            if (MathUtil.frameCounter % 10 == 0) {
                World.warnLow(5);
            }
            if (attrs[12] <= 0) {
                if (!World.godMode) {
                    attrs[3] -= 10;
                }
                if (attrs[3] <= 0) {
                    changeState(67);
                    setFrozen(false);
                }
            }
        }
        // attrs[14] holds the units back after filling. Once it goes negative, units rise by 2 per
        // frame in state 40 and fall by 1 in every other state.
        if (--attrs[14] < 0) {
            if (state == 40) {
                addUnits(2);
            } else {
                addUnits(-1);
            }
        }
        // At or below 25% of max health the first of items 0–3 is used automatically, healing its
        // percentage of max. Example: max 200 at rate 30 heals 60. Item 3 also starts a grace, and
        // health is capped at max.
        if (attrs[3] <= attrs[2] / 4) {
            int total = 0;
            for (int item = 0; item <= 3; item++) {
                total += World.itemCount(item);
            }
            if (total != 0) {
                if (World.itemCount(0) > 0) {
                    World.addItem(0, -1);
                    int heal = attrs[2] * World.smallPotionRate() / 100;
                    attrs[3] += heal;
                } else if (World.itemCount(1) > 0) {
                    World.addItem(1, -1);
                    int heal = attrs[2] * World.mediumPotionRate() / 100;
                    attrs[3] += heal;
                } else if (World.itemCount(2) > 0) {
                    World.addItem(2, -1);
                    int heal = attrs[2] * World.largePotionRate() / 100;
                    attrs[3] += heal;
                } else if (World.itemCount(3) > 0) {
                    World.addItem(3, -1);
                    int heal = attrs[2] * World.elixirRate() / 100;
                    attrs[3] += heal;
                    startGrace(World.elixirGrace());
                }
                if (attrs[3] >= attrs[2]) {
                    attrs[3] = attrs[2];
                }
            }
        }
        lastY = 0;
        switch (state) {
            case 0:
                // State 0 runs the full level initialisation, which leaves the player in state 2.
                initLevel();
                break;
            case 2:
            case 8:
                // Idle states 2 and 8 share one handler, and firing from 8 goes to state 9 instead
                // of a combo.
                zLevel = 12800;
                if (pollHold()) {
                    if (chaseTarget != null) {
                        changeState(43);
                    } else if (!hasNoSlot()) {
                        stop();
                        World.clearKeys(16416);
                        if (state == 8) {
                            changeState(9);
                        } else {
                            startCombo(state);
                        }
                    }
                } else if (state != 8 && !touchesStopObject() && World.keyHeld(16350)) {
                    World.resetLockIndicator(0);
                    probeTile();
                    if (!touchesStopObject() && World.keyDoubleTapped(16350)) {
                        faceInput();
                        changeState(5);
                        break;
                    }
                    if (isPassable(tiles[8])) {
                        faceInput();
                        playAnim(58, -1);
                        changeState(3);
                    }
                } else if (!World.keyPressed(524288) && World.keyPressed(1)) {
                    startModeAction();
                }
                // Having a lock switches idle to locked idle 6, or 9 from state 8.
                if (lockTarget != null) {
                    if (state == 8) {
                        changeState(9);
                        break;
                    }
                    changeState(6);
                }
                break;
            case 3:
                zLevel = 12800;
                // Walking falls back to idle when the keys are released. Firing while walking
                // stops first and starts a combo that returns to idle.
                tryMove(2);
                if (pollHold() && !hasNoSlot()) {
                    velX = 0;
                    velY = 0;
                    startCombo(2);
                }
                break;
            case 4: {
                // State 4 pushes 1536 in the facing each frame and chains into the dash when its
                // animation ends.
                if (sprite.isDone()) {
                    changeState(5);
                    break;
                }
                int facing;
                if ((facing = getFacing()) == 0) {
                    velY = -1536;
                } else if (facing == 4) {
                    velY = 1536;
                } else if (facing == 6) {
                    velX = -1536;
                } else if (facing == 2) {
                    velX = 1536;
                }
                resolveCollisions();
                applyMovement();
                break;
            }
            case 5: {
                if (sprite.isDone()) {
                    changeState(2);
                    break;
                }
                int facing = getFacing();
                // The dash adds a push of 512 in its facing on the axis that is moving. Each axis
                // is then capped so velocity plus push equals 3072. Example: with push 512, velX
                // becomes 2560. A moving platform halves the dash, and a stop object cancels it.
                if (velY != 0) {
                    if (facing != 0 && facing != 7 && facing != 1) {
                        if (facing == 4 || facing == 5 || facing == 3) {
                            pushY = 512;
                        }
                    } else {
                        pushY = -512;
                    }
                } else if (velX != 0) {
                    if (facing != 6 && facing != 7 && facing != 5) {
                        if (facing == 2 || facing == 1 || facing == 3) {
                            pushX = 512;
                        }
                    } else {
                        pushX = -512;
                    }
                }
                if (groundObject != null && groundObject.kind == 4 && groundObject.isMoving()) {
                    velX >>= 1;
                    velY >>= 1;
                }
                if (velX < -3072 || velX > 3072) {
                    velX = (velX < 0 ? -3072 : 3072) - pushX;
                }
                if (velY < -3072 || velY > 3072) {
                    velY = (velY < 0 ? -3072 : 3072) - pushY;
                }
                if (touchesStopObject()) {
                    stop();
                }
                resolveCollisions();
                applyMovement();
                break;
            }
            case 6:
            case 9:
                // Locked idle keeps facing the lock with the weapon's aiming animation.
                if (lockTarget != null) {
                    faceActor(lockTarget);
                    playLockedAnim();
                }
                if (pollHold()) {
                    if (chaseTarget != null) {
                        changeState(43);
                        break;
                    }
                    startCombo(state);
                    break;
                }
                // Walking with an enemy lock strafes in state 7. Walking with any other lock, or
                // none, uses state 3.
                if (state != 9 && !touchesStopObject() && World.keyHeld(16350)) {
                    probeTile();
                    if (!touchesStopObject() && World.keyDoubleTapped(16350)) {
                        faceInput();
                        changeState(5);
                        break;
                    }
                    if (isPassable(tiles[8])) {
                        faceInput();
                        if (lockTarget != null && GameObject.isEnemyKind(lockTarget.kind)) {
                            changeState(7);
                            break;
                        }
                        changeState(3);
                    }
                    break;
                }
                if (!World.keyPressed(524288) && World.keyPressed(1)) {
                    startModeAction();
                }
                break;
            case 7:
                zLevel = 12800;
                // Strafing moves with the keys while facing the lock. A fire press starts a combo
                // that returns to 6, and strafing falls back to walking once strafeTime reaches
                // 1500 or the player leaves isOnScreen(3).
                tryMove(6);
                if (lockTarget != null) {
                    faceActor(lockTarget);
                    playStrafeAnim();
                }
                if (isFirePressed()) {
                    velX = 0;
                    velY = 0;
                    startCombo(6);
                }
                strafeTime += MathUtil.deltaTime;
                if (strafeTime < 1500 && isOnScreen(3)) {
                    break;
                }
                changeState(3);
                break;
            case 10:
                if (isAnimDone()) {
                    // Putting the weapon away ends with no slot selected, in unarmed idle 8.
                    selectSlot(-1);
                    changeState(8);
                }
                break;
            case 11:
            case 35: {
                // Animation id 3 means the player is already back in the unarmed idle pose, so the
                // shot is abandoned.
                if (isPlayingAnim(3)) {
                    changeState(2);
                    break;
                }
                // On the last frame, holding fire with charge left chains another shot. Otherwise
                // the player returns to queuedState, or idle when none was stored.
                if (frameIndex() == frameCount() - 1) {
                    if (pollHold() && getSlotCharge() > 0) {
                        startCombo(queuedState);
                        break;
                    }
                    if (queuedState < 0) {
                        queuedState = 2;
                    }
                    changeState(queuedState);
                    queuedState = -1;
                    break;
                }
                if (lockTarget != null) {
                    lastAngle = angleTo(lockTarget, 0, 0);
                }
                updateBoxes(2);
                if (!World.hasNoCursor()) {
                    faceActor(World.cursor);
                }
                // Every frame with a non-empty attack box fires one projectile and spends the
                // charge per shot. The shot is aimed by lastAngle, or at the cursor from the
                // attack box when the lock is a kind-1 enemy.
                if (!World.isEmptyBox(attackBox)) {
                    int angle = lastAngle;
                    if (lockTarget != null && lockTarget.kind == 1) {
                        angle = MathUtil.atan2(World.cursor.posX - attackBox[0], World.cursor.posY - attackBox[1]);
                    }
                    GameObject shot;
                    // The shot gets flag 512 when either the lock or the player has it, the same
                    // flag initLevel gives pets on the upper layer.
                    if (lockTarget != null && (lockTarget.hasFlag(512) || hasFlag(512))) {
                        shot = World.fireProjectile(getAttackStyle(), angle, attackBox[0], attackBox[1], attackPower(), posX,
                                posY, true, 0, flags | 0x200, lockTarget);
                    } else {
                        shot = World.fireProjectile(getAttackStyle(), angle, attackBox[0], attackBox[1], attackPower(), posX,
                                posY, true, 0, flags, lockTarget);
                    }
                    shot.owner = this;
                    addSlotCharge(getSelectedSlot(), -getChargePerShot());
                }
                break;
            }
            case 12: {
                // State 12 acts only while frozen. A ladder-like link of kind 116 provides hook
                // point 3. The gauge falls 5 per frame and rises 20 per fire press, and when it
                // empties the player is pulled toward the hook at 1024.
                if (frozen) {
                    ensureLink(116);
                    int hookX = linkedObject.pointX(3);
                    int hookY = linkedObject.pointY(3);
                    chargeLevel -= 5;
                    if (isFirePressed()) {
                        chargeLevel += 20;
                    }
                    if (chargeLevel < 0) {
                        chargeLevel = 0;
                    } else if (chargeLevel > 100) {
                        chargeLevel = 100;
                    }
                    if (chargeLevel == 0) {
                        pullToward(hookX, hookY, 1024);
                    }
                    updateBoxes(0);
                    // Touching the link's draw box sets stat 30, the drain rate of state 13, to
                    // the distance / 20 clamped to 10–100. It then enters state 13.
                    if (World.overlaps(hitBox, linkedObject.drawBox)) {
                        setStat(30, World.clamp(World.distance(pointX(0), pointY(0), linkedObject.pointX(3),
                                linkedObject.pointY(3)) / 20, 10, 100));
                        changeState(13);
                    }
                    // The player faces away from the hook.
                    setFacingOnly((GameObject.directionOf(hookX - posX, hookY - posY) + 4) % 8);
                    playAnim(211, -1);
                    break;
                }
                changeState(17);
                break;
            }
            case 13: {
                if (frozen) {
                    // Once caught, the pull continues at 2048 while frozen.
                    pullToward(linkedObject.pointX(3), linkedObject.pointY(3), 2048);
                }
                // Stat 29 starts at 100 and drops by stat 30 each frame, never below 1. The check
                // uses the value before the drop, so the level restarts on the frame after it
                // reaches 1.
                int remaining = getStat(29);
                int rate;
                if ((rate = getStat(30)) != 0) {
                    setStat(29, World.clamp(remaining - rate, 1, 100));
                }
                if (remaining <= 1) {
                    World.restartLevel();
                }
                break;
            }
            case 14:
                // Grab state 14 lasts while the lock is alive and in state 21. Otherwise the lock
                // is dropped and the player returns to idle.
                if (!GameObject.isDead(lockTarget) && lockTarget.state == 21) {
                    break;
                }
                lockTarget = null;
                changeState(2);
                break;
            case 15:
                updateBoxes(2);
                // Each frame with a non-empty attack box grabs the lock. The state ends with the
                // animation and drops the lock.
                if (!World.isEmptyBox(attackBox) && lockTarget != null) {
                    lockTarget.grabbedBy(this);
                }
                if (isAnimDone()) {
                    World.resetLockIndicator(0);
                    changeState(2);
                    lockTarget = null;
                }
                break;
            case 16:
                handleWait();
                break;
            case 17:
                if (isAnimDone()) {
                    changeState(2);
                }
                break;
            case 18:
                if (isAnimDone()) {
                    changeState(19);
                }
                break;
            case 19: {
                velX = 0;
                velY = 0;
                int speedX = chooseSpeedX();
                int speedY = chooseSpeedY();
                // Holding fire moves along the facing with collisions, ignoring collisionSnap's
                // sliding.
                if (pollHold()) {
                    collisionSnap = false;
                    probeTile();
                    if (isPassable(tiles[8])) {
                        if (attrs[31] == 0) {
                            velY = -speedY;
                        } else if (getFacing() == 4) {
                            velY = speedY;
                        } else if (getFacing() == 6) {
                            velX = -speedX;
                        } else if (getFacing() == 2) {
                            velX = speedX;
                        }
                        resolveCollisions();
                        applyMovement();
                    }
                    break;
                }
                // Without a turn key, holding 1028 raises elevation and holding 2304 lowers it, by
                // 768 per frame within 0–10240. A key-1 press leaves through state 20.
                if (!World.keyPressed(4112) && !World.keyPressed(8256)) {
                    if (!World.keyHeld(1028) && !World.keyHeld(2304)) {
                        if (World.keyPressed(1)) {
                            changeState(20);
                        }
                        break;
                    }
                    if (World.keyHeld(1028)) {
                        elevation += 768;
                        if (elevation >= 10240) {
                            elevation = 10240;
                        }
                        break;
                    }
                    if (World.keyHeld(2304)) {
                        elevation -= 768;
                        if (elevation <= 0) {
                            elevation = 0;
                        }
                    }
                    break;
                }
                // A 4112 press turns two facing steps counterclockwise and an 8256 press two steps
                // clockwise. Example: facing 0 with 4112 becomes 6.
                int facing = getFacing();
                if (World.keyPressed(4112)) {
                    facing = (facing + 8 - 2) % 8;
                } else if (World.keyPressed(8256)) {
                    facing = (facing + 2) % 8;
                }
                setFacing(facing);
                playAnim(401, -1);
                break;
            }
            case 20:
                if (isAnimDone()) {
                    changeState(2);
                }
                break;
            case 21:
                handleDig();
                break;
            case 22:
                if (isAnimDone()) {
                    changeState(23);
                }
                break;
            case 23:
            case 26:
            case 29:
                updateFlight();
                break;
            case 24:
                finishLandingUp();
                break;
            case 25:
                finishWindUpDown();
                break;
            case 27:
                finishLandingDown();
                break;
            case 28:
                finishWindUpAlong();
                break;
            case 30:
                finishLandingAlong();
                break;
            case 31:
                // Each frame with a non-empty attack box spends 32000 energy outside god mode and
                // triggers rage at the lock or at the player.
                updateBoxes(2);
                if (!World.isEmptyBox(attackBox)) {
                    World.playSound(21);
                    if (!World.godMode) {
                        addEnergy(-32000);
                    }
                    if (lockTarget != null) {
                        World.triggerRage(lockTarget.posX, lockTarget.posY);
                    } else {
                        World.triggerRage(posX, posY);
                    }
                }
                if (isAnimDone()) {
                    changeState(2);
                }
                break;
            case 32:
                updateBoxes(2);
                // The tether is released on the first active frame by playing animation 9 on it
                // once.
                if (!World.isEmptyBox(attackBox) && tetherTarget != null) {
                    tetherTarget.setAnim(9, 1);
                    tetherTarget = null;
                }
                if (isAnimDone()) {
                    changeState(2);
                }
                break;
            case 33:
                // The point is only spent, and the effect spawned, when the animation ends. The
                // effect goes one layer below the player and takes the upper flag when the player
                // is on the upper layer.
                if (isAnimDone()) {
                    World.playSound(10);
                    if (!World.godMode) {
                        addPoints(-1);
                    }
                    GameObject effect;
                    (effect = World.createEffect(posX, posY, 35, 4)).startAnim(4, -1);
                    effect.setFlag(4);
                    if (isUpperLayer()) {
                        effect.setFlag(512);
                    }
                    effect.setLayer(getLayer() - 1);
                    changeState(2);
                }
                break;
            case 34: {
                // Continuous fire needs both fire and the 16350 mask held. It moves with tryMove
                // and keeps the aiming animation running.
                if (pollHold() && World.keyHeld(16350)) {
                    tryMove(state);
                    if (lockTarget != null) {
                        faceActor(lockTarget);
                    } else {
                        lastAngle = GameObject.angleFromFacing(getFacing());
                    }
                    attackBySlot();
                    // It fires only with charge left and with the lock on screen, or with no lock
                    // at all.
                    boolean canFire = lockTarget != null && isOnScreen(3) || lockTarget == null;
                    if (getSlotCharge() > 0 && canFire) {
                        // A group-three beam spends charge every 3rd frame instead of firing
                        // projectiles.
                        if (isGroupThree()) {
                            if (MathUtil.frameCounter % 3 == 0) {
                                addSlotCharge(getSelectedSlot(), -getChargePerShot());
                            }
                            break;
                        }
                        if (lockTarget != null) {
                            lastAngle = angleTo(lockTarget, 0, 0);
                        }
                        updateBoxes(2);
                        if (!World.hasNoCursor()) {
                            faceActor(World.cursor);
                        }
                        if (!World.isEmptyBox(attackBox)) {
                            int angle = lastAngle;
                            if (lockTarget != null && lockTarget.kind == 1) {
                                angle = MathUtil.atan2(World.cursor.posX - attackBox[0], World.cursor.posY - attackBox[1]);
                            }
                            GameObject shot;
                            if (lockTarget != null && (lockTarget.hasFlag(512) || hasFlag(512))) {
                                shot = World.fireProjectile(getAttackStyle(), angle, attackBox[0], attackBox[1], attackPower(),
                                        posX, posY, false, 0, flags | 0x200, lockTarget);
                            } else {
                                shot = World.fireProjectile(getAttackStyle(), angle, attackBox[0], attackBox[1], attackPower(),
                                        posX, posY, false, 0, flags, lockTarget);
                            }
                            shot.owner = this;
                            addSlotCharge(getSelectedSlot(), -getChargePerShot());
                        }
                        break;
                    }
                    // Running dry, or the lock leaving the screen, drops the lock and turns the
                    // shot into a plain walk.
                    lockTarget = null;
                    setFacing(getAimFacing());
                    changeState(3);
                    break;
                }
                // After letting go of fire or movement the beam effect is forgotten. The player
                // then fires standing, walks, strafes, or returns to idle by what is still held.
                if (isGroupThree()) {
                    clearFollower();
                }
                if (pollHold()) {
                    stop();
                    startCombo(6);
                    break;
                }
                if (World.keyHeld(16350)) {
                    if (lockTarget != null) {
                        changeState(7);
                        break;
                    }
                    changeState(3);
                    break;
                }
                changeState(2);
                break;
            }
            case 36:
                if (isAnimDone()) {
                    changeState(37);
                }
                break;
            case 37:
                // The beam's loop animation repeats while fire stays held and charge remains,
                // facing the lock. Otherwise it closes in state 38.
                updateBeam();
                if (isAnimDone()) {
                    if (pollHold() && getSlotCharge() > 0) {
                        if (lockTarget != null) {
                            faceActor(lockTarget);
                        }
                        changeState(37);
                    } else {
                        changeState(38);
                    }
                }
                if (pollHold() && World.keyHeld(16350)) {
                    startCombo(state);
                }
                break;
            case 38:
                // After closing, the beam effect is released and the player returns to locked idle
                // 6.
                if (isAnimDone()) {
                    clearFollower();
                    changeState(6);
                }
                break;
            case 39: {
                int upgradeId = 12;
                // Slots 12–15 each use their own number as the upgrade id, and any other slot uses
                // 12.
                switch (currentSlot) {
                    case 12:
                        upgradeId = 12;
                        break;
                    case 13:
                        upgradeId = 13;
                        break;
                    case 14:
                        upgradeId = 14;
                        break;
                    case 15:
                        upgradeId = 15;
                        break;
                    default:
                        break;
                }
                int upgrade;
                // upgradeLevel values 1–3 pick a row of skippedFrames, which lists the frames to
                // skip; a higher value would index past the 3 rows. frameIndex is read again on
                // each pass, so adjacent entries chain: at frame 1 with row {1, 2, 4, 6}, the
                // sprite ends on frame 3.
                if ((upgrade = World.upgradeLevel(upgradeId, 3)) > 0) {
                    int row = upgrade - 1;
                    int length = skippedFrames[row].length;
                    for (int n = 0; n < length; n++) {
                        int frame = frameIndex();
                        int frames = frameCount();
                        if (frame == skippedFrames[row][n] && frame + 1 < frames) {
                            sprite.jumpToFrame(frameIndex() + 1);
                        }
                    }
                }
                if (isAnimDone()) {
                    changeState(40);
                }
                break;
            }
            case 40:
                // Each frame hits overlapping objects. The animation repeats while fire is held
                // and the store is not full, and otherwise finishes in state 41.
                collectItems();
                if (isAnimDone()) {
                    if (!isFull() && pollHold()) {
                        changeState(40);
                        break;
                    }
                    changeState(41);
                }
                break;
            case 41:
                if (isAnimDone()) {
                    changeState(2);
                }
                break;
            case 42:
                updateBoxes(2);
                // Out-of-ammo state 42 still hits overlapping objects on active frames before
                // returning to idle.
                if (!World.isEmptyBox(attackBox)) {
                    collectItems();
                }
                if (isAnimDone()) {
                    changeState(2);
                }
                break;
            case 43:
                updateBoxes(2);
                // The finishing blow lands once, on the first active frame, and clears
                // chaseTarget.
                if (!World.isEmptyBox(attackBox) && chaseTarget != null) {
                    if (chaseTarget.kind == 1 && chaseTarget.isBoss()) {
                        chaseTarget.applyHit(9999, 18, -1);
                    } else if (chaseTarget.kind == 22 && chaseTarget.isCarryable()) {
                        chaseTarget.hitTurret(9999, 18);
                    }
                    chaseTarget = null;
                }
                if (isAnimDone()) {
                    changeState(2);
                }
                break;
            case 45:
                // Prone idle scans open directions each frame. Holding the 16350 mask crawls in
                // state 46, and a key-1 press flips toggled when both menu flags allow.
                scanOpenDirs();
                if (World.keyHeld(16350)) {
                    tryMove(46);
                    changeState(46);
                    break;
                }
                if (!World.keyPressed(524288) && World.keyPressed(1) && confirmFlag && menuOpen) {
                    flipToggled();
                }
                break;
            case 46:
                scanOpenDirs();
                // Crawling continues while the mask is held and returns to prone idle on release.
                if (World.keyHeld(16350)) {
                    tryMove(46);
                    break;
                }
                changeState(45);
                break;
            case 51:
                handleOnLadder();
                break;
            case 52:
                handleClimb();
                break;
            case 53:
                // State 53 continues only while the key group matching ladderDir stays held, and
                // otherwise returns to 51. The move waits for moveDelay to drop below 0.
                if (ladderDir == 3 && World.keyHeld(2944) || ladderDir == 1 && World.keyHeld(1038)
                        || ladderDir == 2 && World.keyHeld(4242) || ladderDir == 4 && World.keyHeld(8776)) {
                    if (--moveDelay < 0) {
                        // With attrs[8] set, the bit 1 << attrs[9] is widened to its direction
                        // mask (4→1028, 256→2304, 16→4112, 64→8256). Holding it plays animation
                        // attrs[8] and jumps in state 61.
                        if (attrs[8] != -1) {
                            int key;
                            if ((key = 1 << attrs[9]) == 4) {
                                key = 1028;
                            } else if (key == 256) {
                                key = 2304;
                            } else if (key == 16) {
                                key = 4112;
                            } else if (key == 64) {
                                key = 8256;
                            }
                            if (World.keyHeld(key)) {
                                playAnim(attrs[8], 1);
                                state = 61;
                                break;
                            }
                        } else if (ladderDir == 2 && World.keyHeld(4242) || ladderDir == 4 && World.keyHeld(8776)
                                || ladderDir == 1 && World.keyHeld(1038) || ladderDir == 3 && World.keyHeld(2944)) {
                            changeState(54);
                        }
                    }
                    probeTile();
                    break;
                }
                changeState(51);
                break;
            case 54:
                // During the crossing animation the player moves 1536 in the facing each frame. At
                // its end, landing on a ladder sets state 51 directly and anything else goes to
                // idle.
                if (isPlayingAnim(-1)) {
                    switch (getFacing()) {
                        case 0:
                            velY = -1536;
                            break;
                        case 2:
                            velX = 1536;
                            break;
                        case 4:
                            velY = 1536;
                            break;
                        case 6:
                            velX = -1536;
                            break;
                        default:
                            break;
                    }
                    resolveCollisions();
                    applyMovement();
                    if (sprite.isDone()) {
                        if (isOnLadder()) {
                            playAnim(-1, 1);
                            state = 51;
                            ladderDir = 0;
                            break;
                        }
                        changeState(2);
                    }
                }
                break;
            case 55:
                // After the hop's landing animation, goIdle(false) ignores any stored prone state.
                if (isAnimDone()) {
                    goIdle(false);
                }
                break;
            case 56:
                handleEscape();
                break;
            case 57:
            case 58:
                handleKnockback();
                break;
            case 61:
                handleJump();
                break;
            case 62:
                handleHopStart();
                break;
            case 63:
                // Both animations of the hop are id -1; moveDelay is -1 (from handleHopStart) during
                // the first and 0 during the second.
                if (isPlayingAnim(-1) && moveDelay < 0) {
                    if (frameIndex() == 0) {
                        World.playSound(14);
                    }
                    if (sprite.isDone()) {
                        setLayer(getLayer() - 1);
                        playAnim(-1, 1);
                        moveDelay = 0;
                    }
                    break;
                }
                if (isPlayingAnim(-1) && sprite.isDone()) {
                    playAnim(-1, 1);
                    state = 55;
                    velX = 0;
                    velY = 0;
                }
                break;
            case 65:
                // In the reload stance a double tap dashes and a hold walks on in state 66.
                // Otherwise the countdown runs, and below 0 the slot reloads, the player returns
                // to idle and the overlay is dropped.
                if (!touchesStopObject() && World.keyDoubleTapped(16350)) {
                    faceInput();
                    changeState(5);
                    break;
                }
                if (World.keyHeld(16350)) {
                    faceInput();
                    changeState(66);
                    break;
                }
                if (--attrs[28] < 0) {
                    reloadSlot();
                    changeState(2);
                    overlay = null;
                }
                break;
            case 66:
                // Walking while reloading falls back to the standing stance 65 when released, and
                // the same countdown completes the reload.
                tryMove(65);
                if (--attrs[28] < 0) {
                    reloadSlot();
                    changeState(2);
                    overlay = null;
                }
                break;
            case 67:
                handleDeath();
                break;
            case 69:
                // followPath returning 1 ends path walking in idle. Otherwise the facing tracks
                // the destination.
                if (followPath(chooseSpeedX(), World.frameTime) == 1) {
                    goIdle(false);
                    break;
                }
                setFacing(GameObject.facingFromAngle(MathUtil.atan2(path.destX - posX, path.destY - posY)));
                playAnim(58, -1);
                break;
            case 85:
                handleThrow();
                break;
            case 104:
                checkRevive();
                break;
            case 112:
                handleCollide();
                break;
            case 119:
                handleSpellMenu();
                break;
            case 123:
                tickReady();
                break;
            case 124:
                updateSpawn();
                break;
            default:
                break;
        }
        // finishFrame is skipped in knockback states 57 and 58 and in state 86.
        if (state != 57 && state != 86 && state != 58) {
            finishFrame();
        }
        if (lastY == 0) {
            lastY = posY;
        }
        refreshSelf();
    }
}
