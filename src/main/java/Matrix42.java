// An orientation: the three axes of a local frame, as columns.
public final class Matrix42 {
    /**
     * The axes are final vectors updated in place; Matrix4.setRotation reads them as the columns
     * of its rotation.
     */
    public final Vector3 axisX = new Vector3(1.0F, 0.0F, 0.0F);
    public final Vector3 axisY = new Vector3(0.0F, 1.0F, 0.0F);
    public final Vector3 axisZ = new Vector3(0.0F, 0.0F, 1.0F);

    public final void set(Matrix42 other) {
        setAxes(other.axisX, other.axisY, other.axisZ);
    }

    public final void setIdentity() {
        axisX.set(1.0F, 0.0F, 0.0F);
        axisY.set(0.0F, 1.0F, 0.0F);
        axisZ.set(0.0F, 0.0F, 1.0F);
    }

    public final void setAxes(Vector3 x, Vector3 y, Vector3 z) {
        axisX.set(x);
        axisY.set(y);
        axisZ.set(z);
    }

    /**
     * Writes the axes into the caller's vectors, in the same x, y, z order that setAxes takes
     * them.
     */
    public final void getAxes(Vector3 x, Vector3 y, Vector3 z) {
        x.set(axisX);
        y.set(axisY);
        z.set(axisZ);
    }
}
