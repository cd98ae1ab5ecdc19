/*
 * A toggle-switch item in a numbered bank that adds itself to kb.items, paints SWU or SWD for its
 * hue depending on its state, and passes each press to jem.doSwitch before flipping its state.
 */
import java.awt.Color;
import java.awt.Graphics2D;

public class Switch extends Item {
	private Jem jem;
	private int bank;
	private int num;
	private int hue;
	private String id2;
	private boolean state = false;

	public Switch(KB kb,int hue,int x,int y,int bank,int num,String id,String id2) {
		this.kb = kb;
		jem = kb.jem;
		this.x = x;
		this.y = y;
		this.hue = hue;
		this.id = id;
		this.id2 = id2;
		this.bank = bank;
		this.num = num;
		kb.items.addElement(this);
	}

	/**
	 * Same as the other constructor, but with no label above the switch.
	 */
	public Switch(KB kb,int hue,int x,int y,int bank,int num,String id) {
		this.kb = kb;
		jem = kb.jem;
		this.x = x;
		this.y = y;
		this.hue = hue;
		this.id = id;
		this.id2 = null;
		this.bank = bank;
		this.num = num;
		kb.items.addElement(this);
	}

	public void paint() {
		if (kb.g != null) {
			Graphics2D g = kb.g;
			int xx = kb.posx[x];
			int yy = kb.posy[y];
			if (state) kb.SWU[hue].paintIcon(kb, g, xx,yy);
				else kb.SWD[hue].paintIcon(kb, g, xx,yy);
			g.setColor(Color.BLACK);
			kb.drawStringBelow(id, xx+10, yy+25);
			if (id2 != null) kb.drawStringAbove(id2, xx+10, yy);
		}
	}

	/**
	 * Releases are ignored, so each press and release toggles once, and doSwitch receives the
	 * state from before the flip.
	 */
	public void click(boolean on) {
		if (!on) return;
		jem.doSwitch(bank, num,state);
		state = !state;
		kb.repaint();
	}
}
