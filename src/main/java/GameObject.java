/**
 * Anything placed in the world: the player, enemies, traps, turrets, mines, crates, platforms,
 * effects and shots, told apart by kind. Positions, velocities, pushes and boxes are fixed point
 * (pixels << 8). attrs holds the per-kind values: attrs[0] the type (a shot's type, an enemy's
 * subtype, 1 for a boss), attrs[2] the maximum and attrs[3] the current health, attrs[4] a shot's
 * power, attrs[5] a stun countdown, attrs[16] a shot's heading and attrs[31] the facing.
 */
class GameObject {
    /** The kind of a pet that a level-start item brings. */
    static final int PET = 51;
    /** The shot type an enemy fires at its aggressor; the player's projectile loop takes it. */
    static final int ENEMY_SHOT = 8;
    /** Damage by shot type: 7 is the thrown shot, the others the enemy types. */
    private static final int[] SHOT_DAMAGE = {
        20, 10, 10, 20, 10, 8, 10, 25, 10, 12, 10, 15, 10, 10, 10, 10,
        20, 10, 10, 10, 12, 12, 15, 15, 10, 10, 10, 10, 10, 30,
    };
    static boolean suspended;
    static boolean locked;

    int kind;
    int state;
    int queuedState = -1;
    int[] attrs = new int[40];
    private int[] stats = new int[32];
    int posX;
    int posY;
    int velX;
    int velY;
    int pushX;
    int pushY;
    int zLevel = 12800;
    int elevation;
    int flags;
    private int layer = 20;
    int screenX;
    int screenY;
    int[] hitBox = new int[4];
    int[] bounds = new int[4];
    int[] attackBox = new int[4];
    int[] drawBox = new int[4];
    /** The tiles around the object, as refreshTiles fills them. */
    int[] tiles = new int[13];
    Animator sprite;
    Animator overlay;
    Animator fxSprite;
    Animator extraSprite;
    Emitter emitter;
    Path path;
    GameObject linkedObject;
    GameObject groundObject;
    GameObject owner;
    private GameObject aggressor;
    boolean hidden;

    GameObject() {
        this(0, 0, 0);
    }

    GameObject(int kind, int posX, int posY) {
        this.kind = kind;
        this.posX = posX;
        this.posY = posY;
        sprite = new Animator(World.spriteSets[kind & 15], 0, 0);
    }

    static boolean isSuspended() {
        return suspended;
    }

    static boolean isLocked() {
        return locked;
    }

    static boolean isDead(GameObject object) {
        return object == null || object.attrs[3] <= 0;
    }

    static boolean isEnemyKind(int kind) {
        return kind == 1 || kind == 22 || kind == 41;
    }

    /**
     * Enemies and traps are one side, the player and pets the other; the rest is neutral, and a
     * shot belongs to its owner's side.
     */
    static boolean sameTeam(GameObject first, GameObject second) {
        return side(first) == side(second);
    }

    private static int side(GameObject object) {
        if (object.kind == 2 && object.owner != null) {
            return side(object.owner);
        }
        if (isEnemyKind(object.kind) || object.kind == 12) {
            return 1;
        }
        return object.kind == 0 || object.kind == PET ? 0 : 2;
    }

    /**
     * Within 60 px and on the same layer.
     */
    static boolean inReach(GameObject object, GameObject from) {
        return World.distanceBetween(object, from) <= 60 && (object.flags & 512) == (from.flags & 512);
    }

