package BelvaRel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a server-drawn image with a cross cursor on top and sends pointer and key input to the
 * server through BelvaRel_2.
 */
public class SynopticCanvas extends Canvas
{
	/* Cursor step per keypress, grows while the key is held */
	private	int		nKeyRepeater = 1;

	/* Cursor Size */
	private final	int		nCursorSize = 5;
	/**
	 * Larger than nCursorSize, so the repainted area covers the whole cross plus a margin.
	 */
	private final	int		nCursorSizeToRepaint = 7;

	/* Virtual key codes sent to the server */
	private	final	int		VK_F1		= 0x70;
	private	final	int		VK_F2		= 0x71;
	private	final	int		VK_F3		= 0x72;
	private	final	int		VK_F4		= 0x73;
	private	final	int		VK_F5		= 0x74;
	private	final	int		VK_F6		= 0x75;
	private	final	int		VK_F7		= 0x76;
	private	final	int		VK_F8		= 0x77;
	private	final	int		VK_F9		= 0x78;
	private	final	int		VK_F10		= 0x79;
	private	final	int		VK_SPACE	= 0x20;

	/* Current cursor position in Canvas coordinates */
	private	int		xCursorPos, yCursorPos;

	private	BelvaRel_2	instance;

	Display display;

	/**
	 * Holds only the server image; the cursor is drawn over it in paint and never into it.
	 */
	Image ImageDoubleBuffer;

	public SynopticCanvas(Display d,BelvaRel_2 Instance)
	{
		display = d;
		instance = Instance;

		/* Initialize the Double Buffer Image */
		ImageDoubleBuffer = Image.createImage(instance.nWidth,instance.nHeight);

		/* Initialize Cursor positions to the center of the screen */
		xCursorPos = instance.nWidth/2;
		yCursorPos = instance.nHeight/2;
			
		/* Initialize the Key repeater to one */
		nKeyRepeater = 1;

	}

	/* Reset the cursor to the center of the screen and Paint */
	public void ResetCursorPos()
	{
		xCursorPos = instance.nWidth/2;
		yCursorPos = instance.nHeight/2;
		
		/* Initialize the Key repeater to one */
		nKeyRepeater = 1;

		repaint();
	}


	protected void paint(Graphics g)
	{
		/* Draw the double buffered image */
		g.drawImage(	ImageDoubleBuffer,
					0, 0,
					Graphics.TOP|Graphics.LEFT
				);

		/* Draw the cursor */
		g.setColor(0);
		// Drawn after the image on every paint, so repainting the old area from the buffer erases
		// the old cross.
		g.drawLine(xCursorPos - nCursorSize, yCursorPos, xCursorPos + nCursorSize, yCursorPos);
		g.drawLine(xCursorPos, yCursorPos - nCursorSize, xCursorPos, yCursorPos + nCursorSize);
	}

	protected void sizeChanged(int w, int h)
	{
		/* Check size change ... */
		if	(	(instance.nWidth	==	w)	&&
				(instance.nHeight	==	h)
			)	return;

		/* Save new dimensions */
		instance.nWidth	=	w;
		// Stored before the buffer is recreated, because the buffer and the centre point are taken
		// from these fields.
		instance.nHeight=	h;

		/* Initialize the Double Buffer Image */
		ImageDoubleBuffer = Image.createImage(instance.nWidth,instance.nHeight);

		/* Initialize Cursor positions to the center of the screen */
		xCursorPos = instance.nWidth/2;
		yCursorPos = instance.nHeight/2;

		/* Send Size change event to the server */
		instance.SendSizeChanged(w, h);
	}

	public void keyRepeated(int keyCode)
	{
		/* Number movement per keypress is increased */
		nKeyRepeater++;
		/* Perform requested action */
		keyDoAction(keyCode);
	}

	public void keyReleased(int keyCode)
	{
		/* Number movement per keypress is resetted */
		nKeyRepeater = 1;
	}

	public void keyPressed(int keyCode)
	{
		/* Perform requested action */
		keyDoAction(keyCode);
	}

	public void pointerPressed(int x,int y)
	{
		int nPos;

		/* Erase cursor */
		repaint(
				xCursorPos-nCursorSizeToRepaint,
				yCursorPos-nCursorSizeToRepaint,
				2*nCursorSizeToRepaint,
				2*nCursorSizeToRepaint	
			   );

		/* Save the new coordinates */
		xCursorPos = x;
		yCursorPos = y;

		/* Build the return coordinates */
		nPos	=	xCursorPos | (yCursorPos<<16);

		/* Send Mouse Down event to the server */
		instance.SendMouseDown(nPos);

		/* Draw cursor in the new position */
		repaint(
				xCursorPos-nCursorSizeToRepaint,
				yCursorPos-nCursorSizeToRepaint,
				2*nCursorSizeToRepaint,
				2*nCursorSizeToRepaint	
			   );

	}

