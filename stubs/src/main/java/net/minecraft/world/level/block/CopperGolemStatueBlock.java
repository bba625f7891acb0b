// Stand-in for Minecraft's CopperGolemStatueBlock: a statue in one of its poses.
package net.minecraft.world.level.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class CopperGolemStatueBlock extends Block implements EntityBlock {
    public static final EnumProperty<Pose> POSE = EnumProperty.create("copper_golem_pose", Pose.class);

    public enum Pose implements StringRepresentable {
        STANDING, SITTING, RUNNING, STAR;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
