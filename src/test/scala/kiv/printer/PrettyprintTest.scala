package kiv.printer

import org.junit.Assert.assertEquals
import org.junit.Test

class PrettyprintTest {
  @Test def listDirectiveSeparatesButDoesNotTrail(): Unit =
    assertEquals("Variables a, b, c", Prettyprint.lformat("Variables ~{~A~^, ~}", List("a", "b", "c")))
}
