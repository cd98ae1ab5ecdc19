/*
 * Base canvas for drawing punched tape; subclasses supply painting and loading, and use drawHole
 * for outlines and fillHole for punched holes, both circles of radius d centred on (x,y).
 */
import java.awt.Canvas;
import java.awt.Graphics;
import java.io.BufferedReader;

public abstract class Tape extends Canvas {
	static final long serialVersionUID=13254678L;
	protected static final int DH = 4;
	protected static final int DH2 = 8;
	protected static final int DS = 2;
	protected static final int DS2 = 4;

	protected void drawHole(Graphics g,int x,int y,int d) {
		g.drawArc(x-d,y-d,d+d,d+d,0,360);
	}

	protected void fillHole(Graphics g,int x,int y,int d) {
		g.fillArc(x-d,y-d,d+d,d+d,0,360);
	}

	public abstract void paint(Graphics g);
	public abstract void loadTape(BufferedReader br);
}
