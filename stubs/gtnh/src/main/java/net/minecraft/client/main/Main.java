/*
 * Stand-in for the game's start. It builds the client, constructs each @Mod class found beside an
 * mcmod.info on the class path on this thread, as Forge does, then plays a few frames.
 */
package net.minecraft.client.main;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Minecraft minecraft = new Minecraft();
        constructMods();
        int frames = args.length > 0 ? Integer.parseInt(args[0]) : 3;
        for (int frame = 1; frame <= frames; frame++) {
            System.out.println("frame " + frame);
            minecraft.runGameLoop();
        }
    }

    private static void constructMods() throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        // Only class path roots that hold an mcmod.info are scanned, so a mod without one is never
        // constructed here; Forge scans its mod candidates whether or not they carry an
        // mcmod.info.
        for (URL info : Collections.list(loader.getResources("mcmod.info"))) {
            URI uri = info.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                }
            }
            List<Path> classes;
            try (Stream<Path> files = Files.walk(Path.of(uri).getParent())) {
                classes = files.filter(file -> file.toString().endsWith(".class")).toList();
            }
            for (Path file : classes) {
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                boolean[] mod = {false};
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        mod[0] |= descriptor.equals("Lcpw/mods/fml/common/Mod;");
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
                if (mod[0]) {
                    String name = reader.getClassName().replace('/', '.');
                    Class.forName(name, true, loader).getConstructor().newInstance();
                    System.out.println("constructed mod " + name);
                }
            }
        }
    }
}
