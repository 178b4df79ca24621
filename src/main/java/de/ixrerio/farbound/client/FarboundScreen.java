/*
 * Shows the expedition dashboard: a fixed-size panel layout, scaled to the window, that displays
 * and edits the shared expedition view held in FarboundClient.view. init rebuilds every widget
 * from that view, and update wraps that rebuild to reset stale overlays and keep keyboard focus.
 * Buttons either send a string action through FarboundClient.action or open a confirmation dialog,
 * which commits the action only after review. A dropdown menu, a confirmation dialog and a server
 * notice are overlay states that take over mouse and keyboard input while they are open. Each
 * widget and info marker also records a help rectangle that feeds the hover tooltip. Mouse
 * coordinates are converted into layout space before any hit test.
 */
package de.ixrerio.farbound.client;

import de.ixrerio.farbound.FarboundNetwork;
import de.ixrerio.farbound.FarboundUiLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

/**
 * All positions in this screen are layout units inside a canvas that the drawing code treats as
 * 1040 wide and about 780 tall. The layout translates and scales that canvas into the real window.
 */
public final class FarboundScreen extends Screen {
	/**
	 * Recomputed from the window size on every init; it is null until the first init, which
	 * extractRenderState checks before drawing.
	 */
	private FarboundUiLayout layout;

	/**
	 * A tooltip region in layout coordinates. Info markers are the only entries made 24 wide, and
	 * labels() uses that width to decide where to draw the round "i" icon.
	 */
	private record Help(FarboundUiLayout.Rect bounds, String title, String body) { }

	/**
	 * label is the text shown in a dropdown row; value is sent as the argument of a configure
	 * action, or parsed as an integer for the opacity menu.
	 */
	private record Option(String label, String value) { }

	/**
	 * Rebuilt from scratch on each init. hoveredHelp searches it backwards, so an entry added
	 * later wins where two rectangles overlap.
	 */
	private final List<Help> help = new ArrayList<>();
	/**
	 * The widgets that stay active while a dialog is shown; mouse clicks in dialog mode are routed
	 * only to these.
	 */
	private final List<UiButton> modalButtons = new ArrayList<>();
	/**
	 * Zero-based page of the online-player list, five per page; group() clamps it when the list
	 * shrinks.
	 */
	private int onlinePage;
	/**
	 * Zero-based page of the recovery list, four per page; modalControls() clamps it the same way.
	 */
	private int recoveryPage;
	/**
	 * Key of the action under review, such as "start", "vote" or "admin_recovery"; null when no
	 * dialog is open. A new server revision clears it.
	 */
	private String confirmation;
	/**
	 * The notice text the user last dismissed. A notice is shown only while it differs from this
	 * value, and each sent action resets it so a repeat of the same text appears again.
	 */
	private String acknowledgedNotice = "";
	/**
	 * Key of the open select menu, or null. options, menuBounds and choose are set together with
	 * it, and closeMenu clears all four together.
	 */
	private String dropdown;
	private List<Option> options = List.of();
	private FarboundUiLayout.Rect menuBounds;
	/**
	 * Receives the value of the picked row; it is captured before closeMenu nulls it.
	 */
	private Consumer<String> choose;
	/**
	 * Local Solo/Friends choice. update forces it on once the party has more than one member.
	 */
	private boolean friends;
	/**
	 * Set while the leader has asked to become ready and tick() is waiting to send launch.
	 */
	private boolean pendingLaunch;
	/**
	 * Starts at -1 so it cannot match any real revision before init first records one.
	 */
	private int lastRevision = -1;
	private int pendingRevision;
	private int menuSelection;
	/**
	 * Wall-clock milliseconds when the pending launch began, used by tick() for its 150 ms and
	 * 4000 ms limits.
	 */
	private long pendingSince;

	public FarboundScreen() {
		super(Component.literal("Farbound"));
	}

	/**
	 * Reads the shared static view on every call, so each check sees the latest values the client
	 * stored.
	 */
	private FarboundNetwork.View state() {
		return FarboundClient.view;
	}

	/**
	 * True only for a participant of a DRAFT expedition who is not merely invited. Invited players
	 * see draft controls but cannot use them.
	 */
	private boolean draft() {
		return state().status.equals("DRAFT") && !state().invited;
	}

	/**
	 * ACTIVE and PAUSED phases shrink the participant box to 128 high and show a member count
	 * instead of the invite list.
	 */
	private boolean compactParty() {
		return state().phase.equals("ACTIVE") || state().phase.equals("PAUSED");
	}

	/**
	 * Call after any local or server change. It resets overlays that refer to an older revision,
	 * rebuilds all widgets through rebuildWidgets (which re-runs init), then puts focus back where
	 * it was.
	 */
	public void update() {
		// Widgets are new objects after a rebuild, so the focused one is remembered only by its
		// position; -1 means nothing restorable was focused.
		var focusX = getFocused() instanceof AbstractWidget w ? w.getX() : -1;
		var focusY = getFocused() instanceof AbstractWidget w ? w.getY() : -1;
		// A new revision makes a pending confirmation, launch or open menu refer to outdated
		// state, so all three are dropped.
		if (lastRevision != state().revision) {
			confirmation = null;
			pendingLaunch = false;
			closeMenu();
		}
		// A server notice means the last request was refused, so the leader's pending launch is
		// abandoned.
		if (!state().notice.isEmpty()) pendingLaunch = false;
		// The notice dialog takes over input, so an open dropdown would be stranded.
		if (showNotice()) closeMenu();
		// Solo makes no sense once others have joined; the Solo segment also refuses to switch
		// back in that case.
		if (state().members.size() > 1) friends = true;
		rebuildWidgets();
		if (focusX < 0) return;
		// Restore focus to the rebuilt widget at the same position.
		for (var child : children()) {
			// The first active child at exactly the old coordinates is taken; a disabled widget at
			// that spot is skipped and focus stays cleared.
			if (child instanceof AbstractWidget w && w.getX() == focusX && w.getY() == focusY && w.active) {
				setFocused(w);
				break;
			}
		}
	}

