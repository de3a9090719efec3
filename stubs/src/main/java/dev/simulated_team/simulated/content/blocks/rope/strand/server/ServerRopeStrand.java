// Stand-in for Simulated's ServerRopeStrand: a strand with its id and its two attachments.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.List;
import java.util.UUID;

public class ServerRopeStrand {
    private final UUID id;
    private final List<RopeAttachment> attachments;
    private boolean constrained = true;

    public ServerRopeStrand(UUID id, List<RopeAttachment> attachments) {
        this.id = id;
        this.attachments = attachments;
    }

    public UUID getUUID() {
        return id;
    }

    public List<RopeAttachment> getAttachments() {
        return attachments;
    }

    public void removeConstraints() {
        constrained = false;
    }

    public boolean isConstrained() {
        return constrained;
    }
}
