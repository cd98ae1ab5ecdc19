/*
 * Writes a mono 16-bit 44100 Hz WAV file: the constructor builds a 44-sample click, registers a
 * shutdown hook and opens the first unused sampleNNN.wav. Each play call with a nonzero pad value
 * writes the click at a byte offset derived from dur. closeAudio either deletes a header-only file
 * or patches the two size fields. The field out is null whenever writing is off, after a failed
 * open or any I/O error.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Audio {
	private RandomAccessFile out;
	private byte[] samples;
	private byte[] padding;
	/**
	 * Byte position just past the last written click; 44 means only the header exists.
	 */
	private int len=44;
	/**
	 * Set by selectNewFile and deleted by closeAudio when nothing was played.
	 */
	private File f;

	/**
	 * Runs closeAudio at JVM exit so the header sizes get patched without an explicit close.
	 */
	private class Hook extends Thread {
		public void run() {
			if (out != null) {
				closeAudio();
			}
		}
	}
	
	public class Sample {
		public byte[] data;
		public int length;
		
	}
	
	public Audio() {
		createSample();
		// One hook closes whichever file is open at exit.
		Runtime.getRuntime().addShutdownHook(new Hook());
		openAudio();
	}
	
	private File selectNewFile() {
		int index = 0;
		String filename;
		while (true) {
			filename = String.format("sample%1$03d.wav", index);
			
			f = new File(filename);
			if (!f.exists()) break;
			index++;
		}
		
		return f;
	}
	
	public void openAudio() {
		// Finalizes the previous file before switching to a new one.
		if (out != null) closeAudio();
		File f = selectNewFile();
		try {
			out = new RandomAccessFile(f, "rw");
		} catch (IOException e) {
			System.err.println("Unable to create an audio output file");
			out = null;
		}
		// Called even when opening failed, since createHeader checks out itself.
		createHeader();
	}
	
	
	/**
	 * Traced: v rises by 25 over 5 samples to 125, then falls to 59, 26, 10 and finally 1.
	 */
	private void createSample() {
		
		int v = 0;
		int s = 2*44;
		//creates 44 samples of sound
		this.samples = new byte[s]; // 44 samples, 2 bytes per sample
		this.padding = new byte[s]; // 44 samples, 2 bytes per sample
		
		for (int i = 0; i < s; i += 2) {
			this.padding[i] = 0;
			this.padding[i + 1] = 0;
			if (i < 2*5) v += 25;
			else if (i < 2*16) v -= 6;
			else if (i < 2*27) v -= 3;
			else if (i < 2*35) v -= 2;
			else v--;
			// Scales v to 16 bits; the peak 125*256 = 32000 stays below 32767.
			byte[] bytes = int2bytes(v*256,2);
			this.samples[i] = bytes[0];
			this.samples[i+1] = bytes[1];
			//assign "v" shifted to left to samples[i] and [i+1]
		}
	}
	
	/**
	 * For example, 32000 (0x7D00) with count 2 gives {0x00, 0x7D}.
	 */
	private byte[] int2bytes(int value, int count) {
		//converts an int to little-endian byte[]
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++) {
			bytes[i] = (byte)(value & 0xFF);
			value >>= 8;
		}
		return bytes;
	}
	
	private void createHeader() {
		try {
			if (out != null) {
				//write WAV header
				out.write("RIFF".getBytes());  
				// RIFF size placeholder, filled in by closeAudio.
				out.write(int2bytes(0,4));
				out.write("WAVE".getBytes());
				out.write("fmt ".getBytes());
				out.write(int2bytes(16,4));
				out.write(int2bytes(1,2)); //format tag
				out.write(int2bytes(1,2)); //channels
				out.write(int2bytes(44100,4));
				// Byte rate is 44100 samples times 2 bytes; the block align below is 2.
				out.write(int2bytes(88200,4));
				out.write(int2bytes(2,2));
				out.write(this.int2bytes(16, 2));
				out.write("data".getBytes());
				out.write(int2bytes(0,4));
				this.len = 44;
			}
		} catch (IOException e) {
			System.err.println("Unable to write audio header: " + e);
			out = null;
		}
		
	}
	
	  private int bitCount( int val ) {
	        int c = 0;
	        while( val != 0 ) {
	            // Clears the lowest set bit, so 6 becomes 4, then 0, giving a count of 2.
	            val -= val & -val ;
	            c++;
	        }
	        return c;
	    }
	    
	    public void play( int padNumber, long dur ) {
	        if( out != null ) {
	            try {
	            	if (this.bitCount(padNumber) != 0) {
	            		// 3*dur/68 is the sample number at 44100 a second; each sample is 2 bytes after
	            		// the 44-byte header.
	            		long offset = 44 + 2*(3*dur/68);
	            		// For example, dur 68 gives sample 3 and offset 50.
	            		out.seek(offset);
	            		out.write(samples, 0, 88);
	            		len=(int)offset+88;
	            	}
	            } catch( IOException e ) {
	                System.err.println("I/O error writing sound file: " + e);
	                out = null;
	            }
	        }
	    }
	    
		
    // Closes the audio (if it is open) and deletes the output file if it is empty.
    public void closeAudio() {
        if( out != null ) {
            try {
                
                // A header-only file gets removed rather than left as an empty WAV.
                if( len == 44 ) {
                    
                    out.close();
                    f.delete();
                    out = null;
                    
                } else {

                   out.seek( 4 );
                   // For example, len 138 gives a RIFF size of 130 and a data size of 94.
                   out.write( int2bytes( len - 8, 4 ));
                    out.seek( 40 );
                    out.write( int2bytes( len - 44, 4 ));              
                    out.close();
                    out = null;
            
                }
            } catch( IOException e ) {}
        }
    }

}
