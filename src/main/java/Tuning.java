// The view's tuning from global.zip: world scale, eye height, floor bands, horizon, focal length, fixed-point shift.
final class Tuning {
    short scale;
    short height;
    short offset;
    short radius;
    short baseSpeed;
    short shift;
    int currentSpeed;
}
