/*
 * Runs a server-side group expedition. A leader opens a draft, invites online players and sets
 * options, and `launch` starts a `SpawnSearch` that `tick` advances until a destination is found.
 * A countdown then runs, and `startGroup` captures each member's profile through `PlayerVault` and
 * teleports the group. Members later finish, pause and resume, or abort. Each of these transitions
 * saves an intermediate phase in the store before the player is changed, so the constructor and
 * `joined` can carry an interrupted step forward after a crash or rejoin. `handle` is the entry
 * point for client actions; the `failed` flag set by `storageFailure` halts further actions.
 */
package de.ixrerio.farbound;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class ExpeditionService implements AutoCloseable {
    private final MinecraftServer server;
    public final ExpeditionStore store;
    public final FarboundConfig config;
    /**
     * Live destination search. `launch` creates it; `cancelStart`, the leader's cancel action and
     * the end of `startGroup` close it and set it to null. It exists only in memory, so it never
     * survives a restart.
     */
    private SpawnSearch search;
    /**
     * Server tick counter, used for the one-second (20 tick) view refresh and the 200 tick
     * periodic save.
     */
    private int ticks;
    /**
     * Countdown in ticks, set to `countdown * 20` once the search finds a destination. For
     * example, a 10 second countdown gives 200 ticks.
     */
    private int remaining;
    /**
     * Set by `storageFailure` and never cleared in this class. Once set, it rejects every `handle`
     * action, stops `tick`, blocks operator actions and skips the save in `close`.
     */
    private boolean failed;
    /**
     * Last error text per player. It is cleared at the start of each `handle` call and copied into
     * the view, so only the newest error is shown.
     */
    private final Map<UUID, String> notices = new HashMap<>();

    public ExpeditionService(MinecraftServer server) {
        this.server = server;
        // Any `IOException` while reading the store or config becomes an `IllegalStateException`,
        // so the service cannot be built on unreadable data.
        try {
            store = new ExpeditionStore(server.getWorldPath(LevelResource.ROOT).resolve("farbound"));
            config = FarboundConfig.load(server.getWorldPath(LevelResource.ROOT).resolve("farbound/config.json"));
            Expedition e = store.expedition;
            // A search or countdown cannot be resumed because the `SpawnSearch` is held only in
            // memory, so the expedition returns to DRAFT after a restart.
            if (e != null && (e.status.equals("SEARCHING") || e.status.equals("COUNTDOWN"))) { e.status = "DRAFT"; e.changed(); store.save(); }
            // STARTING means some members may already have been moved. Since the target was
            // confirmed, the expedition becomes ACTIVE and the target joins `knownStarts`, which
            // later searches treat as forbidden. Per-member phases are left for `joined` to
            // reconcile.
            if (e != null && e.status.equals("STARTING")) {
                if (e.target == null) throw new IOException("Interrupted departure has no confirmed destination.");
                e.status = "ACTIVE";
                if (!store.knownStarts.contains(e.target)) store.knownStarts.add(e.target);
                store.save();
            }
            // When every member has FINISHED, the leftover expedition is archived. An expedition
            // with no members also matches `allMatch` and is archived.
            if (e != null && e.members.values().stream().allMatch(m -> m.phase.equals("FINISHED"))) store.archive();
        } catch (IOException ex) { throw new IllegalStateException("Farbound data cannot be read. Preserve the original files; inspect them before continuing this world.", ex); }
    }

    public Expedition expedition() { return store.expedition; }
    public Expedition.Member member(ServerPlayer p) { return expedition() == null ? null : expedition().members.get(p.getUUID()); }
    /**
     * PAUSED, ABANDONING, HOME and FINISHED members do not count as active, so dimension blocking
     * and respawn redirection apply only to the listed phases.
     */
    public boolean active(ServerPlayer p) { var m = member(p); return m != null && Set.of("PREPARED", "ACTIVE", "RESTORING", "PAUSING", "RESUMING", "RECOVERY_REQUIRED").contains(m.phase); }

    /**
     * A negative `revision` skips the staleness checks. Errors from member actions become a notice
     * and a refreshed view, unless the member is mid-switch, in which case the error is treated as
     * a storage failure.
     */
    public void handle(ServerPlayer p, String action, String value, int revision) {
        try {
            // Clearing first means a successful action leaves no stale error visible in the next
            // view.
            notices.remove(p.getUUID());
            // After a storage failure every action is refused, including opening the menu.
            if (failed) throw new IllegalStateException("Farbound storage error. Check the data and restart the server.");
            if (action.equals("open")) { open(p); return; }
            if (action.startsWith("admin_")) {
                if (!operator(p)) throw new IllegalStateException("Operator permission required.");
                // Operator actions need an exact revision match, while member actions go through
                // `ExpeditionPolicy.acceptRevision`.
                if (expedition() != null && revision >= 0 && revision != expedition().revision) throw new IllegalStateException("Review the updated server tools first.");
                switch (action) {
                    case "admin_discard" -> adminDiscardDraft();
                    case "admin_retry" -> {
                        // An empty value targets the operator themselves. A malformed UUID throws
                        // `IllegalArgumentException`, which is caught below and shown as a notice.
                        ServerPlayer target = value.isEmpty() ? p : server.getPlayerList().getPlayer(UUID.fromString(value));
                        if (target == null) throw new IllegalStateException("The player must be online.");
                        adminRetry(target);
                    }
                    case "admin_force" -> {
                        // A value such as "nether blocked" splits into the dimension and the
                        // setting.
                        String[] parts = value.split(" ", 2);
                        if (parts.length != 2) throw new IllegalArgumentException("Choose a dimension rule.");
                        adminForceRule(parts[0], parts[1]);
                    }
                    default -> throw new IllegalArgumentException("Unknown operator action.");
                }
                sendView(p);
                return;
            }
            Expedition e = expedition();
            if (e == null) throw new IllegalStateException("Open /farbound first.");
            if (revision >= 0 && !ExpeditionPolicy.acceptRevision(revision, e.revision)) throw new IllegalStateException("This view is out of date. Please review the current settings.");
            // `accept` runs before `requireMember` because an invitee is not a member yet.
            if (action.equals("accept")) { accept(p); broadcast(); return; }
            var m = requireMember(p);
            // A member in RECOVERY_REQUIRED cannot run any of the actions below.
            if (m.phase.equals("RECOVERY_REQUIRED")) throw new IllegalStateException("Stored profile locked: data reconciliation required.");
            switch (action) {
                case "configure" -> configure(p, value);
                case "invite" -> invite(p, value);
                case "ready" -> {
                    requireDraft(); eligible(p);
                    // In EMPTY inventory mode the check runs on every toggle, so marking not-ready
                    // also needs an empty inventory.
                    if (m.inventory.equals("EMPTY") && !p.getInventory().isEmpty()) throw new IllegalStateException("Empty your inventory, armor and offhand first.");
                    m.ready = !m.ready; store.save();
                }
                case "launch" -> launch(p);
                // Cancelling is only possible before departure. It stops the search and unlocks
                // the settings by returning to DRAFT.
                case "cancel" -> { requireLeader(p); if (e.status.equals("ACTIVE") || e.status.equals("STARTING")) throw new IllegalStateException("Each participant must finish their own active trip."); if (search != null) search.close(); search = null; e.status = "DRAFT"; e.changed(); store.save(); }
                // `applyRules` runs right after the vote so that a proposal completed by this vote
                // can take effect at once.
                case "vote" -> { e.vote(p.getUUID()); store.save(); applyRules(); }
                case "end" -> finish(p, false);
                case "pause" -> pause(p);
                case "resume" -> resume(p);
                case "abort" -> {
                    // With no profile change yet, abort reduces to leaving. A running search or
                    // countdown is cancelled first, which also restores the DRAFT status that
                    // `leavePreparation` requires.
                    if (e.untouchedPreparation()) { if (!e.status.equals("DRAFT")) cancelStart("Departure canceled before any profile change."); leavePreparation(p); break; }
                    // A paused member is abandoned without moving. Otherwise `finish` runs with
                    // `abort` set, which skips the homeward distance check.
                    if (m.phase.equals("PAUSED")) abandonPaused(p); else finish(p, true);
                }
                case "leave" -> leavePreparation(p);
                default -> throw new IllegalStateException("Unknown Farbound action.");
            }
            broadcast();
        } catch (IllegalStateException | IllegalArgumentException ex) {
            // During PAUSING, RESUMING or ABANDONING the profile may be half switched, so any
            // error here suspends storage instead of only showing a notice. The `open` flag on the
            // resent view is set only when the failed action was `open`.
            var m = member(p); if (m != null && Set.of("PAUSING", "RESUMING", "ABANDONING").contains(m.phase)) storageFailure(p, ex);
            else { notices.put(p.getUUID(), ex.getMessage()); message(p, ex.getMessage()); var v = view(p); v.open = action.equals("open"); FarboundNetwork.send(p, v); }
        } catch (IOException ex) { storageFailure(p, ex); } catch (RuntimeException ex) { storageFailure(p, ex); }
    }

    public void open(ServerPlayer p) throws IOException {
        var previous = expedition();
        // The singleplayer owner may take over a draft left by other profiles. This applies only
        // if the draft is untouched and still DRAFT, the owner is not a member, the owner's vault
        // is home or finished, and no member is online. Approval and eligibility are checked
        // before archiving.
        if (previous != null && !previous.members.containsKey(p.getUUID()) && previous.untouchedPreparation() && Set.of("HOME", "FINISHED").contains(PlayerVault.phase(p)) && previous.status.equals("DRAFT") && server.isSingleplayer() && server.isSingleplayerOwner(p.nameAndId()) && previous.members.keySet().stream().allMatch(id -> server.getPlayerList().getPlayer(id) == null)) { requireApproval(p); eligible(p); store.archive(); message(p, "Archived an untouched preparation from an offline singleplayer profile. No items or XP were changed."); }
        if (expedition() == null) {
            // A player whose vault holds a stored profile gets no new expedition, because there is
            // none to match it.
            if (!Set.of("HOME", "FINISHED").contains(PlayerVault.phase(p))) throw new IllegalStateException("Stored profile has no matching expedition. Check the data.");
            // The remaining cooldown is in milliseconds and rounded up to whole seconds. For
            // example, 1500 ms gives `(1500 + 999) / 1000` = 2 seconds.
            long wait = store.cooldowns.getOrDefault(p.getUUID(), 0L) - System.currentTimeMillis();
            if (wait > 0) throw new IllegalStateException("Please wait " + ((wait + 999) / 1000) + " seconds before starting another expedition.");
            // The new draft is created from this player's UUID and saved immediately.
            requireApproval(p); eligible(p); store.expedition = new Expedition(p.getUUID()); store.save();
        }
        var e = expedition();
        // Operators may view someone else's expedition without an invitation, for the server
        // tools.
        if (!e.members.containsKey(p.getUUID()) && !e.invitations.containsKey(p.getUUID()) && !operator(p)) throw new IllegalStateException("Another expedition is already open (" + e.status + "). Ask its leader to invite you or leave. Operators can inspect and archive untouched preparations in Server tools.");
        var v = view(p); v.open = true; FarboundNetwork.send(p, v);
    }

    private void leavePreparation(ServerPlayer p) throws IOException {
        requireDraft(); var e = expedition(); requireMember(p);
        // Once any profile transition has happened, the draft can only be recovered, not dropped.
        if (!e.untouchedPreparation()) throw new IllegalStateException("This preparation has profile transitions and cannot be discarded. Contact an operator.");
        checkUnstoredOnlineProfiles(e);
        var ids = new ArrayList<>(e.members.keySet());
        // A leader leaving archives the whole draft, while another member is only removed. The ids
        // are copied before this, so every former participant, the leaver included, gets a
        // refreshed view.
        if (e.leader.equals(p.getUUID())) store.archive(); else { e.members.remove(p.getUUID()); e.changed(); store.save(); }
        for (UUID id : ids) { var participant = server.getPlayerList().getPlayer(id); if (participant != null) sendView(participant); }
        message(p, "Preparation left. No inventory or XP was changed.");
    }

    private void configure(ServerPlayer p, String value) throws IOException {
        String[] part = value.split(" ", 2); if (part.length != 2) throw new IllegalStateException("Specify a setting and a value.");
        var e = expedition(); var m = requireMember(p); String key = part[0], v = part[1];
        // Inventory, ender and XP are per-member choices open to anyone. All other settings need
        // the leader.
        if (!Set.of("inventory", "ender", "xp").contains(key)) requireLeader(p);
        // While ACTIVE, a nether or end change becomes a proposal with the proposer's vote,
        // keeping the other dimension's current value. For example, "nether allowed" proposes
        // nether unblocked with end unchanged. This returns before `requireDraft`, so it is the
        // only setting change allowed after departure.
        if (e.status.equals("ACTIVE") && (key.equals("nether") || key.equals("end"))) { boolean blocked = choice(v, "blocked", "allowed"); e.propose(key.equals("nether") ? blocked : e.netherBlocked, key.equals("end") ? blocked : e.endBlocked); e.vote(p.getUUID()); store.save(); applyRules(); return; }
        requireDraft();
        switch (key) {
            // The distance must be one of the presets and not above `config.maxDistance`.
            // Non-numeric text makes `parseInt` throw `NumberFormatException`, which `handle`
            // shows as a notice.
            case "distance" -> { int d = Integer.parseInt(v); if (d > config.maxDistance || !Set.of(10_000, 50_000, 100_000, 1_000_000).contains(d)) throw new IllegalStateException("Distance exceeds server limits. Presets: 10000, 50000, 100000 or 1000000."); e.distance = d; }
            // "spawn" measures the distance from the world spawn; "here" uses the leader's
            // position at launch.
            case "reference" -> e.worldSpawn = choice(v, "spawn", "here");
            case "mode" -> e.homeward = choice(v, "homeward", "restart");
            // Only STORE or KEEP can be chosen here, although EMPTY mode is checked elsewhere.
            case "inventory" -> { if (!Set.of("STORE", "KEEP").contains(v)) throw new IllegalStateException("Choose Store at home or Take everything."); m.inventory = v; }
            case "ender" -> m.enderStore = choice(v, "store", "keep");
            case "xp" -> m.xpStore = choice(v, "store", "keep");
            case "nether" -> e.netherBlocked = choice(v, "blocked", "allowed");
            case "end" -> e.endBlocked = choice(v, "blocked", "allowed");
            // Zero is allowed. With no countdown, departure happens on the tick after the
            // destination is found.
            case "countdown" -> { int seconds = Integer.parseInt(v); if (!Set.of(0, 5, 10, 15, 30).contains(seconds)) throw new IllegalStateException("Countdown: 0, 5, 10, 15 or 30."); e.countdown = seconds; }
            default -> throw new IllegalStateException("Unknown setting.");
        }
        // Every successful setting change marks the expedition changed and saves it.
        e.changed(); store.save();
    }

    /**
     * Returns true for the first word and false for the second, and rejects anything else. For
     * example, `choice("allowed", "blocked", "allowed")` returns false.
     */
    private static boolean choice(String value, String yes, String no) { if (!value.equals(yes) && !value.equals(no)) throw new IllegalStateException("Allowed: " + yes + " / " + no); return value.equals(yes); }

    private void invite(ServerPlayer p, String name) throws IOException {
        requireLeader(p); requireDraft();
        var friend = server.getPlayerList().getPlayerByName(name); if (friend == null) throw new IllegalStateException("The player must be online.");
        var e = expedition(); if (e.members.containsKey(friend.getUUID())) throw new IllegalStateException("The player is already a member.");
        // Only an unexpired invitation blocks re-inviting, so an expired one can be issued again.
        if (e.invitations.getOrDefault(friend.getUUID(), 0L) > System.currentTimeMillis()) throw new IllegalStateException("An invitation is already pending.");
        // The invitation expires 300,000 ms (five minutes) from now. The invitee gets a chat
        // message and a fresh view.
        e.invitations.put(friend.getUUID(), System.currentTimeMillis() + 300_000); store.save(); message(friend, p.getPlainTextName() + " invited you. Open /farbound to join voluntarily."); sendView(friend);
    }

    private void accept(ServerPlayer p) throws IOException {
        requireDraft(); var e = expedition();
        // A missing invitation defaults to time 0 and so counts as expired.
        if (e.invitations.getOrDefault(p.getUUID(), 0L) < System.currentTimeMillis()) throw new IllegalStateException("No valid invitation.");
        // The size is checked before adding, so `maxMembers` is the largest possible group.
        if (e.members.size() >= config.maxMembers) throw new IllegalStateException("Participant limit reached.");
        requireApproval(p); eligible(p); if (!Set.of("HOME", "FINISHED").contains(PlayerVault.phase(p))) throw new IllegalStateException("The player already has a stored profile.");
        if (store.cooldowns.getOrDefault(p.getUUID(), 0L) > System.currentTimeMillis()) throw new IllegalStateException("Please wait " + remainingCooldown(p) + " seconds before joining another expedition.");
        // Consuming the invitation and adding a default member happen in one save.
        e.invitations.remove(p.getUUID()); e.members.put(p.getUUID(), new Expedition.Member()); e.changed(); store.save();
    }

    private void launch(ServerPlayer p) throws IOException {
        requireLeader(p); requireDraft(); var e = expedition(); checkGroup();
        // The origin is the world spawn or the leader's current block, and only its X and Z are
        // stored.
        var origin = e.worldSpawn ? server.overworld().getRespawnData().pos() : p.blockPosition(); e.originX = origin.getX(); e.originZ = origin.getZ();
        // Forbidden positions are earlier start points, the world spawn and every online player's
        // position. They are passed to `SpawnSearch` together with the configured protected areas.
        var forbidden = new ArrayList<Expedition.Position>(store.knownStarts); var spawn = server.overworld().getRespawnData().pos();
        forbidden.add(position(server.overworld(), Vec3.atCenterOf(spawn), 0, 0));
        for (var online : server.getPlayerList().getPlayers()) forbidden.add(position(online));
        // SEARCHING hands control to `tick`, which advances the search each tick.
        search = new SpawnSearch(server.overworld(), e, forbidden, config.protectedAreas); e.status = "SEARCHING"; store.save();
    }

    /**
     * Validates server limits and checks that each member is online, ready, approved, eligible,
     * uses an inventory mode the installed mods support, and has an empty inventory in EMPTY mode.
     * It runs at launch, on every tick of search and countdown, and again at departure, so any
     * change in the group cancels the start.
     */
    private void checkGroup() { if (expedition().distance > config.maxDistance || expedition().members.size() > config.maxMembers) throw new IllegalStateException("Departure settings exceed server limits."); for (var entry : expedition().members.entrySet()) { var player = server.getPlayerList().getPlayer(entry.getKey()); if (player == null || !entry.getValue().ready) throw new IllegalStateException("All participants must be online and ready."); requireApproval(player); eligible(player); var ids = FabricLoader.getInstance().getAllMods().stream().map(mod -> mod.getMetadata().getId()).collect(Collectors.toSet()); if (!config.inventorySupported(entry.getValue().inventory, ids)) throw new IllegalStateException("Extra inventory mod detected. Only KEEP is supported without an adapter."); if (entry.getValue().inventory.equals("EMPTY") && !player.getInventory().isEmpty()) throw new IllegalStateException(player.getPlainTextName() + ": inventory is not empty."); } }

    public static void eligible(ServerPlayer p) {
        if (!p.isAlive() || p.gameMode() != GameType.SURVIVAL || p.isSleeping() || p.isPassenger() || p.isVehicle() || p.hurtTime > 0 || p.getLastDamageSource(200) != null) throw new IllegalStateException("Start or finish alive in Survival, out of combat, awake and without a vehicle.");
        if (p.level().getServer().getWorldData().isHardcore()) throw new IllegalStateException("Hardcore is not supported in this test version.");
        if (!p.level().dimension().equals(Level.OVERWORLD)) throw new IllegalStateException("Return to the Overworld first.");
        // Looks for mobs leashed to this player within the player's bounding box grown by 12
        // blocks.
        var leashed = p.level().getEntities(p, p.getBoundingBox().inflate(12), e -> e instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == p);
        if (!leashed.isEmpty()) throw new IllegalStateException("Leave leashed animals safely behind first.");
    }

    public void tick() {
        if (failed) return; ticks++; var e = expedition(); if (e == null) return;
        // During search or countdown the group is revalidated every tick, and any failure cancels
        // the start. When the search yields a result, the target becomes the bottom centre of its
        // first entry and the countdown begins. The countdown then decrements until it reaches
        // zero or below, which triggers `startGroup`.
        try { if (e.status.equals("SEARCHING") || e.status.equals("COUNTDOWN")) { try { checkGroup(); } catch (IllegalStateException ex) { cancelStart(ex.getMessage()); return; } if (e.status.equals("SEARCHING")) { search.tick(); if (search.failed) { cancelStart("No safe destination found. Please review the settings."); return; } if (search.result != null) { e.target = position(server.overworld(), Vec3.atBottomCenterOf(search.result.getFirst()), 0, 0); e.status = "COUNTDOWN"; remaining = e.countdown * 20; store.save(); broadcast(); } } else if (--remaining <= 0) startGroup(); }
        // Elapsed time advances only while at least one ACTIVE member is online.
        if (e.status.equals("ACTIVE") && e.members.entrySet().stream().anyMatch(entry -> entry.getValue().phase.equals("ACTIVE") && server.getPlayerList().getPlayer(entry.getKey()) != null)) e.elapsedTicks++;
        // Every 20 ticks, pending rule proposals are applied and views refreshed. Every 200 ticks
        // the store is saved.
        if (ticks % 20 == 0) { applyRules(); broadcast(); }
        // Any exception here, including `IOException` from saving, suspends storage without
        // disconnecting a particular player first.
        if (ticks % 200 == 0) store.save(); } catch (Exception ex) { storageFailure(null, ex); }
    }

    /**
     * Resets to DRAFT, informs online members with the reason and refreshes their views.
     */
    private void cancelStart(String reason) throws IOException { if (search != null) search.close(); search = null; expedition().status = "DRAFT"; expedition().changed(); store.save(); for (UUID id : expedition().members.keySet()) { var p = server.getPlayerList().getPlayer(id); if (p != null) message(p, reason); } broadcast(); }

    private void startGroup() throws IOException {
        // Players are taken in the order of the members map, and player i later receives
        // `search.result.get(i)`.
        var e = expedition(); checkGroup(); var players = e.members.keySet().stream().map(id -> server.getPlayerList().getPlayer(id)).toList();
        // Every candidate is rechecked because terrain may have changed during the countdown.
        if (search == null || search.result == null || search.result.stream().anyMatch(candidate -> !SpawnSearch.safe(server.overworld(), candidate))) { cancelStart("The destination changed. Search again before departing."); return; }
        var captured = new HashMap<UUID, CompoundTag>();
        // All profiles are captured in a first pass before anyone is changed, so a failed EMPTY
        // check cancels with no player moved. Each member gets a fresh nonce, which `loginProblem`
        // compares with the vault data.
        for (var p : players) {
            p.closeContainer();
            var m = member(p);
            if (m.inventory.equals("EMPTY") && !p.getInventory().isEmpty()) { cancelStart("Items remain after closing your container. Empty the inventory first."); return; }
            m.home = position(p); m.nonce = UUID.randomUUID().toString(); captured.put(p.getUUID(), PlayerVault.capture(p, e, m));
        }
        // STARTING and PREPARED are saved before any vault is begun, so a crash inside the loop is
        // resumed by the constructor and `joined`.
        e.status = "STARTING"; e.members.values().forEach(m -> m.phase = "PREPARED"); store.save();
        for (int i = 0; i < players.size(); i++) {
            var p = players.get(i); var m = member(p);
            // Each player's vault is begun, a forced respawn point is set at the destination, and
            // the player is teleported. Unless the mode is KEEP, health, food and effects are
            // reset. The vault is persisted and the member marked ACTIVE and saved individually. A
            // failure stops the loop and leaves later members in PREPARED.
            try { PlayerVault.begin(p, captured.get(p.getUUID())); BlockPos pos = search.result.get(i);
                p.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(Level.OVERWORLD, pos, 0, 0), true), false);
                if (!p.teleportTo(server.overworld(), pos.getX() + .5, pos.getY(), pos.getZ() + .5, Set.of(), 0, 0, true)) throw new IOException("Departure teleport failed.");
                if (!m.inventory.equals("KEEP")) { p.setHealth(p.getMaxHealth()); p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(5); p.removeAllEffects(); }
                PlayerVault.persist(p); m.phase = "ACTIVE"; store.save();
            } catch (Exception ex) { storageFailure(p, ex); return; }
        }
        // Departure is complete. The target is recorded as a known start and the search is
        // released.
        e.status = "ACTIVE"; store.knownStarts.add(e.target); store.save(); search.close(); search = null; broadcast();
    }

    private void finish(ServerPlayer p, boolean abort) throws IOException {
        var e = expedition(); var m = requireMember(p);
        if (!m.phase.equals("ACTIVE") || !e.status.equals("ACTIVE")) throw new IllegalStateException("No active expedition to finish.");
        eligible(p);
        // In homeward mode a normal finish requires being within `homeRadius` horizontal blocks of
        // home, in home's dimension. For example, with a radius of 32, standing 30 east and 20
        // north gives about 36 and is refused. An emergency abort skips this check.
        if (e.homeward && !abort && (Math.hypot(p.getX() - m.home.x(), p.getZ() - m.home.z()) > config.homeRadius || !p.level().dimension().identifier().toString().equals(m.home.dimension())))
            throw new IllegalStateException("Reach your departure area within " + config.homeRadius + " horizontal blocks in the same dimension, or use Emergency return in the menu.");
        p.closeContainer(); var v = PlayerVault.data(p);
        // `ExpeditionPolicy` decides from the stored flags and the current emptiness whether
        // restoring is allowed.
        if (!ExpeditionPolicy.canRestore(v.getBooleanOr("inventoryStored", false), v.getBooleanOr("enderStored", false), p.getInventory().isEmpty(), p.getEnderChestInventory().isEmpty())) throw new IllegalStateException("Empty your inventory and expedition ender chest into ordinary chests first.");
        // RESTORING is saved before the teleport, so `joined` can finish the return after a crash.
        m.phase = "RESTORING"; store.save();
        // After RESTORING is saved, any failure is treated as a storage failure rather than a
        // notice.
        try { returnHome(p, m); completeMember(p, m); message(p, abort ? "Expedition abandoned. Your home profile has been restored." : "Expedition complete. Your home profile has been restored."); }
        catch (Exception ex) { storageFailure(p, ex); }
    }

    private void pause(ServerPlayer p) throws IOException {
        var m = requireMember(p);
        if (!expedition().status.equals("ACTIVE") || !m.phase.equals("ACTIVE")) throw new IllegalStateException("Only an active expedition can be paused.");
        eligible(p);
        // Pausing swaps profiles, so it needs both inventory and XP stored in the vault.
        if (!PlayerVault.data(p).getBooleanOr("inventoryStored", false) || !PlayerVault.data(p).getBooleanOr("xpStored", false)) throw new IllegalStateException("Pause requires Store at home inventory and stored XP.");
        // The return point is validated before anything changes, preferring `homeReturn` over the
        // original home. The pause spot is recorded and PAUSING saved before the switch.
        switchPosition(m.homeReturn == null ? m.home : m.homeReturn); p.closeContainer(); m.pausedAt = position(p); m.phase = "PAUSING"; store.save(); continueSwitch(p, false);
    }

    private void resume(ServerPlayer p) throws IOException {
        var m = requireMember(p);
        if (!m.phase.equals("PAUSED")) throw new IllegalStateException("No paused expedition to resume.");
        // The current home-side position becomes `homeReturn`, so a later finish or pause returns
        // here instead of the original home.
        eligible(p); switchPosition(m.pausedAt); p.closeContainer(); m.homeReturn = position(p); m.phase = "RESUMING"; store.save(); continueSwitch(p, true);
    }

    /**
     * Finds a safe block near a saved position using `SpawnSearch.nearby`. A missing dimension or
     * no safe block throws before any change.
     */
    private BlockPos switchPosition(Expedition.Position position) {
        if (position == null) throw new IllegalStateException("Saved position is unavailable.");
        ServerLevel dimension = level(position.dimension()); BlockPos pos = dimension == null ? null : SpawnSearch.nearby(dimension, BlockPos.containing(position.x(), position.y(), position.z()));
        if (pos == null) throw new IllegalStateException("Saved destination is unsafe. Your current profile is unchanged.");
        return pos;
    }

    /**
     * Can be re-run. If the vault already reached the target phase, only the member phase is
     * recorded. If it is already in the intent phase, `prepareSwitch` is skipped. This lets
     * `joined` complete an interrupted pause or resume.
     */
    private void continueSwitch(ServerPlayer p, boolean resume) throws IOException {
        var m = member(p); var target = resume ? "ACTIVE" : "PAUSED"; var intent = resume ? "RESUMING" : "PAUSING";
        // Converting the login problem to `IOException` routes it to `storageFailure` in callers.
        String problem = loginProblem(p); if (problem != null) throw new IOException(problem);
        if (!PlayerVault.phase(p).equals(target)) {
            var destinationReference = resume ? m.pausedAt : (m.homeReturn == null ? m.home : m.homeReturn);
            var pos = switchPosition(destinationReference);
            if (!PlayerVault.phase(p).equals(intent)) PlayerVault.prepareSwitch(p, expedition(), m, resume);
            if (!p.teleportTo(level(destinationReference.dimension()), pos.getX() + .5, pos.getY(), pos.getZ() + .5, Set.of(), destinationReference.yaw(), destinationReference.pitch(), true)) throw new IOException("Profile switch teleport rejected.");
            PlayerVault.completeSwitch(p, resume);
        }
        m.phase = target; store.save(); sendView(p);
    }

    /**
     * ABANDONING is saved first, so `joined` can complete the abandon after a crash.
     */
    private void abandonPaused(ServerPlayer p) throws IOException { var m = member(p); m.phase = "ABANDONING"; store.save(); completePausedAbandon(p); }

    private void completePausedAbandon(ServerPlayer p) throws IOException {
        // Accepting FINISHED as well lets a repeated run succeed after the marker was already
        // written.
        if (!Set.of("PAUSED", "FINISHED").contains(PlayerVault.phase(p))) throw new IOException("No matching paused profile to abandon.");
        // The marker carries the expedition id, the member nonce and the FINISHED phase, and is
        // handed to the player's vault carrier before persisting.
        var marker = new CompoundTag(); marker.putString("expedition", expedition().id.toString()); marker.putString("nonce", member(p).nonce); marker.putString("phase", "FINISHED");
        ((VaultCarrier) p).farbound$vault(marker); PlayerVault.persist(p); completeMember(p, member(p));
    }

    private void returnHome(ServerPlayer p, Expedition.Member m) throws IOException {
        // Uses `homeReturn` when a resume set one, otherwise the original home. Each failure is an
        // `IOException`, which keeps the stored profile locked.
        var destinationReference = m.homeReturn == null ? m.home : m.homeReturn; var lvl = level(destinationReference.dimension()); if (lvl == null) throw new IOException("Home dimension is missing. Your stored profile remains locked."); var pos = SpawnSearch.nearby(lvl, BlockPos.containing(destinationReference.x(), destinationReference.y(), destinationReference.z()));
        if (pos == null) throw new IOException("No safe home position. Your stored profile remains locked.");
        if (!p.teleportTo(lvl, pos.getX() + .5, pos.getY(), pos.getZ() + .5, Set.of(), destinationReference.yaw(), destinationReference.pitch(), true)) throw new IOException("Home teleport rejected. No original items or XP released.");
        // The teleport happens before the restore, so no stored items are released if the move is
        // rejected.
        PlayerVault.persist(p); PlayerVault.restore(p);
    }

    private void completeMember(ServerPlayer p, Expedition.Member m) throws IOException {
        // The cooldown ends `cooldownSeconds * 1000L` ms after finishing. The long literal keeps
        // the product from overflowing an int. For example, 600 seconds gives `finishedAt +
        // 600000`.
        m.phase = "FINISHED"; m.finishedAt = System.currentTimeMillis(); store.cooldowns.put(p.getUUID(), m.finishedAt + config.cooldownSeconds * 1000L); store.save(); sendView(p);
        // The last member to finish archives the expedition.
        if (expedition().members.values().stream().allMatch(other -> other.phase.equals("FINISHED"))) store.archive();
    }

    public boolean dimensionAllowed(ServerPlayer p, ServerLevel destination) {
        // Without an expedition, neither dimension counts as blocked.
        var e = expedition(); boolean allowed = ExpeditionPolicy.dimensionAllowed(active(p), e != null && e.netherBlocked, e != null && e.endBlocked, destination.dimension().identifier().toString());
        if (!allowed) message(p, "This dimension is blocked for your expedition."); return allowed;
    }

    /**
     * Inactive players keep vanilla respawn. An active player keeps it only with a non-forced
     * respawn point whose block still exists, in an allowed dimension that matches that point. The
     * forced point set at departure therefore always redirects to the expedition target.
     * `dimensionAllowed` may also send the blocked message.
     */
    public TeleportTransition respawn(ServerPlayer p, TeleportTransition vanilla, TeleportTransition.PostTeleportTransition action) {
        if (!active(p)) return vanilla; var respawnConfig = p.getRespawnConfig();
        if (respawnConfig != null && !respawnConfig.forced() && !vanilla.missingRespawnBlock() && dimensionAllowed(p, vanilla.newLevel()) && vanilla.newLevel().dimension().equals(respawnConfig.respawnData().dimension())) return vanilla;
        var start = expedition().target; var level = server.overworld(); var pos = SpawnSearch.nearby(level, BlockPos.containing(start.x(), start.y(), start.z()));
        // A transition must still be returned, so the raw target is used while the player is
        // disconnected.
        if (pos == null) { p.connection.disconnect(Component.literal("Farbound: Expedition anchor is unsafe. Secure the start area before rejoining.")); return new TeleportTransition(level, new Vec3(start.x(), start.y(), start.z()), Vec3.ZERO, 0, 0, action); }
        return new TeleportTransition(level, Vec3.atBottomCenterOf(pos), Vec3.ZERO, 0, 0, action);
    }

    public boolean respawnReady(ServerPlayer p) {
        // Inactive players are always ready. An active player needs a target with a safe block
        // nearby, otherwise the player is disconnected.
        if (!active(p)) return true; var start = expedition().target;
        if (start != null && SpawnSearch.nearby(server.overworld(), BlockPos.containing(start.x(), start.y(), start.z())) != null) return true;
        p.connection.disconnect(Component.literal("Farbound: Expedition anchor is unsafe. An operator must secure the area before respawning.")); return false;
    }

    public String loginProblem(ServerPlayer p) {
        var m = member(p); String phase = PlayerVault.phase(p);
        // After a storage failure, anyone whose member phase or vault phase is not HOME or
        // FINISHED is refused.
        if (failed && ((m != null && !Set.of("HOME", "FINISHED").contains(m.phase)) || !Set.of("HOME", "FINISHED").contains(phase))) return "Farbound storage is suspended.";
        // The vault matches when its expedition id and nonce equal the current ones. A missing
        // member or nonce is compared as an empty string.
        var v = PlayerVault.data(p); boolean matching = expedition() != null && v.getStringOr("expedition", "").equals(expedition().id.toString()) && v.getStringOr("nonce", "").equals(m == null || m.nonce == null ? "" : m.nonce);
        // Non-members and HOME members must not hold a stored profile.
        if (m == null || m.phase.equals("HOME")) return phase.equals("HOME") || phase.equals("FINISHED") ? null : "Active profile has no matching world state.";
        // A PREPARED member whose vault was never begun, after a crash between saving PREPARED and
        // `PlayerVault.begin`, is let in for recovery.
        if (m.phase.equals("PREPARED") && !matching && (phase.equals("HOME") || phase.equals("FINISHED"))) return null;
        if (!matching) return "Profile identifier does not match the expedition.";
        // Returns null when there is no problem. Otherwise it returns the refusal text.
        return ExpeditionPolicy.reconcile(m.phase, phase).equals("RECOVERY_REQUIRED") ? "Conflicting saved states." : null;
    }

    public void joined(ServerPlayer p) {
        try {
            String problem = loginProblem(p);
            if (problem != null) throw new IOException(problem);
            var m = member(p); if (m == null || m.phase.equals("HOME")) return; var e = expedition();
            if (m.phase.equals("PAUSING") || m.phase.equals("RESUMING")) { continueSwitch(p, m.phase.equals("RESUMING")); return; }
            if (m.phase.equals("ABANDONING")) { completePausedAbandon(p); return; }
            if (m.phase.equals("PREPARED")) {
                String phase = PlayerVault.phase(p);
                // A vault that was never begun is captured now. One already PREPARED is begun from
                // a copy of its stored data. An ACTIVE vault is not begun again.
                if (phase.equals("HOME") || phase.equals("FINISHED")) PlayerVault.begin(p, PlayerVault.capture(p, e, m));
                else if (phase.equals("PREPARED")) PlayerVault.begin(p, PlayerVault.data(p).copy());
                // Recovery uses the shared target instead of the search result entry, since the
                // search is gone after a restart.
                var pos = SpawnSearch.nearby(server.overworld(), BlockPos.containing(e.target.x(), e.target.y(), e.target.z()));
                if (pos == null) throw new IOException("Expedition destination is unsafe.");
                p.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(Level.OVERWORLD, pos, 0, 0), true), false);
                if (!p.teleportTo(server.overworld(), pos.getX() + .5, pos.getY(), pos.getZ() + .5, Set.of(), 0, 0, true)) throw new IOException("Recovery teleport was rejected.");
                if (!m.inventory.equals("KEEP")) { p.setHealth(p.getMaxHealth()); p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(5); p.removeAllEffects(); }
                PlayerVault.persist(p); m.phase = "ACTIVE"; store.save();
            } else if (m.phase.equals("RESTORING")) { if (PlayerVault.phase(p).equals("ACTIVE")) returnHome(p, m); completeMember(p, m); return; }
            // STARTING becomes ACTIVE once every member is ACTIVE or FINISHED.
            if (e.status.equals("STARTING") && e.members.values().stream().allMatch(other -> other.phase.equals("ACTIVE") || other.phase.equals("FINISHED"))) { e.status = "ACTIVE"; if (!store.knownStarts.contains(e.target)) store.knownStarts.add(e.target); store.save(); }
            if (m.phase.equals("ACTIVE")) message(p, "Your expedition continues. /farbound");
        } catch (Exception ex) { storageFailure(p, ex); }
    }

    private void applyRules() throws IOException {
        var e = expedition();
        if (e == null || e.proposedNether == null) return;
        // Occupied means some unfinished member is offline, or stands in a dimension the proposal
        // would block, such as a member in the nether when the nether is proposed blocked.
        // `applyProposal` receives this and reports whether anything changed.
        boolean occupied = e.members.entrySet().stream().anyMatch(entry -> { if (entry.getValue().phase.equals("FINISHED")) return false; var p = server.getPlayerList().getPlayer(entry.getKey()); if (p == null) return true; var key = p.level().dimension().identifier().toString(); return e.proposedNether && key.equals("minecraft:the_nether") || e.proposedEnd && key.equals("minecraft:the_end"); });
        if (e.applyProposal(occupied)) store.save();
    }

    public void sendView(ServerPlayer p) { FarboundNetwork.send(p, view(p)); }
    public FarboundNetwork.View view(ServerPlayer p) {
        // Fields shown to every player are filled first. The view returns early when there is no
        // expedition.
        var e = expedition(); var v = new FarboundNetwork.View(); v.admin = operator(p); v.adminInfo = v.admin ? adminInspect() : ""; v.homeRadius = config.homeRadius; v.cooldownSeconds = remainingCooldown(p); v.notice = notices.getOrDefault(p.getUUID(), ""); if (e == null) return v; v.occupied = true; v.revision = e.revision; v.netherBlocked = e.netherBlocked; v.endBlocked = e.endBlocked; var m = member(p);
        // Operators get one phase line per member and a recovery entry for each online member.
        if (v.admin) for (var entry : e.members.entrySet()) { UUID id = entry.getKey(); v.inspection.add(id + " · " + entry.getValue().phase); var online = server.getPlayerList().getPlayer(id); if (online != null) v.recovery.add(new FarboundNetwork.Online(id, online.getPlainTextName(), false)); }
        // Non-members without a live invitation, and finished members, receive only the basic
        // view.
        if (m == null && e.invitations.getOrDefault(p.getUUID(), 0L) < System.currentTimeMillis()) return v; if (m != null && m.phase.equals("FINISHED")) return v;
        v.revision = e.revision; v.status = e.status; v.leader = e.leader.equals(p.getUUID()); v.invited = m == null; v.notice = notices.getOrDefault(p.getUUID(), "");
        // Remaining ticks are shown rounded up to seconds. For example, 199 ticks gives `(199 +
        // 19) / 20` = 10.
        v.distance = e.distance; v.worldSpawn = e.worldSpawn; v.homeward = e.homeward; v.netherBlocked = e.netherBlocked; v.endBlocked = e.endBlocked; v.proposedNether = e.proposedNether; v.proposedEnd = e.proposedEnd; v.voted = e.votes.contains(p.getUUID()); v.countdown = e.countdown; v.remaining = Math.max(0, (remaining + 19) / 20); v.elapsedTicks = e.elapsedTicks; v.rulesChanged = e.rulesChanged;
        // The invite list appears only in DRAFT and marks players with a pending invitation.
        if (e.status.equals("DRAFT")) for (var candidate : server.getPlayerList().getPlayers()) v.online.add(new FarboundNetwork.Online(candidate.getUUID(), candidate.getPlainTextName(), e.invitations.getOrDefault(candidate.getUUID(), 0L) > System.currentTimeMillis()));
        // `homeDistance` is horizontal only. `canPause` mirrors the vault check in `pause`.
        if (m != null) { v.inventory = m.inventory; v.enderStore = m.enderStore; v.xpStore = m.xpStore; v.ready = m.ready; v.phase = m.phase; if (m.home != null) { v.homeDistance = Math.round(Math.hypot(p.getX() - m.home.x(), p.getZ() - m.home.z())); v.homeReached = p.level().dimension().identifier().toString().equals(m.home.dimension()) && Math.hypot(p.getX() - m.home.x(), p.getZ() - m.home.z()) <= config.homeRadius; } v.canPause = m.phase.equals("ACTIVE") && PlayerVault.data(p).getBooleanOr("inventoryStored", false) && PlayerVault.data(p).getBooleanOr("xpStored", false); }
        // Offline members are labelled with the first eight characters of their UUID.
        for (var entry : e.members.entrySet()) { var player = server.getPlayerList().getPlayer(entry.getKey()); v.people.add(new FarboundNetwork.Person(entry.getKey(), player == null ? entry.getKey().toString().substring(0, 8) : player.getPlainTextName(), player != null, e.leader.equals(entry.getKey()), entry.getValue().ready, entry.getValue().phase)); v.members.add((player == null ? entry.getKey().toString().substring(0, 8) + " (offline)" : player.getPlainTextName()) + " · " + (entry.getValue().phase.equals("HOME") ? (entry.getValue().ready ? "READY" : "Preparing") : entry.getValue().phase)); }
        return v;
    }
    private void broadcast() { if (expedition() == null) return; for (UUID id : expedition().members.keySet()) { var p = server.getPlayerList().getPlayer(id); if (p != null) sendView(p); } }
    /**
     * A FINISHED member is treated as a non-member.
     */
    private Expedition.Member requireMember(ServerPlayer p) { var m = member(p); if (m == null || m.phase.equals("FINISHED")) throw new IllegalStateException("You are not an active member."); return m; }
    /**
     * Rounds the remaining cooldown up to whole seconds and never goes below zero.
     */
    private int remainingCooldown(ServerPlayer p) { return (int) Math.max(0, (store.cooldowns.getOrDefault(p.getUUID(), 0L) - System.currentTimeMillis() + 999) / 1000); }
    private void requireApproval(ServerPlayer p) { if (!config.mayStart(p.getUUID())) throw new IllegalStateException("The server operator has not enabled new expeditions for you."); }
    private void requireLeader(ServerPlayer p) { if (!expedition().leader.equals(p.getUUID())) throw new IllegalStateException("Only the expedition leader can change this setting."); }
    private boolean operator(ServerPlayer p) { CommandSourceStack source = p.createCommandSourceStack(); return source != null && source.permissions().hasPermission(Permissions.COMMANDS_ADMIN); }
    private void requireDraft() { if (!expedition().status.equals("DRAFT")) throw new IllegalStateException("Departure settings are locked. Cancel the search or countdown before changing them."); }
    private ServerLevel level(String id) { return server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(id))); }
    public static Expedition.Position position(ServerPlayer p) { return position(p.level(), p.position(), p.getYRot(), p.getXRot()); }
    private static Expedition.Position position(ServerLevel level, Vec3 pos, float yaw, float pitch) { return new Expedition.Position(level.dimension().identifier().toString(), pos.x, pos.y, pos.z, yaw, pitch); }
    public static void message(ServerPlayer p, String text) { p.sendSystemMessage(Component.literal("[Farbound] " + text)); }

    public String adminInspect() { var e = expedition(); return e == null ? "No open expedition." : "Expedition " + e.id + " · " + e.status + " · " + e.members.entrySet().stream().map(entry -> entry.getKey() + ":" + entry.getValue().phase).toList() + (failed ? " · STORAGE LOCKED" : ""); }

    public void adminDiscardDraft() throws IOException {
        var draft = expedition();
        if (failed || draft == null || !draft.status.equals("DRAFT") || !draft.untouchedPreparation()) throw new IllegalStateException("Only an untouched DRAFT can be archived. Active or interrupted profiles must be recovered, never discarded.");
        // The ids are copied before archiving so that former participants can still be informed.
        checkUnstoredOnlineProfiles(draft); var ids = new ArrayList<>(draft.members.keySet()); store.archive();
        for (var id : ids) { var player = server.getPlayerList().getPlayer(id); if (player != null) { message(player, "An operator archived the unstarted preparation. No profile changed."); sendView(player); } }
        Farbound.LOG.info("Operator archived untouched Farbound draft {}", draft.id);
    }

    /**
     * Only online members are checked, since the vault phase is read from the loaded player.
     */
    private void checkUnstoredOnlineProfiles(Expedition draft) { for (var id : draft.members.keySet()) { var player = server.getPlayerList().getPlayer(id); if (player != null && !Set.of("HOME", "FINISHED").contains(PlayerVault.phase(player))) throw new IllegalStateException("A participant still has a stored profile. Draft archive refused; inspect the data."); } }

    public void adminRetry(ServerPlayer p) {
        if (failed) throw new IllegalStateException("After a storage error, back up and inspect the data, then restart the server. There is no release bypass.");
        // Recovery reuses `joined`, which handles its own errors by suspending storage.
        String problem = loginProblem(p); if (problem != null) throw new IllegalStateException(problem); joined(p);
    }

    // The operator can force a recorded rule change with all votes, but does not move any player.
    public void adminForceRule(String dimension, String setting) throws IOException {
        if (failed || expedition() == null || !expedition().status.equals("ACTIVE")) throw new IllegalStateException("No available active expedition.");
        if (!Set.of("nether", "end").contains(dimension)) throw new IllegalStateException("Dimension must be nether or end.");
        boolean blocked = choice(setting, "blocked", "allowed"); var e = expedition();
        e.propose(dimension.equals("nether") ? blocked : e.netherBlocked, dimension.equals("end") ? blocked : e.endBlocked);
        // Every member's vote is added, so the next `applyRules` applies the proposal unless a
        // member is occupied.
        e.votes.addAll(e.members.keySet()); e.rulesChanged = true; store.save();
        for (var id : e.members.keySet()) { var player = server.getPlayerList().getPlayer(id); if (player != null) message(player, "An operator enforced a rule proposal: " + dimension + " " + setting + ". New blocks wait for a normal return."); }
        Farbound.LOG.info("Operator forced Farbound rule {} {} for {}", dimension, setting, e.id); applyRules(); broadcast();
    }

    /**
     * Marks storage as failed, logs the error and closes the search. It then disconnects the given
     * player and every online member so no further transitions occur.
     */
    private void storageFailure(ServerPlayer p, Exception ex) { failed = true; Farbound.LOG.error("Farbound operation suspended; preserve world/player files", ex); if (search != null) search.close(); if (p != null) p.connection.disconnect(Component.literal("Farbound: Profile transition could not be confirmed. Contact the server operator for data inspection.")); if (expedition() != null) for (UUID id : expedition().members.keySet()) { var player = server.getPlayerList().getPlayer(id); if (player != null) player.connection.disconnect(Component.literal("Farbound: Expedition suspended due to a storage error.")); } }
    /**
     * After a failure the save is skipped, so files left for inspection are not overwritten.
     */
    @Override public void close() { if (search != null) search.close(); if (!failed) try { store.save(); } catch (IOException ex) { Farbound.LOG.error("Farbound state save failed", ex); } }
}
