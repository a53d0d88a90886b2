package kiv.rule

import kiv.expr._
import kiv.util._

// A cut rule: the condition expression, the formula to cut in, and a locality flag.
case class Cutrule(cutcondexpr: Expr, tocutfma: Expr, isLocal:Boolean) extends KivType
