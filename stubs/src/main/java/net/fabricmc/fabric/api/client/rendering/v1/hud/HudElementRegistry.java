// Stand-in for the Fabric API's HudElementRegistry: HUD layers drawn in order every frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    /** Adds a layer drawn after all earlier ones; an id may be added once. */
    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD element already added: " + id);
        }
    }

    /** Host: draws every layer in order. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        for (var element : ELEMENTS.values()) {
            element.render(graphics, delta);
        }
    }
}
