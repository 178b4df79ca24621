// Stand-in for the game's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Unlike the game, these sounds are unregistered and the holders are direct.
 */
public final class SoundEvents {
    public static final SoundEvent ENDERMAN_TELEPORT = sound("entity.enderman.teleport");
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = Holder.direct(sound("block.note_block.hat"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(sound("ui.button.click"));

    private SoundEvents() {
    }

    private static SoundEvent sound(String path) {
        return new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
