/*
 * Shows machine words in a window of six canvases labelled A, B, D, M, C and H/S, each drawing its
 * stored words as bit patterns on a black disc. Callers push values through show(screen, index,
 * value), which stores the value in that canvas's data array and repaints it. The length of each
 * canvas's data array picks how it draws: sixteen words as a dot grid, two words as two traces,
 * one word as a single trace. setTank changes the address offset shown for the M canvas, and mouse
 * presses on the sixteen-word canvases choose which row is printed as text.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JFrame;

public class Display extends JFrame {
   static final long serialVersionUID = 192837465L;
   public Jem jem;

   private class Screen extends Canvas implements MouseListener {
      static final long serialVersionUID = 1647382910L;
      String name;
      int [] data;
      /**
       * Also decides drawing in paint: 16 gives the dot grid, 2 the double trace, any other value
       * the single trace.
       */
      int type;	// length of data
      int indx = 0, offset = 0;
      public Screen(String n, int x) {
	 super();
	 name = n; type = x; setSize(150,200); data = new int [x];
	 // Only the sixteen-word canvases listen for presses, which select the row shown in the text
	 // line.
	 if (x == 16 ) addMouseListener(this);
      }
   
      /**
       * For example x = 33 gives groups 0, 0, 1, 1, since 33 is 1 in bits 5 to 9 plus 1 in bits 0
       * to 4.
       */
      private String split4(int x) {
	 // four 5-bit groups, most significant first
	  return String.format("%1$2d %2$2d %3$2d %4$2d",
			       (x>>15) & 0x1f, (x>>10) & 0x1f, (x>>5) & 0x1f, x & 0x1f);
      }
      /**
       * Draws the low 20 bits of data[0] from bit 0 at x = 100 leftwards in 4-pixel steps, so bit
       * 19 lands at x = 24; a set bit is a 30-pixel spike above the baseline, a clear bit a
       * one-pixel tick.
       */
      private void paintTrace(Graphics p) {
	 p.drawLine(15,90,135,90);
	 int x = 100, x2 = data[0];
	 for (int y = 0; y<20; y++) {
	    if ((x2&1) != 0)  p.drawLine(x,90,x,60);
	    else              p.drawLine(x,90,x,89);
	    x2 >>= 1;
	    x -= 4;
	 }
	 p.setColor(Color.BLACK);
	 p.drawString(split4(data[0]), 50, 190);
      }

      /**
       * Same as paintTrace but for two words on baselines at y 60 and 110, starting at x = 135, so
       * bit 19 sits at x = 59.
       */
      private void paintTrace2(Graphics p) {
	 p.drawLine(15,60,135,60);
	 p.drawLine(15,110,135,110);
	 int x = 135, x3 = data[0], x4 = data[1];
	 for (int y = 0; y<20; y++) {
	    if ((x3 & 1) != 0)  p.drawLine(x,60,x,30);
	    else                p.drawLine(x,60,x,59);
	    if ((x4 & 1) != 0)  p.drawLine(x,110,x,80);
	    else                p.drawLine(x,110,x,109);
	    x3 >>= 1; x4 >>= 1;
	    x -= 4;
	 }
	 p.setColor(Color.BLACK);
	 p.drawString(split4(data[0]), 50, 175);
	 p.drawString(split4(data[1]), 50, 190);
      }

      /**
       * Row r of the grid is at y = 35 + 5r, and bit b of that word at x = 125 - 5b; set bits
       * become 3x3 squares centred on the point, clear bits single pixels.
       */
      private void paintStore(Graphics p) {
	 int x2, y = 35;
	 for (int y2 = 0; y2<16; y2++) {
	    int x = 125; x2 = data[y2];
	    for (int x3 = 0; x3<20; x3++) {
	       if ((x2 & 1) == 1)  p.fillRect(x-1,y-1,3,3);
	       else	          p.fillRect(x,y,1,1);
	       x2 >>= 1; x -= 5;
	    }
	    y += 5;
	 }
	 String s;	// this is a function of arg to show() and mouse action
	 // For M the printed address adds the tank offset from setTank, so row 3 with offset 32 prints
	 // as M[35].
	 if (name.equals("M")) s = String.format("M[%1$d] = %2$s", indx+offset, split4(data[indx]));
	 else s = String.format("D[%1$d] = %2$s", indx, split4(data[indx]));
	 p.setColor(Color.BLACK);
	 p.drawString(s, 20, 190);
      }

      /**
       * Clears the whole canvas before each redraw, then leaves green as the colour the
       * bit-drawing helpers inherit.
       */
      public void paint(Graphics p) {
	 p.setColor(Color.WHITE);
	 p.fillRect(0,0,150,200);
	 p.setColor(Color.BLACK);
	 p.fillArc(5,5,140,140,0,360);
	 p.drawString(name,70,160);
	 p.setColor(Color.GREEN);
	 if ( type == 16) paintStore(p);
	 else if (type == 2) paintTrace2(p);
	 else paintTrace(p);
      }

      /**
       * x must be below the data length (16, 2 or 1).
       */
      public void show(int x, int v) {data[x] = v; repaint();}

      // MouseListener interface
      public void mouseEntered(MouseEvent p) { }
      public void mouseExited(MouseEvent p) { }
      public void mousePressed(MouseEvent p){
	 if (type == 16) {
	    // Inverts paintStore's row spacing: a press at y = 52 gives (52 - 35) / 5 = 3, selecting
	    // row 3.
	    int row = (p.getY() - 35) / 5;
	    if (row >= 0 && row < data.length) indx = row;
	 }
	 repaint();
      }
      public void mouseReleased(MouseEvent p) { } 
      public void mouseClicked(MouseEvent p){ } 
   }

   /**
    * The order of this array fixes the screen numbers used by show: 0 A, 1 B, 2 D, 3 M, 4 C, 5
    * H/S.
    */
   public Display(Jem p) {
      setSize(950,200);
      setResizable(false);
      screens = new Screen[6];
      screens[0] = new Screen("A", 1);
      screens[1] = new Screen("B", 1);
      screens[2] = new Screen("D", 16);
      screens[3] = new Screen("M", 16);
      screens[4] = new Screen("C", 1);
      screens[5] = new Screen("H/S", 2);
      Container pane = getContentPane();
      pane.setLayout(new FlowLayout());
      for (int x = 0; x<6; x++) {
	 pane.add(screens[x]); 
      }
      pack();
      setTitle("CSIRAC Displays");           
      setLocation(320,0);           
      setVisible(true); 
   }

   public void show(int x, int y, int v) {
      // Screen numbers 6 and up are ignored.
      if (x < 6) screens[x].show(y, v);
   }

   /**
    * Affects only the M canvas, whose text line adds this offset to the selected row.
    */
   public void setTank(int offset) {
      screens[3].offset = offset;
      screens[3].repaint();
   }

   private Screen [] screens;
}
