/*
 * Holds NamedValue entries with a separately stored count, plus path, label and group strings.
 */
package rdp.model;

import java.util.logging.Logger;

public class ResourceList {
   private static final Logger log = Logger.getLogger(ResourceList.class.getName());
   public NamedValue[] fileEntries;
   public int entryCount;
   public String path;
   public String label;
   public String groupName;
   private int flags = 0;
}
