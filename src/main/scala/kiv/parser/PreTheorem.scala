/*
 * Turns parsed theorem declarations, which keep their source tokens and locations, into kernel
 * Theorem values. PreTheorem is a sealed base with two cases: sequent theorems convert directly
 * and can expand lemma variants, while contract theorems are built from a named theorem they
 * strengthen. PreTheorems orders the declarations so that a contract theorem without a spec name
 * comes after its base theorem. It then converts them in that order, and each result becomes an
 * extra theorem for the conversions after it. The base class collects keyword, label and program
 * tokens and locations from what each subclass holds.
 */
package kiv.parser

import scala.language.postfixOps

import kiv.expr.Expr
import kiv.lemmabase.{FindBaseContracts, GenerateContractTheorems}
import kiv.proof.Seq
import kiv.spec.{ContractTheorem, Theorem}
import kiv.util.Typeerror

import scala.annotation.tailrec

object PreTheorems {

  def generateAllLemmaVariants(theorems : List[PreTheorem]) : List[Theorem] =
    // Contract theorems add nothing here, since they keep the base default of Nil.
    theorems flatMap (_.generateLemmaVariants)
    
  def splitPreTheoremTypes(theorems : List[PreTheorem]) : (List[PreSeqTheorem], List[PreContractTheorem]) =
    // The accumulators start empty; each declaration goes into the list for its runtime case, and
    // both lists keep input order.
    splitPreTheoremTypes_h(theorems, Nil, Nil)

  def preTheoremsToTheorems(preTheorems : List[PreTheorem], extraTheorems : List[Theorem], contractFinding : FindBaseContracts) : List[Theorem] = {

    // every converted theorem is available as an extra theorem for the following ones
    def mkTheorems(sortedPreTheorems : List[PreTheorem], currentExtraTheorems : List[Theorem]) : List[Theorem] = {
      // This is not tail-recursive, so the recursion depth equals the number of declarations.
      sortedPreTheorems match {
        case Nil => Nil
        case preContractTheorem :: restPreContractTheorems =>
          val contractTheorem = preTheoremToTheorem(preContractTheorem, currentExtraTheorems, contractFinding)
          // The new theorem, sequent or contract, is appended after the current extras, so every
          // later entry sees it but earlier ones never do.
          contractTheorem :: mkTheorems(restPreContractTheorems, currentExtraTheorems :+ contractTheorem)
      }
    }

    // Example: for input [C, A], where C is a contract theorem with no spec name that strengthens
    // A, sorting gives [A, C], so A's Theorem is among C's extras.
    val sortedTheorems = sortPreTheoremsByDependency(preTheorems)
    mkTheorems(sortedTheorems, extraTheorems)
  }

  private def preTheoremToTheorem(theorem : PreTheorem, extraTheorems : List[Theorem], contractFinding : FindBaseContracts) : Theorem = {
    theorem match {
      case p : PreSeqTheorem => p.toTheorem
      // Only this branch uses extraTheorems and contractFinding; Some(p) passes along the source
      // declaration itself.
      case p : PreContractTheorem => GenerateContractTheorems.generateTheoremFromContract(p.toContractTheorem, Some(p), extraTheorems, contractFinding)
    }
  }

  // A theorem is placed before the contract theorems (without a spec name) that strengthen it.
  private def sortPreTheoremsByDependency(theorems : List[PreTheorem]) : List[PreTheorem] = {
    def isBaseContractFor(t1 : PreTheorem, t2 : PreTheorem) : Boolean =
      t2 match {
        case _ : PreSeqTheorem => false
        case s2 : PreContractTheorem =>
          // A contract theorem with a spec name never waits for another theorem, so it keeps its
          // input place.
          if(s2.specname.isDefined) false
          else s2.theoremtostrengthen.str == t1.theoremname.str
      }

    // Each step takes the first remaining theorem whose base theorem is already placed, so this only
    // moves a theorem ahead of an unnamed-spec contract theorem that strengthens it; unrelated
    // theorems keep their input order.
    @tailrec
    def place(rest : List[PreTheorem], acc : List[PreTheorem]) : List[PreTheorem] =
      if(rest.isEmpty) acc.reverse
      else {
        // The first remaining theorem with no remaining base is taken. If every remaining theorem
        // still waits, as in a cycle, the head is taken, so each step places exactly one theorem
        // and the loop ends.
        val next = rest.find(t => !rest.exists(b => (b ne t) && isBaseContractFor(b, t))).getOrElse(rest.head)
        // Removal is by reference, so two equal but distinct instances are placed one at a time.
        place(rest.filterNot(_ eq next), next :: acc)
      }

    place(theorems, Nil)
  }

  @tailrec
  private def splitPreTheoremTypes_h(theorems : List[PreTheorem], seqTheorems : List[PreSeqTheorem], contractTheorems : List[PreContractTheorem]) : (List[PreSeqTheorem], List[PreContractTheorem]) = {
    theorems match {
      case Nil => (seqTheorems, contractTheorems)
      case head :: rest => head match {
        // Appending with :+ keeps each list in input order.
        case t : PreSeqTheorem => splitPreTheoremTypes_h(rest, seqTheorems :+ t, contractTheorems)
        case t : PreContractTheorem => splitPreTheoremTypes_h(rest, seqTheorems, contractTheorems :+ t)
      }
    }
  }

}

