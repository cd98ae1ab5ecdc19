/**
 * Growable list of ints: add appends and enlarges vec by 1024 slots when full, get returns 0 for
 * any index outside 0 to length-1, and empty resets length but keeps the array.
 */
public class IntVec {
   public int [] vec;
   public int length, size;

   public IntVec() {
      vec = new int [1024]; length = 0;
      size = 1024;
   }

   public void add (int x) {
      if (length >= size) {
	 int [] v2 = new int[size+1024];
	 for (int i=0; i<length; i++) v2[i] = vec[i];
	 size += 1024; vec = v2;
      }
      vec[length++] = x;
   }

   public int get (int x) {
      if (x<0 || x >= length) return 0;
      return vec[x];
   }

   public void empty() {
      length = 0;
   }
}
