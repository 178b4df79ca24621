// Stand-in for the Fabric loader's class transformation: the Java agent that starts Mixin and passes each loading class through it.
package net.fabricmc.loader.impl;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class HostAgent {
    /** Classes never handed to Mixin: Mixin, ASM, the loader itself and libraries it uses while transforming. */
    private static final String[] SKIP = {"org/spongepowered/", "org/objectweb/asm/", "net/fabricmc/loader/", "com/google/gson/", "org/slf4j/"};

    private static volatile Instrumentation instrumentation;

    private HostAgent() {
    }

    /** {@code -javaagent}: starts Mixin, then the loader on the mods already on the class path. */
    public static void premain(String args, Instrumentation inst) {
        agentmain(args, inst);
        HostLoader.start();
    }

    /** {@code java -jar} (Launcher-Agent-Class): starts Mixin only; HostMain starts the loader after adding the mods. */
    public static synchronized void agentmain(String args, Instrumentation inst) {
        if (instrumentation != null) return;
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        inst.addTransformer(new MixinTransformer(HostMixinService.createTransformer()));
        instrumentation = inst;
    }

    static boolean running() {
        return instrumentation != null;
    }

    static Instrumentation instrumentation() {
        if (instrumentation == null) throw new IllegalStateException("The host agent is not running (start with java -jar farbound-host.jar)");
        return instrumentation;
    }

    /** Hands classes of the application class loader to Mixin; a failure stops the JVM, since the JVM would ignore it. */
    private record MixinTransformer(IMixinTransformer mixin) implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (loader != ClassLoader.getSystemClassLoader() || name == null || redefined != null) return null;
            for (String prefix : SKIP) {
                if (name.startsWith(prefix)) return null;
            }
            String className = name.replace('/', '.');
            HostMixinService.markLoaded(className);
            try {
                synchronized (this) {
                    byte[] result = mixin.transformClassBytes(className, className, bytes);
                    return result == bytes ? null : result;
                }
            } catch (Throwable t) {
                System.out.flush();
                System.err.println("[host] Mixin failed on class " + className + "; stopping the JVM:");
                t.printStackTrace();
                System.err.flush();
                Runtime.getRuntime().halt(70);
                return null;
            }
        }
    }
}
