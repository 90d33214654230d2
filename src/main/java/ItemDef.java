// A piece of armour, from global.zip.
final class ItemDef {
    /**
     * The tests require armour and price above zero for every item.
     */
    short armour;
    int price;
    boolean camouflage;
}
