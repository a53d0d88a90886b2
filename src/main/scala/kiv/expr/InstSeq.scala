/*
 * Substitutes into every formula of a sequent's antecedent and succedent, and builds a new sequent
 * only if one side changed by reference. inst_seq checks term types, rejects trace mode combined
 * with equality, drops identity entries and calls inst_seq1 with the chosen trace flag.
 */
package kiv.expr

import kiv.proof.{Seq, TreeConstrs}
import kiv.util._
import kiv.printer.Prettyprint._

// A substitution is, e.g. {x->5, y->h(f(z, 5))}
trait InstSeq { this: Seq =>

  def inst_seq1(subst: Map[Xov, Expr], tysubst:Map[TyOv, Type], trp:Boolean, substeqp:Boolean): Seq =
  { val sant = Primitive.smapcar((fm:Expr) => fm.inst_expr(subst, tysubst, trp, substeqp), ant)
    val ssuc = Primitive.smapcar((fm:Expr) => fm.inst_expr(subst, tysubst, trp, substeqp), suc)
    if ((ant eq sant) && (suc eq ssuc)) this else TreeConstrs.mkseq(sant, ssuc)
  }

  def inst_seq_intern_init(subst : Map[Xov, Expr], tysubst :Map[TyOv, Type], substeqp:Boolean): Seq =
  {
  /**
   * Identity entries are found by reference (ne) here, whereas the expression version compares
   * with !=.
   */
  val rsubst = subst.filter(xter => xter._1 ne xter._2)
  if(!rsubst.isEmpty || !tysubst.isEmpty) inst_seq1(rsubst, tysubst, false, substeqp)
  else this
  }

  def inst_seq_intern_trace(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], substeqp : Boolean): Seq =
  {
    val rsubst = subst.filter(xter => xter._1 ne xter._2)
    if (!rsubst.isEmpty || !tysubst.isEmpty) inst_seq1(rsubst, tysubst, true, substeqp)
    else this
  }

  def inst_seq_intern(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp : Boolean): Seq =
  {
    if (trp && substeqp) throw Typeerror(List("trace = T?, eq? = T not implemented"))
    // Mismatched types are gathered from the whole map and sorted by name only for the error
    // message.
    val incorrtypes=subst.flatMap (xtau => {val exprType = xtau._1.typ.typesubst(tysubst) ; val declared=xtau._2.typ; if (exprType!= declared) Some(xtau) else None})
    if (!incorrtypes.isEmpty)
      throw Typeerror(Inst.toSortedList(incorrtypes).map (xtau => lformat ("Inst called with ~A -> ~A, where the term should have type ~A, but has type ~A", xtau._1, xtau._2, xtau._1.typ.typesubst(tysubst), xtau._2.typ)))
    if (trp) inst_seq_intern_trace(subst, tysubst, substeqp)
    else inst_seq_intern_init(subst, tysubst, substeqp)
  }

  def inst_seq(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], tracep: Boolean, substeqp: Boolean): Seq =
    inst_seq_intern(subst, tysubst, tracep, substeqp)

}
