// The player's record: kept between stages, copied into a stage and back, and saved in a slot.
public final class PlayerData {
    /**
     * False for an empty slot; loadSlots leaves slots beyond the stored records that way.
     */
    boolean present;
    byte difficulty;
    int kills;
    int headshots;
    int reserved;     // kept in the save, read nowhere
    int damageTaken;
    int experience;   // stages finished
    int money;
    byte[] stageStates = new byte[10];  // 0 closed, 1 open, 2 finished
    byte[] ownedWeapons = new byte[10];
    byte[] ownedItems = new byte[7];
}
