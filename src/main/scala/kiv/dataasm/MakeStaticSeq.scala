package kiv.dataasm

import kiv.expr._
import kiv.proof.Seq
import kiv.signature.DefNewSig

/**
 * Proof obligations in predicate logic (or dynamic logic) about the state of a data ASM: the
 * flexible state variables of the specification are replaced by new static variables. In a step
 * formula X stands for the state before, X' for the state after the step and X'' for the state
 * after the next step; each gets its own static variable.
 */
object MakeStaticSeq {

  /** The flexible variables of specvars that occur in seq. */
  private def flexvars(seq: Seq, specvars: List[Xov]): List[Xov] = {
    val free = (seq.ant ::: seq.suc).flatMap(_.free)
    specvars.filter(x => x.flexiblep && free.exists(_ eq x))
  }

  private def statics(vars: List[Xov], forbs: List[Xov]): List[Xov] =
    DefNewSig.new_static_xov_list(vars, Nil, forbs)

  /** Replaces the flexible variables of specvars by new static ones (also inside programs). */
  def static_seq_specvars(seq: Seq, specvars: List[Xov]): Seq = {
    val flex = flexvars(seq, specvars)
    if (flex.isEmpty) seq
    else {
      val stat = statics(flex, (seq.ant ::: seq.suc).flatMap(_.vars))
      seq.mapFmas(replflex(_, flex, stat))
    }
  }

  /** Renames the variables vars to newvars, also in the programs that assign them (no DL programs
   *  before, as the abstract program of a program mapping). */
  private def replflex(e: Expr, vars: List[Xov], newvars: List[Xov]): Expr = e match {
    case w: WPFma => w.WPFma(w.prog.repl(vars, newvars, false), replflex(w.fma, vars, newvars),
                             w.exceptions.map(_.inst_exc(vars.zip(newvars).toMap, Map(), false, false)))
    case Ap(fct, args) => Ap(replflex(fct, vars, newvars), args.map(replflex(_, vars, newvars)))
    case q: Quantifier if !q.vl.exists(vars.contains) => q.Quantifier(q.vl, replflex(q.fma, vars, newvars))
    case _ => e.repl(vars, newvars, false)
  }

  /** Replaces, in a step formula, X, X' and X'' of the flexible variables of specvars by three
   *  new static variables each; with removetrivial, true premises and false conclusions are
   *  dropped. */
  def static_seq_specvars_step(seq: Seq, specvars: List[Xov], removetrivial: Boolean = true): Seq = {
    val flex = flexvars(seq, specvars)
    val seq1 =
      if (flex.isEmpty) seq
      else {
        val used = (seq.ant ::: seq.suc).flatMap(_.vars)
        val stat0 = statics(flex, used)
        val stat1 = statics(flex, used ::: stat0)
        val stat2 = statics(flex, used ::: stat0 ::: stat1)
        def unprime(e: Expr): Expr = PredLogicPOs.mapvars(e, {
          case Prime(x) if flex.exists(_ eq x) => stat1(flex.indexWhere(_ eq x))
          case Dprime(x) if flex.exists(_ eq x) => stat2(flex.indexWhere(_ eq x))
        })
        seq.mapFmas(e => unprime(e).repl(flex, stat0, false))
      }
    if (removetrivial) Seq(seq1.ant.filterNot(_.truep), seq1.suc.filterNot(_.falsep)) else seq1
  }

  /** Renames the variables of prog as replMap says. */
  def repl_flexible(prog: PExpr, replMap: Map[Xov, Xov]): PExpr = {
    val (vars, newvars) = replMap.toList.unzip
    prog.repl(vars, newvars, false)
  }
}
