// Stand-in for Create Big Cannons' HE shell projectile: falls along its flight and explodes by its fuze (impact: where
// it hits; timed: after its ticks); one without a fuze (a fired shell that had none) breaks harmlessly where it lands.
package rbasamoyai.createbigcannons.munitions.big_cannon.he_shell;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class HEShellProjectile extends Projectile {
    private String fuze = "createbigcannons:impact_fuze";
    private int fuzeTimer = 40;

    public HEShellProjectile(EntityType<? extends HEShellProjectile> type, Level level) {
        super(type, level);
    }

    public void setFuze(String fuze, int ticks) {
        this.fuze = fuze;
        this.fuzeTimer = Math.max(1, ticks);
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        if (fuze.endsWith("timed_fuze") && tickCount >= fuzeTimer || tickCount > 1200 || getY() < -128) detonate();
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        detonate();
    }

    private void detonate() {
        if (!fuze.isEmpty() && level() instanceof ServerLevel server) burst(server);
        discard();
    }

    /** What the armed shell does where it goes off: an explosion. */
    protected void burst(ServerLevel level) {
        level.explode(this, getX(), getY(), getZ(), 3.0F);
    }
}
