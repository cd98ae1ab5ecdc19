import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.IOException;

public class Tape12 extends Tape {
	static final long serialVersionUID=21436588L;
	private Reader rdr;
	private IntVec tape;

	public Tape12(Reader r) {
		super();
		rdr = r;
		tape = rdr.tape;
		setSize(200,600);
	}

	public void paint(Graphics g) {
		Dimension t = getSize();
		int w = (int)t.getWidth();
		int h = (int)t.getHeight();
		int pos = rdr.pos;

		// background
		g.setColor(Color.WHITE);
		g.fillRect(0,0,w,h);
		// tape outline
		g.setColor(Color.BLACK);
		g.drawLine(25,0,25,h);
		g.drawLine(175,0,175,h);

		int x = 40;
		// There are 13 outline positions on the read line: Y, X, the scan hole and 10 data bits.
		for (int i=0;i<13;i++) {
			drawHole(g,x,100,DH);
			x += 10;
		}

		// now go filling in in the region around pos
		// on the basis of the tape bitmaps
		if (tape != null) {
			int y = 0;
			// The loop stops when r reaches tape.length or when y passes the bottom of the canvas.
			for (int r = -10;r < tape.length && y <= h;y += 10, r = r+1) {
				// rows are placed relative to pos, so pos lines up with y = 100
				int row = pos+r;
				// A skipped row still advances y, so space before the tape start stays blank.
				if (row < 0) continue;
				x = 40;
				// Rows past the end of the tape read as 0.
				int i = tape.get(row);
				// 0x80000 and 0x40000 are the Y and X bits (octal 02000000 and 01000000), drawn
				// left of the scan hole; bits 9 to 0 follow left to right.
				if ((i & 0x80000) != 0) fillHole(g,x,y,DH);
				if ((i & 0x40000) != 0) fillHole(g,x+10,y,DH);
				fillHole(g,x+20,y,DS); // scan line
				if ((i & 0x200) != 0) fillHole(g,x+30,y,DH);
				if ((i & 0x100) != 0) fillHole(g,x+40,y,DH);
				if ((i & 0x80) != 0) fillHole(g,x+50,y,DH);
				if ((i & 0x40) != 0) fillHole(g,x+60,y,DH);
				if ((i & 0x20) != 0) fillHole(g,x+70,y,DH);
				if ((i & 0x10) != 0) fillHole(g,x+80,y,DH);
				if ((i & 0x08) != 0) fillHole(g,x+90,y,DH);
				if ((i & 0x04) != 0) fillHole(g,x+100,y,DH);
				if ((i & 0x02) != 0) fillHole(g,x+110,y,DH);
				if ((i & 0x01) != 0) fillHole(g,x+120,y,DH);
			}
		}
		g.drawLine(25,95,175,95);
		g.drawLine(25,105,175,105);
	}

	private int scan12(String t) {
		// Blanks read as zero, so " 5" becomes 5 and "  " becomes 0.
		return Integer.parseInt(t.replace(" ","0"));
	}

	// each line holds two two-digit numbers and optional X and Y marks

	public void loadTape(BufferedReader br) {
		IntVec tape = rdr.tape;
		tape.empty();
		try {
			String t;
			while ((t = br.readLine()) != null) {
				// A line without marks has only 5 characters; padding keeps charAt(5) and
				// charAt(6) in range.
				if (t.length() < 7) t = t+"       ";
				int u = scan12(t.substring(0,2));
				int v = scan12(t.substring(3,5));
				// Each field is expected in 0..31, e.g. "12 07" packs to (12<<5)|7 = 391.
				u = (u<<5)|v;
				if (t.charAt(5) == 'X') u |= 01000000;
				if (t.charAt(6) == 'Y') u |= 02000000;
				tape.add(u);
			}
		} catch (IOException e) {
			rdr.error("I/O error reading tape file");
		}
	}
}
