package rdp;

/**
 * Performance flags of ConnectionSettings (TS_EXTENDED_INFO_PACKET performanceFlags positions).
 * Here a set bit turns a feature on, as the .rdp loader ORs them in for "disable X:i:0"; the five
 * whose wire bits are PERF_DISABLE_* are sent inverted: wire value = performanceFlags ^ INVERTED.
 */
public final class RdpFlags {
   public static final int WALLPAPER = 0x1;
   public static final int FULL_WINDOW_DRAG = 0x2;
   public static final int MENU_ANIMATIONS = 0x4;
   public static final int THEMES = 0x8;
   public static final int CURSOR_SETTINGS = 0x40;
   public static final int FONT_SMOOTHING = 0x80;
   public static final int DESKTOP_COMPOSITION = 0x100;
   public static final int INVERTED = WALLPAPER | FULL_WINDOW_DRAG | MENU_ANIMATIONS | THEMES | CURSOR_SETTINGS;
   /** No feature on. */
   public static final int BASE_FLAG = 0;
   public static final int REDUCED_PERFORMANCE = BASE_FLAG;
}
