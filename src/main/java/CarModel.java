// The traffic car's look: one model part, its texture frame chosen by the sprite's skin.
public final class CarModel extends Renderable {
    public int modelIndex;

    public final void render(Hit hit) {
        Stage stage = Stage.instance;
        ModelPart part = stage.getPart(modelIndex);
        // The sprite's skin picks the texture frame. The pose is this frame's placement.
        part.render(0, part.texture, Scene.instance.getLayout(hit.placement), stage.effect, hit.skin);
    }
}
