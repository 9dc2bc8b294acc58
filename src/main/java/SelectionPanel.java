// The car picker on the car screen and in the upgrade shop: the chosen car (GameCanvas.carIndex)
// turning on the spot in the chosen colour (GameLoop.colourIndex), drawn through the 3D scene.
public final class SelectionPanel {
    private static final Vector3 eye = new Vector3(0.0F, -7.0F, 3.0F);
    private static final Vector3 centre = new Vector3(0.0F, 0.0F, 0.5F);

    private final int width;
    private final int height;
    private final int x;
    private final int y;
    private final Hit car = new Hit();
    private final Matrix42 turn = new Matrix42();
    private final EffectSprite[] bodies = new EffectSprite[GameCanvas.carCount];
    private int index;
    private long startTime;

    // width, height: the screen's; x, y: the point the car hangs from
    public SelectionPanel(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
    }

    public final void init() {
        car.setMode(1);
        for (int i = 0; i < bodies.length; i++) {
            bodies[i] = EffectSprite.forCar(i);
        }
    }

    public final void show() {
        index = GameLoop.colourIndex;
        startTime = System.currentTimeMillis();
    }

    public final void setColour(int colour) {
        index = colour;
    }

    // A new colour turns the car round from the front again.
    public final void changeColour(int colour) {
        index = colour;
        startTime = System.currentTimeMillis();
    }

    // Left (true) picks the car before, right (false) the car after.
    public final void switchCar(boolean previous) {
        int count = GameCanvas.carCount;
        // Adding count - 1 steps back by one but keeps the sum non-negative, so % stays in
        // 0..count-1. With 4 cars, going back from car 0 gives (0 + 3) % 4 = 3.
        GameCanvas.carIndex = (GameCanvas.carIndex + (previous ? count - 1 : 1)) % count;
        startTime = System.currentTimeMillis();
    }

    public final void update() {
        int chosen = GameCanvas.carIndex;
        // One radian per second since the last restart, so a full turn takes about 6.3 seconds.
        float angle = (System.currentTimeMillis() - startTime) * 0.001F;
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        // A turn about the Z axis only; the car stays upright.
        turn.axisX.set(c, s, 0.0F);
        turn.axisY.set(-s, c, 0.0F);
        car.setOrientation(turn);
        car.renderable = bodies[chosen];
        // Skins come in groups of four per car: car 2 in colour 1 is skin 9.
        car.skin = 4 * chosen + index;

        // Puts the origin back to the screen's corner, so the viewport below is in screen pixels.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        Scene scene = Scene.instance;
        scene.reset();
        // Half the screen wide and an eighth high, centred 20 pixels left of x. On 176 by 220 that
        // is 88 by 27, starting at x - 64.
        int boxWidth = width >> 1;
        int boxHeight = height >> 3;
        scene.setViewport(x - 20 - (boxWidth >> 1), y, boxWidth, boxHeight);
        scene.setClip(x - 20 - (boxWidth >> 1), y, boxWidth, boxHeight);
        scene.setProjection(MathUtil.toRadians(45.0F), 1.0F, 20.0F);
        scene.lookAt(eye, centre, Vector3.UNIT_Z);
        scene.addSprite(car);
        scene.draw();
        // Empties the scene again, so the car is not left in it for whoever draws next.
        scene.reset();
    }
}
