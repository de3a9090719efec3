// Stand-in for Minecraft NBT: the common base of list and array tags.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    protected CollectionTag() {
    }

    public abstract byte getElementType();

    @Override
    public abstract CollectionTag<T> copy();
}
