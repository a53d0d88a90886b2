/*
 * Pattern forms of rule arguments: the trait declares one accessor per possible field, and each
 * case class below carries a few of those fields by overriding the matching accessors with
 * constructor vals. Code that receives a PatRulearg must call only the accessors its concrete
 * class supplies, or catch the Typeerror that any other accessor raises. The Boolean predicates at
 * the end of the trait are the checks that never throw, and the trait also mixes in four further
 * traits through its extends clause.
 */
package kiv.mvmatch

import kiv.util._
import kiv.proof._
import kiv.rule._
import kiv.expr._
import kiv.signature._
import kiv.command._

// Field accessors throw unless the case class carrying that field overrides them.
trait PatRulearg extends KivType with CurrentsigPatRulearg	with PatMatchingPatRulearg with PatternsPatRulearg	with ApplyPatMatchPatRulearg {
	/**
	 * Every default builds its message from the receiver's simpleClassName plus the accessor name.
	 * For example, calling patthefma on a PatTermarg raises a Typeerror whose single message is
	 * "PatTermarg.patthefma undefined".
	 */
	def patapplylemmaoptspecinst : Option[(String, String)]	= throw Typeerror(List(simpleClassName + ".patapplylemmaoptspecinst undefined"))
	def patapplylemmaname : String	= throw Typeerror(List(simpleClassName + ".patapplylemmaname undefined"))
	def patapplylemmaseq : Seq	= throw Typeerror(List(simpleClassName + ".patapplylemmaseq undefined"))
	def patapplylemmasulist : PatSubstlist	= throw Typeerror(List(simpleClassName + ".patapplylemmasulist undefined"))
	def patapplylemmaaddprecondsp : Boolean	= throw Typeerror(List(simpleClassName + ".patapplylemmaaddprecondsp undefined"))
	def patrewriteoptspecinst : Option[(String, String)]	= throw Typeerror(List(simpleClassName + ".patrewriteoptspecinst undefined"))
	def patrewritelemmaname : String	= throw Typeerror(List(simpleClassName + ".patrewritelemmaname undefined"))
	def patrewriteseq : Seq	= throw Typeerror(List(simpleClassName + ".patrewriteseq undefined"))
	def patrewritesulist : PatSubstlist	= throw Typeerror(List(simpleClassName + ".patrewritesulist undefined"))
	def patrewriterotatep : Boolean	= throw Typeerror(List(simpleClassName + ".patrewriterotatep undefined"))
	def patrewritepathsplus : (List[List[Int]], Boolean)	= throw Typeerror(List(simpleClassName + ".patrewritepathsplus undefined"))
	def pattherulearg : PatRulearg	= throw Typeerror(List(simpleClassName + ".pattherulearg undefined"))
	def patthefmapos : Fmapos	= throw Typeerror(List(simpleClassName + ".patthefmapos undefined"))
	def pattheterm : PatExpr	= throw Typeerror(List(simpleClassName + ".pattheterm undefined"))
	def patthevar : PatExpr	= throw Typeerror(List(simpleClassName + ".patthevar undefined"))
	def patthevarlist : List[PatExpr]	= throw Typeerror(List(simpleClassName + ".patthevarlist undefined"))
	def pattherulearglist : List[PatRulearg]	= throw Typeerror(List(simpleClassName + ".pattherulearglist undefined"))
	def patthetermlist : List[PatExpr]	= throw Typeerror(List(simpleClassName + ".patthetermlist undefined"))
	def patthefmalist : List[PatExpr]	= throw Typeerror(List(simpleClassName + ".patthefmalist undefined"))
	def pattheprog : PatPExpr	= throw Typeerror(List(simpleClassName + ".pattheprog undefined"))
	def patindtype : Inductiontype	= throw Typeerror(List(simpleClassName + ".patindtype undefined"))
	def patprecond : PatExpr	= throw Typeerror(List(simpleClassName + ".patprecond undefined"))
	def patpostcond : PatExpr	= throw Typeerror(List(simpleClassName + ".patpostcond undefined"))
	def patindvar : PatExpr	= throw Typeerror(List(simpleClassName + ".patindvar undefined"))
	def patindsubst : PatSubstlist	= throw Typeerror(List(simpleClassName + ".patindpatsubst undefined"))
	def patindpred : Op	= throw Typeerror(List(simpleClassName + ".patindpred undefined"))
	def patthelemmaname : String	= throw Typeerror(List(simpleClassName + ".patthelemmaname undefined"))
	def patthetreepath : List[Int]	= throw Typeerror(List(simpleClassName + ".patthetreepath undefined"))
	def patthefma : PatExpr	= throw Typeerror(List(simpleClassName + ".patthefma undefined"))
	def patthesubstlist : PatSubstlist	= throw Typeerror(List(simpleClassName + ".patthesubstlist undefined"))
	def patexrpos : Fmapos	= throw Typeerror(List(simpleClassName + ".patexrpos undefined"))
	def patexrquant : PatQuantinput	= throw Typeerror(List(simpleClassName + ".patexrquant undefined"))
	def patthename : String	= throw Typeerror(List(simpleClassName + ".patthename undefined"))
	def patnamefmaposargname : String	= throw Typeerror(List(simpleClassName + ".patnamefmaposargname undefined"))
	def patvarwithvarseqsvar : PatExpr	= throw Typeerror(List(simpleClassName + ".patvarwithvarseqsvar undefined"))
	def patvarwithvarseqsvarseqs : List[(PatExpr, (PatFl, PatFl))]	= throw Typeerror(List(simpleClassName + ".patvarwithvarseqsvarseqs undefined"))
	def pattheints : List[Int]	= throw Typeerror(List(simpleClassName + ".pattheints undefined"))
	/**
	 * No case class in this file overrides patlemmaargp or patfulllemmaargp, so both stay false
	 * for every class here.
	 */
	def patlemmaargp : Boolean	= false
	def patfulllemmaargp : Boolean	= false
	/**
	 * PatRulearglist is the only override, so a true result guarantees that pattherulearglist can
	 * be read without throwing.
	 */
	def patrulearglistp : Boolean	= false
}
/**
 * Only patthefma is defined here. patsetXlemmaargsulist ignores its argument and always throws a
 * Typeerror with the fixed text "PatFmaarg.patsetXlemmaargsulist undefined".
 */
