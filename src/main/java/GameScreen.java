import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen and its frame loop: key events become World's key bits, and every
 * World.frameTime ms the world ticks once and is painted.
 */
final class GameScreen extends Canvas implements Runnable {
    volatile boolean running = true;

    GameScreen() {
        setFullScreenMode(true);
    }

    protected void keyPressed(int keyCode) {
        World.keyDown(maskOf(keyCode));
    }

    protected void keyReleased(int keyCode) {
        World.keyUp(maskOf(keyCode));
    }

    /**
     * Number keys are bits 0-9, '#' 262144 and '*' 524288; the game actions add 1024 UP, 2048 DOWN,
     * 4096 LEFT, 8192 RIGHT and 16384 FIRE.
     */
    private int maskOf(int keyCode) {
        int mask = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            mask = 1 << keyCode - KEY_NUM0;
        } else if (keyCode == KEY_POUND) {
            mask = 262144;
        } else if (keyCode == KEY_STAR) {
            mask = 524288;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return mask | 1024;
            case DOWN:
                return mask | 2048;
            case LEFT:
                return mask | 4096;
            case RIGHT:
                return mask | 8192;
            case FIRE:
                return mask | 16384;
            default:
                return mask;
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            World.tick((int) (now - last));
            last = now;
            repaint();
            serviceRepaints();
            long wait = World.frameTime - (System.currentTimeMillis() - now);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException exception) {
                    return;
                }
            }
        }
    }

    protected void paint(Graphics graphics) {
        World.paint(graphics);
    }
}
