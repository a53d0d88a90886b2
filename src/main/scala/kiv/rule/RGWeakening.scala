/*
 * Weakens a sequent whose first succedent is a rely-guarantee box or diamond by replacing
 * antecedent formulas with true. Remover first drops predicates taken from the rely's two-state
 * conjuncts, then drops propositional formulas unrelated to any flexible variable. check accepts
 * only when this changes the sequent, and noninteractiveApply records the result as a one-premise
 * step.
 */
package kiv.rule

import kiv.expr.{Ap, Expr, InstOp, Op, Rgbox0, Rgdia0, Xov}
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Maingoaltype, Seq, Text, Tree}
import kiv.util.{DefaultEdge, MultiGraph, Primitive}
import Primitive.disjoint_eq
import kiv.proof.TreeConstrs.mkvtree
import kiv.signature.GlobalSig
import kiv.util.ScalaExtensions.ListExtensions

object RgWeakeningRule extends Rule("rg weakening", Set(Maingoaltype)) {
  class Remover(val rely: Expr) {
    // Non-predefined predicate operators applied in those conjuncts of the rely condition
    // that mention both primed and double-primed variables.
    private val predicates: List[Op] = predicates(rely)

    /**
     * Conjuncts that lack either primed or double-primed variables are skipped, so single-state
     * parts of the rely never cause a removal.
     */
    private def predicates(e: Expr): List[Op] = {
      val conjuncts = e.split_conjunction.filter(fma => fma.primedvars.nonEmpty && fma.dprimedvars.nonEmpty)
      val ops = conjuncts.filterType[Ap].map(_.fct).filterType[InstOp].map(_.rawop).filterType[Op]
      ops.filterNot(GlobalSig.is_predef_op)
    }

    def weaken(seq: Seq): (Seq, List[Fmapos]) = {
        val rgfma = seq.suc.head
        val newant = seq.ant.map({
          // Only a formula that is itself such an application is replaced; a larger formula
          // containing one stays unchanged.
          case Ap(InstOp(op : Op, _), _) if (predicates.contains(op)) => GlobalSig.true_op
          case x => x
        })

        val newseq = Seq(newant, seq.suc)

        val freevars = newseq.free
        // An edge links each flexible and static variable occurring in one formula, so static
        // variables reachable from a flexible one count as needed.
        val graph = new MultiGraph[Xov, DefaultEdge[Xov]]()
        for (node <- freevars) graph.add(node)
        for (fma <- newseq.ant ++ newseq.suc) {
          val (flex, stat) = fma.free.partition(_.flexiblep)
          for (flexvar <- flex) {
            for (statvar <- stat) {
              graph.add(new DefaultEdge(flexvar, statvar))
            }
          }
        }
        val flexvars = freevars.filter(_.flexiblep)
        val interestingVars: Set[Xov] = flexvars.toSet
        val neededxovs = graph.reachableNodes(interestingVars).toList
        val finalant = newseq.ant.map(fma => {
          val freevars = fma.free
          // Only propositional formulas are dropped, and only when none of their free variables is
          // needed.
          if (fma.is_pl_fma && disjoint_eq(freevars, neededxovs))
            GlobalSig.true_op
          else
            fma
        })

      // Positions are 1-based and cover every antecedent formula equal to true, so [a, true, b]
      // with b dropped yields 2 and 3.
      val fmaposs = finalant.zipWithIndex.flatMap({case (expr, pos) =>
        if (GlobalSig.true_op != expr) None
        else Some(Fmapos(Leftloc, pos + 1))
      })
      (Seq(finalant, seq.suc), fmaposs)
    }

    /**
     * An unchanged sequent means nothing can be removed, so check rejects the goal.
     */
    def canWeaken(seq: Seq): Boolean =
      weaken(seq)._1 != seq
  }

  override def check(seq : Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
    seq.suc match {
      case (rg : Rgbox0) :: _ =>
        val remover = new Remover(rg.rely)
        if (remover.canWeaken(seq)) Oktestres else Notestres
      case (rg : Rgdia0) :: _ =>
        val remover = new Remover(rg.rely)
        if (remover.canWeaken(seq)) Oktestres else Notestres
      case _ => Notestres
    }
  }

  override def update(tree: Tree, goalinfo: Goalinfo, restargs : Rulerestarg) = goalinfo.setFromrule(1) :: Nil

  override def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg) : Ruleresult = {

    val rg = seq.suc.head
    val remover = new Remover(rg.rely)

      val (weakenedseq, fmaposs) = remover.weaken(seq)

      val tree = mkvtree(seq, List(weakenedseq), Text(name))
      Ruleresult(name, tree, Refineredtype, Fmaposlistarg(fmaposs), Emptyrestarg, testres)
  }

  override def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg) : Testresult = check(seq, goalinfo, devinfo)

  override def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    noninteractiveApply(seq, goalinfo, testres, devinfo, Emptyarg)}
