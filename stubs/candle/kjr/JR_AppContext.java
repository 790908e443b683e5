package candle.kjr;

/*
 * Stand-in for the query server's client class of this name, which can't be had: it keeps the
 * applet it is given, and nothing more.
 */
public class JR_AppContext
{
  private static Object applet = null;

  public static void setApplet(Object anApplet)
  {
    applet = anApplet;
  }
}
