/*
 * Builds extra "variant" lemmas from an existing lemma's sequent. One path goes through
 * LemmaVariantType, LemmaVariant and GenerateVariantsTheorem: a Theorem's sequent is checked
 * against the variant type, and either a Typeerror is raised or each generated sequent becomes a
 * Theorem with the variant's name and flags. The other path, VariantsLemmainfo, works on a
 * Lemmainfo0 goal and produces cnf, reduce and critical-pair formulas, each wrapped in a theorem
 * named after the lemma. For critical pairs, the second lemma's variables are renamed apart, its
 * sides are unified with subterms of this lemma, and the substituted lemma is rewritten with it.
 */
package kiv.lemmabase

import kiv.expr.{All, Ap, Expr, FormulaPattern, InstOp, Xov}
import kiv.parser.PreLemmaVariant
import kiv.proof.{Seq, TreeConstrs}
import kiv.rewrite.Simpllist
import kiv.spec.Theorem
import kiv.util.Basicfuns.fail
import kiv.util.Failure
import kiv.util.Typeerror

import kiv.signature.DefNewSig.new_xov_list
import kiv.util.Primitive.{detdifference_eq, subsetp_eq}

import FormulaPattern.{Con, Equal, Equiv, Imp}

import scala.annotation.tailrec

/**
 * By default a type accepts no sequent and generates nothing, and only ReduceVariant overrides
 * this. defaultName is used in messages and comments, and defaultFlags are the lemma flags paired
 * with the type.
 */
sealed abstract class LemmaVariantType(val defaultName: String, val defaultFlags: List[String]) {
  def checkSeq(seq: Seq) = false
  def generateVariants(lemmaSeq: Seq): List[Seq] = Nil
}
/**
 * Inherits the default checkSeq, which returns false, so asking GenerateVariantsTheorem for this
 * variant raises the Typeerror.
 */
case object CNFVariant extends LemmaVariantType("cnf", List("las", "as"))
case object CriticalPairVariant extends LemmaVariantType("critical-pair", List("ls", "s"))

/**
 * fixedVars are the free variables of the left side that are not renamed in the generated variant.
 */
case class ReduceVariant(val fixedVars: List[Xov] = Nil) extends LemmaVariantType("reduce", List("lss", "ss")) {

  /**
   * Accepts only a sequent whose single succedent formula is an equivalence and whose left side
   * has every fixedVar free. The antecedent is ignored.
   */
  override def checkSeq(seq: Seq): Boolean = {
    seq match {
      case Seq(_, List(Equiv(lft, _))) => subsetp_eq(fixedVars, lft.free)
      case _ => false
    }
  }

  /**
   * The All case must come first, because the general Equiv case would also match a quantified
   * right side. At most one sequent is produced.
   */
  override def generateVariants(lemmaSeq: Seq): List[Seq] = {
    val variantexprop: Option[Ap] = lemmaSeq match {
      case Seq(_, List(Equiv(lft, All(ys, rgt)))) =>
        // Only the free left-side variables outside fixedVars are renamed.
        val xs = detdifference_eq(lft.free, fixedVars)
        val pats = (lft.vars ::: rgt.vars ::: ys).distinct
        val forbiddens = (lft.allvars ::: rgt.allvars ::: ys).distinct
        // The fresh variables must avoid every variable already in lft, rgt and ys, so that
        // replace cannot capture or merge names.
        val newxs = new_xov_list(xs, pats, forbiddens, false)
        val lft1 = lft.replace(xs, newxs, false)
        val rgt1 = rgt.replace(xs, newxs, false)
        // Yields lft -> (lft' <-> all ys. (rgt -> rgt')), where the primed copies use the fresh
        // variables. For example, p(x) <-> q(x) gives p(x) -> (p(x0) <-> (q(x) -> q(x0))).
        Some(Imp(lft, Equiv(lft1, All(ys, Imp(rgt, rgt1)))))
      case Seq(_, List(Equiv(lft, rgt))) =>
        val xs = detdifference_eq(lft.free, fixedVars)
        val pats = (lft.vars ::: rgt.vars).distinct
        val forbiddens = (lft.allvars ::: rgt.allvars).distinct
        val newxs = new_xov_list(xs, pats, forbiddens, false)
        val lft1 = lft.replace(xs, newxs, false)
        val rgt1 = rgt.replace(xs, newxs, false)
        Some(Imp(lft, Equiv(lft1, Imp(rgt, rgt1))))
      case _ => None
    }
    // The generated sequent has an empty antecedent, and None becomes an empty list.
    variantexprop.map(expr => Seq(Nil, List(expr))).toList
  }
}

/** @param variantFlags Specification flags for the lemma variant (like "las", "lss", etc.)
  * @param origLemmaName Name of the lemma from which the variant is generated (can be empty)
  */
