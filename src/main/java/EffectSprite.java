/*
 * Draws a car-style model part with the current texture, plus a glow part drawn with the overlay
 * effect when the render context asks for it. Parts and textures come from the shared Stage the
 * first time render runs. selectTexture swaps between the main texture and an alternate, which
 * defaults to the same texture unless an overlay texture index is set. The animation frame comes
 * from the context's frame counter.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Texture;

public final class EffectSprite extends Renderable {
    public int modelIndex;
    public int glowIndex;
    private int overlayIndex = -1;
    private ModelPart mainPart;
    private ModelPart glowPart;
    private Texture mainTexture;
    private Texture altTexture;
    private Texture activeTexture;

    // A racing car's look: its body and its boost glow, the first and last of its set of model parts.
    public static final EffectSprite forCar(int car) {
        EffectSprite body = new EffectSprite();
        body.modelIndex = Stage.PARTS * car;
        body.glowIndex = Stage.PARTS * car + 2;
        return body;
    }

    public final void selectTexture(boolean alt) {
        activeTexture = alt ? altTexture : mainTexture;
    }

    public final void load() {
        Stage res = Stage.instance;
        mainPart = res.getPart(modelIndex);
        glowPart = res.getPart(glowIndex);
        mainTexture = mainPart.texture;
        altTexture = mainTexture;
        if (overlayIndex != -1) {
            altTexture = res.getTexture(overlayIndex);
        }
        // Ensures activeTexture is non-null before the first render call.
        selectTexture(false);
    }

    @Override
    public final void render(Hit ctx) {
        if (mainPart == null) load();
        Effect3D overlayEffect = null;
        Scene scene = Scene.instance;
        Stage res = Stage.instance;
        // The counter cycles frames 0 to 11 in three groups of four; counter 6 gives 4 * (1 % 3) +
        // 2 = 6, and counter 13 gives 4 * (3 % 3) + 1 = 1.
        int frame = 4 * (ctx.frameCounter / 4 % 3) + ctx.frameCounter % 4;
        Effect3D baseEffect = res.effect;
        FigureLayout layout = scene.getLayout(ctx.placement);
        mainPart.render(0, activeTexture, layout, baseEffect, frame);
        if (ctx.hasOverlay) {
            overlayEffect = res.overlayEffect;
            // The glow pass runs only for contexts with hasOverlay set and reuses the body's
            // texture and layout.
            glowPart.render(64, activeTexture, layout, overlayEffect, frame);
        }
    }
}
