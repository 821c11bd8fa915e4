/**
 * Where a path walk (Player state 69) goes, in fixed point.
 */
final class Path {
    int destX;
    int destY;

    Path(int destX, int destY) {
        this.destX = destX;
        this.destY = destY;
    }
}
