/*
 * Loads resources packed into one file: a two-byte entry count, a four-byte size per entry, then
 * the entry bytes back to back. The constructor reads only this index. getObject loads a single
 * entry on demand by reopening the stream and skipping to its offset. loadAll marks every entry,
 * and loadPending reads all marked, uncached entries in one sequential pass. The decoded object
 * depends on kind: a PartSet for models, a Texture for textures, null otherwise. Errors are caught
 * and yield null entries rather than exceptions.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceTable {
    private String resourcePath;
    private int kind;               // 1 = model, 2 = texture
    private boolean[] loaded;
    private int[] sizes;
    private int[] offsets;
    private Object[] cache;

    public ResourceTable(String path, int kind) {
        this.resourcePath = path;
        this.kind = kind;
        try {
            readIndex();
        } catch (Exception e) {
            // index read failed; object stays empty
        }
    }

    private void readIndex() throws IOException {
        InputStream in = getClass().getResourceAsStream(resourcePath);
        DataInputStream dis = new DataInputStream(in);
        int n = dis.readUnsignedShort();
        loaded = new boolean[n];
        sizes = new int[n];
        offsets = new int[n];
        cache = new Object[n];
        // Data starts after the header; with n = 3 and sizes 10, 0, 5 the offsets are 14, 24 and
        // 24.
        int base = 2 + n * 4;
        int off = 0;
        for (int i = 0; i < n; i++) {
            int size = dis.readInt();
            sizes[i] = size;
            offsets[i] = base + off;
            off += size;
        }
        dis.close();
    }

    public final void loadAll() {
        int n = sizes.length;
        for (int i = 0; i < n; i++) {
            // loaded marks an entry as wanted; loadPending decides by loaded together with an
            // empty cache slot.
            loaded[i] = true;
        }
        loadPending();
    }

    private void loadPending() {
        int n = sizes.length;
        int maxSize = 0;
        for (int i = 0; i < n; i++) {
            if (loaded[i] && cache[i] == null) {
                maxSize = Math.max(maxSize, sizes[i]);
            }
        }
        // With nothing pending, or only zero-size entries pending, the file is never opened.
        if (maxSize == 0) return;

        InputStream in = getClass().getResourceAsStream(resourcePath);
        try {
            skipFully(in, 2 + n * 4);
        } catch (Exception e) {
        }
        // One buffer sized to the largest pending entry is reused for each entry, which is why
        // decodeTexture copies its bytes. An exception ends the pass: entries already decoded stay
        // cached, and the rest stay null for getObject to retry.
        try {
            byte[] buf = new byte[maxSize];
            for (int i = 0; i < n; i++) {
                int size = sizes[i];
                // Zero-size entries occupy no bytes, so they are neither read nor skipped and
                // their slot stays null.
                if (size != 0) {
                    if (loaded[i] && cache[i] == null) {
                        readFully(in, buf, 0, size);
                        cache[i] = decode(i, buf, 0, size);
                        GameCanvas.requestRepaint();
                    } else {
                        // Entries that are not wanted are skipped to keep the stream aligned with
                        // the next entry's start.
                        skipFully(in, size);
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    public final Object getObject(int index) {
        Object o = cache[index];
        if (o != null) return o;
        Object loaded;
        try {
            loaded = loadObject(index);
        } catch (Exception e) {
            loaded = null;
        }
        // A null result is cached too, but because the cache check tests for non-null, the next
        // call tries to load again.
        cache[index] = loaded;
        return loaded;
    }

    private Object loadObject(int index) throws IOException {
        int size = sizes[index];
        // Zero-size entries return null without opening the stream.
        if (size == 0) return null;

        int off = offsets[index];
        InputStream in = getClass().getResourceAsStream(resourcePath);
        skipFully(in, off);
        byte[] buf = new byte[size];
        readFully(in, buf, 0, size);
        in.close();
        Object obj = decode(index, buf, 0, size);
        GameCanvas.requestRepaint();
        return obj;
    }

    private static void skipFully(InputStream in, int bytes) throws IOException {
        while (bytes > 0) {
            int skipped = (int) in.skip(bytes);
            // skip may move fewer bytes than asked, so the loop repeats until the count is used
            // up.
            if (skipped < 0) throw new EOFException();
            bytes -= skipped;
        }
    }

    private static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        // Loops because read may return fewer bytes than requested; end of stream before len bytes
        // raises EOFException.
        if (len < 0) throw new IndexOutOfBoundsException();
        int total = 0;
        while (total < len) {
            int read = in.read(buf, off + total, len - total);
            if (read < 0) throw new EOFException();
            total += read;
        }
    }

    public final Object decode(int index, byte[] data, int off, int len) {
        try {
            switch (kind) {
                case 1:
                    return decodeModel(index, data, off, len);
                case 2:
                    return decodeTexture(index, data, off, len);
                default:
                    return null;
            }
        } catch (Exception e) {
            // Decoding failures and unknown kinds both give null, which callers store as an empty
            // slot.
            return null;
        }
    }

    private Object decodeModel(int index, byte[] data, int off, int len) throws Exception {
        PartSet ps = new PartSet();
        ps.load(data, off, len);
        return ps;
    }

    private Object decodeTexture(int index, byte[] data, int off, int len) throws Exception {
        byte[] copy = new byte[len];
        System.arraycopy(data, off, copy, 0, len);
        Texture tex = new Texture(copy, true);
        return tex;
    }
}
