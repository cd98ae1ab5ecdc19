/*
 * Top-level switch-panel window that creates the CPU, the KB switch panel and the Display window
 * and passes calls between them: panel actions go to the CPU through doSwitch and doButton, and
 * display, setTank, setLamp and trace carry output back to the windows and the tlog file. Settings
 * are loaded from an XML properties file before anything else and hold the last directory used by
 * the file chooser. terminate writes them back only when changed, then exits the process. Output
 * files for punching, tracing and generated assembly are opened on demand.
 */
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Jem extends JFrame {
   static final long serialVersionUID = 978563412L;
   static final String Version = "V0.1";
   private CPU cpu;
   private KB kb;
   private Display displays;
   private Container pane;
   public final JFileChooser fc = new JFileChooser();
   private BufferedReader inFile12;
   private BufferedReader inFile5;
   private PrintStream outFile5;
   private PrintStream traceFile;
   static final String TF = "0123456789+-.)(ijkdfztogpsx      ABCDEFGHIJKLMNOPQRSTUVWXYZl";
   static final String FF = "b12*4()78#=-&.\t,0s$3'56/x9+     bQWCRKLUIDVAFMGNPJHEBTYSXOZ";
   private int punchlsf = 0;
   private int printlsf = 0;
   private boolean tracing;
   private Properties props;
   private boolean propsModified;
   private File propsFile;
   private File propsDir;
   private PrintStream asmf;

   /**
    * loadProperties runs first so props already exists when any later getFile call reads it.
    */
   public Jem(boolean tracing, boolean verbose, boolean inputFlag) {
      loadProperties(verbose);
      cpu = new CPU(this, tracing, verbose, inputFlag);
      kb = new KB(this);
      displays = new Display(this);
      setSize(800,400);
      getContentPane().add(kb);
      pack();
      setTitle("CSIRAC Switch Panel");           
      setLocation(320,260);           
      this.tracing = tracing;
      if (this.tracing) openTrace();
      setVisible(true); 
      kb.setVisible(true);
   }

   /**
    * The trace log is created as tlog in the working directory; failure ends the process with
    * status 1.
    */
   private void openTrace() {
      try {traceFile  = new PrintStream(new FileOutputStream("tlog")); }
      catch (IOException e) {
	 System.err.println("unable to open tlog");
	 System.exit(1); 
      }
   }

   /**
    * Picks the settings file from os.name: a hidden file in the home directory on Linux, otherwise
    * Jem.conf under a Preferences folder in the home directory.
    */
   private void loadProperties(boolean verbose) {
      String os = System.getProperty("os.name");
      String fhome = System.getProperty("user.home");
      props = null;
      if (os.equals("Linux")) {
	 propsDir = new File(fhome);
	 propsFile = new File(fhome + "/.jem.conf");
      } else if (os.equals("Mac OS X")) {
	 propsDir = new File(fhome + "/Preferences");
	 propsFile = new File(fhome + "/Preferences/Jem.conf");
      } else {
	 propsDir = new File(fhome + "/Preferences");
	 propsFile = new File(fhome + "/Preferences/Jem.conf");
      }
      if (verbose) {
	 System.out.println("OS = '" + os + "'");
	 System.out.println("home = " + fhome);
	 System.out.println("propsFile = " +  propsFile.getPath());
      }
      // A missing or unreadable file leaves props null, so the defaults below apply.
      if (propsFile.exists()) { 
	 try {
	    props = new Properties();
	    props.loadFromXML(new FileInputStream(propsFile));
	    propsModified = false;
	 } catch (IOException ie) { props = null; }
      }
      // Defaults point the chooser at the working directory and are marked modified, so the first
      // terminate writes a settings file.
      if (props == null) { 
	 props = new Properties();
	 props.setProperty("dir",System.getProperty("user.dir"));
	 propsModified = true;
      }
   }   

   /**
    * Creates one missing directory level before saving, ignores write errors, and exits with
    * status 0 whether or not anything was saved.
    */
   public void terminate() {
      if (props != null && propsModified) { 
	 try {
	    if (!propsDir.exists()) propsDir.mkdir(); 
	    props.storeToXML(
		new FileOutputStream(propsFile), "CSIRAC Emulator Configuration"
	    );
	 } catch (IOException ie) { }
      }
      System.exit(0);
   }   

   // switch and button actions are passed on to the CPU
   public void doSwitch(int x, int y, boolean t) {cpu.switchAction(x,y,t);}   
   public void doButton(int x) {cpu.buttonAction(x);}   

   // tracing and diagnostics
   public void trace(String s, Object ... x) {
      // Opening here lets trace work even when tracing was not requested at startup; no newline is
      // added, so callers supply their own.
      if (traceFile == null) openTrace(); 
      traceFile.print("Trace:" + String.format(s, x)); 
   }
   public void  display(int x, int y, int v) {
      displays.show(x, y, v);
   }
   /**
    * Single-word screens keep their word at index 0.
    */
   public void display(int x, int v) {
      displays.show(x, 0, v);
   }
   public void setTank(int x) {displays.setTank(x);}

   public void setLamp(boolean s) {kb.setLamp(s);}

   public void error(String s) {JOptionPane.showMessageDialog(this, s);}

   /**
    * Starts the chooser in the remembered directory; on approval it records the chooser's current
    * directory if it differs and marks the settings modified, and on cancel it returns null
    * without touching them.
    */
   public File getFile(boolean save) {
      String dir = props.getProperty("dir");
      File f = dir == null ? null : new File(dir);
      fc.setCurrentDirectory(f);
      int r = save ? fc.showSaveDialog(this) : fc.showOpenDialog(this);
      if (r == JFileChooser.APPROVE_OPTION) {
         File sel = fc.getSelectedFile();
         File f2 = fc.getCurrentDirectory();
         if (f == null || !dir.equals(f2.getPath())) {
            props.setProperty("dir",f2.getPath());
            propsModified = true;
         }
         return sel;
      }
      return null;
   }
   /**
    * Any previously attached punch stream is closed and replaced; if the new file cannot be opened
    * an error dialog is shown and no punch stream remains.
    */
   public void attachPunchFile() {
      File f = getFile(true);     // open punch file
      if (f != null) {
         if (outFile5 != null) outFile5.close();
         try { outFile5 = new PrintStream(f); }
         catch (IOException e) {
            error("Unable to open output file: " + f.getName());
            outFile5 = null;
         }
      }
   }
   /**
    * The first call creates out.casm in the working directory, exiting with status 1 if that
    * fails; later calls append formatted text to it.
    */
   public void genAsm(String s, Object ... x) {
      if (asmf == null) { try{asmf = new PrintStream("out.casm"); } 
	    catch (IOException e) {
	       System.err.println("unable to create out.casm");
	       System.exit(1); 
	    }
      }
      asmf.printf(s, x);
   }
 
   private static void usage() {
      System.out.println("usage: jem [ options ]");
      System.out.println("options: -t<opts>\trecord execution log file");
      System.out.println("         -v     include diagnostic output");
      System.exit(0);
   }

   /**
    * Each argument must start with '-' and only its second character is read, so "-tall" sets
    * tracing; any other argument prints usage and exits.
    */
   public static void main(String [] arg) {
      boolean tracing = false, verbose = false, inputFlag = false;
      for (int i=0; i<arg.length; i++) {
	 String s = arg[i];
	 if (s.charAt(0) == '-') {
	    char c = s.charAt(1);
	    if (c == 'v') verbose = true;
	    else if (c == 't') tracing = true;
	    else if (c == 'i') inputFlag = true;
	    else usage();
	 }
	 else usage();
      }
      new Jem(tracing, verbose, inputFlag);
   }
}
