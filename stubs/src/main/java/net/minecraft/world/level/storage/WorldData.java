// Stand-in for Minecraft's world data (level.dat): difficulty, times and weather.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;

public class WorldData {
    private Difficulty difficulty = Difficulty.NORMAL;

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public void load(CompoundTag tag, Iterable<ServerLevel> levels) {
        Difficulty saved = Difficulty.byName(tag.getString("Difficulty"));
        if (saved != null) difficulty = saved;
        CompoundTag times = tag.getCompound("Levels");
        for (ServerLevel level : levels) level.loadTimes(times.getCompound(level.dimension().location().toString()));
    }

    public CompoundTag save(Iterable<ServerLevel> levels) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Difficulty", difficulty.getKey());
        CompoundTag times = new CompoundTag();
        for (ServerLevel level : levels) times.put(level.dimension().location().toString(), level.saveTimes());
        tag.put("Levels", times);
        return tag;
    }
}
