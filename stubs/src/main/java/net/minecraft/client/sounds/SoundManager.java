// Stand-in for the game's SoundManager: "plays" a sound by printing it on the console.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.host.Output;

public class SoundManager {
    /** Prints {@code [sound] <id> <pitch> <volume>}. */
    public void play(SoundInstance sound) {
        Output.line("[sound] " + sound.getIdentifier() + " " + sound.getPitch() + " " + sound.getVolume());
    }
}
