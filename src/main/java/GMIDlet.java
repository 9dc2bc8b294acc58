/*
 * Serves as the MIDlet entry point and as a static toolkit the game calls for content and output.
 * It decodes images, sound records and bitmap fonts from DataInputStream formats. It draws images,
 * sprite frames, digit strips and text through the shared static graphics, and runs at most one
 * media Player at a time. Loading must come before use: allocateImages before readImage stores by
 * index, readSounds before playSound, and readFonts before drawString or the width queries. The
 * graphics field must be assigned before any draw call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet implements PlayerListener
{

	// various variables for initializing game and loading content
	public static final byte[] buffer      = new byte[ 15 ];
	public static Graphics	   graphics;
	private static Display	   display;
	private static GameCanvas canvas;
	
	/**
	 * Stays at Integer.MAX_VALUE until allocateImages sets it; the images array then has
	 * imageLimit + totalImages slots.
	 */
	public static int          imageLimit  = Integer.MAX_VALUE;
	private static GMIDlet     instance    = null;
	public static Image[]      images;
	/**
	 * VolumeControl levels on the 0–100 scale, indexed by a volume setting of 1..3 minus one, so
	 * setting 1 gives 33 and setting 3 gives 100.
	 */
	public static final byte[] volumeLevels = { 33, 66, 100 };
	/**
	 * Bits 0–1 hold the volume setting (0 = silent, 1..3), bit 2 enables vibration, and other bits
	 * are on/off options; the default 1 + 4 + 8 = 13 means volume 1, vibration on and bit 3 set.
	 */
	public static byte         audioFlags  = 1 << 0 | 1 << 2 | 1 << 3;
	/**
	 * Each slot holds either a byte[] of encoded audio whose last byte is an audioTypes index, or
	 * a short[3] tone of note, duration and volume.
	 */
	public static Object[]     sounds;
	
	/**
	 * Indexed by the last byte of a byte[] sound to form the MIME type, so index 0 gives
	 * "audio/midi".
	 */
	private static final String[] audioTypes = {
		"midi", "x-wav", "mpeg", "basic", "x-tone-seq"
	};
	
	private static       Player   player;
	/**
	 * Index of the sound the held player is playing, or -1 when no player is held; tones never set
	 * it.
	 */
	public static        int      currentSound = -1;
	
	/**
	 * Characters above 'z' in fontCharsFrom map to the base letter at the same position in
	 * fontCharsTo, with the accent style in fontStyles at that position.
	 */
	private static String  fontCharsFrom;
	private static String  fontCharsTo;
	private static byte[]  fontStyles;
	/**
	 * The font arrays below are parallel, indexed by font number, and sized and filled by
	 * readFonts.
	 */
	private static Image[] fontImages;
	private static String[] fontGlyphs;
	/**
	 * Fixed cell width per font, or -1 when the font uses a per-glyph width table instead.
	 */
	private static byte[]  fontCharWidths;
	private static byte[]  fontHeights;
	private static byte[]  fontXOffsets;
	private static byte[]  fontYOffsets;
	private static byte[][]   fontWidthTables;
	private static boolean[]  fontUpperCase;
	private static byte[]  fontSpacing;
	public static byte[]  extraData;
	public static byte    spacing = 3;
	
	public final void startApp() throws MIDletStateChangeException
	{		
		// The null check on display means only the first call builds the canvas; later resumes
		// just refresh instance, which playSound registers as the player listener.
		instance = this;
		if(display == null)
		{
			display = Display.getDisplay( this );
			canvas = new GameCanvas(this);
			canvas.setFullScreenMode(true);
			display.setCurrent( canvas );
			canvas.run();
		}
	}
	
	public final void pauseApp()
	{
		if(canvas != null) canvas.hideNotify();
	}
	
	public final void destroyApp( final boolean unconditional )
	{
	}

	public final void exit()
	{
		// Releases the player before the platform destroys the MIDlet.
		stopSound();
		notifyDestroyed();
	}
	
	public static final String[] readStringArray( final DataInputStream in ) throws IOException
	{
		// Format: a signed short count, then that many UTF strings; a negative count throws
		// NegativeArraySizeException.
		final String[] strings = new String[ in.readShort() ];
		for( int i = 0; i < strings.length; i++)
		{
			strings[ i ] = in.readUTF();
		}
		return strings;
	}
	
	public static final void allocateImages( final int limit, final int totalImages )
	{
		imageLimit = limit;
		// Replaces the whole array, so every image loaded before is dropped; valid ids run from 0
		// to limit + totalImages - 1.
		images     = new Image[ imageLimit + totalImages ];
	}
	
	public static final int getImageWidth( final int id )
	{
		return images[ id ].getWidth();
	}

	public static final int getImageHeight( final int id )
	{
		return images[ id ].getHeight();
	}
	
	public static final Image readImage( final DataInputStream in, final int index ) throws IOException
	{
		Image image = null;
		
		// The slot is cleared first, so if reading or decoding throws, the slot holds null rather
		// than the older image.
		if(index >= 0) images[ index ] = null;
		
		// Format: one byte that is skipped, a signed short length (at most 32767), then that many
		// bytes of encoded image data.
		in.readByte();
		
		int length = in.readShort();
		// A length of zero or less reads no data and returns null, leaving the slot cleared; a
		// negative index decodes without storing.
		if(length > 0 ) {
			final byte[] buffer = new byte[ length ];
			in.readFully( buffer, 0, buffer.length );
			image = Image.createImage( buffer, 0, buffer.length );
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				//do nothing
			}
			if(index >= 0) images[ index ] = image;
		}
		
		return image;
	}
	
	public static final void drawImage( final Image image, final int x, final int y, final int anchor )
	{
		graphics.drawImage( image, x, y, anchor );
	}

	public static final void drawImageAt( final int index, final int x, final int y, final int anchor )
	{
		graphics.drawImage( images[ index ], x, y, anchor );
	}
	
	public static final void drawImageFrame( final int index, final int x, final int y, final int framesX, final int framesY, final int frameX, final int frameY )
	{
		final Image image = images[ index ];
		// The image is cut into framesX by framesY equal cells by integer division; for a
		// 110-pixel-wide image and framesX 11, cells are 10 pixels wide and frameX 3 starts at
		// source x 30.
		final int imageFrameWidth  = image.getWidth()  / framesX;
		final int imageFrameHeight = image.getHeight() / framesY;
		
		graphics.drawRegion( image, imageFrameWidth * frameX, imageFrameHeight * frameY, imageFrameWidth, imageFrameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT );
	}
	
	/**
	 * Draws the low numOfDigits digits right to left from one cell left of x, using an 11-frame
	 * strip where frames 0–9 are digits and frame 10 is drawn for empty positions.
	 */
	public static final void drawNumber( final int imageIndex, final int value, final int numOfDigits, final int x, final int y, final int letterSpacing, boolean alwaysDraw )
    {
        int tempValue = value;

        int imageWidth = getImageWidth(imageIndex)/11;
        int positionX = x - imageWidth;

        for (int i = 0; i < numOfDigits; i++ )
        {
                // Frame 10 fills positions past the value's digits unless alwaysDraw is set;
                // position 0 shows 0 for a value of zero, and a negative value draws frame 10
                // everywhere. For 1234 with six digits, the frames are 4, 3, 2, 1, 10, 10.
                int nextNumber = 10;
                if (tempValue > 0)
                {
                        nextNumber = tempValue % 10;
                }
                else if (tempValue == 0 && (alwaysDraw || i == 0))
                {
                        nextNumber = 0;
                }
                drawImageFrame(imageIndex, positionX, y, 11, 1, nextNumber, 0);
                positionX -= imageWidth;
                // After the third, sixth and later groups of three digits (i = 2, 5, 8) the gap
                // triples, which separates thousands.
                positionX -= i != 0 && (i + 1) % 3 == 0 ? 3 * letterSpacing : letterSpacing;
                tempValue /= 10;
        }
    }
	
	public static final void drawImageRegion( final int index, final int x, final int y, final int regionX, final int regionY, final int regionWidth, final int regionHeight, final int transform )
	{
		final Image image = images[ index ];
		graphics.drawRegion( image, regionX, regionY, regionWidth, regionHeight, transform, x, y, Graphics.TOP | Graphics.LEFT );
	}
	
	public static final void setAudioOption( final int mask, int value )
	{
		// Masks other than 3 are single on/off bits, so any nonzero value becomes -1 (all bits
		// set) and mask & value sets exactly the masked bits; mask 4 with value 1 turns bit 2 on.
		if( mask != 3 && value != 0)
		{
			value = -1;
		}
		audioFlags = ( byte )( ~mask & audioFlags | ( mask & value ) );
		
		// Mask 3 is the volume field, so value must be 0..3; 0 stops the sound, and 1..3 adjusts a
		// running player and starts sound 0 when GameCanvas.activeView is null.
		if( mask == 3 )
		{
			if( value == 0)
			{
				stopSound();
			}
			else
			{
				if( player != null && player.getState() == Player.STARTED)
				{
					final VolumeControl volumeControl = ( VolumeControl )player.getControl("VolumeControl");
					if( volumeControl != null)
					{
						volumeControl.setLevel(volumeLevels[ value - 1]);
					}
				}
				
				if( GameCanvas.activeView == null)
				{
					GMIDlet.playSound(0);
				}
			}
		}
	}
	
	public static final int getAudioOption( final int mask )
	{
		if( mask == 3)
		{
			// Returns the volume setting 0..3 for mask 3; every other mask reads as 1 when any of
			// its bits is set, else 0.
			return mask & audioFlags;
		}
		else
		{
			return ( mask & audioFlags ) > 0 ? 1 : 0;
		}
	}
	
	public static final void vibrate( final int millis )
	{
		if( ( audioFlags & 1 << 2 ) != 0 )
		display.vibrate( millis );
	}
	
	public static final void stopSound()
	{
		// Each release step has its own try, so a failing stop still lets deallocate and close
		// run; currentSound is reset even when no player was held.
		if( currentSound >= 0 && player != null)
		{
			try
			{
				player.stop();
			}
			catch( Exception e)
			{
			}
			try
			{
				player.deallocate();
			}
			catch( Exception e)
			{
			}
			try
			{
				player.close();
			}
			catch( Exception e)
			{
			}
			player = null;
		}
		
		currentSound = -1;
	}
	
	public static final void playSound( final int index )
	{
		try
		{
			// Nothing plays when the volume bits are 0.
			if( ( audioFlags & ( 1 << 0 | 1 << 1 ) ) > 0 )
			{
				if( sounds == null || index < 0 || index >= sounds.length || sounds[ index ] == null)
				{
					// Asking for sound 1 when it is absent stops whatever is playing, so a missing
					// slot 1 silences the current sound.
					if( index == 1 && currentSound >= 0)
					{
						stopSound();
					}
					return;
				}
				if( currentSound >= 0 && player != null )
				{
					// Sounds 0 and 1 already started are left running instead of restarting; in
					// every other case the held player is stopped first, including before a tone.
					if( currentSound == index && player.getState() == Player.STARTED )
					if( index == 0 || index == 1 ) return;
					stopSound();
				}
				
				if( sounds[ index ] instanceof byte[] )
				{
					byte[] midiContainer = ( byte[] )sounds[ index ];
					// The stream excludes the last byte, which holds the audioTypes index used on
					// the next line.
					final InputStream in = new ByteArrayInputStream( midiContainer, 0, midiContainer.length-1 );
					Player newPlayer = null;
					try
					{
						newPlayer = Manager.createPlayer( in, "audio/" + audioTypes[ midiContainer[ midiContainer.length-1 ] ] );
						newPlayer.realize();
						newPlayer.prefetch();
						newPlayer.addPlayerListener( instance );
						// Sounds 0 and 1 loop forever (-1); every other sound plays once.
						newPlayer.setLoopCount((index == 1 || index == 0) ? -1 : 1);
						final VolumeControl volumeControl = ( VolumeControl )newPlayer.getControl("VolumeControl");
						if( volumeControl != null)
						{
							// The outer check guarantees volume bits of 1..3 here, giving indexes
							// 0..2.
							volumeControl.setLevel(volumeLevels[( audioFlags & ( 1 << 0 | 1 << 1 ) ) - 1]);
						}
						newPlayer.start();
						// State is recorded only after start succeeds; on any failure the catch
						// closes the new player and currentSound stays -1 from the earlier stop.
						currentSound = index;
						player = newPlayer;
					}
					catch( Exception e )
					{
						try
						{
							// If createPlayer threw, newPlayer is still null and this close
							// throws, which the inner catch absorbs.
							newPlayer.close();
						} catch (Exception e2) {}
					}
					finally 
					{
						try 
						{
							in.close();
						}
						catch( IOException ex ) {}
					}
				}
				else
				{
					short[] soundContainer = ( short[] )sounds[ index ];
					try
					{
						// Plays the tone through Manager.playTone with note, duration in
						// milliseconds and volume, without creating a Player.
						Manager.playTone( soundContainer[ 0 ], soundContainer[ 1 ], soundContainer[ 2 ] );
					}
					catch( Exception e ) {}
				}
			}
		} catch (Exception e) {}
	}
	
	public static final void readSounds( final DataInputStream in ) throws IOException
	{
		// Provides 17 slots, ids 0..16; a slot id outside that range throws inside the record and
		// is absorbed by the catch below.
		sounds = new Object[ 16 + 1 ];
		Object newSound = null;
		
		// Format: a signed short record count; each record is a type byte, its payload, a short
		// count of slot id bytes, and a trailing short that is skipped.
		int i = in.readShort();
		while( i-- > 0)
		{
			try
			{
				final byte type = in.readByte();
				switch( type )
				{
					case 4:
						// Type 4 reads a short n, then n + 1 bytes whose last byte is the
						// audioTypes index.
						byte[] midiContainer = new byte[( in.readShort() + 1 )];
						in.readFully( midiContainer );
						newSound = midiContainer;
					break;
					// Type 5 is a tone of byte note, short duration and byte volume.
					case 5:
						short[] soundContainer = new short[ 3 ];
						soundContainer[ 0 ] = in.readByte(); // note
						soundContainer[ 1 ] = in.readShort();	      // duration
						soundContainer[ 2 ] = in.readByte(); // volume
						newSound = soundContainer;
					break;
					default:
						// An unknown type ends reading at once, leaving later records unread.
						return;
				}
				
				int j = in.readShort();
				while( j-- > 0)
				{
					// Every listed slot shares the same sound object.
					sounds[ in.readByte() ] = newSound;
				}
				
				in.readShort();
			}
			catch( Exception e ) {}
		}
	}

	/**
	 * Registered on each player but ignores every event.
	 */
	public final void playerUpdate( final Player player, final String event, final Object eventData )
	{
	}


	public static final void readFonts( final DataInputStream in ) throws IOException
	{
		// Format: the two mapping strings, a short count of style bytes, a skipped short, a short
		// font count, then per font a short image length, image bytes, a UTF glyph string, a short
		// option count and tagged options.
		fontCharsFrom  = in.readUTF();
		fontCharsTo    = in.readUTF();
		fontStyles     = new byte[ in.readShort() ];
		in.readFully( fontStyles, 0, fontStyles.length );
		in.readShort();
		fontImages      = new Image[    in.readShort() ];
		fontGlyphs      = new String[ fontImages.length ];
		fontHeights     = new byte[ fontImages.length ];
		fontCharWidths  = new byte[ fontImages.length ];
		fontXOffsets    = new byte[ fontImages.length ];
		fontYOffsets    = new byte[ fontImages.length ];
		fontUpperCase 	= new boolean[ fontImages.length ];
		fontWidthTables = new byte[ fontImages.length ][];
		fontSpacing 	= new byte[ fontImages.length ];
		
		int size;
		for( int f = 0; f < fontImages.length; ++f )
		{
			
			final byte[] buffer = new byte[ in.readShort() ];
			in.readFully( buffer );			
			fontImages[ f ] = Image.createImage( buffer, 0, buffer.length );
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				//do nothing
			}
			fontGlyphs[ f ] = in.readUTF();
			final int length    = fontGlyphs[ f ].length();
			// The height is stored as a byte, so images taller than 127 pixels wrap to negative
			// heights.
			fontHeights[ f ]    = ( byte )( fontImages[ f ].getHeight() );
			fontUpperCase[ f ]  = false;
			fontWidthTables[ f ] = null;
			fontSpacing[ f ]    = 0;
			size                = in.readShort();
			while( --size >= 0 )
			{
				switch( in.readByte())
				{
					case 0: fontUpperCase[ f ] = in.readBoolean(); break;
					case 1: fontWidthTables[ f ] = new byte[ in.readShort() ]; in.readFully( fontWidthTables[ f ] ); break;
					case 2: fontSpacing[ f ] = in.readByte(); break;
					// Tags 3 and 4 set shared fields, so the last font carrying one wins; unknown
					// tags read no payload.
					case 3: extraData = new byte[ in.readShort() ]; in.readFully( extraData ); break;
					case 4: spacing = in.readByte();            break;
					case 5: fontXOffsets[ f ] = in.readByte();break;
					case 6: fontYOffsets[ f ] = in.readByte();break;
					default:                      break;
				}
			}
			if( fontWidthTables[ f ] != null)
			{
				fontCharWidths[ f ] =  -1;
			}
			else if( fontUpperCase[ f ])	
			{
				// Cell width divides the strip by the glyph count plus 25 for uppercase fonts or
				// plus 50 otherwise; an uppercase 350-pixel strip with 10 glyphs gives 350 / 35 =
				// 10.
				fontCharWidths[ f ] = ( byte )( fontImages[ f ].getWidth() / ( length + 25 ) );
			}
			else
			{
				fontCharWidths[ f ] = ( byte )( fontImages[ f ].getWidth() / ( length + 25 * 2 ) );
			}
		}
	}
	
	public static final void drawString( final int index, final String text, int x, int y, final int anchor )
	{
		if( fontImages == null || index >= fontImages.length )
		{
			return;
		}
		
		// Horizontal anchors shift x by the full or half stringWidth, and vertical anchors shift y
		// by the full or half font height, so drawing itself always starts at the top-left.
		if((anchor&Graphics.RIGHT)!= 0)
		{
			x -= stringWidth(index,text);
		}
		else if((anchor&Graphics.HCENTER)!= 0)
		{
			x -= stringWidth(index,text)>>1;
		}
		
		if((anchor&Graphics.BOTTOM)!= 0)
		{
			y -= fontHeights[index];
		}
		else if((anchor&Graphics.VCENTER)!= 0)
		{
			y -= fontHeights[index]>>1;
		}
		
		final boolean uppercase = fontUpperCase[ index ];
		
		int    charIndex    = 0;
		int    imageOffset  = 0;
		int    dy           = 0;
		byte   charSize     = fontCharWidths[ index ] != -1 ? fontCharWidths[ index ] : fontWidthTables[ index ][ 0 ];
		byte   charHeight   = fontHeights[ index ];
		final byte block        = fontSpacing[ index ];
		final int  length       = text.length();
		final int  tableLength  = fontCharWidths[ index ] != -1 ? 0 : fontWidthTables[ index ].length;
		for( int k = 0; k < length; ++k)
		{
			char currentChar = text.charAt( k );
			// Uppercase fonts fold each character to upper case except 'ß', which keeps its own
			// glyph.
			if( uppercase && currentChar != 'ß')	
			{
				currentChar = Character.toUpperCase(text.charAt( k ));
			}
			byte style = 0;
			byte lower = 0;
			// a character found nowhere is drawn as the first glyph, the one charWidth measures
			charIndex = 0;
			// Characters above 'z' are mapped to a base letter and an accent style; the accent is
			// drawn over the base glyph below.
			if( currentChar > 'z')
			{
				final int l = fontCharsFrom.length();
				for( int i = 0; i < l; i++)
				{
					if( fontCharsFrom.charAt( i ) == currentChar )
					{
						currentChar = fontCharsTo.charAt( i );
						style     = fontStyles[ i ];
						if( uppercase && currentChar != 'ß' )
						{
							currentChar = Character.toUpperCase( currentChar );
						}
						break;
					}
				}
			}
			// Cell layout: A–Z at 0–25, a–z at 26–51, then extra glyphs at 26 + i in uppercase
			// fonts or 52 + i otherwise.
			if( currentChar >= 'A' && currentChar <= 'Z')
			{
				charIndex   = currentChar - 65 ;
			}
			else if( currentChar >= 'a' && currentChar <= 'z')
			{
				charIndex  = currentChar - 97 + 25 + 1;
				lower   = 1;
			}
			else
			{
				if( currentChar == ' ')
				{
					// In width-table fonts charSize still holds the previously drawn glyph's
					// width, or table entry 0 before any, so a space advances by that.
					x += charSize + block;
					continue;
				}
				else
				{
					final int l = fontGlyphs[ index ].length();
					for( int i = 0; i < l; i++)
					{
						if (uppercase) {
							if (Character.toUpperCase(fontGlyphs[ index ].charAt(i)) == currentChar || (currentChar == 'ß' && fontGlyphs[ index ].charAt(i) == currentChar)) {
								charIndex = i + 50 - 25 + 1;
								break;
							}
						} else if (fontGlyphs[ index ].charAt(i) == currentChar) {
							charIndex = 50 + i + 2;
							break;
						}
					}
				}
			}
			int fontFrameX = 0;
			if( fontCharWidths[ index ] == -1 )
			{
				int iFrame = 0, xFrame = 0;
				// Sums the widths of the cells before charIndex: with widths {5, 6, 7} and
				// charIndex 2, the source x is 11 and the width 7; a charIndex at or past the
				// table end draws cell 0.
				while( charIndex > (iFrame ) && charIndex < tableLength )
				{
					xFrame += fontWidthTables[ index ][ iFrame++ ];
				}
				fontFrameX = xFrame;
				charSize   = fontWidthTables[ index ][ iFrame ];
			}
			else
			{
				fontFrameX = charIndex * charSize;
			}
			
			graphics.drawRegion( fontImages[ index ], fontFrameX, 0, charSize, charHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
			
			if( style > 0 )
			{
				final int halfWidth = ( charSize >> 1 );
				int space;
				int accentWidth;
				// number of accent glyphs counted back from the end of the strip
				int flip = 4;
				switch( style )
				{
					case 4:case 5:
					{
						flip = 3;
					} break;
					case 6:case 7:
					{
						flip = 2;
					} break;
					default:
					{
						flip = style > 7 ? 1 : 4;
					} break;
				}
				if( fontCharWidths[ index ] == -1 )
				{
					accentWidth = fontWidthTables[ index ][ tableLength - flip];
					// The accent cell's x is the strip width minus the widths of the last flip
					// cells; a 400-pixel fixed-width strip with 10-pixel cells and flip 3 gives
					// 370.
					int xdy = fontImages[ index ].getWidth();
					int i = flip;
					while( i > 0)
					{
						--i;
						xdy -= fontWidthTables[ index ][ tableLength - 1 - i];
					}
					space = xdy;
				}
				else
				{
					accentWidth = charSize;
					space = fontImages[ index ].getWidth() - accentWidth * flip;
				}
				
				// Odd styles 3, 5, 7 and 9 take the lower half of the accent cell and the others
				// the upper half.
				if( style == 3 ||
					style == 5 ||
					style == 7 ||
					style == 9)
				{
					dy = charHeight >> 1;
				}
				
				if( style == 2 )
				{
					// Style 2 shifts the accent right by half its own width beyond the glyph
					// centre.
					imageOffset = halfWidth + ( accentWidth >> 1 );
				}
				else
				{
					imageOffset = halfWidth;
				}
				imageOffset += fontXOffsets[ index ];
				
				int yOffset = 0;
				if (lower != 0 || uppercase) {
					yOffset = fontYOffsets[ index ];
				}
				
				// The accent's bottom centre is anchored at the glyph's top plus yOffset; dy is
				// then reset so the next accent starts from the cell's top.
				graphics.drawRegion( fontImages[ index ], space, dy, accentWidth, charHeight>>1, 0, x + imageOffset, y + yOffset, Graphics.BOTTOM | Graphics.HCENTER);
				dy = 0;
			}
			x += charSize + block;
		}
	}

	/**
	 * Sums charWidth, which already includes font spacing; with no fonts loaded each character
	 * adds -1, giving minus the text length.
	 */
	public static final int stringWidth( final int index, final String text )
	{
		final int length = text.length();
		int width  = 0;
		for( int i = 0; i < length; i++)
		{
			width  += charWidth(index,text.charAt(i));
		}
		return width;
	}
	
	public static final int charWidth( final int index, char currentChar )
	{
		if( (fontImages == null) || (index >= fontImages.length) ){
			return -1;
		}
		// Fixed-width fonts return the cell width plus spacing; table fonts look up the glyph's
		// own entry, found with the same cell layout as drawString.
		int     width  = fontCharWidths[ index ];
		if( width == -1)
		{
			int charIndex = 0;
			if( currentChar > 'z')
			{
				final int l = fontCharsFrom.length();
				for( int i = 0; i < l; i++)
				{
					if( fontCharsFrom.charAt( i ) == currentChar )
					{
						currentChar = fontCharsTo.charAt( i );
						break;
					}
				}
			}
			
			if( fontUpperCase[ index ] )
			{
				// Unlike drawString, 'ß' is also passed through toUpperCase here.
				currentChar = Character.toUpperCase(currentChar);
			}
			if( currentChar >= 'A' && currentChar <= 'Z')
			{
				charIndex   = currentChar - 65 ;
			}
			else if( currentChar >= 'a' && currentChar <= 'z')
			{
				charIndex  = currentChar - 97 + 25 + 1;
			}
			else
			{
				if( currentChar == ' ')
				{
					// A space measures as table entry 0 here, and an unmatched character also
					// falls back to entry 0.
					charIndex = 0;
				}
				else
				{
					final int l = fontGlyphs[ index ].length();
					for( int i = 0; i < l; i++)
					{
						if( fontGlyphs[ index ].charAt( i ) == currentChar )
						{
							if (fontUpperCase[index]) {
								charIndex = i + 50 - 25;
								++charIndex;
								break;
							}
							charIndex = 50 + i;
							charIndex += 2;
							break;
						}
					}
				}
			}
			width = fontWidthTables[ index ][ charIndex ] + fontSpacing[ index ];
		}
		else
		{
			width += fontSpacing[ index ];
		}
		
		return width;
	}
	
	public static final int getLineHeight( final int index )
	{
		if( (fontImages == null) || (index >= fontImages.length) ){
			return -1;
		}
		// Adds a quarter of the glyph height as leading, so height 16 gives 20; returns -1 when
		// the font is not loaded.
		return fontHeights[ index ] + (fontHeights[ index ]>>2);
	}
}
