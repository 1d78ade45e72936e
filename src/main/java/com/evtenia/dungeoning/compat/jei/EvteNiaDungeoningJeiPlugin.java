/*
 * Connects the dungeon key item to JEI. Keys are split into subtypes by their dungeon id
 * component. Every configured dungeon whose attunement item resolves gets an anvil recipe that
 * turns an unbound key plus that item into the attuned key. Once the runtime is up, the unbound
 * key and all attuned keys are added to the ingredient list. Recipe registration and runtime setup
 * each call DungeonConfigLoader.load() before reading definitions, so each one sees the loaded
 * config.
 */
package com.evtenia.dungeoning.compat.jei;

import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.item.DungeonKeyVariants;
import com.evtenia.dungeoning.registry.ModDataComponents;
import com.evtenia.dungeoning.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

@JeiPlugin
public class EvteNiaDungeoningJeiPlugin implements IModPlugin {
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("evtenia_dungeoning", "jei_plugin");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // Without this interpreter JEI would treat every key stack as one item, and attuned
        // variants would merge into a single entry.
        registration.registerSubtypeInterpreter(ModItems.DUNGEON_KEY.get(), new DungeonKeySubtypeInterpreter());
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        DungeonConfigLoader.load();
        IVanillaRecipeFactory factory = registration.getVanillaRecipeFactory();
        List<IJeiAnvilRecipe> anvilRecipes = new ArrayList<>();
        for (DungeonDefinition definition : DungeonConfigLoader.get().dungeons()) {
            Item attunementItem = DungeonKeyVariants.resolveAttunementItem(definition);
            // A definition whose attunement item cannot be resolved gets no anvil recipe, but its
            // attuned key is still added at runtime.
            if (attunementItem == null) {
                continue;
            }
            // The id "crypt" gives evtenia_dungeoning:anvil_attune/crypt. Definition ids must be
            // unique and valid resource path characters.
            var recipeId = ResourceLocation.fromNamespaceAndPath("evtenia_dungeoning", "anvil_attune/" + definition.id());
            // The left input is the unbound key, the right input is one attunement item, and the
            // output is the key attuned to this definition.
            anvilRecipes.add(factory.createAnvilRecipe(
                    DungeonKeyVariants.unboundKey(),
                    List.of(new ItemStack(attunementItem)),
                    List.of(DungeonKeyVariants.attunedKey(definition)),
                    recipeId
            ));
        }
        // Nothing is registered when no definition yields a recipe.
        if (!anvilRecipes.isEmpty()) {
            registration.addRecipes(RecipeTypes.ANVIL, anvilRecipes);
        }
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        DungeonConfigLoader.load();
        IIngredientManager ingredients = jeiRuntime.getIngredientManager();
        List<ItemStack> extra = new ArrayList<>();
        extra.add(DungeonKeyVariants.unboundKey());
        // Each attuned key shows as its own entry because the subtype interpreter tells them apart
        // by dungeon id.
        extra.addAll(DungeonKeyVariants.allAttunedKeys());
        ingredients.addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, extra);
    }

    /**
     * A null or blank id maps to "", so an unbound key and a blank-id key share one subtype, while
     * "crypt" gets its own.
     */
    private static final class DungeonKeySubtypeInterpreter implements ISubtypeInterpreter<ItemStack> {
        @Override
        public @Nullable Object getSubtypeData(ItemStack ingredient, UidContext context) {
            String dungeonId = ingredient.get(ModDataComponents.DUNGEON_ID.get());
            return dungeonId == null || dungeonId.isBlank() ? "" : dungeonId;
        }

        @Override
        public String getLegacyStringSubtypeInfo(ItemStack ingredient, UidContext context) {
            // This matches getSubtypeData, so the legacy string and the subtype data agree for
            // every stack.
            String dungeonId = ingredient.get(ModDataComponents.DUNGEON_ID.get());
            return dungeonId == null || dungeonId.isBlank() ? "" : dungeonId;
        }
    }
}
