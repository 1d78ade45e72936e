// Host glue: what FML does once per game process: read mods.toml, find and construct @Mod classes, register @EventBusSubscriber classes, fire the mod-bus events.
package standin.host;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ModLoading {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandInHost");
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    /**
     * Unlike a real TOML parser, this only sees a key followed by a quoted string on the same
     * line. For instance modId="abc" gives group 1 modId and group 2 abc, while unquoted,
     * triple-quoted or multi-line values are not seen at all.
     */
    private static final Pattern KEY = Pattern.compile("^\\s*(\\w+)\\s*=\\s*[\"'](.*?)[\"']");

    static final List<String> modIds = new ArrayList<>();
    static final Map<net.minecraft.resources.ResourceLocation, PayloadRegistrar.Registration<?>> payloads = new LinkedHashMap<>();
    static final Map<Class<?>, Function<?, ?>> tooltipFactories = new LinkedHashMap<>();
    static final Map<BlockEntityType<?>, Object> blockEntityRenderers = new LinkedHashMap<>();
    private static boolean loaded;

    private ModLoading() {
    }

    /** One mods.toml: its mod ids, mixin configs and the classpath entry holding it. */
    private record ModFile(Path root, List<String> modIds, List<String> mixinConfigs) {
    }

    /** An annotated class found by the scan, with the annotation's values (enum values by name, arrays as lists). */
    private record Found(String className, String annotation, Map<String, Object> values) {
    }

    /** Loads the mods on the first call; later starts in the same JVM reuse what was registered. */
    static synchronized void loadOnce() {
        if (loaded) {
            return;
        }
        if (System.getProperty("mixin.service") == null) {
            LOGGER.warn("The Mixin agent is not running (start the JVM with -javaagent:stubs/target/stubs-1.0.0.jar); mixins are not applied");
        }
        // The dist is fixed to CLIENT, whereas FML takes it from how the game was launched. As a
        // result, the dist filters below admit classes with no dist or with CLIENT listed and skip
        // server-only ones.
        FMLEnvironment.dist = Dist.CLIENT;
        List<ModFile> files = readModFiles();
        List<Found> found = new ArrayList<>();
        for (ModFile file : files) {
            modIds.addAll(file.modIds());
            found.addAll(scan(file.root(), mixinPackages(file.mixinConfigs())));
        }
        found.sort((a, b) -> a.className().compareTo(b.className()));

        // Vanilla content registers itself as its classes initialise.
        for (Class<?> type : List.of(Blocks.class, Items.class, EntityType.class, BlockEntityType.class, SoundEvents.class,
                ParticleTypes.class, NeoForgeRegistries.class, StructureBlockEntity.class)) {
            initialise(type);
        }

        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        for (Found mod : found) {
            if (!mod.annotation().equals(MOD)) {
                continue;
            }
            String id = (String) mod.values().get("value");
            if (!modIds.contains(id)) {
                throw new IllegalStateException("@Mod class " + mod.className() + " has id " + id + ", but neoforge.mods.toml declares " + modIds);
            }
            if (allowsClient(mod.values().get("dist"))) {
                construct(load(mod.className()), new ModContainer(id, modBus), modBus);
            }
        }
        for (Found subscriber : found) {
            if (subscriber.annotation().equals(SUBSCRIBER) && allowsClient(subscriber.values().get("value"))) {
                String modid = (String) subscriber.values().getOrDefault("modid", "");
                if (modid.isEmpty() || modIds.contains(modid)) {
                    subscribe(load(subscriber.className()), (String) subscriber.values().getOrDefault("bus", "AUTOMATIC"), modBus);
                }
            }
        }

        List<Registry<?>> registries = new ArrayList<>();
        for (ResourceLocation id : List.of(NeoForgeRegistries.Keys.ATTACHMENT_TYPES.location(), Registries.DATA_COMPONENT_TYPE.location(),
                Registries.BLOCK.location(), Registries.ITEM.location(), Registries.BLOCK_ENTITY_TYPE.location(),
                Registries.CREATIVE_MODE_TAB.location())) {
            registries.add(BuiltInRegistries.REGISTRY.get(id));
        }
        BuiltInRegistries.REGISTRY.stream().filter(r -> !registries.contains(r)).forEach(registries::add);
        for (Registry<?> registry : registries) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        payloads.putAll(modBus.post(new RegisterPayloadHandlersEvent()).getRegistrations());
        modBus.post(new FMLCommonSetupEvent());
        blockEntityRenderers.putAll(modBus.post(new EntityRenderersEvent.RegisterRenderers()).getBlockEntityRenderers());
        tooltipFactories.putAll(modBus.post(new RegisterClientTooltipComponentFactoriesEvent()).getFactories());
        logRegistered();
        loaded = true;
    }

    private static void logRegistered() {
        Map<String, List<String>> parts = new LinkedHashMap<>();
        parts.put("blocks", owned(BuiltInRegistries.BLOCK));
        parts.put("items", owned(BuiltInRegistries.ITEM));
        parts.put("block entity types", owned(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        parts.put("creative tabs", owned(BuiltInRegistries.CREATIVE_MODE_TAB));
        parts.put("data components", owned(BuiltInRegistries.DATA_COMPONENT_TYPE));
        parts.put("attachments", owned(NeoForgeRegistries.ATTACHMENT_TYPES));
        parts.put("payloads", payloads.keySet().stream().map(ResourceLocation::toString).toList());
        LOGGER.info("Registered for {}: {}", modIds, parts.entrySet().stream()
                .map(e -> e.getValue().size() + " " + e.getKey() + " " + e.getValue()).collect(Collectors.joining("; ")));
    }

    private static List<String> owned(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> modIds.contains(id.getNamespace())).map(ResourceLocation::toString).toList();
    }

    private static boolean allowsClient(Object dists) {
        return dists == null || ((List<?>) dists).contains(Dist.CLIENT.name());
    }

    private static void initialise(Class<?> type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> load(String className) {
        try {
            return Class.forName(className, true, ModLoading.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot load mod class " + className, e);
        }
    }

    /** Calls the mod's constructor, handing each parameter what its type asks for. */
    private static void construct(Class<?> type, ModContainer container, IEventBus modBus) {
        // Takes the first declared constructor and fills only IEventBus, ModContainer and Dist
        // parameters; a constructor with any other parameter type throws instead of being
        // constructed.
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] params = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (params[i] == IEventBus.class) {
                args[i] = modBus;
            } else if (params[i] == ModContainer.class) {
                args[i] = container;
            } else if (params[i] == Dist.class) {
                args[i] = Dist.CLIENT;
            } else {
                throw new IllegalStateException("Cannot construct " + type.getName() + ": unknown parameter " + params[i].getName());
            }
        }
        try {
            constructor.setAccessible(true);
            constructor.newInstance(args);
            LOGGER.info("Constructed mod class {}", type.getName());
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod constructor of " + type.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each static @SubscribeEvent method goes to the mod bus for mod-bus events (or when bus = MOD), else to the game bus. */
    private static void subscribe(Class<?> type, String bus, IEventBus modBus) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalStateException("@SubscribeEvent method " + method + " must take one event");
            }
            Class<? extends Event> event = method.getParameterTypes()[0].asSubclass(Event.class);
            boolean modEvent = bus.equals("MOD") || bus.equals("AUTOMATIC") && IModBusEvent.class.isAssignableFrom(event);
            listen(modEvent ? modBus : NeoForge.EVENT_BUS, annotation, event, method);
        }
        LOGGER.info("Registered event subscriber {}", type.getName());
    }

    private static <T extends Event> void listen(IEventBus bus, SubscribeEvent annotation, Class<T> event, Method method) {
        method.setAccessible(true);
        bus.addListener(annotation.priority(), annotation.receiveCanceled(), event, e -> {
            try {
                method.invoke(null, e);
            } catch (InvocationTargetException ex) {
                throw ex.getCause() instanceof RuntimeException r ? r : new IllegalStateException(ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    /** Every META-INF/neoforge.mods.toml on the classpath: [[mods]] modId and [[mixins]] config lines. */
    private static List<ModFile> readModFiles() {
        List<ModFile> files = new ArrayList<>();
        for (Path toml : Classpath.find("META-INF/neoforge.mods.toml")) {
            List<String> ids = new ArrayList<>();
            List<String> mixins = new ArrayList<>();
            String table = "";
            try {
                for (String line : Files.readAllLines(toml, StandardCharsets.UTF_8)) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("[")) {
                        table = trimmed;
                        continue;
                    }
                    Matcher m = KEY.matcher(trimmed);
                    if (!m.find()) {
                        continue;
                    }
                    if (table.equals("[[mods]]") && m.group(1).equals("modId")) {
                        ids.add(m.group(2));
                    } else if (table.equals("[[mixins]]") && m.group(1).equals("config")) {
                        mixins.add(m.group(2));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            LOGGER.info("Read {}: mods {}, mixin configs {}", toml.toUri(), ids, mixins);
            files.add(new ModFile(toml.getParent().getParent(), ids, mixins));
        }
        if (files.isEmpty()) {
            throw new IllegalStateException("No META-INF/neoforge.mods.toml on the classpath");
        }
        return files;
    }

    /** The packages named by the mixin configs, as class-file path prefixes (Mixin loads those itself). */
    private static List<String> mixinPackages(List<String> configs) {
        List<String> packages = new ArrayList<>();
        for (String config : configs) {
            try (InputStream in = ModLoading.class.getClassLoader().getResourceAsStream(config)) {
                if (in != null) {
                    String pkg = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("package").getAsString();
                    packages.add(pkg.replace('.', '/') + "/");
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return packages;
    }

    /** Reads the class files under root with ASM (nothing is loaded) and keeps those annotated @Mod or @EventBusSubscriber. */
    private static List<Found> scan(Path root, List<String> skipped) {
        List<Found> found = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path file : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace('\\', '/');
                if (name.equals("module-info.class") || skipped.stream().anyMatch(name::startsWith)) {
                    continue;
                }
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String className;

                    @Override
                    public void visit(int version, int access, String internalName, String signature, String superName, String[] interfaces) {
                        className = internalName.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!descriptor.equals(MOD) && !descriptor.equals(SUBSCRIBER)) {
                            return null;
                        }
                        Map<String, Object> values = new HashMap<>();
                        found.add(new Found(className, descriptor, values));
                        return new Values(values::put);
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    /** Collects annotation values: constants as they are, enums by name, arrays as lists. */
    private static final class Values extends AnnotationVisitor {
        private final java.util.function.BiConsumer<String, Object> sink;

        Values(java.util.function.BiConsumer<String, Object> sink) {
            super(Opcodes.ASM9);
            this.sink = sink;
        }

        @Override
        public void visit(String name, Object value) {
            sink.accept(name, value);
        }

        @Override
        public void visitEnum(String name, String descriptor, String value) {
            sink.accept(name, value);
        }

        @Override
        public AnnotationVisitor visitArray(String name) {
            List<Object> list = new ArrayList<>();
            sink.accept(name, list);
            return new Values((n, v) -> list.add(v));
        }
    }
}