	@Override
	protected void init() {
		// Help entries and modal buttons are cleared here as well, because every builder below
		// appends to them.
		clearWidgets();
		help.clear();
		modalButtons.clear();
		layout = FarboundUiLayout.fit(width, height);
		var v = state();
		lastRevision = v.revision;
		// Route settings can be edited only by the leader of a draft. Gear choices below use
		// draft() alone, because each member sets their own.
		boolean editable = draft() && v.leader;

		// Coordinates here and below are layout units, not screen pixels.
		button(984, 39, 40, 34, "\u00d7", this::onClose, true, Style.QUIET,
				"Close", "Close this window. Your expedition keeps its current state.");
		if (v.admin) {
			button(32, 45, 170, 30, "Server tools", () -> confirm("admin"), true, Style.QUIET,
					"Server tools", "Inspect the open expedition, recover your profile or manage rules with operator permission.");
		}

		// With no expedition (status NONE) only the close and admin buttons and the footer are
		// built.
		if (!v.status.equals("NONE")) {
			if (draft() || v.invited) {
			// The toggle shows "on" when homeward is set, and clicking sends the opposite mode,
			// "restart" or "homeward".
			toggle(216, 148, v.homeward, true, editable, () -> config("mode", v.homeward ? "restart" : "homeward"),
					v.homeward ? "Required (" + v.homeRadius + " blocks)" : "Optional",
					"Require travelling home", "On: finish within " + v.homeRadius
						+ " horizontal blocks of your personal departure point, in the same dimension. Off: return with Finish expedition. Pausing never completes the homeward challenge.");
			// The select button shows the current distance with grouping, for example 50000 as
			// "50,000 blocks".
			select(216, 200, 386, number(v.distance) + " blocks", "distance", List.of(
					new Option("10,000 blocks", "10000"), new Option("50,000 blocks", "50000"),
					new Option("100,000 blocks", "100000"), new Option("1,000,000 blocks", "1000000")), editable,
					"Distance", "A safe destination is searched for between 100% and 110% of this distance. Server limits still apply.");
			segments(216, 251, 386, "My location", "World spawn", !v.worldSpawn,
					() -> config("reference", "here"), () -> config("reference", "spawn"), editable,
					"Measure the destination distance from the leader's current Overworld location. Each participant keeps their own home.",
					"Measure the destination distance from the world's spawn point. Each participant still returns to their own home.");
			select(232, 374, 370, inventoryName(v.inventory), "inventory", List.of(
					new Option("Store at home", "STORE"), new Option("Take everything", "KEEP")), draft(),
					inventoryName(v.inventory), inventoryTip(v.inventory));
			toggle(232, 421, v.enderStore, false, draft(), () -> config("ender", v.enderStore ? "keep" : "store"),
					v.enderStore ? "Store" : "Keep", v.enderStore ? "Ender chest: Store" : "Ender chest: Keep",
					v.enderStore ? "Your original ender chest is stored. Start empty and empty it again before restoring the original contents." : "Your current ender chest travels with you. Its contents are never rolled back.");
			toggle(232, 463, v.xpStore, false, draft(), () -> config("xp", v.xpStore ? "keep" : "store"),
					v.xpStore ? "Store" : "Keep", v.xpStore ? "XP: Store" : "XP: Keep",
					v.xpStore ? "Start at level 0. Finishing restores your exact home XP. Expedition XP is replaced, not added." : "Keep your current XP throughout the expedition and on return. No XP is stored or rolled back.");
		} else {
			// After departure the settings appear as plain text drawn by labels(). These help
			// rectangles sit at the same places as the draft controls, so hovering still explains
			// each value.
			help.add(new Help(new FarboundUiLayout.Rect(216, 148, 386, 40), "Travel home",
					"Finish within " + v.homeRadius + " horizontal blocks of your personal departure point, in the same dimension, when required. Pausing does not complete the journey."));
			help.add(new Help(new FarboundUiLayout.Rect(216, 200, 386, 40), "Departure distance",
					"The confirmed destination was selected between 100% and 110% of this distance. Route settings are fixed after departure."));
			help.add(new Help(new FarboundUiLayout.Rect(216, 251, 386, 40), "Distance reference",
					"The distance ring used " + (v.worldSpawn ? "world spawn" : "the leader's departure location") + ". Each participant keeps their own home."));
			help.add(new Help(new FarboundUiLayout.Rect(232, 374, 370, 40), inventoryName(v.inventory), inventoryTip(v.inventory)));
			}
			// Dimension rules can be changed by a non-invited leader both in draft and while the
			// expedition status is ACTIVE; a change during a trip goes through a member vote.
			boolean rules = !v.invited && v.leader && (draft() || v.status.equals("ACTIVE"));
			// The switch shows "allowed" as on, and clicking sends the opposite of the current
			// block flag.
			toggle(232, 514, !v.netherBlocked, true, rules, () -> config("nether", v.netherBlocked ? "allowed" : "blocked"), v.netherBlocked ? "Blocked" : "Allowed", "Nether", "Only expedition members are restricted. Changes during a trip need every active member's approval; a new block waits until everyone returns.");
			toggle(232, 556, !v.endBlocked, true, rules, () -> config("end", v.endBlocked ? "allowed" : "blocked"), v.endBlocked ? "Blocked" : "Allowed", "The End", "Allow or block End travel for participants only. Your home inventory and starting options stay fixed during the expedition.");
			// info() takes the marker's center; the tooltip box extends 12 units on each side of
			// it.
			info(192, 168, "Require travelling home",
					"Home means your departure point in the same dimension, within " + v.homeRadius + " horizontal blocks. This is independent of the distance reference.");
			info(151, 220, "Distance",
					"The destination lies between 100% and 110% of the selected distance.");
			info(151, 271, "Reference point",
					"Use the leader's location or world spawn as the center of the distance ring.");
			info(255, 344, "Gear & rules",
					"These are your personal gear choices. Only the leader proposes group dimension rules. Start choices cannot change after departure.");
			info(200, 395, "Inventory", "Stored gear stays safe at home. Empty the expedition inventory before restoring it.");
			info(200, 439, "Ender chest", "Normal ender chests hold expedition supplies until you finish.");
			info(102, 481, "Store XP", "Start at level 0. Finishing restores your exact home XP.");
			info(200, 533, "Nether", "Dimension rules affect participants only, never the whole server.");
			info(200, 575, "The End", "Changes during an active expedition need everyone's approval.");

			group(editable);
			// The start-delay selector is offered until departure, including during the search and
			// countdown. After that, the bottom-right panel holds the HUD and opacity controls.
			if (draft() || v.status.equals("SEARCHING") || v.status.equals("COUNTDOWN")) {
				select(654, 562, 340, v.countdown + " sec", "countdown", List.of(
						new Option("No delay", "0"), new Option("5 sec", "5"), new Option("10 sec", "10"),
						new Option("15 sec", "15"), new Option("30 sec", "30")), editable, "Start delay",
						"The countdown begins after a safe destination is found. Damage, logout or lost readiness cancels the departure without changing inventory.");
				info(847, 532, "Start delay", "Time to prepare after the destination is ready. This is not a trip time limit.");
			} else {
				activeControls();
			}
		}

		// The footer is built for every status, even NONE.
		footer();
		if (confirmation != null || showNotice()) {
			// Dialog buttons are built after all dashboard widgets, so the loop below can tell
			// them apart through modalButtons.
			modalControls();
			// While a dialog is open only its own buttons stay usable.
			for (var child : children()) {
				if (child instanceof AbstractWidget w) {
					// Every widget not in the dialog is disabled; a dialog button that was already
					// disabled stays disabled.
					w.active = w.active && modalButtons.contains(w);
					// Only the Back / Got it button sits at x 604, so keyboard focus starts on the
					// harmless choice.
					if (w.active && w.getX() == 604) setFocused(w);
				}
			}
		}
	}

	/**
	 * Builds the group panel: the Solo/Friends switch, the paged invite list while drafting, the
	 * phase actions for ACTIVE or PAUSED expeditions, and the participant help region.
	 */
	private void group(boolean editable) {
		var v = state();
		var friendsVisible = draft() || v.invited;
		// Solo is honoured only while the member list has at most one entry; otherwise the click
		// leaves friends unchanged but still rebuilds.
		if (friendsVisible) segments(654, 148, 340, "Solo", "Friends", !friends, () -> {
			if (v.members.size() <= 1) { friends = false; update(); }
		}, () -> { friends = true; update(); }, draft(), "Travel alone. This option is available while you are the only participant.",
				"Invite online friends below. Everyone joins voluntarily, reviews their own gear and marks ready.");
		if (draft() && friends) {
			// Ceiling of online count over five, with a minimum of one. For example, 12 players
			// give (12+4)/5 = 3 pages, and 0 players still give one empty page.
			int pages = Math.max(1, (v.online.size() + 4) / 5);
			// Clamps the page if players went offline since the page was chosen; example: page 2
			// with only 6 players left becomes page 1.
			onlinePage = Math.min(onlinePage, pages - 1);
			// Rows use i % 5, so each page's entries fill slots 0–4. Example: page 1 covers i =
			// 5..9, drawn from y 210 to 346.
			for (int i = onlinePage * 5; i < Math.min(v.online.size(), onlinePage * 5 + 5); i++) {
				var p = v.online.get(i);
				// Membership is matched by UUID against the party list, not by name.
				boolean inParty = v.people.stream().anyMatch(m -> m.id().equals(p.id()));
				var label = inParty ? "Joined" : p.invited() ? "Invited" : "+";
				// The invite sends the player's name. It is enabled only for the draft leader and
				// only for players not already joined or invited.
				button(924, 210 + (i % 5) * 34, 60, 28, label, () -> sendAction("invite", p.name()),
						editable && !inParty && !p.invited(), Style.NORMAL, p.name(),
						inParty ? "Already in your expedition." : p.invited() ? "Invitation pending. This player joins voluntarily." : "Invite " + p.name() + " to this expedition. They must accept and review their own gear.");
			}
			button(654, 402, 164, 30, "Previous", () -> { onlinePage--; update(); }, onlinePage > 0, Style.NORMAL, "Previous players", "Show the previous five online players.");
			button(830, 402, 164, 30, "Next", () -> { onlinePage++; update(); }, onlinePage + 1 < pages, Style.NORMAL, "Next players", "Show the next five online players.");
		}
		// Phase actions never act directly; each opens a confirmation dialog keyed by the action
		// name.
		if (v.phase.equals("ACTIVE")) {
			button(654, 342, 340, 38, "Finish expedition", () -> confirm("end"), true, Style.PRIMARY,
					"Finish expedition", "End this expedition and restore your home profile. Empty stored inventory and ender chest slots first. " + (v.homeward ? "Reach the home area before finishing." : "Home travel is optional."));
			// The server decides whether pausing is possible (canPause). The button stays visible
			// but disabled, with a tooltip explaining the requirement.
			button(654, 390, 340, 38, "Pause & return", () -> confirm("pause"), v.canPause, Style.NORMAL,
					"Pause & return", v.canPause
					? "Save expedition position, gear and XP. Return to your home profile, then resume the same expedition later."
					: "Pause requires Store at home inventory and stored XP. Taken gear cannot be copied into two profiles.");
			button(654, 438, 340, 38, "Emergency return", () -> confirm("abort"), true, Style.DANGER,
					"Emergency return", "Abandon this expedition and return home. Empty stored slots first. A required homeward journey counts as abandoned.");
		} else if (v.phase.equals("PAUSED")) {
			button(654, 342, 340, 38, "Resume expedition", () -> confirm("resume"), true, Style.PRIMARY,
					"Resume expedition", "Save your updated home profile and return to the saved expedition position with expedition gear and XP.");
			button(654, 390, 340, 38, "Abandon expedition", () -> confirm("abandon_paused"), true, Style.DANGER,
					"Abandon paused expedition", "Permanently discard the saved expedition gear and XP. Your current home profile remains active.");
		}
		// Covers the whole participant box, matching the frame height renderMembers draws in
		// compact and normal mode.
		help.add(new Help(new FarboundUiLayout.Rect(654, 202, 340, compactParty() ? 128 : 186),
				"Participants", "The leader sets the route. Each member controls their own gear, readiness and return. Offline members keep their stored profile."));
	}

