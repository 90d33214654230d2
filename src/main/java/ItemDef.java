// A piece of armour, from global.zip.
final class ItemDef {
    short weight;
    int price;
    boolean heavy;
}
