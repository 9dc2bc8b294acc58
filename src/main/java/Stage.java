import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Texture;

// The 3D resources: the model table (/m, PartSets of PARTS parts each) and the texture table (/t),
// and the effects the renderables draw with.
public final class Stage {
    public static final Stage instance = new Stage();
    public static final int PARTS = 3;

    public Effect3D effect;
    public Effect3D overlayEffect;
    private ResourceTable models;
    private ResourceTable textures;

    // Loads both tables, from the given paths or the game's own.
    public final void init(String modelPath, String texturePath) {
        // A null path picks the game's own table.
        textures = new ResourceTable(texturePath != null ? texturePath : "/t", 2);
        textures.loadAll();
        models = new ResourceTable(modelPath != null ? modelPath : "/m", 1);
        models.loadAll();
        // No effects are given yet, so both start fresh.
        setup(null, null);
    }

    // Sets the effects for a race, fresh ones where none is given.
    public final void setup(Effect3D effect, Effect3D overlayEffect) {
        this.effect = effect != null ? effect : new Effect3D();
        this.overlayEffect = overlayEffect != null ? overlayEffect : new Effect3D();
    }

    public final ModelPart getPart(int index) {
        // Three parts to a set: part 7 is part 1 of set 2.
        return ((PartSet) models.getObject(index / PARTS)).parts[index % PARTS];
    }

    public final Texture getTexture(int index) {
        return (Texture) textures.getObject(index);
    }
}
