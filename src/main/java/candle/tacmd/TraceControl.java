package candle.tacmd;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/*
 * Sends a logger's records to two files in the working directory: the log file takes INFO and
 * above, the trace file every record at the logger's level.  Both are overwritten by each run.
 */
public class TraceControl
{
  public static void setupLogger(Logger logger, String logFileName, String traceFileName, Level level)
  {
    logger.setLevel(level);
    try
    {
      FileHandler logHandler = new FileHandler(logFileName, false);
      logHandler.setFormatter(new SimpleFormatter());
      logHandler.setLevel(Level.INFO);
      logger.addHandler(logHandler);

      FileHandler traceHandler = new FileHandler(traceFileName, false);
      traceHandler.setFormatter(new SimpleFormatter());
      traceHandler.setLevel(level);
      logger.addHandler(traceHandler);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
