/*
 * Builds and runs the game's menu screens, most of them from small byte scripts. openScreen loads
 * the resources the menus need, caches layout metrics through computeLayout, then calls
 * showScreen. showScreen clears the previous screen and fills the shared items list, either by
 * running a script or from a hard-coded case, and then sizes and positions the visible list. Each
 * frame, handleInput turns key bits into an action id that re-enters showScreen, or moves the
 * selection or scroll position, and render draws the result. The layout statics have to be
 * computed before any list is shown or drawn, and screenGraphics must hold a Graphics before
 * drawFrame or paintList runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
	
	
	/**
	 * Set by every constructor call, so the most recently built MenuScreen decides which canvas
	 * receives setState, setLanguage and setSoftKeys.
	 */
	static MainCanvas game;
	
	
	/**
	 * Used only by drawFrame and paintList; the render path passes its own Graphics to the fonts
	 * instead.
	 */
	static Graphics screenGraphics;
	
	
	static int screenWidth;
	
	static int screenHeight;
	
	static int centerX;
	
	static int centerY;
	
	
	static int headerHeight;
	
	static int arrowWidth;
	
	static int padding;
	
	static int lineHeight;
	
	static int textLineHeight;
	
	static int topPadding;
	
	
	static int contentTop;
	
	static int fullHeight;
	
	static int contentHeight;
	
	
	static int popupY;
	
	static int popupHeight;
	
	
	static int helpY;
	
	static int helpEnd;
	
	static int helpAreaHeight;
	
	
	static int listTop;
	
	static int listBottom;
	
	
	/**
	 * Wrap width for text screens, set by computeLayout to seven eighths of the screen width.
	 */
	int wrapWidth;
	
	
	boolean popupMode;
	
	boolean hasHeader;
	
	boolean horizontal;
	
	boolean wrapAround;
	
	boolean isHelp;
	
	boolean pixelScroll;
	
	boolean showScrollbar;
	
	boolean softKeyOnly;
	
	
	int leftAction;
	
	int rightAction;
	
	
	int leftText;
	
	int rightText;
	
	
	/**
	 * Frame countdown for key repeat on scrolling text screens; both directions share it.
	 */
	int repeatCount;
	
	
	byte[] titleText;
	
	byte[] demoHeader;
	
	
	/**
	 * Each entry is a byte array produced by a font's toBytes. Wrapped text lines are added here
	 * with no matching itemIds entry, so the two vectors line up only on screens built from
	 * addItem alone.
	 */
	static Vector items;
	
	
	/**
	 * Action id for each selectable item, boxed as an Integer.
	 */
	Vector itemIds;
	
	
	int selectedWidth;
	
	
	/**
	 * Remembered selection for screen ids 0 to 7; handleInput writes it when leaving a screen, and
	 * showScreen restores it.
	 */
	int[] savedSelections;
	
	
	int screenId;
	
	
	int selected;
	
	
	int itemCount;
	
	
	/**
	 * Index of the first item shown; showScreen and handleInput keep selected within scrollOffset
	 * to scrollOffset + visibleCount - 1.
	 */
	int scrollOffset;
	
	
	int visibleCount;
	
	
	/**
	 * Pixel step between rows: textLineHeight on text screens, otherwise lineHeight.
	 */
	int itemSpan;
	
	
	/**
	 * 1 after moving to the next item and -1 after moving to the previous one on a horizontal
	 * selector; it returns to 0 once swipeTimer reaches 8.
	 */
	int swipeDir;
	
	
	int swipeTimer;
	
	
	/**
	 * Starts at 1 when an action fires and counts up one per handleInput call until it wraps back
	 * to 0 at 8. While it is nonzero, the scroll arrows are hidden and the demo header can stay
	 * visible.
	 */
	int pressTimer;
	
	
	/**
	 * popupMode of the previous screen, saved by resetState, so render can keep the popup header
	 * up during the press delay after leaving a popup.
	 */
	boolean prevPopupMode;
	
	
	/**
	 * Y of the focused row, recorded while rendering.
	 */
	int focusY;
	
	
	/**
	 * Resource ids flagged by openScreen before unused resources are dropped and pending ones
	 * loaded.
	 */
	static short[] menuIds = {
		5,
		6,
		7,
		1,
		8,
		41,
		125,
		126,
		127
	};
	
	
	/**
	 * 24 vertical offsets handed to the font draw for the focused item, which makes it swing;
	 * animFrame picks the phase.
	 */
	static final int[] swingOffsets = {
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		-1,
		-1,
		-2,
		-2,
		-1,
		0,
		2,
		4,
		5,
		4,
		2,
		0,
		-2,
		-4,
		-5,
		-4,
		-2
	};
	
	
	/**
	 * Shared swing phase. handleInput counts it down and wraps it to 23, and a change of selection
	 * restarts it at 0.
	 */
	static int animFrame;
	
	
	
	
	/**
	 * One bytecode script per screen id, read by runScript: opcodes above 6 take one argument
	 * byte, and those above 10 take two. Example, entry 0: 1 sets popup mode, 3 makes it a
	 * wrapping horizontal selector, 13,17,31 adds text 17 with action 31, opcode 16 is skipped
	 * with its two bytes, 17,26,18 and 18,27,16 add the install label when demo conditions allow,
	 * 11,1,-1 sets the left key so selecting uses the item's own id, 12,2,14 sends the right key
	 * to screen 14, and 2 ends the script. Entry 11 is empty because showScreen builds screen 11
	 * itself.
	 */
	static byte[][] screenScripts = {
		{
			1,
			3,
			13,
			17,
			31,
			13,
			19,
			2,
			13,
			20,
			4,
			13,
			25,
			5,
			16,
			0,
			21,
			17,
			26,
			18,
			18,
			27,
			16,
			11,
			1,
			-1,
			12,
			2,
			14,
			2
		},
		
		{
			7,
			9,
			13,
			4,
			40,
			13,
			22,
			41,
			13,
			20,
			4,
			13,
			19,
			3,
			13,
			24,
			19,
			11,
			1,
			-1,
			12,
			4,
			40,
			2
		},
		
		{
			7,
			19,
			13,
			29,
			6,
			13,
			47,
			7,
			13,
			49,
			8,
			11,
			1,
			-1,
			12,
			3,
			0,
			2
		},
		
		{
			7,
			19,
			13,
			29,
			6,
			13,
			47,
			7,
			11,
			1,
			-1,
			12,
			3,
			0,
			2
		},
		
		{
			7,
			20,
			13,
			51,
			9,
			13,
			52,
			10,
			13,
			53,
			11,
			13,
			54,
			12,
			18,
			55,
			13,
			11,
			1,
			-1,
			12,
			3,
			0,
			2
		},
		
		{
			7,
			25,
			5,
			8,
			43,
			8,
			44,
			8,
			45,
			12,
			3,
			0,
			2
		},
		
		{
			7,
			30,
			13,
			7,
			33,
			13,
			8,
			32,
			11,
			1,
			-1,
			12,
			3,
			2,
			2
		},
		
		{
			7,
			33,
			13,
			7,
			35,
			13,
			8,
			34,
			11,
			1,
			-1,
			12,
			3,
			2,
			2
		},
		
		{
			7,
			49,
			8,
			36,
			11,
			8,
			36,
			12,
			7,
			2,
			4,
			2
		},
		
		{
			7,
			51,
			8,
			58,
			12,
			3,
			4,
			2
		},
		
		{
			7,
			52,
			8,
			59,
			12,
			3,
			4,
			2
		},
		
		new byte[0],
		
		{
			7,
			54,
			8,
			64,
			12,
			3,
			4,
			2
		},
		
		{
			7,
			55,
			8,
			65,
			12,
			3,
			4,
			2
		},
		
		{
			7,
			28,
			8,
			37,
			11,
			8,
			37,
			12,
			7,
			0,
			4,
			2
		},
		
		{
			1,
			8,
			30,
			11,
			8,
			44,
			12,
			7,
			45,
			4,
			2
		},
		
		{
			7,
			27,
			8,
			41,
			11,
			6,
			38,
			12,
			3,
			0,
			4,
			2
		},
		
		{
			7,
			27,
			8,
			41,
			11,
			6,
			38,
			12,
			2,
			37,
			4,
			2
		},
		
		{
			7,
			26,
			8,
			40,
			11,
			8,
			38,
			12,
			7,
			0,
			4,
			2
		},
		
		{
			7,
			24,
			8,
			39,
			11,
			8,
			43,
			12,
			7,
			0,
			4,
			2
		},
		
		{
			7,
			23,
			8,
			39,
			11,
			8,
			42,
			12,
			7,
			0,
			4,
			2
		}
	};
	
	
	
	
	MenuScreen( MainCanvas ref )
	{
		game = ref;
		// Eight slots, one per screen id below 8.
		savedSelections = new int[ 8 ];
	}
	
	
	
	
	/**
	 * Caches sprite metrics in statics. The help branch returns early and reuses topPadding,
	 * lineHeight and textLineHeight from an earlier non-help layout.
	 */
	private void computeLayout()
	{
		screenWidth = GameBase.canvasWidth;
		screenHeight = GameBase.canvasHeight;
		
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		// Example: on a 240-pixel-wide screen, (240 * 7) / 8 gives 210.
		wrapWidth = ( screenWidth * 7 ) / 8;
		
		if( isHelp )
		{
			// Help screen
			helpY = topPadding + lineHeight;
			helpEnd = screenHeight - textLineHeight;
			helpAreaHeight = helpEnd - helpY;
			return;
		}
		
		headerHeight = MainCanvas.spriteTable[ 1 ].getHeight();
		arrowWidth = MainCanvas.spriteTable[ 8 ].getWidth();
		padding = MainCanvas.spriteTable[ 8 ].getPadding();
		lineHeight = MainCanvas.fonts[ 3 ].getSize();
		textLineHeight = MainCanvas.fonts[ 0 ].getSize();
		
		fullHeight = screenHeight;
		
		topPadding = headerHeight / 8;
		
		// Popup area (below header)
		popupY = headerHeight * 5 / 4;
		// Example: with a 40-pixel header, popupY is 50, and popupHeight is the rest of the screen
		// below it.
		popupHeight = fullHeight - popupY;
		
		// Content area (below logo)
		contentTop = screenHeight / 4;
		contentHeight = fullHeight - contentTop;
	}
	
	
	
	
	final void openScreen( int screenId )
	{
		items = new Vector();
		itemIds = new Vector();
		
		isHelp = false;
		
		if( MainCanvas.isDemo )
		{
			// Assigned before the branch, so the header also exists for screens other than 1.
			demoHeader = MainCanvas.fonts[ 3 ].toBytes( GameBase.getText( 15 ) );
		}
		
		int init = 0;
		if( screenId == 1 )
		{
			// Presets the remembered row of screens 6 and 7 to the stored sound and vibrate
			// values, so the highlighted choice follows the current setting.
			savedSelections[ 6 ] = MainCanvas.settings[ 0 ]; // SAVE_DATA_SOUND
			savedSelections[ 7 ] = MainCanvas.settings[ 2 ]; // SAVE_DATA_VIBRATE
			
			game.setLanguage( MainCanvas.languageId );
			
			// Screen 15 is the opening sound prompt: its left key leads to action 44 (sound on)
			// and its right key to 45 (sound off).
			init = 15;
			
			if( MainCanvas.isDemo )
			{
				demoHeader = MainCanvas.fonts[ 3 ].toBytes( GameBase.getText( 15 ) );
			}
		}
		else if( screenId == 2 )
		{
			isHelp = true;
			// Help starts at script 1; showScreen maps ids 0 and 2 to 1 and 3 while isHelp is set.
			init = 1;
		}
		else
		{
			MainCanvas.playMusic( 0, true );
		}
		
		MainCanvas.keysPressed = 0;
		
		if( !isHelp )
		{
			if( screenId != 3 )
			{
				// Screen 3 keeps the unlocked state; every other non-help screen clears it before
				// the menu resources are reloaded.
				ResourceLoader.clearUnlocked();
			}
			
			ResourceLoader.markFlags( menuIds, 0 );
			ResourceLoader.unloadUnused();
			
			// The pending count is taken once before the loop, so the loop calls loadNextPending
			// exactly that many times while batchLoading is set.
			int j = ResourceLoader.countPending();
			GameBase.batchLoading = true;
			for( int i = 0; i < j; ++i )
			{
				ResourceLoader.loadNextPending();
			}
			GameBase.batchLoading = false;
			
			
			GameBase.finishLoading();
		}
		
		// Must run before showScreen, which sizes the list from these metrics.
		computeLayout();
		
		showScreen( init );
	}
	
	
	final void close()
	{
		resetState();
		
		items = null;
		itemIds = null;
	}
	
	
	
	
	private void showScreen( int screenId )
	{
		int selectedId = 0;
		// Read before resetState empties itemIds, so case 30 still knows which language row was
		// chosen.
		if( ( itemIds != null ) && ( selected < itemIds.size() ) )
		{
			selectedId = ( ( Integer )itemIds.elementAt( selected ) ).intValue();
		}
		
		resetState();
		
		this.screenId = screenId;
		
		switch( screenId )
		{
			case 0:
				if( isHelp )
				{
					this.screenId = 1;
				}
				runScript( screenScripts[ this.screenId ] );
				break;
				
			case 2:
				if( isHelp )
				{
					this.screenId = 3;
				}
				runScript( screenScripts[ this.screenId ] );
				break;
				
			case 11:
				setTitle( 53 );
				addWrappedText( 60 );
				if( MainCanvas.installShown && !MainCanvas.isDemo )
				{
					// installLabel is joined straight onto the fetched text, with no separator
					// added.
					addWrappedString( MainCanvas.installLabel + GameBase.getText( 61 ) );
				}
				if( MainCanvas.isDemo )
				{
					addWrappedString( MainCanvas.installLabel + GameBase.getText( 62 ) );
				}
				addWrappedText( 63 );
				setRightKey( 3, 4 );
				break;
				
			case 25: // Language selection
				// The row index and the language index can differ because only flagged languages
				// get a row; each row's item id holds its language index. At least one flag has to
				// be set, because elementAt(selected) reads row 0.
				for( int i = 0; i < GameBase.languageFlags.length; ++i )
				{
					if( GameBase.languageFlags[ i ] )
					{
						GameBase.highlightedLanguage = ( byte )i;
						addString( 0, i );
					}
				}
				selected = 0;
				GameBase.highlightedLanguage = ( byte )( ( Integer )itemIds.elementAt( selected ) ).intValue();
				setLeftKey( 1, 30 ); // select → apply language
				break;
				
			case 26: // Level list
				// A script template of the two-byte header (popup, horizontal) followed by six
				// triplets, each being opcode 13, text 80 + k and action 27.
				byte[] levelItems = { 0, 0, 13, 80, 27, 13, 81, 27, 13, 82, 27, 13, 83, 27, 13, 84, 27, 13, 85, 27 };
				int levelCount = MainCanvas.countUnlockedLevels();
				// Three bytes per unlocked level plus 9 fixed bytes: 2 header bytes, 3 each for
				// the left and right key, and 1 end byte. Example: two levels give 15 bytes: 1,3,
				// 13,80,27, 13,81,27, 11,1,27, 12,3,0, 2.
				byte[] script = new byte[ ( levelCount * 3 ) + 6 + 3 ];
				script[ 0 ] = 1;
				script[ 1 ] = 3;
				int pos = 2;
				for( int i = 0; i < levelCount; ++i )
				{
					for( int j = 0; j < 3; ++j )
					{
						// Reading levelItems at the same pos works because the template has the
						// same two-byte header. levelCount must not exceed the six triplets in the
						// template.
						script[ pos ] = levelItems[ pos ];
						++pos;
					}
				}
				script[ pos++ ] = 11;
				script[ pos++ ] = 1;
				script[ pos++ ] = 27;
				script[ pos++ ] = 12;
				script[ pos++ ] = 3;
				script[ pos++ ] = 0;
				script[ pos ] = 2;
				runScript( script );
				break;
				
			case 27: // Stage list of the chosen level
				{
					hasHeader = false;
					popupMode = true;
					horizontal = true;
					wrapAround = true;
					
					// chosenLevel holds the level row chosen on screen 26. handleInput stores it
					// before opening this screen.
					String levelName = GameBase.getText( 80 + ResourceLoader.chosenLevel );
					
					for( int i = 0; i < 4; ++i )
					{
						// Every stage has id 49, so handleInput derives the stage number from the
						// selected position instead.
						addItem( levelName + " " + ( i + 1 ), 49 );
					}
					
					setLeftKey( 1, -1 );
					setRightKey( 3, 26 ); // back → level list
					break;
				}
				
			case 30: // Language chosen
				MainCanvas.languageId = selectedId;
				game.setLanguage( MainCanvas.languageId );
				// Rebuilds the main screen in the newly set language.
				showScreen( 0 );
				return;
				
			case 31:
				return;
				
			case 32: // Sound on
				if( MainCanvas.settings[ 0 ] == 0 )
				{
					MainCanvas.settings[ 0 ] = 1;
					MainCanvas.setSoundEnabled( true );
					MainCanvas.saveSettings();
					// Resetting musicStart follows every switch from off to on.
					MainCanvas.musicStart = 0L;
				}
				// showPrompt sets the left key to action 2, which returns to the options screen.
				showPrompt( 30, 31 );
				break;
				
			case 33: // Sound off
				if( MainCanvas.settings[ 0 ] == 1 )
				{
					MainCanvas.settings[ 0 ] = 0;
					MainCanvas.setSoundEnabled( false );
					MainCanvas.saveSettings();
				}
				showPrompt( 30, 32 );
				break;
				
			case 34: // Vibrate on
				if( MainCanvas.settings[ 2 ] == 0 )
				{
					MainCanvas.settings[ 2 ] = 1;
					MainCanvas.saveSettings();
					MainCanvas.vibrate( 100 );
				}
				showPrompt( 33, 34 );
				break;
				
			case 35: // Vibrate off
				if( MainCanvas.settings[ 2 ] == 1 )
				{
					MainCanvas.settings[ 2 ] = 0;
					MainCanvas.saveSettings();
				}
				showPrompt( 33, 35 );
				break;
				
			case 36:
				MainCanvas.clearFlags();
				MainCanvas.saveSettings();
				showPrompt( 49, 38 );
				break;
				
			case 37:
				// Cases that change the canvas state return early, skipping the list layout below.
				game.setState( MainCanvas.STATE_BUY );
				MainCanvas.stopMusic();
				return;
				
			case 38:
				game.setState( MainCanvas.STATE_BUY_EXIT );
				MainCanvas.stopMusic();
				return;
				
			case 40:
				game.setState( MainCanvas.STATE_GAME );
				return;
				
			case 41:
				AnimData.reset();
				game.setState( MainCanvas.STATE_GAME );
				return;
				
			case 42:
				AnimData.clear();
				game.setState( MainCanvas.STATE_START_MENU );
				return;
				
			case 43:
				AnimData.clear();
				game.setState( MainCanvas.STATE_MENU );
				return;
				
			case 44: // Sound on
				MainCanvas.settings[ 0 ] = 1;
				MainCanvas.setSoundEnabled( true );
				MainCanvas.playMusic( 0, true );
				runScript( screenScripts[ 0 ] );
				break;
				
			case 45: // Sound off
				MainCanvas.settings[ 0 ] = 0;
				MainCanvas.setSoundEnabled( false );
				runScript( screenScripts[ 0 ] );
				break;
				
			case 46:
				showScreen( 0 );
				return;
				
			case 47:
				showScreen( 0 );
				return;
				
			case 48:
				game.setState( MainCanvas.STATE_START_MENU );
				return;
				
			default:
				// Ids with no script, such as 49, add nothing here.
				if( screenId < screenScripts.length )
				{
					runScript( screenScripts[ screenId ] );
				}
				break;
		}
		
		// items is null only after close.
		if( items == null )
		{
			return;
		}
		
		itemCount = items.size();
		selected = 0;
		
		// this.screenId is the id after the help remapping, so help screens restore their own
		// slot.
		if( ( this.screenId < 8 ) && ( savedSelections != null ) && ( this.screenId < savedSelections.length ) )
		{
			selected = savedSelections[ this.screenId ];
		}
		
		selectedWidth = MainCanvas.fonts[ 3 ].measure( ( byte[] )items.elementAt( selected ) );
		
		int areaTop = contentTop;
		int areaHeight = contentHeight;
		
		if( isHelp )
		{
			areaTop = helpY;
			areaHeight = helpAreaHeight;
		}
		else if( popupMode )
		{
			areaTop = popupY;
			areaHeight = popupHeight;
		}
		
		if( pixelScroll )
		{
			itemSpan = textLineHeight;
			
			// Example: areaHeight 200 and itemSpan 12 give 16 rows. With 20 wrapped lines the
			// scrollbar is needed, and with padding 8 the height becomes 184, giving 15 visible
			// rows.
			int maxVisible = areaHeight / itemSpan;
			if( maxVisible >= itemCount )
			{
				visibleCount = itemCount;
				showScrollbar = false;
			}
			else
			{
				showScrollbar = true;
				// Reserves one padding band above and below the list for the arrows.
				areaHeight -= padding << 1;
				visibleCount = areaHeight / itemSpan;
			}
		}
		else if( horizontal )
		{
			visibleCount = 1;
			itemSpan = lineHeight;
			showScrollbar = ( itemCount > 1 );
		}
		else
		{
			itemSpan = lineHeight;
			showScrollbar = ( itemCount > 1 );
			
			areaHeight -= padding << 1;
			visibleCount = areaHeight / itemSpan;
			if( visibleCount > itemCount )
			{
				visibleCount = itemCount;
			}
		}
		
		int listHeight = visibleCount * itemSpan;
		
		if( showScrollbar )
		{
			// The area was reduced by two paddings, so adding one padding centres the list inside
			// the band left between the arrows.
			listTop = areaTop + ( ( areaHeight - listHeight ) / 2 ) + padding;
		}
		else
		{
			listTop = areaTop + ( ( areaHeight - listHeight ) / 2 );
		}
		
		listBottom = listTop + listHeight;
		scrollOffset = 0;
		// Scrolls just far enough that a restored selection lands on the last visible row.
		while( selected >= ( scrollOffset + visibleCount ) )
		{
			++scrollOffset;
		}
		
		MainCanvas.keysPressed = 0;
		game.setSoftKeys( leftText, rightText );
	}
	
	
	final void showStartScreen()
	{
		showScreen( 26 );
		// showScreen has already set screenId to 26, so this line repeats that value.
		screenId = 26;
	}
	
	
	
	
	/**
	 * Runs until opcode 2, so every script must contain it. Argument bytes are consumed by opcode
	 * range even for opcodes the switch ignores, which keeps the stream aligned.
	 */
	private void runScript( byte[] script )
	{
		int pos = 0;
		byte arg1 = 0;
		byte arg2 = 0;
		
		for( ;; )
		{
			byte op = script[ pos++ ];
			
			// Opcodes above 6 take a first argument
			if( op > 6 )
			{
				arg1 = script[ pos++ ];
			}
			
			// Opcodes above 10 take a second argument
			if( op > 10 )
			{
				arg2 = script[ pos++ ];
			}
			
			switch( op )
			{
				case 1:
					popupMode = true;
					break;
					
				case 3:
					horizontal = true;
					wrapAround = true;
					break;
					
				case 4:
					softKeyOnly = true;
					break;
					
				case 5:
					addWrappedString( MainCanvas.appName );
					if( MainCanvas.isDemo )
					{
						addWrappedString( "Demo " + MainCanvas.appVersion + "\n\n" );
					}
					else
					{
						addWrappedString( MainCanvas.appVersion + "\n\n" );
					}
					break;
					
				case 7:
					setTitle( arg1 );
					break;
					
				case 8:
					addWrappedText( arg1 );
					break;
					
				case 11:
					setLeftKey( arg1, arg2 );
					break;
					
				case 12:
					setRightKey( arg1, arg2 );
					break;
					
				case 13:
					addString( arg1, arg2 );
					break;
					
				case 17:
					if( !MainCanvas.isDemo && MainCanvas.installShown )
					{
						// Only arg2 is used; arg1 is read only to keep the byte stream aligned.
						addItem( MainCanvas.installLabel, arg2 );
					}
					break;
					
				case 18:
					// Demo only. With the install label shown, arg1 27 adds that label and other
					// text ids are added as text; without it, only text 55 is added.
					if( MainCanvas.isDemo )
					{
						if( MainCanvas.installShown )
						{
							if( arg1 == 27 )
							{
								addItem( MainCanvas.installLabel, arg2 );
							}
							else
							{
								addString( arg1, arg2 );
							}
						}
						else if( arg1 == 55 )
						{
							addString( arg1, arg2 );
						}
					}
					break;
					
				case 2: // end of script
					return;
					
				default:
					break;
			}
		}
	}
	
	
	private void showPrompt( int title, int text )
	{
		setTitle( title );
		addWrappedText( text );
		setLeftKey( 4, 2 );
	}
	
	
	private void resetState()
	{
		// Has to run before popupMode is cleared below.
		prevPopupMode = popupMode;
		
		popupMode = false;
		hasHeader = false;
		pixelScroll = false;
		horizontal = false;
		// Defaults to true, so every list wraps unless a screen turns it off.
		wrapAround = true;
		softKeyOnly = false;
		
		leftText = -1;
		rightText = -1;
		leftAction = -1;
		rightAction = -1;
		titleText = null;
		
		// The vectors are emptied rather than replaced, so they stay the same objects.
		if( items != null )
		{
			items.removeAllElements();
		}
		if( itemIds != null )
		{
			itemIds.removeAllElements();
		}
		
		itemCount = 0;
		selected = 0;
		swipeDir = 0;
		swipeTimer = 0;
	}
	
	
	private void setTitle( int text )
	{
		hasHeader = true;
		String str;
		
		// Text ids 26 and 27 stand for the install label, not a text from the table.
		if( ( text == 27 ) || ( text == 26 ) )
		{
			str = MainCanvas.installLabel;
		}
		else
		{
			str = GameBase.getText( text );
		}
		
		titleText = MainCanvas.fonts[ 3 ].toBytes( str );
	}
	
	
	private void setLeftKey( int text, int action )
	{
		leftText = text;
		leftAction = action;
	}
	
	
	private void setRightKey( int text, int action )
	{
		rightText = text;
		rightAction = action;
	}
	
	
	private void addString( int textId, int actionId )
	{
		addItem( GameBase.getText( textId ), actionId );
	}
	
	
	private void addItem( String text, int id )
	{
		items.addElement( MainCanvas.fonts[ 3 ].toBytes( text ) );
		itemIds.addElement( new Integer( id ) );
	}
	
	
	private void addWrappedText( int text )
	{
		pixelScroll = true;
		// Lines go into items through font 0, with no item ids.
		wrapText( GameBase.getText( text ), wrapWidth, items, 0 );
	}
	
	
	private void addWrappedString( String text )
	{
		pixelScroll = true;
		wrapText( text, wrapWidth, items, 0 );
	}
	
	
	
	
	final void handleInput()
	{
		// Counts one step per call after an action; when it reaches 8 it resets to 0, which lets
		// screen 31 continue below.
		if( ( pressTimer != 0 ) && ( ++pressTimer == 8 ) )
		{
			pressTimer = 0;
		}
		if( ( swipeDir != 0 ) && ( ++swipeTimer == 8 ) )
		{
			swipeDir = 0;
			swipeTimer = 0;
		}
		
		// Screen 31 shows nothing; it waits out the press delay, then returns to the start menu.
		if( screenId == 31 )
		{
			if( pressTimer == 0 )
			{
				game.setState( MainCanvas.STATE_START_MENU );
				MainCanvas.stopMusic();
			}
			return;
		}
		
		int action = -1;
		
		if( ( MainCanvas.keysPressed & 0x400 ) != 0 ) // KEY right
		{
			action = rightAction;
		}
		
		int selectMask = softKeyOnly ? 0x200 : 0x20210;
		
		if( ( MainCanvas.keysPressed & selectMask ) != 0 )
		{
			MainCanvas.playSfx( 0 );
			
			// Assigned after the right-key check, so when both are pressed the select action wins.
			action = leftAction;
			if( ( action == -1 ) && ( selected < itemIds.size() ) )
			{
				// With no fixed left action, selecting runs the selected item's own id. Wrapped text
				// adds no ids, so on a text screen selecting does nothing.
				action = ( ( Integer )itemIds.elementAt( selected ) ).intValue();
			}
		}
		
		
		if( action == 27 )
		{
			// Row chosen on the level list; case 27 reads it to build the stage names.
			ResourceLoader.chosenLevel = selected;
		}
		
		if( action == 49 )
		{
			// Four stages per level. Example: level 2 with the third stage selected gives (2 << 2)
			// + 2 = 10.
			AnimData.levelIndex = ( ResourceLoader.chosenLevel << 2 ) + selected;
			AnimData.save();
			game.setState( MainCanvas.STATE_GAME_LOADING );
		}
		
		if( action != -1 )
		{
			MainCanvas.keysPressed = 0;
			if( screenId < 8 )
			{
				// Remembered under the screen being left, before screenId changes.
				savedSelections[ screenId ] = selected;
			}
			pressTimer = 1;
			showScreen( action );
			return;
		}
		
		int nextPressed;
		int prevPressed;
		int nextHeld;
		int prevHeld;
		int pressed = MainCanvas.keysPressed;
		
		if( horizontal )
		{
			nextPressed = ( ( pressed & 0x40002 ) != 0 ) ? 1 : 0; // right
			prevPressed = ( ( pressed & 0x10001 ) != 0 ) ? 1 : 0; // left
			nextHeld = ( ( MainCanvas.keysHeld & 0x40002 ) != 0 ) ? 1 : 0;
			prevHeld = ( ( MainCanvas.keysHeld & 0x10001 ) != 0 ) ? 1 : 0;
		}
		else
		{
			nextPressed = ( ( pressed & 0x100008 ) != 0 ) ? 1 : 0; // down
			prevPressed = ( ( pressed & 0x4004 ) != 0 ) ? 1 : 0; // up
			nextHeld = ( ( MainCanvas.keysHeld & 0x100008 ) != 0 ) ? 1 : 0;
			prevHeld = ( ( MainCanvas.keysHeld & 0x4004 ) != 0 ) ? 1 : 0;
		}
		
		if( !pixelScroll )
		{
			int old = selected;
			
			if( nextPressed != 0 )
			{
				if( selected < ( itemCount - 1 ) )
				{
					++selected;
					if( selected > ( scrollOffset + visibleCount - 1 ) )
					{
						// Example: visibleCount 4, scrollOffset 0; moving to item 4 sets
						// scrollOffset to 1.
						scrollOffset = selected - visibleCount + 1;
					}
				}
				else if( wrapAround )
				{
					selected = 0;
					scrollOffset = 0;
				}
			}
			
			if( prevPressed != 0 )
			{
				if( selected > 0 )
				{
					--selected;
					if( selected < scrollOffset )
					{
						scrollOffset = selected;
					}
				}
				else if( wrapAround )
				{
					selected = itemCount - 1;
					// Example: 10 items with 4 visible; wrapping up from 0 selects 9 and scrolls
					// to 6.
					if( scrollOffset < ( itemCount - visibleCount ) )
					{
						scrollOffset = itemCount - visibleCount;
					}
				}
			}
			
			if( selected != old )
			{
				animFrame = 0;
				
				if( horizontal )
				{
					swipeDir = ( nextPressed != 0 ) ? 1 : -1;
					swipeTimer = 1;
				}
				
				// Kept in step with the selection because render uses it to place the horizontal
				// arrows.
				selectedWidth = MainCanvas.fonts[ 3 ].measure( ( byte[] )items.elementAt( selected ) );
				
				if( screenId == 25 )
				{
					GameBase.highlightedLanguage = ( byte )( ( Integer )itemIds.elementAt( selected ) ).intValue();
					// Passing -1 for the right soft key hides it while the highlighted language
					// changes.
					game.setSoftKeys( leftText, -1 );
				}
			}
		}
		else
		{
			// Key repeat while held
			if( nextPressed != 0 )
			{
				// A new press restarts the delay. Held keys then repeat after 5 frames and every 2
				// frames after that.
				repeatCount = 5;
			}
			else if( nextHeld != 0 )
			{
				if( --repeatCount <= 0 )
				{
					nextPressed = 1;
					repeatCount = 2;
				}
			}
			
			if( prevPressed != 0 )
			{
				repeatCount = 5;
			}
			else if( prevHeld != 0 )
			{
				if( --repeatCount <= 0 )
				{
					prevPressed = 1;
					repeatCount = 2;
				}
			}
			
			// Scrolling stops once the last line is visible, and while all lines fit there is no
			// scrolling at all.
			if( ( nextPressed != 0 ) && ( scrollOffset < ( itemCount - visibleCount ) ) )
			{
				++scrollOffset;
			}
			if( ( prevPressed != 0 ) && ( scrollOffset > 0 ) )
			{
				--scrollOffset;
			}
		}
		
		--animFrame;
		if( animFrame < 0 )
		{
			animFrame = swingOffsets.length - 1;
		}
	}
	
	
	
	
	final void render( Graphics g )
	{
		if( !isHelp )
		{
			ResourceLoader.drawBackground();
			
			// These screens draw sprite 1 at the top centre over the background.
			if( ( screenId == 0 )
				|| ( screenId == 15 )
				|| ( screenId == 14 )
				|| ( screenId == 44 )
				|| ( screenId == 45 )
				|| ( screenId == 26 )
				|| ( screenId == 27 ) )
			{
				MainCanvas.spriteTable[ 1 ].draw( g, MainCanvas.centerX, 2, 1 );
			}
		}
		
		int slideOffset = 0;
		int slideDist = ( screenWidth * 3 ) / 4;
		
		if( isHelp )
		{
			// Help screen frame
			drawFrame( listTop - padding, ( screenWidth * 7 ) >> 3, ( listBottom - listTop ) + ( padding << 1 ) );
		}
		
		boolean showHeader = ( popupMode || ( prevPopupMode && ( pressTimer > 0 ) ) );
		
		if( showHeader )
		{
			if( MainCanvas.isDemo )
			{
				MainCanvas.fonts[ 3 ].draw( g, demoHeader, centerX, topPadding + headerHeight + 1, 6, null, 0, 0 );
			}
		}
		
		if( hasHeader )
		{
			// The title uses font 3 at topPadding and never swings.
			drawItem( g, 3, titleText, topPadding, false );
		}
		
		int renderY = listTop;
		
		if( !pixelScroll )
		{
			if( horizontal )
			{
				focusY = renderY;
				if( swipeDir != 0 )
				{
					int anim = Hud.interpolate( slideDist, 0, swipeTimer, 8, 4 );
					// The neighbour below is drawn one slideDist to the side of the current item
					// and moves with the same offset, so the two slide as a pair.
					slideOffset = swipeDir * anim;
					if( swipeDir > 0 )
					{
						int prevIdx = selected - 1;
						if( prevIdx < 0 )
						{
							prevIdx = itemCount - 1;
						}
						MainCanvas.fonts[ 0 ].draw( g, ( byte[] )items.elementAt( prevIdx ), centerX - slideDist + slideOffset, renderY, 17, null, 0, 0 );
					}
					else
					{
						int nextIdx = selected + 1;
						if( nextIdx >= itemCount )
						{
							nextIdx = 0;
						}
						MainCanvas.fonts[ 0 ].draw( g, ( byte[] )items.elementAt( nextIdx ), centerX + slideDist + slideOffset, renderY, 17, null, 0, 0 );
					}
				}
				
				byte[] current = ( byte[] )items.elementAt( selected );
				MainCanvas.fonts[ 3 ].draw( g, current, centerX + slideOffset, renderY, 17, swingOffsets, animFrame, swingOffsets.length );
			}
			else
			{
				for( int i = scrollOffset; i < ( scrollOffset + visibleCount ) && ( i < itemCount ); ++i )
				{
					boolean isSelected = false;
					if( i == selected )
					{
						// Only font 0 is recoloured here; the colour is set back to yellow after
						// the loop so later font 0 text keeps that colour.
						MainCanvas.fonts[ 0 ].setColor( 0x80FF80, 0 );
						isSelected = true;
						focusY = renderY;
					}
					else
					{
						MainCanvas.fonts[ 0 ].setColor( 0xEFE537, 0 );
					}
					drawItem( g, 0, ( byte[] )items.elementAt( i ), renderY, isSelected );
					renderY += itemSpan;
				}
				MainCanvas.fonts[ 0 ].setColor( 0xEFE537, 0 );
			}
		}
		else
		{
			for( int i = scrollOffset; i < ( scrollOffset + visibleCount ) && ( i < itemCount ); ++i )
			{
				drawItem( g, 0, ( byte[] )items.elementAt( i ), renderY, false );
				renderY += itemSpan;
			}
		}
		
		// Arrows are hidden during the press delay after an action.
		if( !showScrollbar || ( pressTimer != 0 ) )
		{
			return;
		}
		
		boolean canScrollUp;
		if( pixelScroll )
		{
			canScrollUp = scrollOffset > 0;
		}
		else
		{
			// With wrapAround set, both list arrows stay visible at the ends.
			canScrollUp = ( ( selected > 0 ) || wrapAround );
		}
		
		boolean canScrollDown;
		if( pixelScroll )
		{
			canScrollDown = ( scrollOffset + visibleCount ) < itemCount;
		}
		else
		{
			canScrollDown = ( ( selected < ( itemCount - 1 ) ) || wrapAround );
		}
		
		if( horizontal )
		{
			if( swipeDir == 0 )
			{
				// Arrows sit half the item width plus one arrow width from the centre, clamped to
				// the range centerX / 2 to centerX - arrowWidth / 2. Example: centerX 120,
				// arrowWidth 10, selectedWidth 60 gives 40, which is raised to 60, so the arrows
				// are at x 60 and 180.
				int indicatorX = arrowWidth + ( selectedWidth >> 1 );
				int maxOffset = centerX - ( arrowWidth >> 1 );
				if( indicatorX < ( centerX >> 1 ) )
				{
					indicatorX = centerX >> 1;
				}
				if( indicatorX > maxOffset )
				{
					indicatorX = maxOffset;
				}
				
				int indicatorY = ( listTop + listBottom ) >> 1;
				if( canScrollUp )
				{
					MainCanvas.spriteTable[ 8 ].drawFrameAt( g, centerX - indicatorX, indicatorY, 2, 0 );
				}
				if( canScrollDown )
				{
					MainCanvas.spriteTable[ 8 ].drawFrameAt( g, centerX + indicatorX, indicatorY, 3, 0 );
				}
			}
		}
		else
		{
			if( canScrollUp )
			{
				// The arrows are centred in the padding bands reserved by showScreen.
				MainCanvas.spriteTable[ 8 ].drawFrameAt( g, centerX, listTop - ( padding >> 1 ), 0, 0 );
			}
			if( canScrollDown )
			{
				MainCanvas.spriteTable[ 8 ].drawFrameAt( g, centerX, listBottom + ( padding >> 1 ), 1, 0 );
			}
		}
	}
	
	
	private static void drawItem( Graphics g, int font, byte[] text, int y, boolean selected )
	{
		if( selected )
		{
			MainCanvas.fonts[ font ].draw( g, text, centerX, y, 17, swingOffsets, animFrame, swingOffsets.length );
		}
		else
		{
			MainCanvas.fonts[ font ].draw( g, text, centerX, y, 17, null, 0, 0 );
		}
	}
	
	
	/**
	 * Output vector and font shared with addLine for the current wrapText call; a nested call
	 * would replace them.
	 */
	static Vector wrappedLines;
	
	static int wrapFont;
	
	/**
	 * Breaks text at spaces so that each line fits maxWidth in the given font. Control characters
	 * and '|' force a break, leading spaces are skipped, and each line is trimmed. Example, with 5
	 * characters fitting: "aa bb cc" reaches the end with the tail too wide, so it emits "aa bb"
	 * at the last space and then "cc".
	 */
	public static void wrapText( String text, int maxWidth, Vector output, int font )
	{
		wrappedLines = output;
		wrapFont = font;
		
		int start = 0;
		int lastSpace = 0;
		int i = 0;
		boolean newline = false;
		
		while( i < text.length() )
		{
			char c = text.charAt( i );
			
			if( ( c <= 32 ) || ( c == '|' ) )
			{
				// Only a space reaches this branch, since c is at most 32 here.
				if( ( c >= 32 ) && ( c != '|' ) ) // Not newline?
				{
					if( i == start )
					{
						start = ++i;
						lastSpace = start;
						continue;
					}
				}
				else
				{
					newline = true;
				}
				
				int index = i;
				int width = measureText( font, text, start, i );
				
				while( width > maxWidth )
				{
					// No space since the start of the line, so the whole word up to i becomes one
					// line even though it is too wide.
					if( start == lastSpace )
					{
						lastSpace = i;
					}
					
					addLine( text, start, lastSpace );
					
					start = lastSpace;
					if( text.charAt( start ) == ' ' )
					{
						++start;
					}
					
					lastSpace = i;
					width = ( i > start ) ? measureText( font, text, start, i ) : 0;
					// Once the rest of the text has been emitted, the pending forced break is
					// dropped so no empty line is added.
					if( width == 0 )
					{
						newline = false;
					}
				}
				
				lastSpace = index;
				
				if( newline )
				{
					addLine( text, start, i );
					start = i + 1;
					lastSpace = start;
					newline = false;
				}
			}
			
			++i;
		}
		
		if( i > start )
		{
			int width = measureText( font, text, start, i );
			if( width > maxWidth )
			{
				// Without an earlier space, an over-wide tail is emitted as a single line.
				if( start < lastSpace )
				{
					addLine( text, start, lastSpace );
					start = lastSpace + 1;
				}
			}
			
			if( start < i )
			{
				addLine( text, start, i );
			}
		}
	}
	
	
	private static int measureText( int font, String text, int start, int end )
	{
		String str = BitmapFont.substring( text, start, end );
		return MainCanvas.fonts[ font ].textWidth( str );
	}
	
	
	private static void addLine( String text, int start, int end )
	{
		String line = BitmapFont.substring( text, start, end );
		wrappedLines.addElement( MainCanvas.fonts[ wrapFont ].toBytes( line.trim() ) );
	}
	
	
	private static void drawFrame( int y, int width, int height )
	{
		// The frame is centred horizontally on centerX; the fill is drawn first and the edges
		// outside it.
		int x = centerX - ( width >> 1 );
		
		screenGraphics.setColor( 255, 132, 189 );
		screenGraphics.fillRect( x, y, width, height );
		
		// Light edges go on the top and right, and dark edges on the left and bottom, with single
		// pixels at the corners.
		screenGraphics.setColor( 255, 198, 222 );
		screenGraphics.fillRect( x, y - 2, width, 2 );
		screenGraphics.fillRect( x + width, y, 2, height );
		screenGraphics.fillRect( x - 1, y - 1, 1, 1 );
		screenGraphics.fillRect( x + width, y - 1, 1, 1 );
		
		screenGraphics.setColor( 189, 57, 115 );
		screenGraphics.fillRect( x - 2, y, 2, height );
		screenGraphics.fillRect( x, y + height, width, 2 );
		screenGraphics.fillRect( x - 1, y + height, 1, 1 );
		screenGraphics.fillRect( x + width, y + height, 1, 1 );
	}
	
	
	static int listY;
	
	static int listWidth;
	
	static int listHeight;
	
	static boolean framed;
	
	static Vector listLines;
	
	
	/**
	 * Lays out a text box of font 0 lines at seven eighths of the screen width. Flag 4 anchors it
	 * at the bottom and takes precedence over flag 2 (centred); without either, it starts one line
	 * down, and flag 8 adds the frame. Example: screenHeight 320, line size 12 and 3 lines with
	 * flag 4 give listY = 320 - 36 - 12 - 6 = 266. Uses the screen size cached by computeLayout.
	 */
	static void openList( int textId, int flags )
	{
		if( textId == -1 )
		{
			closeList();
			return;
		}
		
		listLines = new Vector();
		
		listWidth = ( screenWidth * 7 ) >> 3;
		
		wrapText( GameBase.getText( textId ), listWidth, listLines, 0 );
		
		int spacing = MainCanvas.fonts[ 0 ].getSize();
		
		listHeight = spacing * listLines.size();
		
		if( ( flags & 4 ) != 0 )
		{
			listY = screenHeight - listHeight - spacing - ( spacing >> 1 );
		}
		else if( ( flags & 2 ) != 0 )
		{
			listY = centerY - ( listHeight / 2 );
		}
		else
		{
			listY = spacing;
		}
		
		framed = ( flags & 8 ) != 0;
	}
	
	
	static void closeList()
	{
		listLines = null;
	}
	
	
	static void paintList()
	{
		// Draws nothing while the list is closed.
		if( listLines == null )
		{
			return;
		}
		
		if( framed )
		{
			drawFrame( listY, listWidth, listHeight );
		}
		
		int spacing = MainCanvas.fonts[ 0 ].getSize();
		int yPos = listY;
		
		for( int i = 0; i < listLines.size(); ++i )
		{
			MainCanvas.fonts[ 0 ].draw( screenGraphics, ( byte[] )listLines.elementAt( i ), centerX, yPos, 17, null, 0, 0 );
			yPos += spacing;
		}
	}
}
