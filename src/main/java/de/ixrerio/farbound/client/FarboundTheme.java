/*
 * Pixel-drawing helpers shared by the Farbound GUI and HUD. Text is scaled relative to the font's
 * native 9-unit size, and each scale is pushed and popped so it never leaks into later drawing.
 * Shapes are built only from one-pixel fills: `line` plots points, `frame` draws chamfered panels
 * outlined with `line`, and `circle` fills scanlines that `toggle` combines into a pill-shaped
 * switch.
 */
package de.ixrerio.farbound.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class FarboundTheme {
    static final int TEXT = 0xFFE0F5FF;
    static final int MUTED = 0xFF95B8CE;
    static final int CYAN = 0xFF68D6FF;
    static final Identifier TITLE =
        Identifier.fromNamespaceAndPath("farbound", "textures/gui/title.png");

    private FarboundTheme() {
    }

    /**
     * The parameters are reordered for `blit`: texture offset (u, v), then the on-screen size,
     * then the source region and full texture size.
     */
    static void texture(GuiGraphicsExtractor graphics, Identifier image, int x, int y, int w, int h,
                        int u, int v, int regionW, int regionH, int textureW, int textureH) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, image, x, y, u, v, w, h, regionW, regionH,
            textureW, textureH);
    }

    /**
     * A size of 9 draws at native scale; 18 draws twice as large.
     */
    static void text(GuiGraphicsExtractor graphics, String value, int x, int y, float size, int color) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(size / 9f);
        graphics.text(Minecraft.getInstance().font, value, 0, 0, color, false);
        graphics.pose().popMatrix();
    }

    static int textWidth(String value, float size) {
        // For example, a string 40 pixels wide at size 18 measures 80.
        return Math.round(Minecraft.getInstance().font.width(value) * size / 9f);
    }

    static void centered(GuiGraphicsExtractor graphics, String value, int x, int y, float size, int color) {
        // `x` is the centre; integer halving puts odd widths one pixel to the left.
        text(graphics, value, x - textWidth(value, size) / 2, y, size, color);
    }

    /**
     * Horizontal and vertical lines are drawn as single fills that include both endpoints, so
     * identical points give one pixel.
     */
    static void line(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        if (y0 == y1) {
            graphics.fill(Math.min(x0, x1), y0, Math.max(x0, x1) + 1, y0 + 1, color);
            return;
        }
        if (x0 == x1) {
            graphics.fill(x0, Math.min(y0, y1), x0 + 1, Math.max(y0, y1) + 1, color);
            return;
        }
        // Diagonals take one step per pixel along the longer axis. For example, (0,0) to (4,2)
        // gives n = 4 and y values 0,0,1,1,2.
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        if (n == 0) {
            return;
        }
        for (int i = 0; i <= n; i++) {
            int x = x0 + (x1 - x0) * i / n, y = y0 + (y1 - y0) * i / n;
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    static void frame(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int fill,
                      int edge, int cut) {
        // The body fill covers the full width between the cut bands. Each band row above and below
        // it is inset by cut minus row, from `cut` at the outer row down to 1, which forms
        // 45-degree corners.
        graphics.fill(x, y + cut, x + w, y + h - cut, fill);
        for (int row = 0; row < cut; row++) {
            int inset = cut - row;
            graphics.fill(x + inset, y + row, x + w - inset, y + row + 1, fill);
            graphics.fill(x + inset, y + h - row - 1, x + w - inset, y + h - row, fill);
        }
        // Four straight edges, then four diagonals join their ends at the cut corners.
        line(graphics, x + cut, y, x + w - cut - 1, y, edge);
        line(graphics, x + cut, y + h - 1, x + w - cut - 1, y + h - 1, edge);
        line(graphics, x, y + cut, x, y + h - cut - 1, edge);
        line(graphics, x + w - 1, y + cut, x + w - 1, y + h - cut - 1, edge);
        line(graphics, x, y + cut, x + cut, y, edge);
        line(graphics, x + w - cut - 1, y, x + w - 1, y + cut, edge);
        line(graphics, x, y + h - cut - 1, x + cut, y + h - 1, edge);
        line(graphics, x + w - cut - 1, y + h - 1, x + w - 1, y + h - cut - 1, edge);
    }

    static void panel(GuiGraphicsExtractor graphics, int x, int y, int w, int h, String title) {
        frame(graphics, x, y, w, h, 0x40041522, 0xB03C7F9D, 6);
        // The header band is 45 rows tall with a divider just below it, and the title is drawn
        // inside it at size 21.
        graphics.fill(x + 7, y + 1, x + w - 7, y + 45, 0x300C2638);
        graphics.horizontalLine(x + 1, x + w - 2, y + 46, 0x604784A1);
        text(graphics, title, x + 26, y + 17, 21f, CYAN);
    }

    static void circle(GuiGraphicsExtractor graphics, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row's half-width is truncated, so r = 12 gives a 25-pixel middle row across 25
            // rows.
            int dx = (int) Math.sqrt(r * r - dy * dy);
            graphics.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    static void toggle(GuiGraphicsExtractor graphics, int x, int y, boolean on, boolean green, boolean enabled) {
        // A disabled switch uses one grey whatever `on` or `green` are.
        int c = !enabled ? 0xFF334E60 : on ? (green ? 0xFF319E72 : 0xFF218EC4) : 0xFF2B4251;
        circle(graphics, x + 12, y + 12, 12, c);
        circle(graphics, x + 34, y + 12, 12, c);
        // The two end circles and this bar form a track 47 wide and 25 tall; the thumb sits at the
        // right circle's centre when on.
        graphics.fill(x + 12, y, x + 35, y + 25, c);
        int thumb = on ? x + 34 : x + 12;
        circle(graphics, thumb, y + 12, 9, enabled ? 0xFFE1F8FF : 0xFF7995A7);
        circle(graphics, thumb, y + 12, 6, on ? (green ? 0xFF83E6BD : 0xFF88D9FF) : 0xFF8FA9BA);
    }

    static void chevron(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // Draws a downward V 15 pixels wide and 8 tall.
        line(graphics, x, y, x + 7, y + 7, color);
        line(graphics, x + 7, y + 7, x + 14, y, color);
    }
}
