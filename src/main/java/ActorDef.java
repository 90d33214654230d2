// One difficulty's percentages, from global.zip.
final class ActorDef {
    /**
     * The data test expects four rows, with health, regen, reward and shop price percentages above
     * zero.
     */
    short healthPercent;
    short damagePercent;
    short regenPercent;
    short rewardPercent;
    short shopPricePercent;
    short enemyFirePercent;
    short enemyMovePercent;
    short enemySightPercent;
}
