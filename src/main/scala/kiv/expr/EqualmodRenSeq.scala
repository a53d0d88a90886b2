package kiv.expr

import kiv.proof.Seq

/**
 * Sequents equal up to a renaming of their free variables: one renaming for all formulas.
 */
trait EqualmodRenSeq {
  self: Seq =>

  /** the renaming that maps the formulas fmas1 onto fmas2 (in any order), extending ren */
  private def ren_fmas(fmas1 : List[Expr], fmas2 : List[Expr], ren : List[(Xov, Xov)], keeporder : Boolean) : Option[List[(Xov, Xov)]] =
    fmas1 match {
      case Nil => if (fmas2.isEmpty) Some(ren) else None
      case fma :: rest =>
        val candidates = if (keeporder) fmas2.take(1) else fmas2
        candidates.indices.iterator.map { i =>
          fma.equal_mod_renaming(candidates(i), null, ren).flatMap { case ((vs, newvs), _) =>
            ren_fmas(rest, fmas2.take(i) ::: fmas2.drop(i + 1), vs.zip(newvs), keeporder)
          }
        }.collectFirst { case Some(r) => r }
    }

  private def ren_seq(seq2 : Seq, keeporder : Boolean) : Boolean =
    ant.lengthCompare(seq2.ant.length) == 0 && suc.lengthCompare(seq2.suc.length) == 0 &&
      ren_fmas(ant, seq2.ant, Nil, keeporder).exists(ren => ren_fmas(suc, seq2.suc, ren, keeporder).isDefined)

  /** the formulas of each side may stand in another order */
  def equal_mod_renaming(seq2 : Seq) : Boolean = ren_seq(seq2, false)

  def equal_mod_renaming_test(seq2 : Seq) : Boolean = equal_mod_renaming(seq2)

  /** the formulas are compared position by position */
  def equal_mod_renaming_no_swap(seq2 : Seq) : Boolean = ren_seq(seq2, true)
}