	public void pointerReleased(int x,int y)
	{
		int nPos;

		/* Erase cursor */
		repaint(
				xCursorPos-nCursorSizeToRepaint,
				yCursorPos-nCursorSizeToRepaint,
				2*nCursorSizeToRepaint,
				2*nCursorSizeToRepaint	
			   );

		/* Save the new coordinates */
		xCursorPos = x;
		yCursorPos = y;

		/* Build the return coordinates */
		nPos	=	xCursorPos | (yCursorPos<<16);

		/* Send Mouse Up event to the server */
		instance.SendMouseUp(nPos);

		/* Draw cursor in the new position */
		repaint(
				xCursorPos-nCursorSizeToRepaint,
				yCursorPos-nCursorSizeToRepaint,
				2*nCursorSizeToRepaint,
				2*nCursorSizeToRepaint	
			   );
	}

	public void pointerDragged(int x,int y)
	{
		int nPos;

		/* Erase cursor */
		repaint(
				xCursorPos-nCursorSizeToRepaint,
				yCursorPos-nCursorSizeToRepaint,
				2*nCursorSizeToRepaint,
				2*nCursorSizeToRepaint	
			   );

		/* Save the new coordinates */
		xCursorPos = x;
		yCursorPos = y;

		/* Build the return coordinates */
		nPos	=	xCursorPos | (yCursorPos<<16);

		/* Send Mouse Move event to the server */
		instance.SendMouseMove(nPos);

		/* Draw cursor in the new position */
		repaint(
				xCursorPos-nCursorSizeToRepaint,
				yCursorPos-nCursorSizeToRepaint,
				2*nCursorSizeToRepaint,
				2*nCursorSizeToRepaint	
			   );
	
	}