	private void activeControls() {
		// The HUD flag is a client-side static. preferences() is called right after flipping it to
		// save the choice, then update relabels the button.
		button(654, 554, 140, 40, "Timer: " + (FarboundClient.hud ? "On" : "Off"), () -> {
			FarboundClient.hud = !FarboundClient.hud;
			FarboundClient.preferences();
			update();
		}, true, Style.NORMAL, "Timer HUD", "Show or hide your expedition timer. Paused participants do not advance it alone.");
		// The label uses opacityName(), which buckets whatever value is stored, not only the three
		// offered values.
		select(806, 554, 188, "Opacity: " + opacityName(), "opacity", List.of(
				new Option("Low", "135"), new Option("Medium", "195"), new Option("High", "235")),
				true, "Panel opacity", "Choose Low, Medium or High background opacity. Saved on this client.");
	}

	/**
	 * Builds the bottom action row. Which primary button appears depends on the status, invitation
	 * and draft state, checked in that order.
	 */
	private void footer() {
		var v = state();
		button(28, 716, 180, 46, "Close", this::onClose, true, Style.NORMAL, "Close", "Close the menu without canceling your trip.");
		if (v.status.equals("NONE")) {
			// The button is disabled only when an expedition is already open. A cooldown is shown
			// in the label, but pressing the button still asks the server.
			button(764, 716, 250, 46, v.occupied ? "Expedition already open" : v.cooldownSeconds > 0 ? "Check wait \u00b7 " + v.cooldownSeconds + " sec" : "New expedition",
					() -> sendAction("open", ""), !v.occupied, Style.PRIMARY, "New expedition", "Only one expedition can be open, including a paused expedition. Check again for the current cooldown remainder.");
			return;
		}
		if (v.invited) {
			button(764, 716, 250, 46, "Accept invitation", () -> sendAction("accept", ""), true, Style.PRIMARY,
					"Join voluntarily", "Join the preparation, then review your own gear before marking ready.");
		} else if (draft()) {
			// The same confirmation key "leave" covers both discarding a draft as leader and
			// leaving as a member; the server receives "leave" either way.
			button(226, 724, 180, 30, v.leader ? "Discard draft" : "Leave group", () -> confirm("leave"), true,
					Style.QUIET, "Leave preparation", "No inventory has changed yet. The leader can discard the draft; a member can leave voluntarily.");
			// Offered only once the user is ready, and disabled while a launch is pending so
			// readiness cannot be withdrawn mid-start.
			if (v.ready) button(438, 724, 238, 30, "Ready \u2713 \u00b7 Undo", () -> confirm("unready"),
					!pendingLaunch, Style.QUIET, "Readiness", "Withdraw your readiness. A changed setting automatically clears everyone's readiness.");
			// Disabled while pendingLaunch is set, so a second click cannot queue another
			// ready/launch pair.
			button(764, 716, 250, 46, pendingLaunch ? "Starting\u2026" : v.leader ? "Review & start" : "Review & ready",
					() -> confirm("start"), !pendingLaunch, Style.PRIMARY, "Review & start", "Review the exact inventory and XP consequences. The leader can start once everyone is online and ready.");
		} else if (v.status.equals("SEARCHING") || v.status.equals("COUNTDOWN")) {
			// Visible to every participant during search or countdown, but only the leader can
			// press it.
			button(764, 716, 250, 46, "Cancel start", () -> sendAction("cancel", ""), v.leader, Style.NORMAL,
					"Cancel departure", "Stop searching or the countdown before any profile change.");
		}
		// Any outstanding proposal adds a review button. It is disabled after this user voted or
		// while they are only invited.
		if (v.proposedNether != null) button(654, 716, 340, 40,
				v.voted ? "Rules approved" : "Review rule change", () -> confirm("vote"), !v.voted && !v.invited,
				Style.NORMAL, "Rule proposal", "Review the proposed dimension rules. Every unfinished participant must approve.");
	}

	/**
	 * True while a non-empty notice has not been dismissed. Dismissing stores its text, so the
	 * same text stays hidden until a new action resets acknowledgedNotice.
	 */
	private boolean showNotice() {
		return !state().notice.isEmpty() && !state().notice.equals(acknowledgedNotice);
	}

	/**
	 * Opening a dialog closes any dropdown first; update then rebuilds with the dialog's buttons
	 * and disables everything else.
	 */
	private void confirm(String action) {
		confirmation = action;
		closeMenu();
		update();
	}

	private void modalControls() {
		// Always the first dialog button, at 604,524, where init and mouseClicked look for it.
		// Pressing it both dismisses the current notice and cancels the pending confirmation.
		modalButtons.add(button(604, 524, 224, 42, showNotice() ? "Got it" : "Back", () -> {
			acknowledgedNotice = state().notice;
			confirmation = null;
			update();
		}, true, Style.NORMAL, "Back", "Return to the dashboard without changing any profile."));
		// The inspect view is read-only, so only Back is offered.
		if (!showNotice() && confirmation.equals("admin_inspect")) return;
		if (!showNotice() && confirmation.equals("admin_recovery")) {
			// Four rows per page, so pages = ceiling of entries over four, at least one. For
			// example, 9 entries give (9+3)/4 = 3 pages.
			int pages = Math.max(1, (state().recovery.size() + 3) / 4);
			recoveryPage = Math.min(recoveryPage, pages - 1);
			for (int i = recoveryPage * 4; i < Math.min(state().recovery.size(), recoveryPage * 4 + 4); i++) {
				var p = state().recovery.get(i);
				// The retry acts at once without a second confirmation and sends the participant's
				// UUID as text.
				modalButtons.add(button(212, 334 + (i % 4) * 37, 616, 32, "Retry " + p.name(), () -> {
					confirmation = null;
					sendAction("admin_retry", p.id().toString());
					update();
				}, true, Style.NORMAL, "Recover profile", "Retry this online participant with all reconciliation safeguards."));
			}
			modalButtons.add(button(212, 486, 180, 28, "Previous", () -> {
				recoveryPage--;
				update();
			}, recoveryPage > 0, Style.NORMAL, "Previous", "Previous participants."));
			modalButtons.add(button(412, 486, 180, 28, "Next", () -> {
				recoveryPage++;
				update();
			}, recoveryPage + 1 < pages, Style.NORMAL, "Next", "Next participants."));
			return;
		}
		// The admin menu only leads to further dialogs; each choice replaces the confirmation key
		// through confirm().
		if (!showNotice() && confirmation.equals("admin")) {
			modalButtons.add(button(212, 326, 500, 30, "Inspect profiles", () -> confirm("admin_inspect"),
					true, Style.NORMAL, "Inspect", "Read participant UUIDs and saved states without changing profiles."));
			modalButtons.add(button(212, 360, 500, 30, "Archive untouched draft", () -> confirm("admin_discard"),
					true, Style.NORMAL, "Archive draft", "Only untouched preparations may be archived."));
			modalButtons.add(button(212, 400, 500, 30, "Recover online participant", () -> confirm("admin_recovery"),
					true, Style.NORMAL, "Retry recovery", "Choose an online participant to reconcile safely. Offline profiles reconcile on login."));
			modalButtons.add(button(212, 440, 240, 30, "Nether: " + (state().netherBlocked ? "allow" : "block"),
					() -> confirm("admin_nether"), true, Style.NORMAL, "Operator Nether rule", "Propose an enforced rule; new blocks wait for a normal return."));
			modalButtons.add(button(472, 440, 240, 30, "End: " + (state().endBlocked ? "allow" : "block"),
					() -> confirm("admin_end"), true, Style.NORMAL, "Operator End rule", "Propose an enforced rule; new blocks wait for a normal return."));
			return;
		}
		// Every other dialog gets one confirm button whose label depends on the action and on
		// whether the user leads.
		if (!showNotice()) modalButtons.add(button(212, 524, 374, 42, confirmation.equals("start")
				? state().leader ? "Confirm & start" : "Confirm ready"
				: confirmation.equals("vote") ? "Approve these rules" : "Confirm",
				this::commitConfirmation, true, Style.PRIMARY, "Confirm", "Apply the reviewed action using the current server revision."));
	}

