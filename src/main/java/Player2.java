// The player's car, driven by GameLoop.keys (1 fire, 2 left, 4 right, 8 up, 16 down), and the numbers
// of the race and the career that the HUD and the results show.
public final class Player2 {
    // Track points per second for one unit of speed (speedReading, the speed the HUD shows).
    private static final float SPEED = 0.2F;
    private static final float GRAVITY = 20.0F;
    private static final float ROAD_EDGE = 3.5F;
    private static final float ROAD_LIMIT = 4.5F;
    private static final int BOOST_TIME = 2000;
    private static final Vector3 scratchA = new Vector3();
    private static final Vector3 scratchB = new Vector3();

    // career
    public static int coins;
    public static int score;
    public static int carIndex;
    public static int carColor;
    // HUD: race position, speed, damage, boosts left
    public static int place;
    public static int speedReading;
    public static int damage;
    public static int boostCount;
    // results: final position (4: last or wrecked), coins (pickups of type 2) taken and on the track,
    // all pickups taken, perfect sections, stars, medals, pickup runs without a hit
    public static int finalPlace;
    public static int coinsTaken;
    public static int coinsOnTrack;
    public static int collectCount;
    public static int perfectRuns;
    public static int starCount;
    public static int medalCount;
    public static int streakCount;
    public static int bestStreak;

    // the car's stats for the next race (see setup)
    private static int bonusFlags;
    private static int damageLimit;
    private static int boostStat;
    private static int topSpeed;
    private static int acceleration;
    private static int handling;

    public final Hit sprite = new Hit();
    public final Vector3 position = sprite.position;
    public int trackPos;
    public float speed;
    public float maxSpeed;
    public float steer;
    public boolean slowed;
    public boolean boosting;
    public float airHeight;
    public float sideOffset;

    private final RacingTrack track;
    private boolean finished;
    private int boostUntil;
    private int lastHitTime;
    private float height;
    private float climb;
    private float ground;
    private float wheelTurn;

    public Player2(RacingTrack track) {
        this.track = track;
    }

    // flags: 1 many upgrades bought, 2 championship won (each gives a boost more); car and colour;
    // the damage the car takes before it is wrecked; boost, top speed, acceleration and handling stats.
    public static final void setup(int flags, int car, int colour, int armour, int boost, int speedStat,
                                   int accelerationStat, int handlingStat) {
        bonusFlags = flags;
        carIndex = car;
        carColor = colour;
        damageLimit = armour;
        boostStat = boost;
        topSpeed = speedStat;
        acceleration = accelerationStat;
        handling = handlingStat;
    }

    public final void init() {
        sprite.setMode(1);
        sprite.renderable = EffectSprite.forCar(carIndex);
        sprite.setShapes(MascotData.carShapes[carIndex]);
        sprite.skin = carIndex * 4 + carColor;
        Scene.instance.addSprite(sprite);

        // trackPos is fixed point with 16 fraction bits, so this is track point 6.
        trackPos = 6 << 16;
        speed = steer = sideOffset = airHeight = climb = wheelTurn = 0.0F;
        // A topSpeed of 100 gives a maxSpeed of 20 track points a second.
        maxSpeed = topSpeed * SPEED;
        ground = height = track.getTrackHeight(trackPos);
        finished = boosting = slowed = false;
        boostUntil = lastHitTime = 0;

        place = finalPlace = 4;
        speedReading = damage = 0;
        // boostStat 60 gives 2 boosts, and each flag bit adds one: with flags 3 there are 4.
        boostCount = boostStat / 25 + (bonusFlags & 1) + (bonusFlags >> 1 & 1);
        coinsTaken = collectCount = perfectRuns = starCount = medalCount = streakCount = bestStreak = 0;
    }

