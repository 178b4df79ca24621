// Stand-in for the game's PermissionSet: the permissions of a command source, from its operator level.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    /** Operators get level 4, everyone else 0. */
    public static final int OPERATOR = 4;

    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
