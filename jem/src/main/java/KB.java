/*
 * Draws the switch panel and turns mouse and key input into actions on it. The constructor builds
 * banks of switches, press buttons and a lamp, each placed by grid column and row; Lamp adds
 * itself to the items vector, and paint and mouse handling act only on what that vector holds.
 * posx and posy turn grid positions into pixels and are recomputed in paint whenever the canvas
 * size changes. paint stores the current Graphics in g and then asks every item to draw itself
 * through it and the text helpers. A mouse press or release is mapped to a grid cell and passed to
 * every item in that cell, and Ctrl-Q ends the program through jem.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.ImageIcon;

public class KB extends Canvas implements MouseListener, KeyListener {
   static final long serialVersionUID = 0x3ade68b1;
   private Switch incS, rdr, rdr5, hs, fast, punch, print, pun5, dcmd; // special switches
   private Switch [] k, halt, na, nb, ip;        // banks of switches
   private Switch oneShot, nas2k, na2k, start;   // more special switches
   private Press [] clear;                       // press buttons
   private Press doff, don, go;                  //    "           "
   public Lamp power;                            // drum write power lamp
   public Jem jem;		                 // top-level app
   private Canvas background;
   /**
    * Only items in this vector are painted and hit-tested by mouse events.
    */
   public Vector <Item> items = new Vector<Item>();  // objects associated with this canvas
   /**
    * Order matches the C_ constants 0 to 10, which are also the indexes of the clear presses.
    */
   private final String [] clears = 
      {"Rdr","Out", "I", "S", "H", "D", "C", "B", "A", "Store", "All"};
   /**
    * Null until the first paint; Lamp checks for this before drawing.
    */
   public Graphics2D g = null; 	
                                                     // screen coordinates of buttons and switches
   public int [] posx = new int[21]; 		     // x coordinate of each of the 21 columns
   public int [] posy = new int[8];		     // y coordinate of each row
   private FontMetrics metric;
   private Font font;
   private int winw, winh;
   public Color lightBlue = new Color(230,255,255);

   /**
    * BU and BD hold two press images indexed by H_B and H_R; SWU and SWD hold five switch images
    * in H_ constant order.
    */
   public ImageIcon BU[];	  // Press up, down, and switch U and D
   public ImageIcon BD[];
   public ImageIcon SWU[];
   public ImageIcon SWD[];

   /**
    * Row multipliers of h / 23: with h = 400 the step is 17, giving rows at 17, 68, 119, 170, 221,
    * 272 and 340 pixels.
    */
   private static final int [] ysp = {1, 4, 7, 10, 13, 16, 20};	      // y spacing

   // switches from caller
   public static final int B_S  = 0;
   public static final int B_M  = 1;
   public static final int B_T  = 2;
   public static final int B_A  = 3;
   public static final int B_B  = 4;
   public static final int B_I  = 5;

   /**
    * Hue codes; they index the image arrays above.
    */
   public static final int H_B  = 0;
   public static final int H_R  = 1;
   public static final int H_W  = 2;
   public static final int H_Y  = 3;
   public static final int H_G  = 4;

   /**
    * Index codes for the single switches in bank B_S.
    */
   public static final int S_INCS  = 0;
   public static final int S_RDR   = 1;
   public static final int S_RDR5  = 2;
   public static final int S_HALT  = 3;
   public static final int S_FAST  = 4;
   public static final int S_PUNCH = 5;
   public static final int S_PRINT = 6;
   public static final int S_PUN5  = 7;
   public static final int S_DCMD  = 8;
   public static final int S_ONE   = 9;
   public static final int S_NASK  = 10;
   public static final int S_NA2K  = 11;
   public static final int S_STOP  = 12;

   /**
    * Codes 0 to 10 are the clear presses in clears order; 11 to 13 are the drum off, drum on and
    * start presses.
    */
   public static final int C_RDR        = 0;
   public static final int C_OUT        = 1;
   public static final int C_I          = 2;
   public static final int C_S          = 3;
   public static final int C_H          = 4;
   public static final int C_D          = 5;
   public static final int C_C          = 6;
   public static final int C_B          = 7;
   public static final int C_A          = 8;
   public static final int C_M          = 9;
   public static final int C_ALL        = 10;
   public static final int C_DOFF       = 11;
   public static final int C_DON        = 12;
   public static final int C_START      = 13;

   public KB(Jem p) {
      jem = p;
      font = new Font("Helvetica", Font.PLAIN, 12);
      setSize(800,400);
      winw = 800; winh = 400;
      setLayout(800,400); 
      BU = new ImageIcon[2];
      BU[0] = new ImageIcon(getClass().getResource("images/BBU.png"));   
      BU[1] = new ImageIcon(getClass().getResource("images/RBU.png"));   
      BD = new ImageIcon[2];
      BD[0] = new ImageIcon(getClass().getResource("images/BBD.png"));   
      BD[1] = new ImageIcon(getClass().getResource("images/RBD.png"));   
      SWU = new ImageIcon[5];
      SWU[0] = new ImageIcon(getClass().getResource("images/BSWU.png"));   
      SWU[1] = new ImageIcon(getClass().getResource("images/RSWU.png"));   
      SWU[2] = new ImageIcon(getClass().getResource("images/WSWU.png"));   
      SWU[3] = new ImageIcon(getClass().getResource("images/YSWU.png"));   
      SWU[4] = new ImageIcon(getClass().getResource("images/GSWU.png"));   
      SWD = new ImageIcon[5];
      SWD[0] = new ImageIcon(getClass().getResource("images/BSWD.png"));   
      SWD[1] = new ImageIcon(getClass().getResource("images/RSWD.png"));   
      SWD[2] = new ImageIcon(getClass().getResource("images/WSWD.png"));   
      SWD[3] = new ImageIcon(getClass().getResource("images/YSWD.png"));   
      SWD[4] = new ImageIcon(getClass().getResource("images/GSWD.png"));   
                                         //        color, x,  y, bank, index, labels
      incS = new Switch(this,H_B,   7, 0,B_S,S_INCS,"Inc S"); 
      rdr = new Switch(this,H_R,  10, 0,B_S,S_RDR,"Rdr"); 
      rdr5 = new Switch(this,H_Y,  11, 0,B_S,S_RDR5,"5","12"); 
      hs = new Switch(this,H_W,  12, 0,B_S,S_HALT,"HS"); 
      fast = new Switch(this,H_Y,  13, 0,B_S,S_FAST,"Fast","Slow"); 
      punch = new Switch(this,H_R,  17, 0,B_S,S_PUNCH,"Punch"); 
      print = new Switch(this,H_Y,  18, 0,B_S,S_PRINT,"Print"); 
      pun5 = new Switch(this,H_Y,  19, 0,B_S,S_PUN5,"12","5"); 
      dcmd = new Switch(this,H_W,   6, 1,B_S,S_DCMD,"Cmds","Dregs"); 
      oneShot = new Switch(this,H_B,   14, 5,B_S,S_ONE,"OneShot"); 
      nas2k   = new Switch(this,H_Y,   17, 5,B_S,S_NASK,"NASK"); 
      na2k    = new Switch(this,H_B,   19, 5,B_S,S_NA2K,"NAK"); 
      start      = new Switch(this,H_W,   11, 6,B_S,S_STOP,"Stop","Start"); 
      k          = new Switch[6];
      halt       = new Switch[10]; 
      na         = new Switch[20];
      nb         = new Switch[20]; 
      ip         = new Switch[20]; 
      clear      = new Press[11]; 
      for (int i=0; i<6; i++) {
	 // Bank indexes run right to left: k[i] sits in column 5 - i labelled 16 << i (16 up to 512),
	 // halt[i] in column 19 - i labelled 1 << i.
	 k[i]    = new Switch(this,H_W, 5-i, 1, B_M,i,""+(16<<i));
      }
      for (int i=0; i<10; i++) {
	 halt[i] = new Switch(this,H_W,19-i, 1, B_T,i,""+(1<<i));
      }
      for (int i=0; i<20; i++){
	 na[i]   = new Switch(this,H_Y,19-i, 2, B_A,i,""+(i+1));
      }
      for (int i=0; i<20; i++) {
	 // NB labels repeat powers of two every ten switches, so nb[0] and nb[10] are both labelled 1.
	 nb[i]   = new Switch(this,H_G,19-i, 3, B_B,i,""+(1<<(i%10)));
      }
      for (int i=0; i<20; i++) {
	 ip[i]   = new Switch(this,H_R,  19-i, 4, B_I,i,"");
      }
      for (int i=0; i<11; i++) {
	 // Clear presses fill row 5 from column 10 for Rdr down to column 0 for All; only the D press
	 // (i == 5) gets the second label "Clear".
	 clear[i]   = new Press(this,H_R, 10-i, 5,i, clears[i],i==5?"Clear":"");
      }
      // H_B selects the blue press images for these buttons.
      clear[C_RDR].setHue(H_B);
      clear[C_S].setHue(H_B);
      clear[C_A].setHue(H_B);
      clear[C_M].setHue(H_B);
      clear[C_ALL].setHue(H_B);
      doff    = new Press(this,H_B, 0, 6,C_DOFF, "Off", "");
      don     = new Press(this,H_B, 4, 6,C_DON, "On", "");
      go      = new Press(this,H_R, 17, 6,C_START, "Start", "");
      power   = new Lamp(this,2,6,false); 
      setVisible(true);
      addMouseListener(this);
      addKeyListener(this);
      repaint();
   }

   /**
    * Splits the width into 50 slices and places 21 columns two slices apart, centred: for w = 800,
    * slice is 16 and columns run from 64 to 704 in steps of 32.
    */
   private void setLayout(int w, int h) {
      int slice = w / 50;
      int leftx = w/2 - 21*slice;
      for (int i=0; i<21; i++) {posx[i] = leftx; leftx += 2*slice;}
      int yinc = h / 23;
      for (int i=0; i<7; i++)  posy[i] = ysp[i] * yinc;
   }

   // Swing overrides
   public void paint(Graphics p) {
      // Items and the text helpers draw through this stored Graphics, including calls made later
      // outside paint, such as Lamp.setState.
      g = (Graphics2D) p;
      g.setFont(font);
      metric = g.getFontMetrics(font);
      Dimension z = this.getSize();
      int w = (int) z.getWidth(); int h = (int) z.getHeight();
      setSize(w, h);
      // Layout is recomputed only when the size differs from the last one seen, so items move with
      // the window.
      if (winw != w || winh != h) {
	 winw = w; winh = h;
	 setLayout(w,h);
      }
      g.setColor(lightBlue); g.fillRect(0,0,w,h);
      for (Item item:items) item.paint();   
      // Bank names go in column 20, to the right of the rightmost switches in column 19.
      drawStringBelow("Halt", posx[20], posy[1]);
      drawStringBelow("NA", posx[20], posy[2]);
      drawStringBelow("NB", posx[20], posy[3]);
      drawStringBelow("IP", posx[20], posy[4]);
   }

   // MouseListener interface
   public void mouseEntered(MouseEvent p) { requestFocusInWindow(); }
   public void mouseExited(MouseEvent p) { }

   // position-based mouse event to respective object
   private void mouseAction(MouseEvent e, boolean p) {
      int x = e.getX(), y = e.getY();
      int col = -1, row = -1;
      for (int i=0; i<20; i++) {
         if (posx[i] <= x && x < posx[i] + 20) {col = i; break;}
      }
      for (int i=0; i<8; i++) {
         if (posy[i] <= y && y < posy[i] + 20) {row = i; break;}
      }
      if (col < 0 || row < 0) return;
      for (Item item:items) {
         if (item.x == col && item.y == row) {
            item.click(p);
         }
      }
   }

   public void mousePressed(MouseEvent p){ mouseAction(p, true); } 
   public void mouseReleased(MouseEvent p){ mouseAction(p, false); } 
   public void mouseClicked(MouseEvent p){ } 

   // KeyListener interface
   public void keyPressed(KeyEvent p) {
      int key = p.getKeyCode();
      // Only Ctrl-Q is handled; every other key is ignored.
      if (p.isControlDown()) {
         if (key == KeyEvent.VK_Q) jem.terminate();
      }
   }
   public void keyReleased(KeyEvent p) { }
   public void keyTyped(KeyEvent p) { }

   // misc GUI helpers
   public void drawStringAbove(String s, int x, int y) {
      int n = metric.stringWidth(s) / 2, x2 = x-n;
      g.drawString(s, x2, y);
   }

   /**
    * Same centring as drawStringAbove, with the baseline one font height below y.
    */
   public void drawStringBelow(String s, int x, int y) {
      int n = metric.stringWidth(s) / 2, h = metric.getHeight(), x2 = x-n;
      g.drawString(s, x2, y+h);
   }

   public void setLamp(boolean s) {power.setState(s);}
}
