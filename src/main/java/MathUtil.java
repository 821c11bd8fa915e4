import java.util.Random;

/**
 * Fixed point and angle helpers, and the frame clock. Fixed point values are pixels << 8. Angles
 * use 256 steps a turn with cos along +x and sin along +y (screen y grows down): 0 right, 64 down,
 * 128 left, 192 up. sin and cos return the value times 256.
 */
final class MathUtil {
    static int frameCounter;
    /** Measured length of the last frame in ms. */
    static int deltaTime;
    /** bezier's t runs from 0 to bezierScale. */
    static final int bezierScale = 256;
    static int bezierX;
    static int bezierY;
    private static final int[] SINE = new int[256];
    private static final Random random = new Random();

    static {
        for (int angle = 0; angle < 256; angle++) {
            SINE[angle] = (int) Math.floor(Math.sin(angle * Math.PI / 128) * 256 + 0.5);
        }
    }

    static int toFixed(int value) {
        return value << 8;
    }

    static int fromFixed(int value) {
        return value >> 8;
    }

    static int sin(int angle) {
        return SINE[angle & 255];
    }

    static int cos(int angle) {
        return SINE[angle + 64 & 255];
    }

    static int degToAngle(int degrees) {
        return degrees * 256 / 360;
    }

    /**
     * The angle of the vector (dx, dy); 0 for the zero vector. The first quadrant is found by a
     * binary search on sin(a) * |dx| - cos(a) * |dy|, which grows with a.
     */
    static int atan2(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        int low = 0;
        int high = 64;
        while (low < high) {
            int mid = (low + high) / 2;
            if (SINE[mid] * ax - SINE[mid + 64] * ay >= 0) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        if (low > 0 && Math.abs(SINE[low - 1] * ax - SINE[low + 63] * ay) < Math.abs(SINE[low] * ax - SINE[low + 64] * ay)) {
            low--;
        }
        if (dx >= 0) {
            return dy >= 0 ? low : 256 - low & 255;
        }
        return dy >= 0 ? 128 - low : 128 + low;
    }

    /**
     * Sets bezierX and bezierY to the point at t (0 to bezierScale) of the quadratic curve from
     * (x0, y0) through the control point (x1, y1) to (x2, y2).
     */
    static void bezier(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        int u = bezierScale - t;
        int scale = bezierScale * bezierScale;
        bezierX = (u * u * x0 + 2 * u * t * x1 + t * t * x2) / scale;
        bezierY = (u * u * y0 + 2 * u * t * y1 + t * t * y2) / scale;
    }

    /**
     * A random offset from -range to range.
     */
    static int jitter(int range) {
        return random.nextInt(2 * range + 1) - range;
    }

    /**
     * There are no sound assets: like the art, sound is a silent placeholder.
     */
    static void stopChannel(int channel) {
    }
}