	/**
	 * Clears the dialog before sending, so the update at the end rebuilds without it. It then
	 * translates the reviewed key into the action the server receives.
	 */
	private void commitConfirmation() {
		var action = confirmation;
		confirmation = null;
		if (action.equals("start")) {
			// A leader who is already ready launches directly. Otherwise readiness is requested
			// first and tick() sends launch once the view reports ready.
			if (state().leader) {
				if (state().ready) sendAction("launch", "");
				else {
					// Mark ready first; tick() launches once the server confirms readiness.
					pendingLaunch = true;
					// The revision at the time of the request; tick() abandons the launch if the
					// view moves to any other revision.
					pendingRevision = state().revision;
					pendingSince = System.currentTimeMillis();
					sendAction("ready", "");
				}
			} else if (!state().ready) sendAction("ready", "");
		} else if (action.equals("admin_nether") || action.equals("admin_end")) {
			// Forcing flips the current rule: if the Nether is blocked the argument is "nether
			// allowed", otherwise "nether blocked".
			boolean nether = action.equals("admin_nether");
			sendAction("admin_force", (nether ? "nether" : "end") + " "
					+ ((nether ? state().netherBlocked : state().endBlocked) ? "allowed" : "blocked"));
		} else {
			// "unready" is sent as the ready action and "abandon_paused" as abort; all other keys,
			// such as leave, vote, end, pause and resume, are sent unchanged.
			sendAction(action.equals("unready") ? "ready" : action.equals("abandon_paused") ? "abort" : action, "");
		}
		update();
	}

	@Override
	public void tick() {
		// Runs every client tick but does work only while a launch is pending.
		super.tick();
		if (!pendingLaunch) return;
		long waited = System.currentTimeMillis() - pendingSince;
		// Gives up if the revision differs from the one recorded, more than 4000 ms have passed,
		// or a notice arrived. update() itself also clears pendingLaunch when the revision
		// changes.
		if (state().revision != pendingRevision || waited > 4000 || !state().notice.isEmpty()) {
			pendingLaunch = false;
			update();
		} else if (state().ready && waited >= 150) {
			// Launches only after the view reports the leader ready and at least 150 ms have
			// passed; cleared first so the launch is sent once.
			pendingLaunch = false;
			sendAction("launch", "");
			update();
		}
	}

	private void sendAction(String action, String value) {
		// Resetting the acknowledgement lets a reply notice with the same text as an earlier one
		// appear again.
		acknowledgedNotice = "";
		FarboundClient.action(action, value);
	}

	private void config(String key, String value) {
		// Settings go out as one configure action whose value is "key value", for example
		// "distance 50000" or "ender store".
		sendAction("configure", key + " " + value);
	}

	/**
	 * Splits w into two buttons with an 8-unit gap. Example w 386: each half is (386-8)/2 = 189
	 * wide, and the right one starts at x + 197.
	 */
	private void segments(int x, int y, int w, String leftText, String rightText, boolean leftSelected, Runnable left,
			Runnable right, boolean enabled, String leftHelp, String rightHelp) {
		button(x, y, (w - 8) / 2, 40, leftText, left, enabled, leftSelected ? Style.SELECTED : Style.NORMAL, leftText, leftHelp);
		button(x + (w + 8) / 2, y, (w - 8) / 2, 40, rightText, right, enabled, leftSelected ? Style.NORMAL : Style.SELECTED, rightText, rightHelp);
	}

	private void select(int x, int y, int w, String label, String key, List<Option> values, boolean enabled,
			String title, String body) {
		// Clicking the same select again closes its menu. Clicking another select replaces the
		// open menu's contents.
		button(x, y, w, 40, label, () -> {
			if (key.equals(dropdown)) { closeMenu(); return; }
			dropdown = key;
			options = values;
			choose = value -> config(key, value);
			// Each row is 38 high. The menu opens 43 below the button but is pushed up so its
			// bottom stays at or above 700. Example: countdown at y 562 with 5 rows (190 high)
			// gets min(605, 510) = 510.
			int height = values.size() * 38;
			int menuY = Math.min(y + 43, 700 - height);
			menuBounds = new FarboundUiLayout.Rect(x, menuY, w, height);
			menuSelection = 0;
			// Opacity is a client preference, so its callback stores and saves the value locally
			// instead of sending a configure action.
			if (key.equals("opacity")) {
				choose = value -> {
					FarboundClient.opacity = Integer.parseInt(value);
					FarboundClient.preferences();
					closeMenu();
					update();
				};
			}
		}, enabled, Style.SELECT, title, body);
	}

	/**
	 * on is the switch's state and enabled is whether it can be clicked. green selects the green
	 * styling.
	 */
	private void toggle(int x, int y, boolean on, boolean green, boolean enabled, Runnable action,
			String text, String title, String body) {
		// Toggles are always 270 by 30; on and green only affect drawing, through
		// FarboundTheme.toggle.
		var button = button(x, y, 270, 30, text, action, enabled, Style.TOGGLE, title, body);
		button.on = on;
		button.green = green;
	}

	/**
	 * Every button gets a help entry with exactly its own bounds. The returned widget lets callers
	 * add it to modalButtons or set toggle flags.
	 */
	private UiButton button(int x, int y, int w, int h, String text, Runnable action, boolean enabled,
			Style style, String title, String body) {
		// The button is added as a child of this screen, so it takes part in rendering, click
		// dispatch and focus cycling.
		var button = addRenderableWidget(new UiButton(x, y, w, h, text, action, style));
		button.active = enabled;
		help.add(new Help(new FarboundUiLayout.Rect(x, y, w, h), title, body));
		return button;
	}

	private void info(int markerX, int markerY, String title, String body) {
		// A 24×24 box centered on the marker, matching the width labels() tests to draw the icon.
		help.add(new Help(new FarboundUiLayout.Rect(markerX - 12, markerY - 12, 24, 24), title, body));
	}

	/**
	 * Clears every piece of dropdown state together, so no stale callback or bounds survive.
	 */
	private void closeMenu() {
		dropdown = null;
		options = List.of();
		menuBounds = null;
		choose = null;
	}

	// Converts a screen-space click into the scaled layout's coordinates.
	private MouseButtonEvent local(MouseButtonEvent event) {
		// Only the position is converted; the button and modifier info of the event are kept.
		return new MouseButtonEvent(layout.x(event.x()), layout.y(event.y()), event.buttonInfo());
	}

