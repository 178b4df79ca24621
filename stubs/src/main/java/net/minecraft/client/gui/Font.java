// Stand-in for the game's Font: a 9 px GUI font drawn with Java2D, measured with the same advances it draws with.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.util.HashMap;
import java.util.Map;

public class Font {
    /** Cap height about 7 px, so a line with descenders fits the game's 9 px line. */
    private static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 10);
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, false);
    private final Map<Integer, Integer> advances = new HashMap<>();

    /** Width in font pixels: the sum of the whole-pixel advances the glyphs are drawn with. */
    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            width += advance(text.codePointAt(i));
        }
        return width;
    }

    /** The longest prefix of the text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            width += advance(text.codePointAt(i));
            if (width > maxWidth) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    /** Draws the text with its top-left corner at x, y (baseline 7 px lower); the shadow is offset 1, 1 at a quarter brightness. */
    void draw(Graphics2D g, String text, int x, int y, int color, boolean shadow) {
        if (shadow) {
            int dark = color & 0xFF000000 | (color >> 2 & 0x3F3F3F);
            draw(g, text, x + 1, y + 1, dark, false);
        }
        g.setFont(AWT);
        g.setColor(new Color(color, true));
        int pen = x;
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            int c = text.codePointAt(i);
            g.drawString(Character.toString(c), (float) pen, y + 7f);
            pen += advance(c);
        }
    }

    private int advance(int codePoint) {
        return advances.computeIfAbsent(codePoint,
            c -> (int) Math.round(AWT.getStringBounds(Character.toString(c), CONTEXT).getWidth()));
    }
}
