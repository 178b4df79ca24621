// Stand-in for the Fabric loader's launcher main: adds the mod jars, starts the loader, then hands over to the host console.
package net.fabricmc.loader.impl;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

/**
 * {@code java -jar farbound-host.jar [--mod JAR]... CONSOLE-ARGS}. Game classes are only reached by reflection,
 * so none loads before the mixin configs are in place.
 */
public final class HostMain {
    private HostMain() {
    }

    public static void main(String[] args) throws Throwable {
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--mod")) {
                if (++i == args.length) throw new IllegalArgumentException("--mod needs a jar file");
                HostAgent.instrumentation().appendToSystemClassLoaderSearch(new JarFile(args[i]));
            } else {
                rest.add(args[i]);
            }
        }
        HostLoader.start();
        try {
            Class.forName("net.minecraft.host.Console").getMethod("main", String[].class).invoke(null, (Object) rest.toArray(String[]::new));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