case class LemmaVariant(variantTyp: LemmaVariantType, variantName: String, variantFlags: List[String], origLemmaName: Option[String]) {
  def checkSeq(seq: Seq): Boolean = variantTyp.checkSeq(seq)

  /**
   * Returns Nil rather than failing when the sequent is unsuitable. Every theorem from one call
   * gets the same variantName.
   */
  def generateVariants(lemmaSeq: Seq): List[Theorem] = {
    if (!variantTyp.checkSeq(lemmaSeq)) Nil
    else variantTyp.generateVariants(lemmaSeq).map(mkVariantTheorem)
  }

  private def mkVariantTheorem(variantSeq: Seq): Theorem = {
    // For example, a reduce variant of lemma "foo" gets the comment "A generated reduce lemma
    // variant for lemma: foo", and without origLemmaName the " for lemma" part is omitted.
    val comment = "A generated " + variantTyp.defaultName + " lemma variant" +
      (if (origLemmaName.isDefined) " for lemma: " + origLemmaName.get else "")
    Theorem(variantName, variantSeq, variantFlags, comment)
  }
}

/**
 * Mixed into Theorem, so theoremseq and theoremname refer to the theorem being extended.
 */
trait GenerateVariantsTheorem { this: Theorem =>
  // More generic implementation of 'variants cnf', 'variants reduce', etc.
  def generateLemmaVariants(lemmavariants: List[(LemmaVariant, Option[PreLemmaVariant])]): List[Theorem] = {
    lemmavariants.flatMap { case (lemmavariant, prevariantop) =>
      generateVariantTheorem(lemmavariant, prevariantop)
    }
  }

  private def generateVariantTheorem(lemmavariant: LemmaVariant, prelemmavariant: Option[PreLemmaVariant]): List[Theorem] = {
    // An unsupported sequent is a type error reported at the variant declaration's location, if
    // one was parsed. Silently producing nothing is not an option here.
    if (!lemmavariant.checkSeq(theoremseq))
      throw Typeerror("Sequent format of axiom/theorem '" + theoremname + "' is not supported for generating " +
        lemmavariant.variantTyp.defaultName + " variants.", prelemmavariant.flatMap(_.location))
    else lemmavariant.generateVariants(theoremseq)
  }
}

/**
 * Mixed into Lemmainfo0. Each public method reads lemmagoal and, for a goal that is not a
 * single-succedent Seqgoal, yields no theorems.
 */
trait VariantsLemmainfo { this: Lemmainfo0 =>
  def variantsCNF: List[Theorem] = {
    lemmagoal match {
      case Seqgoal(Seq(ant, List(phi))) =>
        val expr = variantsCNF(ant, phi)
        // The index picks the name suffix, so three results of lemma "foo" are named foo-cnf,
        // foo-cnf1 and foo-cnf2.
        List.range(0, expr.length).map(i => mkVariantTheorem(expr(i), this, "cnf", i, List("las", "as")))
      case _ => Nil
    }
  }

  /**
   * This lemma is the one rewritten, and each lemma in the list is inserted into it. The indices
   * run on across all lemmas, so names stay distinct.
   */
  def variantsCritPairs(lemmas: List[Lemmainfo0]): List[Theorem] = {
    val expr = lemmas.flatMap(variantsCriticalPair)
    List.range(0, expr.length).map(i => mkVariantTheorem(expr(i), this, "critical-pair", i, List("ls", "s")))
  }

  def variantsReduce: List[Theorem] = {
    lemmagoal match {
      case Seqgoal(Seq(ant, List(phi))) =>
        val expr = variantsReduce(ant, phi)
        List.range(0, expr.length).map(i => mkVariantTheorem(expr(i), this, "reduce", i, List("lss", "ss")))
      case _ => Nil
    }
  }

  private def mkVariantTheorem(phi: Expr, linfo: Lemmainfo0, variantType: String, index: Int, flags: List[String]): Theorem = {
    // Unlike ReduceVariant, the goal's antecedent is not kept as an antecedent. Only what the
    // formula itself contains survives.
    val seq = TreeConstrs.mkseq(Nil, List(phi))
    val name = linfo.lemmaname + "-" + variantType + (if (index != 0) index else "")
    val comment = "A generated " + variantType + " lemma variant for lemma: " + linfo.lemmaname
    Theorem(name, seq, flags, comment)
  }

