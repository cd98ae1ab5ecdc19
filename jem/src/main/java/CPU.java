import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Emulation of the central processor: registers, main store, drum store and the
 * executive thread that fetches and obeys instructions.
 *
 * The executive is driven by the switches and buttons of the control panel,
 * which are passed in through toggleFlag(), switchAction() and buttonAction().
 */
public class CPU implements Runnable{

    public Jem jem;

    //Register, memory and Drum initialization
    private int M[], D[], Drum[], Areg, Breg, Creg, Sreg, Hreg, Kreg, NA, NB;
    private int IS, TriggerAddress, I, O;
    private int monitor, Source, Address, displayBase, data5, data12;
    private boolean PlusK, NAS2K, NA2K, TriggerStop, OneShot, Tracing, Read5, Punch5;
    private volatile boolean running, stopped, verbose, soundOn, speed, drumUsed, genCasm;
    private long tim, ptim, tstart;
    public TapeReader tapeReader;
    public Printer printer;
    public Audio sounds;

//used to wake the executive thread
    private final Object lock = new Object();

//Mask values flagging registers to be shown in the trace
    private static final int M_A = 1;
    private static final int M_B = 2;
    private static final int M_C = 4;
    private static final int M_D = 8;
    private static final int M_R = 16;
    private static final int M_O = 32;
    private static final int M_K = 64;
    private static final int M_H = 128;
    private static final int M_MA = 256;
    private static final int M_M = 512;
    private static final int M_NA = 1024;
    private static final int M_NB = 2048;
    private static final int M_S = 4096;
    private static final int M_SW = 8192;
    private static final int M_DA = 16384;
    private static final int M_I = 32768;
    private static final int M_ALL = 65527;
    private static final int M_SKIP = 65536;
    private static final int M_SKIP2 = 131072;

    // utility masks used for bitwise value manipulations
    private static final int P20 = 1<<19;
    private static final int P11 = 1<<10;
    private static final int P10 = 1<<9;
    private static final int P1 = 1;
    private static final int Mask20 = (1<<20)-1;
    private static final int Mask19 = (1<<19)-1;
    private static final int Mask10 = (1<<10)-1;
    private static final int Mask5 = (1<<5)-1;
    private static final int Mask4 = (1<<4)-1;
    private static final int Mask32 = ~(Mask20 | (Mask10<<10));		// not used!
    private static final int MaxAddr = (1<<30)-1;

    // text descriptions of sources and destinations
    public final String [] sourcem =
        {" M"," I","NA","NB"," A","SA","HA","TA","LA","CA","ZA",
                " B"," R","RB"," C","SC","RC"," D","SD","RD"," Z","HL","HU",
                " S","PE","PL"," K","MA","MB","MC","MD","PS"};

    public final String [] destm =
        {" M"," Q", "OT","OP"," A","PA","SA","CA","DA","NA"," P"," B","XB"," L",
                " C","PC","SC"," D","PD","SD"," Z","HL","HU"," S",
                "PS","CS","PK","MA","MB","MC","MD"," T"};

    public CPU(Jem jem, boolean t, boolean v, boolean g)
    {
        this.jem = jem;
        Tracing = t;
        verbose = v;
        M = new int[1024];					//Memory
        D = new int[16];						//Data Registers D0-D15
        Drum = new int[4096];					//Drum Store
        Areg = Breg = Creg = Sreg = Hreg = Kreg = 0;
        stopped = true;							//normally stopped at startup
        soundOn = false;
        speed = false;
        genCasm = g;						//generate assembly language from words stored in M
        tapeReader = new TapeReader(this, verbose);
        tapeReader.setVisible(true);
        printer = new Printer(this);
        sounds = new Audio();
        loadDrum();
        // This is cleared after loading, so reading the image alone never causes a save.
        drumUsed = false;
        (new Thread(this)).start();				//Start the executive thread
    }

