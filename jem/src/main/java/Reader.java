import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

class Reader extends JPanel implements ActionListener {
	static final long serialVersionUID=516273849L;
	private JButton load;
	private JButton step;
	private TapeReader frame;
	private Tape canvas;
	private boolean verbose;

	// tape fragment
	public IntVec tape = new IntVec();
	public int pos;

	private int holes;

	public Reader(TapeReader f,int h,boolean v) {
		super();
		frame = f;
		holes = h;
		verbose = v;
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		add(createButtons());
		// Any hole count other than 5 gives the 12-hole canvas.
		if (h == 5) canvas = new Tape5(this);
			else canvas = new Tape12(this);
		add(canvas);
		setSize(200,600);
		setVisible(true);
	}

	private JPanel createButtons() {
		JPanel p = new JPanel();
		p.setLayout(new FlowLayout());
		p.setPreferredSize(new Dimension(200,30));
		p.setLayout(new FlowLayout());
		JButton b = new JButton("Load Tape");
		b.setActionCommand("load");
		b.addActionListener(this);
		b.setVisible(true);
		p.add(b);
		b = new JButton("Step");
		b.setActionCommand("step");
		b.addActionListener(this);
		b.setVisible(true);
		p.add(b);
		p.setVisible(true);
		return p;
	}

	/**
	 * step
	 * 
	 * step the reader to a new position
	 * 
	 */

	public void step() {
		// read() has already taken the current row; step moves on and hands the new row to
		// cpu.prime so the next value is waiting.
		pos++;
		frame.cpu.prime(holes,tape.get(pos));
		canvas.repaint();
	}

	/**
	 * error
	 * 
	 * pass an error to the system error message box and stop the microcode
	 * 
	 * @param t the message
	 */

	public void error(String t) {
		frame.error(t);
	}

	/**
	 * Read
	 * 
	 * read a value from the tape (or report an error if no more data)
	 * 
	 * @return the value in the tape fragment at pos
	 */

	public int read() {
		int x = 0;
		if (tape == null) error("no tape loaded");
			else
			if (pos >= tape.length) error("at end of tape");
				else {
					x = tape.vec[pos];
					step();
				}
		return x;
	}

	/**
	 * loadTape
	 * 
	 * open and read a tape file chosen through JEM into the current tape
	 */

	public void loadTape() {
		File f = frame.cpu.jem.getFile(false);
		// Cancel keeps the loaded tape.
		if (f == null) return;
		// The tape is emptied before opening, so a file that can't be opened leaves an empty tape
		// and a message.
		tape.empty();
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			canvas.loadTape(br);
		} catch (IOException e) { error("Unable to open tape file: " + f.getName()); }
		pos = 0;
		frame.cpu.prime(holes,tape.get(0));
		canvas.repaint();
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (verbose) System.out.println("Action: "+cmd);
		if (cmd.equals("load")) loadTape();
			else if (cmd.equals("step")) step();
	}
}
