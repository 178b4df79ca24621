/*
 * Keeps the client-side Farbound state and the overlays drawn from it. At startup it loads the
 * saved preferences and registers three hooks: a receiver for server state, a disconnect reset,
 * and two HUD elements. Each incoming state payload is parsed into `view` and fed to the shared
 * `COUNTDOWN`. That drives cue sounds and whether the Farbound screen opens, closes or refreshes.
 * Both HUD elements and `action` read the static `view`, which falls back to the finished state
 * whenever the connection drops.
 */
package de.ixrerio.farbound.client;

import de.ixrerio.farbound.DepartureCountdown;
import de.ixrerio.farbound.FarboundNetwork;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

public final class FarboundClient implements ClientModInitializer {
	public static FarboundNetwork.View view = FarboundNetwork.View.finished();
	public static boolean hud = false;
	public static int opacity = 195;
	private static final DepartureCountdown COUNTDOWN = new DepartureCountdown();
	private static final Path PREFS = FabricLoader.getInstance().getConfigDir().resolve("farbound-client.json");

	@Override
	public void onInitializeClient() {
		// Any read or parse failure restores both defaults, so a broken preferences file never
		// blocks startup.
		try {
			if (Files.exists(PREFS)) {
				var preferences = FarboundNetwork.JSON.fromJson(Files.readString(PREFS), Preferences.class);
				hud = preferences.hud;
				opacity = preferences.opacity;
			}
		} catch (Exception ignored) {
			hud = false;
			opacity = 195;
		}

		ClientPlayNetworking.registerGlobalReceiver(FarboundNetwork.State.TYPE, (payload, context) -> {
			var next = FarboundNetwork.JSON.fromJson(payload.json(), FarboundNetwork.View.class);
			context.client().execute(() -> {
				// This must be computed before `view` is replaced below, because it compares the
				// incoming status against the previous one.
				boolean countdownStarted = next.status.equals("COUNTDOWN") && !view.status.equals("COUNTDOWN");
				var cue = COUNTDOWN.update(next.status, next.phase, next.remaining, System.currentTimeMillis());
				if (cue != DepartureCountdown.Cue.NONE && context.client().player != null) {
					var sound = cue == DepartureCountdown.Cue.ARRIVAL
						? SoundEvents.ENDERMAN_TELEPORT
						: SoundEvents.NOTE_BLOCK_HAT.value();
					// Countdown ticks sound higher for the last three seconds, so remaining 3
					// plays at 1.3 and remaining 4 at 1.0.
					float pitch = cue == DepartureCountdown.Cue.ARRIVAL ? 1f : next.remaining <= 3 ? 1.3f : 1f;
					float volume = cue == DepartureCountdown.Cue.ARRIVAL ? .35f : .25f;
					context.client().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
				}
				// `view` is swapped on the client thread, so the HUD and screen code always read
				// it from the same thread.
				view = next;
				// A countdown that has just begun closes an open Farbound screen, so the overlay
				// below it can be seen. Otherwise an `open` flag shows the screen, and an already
				// open screen is refreshed.
				if (countdownStarted && context.client().gui.screen() instanceof FarboundScreen) {
					context.client().gui.setScreen(null);
				} else if (next.open && !(context.client().gui.screen() instanceof FarboundScreen)) {
					context.client().gui.setScreen(new FarboundScreen());
				} else if (context.client().gui.screen() instanceof FarboundScreen screen) {
					screen.update();
				}
			});
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			view = FarboundNetwork.View.finished();
			COUNTDOWN.reset();
		});

		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("farbound", "departure_countdown"), (graphics, delta) -> {
			var client = Minecraft.getInstance();
			long now = System.currentTimeMillis();
			int number = COUNTDOWN.number(now);
			// A negative number from the countdown means there is nothing to show. The overlay
			// also hides while the Farbound screen is open.
			if (number < 0 || client.player == null || client.gui.hud.isHidden() || client.gui.screen() instanceof FarboundScreen) {
				return;
			}
			// Drawn on a fixed 640x360 canvas, shrunk uniformly to fit smaller screens.
			float scale = Math.min(1f, Math.min(graphics.guiWidth() / 640f, graphics.guiHeight() / 360f));
			graphics.pose().pushMatrix();
			graphics.pose().translate(graphics.guiWidth() / 2f, graphics.guiHeight() * 0.44f);
			graphics.pose().scale(scale);
			try {
				float pulse = COUNTDOWN.pulse(now);
				FarboundTheme.frame(graphics, -92, -74, 184, 152, 0xAD081F30, 0xCE4DB6DD, 9);
				FarboundTheme.centered(graphics, "F A R B O U N D", 0, -59, 10f, FarboundTheme.CYAN);
				FarboundTheme.centered(graphics, number == 0 ? "EXPEDITION STARTED" : "DEPARTING IN", 0, -38, 9f, FarboundTheme.MUTED);
				FarboundTheme.centered(
					graphics,
					Integer.toString(number),
					0,
					-18 - (int) (pulse * 2f),
					49f + pulse * 4f,
					0xFFE4FAFF
				);
				graphics.fill(-70, 48, 70, 49, 0x4F4AC5E8);
				// The bright bar shrinks as `pulse` grows; with a pulse of 0.25 it covers 105 of
				// the 140 pixels.
				graphics.fill(-70, 48, -70 + (int) (140f * (1f - pulse)), 49, 0xFF65D8FF);
				FarboundTheme.centered(
					graphics,
					number == 0 ? "A new beginning." : "Stay ready. Your journey is about to begin.",
					0,
					59,
					7.5f,
					FarboundTheme.MUTED
				);
			} finally {
				graphics.pose().popMatrix();
			}
		});

		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("farbound", "expedition_timer"), (graphics, delta) -> {
			var client = Minecraft.getInstance();
			if (!hud || client.gui.hud.isHidden() || client.player == null || client.gui.screen() instanceof FarboundScreen) {
				return;
			}
			// The timer shows only during an active phase or while counting down or searching.
			if (!view.phase.equals("ACTIVE") && !view.status.equals("COUNTDOWN") && !view.status.equals("SEARCHING")) {
				return;
			}
			int x = 12;
			int y = 12;
			// Countdown takes precedence over searching, which takes precedence over the elapsed
			// clock.
			String value = view.status.equals("COUNTDOWN")
				? "DEPARTURE IN " + view.remaining
				: view.status.equals("SEARCHING")
					? "FINDING A DESTINATION…"
					: "FARBOUND  " + time(view.elapsedTicks);
			int width = client.font.width(value) + 20;
			graphics.fill(x, y, x + width, y + 26, 0xB0082338);
			graphics.fill(x, y, x + 2, y + 26, 0xFF52DDF5);
			graphics.text(client.font, value, x + 10, y + 9, 0xFFE0F8FF);
		});
	}

	public static String time(long ticks) {
		// Negative ticks clamp to zero and 20 ticks make one second. For example, 72000 ticks
		// gives "01:00:00". Hours do not wrap, so very long runs print more than two hour digits.
		long seconds = Math.max(0, ticks) / 20;
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public static void action(String action, String value) {
		// When the server channel is unavailable this does nothing and leaves the notice
		// untouched.
		if (ClientPlayNetworking.canSend(FarboundNetwork.Action.TYPE)) {
			view.notice = "";
			// The current revision goes with the action so the server can relate it to the state
			// the player saw.
			ClientPlayNetworking.send(new FarboundNetwork.Action(action, value, view.revision));
		}
	}

	public static void preferences() {
		try {
			// Write failures are ignored, and the in-memory values stay in effect for the session.
			Files.writeString(PREFS, FarboundNetwork.JSON.toJson(new Preferences(hud, opacity)));
		} catch (Exception ignored) {
		}
	}

	private record Preferences(boolean hud, int opacity) {
	}
}
