/*
 * Implements a sequent-calculus rule that splits an if-then-else term inside a formula on one side
 * of the sequent, the antecedent or succedent picked by loc. It yields two goals. The first adds
 * the condition to the antecedent and puts the then-branch in place of the term. The second adds
 * the condition to the succedent and puts the else-branch in its place. check and checkArguments
 * decide applicability, and findIteSplits and applyIteSplit locate and rewrite the term.
 * interactiveApply lets the user pick a term and then hands a Casedarg to noninteractiveApply.
 * update supplies goal info in the same order as the two goals.
 */
package kiv.rule

import kiv.proof.{Seq, Tree}
import kiv.expr.{Ap, Expr}
import kiv.gui.OutputFunctions.{format_fmas, print_buttonlist}
import kiv.expr.FormulaPattern._
import kiv.kivstate.Devinfo
import kiv.proof.TreeConstrs._
import kiv.proof._
import kiv.util.Basicfuns._

class IteSplitRule(loc: Fmaloc, name: String)
  extends Rule(name, Set(Basicgoaltype)) {

  // Collects every if-then-else term below non-connective applications,
  // together with the 1-based argument path leading to it
  private def findIteSplits(expr : Expr)
    : List[(Expr, List[Int])] = expr match {
    // Recursion stops at an if-then-else, so terms nested inside its condition or branches are not
    // listed.
    case Ite(_, _, _) =>
      List((expr, Nil))
    case Con(_, _) | Dis(_, _) | Imp(_, _) | Neg(_) | Equiv(_, _) => Nil
    case Ap(fct, termlist) =>
      // Index 1 is the function itself, so arguments start at 2: in f(a, if c then x else y) the
      // term has path List(3).
      val params = fct :: termlist
      (1 to params.length).map {i =>
        val param = params(i - 1)
        findIteSplits(param).map{
          case (iteexpr, path) => (iteexpr, i :: path)
        }
      }.toList.flatten
    case _ => Nil
  }

  // Returns the condition and the two expressions obtained by replacing
  // the if-then-else at path with its then- and else-branch
  private def applyIteSplit(expr : Expr, path : List[Int])
    : (Expr, Expr, Expr) = {
    // An empty path means the path has been consumed, so expr must be the if-then-else itself.
    if(path.isEmpty) {
      assert(expr.itep)
      val Ite(phi, t0, t1) = expr
      (phi, t0, t1)
    } else {
      assert(expr.app && !expr.itep && !expr.conp && !expr.disp &&
        !expr.equivp && !expr.impp && !expr.negp)
      val Ap(fct, termlist) = expr
      val params = fct :: termlist
      val index = path.head - 1
      assert(path.head <= params.length)
      val (phi, t0, t1) = applyIteSplit(params(index), path.tail)
      // Only the argument on the path is replaced, and the application is rebuilt at each level,
      // so the split reaches the root formula unchanged elsewhere.
      val params0 = params.updated(index, t0)
      val params1 = params.updated(index, t1)
      (phi, Ap(params0.head, params0.tail),
        Ap(params1.head, params1.tail))
    }
  }

  private def getRelevantFmas(seq : Seq)
    : List[Expr] = loc match {
    case Leftloc => seq.ant
    case Rightloc => seq.suc
  }

  override def check(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo)
    : Testresult = {
    // Uses the same descent as findIteSplits, but stops at the first reachable if-then-else.
    def checkExpr(expr : Expr) : Boolean = expr match {
      case Ite(_, _, _) => true
      case Con(_, _) | Dis(_, _) | Imp(_, _) | Neg(_) | Equiv(_, _) => false
      case Ap(fct, termlist) =>
        (fct :: termlist).exists(checkExpr)
      case _ => false
    }

    val fmas = getRelevantFmas(seq)
    if(fmas.exists(checkExpr)) Oktestres else Notestres
  }

  override def checkArguments(seq : Seq, goalinfo : Goalinfo,
                              devinfo : Devinfo, args : Rulearg) : Testresult = {
    def checkPath(expr : Expr, path : List[Int])
      : Boolean = if(path.isEmpty) {
      expr match {
        case Ite(_, _, _) => true
        case _ => false
      }
    } else expr match {
      // A non-empty path cannot pass through a connective or an if-then-else.
      case Con(_, _) | Dis(_, _) | Imp(_, _) | Neg(_) | Equiv(_, _) | Ite(_, _, _) => false
      case Ap(fct, terms) =>
        // The upper bound counts the function plus its arguments, matching the 1-based indexing of
        // findIteSplits.
        if(path.head > terms.length + 1) {
          false
        } else {
          val term = (fct :: terms) (path.head - 1)
          checkPath(term, path.tail)
        }
      case _ => false
    }

    args match {
      case Casedarg(fmapos @ Fmapos(fmaloc, _), path) =>
        // A position on the other side of the sequent is never accepted by this rule.
        if(fmaloc != loc) return Notestres
        val fma = seq.get_fma_from_fmapos(fmapos)
        if(checkPath(fma, path)) Oktestres else Notestres

      case Fmaposarg(fmapos @ Fmapos(fmaloc, _)) =>
        if(fmaloc != loc) return Notestres
        orl({
          val fma = seq.get_fma_from_fmapos(fmapos)
          val ites = findIteSplits(fma)
          if(!ites.isEmpty) Oktestres else Notestres
        }, Notestres)
      case _ => Notestres
    }
  }

  override def update(tree : Tree, goalinfo : Goalinfo,
                      restargs : Rulerestarg) : List[Goalinfo] = {
    // The first goal info accounts for the condition added to the antecedent, the second for the
    // one added to the succedent, matching seq0 and seq1.
    val goalinfo0 = goalinfo.add_new_ant_finfo
    val goalinfo1 = goalinfo.add_new_suc_finfo
    List(goalinfo0, goalinfo1)
  }

  override def interactiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                devinfo : Devinfo) : Ruleresult = {
    val fmas = getRelevantFmas(seq).zipWithIndex
    // Here loc is the 0-based formula index, shadowing the field; adding 1 gives the position
    // Fmapos expects.
    val fmaLocPaths = fmas.flatMap {case (fma, loc) =>
      findIteSplits(fma).map {case (iteexpr, path) =>
        (iteexpr, loc + 1, path)
      }
    }
    val fmalabels = format_fmas(fmaLocPaths.map(_._1))
    val (selectedindex, _) =
      print_buttonlist("If-Then-Else Split",
        "Select a formula for applying an if-then-else split:",
        fmalabels)
    // The selected button index is treated as 1-based.
    val (_, pos, path) = fmaLocPaths(selectedindex - 1)
    // This loc is the class field again, the side this rule works on.
    val args = Casedarg(Fmapos(loc, pos), path)
    noninteractiveApply(seq, goalinfo, testres, devinfo, args)
  }

  override def noninteractiveApply(seq : Seq, goalinfo : Goalinfo,
                                   testres : Testresult, devinfo : Devinfo,
                                   args : Rulearg) : Ruleresult = {
    val (fma, fmapos, path) = args match {
      case Casedarg(pos, path) =>
        (seq.get_fma_from_fmapos(pos), pos, path)
      case Fmaposarg(pos) =>
        val fma = seq.get_fma_from_fmapos(pos)
        val splits = findIteSplits(fma)
        // Without a path, the shortest one is taken, which is the outermost if-then-else.
        val split = splits.min(Ordering.by((split : (Expr, List[Int])) => split._2.length))
        (fma, pos, split._2)
      case _ => fail
    }
    val (phi, t0, t1) = applyIteSplit(fma, path)
    val Seq(ant, suc) = seq
    // The condition is appended at the end, so fmapos still points at the original formula when
    // repl replaces it.
    val seq0 = mkseq(ant :+ phi, suc).repl(fmapos, t0)
    val seq1 = mkseq(ant, suc :+ phi).repl(fmapos, t1)
    val tree = mkvtree(seq, List(seq0, seq1), Text(name))
    // The position and path are kept so the split can be replayed exactly.
    Ruleresult(name, tree, Refineredtype, args,
      Casedrestarg(fmapos, path), testres)
  }
}

object IteSplitLeft extends IteSplitRule(Leftloc, "if-then-else left")

object IteSplitRight extends IteSplitRule(Rightloc, "if-then-else right")
