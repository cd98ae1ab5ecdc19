/*
 * Tests drive a Jem emulator through its Swing windows with the Operator helper: they assemble
 * sources with casm into .cvt tapes, load them through the 12-hole reader and the panel, and press
 * Start. They then check the printer and punch text areas, saved files, the trace log, WAV clicks
 * or the drum store. After each test every window is closed, so frame lookups by title see only
 * the next test's Jem. Two tests launch Operator as a separate JVM with child() to check the drum
 * store across runs and that Ctrl-Q writes a .jem.conf. The tests delete tlog, out.casm and sample
 * WAV files from the working directory after reading them.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The emulator's jobs, driven through its windows by the operator procedure of ../shared/JOBS.md. */
class JemTest {
   static final String HI = "; print HI, punch one row, store a word on the drum, then stop\n"
      + "start   M   OT  ls\n"
      + "        M   OT  ch\n"
      + "        M   OT  ci\n"
      + "        M   OP  ch\n"
      + "        M   MA  ci\n"
      + "        PS  T\n"
      + "ls      DC  28\n"
      + "ch      DC  7\n"
      + "ci      DC  8\n";

   @TempDir File dir;

   /**
    * Disposing every window after each test keeps frame() from finding an earlier test's frames by
    * title.
    */
   @AfterEach void close() { Operator.closeAll(); }

   @Test void startsWithItsFourWindows() {
      new Operator(false, false);
      for (String w : new String[] {"Switch Panel", "Displays", "Tape Readers", "Printer/Punch"}) {
         // frame() matches the exact title and throws AssertionError if no displayable frame has
         // it.
         assertTrue(Operator.frame("CSIRAC " + w).isShowing(), w);
      }
   }

   @Test void panelSwitchesAndPressesReachTheCpu() {
      Operator op = new Operator(false, false);
      op.clickAll(Operator.NB, "4 8 16");          // NB = 28, letter shift
      op.clickAll(Operator.NA, "2 6 7");           // NA = NB to OT
      op.click("NAK", Operator.CLEARS);
      op.start();                                  // Stop: one press obeys the NA word once
      op.clickAll(Operator.NB, "8 16 1 2");        // NB = 7
      op.start();
      // Printer text builds up across both presses: the first adds the leading space, the second
      // the H.
      assertEquals(" H", op.text(Operator.PRINTER));
      op.click("On", Operator.BOTTOM);
      // The On and Off presses in the bottom row set kb.power.state rather than toggle it.
      assertTrue(op.kb.power.state);
      op.click("Off", Operator.BOTTOM);
      assertFalse(op.kb.power.state);
   }

   @Test void runsAnAssembledTapeAndClearsAndSavesItsOutput() throws Exception {
      Operator op = new Operator(false, false);
      op.runTape(Operator.assemble(dir, "hi", HI));
      assertEquals(" HI", op.waitText(Operator.PRINTER, " HI"));
      File saved = new File(dir, "printed.txt");
      // button() uses invokeLater because Save opens a modal chooser, which would block
      // invokeAndWait; choose() then polls until the chooser shows.
      op.button(Operator.PRINTER, "Save");
      op.choose(saved);
      Operator.until("the saved file", () -> saved.length() > 0);
      // The saved file ends with a newline that the text area lacks.
      assertEquals(" HI\n", Files.readString(saved.toPath()));
      op.button(Operator.PRINTER, "Clear");
      Operator.until("the cleared printer", () -> op.text(Operator.PRINTER).isEmpty());
   }

   @Test void punches12HoleRowsThatReadBack() throws Exception {
      Operator op = new Operator(false, false);
      op.runTape(Operator.assemble(dir, "punch", "start M OP a\n M OP b\n PS T\na DC 7\nb DC 3X\n"));
      assertEquals(" 0  7  \n 0  3X \n", op.waitText(Operator.PUNCH12, " 0  7  \n 0  3X \n"));
      File saved = new File(dir, "punched.cvt");
      op.button(Operator.PUNCH12, "Save");
      op.choose(saved);
      Operator.until("the saved tape", () -> saved.length() > 0);
      op.loadTape(12, saved);
      Reader r = op.reader(12);
      op.button(r, "Load Tape");
      // A second Load Tape is cancelled, and the assertions show that the tape already loaded
      // stays.
      op.cancel();
      assertEquals(7, r.tape.get(0));
      // The row written as 3X reads back as 3 plus octal 01000000.
      assertEquals(01000003, r.tape.get(1));
   }

