// Stand-in for the game's MutableComponent: a literal text component.
package net.minecraft.network.chat;

import java.util.Objects;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = Objects.requireNonNull(text, "text");
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        // Returns the bare text, while the game's component prints a wrapped description.
        return text;
    }
}
