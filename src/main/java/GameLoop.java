import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop implements Runnable
{
  public static GameLoop instance;
  private Thread thread;
  private static boolean paused;
  private static boolean running;
  private GameCanvas canvas;
  private int lastTime;
  public static int gameTime;
  public static int frameDelta; // delta time for frame (ms)
  public static float frameSeconds; // delta time for frame (secs)
  private int savedTime;
  public int keys;
  private int pendingAction;
  private int screenWidth,
              screenHeight;

  public RacingTrack track;

  public static Scene painter;

  // stats
  public static int STAT_COUNT = 4;

  public static byte[] upgrades =
  {
    0x01, 0x00,
    0x01, 0x00,
    0x01, 0x01,
    0x00, 0x00,
    0x00, 0x00,
    0x01, 0x01
  };
  public static byte[] defaultUpgrades =
  {
    0x01, 0x00,
    0x01, 0x00,
    0x01, 0x01,
    0x00, 0x00,
    0x00, 0x00,
    0x01, 0x01
  };

  public static int hudVel;

  private static int barLength, // width of speed bar image
                     barBreadth; // width of damage bar image
  public static int offsetX,
                    offsetY,
                    viewWidth,
                    menuY;
  public static int positionBonus,
                    pickupBonus;
  public static int bonusStars,
                    bonusMedals,
                    bonusTrophies,
                    perfectBonus;
  public static int startCoins; // coins at the start of the race, given back when it is retried

  public static int spareA,
                    spareB,
                    spareC,
                    spareD;
  public static int colourIndex;
  public static boolean championshipWon = false;
  private boolean showTimer = true;
  public static int dirtyFlags;
  public static int acceleration = 80; // default
  public static int topSpeed = 112; // default

  // standings points and score bonuses (times 10) by place
  public static final byte[] placePoints = new byte[]
    {10, 5, 2, 0},
                 placeBonuses = new byte[]
    {50, 20, 10, 0};

  private int armour;

  // names (stats)
  public static final String[] labels = new String[STAT_COUNT];

  // player
  public byte[] scoreOrder; // [4]
  public static byte playerStanding;

  // constants
  public int hudTop,
             iconWidth, iconHeight,
             centerX,
             iconY,
             barLeft, barRight,
             hudBarY;

  // clip area (race)
  public static int clipX, clipY, clipWidth, clipHeight;
  // viewport of game (race)
  public static int areaX, areaY, areaWidth, areaHeight;

  public boolean loaded; // game ready?
  public static boolean wrecked;
  private boolean updating;

  // standings
  public byte[] rankOrder; // [4]

  // timing
  public long totalTime,
              startTime;

  public static int baseTime;
  private boolean locked;

  // text message
  public String currentText,
                textLines[];
  private int textOffset,
              textHeight;
  public Image headerImage;

  public static int drawOffset = 0; // grows with each drawn bar or panel
  private int flashX, flashY,
              flashFrame,
              flashStartTime;


// initialize renderer
public GameLoop( final GameCanvas canvas )
{
  textHeight = -1;
  flashFrame = -1;

  loaded = false;
  this.canvas = canvas;
  rankOrder = new byte[STAT_COUNT];
}


/**
 * Destroy renderer and show results of game.
 *
 * @param resultType Result type:
 * 0x00 = show results with scores (unless the final place is 4)
 * 0x01 = show results without scores
 */
public final void stopGame( final int resultType )
{
  // clear old values
  if( thread == null )
    return;

  textLines = null;
  thread = null;
  loaded = false;
  pendingAction = resultType;

  if( pendingAction == 1 )
    showResults( false );
  else if( pendingAction == 0 )
  {
    // A fourth-place finish never shows scores.
    if( Player2.finalPlace != 4 )
      showResults( true );
    else
      showResults( false );
  }

  try
  {
    Thread.sleep( 200 );
  }
  catch( final Exception err )
  {
  }
}


/**
 * Start renderer
 */
public final void start()
{
  // create new thread for game
  thread = new Thread( this );
  thread.start();
}


private static int now()
{
  // The millisecond clock is cut to int, so it wraps. All uses take differences of two readings,
  // and those stay correct across the wrap as long as the gap is under about 24 days.
  return( (int)System.currentTimeMillis() );
}


/**
 * Continue simulation
 */
public final void resume()
{
  keys = 0;

  // While text is shown, the span since loadText set startTime is not yet added. startTime 0 means
  // nothing is pending.
  if( (startTime > 0) && (textLines == null) )
  {
    totalTime += baseTime - startTime;
    startTime = 0;
  }

  gameTime = savedTime;
  // Restarting the reference here keeps the paused span out of the next frameDelta.
  lastTime = now();
  paused = false;
}


/**
 * Pause simulation
 */
public final void pause()
{
  paused = true;
  keys = 0;
  savedTime = gameTime;
}


/**
 * Main loop
 */
public final void run()
{
  loaded = false;

  GameCanvas.requestRepaint();

  try
  {
    // wait until a previous game loop has finished
    while( running )
      Thread.sleep( 200 );

    GMIDlet.stopSound();

    // This static flag allows only one loop to run. A new loop waits above until the previous one
    // has released its resources and cleared it.
    running = true;

    instance = this;

    // reset time
    lastTime = now();
    savedTime = 0;
    gameTime = 0;

    initGame();
    GameCanvas.instance.setCurrentScreen( null, 0 );

    // wait for setup to complete
    while( Screen.active != null )
      Thread.sleep( 200 );

    GMIDlet.playSound( 1 );
    loaded = true;

    // stopGame ends the loop by setting thread to null.
    while( thread != null )
    {
      final int frameStart = now();
      if( !paused )
      {
        canvas.repaint();
        canvas.serviceRepaints();
      }

      // try to keep a more or less steady framerate: sleep what is left of this frame's 125 ms.
      final int idleMillis = 125 - ( now() - frameStart );

      if( idleMillis > 0 )
        Thread.sleep( Math.min( 125, idleMillis ) );
      else
        Thread.sleep( 1 ); // sleep at least 1 ms
    }
  }
  catch( final Exception err )
  {
  }

  loaded = false;
  releaseResources();

  Thread.yield();

  running = false;
}


/**
 * Handle a key that has been pressed
 *
 * @param key Keycode of key pressed (as defined by Canvas)
 */
public final void keyPressed( final int key )
{
  // Input is ignored while paused. While locked, only keys for a shown text get through.
  if( paused || (locked && (textLines == null)) )
    return;

  keys |= keyToBit( key );

  if( key == Canvas.KEY_NUM0 )
    RacingTrack.slowMotion = !RacingTrack.slowMotion;
}


/**
 * Handle a key that has been released
 *
 * @param key Keycode of key released (as defined by Canvas)
 */
public final void keyReleased( final int key )
{
  if( paused || (locked && (textLines == null)) )
    return;

  keys &= ~keyToBit( key );
}


private int keyToBit( final int key )
{
  // Keys configured in buffer are matched first. The keypad keys 5, 4, 6, 2 and 8 then map to the
  // same five bits.
  if( key == GMIDlet.buffer[ 9 ] )
    return 2;
  else if( key == GMIDlet.buffer[ 10 ] )
    return 4;
  else if( key == GMIDlet.buffer[ 7 ] )
    return 8;
  else if( key == GMIDlet.buffer[ 8 ] )
    return 16;
  else if( key == GMIDlet.buffer[ 3 ] )
    return 1;

  switch( key )
  {
    case Canvas.KEY_NUM5:
      return 1;
    case Canvas.KEY_NUM4:
      return 2;
    case Canvas.KEY_NUM2:
      return 8;
    case Canvas.KEY_NUM8:
      return 16;
    case Canvas.KEY_NUM6:
      return 4;
  }

  return 0;
}


// GAME FUNCTIONS

/**
 * Initialize game
 */
private void initGame()
{
  painter = Scene.instance;
  painter.reset();
  painter.setViewport( areaX, areaY, areaWidth, areaHeight );
  painter.setClip( clipX, clipY,
                   clipWidth, clipHeight );
  Scene.time = gameTime;
  Stage.instance.setup( null, null );
  // Saved before the race so a retry can give these coins back.
  startCoins = Player2.coins;

  if( track == null )
    track = new RacingTrack();

  // This is skipped right after an autosave was loaded. The flag is cleared next, so later races
  // merge again.
  if( !GameCanvas.autosaveLoaded )
    addBoughtLevels();

  GameCanvas.autosaveLoaded = false;

  // load level
  try
  {
    track.loadLevel( GameCanvas.levelIndex );
  }
  catch( final Exception err )
  {
  }

  setupCar();
  track.reset();
}


/**
 * De-initialize game
 */
private void releaseResources()
{
  Scene.instance.reset();
}


private void initUpdateTimer()
{
  // get time difference
  final int timeNow = now();
  final int frameTime = timeNow - lastTime;
  lastTime = timeNow;
  // get delta time for frame
  frameDelta = MathUtil.clamp( frameTime, 0, 125 );
  // slow motion ('0') runs the race at half speed
  if( RacingTrack.slowMotion )
    frameDelta >>= 1;
  // get total elapsed time
  gameTime += frameDelta;
  // set time scale for frame
  frameSeconds = frameDelta * 0.001f;
}


private void updateAll()
{
  // set global time for this frame
  Scene.time = gameTime;

  // update game objects
  painter.update();
  track.update();
}


public final synchronized void renderFrame()
{
  if( !loaded || paused ) return;

  // synchronized does not stop the same thread from re-entering, so this flag blocks a nested call
  // made during the update.
  if( updating ) return;
  updating = true;

  // initialize update timer
  initUpdateTimer();
  // update everything
  updateAll();

  // The update may have ended or paused the game, so nothing is drawn for this frame.
  if( !loaded || paused )
  {
    updating = false;
    return;
  }

  // draw background
  track.fillScreenRect( areaX, areaY, areaWidth,
                           (areaHeight * 2) / 3 );

  // draw game objects
  painter.draw();

  // draw head-up display
  drawHud();

  // draw flash
  if( flashFrame != -1 )
    drawFlash();

  updating = false;
}

public static final void drawBar( final int x, final int y, final int width, final int height,
                           final int lineColor, final int fillColor )
{
  GameCanvas.saveClip();

  // The extra pixel keeps the right and bottom edges inside the clip.
  GMIDlet.graphics.setClip( x, y, width + 1, height + 1 );

  // draw background
  GMIDlet.graphics.setColor( fillColor );
  GMIDlet.graphics.fillRect( x, y + 2, width, height );

  // draw highlights
  GMIDlet.graphics.setColor( lineColor );
  GMIDlet.graphics.drawLine( x + 4, y + 3, x + width - 7, y + 3 );
  GMIDlet.graphics.drawLine( x + 4, y + 2 + height - 2,
    x + width - 7, y + 2 + height - 2 );

  drawOffset += 12;

  GameCanvas.restoreClip();
}


public static final void drawPanel( final int x, final int y, final int width,
                                    final int height, final int color, final int color2 )
{
  int panelHeight = drawOffset;
  // The lower border follows drawOffset, so it moves down 12 px per call until it reaches height.
  if( panelHeight > height )
    panelHeight = height;

  // draw panel border
  GameCanvas.setGrid( x, y, width, 92 );
  GMIDlet.graphics.setClip( 0, 0, GameCanvas.instance.getWidth(),
                        GameCanvas.instance.getHeight() );

  GMIDlet.graphics.setColor( color );
  GMIDlet.graphics.drawLine( x + 2, y + 1,
                         x + width - 3, y + 1 );
  GMIDlet.graphics.drawLine( x + 2, y + panelHeight - 1,
                         x + width - 3, y + panelHeight - 1 );

  drawOffset += 12;
}


/**
 * Load user state from saved values. Values must be read in same order
 * as writeState() writes them.
 *
 * @param input Input stream that contains values, or null for defaults
 */
public static final void readState( final DataInputStream input )
  throws IOException
{
  // A null stream resets only the score, play time and stats. Other fields keep their current
  // values.
  if( input == null )
  {
    GameCanvas.careerScore     = 0;
    GameCanvas.totalPlayTime = System.currentTimeMillis();

    for( int i = 0; i < STAT_COUNT; i++ )
      GameCanvas.statValues[i] = 0;
  }
  else
  {
    GameCanvas.loadedLang = input.readShort();
    GameCanvas.careerScore    = input.readLong();
    GameCanvas.levelIndex    = input.readByte();
    GameCanvas.totalPlayTime = input.readLong();
    GameCanvas.carIndex          = input.readByte();
    colourIndex       = input.readByte();
    Player2.score   = input.readInt();

    for( int i = 0; i < STAT_COUNT; i++ )
      GameCanvas.statValues[i] = input.readInt();

    // Only the current car's four upgrade bytes are stored, so carIndex must be read before this.
    // Index 0..3 hold the handling, engine, boost and armour levels, as used by computeStat.
    final int index = GameCanvas.carIndex * 4;
    for( int i = 0; i < 4; i++ )
      upgrades[index + i] = input.readByte();
  }
}


/**
 * Save state values. The values MUST be read back in the same order
 * as written (see readState()).
 *
 * @param output Output stream that receives the values
 */
public static final void writeState( final DataOutputStream output )
  throws IOException
{
  // readSaveInfo reads only this short and the following long and then skips the rest. Any change
  // to the field layout here must be made in readState and readSaveInfo too.
  output.writeShort( GameCanvas.loadedLang ); // NOTE: write this one first!
  output.writeLong( GameCanvas.careerScore );
  output.writeByte( GameCanvas.levelIndex );
  output.writeLong( GameCanvas.totalPlayTime );
  output.writeByte( GameCanvas.carIndex );
  output.writeByte( colourIndex );
  output.writeInt( Player2.score );

  for( int i = 0; i < STAT_COUNT; i++ )
    output.writeInt( GameCanvas.statValues[i] );

  final int index = GameCanvas.carIndex * 4;

  for( int i = 0; i < 4; i++ )
    output.writeByte( upgrades[index + i] );

  // Each level's description sits at an even index of levelDescs. readState does not read it;
  // readSaveInfo does.
  output.writeUTF( GameCanvas.levelDescs[ GameCanvas.levelIndex << 1 ] );
}


/**
 * Read save information (level description, career score) from a saved game.
 * Used to show the information when saved games are listed.
 *
 * @param input Input stream that contains values
 * @param output Output array that receives the information strings (index 0 and 1)
 * @return Language stored in the saved game
 */
public static final int readSaveInfo( final DataInputStream input, final String[] output )
  throws IOException
{
  final short lang = input.readShort();
  final long careerScore = input.readLong();
  input.readByte(); // level index
  input.readLong(); // total play time
  input.readByte(); // car index
  input.readByte(); // colour index
  input.readInt(); // score

  // 16 bytes for the four int stats and 4 for the upgrade bytes, to reach the level description
  // written last by writeState.
  input.skipBytes( STAT_COUNT * 4 ); // skip stats
  input.skipBytes( 4 ); // skip the car's upgrades

  // read level description
  output[ 0 ] = input.readUTF();
  output[ 1 ] = GameCanvas.strings[ 32 ] + ": " + careerScore;

  return lang;
}


/**
 * Setup game layout based on screen and image sizes.
 */
public final void setupLayout( final int itemWidth, int menuHeight, final int cameraWidth )
{
  // calculate required offsets for elements
  screenWidth = canvas.getWidth();
  screenHeight = canvas.getHeight();

  // fetch icon sizes
  iconWidth = GMIDlet.images[ 8 ].getWidth();
  iconHeight = GMIDlet.images[ 8 ].getHeight();

  // set vertical constants
  hudTop = screenHeight - iconHeight;
  centerX = screenWidth >> 1;
  iconY = screenHeight - (iconHeight >> 1);

  // set bar constants
  barLeft = centerX - (iconWidth >> 1);
  barRight = centerX + (iconWidth >> 1);

  hudBarY = hudTop;

  // set viewport and clipping
  areaX = 0;
  areaY = 0;
  areaWidth = screenWidth;
  areaHeight = hudTop;

  clipX = 0;
  clipY = 0;
  clipWidth = screenWidth;
  clipHeight = screenHeight;

  viewWidth = itemWidth;
  menuY = menuHeight - offsetY;

  // cache image lengths (for progress bars)
  barLength = GMIDlet.getImageWidth( 5 );
  barBreadth = GMIDlet.getImageWidth( 6 );
  GMIDlet.getImageHeight( 5 );

  // enable display fields
  dirtyFlags = 0x13;
  acceleration = 80; // default
  topSpeed = 112; // default

  hudVel = Player2.score;

  wrecked = false;
}


/**
 * Calculate the car's stats from its upgrades and pass them
 * to the player setup.
 */
private void setupCar()
{
  final int handling = computeStat( 0, false );
  final int boostStat = computeStat( 2, false );
  final int armourStat = computeStat( 3, false );
  final int boost = (100 * boostStat) / 100;
  armour = (100 * armourStat) / 100;

  // Bit 1 is set for more than seven upgrade levels and bit 2 after a championship win.
  int flags = 0;
  if( manyUpgrades() )
    flags = 1;
  if( championshipWon )
    flags |= 2;

  if( GameCanvas.newGameMode )
  {
    final int engine = computeStat( 1, false );
    // This scales the current value, not a constant, so it relies on setupLayout having restored
    // 80 and 112 first. For example, engine 90 gives topSpeed 112*90/100 = 100 and acceleration
    // 72.
    topSpeed = (topSpeed * engine) / 100;
    acceleration = (acceleration * engine) / 100;
  }
  else
  {
    acceleration = (acceleration * RacingTrack.statScales[0]) / 100;
    topSpeed = (topSpeed * RacingTrack.statScales[1]) / 100;
  }

  Player2.setup( flags, GameCanvas.carIndex, colourIndex, armour, boost,
           topSpeed, acceleration, handling );
}


// more than seven upgrade levels on the chosen car
public static final boolean manyUpgrades()
{
  final int levels = GameCanvas.upgradeCount();
  if( levels > 7 )
    return true;
  return false;
}


private static int computeStat( final int index, final boolean alternate )
{
  final int dataIndex = GameCanvas.carIndex * 4;

  // base value plus one fifth of the remaining percentage per upgrade level
  final int baseValue = GameCanvas.baseStats[ index ];
  // Each upgrade level adds a fifth of the gap to 100, with integer division. For example, base 60
  // gives steps of 8, so level 2 gives 76 and level 5 gives 100. Base 62 gives steps of 7, so
  // level 5 gives only 97. The alternate form counts levels down from 5.
  final int percentual = (100 - baseValue) / 5;

  if( alternate )
    return baseValue + (percentual * (5 - upgrades[ dataIndex + index ]));
  else
    return baseValue + (percentual * upgrades[ dataIndex + index ]);
}


/** render the HUD (Head-Up Display) **/
public final void drawHud()
{
  // draw text message
  if( textLines != null )
  {
    final int drawX = viewWidth >> 1;

    // set translation
    GMIDlet.graphics.translate( offsetX - GMIDlet.graphics.getTranslateX(),
                           offsetY - GMIDlet.graphics.getTranslateY() );

    // At most six lines show at once, starting at textOffset.
    final int len = Math.min( textLines.length - textOffset, 6 );

    // calculate height of text box
    if( textHeight < 0 )
    {
      // For example, line height 12 with six lines gives 14*6+4 = 88.
      textHeight = (GMIDlet.getLineHeight( 2 ) + 2) * len + 4;

      if( headerImage != null )
        textHeight += headerImage.getHeight() + 8;
    }

    // Places the box a quarter of the way down the space above menuY.
    final int textY = (menuY - textHeight) >> 2;
    int drawY = 2 + (textY + 4);

    // draw background
    drawBar( 4, textY, viewWidth - 8, textHeight,
             0x545F62, 0x141F20 );

    // clip to text area
    GMIDlet.graphics.setClip( 0, textY, viewWidth, textHeight );

    // drawBar adds 12 each frame and loadText resets it to 0, so the text waits until enough
    // frames have passed. For example, a box 88 high shows text on the eighth frame (96 >= 88).
    if( drawOffset >= textHeight ) // box fully shown, draw text on top
    {
      if( headerImage != null ) // image always centered horizontally
      {
        GMIDlet.drawImage( headerImage, drawX, drawY,
                         Graphics.TOP | Graphics.HCENTER );
        drawY += headerImage.getHeight() + 8;
      }

      for( int i = textOffset; i < textOffset + len; i++ )
      {
        GMIDlet.drawString( 2, textLines[i], 8, drawY, Graphics.TOP | Graphics.LEFT );
        drawY += GMIDlet.getLineHeight( 2 ) + 2;
      }

      // scroll arrows
      final int arrowX = viewWidth - 4 - GMIDlet.getImageWidth( 3 );

      if( textOffset > 0 )
        GMIDlet.drawImageFrame( 3, arrowX, textY + 2, 1, 2, 0, 0 );

      // The down arrow appears only while more than six lines remain from textOffset.
      if( textOffset < textLines.length - 6 )
        GMIDlet.drawImageFrame( 3, arrowX,
                              textY + textHeight - 2 - (GMIDlet.getImageHeight( 3 ) >> 1),
                              1, 3, 0, 1 );
    }
  }

  // draw rest of HUD
  if( showTimer )
  {
    GMIDlet.graphics.translate( -GMIDlet.graphics.getTranslateX(),
                           -GMIDlet.graphics.getTranslateY() );
    GMIDlet.graphics.setClip( 0, 0, screenWidth, screenHeight );
    // Boosts are redrawn every frame whatever else is dirty.
    dirtyFlags |= 0x20;

    boolean drawRegions = true;
    GMIDlet.graphics.setColor( 0 );
    GMIDlet.graphics.setClip( 0, hudTop, screenWidth, iconHeight );

    // draw HUD background
    if( (dirtyFlags & 0x01) != 0 )
    {
      int tileCount = 0;
      final int tileWidth = GMIDlet.getImageWidth( 18 );

      // number of tiles needed to fill the sides of the HUD
      if( barLeft > 0 )
      {
        final int tiles = barLeft / tileWidth;
        // This is a rounded-up division. For example, barLeft 50 and tile width 16 give 4 tiles.
        // The right side reuses the count because barRight mirrors barLeft around centerX.
        tileCount = (barLeft % tileWidth) > 0 ? tiles + 1 : tiles;
      }

      for( int i = 0; i < tileCount; i++ )
      {
        GMIDlet.drawImageAt( 18, 0 + (i * tileWidth), hudBarY, 0 );
        GMIDlet.drawImageAt( 18, barRight + (i * tileWidth), hudBarY, 0 );
      }

      GMIDlet.graphics.drawImage( GMIDlet.images[ 8 ], centerX, iconY, Graphics.HCENTER | Graphics.VCENTER );
      if( GMIDlet.buffer[ 0 ] == GMIDlet.buffer[ 11 ] )
        GMIDlet.graphics.drawImage( GMIDlet.images[ 9 ], 12, screenHeight, Graphics.HCENTER | Graphics.BOTTOM );
      else
        GMIDlet.graphics.drawImage( GMIDlet.images[ 9 ], (screenWidth - 12), screenHeight, Graphics.HCENTER | Graphics.BOTTOM );

      drawRegions = false; // background already drawn
      // A fresh background wipes every field, so all field bits are set. drawRegions is false, so
      // patches of images[8] are not redrawn under them.
      dirtyFlags |= 0x3e;
    }

    // Forces the box height to be recomputed next frame, so changes to textOffset or headerImage
    // take effect.
    textHeight = -1;

    // draw speed bar
    if( (dirtyFlags & 0x08) != 0 )
    {
      // topSpeed must be non-zero. For example, reading 56 of 112 on a 50 px bar shows the
      // right-hand 25 px.
      final int curWidth = (Player2.speedReading * barLength) / topSpeed;
      final int otherWidth = barLength - curWidth;

      if( drawRegions )
      {
        GMIDlet.graphics.drawRegion( GMIDlet.images[ 8 ],
                                   77, 12, 51, 7, 0,
                                   77 + barLeft, 12 + hudTop + 1,
                                   0x00 );
      }

      GMIDlet.graphics.setClip( 76 + otherWidth + barLeft, hudTop + 12,
                              50 - otherWidth, 7 );
      GMIDlet.drawImageAt( 5, 76 + barLeft, hudTop + 12,
             Graphics.TOP | Graphics.LEFT );
      GMIDlet.graphics.setClip( 0, hudBarY, screenWidth, iconHeight );
    }

    // draw damage bar
    if( (dirtyFlags & 0x04) != 0 )
    {
      // armour must be non-zero. For example, damage 30 with armour 120 leaves 75% of the bar.
      final int hudWidth = ((100 - ((100 * Player2.damage) / armour)) * barBreadth) / 100;
      final int otherWidth = barBreadth - hudWidth;

      if( drawRegions )
      {
        GMIDlet.graphics.drawRegion( GMIDlet.images[ 8 ],
                                   76, 3,
                                   50, 7, 0,
                                   76 + barLeft, 3 + hudBarY + 1,
                                   0x00 );
      }

      GMIDlet.graphics.setClip( 76 + otherWidth + barLeft, 3,
                              50 - otherWidth, hudTop + 7 );
      GMIDlet.drawImageAt( 6, 76 + barLeft, hudTop + 3,
             Graphics.TOP | Graphics.LEFT );
      GMIDlet.graphics.setClip( 0, hudBarY, screenWidth, iconHeight );
    }

    // draw speed value
    if( (dirtyFlags & 0x08) != 0 )
    {
      GMIDlet.graphics.setClip( 0, 0, screenWidth, screenHeight );
      GMIDlet.drawNumber( 4, (Player2.speedReading * 3), 3,
                        (barRight - 23),
                        (hudTop + 12) + 0,
                        0,
                        false );
      GMIDlet.graphics.setClip( 0, hudBarY, screenWidth, iconHeight );
    }

    // draw race position
    if( (dirtyFlags & 0x10) != 0 )
    {
      if( drawRegions )
      {
        GMIDlet.graphics.drawRegion( GMIDlet.images[ 8 ],
                                   49, 4,
                                   10, 9, 0,
                                   49 + barLeft, 4 + hudBarY,
                                   0x00 );
      }

      GMIDlet.drawImageFrame( 4, barLeft + 49, hudBarY + 4,
                        11, 1, Player2.place, 0 );
    }

    // draw score
    if( (dirtyFlags & 0x02) != 0 )
    {
      GMIDlet.graphics.setClip( 0, 0, screenWidth, screenHeight );

      if( drawRegions )
      {
        GMIDlet.graphics.drawRegion( GMIDlet.images[ 8 ],
                                   24, 4,
                                   10, 9, 0,
                                   24 + barLeft, 4 + hudBarY,
                                   0x00 );
      }

      GMIDlet.drawNumber( 4, Player2.score, 5, barLeft + 34, hudTop + 4, 0, false );
    }

    // draw boosts left
    GMIDlet.graphics.setClip( 0, 0, screenWidth, screenHeight );
    if( (dirtyFlags & 0x20) != 0 )
    {
      int bombX = barRight - 11;

      for( int j = 0; j < Player2.boostCount; j++ )
      {
        GMIDlet.drawImageAt( 7,
               bombX, hudTop - 10,
               Graphics.TOP | Graphics.LEFT );
        bombX -= 11;
      }
    }

    // All fields are clean until something sets a bit again.
    dirtyFlags = 0;
  }
}


private void showResults( final boolean aReachedFirstGoal )
{
  Screen earnedScores = null;

  final int screenWidth = this.screenWidth - 2;

  if( aReachedFirstGoal )
  {
    if( GameCanvas.newGameMode )
    {
      // screen showing gained and total scores
      earnedScores = new Screen( screenWidth, screenHeight, -1, -1 );
      earnedScores.layoutFlags = 4610;
      earnedScores.columns = 1;
      earnedScores.rowSpacing = 8;
      earnedScores.itemHeight = 20;

      final TextItem title = new TextItem( 1, null, GameCanvas.strings[ 39 ] );
      title.font = 2;
      title.y = 1;
      earnedScores.addItem( title );
      earnedScores.owner = canvas;

      // get sort order
      scoreOrder = scoreOrders();

      final int[] newScores = new int[ STAT_COUNT ];
      int bonus = 0;
      for( int x = 0; x < STAT_COUNT; x++ )
      {
        newScores[ scoreOrder[x] ] = placePoints[x];
        if( scoreOrder[x] == 0 )
        {
          // The player's place bonus is scaled by ten. For example, third place gives 10*10 = 100.
          bonus = placeBonuses[x] * 10;
          Player2.score += bonus;
        }
      }

      sortByValues( newScores );

      final int itemSize = (screenWidth - 1) - 2;
      TextItem item;

      // show earned stats
      for( int x = 0; x < STAT_COUNT; x++ )
      {
        item = new TextItem( 7, labels[ rankOrder[ x ] ], Integer.toString( newScores[ scoreOrder[ x ] ] ), itemSize );
        item.font = 2;
        item.y = 1;
        earnedScores.addItem( item );
      }

      sortScoresDesc();

      if( bonus > 0 )
      {
        item = new TextItem( 7,
                             GameCanvas.strings[ 42 ],
                             "+" + Integer.toString( bonus ), itemSize );
        item.font = 2;
        item.y = 1;
        earnedScores.addItem( item );
      }

      addScores( newScores );

      // label for total scores
      item = new TextItem( 1, null, GameCanvas.strings[ 40 ] );
      item.font = 2;
      earnedScores.addItem( item );

      // add total stats
      for( int x = 0; x < STAT_COUNT; x++ )
      {
        item = new TextItem( 7, labels[ rankOrder[ x ] ], Integer.toString( GameCanvas.statValues[ rankOrder[ x ] ] ), itemSize );
        item.font = 2;
        item.y = 1;
        earnedScores.addItem( item );
      }
    }

    // coinsOnTrack must be non-zero. For example, 7 of 9 coins gives 11666, which is rounded down
    // to 11600 below.
    pickupBonus = (Player2.coinsTaken * 15000) / Player2.coinsOnTrack;

    if( pickupBonus < 0 )
      pickupBonus = -pickupBonus;

    // round down to hundreds
    pickupBonus /= 100;
    pickupBonus *= 100;
  }

  // Ranges from 30000 for first place down to 0 for fourth.
  positionBonus = placePoints[ Player2.finalPlace - 1 ] * 3000;

  // screen showing play time
  final Screen timeScreen = new Screen( screenWidth, screenHeight, -1, -1 );
  timeScreen.layoutFlags = 4610;
  timeScreen.itemHeight = 20;
  timeScreen.columns = 1;
  timeScreen.rowSpacing = 8;
  timeScreen.addLabel( 2, GameCanvas.strings[ 32 ] );
  timeScreen.layout();
  timeScreen.owner = canvas;
  canvas.lastResult = aReachedFirstGoal;
  canvas.buildStatsScreen( timeScreen );

  final Screen results;
  if( aReachedFirstGoal && GameCanvas.newGameMode )
  {
    earnedScores.footerItem = new TextItem( 3, 0, timeScreen );
    results = earnedScores;
    earnedScores.layout();
  }
  else
    results = timeScreen;

  canvas.showLevelResult( results, timeScreen, aReachedFirstGoal );
}


public final void addScores( final int[] scores )
{
  int x;
  for( x = 0; x < scoreOrder.length; x++ )
    GameCanvas.statValues[x] += scores[x];

  sortScoresDesc();

  // playerStanding is the 1-based rank of slot 0.
  for( x = 0; x < rankOrder.length; x++ )
  {
    if( rankOrder[x] == 0 )
      playerStanding = (byte)(x + 1);
  }
}


// sort rank order by total stat values (descending)
private void sortScoresDesc()
{
  int i;
  for( i = 0; i < rankOrder.length; i++ )
    rankOrder[i] = (byte)i;

  boolean sorted = true;
  byte temp;

  while( sorted )
  {
    sorted = false;
    // The bound uses statValues.length, so it must equal rankOrder's length (STAT_COUNT). The
    // strict < never swaps ties, so a lower slot, such as the player's slot 0, stays ahead when
    // scores are equal.
    for( i = 0; i < GameCanvas.statValues.length - 1; i++ )
    {
      if( GameCanvas.statValues[ rankOrder[i] ] < GameCanvas.statValues[ rankOrder[i+1] ] )
      {
        temp = rankOrder[i];
        rankOrder[i] = rankOrder[i+1];
        rankOrder[i+1] = temp;
        sorted = true;
      }
    }
  }
}


// sort rank order by given values (descending)
private void sortByValues( final int[] values )
{
  int i;
  for( i = 0; i < rankOrder.length; i++ )
    rankOrder[i] = (byte)i;

  boolean sorted = true;
  byte temp;

  while( sorted )
  {
    sorted = false;
    for( i = 0; i < GameCanvas.statValues.length - 1; i++ )
    {
      if( values[ rankOrder[i] ] < values[ rankOrder[i+1] ] )
      {
        temp = rankOrder[i];
        rankOrder[i] = rankOrder[i+1];
        rankOrder[i+1] = temp;
        sorted = true;
      }
    }
  }
}


private void loadText( final String text )
{
  if( startTime == 0 )
    startTime = GameLoop.baseTime;
  drawOffset = 0;
  textLines = Screen.wrapText( text, viewWidth - 16, 2 );
}


// order of stat slots depending on player count
private byte[] scoreOrders()
{
  final byte[][] orders = { {0, 1, 2, 3}, {1, 0, 2, 3}, {1, 2, 0, 3}, {1, 2, 3, 0} };
  // The player is slot 0. The row lists which slot takes each place, so finalPlace must be 1..4.
  // For example, third place gives {1,2,0,3}.
  return orders[ Player2.finalPlace - 1 ];
}


public final void onRaceEnd( final int index )
{
  switch( index )
  {
    case 0:
      // The place texts are labels 9..12 for places 1..4.
      currentText = GameCanvas.labels[ 9 + Player2.finalPlace - 1 ];
      loadText( currentText );
      return;

    case 1:
      // A wreck forces fourth place, so stopGame(0) then shows results without scores.
      currentText = GameCanvas.labels[ 0 ];
      Player2.place = 4;
      Player2.finalPlace = 4;
      wrecked = true;
      loadText( currentText );
      break;

    default:
      break;
  }
}


// start flash animation at given position
public final void setFlash( final int x, final int y, final int phase )
{
  flashX = x;
  flashY = y;
  flashFrame = phase;
  flashStartTime = gameTime;
}


private void drawFlash()
{
  // The flash lasts 750 ms of game time, so it holds while paused and runs slower in slow motion.
  if( gameTime <= flashStartTime + 750 )
  {
    GameCanvas.saveClip();
    GMIDlet.graphics.setClip( areaX, areaY, areaWidth, areaHeight );

    // animation step (0..16) over 750 ms
    final int dist = ((gameTime - flashStartTime) * 16) / 750;
    GMIDlet.drawImageRegion( 15,
                   flashX - (35 >> 1),
                   (flashY - (16 >> 1)) - (3 * dist),
                   (dist % 2) * 35, flashFrame*16, 35, 16, 0x00 );
    GameCanvas.restoreClip();
  }
  else
    flashFrame = -1;
}


/**
 * Add the bought upgrade steps (upper nibble) to the levels (lowest three bits).
 */
public static final void addBoughtLevels()
{
  for( int i = 0; i < upgrades.length; i++ )
  {
    // The bought steps sit in the upper nibble and the level in the lowest three bits. For
    // example, 0x23 becomes 2+3 = 5. The result has an empty upper nibble, so a second call leaves
    // a sum of up to 7 unchanged.
    final int lower = 7 & upgrades[i];
    // The shift keeps the sign, so a byte of 0x80 or more gives a negative upper value.
    final int upper = upgrades[i] >> 4;
    upgrades[i] = (byte)(upper + lower);
  }
}

}
