// Stand-in for Create Big Cannons' mod class: registers the cannon mount, a cannon barrel, the HE and fluid shell and big
// cartridge blocks, the fuzes, the two shell projectiles and the mounted cannon entity.
package rbasamoyai.createbigcannons;

import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlock;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.CannonBarrelBlock;
import rbasamoyai.createbigcannons.index.CBCDataComponents;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.fluid_shell.FluidShellProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.he_shell.HEShellProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCartridgeBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCartridgeBlockItem;
import rbasamoyai.createbigcannons.munitions.fuzes.FuzeItem;

@Mod("createbigcannons")
public final class CreateBigCannons {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "createbigcannons");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("createbigcannons");
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "createbigcannons");

    public static final DeferredHolder<EntityType<?>, EntityType<HEShellProjectile>> HE_SHELL_PROJECTILE = ENTITIES.register("he_shell",
            () -> EntityType.Builder.<HEShellProjectile>of(HEShellProjectile::new, MobCategory.MISC).sized(0.8F, 0.8F).build("he_shell"));
    public static final DeferredHolder<EntityType<?>, EntityType<PitchOrientedContraptionEntity>> CANNON_CONTRAPTION = ENTITIES.register("pitch_contraption",
            () -> EntityType.Builder.<PitchOrientedContraptionEntity>of(PitchOrientedContraptionEntity::new, MobCategory.MISC).sized(0.0F, 0.0F).build("pitch_contraption"));
    public static final DeferredHolder<EntityType<?>, EntityType<FluidShellProjectile>> FLUID_SHELL_PROJECTILE = ENTITIES.register("fluid_shell",
            () -> EntityType.Builder.<FluidShellProjectile>of(FluidShellProjectile::new, MobCategory.MISC).sized(0.8F, 0.8F).build("fluid_shell"));
    public static final Supplier<Block> HE_SHELL = blockWithItem("he_shell", () -> new FuzedProjectileBlock(HE_SHELL_PROJECTILE));
    public static final Supplier<Block> FLUID_SHELL = blockWithItem("fluid_shell", () -> new FuzedProjectileBlock(FLUID_SHELL_PROJECTILE));
    public static final Supplier<Block> BIG_CARTRIDGE = BLOCKS.register("big_cartridge", BigCartridgeBlock::new);

    static {
        blockWithItem("cannon_mount", CannonMountBlock::new);
        blockWithItem("cannon_barrel", CannonBarrelBlock::new);
        ITEMS.registerItem("big_cartridge", properties -> new BigCartridgeBlockItem(BIG_CARTRIDGE.get(), properties));
        for (String fuze : new String[] {"impact_fuze", "timed_fuze", "proximity_fuze"}) ITEMS.registerItem(fuze, FuzeItem::new);
    }

    public CreateBigCannons(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        CBCDataComponents.register(modBus);
    }

    private static Supplier<Block> blockWithItem(String id, Supplier<Block> block) {
        Supplier<Block> holder = BLOCKS.register(id, block);
        ITEMS.registerItem(id, properties -> new BlockItem(holder.get(), properties));
        return holder;
    }
}
