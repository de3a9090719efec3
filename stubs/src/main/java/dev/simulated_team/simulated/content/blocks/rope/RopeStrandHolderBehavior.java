// Stand-in for Simulated's RopeStrandHolderBehavior: one holder's end of a strand; createRope strings a strand to
// another free holder within 32 blocks and records it with the level's rope manager.
package dev.simulated_team.simulated.content.blocks.rope;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public class RopeStrandHolderBehavior {
    private final BlockEntity holder;
    private ServerRopeStrand strand;
    private boolean owner;

    public RopeStrandHolderBehavior(BlockEntity holder) {
        this.holder = holder;
    }

    public boolean createRope(RopeStrandHolderBehavior other, boolean fromClient) {
        if (other == this || isAttached() || other.isAttached() || !(holder.getLevel() instanceof ServerLevel level)
                || holder.getBlockPos().distSqr(other.holder.getBlockPos()) > 32 * 32) return false;
        ServerRopeStrand created = new ServerRopeStrand(UUID.randomUUID(), List.of(attachment(level), other.attachment(level)));
        strand = other.strand = created;
        owner = true;
        ServerLevelRopeManager.getOrCreate(level).addStrand(created);
        level.getServer().print("[rope] strand " + created.getUUID() + " links " + holder.getBlockPos().toShortString() + " and "
                + other.holder.getBlockPos().toShortString());
        return true;
    }

    private RopeAttachment attachment(ServerLevel level) {
        ServerSubLevel body = ServerSubLevelContainer.plotAt(level, holder.getBlockPos());
        return new RopeAttachment(holder.getBlockPos(), body == null ? null : body.getUniqueId(), this);
    }

    public boolean isAttached() {
        return strand != null;
    }

    public boolean ownsRope() {
        return strand != null && owner;
    }

    /** The manager's part: the strand is gone. */
    public void release(ServerRopeStrand removed) {
        if (strand == removed) {
            strand = null;
            owner = false;
        }
    }

    public void detachRope() {
        if (strand != null && holder.getLevel() != null) ServerLevelRopeManager.getOrCreate(holder.getLevel()).removeStrand(strand.getUUID());
    }
}
