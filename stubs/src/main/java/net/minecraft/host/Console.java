// Host console (no game counterpart): boots the mod, runs a server on a world folder and plays players from text lines.
package net.minecraft.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.impl.HostLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Usage: {@code Console [WORLD] [--singleplayer NAME] [--hardcore] [--seed N] [--gui WxH]}; one
 * console word per line (see {@link #execute(String)}).
 */
public class Console implements AutoCloseable {
    private static final Identifier ACTION = Identifier.fromNamespaceAndPath("farbound", "action");

    private final MinecraftServer server;
    private int guiWidth = 854;
    private int guiHeight = 480;
    private boolean localStarted;

    public Console(String... args) {
        Path world = Path.of("world");
        String owner = null;
        boolean hardcore = false;
        long seed = 0L;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--singleplayer" -> owner = value(args, ++i, "--singleplayer NAME");
                case "--hardcore" -> hardcore = true;
                case "--seed" -> seed = Long.parseLong(value(args, ++i, "--seed N"));
                case "--gui" -> {
                    String[] size = value(args, ++i, "--gui WxH").toLowerCase(Locale.ROOT).split("x");
                    if (size.length != 2) throw new IllegalArgumentException("Usage: --gui WxH");
                    guiWidth = Integer.parseInt(size[0]);
                    guiHeight = Integer.parseInt(size[1]);
                }
                default -> {
                    if (args[i].startsWith("--")) throw new IllegalArgumentException("Unknown option " + args[i]);
                    world = Path.of(args[i]);
                }
            }
        }
        // Mod initialisers run before the server object is constructed, so whatever they register
        // already exists when start() runs.
        HostLoader.invokeOnce("main", ModInitializer.class, ModInitializer::onInitialize);
        server = new MinecraftServer(world, seed, hardcore, owner);
        start();
    }

    private static String value(String[] args, int i, String usage) {
        if (i >= args.length) throw new IllegalArgumentException("Usage: " + usage);
        return args[i];
    }

    public MinecraftServer server() {
        return server;
    }

    /** Reads console words from stdin until EOF or `stop`. */
    public static void main(String[] args) throws IOException {
        try (Console console = new Console(args)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                console.execute(line);
                // The stop line has already gone through execute, so close() only acts if the
                // server is somehow still running.
                if (line.strip().equals("stop")) break;
            }
        }
    }

    /** Stops the server if it runs. */
    @Override
    public void close() {
        if (server.isRunning()) {
            try {
                server.stop();
            } catch (RuntimeException e) {
                Output.error(e);
            }
        }
    }

    /**
     * A failed start is printed rather than thrown, so the console keeps reading lines and restart
     * can try again.
     */
    private void start() {
        try {
            server.start();
        } catch (RuntimeException e) {
            Output.error(e);
        }
    }

    /** Runs one console line; errors are printed, never thrown. Empty lines and # comments are ignored. */
    public void execute(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) return;
        // The text is stripped and non-empty here, so w[0] is always a word.
        String[] w = text.split("\\s+");
        try {
            run(text, w);
        } catch (UsageException e) {
            Output.line("[error] " + e.getMessage());
        } catch (NumberFormatException e) {
            Output.line("[error] not a number: " + e.getMessage());
        } catch (RuntimeException | InterruptedException e) {
            Output.error(e);
        }
    }

    private static final class UsageException extends RuntimeException {
        UsageException(String message) {
            super(message);
        }
    }

    private void run(String text, String[] w) throws InterruptedException {
        switch (w[0]) {
            case "join" -> join(w);
            case "leave" -> connection(need(w, 2, "leave NAME")[1]).leave();
            case "op" -> server.addOperator(NameAndId.offline(need(w, 2, "op NAME")[1]));
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "wait" -> Thread.sleep(Long.parseLong(need(w, 2, "wait MS")[1]));
            case "restart" -> {
                server.stop();
                start();
            }
            case "stop" -> server.stop();
            case "block" -> {
                need(w, 6, "block LEVEL X Y Z BLOCK");
                BlockPos pos = new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                Block block;
                try {
                    block = Blocks.byId(w[5]);
                } catch (IllegalArgumentException e) {
                    throw new UsageException(e.getMessage());
                }
                level(w[1]).setBlock(pos, block.defaultBlockState());
            }
            case "tickets" -> {
                List<String> held = new ArrayList<>();
                for (ServerLevel level : server.getAllLevels())
                    for (String ticket : level.getChunkSource().describeTickets()) held.add(level.dimension().identifier() + " " + ticket);
                if (held.isEmpty()) Output.line("[tickets] none");
                for (String ticket : held) Output.line("[tickets] " + ticket);
            }
            // These words are passed whole to the local client; a false return means it has no
            // handler for that word.
            case "click", "move", "key", "type", "screenshot" -> {
                if (!Minecraft.console(text)) throw new UsageException("The local client does not know " + w[0]);
            }
            default -> {
                // Any other word followed by arguments is read as a player name, as in Alex give
                // stone 3.
                if (w.length < 2) throw new UsageException("Unknown console word: " + w[0]);
                player(w[0], w, text);
            }
        }
    }

    private static String[] need(String[] w, int count, String usage) {
        if (w.length < count) throw new UsageException("Usage: " + usage);
        return w;
    }

    private void requireRunning() {
        if (!server.isRunning()) throw new UsageException("The server is not running");
    }

    private void join(String[] w) {
        requireRunning();
        need(w, 2, "join NAME [vanilla|local]");
        String name = w[1];
        String kind = w.length > 2 ? w[2] : "mod";
        Connection.Client client = switch (kind) {
            case "mod" -> new HeadlessClient();
            case "vanilla" -> null;
            case "local" -> {
                localStarted = true;
                yield Minecraft.startLocal(name, NameAndId.offline(name).id(), guiWidth, guiHeight);
            }
            default -> throw new UsageException("Usage: join NAME [vanilla|local]");
        };
        server.getPlayerList().login(new Connection(server, name, client));
    }

    /** A client with the mod and no screen: it takes every clientbound payload the mod registered. */
    private static final class HeadlessClient implements Connection.Client {
        @Override
        public boolean canReceive(Identifier payloadId) {
            return PayloadTypeRegistry.clientboundPlay().ids().contains(payloadId);
        }

        @Override
        public void receive(Identifier payloadId, byte[] data) {
        }

        @Override
        public void disconnected(Component reason) {
        }
    }

    private void tick(int count) {
        requireRunning();
        for (int i = 0; i < count && server.isRunning(); i++) {
            server.tick();
            if (localStarted) Minecraft.tickClient();
        }
    }

    private ServerPlayer online(String name) {
        requireRunning();
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new UsageException(name + " is not online");
        return player;
    }

    private Connection connection(String name) {
        return online(name).connection.getConnection();
    }

    /** `overworld`, `the_nether`, `the_end` or a full id. */
    private ServerLevel level(String name) {
        ServerLevel level;
        try {
            level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(name)));
        } catch (IllegalArgumentException e) {
            throw new UsageException(e.getMessage());
        }
        if (level == null) throw new UsageException("No level " + name);
        return level;
    }

    private void player(String name, String[] w, String text) {
        if (w[1].startsWith("/")) {
            ServerPlayer p = online(name);
            // Everything from the first slash on is the command, so the spacing inside it is kept:
            // Alex /say hi  there passes /say hi  there.
            server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), text.substring(text.indexOf('/')));
            return;
        }
        ServerPlayer p = online(name);
        switch (w[1]) {
            case "send" -> {
                need(w, 3, "NAME send ACTION [VALUE...]");
                // Without an explicit revision, this reuses the revision of the last JSON payload
                // the client received, or 0 if there was none.
                send(p, lastRevision(p), w[2], join(w, 3));
            }
            case "sendrev" -> {
                need(w, 4, "NAME sendrev REV ACTION [VALUE...]");
                send(p, Integer.parseInt(w[2]), w[3], join(w, 4));
            }
            case "tp" -> {
                need(w, 5, "NAME tp X Y Z [LEVEL]");
                ServerLevel level = w.length > 5 ? level(w[5]) : p.level();
                p.teleportTo(level, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), Set.of(), p.getYRot(), p.getXRot(), true);
            }
            case "portal" -> {
                ServerLevel level = level(need(w, 3, "NAME portal LEVEL")[2]);
                int x = p.blockPosition().getX();
                int z = p.blockPosition().getZ();
                Vec3 pos = new Vec3(x + .5, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + .5);
                p.teleport(new TeleportTransition(level, pos, Vec3.ZERO, p.getYRot(), p.getXRot(), TeleportTransition.PostTeleportTransition.DO_NOTHING));
            }
            case "give" -> {
                need(w, 3, "NAME give ITEM [COUNT]");
                // The stack built with count 1 only checks the item id. COUNT goes to add(), which
                // returns how many items did not fit.
                int left = p.getInventory().add(item(w[2], 1).itemId(), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                if (left > 0) Output.line("[error] inventory full, " + left + " not given");
            }
            case "ender" -> {
                need(w, 3, "NAME ender ITEM [COUNT]");
                ItemStack stack = item(w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
                int slot = 0;
                while (slot < p.getEnderChestInventory().getContainerSize() && !p.getEnderChestInventory().getItem(slot).isEmpty()) slot++;
                if (slot == p.getEnderChestInventory().getContainerSize()) throw new UsageException("ender chest full");
                p.getEnderChestInventory().setItem(slot, stack);
            }
            case "wear" -> {
                need(w, 4, "NAME wear SLOT ITEM");
                EquipmentSlot slot = Arrays.stream(EquipmentSlot.values()).filter(s -> s.getName().equals(w[2])).findFirst()
                        .orElseThrow(() -> new UsageException("Unknown slot " + w[2] + " (mainhand, offhand, feet, legs, chest, head)"));
                p.setItemSlot(slot, item(w[3], 1));
            }
            case "clear" -> p.getInventory().clearContent();
            case "xp" -> {
                int levels = Integer.parseInt(need(w, 3, "NAME xp LEVELS")[2]);
                p.experienceLevel = levels;
                p.totalExperience = totalForLevel(levels);
                p.experienceProgress = 0F;
            }
            case "hurt" -> p.hurt(new DamageSource("generic"), 1F);
            case "kill" -> {
                p.getInventory().clearContent();
                p.setHealth(0F);
            }
            case "respawn" -> {
                boolean alive = p.isAlive();
                server.getPlayerList().respawn(p, alive, alive ? Entity.RemovalReason.CHANGED_DIMENSION : Entity.RemovalReason.KILLED);
            }
            case "gamemode" -> p.setGameMode(gameType(need(w, 3, "NAME gamemode MODE")[2]));
            case "spawnpoint" -> {
                need(w, 5, "NAME spawnpoint X Y Z [LEVEL] [forced]");
                // A trailing forced is removed before LEVEL is looked for. For example, spawnpoint
                // 1 64 2 forced has six words, so end becomes 5 and the player's own level is
                // used.
                boolean forced = w[w.length - 1].equals("forced");
                int end = forced ? w.length - 1 : w.length;
                ResourceKey<Level> dimension = end > 5 ? level(w[5]).dimension() : p.level().dimension();
                BlockPos pos = new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                p.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(dimension, pos, 0F, 0F), forced), false);
            }
            case "leash" -> {
                Mob mob = new Mob(p.level(), UUID.randomUUID());
                mob.setPos(p.getX() + 1, p.getY(), p.getZ());
                mob.setLeashHolder(p);
                p.level().addEntity(mob);
            }
            case "info" -> info(p);
            default -> throw new UsageException("Unknown console word: " + w[1]);
        }
    }

    private static ItemStack item(String id, int count) {
        try {
            return new ItemStack(id, count);
        } catch (IllegalArgumentException e) {
            throw new UsageException(e.getMessage());
        }
    }

    private static GameType gameType(String name) {
        for (GameType type : GameType.values()) if (type.name().equalsIgnoreCase(name)) return type;
        throw new UsageException("Unknown game mode " + name);
    }

    private static String join(String[] w, int from) {
        return String.join(" ", Arrays.copyOfRange(w, from, w.length));
    }

    /** The experience points needed to reach a level from zero. */
    private static int totalForLevel(int level) {
        if (level <= 16) return level * level + 6 * level;
        // Worked numbers: level 17 gives 2.5*289 - 40.5*17 + 360 = 394 points, and level 16 gives
        // 256 + 96 = 352.
        if (level <= 31) return (int) (2.5 * level * level - 40.5 * level + 360);
        return (int) (4.5 * level * level - 162.5 * level + 2220);
    }

    /** "revision" of the last payload the player's client received (as JSON), 0 if none. */
    private static int lastRevision(ServerPlayer p) {
        String last = p.connection.getConnection().lastPayload();
        if (last == null) return 0;
        try {
            JsonElement json = JsonParser.parseString(last);
            if (json.isJsonObject() && json.getAsJsonObject().has("revision")) return json.getAsJsonObject().get("revision").getAsInt();
        } catch (RuntimeException e) {
            // Not JSON: no revision.
        }
        return 0;
    }

    /** Sends farbound:action bytes as the player's client would build them. */
    private static void send(ServerPlayer p, int revision, String action, String value) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeUtf(action);
        buf.writeUtf(value);
        // Fields are written in the order action, value, revision, and a reader must take them in
        // that same order.
        buf.writeVarInt(revision);
        p.connection.getConnection().receiveFromClient(ACTION, buf.toByteArray());
    }

    private static void info(ServerPlayer p) {
        String name = p.getPlainTextName();
        String tag = "[info " + name + "] ";
        Output.line(tag + "position " + fmt(p.getX()) + " " + fmt(p.getY()) + " " + fmt(p.getZ()) + " rotation " + fmt(p.getYRot()) + " " + fmt(p.getXRot()));
        Output.line(tag + "level " + p.level().dimension().identifier());
        Output.line(tag + "health " + fmt(p.getHealth()) + " food " + p.getFoodData().getFoodLevel() + " saturation " + fmt(p.getFoodData().getSaturationLevel())
                + " gamemode " + p.gameMode().name().toLowerCase(Locale.ROOT) + " hurtTime " + p.hurtTime);
        Output.line(tag + "xp level " + p.experienceLevel + " total " + p.totalExperience + " progress " + fmt(p.experienceProgress));
        List<String> items = new ArrayList<>();
        for (int i = 0; i < p.getInventory().getNonEquipmentItems().size(); i++) {
            ItemStack stack = p.getInventory().getNonEquipmentItems().get(i);
            if (!stack.isEmpty()) items.add(i + "=" + stack);
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot != EquipmentSlot.MAINHAND && !p.getItemBySlot(slot).isEmpty()) items.add(slot.getName() + "=" + p.getItemBySlot(slot));
        }
        Output.line(tag + "inventory selected " + p.getInventory().getSelectedSlot() + (items.isEmpty() ? " empty" : " " + String.join(", ", items)));
        List<String> ender = new ArrayList<>();
        for (int i = 0; i < p.getEnderChestInventory().getContainerSize(); i++) {
            if (!p.getEnderChestInventory().getItem(i).isEmpty()) ender.add(i + "=" + p.getEnderChestInventory().getItem(i));
        }
        Output.line(tag + "ender " + (ender.isEmpty() ? "empty" : String.join(", ", ender)));
        Output.line(tag + "effects " + (p.getActiveEffects().isEmpty() ? "none" : p.getActiveEffects().toString()));
        ServerPlayer.RespawnConfig respawn = p.getRespawnConfig();
        Output.line(tag + "respawn " + (respawn == null ? "none" : respawn.respawnData().dimension().identifier() + " " + respawn.respawnData().pos()
                + (respawn.forced() ? " forced" : "")));
        TagValueOutput output = TagValueOutput.createWithContext(new ProblemReporter.Collector(), p.registryAccess());
        p.addAdditionalSaveData(output);
        // This is the FarboundVault entry of the player's saved data; if it is absent, the line
        // prints none.
        CompoundTag vault = output.buildResult().getCompound("FarboundVault").orElse(null);
        Output.line(tag + "FarboundVault " + (vault == null ? "none" : vault.toString()));
    }

    private static String fmt(double value) {
        // Whole values below 1e15 print without a fraction, so 64.0 prints as 64. Other values
        // round to three places, so 1.23456 prints as 1.235.
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.valueOf(Math.round(value * 1000) / 1000.0);
    }
}
