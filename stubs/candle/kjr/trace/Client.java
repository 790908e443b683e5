package candle.kjr.trace;

/*
 * Stand-in for the query server's trace client, which can't be had: it keeps the applet it is
 * given, and nothing more.
 */
public class Client
{
  private static Object applet = null;

  public static void initialize(Object anApplet)
  {
    applet = anApplet;
  }
}
