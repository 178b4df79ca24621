// Stand-in for the game's CommandBuildContext: the registry context handed to command registration.
package net.minecraft.commands;

public final class CommandBuildContext {
}
