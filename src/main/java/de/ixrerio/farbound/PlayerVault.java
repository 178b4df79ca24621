/*
 * Snapshots a player's inventory, equipment, ender chest, experience, respawn setting and vitals
 * into an NBT compound held on the player through VaultCarrier, and moves that compound through
 * phase strings. capture builds a snapshot without touching the player. begin stores the snapshot
 * and clears what it covers. restore writes it back once. prepareSwitch and completeSwitch swap
 * the live state with the stored one in two saved steps. Every phase change ends in persist, which
 * saves the player file and reads it back, and then in sync, which pushes inventory and experience
 * to the client. Phases run HOME (the default when none is set), PREPARED, ACTIVE, FINISHED, and
 * ACTIVE to PAUSED and back through PAUSING and RESUMING.
 */
package de.ixrerio.farbound;

import de.ixrerio.farbound.mixin.PlayerListAccess;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class PlayerVault {
    /**
     * Name of the vault compound inside the saved player file; persist looks it up by this key
     * when it reads the file back.
     */
    public static final String KEY = "FarboundVault";

    private PlayerVault() {
    }

    /**
     * Every player passed here must implement VaultCarrier, or the cast throws ClassCastException.
     */
    public static CompoundTag data(ServerPlayer player) {
        return ((VaultCarrier) player).farbound$vault();
    }

    /**
     * A vault with no "phase" entry counts as HOME.
     */
    public static String phase(ServerPlayer player) {
        return data(player).getStringOr("phase", "HOME");
    }

    /**
     * Stacks are copied, so later changes to the player do not alter the returned snapshot. Which
     * parts are kept depends on the member: the inventory only when member.inventory is "STORE",
     * and the ender chest and XP by their flags.
     */
    public static CompoundTag capture(ServerPlayer player, Expedition expedition, Expedition.Member member) {
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(problems, player.registryAccess());
        output.putString("expedition", expedition.id.toString());
        output.putString("phase", "PREPARED");
        output.putString("nonce", member.nonce);
        output.putBoolean("inventoryStored", member.inventory.equals("STORE"));
        output.putBoolean("enderStored", member.enderStore);
        output.putBoolean("xpStored", member.xpStore);
        if (member.inventory.equals("STORE")) {
            // The main hand is the selected hotbar slot, which is already in items, so equipment
            // skips MAINHAND and "selected" records which hotbar slot it is.
            output.store("items", ItemStack.OPTIONAL_CODEC.listOf(), copyInventory(player));
            ValueOutput equipment = output.child("equipment");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (slot != EquipmentSlot.MAINHAND)
                    equipment.store(slot.getName(), ItemStack.OPTIONAL_CODEC, player.getItemBySlot(slot).copy());
            }
            output.putInt("selected", player.getInventory().getSelectedSlot());
        }
        if (member.enderStore) {
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < player.getEnderChestInventory().getContainerSize(); i++)
                items.add(player.getEnderChestInventory().getItem(i).copy());
            output.store("ender", ItemStack.OPTIONAL_CODEC.listOf(), items);
        }
        if (member.xpStore) {
            output.putInt("xpLevel", player.experienceLevel);
            output.putInt("xpTotal", player.totalExperience);
            output.putFloat("xpProgress", player.experienceProgress);
        }
        // A null respawn config is left out rather than written, and applyProfile then reads it
        // back as null.
        output.storeNullable("respawn", ServerPlayer.RespawnConfig.CODEC, player.getRespawnConfig());
        // "health" is written only inside this branch, and applyProfile checks for that key before
        // it restores any vitals.
        if (player.getFoodData() != null) {
            output.putFloat("health", player.getHealth());
            output.putInt("food", player.getFoodData().getFoodLevel());
            output.putFloat("saturation", player.getFoodData().getSaturationLevel());
            output.store("effects", MobEffectInstance.CODEC.listOf(), new ArrayList<>(player.getActiveEffects()));
        }
        // Any codec problem aborts the capture, so a partial snapshot is never returned.
        if (!problems.isEmpty()) {
            throw new IllegalStateException("Player data cannot be saved without loss: " + problems.getReport());
        }
        return output.buildResult();
    }

    private static List<ItemStack> copyInventory(ServerPlayer player) {
        return player.getInventory().getNonEquipmentItems().stream().map(ItemStack::copy).toList();
    }

    /**
     * The snapshot is saved before anything is cleared. If that first persist throws, the player
     * still holds everything and the phase stays PREPARED.
     */
    public static void begin(ServerPlayer player, CompoundTag snapshot) throws IOException {
        ((VaultCarrier) player).farbound$vault(snapshot.copy());
        persist(player);
        if (snapshot.getBooleanOr("inventoryStored", false)) player.getInventory().clearContent();
        if (snapshot.getBooleanOr("enderStored", false)) player.getEnderChestInventory().clearContent();
        if (snapshot.getBooleanOr("xpStored", false)) {
            player.experienceLevel = 0;
            player.totalExperience = 0;
            player.experienceProgress = 0F;
        }
        data(player).putString("phase", "ACTIVE");
        persist(player);
        sync(player);
    }

    public static void restore(ServerPlayer player) throws IOException {
        CompoundTag vault = data(player);
        if (!phase(player).equals("ACTIVE")) throw new IllegalStateException("No active stored profile.");
        // canRestore gets both stored flags and whether the inventory and ender chest are empty
        // now. A refusal throws before anything is overwritten.
        if (!ExpeditionPolicy.canRestore(vault.getBooleanOr("inventoryStored", false),
                vault.getBooleanOr("enderStored", false), player.getInventory().isEmpty(),
                player.getEnderChestInventory().isEmpty())) {
            throw new IllegalStateException("Empty your inventory and expedition ender chest into chests first.");
        }
        // Vitals are left as they are, and the stored data stays in the vault next to the FINISHED
        // phase.
        applyProfile(player, vault, false);
        vault.putString("phase", "FINISHED");
        persist(player);
        sync(player);
    }

    /**
     * A pause expects ACTIVE and marks PAUSING; a resume expects PAUSED and marks RESUMING.
     * Nothing on the player changes here. The pending swap is only saved, so completeSwitch can
     * finish it later.
     */
    public static void prepareSwitch(ServerPlayer player, Expedition expedition, Expedition.Member member,
                                     boolean resume) throws IOException {
        String expected = resume ? "PAUSED" : "ACTIVE";
        String target = resume ? "RESUMING" : "PAUSING";
        if (!phase(player).equals(expected)) throw new IllegalStateException("Profile is not ready to switch.");
        CompoundTag targetVault = data(player).copy();
        if (!targetVault.getBooleanOr("inventoryStored", false) || !targetVault.getBooleanOr("xpStored", false))
            throw new IllegalStateException("Pause requires Store at home inventory and stored XP.");
        CompoundTag current = capture(player, expedition, member);
        CompoundTag pending = targetVault.copy();
        // Pending keeps the old top-level fields plus both sides of the swap: switchFrom is the
        // live state just captured and switchTo is the stored profile to apply.
        pending.put("switchFrom", current);
        pending.put("switchTo", targetVault);
        pending.putString("phase", target);
        ((VaultCarrier) player).farbound$vault(pending);
        persist(player);
    }

    /**
     * For a pause, the stored profile in switchTo is applied, vitals included. The captured live
     * state then becomes the new vault with phase PAUSED. A resume does the same with phase
     * ACTIVE, so the two profiles trade places.
     */
    public static void completeSwitch(ServerPlayer player, boolean resume) throws IOException {
        if (!phase(player).equals(resume ? "RESUMING" : "PAUSING")) {
            throw new IllegalStateException("No matching profile switch.");
        }
        // The compound is copied because it gets a new phase and becomes the vault. A missing
        // entry throws NoSuchElementException.
        CompoundTag current = data(player).getCompound("switchFrom").orElseThrow().copy();
        CompoundTag target = data(player).getCompound("switchTo").orElseThrow();
        applyProfile(player, target, true);
        current.putString("phase", resume ? "ACTIVE" : "PAUSED");
        ((VaultCarrier) player).farbound$vault(current);
        persist(player);
        sync(player);
    }

    /**
     * All data is decoded and checked first, and the player is written only after every read
     * succeeds. A bad or mismatched snapshot throws and leaves the player unchanged.
     */
    private static void applyProfile(ServerPlayer player, CompoundTag vault, boolean includeVitals) {
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        ValueInput input = TagValueInput.create(problems, player.registryAccess(), vault);
        List<ItemStack> items = vault.getBooleanOr("inventoryStored", false)
                ? input.read("items", ItemStack.OPTIONAL_CODEC.listOf()).orElseThrow() : null;
        List<ItemStack> ender = vault.getBooleanOr("enderStored", false)
                ? input.read("ender", ItemStack.OPTIONAL_CODEC.listOf()).orElseThrow() : null;
        Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
        if (items != null) {
            // Slots are written back by index, so the stored list must match the current inventory
            // size exactly.
            if (items.size() != player.getInventory().getNonEquipmentItems().size())
                throw new IllegalStateException("Inventory size changed.");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // A snapshot that stored the inventory must also hold an entry for every
                // non-MAINHAND slot; a missing one throws here.
                if (slot != EquipmentSlot.MAINHAND) equipment.put(slot, input.childOrEmpty("equipment")
                        .read(slot.getName(), ItemStack.OPTIONAL_CODEC).orElseThrow());
            }
        }
        if (ender != null && ender.size() != player.getEnderChestInventory().getContainerSize())
            throw new IllegalStateException("Ender chest size changed.");
        ServerPlayer.RespawnConfig respawn = input.read("respawn", ServerPlayer.RespawnConfig.CODEC).orElse(null);
        // Effects are read only when vitals are requested and the snapshot contains "health".
        List<MobEffectInstance> effects = includeVitals && vault.contains("health")
                ? input.read("effects", MobEffectInstance.CODEC.listOf()).orElseThrow() : null;
        if (!problems.isEmpty()) throw new IllegalStateException("Stored profile cannot be read safely.");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) player.getInventory().setItem(i, items.get(i).copy());
            equipment.forEach((slot, stack) -> player.setItemSlot(slot, stack.copy()));
            player.getInventory().setSelectedSlot(vault.getIntOr("selected", 0));
        }
        if (ender != null) {
            for (int i = 0; i < ender.size(); i++) player.getEnderChestInventory().setItem(i, ender.get(i).copy());
        }
        if (vault.getBooleanOr("xpStored", false)) {
            player.experienceLevel = vault.getIntOr("xpLevel", 0);
            player.totalExperience = vault.getIntOr("xpTotal", 0);
            player.experienceProgress = vault.getFloatOr("xpProgress", 0F);
        }
        // Applied even when the snapshot had no respawn entry, in which case null is passed.
        player.setRespawnPosition(respawn, false);
        if (effects != null) {
            player.removeAllEffects();
            for (MobEffectInstance effect : effects) player.addEffect(new MobEffectInstance(effect));
            // Missing values fall back to the current health, food level 20 and saturation 5.
            player.setHealth(vault.getFloatOr("health", player.getHealth()));
            player.getFoodData().setFoodLevel(vault.getIntOr("food", 20));
            player.getFoodData().setSaturation(vault.getFloatOr("saturation", 5F));
        }
    }

    public static void persist(ServerPlayer player) throws IOException {
        // A fresh random saveId makes the vault differ from any earlier save, so the read-back
        // below cannot match a stale file.
        String save = UUID.randomUUID().toString();
        data(player).putString("saveId", save);
        MinecraftServer server = player.level().getServer();
        ((PlayerListAccess) server.getPlayerList()).farbound$save(player);
        // Read the written player file back to confirm the vault reached disk unchanged.
        Path path = server.getWorldPath(LevelResource.PLAYER_DATA_DIR)
                .resolve(player.getUUID() + ".dat");
        CompoundTag saved = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap())
                .getCompound(KEY).orElseThrow();
        // The whole stored compound must equal the in-memory vault; if the key is missing,
        // orElseThrow throws first.
        if (!saved.equals(data(player))) throw new IOException("Farbound player data could not be confirmed.");
        // force(true) asks the OS to flush the file's content and metadata to the storage device.
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    /**
     * Fields such as the experience values are set directly elsewhere, so the client is only
     * updated by this explicit resend.
     */
    public static void sync(ServerPlayer player) {
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.connection.send(new ClientboundSetExperiencePacket(
                player.experienceProgress, player.totalExperience, player.experienceLevel));
    }
}
