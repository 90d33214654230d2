// One difficulty's percentages, from global.zip.
final class ActorDef {
    short speedPercent;
    short sizeY;
    short jumpPercent;
    short rate;
    short shopPricePercent;
    short rangeY;
    short offsetX;
    short offsetY;
}
