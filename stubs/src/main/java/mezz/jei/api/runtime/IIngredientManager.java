// Stand-in for JEI's IIngredientManager: the ingredient list, extendable at runtime.
package mezz.jei.api.runtime;

import java.util.Collection;
import mezz.jei.api.ingredients.IIngredientType;

public interface IIngredientManager {
    <V> void addIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients);
}
