/*
 * Gives shared helpers for angles, interpolation, clamping, rounding and random numbers, a
 * growable Object array, and sphere-against-sphere tests between two Hits. The static Random and
 * the three scratch vectors are shared by every caller, so intersects calls must not overlap.
 * append and remove do not keep the item count themselves: the caller holds it, must change it,
 * and must keep the array each call returns.
 */
import java.util.Random;

public final class MathUtil {
    private static final Random random = new Random();
    private static final Vector3 centreA = new Vector3();
    private static final Vector3 centreB = new Vector3();
    private static final Vector3 local = new Vector3();

    public static final float toRadians(float degrees) {
        // The factor is pi / 180.
        return degrees * 0.017453292F;
    }

    public static final float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    public static final float clamp(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }

    public static final int clamp(int value, int min, int max) {
        return clampInt(value, min, max);
    }

    public static final int clampInt(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    public static final int round(float value) {
        // Rounds halves upwards: 2.5 gives floor(3.0) = 3, and -2.5 gives floor(-2.0) = -2.
        return (int) Math.floor(value + 0.5F);
    }

    // Moves value towards target by at most step.
    public static final float approach(float value, float target, float step) {
        if (value < target) {
            return Math.min(value + step, target);
        }
        return Math.max(value - step, target);
    }

    // The unit vector with the given heading (about Z) and elevation.
    public static final void fromAngles(Vector3 out, float yaw, float pitch) {
        float c = (float) Math.cos(pitch);
        out.set(c * (float) Math.cos(yaw), c * (float) Math.sin(yaw), (float) Math.sin(pitch));
    }

    // A random number of the given count of bits.
    public static final int random(int bits) {
        // Keeps the top bits of a random int: with bits 3 the result is 0 to 7.
        return random.nextInt() >>> (32 - bits);
    }

    // A random int from min up to, not including, max.
    public static final int randomRange(int min, int max) {
        // Random.nextInt throws IllegalArgumentException unless max is greater than min.
        return min + random.nextInt(max - min);
    }

    // A random float from -range to range.
    public static final float randomFloat(float range) {
        return (2.0F * random.nextFloat() - 1.0F) * range;
    }

    public static final Object[] append(Object[] items, int count, Object item) {
        if (count == items.length) {
            // Growing to 2 × count + 1 gives an empty array one slot, so the array can start at
            // length 0.
            Object[] grown = new Object[2 * count + 1];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count] = item;
        return items;
    }

    public static final Object[] remove(Object[] items, int count, Object item) {
        for (int i = 0; i < count; i++) {
            if (items[i] == item) {
                // Only the first element identical to item (==) is removed; the rest shift down
                // and the freed last slot is cleared. When no element matches, the array is left
                // as it was.
                System.arraycopy(items, i + 1, items, i, count - i - 1);
                items[count - 1] = null;
                break;
            }
        }
        return items;
    }

    // Tests each collision sphere of a against each of b, in world space; the deepest overlap fills the event.
    public static final boolean intersects(Hit a, Hit b, Event event) {
        float[] shapesA = a.shapes;
        float[] shapesB = b.shapes;
        if (shapesA == null || shapesB == null) {
            return false;
        }
        float deepest = 0.0F;
        // The i + 3 bound skips a trailing group of fewer than four floats.
        for (int i = 0; i + 3 < shapesA.length; i += 4) {
            local.set(shapesA[i], shapesA[i + 1], shapesA[i + 2]);
            centreA.transformPoint(a.transform, local);
            for (int j = 0; j + 3 < shapesB.length; j += 4) {
                local.set(shapesB[j], shapesB[j + 1], shapesB[j + 2]);
                centreB.transformPoint(b.transform, local);
                float reach = shapesA[i + 3] + shapesB[j + 3];
                float distance = (float) Math.sqrt(centreA.distanceSquared(centreB));
                // The test is strict, so spheres that just touch do not count. The normal points
                // from b's sphere centre towards a's.
                if (distance < reach && reach - distance > deepest) {
                    deepest = reach - distance;
                    event.normal.sub(centreA, centreB);
                    event.normal.normalize();
                }
            }
        }
        // When no pair overlaps, deepest stays 0 and the event is left untouched.
        if (deepest <= 0.0F) {
            return false;
        }
        event.depth = deepest;
        return true;
    }
}
