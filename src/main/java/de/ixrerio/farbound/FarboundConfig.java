/*
 * Server settings loaded from a JSON file. load keeps field defaults for absent keys and rejects
 * out-of-range values without changing the file. It writes defaults when the file is missing and
 * upgrades files that lack a schema key. mayStart and inventorySupported answer permission and
 * inventory-mode questions from the loaded values.
 */
package de.ixrerio.farbound;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class FarboundConfig {
	public boolean enabled = true;
	public int schema = 2;
	public int maxDistance = 1_000_000;
	public int maxMembers = 8;
	public int cooldownSeconds = 60;
	public int homeRadius = 100;
	public Set<UUID> allowedPlayers = new HashSet<>();
	/**
	 * Identifiers of other mods that add inventory slots; any of them being loaded blocks every
	 * mode except KEEP.
	 */
	public Set<String> extraInventoryMods = new HashSet<>(Set.of("trinkets", "accessories", "curios", "inventorio", "rpginventory"));
	public List<Circle> protectedAreas = new ArrayList<>();

	public record Circle(double x, double z, double radius) {
	}

	public static FarboundConfig load(final Path file) throws IOException {
		final var json = new GsonBuilder().setPrettyPrinting().create();
		try {
			final var config = Files.exists(file)
					? json.fromJson(Files.readString(file), FarboundConfig.class)
					: new FarboundConfig();
			// An explicit JSON null for a collection, or a null circle entry, is rejected here
			// instead of failing later.
			if (config == null
					|| config.maxDistance < 10_000
					|| config.maxDistance > 1_000_000
					|| config.maxMembers < 1
					|| config.maxMembers > 8
					|| config.cooldownSeconds < 0
					|| config.cooldownSeconds > 86_400
					|| config.homeRadius < 1
					|| config.homeRadius > 256
					|| config.allowedPlayers == null
					|| config.extraInventoryMods == null
					|| config.protectedAreas == null
					|| config.protectedAreas.stream().anyMatch(area -> area == null
							|| !Double.isFinite(area.x())
							|| !Double.isFinite(area.z())
							|| !Double.isFinite(area.radius())
							|| area.radius() < 1.0)) {
				throw new IOException("Invalid Farbound configuration. Inspect the file; no automatic reset was performed.");
			}
			if (!Files.exists(file)) {
				ExpeditionStore.atomicWrite(file, json.toJson(config).getBytes(StandardCharsets.UTF_8));
			} else {
				// The file is parsed again as a tree so the migration rewrites only the keys it
				// changes and keeps everything else as written.
				final var document = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
				// Files without a schema entry are migrated: the old default home radius of 32 becomes 100.
				if (!document.has("schema")) {
					if (config.homeRadius == 32) {
						config.homeRadius = 100;
						document.addProperty("homeRadius", 100);
					}
					document.addProperty("schema", 2);
					ExpeditionStore.atomicWrite(file, json.toJson(document).getBytes(StandardCharsets.UTF_8));
				}
			}
			return config;
		} catch (final RuntimeException exception) {
			// Malformed JSON and a top-level value that is not an object both end here as
			// IOException.
			throw new IOException("Farbound configuration cannot be read.", exception);
		}
	}

	public boolean mayStart(final UUID player) {
		// An empty allow list lets everyone start while the mod is enabled.
		return this.enabled && (this.allowedPlayers.isEmpty() || this.allowedPlayers.contains(player));
	}

	public boolean inventorySupported(final String mode, final Set<String> loadedMods) {
		return mode.equals("KEEP") || Collections.disjoint(this.extraInventoryMods, loadedMods);
	}
}
