// Stand-in for the game's CommandSourceStack: who runs a command and with which permissions.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.host.Output;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final PermissionSet permissions;

    /** player may be null for the server console. */
    public CommandSourceStack(ServerPlayer player, PermissionSet permissions) {
        this.player = player;
        this.permissions = permissions;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public void sendFailure(Component message) {
        // The game colours a failure red and drops it for silent sources; this stub passes it
        // unchanged.
        if (player != null) player.sendSystemMessage(message);
        else Output.line("[console] " + message.getString());
    }
}
