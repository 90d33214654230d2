// The player's record: kept between stages, copied into a stage and back, and saved in a slot.
public final class PlayerData {
    boolean present;
    byte difficulty;
    int shotsFired;   // kills
    int shotsHit;     // headshots
    int kills;
    int lives;        // damage taken
    int experience;   // stages finished
    int money;
    byte[] items = new byte[10];        // stage states: 0 closed, 1 open, 2 finished
    byte[] ownedWeapons = new byte[10];
    byte[] ownedItems = new byte[7];
}
