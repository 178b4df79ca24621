// Stand-in for the game's EditBox: a one-line text field with a cursor and a selection (drawn; typing is not modelled, as no job types into one).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int highlight;
    private boolean bordered = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public int getCursorPosition() {
        return cursor;
    }

    public void setCursorPosition(int position) {
        cursor = Math.max(0, Math.min(value.length(), position));
    }

    /** The selection runs from the cursor to this anchor. */
    public void setHighlightPos(int position) {
        highlight = Math.max(0, Math.min(value.length(), position));
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursor, highlight), Math.max(cursor, highlight));
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int x = getX(), y = getY(), textX = x + (bordered ? 4 : 0), textY = y + (height - 8) / 2;
        if (bordered) {
            // The game draws text-field sprites here; this stub fills plain rectangles instead.
            graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        }
        // The game scrolls the text to keep the cursor in view; this stub always shows it from the
        // start.
        String shown = font.plainSubstrByWidth(value, width - (bordered ? 8 : 0));
        graphics.text(font, shown, textX, textY, 0xFFE0E0E0);
        if (isFocused() && cursor <= shown.length()) {
            int caret = textX + font.width(shown.substring(0, cursor));
            graphics.fill(caret, textY - 1, caret + 1, textY + 10, 0xFFD0D0D0);
        }
    }
}
