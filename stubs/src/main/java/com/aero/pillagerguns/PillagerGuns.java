// Stand-in for Pillager Guns' mod class: registers the gun item pillagerguns:musket and gives each pillager the
// GunAttackGoal, which it uses while it holds a gun.
package com.aero.pillagerguns;

import com.aero.pillagerguns.ai.GunAttackGoal;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("pillagerguns")
public final class PillagerGuns {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("pillagerguns");

    static {
        ITEMS.registerItem("musket", properties -> new Item(properties.stacksTo(1)));
    }

    public PillagerGuns(IEventBus modBus) {
        ITEMS.register(modBus);
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> {
            if (!(event.getEntity() instanceof Pillager pillager) || event.getLevel().isClientSide()) return;
            try {
                java.lang.reflect.Field goals = Mob.class.getDeclaredField("goalSelector");
                goals.setAccessible(true);
                ((GoalSelector) goals.get(pillager)).addGoal(2, new GunAttackGoal(pillager));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
