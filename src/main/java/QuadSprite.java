/*
 * Draws one textured quad placed by the layout built from the hit's transform. Its corners lie at
 * plus and minus scaleX along the pose's X axis and plus and minus scaleY along its Y axis. Its
 * texture coordinates cover the pixel rectangle given to setBounds. Geometry and UVs are built
 * only in loadTexture, which render calls on first use, so bounds, pose and scale must be set
 * before that; later changes take effect only after another loadTexture call.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class QuadSprite extends Renderable {
   /**
    * Static scratch vectors shared by all instances; buildOutline reuses them for the pose axes.
    */
   private static Vector3 corner0 = new Vector3();
   private static Vector3 corner1 = new Vector3();
   private static Vector3 corner2 = new Vector3();
   private static Vector3 scratchVec = new Vector3();
   public int textureIndex;
   private int originX;
   private int originY;
   private int width;
   private int height;
   private Matrix42 pose;
   private float scaleX;
   private float scaleY;
   private com.mascotcapsule.micro3d.v3.Texture texture;
   private int[] textureCoords;
   private int[] outlineVerts;

   public QuadSprite() {
      super();
      this.pose = new Matrix42();
      this.scaleX = this.scaleY = 1.0F;
   }

   public final void setBounds(int originX, int originY, int width, int height) {
      this.originX = originX;
      this.originY = originY;
      this.width = width;
      this.height = height;
   }

   public final void setPose(Matrix42 pose) {
      this.pose.set(pose);
   }

   public final void setScale(float scaleX, float scaleY) {
      this.scaleX = scaleX;
      this.scaleY = scaleY;
   }

   public final void loadTexture() {
      this.texture = Stage.instance.getTexture(this.textureIndex);
      this.buildOutline();
   }

   public final void render(Hit hit) {
      // A null texture means loadTexture has not run yet, so the vertex and UV arrays are also
      // still unbuilt.
      if(this.texture == null) {
         this.loadTexture();
      }

      Graphics3D graphics = Scene.graphics;
      Scene current = Scene.current;
      Stage stage = Stage.instance;
      hit.bindTexture(hit.textureSlot);
      Effect3D effect = stage.effect;
      FigureLayout layout = current.getLayout(hit.transform);
      graphics.renderPrimitives(this.texture, 0, 0, layout, effect, 67121168, 1, this.outlineVerts, Renderable.EMPTY, this.textureCoords, Renderable.EMPTY);
   }

   private void buildOutline() {
      this.textureCoords = new int[8];
      this.outlineVerts = new int[12];
      Vector3 axisX = corner0;
      Vector3 axisY = corner1;
      Vector3 axisZ = corner2;
      this.pose.getAxes(axisX, axisY, axisZ);
      // Corners go (-,-), (+,-), (+,+), (-,+) around the quad and pair with the UVs left-bottom,
      // right-bottom, right-top, left-top, so the -Y edge takes the larger v.
      this.setCorner(this.outlineVerts, 0, axisX, axisY, axisZ, -1.0F, -1.0F);
      this.setCorner(this.outlineVerts, 1, axisX, axisY, axisZ, 1.0F, -1.0F);
      this.setCorner(this.outlineVerts, 2, axisX, axisY, axisZ, 1.0F, 1.0F);
      this.setCorner(this.outlineVerts, 3, axisX, axisY, axisZ, -1.0F, 1.0F);
      int left = this.originX;
      // Bounds are inclusive pixel edges: origin (0, 0) with size 64 by 32 gives u 0..63 and v
      // 0..31.
      int bottom = this.originY + this.height - 1;
      int right = this.originX + this.width - 1;
      int top = this.originY;
      setVertex2D(this.textureCoords, 0, left, bottom);
      setVertex2D(this.textureCoords, 1, right, bottom);
      setVertex2D(this.textureCoords, 2, right, top);
      setVertex2D(this.textureCoords, 3, left, top);
   }

   /**
    * Combines axisX scaled by scaleX * signX with axisY scaled by scaleY * signY, then stores each
    * component through Scene.toInt as three ints at 3 * corner.
    */
   private void setCorner(int[] verts, int corner, Vector3 axisX, Vector3 axisY, Vector3 axisZ, float signX, float signY) {
      Vector3 point;
      (point = scratchVec).scale(axisX, this.scaleX * signX);
      point.scaleAdd(axisY, this.scaleY * signY, point);
      verts[3 * corner + 0] = Scene.toInt(point.x);
      verts[3 * corner + 1] = Scene.toInt(point.y);
      verts[3 * corner + 2] = Scene.toInt(point.z);
   }
}
