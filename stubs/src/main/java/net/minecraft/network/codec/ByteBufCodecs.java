// Stand-in for the game's ByteBufCodecs: the basic stream codecs.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(FriendlyByteBuf buf) {
            return buf.readVarInt();
        }

        @Override
        public void encode(FriendlyByteBuf buf, Integer value) {
            buf.writeVarInt(value);
        }
    };

    private ByteBufCodecs() {
    }

    /** VarInt byte length + UTF-8; decoding fails (throws) for more than maxChars characters. */
    public static StreamCodec<FriendlyByteBuf, String> stringUtf8(int maxChars) {
        return new StreamCodec<>() {
            @Override
            public String decode(FriendlyByteBuf buf) {
                return buf.readUtf(maxChars);
            }

            @Override
            public void encode(FriendlyByteBuf buf, String value) {
                buf.writeUtf(value);
            }
        };
    }
}
