import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a sprite sheet. There is no art: a sheet is a plain int[] {frames, attack
 * frame, width, height, colour}, every animation id of it lasts that many frames, one a game frame,
 * and step() draws the current frame as a box, outlined in white on the attack frame.
 */
final class Animator {
    private int[] sheet;
    private int x;
    private int y;
    private int anim = -1;
    int loops = -1;
    private int loopsLeft = -1;
    int frame;
    private int clock;
    private boolean done;

    Animator(int[] sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    /**
     * Advances the clock by ms, one frame every World.frameTime ms.
     */
    void update(int ms) {
        clock += ms;
        while (clock >= World.frameTime && !done) {
            clock -= World.frameTime;
            if (frame < sheet[0] - 1) {
                frame++;
            } else if (loops == -1 || --loopsLeft > 0) {
                frame = 0;
            } else {
                done = true;
            }
        }
    }

    /**
     * Draws the current frame centred on the position, with the Graphics being painted.
     */
    void step() {
        Graphics graphics = World.graphics;
        if (graphics == null) {
            return;
        }
        int width = sheet[2];
        int height = sheet[3];
        graphics.setColor(sheet[4] ^ frame * 0x080808);
        graphics.fillRect(x - width / 2, y - height / 2, width, height);
        if (isAttackFrame()) {
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(x - width / 2, y - height / 2, width - 1, height - 1);
        }
    }

    /**
     * Restarts the animation; loops -1 plays it forever.
     */
    void playAnimation(int id, int loops) {
        anim = id;
        this.loops = loops;
        loopsLeft = loops;
        frame = 0;
        clock = 0;
        done = false;
    }

    void setAnimation(int id) {
        playAnimation(id, -1);
    }

    int getAnimation() {
        return anim;
    }

    boolean isDone() {
        return done;
    }

    boolean isAttackFrame() {
        return frame == sheet[1];
    }

    int length() {
        return sheet[0];
    }

    void jumpToFrame(int frame) {
        this.frame = frame;
        clock = 0;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    int[] getSheet() {
        return sheet;
    }

    void setSheet(int[] sheet) {
        this.sheet = sheet;
    }
}