	protected void keyDoAction(int keyCode)
	{
		// Maps the key to a game action; 0 means the key has none.
		int	action = getGameAction(keyCode);

		switch(action)
		{
		case UP :	if(yCursorPos>0)
					{
						/* Erase cursor */
						repaint(
								xCursorPos-nCursorSizeToRepaint,
								yCursorPos-nCursorSizeToRepaint,
								2*nCursorSizeToRepaint,
								2*nCursorSizeToRepaint	
							);
						yCursorPos -=nKeyRepeater;
						// Keeps the cursor at 0 or more even when the step is larger than the
						// distance left.
						yCursorPos = Math.max(0,yCursorPos);
						/* Draw cursor in the new position */
						repaint(
								xCursorPos-nCursorSizeToRepaint,
								yCursorPos-nCursorSizeToRepaint,
								2*nCursorSizeToRepaint,
								2*nCursorSizeToRepaint	
							);
					}
					break;
		case DOWN : if(yCursorPos<instance.nHeight)
					{
						/* Erase cursor */
						repaint(
								xCursorPos-nCursorSizeToRepaint,
								yCursorPos-nCursorSizeToRepaint,
								2*nCursorSizeToRepaint,
								2*nCursorSizeToRepaint	
							);
						yCursorPos +=nKeyRepeater;
						// The cursor may rest on nHeight itself, one past the last pixel row.
						yCursorPos = Math.min(yCursorPos,instance.nHeight);
						/* Draw cursor in the new position */
						repaint(
								xCursorPos-nCursorSizeToRepaint,
								yCursorPos-nCursorSizeToRepaint,
								2*nCursorSizeToRepaint,
								2*nCursorSizeToRepaint	
							);
					}
					break;
		case LEFT : if(xCursorPos>0)
					{
						/* Erase cursor */
						repaint(
								xCursorPos-nCursorSizeToRepaint,
								yCursorPos-nCursorSizeToRepaint,
								2*nCursorSizeToRepaint,
								2*nCursorSizeToRepaint	
							);
						xCursorPos -=nKeyRepeater;
						xCursorPos = Math.max(0,xCursorPos);
						/* Draw cursor in the new position */
						repaint(
								xCursorPos-nCursorSizeToRepaint,
								yCursorPos-nCursorSizeToRepaint,
								2*nCursorSizeToRepaint,
								2*nCursorSizeToRepaint	
							);
					}
					break;
		case RIGHT : if(xCursorPos<instance.nWidth)
					{
						/* Erase cursor */
						repaint(
								xCursorPos-nCursorSizeToRepaint,
								yCursorPos-nCursorSizeToRepaint,
								2*nCursorSizeToRepaint,
								2*nCursorSizeToRepaint	
							);
						xCursorPos +=nKeyRepeater;
						// Like the vertical case, x may reach nWidth itself.
						xCursorPos = Math.min(xCursorPos,instance.nWidth);
						/* Draw cursor in the new position */
						repaint(
								xCursorPos-nCursorSizeToRepaint,
								yCursorPos-nCursorSizeToRepaint,
								2*nCursorSizeToRepaint,
								2*nCursorSizeToRepaint	
							);
					}
					break;
		case	FIRE:	
					
					// FIRE clicks at the cursor: a move, then a down, then an up, all at the same
					// packed position.
					int nPos	=	xCursorPos | (yCursorPos<<16);
			
					instance.SendMouseMove(nPos);
					instance.SendMouseDown(nPos);
					instance.SendMouseUp(nPos);
					
					break;
		case 0:			
					/* No game action: handle the numeric keys */
					switch(keyCode)
					{
							case KEY_NUM0:instance.SendKeyDown(VK_F10);
									instance.SendKeyUp(VK_F10);
									break;

							case KEY_NUM1:instance.SendKeyDown(VK_F1);
									instance.SendKeyUp(VK_F1);
									break;

							case KEY_NUM3:instance.SendKeyDown(VK_F3);
									instance.SendKeyUp(VK_F3);
									break;

							// Key '4' moves left, using the same step and clamp as LEFT.
							case KEY_NUM4:	/* Handle Cursor Keys events here */
										if(xCursorPos>0)
										{
											/* Erase cursor */
											repaint(
													xCursorPos-nCursorSizeToRepaint,
													yCursorPos-nCursorSizeToRepaint,
													2*nCursorSizeToRepaint,
													2*nCursorSizeToRepaint	
												   );
											/* Calculate new cursor position */
											xCursorPos -=nKeyRepeater;
											xCursorPos = Math.max(0,xCursorPos);
											
											/* Draw cursor in the new position */
											repaint(
													xCursorPos-nCursorSizeToRepaint,
													yCursorPos-nCursorSizeToRepaint,
													2*nCursorSizeToRepaint,
													2*nCursorSizeToRepaint	
												   );
										}
										break;
							case KEY_NUM5:instance.SendKeyDown(VK_F5);
									instance.SendKeyUp(VK_F5);
									break;
							// Key '6' moves right, the same way as RIGHT.
							case KEY_NUM6:
										/* Handle Cursor Keys events here */
										if(xCursorPos<instance.nWidth)
										{
											/* Erase cursor */
											repaint(
													xCursorPos-nCursorSizeToRepaint,
													yCursorPos-nCursorSizeToRepaint,
													2*nCursorSizeToRepaint,
													2*nCursorSizeToRepaint	
												   );
											/* Calculate new cursor position */
											xCursorPos +=nKeyRepeater;
											xCursorPos = Math.min(xCursorPos,instance.nWidth);
											
											/* Draw cursor in the new position */
											repaint(
													xCursorPos-nCursorSizeToRepaint,
													yCursorPos-nCursorSizeToRepaint,
													2*nCursorSizeToRepaint,
													2*nCursorSizeToRepaint	
												   );
										}
										break;
							case KEY_NUM7:instance.SendKeyDown(VK_F7);
									instance.SendKeyUp(VK_F7);
									break;
							// Key '2' moves up, the same way as UP.
							case KEY_NUM2:/* Handle Cursor Keys events here */
									if(yCursorPos>0)
									{
										/* Erase cursor */
										repaint(
												xCursorPos-nCursorSizeToRepaint,
												yCursorPos-nCursorSizeToRepaint,
												2*nCursorSizeToRepaint,
												2*nCursorSizeToRepaint	
											   );
										/* Calculate new cursor position */
										yCursorPos -=nKeyRepeater;
										yCursorPos = Math.max(0,yCursorPos);
										
										/* Draw cursor in the new position */
										repaint(
												xCursorPos-nCursorSizeToRepaint,
												yCursorPos-nCursorSizeToRepaint,
												2*nCursorSizeToRepaint,
												2*nCursorSizeToRepaint	
											   );
									}
									break;
							// Key '8' moves down, the same way as DOWN.
							case KEY_NUM8:/* Handle Cursor Keys events here */
									if(yCursorPos<instance.nHeight)
									{
										/* Erase cursor */
										repaint(
												xCursorPos-nCursorSizeToRepaint,
												yCursorPos-nCursorSizeToRepaint,
												2*nCursorSizeToRepaint,
												2*nCursorSizeToRepaint	
											   );
										/* Calculate new cursor position */
										yCursorPos +=nKeyRepeater;
										yCursorPos = Math.min(yCursorPos,instance.nHeight);
										
										/* Draw cursor in the new position */
										repaint(
												xCursorPos-nCursorSizeToRepaint,
												yCursorPos-nCursorSizeToRepaint,
												2*nCursorSizeToRepaint,
												2*nCursorSizeToRepaint	
											   );
									}
									break;

							case KEY_NUM9:instance.SendKeyDown(VK_F9);
									instance.SendKeyUp(VK_F9);
									break;
							default:break;
					}
					break;
		// GAME_D is sent to the server as a space key press and release.
		case GAME_D:
					instance.SendKeyDown(VK_SPACE);
					instance.SendKeyUp(VK_SPACE);
					break;
		default:	break;
		}

	}

}
