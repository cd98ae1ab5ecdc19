/*
 * A push-button item that adds itself to kb.items when built, paints the BD or BU icon of its hue
 * depending on whether it is held, and reports its number through jem.doButton(num) when it is
 * released.
 */
import java.awt.Color;
import java.awt.Graphics2D;

public class Press extends Item {
	Jem jem;
	int num;
	int hue;
	String id2;
	boolean state = false;

	public Press(KB kb,int hue,int x,int y,int num,String id,String id2) {
		this.kb = kb;
		jem = kb.jem;
		this.x = x;
		this.y = y;
		this.hue = hue;
		this.id = id;
		this.id2 = id2;
		this.num = num;
		kb.items.addElement(this);
	}

	public void paint() {
		if (kb.g != null) {
			Graphics2D g = kb.g;
			int xx = kb.posx[x];
			int yy = kb.posy[y]+6;
			if (state) kb.BD[hue].paintIcon(kb, g, xx, yy);
				else kb.BU[hue].paintIcon(kb, g, xx, yy);
			g.setColor(Color.BLACK);
			kb.drawStringBelow(id, xx+10, yy+18);
			if (id2 != null) kb.drawStringAbove(id2, xx+10, yy);
		}
	}

	/**
	 * A press only marks the button held and the action fires on release, so a press with no later
	 * release never calls doButton.
	 */
	public void click(boolean on) {
		if (on) state = true;
			else {
				state = false;
				jem.doButton(num);
			}
		kb.repaint();
	}

	public void setHue(int hue) {
		this.hue = hue;
	}
}
