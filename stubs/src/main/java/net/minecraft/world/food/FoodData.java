// Stand-in for the game's FoodData: a player's hunger and saturation.
package net.minecraft.world.food;

/**
 * Holds only hunger and saturation, with no exhaustion or ticking.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = Math.max(0, Math.min(20, foodLevel));
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = Math.max(0F, Math.min(20F, saturation));
    }
}
