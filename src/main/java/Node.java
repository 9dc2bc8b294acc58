/**
 * Chainable through next; holds visibility, enabled and offset fields, with empty update and
 * reset.
 */
public class Node {
   public boolean visible;
   public boolean enabled = true;
   public Node next;
   public int offsetX;
   public int offsetY;

   public void update() {
   }

   public void reset() {
   }
}
