// Stand-in for the game's Minecraft: the one local client (player, GUI, font, sounds, connection) and its console words.
package net.minecraft.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import javax.imageio.ImageIO;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.impl.HostLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    /** The local player while connected, else null. */
    public LocalPlayer player;
    private final SoundManager soundManager = new SoundManager();
    private ClientPacketListener connection;
    private int guiWidth;
    private int guiHeight;
    /** The pointer as the console last placed it; -1, -1 hovers nothing. */
    private double mouseX = -1;
    private double mouseY = -1;

    static {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("joml.nounsafe", "true");
    }

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs the task at once: the host has one thread. */
    public void execute(Runnable task) {
        task.run();
    }

    /** The connection to the server, or null when not connected. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /**
     * Host: makes the local client join as the given player with a GUI of the given size. The first call runs the
     * client entrypoints. The returned client is handed to the server's Connection.
     */
    public static Connection.Client startLocal(String playerName, UUID uuid, int guiWidth, int guiHeight) {
        if (instance == null) {
            instance = new Minecraft();
        }
        instance.guiWidth = guiWidth;
        instance.guiHeight = guiHeight;
        HostLoader.invokeOnce("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        instance.connection = new ClientPacketListener(instance);
        instance.player = new LocalPlayer(uuid);
        return instance.connection;
    }

    /** Host: the connection ended; fires DISCONNECT, then leaves the world and closes the screen. */
    public void disconnected(ClientPacketListener listener) {
        if (connection != listener) {
            return;
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, this);
        connection = null;
        player = null;
        gui.setScreen(null);
    }

    /** Host: one client tick; the open screen ticks. */
    public static void tickClient() {
        if (instance != null && instance.gui.screen() != null) {
            instance.gui.screen().tick();
        }
    }

    /** Host: the console words of the local client; false for any other word. */
    public static boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        if (!words[0].matches("click|move|key|type|screenshot")) {
            return false;
        }
        if (instance == null) {
            throw new IllegalStateException("No local client");
        }
        if (words.length < (words[0].matches("click|move") ? 3 : 2)) {
            throw new IllegalArgumentException("Usage: " + words[0] + " ...");
        }
        switch (words[0]) {
            case "click" -> instance.click(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                words.length > 3 ? Integer.parseInt(words[3]) : 0);
            case "move" -> {
                instance.mouseX = Double.parseDouble(words[1]);
                instance.mouseY = Double.parseDouble(words[2]);
                if (instance.gui.screen() != null) {
                    instance.gui.screen().mouseMoved(instance.mouseX, instance.mouseY);
                }
            }
            case "key" -> instance.key(words[1]);
            case "type" -> line.replaceFirst("^\\s*type\\s", "").codePoints().forEach(instance::type);
            default -> instance.screenshot(Path.of(words[1]));
        }
        return true;
    }

    /** Presses and releases a mouse button at x, y (the pointer moves there). */
    private void click(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        var event = new MouseButtonEvent(x, y, new MouseButtonInfo(button));
        if (gui.screen() != null) {
            gui.screen().mouseClicked(event, false);
        }
        if (gui.screen() != null) {
            gui.screen().mouseReleased(event);
        }
    }

    /** A named key or a single character; a key that types a character also sends that character. */
    private void key(String name) {
        int key = switch (name.toLowerCase()) {
            case "escape" -> KeyEvent.ESCAPE;
            case "tab" -> KeyEvent.TAB;
            case "enter" -> KeyEvent.ENTER;
            case "space" -> KeyEvent.SPACE;
            case "up" -> KeyEvent.UP;
            case "down" -> KeyEvent.DOWN;
            case "left" -> KeyEvent.LEFT;
            case "right" -> KeyEvent.RIGHT;
            case "backspace" -> KeyEvent.BACKSPACE;
            default -> {
                if (name.length() != 1 || !Character.isLetterOrDigit(name.charAt(0))) {
                    throw new IllegalArgumentException("Unknown key: " + name);
                }
                yield Character.toUpperCase(name.charAt(0));
            }
        };
        if (gui.screen() != null) {
            gui.screen().keyPressed(new KeyEvent(key));
        }
        if (key == KeyEvent.SPACE || key < KeyEvent.ESCAPE) {
            type(key == KeyEvent.SPACE ? ' ' : name.charAt(0));
        }
    }

    private void type(int codePoint) {
        if (gui.screen() != null) {
            gui.screen().charTyped(new CharacterEvent(codePoint));
        }
    }

    /** Draws one frame (HUD layers in order while in a world, then the open screen) and saves it as a PNG. */
    private void screenshot(Path file) {
        var graphics = new GuiGraphicsExtractor(guiWidth, guiHeight);
        if (player != null) {
            HudElementRegistry.extractAll(graphics, DeltaTracker.ONE);
        }
        Screen screen = gui.screen();
        if (screen != null) {
            graphics.nextStratum();
            screen.extractBackground(graphics, (int) mouseX, (int) mouseY, 1f);
            screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 1f);
        }
        try {
            if (file.toAbsolutePath().getParent() != null) {
                Files.createDirectories(file.toAbsolutePath().getParent());
            }
            ImageIO.write(graphics.paint(), "png", file.toFile());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
