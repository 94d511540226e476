/*
 * Stand-in for the mod loader (Forge or Fabric), not part of any mod. It applies Mixin configs,
 * with sponge-mixin and MixinExtras, to a stand-in game's classes as they load, then runs the
 * game's main:
 *
 *   java host.Host <mixin config>[,<mixin config>...] <game main class> [game arguments]
 *
 * The game's and the mods' classes are defined here from the class path's bytes after the Mixin
 * transformer has seen them; the JDK, Mixin, MixinExtras, ASM, Guava and logging come from the
 * parent loader. Each mixin applied is reported with its target.
 */
package host;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Host extends ClassLoader {
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "com.llamalad7.",
        "org.objectweb.", "com.google.", "org.apache.logging.", "org.slf4j.", "host."
    };

    static final Host LOADER = new Host();
    static IMixinTransformer transformer;

    private Host() {
        super("host", Host.class.getClassLoader());
    }

    public static void main(String[] args) throws Throwable {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        MixinExtrasBootstrap.init();
        for (String config : args[0].split(",")) {
            Mixins.addConfiguration(config);
        }
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        Thread.currentThread().setContextClassLoader(LOADER);
        Method main = Class.forName(args[1], true, LOADER).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
        } catch (InvocationTargetException failure) {
            throw failure.getCause();
        }
    }

    /** The class file of {@code name} on the class path, or null. */
    static byte[] bytes(String name) throws IOException {
        try (InputStream in = LOADER.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            byte[] bytes = null;
            if (Arrays.stream(PARENT_FIRST).noneMatch(name::startsWith)) {
                try {
                    bytes = bytes(name);
                } catch (IOException failure) {
                    throw new ClassNotFoundException(name, failure);
                }
            }
            if (bytes == null) {
                return super.loadClass(name, resolve);
            }
            byte[] transformed = transformer.transformClassBytes(name, name, bytes);
            return defineClass(name, transformed, 0, transformed.length);
        }
    }
}
