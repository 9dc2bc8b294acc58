/**
 * A mutable three-component float vector whose operations write their result into the receiver
 * instead of returning new objects, so instances can be reused. Operations that mix components
 * (cross, the matrix transforms, perpendicularTo) compute into locals first, so the receiver may
 * also be an argument. The others work component by component, which also tolerates aliasing.
 * Matrix4 supplies the m00–m23 fields used by the transforms, and FastMath supplies the arctangent
 * used by crossNormalize.
 */
public final class Vector3
{

  public static final Vector3 ZERO = new Vector3(0.0F, 0.0F, 0.0F);
  public static final Vector3 UNIT_X = new Vector3(1.0F, 0.0F, 0.0F);
  public static final Vector3 UNIT_Z = new Vector3(0.0F, 0.0F, 1.0F);
  public static final Vector3 NEG_X = new Vector3(-1.0F, 0.0F, 0.0F);
  public static final Vector3 NEG_Y = new Vector3(0.0F, -1.0F, 0.0F);
  public float x;
  public float y;
  public float z;

  public Vector3() { }
  
  public Vector3(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public final String toString()
  {
    return new StringBuffer().append("(").append(x).append("f, ").append(y).append("f, ").append(z).append("f)").toString();
  }

  /**
   * XORs the bit patterns of the three components so that vectors equal under equals hash alike.
   */
  public final int hashCode()
  {
    // + 0.0F turns -0.0F into 0.0F, which equals() holds equal
    int i = Float.floatToIntBits(x + 0.0F);
    i ^= Float.floatToIntBits(y + 0.0F);
    i ^= Float.floatToIntBits(z + 0.0F);
    return i;
  }

  public final boolean equals(Object obj)
  {
    if ((obj != null) && (getClass() == obj.getClass()) && (isEqualTo((Vector3)obj)))
      return true;
    return false;
  }

  public final boolean isEqualTo(Vector3 other)
  {
    // Compares components with exact == and no tolerance; the same reference is always equal and a
    // null argument never is.
    if ((this == other) || ((other != null) && (x == other.x) && (y == other.y) && (z == other.z)))
      return true;
    return false;
  }

  public final void set(Vector3 other)
  {
    x = other.x;
    y = other.y;
    z = other.z;
  }

  public final void set(float x, float y, float z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public final void sub(Vector3 p, Vector3 q)
  {
    x = (p.x - q.x);
    y = (p.y - q.y);
    z = (p.z - q.z);
  }

  public final void scale(Vector3 v, float factor)
  {
    x = (v.x * factor);
    y = (v.y * factor);
    z = (v.z * factor);
  }

  public final void scaleAdd(Vector3 v, float factor, Vector3 offset)
  {
    x = (v.x * factor + offset.x);
    y = (v.y * factor + offset.y);
    z = (v.z * factor + offset.z);
  }

  public final void negate(Vector3 v)
  {
    x = (-v.x);
    y = (-v.y);
    z = (-v.z);
  }

  /**
   * Lengths below 1e-6 use a factor of 0, so a near-zero input gives (0, 0, 0) instead of a huge
   * or infinite vector; the length is read before any write, so v may be this.
   */
  public final void normalizedOf(Vector3 v)
  {
    float f1 = v.length();
    float f2 = (f1 < 1.0E-06F) ? 0.0F : 1.0F / f1;
    x = (v.x * f2);
    y = (v.y * f2);
    z = (v.z * f2);
  }

  public final void normalize()
  {
    normalizedOf(this);
  }

  /**
   * For example, UNIT_X crossed with (0, 1, 0) gives (0, 0, 1).
   */
  public final void cross(Vector3 u, Vector3 v)
  {
    float f1 = u.y * v.z - u.z * v.y;
    float f2 = u.z * v.x - u.x * v.z;
    float f3 = u.x * v.y - u.y * v.x;
    x = f1;
    y = f2;
    z = f3;
  }

  /**
   * t = 0 gives from and t = 1 gives to; t is not clamped, so values outside 0..1 extrapolate.
   */
  public final void lerp(Vector3 from, Vector3 to, float t)
  {
    x = (from.x + t * (to.x - from.x));
    y = (from.y + t * (to.y - from.y));
    z = (from.z + t * (to.z - from.z));
  }

  /**
   * Multiplies by the transpose of the upper-left 3×3 only; when that part is a pure rotation,
   * this reverses transformBy.
   */
  public final void transformByTranspose(Vector3 v, Matrix4 matrix)
  {
    float f1 = matrix.m00 * v.x + matrix.m10 * v.y + matrix.m20 * v.z;
    float f2 = matrix.m01 * v.x + matrix.m11 * v.y + matrix.m21 * v.z;
    float f3 = matrix.m02 * v.x + matrix.m12 * v.y + matrix.m22 * v.z;
    x = f1;
    y = f2;
    z = f3;
  }

  /**
   * Uses only the upper-left 3×3, so translation is ignored, as suits directions.
   */
  public final void transformBy(Matrix4 matrix, Vector3 v)
  {
    float f1 = matrix.m00 * v.x + matrix.m01 * v.y + matrix.m02 * v.z;
    float f2 = matrix.m10 * v.x + matrix.m11 * v.y + matrix.m12 * v.z;
    float f3 = matrix.m20 * v.x + matrix.m21 * v.y + matrix.m22 * v.z;
    x = f1;
    y = f2;
    z = f3;
  }

  /**
   * Adds the translation column m03, m13, m23; the bottom row is never read and no perspective
   * divide is done.
   */
  public final void transformPoint(Matrix4 matrix, Vector3 v)
  {
    float f1 = matrix.m00 * v.x + matrix.m01 * v.y + matrix.m02 * v.z + matrix.m03;
    float f2 = matrix.m10 * v.x + matrix.m11 * v.y + matrix.m12 * v.z + matrix.m13;
    float f3 = matrix.m20 * v.x + matrix.m21 * v.y + matrix.m22 * v.z + matrix.m23;
    x = f1;
    y = f2;
    z = f3;
  }

  public final float dot(Vector3 v)
  {
    return x * v.x + y * v.y + z * v.z;
  }

  public final float length()
  {
    return (float)Math.sqrt(x * x + y * y + z * z);
  }

  public final float distanceSquared(Vector3 v)
  {
    float f1 = x - v.x;
    float f2 = y - v.y;
    float f3 = z - v.z;
    return f1 * f1 + f2 * f2 + f3 * f3;
  }

  /**
   * Stores the normalized cross product; when u and v are nearly parallel (length below 1e-6) it
   * stores a unit vector perpendicular to u instead. Returns the absolute FastMath.approxAtan2 of
   * the cross length and the dot product, the pair whose atan2 is the angle between u and v.
   */
  public final float crossNormalize(Vector3 u, Vector3 v)
  {
    float f1 = u.y * v.z - u.z * v.y;
    float f2 = u.z * v.x - u.x * v.z;
    float f3 = u.x * v.y - u.y * v.x;
    float f4 = (float)Math.sqrt(f1 * f1 + f2 * f2 + f3 * f3);
    if (f4 < 1.0E-06F) {
    	perpendicularTo(u);
    	normalize();
    } else {
        float f5 = 1.0F / f4;
        x = (f1 * f5);
        y = (f2 * f5);
        z = (f3 * f5);
    }
    float f6 = u.dot(v);
    return Math.abs(FastMath.approxAtan2(f4, f6));
  }

  public final void perpendicularTo(Vector3 v)
  {
	  float tmpx, tmpy, tmpz;
    // Zeroes one component and swaps and negates the other two, including the largest, so the
    // result is nonzero for any nonzero v and has zero dot product with it; (0, 0, 2) gives (2, 0,
    // 0).
    switch (v.minAxis()) {
    case 0:
      tmpx = -v.y;
      tmpy = v.x;
      tmpz = 0.0F;
      break;
    case 1:
      tmpx = 0.0F;
      tmpy = -v.z;
      tmpz = v.y;
      break;
    case 2:
      tmpx = v.z;
      tmpy = 0.0F;
      tmpz = -v.x;
      break;
    default:
      throw new IllegalArgumentException();
    }
    x = tmpx;
    y = tmpy;
    z = tmpz;
  }

  /**
   * Returns the index of the component with the largest absolute value, ties going to the higher
   * index; (3, -5, 1) gives 1 and (1, 1, 1) gives 2.
   */
  public final int minAxis()
  {
    float f1 = Math.abs(x);
    float f2 = Math.abs(y);
    float f3 = Math.abs(z);
    if (f1 > f2) {
      if (f1 > f3) {
        return 0;
      }
      return 2;
    }
    if (f2 > f3) {
      return 1;
    }
    return 2;
  }
}
