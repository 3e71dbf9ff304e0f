/*
 * Runs one level object whose behaviour is chosen by the integer type. The constructor and
 * refreshTiles write its footprint into TileMap's per-tile solidity flags, update advances timers
 * and per-type motion each frame, activate and steer react to the player, and draw renders it
 * against TileMap's scroll. Coordinates grow upward, so gravity lowers velocity and y, and y is
 * the sprite's bottom edge. Most types use state 0 for idle and 1 for triggered, and activate
 * ignores calls while state is 1. Type 10 objects keep the tiles they occupy or are sliding into
 * marked solid, and other entities are reached only through Level lookups.
 */
import javax.microedition.lcdui.Graphics;

// Positions are fixed-point: 1024 units per tile.
public final class Entity
{
    public int type;
    public int x;
    public int y;
    public int col;
    public int row;
    private int spriteId;
    private int spriteSub;
    /**
     * 0 when idle and 1 once triggered; for type 10, 1 means sliding one tile sideways.
     */
    private int state;
    /**
     * Milliseconds added up by update; triggering resets it to 0, and it drives timeouts and
     * animation frame choice.
     */
    private int age;
    public boolean alive = true;
    private AnimationLayer frames;
    private int width;
    private int height;
    public int scaledHeight;
    public int scaledWidth;
    public boolean firing;
    private static int DIR_LEFT = 1;
    private static int DIR_RIGHT = 2;
    /**
     * For type 10, DIR_LEFT or DIR_RIGHT while sliding; it decides which neighbour tile is
     * reserved and where a chained slide continues.
     */
    private int direction;
    /**
     * For type 10: positive while waiting before a fall, -1 once that wait has run out, 0
     * otherwise.
     */
    private int cooldown;
    /**
     * Vertical speed where velocity * frameTime / 1024 is the position change; negative means
     * downward, capped at -10240.
     */
    private int velocity;
    private boolean falling;
    /**
     * State at the end of the fall phase of the latest update; losing support right after a slide
     * skips the 333 ms wait.
     */
    private int prevState;
    /**
     * Value of falling at the start of the latest type 10 update, read by wasMoving.
     */
    private boolean wasFalling;
    /**
     * Remaining rebounds for type 8; each rebound spends one.
     */
    private int bounces;
    private int bodyWidth;
    private int bodyHeight;
    private int scaledBodyWidth;
    private int scaledBodyHeight;
    /**
     * Position of the separate body drawn for type 13, which chases the player and then a type 12
     * target.
     */
    private int offsetX;
    private int offsetY;
    private boolean attached;
    private int targetX;
    private int targetY;
    private Entity target;
    private boolean released;
    private boolean landed;
    /**
     * Horizontal drift for type 14, also picking its idle pose in draw.
     */
    private int swayDir;
    /**
     * Milliseconds a speech bubble stays visible; update counts it down and stops at 0.
     */
    private int displayTimer;

    public Entity(int type, int col, int row, int px, int py, AnimationLayer sprite)
    {
        this.type = type;
        this.col = col;
        this.row = row;
        x = px;
        y = py;
        frames = sprite;
        width = frames.getWidth();
        height = frames.getHeight();
        // Sprite size in fixed-point units: a 16-pixel sprite on 16-pixel tiles gives 1024, one
        // tile.
        scaledWidth = (width << 10) / TileMap.tileWidth;
        scaledHeight = (height << 10) / TileMap.tileHeight;
        // These types block their tile in all four solidity indices, while type 7 below blocks
        // only index 3.
        if (type == 5 || type == 10 || type == 6 || type == 9)
        {
            for (int s = 0; s < 4; s++)
                TileMap.setSolid(col, row, s, true);
        }
        if (type == 7)
            TileMap.setSolid(col, row, 3, true);
        if (type == 13)
        {
            // Type 13 also measures the separate body it draws once triggered.
            bodyWidth = Level.flaxySprite.getWidth();
            bodyHeight = Level.flaxySprite.getHeight();
            scaledBodyWidth = (bodyWidth << 10) / TileMap.tileWidth;
            scaledBodyHeight = (bodyHeight << 10) / TileMap.tileHeight;
        }
        if (type == 14)
            swayDir = SheriffCanvas.randomInt(-1, 1);
        if (type == 8)
            bounces = 3;
        // Raised by a quarter tile, 256 of 1024 units.
        if (type == 11)
            y += 256;
    }

