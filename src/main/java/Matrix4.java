// A 3x4 affine matrix: the columns m*0, m*1, m*2 are the axes, m*3 the translation.
public final class Matrix4 {
    /**
     * Scratch vectors shared by every Matrix4, so one lookAt must finish before another starts.
     */
    private static final Vector3 back = new Vector3();
    private static final Vector3 right = new Vector3();
    private static final Vector3 top = new Vector3();
    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;

    public Matrix4() {
        setIdentity();
    }

    public final void setIdentity() {
        m00 = m11 = m22 = 1.0F;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0.0F;
    }

    public final void setTranslation(float x, float y, float z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    public final void getZAxis(Vector3 out) {
        out.set(m02, m12, m22);
    }

    public final void set(Matrix4 o) {
        m00 = o.m00; m01 = o.m01; m02 = o.m02; m03 = o.m03;
        m10 = o.m10; m11 = o.m11; m12 = o.m12; m13 = o.m13;
        m20 = o.m20; m21 = o.m21; m22 = o.m22; m23 = o.m23;
    }

    // Rotation from the frame's axes, each scaled; the translation stays.
    public final void setRotation(Matrix42 frame, float scale) {
        setColumns(frame.axisX, frame.axisY, frame.axisZ, scale);
    }

    private void setColumns(Vector3 x, Vector3 y, Vector3 z, float scale) {
        m00 = x.x * scale; m10 = x.y * scale; m20 = x.z * scale;
        m01 = y.x * scale; m11 = y.y * scale; m21 = y.z * scale;
        m02 = z.x * scale; m12 = z.y * scale; m22 = z.z * scale;
    }

    // Rotation that undoes the view's rotation, so the local XY plane faces the camera.
    public final void setBillboard(Matrix4 view, float scale) {
        // For a rotation the transpose is its inverse, so copying the view's rotation transposed
        // turns the part back to face the camera. The translation is left as it was.
        m00 = view.m00 * scale; m01 = view.m10 * scale; m02 = view.m20 * scale;
        m10 = view.m01 * scale; m11 = view.m11 * scale; m12 = view.m21 * scale;
        m20 = view.m02 * scale; m21 = view.m12 * scale; m22 = view.m22 * scale;
    }

    // Turns the rotation part about the world Z axis.
    public final void rotateZ(float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float a, b;
        // Each column's old x and y go into a and b before either is written, since both new
        // values need both old ones. With c = 0, s = 1 (a quarter turn) the axis (1, 0) becomes
        // (0, 1).
        a = m00; b = m10; m00 = c * a - s * b; m10 = s * a + c * b;
        a = m01; b = m11; m01 = c * a - s * b; m11 = s * a + c * b;
        a = m02; b = m12; m02 = c * a - s * b; m12 = s * a + c * b;
    }

    // A view matrix: the camera at eye looking at target, its X to the right, Y up, Z towards the eye.
    public final void lookAt(Vector3 eye, Vector3 target, Vector3 up) {
        // back points from target to eye. up must not be parallel to it, or the cross product is
        // zero.
        back.sub(eye, target);
        back.normalize();
        right.crossNormalize(up, back);
        top.cross(back, right);
        m00 = right.x; m01 = right.y; m02 = right.z;
        m10 = top.x; m11 = top.y; m12 = top.z;
        m20 = back.x; m21 = back.y; m22 = back.z;
        // The rows are the camera axes, so each translation is minus that axis dotted with eye.
        // This maps eye to the origin.
        m03 = -right.dot(eye);
        m13 = -top.dot(eye);
        m23 = -back.dot(eye);
    }

    // this = a * b
    public final void mul(Matrix4 a, Matrix4 b) {
        // The results go into locals first, so this may be a or b itself. b's translation is a
        // point, so a's translation is added; the implied fourth row is 0 0 0 1.
        float r00 = a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20;
        float r01 = a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21;
        float r02 = a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22;
        float r03 = a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23 + a.m03;
        float r10 = a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20;
        float r11 = a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21;
        float r12 = a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22;
        float r13 = a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23 + a.m13;
        float r20 = a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20;
        float r21 = a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21;
        float r22 = a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22;
        float r23 = a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23 + a.m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }
}