	/**
	 * Input is resolved in a fixed order: an open menu consumes the click first, then a dialog,
	 * then normal widgets.
	 */
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		event = local(event);
		if (dropdown != null) {
			if (menuBounds.contains(event.x(), event.y()) && event.button() == 0) {
				clickSound();
				// The row is the offset from the menu top divided by 38, which stays in range
				// because contains() passed. Example: top 243 and click at y 300 give 57/38 = 1,
				// the second row.
				int index = (int)(event.y() - menuBounds.y()) / 38;
				var picked = options.get(index);
				// The callback is copied before closeMenu nulls choose, then called once the menu
				// is closed.
				var callback = choose;
				closeMenu();
				callback.accept(picked.value());
			} else closeMenu();
			// Any click while a menu is open is consumed, including a click outside that only
			// closes it.
			return true;
		}
		if (confirmation != null || showNotice()) {
			// Dialogs react only to the left button; other clicks are swallowed so nothing behind
			// the dialog responds.
			if (event.button() != 0) return true;
			// A dialog button may call update, which clears and refills modalButtons, so the loop
			// iterates over a copy.
			for (var button : List.copyOf(modalButtons)) {
				if (button.isMouseOver(event.x(), event.y())) {
					button.mouseClicked(event, doubleClick);
					break;
				}
			}
			return true;
		}
		// If the click rebuilt the widgets, focus still points at a widget that is gone; the code
		// below moves it to the new widget at the same position, or clears it.
		boolean clicked = super.mouseClicked(event, doubleClick);
		if (getFocused() instanceof AbstractWidget previous && !children().contains(previous)) {
			AbstractWidget replacement = null;
			for (var child : children()) {
				if (!(child instanceof AbstractWidget widget) || !widget.active) continue;
				if (widget.getX() == previous.getX() && widget.getY() == previous.getY()) {
					replacement = widget;
					break;
				}
				if ((confirmation != null || showNotice()) && widget.getX() == 604 && widget.getY() == 524) replacement = widget;
			}
			setFocused(replacement);
		}
		return clicked;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		return super.mouseReleased(local(event));
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		// Drag deltas arrive in screen pixels, so they are divided by the layout scale to become
		// layout units.
		return super.mouseDragged(local(event), dragX / layout.scale(), dragY / layout.scale());
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		// Only the pointer position is converted; scroll amounts are passed on unchanged.
		return super.mouseScrolled(layout.x(x), layout.y(y), horizontal, vertical);
	}

	@Override
	public void mouseMoved(double x, double y) {
		super.mouseMoved(layout.x(x), layout.y(y));
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		// Typed characters are swallowed while any overlay is open.
		if (confirmation != null || showNotice() || dropdown != null) return true;
		return super.charTyped(event);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// With a menu open the keyboard moves a wrapping selection. Example with 4 rows: Up from 0
		// gives (0+4-1)%4 = 3, the last row.
		if (dropdown != null) {
			if (event.isEscape()) closeMenu();
			else if (event.isDown()) menuSelection = (menuSelection + 1) % options.size();
			else if (event.isUp()) menuSelection = (menuSelection + options.size() - 1) % options.size();
			else if (event.isConfirmation()) {
				// Enter plays the click sound and applies the highlighted row, like a click does.
				clickSound();
				var picked = options.get(menuSelection);
				var callback = choose;
				closeMenu();
				callback.accept(picked.value());
			}
			return true;
		}
		// Without an overlay, keys go to the normal screen handling, including Escape to close.
		if (confirmation == null && !showNotice()) return super.keyPressed(event);
		// Focus cycling still works in a dialog and can reach only the dialog's buttons, because
		// init disabled the rest.
		if (event.isCycleFocus()) return super.keyPressed(event);
		// In a dialog Escape cancels the confirmation and acknowledges the notice instead of
		// closing the screen.
		if (event.isEscape()) {
			confirmation = null;
			acknowledgedNotice = state().notice;
			update();
		} else if (event.isSelection()) {
			// Selection keys go straight to the focused dialog button; the result tells whether it
			// handled them.
			return getFocused() != null && getFocused().keyPressed(event);
		}
		// Every other key is consumed while a dialog is open.
		return true;
	}

	@Override
	public boolean isPauseScreen() { return false; }

	/**
	 * Menu rows are not widgets and get no built-in click sound, so it is played here by hand.
	 */
	private static void clickSound() {
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
	}

	/**
	 * Left empty so the default screen background is not drawn; the panels are drawn in
	 * extractRenderState.
	 */
	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int x, int y, float delta) { }

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int x, int y, float delta) {
		// Before the first init there is no layout to map coordinates or scale drawing.
		if (layout == null) return;
		// The mouse position is converted once, so widgets, menu hover and tooltips all compare
		// against layout units.
		x = (int) layout.x(x);
		y = (int) layout.y(y);
		// Everything below is drawn in layout units; the finally block pops the matrix even if
		// drawing throws.
		graphics.pose().pushMatrix();
		graphics.pose().translate((float) layout.left(), (float) layout.top());
		graphics.pose().scale((float) layout.scale());
		try {
		// The stored opacity becomes the alpha byte of the panel colors, clamped to 120..240.
		// Example: Medium 195 gives alpha 0xC3.
		int panel = Math.max(120, Math.min(240, FarboundClient.opacity));
		FarboundTheme.frame(graphics, 0, 24, 1040, 756, panel << 24 | 0x081c2c, 0xff4299bd, 18);
		FarboundTheme.frame(graphics, 358, 0, 324, 87, panel << 24 | 0x0c2236, 0xff4299bd, 12);
		graphics.fill(360, 26, 680, 88, panel << 24 | 0x0c2236);
		FarboundTheme.texture(graphics, FarboundTheme.TITLE, 380, 13, 280, 44, 0, 0, 512, 80, 512, 80);
		// The header title is chosen in this order: DRAFT, NONE, PAUSED phase, ACTIVE phase,
		// otherwise preparing.
		FarboundTheme.centered(graphics, state().status.equals("DRAFT") ? "New expedition"
						: state().status.equals("NONE") ? "Farbound dashboard"
								: state().phase.equals("PAUSED") ? "Expedition paused"
										: state().phase.equals("ACTIVE") ? "Expedition active" : "Preparing departure", 520, 63, 20,
				0xff84c9ee);
		FarboundTheme.panel(graphics, 26, 94, 594, 210, "JOURNEY");
		FarboundTheme.panel(graphics, 26, 318, 594, 322, "GEAR & RULES");
		FarboundTheme.panel(graphics, 632, 94, 382, 398, "GROUP");
		// The bottom-right panel heading mirrors the choice in init between the start delay
		// selector and the HUD controls.
		FarboundTheme.panel(graphics, 632, 506, 382, 134, draft() || state().status.equals("SEARCHING") || state().status.equals("COUNTDOWN") ? "START DELAY" : "EXPEDITION");
		labels(graphics);
		renderMembers(graphics);
		FarboundTheme.frame(graphics, 26, 654, 988, 46, 0x55213d51, 0xff478aa8, 5);
		FarboundTheme.centered(graphics, summary(), 536, 670, 15, 0xffb5deef);
		// The widgets are drawn after the panels and labels so they sit on top of them.
		super.extractRenderState(graphics, x, y, delta);
		// The menu is drawn over the widgets. Tooltips appear only when no dialog or notice is up;
		// otherwise the dialog is drawn.
		if (dropdown != null) renderMenu(graphics, x, y);
		if (confirmation == null && !showNotice()) renderHelp(graphics, x, y);
		else renderModal(graphics);
		} finally {
			graphics.pose().popMatrix();
		}
	}

	/**
	 * Draws the static row labels, the info icons and, after departure, the read-only setting
	 * values in place of the draft controls.
	 */
	private void labels(GuiGraphicsExtractor g) {
		String[] titles = {"Home rule", "Distance", "From", "Inventory", "Ender chest", "XP", "Nether", "End"};
		int[] titleY = {162, 214, 265, 388, 432, 474, 525, 567};
		FarboundTheme.text(g, "Travel home", 54, 162, 17, FarboundTheme.TEXT);
		// Index 0 is skipped because the first row's label is drawn with its own text just above.
		for (int i = 1; i < titles.length; i++) FarboundTheme.text(g, titles[i], 54, titleY[i], 17, FarboundTheme.TEXT);
		// Draw the "i" markers for info hotspots.
		for (var item : help) if (item.bounds.w() == 24) {
			int cx = item.bounds.x() + 12, cy = item.bounds.y() + 12;
			FarboundTheme.circle(g, cx, cy, 9, 0xff83b7d0);
			FarboundTheme.circle(g, cx, cy, 7, 0xff102a3c);
			// A short bar above a taller bar form the dot and stem of the "i".
			g.fill(cx - 1, cy - 5, cx + 1, cy - 3, 0xffb6e4f5);
			g.fill(cx - 1, cy - 1, cx + 1, cy + 5, 0xffb6e4f5);
		}
		// Shown when the draft controls are absent, so each setting is still visible as text.
		if (!draft() && !state().invited) {
			var s = state();
			FarboundTheme.text(g, s.homeward ? "Required \u00b7 " + s.homeRadius + "-block home area" : "Optional \u00b7 return via Finish", 216, 162, 15, FarboundTheme.TEXT);
			// The range runs from the distance to 110% of it, computed in long arithmetic.
			// Example: 50000 shows "50,000–55,000 blocks".
			FarboundTheme.text(g, number(s.distance) + "\u2013" + number(s.distance * 11L / 10L) + " blocks", 216, 214, 17, FarboundTheme.TEXT);
			FarboundTheme.text(g, s.worldSpawn ? "World spawn" : "Leader's departure location", 216, 265, 16, FarboundTheme.TEXT);
			FarboundTheme.text(g, inventoryName(s.inventory), 232, 388, 17, FarboundTheme.TEXT);
			FarboundTheme.text(g, s.enderStore ? "Stored separately" : "Travels with you", 232, 432, 17, FarboundTheme.TEXT);
			FarboundTheme.text(g, s.xpStore ? "Stored separately" : "Travels with you", 232, 474, 17, FarboundTheme.TEXT);
		}
		String inventoryText = state().inventory.equals("STORE") ? "Start empty. Home gear returns on finish or pause."
				: state().inventory.equals("KEEP") ? "Your gear travels with you. No rollback or pause."
						: "Legacy empty-inventory profile. No inventory stored.";
		// The inventory note is wrapped at 370 wide, and at most two lines are drawn.
		var inventoryLines = wrap(inventoryText, 370, 12);
		for (int i = 0; i < Math.min(2, inventoryLines.size()); i++) FarboundTheme.text(g, inventoryLines.get(i), 232, 604 + i * 15, 12, FarboundTheme.MUTED);
		if (state().phase.equals("PAUSED")) FarboundTheme.centered(g, "Home profile active \u00b7 resume when ready", 824, 457, 12, FarboundTheme.MUTED);
		else if (!compactParty() && state().proposedNether == null) FarboundTheme.text(g, "Everyone joins voluntarily.", 654, 457, 13, FarboundTheme.MUTED);
		// Uses the same ceiling-of-five page count as group(), so the "page x / y" text matches
		// the Next button's limit.
		if (draft() && friends) FarboundTheme.text(g, "Online players \u00b7 page " + (onlinePage + 1) + " / " + Math.max(1, (state().online.size() + 4) / 5), 654, 438, 12, FarboundTheme.MUTED);
		// Elapsed time is shown for the PAUSED phase or ACTIVE status, formatted by
		// FarboundClient.time from ticks.
		if (state().phase.equals("PAUSED")) FarboundTheme.centered(g, "Paused \u00b7 elapsed "
						+ FarboundClient.time(state().elapsedTicks), 824, 610, 14, FarboundTheme.MUTED);
		else if (state().status.equals("ACTIVE")) FarboundTheme.centered(g, "Elapsed: " + FarboundClient.time(state().elapsedTicks), 824, 610, 14, FarboundTheme.MUTED);
	}

	/**
	 * Draws the participant box. While inviting it lists the current page of online players;
	 * otherwise it shows up to eight members with a status tag each, sized to the party size.
	 */
	private void renderMembers(GuiGraphicsExtractor g) {
		boolean compact = compactParty();
		FarboundTheme.frame(g, 654, 202, 340, compact ? 128 : 186, 0x55051620, 0xa34d748c, 3);
		if (compact) FarboundTheme.centered(g, state().people.size() == 1 ? "Solo expedition" : state().people.size() + " expedition members", 824, 163, 17, FarboundTheme.TEXT);
		if (draft() && friends) {
			var online = state().online;
			for (int i = onlinePage * 5; i < Math.min(online.size(), onlinePage * 5 + 5); i++) {
				var p = online.get(i); int y = 216 + (i % 5) * 34;
				face(g, p.id(), 666, y, 20); FarboundTheme.text(g, clip(p.name(), 222, 14), 698, y + 4, 14, FarboundTheme.TEXT);
			}
			if (online.isEmpty()) FarboundTheme.text(g, "No online players available.", 666, 222, 14, FarboundTheme.MUTED);
			return;
		}
		var people = state().people;
		int memberCount = people.size();
		// Row spacing shrinks for parties over four. Example: normal mode uses 44 for 3 members
		// and 22 for 6, while compact mode uses 28 or 15.
		int step = compact ? memberCount <= 4 ? 28 : 15 : memberCount <= 4 ? 44 : 22;
		// Only the first eight members are drawn; at 22 units per row eight rows still fit inside
		// the 186-high box.
		for (int i = 0; i < memberCount && i < 8; i++) {
			var m = people.get(i);
			int y = (compact ? 207 : 212) + i * step;
			int head = compact ? memberCount <= 4 ? 22 : 13 : memberCount <= 4 ? 30 : 18;
			var minecraft = Minecraft.getInstance();
			face(g, m.id(), 666, y, head);
			// The local player's own entry is labelled "You", matched by UUID.
			var name = minecraft.player != null && minecraft.player.getUUID().equals(m.id()) ? "You" : m.name();
			float nameSize = compact ? memberCount <= 4 ? 15 : 11 : memberCount <= 4 ? 17 : 13;
			FarboundTheme.text(g, clip(name, 168, nameSize), compact ? 698 : memberCount <= 4 ? 710 : 692, y + (compact ? 3 : memberCount <= 4 ? 7 : 3), nameSize, m.online() ? FarboundTheme.TEXT : FarboundTheme.MUTED);
			// Status priority: offline first, then the ACTIVE, PAUSED and FINISHED phases, then
			// ready, then leader, then HOME as "Preparing", and otherwise the raw phase text.
			String status = !m.online() ? "Offline" : m.phase().equals("ACTIVE") ? "Exploring"
					: m.phase().equals("PAUSED") ? "At home" : m.phase().equals("FINISHED") ? "Finished" : m.ready() ? "Ready"
					: m.leader() ? "Leader" : m.phase().equals("HOME") ? "Preparing" : m.phase();
			float statusSize = compact && memberCount > 4 ? 9 : 12;
			// The tag width follows the status text plus 14 of padding, and its right edge is
			// fixed at 982 so tags line up.
			int tagWidth = FarboundTheme.textWidth(status, statusSize) + 14;
			FarboundTheme.frame(g, 982 - tagWidth, y + (compact ? 0 : 3), tagWidth, compact ? memberCount <= 4 ? 22 : 14 : 22, 0x55325568, 0xa34991ac, 2);
			FarboundTheme.text(g, status, 989 - tagWidth, y + (compact ? 3 : 8), statusSize, FarboundTheme.CYAN);
		}
	}

	/**
	 * Draws a player's head from the skin texture known to the current connection, or a "?" square
	 * when that player has no tab-list entry.
	 */
	private void face(GuiGraphicsExtractor g, UUID id, int x, int y, int size) {
		var minecraft = Minecraft.getInstance();
		var connection = minecraft.getConnection();
		PlayerInfo player = connection == null ? null : connection.getPlayerInfo(id);
		if (player != null) {
			Identifier skin = player.getSkin().body().texturePath();
			// Standard 64×64 skin layout: face at 8,8 and hat overlay at 40,8, each 8×8, drawn
			// over one another at the same size.
			FarboundTheme.texture(g, skin, x, y, size, size, 8, 8, 8, 8, 64, 64);
			FarboundTheme.texture(g, skin, x, y, size, size, 40, 8, 8, 8, 64, 64);
		} else {
			g.fill(x, y, x + size, y + size, 0xff426780);
			FarboundTheme.centered(g, "?", x + size / 2, y + 3, 13, FarboundTheme.TEXT);
		}
	}

	/**
	 * Picks the one-line status strip text; the checks run in this order, so PAUSED wins over
	 * everything and a proposal wins over the active-trip text.
	 */
	private String summary() {
		var s = state();
		if (s.phase.equals("PAUSED")) return "Expedition paused  \u00b7  Home profile active  \u00b7  Resume or abandon this expedition";
		if (s.status.equals("SEARCHING")) return "Searching for a safe destination\u2026  \u00b7  No inventory changed";
		if (s.status.equals("COUNTDOWN")) return "Departure in " + s.remaining + " sec  \u00b7  Stay safe and ready";
		if (s.status.equals("NONE")) return "Your home profile is active  \u00b7  World and builds preserved";
		if (s.invited) return "You have been invited  \u00b7  Join voluntarily, then review your gear";
		if (s.proposedNether != null) return "PROPOSAL  \u00b7  Nether " + (s.proposedNether ? "blocked" : "allowed")
				+ "  \u00b7  End " + (s.proposedEnd ? "blocked" : "allowed") + (s.voted ? "  \u00b7  Approved" : "  \u00b7  Review to approve");
		// While active and required to return home, it shows either that the home area is reached
		// or the remaining distance from the view.
		if (s.phase.equals("ACTIVE")) return s.homeward ? (s.homeReached ? "Home area reached  \u00b7  Finish expedition when ready" : "Home: " + number(s.homeDistance) + " blocks away  \u00b7  Finish within " + s.homeRadius + " horizontal blocks in your home dimension")
				: "Explore at your own pace  \u00b7  Finish to return home, or pause to continue later";
		String gear = s.inventory.equals("STORE") ? "Home gear stored" : s.inventory.equals("KEEP") ? "Gear travels with you" : "Empty inventory required";
		// In preparation the strip repeats the route: homeward rule, distance range to 110% and
		// the gear mode, plus a marker if rules changed.
		return (s.homeward ? "Home travel required" : "Home travel optional") + "  \u00b7  " + number(s.distance)
				+ "\u2013" + number(s.distance * 11L / 10L) + " blocks  \u00b7  " + gear + (s.rulesChanged ? "  \u00b7  Rules changed" : "");
	}

	private void renderMenu(GuiGraphicsExtractor g, int x, int y) {
		// A new stratum puts the menu above the widgets drawn just before.
		g.nextStratum();
		FarboundTheme.frame(g, menuBounds.x(), menuBounds.y(), menuBounds.w(), menuBounds.h(), 0xfa0b2132, 0xff6ab5d6, 3);
		for (int i = 0; i < options.size(); i++) {
			int yy = menuBounds.y() + i * 38;
			boolean highlighted = new FarboundUiLayout.Rect(menuBounds.x(), yy, menuBounds.w(), 38).contains(x, y);
			// A row is highlighted if the mouse is over it or it is the keyboard selection, so two
			// rows can be lit at once.
			if (highlighted || menuSelection == i) g.fill(menuBounds.x() + 2, yy + 1, menuBounds.x() + menuBounds.w() - 2, yy + 37, 0xbf1c5470);
			FarboundTheme.text(g, options.get(i).label(), menuBounds.x() + 14, yy + 12, 16, FarboundTheme.TEXT);
		}
	}

	/**
	 * Draws the tooltip for whatever help region or menu row is under the mouse, placed so it
	 * stays within the canvas.
	 */
	private void renderHelp(GuiGraphicsExtractor g, int x, int y) {
		var item = hoveredHelp(x, y);
		if (item == null) return;
		var lines = wrap(item.body, 250, 14);
		// Fixed width 278. The height is a 42-unit header plus 18 per wrapped line; 3 lines give
		// 96.
		int width = 278, height = 42 + lines.size() * 18;
		// Placed 18 to the right of the cursor, but clamped to start between 12 and 1040 - 278 -
		// 12 = 750.
		int tx = Math.max(12, Math.min(1040 - width - 12, x + 18));
		int ty = y + 22;
		// Flips above the cursor if it would pass y 700. Example: cursor at 650 with height 96
		// gives 672, too low, so 650-96-12 = 542.
		if (ty + height > 700) ty = y - height - 12;
		// Never placed above y 90, which keeps it below the header.
		ty = Math.max(90, ty);
		g.nextStratum();
		FarboundTheme.frame(g, tx, ty, width, height, 0xfa071c2c, 0xff4f8fab, 4);
		FarboundTheme.text(g, item.title, tx + 14, ty + 12, 15, FarboundTheme.TEXT);
		int yy = ty + 36;
		for (var line : lines) { FarboundTheme.text(g, line, tx + 14, yy, 14, 0xffb7d6e7); yy += 18; }
	}

	/**
	 * While a menu is open, only menu rows give help, and the text is built from the hovered
	 * option's value. Otherwise the most recently added matching help entry is returned.
	 */
	private Help hoveredHelp(int x, int y) {
		if (dropdown != null) {
			if (!menuBounds.contains(x, y)) return null;
			// The row is (y - top) / 38, safe because contains() was checked just above.
			var option = options.get((y - menuBounds.y()) / 38);
			String body = switch (dropdown) {
				case "inventory" -> inventoryTip(option.value());
				case "opacity" -> option.label() + " background opacity. This preference is saved on your client.";
				// The upper bound uses integer math on the parsed value, so 10000 gives 11,000.
				case "distance" -> "Search for a safe destination between " + number(Long.parseLong(option.value()))
						+ " and " + number(Long.parseLong(option.value()) * 11 / 10) + " blocks from the selected reference. Server limits apply.";
				case "countdown" -> option.value().equals("0") ? "Depart as soon as a safe destination is ready. No countdown delay."
						: "Wait " + option.value() + " seconds after a safe destination is ready. Damage, logout or lost readiness cancels departure.";
				default -> "";
			};
			return new Help(menuBounds, option.label(), body);
		}
		// Searching backwards makes entries added later win on overlap.
		for (int i = help.size() - 1; i >= 0; i--) if (help.get(i).bounds.contains(x, y)) return help.get(i);
		return null;
	}

	/**
	 * Draws the dialog: a dimming layer over the whole panel, the frame, then a title and detail
	 * lines chosen by the notice or the confirmation key.
	 */
	private void renderModal(GuiGraphicsExtractor g) {
		g.nextStratum();
		g.fill(1, 25, 1039, 779, 0xa005111c);
		FarboundTheme.frame(g, 184, 218, 672, 372, 0xfb0b2336, 0xff62cae9, 10);
		String title; var details = new ArrayList<String>(); var action = confirmation; var s = state();
		// A pending notice takes over the dialog even while a confirmation key is set.
		if (showNotice()) {
			title = "Action unavailable";
			details.addAll(wrap(s.notice, 588, 18));
		} else {
		// "end" and any other key not listed fall to the default title.
		title = switch (action) {
			case "leave" -> "Leave preparation?";
			case "unready" -> "Withdraw readiness?";
			case "admin" -> "Server tools";
			case "admin_inspect" -> "Server tools";
			case "admin_recovery" -> "Server tools";
			case "admin_discard" -> "Archive untouched draft?";
			case "admin_nether", "admin_end" -> "Enforce dimension rule?";
			case "vote" -> "Review rule change";
			case "resume" -> "Resume expedition";
			case "pause" -> "Pause & return";
			case "abort" -> "Emergency return";
			case "abandon_paused" -> "Abandon paused expedition?";
			case "start" -> "Review your expedition";
			default -> "Finish expedition";
		};
		// The start review restates every chosen setting so the user sees exactly what departure
		// will apply.
		if (action.equals("start")) {
			details.add((s.homeward ? "Home travel required" : "Home travel optional") + " \u00b7 " + number(s.distance) + " blocks");
			details.add("Reference: " + (s.worldSpawn ? "World spawn" : "Leader's location") + " \u00b7 Home radius: " + s.homeRadius + " horizontal blocks");
			details.add("Inventory: " + inventoryName(s.inventory) + " \u00b7 Ender chest: " + (s.enderStore ? "stored" : "kept"));
			details.add("XP: " + (s.xpStore ? "start at 0; restore exact home XP" : "keep current XP"));
			details.add("Nether: " + (s.netherBlocked ? "blocked" : "allowed") + " \u00b7 End: "
					+ (s.endBlocked ? "blocked" : "allowed") + " \u00b7 Delay: " + s.countdown + " sec");
			details.add("Store expedition loot before restoring saved gear.");
			details.add("Stored inventory starts reset health, hunger and effects.");
			details.add(s.leader ? "All members must be online and ready to depart." : "Only you can confirm your own gear and readiness.");
		} else if (action.equals("vote")) {
			// Boolean.TRUE.equals treats a missing End or Nether proposal value as "allowed"
			// without risking a null unbox.
			details.add("New Nether rule: " + (Boolean.TRUE.equals(s.proposedNether) ? "blocked" : "allowed"));
			details.add("New End rule: " + (Boolean.TRUE.equals(s.proposedEnd) ? "blocked" : "allowed"));
			details.add("A new block waits until all participants return.");
			details.add("All active members must approve the same proposal.");
		} else if (action.equals("pause")) {
			details.add("Save expedition position, inventory, XP and personal state.");
			details.add("Return to your home profile without completing this trip.");
			details.add("Only one expedition stays open. Resume this same trip later.");
			details.add("Stored ender chest contents stay separate; kept contents travel.");
		} else if (action.equals("resume")) {
			details.add("Save your updated home profile and return to the expedition.");
			details.add("Your expedition gear, XP and personal state will be restored.");
			details.add("A safe saved destination is required. No profiles are merged.");
		} else if (action.equals("abandon_paused")) {
			details.add("Permanently discard saved expedition gear and XP.");
			details.add("Your current home profile stays active and unchanged.");
			details.add("This counts as abandonment, never a completed homeward trip.");
		} else if (action.startsWith("admin")) {
			// The inspect view shows the first " · "-separated part of adminInfo followed by every
			// inspection line.
			if (action.equals("admin")) details.add("Operator tools");
			else if (action.equals("admin_inspect")) { details.add(s.adminInfo.split(" \u00b7 ")[0]); details.addAll(s.inspection); }
			else if (action.equals("admin_recovery")) details.add("Choose an online participant to retry safely.");
			else details.addAll(wrap("Operator action. Profile reconciliation and safe draft checks still apply.", 588, 16));
		} else if (action.equals("leave")) details.add("No inventory has changed. You can leave safely.");
		else if (action.equals("unready")) details.add("The group cannot depart until you confirm readiness again.");
		else {
			details.add("Empty stored inventory and ender chest slots first.");
			details.add("Your saved home gear is returned exactly once.");
			details.add(s.xpStore ? "Home XP replaces expedition XP; it is not added." : "Your current XP travels with you.");
			details.add("Builds and loot left in chests remain in the world.");
			if (action.equals("abort")) details.add("A walk home attempt counts as abandoned.");
		}
		}
		FarboundTheme.text(g, title, 212, 244, 24, FarboundTheme.CYAN);
		// Inspection can have many lines, so it uses size 13 with 23-unit spacing instead of 17
		// and 27.
		boolean dense = "admin_inspect".equals(confirmation);
		int yy = 296;
		for (var body : details) {
			// Each detail is clipped to 608 wide at its font size instead of wrapping; only
			// notices and operator text were pre-wrapped.
			FarboundTheme.text(g, clip(body, 608, dense ? 13 : 17), 212, yy, dense ? 13 : 17, FarboundTheme.TEXT);
			yy += dense ? 23 : 27;
		}
		// Dialog buttons are drawn by hand after the dim layer so they appear above it. The mouse
		// is passed as -1,-1, so only keyboard focus highlights them.
		for (var button : modalButtons) button.extractRenderState(g, -1, -1, 0);
	}

	private static String opacityName() {
		// Buckets any stored value: below 165 is Low, below 215 is Medium, otherwise High, so 135,
		// 195 and 235 map to their own names.
		return FarboundClient.opacity < 165 ? "Low" : FarboundClient.opacity < 215 ? "Medium" : "High";
	}

	/**
	 * Any value other than KEEP or EMPTY, including STORE, is named "Store at home".
	 */
	private static String inventoryName(String value) {
		return switch (value) { case "KEEP" -> "Take everything"; case "EMPTY" -> "Legacy empty profile"; default -> "Store at home"; };
	}

	private static String inventoryTip(String value) {
		return switch (value) {
			case "KEEP" -> "Take your current items, armor and offhand with you. No storage or item rollback on return.";
			case "EMPTY" -> "Empty your inventory, armor and offhand before departure. Nothing is stored; expedition items stay with you on return.";
			default -> "Protect your original inventory, armor and offhand at home. Start empty and empty these slots before restoring the originals.";
		};
	}

	/**
	 * Always uses US grouping, so 1000000 prints as "1,000,000" whatever the system locale.
	 */
	private static String number(long value) { return String.format(Locale.US, "%,d", value); }

	private static String clip(String text, int pixels, float size) {
		// Theme sizes are relative to the 9-unit base font, so the pixel budget is scaled by
		// 9/size. Example: 168 at size 14 allows 108 font units.
		return Minecraft.getInstance().font.plainSubstrByWidth(text, (int)(pixels * 9 / size));
	}

	/**
	 * Greedy word wrap by measured width. A single word wider than the limit stays alone on its
	 * line, and empty text gives an empty list.
	 */
	private static List<String> wrap(String text, int width, float size) {
		var lines = new ArrayList<String>();
		String line = "";
		for (var word : text.split("\\s+")) {
			String next = line.isEmpty() ? word : line + " " + word;
			// A line breaks only once it already holds a word, so a line is never left empty
			// before an overlong word.
			if (FarboundTheme.textWidth(next, size) > width && !line.isEmpty()) {
				lines.add(line); line = word;
			} else line = next;
		}
		if (!line.isEmpty()) lines.add(line);
		return lines;
	}

	/**
	 * The visual variant of a UiButton. QUIET and DANGER have no fill or border until hovered, and
	 * TOGGLE uses the switch drawing instead of a box.
	 */
	private enum Style { NORMAL, SELECTED, PRIMARY, QUIET, DANGER, SELECT, TOGGLE }

	/**
	 * A Button drawn in the theme's style. on and green are read only for the TOGGLE style.
	 */
	private static final class UiButton extends Button {
		final Style style;
		boolean on, green;

		UiButton(int x, int y, int width, int height, String text, Runnable action, Style style) {
			// The click handler runs the given Runnable. DEFAULT_NARRATION keeps the standard
			// narration of the label.
			super(x, y, width, height, Component.literal(text), button -> action.run(), DEFAULT_NARRATION);
			this.style = style;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
			int x = getX(), y = getY(), w = getWidth(), h = getHeight();
			// Keyboard focus counts as hover, but disabled buttons never show it.
			boolean hovered = active && isHoveredOrFocused();
			// Toggles draw the switch at the left, the label 62 to the right, and a hover
			// underline under the label only.
			if (style == Style.TOGGLE) {
				FarboundTheme.toggle(g, x, y, on, green, active);
				FarboundTheme.text(g, getMessage().getString(), x + 62, y + 6, 17, active ? FarboundTheme.TEXT : FarboundTheme.MUTED);
				if (hovered) g.horizontalLine(x + 62, x + w - 3, y + h - 2, 0xff53a9ce);
				return;
			}
			int fill = style == Style.PRIMARY ? 0xff48c9f4 : style == Style.SELECTED ? 0xe0286b8e
					: style == Style.QUIET || style == Style.DANGER ? 0 : 0x8a193448;
			int border = style == Style.PRIMARY ? 0xff8de6ff : style == Style.SELECTED ? 0xff4edcff
					: style == Style.QUIET || style == Style.DANGER ? 0 : 0xff54768d;
			// Hover replaces the style colors, with PRIMARY kept bright. The disabled check comes
			// after, so disabled colors override hover.
			if (hovered) { fill = style == Style.PRIMARY ? 0xff7ce3ff : 0xcf245c78; border = 0xff7bdfff; }
			if (!active) { fill = 0x35162d3d; border = 0x664a6c80; }
			// A selected segment gets a faint outer glow 2 units outside its bounds.
			if (style == Style.SELECTED && active) FarboundTheme.frame(g, x - 2, y - 2, w + 4, h + 4, 0x1839c6ff, 0x504bdaff, 4);
			FarboundTheme.frame(g, x, y, w, h, fill, border, 4);
			if (style == Style.PRIMARY || style == Style.SELECTED) g.horizontalLine(x + 5, x + w - 6, y + 2, 0x668ce9ff);
			int color = !active ? 0xff8ba9bb : style == Style.PRIMARY ? 0xff06273c
					: style == Style.DANGER ? 0xffffb6a8 : FarboundTheme.TEXT;
			// Select buttons narrower than 200 drop to size 13 so values such as "Opacity: Medium"
			// fit.
			float size = style == Style.SELECT && w < 200 ? 13 : 17;
			// Selects reserve 50 units on the right for the chevron; other buttons keep 8 units of
			// margin on each side.
			var label = clip(getMessage().getString(), w - (style == Style.SELECT ? 50 : 16), size);
			if (style == Style.SELECT) {
				FarboundTheme.text(g, label, x + 14, y + (h - (int)size) / 2, size, color);
				FarboundTheme.chevron(g, x + w - 30, y + h / 2 - 3, color);
			} else FarboundTheme.centered(g, label, x + w / 2, y + (h - 17) / 2, 17, color);
		}
	}

	private static final class InviteBox extends EditBox {
		InviteBox(int x, int y, int width, int height) {
			super(Minecraft.getInstance().font, x, y, width, height, Component.literal("Player name"));
			setBordered(false);
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			setFocused(true);
			int index = Minecraft.getInstance().font.plainSubstrByWidth(getValue(),
					Math.max(0, (int)((event.x() - getX() - 12.0) * 9 / 17))).length();
			setCursorPosition(index);
			setHighlightPos(index);
		}

		@Override
		public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
			FarboundTheme.frame(g, getX(), getY(), getWidth(), getHeight(), 0xaa0b2130,
					isFocused() ? 0xff78d5f5 : 0xff4e7085, 3);
			String value = getValue();
			FarboundTheme.text(g, value.isEmpty() ? "Player name" : value, getX() + 12, getY() + 12, 17,
					value.isEmpty() ? FarboundTheme.MUTED : FarboundTheme.TEXT);
			if (isFocused()) {
				int caret = getX() + 12 + FarboundTheme.textWidth(value.substring(0, Math.min(getCursorPosition(), value.length())), 17);
				if (!getHighlighted().isEmpty()) {
					int highlight = FarboundTheme.textWidth(getHighlighted(), 17);
					int left = getCursorPosition() + getHighlighted().length() <= value.length()
							&& value.substring(getCursorPosition()).startsWith(getHighlighted()) ? caret : caret - highlight;
					g.fill(left, getY() + 9, left + highlight, getY() + 31, 0x5543b7e9);
				}
				if (System.currentTimeMillis() / 500 % 2 == 0) g.fill(caret, getY() + 10, caret + 1, getY() + 30, 0xffbceaff);
			}
		}
	}
}
