// Stand-in for the game's ServerPlayer: a joined player with inventory, ender chest, XP, vitals, effects, game mode and respawn point.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.serialization.Codec;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.host.Output;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Entity {
    /** A respawn point and whether it is used without checking for a bed. */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
        public static final Codec<RespawnConfig> CODEC = Codec.of(ServerPlayer::encodeRespawn, ServerPlayer::decodeRespawn);
    }

    private static final float MAX_HEALTH = 20F;

    private final MinecraftServer server;
    private final NameAndId profile;
    private final Inventory inventory = new Inventory();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final FoodData foodData = new FoodData();
    private final Map<String, MobEffectInstance> effects = new LinkedHashMap<>();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public ServerGamePacketListenerImpl connection;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    public int hurtTime;
    private float health = MAX_HEALTH;
    private GameType gameType = GameType.SURVIVAL;
    private RespawnConfig respawnConfig;
    private DamageSource lastDamage;
    private int lastDamageTick;

    public ServerPlayer(MinecraftServer server, ServerLevel level, NameAndId profile) {
        super(level, profile.id());
        this.server = server;
        this.profile = profile;
    }

    public NameAndId nameAndId() {
        return profile;
    }

    /** The login name. */
    public String getPlainTextName() {
        return profile.name();
    }

    public RegistryAccess registryAccess() {
        // Always the empty registry access in this stub, while the game returns the registries of
        // the player's level.
        return RegistryAccess.EMPTY;
    }

    // ---- inventory and equipment ----

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChest;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getEquipment(slot);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setEquipment(slot, stack);
    }

    /** No container menu other than the player's own is ever open here, so nothing is returned. */
    public void closeContainer() {
    }

    // ---- vitals, effects, game mode ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0F, Math.min(MAX_HEALTH, health));
    }

    /**
     * Fixed at 20 in this stub; the game reads max health from the player's max health attribute,
     * which can change.
     */
    public float getMaxHealth() {
        return MAX_HEALTH;
    }

    @Override
    public boolean isAlive() {
        return health > 0F;
    }

    public boolean isSleeping() {
        // Always false in this stub; the game reports true while the player lies in a bed.
        return false;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(effects.values());
    }

    /** Adds the effect, replacing one of the same kind. */
    public boolean addEffect(MobEffectInstance effect) {
        // This stub always accepts the effect and replaces any of the same kind, whereas the game
        // can refuse an effect and merges a new one into an existing instance of the same kind.
        effects.put(effect.effectId(), effect);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    public GameType gameMode() {
        return gameType;
    }

    public void setGameMode(GameType gameType) {
        this.gameType = gameType;
    }

    /** A hit: sets the hurt time and the last damage, and costs the amount of health. */
    public void hurt(DamageSource source, float amount) {
        // Health drops by the full amount in this stub, with no armor, invulnerability ticks or
        // creative-mode check, all of which the game applies.
        hurtTime = 10;
        lastDamage = source;
        lastDamageTick = server.getTickCount();
        setHealth(health - amount);
    }

    /** The last damage while it is at most the given number of ticks old, else null. */
    public DamageSource getLastDamageSource(int ticks) {
        return lastDamage != null && server.getTickCount() - lastDamageTick <= ticks ? lastDamage : null;
    }

    /** One server tick of the player: the hurt time counts down. */
    public void tick() {
        // Only the hurt time changes in this stub; the game's player tick also runs food, effects
        // and much more.
        if (hurtTime > 0) hurtTime--;
    }

    // ---- chat and permissions ----

    public void sendSystemMessage(Component message) {
        // This stub prints the message to the console output, where the game sends a chat packet
        // to the client.
        if (connection != null && connection.getConnection().isConnected())
            Output.line("[chat " + getPlainTextName() + "] " + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        // Operators always get level 4 in this stub; the game uses the permission level configured
        // for that operator.
        return new CommandSourceStack(this, new PermissionSet(server.isOperator(profile) ? PermissionSet.OPERATOR : 0));
    }

    // ---- respawn point ----

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    /** Sets the respawn point; null clears it. */
    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
        respawnConfig = config;
        if (sendMessage && config != null) sendSystemMessage(Component.literal("Respawn point set"));
    }

    /**
     * Where this player respawns: a forced point as it is; a point that is not forced only while a
     * bed is there (else world spawn, marked missingRespawnBlock); no point: world spawn.
     */
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean consumeSpawnBlock, TeleportTransition.PostTeleportTransition post) {
        // Only beds count in this stub: respawn anchors are not checked, consumeSpawnBlock is
        // ignored, and the player is placed straight above the bed instead of on a free spot the
        // game searches for around it.
        if (respawnConfig != null) {
            LevelData.RespawnData data = respawnConfig.respawnData();
            ServerLevel level = server.getLevel(data.dimension());
            if (level != null && respawnConfig.forced())
                return new TeleportTransition(level, Vec3.atBottomCenterOf(data.pos()), Vec3.ZERO, data.yaw(), data.pitch(), false, post);
            if (level != null && level.getBlockState(data.pos()).isBed()) {
                BlockPos above = new BlockPos(data.pos().getX(), data.pos().getY() + 1, data.pos().getZ());
                return new TeleportTransition(level, Vec3.atBottomCenterOf(above), Vec3.ZERO, data.yaw(), data.pitch(), false, post);
            }
            return worldSpawn(true, post);
        }
        return worldSpawn(false, post);
    }

    private TeleportTransition worldSpawn(boolean missingRespawnBlock, TeleportTransition.PostTeleportTransition post) {
        ServerLevel overworld = server.overworld();
        LevelData.RespawnData spawn = overworld.getRespawnData();
        return new TeleportTransition(overworld, Vec3.atBottomCenterOf(spawn.pos()), Vec3.ZERO, spawn.yaw(), spawn.pitch(), missingRespawnBlock, post);
    }

    // ---- teleports ----

    /** Moves the player, into another level when it differs; relatives are added to the current values. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yaw, float pitch, boolean resetCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float nyaw = relatives.contains(Relative.Y_ROT) ? getYRot() + yaw : yaw;
        float npitch = relatives.contains(Relative.X_ROT) ? getXRot() + pitch : pitch;
        moveTo(level, nx, ny, nz, nyaw, npitch);
        return true;
    }

    /** Moves the player as the transition says (e.g. through a portal) and runs its post action. */
    public ServerPlayer teleport(TeleportTransition transition) {
        Vec3 pos = transition.position();
        moveTo(transition.newLevel(), pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    private void moveTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        ServerLevel old = level();
        boolean listed = old.entities().contains(this);
        if (old != level) {
            if (listed) old.removeEntity(this);
            setLevel(level);
        }
        setPos(x, y, z);
        setRot(yaw, pitch);
        if (old != level && listed) level.addEntity(this);
    }

    // ---- save data ----

    /** Writes everything the player file holds: position, rotation, level and the additional data. */
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Codec.DOUBLE.listOf(), List.of(getX(), getY(), getZ()));
        output.store("Rotation", Codec.FLOAT.listOf(), List.of(getYRot(), getXRot()));
        output.putString("Dimension", level().dimension().identifier().toString());
        addAdditionalSaveData(output);
    }

    /** Reads a player file: level and position (overworld spawn when the level is unknown), then the additional data. */
    public void load(ValueInput input) {
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(input.getStringOr("Dimension", "minecraft:overworld"))));
        List<Double> pos = input.read("Pos", Codec.DOUBLE.listOf()).filter(p -> p.size() == 3).orElse(null);
        List<Float> rot = input.read("Rotation", Codec.FLOAT.listOf()).filter(r -> r.size() == 2).orElse(List.of(0F, 0F));
        if (level == null || pos == null) {
            Vec3 spawn = Vec3.atBottomCenterOf(server.overworld().getRespawnData().pos());
            setLevel(server.overworld());
            setPos(spawn.x, spawn.y, spawn.z);
        } else {
            setLevel(level);
            setPos(pos.get(0), pos.get(1), pos.get(2));
        }
        setRot(rot.get(0), rot.get(1));
        readAdditionalSaveData(input);
    }

    public void addAdditionalSaveData(ValueOutput output) {
        output.store("Inventory", ItemStack.OPTIONAL_CODEC.listOf(), new ArrayList<>(inventory.getNonEquipmentItems()));
        ValueOutput equipment = output.child("equipment");
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (slot != EquipmentSlot.MAINHAND) equipment.store(slot.getName(), ItemStack.OPTIONAL_CODEC, inventory.getEquipment(slot));
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        List<ItemStack> ender = new ArrayList<>();
        for (int i = 0; i < enderChest.getContainerSize(); i++) ender.add(enderChest.getItem(i));
        output.store("EnderItems", ItemStack.OPTIONAL_CODEC.listOf(), ender);
        output.putInt("XpLevel", experienceLevel);
        output.putInt("XpTotal", totalExperience);
        output.putFloat("XpP", experienceProgress);
        output.putFloat("Health", health);
        output.putInt("foodLevel", foodData.getFoodLevel());
        output.putFloat("foodSaturationLevel", foodData.getSaturationLevel());
        output.store("active_effects", MobEffectInstance.CODEC.listOf(), new ArrayList<>(effects.values()));
        output.putString("playerGameType", gameType.name());
        output.putInt("HurtTime", hurtTime);
        output.storeNullable("respawn", RespawnConfig.CODEC, respawnConfig);
    }

    public void readAdditionalSaveData(ValueInput input) {
        List<ItemStack> items = input.read("Inventory", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        for (int i = 0; i < Inventory.SIZE; i++) inventory.setItem(i, i < items.size() ? items.get(i) : ItemStack.EMPTY);
        ValueInput equipment = input.childOrEmpty("equipment");
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (slot != EquipmentSlot.MAINHAND) inventory.setEquipment(slot, equipment.read(slot.getName(), ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        int selected = input.getIntOr("SelectedItemSlot", 0);
        inventory.setSelectedSlot(selected >= 0 && selected <= 8 ? selected : 0);
        List<ItemStack> ender = input.read("EnderItems", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        for (int i = 0; i < enderChest.getContainerSize(); i++) enderChest.setItem(i, i < ender.size() ? ender.get(i) : ItemStack.EMPTY);
        experienceLevel = input.getIntOr("XpLevel", 0);
        totalExperience = input.getIntOr("XpTotal", 0);
        experienceProgress = input.getFloatOr("XpP", 0F);
        setHealth(input.getFloatOr("Health", MAX_HEALTH));
        foodData.setFoodLevel(input.getIntOr("foodLevel", 20));
        foodData.setSaturation(input.getFloatOr("foodSaturationLevel", 5F));
        effects.clear();
        for (MobEffectInstance effect : input.read("active_effects", MobEffectInstance.CODEC.listOf()).orElse(List.of())) addEffect(effect);
        gameType = parseGameType(input.getStringOr("playerGameType", GameType.SURVIVAL.name()));
        hurtTime = input.getIntOr("HurtTime", 0);
        respawnConfig = input.read("respawn", RespawnConfig.CODEC).orElse(null);
    }

    private static GameType parseGameType(String name) {
        for (GameType type : GameType.values()) if (type.name().equals(name)) return type;
        return GameType.SURVIVAL;
    }

    /**
     * Takes over what the game keeps when this new player replaces an old one: always the ender
     * chest, respawn point and game mode; everything else only when the old player was alive.
     */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        // The keepInventory game rule is not consulted in this stub; the game also carries
        // inventory and experience over a death when that rule is on.
        for (int i = 0; i < enderChest.getContainerSize(); i++) enderChest.setItem(i, old.enderChest.getItem(i));
        respawnConfig = old.respawnConfig;
        gameType = old.gameType;
        if (keepEverything) {
            for (int i = 0; i < inventory.getContainerSize(); i++) inventory.setItem(i, old.inventory.getItem(i));
            inventory.setSelectedSlot(old.inventory.getSelectedSlot());
            experienceLevel = old.experienceLevel;
            totalExperience = old.totalExperience;
            experienceProgress = old.experienceProgress;
            health = old.health;
            foodData.setFoodLevel(old.foodData.getFoodLevel());
            foodData.setSaturation(old.foodData.getSaturationLevel());
            effects.putAll(old.effects);
        }
    }

    // ---- respawn config codec ----

    private static CompoundTag encodeRespawn(RespawnConfig config) {
        LevelData.RespawnData data = config.respawnData();
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", data.dimension().identifier().toString());
        tag.putInt("x", data.pos().getX());
        tag.putInt("y", data.pos().getY());
        tag.putInt("z", data.pos().getZ());
        tag.putFloat("yaw", data.yaw());
        tag.putFloat("pitch", data.pitch());
        tag.putBoolean("forced", config.forced());
        return tag;
    }

    private static RespawnConfig decodeRespawn(net.minecraft.nbt.Tag tag) {
        if (!(tag instanceof CompoundTag c)) throw new IllegalArgumentException("Respawn point is not a compound: " + tag);
        for (String key : List.of("dimension", "x", "y", "z"))
            if (!c.contains(key)) throw new IllegalArgumentException("Respawn point misses " + key + ": " + tag);
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, Identifier.parse(c.getStringOr("dimension", "")));
        BlockPos pos = new BlockPos(c.getIntOr("x", 0), c.getIntOr("y", 0), c.getIntOr("z", 0));
        return new RespawnConfig(LevelData.RespawnData.of(dimension, pos, c.getFloatOr("yaw", 0F), c.getFloatOr("pitch", 0F)), c.getBooleanOr("forced", false));
    }
}
