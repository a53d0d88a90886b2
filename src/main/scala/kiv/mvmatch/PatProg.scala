/*
 * Provides the shared base for patterns that are matched against programs (Prog), combining the
 * matching, application, composition and signature traits it mixes in. Each accessor for a part of
 * a program pattern throws a Typeerror by default, and each concrete pattern class overrides only
 * the accessors for the parts it actually has. is_tl_patprog walks a pattern tree through these
 * accessors and decides case by case whether every node is allowed. toPatExpr always throws, so a
 * program pattern can never be used where an expression pattern is required.
 */
package kiv.mvmatch

import kiv.command.PatternsPatProg
import kiv.prog._
import kiv.signature.CurrentsigPatProg
import kiv.simplifier.RewriteFctPatProg
import kiv.util.{KivType, Typeerror}

trait PatProg extends KivType with PatPExpr with ApplyPatMatchPatProg with PatMatchingPatProg with CompApplyPatMatchPatProg with CompPatMatchingPatProg with ProgorPatProg with CurrentsigPatProg with PatternsPatProg with RewriteFctPatProg with Pat[Prog] {
   /**
    * Overrides the flag that callers test to recognise a program pattern without matching on the
    * class.
    */
   override def patprogp: Boolean = true

   /**
    * The error text is the runtime class name plus the accessor name. Calling an accessor on a
    * pattern that lacks that part therefore fails at once instead of returning a placeholder.
    */
   def patassignlist1: List[kiv.mvmatch.PatAssign] = throw Typeerror(List(this.simpleClassName + ".patassignlist1 undefined"))
   def patassignlist2: List[kiv.mvmatch.PatAssign] = throw Typeerror(List(this.simpleClassName + ".patassignlist2 undefined"))
   def parasgmv: kiv.mvmatch.Parasgmv = throw Typeerror(List(this.simpleClassName + ".parasgmv undefined"))
   def parasgmvsym: Symbol = throw Typeerror(List(this.simpleClassName + ".parasgmvsym undefined"))
   def progmvsym: Symbol = throw Typeerror(List(this.simpleClassName + ".progmvsym undefined"))
   def patapl: kiv.mvmatch.PatApl = throw Typeerror(List(this.simpleClassName + ".patapl undefined"))
   /**
    * The error text here reads cxp rather than patcxp, and several accessors below follow the same
    * short form. Search for that exact text when tracing a failure.
    */
   def patcxp: kiv.mvmatch.PatExpr = throw Typeerror(List(this.simpleClassName + ".cxp undefined"))
   def patvdl: kiv.mvmatch.PatVdl = throw Typeerror(List(this.simpleClassName + ".patvdl undefined"))
   def patchoosevl: kiv.mvmatch.PatVl = throw Typeerror(List(this.simpleClassName + ".patchoosevl undefined"))
   def patforallvl: kiv.mvmatch.PatVl = throw Typeerror(List(this.simpleClassName + ".patforallvl undefined"))
   def patentryprogmv: PatProg = throw Typeerror(List(this.simpleClassName + ".patentryprogmv undefined"))
   def patlbl1: kiv.mvmatch.PatExpr = throw Typeerror(List(this.simpleClassName + ".lbl1 undefined"))
   def patlbl2: kiv.mvmatch.PatExpr = throw Typeerror(List(this.simpleClassName + ".lbl2 undefined"))
   def patbxp: PatPExpr = throw Typeerror(List(this.simpleClassName + ".bxp undefined"))
   def patsimplebxp: PatExpr = throw Typeerror(List(this.simpleClassName + ".simplebxp undefined"))
   def patprog1: PatPExpr = throw Typeerror(List(this.simpleClassName + ".patprog1 undefined"))
   def patprog2: PatPExpr = throw Typeerror(List(this.simpleClassName + ".patprog2 undefined"))
   /**
    * is_tl_patprog reads this with forall, so None counts as passing. For example, an if-pattern
    * with no else branch is judged on its then branch alone.
    */
   def optpatprog2: Option[PatPExpr] = throw Typeerror(List(this.simpleClassName + ".optpatprog2 undefined"))
   def patfma: kiv.mvmatch.PatExpr = throw Typeerror(List(this.simpleClassName + ".fma undefined"))
   def patprog: PatPExpr = throw Typeerror(List(this.simpleClassName + ".patprog undefined"))
   def patmovertype: kiv.prog.AtomicMoverType = throw Typeerror(List(this.simpleClassName + ".movertype undefined"))
   def patlabel: String = throw Typeerror(List(this.simpleClassName + ".patlabel undefined"))
   def patoptXov: Option[PatPExpr] = throw Typeerror(List(this.simpleClassName + ".patoptXov undefined"))

   def patreturnexpr: Option[PatPExpr] = throw Typeerror(List(this.simpleClassName + ".patreturnexpr undefined"))
   /**
    * Unlike its neighbours, this one returns false instead of throwing, so any pattern can be
    * asked safely.
    */
   def patreturnasgp: Boolean = false
   def patassertion: PatExpr = throw Typeerror(List(this.simpleClassName + ".patassertion undefined"))