    /**
     * Returns microseconds since the timing clock was last reset
     *
     */
    private long micros(){ return (System.nanoTime() - tstart)/1000; }

//Extend the sign bit
    private int Extend(int x)
    {
        // Turns a 20-bit two's-complement value into a Java int. Example: 0x80000 becomes -524288
        // and 0xFFFFF becomes -1, while 0x7FFFF is unchanged.
        if((x&P20)!=0) return (x | 0xFFF00000);
        else return x;
    }

//reload drum image (if a saved one exists)
    private void loadDrum(){
        File d = new File("DrumStore");
        if(d.exists()){
            try{
                BufferedReader br = new BufferedReader(new FileReader(d));
                int i = 0;
                String s;
                // A short file leaves the remaining drum words at zero. Each line holds one
                // decimal word, the format saveDrum writes.
                while(i<4096){
                    s = br.readLine(); if(s==null) break;
                    Drum[i++] = Integer.parseInt(s);
                }
                br.close();

            }catch(IOException e){System.err.println("IO Error reading Drum Image"+e);}

        }
        // The shutdown hook is registered whether or not an image was read, so a new drum is saved.
        Runtime.getRuntime().addShutdownHook(new CloseDrum());			//register for shutdown
    }
/**
 * handler class called on program shutdown to write the drum store contents to disk
 */
    public class CloseDrum extends Thread{
        public void run(){ saveDrum(); }
    }
/**
 * save drum store contents to disk if any have been changed
 */
    public void saveDrum(){
        // The file is rewritten only when the drum has been stored to since the last save. Saving
        // clears the flag, so a second call writes nothing.
        if(drumUsed){
            try{
                PrintStream ds = new PrintStream("DrumStore");
                for(int i=0; i<4096; i++)
                    ds.println(Drum[i]);
                ds.close();

            }catch(IOException e){System.err.println("IO error saving Drum Image"+e);}
            drumUsed = false;
        }
    }

//Compact back into one 20-bit word
    private int Compact(int i){return i & Mask20;}

//test if any of the given flag bits are set
    private boolean test(int w, int t){return (w&t)!=0;}

//Send an instruction word to a string in readable format
//instruction word format is: address (two 5-bit fields):source:destination
    private String splitI(int i){
        // The word is split as 5-bit destination, 5-bit source, then a 10-bit address shown as two
        // 5-bit halves.
        int dest = i & Mask5; i >>= 5;
        int src = i & Mask5; i >>= 5;
        int d = i;
        String b = "";
        b += String.format("%1$2d", d>>5&Mask5);
        b += String.format(" %1$2d", d&Mask5);
        b += String.format(" %1$s", sourcem[src]);
        b += String.format(" %1$s", destm[dest]);
        return b;
    }

//Show a 20-bit value as two 10-bit values
    private String split2(int i){
        String b = "";
        b += String.format("%1$d:", (i>>10)&Mask10);
        b += String.format("%1$d", i&Mask10);
        return b;
    }

//Send 4*5-bit values to a string buffer in readable format
    private String split4(int i){
        String b = "";
        b += String.format("%1$d:", (i>>15)&Mask5);
        b += String.format("%1$d:", (i>>10)&Mask5);
        b += String.format("%1$d:", (i>>5)&Mask5);
        b += String.format("%1$d", i&Mask5);
        return b;
    }

