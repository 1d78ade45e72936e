// Host glue: a stand-in JEI runtime that finds @JeiPlugin classes, calls them as JEI does and records what they register.
package standin.host.jei;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import standin.host.Host;
import standin.host.client.ItemLines;

public final class StandInJei implements ISubtypeRegistration, IRecipeRegistration, IVanillaRecipeFactory, IJeiRuntime,
        IIngredientManager {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String PLUGIN_ANNOTATION = "Lmezz/jei/api/JeiPlugin;";
    private static final String MIXIN_PACKAGE = "com/evtenia/dungeoning/mixin/";

    public final Map<Item, ISubtypeInterpreter<ItemStack>> subtypes = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<IIngredientType<?>, List<Object>> runtimeIngredients = new LinkedHashMap<>();

    @Override
    public void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter) {
        subtypes.put(item, interpreter);
    }

    @Override
    public IVanillaRecipeFactory getVanillaRecipeFactory() {
        return this;
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> added) {
        // Recipes are only collected per type here, for the jei line to print, unlike JEI, which
        // hands them to its recipe manager to show in their categories.
        recipes.computeIfAbsent(recipeType, type -> new ArrayList<>()).addAll(added);
    }

    @Override
    public IJeiAnvilRecipe createAnvilRecipe(ItemStack leftInput, List<ItemStack> rightInputs, List<ItemStack> outputs,
            ResourceLocation uid) {
        return new AnvilRecipe(List.of(leftInput), List.copyOf(rightInputs), List.copyOf(outputs), uid);
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return this;
    }

    @Override
    public <V> void addIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients) {
        // Runtime ingredients are only gathered per type here, unlike JEI, which adds them to its
        // ingredient list so they appear in its overlay.
        runtimeIngredients.computeIfAbsent(ingredientType, type -> new ArrayList<>()).addAll(ingredients);
    }

    /** The console's jei line: find, construct and call every plugin, then print what was registered. */
    public static void run(Host host) {
        ClassLoader loader = StandInJei.class.getClassLoader();
        List<IModPlugin> plugins = new ArrayList<>();
        // Plugins are found by reading the classpath here, unlike JEI on NeoForge, which takes
        // them from the mod loader's annotation scan data.
        for (String name : findPlugins(loader)) {
            try {
                plugins.add(Class.forName(name, true, loader).asSubclass(IModPlugin.class).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                host.print("jei: cannot construct " + name + ": " + e);
            }
        }
        StandInJei jei = new StandInJei();
        // Only these three plugin phases run, in JEI's order; JEI also calls other registration
        // methods, such as registerCategories before registerRecipes, which plugins never receive
        // here.
        plugins.forEach(plugin -> plugin.registerItemSubtypes(jei));
        plugins.forEach(plugin -> plugin.registerRecipes(jei));
        plugins.forEach(plugin -> plugin.onRuntimeAvailable(jei));
        host.print("jei: " + plugins.size() + " plugin(s)");
        plugins.forEach(plugin -> host.print("  plugin " + plugin.getPluginUid() + " (" + plugin.getClass().getName() + ")"));
        List<ItemStack> seen = new ArrayList<>();
        jei.recipes.values().forEach(list -> list.forEach(recipe -> {
            if (recipe instanceof IJeiAnvilRecipe anvil) {
                seen.addAll(anvil.getLeftInputs());
                seen.addAll(anvil.getOutputs());
            }
        }));
        jei.runtimeIngredients.values().forEach(list -> list.forEach(o -> {
            if (o instanceof ItemStack stack) {
                seen.add(stack);
            }
        }));
        jei.subtypes.forEach((item, interpreter) -> {
            host.print("  subtypes of " + BuiltInRegistries.ITEM.getKey(item) + ":");
            List<ItemStack> stacks = new ArrayList<>(List.of(new ItemStack(item)));
            for (ItemStack stack : seen) {
                if (stack.getItem() == item && stacks.stream().noneMatch(s -> ItemStack.isSameItemSameComponents(s, stack))) {
                    stacks.add(stack);
                }
            }
            stacks.forEach(stack -> host.print("    " + ItemLines.describe(stack) + " -> \""
                    + interpreter.getSubtypeData(stack, UidContext.Ingredient) + "\""));
        });
        jei.recipes.forEach((type, list) -> list.forEach(recipe -> {
            if (recipe instanceof IJeiAnvilRecipe anvil) {
                host.print("  anvil recipe " + anvil.getUid() + ": " + stacks(anvil.getLeftInputs()) + " + "
                        + stacks(anvil.getRightInputs()) + " -> " + stacks(anvil.getOutputs()));
            } else {
                host.print("  recipe " + type.uid() + ": " + recipe);
            }
        }));
        jei.runtimeIngredients.forEach((type, list) -> {
            host.print("  added at runtime (" + type.getIngredientClass().getSimpleName() + "): " + list.size());
            list.forEach(o -> host.print("    " + (o instanceof ItemStack stack ? ItemLines.describe(stack) : o)));
        });
    }

    private static String stacks(List<ItemStack> stacks) {
        return stacks.size() == 1 ? ItemLines.describe(stacks.getFirst())
                : "[" + String.join(", ", stacks.stream().map(ItemLines::describe).toList()) + "]";
    }

    /** Names of the @JeiPlugin classes in the classpath entries that hold a mods.toml, read with ASM, never loaded. */
    static List<String> findPlugins(ClassLoader loader) {
        TreeSet<String> found = new TreeSet<>();
        try {
            Enumeration<URL> tomls = loader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                if (url.getProtocol().equals("jar")) {
                    URL jarUrl = ((JarURLConnection) url.openConnection()).getJarFileURL();
                    try (JarFile jar = new JarFile(Path.of(jarUrl.toURI()).toFile())) {
                        for (JarEntry entry : jar.stream().toList()) {
                            if (isCandidate(entry.getName())) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    check(in.readAllBytes(), found);
                                }
                            }
                        }
                    }
                } else {
                    Path root = Path.of(url.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : files.toList()) {
                            String name = root.relativize(file).toString().replace('\\', '/');
                            if (isCandidate(name)) {
                                check(Files.readAllBytes(file), found);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return List.copyOf(found);
    }

    private static boolean isCandidate(String path) {
        return path.endsWith(".class") && !path.startsWith(MIXIN_PACKAGE) && !path.endsWith("module-info.class");
    }

    private static void check(byte[] bytes, TreeSet<String> found) {
        ClassReader reader = new ClassReader(bytes);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (descriptor.equals(PLUGIN_ANNOTATION)) {
                    found.add(reader.getClassName().replace('/', '.'));
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /** What the vanilla recipe factory makes: an anvil recipe as JEI shows it. */
    record AnvilRecipe(List<ItemStack> left, List<ItemStack> right, List<ItemStack> outputs, ResourceLocation uid)
            implements IJeiAnvilRecipe {
        @Override
        public List<ItemStack> getLeftInputs() {
            return left;
        }

        @Override
        public List<ItemStack> getRightInputs() {
            return right;
        }

        @Override
        public List<ItemStack> getOutputs() {
            return outputs;
        }

        @Override
        public ResourceLocation getUid() {
            return uid;
        }
    }
}