   def patehl: kiv.mvmatch.PatEhl = throw Typeerror(List(this.simpleClassName + ".patehl undefined"))
   def patMatchVar: kiv.mvmatch.PatExpr = throw Typeerror(List(this.simpleClassName + ".patMatchVar undefined"))
   def patMatchCases: List[kiv.mvmatch.PatMatchCase] = throw Typeerror(List(this.simpleClassName + ".patMatchCases undefined"))
   def patoptrgfair: Option[Boolean]= throw Typeerror(List(this.simpleClassName + ".optrgfair undefined"))

   def patbody: PatPExpr = throw Typeerror(List(this.simpleClassName + ".patbody undefined"))

   /**
    * The cases fall into three groups. Leaves such as Skip, Abort, calls, await, expression
    * programs, throw and both metavariable kinds return true. Compound patterns recurse into their
    * subpatterns and require all of them to pass. When, return and labelled programs return false.
    * A PatProg subclass not listed here raises a scala.MatchError.
    */
   def is_tl_patprog: Boolean = this match {
      case Skip => true
      case Abort => true
      case self : PatComp => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatParasg3 => self.patassignlist1.forall(_.is_tl_patassign) && self.patassignlist2.forall(_.is_tl_patassign)
      case self : PatParasg1 => self.patassignlist1.forall(_.is_tl_patassign)
      // Metavariables are accepted without looking at what they may later be bound to.
      case _ : Parasgmv => true
      case _ : Progmv => true
      case self : PatIf0 => self.patprog1.is_tl_patprog && self.optpatprog2.forall(_.is_tl_patprog)
      case self : PatItlif0 => self.patprog1.is_tl_patprog && self.optpatprog2.forall(_.is_tl_patprog)
      case self : PatWhile => self.patprog.is_tl_patprog
      case self : PatItlwhile => self.patprog.is_tl_patprog
      case self : PatLoop => self.patprog.is_tl_patprog
      case _:  PatCall => true
      case self : PatBcall => true
      // Every bound variable must satisfy flexiblep, in addition to both subprograms passing. For
      // example, binding x and y where y is not flexible gives false, whatever the body is.
      case self : PatChoose => (self.patchoosevl match {
         case x : PatVl1 => x.patvarlist1.forall(_.flexiblep)
         case x : PatVl3 => x.patvarlist1.forall(_.flexiblep) && x.patvarlist2.forall(_.flexiblep)
         // A variable-list metavariable has no concrete variables to check, so it passes here.
         case Vlmv(_) => true
      }) && self.patprog.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatItlchoose => (self.patchoosevl match {
         case x : PatVl1 => x.patvarlist1.forall(_.flexiblep)
         case x : PatVl3 => x.patvarlist1.forall(_.flexiblep) && x.patvarlist2.forall(_.flexiblep)
         case Vlmv(_) => true
      }) && self.patprog.is_tl_patprog && self.patprog2.is_tl_patprog
      // Uses the same variable check as choose, but there is only one subprogram to test.
      case self : PatForall =>(self.patforallvl match {
         case x : PatVl1 => x.patvarlist1.forall(_.flexiblep)
         case x : PatVl3 => x.patvarlist1.forall(_.flexiblep) && x.patvarlist2.forall(_.flexiblep)
         case Vlmv(_) => true
      }) && self.patprog.is_tl_patprog
      // The declaration list must pass is_tl_patvdl as well as the body.
      case self : PatLet => self.patvdl.is_tl_patvdl && self.patprog.is_tl_patprog
      case self : PatItllet => self.patvdl.is_tl_patvdl && self.patprog.is_tl_patprog
      case Pblocked => true
      case self : PatPstar => self.patprog.is_tl_patprog
      case self : PatRpar => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatIpar => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatIparl => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatIparr => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatIparlb => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatIparrb => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatSpar => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatApar => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatNfipar => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatNfiparl => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatNfiparr => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatNfiparlb => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatNfiparrb => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case _ : PatAwait => true
      case self : PatPor => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatItlpor => self.patprog1.is_tl_patprog && self.patprog2.is_tl_patprog
      case self : PatAtomic => self.patprog.is_tl_patprog
      case self : PatExprprog => true
      // This case holds a concrete program rather than a pattern, so the decision is handed to
      // that program's TLp.
      case self : PatCP => self.prog.TLp
      case self : PatThrow0 => true
      // Both the protected body and every handler's program must pass. A handler-list metavariable
      // is accepted, and an empty handler list passes because of forall.
      case self : PatTryCatch => self.patprog.is_tl_patprog && (self.patehl match {
         case Ehlmv(_) => true
         case ehl : PatEhl1 => ehl.pathandlers.forall({
            case self: PatOpHandler => self.prog.is_tl_patprog
            case self: PatDefaultHandler => self.prog.is_tl_patprog
         })
      })
      // These three kinds are rejected outright, without inspecting any of their parts.
      case _ : PatWhen => false
      case _ : PatReturnProg => false
      case _ : PatLabprog => false
   }

   /**
     * An instance of PatNProg can never be converted into an instance of PatExpr. Hence, we throw an
     * exception on the conversion attempt.
     */
   def toPatExpr: PatExpr = throw Typeerror("Cannot convert PatNProg to PatExpr")
}
