// Stand-in for the game's GuiGraphicsExtractor: collects GUI draws under a JOML pose and paints them with Java2D.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Draws are recorded in strata. Within a stratum, as in the game, shapes and textures are painted
 * first and text above them; a later stratum is painted above everything before it.
 */
public final class GuiGraphicsExtractor {
    private static final Map<Identifier, Optional<BufferedImage>> TEXTURES = new HashMap<>();
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final List<List<Consumer<Graphics2D>>> strata = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
        nextStratum();
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void nextStratum() {
        strata.add(new ArrayList<>());
        strata.add(new ArrayList<>());
    }

    /** Fills x1..x2 by y1..y2, the far edges excluded, with an ARGB colour. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        var box = new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        add(false, g -> {
            g.setColor(new Color(color, true));
            g.fill(box);
        });
    }

    /** A one-pixel line from x1 to x2 at y, both ends included. */
    public void horizontalLine(int x1, int x2, int y, int color) {
        fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (color >>> 24 != 0) {
            add(true, g -> font.draw(g, text, x, y, color, shadow));
        }
    }

    /**
     * Draws the region (u, v, regionW, regionH) of a textureW x textureH texture stretched to w x h at x, y. A texture
     * that is not on the class path is drawn as a plain square.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int regionW, int regionH, int textureW, int textureH) {
        BufferedImage image = texture(texture);
        add(false, g -> {
            if (image == null) {
                g.setColor(Color.getHSBColor((texture.hashCode() & 0xFF) / 255f, 0.4f, 0.7f));
                g.fillRect(x, y, w, h);
                return;
            }
            double sx = image.getWidth() / (double) textureW, sy = image.getHeight() / (double) textureH;
            g.drawImage(image, x, y, x + w, y + h, (int) Math.round(u * sx), (int) Math.round(v * sy),
                (int) Math.round((u + regionW) * sx), (int) Math.round((v + regionH) * sy), null);
        });
    }

    /** Host: paints everything recorded so far onto a new image of the GUI size. */
    public BufferedImage paint() {
        var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFF2B3A44));
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        for (var layer : strata) {
            layer.forEach(op -> op.accept(g));
        }
        g.dispose();
        return image;
    }

    private void add(boolean text, Consumer<Graphics2D> op) {
        Matrix3x2f m = pose;
        var transform = new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m20(), m.m21());
        strata.get(strata.size() - (text ? 1 : 2)).add(g -> {
            g.setTransform(transform);
            op.accept(g);
        });
    }

    private static BufferedImage texture(Identifier id) {
        return TEXTURES.computeIfAbsent(id, key -> {
            try (InputStream in = ClassLoader.getSystemResourceAsStream("assets/" + key.getNamespace() + "/" + key.getPath())) {
                return Optional.ofNullable(in == null ? null : ImageIO.read(in));
            } catch (Exception e) {
                return Optional.empty();
            }
        }).orElse(null);
    }
}
