/*
 * Sorts a block registry id into hardware category names using lowercase substring and suffix
 * tests, plus block-state checks for cannon mounts and redstone controls. One block can fall into
 * several categories.
 */
package com.cydeto.ambush;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

final class ShipHardwareClassifier {
    private ShipHardwareClassifier() {}

    /**
     * Requires both the exact mounted potato cannon id and the "button" fire mode.
     */
    static boolean isButtonFiredPotatoCannon(String blockId, String fireMode) {
        return "aeronautics:mounted_potato_cannon".equals(blockId) && "button".equals(fireMode);
    }

    static Set<String> categories(String blockId, BlockState state) {
        // A null id becomes empty, so only the cannon mount check can still add a category.
        String id = blockId == null ? "" : blockId.toLowerCase(Locale.ROOT);
        Set<String> result = new LinkedHashSet<>();
        if (id.contains("seat")) result.add("seats");
        if (id.contains("carpet")) result.add("carpets");
        if (id.endsWith(":lever")) result.add("levers");
        if (id.contains("analog") || id.contains("throttle")) result.add("analog_controls");
        if (id.contains("engine") || id.contains("propeller")) result.add("engines_or_propellers");
        if (id.contains("balloon") || id.contains("envelope")) result.add("balloon_components");
        if (id.contains("steering") || id.contains("helm")) result.add("steering_controls");
        if (id.endsWith("_button") || id.endsWith(":button")) result.add("buttons");
        // Autocannons are not also counted as plain cannons.
        if (id.contains("autocannon")) result.add("autocannons");
        else if (id.contains("cannon")) result.add("cannons");
        if (CbcCannonController.isCannonMountBlock(state)) result.add("cannon_mounts");
        // Hoppers also count as containers; the set keeps insertion order and holds "containers"
        // once even if "chest" also matches.
        if (id.contains("hopper")) { result.add("hoppers"); result.add("containers"); }
        if (id.endsWith(":clutch")) result.add("clutches");
        if (id.endsWith(":gearshift")) result.add("gearshifts");
        if (id.contains("chest") || id.contains("barrel") || id.contains("crate")) result.add("containers");
        return result;
    }

    static boolean isRedstoneControl(BlockState state) {
        // Any state with a powered flag or a power level counts; null is false.
        return state != null && (state.hasProperty(BlockStateProperties.POWERED)
                || state.hasProperty(BlockStateProperties.POWER));
    }
}
