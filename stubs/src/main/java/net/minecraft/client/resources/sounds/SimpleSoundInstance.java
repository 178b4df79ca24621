// Stand-in for the game's SimpleSoundInstance: a plain (here always non-positional UI) sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier id;
    private final float pitch;
    private final float volume;

    public SimpleSoundInstance(Identifier id, float pitch, float volume) {
        this.id = id;
        this.pitch = pitch;
        this.volume = volume;
    }

    /**
     * Only the id, pitch and volume are kept here, while the game's UI sound also carries a sound
     * source and an attenuation.
     */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.location(), pitch, volume);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return forUI(sound.value(), pitch, 0.25f);
    }

    @Override
    public Identifier getIdentifier() {
        return id;
    }

    @Override
    public float getPitch() {
        return pitch;
    }

    @Override
    public float getVolume() {
        return volume;
    }
}