case class PatFmaarg(override val patthefma : PatExpr) extends PatRulearg{
	def patsetXlemmaargsulist(x : PatSubstlist) : PatRulearg = throw Typeerror(List("PatFmaarg.patsetXlemmaargsulist undefined"))
}
case class PatFmalistarg(override val patthefmalist : List[PatExpr]) extends PatRulearg
case class PatProgarg(override val pattheprog : PatPExpr) extends PatRulearg
case class PatTermarg(override val pattheterm : PatExpr) extends PatRulearg
case class PatVararg(override val patthevar : PatExpr) extends PatRulearg
/**
 * This class supplies both patthevar and pattheterm, so code that reads only patthevar handles it
 * and PatVararg alike.
 */
case class PatVartermarg(override val patthevar : PatExpr, override val pattheterm : PatExpr) extends PatRulearg
/**
 * Arguments nest recursively here: each element is itself a PatRulearg and may be another list.
 */
case class PatRulearglist(override val pattherulearglist : List[PatRulearg]) extends PatRulearg {
	override def patrulearglistp = true
}
case class PatTermlistarg(override val patthetermlist : List[PatExpr]) extends PatRulearg
case class PatVarlistarg(override val patthevarlist : List[PatExpr]) extends PatRulearg
/**
 * Apart from PatRulearglist, this is the only class that nests a PatRulearg, pairing it with a
 * formula position.
 */
case class PatFmaposargarg(override val patthefmapos : Fmapos, override val pattherulearg : PatRulearg) extends PatRulearg
case class PatFmafmaposarg(override val patthefma : PatExpr, override val patthefmapos : Fmapos) extends PatRulearg
/**
 * patindvar is shared with PatIndhyparg, and patthefma with PatFmaarg and PatFmafmaposarg, so
 * reading these accessors alone does not tell the classes apart.
 */
case class PatInvariantarg(override val patindvar : PatExpr, override val patthefma : PatExpr, override val patthefmapos : Fmapos) extends PatRulearg
case class PatSubstlistarg(override val patthesubstlist : PatSubstlist) extends PatRulearg
/**
 * patthesubstlist is also supplied by PatSubstlistarg and PatProoflemmaarg. pattheints is supplied
 * only here.
 */
case class PatVdinductionarg(override val patthesubstlist : PatSubstlist, override val pattheints : List[Int]) extends PatRulearg
/**
 * This is the only class supplying patindtype, patprecond, patpostcond, patindsubst and
 * patindpred. Unlike the other fields, patindpred is a plain Op rather than a pattern.
 */
case class PatIndhyparg(override val patindtype : Inductiontype, override val patprecond : PatExpr, override val patpostcond : PatExpr, override val patindvar : PatExpr, override val patindsubst : PatSubstlist, override val patindpred : Op) extends PatRulearg
/**
 * All six fields use the patrewrite prefix. patrewritepathsplus pairs a list of integer paths with
 * a Boolean flag.
 */
case class PatRewritearg(override val patrewriteoptspecinst : Option[(String, String)], override val patrewritelemmaname : String, override val patrewriteseq : Seq, override val patrewritesulist : PatSubstlist, override val patrewriterotatep : Boolean, override val patrewritepathsplus : (List[List[Int]], Boolean)) extends PatRulearg
/**
 * This mirrors PatRewritearg through the patapplylemma accessors, but has one Boolean in place of
 * the rotate flag and the path pair. The patrewrite accessors therefore throw on this class.
 */
case class PatApplyLemmaarg(override val patapplylemmaoptspecinst : Option[(String, String)], override val patapplylemmaname : String, override val patapplylemmaseq : Seq, override val patapplylemmasulist : PatSubstlist, override val patapplylemmaaddprecondsp : Boolean) extends PatRulearg
/**
 * This pairs an integer tree path with a substitution list. It is the only class where
 * patthetreepath is defined.
 */
case class PatProoflemmaarg(override val patthetreepath : List[Int], override val patthesubstlist : PatSubstlist) extends PatRulearg
/**
 * This is the only class defining patexrpos and patexrquant. Its position is read through
 * patexrpos, not patthefmapos, which throws here.
 */
case class PatExrarg(override val patexrpos : Fmapos, override val patexrquant : PatQuantinput) extends PatRulearg