  /**
   * Handles only definitions of the form op(args) <-> rgt with an instance operator applied on the
   * left.
   */
  private def variantsCNF(preconds: List[Expr], phi: Expr): List[Expr] = phi match {
    case Equiv(Ap(op:InstOp, x), rgt) =>
      // The CNF is computed with respect to the variables free in the arguments, and a Failure
      // from it leaves no variants.
      try { rgt.cnf(x.flatMap(_.free).distinct).split_conjunction.flatMap(con => {
          val disjs = con.split_disjunction
          // Each disjunct of each clause becomes a conclusion, under the preconditions, the
          // defined application and the negations of the other disjuncts. For example, f(x) <-> (a
          // ∨ b) ∧ c gives f(x) ∧ ¬b → a, f(x) ∧ ¬a → b, and f(x) → c.
          disjs.map(dk => { val pre = preconds :+ Ap(op, x); Imp(Con(pre ::: disjs.diff(List(dk)).map(_.negate)), dk) })
        })}
      catch { case Failure => Nil }
    case _ => Nil
  }

  /**
   * Mirrors ReduceVariant.generateVariants, but renames every free variable of lft and never uses
   * preconds.
   */
  private def variantsReduce(preconds: List[Expr], phi: Expr): List[Expr] = {
    phi match {
      case Equiv(lft, All(ys, rgt)) =>
        val xs = lft.free
        val pats = (lft.vars ::: rgt.vars ::: ys).distinct
        val forbiddens = (lft.allvars ::: rgt.allvars ::: ys).distinct
        val newxs = new_xov_list(xs, pats, forbiddens, true)
        val lft1 = lft.replace(xs, newxs,  false)
        val rgt1 = rgt.replace(xs, newxs,  false)
        List(Imp(lft, Equiv(lft1, All(ys, Imp(rgt, rgt1)))))
      case Equiv(lft, rgt) =>
        val xs = lft.free
        val pats = (lft.vars ::: rgt.vars).distinct
        val forbiddens = (lft.allvars ::: rgt.allvars).distinct
        val newxs = new_xov_list(xs, pats, forbiddens, true)
        val lft1 = lft.replace(xs, newxs, false)
        val rgt1 = rgt.replace(xs, newxs, false)
        List(Imp(lft, Equiv(lft1, Imp(rgt, rgt1))))
      case _ => Nil
    }
  }

  /**
   * phi comes from this lemma, and lemma is the one inserted. Any Failure, including the fail
   * branches for unsupported shapes, makes the result empty.
   */
  private def variantsCriticalPair(lemma: Lemmainfo0): List[Expr] = {
    try {
      lemmagoal match {
        case Seqgoal(Seq(antecedent, List(phi))) =>
          val pats = phi.vars ::: antecedent.flatMap(_.vars)
          val forbiddens = phi.allvars ::: antecedent.flatMap(_.allvars)
          // Renaming against both variable lists keeps the two lemmas variable-disjoint before
          // unifying.
          val (ants, lft, rgt, revp) = prepareInsertLemma(lemma, pats, forbiddens)
          phi match {
            case Equal(lft1, rgt1) =>
              val l = buildCriticalPairs(antecedent, lft1, rgt1, ants, lft, rgt, revp)
              // A trivial condition is dropped, leaving a bare equation.
              l.map(p => if (p._3 != FormulaPattern.True()) Imp(p._3, Equal(p._1, p._2)) else Equal(p._1, p._2))
            case Equiv(lft1, rgt1) =>
              val l = buildCriticalPairs(antecedent, lft1, rgt1, ants, lft, rgt, revp)
              l.map(p => if (p._3 != FormulaPattern.True()) Imp(p._3, Equiv(p._1, p._2)) else Equiv(p._1, p._2))
            // These cases precede the general Imp case, so a conditional equation uses pre as a
            // condition rather than as the rewritten side. Results here always keep the
            // implication.
            case Imp(pre, Equal(lft1, rgt1)) =>
              val l = buildCriticalPairs(pre::antecedent, lft1, rgt1, ants, lft, rgt, revp)
              l.map(p => Imp(p._3, Equal(p._1, p._2)))
            case Imp(pre, Equiv(lft1, rgt1)) =>
              val l = buildCriticalPairs(pre::antecedent, lft1, rgt1, ants, lft, rgt, revp)
              l.map(p => Imp(p._3, Equiv(p._1, p._2)))
            // For a plain implication, pre and phi play the left and right sides, and the
            // condition is conjoined onto the new premise.
            case Imp(pre, phi) =>
              val l = buildCriticalPairs(antecedent, pre, phi, ants, lft, rgt, revp)
              l.map(p => if (p._3 != FormulaPattern.True()) Imp(Con(p._3, p._1), p._2) else Imp(p._1, p._2))
            case _ => fail
          }
        case _ => fail
      }
    } catch { case Failure => Nil }
  }