sealed abstract class PreTheorem(val theoremname : StringAndLocation,
                     val preusedfors : List[StringAndLocation],
                     val prelemmavariants : List[PreLemmaVariant],
                     val theoremComment : StringAndLocation,
                     val topkeywords : List[StringAndLocation],
                     val tokenlocs : List[StringAndLocation])
  extends SourceLocation with ExtractPreExprs with ExtractTokens {

  def seqtheoremp : Boolean = false
  def contracttheoremp : Boolean = false
  def toTheorem : Theorem
  def generateLemmaVariants : List[Theorem] = Nil
  /**
   * Variant keywords count as keywords of the theorem itself.
   */
  override def keywordTokens : List[StringAndLocation] = topkeywords:::preusedfors:::(prelemmavariants flatMap (_ keywordTokens))
  def labels : List[StringAndLocation] = getAllPreExprs flatMap (_ getAllLabels)
  override def progTokens : List[StringAndLocation] = getAllPreExprs flatMap (_ progTokens)
  override def labelTokens: List[PreLabelToken] = getAllPreExprs flatMap (_ labelTokens)

  /**
   * The name and comment locations come first, then keyword tokens, then the raw token locations;
   * subclasses append their own locations after these.
   */
  override def locations: List[Location] = theoremname.loc :: theoremComment.loc :: ((keywordTokens map (_.loc)) ::: tokenlocs.map (_.loc))
}

case class PreSeqTheorem(_theoremname : StringAndLocation,
                         val preSeq : PreSeq,
                         _preusedfors : List[StringAndLocation],
                         _prelemmavariants : List[PreLemmaVariant],
                         _theoremcomment : StringAndLocation,
                         _topkeywords : List[StringAndLocation],
                         _tokenlocs : List[StringAndLocation]) extends
  PreTheorem(_theoremname, _preusedfors, _prelemmavariants, _theoremcomment, _topkeywords, _tokenlocs) {
  /**
   * resseq must really be a Seq, otherwise the cast throws.
   */
  def theoremseq : Seq = preSeq.resseq.asInstanceOf[Seq]
  override def seqtheoremp = true
  override def toTheorem : Theorem = Theorem(theoremname.str, theoremseq, preusedfors.map(_.str), theoremComment.str)
  override def generateLemmaVariants : List[Theorem] = prelemmavariants flatMap generateVariantTheorem
  private def generateVariantTheorem(preVariant : PreLemmaVariant) : List[Theorem] = {
    val variant = preVariant.toLemmaVariant
    // A sequent shape the variant rejects aborts the whole theorem with an error at the
    // variant-type keyword, instead of skipping that variant.
    if(!variant.checkSeq(theoremseq))
      throw Typeerror("Sequent format of axiom/theorem '" + theoremname.str + "' is not supported for generating " + variant.variantTyp.defaultName + " variants.", preVariant.preVariantType.location)
    else variant.generateVariants(theoremseq)
  }
  def getAllPreExprs : List[PreExpr] = preSeq.getAllPreExprs ++ (prelemmavariants flatMap (_.getAllPreExprs))
  override def locations = super.locations ::: preSeq.locations
}

case class PreContractTheorem(_theoremname : StringAndLocation,
                              val theoremtostrengthen : StringAndLocation,
                              val specname : Option[StringAndLocation],
                              val strengthendPrecond : Option[(PreExpr, Expr)],
                              val strengthendPostcond : Option[(PreExpr, Expr)],
                              val withannotationp : Boolean,
                              _theoremcomment : StringAndLocation,
                              _topkeywords : List[StringAndLocation],
                              _tokenlocs : List[StringAndLocation]) extends
  PreTheorem(_theoremname, Nil, Nil,  _theoremcomment, _topkeywords, _tokenlocs) {
  override def contracttheoremp = true
  /**
   * This always throws; contract declarations are converted through toContractTheorem in
   * PreTheorems.preTheoremToTheorem.
   */
  override def toTheorem : Theorem = throw Typeerror(List("PreContractTheorem.toTheorem undefined: Cannot directly convert a contract theorem to a sequent theorem."), location)
  /**
   * Only the parsed halves of the condition pairs are returned; the Expr halves feed
   * toContractTheorem.
   */
  def getAllPreExprs : List[PreExpr] = strengthendPrecond.map(_._1).toList ++ strengthendPostcond.map(_._1).toList
  def toContractTheorem : ContractTheorem = ContractTheorem(theoremname.str, theoremtostrengthen.str, specname.map(_.str), strengthendPrecond.map(_._2), strengthendPostcond.map(_._2), withannotationp,
    Nil, theoremComment.str)
  /**
   * The target theorem's location, then any spec name, then the locations inside the pre- and
   * postcondition are added; absent options add nothing.
   */
  override def locations = super.locations ::: theoremtostrengthen.loc :: specname.map(_.loc).toList ::: strengthendPrecond.map(_._1.locations).getOrElse(Nil) ::: strengthendPostcond.map(_._1.locations).getOrElse(Nil)
}