    private void showStore(){
        int x = Address - displayBase;
        if(0 <= x && x < 16)
            jem.display(3, x, M[Address]);
    }

/**
 * Left shift operation on A:B
 *
 * @param s shift control word; nothing happens unless its top bit is set,
 *          bits 10-13 give the shift count
 */
    private void LeftShift(int s)
    {
        if(test(s, P20))
        {
            s = (s >> 10) & Mask4;
            int a = Areg, b = Breg;
            int d = 0;
            if(s<14)
            {
                // For a count below 14, this runs count/2+1 passes; a count of 4 or 5 gives 3.
                // Each pass moves A and B left one place. B's top bit enters A, and A's top bit
                // enters B.
                for(int i=0; i<=s; i+=2)
                {
                    d = test(a, P20) ? 1:0;
                    int e = test(b, P20) ? 1:0;
                    b = Compact((b << 1) + d);
                    a = Compact((a << 1) + e);
                }
            }
            else{
                d = test(a, P20) ? 1:0;
            }
            // An odd count ends by exchanging the registers, with the old B shifted once more into
            // A. A count of 14 leaves A and B unchanged.
            if(test(s, P1))
            {
                Breg = a; Areg = Compact( (b << 1) + d);
            }
            else
            {
                Areg = a; Breg = b;
            }
        }
    }
/**
 * Multiply Source by C: the high part of the doubled product is added to A,
 * the low part (with bit 0 cleared) goes to B
 */
    private void Multiply()
    {
        // Both operands are sign-extended before the 64-bit multiply, and the product is then
        // doubled (the shift binds after the multiply). Bits 20 and up of the doubled product are
        // added to A, modulo 2^20. Its low 20 bits, with bit 0 forced to zero, replace B. Example:
        // Source=3, C=5 gives 30, so A is unchanged and B=30.
        long s = (long)Extend(Source)*Extend(Creg)<<1;
        Areg = Compact(Extend(Areg) + (int)(s>>20));
        Breg = (int)s&Mask20&~1;
    }

/**
 * Build a readable dump of selected register values
 * Used in the tracing process
 *
 * @param v mask indicating which register values to log
 * @return the register dump
 */
    private String append(int v)
    {
        String d = "";
        if(test(v, M_M)) d += String.format("M[%1$d]=%2$8d ", Address, M[Address]);
        if(test(v, M_NA)) d += String.format("NA=%1$s ", split4(NA));
        if(test(v, M_A)) d += String.format("A=%1$s ", split4(Areg));
        if(test(v, M_NB)) d += String.format("NB=%1$s ", split4(NB));
        if(test(v, M_B)) d += String.format("B=%1$s ", split4(Breg));
        if(test(v, M_C)) d += String.format("C=%1$s ", split4(Creg));
        if(test(v, M_K)) d += String.format("K=%1$s ", split4(Kreg));
        if(test(v, M_S)) d += String.format("S=%1$s ", split4(Sreg));
        if(test(v, M_H)) d += String.format("H=%1$s ", split4(Hreg));
        if(test(v, M_O)) d += String.format("O=%1$s ", split4(Source));
        if(test(v, M_R)) d += String.format("I=%1$s ", split4(I | IS));
        if(test(v, M_D)) d += String.format("D[%1$d]=%2$s ", Address&Mask4, split4(D[Address&Mask4]));
        if(test(v, M_SKIP)) d += "Skip ";
        if(test(v, M_SKIP2)) d += "Skip2 ";

        return d;
    }


/**
 * Use the current I value as source and read the next value from the tape reader into I
 */
    private void reader()
    {
        Source = I | IS;
        if(speed) try{Thread.sleep(100);} catch (InterruptedException e) {;}

        if(Read5){
            I = data5;					//value preloaded by prime() or the previous read
            data5 = tapeReader.Read5();		//next value read here
        }
        else{
            I = data12;
            data12 = tapeReader.Read12();
            // In 12-hole mode with NAS2K on, a zero read from tape ends the run after this
            // instruction.
            if(I==0 && NAS2K) running = false;
        }
    }
/**
 * Preload the first data item from tape for the given channel (5 or 12 hole)
 */
    public void prime(int chan, int p)
    {
        if(chan==5)
        {data5 = p;
            if(Read5) I = data5;
        }
        else
        {data12 = p;
            if(!Read5) I = data12;
        }
    }

/**
 * Main Executive routine: fetch and obey one instruction
 */
    private void  Execute()
    {
        int i = Sreg >> 10 & Mask10;			//control store number
        int x = M[i];						//Control_word
        // PK leaves PlusK set, so the next fetched word has K added to it. The flag is cleared
        // immediately, so only one word is modified.
        if(PlusK){x = Compact(x + Kreg); PlusK = false;}

        // The NAS2K and NA2K switches replace the fetched word with the NA switch value, OR-ed
        // with S in the NAS2K case.
        if(NAS2K) Kreg = NA | Sreg; else
        if(NA2K) Kreg = NA; else
            Kreg = x;
        Address = Kreg>>10 & Mask10;				//Kreg<1-10>
        int q = Kreg>>5 & Mask5;				//Kreg<11-15>
        int r = Kreg & Mask5;					//Kreg<16-20>

        // instruction time depends on the store positions used
        long endtime = tim + 2040;
        switch(i & Mask4)
        {
            case 12: case 13: case 14: endtime += 1080; break;
        }
        switch(Address & Mask4){case 12: case 13: case 14: endtime += 1080; break;}
        if(r==12 || r==13) endtime = tim + 4080;

        String old = "";
        if(Tracing) old = String.format("%1$d:%2$d:%4$d %3$s ",
                Sreg>>15&Mask5, Sreg>>10&Mask5,
                splitI(Kreg), tim);
        // The trigger compares the whole of S before the increment, so it halts on the instruction
        // now being fetched. That instruction still executes, because Execute runs to the end.
        if(TriggerStop && TriggerAddress == Sreg) running = false;
        int p = Address & Mask4;					// determine used data register
        Sreg += P11;							//Sreg<1-10>
        // 0xC0000 is 768 in the address field. Once S passes it, only the low 10 bits are kept,
        // and fetch restarts from control store 0.
        if(Sreg > 0xC0000)
        {
            jem.trace("wrapping round!\n");
            Sreg &= Mask10;
        }
        // This collects the register flags that the trace line will print for this instruction.
        monitor = 0;				//will be updated with list of regs needing display

        switch(q)							//Sources (bits 11-15 of Kreg)
        {
            case 0: Source = M[Address]; break;					//M
            case 1: reader(); monitor |= M_R; break;			//I
            case 2: Source = NA; monitor |= M_NA; break;	//NA
            case 3: Source = NB; monitor = M_NB; break;					//NB
            case 4: Source = Areg; break;			//A
            case 5: Source = Areg & P20; break;		//SA
            // This halves A while keeping its sign. Example: 0x80002 becomes 0xC0001.
            case 6: Source = (Areg >> 1) | (Areg & P20); break;		//HA
            case 7: Source = Areg << 1; break;			//TA
            case 8: Source = test(Areg,P1)  ? 1:0; break;		//LA
            case 9:					//CA
            {	Source = Areg;
                Areg = 0;
                break;
            }
            case 10: Source = (Areg == 0)? 0:1; break;				//ZA
            case 11: Source = Breg; break;					// B
            case 12: Source = test(Breg, P20)  ? 1:0; break;	// R
            case 13: Source = (Breg >> 1) & Mask19; break;	// RB
            case 14: Source = Creg; break;			// C
            case 15: Source = Creg & P20; break;	// SC
            case 16: Source = Creg >> 1; break;				// RC
            case 17: Source = D[p & Mask4]; break;				// D
            case 18: Source = test(D[p & Mask4], P20) ? P20:0; break;	// SD
            case 19: Source = D[p & Mask4] >> 1; break;			// RD
            case 20: Source = 0; break;														// Z
            case 21: Source = Hreg; break;					// HL
            case 22: Source = Hreg<<10; break;				// HU
            case 23: Source = Sreg; break;					// S
            case 24: Source = P11; break;					// PE
            case 25: Source = P1; break;								// PL
            case 26: Source = Kreg & (Mask10<<10); break;	// K
            case 27: Source = Drum[Address]; break;				// MA
            case 28: Source = Drum[Address+(1<<10)]; break;	// MB
            case 29: Source = Drum[Address+(2<<10)]; break;	// MC
            case 30: Source = Drum[Address+(3<<10)]; break;	// MD
            case 31: Source = P20; break;			// PS
        }
        // Sources such as TA, HU and PE can exceed 20 bits. Masking here means every destination
        // sees a 20-bit value.
        Source = Compact(Source);
        switch(r)											// Destinations
        {
            case 0: M[Address] = Source; showStore(); monitor |= M_M;				//M[Address]
                if(genCasm){
                    // The stored word is listed as an instruction: the source is in bits 5-9, the
                    // destination in bits 0-4, and the address in bits 10-19, shown as two 5-bit
                    // halves.
                    jem.genAsm("\t%1$s %2$s\t", sourcem[Source>>5&Mask5], destm[Source&Mask5]);
                    q = Source>>10&Mask10;
                    if(q!=0){ jem.genAsm("%1$d:%2$d",(q>>5)&Mask5, q&Mask5); }
                    jem.genAsm("\t; %1$d, %2$2d\t\n", (Address>>5)&Mask5, Address&Mask5);
                }
                break;
            case 1: break;						//Q
            case 2: printer.Print(Source, speed); monitor |= M_O; break;			//OT
            case 3: if(Punch5) printer.Punch5(Source, speed); else
                printer.Punch12(Source, speed); monitor |= M_O; break;	//OP
            case 4: Areg = Source; jem.display(0, Areg); monitor |= M_A; break;	//A
            case 5: Areg = Extend(Areg) + Extend(Source); Areg = Compact(Areg);
                jem.display(0, Areg); monitor |= M_A; break;	//PA
            case 6: if(Source==P20 && Areg==0) Areg = P20; else
                Areg = Extend(Areg) - Extend(Source); Areg = Compact(Areg);
                jem.display(0, Areg); monitor |= M_A; break;	//SA
            case 7: Areg &= Source; jem.display(0, Areg); monitor |= M_A; break;	//CA
            case 8: Areg |= Source; jem.display(0, Areg); monitor |= M_A; break;	//DA
            case 9: Areg ^= Source; jem.display(0, Areg); monitor |= M_A; break;	//NA
            case 10:				//P: play Source as sound, timed from the store positions used
            {	if(! soundOn) break;
                int sound_skip = i&Mask4;		//control store position
                if(sound_skip==12 || sound_skip==13 || sound_skip==14)
                    tim += 2040;
                else
                    tim += 1080;
                sound_skip = Address&Mask4;		//operand store position
                if(sound_skip<12){
                    // Sound timing adds the control-position time, then an operand-position time
                    // that falls by 60 per position. Example: control 3 with operand 5 gives
                    // 1080+360+60 = 1500.
                    tim += 660 - 60*sound_skip;
                }else{
                    tim += 900 - 60*(sound_skip-12);
                }
                tim += 60;				//transfer time
                sounds.play(Source, tim);
                if(Tracing)
                    jem.trace(String.format("timing  %1$8d  %2$8d %3$2d:%4$-2d\n",
                            tim, tim-ptim, i>>5&Mask5, i&Mask5));
                ptim =tim;

                break;
            }
            case 11: Breg = Source; jem.display(1, Breg); monitor |= M_B; break;	//B
            case 12: Multiply(); monitor |= M_A|M_B; jem.display(0, Areg); jem.display(1, Breg);
                break;					//XB
            // The K address field is OR-ed in, so the shift count can come from the instruction as
            // well as from the source.
            case 13: LeftShift(Source | Kreg & (Mask10<<10)); jem.display(0, Areg); jem.display(1, Breg);
                monitor |= M_A|M_B; break;				//L
            case 14: Creg = Source; jem.display(4, Creg); monitor |= M_C; break;	//C
            case 15: Creg = Extend(Creg) + Extend(Source); Creg = Compact(Creg);
                jem.display(4, Creg); monitor |= M_C; break;					//PC
            case 16: if(Source==P20 && Creg==0) Creg = P20; else
                Creg = Extend(Creg) - Extend(Source); Creg = Compact(Creg);
                jem.display(4, Creg); monitor |= M_C; break;					//SC
            case 17:
            {D[p] = Source; jem.display(2, p, D[p]); monitor |= M_D; break;}			//D[p]
            case 18: D[p] = Extend(D[p]) + Extend(Source); D[p] = Compact(D[p]);	//PD[p]
                jem.display(2, p, D[p]); monitor |= M_D; break;
            case 19:
                if(Source==P20 && D[p]==0) D[p] = P20; else
                    D[p] = Extend(D[p]) - Extend(Source); D[p] = Compact(D[p]);	//SD[p]
                jem.display(2, p, D[p]); monitor |= M_D; break;
            case 20: break;						//Z
            case 21: Hreg = Source & Mask10;			//HL
                jem.display(5, Hreg); monitor |= M_H; break;
            case 22: Hreg = Source>>10 & Mask10;		//HU
                jem.display(5, Hreg); monitor |= M_H; break;
            case 23: Sreg = Source; monitor |= M_S; break;					//S
            case 24: Sreg = Compact(Sreg + Source);						//PS
                if(Sreg > MaxAddr)								//overflow
                {
                    jem.error("S out of range - machine halted");
                    running = false;
                }
                monitor |= M_S;
                break;
            case 25: 							//CS: skip an instruction for each non-zero test
                // The low 11 bits and bits 14-19 are tested separately. Each non-zero group skips
                // one further instruction, so at most two are skipped.
                if((Source & 0x7FF)!=0) {Sreg = Compact(Sreg + P11); monitor+=M_SKIP;}
                if((Source & 0xFC000)!=0) {Sreg = Compact(Sreg + P11); monitor+=M_SKIP;}
                monitor |= M_S;
                break;
            // K is loaded here, and PlusK makes the next fetch add it to the control word.
            case 26: Kreg = Source; PlusK = true; monitor |= M_K; break;	//PK
            // Drum words are addressed as four 1024-word bands, MA to MD. With Address at most
            // 1023, the index stays below 4096. drumUsed marks the image for saving at shutdown.
            case 27: Drum[Address]					= Source & Mask20; drumUsed = true; break;	//MA
            case 28: Drum[Address + (1<<10)] = Source & Mask20; drumUsed = true; break;	//MB
            case 29: Drum[Address + (2<<10)] = Source & Mask20; drumUsed = true; break;	//MC
            case 30: Drum[Address + (3<<10)] = Source & Mask20; drumUsed = true; break;	//MD
            // T halts only on a non-zero source, so a zero source passes through as a no-op.
            case 31: if(Source!=0) {
                running = false; //T
            } break;
        }
        // The clock advances by the instruction time computed before the operation.
        tim = endtime;
        jem.display(5, 1, Sreg);
        if(Tracing) jem.trace("%s %s\n", old, append(monitor));
        // 100 ticks is a 1 ms throttle per instruction.
        pause(100);					//throttle execution
    }

/**
 * Sleep for the given number of 10 microsecond units
 */
    public void pause(long ticks){
        // ticks must not be negative, because Thread.sleep rejects negative arguments. ticks%100
        // keeps nanos at or below 990000, inside the range sleep allows. Example: 150 ticks gives
        // 1 ms plus 500000 ns.
        int nanos = (int)(10000*(ticks%100));
        long millis = ticks/100;
        try{Thread.sleep(millis, nanos);} catch (InterruptedException e) {}
    }

/**
 * Process the mode switches
 */
    public void toggleFlag(int nflag, boolean active)
    {
        switch(nflag)
        {
            case KB.S_INCS: 			//not yet implemented
                if(verbose) System.out.println("toggled switch " + nflag + " to " + (active ? "On" : "Off") + ", not yet implemented");
                break;
            case KB.S_RDR:				//not yet implemented
                if(verbose) System.out.println("toggled switch " + nflag + " to " + (active ? "On" : "Off") + ", not yet implemented");
                break;
            case KB.S_RDR5:				//Read5
                Read5 = active;
                if(verbose) System.out.println("Read5 set to " + (Read5 ? "5" : "12"));
                // Changing channel immediately exposes that channel's buffered value in I.
                if(Read5) {I = data5;}
                else	  {I = data12;}
                break;
            case KB.S_HALT:				//Trigger
                // Most panel switches are active low, so the flag is the inverse of 'active'.
                // Read5 and Stop/Start are the exceptions.
                TriggerStop = !active;			// switch is 'active low'
                if(verbose) System.out.println("toggled TriggerStop switch to " + (TriggerStop ? "Halt" : "Go"));
                break;
            case KB.S_FAST:				//Speed
                speed = !active;
                if(verbose) System.out.println("Speed: " + (speed ? "slow" : "fast"));
                break;
            case KB.S_PUNCH:				//not yet implemented
                if(verbose) System.out.println("toggled switch " + nflag + " to " + (active ? "On" : "Off") + ", not yet implemented");
                break;
            case KB.S_PRINT:				//Sound - the timing clock is reset when enabled
                soundOn = !active;
                // Enabling sound restarts the timing clock, so note times are measured from this
                // point.
                if(soundOn){sounds.openAudio(); tstart=System.nanoTime(); tim=0; ptim=0; System.out.println("Sounds enabled");}
                else {sounds.closeAudio(); System.out.println("Sounds disabled");}
                break;
            case KB.S_PUN5:				//Punch5
                Punch5 = !active;
                if(verbose) System.out.println("Punch set to " + (Punch5 ? "5" : "12") + "-hole");
                break;
            case KB.S_DCMD:				//Tracing switch (emulator only)
                Tracing = !active;				//tracing activated by 'On'
                if(verbose) System.out.println("tracing " + (Tracing ? "enabled" : "disabled"));
                break;
            case KB.S_ONE:				//One Shot
                OneShot = !active;
                if(verbose) System.out.println("OneShot set to "+ OneShot);
                break;
            case KB.S_NASK:			//NAS2K
                NAS2K = !active;
                if(verbose) System.out.println("NAS2K set to "+ NAS2K);
                break;
            case KB.S_NA2K:			//NA2K
                NA2K = !active;
                if(verbose) System.out.println("NA2K set to "+ NA2K);
                break;
            case KB.S_STOP:			//Stop/Start
                // Stop also clears running, so a run in progress ends after its current
                // instruction.
                stopped = active;					// switch is 'active high' for Stop
                if(stopped) running = false;	// stop the current run
                if(verbose) System.out.println("toggled Stop/Start switch to " + (stopped ? "Stop" : "Start"));
                break;
            default:
                System.err.println("System error: invalid switch code encountered: " + nflag);
                System.exit(1);
        }
    }
/**
 * Set or clear the bit at index i in specified reg
 *
 * @param reg register value
 * @param i bit index
 * @param s true to clear the bit, false to set it
 * @return the updated register value
 */
    public int setRegister(int reg, int i, boolean s){
        reg |= 1<<i;
        if(s) reg ^= 1<<i;
        return reg;
    }

/** Set new base address for store display */
    public void setStoreAddress(int i, boolean s)
    {
        displayBase = setRegister(displayBase, i, s);
        jem.setTank(displayBase);
        for(int j=0; j<16; j++)
            jem.display(3, j, M[displayBase+j]);
    }

/**
 * Change the value of a switch in the specified bank of switches
 */
    public void switchAction(int switchBank, int bit, boolean active){
        switch(switchBank){
            case(KB.B_S): toggleFlag(bit,active); break;
            // Panel bits start at bit 4, so the display base moves in steps of 16 words. Bit 0
            // selects base 16.
            case(KB.B_M): setStoreAddress(bit+4, active); break;
            // Trigger switches set the address field from bit 10 upward, matching the layout of S
            // that the trigger compares against.
            case(KB.B_T): TriggerAddress = setRegister(TriggerAddress, bit+10, active);
                if(verbose) System.out.println("Trigger Halt Address now set to " + split2(TriggerAddress)); break;
            case(KB.B_A): NA = setRegister(NA, bit, active);
                if(verbose) System.out.println("NA set to: " + NA); break;
            case(KB.B_B): NB = setRegister(NB, bit, active); break;
            case(KB.B_I): I = setRegister(I, bit, active); break;
            default: System.err.println("System error, invalid switch bank: " + switchBank); System.exit(1);
        }
    }

//clear the data registers and their display
    private void clearDRegs(){
        for(int j=0; j<16; j++){
            D[j] = 0;
            jem.display(2, j, 0);
        }
    }
//clear main store and reset the store display
    private void clearMem(){
        displayBase = 0;
        for(int i=0; i<1024; i++){
            M[i] = 0;
            if(i<16)jem.display(3, i, 0);
        }
    }
    private void clearAll(){
        clearDRegs();				//D
        clearMem();					//Memory
        Areg = 0; jem.display(0, 0, 0);		//A
        Breg = 0; jem.display(1, 0, 0);		//B
        Creg = 0; jem.display(4, 0, 0);		//C
        Hreg = 0; jem.display(5, 0, 0);		//H
        Sreg = 0; jem.display(5, 1, 0);		//S
        jem.setLamp(false);							//Lamp
    }
/**
 * Service loop
 *
 * Waits until woken by setRun(), then executes instructions
 * until 'running' is cleared.
 */
    public void run()
    {
        while(true)
        {
            // suspend thread here
            try{synchronized (lock){ lock.wait();}}catch(InterruptedException e){}

            // execute at least one instruction
            do{
                Execute();
            }while(running);
        }
    }

/**
 * running is only set true if the external 'stopped' switch is off;
 * the executive is woken and the timing clock reset.
 */
    private void setRun(boolean parse)
    {
        // The executive is woken even when stopped, which is what gives single-step.
        if (!stopped && !OneShot) {running = true;}	//suppressed if external stop or one shot enabled.
        // restart thread here
        synchronized (lock) {
            lock.notify();
            // The clock is reset on every run request, so trace and sound times start from zero
            // for each run.
            tstart=System.nanoTime(); tim=0; ptim=0;
        }
    }

