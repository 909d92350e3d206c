// Stand-in host: a server that loads mods as NeoForge's FML does, with the Mixin services of its launcher,
// and ticks a level. Its main is the example start.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class Server extends MixinServiceAbstract implements IGlobalPropertyService, IClassBytecodeProvider {
    private static final IEventBus GAME_BUS = BusBuilder.builder().build();
    private static final Map<ModConfig, Long> CONFIGS = new HashMap<>();
    private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();
    private static Path configDir;

    public static void main(String[] args) throws Exception {
        // Loads the mod before World, whose code names Minecraft classes, links.
        load(Path.of("run"));
        World.run(args);
    }

    private static final class World {
        static void run(String[] args) throws Exception {
            ServerLevel level = new ServerLevel(Map.of("raw_iron", new SmeltingRecipe("iron_ingot", 200),
                    "sand", new SmeltingRecipe("glass", 200)), Map.of("coal", 1600, "stick", 100));
            AbstractFurnaceBlockEntity furnace = new FurnaceBlockEntity();
            level.furnaces.put(new BlockPos(0, 64, 0), furnace);
            furnace.setItem(0, new ItemStack(args[0], Integer.parseInt(args[1])));
            furnace.setItem(1, new ItemStack(args[2], Integer.parseInt(args[3])));
            tick(level, Integer.parseInt(args[4]));
            System.out.printf("input: %s, fuel: %s, output: %s, litTimeRemaining: %d, cookingTimer: %d%n",
                    furnace.getItem(0), furnace.getItem(1), furnace.getItem(2),
                    furnace.getLitTimeRemaining(), furnace.getCookingTimer());
        }
    }

    // Once, before any net.minecraft class loads: FML's part, for each mods.toml on the class path.
    public static void load(Path gameDir) throws Exception {
        configDir = Files.createDirectories(gameDir.resolve("config"));
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        Map<String, Path> modRoots = new HashMap<>();
        MixinBootstrap.init();
        for (URL url : Collections.list(classLoader.getResources("META-INF/neoforge.mods.toml"))) {
            Config toml = new TomlParser().parse(url);
            for (Config mod : toml.<List<Config>>get("mods")) {
                // The mod root is taken two folders above the mods.toml, so the file must sit in a
                // directory on the class path rather than in a jar.
                modRoots.put(mod.get("modId"), Path.of(url.toURI()).getParent().getParent());
            }
            for (Config mixins : toml.<List<Config>>getOrElse("mixins", List.of())) {
                Mixins.addConfiguration(mixins.get("config"));
            }
        }
        List<String> mixinPackages = Mixins.getConfigs().stream().map(config -> config.getConfig().getMixinPackage()).toList();
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((Server) MixinService.getService()).getInternal(IMixinTransformerFactory.class)
                .createTransformer();
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> type, ProtectionDomain domain, byte[] bytes) {
                String className = name.replace('/', '.');
                // Only classes under net/minecraft/ go through Mixin here; returning null leaves
                // every other class as it was read.
                return name.startsWith("net/minecraft/") ? transformer.transformClassBytes(className, className, bytes) : null;
            }
        });

        for (Map.Entry<String, Path> mod : modRoots.entrySet()) {
            for (Path file : Files.walk(mod.getValue()).filter(file -> file.toString().endsWith(".class")).toList()) {
                String name = mod.getValue().relativize(file).toString().replace('/', '.').replace(".class", "");
                // Mixin forbids loading a mixin class as a class.
                if (mixinPackages.stream().anyMatch(name::startsWith)) {
                    continue;
                }
                Class<?> type = Class.forName(name, false, classLoader);
                Mod annotation = type.getAnnotation(Mod.class);
                if (annotation != null && annotation.value().equals(mod.getKey())) {
                    ModContainer container = new ModContainer();
                    // The mod's own event bus is made here and dropped, so it never receives a
                    // lifecycle event, unlike under FML.
                    type.getConstructor(IEventBus.class, ModContainer.class).newInstance(BusBuilder.builder().build(), container);
                    for (ModConfig config : container.configs) {
                        loadConfig(config);
                    }
                }
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && subscriber.modid().equals(mod.getKey())) {
                    GAME_BUS.register(type);
                }
            }
        }
    }

    // Each server tick: a config file changed since it was loaded is read again, then each furnace ticks.
    public static void tick(ServerLevel level, int ticks) throws IOException {
        for (int i = 0; i < ticks; i++) {
            for (ModConfig config : CONFIGS.keySet()) {
                // The file time is polled each tick, where NeoForge watches the config folder on a
                // separate thread.
                if (configDir.resolve(config.fileName()).toFile().lastModified() != CONFIGS.get(config)) {
                    loadConfig(config);
                }
            }
            level.furnaces.forEach((pos, furnace) -> AbstractFurnaceBlockEntity.serverTick(level, pos, new BlockState(), furnace));
        }
    }

    public static void reload(ServerLevel level, Map<String, SmeltingRecipe> recipes) {
        level.recipes = recipes;
        GAME_BUS.post(new TagsUpdatedEvent());
    }

    // A missing value or a non-number gives the default, a number out of range its nearest bound.
    private static void loadConfig(ModConfig modConfig) throws IOException {
        Path file = configDir.resolve(modConfig.fileName());
        CommentedFileConfig config = CommentedFileConfig.builder(file).sync().build();
        config.load();
        modConfig.spec().comments.forEach(config::setComment);
        for (ModConfigSpec.DoubleValue value : modConfig.spec().values) {
            config.set(value.path(), config.get(value.path()) instanceof Number number
                    ? Math.clamp(number.doubleValue(), value.min(), value.max()) : value.defaultValue());
        }
        // Saved on every load, where NeoForge saves only after correcting a value.
        config.save();
        modConfig.spec().config = config;
        // Recorded after saving, since the save moves the file time; recorded earlier, every tick
        // could reload the file again.
        CONFIGS.put(modConfig, file.toFile().lastModified());
    }

    // The Mixin services.

    private record Key(String name) implements IPropertyKey {
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public IClassProvider getClassProvider() {
        // Class, transformer, tracker and audit providers are null here; the launcher's Mixin
        // service supplies real ones.
        return null;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return ClassLoader.getSystemResourceAsStream(name);
    }

    @Override
    public ClassNode getClassNode(String name) throws IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws IOException {
        ClassNode node = new ClassNode();
        // Ignores runTransformers and always reads the class's unchanged bytes from the system
        // class path.
        new ClassReader(getResourceAsStream(name.replace('.', '/') + ".class")).accept(node, readerFlags);
        return node;
    }

    @Override
    public IPropertyKey resolveKey(String name) {
        return new Key(name);
    }

    @Override
    public <T> T getProperty(IPropertyKey key) {
        return getProperty(key, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        return (T) PROPERTIES.getOrDefault(key, defaultValue);
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        PROPERTIES.put(key, value);
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        return getProperty(key, defaultValue);
    }
}
