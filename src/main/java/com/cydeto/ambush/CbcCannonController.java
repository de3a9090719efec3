/*
 * Loads, inspects, aims and fires Create Big Cannons (CBC) mounts entirely through reflection, so
 * the code depends on that mod only at runtime. initialize builds a fuzed shell and a powered
 * propellant stack from a JSON item config. It turns both into positioned StructureBlockInfo
 * values through the block's getHandloadingInfo, orders the cannon's empty slots along the barrel,
 * and loads an unbroken run of charges followed directly by one shell. It then syncs the changed
 * positions. The other entry points find the assembled contraption entity for a mount, either its
 * own or the nearest one by position search, and then read its aim, feed it autocannon rounds from
 * containers, or call its firing method. supportedVersion caches a one-time probe in a shared
 * volatile field, and several entry points check it first; reflection failures become false, null,
 * zero or empty results rather than escaping.
 */
package com.cydeto.ambush;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Holds only static members; the private constructor at the end prevents instances.
 */
final class CbcCannonController
{
    /**
     * Null means the probe in supportedVersion has not run yet; once set, the result is reused for
     * the life of the process. The field is volatile so a result written on one thread is seen by
     * others.
     */
    private static volatile Boolean capabilityAvailable;

    /**
     * position is the key taken from the contraption's presentBlockEntities map, and behavior is
     * the object returned by cannonBehavior(). info is null while cannonSlots lists candidates and
     * holds the positioned StructureBlockInfo once a slot is chosen for loading.
     */
    private record Slot(BlockPos position, Object behavior, Object info) { }

    /**
     * Returns true when the cannon ends up loaded, or already was loaded, with the requested
     * charge count, propellant id and projectile id. It returns false on any unmet condition.
     * Reflection or runtime failures are logged as deferred and also yield false.
     */
    static boolean initialize(ServerLevel level, BlockEntity mount, JsonObject item)
    {
        if (!supportedVersion() || !isSupportedMount(mount)) return false;
        try
        {
            // The mount returns the contraption entity, and that entity returns the contraption
            // itself. The class-name check limits loading to mounted big-cannon contraptions, so
            // other contraption kinds return false here.
            Object contraptionEntity = mount.getClass().getMethod("getContraption").invoke(mount);
            if (contraptionEntity == null) return false;
            Object contraption = contraptionEntity.getClass().getMethod("getContraption").invoke(contraptionEntity);
            if (contraption == null
                    || !contraption.getClass().getName().endsWith("MountedBigCannonContraption"))
                return false;

            // The assembly direction and the first cannon block position are the two inputs that
            // cannonSlots uses to order slots along the barrel, and they are also passed to
            // getHandloadingInfo.
            Direction assemblyDirection = (Direction) contraption.getClass()
                    .getMethod("initialOrientation").invoke(contraption);
            BlockPos firstCannonBlock = (BlockPos) contraption.getClass()
                    .getMethod("getStartPos").invoke(contraption);

            // requiredShell can return EMPTY, for example after a failed fluid shell. fuzedShell
            // returns EMPTY for empty or non-block shells, so both cases stop at the check below.
            ItemStack shell = requiredShell(level, item);
            shell = fuzedShell(level, shell, item);
            if (shell.isEmpty()) return false;

            // A drop mortar accepts the whole round through its own method, so propellant settings
            // and slot selection are skipped entirely for it.
            if (isDropMortar(contraption))
                return loadDropMortar(contraption, mount, shell, item);

            // propellant_power defaults to 1 and is clamped to 1..20, so a configured 35 becomes
            // 20 and a configured 0 becomes 1.
            int configuredPower = item.has("propellant_power")
                    ? item.get("propellant_power").getAsInt() : 1;
            int propellantPower = Math.max(1, Math.min(20, configuredPower));
            ItemStack propellant = poweredCartridge(level, item, propellantPower);
            if (propellant.isEmpty() || shell.isEmpty()) return false;

            // Either info is null when its stack is not a block item or its block has no
            // four-argument getHandloadingInfo. The propellant info also gets filled=true and a
            // Power tag, and the shell info gets the fuze copied into its NBT.
            Object propellantInfo = normalizePropellantInfo(
                    handloadingInfo(level, propellant, firstCannonBlock, assemblyDirection), propellantPower);
            Object shellInfo = ensureFuzeTag(level, handloadingInfo(
                    level, shell, firstCannonBlock, assemblyDirection), shell);
            if (propellantInfo == null || shellInfo == null) return false;
            // propellant_blocks defaults to 1 and is clamped to 1..8. For example, 3 requires
            // three consecutive empty slots that accept a charge, directly before the shell slot.
            int requestedPropellantBlocks = item.has("propellant_blocks")
                    ? item.get("propellant_blocks").getAsInt() : 1;
            int propellantBlocks = Math.max(1, Math.min(8, requestedPropellantBlocks));

            // The existing-load check runs only when both a charge-like block and some other
            // non-air block are present. A cannon holding only a stray charge skips straight to
            // the optional unload.
            if (hasLoadedPair(contraption))
            {
                CannonLoadState actualState = inspectLoad(level, mount);
                String expectedPropellant = BuiltInRegistries.ITEM
                        .getKey(propellant.getItem()).toString();
                String expectedProjectile = BuiltInRegistries.ITEM
                        .getKey(shell.getItem()).toString();
                // Both ids come from inspectLoad as sorted, comma-joined sets. A cannon holding
                // two different projectile types therefore never equals a single expected id. On a
                // full match, the cannon is left untouched and true is returned, so repeated calls
                // with the same config do not reload.
                if (actualState != null && actualState.propellantCount() == propellantBlocks
                        && actualState.propellantId().equals(expectedPropellant)
                        && actualState.projectileId().equals(expectedProjectile)) return true;
                // Without unload_before_load, a mismatched load is left in place and the call
                // fails rather than stacking a second load on top.
                if (!item.has("unload_before_load") || !item.get("unload_before_load").getAsBoolean())
                {
                    Ambush.LOGGER.warn(
                            "CBC cannon has a mismatched existing load: mount={} "
                                    + "expected_charges={} actual={}",
                            mount.getBlockPos(), propellantBlocks, actualState);
                    return false;
                }
            }
            // The unload runs whenever the flag is set, not only after a mismatch. Any occupied
            // slot, including a lone charge, is cleared before the fresh load.
            if (item.has("unload_before_load") && item.get("unload_before_load").getAsBoolean())
            {
                // With occupiedOnly set to true, only non-air slots are listed. unloadCannon
                // removes each one and syncs just the removals that succeeded.
                List<Slot> occupied = cannonSlots(contraption, firstCannonBlock, assemblyDirection, true);
                int unloaded = unloadCannon(contraptionEntity, contraption, occupied);
                Ambush.debug("CBC cannon unloaded before full reload: mount={} "
                        + "occupied_slots={} removed_slots={}",
                        mount.getBlockPos(), occupied.size(), unloaded);
            }

            // This list is re-read after the optional unload, so freshly cleared slots count as
            // empty, ordered from the breech outward.
            List<Slot> slots = cannonSlots(contraption, firstCannonBlock, assemblyDirection, false);
            List<Slot> propellantSlots = new ArrayList<>();
            Slot shellSlot = null;
            // Trace with two charges wanted and empty slots at offsets 0, 1, 2 and 3. Offsets 0
            // and 1 take charges, and offset 2 is then tried for the shell. If offset 2 rejects
            // the shell, offset 3 fails the adjacency test and the loop ends with no shell slot.
            for (Slot slot : slots)
            {
                if (!propellantSlots.isEmpty() && !slot.position.equals(
                        propellantSlots.getLast().position.relative(assemblyDirection)))
                {
                    // A shell must occupy the exact forward block after the charge.
                    // If that strict slot is structurally invalid, a farther/off-axis
                    // compatible slot is not eligible.
                    break;
                }
                // Before the first charge is placed, a slot that rejects the charge is skipped, so
                // leading slots may be passed over. After that, a rejection ends the search
                // because the charges must form an unbroken run.
                if (propellantSlots.size() < propellantBlocks)
                {
                    // Each candidate gets a copy of the info moved to its own position, so
                    // canLoadBlock judges that exact spot.
                    Object chargeInfo = withPosition(propellantInfo, slot.position);
                    if (canLoad(slot.behavior, chargeInfo))
                    {
                        propellantSlots.add(new Slot(
                                slot.position, slot.behavior, chargeInfo));
                        continue;
                    }
                    if (propellantSlots.isEmpty()) continue;
                    break;
                }

                // This point is reached only when all charges are placed. Only the slot straight
                // after the last charge can take the shell, and the loop stops as soon as it does.
                Object projectileInfo = withPosition(shellInfo, slot.position);
                if (canLoad(slot.behavior, projectileInfo))
                {
                    shellSlot = new Slot(slot.position, slot.behavior, projectileInfo);
                    break;
                }
            }
            Slot chargeSlot = propellantSlots.isEmpty()
                    ? null : propellantSlots.getFirst();
            // Nothing has been loaded yet at this point, so a failed match leaves the cannon
            // exactly as it was after any unload.
            if (chargeSlot == null || shellSlot == null
                    || propellantSlots.size() != propellantBlocks)
            {
                Ambush.LOGGER.warn(
                        "CBC cannon found no propellant+shell slot pair: "
                                + "mount={} total_slots={} propellant={} shell={}",
                        mount.getBlockPos(), slots.size(), propellant.getItem(), shell.getItem());
                return false;
            }

            // Charges are loaded before the shell. The LinkedHashSet keeps that order for the sync
            // call and ignores duplicate positions.
            Set<BlockPos> changed = new LinkedHashSet<>();
            for (Slot charge : propellantSlots)
            {
                load(charge.behavior, charge.info);
                changed.add(charge.position);
            }
            load(shellSlot.behavior, shellSlot.info);
            changed.add(shellSlot.position);
            sync(contraptionEntity, contraption, changed);
            // This reads back the NBT the shell slot's behavior actually holds after loading. The
            // configured fuze is therefore checked against what was seated, not against the stack
            // that was offered.
            String visibleFuze = describeSeatedFuze(shellSlot.behavior);
            Ambush.debug("CBC cannon initialized through native hand-loading API: mount={} "
                            + "propellant={}x{} shell={} fuze={} slots={}",
                    mount.getBlockPos(), chargeSlot.position, propellantSlots.size(),
                    shellSlot.position, visibleFuze, slots.size());
            if (item.has("fuze") && ("absent".equals(visibleFuze) || "no-nbt".equals(visibleFuze)))
                Ambush.LOGGER.warn("CBC shell was loaded WITHOUT its configured fuze and "
                        + "will not detonate: mount={} fuze={} shell={}",
                        mount.getBlockPos(), item.get("fuze").getAsString(), shell.getItem());
            return true;
        }
        catch (ReflectiveOperationException | RuntimeException exception)
        {
            Ambush.LOGGER.warn("CBC cannon initialization deferred at {}: {}",
                    mount.getBlockPos(), exception.getMessage());
            return false;
        }
    }

