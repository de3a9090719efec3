// Stand-in for Minecraft's Items: the vanilla items this server knows, and an item for every block.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    /**
     * Bow, crossbow, shield and trident are plain items here, so they have no use animation,
     * duration or use behaviour of their own.
     */
    public static final Item BOW = register("bow", new Item(new Item.Properties().stacksTo(1)));
    public static final Item CROSSBOW = register("crossbow", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().stacksTo(1)));
    public static final Item TRIDENT = register("trident", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    /**
     * Food items are plain items with no food component, so with Item.use always passing none of
     * them can be eaten.
     */
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties()));
    /**
     * Left at common rarity, where vanilla marks this item epic.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties()));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties()));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item(new Item.Properties()));
    public static final Item CARROT = register("carrot", new Item(new Item.Properties()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties().stacksTo(16)));
    public static final Item FIRE_CHARGE = register("fire_charge", new Item(new Item.Properties()));
    /**
     * Rarity stays common here, where vanilla gives the totem uncommon.
     */
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GOAT_HORN = register("goat_horn", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WHITE_BANNER = register("white_banner", new Item(new Item.Properties().stacksTo(16)));
    public static final Item RED_BANNER = register("red_banner", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BLACK_BANNER = register("black_banner", new Item(new Item.Properties().stacksTo(16)));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties()));
    public static final Item FIREWORK_STAR = register("firework_star", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item CLOCK = register("clock", new Item(new Item.Properties()));
    public static final Item MAP = register("map", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    /**
     * Swords, axes and other tools are plain items limited to one per stack, with no durability or
     * attack damage, unlike vanilla's tool classes.
     */
    public static final Item WOODEN_SWORD = register("wooden_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STONE_SWORD = register("stone_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GOLDEN_SWORD = register("golden_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WOODEN_AXE = register("wooden_axe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STONE_AXE = register("stone_axe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GOLDEN_AXE = register("golden_axe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_AXE = register("diamond_axe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_AXE = register("netherite_axe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new Item(new Item.Properties().stacksTo(1)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1)));
    /**
     * Stacks to 64 here, while a vanilla empty bucket stacks to 16.
     */
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties()));
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new ArrowItem(new Item.Properties()));
    /**
     * Spectral and tipped arrows share the plain ArrowItem, so they shoot ordinary arrows, unlike
     * vanilla's separate arrow item classes.
     */
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", new ArrowItem(new Item.Properties()));
    public static final Item TIPPED_ARROW = register("tipped_arrow", new ArrowItem(new Item.Properties()));
    /**
     * Potions are plain items here, so they cannot be drunk or thrown, unlike vanilla's potion
     * item classes.
     */
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SPLASH_POTION = register("splash_potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LINGERING_POTION = register("lingering_potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item(new Item.Properties()));
    public static final Item LEATHER_HELMET = register("leather_helmet", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item LEATHER_BOOTS = register("leather_boots", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item IRON_BOOTS = register("iron_boots", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item GOLDEN_HELMET = register("golden_helmet", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item GOLDEN_BOOTS = register("golden_boots", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, new Item.Properties()));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    public static final Item NETHERITE_BOOTS = register("netherite_boots", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS, new Item.Properties()));

    static {
        // Gives an item to every registered block that is not air, has no fluid and has no item
        // under the same id yet, whereas vanilla registers each block item by hand and leaves some
        // blocks without one. Static initialisers run in order, so the named fields above are
        // registered first and their ids are skipped here.
        for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
            Block block = BuiltInRegistries.BLOCK.get(id);
            if (!BuiltInRegistries.ITEM.containsKey(id) && !block.defaultBlockState().isAir() && block.fluid() == net.minecraft.world.level.material.Fluids.EMPTY)
                Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        }
    }

    private Items() {
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}
