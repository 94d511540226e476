/*
 * Stand-in for Forge's @Mod (Minecraft 1.7.10), with the members the root mod sets. The stand-in
 * game constructs each class that carries it, as Forge does.
 */
package cpw.mods.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String modid();

    boolean useMetadata() default false;

    String acceptableRemoteVersions() default "";

    String dependencies() default "";
}