    /**
     * Boolean.TRUE.equals treats a null or non-Boolean return as not a drop mortar.
     */
    private static boolean isDropMortar(Object contraption)
            throws ReflectiveOperationException
    {
        return Boolean.TRUE.equals(contraption.getClass().getMethod("isDropMortar").invoke(contraption));
    }

    /**
     * Returns whatever tryDroppingMortarRound reports. The fuze only appears in the debug line
     * here, since fuzedShell has already put it on the shell stack.
     */
    private static boolean loadDropMortar(Object contraption, BlockEntity mount, ItemStack shell, JsonObject item)
            throws ReflectiveOperationException
    {
        boolean loaded = Boolean.TRUE.equals(contraption.getClass()
                .getMethod("tryDroppingMortarRound", ItemStack.class).invoke(contraption, shell));
        if (loaded) Ambush.debug("CBC drop mortar round accepted by native launcher: "
                        + "mount={} shell={} fuze={}", mount.getBlockPos(), shell.getItem(),
                item.has("fuze") ? item.get("fuze").getAsString() : "none");
        return loaded;
    }

    /**
     * Reads the fuze back from the shell stack with the static getFuzeFromItemStack and stores it
     * under Fuze in a copy of the info's NBT, returning a new info. The original info and its tag
     * are not modified. Non-StructureBlockInfo input, an unavailable class, or an empty fuze each
     * return the info unchanged.
     */
    private static Object ensureFuzeTag(ServerLevel level, Object info, ItemStack shell)
    {
        if (!(info instanceof StructureTemplate.StructureBlockInfo block)) return info;
        ItemStack fuze;
        try
        {
            Class<?> fuzed = Class.forName(
                    "rbasamoyai.createbigcannons.munitions.big_cannon.FuzedProjectileBlock",
                    false, CbcCannonController.class.getClassLoader());
            fuze = (ItemStack) fuzed.getMethod("getFuzeFromItemStack", ItemStack.class)
                    .invoke(null, shell);
        }
        catch (ReflectiveOperationException | RuntimeException unavailable)
        {
            return info;
        }
        if (fuze == null || fuze.isEmpty()) return info;
        CompoundTag nbt = block.nbt() == null ? new CompoundTag() : block.nbt().copy();
        // saveOptional serializes the fuze with the level's registry access, which item components
        // need.
        nbt.put("Fuze", fuze.saveOptional(level.registryAccess()));
        return new StructureTemplate.StructureBlockInfo(block.pos(), block.state(), nbt);
    }

    /**
     * Used only for logging and for the missing-fuze warning in initialize. It returns "no-nbt",
     * "absent", "unreadable", or the Fuze tag text.
     */
    private static String describeSeatedFuze(Object behavior)
    {
        try
        {
            Object raw = behavior.getClass().getMethod("block").invoke(behavior);
            if (!(raw instanceof StructureTemplate.StructureBlockInfo block)
                    || block.nbt() == null) return "no-nbt";
            var fuze = block.nbt().get("Fuze");
            if (fuze == null) return "absent";
            String text = fuze.toString();
            // Long tags are cut for the log line. A 150-character tag text yields its first 96
            // characters.
            return text.length() <= 96 ? text : text.substring(0, 96);
        }
        catch (ReflectiveOperationException | RuntimeException unreadable)
        {
            return "unreadable";
        }
    }

