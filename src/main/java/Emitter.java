/**
 * A timed effect attached to an object: it lives for a number of frames, one per tick.
 */
final class Emitter {
    int frames;

    Emitter(int frames) {
        this.frames = frames;
    }

    void tick() {
        frames--;
    }

    boolean isAlive() {
        return frames > 0;
    }
}
