package kiv.util

import org.junit.Assert._
import org.junit.Test

class StatisticTest {
  /** A project without modules or programs prints its statistic with empty tables. */
  @Test def emptyTablesPrint(): Unit = {
    assertEquals("", Statistic.pp_extra_decls_progs(Nil))
    assertTrue(Statistic.pp_project_statistic((Nil, Nil, Nil, Nil)).contains("Modules:"))
  }

  /** Continuation lines of a comment are put under the first one, without the line break in front. */
  @Test def commentContinuationLinesIndented(): Unit = {
    assertEquals("a\n         b", Statistic.commentindent("a\n  b"))
  }
}