    /**
     * Lists block entities in the contraption that expose cannonBehavior, split by occupancy. A
     * raw value that is not a StructureBlockInfo counts as empty, so it lands in the
     * occupiedOnly=false list. The result is sorted by how far each slot lies along the assembly
     * direction.
     */
    private static List<Slot> cannonSlots(Object contraption, BlockPos firstCannonBlock,
            Direction assemblyDirection, boolean occupiedOnly)
            throws ReflectiveOperationException
    {
        Field field = contraption.getClass().getField("presentBlockEntities");
        Map<?, ?> blocks = (Map<?, ?>) field.get(contraption);
        List<Slot> slots = new ArrayList<>();
        for (Map.Entry<?, ?> entry : blocks.entrySet())
        {
            if (!(entry.getKey() instanceof BlockPos relative)
                    || !(entry.getValue() instanceof BlockEntity blockEntity)) continue;
            Method behaviorMethod;
            // Block entities without a public cannonBehavior method, which are not cannon parts as
            // far as this code is concerned, are skipped silently.
            try { behaviorMethod = blockEntity.getClass().getMethod("cannonBehavior"); }
            catch (NoSuchMethodException ignored) { continue; }
            Object behavior = behaviorMethod.invoke(blockEntity);
            Object raw = behavior.getClass().getMethod("block").invoke(behavior);
            boolean occupied = raw instanceof StructureTemplate.StructureBlockInfo info
                    && !info.state().isAir();
            if (occupied != occupiedOnly) continue;
            slots.add(new Slot(relative, behavior, null));
        }
        // The sort key is the dot product of the slot's offset from the first cannon block with
        // the direction's unit step. For NORTH, the step is (0,0,-1), so z = -1 gives key 1 and z
        // = -2 gives key 2. Off-axis slots share keys with on-axis ones, and List.sort is stable,
        // so ties keep map iteration order.
        int stepX = assemblyDirection.getStepX();
        int stepY = assemblyDirection.getStepY();
        int stepZ = assemblyDirection.getStepZ();
        slots.sort(Comparator.comparingInt(s -> (s.position.getX() - firstCannonBlock.getX()) * stepX
                + (s.position.getY() - firstCannonBlock.getY()) * stepY
                + (s.position.getZ() - firstCannonBlock.getZ()) * stepZ));
        return slots;
    }

    /**
     * Takes the first public method named getHandloadingInfo with four parameters. It invokes that
     * method with (stack, pos, direction, registry access) without checking the parameter types.
     * It returns null for non-block items or when no such method exists.
     */
    private static Object handloadingInfo(ServerLevel level, ItemStack stack,
            BlockPos pos, Direction assemblyDirection) throws ReflectiveOperationException
    {
        if (!(stack.getItem() instanceof net.minecraft.world.item.BlockItem blockItem)) return null;
        net.minecraft.world.level.block.Block block = blockItem.getBlock();
        for (Method method : block.getClass().getMethods())
            if (method.getName().equals("getHandloadingInfo") && method.getParameterCount() == 4)
                return method.invoke(block, stack, pos, assemblyDirection, level.registryAccess());
        return null;
    }

    /**
     * Input that is not a StructureBlockInfo, including null, passes through unchanged, so the
     * null checks in initialize still catch it.
     */
    private static Object withPosition(Object info, BlockPos pos)
    {
        return info instanceof StructureTemplate.StructureBlockInfo nativeInfo
                ? new StructureTemplate.StructureBlockInfo(pos, nativeInfo.state(), nativeInfo.nbt())
                : info;
    }

    /**
     * For any SNBT that does not mention the big cartridge id, the stack is parsed as written and
     * the power argument is ignored. The test is a substring match, so SNBT naming that id
     * anywhere takes the cartridge branch. There the stack is built by getWithPower and read back
     * with getPower.
     */
    private static ItemStack poweredCartridge(ServerLevel level, JsonObject item, int power)
            throws ReflectiveOperationException
    {
        String snbt = propellantSnbt(item);
        if (!snbt.contains("createbigcannons:big_cartridge"))
            return parseStack(level, snbt);
        Class<?> cartridge = Class.forName("rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCartridgeBlockItem",
                false, CbcCannonController.class.getClassLoader());
        ItemStack stack = (ItemStack) cartridge.getMethod("getWithPower", int.class).invoke(null, power);
        int actual = (int) cartridge.getMethod("getPower", ItemStack.class).invoke(null, stack);
        // A readback mismatch throws, and initialize's catch turns it into a deferred false
        // result.
        if (actual != power) throw new IllegalStateException("CBC cartridge power readback was "
                + actual + ", expected " + power);
        return stack;
    }

    /**
     * Mutates the given shell in place and returns it. It returns EMPTY for empty or non-block
     * shells and the unchanged shell for blocks that are not FuzedProjectileBlock. Otherwise, it
     * stores a one-item container holding the configured fuze, defaulting to the impact fuze, in
     * the shell's FUZE component, then verifies it by reading it back.
     */
    private static ItemStack fuzedShell(ServerLevel level, ItemStack shell, JsonObject item)
            throws ReflectiveOperationException
    {
        if (shell.isEmpty() || !(shell.getItem() instanceof net.minecraft.world.item.BlockItem blockItem))
            return ItemStack.EMPTY;
        ClassLoader loader = CbcCannonController.class.getClassLoader();
        Class<?> fuzedBlock = Class.forName("rbasamoyai.createbigcannons.munitions.big_cannon.FuzedProjectileBlock",
                false, loader);
        if (!fuzedBlock.isInstance(blockItem.getBlock())) return shell;

        // ResourceLocation.parse throws on a malformed id. That exception, like those thrown
        // below, propagates to initialize's catch.
        ResourceLocation fuzeId = ResourceLocation.parse(item.has("fuze")
                ? item.get("fuze").getAsString() : "createbigcannons:impact_fuze");
        if (!BuiltInRegistries.ITEM.containsKey(fuzeId))
            throw new IllegalStateException("missing CBC fuze " + fuzeId);
        ItemStack fuze = new ItemStack(BuiltInRegistries.ITEM.get(fuzeId));
        Class<?> fuzeItem = Class.forName("rbasamoyai.createbigcannons.munitions.fuzes.FuzeItem", false, loader);
        if (!fuzeItem.isInstance(fuze.getItem()))
            throw new IllegalStateException(fuzeId + " is not a CBC fuze");
        // fuze_ticks has a floor of 1, so 0 or -5 both set a one-tick timer.
        if (item.has("fuze_ticks"))
        {
            Object timerComponent = Class.forName("rbasamoyai.createbigcannons.index.CBCDataComponents",
                    false, loader).getField("FUZE_TIMER").get(null);
            fuze.set((net.minecraft.core.component.DataComponentType) timerComponent,
                    Math.max(1, item.get("fuze_ticks").getAsInt()));
        }
        // A fuze counts as proximity when its id path contains "proximity". Such fuzes get a
        // detonation distance of 4 unless one is configured. An explicit fuze_detonation_distance
        // is applied to any fuze type, with a floor of 1.
        boolean proximityFuze = fuzeId.getPath().contains("proximity");
        if (proximityFuze || item.has("fuze_detonation_distance"))
        {
            int distance = Math.max(1, item.has("fuze_detonation_distance")
                    ? item.get("fuze_detonation_distance").getAsInt() : 4);
            Object distanceComponent = Class.forName(
                    "rbasamoyai.createbigcannons.index.CBCDataComponents",
                    false, loader).getField("DETONATION_DISTANCE").get(null);
            fuze.set((net.minecraft.core.component.DataComponentType) distanceComponent, distance);
        }

        Object fuzeComponent = Class.forName("rbasamoyai.createbigcannons.index.CBCDataComponents",
                false, loader).getField("FUZE").get(null);
        shell.set((net.minecraft.core.component.DataComponentType) fuzeComponent,
                ItemContainerContents.fromItems(List.of(fuze)));
        ItemStack readback = (ItemStack) fuzedBlock.getMethod("getFuzeFromItemStack", ItemStack.class)
                .invoke(null, shell);
        // The readback must be non-empty and have the same registry id as the requested fuze. This
        // confirms that the component landed where getFuzeFromItemStack looks for it.
        if (readback.isEmpty() || !BuiltInRegistries.ITEM.getKey(readback.getItem()).equals(fuzeId))
            throw new IllegalStateException("CBC shell fuze readback failed for " + fuzeId);
        return shell;
    }