    /**
     * For type 10, clears every solidity flag it holds: the column it is falling through, the
     * tiles a slide covers and its own tile.
     */
    public final void refreshTiles()
    {
        if (type == 10)
        {
            if (falling)
                clearColumn();
            if (state == 1)
            {
                int xCol = x / 1024;
                for (int s = 0; s < 4; s++)
                {
                    TileMap.setSolid(xCol, row, s, false);
                    // Mid-slide the object spans xCol and xCol + 1; exactly on a tile edge the
                    // reserved tile is the one beside col in the slide direction.
                    if (xCol << 10 != x)
                        TileMap.setSolid(xCol + 1, row, s, false);
                    else
                        TileMap.setSolid(direction == DIR_RIGHT ? col + 1 : col - 1, row, s, false);
                }
            }
            for (int s = 0; s < 4; s++)
                TileMap.setSolid(col, row, s, false);
        }
    }

    public final void setPosition(int px, int py)
    {
        x = px;
        y = py;
        col = x / 1024;
        row = y / 1024;
    }

    /**
     * True for a type 10 object that is sliding or falling; every other type reports false.
     */
    public final boolean isMoving()
    {
        if (type == 10)
            if (state == 1 || falling)
                return true;
        return false;
    }

    /**
     * Same test against the previous update's state and fall flag.
     */
    public final boolean wasMoving()
    {
        if (type == 10)
            if (prevState == 1 || wasFalling)
                return true;
        return false;
    }

    public final boolean isBusy()
    {
        if (type == 10)
            if (falling || state == 1)
                return true;
        return false;
    }

