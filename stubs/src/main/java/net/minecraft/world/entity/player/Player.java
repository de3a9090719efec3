// Stand-in for Minecraft's Player: a profile, an inventory and the held item.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.selected, stack);
        else super.setItemSlot(slot, stack);
    }

    /**
     * Ignores randomly and adds no throw motion or pickup delay, unlike Minecraft's drop.
     */
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }

    /** Hits the target with the held item: the fist deals 1, a sword its material's damage. */
    public void attack(net.minecraft.world.entity.Entity target) {
        String held = getMainHandItem().getItem().toString();
        // Damage is read from the item's name; Minecraft uses attack attributes, cooldown,
        // criticals and enchantments.
        float damage = held.endsWith("_sword") ? switch (held.substring(held.indexOf(':') + 1, held.indexOf("_sword"))) {
            case "stone" -> 5.0F;
            case "iron" -> 6.0F;
            case "diamond" -> 7.0F;
            case "netherite" -> 8.0F;
            default -> 4.0F;
        } : 1.0F;
        target.hurt(level().damageSources().playerAttack(this), damage);
    }

    public boolean isCreative() {
        // Always false, whereas Minecraft gives true in creative mode.
        return false;
    }

    public void sendSystemMessage(Component message) {
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message);
    }

    public InteractionHand getUsedItemHand() {
        return InteractionHand.MAIN_HAND;
    }
}
