/*
 * Mutable pair of a name and an int value, both set by the constructor.
 */
package rdp.model;

public final class NamedValue {
   public String name;
   public int value;

   public NamedValue(String name, int value) {
      this.name = name;
      this.value = value;
   }
}