   @Test void readersStepToTheEndOfALongTapeAndPaintIt() throws Exception {
      File rows = new File(dir, "rows.cvt"), text = new File(dir, "rows.txt");
      Files.writeString(rows.toPath(), " 0  1  \n".repeat(1024));
      // Both tapes end up 1024 rows long: 1024 lines of 12-hole rows, and 1023 letters plus one
      // shift.
      Files.writeString(text.toPath(), "Q".repeat(1023));       // a letter shift, then 1023 rows
      Operator op = new Operator(false, false);
      op.loadTape(12, rows);
      op.loadTape(5, text);
      for (int holes : new int[] {5, 12}) {
         Reader r = op.reader(holes);
         assertEquals(1024, r.tape.length);
         // 1024 steps take each reader to the end of its tape.
         for (int i = 0; i < 1024; i++) op.step(holes);
         BufferedImage shown = new BufferedImage(200, 600, BufferedImage.TYPE_INT_RGB);
         // Paints the tape into an off-screen image on the event thread; no pixels are checked,
         // and edt() rethrows any exception as an AssertionError.
         Operator.edt(() -> Operator.find(r, Tape.class, null).paint(shown.getGraphics()));
      }
   }

   @Test void copiesA5HoleTextTapeToThe5HolePunch() throws Exception {
      Operator op = new Operator(false, false);
      File text = new File(dir, "hello.txt");
      Files.writeString(text.toPath(), "HELLO 123\n");
      op.loadTape(5, text);
      op.loadProgram(Operator.assemble(dir, "copy", "start I OP\n K S start\n"));
      op.click("5", Operator.TOP);
      op.click("5", Operator.TOP);           // the "5/12" switch's second click gives 5
      op.click("12", Operator.TOP);          // the punch's "12/5" switch to 5
      op.click("Start", Operator.BOTTOM);
      // The copy loop runs until the reader reports the end of the tape in a message dialog;
      // dismiss() presses OK and returns the message.
      assertEquals("at end of tape", op.dismiss());
      // The punch output must start with the copied text and end with b.
      assertTrue(op.waitText(Operator.PUNCH5, "HELLO 123").endsWith("b"), op.text(Operator.PUNCH5));
      op.button(Operator.PUNCH5, "Clear");
      Operator.until("the cleared punch", () -> op.text(Operator.PUNCH5).isEmpty());
   }

   @Test void leftShiftAndRTakeTheTopBits() throws Exception {
      Operator op = new Operator(false, false);
      op.loadProgram(Operator.assemble(dir, "shift", "start PS A\n Z L 514\n A OT\n B OT\n PS B\n R OT\n PS T\n"));
      op.start();
      assertEquals("021", op.text(Operator.PRINTER));
   }

   @Test void oneShotObeysOneInstructionAPress() throws Exception {
      Operator op = new Operator(false, false);
      op.loadProgram(Operator.assemble(dir, "hi", HI));
      op.click("OneShot", Operator.CLEARS);
      op.start();
      // OneShot is on, so the first press obeys only the first instruction and prints just the
      // space.
      assertEquals(" ", op.text(Operator.PRINTER));
      op.start();
      assertEquals(" H", op.text(Operator.PRINTER));
   }

   @Test void triggerHaltsAfterTheInstructionAtTheHaltAddress() throws Exception {
      Operator op = new Operator(false, false);
      op.loadProgram(Operator.assemble(dir, "hi", HI));
      op.click("HS", Operator.TOP);
      op.clickAll(Operator.HALT, "1 2 4 8");       // halt at 15
      op.start();
      // The run stops after the instruction at the halt address, with only " H" printed; the next
      // Start resumes past it.
      assertEquals(" H", op.text(Operator.PRINTER));
      op.start();
      assertEquals(" HI", op.text(Operator.PRINTER));
   }