    /**
     * Reports a hit with the box only for a moving type 10 object, and only from the side it moves
     * toward.
     */
    public final boolean collidesWith(int ax, int ay, int bx, int by)
    {
        if (type == 10)
        {
            if (!falling && state != 1)
                return false;
            // Tests a 10-unit-wide strip centred on the box's horizontal midpoint, at both heights
            // ay and by, against the object's rectangle.
            int midX = (bx + ax) / 2;
            int left = midX - 5;
            int right = midX + 5 - 1;
            int areaLeft = x;
            int areaTop = y;
            int areaRight = x + scaledWidth - 1;
            int areaBottom = y + scaledHeight - 1;
            if (TileMap.isInsideRect(left, ay, areaLeft, areaTop, areaRight, areaBottom) || TileMap.isInsideRect(right, ay, areaLeft, areaTop, areaRight, areaBottom) || TileMap.isInsideRect(right, by, areaLeft, areaTop, areaRight, areaBottom) || TileMap.isInsideRect(left, by, areaLeft, areaTop, areaRight, areaBottom))
            {
                if (falling)
                {
                    // While falling, it counts only if the player is at or below the object's
                    // bottom edge.
                    int dy = Level.playerY - y;
                    if (dy <= 0)
                        return true;
                    return false;
                }
                if (state == 1)
                {
                    // While sliding, it counts only if the player lies on the side the object
                    // moves toward.
                    int dx = Level.playerX - x;
                    if (direction == DIR_RIGHT && dx > 0)
                        return true;
                    if (direction == DIR_LEFT && dx < 0)
                        return true;
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Decides whether the box may rest on or touch this object; types not listed always answer
     * true.
     */
    public final boolean isSupported(int ax, int ay, int bx, int by)
    {
        if (type == 1 || type == 2 || type == 15)
        {
            // Only the middle two thirds of the width and the lowest quarter of the height count
            // for these types.
            int supportLeft = x + scaledWidth / 6;
            int supportTop = y;
            int supportRight = x + scaledWidth * 5 / 6;
            int supportBottom = y + scaledHeight / 4;
            if (TileMap.isInsideRect(ax, ay, supportLeft, supportTop, supportRight, supportBottom) || TileMap.isInsideRect(bx, ay, supportLeft, supportTop, supportRight, supportBottom) || TileMap.isInsideRect(bx, by, supportLeft, supportTop, supportRight, supportBottom) || TileMap.isInsideRect(ax, by, supportLeft, supportTop, supportRight, supportBottom))
                return true;
            return false;
        }
        if (type == 0)
        {
            // Type 0 accepts points on or below a diagonal rising to the right: with dx 300 and dy
            // 500 it rejects, while type 3's mirrored test gives 1024 - 300 = 724 >= 500 and
            // accepts for a one-tile width.
            int dx = ax - x;
            int dy = ay - y;
            if (dx < dy)
                return false;
            return true;
        }
        if (type == 3)
        {
            int dx = ax - x;
            int dy = ay - y;
            if (scaledWidth - dx < dy)
                return false;
            return true;
        }
        if (type == 13)
        {
            int areaLeft = x;
            int areaTop = y;
            int areaRight = x + scaledWidth;
            int areaBottom = y + scaledHeight;
            // Type 13 tests only the box's centre point.
            int checkX = (ax + bx) / 2;
            int checkY = (ay + by) / 2;
            if (TileMap.isInsideRect(checkX, checkY, areaLeft, areaTop, areaRight, areaBottom))
                return true;
            return false;
        }
        if (type == 9)
        {
            // While the player moves upward, type 9 never counts.
            if (Level.playerVelY > 0)
                return false;
            int areaLeft = x;
            int areaTop = y;
            int areaRight = x + scaledWidth;
            int areaBottom = y + scaledHeight;
            if (TileMap.isInsideRect((ax + bx) / 2, ay, areaLeft, areaTop, areaRight, areaBottom))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Frees the object's tile and spawns four effects of kind 2 lasting 3000 ms with the given
     * velocities.
     */
    private void fireShots()
    {
        for (int s = 0; s < 4; s++)
            TileMap.setSolid(col, row, s, false);
        if (type == 5)
        {
            // Type 5 sends all four upward at two speeds; other types send them diagonally in four
            // directions.
            Level.spawnEffect(2, 0, 3000, x, y, -5120, 15360);
            Level.spawnEffect(2, 1, 3000, x, y, -5120, 10240);
            Level.spawnEffect(2, 2, 3000, x, y, 5120, 15360);
            Level.spawnEffect(2, 3, 3000, x, y, 5120, 10240);
        } else
        {
            Level.spawnEffect(2, 0, 3000, x, y, -5120, 5120);
            Level.spawnEffect(2, 1, 3000, x, y, -5120, -5120);
            Level.spawnEffect(2, 2, 3000, x, y, 5120, 5120);
            Level.spawnEffect(2, 3, 3000, x, y, 5120, -5120);
        }
    }

    /**
     * Clears the row holding y and, when y is between tile edges, the row above too; y 1300 clears
     * rows 1 and 2.
     */
    private void clearColumn()
    {
        int tileRow = y / 1024;
        for (int s = 0; s < 4; s++)
        {
            TileMap.setSolid(col, tileRow, s, false);
            if (tileRow << 10 < y)
                TileMap.setSolid(col, tileRow + 1, s, false);
        }
    }

    /**
     * Marks indices 1 and 2 on each row the object spans and index 3 on the highest of them only,
     * so the column stays blocked while it moves.
     */
    private void markColumn()
    {
        int tileRow = y / 1024;
        TileMap.setSolid(col, tileRow, 2, true);
        TileMap.setSolid(col, tileRow, 1, true);
        if (tileRow << 10 < y)
        {
            TileMap.setSolid(col, tileRow + 1, 2, true);
            TileMap.setSolid(col, tileRow + 1, 1, true);
            TileMap.setSolid(col, tileRow + 1, 3, true);
        } else
        {
            TileMap.setSolid(col, tileRow, 3, true);
        }
    }

    /**
     * Advances the object by frameTime milliseconds; dead objects are skipped entirely.
     */
    public final void update(int frameTime)
    {
        if (!alive)
            return;
        age += frameTime;
        displayTimer -= frameTime;
        if (displayTimer < 0)
            displayTimer = 0;
        // Simple triggered types fall back to idle one second after activate reset age; type 12
        // stays triggered.
        if (type != 10 && type != 7 && type != 14 && type != 9 && type != 13)
        {
            if (type != 12 && state == 1 && age > 1000)
                state = 0;
        }
        if (type == 10)
        {
            // Type 10 first runs gravity when idle, then advances a slide.
            wasFalling = falling;
            if (state == 0)
            {
                // Counting down the wait before a fall; reaching zero leaves -1 so the next step
                // falls at once.
                if (cooldown > 0)
                {
                    cooldown -= frameTime;
                    if (cooldown <= 0)
                        cooldown = -1;
                } else
                {
                    // Gravity: from rest a 50 ms frame gives velocity -2400 and a step of -117
                    // units; at the -10240 cap a 50 ms frame moves -500 units.
                    velocity -= 48 * frameTime;
                    if (-velocity > 10240)
                        velocity = -10240;
                    int candidateX = x + scaledWidth / 2;
                    int displacement = velocity * frameTime / 1024;
                    int targetY = y + displacement;
                    if (targetY != y)
                    {
                        // Casts from the horizontal centre just under the bottom edge down to the
                        // new y against index 3.
                        if (TileMap.raycast(candidateX, y - 1, candidateX, targetY, 3))
                        {
                            if (falling)
                            {
                                // A falling object that reaches a type 7 keeps moving and triggers
                                // it and any type 7 directly beside it, freeing their tiles first.
                                int tileRow = TileMap.hitY / 1024;
                                Entity hitObj;
                                if ((hitObj = Level.findObjectAt(col, tileRow)) != null && hitObj.type == 7)
                                {
                                    clearColumn();
                                    y = targetY;
                                    markColumn();
                                    for (int cr = -1; cr <= 1; cr++)
                                    {
                                        Entity cracky;
                                        if ((cracky = Level.findObjectAt(col + cr, tileRow)) != null && cracky.type == 7)
                                        {
                                            for (int s = 0; s < 4; s++)
                                                TileMap.setSolid(col + cr, tileRow, s, false);

                                            cracky.activate(false);
                                        }
                                    }

                                } else
                                {
                                    clearColumn();
                                    // Lands on top of the hit tile: hitY 3500 is row 3, so y
                                    // becomes 4096 and the new row's tile is blocked.
                                    y = (TileMap.hitY / 1024 + 1) << 10;
                                    row = y / 1024;
                                    velocity = 0;
                                    for (int s = 0; s < 4; s++)
                                        TileMap.setSolid(col, row, s, true);

                                    falling = false;
                                }
                            } else
                            {
                                // Resting: a type 10 with nothing of type 10 above it but one
                                // below it slides off, trying left before right, into a side tile
                                // that is free and not blocked from below.
                                cooldown = 0;
                                velocity = 0;
                                Entity upper;
                                if ((upper = Level.findObjectAt(col, row + 1)) == null || upper.type != 10)
                                {
                                    Entity lower;
                                    if ((lower = Level.findObjectAt(col, row - 1)) != null && lower.type == 10)
                                        if (col > 0 && !TileMap.isSolid(col - 1 << 10, row << 10, 1) && !TileMap.isSolid(col - 1 << 10, row - 1 << 10, 3))
                                        {
                                            state = 1;
                                            direction = DIR_LEFT;
                                            for (int s = 0; s < 4; s++)
                                                TileMap.setSolid(col - 1, row, s, true);

                                        } else
                                        if (col < TileMap.blocksWide * TileMap.blockCols - 1 && !TileMap.isSolid(col + 1 << 10, row << 10, 2) && !TileMap.isSolid(col + 1 << 10, row - 1 << 10, 3))
                                        {
                                            state = 1;
                                            direction = DIR_RIGHT;
                                            for (int s = 0; s < 4; s++)
                                                TileMap.setSolid(col + 1, row, s, true);

                                        }
                                }
                            }
                        } else
                        if (!falling)
                        {
                            // Losing support while idle first starts a 333 ms wait; after a slide,
                            // or once the wait has run out, the fall begins at once.
                            if (prevState == 0 && cooldown != -1)
                            {
                                cooldown = 333;
                                velocity = 0;
                            } else
                            {
                                cooldown = 0;
                                for (int s = 0; s < 4; s++)
                                    TileMap.setSolid(col, row, s, false);
                                y = targetY;
                                markColumn();
                                falling = true;
                            }
                        } else
                        {
                            // Keeps the marked column following the object; dropping wholly below
                            // the map bottom kills it.
                            clearColumn();
                            y = targetY;
                            if (y < -scaledHeight)
                                alive = false;
                            else
                                markColumn();
                        }
                    } else
                    {
                        // A step that rounds to zero ends the fall flag without moving.
                        falling = false;
                    }
                }
            }
            prevState = state;
            if (state == 1)
            {
                if (direction == DIR_RIGHT)
                {
                    // Slides 5 units per millisecond, so one tile takes about 205 ms; on reaching
                    // the next column it snaps, frees the old tile and stops.
                    x += 5 * frameTime;
                    if (x >= col + 1 << 10)
                    {
                        for (int s = 0; s < 4; s++)
                            TileMap.setSolid(col, row, s, false);

                        col++;
                        x = col << 10;
                        state = 0;
                        Entity nextObj;
                        // A slide continues into the next tile when the object below is also type
                        // 10 and that tile is free.
                        if ((nextObj = Level.findObjectAt(col, row - 1)) != null && nextObj.type == 10 && col < TileMap.blocksWide * TileMap.blockCols - 1 && !TileMap.isSolid(col + 1 << 10, row << 10, 2) && !TileMap.isSolid(col + 1 << 10, row - 1 << 10, 3))
                        {
                            state = 1;
                            direction = DIR_RIGHT;
                            for (int s = 0; s < 4; s++)
                                TileMap.setSolid(col + 1, row, s, true);

                        }
                    }
                }
                if (direction == DIR_LEFT)
                {
                    x -= 5 * frameTime;
                    // The x < 0 test also ends a slide that passes the left map edge.
                    if (x <= col - 1 << 10 || x < 0)
                    {
                        for (int s = 0; s < 4; s++)
                            TileMap.setSolid(col, row, s, false);

                        col--;
                        x = col << 10;
                        state = 0;
                        Entity prevObj;
                        if ((prevObj = Level.findObjectAt(col, row - 1)) != null && prevObj.type == 10 && col > 0 && !TileMap.isSolid(col - 1 << 10, row << 10, 1) && !TileMap.isSolid(col - 1 << 10, row - 1 << 10, 3))
                        {
                            state = 1;
                            direction = DIR_LEFT;
                            for (int s = 0; s < 4; s++)
                                TileMap.setSolid(col - 1, row, s, true);

                        }
                    }
                }
            }
        }
        // A triggered type 7 falls under gravity without collision until it leaves the map bottom.
        if (type == 7 && state == 1)
        {
            velocity -= 48 * frameTime;
            if (-velocity > 10240)
                velocity = -10240;
            y += velocity * frameTime / 1024;
            if (y < -scaledHeight)
                alive = false;
        }
        // Type 8 falls with collision and rebounds at three quarters speed: landing at -8000 sends
        // it up at 6000; after three rebounds it keeps snapping onto the surface.
        if (type == 8 && firing)
        {
            velocity -= 48 * frameTime;
            if (-velocity > 10240)
                velocity = -10240;
            int targetY = y + velocity * frameTime / 1024;
            int bulletX = x + scaledWidth / 2;
            if (TileMap.raycast(bulletX, y, bulletX, targetY, 3))
            {
                y = (TileMap.hitY / 1024 + 1) << 10;
                if (bounces > 0)
                {
                    velocity = -velocity * 3 / 4;
                    bounces--;
                }
            } else
            {
                y = targetY;
            }
        }
        // Every second, a triggered type 9 calls Level.detonateNearest, keeping leftover time in
        // age, until a call returns false.
        if (type == 9 && state == 1 && !landed && age > 1000)
        {
            boolean detonated = Level.detonateNearest();
            age -= 1000;
            if (!detonated)
                landed = true;
        }
        if (type == 13 && state == 1)
        {
            if (attached)
            {
                // Closes a share of the gap each tick: frameTime / 1024, about 5% at 50 ms.
                int dx = targetX - offsetX;
                int dy = targetY - offsetY;
                // Within 128 units on both axes the body is released and the target triggered;
                // later calls return early since the target's state is then 1.
                if (Math.abs(dx) < 128 && Math.abs(dy) < 128)
                {
                    released = true;
                    target.activate(false);
                }
                offsetX += dx * frameTime / 1024;
                offsetY += dy * frameTime / 1024;
            } else
            {
                // Scans three columns and three rows downward from the body's tile for a type 12;
                // the last one found is chosen.
                for (int sensorCol = -1; sensorCol <= 1; sensorCol++)
                {
                    for (int sensorRow = -2; sensorRow <= 0; sensorRow++)
                    {
                        Entity candidate;
                        if ((candidate = Level.findObjectAt(offsetX / 1024 + sensorCol, offsetY / 1024 + sensorRow)) != null && candidate.type == 12)
                        {
                            attached = true;
                            target = candidate;
                            targetX = candidate.x;
                            targetY = candidate.y + 1024;
                        }
                    }

                }

                if (!attached)
                {
                    int playerCenterX = Level.playerX + Level.playerWidth / 2;
                    int flaxyCenterX = offsetX + scaledBodyWidth / 2;
                    int dx = playerCenterX - flaxyCenterX;
                    // Chases a point two tiles above the player's centre at the same fractional
                    // rate.
                    int playerCenterY = Level.playerY + Level.playerHeight / 2 + 2048;
                    int flaxyCenterY = offsetY + scaledBodyHeight / 2;
                    int dy = playerCenterY - flaxyCenterY;
                    offsetX += dx * frameTime / 1024;
                    offsetY += dy * frameTime / 1024;
                }
            }
        }
        if (type == 14)
            if (state == 1)
            {
                // A triggered type 14 rises 5 units per millisecond while drifting sideways by
                // swayDir.
                x += swayDir * 5 * frameTime;
                y += 5 * frameTime;
            } else
            if (age > 500)
            {
                // Every half second while idle it may pick a new sway, keeping leftover time in
                // age.
                age -= 500;
                if (SheriffCanvas.randomInt(0, 3) == 0)
                    swayDir = SheriffCanvas.randomInt(-1, 1);
            }
    }

    public final boolean isSolid()
    {
        if (type == 5 || type == 10)
            return true;
        return false;
    }

    /**
     * Type 5 fires and dies on direction 0; type 10 starts a one-tile slide only while
     * Level.onGround is set and it is not already moving.
     */
    public final void steer(int direction)
    {
        if (type == 5 && direction == 0)
        {
            alive = false;
            fireShots();
        }
        if (type == 10 && Level.onGround && !isMoving())
        {
            // Direction 2 slides right if not at the last map column and the neighbour is free in
            // index 2; index 1 is checked for the left.
            if (direction == 2 && col < TileMap.blocksWide * TileMap.blockCols - 1 && !TileMap.isSolid(col + 1 << 10, row << 10, 2))
            {
                state = 1;
                age = 0;
                this.direction = DIR_RIGHT;
                // Reserves the destination tile at once so nothing else enters it during the
                // slide.
                for (int s = 0; s < 4; s++)
                    TileMap.setSolid(col + 1, row, s, true);

            }
            if (direction == 1 && col > 0 && !TileMap.isSolid(col - 1 << 10, row << 10, 1))
            {
                state = 1;
                age = 0;
                this.direction = DIR_LEFT;
                for (int s = 0; s < 4; s++)
                    TileMap.setSolid(col - 1, row, s, true);

            }
        }
    }

    public final boolean isPassable()
    {
        if (type == 5 || type == 10 || type == 6 || type == 7)
            return false;
        return true;
    }

    /**
     * Reacts to the player; silent marks a passive touch, which types 6, 7 and 12 treat
     * differently.
     */
    public final void activate(boolean silent)
    {
        // Already triggered objects ignore repeated calls until update resets them.
        if (state == 1)
            return;
        if (type == 11)
        {
            Level.addCoin();
            alive = false;
            Level.showScorePopup(100, x, y, scaledWidth, scaledHeight);
        }
        if (type == 8)
        {
            Level.pickUpKey(x, y, spriteId, spriteSub);
            alive = false;
        }
        if (type == 15)
        {
            state = 1;
            age = 0;
            // Launch types set the player's velocity: 15, 1 and 2 push upward with rising
            // strength, 3 up and right, 0 up and left.
            Level.playerVelY = 49152;
        }
        if (type == 1)
        {
            state = 1;
            age = 0;
            Level.playerVelY = 63488;
        }
        if (type == 2)
        {
            state = 1;
            age = 0;
            Level.playerVelY = 90112;
        }
        if (type == 3)
        {
            state = 1;
            age = 0;
            Level.playerVelX = 30720;
            Level.playerVelY = 30720;
        }
        if (type == 0)
        {
            state = 1;
            age = 0;
            Level.playerVelX = -38912;
            Level.playerVelY = 38912;
        }
        if (type == 4)
        {
            state = 1;
            age = 0;
            Level.useBomb();
        }
        if (type == 7 && !silent)
        {
            state = 1;
            age = 0;
        }
        if (type == 9)
        {
            state = 1;
            age = 0;
            boolean detonated = Level.detonateNearest();
            if (!detonated)
                landed = true;
        }
        if (type == 6 && !silent)
        {
            fireShots();

            // Only entries before the first null are used; every entry is cleared afterwards.
            Entity[] neighbours = Level.findObjectsNear(col, row);
            for (int i = 0; i < neighbours.length && neighbours[i] != null; i++)
                if (neighbours[i].type == 7)
                {
                    for (int s = 0; s < 4; s++)
                        TileMap.setSolid(neighbours[i].col, neighbours[i].row, s, false);

                    neighbours[i].activate(false);
                }

            for (int i = 0; i < neighbours.length; i++)
                neighbours[i] = null;

            // The explosion effect is centred on the object by halving the size difference.
            Level.spawnEffect(3, 0, 1000, x + (scaledWidth - Sprite.scaledWidth(3, 0)) / 2, y + (scaledHeight - Sprite.scaledHeight(3, 0)) / 2, 0, 0);
            Level.addShakeX(1000);
            alive = false;
        }
        if (type == 13)
        {
            state = 1;
            // The body starts centred on the object, and a bubble shows for 2000 ms.
            offsetX = x + (scaledWidth - scaledBodyWidth) / 2;
            offsetY = y + (scaledHeight - scaledBodyHeight) / 2;
            displayTimer = 2000;
        }
        if (type == 12)
            if (silent)
            {
                // A passive touch on an idle type 12 shows the bubble for 2000 ms, or tops it up
                // to 1000: 400 ms left becomes 1000, while 1500 stays.
                if (state == 0)
                {
                    if (displayTimer == 0)
                        displayTimer = 2000;
                    else if (displayTimer < 1000)
                        displayTimer = 1000;
                }
            } else
            {
                state = 1;
                Level.showScorePopup(2000, x, y, scaledWidth, scaledHeight);
            }
        if (type == 14)
            state = 1;
    }

    public final void draw(Graphics g)
    {
        if (!alive)
            return;
        // Converts to screen pixels and flips y, since the screen is 128 pixels tall: y 0, scroll
        // 0, height 16 on 16-pixel tiles gives screenY 113.
        int screenX = x * TileMap.tileWidth / 1024 - TileMap.scrollX;
        int screenY = 128 - (y * TileMap.tileHeight / 1024 - TileMap.scrollY) - height + 1;
        if (screenX + width > 0 && screenY + height > 0 && screenX < 128 && screenY < 128)
        {
            int yShift = 0;
            int pose = state;
            if (type == 0 || type == 1 || type == 15 || type == 2 || type == 3)
            {
                // Types 1, 2 and 15 share poses 2 and 3, type 0 uses 0 and 1, and type 3 uses 4
                // and 5, each plus state.
                pose = type * 2 + state;
                if (type > 1)
                    pose -= 2;
                if (type == 15)
                    pose = 2 + state;
            }
            if (type == 14)
            {
                if (state == 1)
                    pose = 3;
                else
                    pose = swayDir + 1;
                // Type 14 shows swayDir + 1 (0 to 2) when idle and 3 when triggered, drawn a
                // quarter of its height lower.
                yShift = height / 4;
            }
            // The frame advances every 100 ms of age.
            int frame = frames.frameFor(pose, age / 100, 0);
            frames.drawFrame(pose, frame, screenX, screenY + yShift, false, g);
        }
        // The type 13 body is drawn at its own offset until released, with the true argument and
        // frames every 50 ms.
        if (type == 13 && state == 1 && !released)
        {
            int drawX = offsetX * TileMap.tileWidth / 1024 - TileMap.scrollX;
            int drawY = 128 - (offsetY * TileMap.tileHeight / 1024 - TileMap.scrollY) - bodyHeight + 1;
            int frame = Level.flaxySprite.frameFor(1, age / 50, 0);
            Level.flaxySprite.drawFrame(1, frame, drawX, drawY, true, g);
        }
        if (displayTimer > 0)
        {
            // The bubble anchors at the top centre, by the body's offset for type 13, with style 5
            // for type 12 and 4 for type 13.
            int cx = x + scaledWidth / 2;
            int cy = y + scaledHeight;
            int style = 0;
            if (type == 12)
                style = 5;
            if (type == 13)
            {
                cx = offsetX + scaledWidth / 2;
                cy = offsetY + scaledHeight;
                style = 4;
            }
            Level.drawBubble(cx, cy, style, displayTimer, g);
        }
    }
}
