package kiv.parser

import kiv.expr.Expr
import kiv.printer.Prettyprint
import kiv.signature.GlobalSig
import org.junit.Assert.assertEquals
import org.junit.Test

class ParseTest {
  private def parse(str: String): Expr = Parse.parse_expr(str, Nil, GlobalSig.readcurrentsig)

  @Test def formulaPrintsAsItIsRead(): Unit = {
    val fma = parse("true and (false -> true)")
    assertEquals("true and (false -> true)", Prettyprint.xpp(fma))
    assertEquals(fma, parse(Prettyprint.xpp(fma)))
  }

  @Test def patternWithMetaVariables(): Unit =
    assertEquals("$phi -> $psi", Prettyprint.xpp(Parse.parse_patexpr("$phi -> $psi")))
}
