/**
 * Approximates arctangent in float without library trig calls. approxAtan folds the sign and
 * values above 1 away, reduces by 30-degree steps, applies a rational fit, then undoes each fold
 * in reverse. approxAtan2 takes x as numerator and y as denominator, so its angle is measured from
 * the +y axis, positive toward +x, in (-pi, pi].
 */
public final class FastMath {
    public static final float approxAtan(float v) {
        boolean isNegative = false;
        boolean isReciprocal = false;
        int reduceCount = 0;

        if (v < 0.0F) {
            v = -v;
            isNegative = true;
        }
        if (v > 1.0F) {
            v = 1.0F / v;
            isReciprocal = true;
        }
        // Each pass uses tan(a - 30°) to shrink v below pi/12. For v = 1: 0.268, then -0.268.
        // atan(-0.268) ≈ -0.262, plus two times pi/6 gives ≈ 0.785 = pi/4.
        while (v > 0.2617994F) {
            float sqrt3 = 1.7320508F;
            float r = (v * sqrt3 - 1.0F) * (1.0F / (v + sqrt3));
            reduceCount++;
            v = r;
        }
        float v2 = v * v;
        float poly = 0.5591371F / (v2 + 1.4087812F) + 0.6031058F - 0.05160454F * v2;
        float atan = poly * v;
        while (reduceCount > 0) {
            atan += 0.5235988F;
            reduceCount--;
        }
        if (isReciprocal) {
            // For positive v, atan(v) = pi/2 - atan(1/v).
            atan = 1.5707964F - atan;
        }
        if (isNegative) {
            atan = -atan;
        }
        return atan;
    }

    public static final float approxAtan2(float x, float y) {
        float angle;
        if (x == 0.0F && y == 0.0F) {
            return 0.0F;
        }
        if (y > 0.0F) {
            angle = approxAtan(x / y);
        } else if (y < 0.0F) {
            if (x < 0.0F) {
                // With x and y both negative the quotient is positive; the angle is mirrored into
                // the negative half beyond -pi/2.
                angle = 3.1415927F - approxAtan(x / y);
                angle = -angle;
            } else {
                angle = 3.1415927F - approxAtan(-x / y);
            }
        } else if (x < 0.0F) {
            angle = -1.5707964F;
        } else {
            angle = 1.5707964F;
        }
        return angle;
    }
}
