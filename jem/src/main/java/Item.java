/* Represents a graphical element within KB.
   x and y are the position relative to other elements.
 */

abstract class Item {
   /**
    * Column and row indexes into kb.posx and kb.posy, not pixels.
    */
   protected int x, y;      // position to draw item 
   protected String id;     // identifier within KB
   protected KB kb;	    // KB that holds this Item

   /**
    * Draws through kb.g, which is set only while KB is painting.
    */
   public abstract void paint();
   /**
    * p is true on mouse press and false on release.
    */
   public abstract void click(boolean p);
}
