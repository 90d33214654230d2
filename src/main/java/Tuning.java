// The view's tuning from global.zip: world scale, eye height, floor bands, horizon, focal length, fixed-point shift.
final class Tuning {
    short scale;
    short eyeHeight;
    short floorBands;
    short horizon;
    short focalLength;
    short shift;
    /**
     * The tests require focalLength above zero.
     */
    int focal;
}
