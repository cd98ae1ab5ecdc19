/*
 * Shows the emulated machine's printer and its five-hole and twelve-hole tape punches as three
 * tabs in one window, each a text area with Clear and Save buttons. The CPU calls Print, Punch5
 * and Punch12 with raw words. Five-bit codes are turned into characters through TF or FF, offset
 * by a shift state kept per device, and a true wait argument pauses the CPU afterwards. Button
 * presses come back through actionPerformed as an id and a command.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class Printer extends JFrame implements ActionListener {
	static final long serialVersionUID=19876543L;
	/**
	 * Indexed by a five-bit code plus a shift offset of 0 or 32, so 0-26 serve one shift and 32-58
	 * the other; control codes 27-31 never index it.
	 */
	static final String TF = "0123456789+-.)(ijkdfztogpsx     ABCDEFGHIJKLMNOPQRSTUVWXYZl";
	static final String FF = "b12*4()78#=-&.\t,0s$3'56/x9+     bQWCRKLUIDVAFMGNPJHEBTYSXOZ";

	private CPU cpu;

	/**
	 * Shift offsets of 0 or 32 are kept between calls, so a shift code applies to every later
	 * character until the next shift code.
	 */
	private int punchlsf = 0;
	private int printlsf = 0;
	private JTextArea PrintText;
	private JTextArea Punch5Text;
	private JTextArea Punch12Text;
	private Font f = new Font("Courier", Font.BOLD, 12);
	private JTabbedPane tp = new JTabbedPane();

	public Printer(CPU cpu) {
		this.cpu = cpu;
		getContentPane().add(tp);
		tp.addTab("Printer",createPanel("print"));
		tp.addTab("5-Hole Punch",createPanel("punch5"));
		tp.addTab("12-Hole Punch",createPanel("punch12"));
		setTitle("CSIRAC Printer/Punch");
		setLocation(320,700);
		setSize(800,300);
		pack();
		setVisible(true);
	}

	private JPanel createPanel(String id) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
		JPanel b = new JPanel();
		JButton bt = new JButton("Clear");
		bt.setActionCommand(id+" clear");
		bt.addActionListener(this);
		b.add(bt);
		bt = new JButton("Save");
		bt.setActionCommand(id+" save");
		bt.addActionListener(this);
		b.add(bt);
		p.add(b);
		JTextArea t = new JTextArea(20,60);
		t.setFont(f);
		JScrollPane s = new JScrollPane(t);
		s.setPreferredSize(new Dimension(800,300));
		p.add(s);
		// Stores the new area in the field that matches id; any id other than print or punch5 goes
		// to the twelve-hole area.
		if (id.equals("print")) PrintText = t;
			else if (id.equals("punch5")) Punch5Text = t;
				else Punch12Text = t;
		return p;
	}

	// five hole tape punch: the character is the low five bits,
	// or'ed with the five bits ten places up; optionally wait afterwards

	public void Punch5(int c,boolean wait) {
		// Folds the five-bit group ten places up into the low five bits, e.g. c = 3<<10 gives
		// (3072 | 3) & 037 = 3.
		c = (c | (c >> 10)) & 037;
		switch (c) {
			// Code 27 selects the first half of FF and 30 the second; neither appends text.
			case 27: punchlsf = 0; break;
			case 28:
			case 31: Punch5Text.append(" "); break;
			case 29: Punch5Text.append("\n"); break;
			case 30: punchlsf = 32; break;
			default: Punch5Text.append(String.format("%1$c",FF.charAt(c+punchlsf)));
		}
		if (wait) cpu.pause(10000);
	}

	// twelve hole tape punch: two five bit numbers plus the X and Y holes,
	// written as a text line; optionally wait afterwards

	public void Punch12(int c,boolean wait) {
		int h = (c >> 5) & 037;
		int l = (c) & 037;
		// Octal 01000000 and 02000000 are bits 18 and 19, shown as X and Y; e.g. c = 01000000 |
		// (3<<5) | 7 appends " 3  7X " and a newline.
		int c2 = ((c & 01000000) != 0) ? 'X' : ' ';
		int c3 = ((c & 02000000) != 0) ? 'Y' : ' ';
		Punch12Text.append(String.format("%1$2d %2$2d%3$c%4$c\n",h,l,c2,c3));
		if (wait) cpu.pause(10000);
	}

	// printer: codes 27 and 28 select figures and letters shift,
	// 29 is a line feed and 30 a carriage return
	public void Print(int c,boolean wait) {
		c = (c | (c >> 10)) & 037;
		switch (c) {
			case 27:
				printlsf = 0;
				PrintText.append(" ");
				break;
			case 28:
				printlsf = 32;
				PrintText.append(" ");
				break;
			case 29:
				PrintText.append("\n");
				PrintText.append(" ");
				break;
			case 30:
				PrintText.append("\r");
				break;
			case 31:
				PrintText.append(" ");
				break;
			default:
				PrintText.append(String.format("%1$c",TF.charAt(c+printlsf)));
		}
		if (wait) cpu.pause(10000);
	}

	public void printError(String s) {
		tp.setSelectedIndex(0);
		PrintText.append("\n*** "+s+" ***\n");
	}

	private void saveFile(String text) {
		// A FileNotFoundException from PrintStream is an IOException, so a file that can't be
		// created is reported in the printer tab.
		File f = cpu.jem.getFile(true);
		try {
			PrintStream out = new PrintStream(f);
			out.println(text);
			out.close();
		} catch (IOException e) { printError("Unable to create output file: "+f.getPath()); }
	}
	
	public void actionPerformed(ActionEvent e) {
		// Commands are built in createPanel as the panel id, a space, then clear or save.
		String[] t = e.getActionCommand().split(" ");
		String id = t[0];
		String cmd = t[1];
		JTextArea ta = (id.equals("print"))?PrintText:(id.equals("punch5"))?Punch5Text:Punch12Text;
		if (cmd.equals("clear")) ta.setText("");
			else if (cmd.equals("save")) saveFile(ta.getText());
	}
}
