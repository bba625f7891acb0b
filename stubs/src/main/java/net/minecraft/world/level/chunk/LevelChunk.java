// Stand-in for Minecraft's LevelChunk: a 16-wide column of sections from the level's lowest Y.
package net.minecraft.world.level.chunk;

public class LevelChunk {
    private final LevelChunkSection[] sections;
    private final int minY;

    public LevelChunk(int minY, int height) {
        this.minY = minY;
        sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getMinY() {
        return minY;
    }
}
