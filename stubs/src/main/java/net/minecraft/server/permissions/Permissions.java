// Stand-in for the game's Permissions: the permission constants the mod checks.
package net.minecraft.server.permissions;

public final class Permissions {
    private Permissions() {
    }

    /** Operator-level administration (level 3). */
    public static final Permission COMMANDS_ADMIN = new Permission("commands_admin", 3);
}
