/**
 * A message box over the game, such as a hint: World.popup and World.dialog. While it is open the
 * player stands still; the 5 or FIRE key dismisses it.
 */
final class Popup {
    boolean visible = true;
    final int messageId;

    Popup(int messageId) {
        this.messageId = messageId;
    }

    boolean isOpen() {
        return visible;
    }

    void dismiss() {
        visible = false;
    }
}
