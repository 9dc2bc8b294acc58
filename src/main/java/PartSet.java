import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// A model entry of the model table: its parts. Each part is: texture index (byte), quad count (byte),
// then per quad corner x, y, z (shorts, renderer units) and u, v (unsigned bytes), then the frame
// count (byte) and per frame the u, v offset (unsigned bytes) added to every corner.
public final class PartSet {
    public ModelPart[] parts;

    public final void load(byte[] data, int offset, int length) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
        // The counts are signed bytes, so they must stay within 0..127. A negative count makes the
        // array allocation throw.
        parts = new ModelPart[in.readByte()];
        for (int p = 0; p < parts.length; p++) {
            ModelPart part = new ModelPart();
            part.texture = Stage.instance.getTexture(in.readByte());
            // Four corners per quad: 2 quads give 8 corners, 24 vertex ints and 16 uv ints.
            int corners = 4 * in.readByte();
            part.quadCount = corners / 4;
            part.vertices = new int[3 * corners];
            int[] uv = new int[2 * corners];
            for (int c = 0; c < corners; c++) {
                Renderable.setVertex3D(part.vertices, c, in.readShort(), in.readShort(), in.readShort());
                Renderable.setVertex2D(uv, c, in.readUnsignedByte(), in.readUnsignedByte());
            }
            part.frames = new int[in.readByte()][];
            for (int f = 0; f < part.frames.length; f++) {
                int du = in.readUnsignedByte();
                int dv = in.readUnsignedByte();
                // Each frame is a full copy of the base u, v shifted by that frame's offset, with
                // no wrap. u 250 with du 10 gives 260.
                int[] frame = new int[uv.length];
                for (int c = 0; c < corners; c++) {
                    Renderable.setVertex2D(frame, c, uv[2 * c] + du, uv[2 * c + 1] + dv);
                }
                part.frames[f] = frame;
            }
            parts[p] = part;
        }
        in.close();
    }
}
