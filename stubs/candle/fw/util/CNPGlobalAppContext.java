package candle.fw.util;

import java.util.Hashtable;

/*
 * Stand-in for the query server's global application context, which can't be had: it keeps the
 * applet flag, the applet and the properties it is given.
 */
public class CNPGlobalAppContext
{
  private static boolean isApplet = false;
  private static Object applet = null;
  private static Hashtable properties = new Hashtable();

  public static void make(boolean anIsApplet, Object anApplet)
  {
    isApplet = anIsApplet;
    applet = anApplet;
  }

  public static void putProperty(String key, String value)
  {
    properties.put(key, value);
  }
}
