package kiv.dataasm.reductions

import kiv.dataasm.assertions.AssertionUtils
import kiv.expr.{PExpr, Xov}
import kiv.prog._
import kiv.prog.LabelOptions.LabelOptions

/**
 * The labels of the statements of a data ASM operation. Labels are named by a common prefix and
 * a number, such as inc1, inc2; a program whose labels all have one such prefix can be relabelled
 * with another prefix, and a reduced program gets labels anew.
 */
object ProgLabelling {

  /** The labels in prog. */
  def progLabels(prog: PExpr): List[String] = AssertionUtils.getLabels(prog).toList.sorted

  private def prefixOf(label: String): String = label.reverse.dropWhile(_.isDigit).reverse

  /** The prefix that all labels of prog share, if they have one and prog has labels. */
  def findUniqueLabelPrefix(prog: PExpr): Option[String] =
    progLabels(prog).map(prefixOf).distinct match {
      case List(prefix) if prefix.nonEmpty => Some(prefix)
      case _ => None
    }

  /** prog with each label given newPrefix in place of its own. */
  def replaceLabelPrefixes(prog: PExpr, newPrefix: String): PExpr =
    mapLabelled(prog, {
      case Annotated(Some(lbl), act, asl, optp) => Annotated(Some(newPrefix + lbl.drop(prefixOf(lbl).length)), act, asl, optp)
      case Labeled3(lbl, proc, act, sl, optp) => Labeled3(newPrefix + lbl.drop(prefixOf(lbl).length), proc, act, sl, optp)
      case p => p
    })

  /**
   * prog with its labels removed and every statement of a sequence that makes a step (an
   * assignment, a call, an atomic block, an await, skip) labelled prefix1, prefix2, ... in the
   * order of the program.
   */
  def labelProg(prog: PExpr, prefix: String, proc: Proc, params: List[Xov], options: LabelOptions): PExpr = {
    var counter = 0
    def next(): String = { counter += 1; prefix + counter }
    def unlabel(p: PExpr): PExpr = mapLabelled(p, {
      case Annotated(Some(_), act, asl, Some(body)) => if (act.isEmpty && asl.isEmpty) body else Annotated(None, act, asl, Some(body))
      case Labeled3(_, _, _, _, Some(body)) => body
      case q => q
    })
    def label(p: PExpr): PExpr = p match {
      case Comp(p1, p2) => Comp(label(p1), label(p2))
      case _: Parasg1 | _: Call | _: Atomic | _: Await | Skip => Annotated(Some(next()), None, Nil, Some(p.asInstanceOf[Prog]))
      case q: Prog => mapChildren(q, label)
      case q => q
    }
    label(unlabel(prog))
  }

  /** Applies f to the annotations and labels of prog, bottom-up. */
  private def mapLabelled(pe: PExpr, f: Prog => PExpr): PExpr = pe match {
    case p: Prog => f(mapChildren(p, mapLabelled(_, f)))
    case _ => pe
  }

  /** The program with g applied to its direct subprograms. */
  private def mapChildren(alpha: Prog, g: PExpr => PExpr): Prog = alpha match {
    case Comp(p1, p2) => Comp(g(p1), g(p2))
    case If0(bxp, p1, optp2) => If0(bxp, g(p1), optp2.map(g))
    case Itlif0(bxp, p1, optp2) => Itlif0(bxp, g(p1), optp2.map(g))
    case MatchProg(v, cases) => MatchProg(v, cases.map(c => MatchCase(c.matchPat, g(c.prog))))
    case While(bxp, p) => While(bxp, g(p))
    case Itlwhile(bxp, p) => Itlwhile(bxp, g(p))
    case Let(vdl, p) => Let(vdl, g(p))
    case Itllet(vdl, p) => Itllet(vdl, g(p))
    case Choose(vl, guard, p1, p2) => Choose(vl, guard, g(p1), g(p2))
    case Itlchoose(vl, guard, p1, p2) => Itlchoose(vl, guard, g(p1), g(p2))
    case Por(p1, p2) => Por(g(p1), g(p2))
    case Itlpor(p1, p2) => Itlpor(g(p1), g(p2))
    case Atomic(mt, bxp, p) => Atomic(mt, bxp, g(p))
    case up: UnaryProg => up.UnaryProg_noeqcheck(g(up.prog))
    case Loop(p, cxp) => Loop(g(p), cxp)
    case Annotated(lbl, act, asl, Some(p)) => Annotated(lbl, act, asl, Some(g(p)))
    case Labeled3(lbl, proc, act, sl, Some(p)) => Labeled3(lbl, proc, act, sl, Some(g(p)))
    case _ => alpha
  }
}
