/*
 * Renders a strip of geometry that follows the track from a chosen start point: a central band of
 * flat quads, plus a ribbon of four quads per segment laid across it. setFrame records the start
 * point and segment count and marks the geometry dirty. render rebuilds the geometry through
 * updatePose only while it is dirty, so the track arrays are read once per change rather than on
 * every draw. Vertices are stored as offsets from the start point's integer position, and the
 * transform translates them back. loadData must run before the first render, and its fixed buffers
 * are sized for at most 24 segments.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class MascotRenderer extends Renderable {
   /**
    * Shared by every instance; getSideVector overwrites it for each point, so its components are
    * read into locals before the next call.
    */
   private static final Vector3 scratch = new Vector3();
   /**
    * Receives eight per-point values from getSegmentBounds; reused across calls and instances, so
    * it is copied into locals right after each fill.
    */
   private static final float[] sampleBuffer = new float[8];
   private RacingTrack track;
   /**
    * These hold references to RacingTrack's static position arrays, not copies, so each rebuild
    * reads what the track holds at that moment; indexed by track point.
    */
   private float[] posX;
   private float[] posY;
   private float[] posZ;
   /**
    * Two bytes per track point: the texture row for the first two ribbon quads of a segment, then
    * the row for the last two.
    */
   private byte[] uvData;
   private int[] shades = new int[]{1052688};
   /**
    * A slot is eight vertices (24 ints), forming two quads side by side; frontPolys holds 6 slots
    * and sidePolys 18.
    */
   private int[] sidePolys;
   private int[] frontPolys;
   /**
    * One set of slot UVs read by both the front and side draws, which works because every slot
    * gets identical coordinates.
    */
   private int[] frontUvs;
   private int[] alphas = new int[]{255};
   /**
    * Sixteen vertices (four quads) per segment; ribbonUvs holds the matching sixteen UV pairs.
    */
   private int[] ribbonVerts;
   private int[] ribbonUvs;
   /**
    * frame is the first track point of the strip and frameCount the number of segments; segment k
    * starts at point frame + k.
    */
   private int frame;
   private int frameCount;
   private boolean dirty;
   private Texture textureFront;
   private Texture textureBack;
   /**
    * Integer position of the start point; every vertex is stored as an offset from it.
    */
   private int baseX;
   private int baseY;
   private int baseZ;
   private Matrix4 transform = new Matrix4();

   public MascotRenderer(RacingTrack track) {
      super();
      this.track = track;
   }

   /**
    * Marks the geometry dirty only when a value changes, so repeated calls with the same arguments
    * trigger no rebuild.
    */
   public final void setFrame(int frame, int frameCount) {
      if(this.frame != frame || this.frameCount != frameCount) {
         this.frame = frame;
         this.frameCount = frameCount;
         this.dirty = true;
      }
   }

   public final void loadData() {
      this.posX = RacingTrack.pointX;
      this.posY = RacingTrack.pointY;
      this.posZ = RacingTrack.pointZ;
      this.uvData = RacingTrack.pointSides;
      this.loadTextures();
      this.resetState();
   }

   private void loadTextures() {
      Stage stage;
      // The texture index is 3 plus the current level's flag byte, and both textures are fetched
      // with this same index.
      byte textureOffset = RacingTrack.levelFlags[RacingTrack.currentLevel];
      this.textureFront = (stage = Stage.instance).getTexture(3 + textureOffset);
      this.textureBack = stage.getTexture(3 + textureOffset);
   }

   /**
    * Clears the transform and base, reallocates every buffer and forces a rebuild on the next
    * render.
    */
   private void resetState() {
      this.transform.setIdentity();
      this.baseZ = this.baseY = this.baseX = 0;
      this.allocateBuffers();
      this.allocateRibbon();
      this.dirty = true;
   }

   /**
    * The base must be set before buildFront and buildRibbon run, because both subtract it from
    * every vertex.
    */
   private void updatePose() {
      int point = this.frame;
      this.baseX = Scene.toInt(this.posX[point]);
      this.baseY = Scene.toInt(this.posY[point]);
      this.baseZ = Scene.toInt(this.posZ[point]);
      // The translation comes from the same integers that are subtracted from each vertex, so
      // offset plus translation puts every vertex back at its integer track position.
      float x = Scene.toFloat(this.baseX);
      float y = Scene.toFloat(this.baseY);
      float z = Scene.toFloat(this.baseZ);
      this.transform.setTranslation(x, y, z);
      this.buildFront();
      this.buildRibbon();
   }

   private void allocateBuffers() {
      int polyCount = 0;
      int uvCount = 0;
      int vertexCount = 0;
      // Sizes follow 24 ints per slot: 432 is 18 slots and 144 is 6 slots; 288 is 18 slots of
      // eight two-int UVs.
      this.sidePolys = new int[432];
      this.frontPolys = new int[144];
      this.frontUvs = new int[288];

      // UVs never change after this point, so they are written once here rather than on each
      // rebuild.
      for(int quad = 0; quad < 18; ++quad) {
         this.buildFrontUvs(quad);
      }

   }

   /**
    * Both quads of a slot span u 128..255 and v 192..255. u is 255 on the shared centre edge
    * (vertices 1, 2, 4, 7) and 128 on the outer edges, so the second quad mirrors the first across
    * the centre line.
    */
   private void buildFrontUvs(int quad) {
      int base = 8 * quad;
      int u0 = 0;
      int v0 = 0;
      int u1 = 0;
      int v1 = 0;
      setVertex2D(this.frontUvs, base + 0, 128, 255);
      setVertex2D(this.frontUvs, base + 1, 255, 255);
      setVertex2D(this.frontUvs, base + 2, 255, 192);
      setVertex2D(this.frontUvs, base + 3, 128, 192);
      setVertex2D(this.frontUvs, base + 4, 255, 255);
      setVertex2D(this.frontUvs, base + 5, 128, 255);
      setVertex2D(this.frontUvs, base + 6, 128, 192);
      setVertex2D(this.frontUvs, base + 7, 255, 192);
   }

   private void buildFront() {
      // Reads points frame through frame + max(6, frameCount), since each quad also reads the
      // following point. The front loop runs six times even when frameCount is smaller.
      int segments = this.frameCount;
      int point = this.frame;

      int quad;
      // the first six quads go to the front buffer, the rest to the side buffer
      for(quad = 0; quad < 6; ++quad) {
         this.buildQuads(this.frontPolys, quad, point++);
      }

      // The slot index is quad - 6, so segments past six fill sidePolys from slot 0; its 18 slots
      // hold frameCount up to 24.
      for(quad = 6; quad < segments; ++quad) {
         this.buildQuads(this.sidePolys, quad - 6, point++);
      }

   }

   /**
    * Writes one slot spanning point and point + 1. Vertices 0..3 form the quad from the centre
    * line out to +4 times the side vector, and 4..7 the quad out to -4 times it. The order pairs
    * with buildFrontUvs, so the centre vertices get u = 255.
    */
   private void buildQuads(int[] polys, int quad, int point) {
      int base = 8 * quad;
      this.track.getSideVector(point, scratch);
      int x = Scene.toInt(this.posX[point]) - this.baseX;
      int y = Scene.toInt(this.posY[point]) - this.baseY;
      int z = Scene.toInt(this.posZ[point]) - this.baseZ;
      int dx = Scene.toInt(4.0F * scratch.x);
      int dy = Scene.toInt(4.0F * scratch.y);
      int dz = Scene.toInt(4.0F * scratch.z);
      setVertex3D(polys, base + 0, x + dx, y + dy, z + dz);
      setVertex3D(polys, base + 1, x, y, z);
      setVertex3D(polys, base + 4, x, y, z);
      setVertex3D(polys, base + 5, x - dx, y - dy, z - dz);
      // The far point fills the slots in reverse order (3, 2, 7, 6), so each quad's corners run
      // around its outline.
      ++point;
      this.track.getSideVector(point, scratch);
      x = Scene.toInt(this.posX[point]) - this.baseX;
      y = Scene.toInt(this.posY[point]) - this.baseY;
      z = Scene.toInt(this.posZ[point]) - this.baseZ;
      dx = Scene.toInt(4.0F * scratch.x);
      dy = Scene.toInt(4.0F * scratch.y);
      dz = Scene.toInt(4.0F * scratch.z);
      setVertex3D(polys, base + 3, x + dx, y + dy, z + dz);
      setVertex3D(polys, base + 2, x, y, z);
      setVertex3D(polys, base + 7, x, y, z);
      setVertex3D(polys, base + 6, x - dx, y - dy, z - dz);
   }

   /**
    * 1152 = 24 segments * 16 vertices * 3 ints and 768 = 24 * 16 * 2 UV ints.
    */
   private void allocateRibbon() {
      int vertexCount = 0;
      int uvCount = 0;
      this.ribbonVerts = new int[1152];
      this.ribbonUvs = new int[768];
   }

   /**
    * Positions for all segments come first, then the UVs from uvData. Segment k reads points frame
    * + k and frame + k + 1, so the arrays must reach frame + frameCount.
    */
   private void buildRibbon() {
      int segments = this.frameCount;
      int point = this.frame;

      for(int segment = 0; segment < segments; ++segment) {
         this.buildRibbonSegment(segment, point);
         ++point;
      }

      int uvPoint = this.frame;

      // Quads 0 and 1 use startRow and cover columns 0..1 and 1..2; quads 2 and 3 use endRow and
      // run back over columns 2..1 and 1..0. The dv values keep each quad one texel inside its
      // 32-pixel row, and column 2 edges are pulled in by one texel on u.
      for(int segment = 0; segment < segments; ++segment) {
         byte startRow = this.uvData[2 * uvPoint + 0];
         byte endRow = this.uvData[2 * uvPoint + 1];
         // With startRow 1, this vertex gets v = 128 + 32 * 2 - 1 = 191, and vertex 3 gets v = 128
         // + 32 + 1 = 161.
         this.emitRibbonQuad(16 * segment + 0, 0, startRow + 1, 0, -1);
         this.emitRibbonQuad(16 * segment + 1, 1, startRow + 1, 0, -1);
         this.emitRibbonQuad(16 * segment + 2, 1, startRow + 0, 0, 1);
         this.emitRibbonQuad(16 * segment + 3, 0, startRow + 0, 0, 1);
         this.emitRibbonQuad(16 * segment + 4, 1, startRow + 1, 0, -1);
         this.emitRibbonQuad(16 * segment + 5, 2, startRow + 1, -1, -1);
         this.emitRibbonQuad(16 * segment + 6, 2, startRow + 0, -1, 1);
         this.emitRibbonQuad(16 * segment + 7, 1, startRow + 0, 0, 1);
         this.emitRibbonQuad(16 * segment + 8, 2, endRow + 1, -1, -1);
         this.emitRibbonQuad(16 * segment + 9, 1, endRow + 1, 0, -1);
         this.emitRibbonQuad(16 * segment + 10, 1, endRow + 0, 0, 1);
         this.emitRibbonQuad(16 * segment + 11, 2, endRow + 0, -1, 1);
         this.emitRibbonQuad(16 * segment + 12, 1, endRow + 1, 0, -1);
         this.emitRibbonQuad(16 * segment + 13, 0, endRow + 1, 0, -1);
         this.emitRibbonQuad(16 * segment + 14, 0, endRow + 0, 0, 1);
         this.emitRibbonQuad(16 * segment + 15, 1, endRow + 0, 0, 1);
         ++uvPoint;
      }

   }

   /**
    * Going across the track, vertices are offset along the side vector by sample1, sample0, 4,
    * then -4, -sample4, -sample5, each with its own z lift. So quads 1 and 2 stop at ±4, the same
    * offset buildQuads uses for the central band's outer edges.
    */
   private void buildRibbonSegment(int segment, int point) {
      int base = 16 * segment;
      this.track.getSideVector(point, scratch);
      int x = Scene.toInt(this.posX[point]) - this.baseX;
      int y = Scene.toInt(this.posY[point]) - this.baseY;
      int z = Scene.toInt(this.posZ[point]) - this.baseZ;
      float nx = scratch.x;
      float ny = scratch.y;
      float nz = scratch.z;
      this.track.getSegmentBounds(point, sampleBuffer);
      float sample0 = sampleBuffer[0];
      float sample1 = sampleBuffer[1];
      float sample2 = sampleBuffer[2];
      float sample3 = sampleBuffer[3];
      float sample4 = sampleBuffer[4];
      float sample5 = sampleBuffer[5];
      float sample6 = sampleBuffer[6];
      float sample7 = sampleBuffer[7];
      // Vertices 1 and 4 get the same values, as do 9 and 12, so neighbouring quads share an edge.
      this.emitVertex(base + 0, x, y, z, nx, ny, nz, sample1, sample3);
      this.emitVertex(base + 1, x, y, z, nx, ny, nz, sample0, sample2);
      this.emitVertex(base + 4, x, y, z, nx, ny, nz, sample0, sample2);
      this.emitVertex(base + 5, x, y, z, nx, ny, nz, 4.0F, 0.0F);
      this.emitVertex(base + 8, x, y, z, nx, ny, nz, -4.0F, 0.0F);
      this.emitVertex(base + 9, x, y, z, nx, ny, nz, -sample4, sample6);
      this.emitVertex(base + 12, x, y, z, nx, ny, nz, -sample4, sample6);
      this.emitVertex(base + 13, x, y, z, nx, ny, nz, -sample5, sample7);
      // The far point fills the mirrored slots 3, 2, 7, 6, 11, 10, 15, 14, matching the outline
      // order used in buildQuads.
      ++point;
      this.track.getSideVector(point, scratch);
      x = Scene.toInt(this.posX[point]) - this.baseX;
      y = Scene.toInt(this.posY[point]) - this.baseY;
      z = Scene.toInt(this.posZ[point]) - this.baseZ;
      nx = scratch.x;
      ny = scratch.y;
      nz = scratch.z;
      this.track.getSegmentBounds(point, sampleBuffer);
      sample0 = sampleBuffer[0];
      sample1 = sampleBuffer[1];
      sample2 = sampleBuffer[2];
      sample3 = sampleBuffer[3];
      sample4 = sampleBuffer[4];
      sample5 = sampleBuffer[5];
      sample6 = sampleBuffer[6];
      sample7 = sampleBuffer[7];
      this.emitVertex(base + 3, x, y, z, nx, ny, nz, sample1, sample3);
      this.emitVertex(base + 2, x, y, z, nx, ny, nz, sample0, sample2);
      this.emitVertex(base + 7, x, y, z, nx, ny, nz, sample0, sample2);
      this.emitVertex(base + 6, x, y, z, nx, ny, nz, 4.0F, 0.0F);
      this.emitVertex(base + 11, x, y, z, nx, ny, nz, -4.0F, 0.0F);
      this.emitVertex(base + 10, x, y, z, nx, ny, nz, -sample4, sample6);
      this.emitVertex(base + 15, x, y, z, nx, ny, nz, -sample4, sample6);
      this.emitVertex(base + 14, x, y, z, nx, ny, nz, -sample5, sample7);
   }

   /**
    * Scale moves the vertex along the side vector (nx, ny, nz). The lift is added to z before the
    * Scene.toInt conversion, so it changes only the z coordinate.
    */
   private void emitVertex(int index, int x, int y, int z, float nx, float ny, float nz, float scale, float lift) {
      x += Scene.toInt(scale * nx);
      y += Scene.toInt(scale * ny);
      z += Scene.toInt(scale * nz + lift);
      setVertex3D(this.ribbonVerts, index, x, y, z);
   }

   // texture coordinates: 64-pixel columns, 32-pixel rows starting at v = 128
   private void emitRibbonQuad(int index, int column, int row, int du, int dv) {
      setVertex2D(this.ribbonUvs, index, 0 + 64 * column + du, 128 + 32 * row + dv);
   }

   public final void render(Hit hit) {
      Graphics3D graphics = Scene.graphics;
      Scene current = Scene.current;
      Stage stage = Stage.instance;
      // dirty is cleared before the rebuild, so updatePose runs once per change made through
      // setFrame or resetState.
      if(this.dirty) {
         this.dirty = false;
         this.updatePose();
      }

      Effect3D effect = stage.effect;
      FigureLayout layout = current.getLayout(this.transform);
      // 12 primitives = 6 front slots * 2 quads. The ribbon draws 4 quads per segment and the side
      // band the remaining 2 * (frameCount - 6) quads; for example, frameCount 10 gives 40 ribbon
      // quads and 8 side quads.
      graphics.renderPrimitives(this.textureFront, 0, 0, layout, effect, ModelPart.COMMAND, 12, this.frontPolys, Renderable.EMPTY, this.frontUvs, this.shades);
      graphics.renderPrimitives(this.textureBack, 0, 0, layout, effect, ModelPart.COMMAND, 4 * this.frameCount, this.ribbonVerts, Renderable.EMPTY, this.ribbonUvs, this.alphas);
      // Submits the front band and the ribbon before the side band is drawn.
      graphics.flush();
      graphics.renderPrimitives(this.textureFront, 0, 0, layout, effect, ModelPart.COMMAND, 2 * this.frameCount - 12, this.sidePolys, Renderable.EMPTY, this.frontUvs, this.shades);
   }
}
