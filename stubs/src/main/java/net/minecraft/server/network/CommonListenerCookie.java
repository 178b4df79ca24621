// Stand-in for the game's CommonListenerCookie: the login details passed on to the play phase.
package net.minecraft.server.network;

import net.minecraft.server.players.NameAndId;

public record CommonListenerCookie(NameAndId profile) {
}