    /**
     * Throws when the HE shell item is not registered. requiredShell does not catch this, so the
     * exception reaches initialize's catch.
     */
    private static ItemStack requiredHeShell()
    {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("createbigcannons", "he_shell");
        if (!BuiltInRegistries.ITEM.containsKey(id))
            throw new IllegalStateException("CBC High Explosive shell is unavailable");
        return new ItemStack(BuiltInRegistries.ITEM.get(id));
    }

    /**
     * Precedence runs as follows: a shell object of type cbc_fluid_shell, then a non-blank
     * shell_stack_snbt, then the HE shell. A shell object of any other type falls through.
     * Unparseable SNBT falls back to HE, but a failed fluid shell returns EMPTY and does not fall
     * back.
     */
    private static ItemStack requiredShell(ServerLevel level, JsonObject item)
    {
        if (item.has("shell") && item.get("shell").isJsonObject())
        {
            JsonObject shell = item.getAsJsonObject("shell");
            String type = shell.has("type") ? shell.get("type").getAsString() : "";
            if ("cbc_fluid_shell".equals(type))
                return structuredFluidShell(level, shell);
        }
        if (item.has("shell_stack_snbt")
                && !item.get("shell_stack_snbt").getAsString().isBlank())
        {
            ItemStack shell = parseStack(level, item.get("shell_stack_snbt").getAsString());
            return shell.isEmpty() ? requiredHeShell() : shell;
        }
        return requiredHeShell();
    }

    /**
     * Builds a fluid shell whose content is a FluidTank sized to the shell's reported capacity.
     * The tank's NBT is stored in the FLUID_CONTENT component as CustomData. Any failure is logged
     * and yields EMPTY, which initialize then rejects.
     */
    private static ItemStack structuredFluidShell(ServerLevel level, JsonObject shell)
    {
        try
        {
            ResourceLocation shellId = ResourceLocation.fromNamespaceAndPath(
                    "createbigcannons", "fluid_shell");
            if (!BuiltInRegistries.ITEM.containsKey(shellId))
                throw new IllegalStateException("CBC fluid shell item is unavailable");
            ClassLoader loader = CbcCannonController.class.getClassLoader();
            int capacity = (Integer) Class.forName(
                            "rbasamoyai.createbigcannons.munitions.big_cannon.fluid_shell.AbstractFluidShellBlockEntity",
                            false, loader).getMethod("getFluidShellCapacity").invoke(null);

            FluidStack fluid;
            // The potion branch always requests the full capacity. bottle defaults to SPLASH and
            // is upper-cased to match the enum constant, so "lingering" becomes LINGERING. An
            // unknown name throws from Enum.valueOf and ends in EMPTY.
            if (shell.has("potion"))
            {
                ResourceLocation potionId = ResourceLocation.parse(shell.get("potion").getAsString());
                var potions = level.registryAccess().registryOrThrow(Registries.POTION);
                var potion = potions.getHolder(potionId)
                        .orElseThrow(() -> new IllegalStateException("missing potion " + potionId));
                PotionContents contents = new PotionContents(potion);
                Class<?> bottleType = Class.forName(
                                "com.simibubi.create.content.fluids.potion.PotionFluid$BottleType",
                                false, loader);
                Object bottle = Enum.valueOf(bottleType.asSubclass(Enum.class),
                        shell.has("bottle") ? shell.get("bottle").getAsString().toUpperCase(Locale.ROOT)
                                : "SPLASH");
                Method getPotionFluid = Class.forName(
                                "com.simibubi.create.content.fluids.potion.PotionFluidHandler",
                                false, loader)
                        .getMethod("getFluidFromPotion", PotionContents.class, bottleType, int.class);
                fluid = (FluidStack) getPotionFluid.invoke(null, contents, bottle, capacity);
            }
            else
            {
                // When there is no potion, a fluid field is required. If it is missing, the get
                // call yields null, and the resulting exception ends in EMPTY.
                ResourceLocation fluidId = ResourceLocation.parse(shell.get("fluid").getAsString());
                if (!BuiltInRegistries.FLUID.containsKey(fluidId))
                    throw new IllegalStateException("missing fluid " + fluidId);
                // amount is clamped to 1..capacity. With capacity C, an amount of 0 becomes 1 and
                // anything above C becomes C. A missing amount fills the shell.
                int amount = shell.has("amount") ? shell.get("amount").getAsInt() : capacity;
                fluid = new FluidStack(BuiltInRegistries.FLUID.get(fluidId),
                        Math.min(capacity, Math.max(1, amount)));
            }
            if (fluid.isEmpty()) throw new IllegalStateException("fluid-shell content resolved empty");
            FluidTank tank = new FluidTank(capacity);
            // EXECUTE really fills the tank. Any partial fill, such as a fluid the tank refuses,
            // is treated as an error rather than producing an underfilled shell.
            int filled = tank.fill(fluid, IFluidHandler.FluidAction.EXECUTE);
            if (filled != fluid.getAmount())
                throw new IllegalStateException("CBC fluid shell filled " + filled
                        + "/" + fluid.getAmount() + " mB");
            CompoundTag tankTag = tank.writeToNBT(level.registryAccess(), new CompoundTag());
            ItemStack result = new ItemStack(BuiltInRegistries.ITEM.get(shellId));
            Class<?> dataComponents = Class.forName(
                    "rbasamoyai.createbigcannons.index.CBCDataComponents", false, loader);
            Object component = dataComponents.getField("FLUID_CONTENT").get(null);
            Class<?> customData = Class.forName(
                    "net.minecraft.world.item.component.CustomData", false, loader);
            Object data = customData.getMethod("of", CompoundTag.class).invoke(null, tankTag);
            result.set((net.minecraft.core.component.DataComponentType) component, data);
            Ambush.debug("Constructed CBC fluid shell through supported fluid API: "
                            + "content={} amount={} mB",
                    shell.has("potion") ? shell.get("potion").getAsString()
                            : shell.get("fluid").getAsString(), filled);
            return result;
        }
        catch (ReflectiveOperationException | RuntimeException exception)
        {
            Ambush.LOGGER.warn("CBC structured fluid-shell construction failed: {}", exception.getMessage());
            return ItemStack.EMPTY;
        }
    }

