/*
 * Panel lamp at one grid cell that adds itself to its KB's item list and draws a red (on) or white
 * (off) disc with a black outline and the label "Drum Write Power" above it; it ignores clicks.
 */
import java.awt.Color;
import java.awt.Graphics2D;

public class Lamp extends Item {
   boolean state; 

   public Lamp(KB p, int x, int y, boolean s) {
      super();
      kb = p; this.x = x; this.y = y; 
      state = s;
      kb.items.addElement(this);
   }

   public void paint() {
      if (kb.g != null) {
	 Graphics2D g = kb.g;
	 g.setColor(kb.lightBlue);
	 int x2 = kb.posx[x], y2 = kb.posy[y];
	 g.fillRect(x2, y2, 20, 20);
	 if (state) g.setColor(Color.RED);               
	 else       g.setColor(Color.WHITE);               
	 g.fillArc(x2+2,y2+2,16,16,0,360);
	 g.setColor(Color.BLACK);
	 g.drawArc(x2+2, y2+2, 16, 16, 0, 360);
	 kb.drawStringAbove("Drum Write Power", x2+4, y2);
      }
   }

   /**
    * Redraws at once through the KB's stored Graphics rather than through repaint, so nothing is
    * drawn before the KB has painted once.
    */
   public void setState(boolean s) {state = s; paint();}

   public void click(boolean x) { }
}
