// Stand-in for the Fabric loader itself: finds the mods' fabric.mod.json, hands their mixin configs to Mixin and runs their entrypoints.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

public final class HostLoader implements FabricLoader {
    public static final HostLoader INSTANCE = new HostLoader();

    private static volatile List<Mod> mods;
    private static boolean started;
    private static final Set<String> invoked = ConcurrentHashMap.newKeySet();

    /** One fabric.mod.json: its id, mixin config names and entrypoint class names by key. */
    record Mod(String id, List<String> mixins, Map<String, List<String>> entrypoints) implements ModContainer, ModMetadata {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }
    }

    private HostLoader() {
    }

    /** Finds the mods on the system class loader, registers their mixin configs and makes Mixin apply them. */
    public static synchronized void start() {
        if (started) return;
        if (!HostAgent.running()) {
            throw new IllegalStateException("The host agent is not running (use -javaagent:farbound-host.jar or java -jar farbound-host.jar)");
        }
        // Mods keep class path order; unlike the Fabric loader, nothing here checks depends or
        // duplicate ids.
        mods = scan();
        for (Mod mod : mods) {
            for (String config : mod.mixins()) Mixins.addConfiguration(config);
        }
        // Name each config's mod in Mixin's messages.
        for (Config config : Mixins.getConfigs()) {
            mods.stream().filter(mod -> mod.mixins().contains(config.getName())).findFirst()
                    .ifPresent(mod -> config.getConfig().decorate(FabricUtil.KEY_MOD_ID, mod.id()));
        }
        HostMixinService.applyConfigs();
        started = true;
    }

    /** The first call per key builds every entrypoint listed under that key and passes each to action. */
    public static <T> void invokeOnce(String key, Class<T> type, Consumer<? super T> action) {
        if (!invoked.add(key)) return;
        for (Mod mod : mods()) {
            for (String name : mod.entrypoints().getOrDefault(key, List.of())) {
                T entrypoint;
                try {
                    // Each entry must name a class with a no-argument constructor; the Fabric
                    // loader's Class::member form fails here with IllegalStateException.
                    entrypoint = type.cast(Class.forName(name, true, ClassLoader.getSystemClassLoader()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create the " + key + " entrypoint " + name + " of mod " + mod.id(), e);
                }
                action.accept(entrypoint);
            }
        }
    }

    /** System property {@code host.gameDir}, else the working directory. */
    public static Path gameDir() {
        return Path.of(System.getProperty("host.gameDir", "")).toAbsolutePath();
    }

    @Override
    public Path getConfigDir() {
        Path dir = gameDir().resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        // The built-in entries the Fabric loader lists, such as minecraft and java, are absent
        // here.
        return Collections.unmodifiableList(mods());
    }

    private static List<Mod> mods() {
        List<Mod> found = mods;
        return found != null ? found : (mods = scan());
    }

    private static List<Mod> scan() {
        List<Mod> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    Map<String, List<String>> entrypoints = new LinkedHashMap<>();
                    if (json.has("entrypoints")) {
                        json.getAsJsonObject("entrypoints").entrySet().forEach(e -> entrypoints.put(e.getKey(), strings(e.getValue())));
                    }
                    found.add(new Mod(json.get("id").getAsString(), strings(json.get("mixins")), entrypoints));
                } catch (RuntimeException e) {
                    throw new IllegalStateException("Invalid fabric.mod.json at " + url, e);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return List.copyOf(found);
    }

    private static List<String> strings(JsonElement array) {
        List<String> list = new ArrayList<>();
        // The Fabric loader also accepts object entries (mixins with config, entrypoints with
        // adapter and value); here they fail as an invalid fabric.mod.json.
        if (array != null) array.getAsJsonArray().forEach(e -> list.add(e.getAsString()));
        return List.copyOf(list);
    }
}