    public void stoprun() { running = false;	}

/** Process the panel buttons */
    public void buttonAction(int button)
    {
        switch(button)
        {
            case KB.C_RDR:
            case KB.C_OUT:	break;									// no action
            case KB.C_I:												// clear I
                I = 0;
                break;
            case KB.C_S:												// clear S
                Sreg = 0; jem.display(5, 1, 0);
                break;
            case KB.C_H:												// clear H
                Hreg = 0; jem.display(5, 0, 0);
                break;
            case KB.C_D: 											// clear D registers
                clearDRegs();
                break;
            case KB.C_C:												// clear C
                Creg = 0; jem.display(4, 0, 0);
                break;
            case KB.C_B:												// clear B
                Breg = 0; jem.display(1, 0, 0);
                break;
            case KB.C_A:												// clear A
                Areg = 0; jem.display(0, 0, 0);
                break;
            case KB.C_M:												// clear store
                clearMem();
                break;
            case KB.C_ALL:											// clear everything
                clearAll();
                break;
            case KB.C_DOFF: 											// lamp off
                jem.setLamp(false);
                break;
            case KB.C_DON: 											// lamp on
                jem.setLamp(true);
                break;
            case KB.C_START: 											// run
                setRun(true);
                break;
            default:
                System.err.println("System error: invalid button code received: " + button);
        }
    }

/**
 * stop execution
 */
    public void halt(){
        running = false;
    }
}