   @Test void printSwitchWritesClicksAtTheirTimes() throws Exception {
      Operator op = new Operator(false, false);
      op.loadProgram(Operator.assemble(dir, "click", "start PS P\n PS P\n PS P\n PS P\n PS P\n PS T\n"));
      op.click("Print", Operator.TOP);
      op.start();
      op.click("Print", Operator.TOP);
      // Only WAV files longer than their 44-byte header count, so empty recordings in the working
      // directory are ignored.
      File[] wavs = new File(".").listFiles((d, n) -> n.matches("sample\\d{3}\\.wav") && new File(d, n).length() > 44);
      assertEquals(1, wavs.length);
      byte[] wav = Files.readAllBytes(wavs[0].toPath());
      wavs[0].delete();
      // Canonical WAV header: the RIFF size at byte 4 is the file length minus 8, and the data
      // size at byte 40 is the length minus 44.
      assertEquals(wav.length - 8, le(wav, 4));
      assertEquals(wav.length - 44, le(wav, 40));
      // Sample index where each of the five PS P clicks begins.
      int[] starts = {121, 217, 307, 397, 487};
      int click = 0;
      // Scans 16-bit samples after the header; every non-zero sample must begin the next expected
      // click.
      for (int b = 44; b < wav.length; b += 2) {
         if (wav[b] != 0 || wav[b + 1] != 0) {
            assertEquals(44 + 2 * starts[click++], b);
            b += 86;                               // 44 samples of 2 bytes, the last non-zero
         }
      }
      assertEquals(5, click);
   }

   /**
    * Reads a little-endian 32-bit int; & 255 stops sign extension. For example, bytes 0x24, 0x01,
    * 0, 0 give 292.
    */
   static int le(byte[] b, int at) {
      return (b[at] & 255) | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | (b[at + 3] & 255) << 24;
   }

   @Test void traceWritesALinePerInstruction() throws Exception {
      Operator op = new Operator(true, false);
      op.loadProgram(Operator.assemble(dir, "hi", HI));
      op.start();
      File tlog = new File("tlog");
      List<String> lines = Files.readAllLines(tlog.toPath());
      tlog.delete();
      assertTrue(lines.stream().allMatch(l -> l.startsWith("Trace:")));
      // The last six lines trace the six HI instructions at addresses 14 to 19 in order; earlier
      // lines come from loading.
      List<String> program = lines.subList(lines.size() - 6, lines.size());
      for (int i = 0; i < 6; i++) assertTrue(program.get(i).startsWith("Trace:0:" + (14 + i) + ":"), program.get(i));
   }

   @Test void inputFlagWritesStoredWordsAsAssemblerSource() throws Exception {
      Operator op = new Operator(false, true);
      op.runTape(Operator.assemble(dir, "hi", HI));
      op.waitText(Operator.PRINTER, " HI");
      File out = new File("out.casm");
      Files.copy(out.toPath(), new File(dir, "out.casm").toPath());
      out.delete();
      // casm printing nothing shows that the out.casm written by the input flag assembles without
      // errors.
      assertEquals("", Operator.casm(dir, "out.casm"));
   }

   @Test void drumStoreIsKeptAcrossRuns() throws Exception {
      File log = new File(dir, "log");
      // child() sets dir as both home and working directory; Operator's main runs the tape,
      // returns 0 once the printer shows " HI", then quits.
      assertEquals(0, Operator.child(dir, log, Operator.assemble(dir, "hi", HI).getPath(), " HI"));
      List<String> drum = Files.readAllLines(new File(dir, "DrumStore").toPath());
      assertEquals("8", drum.get(22));
      File back = Operator.assemble(dir, "back", "start M OT ls\n MA OT 22\n PS T\nls DC 28\n");
      // Printing " I" from drum address 22 shows that the stored 8 survived into a new JVM.
      assertEquals(0, Operator.child(dir, log, back.getPath(), " I"));
   }

   @Test void ctrlQWritesTheSettingsAndExits() throws Exception {
      // With no arguments, main skips the tape and quits at once with Ctrl-Q, which must still
      // write .jem.conf.
      assertEquals(0, Operator.child(dir, new File(dir, "log")));
      assertTrue(new File(dir, ".jem.conf").exists());
   }
}
