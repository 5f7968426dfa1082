package colls

import java.io.ByteArrayOutputStream
import org.junit.Assert._
import org.junit.Test

class MainTest {

  /** Runs Main.main as the program is run and returns the lines it prints. */
  private def run(args: String*): List[String] = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(Main.main(args.toArray))
    out.toString.linesIterator.toList
  }

  /** The mode prints its checks line, if any, then the elapsed seconds. */
  private def assertMode(mode: String, checks: List[String]): Unit = {
    val lines = run(mode)
    assertEquals(checks, lines.init)
    assertTrue(lines.last, lines.last.toDouble >= 0)
  }

  @Test def mode0RunsDoit(): Unit = assertMode("0", List("20000000 checks"))

  @Test def mode1RunsDoit60(): Unit = assertMode("1", List("15000000 checks"))

  @Test def mode2RunsDoit30(): Unit = assertMode("2", List("8000000 checks"))

  @Test def mode3RunsDoitFullAnnotated(): Unit = assertMode("3", List("0 checks"))

  @Test def mode4RunsDoitNoEffectsWithoutChecksLine(): Unit = assertMode("4", Nil)

  /** The JVM and exec:java start only a static main that returns void. */
  @Test def mainIsAJvmEntryPoint(): Unit =
    assertEquals(Void.TYPE, Class.forName("colls.Main").getMethod("main", classOf[Array[String]]).getReturnType)

  @Test def missingOrUnknownModeThrows(): Unit = {
    assertThrows(classOf[ArrayIndexOutOfBoundsException], () => run())
    assertThrows(classOf[MatchError], () => run("5"))
  }
}
