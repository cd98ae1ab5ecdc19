/*
 * Assembles a source file into object text and a listing, in two passes over the same file. Pass 1
 * only records each label's address or equated value in the symbol map, with error messages
 * suppressed. Pass 2 re-reads the lines, checks that each label falls at the address pass 1
 * recorded, and writes object lines, listing lines and error messages. Every scanning method reads
 * and advances one shared cursor (line, chindex, ch), and store() advances the shared address
 * counter, so both passes must consume each line the same way. Each 20-bit word is written as two
 * 10-bit halves, and each half is printed as a pair of 5-bit numbers.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.TreeMap;

public class Casm {
    private int errors = 0;

    private int[] mem;

    private int pass;
    /**
     * Address of the next word to be stored. It starts at 14 in each pass, is moved by a "*="
     * line, and advances by one for each stored word.
     */
    private int address;
    private int linect;
    /**
     * Counts errors reported in pass 2, because error() only increments it then.
     */
    private int errorct;
    private String line;
    /**
     * Index of the next character to read, so the character held in ch sits at chindex - 1.
     */
    private int chindex;
    private char ch;
    /**
     * Word being built from 5-bit codes by pack(). packct counts how many codes it holds, which is
     * 0 to 3 between calls.
     */
    private int packw;
    private int packct;

    /**
     * Symbol table entry. A line of 0 means the name has been referenced but not yet defined,
     * since linect is at least 1 while a line is assembled.
     */
    public class Dic {
        String name;
        int value;
        int line;

        public Dic(String name) {
            this.name = name;
            this.value = 0;
            this.line = 0;
        }
    }

    /**
     * Name defined at the start of the current line, or null when the line began with a blank;
     * equateLabel() stores into it.
     */
    private Dic label;
    /**
     * Shift code most recently packed into a double-quoted string, so setShift() emits a new shift
     * only when the shift changes.
     */
    private int punchsh;

    private PrintStream out;
    private PrintStream lst;

    /**
     * True after an origin of 0 is set. While it holds, store() writes only the low half of each
     * word, with no X marker.
     */
    private boolean inPrimary;

    /**
     * Listing text for the current line, set by store(). It stays empty when the line stores
     * nothing, and it holds only the last word when the line stores several.
     */
    private String listing;

    /**
     * Runs the whole assembly. Pass 2 relies on the symbol values that pass 1 left in dic, so both
     * passes read the same source. The JVM then exits with status 0 whatever errorct holds.
     */
    public Casm(String srcName, String objName, String lstName, boolean noPrimary) {
        this.mem = new int[0x400];
        for (int i = 0; i < 0x400; i++) {
            this.mem[i] = 0;
        }

        // Outputs are opened before pass 1, so the fixed preamble from punchPrimary() comes first
        // in the object file unless -a was given.
        openOutputs(objName, lstName, noPrimary);

        doPass(1, srcName);

        doPass(2, srcName);

        out.close();
        lst.close();

        System.exit(0);
    }

    private void openOutputs(String objName, String lstName, boolean noPrimary) {
        try {
            this.out = new PrintStream(objName);
            this.lst = new PrintStream(lstName);
            if (!noPrimary) {
                punchPrimary(out);
            }
        } catch (IOException e) {
            // error() is silent before pass 2, so this is reported here and the run ends.
            System.err.println("I/O error punching assembled code: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Returns the entry for a name, creating an undefined one the first time the name is seen, so
     * a reference and a later definition share one entry.
     */
    private Dic lookupId(String name) {
        Dic lab = dic.get(name);
        if (lab == null) {
            lab = new Dic(name);
            dic.put(name, lab);
        }
        return lab;
    }

    /**
     * Reports only in pass 2; in pass 1 the call has no effect. Each message goes to the console
     * and also into the listing, just above that line's own entry, which is printed after
     * assemble() returns.
     */
    private void error(String msg) {
        if (pass == 2) {
            System.out.println("error line " + linect + ": " + msg);
            errorct++;
            lst.println("*** Error: " + msg + " ***");
        }
    }

    private boolean isalpha() {
        return Character.isLetter(ch);
    }

    private boolean isdigit() {
        return Character.isDigit(ch);
    }

    /**
     * Shows a 10-bit value as its two 5-bit fields; for example, 100 gives "3:4".
     */
    private String fmt2(int val) {
        return String.format("%1$d:%2$d", ((val >> 5) & 31), (val & 31));
    }

    /**
     * Splits a 20-bit word into a high half YX (bits 10-19) and a low half Y. Negative values
     * wrap, so -1 gives 1023 in both halves, and the X flag 0x40000 from expression() lands in YX
     * as 256. Outside PRIMARY, a non-zero high half is printed on its own line, followed by the
     * low half with an X suffix; for example, 5248 prints "0 5" and then "4 0X".
     */
    private void store(int val) {
        int YX = (val >> 10) & 1023;
        int Y = val & 1023;

        if (pass == 2) {
            if (inPrimary) {
                if (YX != 0) {
                    error("non-zero address in PRIMARY");
                }
                out.printf("%1$2d %2$2d  \n", ((Y >> 5) & 31), (Y & 31));
            } else {
                if (YX != 0) {
                    out.printf("%1$2d %2$2d  \n", ((YX >> 5) & 31), (YX & 31));
                }
                out.printf("%1$2d %2$2dX \n", ((Y >> 5) & 31), (Y & 31));
            }
        }

        // Listing columns are the address, the high and low halves as 5-bit pairs, the line number
        // and the source text.
        listing = String.format("%1$-5s %2$5s:%3$-5s %4$3d %5$s\n", fmt2(address), fmt2(YX), fmt2(Y), linect, line);

        address++;
    }

    /**
     * Reads letters, digits and underscores starting at a letter, leaving ch on the first other
     * character. If ch is not a letter, it returns "?" without advancing.
     */
    private String scanId() {
        StringBuffer id = new StringBuffer(16);
        if (!isalpha()) {
            error("expected an identifer or letter string here");
            return "?";
        } else {
            while (isalpha() || isdigit() || ch == '_') {
                id.append(this.ch);
                next();
            }
        }
        return new String(id);
    }

    /**
     * Handles a line that starts in column 1. "*=" sets the origin, "@" copies the rest of the
     * line to the object file, and anything else defines a name, either by "=" or as the current
     * address with an optional colon.
     */
    private void defineLabel() {
        if (ch == '*') {
            next(); // pass '*'
            if (ch != '=') {
                error("invalid label format");
            } else {
                next(); // pass '='
                address = expression();
                skip(); // should be nothing after
                if (ch != ';') {
                    error("invalid label format");
                }
                if (pass == 2) {
                    if (address > 0) {
                        // A non-zero origin is written to the object as its two 5-bit fields
                        // followed by Y. An origin of 0 writes nothing and switches store() to the
                        // PRIMARY form.
                        out.printf("%1$2d %2$2d Y\n", ((address >> 5) & 31), (address & 31));
                    }
                }
                this.inPrimary = (address == 0);
            }
        } else if (ch == '@') {
            if (pass == 2) {
                out.printf("%1$s\n", line.substring(1));
            }
            // Forcing ch to ';' makes assemble() treat the rest of the line as already consumed.
            ch = ';';
        } else {
            label = lookupId(scanId());

            if (ch == '=') {
                // set absolute equate definition
                next(); // past '='
                // Both passes read past the expression, but only pass 1 sets the value. A name used
                // before its definition evaluates to 0 at that point.
                int value = expression();
                if (pass == 1) {
                    label.value = value;
                    label.line = linect;
                }
            } else {
                if (ch == ':') {
                    next();
                }
                // set label address
                if (pass == 1) {
                    if (label.line != 0) {
                        error("duplicate label definition");
                    } else {
                        label.value = address;
                        label.line = linect;
                    }
                } else {
                    // A label defined by EQ holds its equated value, not an address.
                    skip();
                    if (label.value != address && !line.startsWith("EQ", chindex - 1)) {
                        error("label mismatch: " + address + " : " + label.value);
                    }
                }
            }
        }
    }

    /**
     * The end of a line reads as ';', so callers stop at a real ';' and at the end of the line
     * alike, and text after a ';' is ignored.
     */
    private void next() {
        if (chindex < line.length()) {
            ch = line.charAt(chindex++);
        } else {
            ch = ';';
        }
    }

    private void skip() {
        while (ch == ' ' || ch == '\t') {
            next();
        }
    }

    /**
     * Accumulates decimal digits with int arithmetic and no range check.
     */
    private int scanInt() {
        int ret = 0;
        while (Character.isDigit(ch)) {
            ret = (10 * ret) + Character.digit(ch, 10);
            next();
        }
        return ret;
    }

    /**
     * A sign applies only to a following number; with no digits after it, the term is 0. An
     * undefined name also gives 0, and the error is shown only in pass 2, where every name defined
     * anywhere in the file is already known.
     */
    private int term() {
        int ret = 0;
        if (ch == '+' || ch == '-') {
            boolean neg = (ch == '-');
            next();
            ret = scanInt();
            if (neg) {
                ret = -ret;
            }
        } else if (Character.isDigit(ch)) {
            ret = scanInt();
        } else if (Character.isLetter(ch)) {
            String id = scanId();
            Dic lab = lookupId(id);
            if (lab.line == 0) {
                error("undefined identifier: " + id);
            } else {
                ret = lab.value;
            }
        } else {
            error("invalid operand");
        }
        return ret;
    }

    /**
     * Evaluates strictly left to right with no precedence, so "2+3*4" is (2+3)*4 = 20. ':' shifts
     * the value so far left by 5 bits, so "3:4" is 100. A trailing X or Y sets bit 0x40000 or
     * 0x80000, which store() turns into bit 8 or bit 9 of the high half.
     */
    private int expression() {
        int ret = term();
        while (ch == '+' || ch == '-' || ch == '*' || ch == ':') {
            char op = ch;
            next();
            int n = term();
            switch (op) {
            case '+':
                ret += n;
                break;
            case '-':
                ret -= n;
                break;
            case '*':
                ret *= n;
                break;
            case ':':
                ret = (ret << 5) + n;
                break;
            }
        }

        if (ch == 'X') {
            next();
            ret |= 0x40000;
        }

        if (ch == 'Y') {
            next();
            ret |= 0x80000;
        }

        return ret;
    }

    private final String[] src = { "M", "I", "NA", "NB", "A", "SA", "HA", "TA", "LA", "CA", "ZA", "B", "R", "RB", "C",
            "SC", "RC", "D", "SD", "RD", "Z", "HL", "HU", "S", "PE", "PL", "K", "MA", "MB", "MC", "MD", "PS" };

    private final String[] dst = { "M", "Q", "OT", "OP", "A", "PA", "SA", "CA", "DA", "NA", "P", "B", "XB", "L", "C",
            "PC", "SC", "D", "PD", "SD", "Z", "HL", "HU", "S", "PS", "CS", "PK", "MA", "MB", "MC", "MD", "T" };

    /**
     * Accepts either a decimal code up to 31 or one of the 32 names, returning the name's index;
     * for example, "HL" in src is 21. An unknown name reports an error and yields 0.
     */
    private int lookup(String name, String[] codes) {
        int ret = 0;
        try {
            ret = Integer.parseInt(name);
            if (ret > 31) {
                error("invalid numeric function code: " + name);
                ret = 0;
            }
        } catch (NumberFormatException e) {
            // assume name, not number
            for (int i = 0; i < 32; i++) {
                if (name.equals(codes[i])) {
                    ret = i;
                    break;
                } else if (i == 31) {
                    error("invalid function code: " + name);
                }
            }
        }
        return ret;
    }

    /**
     * Each string maps a character to a 5-bit code by its position. Positions 0-26 are used
     * directly, 27 is the backslash escape and 28 is a space, and positions from 32 up have 32
     * subtracted. Because indexOf returns the first match, the spaces at 29-31 are never the ones
     * found.
     */
    static final String prcode = "ABCDEFGHIJKLMNOPQRSTUVWXYZl\\    0123456789+-.)(ijkdfztogpsx";
    static final String fxcode = "bQWCRKLUIDVAFMGNPJHEBTYSXOZ\\    b12*4()78#=-&. ,0s£3'56/x9+";

    /**
     * Shifts each new code in below the earlier ones, so after four codes c0 to c3 the stored word
     * holds c0:c1 in its high half and c2:c3 in its low half.
     */
    private void pack(int c) {
        packw = (packw << 5) + c;
        packct++;
        if (packct == 4) {
            store(packw);
            packw = 0;
            packct = 0;
        }
    }

    /**
     * Packs shift code 28 before a run of characters from positions 0-26, and 27 before a run from
     * position 32 up. For example, "AB0" packs 28, 0, 1, 27 as one word, then 0 padded with 27,
     * 27, 27.
     */
    private void getPrintString() {
        // withdraw string to numeric array
        // 29: \n
        // 30: \r
        // 31: \s
        // 28: shift
        int shift = 0;
        packw = 0;
        packct = 0;
        next(); // past quote
        while (ch != '\'' && ch != ';') {
            int i = prcode.indexOf(ch);
            if (i < 0) {
                error("invalid character in Print string");
                pack(31);
            } else if (i < 27) {
                if (shift != 28) {
                    pack(28);
                    shift = 28;
                }
                pack(i);
            } else if (i == 27) {
                // escape, expect 'n, 'r, or 's
                next();
                if (ch == 'n') {
                    pack(29);
                } else if (ch == 'r') {
                    pack(30);
                } else if (ch == 's') {
                    pack(31);
                } else {
                    error("invalid escape sequence");
                    pack(31);
                }
            } else if (i == 28) {
                pack(31); // literal
            } else if (i > 31) {
                i = i - 32;
                if (shift != 27) {
                    pack(27);
                    shift = 27;
                }
                pack(i);
            }
            next();
        }
        if (ch == ';') {
            error("missing closing quote");
        }
        // Fills the last partial word with the current shift code, which changes nothing when
        // printed; a string of escapes alone has none and takes the letter shift. An empty string
        // stores no word.
        while (packct != 0) { // pad with shift
            pack(shift == 0 ? 28 : shift);
        }
    }

    /**
     * Packs s only when it differs from the last shift packed, so a run of characters in one range
     * costs a single shift code.
     */
    private void setShift(int s) {
        if (punchsh != s) {
            pack(s);
            punchsh = s;
        }
    }

    /**
     * Unlike getPrintString(), letters take shift 30 and the t and h escapes force shift 27. The
     * last word is padded with whatever punchsh holds, which is 0 if no shift was ever set.
     */
    private void getFlexiString() {
        // withdraw string to numeric array
        // 31: \n
        // 29: \r
        // 28: \s
        punchsh = 0;
        packw = 0;
        packct = 0;
        next(); // past quote
        while (ch != '"' && ch != ';') {
            int i = fxcode.indexOf(ch);
            if (i < 0) {
                error("invalid character in Print string");
                pack(31);
            } else if (i < 27) {
                setShift(30);
                pack(i);
            } else if (i == 27) {
                // escape, expect 'n, 'r, or 's, 'h, or 't
                next();
                if (ch == 'n') {
                    pack(31);
                } else if (ch == 'r') {
                    pack(29);
                } else if (ch == 's') {
                    pack(28);
                } else if (ch == 't') {
                    setShift(27);
                    pack(14);
                } else if (ch == 'h') {
                    setShift(27);
                    pack(17);
                } else {
                    error("invalid escape sequence");
                    pack(28);
                }
            } else if (ch == ' ') {
                pack(28); // literal
            } else if (i > 31) {
                i = i - 32;
                setShift(27);
                pack(i);
            }
            next();
        }
        if (ch == ';') {
            error("missing closing quote");
        }
        while (packct != 0) { // pad with shift
            pack(punchsh);
        }
    }

    /**
     * The opening quote chooses the encoding: a single quote uses the first table and a double
     * quote the second.
     */
    private void getString() {
        // withdraw string to numeric array
        if (ch == '\'') {
            getPrintString();
        } else if (ch == '"') {
            getFlexiString();
        } else {
            error("bad string format");
        }
    }

    /**
     * Overwrites the value that defineLabel() gave the label as an address. This runs in both
     * passes, so pass 2 recomputes the value when every name is already defined.
     */
    private void equateLabel() {
        // set absolute definition
        if (label == null) {
            error("missing label for equate");
        } else {
            skip();
            label.value = expression();
        }
    }

    /**
     * Assembles one line. A line that starts with a blank has no label. The mnemonic is then DC
     * (one word from an expression), DS (a string), EQ, or a source name and a destination name
     * with an optional operand. Empty lines and ';' lines store nothing.
     */
    private void assemble() {
        int p = 0;
        chindex = 0;
        next();
        listing = "";
        if (ch != ';') {
            label = null;
            if (ch != ' ' && ch != '\t') {
                defineLabel();
            }
            skip();
            if (ch != ';') {
                String cmd = scanId();
                skip();
                if (cmd.equals("DC")) {
                    p = expression();
                    store(p);
                } else if (cmd.equals("DS")) {
                    getString();
                } else if (cmd.equals("EQ")) {
                    // set absolute definition
                    equateLabel();
                } else {
                    // assume standard op code
                    // get src operand
                    int s = lookup(cmd, src);
                    skip();
                    // get dst operand
                    cmd = scanId();
                    skip();
                    int d = lookup(cmd, dst);
                    p = 0;
                    if (ch != ';') {
                        p = expression();
                    }
                    // Word layout puts the operand in bits 10-19, the source code in bits 5-9 and
                    // the destination code in bits 0-4. For example, "A M 5" gives
                    // (5<<10)+(4<<5)+0 = 5248. Any operand bits above 9 land past bit 19 and are
                    // dropped by store().
                    store((p << 10) + (s << 5) + d);
                }
            }
        }
    }

    /**
     * Symbol map keyed by name and kept across both passes, so pass 2 reads the values pass 1 set.
     */
    private TreeMap<String, Dic> dic = new TreeMap<>();

    /**
     * Resetting address to 14 and linect to 0 makes pass 2 walk the same addresses as pass 1,
     * which the label mismatch check depends on.
     */
    private void doPass(int passno, String srcName) {
        this.pass = passno;
        this.errors = 0;
        this.address = 0x0e;
        this.linect = 0;
        
        try {
            BufferedReader in = new BufferedReader(new FileReader(srcName));
            while ((line = in.readLine()) != null) {
                linect++;
                assemble();
                if (this.pass == 2) {
                    if (listing.equals("")) {
                        // A line that stores no word gets 18 leading spaces, so its line number
                        // and source text line up with the lines that list words.
                        listing = String.format("%1$18s%2$3d %3$s\n", " ", linect, line);
                    }
                    lst.print(listing);
                }
            }
            in.close();
        } catch (IOException x) {
            // A read failure ends only this pass; the constructor still runs the next pass and
            // closes the outputs.
            System.err.println("I/O error reading file: " + x);
        }
    }

    /**
     * Writes a fixed sequence of word lines, in the same two-field format, ahead of the assembled
     * code.
     */
    private void punchPrimary(PrintStream out) {
        out.printf(" 0  0  \n");
        out.printf(" 0  0  \n");
        out.printf("17 18  \n");
        out.printf("18 25  \n");
        out.printf("22  5  \n");
        out.printf("18 25  \n");
        out.printf("23 24  \n");
        out.printf("21  5  \n");
        out.printf("11 11  \n");
        out.printf("14 26  \n");
        out.printf(" 9  0  \n");
        out.printf("24 15  \n");
        out.printf(" 1 17  \n");
        out.printf("17 21  \n");
        out.printf("18 25  \n");
        out.printf("20 23  \n");
        out.printf("22 14  \n");
        out.printf("17 19  \n");
        out.printf("20 22  \n");
        out.printf("20 23  \n");
        out.printf(" 0  0  \n");
        out.printf(" 0 14 Y\n");
        out.printf(" 0  0  \n");
        out.printf(" 0  0  \n");
    }

    /**
     * Takes "-a" in any position to drop the preamble, then the source, object and listing names
     * in that order. A fourth name prints usage and exits. Missing object and listing names are
     * built from the source name: "prog.casm" gives "prog.cvt" and "prog.lst".
     */
    public static void main(String[] args) {
        String srcName = "";
        String objName = "";
        String lstName = "";
        String name = "";
        boolean noPrimary = false;

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-a")) {
                noPrimary = true;
            } else if (srcName.equals("")) {
                srcName = args[i];
            } else if (objName.equals("")) {
                objName = args[i];
            } else if (lstName.equals("")) {
                lstName = args[i];
            } else {
                System.err.println("usage: casm [ -a ] source object");
                System.exit(0);
            }
        }

        if (srcName.equals("")) {
            System.err.println("usage: casm [ -a ] source object");
            System.exit(0);
        }

        // indexOf finds the first ".casm". The n > 0 test leaves a name that starts with ".casm"
        // unchanged.
        int n = srcName.indexOf(".casm");

        if (n > 0) {
            name = srcName.substring(0, n);
        } else {
            name = srcName;
        }

        if (objName.equals("")) {
            objName = name + ".cvt";
        }

        if (lstName.equals("")) {
            lstName = name + ".lst";
        }

        new Casm(srcName, objName, lstName, noPrimary);
    }
}
