/*
 * Persists the current expedition, known start positions and per-player cooldowns as one versioned
 * JSON document under root. The constructor loads and validates it, save writes the current fields
 * back, and archive copies the expedition into a history folder before clearing it and saving.
 * Every write goes through atomicWrite, so a crash leaves either the old file or the new one.
 */
package de.ixrerio.farbound;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ExpeditionStore {
	public Expedition expedition;
	public List<Expedition.Position> knownStarts = new ArrayList<>();
	public Map<UUID, Long> cooldowns = new HashMap<>();
	private final Path root;
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

	private static final class State {
		/**
		 * Loading accepts only schema 1; any other value is treated as damaged data.
		 */
		int schema = 1;
		Expedition expedition;
		List<Expedition.Position> knownStarts = new ArrayList<>();
		Map<UUID, Long> cooldowns = new HashMap<>();
	}

	public ExpeditionStore(final Path root) throws IOException {
		this.root = root;
		Files.createDirectories(root);
		final var file = root.resolve("expedition.json");
		if (Files.exists(file)) {
			try {
				final var state = JSON.fromJson(Files.readString(file), State.class);
				if (state == null || state.schema != 1) {
					throw new IOException("Unknown Farbound data schema.");
				}
				this.expedition = state.expedition;
				// Missing lists or maps keep the empty defaults.
				if (state.knownStarts != null) {
					this.knownStarts = state.knownStarts;
				}
				if (state.cooldowns != null) {
					this.cooldowns = state.cooldowns;
				}
				if (this.expedition != null && (this.expedition.id == null || this.expedition.leader == null
						|| this.expedition.members == null || !this.expedition.members.containsKey(this.expedition.leader))) {
					throw new IOException("Invalid expedition data.");
				}
			} catch (final RuntimeException exception) {
				// Gson parse errors are runtime exceptions; they surface here as IOException so
				// callers handle one failure type, and the file is left unchanged.
				throw new IOException("Farbound data is damaged. No automatic reset was performed.", exception);
			}
		}
	}

	public void save() throws IOException {
		final var state = new State();
		state.expedition = this.expedition;
		state.knownStarts = this.knownStarts;
		state.cooldowns = this.cooldowns;
		atomicWrite(this.root.resolve("expedition.json"), JSON.toJson(state).getBytes(StandardCharsets.UTF_8));
	}

	// Writes to a synced temporary file first, then atomically replaces the target.
	public static void atomicWrite(final Path target, final byte[] bytes) throws IOException {
		Files.createDirectories(target.getParent());
		// The temporary file sits in the target's directory so the move stays on one file system,
		// which an atomic move needs.
		final var temporary = Files.createTempFile(target.getParent(), "farbound-", ".tmp");
		try {
			try (var channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
				final var buffer = ByteBuffer.wrap(bytes);
				while (buffer.hasRemaining()) {
					channel.write(buffer);
				}
				// Forcing content and metadata to disk before the move keeps a half-written file
				// from replacing the target.
				channel.force(true);
			}
			Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move the temporary path no longer exists, so this only removes
			// leftovers from a failed write or move.
			Files.deleteIfExists(temporary);
		}
	}

	public void archive() throws IOException {
		if (this.expedition != null) {
			atomicWrite(
					this.root.resolve("history").resolve(this.expedition.id + ".json"),
					JSON.toJson(this.expedition).getBytes(StandardCharsets.UTF_8));
		}
		this.expedition = null;
		this.save();
	}
}
