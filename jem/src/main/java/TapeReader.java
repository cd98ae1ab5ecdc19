/*
 * A window with five-hole and twelve-hole Readers in tabs, showing the twelve-hole tab first. The
 * CPU pulls values through Read5 and Read12, and a reader error shows a dialog and then stops the
 * run.
 */
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class TapeReader extends JFrame {
	static final long serialVersionUID=516273848L;
	private IntVec tape5;
	private IntVec tape12;

	protected boolean reading5;

	public CPU cpu;
	private Reader reader5;
	private Reader reader12;

	private JTabbedPane tp;

	public TapeReader(CPU cpu,boolean v) {
		super();
		this.cpu = cpu;
		Container cpane = getContentPane();
		tp = new JTabbedPane();
		cpane.add(tp);

		reader5 = new Reader(this,5,v);
		tp.addTab("5-Hole",reader5);

		reader12 = new Reader(this,12,v);
		tp.addTab("12-Hole",reader12);

		setSize(200,600);
		pack();
		tp.setSelectedIndex(1);
		tp.setVisible(true);
		setTitle("CSIRAC Tape Readers");
		setVisible(true);
	}

	/**
	 * The message dialog blocks, so stoprun is called only after the user dismisses it.
	 */
	public void error(String m) {
		JOptionPane.showMessageDialog(this,m);
		cpu.stoprun();
	}

	public int Read5() {
		return reader5.read();
	}

	public int Read12() {
		return reader12.read();
	}
}
