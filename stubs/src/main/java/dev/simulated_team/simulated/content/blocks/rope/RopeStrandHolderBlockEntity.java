// Stand-in for Simulated's RopeStrandHolderBlockEntity: a block entity that can hold one end of a rope strand.
package dev.simulated_team.simulated.content.blocks.rope;

public interface RopeStrandHolderBlockEntity {
    RopeStrandHolderBehavior getBehavior();
}
