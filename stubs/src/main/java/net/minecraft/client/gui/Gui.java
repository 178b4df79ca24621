// Stand-in for the game's GUI holder on Minecraft: the open screen and the HUD.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.host.Output;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen (removed()) and opens the new one at the GUI size; null only closes. */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != next) {
            if (old != null) {
                old.removed();
            }
            Output.line("[screen] " + (next == null ? "none" : next.getClass().getSimpleName()));
        }
        if (next != null) {
            next.init(minecraft.guiWidth(), minecraft.guiHeight());
        }
    }

    public static class Hud {
        /** The HUD is never hidden here (no F1 key). */
        public boolean isHidden() {
            return false;
        }
    }
}
