/*
 * Builds temporal-logic sequent rules for a throw statement and for a try/catch statement that
 * lead a program formula, each in a left and a right form. Each rule has a predicate on the
 * leading statement and a modify function that builds the premises. Thin wrappers pass that
 * predicate and function to RuleGenerator and TLRuleGenerator for testing, applying and updating.
 * The modify functions take a leftp flag first, so the left and right rules share one body. They
 * fill only the premise list of TlRuleResult and leave the other two lists empty.
 */
package kiv.tlrule
import kiv.expr.{Expr, Blocked, LastExc, Laststep}
import kiv.expr.Exprfuns.{mkcon, mkneg, mkimp}
import kiv.expr.ExprConstrs.mksnx
import kiv.proof.{Tree, Goalinfo, Seq}
import kiv.kivstate.Devinfo
import kiv.rule.{Rulearg, Rulerestarg, Testresult, RuleGenerator}
import kiv.prog.{OpHandler, DefaultHandler, Skip}
import kiv.prog.ProgConstrs.mkcomp
import kiv.util.Basicfuns.orl
import kiv.tl.Param

import TLRuleGenerator._

/* TL Rules: Throw and Try  */
object ThrowTry{
/* tl throw */
def tl_throw_pred(phi:Expr, devinfo:Devinfo) =
// The test comes from throwp of the leading statement, with false given to orl as the alternative.
orl(phi.leading_stm_tlphi.throwp, false)

/* take care of last exception */

def modify_tl_throw_fun[A,B](leftp:Boolean)(phi:Expr, restseq:A, rotginfo:Goalinfo, devinfo:B) : TlRuleResult =
{
/**
 * The thrown operation is used twice: in the LastExc marker and to pick the exception
 * specification.
 */
val throw_op = phi.leading_stm_tlphi.op

/**
 * alpha0 says the step is the last one and ends with an exception carrying throw_op.
 */
val alpha0 = mksnx(mkcon(Laststep, LastExc(Some(throw_op))))
/**
 * nblveq says the step is not blocked and that the variables of phi.vl keep their values across
 * it.
 */
val nblveq = mkcon(mkneg(Blocked), Param.mkprimedeqs(phi.vl)) 
val prem_step_dropmain_list  = 
  if (leftp) {
    // For a varprogexprp formula no rely or guarantee applies, so a single premise suffices.
    if (phi.varprogexprp) List(TLPremise(mkcon(nblveq,alpha0), true, false)) 
    else{
      val extrely = phi.fullrely
      val extguar = phi.fullguar

      val excs_op = phi.exc_spec_phi(throw_op)
      // On the left, the step must meet the full guarantee, and the full rely must imply the
      // exception specification of the thrown operation.
      List(TLPremise(mkimp(mkcon(nblveq,alpha0), mkcon(extguar, mkimp(extrely, mksnx(excs_op)))),
                     true, false))
    }
  }
 else if (phi.varprogexprp) List(TLPremise(mkcon(nblveq,alpha0), true, false))
      else{
        // On the right, the rely is strengthened so that inv must carry over to its double-primed
        // form.
        val extrely = mkcon(phi.rely,mkimp(phi.inv, phi.inv.dprime_plfma))
        val excs_op = phi.exc_spec_phi(throw_op) 

        // The right rule yields two premises: a step that is not the last must meet the guarantee,
        // and the final exception step must meet the exception specification under the rely.
        List(TLPremise(mkimp(mkcon(nblveq,mkneg(Laststep)), phi.guar), true, true),
             TLPremise(mkimp(mkcon(nblveq,mkcon(alpha0,extrely)),mksnx(excs_op)), true, false))
           }

TlRuleResult(prem_step_dropmain_list, List(), List())

}

def tl_throw_r_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) =
RuleGenerator.gen_test_arg_right(tl_throw_pred)(seq, goalinfo, devinfo, rulearg)

def tl_throw_l_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) =
RuleGenerator.gen_test_arg_left(tl_throw_pred)(seq, goalinfo, devinfo, rulearg) 


def tl_throw_r_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) =
RuleGenerator.gen_test_right(tl_throw_pred)(seq, goalinfo, devinfo)

def tl_throw_l_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) =
RuleGenerator.gen_test_left(tl_throw_pred)(seq, goalinfo, devinfo)

def tl_throw_r_rule_arg(seq:Seq, goalinfo:Goalinfo, testresult:Testresult, devinfo:Devinfo, rulearg:Rulearg) =
// Both throw rules pass the same true flag; only the name and leftp differ.
TLRuleGenerator.gen_tlrule_arg("tl throw right", modify_tl_throw_fun(false), true)(seq, goalinfo, testresult, devinfo, rulearg)

def tl_throw_l_rule_arg(seq:Seq, goalinfo:Goalinfo, testresult:Testresult, devinfo:Devinfo, rulearg:Rulearg) =
TLRuleGenerator.gen_tlrule_arg("tl throw left", modify_tl_throw_fun(true), true)(seq, goalinfo, testresult, devinfo, rulearg)


def tl_throw_r_rule(seq:Seq, goalinfo:Goalinfo, testresult:Testresult, devinfo:Devinfo) =
RuleGenerator.gen_rule_right("tl throw right", tl_throw_pred, tl_throw_r_rule_arg)(seq, goalinfo, testresult, devinfo)

def tl_throw_l_rule(seq:Seq, goalinfo:Goalinfo, testresult:Testresult, devinfo:Devinfo) =
RuleGenerator.gen_rule_left("tl throw left", tl_throw_pred, tl_throw_l_rule_arg)(seq, goalinfo, testresult, devinfo)


