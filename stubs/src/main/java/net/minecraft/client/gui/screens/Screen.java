// Stand-in for the game's Screen: a full-window GUI with widgets, focus, and the game's mouse and key rules.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Host: sets the GUI size, then builds the widgets (on opening). */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    /** Called every client tick while open. */
    public void tick() {
    }

    /** Called when the screen is closed or replaced. */
    public void removed() {
    }

    public void onClose() {
        Minecraft.getInstance().gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** Dims the world behind the screen. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The game blurs and darkens the world here; this stub fills one translucent colour.
        graphics.fill(0, 0, width, height, 0x90101010);
    }

    /** Draws the widgets in the current pose. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (var widget : List.copyOf(renderables)) {
            widget.extractRenderState(graphics, mouseX, mouseY, delta);
        }
    }

    /** The first child under the pointer that takes the click gets the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (var child : List.copyOf(children)) {
            if (child.isMouseOver(event.x(), event.y()) && child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                dragging = event.button() == 0;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        boolean wasDragging = dragging && event.button() == 0;
        dragging = false;
        return wasDragging && focused != null && focused.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return dragging && focused != null && event.button() == 0 && focused.mouseDragged(event, dragX, dragY);
    }

    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        for (var child : List.copyOf(children)) {
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, horizontal, vertical)) {
                return true;
            }
        }
        return false;
    }

    public void mouseMoved(double x, double y) {
    }

    /** Escape closes through onClose; other keys go to the focused child; Tab moves the focus to the next active widget. */
    public boolean keyPressed(KeyEvent event) {
        // The game closes on Escape only when shouldCloseOnEsc allows it; this stub always closes.
        if (event.isEscape()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(event)) {
            return true;
        }
        if (!event.isCycleFocus()) {
            return false;
        }
        // The game moves the focus backward on Shift+Tab; this stub only steps forward, wrapping
        // past the last child to the first.
        int start = children.indexOf(focused);
        for (int i = 1; i <= children.size(); i++) {
            var next = children.get(Math.floorMod(start + i, children.size()));
            if (next.canFocus()) {
                setFocused(next);
                return true;
            }
        }
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }
}