  private def buildCriticalPairs(pres: List[Expr], lft: Expr, rgt: Expr,
    pres_in: List[Expr], lft_in: Expr, rgt_in: Expr, revp: Boolean): List[(Expr, Expr, Expr)] = {
    val unifications = findPairUnifications(pres, lft, lft_in)
    // revp is false only for an inserted plain implication, which is then used left to right only.
    val unificationsRev = if (!revp) Nil else findPairUnifications(pres, lft, rgt_in)
    val pairs = unifications.distinct.map(u => insertUnification(u._1, u._2, pres ::: pres_in, lft, rgt, lft_in, rgt_in))
    // For the reverse direction the inserted sides are swapped, so rgt_in is replaced by lft_in.
    val pairsRev = unificationsRev.distinct.map(u => insertUnification(u._1, u._2, pres ::: pres_in, lft, rgt, rgt_in, lft_in))
    (pairs:::pairsRev).distinct
  }

  private def insertUnification(xovs: List[Xov], terms: List[Expr], pres: List[Expr],
                                lft: Expr, rgt: Expr, lft_in: Expr, rgt_in: Expr): (Expr, Expr, Expr) = {
    val List(newLft, newRgt, newLftIn, newRgtIn) = List(lft, rgt, lft_in, rgt_in).map(_.subst(xovs, terms, false, false))
    val newPres = pres.map(_.subst(xovs, terms, false, false))
    // After substitution, every occurrence of the instantiated inserted left side is replaced by
    // its right side. For example, with f(g(x)) = x and g(y) = h(y), unifying g(x) with g(y) binds
    // x and y, which gives f(h(y)) = y.
    val pairLft = newLft.subst_term_not_in_prog(newLftIn, newRgtIn, Simpllist.null_acilist)._1
    val pairRgt = newRgt.subst_term_not_in_prog(newLftIn, newRgtIn, Simpllist.null_acilist)._1
    val pairPres = newPres.map(_.subst_term_not_in_prog(newLftIn, newRgtIn, Simpllist.null_acilist)._1)
    (pairLft, pairRgt, Con(pairPres))
  }

  /**
   * Subterms of the preconditions are tried as well as subterms of the left side. Entries with no
   * bindings, including failed or rejected unifications, are discarded.
   */
  private def findPairUnifications(pres: List[Expr], lft: Expr, lft_in: Expr): List[(List[Xov], List[Expr])] = {
    val subterms = lft.subterms
    val subtermsPre = pres.flatMap(_.subterms)
    val unifications = subterms.map(findUnification(_, lft_in))
    val unificationsPre = subtermsPre.map(findUnification(_, lft_in))
    (unifications:::unificationsPre).filterNot(_._1.isEmpty)
  }

  /**
   * Returns the renamed antecedent, the two sides, and whether the reverse direction may also be
   * used. Conditional equations move their condition into the antecedent.
   */
  private def prepareInsertLemma(lemma: Lemmainfo0, pats: List[Xov], forbiddens: List[Xov]): (List[Expr], Expr, Expr, Boolean) = {
    lemma.lemmagoal match {
      case Seqgoal(Seq(antecedent, List(phi))) =>
        val vars = phi.vars ::: antecedent.flatMap(_.vars)
        val newvars = new_xov_list(vars, pats, forbiddens, true)
        val newantecedent = antecedent.map(_.replace(vars, newvars, false))
        val newphi = phi.replace(vars, newvars, false)
        newphi match {
          case Equal(lft, rgt) => (newantecedent, lft, rgt, true)
          case Equiv(lft, rgt) => (newantecedent, lft, rgt, true)
          case Imp(pre, Equal(lft, rgt)) => (pre +: newantecedent, lft, rgt, true)
          case Imp(pre, Equiv(lft, rgt)) => (pre +: newantecedent, lft, rgt, true)
          case Imp(pre, phi) => (newantecedent, pre, phi, false)
          case _ => fail
        }
      case _ => fail
    }
  }

  /**
   * All variables of both terms may be instantiated. The result is unzipped into parallel variable
   * and term lists for subst, and (Nil, Nil) signals failure.
   */
  private def findUnification(term1: Expr, term2: Expr): (List[Xov], List[Expr]) = {
    try {
      val unification = term1.unify(term2, term1.vars:::term2.vars)
      if (checkUnification(unification)) unification.unzip
      else (Nil, Nil)
    } catch {
      case Failure => (Nil, Nil)
    }
  }

  /**
   * The empty substitution is accepted. Any binding whose term type differs from the variable's
   * type rejects the whole unifier.
   */
  @tailrec
  private def checkUnification(unification: List[(Xov, Expr)]): Boolean = {
    unification match {
      case Nil => true
      case (xov, term) :: tail =>
        if (xov.typ == term.typ)
          checkUnification(tail)
        else
          false // we don't want type instantiations
    }
  }
}