/**
 * Left and right share one update function.
 */
def update_tl_throw_r_rule(tree:Tree, goalinfo:Goalinfo, rulerestarg:Rulerestarg): List[Goalinfo] =
TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, rulerestarg)

def update_tl_throw_l_rule(tree:Tree, goalinfo:Goalinfo, rulerestarg:Rulerestarg): List[Goalinfo] =
TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, rulerestarg)


/* tl try */
def tl_try_pred(phi:Expr, devinfo:Devinfo) =
orl(phi.leading_stm_tlphi.trycatchp, false)

def modify_tl_try_fun[A,B](leftp:Boolean)(phi:Expr, restseq:A, rotginfo:Goalinfo, devinfo:B) : TlRuleResult =
{
 // The operation comes from the leading statement of the try body, which is assumed to be the
 // throw.
 val throw_op = phi.leading_stm_tlphi.prog.leading_stm.op
 // first handler catching the thrown operation (or the default handler)
 val handler_prog = phi.leading_stm_tlphi.handlers.find{ 
                                                        // The backquotes compare against throw_op instead of
                                                        // binding a new name. find keeps list order, so a
                                                        // DefaultHandler listed before a matching OpHandler
                                                        // wins.
                                                        case OpHandler(`throw_op`, _) => true
                                                        case DefaultHandler(_) => true
                                                        case _ => false
                                                      }.map(_.prog)

 if(!handler_prog.isEmpty){
   val nblveq = mkcon(mkneg(Blocked),Param.mkprimedeqs(phi.vl))
   // The handler body is prefixed with Skip so that taking the step leads into it.
   val alpha = phi.repl_leading_stm_phi(handler_prog.map(x => mkcomp(Skip,x)), false) 
   val prem_step_dropmain_list  = 
     if (phi.varprogexprp) List(TLPremise(mkcon(nblveq,alpha), true, false)) 
     else{
          val extrely = phi.fullrely
          val extguar = phi.fullguar

          if (leftp) {
            // On the left, one premise joins the guarantee with rely implying the continuation
            // alpha.
            List(TLPremise(mkimp(mkcon(nblveq,mkneg(Laststep)), mkcon(extguar, mkimp(extrely,alpha))), true, false))
          }
          else 
            // On the right, the guarantee and the rely-guarded continuation become two separate
            // premises.
            List(TLPremise(mkimp(mkcon(nblveq,mkneg(Laststep)), extguar.fma1),
                           true, false),
                 TLPremise(mkimp(mkcon(mkcon(nblveq,mkneg(Laststep)),extrely), alpha), true, false))
         }

   TlRuleResult(prem_step_dropmain_list, List(), List())
 }
 else {
   // With no matching handler, the try is replaced by its own body, and the premise flags are both
   // false.
   val tryprog = phi.leading_stm_tlphi.prog
   val prem = phi.repl_leading_stm_phi(Some(tryprog), true)
   TlRuleResult(List(TLPremise(prem, false, false)), List(), List())
 }
}  

/**
 * These wrappers follow the same pattern as the throw rules, using tl_try_pred.
 */
def tl_try_r_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) =
RuleGenerator.gen_test_arg_right(tl_try_pred)(seq, goalinfo, devinfo, rulearg)

def tl_try_l_test_arg(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, rulearg:Rulearg) =
RuleGenerator.gen_test_arg_left(tl_try_pred)(seq, goalinfo, devinfo, rulearg) 


def tl_try_r_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) =
RuleGenerator.gen_test_right(tl_try_pred)(seq, goalinfo, devinfo)

def tl_try_l_test(seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo) =
RuleGenerator.gen_test_left(tl_try_pred)(seq, goalinfo, devinfo)

def tl_try_r_rule_arg(seq:Seq, goalinfo:Goalinfo, testresult:Testresult, devinfo:Devinfo, rulearg:Rulearg) =
TLRuleGenerator.gen_tlrule_arg("tl try right", modify_tl_try_fun(false), true)(seq, goalinfo, testresult, devinfo, rulearg)

def tl_try_l_rule_arg(seq:Seq, goalinfo:Goalinfo, testresult:Testresult, devinfo:Devinfo, rulearg:Rulearg) =
TLRuleGenerator.gen_tlrule_arg("tl try left", modify_tl_try_fun(true), true)(seq, goalinfo, testresult, devinfo, rulearg)


def tl_try_r_rule(seq:Seq, goalinfo:Goalinfo, testresult:Testresult, devinfo:Devinfo) =
RuleGenerator.gen_rule_right("tl try right", tl_try_pred, tl_try_r_rule_arg)(seq, goalinfo, testresult, devinfo)

def tl_try_l_rule(seq:Seq, goalinfo:Goalinfo, testresult:Testresult, devinfo:Devinfo) =
RuleGenerator.gen_rule_left("tl try left", tl_try_pred, tl_try_l_rule_arg)(seq, goalinfo, testresult, devinfo)


def update_tl_try_r_rule(tree:Tree, goalinfo:Goalinfo, rulerestarg:Rulerestarg): List[Goalinfo] =
TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, rulerestarg)

def update_tl_try_l_rule(tree:Tree, goalinfo:Goalinfo, rulerestarg:Rulerestarg): List[Goalinfo] =
TLRuleGenerator.generic_update_fun_with_step(tree, goalinfo, rulerestarg)



}
