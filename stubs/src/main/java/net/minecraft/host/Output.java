// Host console output (no game counterpart): every line the console prints goes through here.
package net.minecraft.host;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;

public final class Output {
    private static Consumer<String> sink;

    private Output() {
    }

    /** Prints one console line (System.out unless a sink is set). */
    public static synchronized void line(String text) {
        if (sink != null) {
            sink.accept(text);
        } else {
            System.out.println(text);
            System.out.flush();
        }
    }

    /** Sends every line to the given consumer instead of stdout; null restores stdout. */
    public static synchronized void setSink(Consumer<String> consumer) {
        sink = consumer;
    }

    /** Prints an exception with its stack trace, one line at a time. */
    public static void error(Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        for (String l : text.toString().split("\\R")) line(l);
    }
}
