package kiv.mvmatch

import kiv.tl.Tlseq
import kiv.util.KivType

/** A pattern for a temporal logic sequent: the pattern of its environment and of its formula. */
case class PatTlseq(pattlseq_env : PatExpr, pattlseq_expr : PatExpr) extends KivType with ApplyPatMatchPatTlseq
  with PatMatchingPatTlseq with CompApplyPatMatchPatTlseq with CompPatMatchingPatTlseq with Pat[Tlseq]

trait PatMatchingPatTlseq { this : PatTlseq =>
  /** The environment is matched first, the formula on its bindings. */
  def patmatch(obj : Tlseq, matcher : Mv.MVMatch) : Mv.MVMatch =
    pattlseq_expr.patmatch(obj.tlseq_expr, pattlseq_env.patmatch(obj.tlseq_env, matcher))
}