    /**
     * Every non-air block held by a cannon behavior counts as either propellant or projectile.
     * Propellant is an id containing "cartridge" or "powder_charge"; anything else counts as
     * projectile. Both kinds must be present. This is coarser than inspectLoad, which ignores
     * blocks it cannot classify.
     */
    private static boolean hasLoadedPair(Object contraption)
            throws ReflectiveOperationException
    {
        Field field = contraption.getClass().getField("presentBlockEntities");
        Map<?, ?> blocks = (Map<?, ?>) field.get(contraption);
        boolean propellant = false;
        boolean projectile = false;
        for (Object value : blocks.values())
        {
            if (!(value instanceof BlockEntity blockEntity)) continue;
            Method behaviorMethod;
            try { behaviorMethod = blockEntity.getClass().getMethod("cannonBehavior"); }
            catch (NoSuchMethodException ignored) { continue; }
            Object behavior = behaviorMethod.invoke(blockEntity);
            Object raw = behavior.getClass().getMethod("block").invoke(behavior);
            if (!(raw instanceof StructureTemplate.StructureBlockInfo info)
                    || info.state().isAir()) continue;
            String id = BuiltInRegistries.BLOCK.getKey(info.state().getBlock()).toString();
            if (id.contains("cartridge") || id.contains("powder_charge")) propellant = true;
            else projectile = true;
        }
        return propellant && projectile;
    }

    /**
     * loaded is true when at least one charge and one projectile id were found. projectileId and
     * propellantId are sorted, distinct ids joined by commas. propellantCount counts charge
     * blocks, not distinct ids.
     */
    record CannonLoadState(boolean loaded, String projectileId,
                           int propellantCount, String propellantId) { }

    /**
     * Returns null for an unsupported mount, a missing contraption, or any reflection failure.
     * Otherwise it summarizes the occupied cannon slots. For example, two blocks with ids ending
     * in big_cartridge and one ending in he_shell give loaded=true, a count of 2, and one id in
     * each field.
     */
    static CannonLoadState inspectLoad(ServerLevel level, BlockEntity mount)
    {
        if (!supportedVersion() || !isSupportedMount(mount)) return null;
        try
        {
            Entity entity = contraptionEntity(mount);
            if (entity == null) return null;
            // Unlike initialize, the entity here comes from contraptionEntity, which returns null
            // when the mount's result is not an Entity.
            Object contraption = entity.getClass().getMethod("getContraption").invoke(entity);
            if (contraption == null) return null;
            Field field = contraption.getClass().getField("presentBlockEntities");
            Map<?, ?> blocks = (Map<?, ?>) field.get(contraption);
            Set<String> projectileIds = new TreeSet<>();
            Set<String> propellantIds = new TreeSet<>();
            int charges = 0;
            for (Object value : blocks.values())
            {
                if (!(value instanceof BlockEntity blockEntity)) continue;
                Method behaviorMethod;
                try { behaviorMethod = blockEntity.getClass().getMethod("cannonBehavior"); }
                catch (NoSuchMethodException ignored) { continue; }
                Object behavior = behaviorMethod.invoke(blockEntity);
                Object raw = behavior.getClass().getMethod("block").invoke(behavior);
                if (!(raw instanceof StructureTemplate.StructureBlockInfo info)
                        || info.state().isAir()) continue;
                String id = BuiltInRegistries.BLOCK.getKey(info.state().getBlock()).toString();
                // The lower-cased class name is a fallback. A block whose id does not match still
                // counts as a projectile when its block entity's class name contains projectile or
                // munition.
                String blockEntityClass = blockEntity.getClass().getName().toLowerCase(Locale.ROOT);
                if (isPropellantBlockId(id))
                {
                    charges++;
                    propellantIds.add(id);
                }
                else if (isProjectileBlockId(id)
                        || blockEntityClass.contains("projectile")
                        || blockEntityClass.contains("munition"))
                {
                    projectileIds.add(id);
                }
            }
            // Because the sets are TreeSets, the joined strings do not depend on map iteration
            // order. This keeps the string comparisons in initialize consistent across calls.
            String projectileId = String.join(",", projectileIds);
            String propellantId = String.join(",", propellantIds);
            return new CannonLoadState(charges > 0 && !projectileId.isEmpty(),
                    projectileId, charges, propellantId);
        }
        catch (ReflectiveOperationException | RuntimeException unreadable)
        {
            return null;
        }
    }

    /**
     * Strips the namespace before matching. Without a colon, indexOf returns -1, so substring(0)
     * keeps the whole id.
     */
    private static boolean isPropellantBlockId(String id)
    {
        String path = id.substring(id.indexOf(':') + 1);
        return path.contains("cartridge") || path.contains("powder_charge");
    }

    /**
     * inspectLoad tests propellant first. A path matching both lists, such as one containing
     * "cartridge" and "shot", is counted as propellant.
     */
    private static boolean isProjectileBlockId(String id)
    {
        String path = id.substring(id.indexOf(':') + 1);
        return path.contains("shell") || path.contains("grapeshot")
                || path.contains("shrapnel") || path.contains("canister")
                || path.contains("mortar") || path.endsWith("_round")
                || path.contains("shot");
    }

    /**
     * Calls removeBlock on each slot's behavior. Failures are logged and skipped, so one bad slot
     * does not stop the rest. Returns the number of slots that were removed and synced.
     */
    private static int unloadCannon(Object contraptionEntity,
                                    Object contraption, List<Slot> slots)
            throws ReflectiveOperationException
    {
        Set<BlockPos> changed = new LinkedHashSet<>();
        for (Slot slot : slots)
        {
            try
            {
                // Sync only slots where unloading succeeded.
                slot.behavior.getClass().getMethod("removeBlock").invoke(slot.behavior);
            }
            catch (ReflectiveOperationException | RuntimeException unsupported)
            {
                Ambush.LOGGER.warn("CBC cannon slot could not be unloaded at {}: {}",
                        slot.position, unsupported.getMessage());
                continue;
            }
            changed.add(slot.position);
        }
        if (!changed.isEmpty()) sync(contraptionEntity, contraption, changed);
        return changed.size();
    }

    /**
     * Sets the first boolean property named "filled" to true when the state has one, and writes
     * Power into a copy of the NBT. For example, power 5 yields an info whose tag holds Power:5
     * while its position is unchanged.
     */
    private static Object normalizePropellantInfo(Object info, int power)
    {
        if (!(info instanceof StructureTemplate.StructureBlockInfo nativeInfo)) return info;
        var state = nativeInfo.state();
        for (var property : state.getProperties())
        {
            if (property instanceof net.minecraft.world.level.block.state.properties.BooleanProperty boolProperty
                    && "filled".equals(boolProperty.getName()))
            {
                state = state.setValue(boolProperty, true);
                break;
            }
        }
        CompoundTag nbt = nativeInfo.nbt() == null ? new CompoundTag() : nativeInfo.nbt().copy();
        nbt.putInt("Power", power);
        return new StructureTemplate.StructureBlockInfo(nativeInfo.pos(), state, nbt);
    }

