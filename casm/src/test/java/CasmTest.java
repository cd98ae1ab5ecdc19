/*
 * Each test writes casm source into a temporary directory, runs Casm in a separate JVM through
 * casm(), and checks three things: what Casm printed, the prog.cvt tape and the prog.lst listing.
 * casm() fails the test unless the child exits with status 0 within 60 seconds. Tape checks
 * compare only the tail after PRIMARY_END, so each test spells out just its own program rows.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** casm run as its users run it: in a JVM of its own, which it ends with System.exit. */
class CasmTest {
   /**
    * The last four tape rows before a program's own rows when casm runs without -a; tests append
    * the expected program rows to it.
    */
   static final String PRIMARY_END = " 0  0  \n 0 14 Y\n 0  0  \n 0  0  \n";

   @TempDir File dir;

   /** Writes the source to prog.casm and runs casm on it; returns what casm printed. */
   String casm(String source, String... opts) throws Exception {
      Files.writeString(new File(dir, "prog.casm").toPath(), source);
      // Five fixed slots hold java, -cp, the class path, the main class and the trailing source
      // name; options go from index 4. With no options, the arraycopy copies nothing.
      String[] cmd = new String[opts.length + 5];
      cmd[0] = "java"; cmd[1] = "-cp"; cmd[2] = System.getProperty("java.class.path"); cmd[3] = "Casm";
      System.arraycopy(opts, 0, cmd, 4, opts.length);
      cmd[cmd.length - 1] = "prog.casm";
      // Running in dir puts prog.cvt and prog.lst beside the source, and merging stderr brings
      // error messages into the returned text.
      Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
      // Reading to end of stream before waitFor keeps the child from blocking on a full output
      // pipe.
      String out = new String(p.getInputStream().readAllBytes());
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue());
      return out;
   }

   String file(String name) throws Exception {
      return Files.readString(new File(dir, name).toPath());
   }

   @Test void assemblesATapeHeadedByThePrimaryLoaderAndAListing() throws Exception {
      String hi = "start   M   OT  ls\n        PS  T\nls      DC  28\n";
      assertEquals("", casm(hi));
      String tape = file("prog.cvt");
      assertTrue(tape.startsWith(" 0  0  \n 0  0  \n17 18  \n18 25  \n"), tape);
      assertTrue(tape.endsWith(PRIMARY_END + " 0 16  \n 0  2X \n31 31X \n 0 28X \n"), tape);
      assertTrue(file("prog.lst").startsWith("0:14   0:16:0:2     1 start"), file("prog.lst"));
      // With -a the tape leaves out everything up to PRIMARY_END: only the four program rows
      // checked at the end of the first tape remain.
      assertEquals("", casm(hi, "-a"));
      assertEquals(" 0 16  \n 0  2X \n31 31X \n 0 28X \n", file("prog.cvt"));
   }

   @Test void reportsAnUnknownFunctionCode() throws Exception {
      // Lines are counted from 1. The listing keeps the faulty line's message, followed by the
      // next address 0:15.
      assertEquals("error line 2: invalid function code: XX\n", casm("start M OT ls\n M XX ls\nls DC 28\n"));
      assertTrue(file("prog.lst").contains("*** Error: invalid function code: XX ***\n0:15"), file("prog.lst"));
   }

   @Test void padsAPrintStringOfEscapesWithAShift() throws Exception {
      assertEquals("", casm("        DS  '\\n'\n"));
      assertTrue(file("prog.cvt").endsWith(PRIMARY_END + "29 28  \n28 28X \n"), file("prog.cvt"));
   }

   @Test void assemblesAnEqEquate() throws Exception {
      assertEquals("", casm("five    EQ  5\nstart   M   OT  five\n        PS  T\n"));
      assertTrue(file("prog.cvt").endsWith(PRIMARY_END + " 0  5  \n 0  2X \n31 31X \n"), file("prog.cvt"));
      assertFalse(file("prog.lst").contains("***"));
   }

   @Test void assemblesAnAssignedEquate() throws Exception {
      assertEquals("", casm("six=6\nstart   M   OT  six\n        PS  T\n"));
      assertTrue(file("prog.cvt").endsWith(PRIMARY_END + " 0  6  \n 0  2X \n31 31X \n"), file("prog.cvt"));
      assertFalse(file("prog.lst").contains("***"));
   }
}
