/*
 * Checks the two dock-file parsers on the example dock file and on small dock texts written per
 * test. DOCParser gives pairs ordered {new name, original}, while DOCParser2 gives {original, new
 * name}. In both, only pairs that lie inside a *TABLE section are kept.
 */
package candle.tacmd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DOCParserTest
{
  @TempDir
  Path dir;

  /**
   * Writes the text to a file in the per-test temporary directory, so each test reads a fresh dock
   * file.
   */
  File dock(String text) throws Exception
  {
    return Files.writeString(dir.resolve("DOCKCF"), text).toFile();
  }

  @Test
  void docParserListsUnicodeColumns() throws Exception
  {
    DOCParser.ModifiedTable[] tables = new DOCParser(new File("example/dock01"), true).getModifiedTables();
    assertEquals(1, tables.length);
    assertEquals("ULLEVTSYND", tables[0].tableName);
    assertArrayEquals(new String[][] {{"#DELTADAL", "DELTADAL"}, {"#ORIGINNODE", "ORIGINNODE"}}, tables[0].columnNamePairs);
    // pairs before the first table or between an activity and its first table are skipped
    tables = new DOCParser(dock("*ATTR: A_U\n*COLUMN: #A\n*TABLE: T1\n*ATTR: B_U\n*COLUMN: #B\n*ACTIVITY: X\n*ATTR: C_U\n*COLUMN: #C\n"), true).getModifiedTables();
    // Only the B pair lies inside table T1, so the result has one table with one pair.
    assertArrayEquals(new String[][] {{"#B", "B"}}, tables[0].columnNamePairs);
  }

  @Test
  void docParser2PairsUnicodeAttributesWithOriginals() throws Exception
  {
    // the W pairs lie outside any table and are skipped
    File file = dock("*ATTR: W_U\n*COLUMN: #W\n*ACTIVITY: A\n*TABLE: T1\n*ATTR: X\n*COLUMN: X\n*ATTR: X_U\n*COLUMN:#X\n"
        + "*ACTIVITY: B\n*ATTR: W\n*COLUMN: W\n*TABLE: T2\n*ATTR: Y\n*COLUMN: Y\n*TABLE: T3\n*ATTR: Z_U\n*COLUMN: #Z\n");
    DOCParser2 parser = new DOCParser2(file, false);
    DOCParser2.ModifiedTable[] tables = parser.getModifiedTables();
    // T2 holds only the plain attribute Y, so it yields no table, and just T1 and T3 remain.
    assertEquals(2, tables.length);
    assertEquals("T1", tables[0].tableName);
    // The X_U / #X entry is matched with the earlier plain X entry in the same table.
    assertArrayEquals(new String[][] {{"X", "#X"}}, tables[0].columnNamePairs);
    assertEquals("T3", tables[1].tableName);
    // Z_U has no plain Z in T3, so an error text stands in place of the original name, and the
    // problem is also counted among the exceptions.
    assertArrayEquals(new String[][] {{"Z_U", "ERROR:  Does not have corresponding original column name"}}, tables[1].columnNamePairs);
    assertEquals(1, parser.getExceptions().size());
  }

  @Test
  void docParser2KeepsMissingFileAsException()
  {
    // The file does not exist; the parser returns null tables and records the failure as an
    // exception instead of throwing.
    DOCParser2 parser = new DOCParser2(new File(dir.toFile(), "docklz"), true);
    assertNull(parser.getModifiedTables());
    assertEquals(1, parser.getExceptions().size());
  }
}