    /**
     * The boolean result is unboxed from canLoadBlock. Reflection exceptions propagate to
     * initialize's catch.
     */
    private static boolean canLoad(Object behavior, Object info)
            throws ReflectiveOperationException
    {
        return (boolean) behavior.getClass().getMethod("canLoadBlock",
                StructureTemplate.StructureBlockInfo.class).invoke(behavior, info);
    }

    private static void load(Object behavior, Object info)
            throws ReflectiveOperationException
    {
        behavior.getClass().getMethod("loadBlock",
                StructureTemplate.StructureBlockInfo.class).invoke(behavior, info);
    }

    /**
     * Looks up the static writeAndSyncMultipleBlockData on the cannon block class by name and by a
     * parameter count of 3, then passes it (changed positions, contraption entity, contraption).
     * It throws NoSuchMethodException when the method is absent, so the caller's catch reports the
     * failure.
     */
    private static void sync(Object mounted, Object contraption, Set<BlockPos> changed)
            throws ReflectiveOperationException
    {
        Class<?> helper = Class.forName("rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlock",
                false, CbcCannonController.class.getClassLoader());
        for (Method method : helper.getMethods())
        {
            if (method.getName().equals("writeAndSyncMultipleBlockData")
                    && method.getParameterCount() == 3)
            {
                method.invoke(null, changed, mounted, contraption);
                return;
            }
        }
        throw new NoSuchMethodException("BigCannonBlock.writeAndSyncMultipleBlockData");
    }

    /** Result of a direct assembled-contraption trigger request. */
    static record AssembledCannonFireResult(boolean contraptionFound, boolean fireRequested,
                                            Boolean successfulShot, int ammunitionTransferred) {
        /**
         * Neither a contraption was found nor was firing requested, and no ammunition was moved.
         */
        static AssembledCannonFireResult notFound() {
            return new AssembledCannonFireResult(false, false, null, 0);
        }

        static AssembledCannonFireResult requested(Boolean successfulShot,
                                                   int ammunitionTransferred) {
            return new AssembledCannonFireResult(true, true, successfulShot, ammunitionTransferred);
        }

        /**
         * A contraption was found but the firing call failed. Ammunition moved before the attempt
         * is still reported.
         */
        static AssembledCannonFireResult requestFailed(int ammunitionTransferred) {
            return new AssembledCannonFireResult(true, false, null, ammunitionTransferred);
        }

        /**
         * Null means tryFiringShot returned something other than a Boolean, or the request never
         * reached it.
         */
        String successfulShotLabel() {
            return successfulShot == null ? "unknown" : successfulShot.toString();
        }

        /**
         * A result with 3 rounds transferred reads "primed:3"; zero reads "unchanged".
         */
        String loadedStateLabel() {
            return ammunitionTransferred > 0
                    ? "primed:" + ammunitionTransferred : "unchanged";
        }
    }

    /**
     * With a null mount entity, lookup goes straight to the position search. The empty lists mean
     * no competing mounts and no ammunition sources.
     */
    static AssembledCannonFireResult fireAssembledCannon(ServerLevel level, BlockPos mountPos,
                                                         double searchRadius) {
        return fireAssembledCannon(level, null, mountPos, null, searchRadius,
                List.of(), List.of());
    }

    static AssembledCannonFireResult fireAssembledCannon(ServerLevel level, BlockPos mountPos,
                                                         Vec3 capturedPosition,
                                                         double searchRadius,
                                                         List<Vec3> otherMountPositions) {
        return fireAssembledCannon(level, null, mountPos, capturedPosition,
                searchRadius, otherMountPositions, List.of());
    }

    static AssembledCannonFireResult fireAssembledCannon(ServerLevel level, BlockPos mountPos,
                                                         Vec3 capturedPosition,
                                                         double searchRadius,
                                                         List<Vec3> otherMountPositions,
                                                         List<BlockEntity> ammunitionSources) {
        return fireAssembledCannon(level, null, mountPos, capturedPosition,
                searchRadius, otherMountPositions, ammunitionSources);
    }

    /**
     * Lookup order is the mount's own contraption entity, then the nearest cannon around the
     * mount's block center, then the nearest around capturedPosition. Ammunition transfer happens
     * before the fire request and returns 0 when no contraption was found.
     */
    static AssembledCannonFireResult fireAssembledCannon(ServerLevel level,
                                                         BlockEntity mountEntity,
                                                         BlockPos mountPos,
                                                         Vec3 capturedPosition,
                                                         double searchRadius,
                                                         List<Vec3> otherMountPositions,
                                                         List<BlockEntity> ammunitionSources) {
        Entity contraption = contraptionEntity(mountEntity);
        if (contraption == null) {
            contraption = findAssembledCannon(level, Vec3.atCenterOf(mountPos),
                    searchRadius, otherMountPositions);
        }
        if (contraption == null && capturedPosition != null) {
            contraption = findAssembledCannon(level, capturedPosition, searchRadius,
                    otherMountPositions);
        }
        int transferredAmmunition = transferAutocannonAmmunition(contraption, ammunitionSources);
        return requestAssembledCannonFire(contraption, mountPos, transferredAmmunition);
    }

    static PhysicalCannonAim physicalAim(ServerLevel level, BlockPos mountPos,
                                         Vec3 capturedPosition, double searchRadius,
                                         List<Vec3> otherMountPositions) {
        return physicalAim(level, null, mountPos, capturedPosition, searchRadius,
                otherMountPositions);
    }

    /**
     * Uses the same three-step lookup as firing and returns null when no contraption is found or
     * its axis cannot be computed.
     */
    static PhysicalCannonAim physicalAim(ServerLevel level, BlockEntity mountEntity,
                                         BlockPos mountPos, Vec3 capturedPosition,
                                         double searchRadius, List<Vec3> otherMountPositions) {
        Entity contraption = contraptionEntity(mountEntity);
        if (contraption == null) {
            contraption = findAssembledCannon(level, Vec3.atCenterOf(mountPos),
                    searchRadius, otherMountPositions);
        }
        if (contraption == null && capturedPosition != null) {
            contraption = findAssembledCannon(level, capturedPosition, searchRadius,
                    otherMountPositions);
        }
        if (contraption == null) return null;
        return transformedBarrelAim(contraption);
    }

    /**
     * Uses only the mount's own contraption, with no position search.
     */
    static PhysicalCannonAim physicalAimOfMount(BlockEntity mount) {
        Entity contraption = contraptionEntity(mount);
        return contraption == null ? null : transformedBarrelAim(contraption);
    }

