import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Test helper: drives a Jem through its windows as the operator does (../shared/JOBS.md).
 * Run as a program it starts the emulator, optionally runs a tape until the printer shows the
 * given text and prints that text, then quits with Ctrl-Q.
 */
class Operator {
   // panel rows of KB
   static final int TOP = 0, HALT = 1, NA = 2, NB = 3, CLEARS = 5, BOTTOM = 6;
   // printer/punch tabs
   static final int PRINTER = 0, PUNCH5 = 1, PUNCH12 = 2;

   final Jem jem;
   final KB kb;

   Operator(boolean tracing, boolean inputFlag) {
      jem = new Jem(tracing, false, inputFlag);
      kb = (KB) jem.getContentPane().getComponent(0);
   }

   static void edt(Runnable r) {
      try { SwingUtilities.invokeAndWait(r); } catch (Exception e) { throw new AssertionError(e); }
   }

   static void until(String what, BooleanSupplier c) {
      long end = System.currentTimeMillis() + 20000;
      while (!c.getAsBoolean()) {
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
         settle(20);
      }
   }

   static void settle(long ms) {
      try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
   }

   static <T> T find(Component c, Class<T> type, String text) {
      if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return type.cast(c);
      if (c instanceof Container) {
         for (Component k : ((Container) c).getComponents()) {
            T t = find(k, type, text);
            if (t != null) return t;
         }
      }
      return null;
   }

   static Frame frame(String title) {
      for (Frame f : Frame.getFrames()) if (f.isDisplayable() && f.getTitle().equals(title)) return f;
      throw new AssertionError("no window " + title);
   }

   /** Closes every window, so that the next Jem's windows are the only ones found. */
   static void closeAll() {
      edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
   }

   /** Clicks the switch or press labelled id in the given panel row (a switch toggles). */
   void click(String id, int row) {
      for (Item i : kb.items) {
         if (i.y == row && id.equals(i.id)) {
            edt(() -> { i.click(true); i.click(false); });
            return;
         }
      }
      throw new AssertionError("no panel item " + id);
   }

   void clickAll(int row, String labels) {
      for (String s : labels.split(" ")) click(s, row);
   }

   /** Presses Start and gives the executive time to obey. */
   void start() {
      click("Start", BOTTOM);
      settle(300);
   }

   Reader reader(int holes) {
      JTabbedPane tp = find(frame("CSIRAC Tape Readers"), JTabbedPane.class, null);
      return (Reader) tp.getComponentAt(holes == 5 ? 0 : 1);
   }

   /** Approves the file chooser that the last button opened. */
   void choose(File f) {
      until("the file chooser", jem.fc::isShowing);
      edt(() -> { jem.fc.setSelectedFile(f); jem.fc.approveSelection(); });
   }

   void cancel() {
      until("the file chooser", jem.fc::isShowing);
      edt(jem.fc::cancelSelection);
      edt(() -> { });
   }

   void loadTape(int holes, File f) {
      Reader r = reader(holes);
      button(r, "Load Tape");
      choose(f);
      until("the tape", () -> r.tape.length > 0);
      edt(() -> { });
   }

   void step(int holes) {
      AbstractButton b = find(reader(holes), AbstractButton.class, "Step");
      edt(() -> b.doClick(0));
   }

   /** Waits for a message dialog, clicks its OK and returns the message. */
   String dismiss() {
      JDialog[] d = new JDialog[1];
      until("a dialog", () -> {
         for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class, null) != null) d[0] = (JDialog) w;
         }
         return d[0] != null;
      });
      String m = String.valueOf(find(d[0], JOptionPane.class, null).getMessage());
      edt(find(d[0], AbstractButton.class, null)::doClick);
      settle(300);
      return m;
   }

   Container tab(int tab) {
      return (Container) find(frame("CSIRAC Printer/Punch"), JTabbedPane.class, null).getComponentAt(tab);
   }

   String text(int tab) {
      return find(tab(tab), JTextArea.class, null).getText();
   }

   String waitText(int tab, String expected) {
      until("\"" + expected + "\" on tab " + tab, () -> text(tab).startsWith(expected));
      return text(tab);
   }

   void button(int tab, String label) {
      button(tab(tab), label);
   }

   void button(Container c, String label) {
      AbstractButton b = find(c, AbstractButton.class, label);
      SwingUtilities.invokeLater(b::doClick);
   }

   /** Steps 2 to 5 of the operator procedure: loads the assembled tape and starts it at 14. */
   void runTape(File cvt) {
      loadProgram(cvt);
      click("Start", BOTTOM);
   }

   /** The procedure up to its last press of Start: S is 14 and Stop/Start at Start. */
   void loadProgram(File cvt) {
      loadTape(12, cvt);
      step(12);
      step(12);
      Reader r = reader(12);
      click("6", NA);
      click("NASK", CLEARS);
      click("Stop", BOTTOM);
      click("Start", BOTTOM);
      until("the primary loader", () -> r.tape.get(r.pos) == 0);
      settle(300);
      click("NASK", CLEARS);
      click("S", CLEARS);
      click("Start", BOTTOM);
      String m = dismiss();
      if (!m.equals("at end of tape")) throw new AssertionError(m);
      click("6", NA);
      clickAll(NA, "1 2 3 5 7 9 10 12 13 14");
      click("Stop", BOTTOM);
      click("NAK", CLEARS);
      start();
      click("NAK", CLEARS);
      click("Stop", BOTTOM);
   }

   /** Ctrl-Q on the panel. */
   void quit() {
      edt(() -> kb.dispatchEvent(new KeyEvent(kb, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
            KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_Q, 'q')));
   }

   /** Writes name.casm in dir and assembles it to name.cvt with casm as its users run it. */
   static File assemble(File dir, String name, String source) throws Exception {
      Files.writeString(new File(dir, name + ".casm").toPath(), source);
      if (!casm(dir, name + ".casm").isEmpty()) throw new AssertionError("casm reported errors");
      return new File(dir, name + ".cvt");
   }

   /** Runs casm with these arguments in dir; returns what it printed. */
   static String casm(File dir, String... args) throws Exception {
      String[] cmd = new String[args.length + 4];
      cmd[0] = "java"; cmd[1] = "-cp"; cmd[2] = System.getProperty("java.class.path"); cmd[3] = "Casm";
      System.arraycopy(args, 0, cmd, 4, args.length);
      Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new AssertionError("casm failed: " + out);
      return out;
   }

   /** Runs this class as a program in dir, with dir as its home; returns its exit status. */
   static int child(File dir, File out, String... args) throws Exception {
      String[] cmd = new String[args.length + 5];
      cmd[0] = "java"; cmd[1] = "-Duser.home=" + dir; cmd[2] = "-cp"; cmd[3] = System.getProperty("java.class.path");
      cmd[4] = "Operator";
      System.arraycopy(args, 0, cmd, 5, args.length);
      Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).start();
      if (!p.waitFor(120, TimeUnit.SECONDS)) { p.destroyForcibly(); throw new AssertionError("child hangs"); }
      return p.exitValue();
   }

   public static void main(String[] args) {
      Operator op = new Operator(false, false);
      try {
         if (args.length > 0) {
            op.runTape(new File(args[0]));
            System.out.print(op.waitText(PRINTER, args[1]));
            settle(300);
         }
      } catch (AssertionError e) {
         e.printStackTrace();
         System.exit(1);
      }
      op.quit();
   }
}
