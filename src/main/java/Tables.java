/**
 * The weapon table: 20 slots of 5 columns, read through Player's currentSlot. Column 0 is the charge
 * a full load holds, 1 the cost, 2 the reload time in frames, 3 the charge one shot spends (a beam
 * spends it every third frame), 4 the ammo of a fresh slot, charge and reserve together.
 */
final class Tables {
    static final int[] weaponStats = {
        // slots 0-3 strike
        6, 10, 20, 1, 30,
        8, 20, 20, 1, 40,
        10, 30, 16, 1, 50,
        12, 40, 12, 1, 60,
        // slots 4-7 fire on the move
        10, 15, 24, 1, 40,
        12, 25, 24, 1, 48,
        15, 35, 20, 1, 60,
        20, 45, 16, 1, 80,
        // slots 8-11 beam
        30, 20, 30, 1, 90,
        40, 30, 30, 1, 120,
        50, 40, 24, 1, 150,
        60, 50, 20, 1, 180,
        // slots 12-15 collect
        1, 10, 20, 0, 1,
        1, 20, 20, 0, 1,
        1, 30, 20, 0, 1,
        1, 40, 20, 0, 1,
        // slots 16-19 heavy
        4, 30, 32, 1, 16,
        5, 40, 32, 1, 20,
        6, 50, 28, 1, 24,
        8, 60, 24, 1, 32,
    };
}
