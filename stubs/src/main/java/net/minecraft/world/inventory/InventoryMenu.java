// Stand-in for the game's InventoryMenu: the player's own inventory screen, which pushes changed slots to the client.
package net.minecraft.world.inventory;

public class InventoryMenu {
    /** The console clients keep no inventory view, so there are no slot updates to send. */
    public void broadcastChanges() {
    }
}