    /**
     * Maps the local block center (0.5,0.5,0.5) and a point one unit along the initial orientation
     * through toGlobalVector at a partial tick of 0. The aim axis is their difference, normalized.
     * For NORTH, the local end is (0.5,0.5,-0.5), so an unrotated contraption gives the axis
     * (0,0,-1). A near-zero axis returns null.
     */
    static PhysicalCannonAim transformedBarrelAim(Object contraption) {
        try {
            Direction orientation = (Direction) contraption.getClass()
                    .getMethod("getInitialOrientation").invoke(contraption);
            Method transform = contraption.getClass().getMethod("toGlobalVector",
                    Vec3.class, float.class);
            Vec3 start = Vec3.atCenterOf(BlockPos.ZERO);
            Vec3 end = start.add(orientation.getStepX(),
                    orientation.getStepY(), orientation.getStepZ());
            Vec3 globalStart = (Vec3) transform.invoke(contraption, start, 0.0F);
            Vec3 globalEnd = (Vec3) transform.invoke(contraption, end, 0.0F);
            Vec3 axis = globalEnd.subtract(globalStart);
            if (axis.lengthSqr() < 1.0e-8) return null;
            return new PhysicalCannonAim(globalStart, axis.normalize());
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Returns null when the mount is unsupported, holds no contraption, or returns something that
     * is not an Entity. Reflection errors are swallowed.
     */
    static Entity contraptionEntity(BlockEntity mount) {
        if (!hasContraption(mount)) return null;
        try {
            Object candidate = mount.getClass().getMethod("getContraption").invoke(mount);
            return candidate instanceof Entity entity ? entity : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * origin is the world-space point that transformedBarrelAim maps from the contraption's local
     * block center, and axis is a unit vector along the barrel.
     */
    record PhysicalCannonAim(Vec3 origin, Vec3 axis) { }

    /**
     * Runs up to three passes. Pass 1 looks within searchRadius for the nearest cannon that no
     * other mount is closer to. Pass 2 drops that ownership test. Pass 3, only when there are no
     * other mounts, drops the distance limit. The search box is a cube, so with radius 4 a cannon
     * at offset (3,3,3), about 5.2 away, fails passes 1 and 2 but is accepted by pass 3.
     */
    private static Entity findAssembledCannon(ServerLevel level, Vec3 capturedPosition,
                                              double searchRadius, List<Vec3> otherMountPositions) {
        Entity contraption = findAssembledCannonAt(level, capturedPosition, searchRadius,
                otherMountPositions, true, searchRadius);
        if (contraption != null) return contraption;
        contraption = findAssembledCannonAt(level, capturedPosition, searchRadius,
                otherMountPositions, false, searchRadius);
        if (contraption != null) return contraption;
        if (!otherMountPositions.isEmpty()) return null;

        // With no competing mounts, drop the distance limit and accept any cannon inside the search box.
        return findAssembledCannonAt(level, capturedPosition, searchRadius,
                otherMountPositions, false, Double.MAX_VALUE);
    }

    /**
     * Candidates are entities whose class name ends in PitchOrientedContraptionEntity. All
     * distances are squared; a maxRange of Double.MAX_VALUE is left unsquared as the limit. When
     * distances tie, the first entity returned by getEntities wins.
     */
    private static Entity findAssembledCannonAt(ServerLevel level, Vec3 searchPosition,
                                                double searchRadius, List<Vec3> otherMountPositions,
                                                boolean requireNearestMount, double maxRange) {
        if (!supportedVersion() || level == null || searchPosition == null) return null;
        Entity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        double maxRangeSqr = maxRange >= Double.MAX_VALUE ? Double.MAX_VALUE : maxRange * maxRange;
        AABB region = new AABB(searchPosition, searchPosition).inflate(searchRadius);
        for (Entity entity : level.getEntities((Entity) null, region, candidate -> true)) {
            if (!entity.getClass().getName().endsWith("PitchOrientedContraptionEntity")) {
                continue;
            }
            double candidateDistance = entity.position().distanceToSqr(searchPosition);
            if (candidateDistance > maxRangeSqr) continue;
            // Both values being compared are squared distances. A cannon is skipped when some
            // other mount lies strictly closer to it than the search position does.
            if (requireNearestMount && nearerToAnotherMount(entity.position(),
                    candidateDistance, otherMountPositions)) continue;
            if (candidateDistance < nearestDistance) {
                nearest = entity;
                nearestDistance = candidateDistance;
            }
        }
        return nearest;
    }

    /**
     * tryFiringShot must be a public no-argument method. A non-Boolean return is recorded as an
     * unknown confirmation rather than a failure.
     */
    private static AssembledCannonFireResult requestAssembledCannonFire(Entity contraption,
                                                                        BlockPos mountPos,
                                                                        int transferredAmmunition) {
        if (contraption == null) return AssembledCannonFireResult.notFound();
        try {
            Method firingEntry = contraption.getClass().getMethod("tryFiringShot");
            Object result = firingEntry.invoke(contraption);
            Boolean successfulShot = result instanceof Boolean b ? b : null;
            Ambush.debug("Requested assembled cannon fire through its contraption: "
                    + "mount={} confirmation={}", mountPos,
                    successfulShot == null ? "unavailable" : successfulShot);
            return AssembledCannonFireResult.requested(
                    successfulShot, transferredAmmunition);
        } catch (ReflectiveOperationException | RuntimeException unsupported) {
            Ambush.LOGGER.warn("CBC contraption firing is unavailable: mount={} reason={}",
                    mountPos, unsupported.toString());
            return AssembledCannonFireResult.requestFailed(transferredAmmunition);
        }
    }

    /**
     * For each source that is a Container, each non-empty slot's stack is offered in turn to every
     * slot of the mounted item handler. The source is then shrunk by what was accepted. For
     * example, 16 rounds with handler slots taking 10 and 6 empty the source slot and add 16 to
     * the total. Non-Container sources are skipped.
     */
    private static int transferAutocannonAmmunition(Entity contraption,
                                                    List<BlockEntity> ammunitionSources) {
        if (contraption == null || ammunitionSources == null || ammunitionSources.isEmpty()) {
            return 0;
        }
        try {
            Object mountedHandler = contraption.getClass().getMethod("getItemHandler")
                    .invoke(contraption);
            if (mountedHandler == null) return 0;
            Method slots = mountedHandler.getClass().getMethod("getSlots");
            Method insert = mountedHandler.getClass().getMethod("insertItem",
                    int.class, ItemStack.class, boolean.class);
            int mountedSlots = ((Number) slots.invoke(mountedHandler)).intValue();
            int transferred = 0;
            for (BlockEntity source : ammunitionSources) {
                if (!(source instanceof Container container)) continue;
                for (int sourceSlot = 0; sourceSlot < container.getContainerSize(); sourceSlot++) {
                    ItemStack sourceStack = container.getItem(sourceSlot);
                    if (sourceStack.isEmpty()) continue;
                    // The handler receives a copy, so the original count stays intact for
                    // computing how many rounds were inserted.
                    ItemStack remaining = sourceStack.copy();
                    for (int targetSlot = 0; targetSlot < mountedSlots
                            && !remaining.isEmpty(); targetSlot++) {
                        Object result = insert.invoke(
                                mountedHandler, targetSlot, remaining, false);
                        // A non-ItemStack return stops offering this stack; whatever was already
                        // accepted is still counted below.
                        if (!(result instanceof ItemStack leftover)) break;
                        remaining = leftover;
                    }
                    int inserted = sourceStack.getCount() - remaining.getCount();
                    if (inserted <= 0) continue;
                    sourceStack.shrink(inserted);
                    // Writing the shrunk stack back through setItem, followed by setChanged, marks
                    // the container as modified.
                    container.setItem(sourceSlot, sourceStack);
                    source.setChanged();
                    transferred += inserted;
                }
            }
            if (transferred > 0) {
                Ambush.debug("CBC assembled autocannon primed from hull containers: rounds={}",
                        transferred);
            }
            return transferred;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            Ambush.debug("CBC assembled autocannon ammunition bridge unavailable: {}",
                    unavailable.toString());
            return 0;
        }
    }

    /**
     * controlledDistance is the squared distance from the cannon to the search position. A null
     * entry in the list is ignored.
     */
    private static boolean nearerToAnotherMount(Vec3 contraptionPosition, double controlledDistance,
                                                List<Vec3> otherMountPositions) {
        for (Vec3 otherMount : otherMountPositions) {
            if (otherMount != null && contraptionPosition.distanceToSqr(otherMount) < controlledDistance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Diagnostic text only. It gives up to 8 distinct entity type names found in the cube around
     * the mount center, in the order met. It returns "n/a" for null input and "none" when the cube
     * holds no entities.
     */
    static String describeNearbyEntities(ServerLevel level, BlockPos mountPos, double searchRadius) {
        if (level == null || mountPos == null) return "n/a";
        Vec3 center = Vec3.atCenterOf(mountPos);
        Set<String> names = new LinkedHashSet<>();
        for (Entity entity : level.getEntities((Entity) null,
                new AABB(center, center).inflate(searchRadius), candidate -> true)) {
            names.add(entity.getType().toShortString());
            if (names.size() >= 8) break;
        }
        return names.isEmpty() ? "none" : String.join(",", names);
    }

    /**
     * Parses SNBT to a tag, then decodes it with ItemStack.CODEC through registry-aware ops so
     * component data resolves. Any parse or decode error is logged with the input and yields
     * EMPTY.
     */
    private static ItemStack parseStack(ServerLevel level, String snbt)
    {
        try
        {
            Tag stackTag = TagParser.parseTag(snbt);
            RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, level.registryAccess());
            return ItemStack.CODEC.parse(ops, stackTag).getOrThrow();
        }
        catch (Exception invalid)
        {
            Ambush.LOGGER.warn("Invalid CBC stack SNBT '{}': {}", snbt, invalid.getMessage());
            return ItemStack.EMPTY;
        }
    }

    /**
     * A missing key gives an empty string, which poweredCartridge passes on to parseStack.
     */
    private static String propellantSnbt(JsonObject item)
    {
        return item.has("propellant_stack_snbt")
                ? item.get("propellant_stack_snbt").getAsString() : "";
    }

    /** Probes only cannon classes and methods used by the implementation below. */
    static boolean supportedVersion()
    {
        // A cached result, either true or false, is returned without probing again, so a failed
        // probe is never retried.
        if (capabilityAvailable != null) return capabilityAvailable;
        if (!ModList.get().isLoaded("createbigcannons")) return capabilityAvailable = false;
        try
        {
            // The probe checks that the mounted big-cannon contraption class exists and that it
            // has initialOrientation. LinkageError is caught as well, because loading the class
            // can fail at link time as well as by name.
            Class<?> contraption = Class.forName(
                    "rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption");
            contraption.getMethod("initialOrientation");
            capabilityAvailable = true;
        }
        catch (ReflectiveOperationException | LinkageError missing)
        {
            capabilityAvailable = false;
            Ambush.LOGGER.warn("Create Big Cannons compatibility unavailable: required mounted-cannon API is missing ({})",
                    missing.getMessage());
        }
        return capabilityAvailable;
    }

    /** True when the mount currently holds an assembled contraption. */
    static boolean hasContraption(BlockEntity mount)
    {
        // Any reflection failure or null result from getContraption counts as having no
        // contraption.
        if (!isSupportedMount(mount)) return false;
        try { return mount.getClass().getMethod("getContraption").invoke(mount) != null; }
        catch (ReflectiveOperationException | RuntimeException ignored) { return false; }
    }

    /** Accepts the actual fixed and rotational CBC mount block-entity classes. */
    static boolean isSupportedMount(BlockEntity mount)
    {
        if (mount == null) return false;
        String name = mount.getClass().getName();
        // Matching is by class-name suffix, so any block-entity class whose name ends this way is
        // accepted.
        return name.endsWith("FixedCannonMountBlockEntity")
                || name.endsWith("CannonMountBlockEntity");
    }

    /**
     * Block-level counterpart of isSupportedMount, matching the block's class-name suffix. It
     * returns false for a null state.
     */
    static boolean isCannonMountBlock(BlockState state)
    {
        if (state == null) return false;
        String blockClass = state.getBlock().getClass().getName();
        return blockClass.endsWith("FixedCannonMountBlock")
                || blockClass.endsWith("CannonMountBlock");
    }

    /**
     * Caches keyed by mount class. computeIfAbsent records nothing when the lookup throws, so a
     * class lacking the getter is looked up again on every call and keeps returning null.
     */
    private static final Map<Class<?>, Method> YAW_OFFSET_METHODS =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> PITCH_OFFSET_METHODS =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Sets the mount's pitch through its own setter. */
    static boolean setMountPitch(BlockEntity mount, float degrees)
    {
        // Unlike aimAngles, this does not check supportedVersion or the mount's class. Any block
        // entity with a public setPitch(float) is accepted.
        if (mount == null) return false;
        try
        {
            mount.getClass().getMethod("setPitch", float.class).invoke(mount, degrees);
            // setChanged marks the block entity as modified after the pitch changes.
            mount.setChanged();
            return true;
        }
        catch (ReflectiveOperationException | RuntimeException unavailable)
        {
            return false;
        }
    }

    /**
     * Current (yaw, pitch) of a live cannon mount, or null when the mount is
     * unsupported or its angles cannot be read. The reflective Method objects
     * are cached per mount class.
     */
    static float[] aimAngles(BlockEntity mount)
    {
        // Only block entities whose class name ends in CannonMountBlockEntity are read. Any other
        // mount returns null before reflection starts.
        if (!supportedVersion() || mount == null
                || !mount.getClass().getName().endsWith("CannonMountBlockEntity")) return null;
        try
        {
            Class<?> cls = mount.getClass();
            Method yaw = YAW_OFFSET_METHODS.computeIfAbsent(cls, c -> {
                try { return c.getMethod("getYawOffset", float.class); }
                catch (NoSuchMethodException error) { throw new RuntimeException(error); }
            });
            Method pitch = PITCH_OFFSET_METHODS.computeIfAbsent(cls, c -> {
                try { return c.getMethod("getPitchOffset", float.class); }
                catch (NoSuchMethodException error) { throw new RuntimeException(error); }
            });
            // Both getters are called with 0F as their float argument. The array is ordered {yaw,
            // pitch}.
            float yawOut = ((Number) yaw.invoke(mount, 0F)).floatValue();
            float pitchOut = ((Number) pitch.invoke(mount, 0F)).floatValue();
            return new float[] {yawOut, pitchOut};
        }
        catch (ReflectiveOperationException | RuntimeException unavailable)
        {
            return null;
        }
    }

    /**
     * Blocks instantiation; every member is used through the class.
     */
    private CbcCannonController() { }
}
