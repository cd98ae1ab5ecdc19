import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.IOException;

public class Tape5 extends Tape {
	/**
	 * The index in the first 32 positions is the code itself; later positions are the second shift
	 * set, with 32 subtracted.
	 */
	static final String flexiCodes = "bQWCRKLUIDVAFMGNPJHEBTYSXOZf  l\n" + "b12*4()78#=-&.\t,0s$3'56/x9+";

	static final long serialVersionUID=21436587L;
	private Reader rdr;
	private IntVec tape;

	public Tape5(Reader r) {
		rdr = r;
		tape = rdr.tape;
		setSize(200,600);
	}

	public void paint(Graphics g) {
		Dimension t = getSize();
		int w = (int)t.getWidth();
		int h = (int)t.getHeight();

		// background
		g.setColor(Color.WHITE);
		g.fillRect(0,0,w,h);
		// tape outline
		g.setColor(Color.BLACK);
		g.drawLine(70,0,70,h);
		g.drawLine(130,0,130,h);

		int x = 75;
		int pos = rdr.pos;
		for (int i=0;i<6;i++) {
			drawHole(g,x,100,(i==2)?DS:DH);
			x += 10;
		}

		// now go filling in in the region around pos
		// on the basis of the tape bitmaps
		tape = rdr.tape;
		if (tape != null) {
			int y = 0;
			for (int r = -10;r < tape.length && y <= h;y += 10, r = r+1) {
				// rows are placed relative to pos, so pos lines up with y = 100
				int row = pos+r;
				if (row < 0) continue;
				x = 75;
				// Only the low five bits are drawn: bits 4 and 3, the scan hole, then bits 2 to 0.
				int i = tape.get(row);
				if ((i & 0x10) != 0) fillHole(g,x,y,DH);
				if ((i & 0x08) != 0) fillHole(g,x+10,y,DH);
				fillHole(g,x+20,y,DS); // scan line
				if ((i & 0x04) != 0) fillHole(g,x+30,y,DH);
				if ((i & 0x02) != 0) fillHole(g,x+40,y,DH);
				if ((i & 0x01) != 0) fillHole(g,x+50,y,DH);
			}
		}
		g.drawLine(25,95,175,95);
		g.drawLine(25,105,175,105);
	}

	public void loadTape(BufferedReader br) {
		IntVec tape = rdr.tape;
		tape.empty();
		// -1 makes the first letter or figure always emit its shift code first.
		int lsf = -1;
		try {
			int c;
			while ((c = br.read()) >= 0) {

				// Characters not in the table are skipped; one present in both halves encodes at
				// its first position.
				if ((c = flexiCodes.indexOf(c)) >= 0) {
					if (c < 27) {
						// Codes below 27 are preceded by a 30 shift code.
						if (lsf != 30) {
							lsf = 30;
							tape.add(30);
						}
						tape.add(c);
					} else
						if (c < 32) {
							tape.add(c);
						} else {
							c = c-32;
							// Second-half characters are preceded by a 27 shift code, e.g. index
							// 40 stores 27 then 8.
							if (lsf != 27) {
								lsf = 27;
								tape.add(27);
							}
							tape.add(c);
						}
				}
			}
		} catch (IOException e) {
			rdr.error("I/O error reading tape");
		}
	}
}
