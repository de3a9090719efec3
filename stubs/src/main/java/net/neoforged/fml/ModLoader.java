// Stand-in for NeoForge's mod loader: finds each mod by its META-INF/neoforge.mods.toml and @Mod class, constructs it
// with its mod bus (a mod without a @Mod class is only listed), and fires the registration events on the mod buses.
// A stand-in mod left out (TransformingClassLoader.leaveOut) is not found.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.toml.Toml;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final byte[] MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);

    /** A mod found on the class path: its id, the folder its files are in, and the mixin configs its mods.toml names. */
    public record FoundMod(String modId, Path root, List<String> mixinConfigs) {
    }

    private ModLoader() {
    }

    /** Reads every META-INF/neoforge.mods.toml that the loader sees. */
    public static List<FoundMod> discover(ClassLoader loader) {
        List<FoundMod> found = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                Path toml = toPath(tomls.nextElement());
                Path root = toml.getParent().getParent();
                Map<String, Object> parsed = Toml.parse(Files.readString(toml));
                List<String> mixins = new ArrayList<>();
                for (Map<String, Object> mixin : tables(parsed.get("mixins"))) mixins.add((String) mixin.get("config"));
                for (Map<String, Object> mod : tables(parsed.get("mods")))
                    if (!net.neoforged.fml.loading.mixin.TransformingClassLoader.isLeftOut((String) mod.get("modId"))) found.add(new FoundMod((String) mod.get("modId"), root, mixins));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the mods' neoforge.mods.toml", e);
        }
        return found;
    }

    /** Constructs each mod, fires the registry events and the setup events; returns each mod file as one data pack. */
    public static List<MultiPackResourceManager.Pack> loadMods(ClassLoader loader, List<FoundMod> mods) {
        List<MultiPackResourceManager.Pack> packs = new ArrayList<>();
        List<IEventBus> buses = new ArrayList<>();
        for (FoundMod mod : mods) {
            ModContainer container = new ModContainer(mod.modId());
            ModList.get().add(container);
            construct(loader, mod, container);
            buses.add(container.getEventBus());
            if (packs.stream().noneMatch(pack -> pack.root().equals(mod.root())))
                packs.add(new MultiPackResourceManager.Pack("mod/" + mod.modId(), mod.root()));
        }
        for (Registry<?> registry : BuiltInRegistries.ALL) {
            post(buses, new RegisterEvent(registry.key(), registry));
            ((MappedRegistry<?>) registry).freeze();
        }
        post(buses, new FMLCommonSetupEvent());
        post(buses, new RegisterPayloadHandlersEvent());
        return packs;
    }

    private static void post(List<IEventBus> buses, Event event) {
        for (IEventBus bus : buses) bus.post(event);
    }

    private static void construct(ClassLoader loader, FoundMod mod, ModContainer container) {
        try {
            Class<?> modClass = findModClass(loader, mod);
            if (modClass == null) {
                LOGGER.info("Loaded mod {} (no entry class)", mod.modId());
                return;
            }
            // The first public constructor is taken, however many there are; NeoForge requires
            // exactly one public constructor and fails otherwise.
            Constructor<?> constructor = modClass.getConstructors()[0];
            Object[] args = new Object[constructor.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = constructor.getParameterTypes()[i];
                // A parameter of any other type gets null here, while NeoForge refuses to
                // construct a mod whose constructor asks for an unsupported type.
                args[i] = type == IEventBus.class ? container.getEventBus() : type == ModContainer.class ? container
                        : type == Dist.class ? FMLEnvironment.dist : null;
            }
            constructor.newInstance(args);
            LOGGER.info("Constructed mod {} ({})", mod.modId(), modClass.getName());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + mod.modId(), e);
        }
    }

    /** The mod's @Mod class, or null when its files hold none. */
    private static Class<?> findModClass(ClassLoader loader, FoundMod mod) throws ClassNotFoundException {
        try (Stream<Path> files = Files.walk(mod.root())) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                // The class file is searched for the @Mod type descriptor bytes, where NeoForge
                // reads annotations from its scan data.
                if (!contains(Files.readAllBytes(file), MOD_DESCRIPTOR)) continue;
                String name = mod.root().relativize(file).toString().replace('\\', '/').replace('/', '.');
                Class<?> candidate;
                try {
                    candidate = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                } catch (ClassNotFoundException leftOut) {
                    continue; // another stand-in mod's class, left out
                }
                Mod annotation = candidate.getAnnotation(Mod.class);
                // The annotation's dist setting is not consulted here; NeoForge skips a mod class
                // not meant for the current side.
                if (annotation != null && annotation.value().equals(mod.modId())) return candidate;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return null;
    }

    private static boolean contains(byte[] bytes, byte[] wanted) {
        outer:
        for (int i = 0; i <= bytes.length - wanted.length; i++) {
            for (int j = 0; j < wanted.length; j++) if (bytes[i + j] != wanted[j]) continue outer;
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> tables(Object value) {
        return value instanceof List<?> list ? (List<Map<String, Object>>) list : List.of();
    }

    /** A class-path resource as a path, in its folder or its jar. */
    public static Path toPath(URL url) {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    return FileSystems.getFileSystem(uri).provider().getPath(uri);
                } catch (java.nio.file.FileSystemNotFoundException e) {
                    return FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
                }
            }
            return Path.of(uri);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot open " + url, e);
        }
    }
}