    /**
     * True when a wall cell lies on the line between the two positions, probed every 10 px.
     */
    static boolean isObstructed(GameObject from, GameObject to, int mode) {
        int steps = World.distanceBetween(from, to) / 10;
        for (int step = 1; step < steps; step++) {
            int x = from.posX + (to.posX - from.posX) * step / steps;
            int y = from.posY + (to.posY - from.posY) * step / steps;
            if (!isPassable(World.tileAt(x >> 8, y >> 8))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tile code 0 is a wall; every other code can be walked on. The crawl bit 0x80 is ignored here.
     */
    static boolean isPassable(int tile) {
        return (tile & 0x7F) != 0;
    }

    static boolean isLadderNorth(int tile) {
        return tile == 4 || tile == 18;
    }

    static boolean isLadderSouth(int tile) {
        return tile == 5 || tile == 19;
    }

    static boolean isLadderWest(int tile) {
        return tile == 6 || tile == 20;
    }

    static boolean isLadderEast(int tile) {
        return tile == 7 || tile == 21;
    }

    static boolean isLadderTile(int tile) {
        return isLadderNorth(tile) || isLadderSouth(tile) || isLadderWest(tile) || isLadderEast(tile);
    }

    static int centerX(int[] box) {
        return (box[0] + box[2]) / 2;
    }

    static int damageOf(int shotType) {
        return SHOT_DAMAGE[shotType];
    }

    /**
     * Facings run clockwise from 0 up, angles clockwise from 0 right, so facing 0 is angle 192.
     */
    static int angleFromFacing(int facing) {
        return facing * 32 + 192 & 255;
    }

    static int facingFromAngle(int angle) {
        return (angle + 80 & 255) >> 5;
    }

    static int directionOf(int dx, int dy) {
        return facingFromAngle(MathUtil.atan2(dx, dy));
    }

    /**
     * The facing's cone is a quarter turn, 45 degrees each side.
     */
    static boolean facingCovers(int facing, int angle) {
        int offset = angle - angleFromFacing(facing) & 255;
        return offset <= 32 || offset >= 224;
    }

    static boolean facingMatches(int facing, int angle) {
        return facingCovers(facing, angle);
    }

    static GameObject spawnPet(int x, int y, int petKind) {
        GameObject pet = World.addObject(new GameObject(PET, x, y), 1);
        pet.attrs[0] = petKind;
        return pet;
    }

    final int getStat(int index) {
        return stats[index];
    }

    final void setStat(int index, int value) {
        stats[index] = value;
    }

    final void stop() {
        velX = 0;
        velY = 0;
        pushX = 0;
        pushY = 0;
    }

    final void haltX() {
        velX = 0;
        pushX = 0;
    }

    final void haltY() {
        velY = 0;
        pushY = 0;
    }

    final void setFlag(int flag) {
        flags |= flag;
    }

    final void clearFlag(int flag) {
        flags &= ~flag;
    }

    final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    final boolean isUpperLayer() {
        return hasFlag(512);
    }

    final boolean isLowerLayer() {
        return !isUpperLayer();
    }

    final boolean isAirborne() {
        return isUpperLayer();
    }

    /** Flag 2048 (the beam carries it) lets the object pass through walls. */
    final boolean isNoClip() {
        return hasFlag(2048);
    }

    final int getLayer() {
        return layer;
    }

    final void setLayer(int layer) {
        this.layer = layer;
    }

    final boolean isHidden() {
        return hidden;
    }

    final boolean isVisibleNow() {
        return !hidden;
    }

    final boolean isMoving() {
        return velX != 0 || velY != 0;
    }

    final boolean isRising() {
        return velY < 0;
    }

    final boolean isHorizontal() {
        return velX != 0;
    }

    /** A spike trap (kind 6) is retracted outside its state 0. */
    final boolean isRetracted() {
        return state != 0;
    }

    final GameObject getAnchor() {
        return linkedObject != null ? linkedObject : this;
    }

    final int getPose() {
        return sprite.getAnimation();
    }

    final int restFacing() {
        return attrs[31];
    }

    /**
     * Group 0 animations have five directions (facings 0-4, and 5-7 drawn mirrored from 3-1), group 1
     * three (up, side, down), group 2 one.
     */
    final int animIndex(int anim, int group, int facing) {
        int direction = facing > 4 ? 8 - facing : facing;
        if (group == 0) {
            return anim + direction;
        }
        if (group == 1) {
            return anim + (direction < 2 ? 0 : direction == 2 ? 1 : 2);
        }
        return anim;
    }

    /**
     * Keeps the animation when it already plays with the same loops and is not done.
     */
    final void setAnim(int anim, int loops) {
        if (sprite.getAnimation() != anim || sprite.loops != loops || sprite.isDone()) {
            startAnim(anim, loops);
        }
    }

    /**
     * Always restarts. Facings 5-7 set flag 1, the mirrored sprite.
     */
    final void startAnim(int anim, int loops) {
        sprite.playAnimation(anim, loops);
        if (attrs[31] > 4) {
            setFlag(1);
        } else {
            clearFlag(1);
        }
    }

    final boolean isPlaying(int anim, int group) {
        int current = sprite.getAnimation();
        return current >= anim && current < anim + (group == 0 ? 5 : group == 1 ? 3 : 1);
    }

    final int animLength() {
        return sprite.length();
    }

    final int frameCount() {
        return animLength();
    }

    final int frameIndex() {
        return sprite.frame;
    }

    final boolean isAnimDone() {
        return sprite.isDone();
    }

    /** Keeps the last frame on screen. */
    final void holdAnim() {
        sprite.jumpToFrame(sprite.length() - 1);
    }

    /**
     * 0 fills hitBox and drawBox (the sheet's size), 1 bounds (12 x 12 px), 2 attackBox: 16 x 16 px
     * a little ahead along the facing on the animation's attack frame, otherwise empty.
     */
    final void updateBoxes(int which) {
        int[] sheet = sprite.getSheet();
        if (which == 0) {
            setBox(hitBox, posX, posY, sheet[2] << 7, sheet[3] << 7);
            setBox(drawBox, posX, posY, sheet[2] << 7, sheet[3] << 7);
        } else if (which == 1) {
            setBox(bounds, posX, posY, 1536, 1536);
        } else if (sprite.isAttackFrame()) {
            int angle = angleFromFacing(attrs[31]);
            setBox(attackBox, posX + 12 * MathUtil.cos(angle), posY + 12 * MathUtil.sin(angle), 2048, 2048);
        } else {
            setBox(attackBox, posX, posY, 0, 0);
        }
    }

    private static void setBox(int[] box, int x, int y, int halfWidth, int halfHeight) {
        box[0] = x - halfWidth;
        box[1] = y - halfHeight;
        box[2] = x + halfWidth;
        box[3] = y + halfHeight;
    }

    /**
     * 0-7 are the tiles under the collision box's left, top, right and bottom edges and its
     * top-left, top-right, bottom-left and bottom-right corners; 8 the cell under the position and
     * 9-12 its north, west, east and south neighbours.
     */
    final void refreshTiles() {
        updateBoxes(1);
        int x = posX >> 8;
        int y = posY >> 8;
        int left = bounds[0] >> 8;
        int top = bounds[1] >> 8;
        int right = bounds[2] >> 8;
        int bottom = bounds[3] >> 8;
        tiles[0] = World.tileAt(left, y);
        tiles[1] = World.tileAt(x, top);
        tiles[2] = World.tileAt(right, y);
        tiles[3] = World.tileAt(x, bottom);
        tiles[4] = World.tileAt(left, top);
        tiles[5] = World.tileAt(right, top);
        tiles[6] = World.tileAt(left, bottom);
        tiles[7] = World.tileAt(right, bottom);
        tiles[8] = World.tileAt(x, y);
        tiles[9] = World.tileAt(x, y - 20);
        tiles[10] = World.tileAt(x - 20, y);
        tiles[11] = World.tileAt(x + 20, y);
        tiles[12] = World.tileAt(x, y + 20);
    }

    final int probeTile() {
        refreshTiles();
        return tiles[8];
    }

    final boolean isOnLadder() {
        return isLadderTile(tiles[8]);
    }

    /**
     * Looks ahead: moves the position to where the leading edge of the body (6 px from the centre)
     * will be after this motion. applyMovement puts the position back.
     */
    final void applyVelocity(int pushX, int pushY, int velX, int velY) {
        posX += lead(velX + pushX);
        posY += lead(velY + pushY);
    }

    private static int lead(int motion) {
        return motion > 0 ? motion + 1536 : motion < 0 ? motion - 1536 : 0;
    }

    /**
     * Moves by velocity plus push and refreshes the screen position and the boxes.
     */
    final void finishFrame() {
        posX += velX + pushX;
        posY += velY + pushY;
        updateScreenPos();
        sprite.setPosition(screenX, screenY);
        updateBoxes(0);
        updateBoxes(1);
        updateBoxes(2);
    }

    /**
     * Moves by velocity, stopping an axis where the leading edge of the body would enter a wall,
     * and brakes each axis by step; true once stopped.
     */
    final boolean slowDown(int step) {
        velX = sweep(velX, 1, 0);
        velY = sweep(velY, 0, 1);
        velX = brake(velX, step);
        velY = brake(velY, step);
        return velX == 0 && velY == 0;
    }

    /**
     * Moves by speed along the axis (dx, dy) a pixel at a time while the leading edge of the body
     * (6 px from the centre) stays out of walls, so that no wall is passed; 0 once one is reached.
     */
    private int sweep(int speed, int dx, int dy) {
        for (int remaining = Math.abs(speed); remaining > 0; remaining -= 256) {
            int part = speed < 0 ? -Math.min(remaining, 256) : Math.min(remaining, 256);
            if (!isPassable(World.tileAt(posX + dx * lead(part) >> 8, posY + dy * lead(part) >> 8))) {
                return 0;
            }
            posX += dx * part;
            posY += dy * part;
        }
        return speed;
    }

    private static int brake(int speed, int step) {
        return speed > step ? speed - step : speed < -step ? speed + step : 0;
    }

    final void updateScreenPos() {
        screenX = World.toScreenX(posX);
        screenY = World.toScreenY(posY);
    }

    /**
     * Keeps the overlay sprites (the reload overlay among them) on the object.
     */
    final void updateStatus() {
        updateScreenPos();
        if (overlay != null) {
            overlay.setPosition(screenX, screenY);
        }
        if (fxSprite != null) {
            fxSprite.setPosition(screenX, screenY);
        }
        if (extraSprite != null) {
            extraSprite.setPosition(screenX, screenY);
        }
    }

    /**
     * Puts the sprite at screenX/screenY and the object where that point lies in the world.
     */
    final void syncSprite() {
        sprite.setPosition(screenX, screenY);
        posX = screenX + World.cameraX << 8;
        posY = screenY + World.cameraY << 8;
    }

    /**
     * Picks up the ground object under the position: a live object of kind 4, 7, 30, 39 or 104
     * whose body contains it.
     */
    final void baseUpdate() {
        groundObject = null;
        for (int index = 0; index < World.objectCount; index++) {
            GameObject object = World.objects[index];
            int type = object.kind;
            if ((type == 4 || type == 7 || type == 30 || type == 39 || type == 104) && !isDead(object)
                    && World.containsPoint(posX, posY, object.hitBox)) {
                groundObject = object;
            }
        }
        updateScreenPos();
    }

    /**
     * Links to the nearest object of the kind, or to a new one here when there is none.
     */
    final void ensureLink(int linkKind) {
        if (linkedObject != null && linkedObject.kind == linkKind) {
            return;
        }
        GameObject nearest = null;
        for (int index = 0; index < World.objectCount; index++) {
            GameObject object = World.objects[index];
            if (object.kind == linkKind && (nearest == null || World.distanceBetween(this, object) < World.distanceBetween(this, nearest))) {
                nearest = object;
            }
        }
        linkedObject = nearest != null ? nearest : World.createEffect(posX, posY, linkKind, -1);
    }

    /**
     * Point 0 is the position; points 1-4 are the drawn box's corners clockwise from the top left.
     */
    final int pointX(int point) {
        return point == 0 ? posX : point == 1 || point == 4 ? drawBox[0] : drawBox[2];
    }

    final int pointY(int point) {
        return point == 0 ? posY : point <= 2 ? drawBox[1] : drawBox[3];
    }

    final void pullToward(int x, int y, int speed) {
        int angle = MathUtil.atan2(x - posX, y - posY);
        velX = speed * MathUtil.cos(angle) >> 8;
        velY = speed * MathUtil.sin(angle) >> 8;
    }

    final int angleTo(GameObject target, int offsetX, int offsetY) {
        return MathUtil.atan2(target.posX + offsetX - posX, target.posY + offsetY - posY);
    }

    /**
     * True when the position lies on the screen widened by margin pixels.
     */
    final boolean isOnScreen(int margin) {
        int x = (posX >> 8) - World.cameraX;
        int y = (posY >> 8) - World.cameraY;
        return x >= -margin && x < 240 + margin && y >= -margin && y < 320 + margin;
    }

    final boolean canStandAt(int x, int y) {
        return isPassable(World.tileAt(x >> 8, y >> 8));
    }

    /** The power of the player's shots, with the mode two bonus. */
    final int attackPower() {
        return World.player.applyModeTwoBonus(World.SHOT_POWER);
    }

    /** The weight of a landing, with the mode three bonus; landing hits deal it less 100. */
    final int crushDamage() {
        return World.player.applyModeThreeBonus(World.CRUSH_POWER);
    }

    /**
     * Walks toward path's destination at speed for ms; returns 1 once there, else 0.
     */
    final int followPath(int speed, int ms) {
        int step = speed * ms / World.frameTime;
        if (World.distance(posX, posY, path.destX, path.destY) <= step >> 8) {
            posX = path.destX;
            posY = path.destY;
            stop();
            return 1;
        }
        pullToward(path.destX, path.destY, step);
        return 0;
    }

    /**
     * Fires a shot of the type from here toward the point.
     */
    final void fireAt(int shotType, int x, int y) {
        GameObject shot = World.fireProjectile(shotType, MathUtil.atan2(x - posX, y - posY), posX, posY, damageOf(shotType),
                posX, posY, false, 0, flags & 512, null);
        shot.owner = this;
        shot.zLevel = zLevel;
    }

    private boolean isAlive(int ofKind) {
        return kind == ofKind && attrs[3] > 0;
    }

    final boolean isAliveEnemy() {
        return isAlive(1);
    }

    final boolean isActiveTrap() {
        return isAlive(12);
    }

    final boolean isActiveTurret() {
        return isAlive(22);
    }

    final boolean isActiveMine() {
        return isAlive(41);
    }

    final boolean isActiveCrate() {
        return isAlive(39);
    }

    final boolean isBoss() {
        return kind == 1 && attrs[0] == 1;
    }

    /** Only an enemy that has not turned on anyone yet can be scared into it. */
    final boolean canBeScared() {
        return aggressor == null;
    }

    /** A stunned object can be carried off. */
    final boolean isCarryable() {
        return state == 21;
    }

    /** The object turns to face whoever hit it. */
    final void setAttacker(GameObject attacker) {
        attrs[31] = directionOf(attacker.posX - posX, attacker.posY - posY);
    }

    /** From now on the object shoots at the aggressor now and then. */
    final void setAggressor(GameObject target) {
        aggressor = target;
    }

    final void react(int anim) {
        startAnim(anim, 1);
    }

    final void applyDamage(int amount) {
        attrs[3] -= amount;
    }

    final void applyHit(int damage, int hitKind, int stunFrames) {
        applyDamage(damage);
        react(hitKind);
        if (stunFrames > 0) {
            stun(stunFrames);
        }
    }

    final void hitTrap(int damage, int hitKind) {
        applyHit(damage, hitKind, -1);
    }

    final void hitTurret(int damage, int hitKind) {
        applyHit(damage, hitKind, -1);
    }

    final void hitMine(int damage, int hitKind) {
        applyHit(damage, hitKind, -1);
    }

    final void hitCrate(int dx, int dy, int damage, int hitKind, int stunFrames) {
        posX += dx;
        posY += dy;
        applyHit(damage, hitKind, stunFrames);
    }

    /** State 21 for the given frames: a stunned object neither shoots nor moves. */
    final void stun(int frames) {
        state = 21;
        attrs[5] = frames;
    }

    final void grabbedBy(GameObject holder) {
        stun(48);
    }

    /**
     * One frame of an object other than the player: its animation and stun run down, a beam the
     * player no longer holds ends, a moving object turns back at walls and the map's edge, and
     * one with an aggressor shoots at it every 40 frames unless the player's stun item holds.
     */
    void tickFrame(boolean visibleOnly) {
        sprite.update(World.frameTime);
        if (state == 21) {
            if (--attrs[5] <= 0) {
                state = 0;
            }
            return;
        }
        if (kind == 54 && World.player.linkedObject != this) {
            attrs[3] = 0;
        }
        if (!isPassable(World.tileAt(posX + velX >> 8, posY + velY >> 8))) {
            velX = -velX;
            velY = -velY;
        }
        if (aggressor != null && !isDead(this) && !Player.isStunned() && MathUtil.frameCounter % 40 == 0) {
            fireAt(ENEMY_SHOT, aggressor.posX, aggressor.posY);
        }
        finishFrame();
    }
}
