// Stand-in for NeoForge's transforming class loader: the JVM's system class loader (-Djava.system.class.loader=this class)
// that defines the game's, the stand-ins' and the mods' classes itself, each through Mixin's transformer. The classes
// of a stand-in mod left out (Main's "--without", or the system property stand-in.without) are refused, as if absent.
package net.neoforged.fml.loading.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import net.neoforged.fml.loading.toml.Toml;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigSource;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class TransformingClassLoader extends ClassLoader {
    /** Defined here, child-first: the game, the stand-ins and the mods (test classes included). */
    private static final List<String> GAME = List.of("net.minecraft.", "com.mojang.", "net.neoforged.", "dev.ryanhcode.", "com.cydeto.");
    /** From the parent, as the rest: the real event bus, and this loader's own layer (this package, the TOML reader). */
    private static final List<String> HOST = List.of("net.neoforged.bus.", "net.neoforged.fml.loading.mixin.", "net.neoforged.fml.loading.toml.");

    static {
        registerAsParallelCapable();
    }

    private static final java.util.Set<String> LEFT_OUT = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final List<Config> configs = new ArrayList<>();
    private volatile Map<String, List<String>> standInPackages;
    private volatile IMixinTransformer transformer;
    private boolean starting;

    public TransformingClassLoader(ClassLoader parent) {
        super(parent);
        leaveOut(List.of(System.getProperty("stand-in.without", "").split(",")));
    }

    /** Leaves these stand-in mods out: their classes are not found from now on. */
    public static void leaveOut(java.util.Collection<String> modIds) {
        modIds.stream().map(String::trim).filter(id -> !id.isEmpty()).forEach(LEFT_OUT::add);
    }

    public static boolean isLeftOut(String modId) {
        return LEFT_OUT.contains(modId);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (HOST.stream().anyMatch(name::startsWith) || name.startsWith("java.")) return super.loadClass(name, resolve);
        String mod = standInMod(name);
        if (mod != null && LEFT_OUT.contains(mod)) throw new ClassNotFoundException(name + " (mod " + mod + " left out)");
        if (mod == null && GAME.stream().noneMatch(name::startsWith)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) loaded = findClass(name);
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = classBytes(name);
        if (bytes == null) throw new ClassNotFoundException(name);
        // Only Mixin's transformer runs on the bytes; NeoForge's loader also applies its other
        // class transformations, such as access transformers.
        bytes = transformer().transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** A class's bytes as found on the class path, before any transformation; null if absent. */
    byte[] classBytes(String name) {
        String mod = standInMod(name);
        if (mod != null && LEFT_OUT.contains(mod)) return null;
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private IMixinTransformer transformer() {
        if (transformer == null) {
            synchronized (this) {
                if (transformer == null) {
                    if (starting) throw new IllegalStateException("A game class was loaded while Mixin was starting");
                    starting = true;
                    transformer = startMixin();
                }
            }
        }
        return transformer;
    }

    /** Starts Mixin on this loader, then MixinExtras (on Mixin's transformer), with the mixin configs the mods' mods.toml name. */
    private IMixinTransformer startMixin() {
        FMLMixinService.loader = this;
        MixinBootstrap.init();
        // Mixin's side is always server here, whatever FMLEnvironment.dist holds; NeoForge takes
        // it from the running dist.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        IMixinTransformer created = ((FMLMixinService) MixinService.getService()).createTransformer();
        MixinExtrasBootstrap.init();
        mixinConfigs().forEach((config, modId) -> Mixins.addConfiguration(config, new IMixinConfigSource() {
            public String getId() {
                return modId;
            }

            public String getDescription() {
                return "mod " + modId;
            }
        }));
        configs.addAll(Mixins.getConfigs());
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start Mixin's default phase", e);
        }
        return created;
    }

    /** The mixin configs named by each mod's neoforge.mods.toml ([[mixins]] config), each with its mod's id as source. */
    private Map<String, String> mixinConfigs() {
        Map<String, String> configs = new LinkedHashMap<>();
        try {
            for (URL toml : Collections.list(getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = toml.openStream()) {
                    Map<String, Object> parsed = Toml.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    String modId = String.valueOf(tables(parsed.get("mods")).stream().findFirst().map(mod -> mod.get("modId")).orElse("(unknown)"));
                    for (Map<String, Object> mixins : tables(parsed.get("mixins"))) configs.put((String) mixins.get("config"), modId);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the mods' neoforge.mods.toml", e);
        }
        return configs;
    }

    /** The stand-in mod whose mods.toml "packages" hold the class, or null. */
    String standInMod(String name) {
        if (standInPackages == null) {
            Map<String, List<String>> packages = new LinkedHashMap<>();
            try {
                for (URL toml : Collections.list(getResources("META-INF/neoforge.mods.toml"))) {
                    try (InputStream in = toml.openStream()) {
                        for (Map<String, Object> mod : tables(Toml.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get("mods")))
                            if (mod.get("packages") instanceof List<?> list) packages.put((String) mod.get("modId"), list.stream().map(String::valueOf).toList());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read the mods' neoforge.mods.toml", e);
            }
            standInPackages = packages;
        }
        for (Map.Entry<String, List<String>> mod : standInPackages.entrySet())
            if (mod.getValue().stream().anyMatch(name::startsWith)) return mod.getKey();
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> tables(Object value) {
        return value instanceof List<?> list ? (List<Map<String, Object>>) list : List.of();
    }

    /** Loads the targets no class has loaded yet, as Mixin's audit does, and logs which mixins of each config applied. */
    public void audit() {
        transformer().audit(MixinEnvironment.getCurrentEnvironment());
        for (Config config : configs) {
            List<String> applied = new ArrayList<>(), skipped = new ArrayList<>();
            try (InputStream in = getResourceAsStream(config.getName())) {
                JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                for (String list : List.of("mixins", "server")) {
                    if (!json.has(list)) continue;
                    for (JsonElement name : json.getAsJsonArray(list)) {
                        String mixin = config.getConfig().getMixinPackage() + name.getAsString();
                        (Mixins.getMixinsForClass(mixin).isEmpty() ? skipped : applied).add(name.getAsString());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            LoggerFactory.getLogger("mixin").info("Mixin config {}: {} mixins applied, {} not applied (absent @Pseudo targets): {}",
                    config.getName(), applied.size(), skipped.size(), skipped);
        }
    }
}