    public final void update() {
        float seconds = GameLoop.frameSeconds;
        // Once finished, keys are ignored and the finished branch below brakes the car to a stop.
        int keys = finished ? 0 : GameLoop.instance.keys;
        int now = GameLoop.gameTime;

        if ((keys & 1) != 0) {
            // The fire bit is cleared in the shared keys, so one press spends one boost.
            GameLoop.instance.keys &= ~1;
            if (boostCount > 0) {
                boostCount--;
                hitBoost();
            }
        }
        boosting = now < boostUntil;

        // A boost raises the limit to 1.5 times maxSpeed and overrides the halving for being off
        // the road.
        float limit = boosting ? 1.5F * maxSpeed : slowed ? 0.5F * maxSpeed : maxSpeed;
        // acceleration 50 gives 50 * 0.2 * 0.3 = 3 points a second, per second. Braking uses 3
        // times this and coasting half of it.
        float rate = acceleration * SPEED * 0.3F;
        if ((keys & 8) != 0 && speed <= limit) {
            speed = Math.min(limit, speed + rate * seconds);
        } else if ((keys & 16) != 0 || finished) {
            speed = Math.max(0.0F, speed - 3.0F * rate * seconds);
        } else {
            speed = Math.max(0.0F, speed - 0.5F * rate * seconds);
        }
        // Above the limit, after a boost ends or after leaving the road, speed eases down at twice
        // the rate instead of dropping at once.
        if (speed > limit) {
            speed = MathUtil.approach(speed, limit, 2.0F * rate * seconds);
        }

        // left moves towards the track's side vector, right away from it
        float target = (keys & 2) != 0 ? 1.0F : (keys & 4) != 0 ? -1.0F : 0.0F;
        steer = MathUtil.approach(steer, target, 4.0F * seconds);
        // Sideways movement scales with speed, so a car at rest cannot slide across. The maxSpeed
        // check avoids dividing by zero.
        float grip = maxSpeed > 0.0F ? Math.min(1.0F, speed / maxSpeed) : 0.0F;
        sideOffset = MathUtil.clamp(sideOffset + steer * handling * 0.08F * grip * seconds, -ROAD_LIMIT, ROAD_LIMIT);
        // Past 3.5 from the middle the car counts as off the road and is slowed. It can never go
        // past 4.5.
        slowed = Math.abs(sideOffset) > ROAD_EDGE;

        // speed 20 over 0.05 s moves 1 point, or 65536 in fixed point. The car stops 30 points
        // before the track's end.
        trackPos = Math.min(trackPos + MathUtil.round(speed * seconds * 65536.0F), (track.getTrackLength() - 30) << 16);
        updateHeight(seconds);
        Actor.placeOnTrack(track, sprite, sideOffset, trackPos);
        // position is the sprite's own vector, so this lifts the placed car by airHeight.
        sprite.setPosition(position.x, position.y, position.z + airHeight);

        wheelTurn += speed * seconds;
        int steerFrame = steer > 0.3F ? 0 : steer < -0.3F ? 2 : 1;
        // Four wheel frames per steering pose: steer 0.5 with wheelTurn 5.2 gives frame 0 * 4 + 1
        // = 1.
        sprite.frameCounter = 4 * steerFrame + ((int) wheelTurn & 3);
        sprite.hasOverlay = boosting;

        // Shown in stat units: a speed of 20 reads 100.
        speedReading = changed(speedReading, MathUtil.round(speed / SPEED), 0x08);
        if (!finished) {
            // Frozen at the finish so finalPlace keeps the place the car finished in.
            place = changed(place, track.findOpponentBehind(trackPos, scratchA, scratchB) + 1, 0x10);
            finalPlace = place;
        }
    }

    // A new value for a number on the HUD marks its part of the HUD to be drawn again.
    private static int changed(int value, int now, int hudPart) {
        if (value != now) {
            GameLoop.dirtyFlags |= hudPart;
        }
        return now;
    }

    // Follows the road's height; over a crest the car flies and falls back.
    private void updateHeight(float seconds) {
        float now = track.getTrackHeight(trackPos);
        height += climb * seconds;
        climb -= GRAVITY * seconds;
        if (height <= now) {
            // On the road, climb becomes the road's rise this frame. Over a crest the car keeps it
            // and flies. A rise of 0.5 in 0.05 s gives a climb of 10.
            climb = seconds > 0.0F ? (now - ground) / seconds : 0.0F;
            height = now;
        }
        // Kept so the next frame can work out the road's slope.
        ground = now;
        airHeight = height - now;
    }

    public final void collect(int type) {
        collectCount++;
        if (++streakCount > bestStreak) {
            bestStreak = streakCount;
        }
        if (type == 0) {
            starCount++;
        } else if (type == 1) {
            medalCount++;
        } else {
            coinsTaken++;
            // Each coin adds 20 to the career coins.
            coins += 20;
        }
        addScore(1);
    }

    public final void hitObstacle(int type) {
        speed *= 0.5F;
        // Type 1 does no damage; type 3 does 10.
        takeDamage(5 * (type - 1));
    }

    public final void hitBoost() {
        boostUntil = GameLoop.gameTime + BOOST_TIME;
        boosting = true;
        speed = Math.max(speed, maxSpeed);
    }

    public final void finish() {
        finished = true;
        finalPlace = place;
    }

    public final void addScore(int points) {
        // Each point adds 50 to the score.
        score = changed(score, score + 50 * points, 0x02);
    }

    // Bumping a car pushes the player aside; running into it slows the player to its speed, and a
    // crash (closing in faster than 3 points a second) damages the car, at most twice a second.
    public final void onCarCollision(Actor car, Event event) {
        // Pushed away from the other car's lane by half of the overlap.
        sideOffset += (sideOffset >= car.laneOffset ? 1.0F : -1.0F) * 0.5F * event.depth;
        // car.velocity / 65.536 is in the player's speed units: a velocity of 1311 is about 20.
        float closing = speed - car.velocity / 65.536F;
        // Only a car behind and closing in loses speed. Side contact alone just pushes the car
        // aside.
        if (trackPos < car.position && closing > 0.0F) {
            speed -= closing;
            if (closing > 3.0F && GameLoop.gameTime - lastHitTime >= 500) {
                lastHitTime = GameLoop.gameTime;
                GMIDlet.vibrate(50);
                takeDamage(2);
            }
        }
    }

    private void takeDamage(int amount) {
        // Any damage breaks the run of pickups.
        streakCount = 0;
        // Damage is capped at damageLimit. Reaching it ends the race only once, since finished is
        // then set.
        damage = changed(damage, Math.min(damageLimit, damage + amount), 0x04);
        if (damage >= damageLimit && !finished) {
            finished = true;
            track.endRace();
        }
    }
}
