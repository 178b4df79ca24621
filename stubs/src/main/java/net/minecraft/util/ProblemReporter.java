// Stand-in for the game's ProblemReporter: collects encode/decode problems instead of throwing.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public interface ProblemReporter {
    void report(String problem);

    /** Keeps every reported problem. */
    class Collector implements ProblemReporter {
        private final List<String> problems = new ArrayList<>();

        public Collector() {
        }

        @Override
        public synchronized void report(String problem) {
            problems.add(problem);
        }

        public synchronized boolean isEmpty() {
            return problems.isEmpty();
        }

        /** All problems, one per line. */
        public synchronized String getReport() {
            return String.join("\n", problems);
        }

        @Override
        public String toString() {
            return getReport();
        }
    }
}
