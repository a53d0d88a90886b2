package kiv.congruence

import kiv.expr.Expr
import kiv.printer.Prettyprint
import scala.annotation.elidable
import annotation.elidable.ASSERTION

/** Development utility methods. */
object CongruenceDevUtils {
  /** Enable normal form canonization at the end of congruence-related rewriting? */
  val enableCanonization = true

  /** Enable assertions in congruence-related code? */
  val enableAssertions = false

  /** Log message as part of detailed logging. */
  @elidable(2000)
  @inline
  def logCC(message: => String): Unit =
    // The message is by-name, so it is only built when detailedLog is set. Calls are removed
    // entirely when eliding below level 2000.
    if (detailedLog) println(message)

  /** Report an assertion failure in congruence-related code. */
  @elidable(ASSERTION)
  @inline
  def assertCC(assertion: => Boolean, message: => String = "") =
    // With enableAssertions false, neither the condition nor the message is ever evaluated.
    if (enableAssertions) assert(assertion, message)

  /** Enable detailled logging in congruence-related code? */
  val detailedLog = false

  /**
   * Pretty-print expression.
   * @param args Expressions.
   * @return Pretty-printed expressions.
   */
  def pp(args: List[Expr], builder: StringBuilder = new StringBuilder): StringBuilder = {
    builder += '('
    var rest = args
    while (!rest.isEmpty) {
      builder ++= Prettyprint.xpp(rest.head)
      // The separator goes only between elements, so an empty list yields "()".
      if (!rest.tail.isEmpty) builder ++= ", "
      rest = rest.tail
    }
    builder += ')'
    return builder
  }
}
