/*
 * Checks on a running server that zombies tagged as owned by the same action id are allied in both
 * directions, that those of different ids are not, and that the accessor mixin exposes a goal
 * selector.
 */
package com.cydeto.ambush;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.cydeto.ambush.mixin.MobGoalSelectorAccessor;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's mixins, applied by the server's own class loading: owned mobs of one action are allies. */
class OwnedAllianceMixinTest {
    @TempDir
    Path world;

    /**
     * The mob gets the owner, action and friendly-fire tags but is never added to the level.
     */
    private static Mob owned(TestServer test, String action) {
        Mob mob = EntityType.ZOMBIE.create(test.server.overworld());
        mob.addTag("ambush_owned");
        mob.addTag("ambush_action_" + action);
        mob.addTag("ambush_no_friendly_fire");
        return mob;
    }

    @Test
    void ownedMobsOfOneActionAreAlliedAndOfTwoActionsAreNot() {
        TestServer test = new TestServer(world);
        Mob first = owned(test, "a1"), second = owned(test, "a1"), other = owned(test, "b2");
        assertTrue(first.isAlliedTo(second));
        assertTrue(second.isAlliedTo(first));
        assertFalse(first.isAlliedTo(other));
        assertNotNull(((MobGoalSelectorAccessor) first).ambush$getGoalSelector());
        test.stop();
    }
}
