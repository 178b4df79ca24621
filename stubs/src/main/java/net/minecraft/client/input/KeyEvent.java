// Stand-in for the game's KeyEvent: a key press, with GLFW key codes.
package net.minecraft.client.input;

public record KeyEvent(int key) {
    public static final int SPACE = 32, ESCAPE = 256, ENTER = 257, TAB = 258, BACKSPACE = 259,
        RIGHT = 262, LEFT = 263, DOWN = 264, UP = 265;

    public boolean isEscape() {
        return key == ESCAPE;
    }

    public boolean isCycleFocus() {
        return key == TAB;
    }

    /** Keys that press the focused button. */
    public boolean isSelection() {
        return key == ENTER || key == SPACE;
    }

    public boolean isConfirmation() {
        return key == ENTER;
    }

    public boolean isUp() {
        return key == UP;
    }

    public boolean isDown() {
        return key == DOWN;
    }
}
