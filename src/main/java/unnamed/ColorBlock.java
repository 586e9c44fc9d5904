/*
 * Defines a non-interactive widget that paints a solid rectangle or the widget's image, or paints
 * nothing when used as a spacer. Its size comes either from a constructor or from tagged
 * parameters read by load, where width and height can also be given as percentages. The block is
 * centred horizontally inside its parent's content width, or inside the screen width when it has
 * no parent.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public class ColorBlock extends Widget{
	
	public ColorBlock(int width, int height, int color) {
		this.width = width;
		this.height = height;
		this.color = color;
		// Centres the block in the screen width minus the scroll arrow's width, plus one pixel;
		// with a 240 screen, a 10 arrow and width 20 this gives 115 - 10 + 1 = 106.
		this.x = (MainCanvas.width - MainCanvas.scrollUpImage.getWidth())/2 - width/2 + 1;
	}
	
	public ColorBlock(Container c) {
		this.parent = c;
		this.width = MainCanvas.width;
		this.height = 3;
		// The -2 colour makes paint draw nothing, so this is a full-width, three-pixel-high gap.
		color = -2;
	}

	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}

	public final boolean isActionable() {
		return false;
	}

	public final void paintFocused(Graphics g) {
		
	}

	public final void load(DataInputStream in) {
		try{
			int wp = 0, hp = 0;
			byte id;
			
			// Without a parent, the reference width is the screen width less four pixels.
			int psw = parent != null? parent.getContentWidth(): MainCanvas.width - 4;
			
			// Tags are read until a zero tag; unknown tags go to skipParam. The percentage sizes
			// are reapplied after every tag, so once wp or hp is set they override any later
			// absolute width or height.
			while((id = in.readByte()) != 0) {
				switch(id) {
					case 49:
						width = in.readInt();
						break;
					case 50:
						height = in.readInt();
						break;
					case 51:
						wp = in.readInt();
						break;
					case 52:
						hp = in.readInt();
						break;
					case 53:
						color = in.readInt();
						break;
					case 63:
						index = in.readInt();
						break;
					default:
						skipParam(id, in);
				}
				
				// sizes given as percentages of the parent width / font height
				if(wp > 0)
					width = psw * wp/100;
				if(hp > 0)
					height = font.getHeight() * hp/100;
			}
			// Recentres using the final width; for example, psw 200 and width 50 give 100 - 25 + 1
			// = 76.
			x = psw/2 - width/2+1;
		}catch(Exception e){e.printStackTrace();}
	}

	public final void paint(Graphics g) {
		// -1 draws the block's image, if it has one, and non-negative values fill a rectangle; any
		// other negative value, such as the -2 spacer, paints nothing.
		if(color == -1) {
			if(image != null)
				g.drawImage(image, x, y, 0);
			return;
		}
		if(color >= 0) {
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}
	}
}
