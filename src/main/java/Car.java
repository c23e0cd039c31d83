// an opponent's car: it drives along the road at the speed of its skill, turning where the road turns
public final class Car {
    // map pixels (the car's centre) and its animation in the world set 3081
    int x;
    int y;
    int animation;
    // 0-4: from half the player's top speed, 1/16 more per step
    byte skill;
    // 0 up, 1 right, 2 down, 3 left
    int direction = 1;
    // 1/64 pixels still to drive
    int travel;
    // Race.elapsedTime at the last update: the car drives while the race clock runs
    private int lastTime;

    final void update() {
        int ms = Race.elapsedTime - lastTime;
        lastTime = Race.elapsedTime;
        // A stopped clock or a gap over 250 ms moves nothing. lastTime is still updated, so the
        // next call counts from now.
        if (ms <= 0 || ms > 250) {
            return;
        }
        // Example: 16 ms, 16-pixel tiles, skill 0 gives 16*230*16*8 >> 14 = 28, which is 28/64 of
        // a pixel.
        travel += ms * 230 * TileMap.tileWidth * (8 + skill) >> 14;
        for (; travel >= 64; travel -= 64) {
            // the road ends a tile ahead: turn right, else left, else back
            if (!onRoad(direction)) {
                // +1 turns clockwise (right), +3 counter-clockwise (left), +2 reverses; & 3 keeps
                // the result in 0-3.
                direction = onRoad(direction + 1) ? direction + 1 & 3 : onRoad(direction + 3) ? direction + 3 & 3 : direction + 2 & 3;
            }
            // One pixel per 64 units: directions 1 and 3 move x, 0 and 2 move y.
            x += (direction & 1) == 0 ? 0 : 2 - direction;
            y += (direction & 1) == 1 ? 0 : direction - 1;
        }
    }

    // the tile a tile ahead in this direction is road (types 25, 27-34, 12-14)
    private boolean onRoad(int towards) {
        towards &= 3;
        int tx = x + ((towards & 1) == 0 ? 0 : 2 - towards) * TileMap.tileWidth;
        int ty = y + ((towards & 1) == 1 ? 0 : towards - 1) * TileMap.tileHeight;
        // Off the map counts as no road, so cars turn at the map edges.
        if (tx < 0 || ty < 0 || tx >= TileMap.pixelWidth || ty >= TileMap.pixelHeight) {
            return false;
        }
        int type = TileMap.tiles[TileMap.tileIndexAt(tx, ty)];
        return type == 25 || type >= 27 && type <= 34 || type >= 12 && type <= 14;
    }
}
