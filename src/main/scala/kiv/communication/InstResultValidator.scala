/*
 * Reads a list of terms and builds an InstResult. validate fixes the expected variable order,
 * parses one term per variable typed by that variable, and rejects a wrong count or inconsistent
 * types. It then pairs variables with terms and keeps or recomputes the instantiated lhs.
 * stringify prints the terms for originalvars back in their order.
 */
package kiv.communication

import kiv.expr.{Expr,FreeVars,Xov}
import kiv.instantiation.Instlist
import kiv.parser.Parse
import kiv.printer.Prettyprint.{xpp, lformat}
import kiv.printer.Prettyprint
import kiv.rule.{InstResult, RuleIO}
import kiv.signature.Currentsig
import kiv.util.{Parsererror, Primitive}
import Primitive.subsetp_eq

class InstResultValidator(val originalvars: List[Xov], val defvars: List[Xov], val origlhs: Expr,
                         val csig: Currentsig)
 extends InputValidator[InstResult] {
 def originalSubst(vars: List[Xov], termlist: List[Expr]) : Map[Xov,Expr] = {
   (vars zip termlist).toMap
 }
 override def validate(input : String, selected: Option[InstResult]) : (InstResult, String) = {
   // A selected result passes its instlist along, and the returned vars fix the order and number
   // of terms expected.
   val vars = RuleIO.sortedInstanceVariables(originalvars, selected.map(_.instlist))
   if (input == "")
     throw new Parsererror("Empty input"::Nil)
   val vartypes = vars.map({case v => v.typ})
   // A selected result's type substitution seeds both parsing and type matching; without one,
   // matching starts from an empty map.
   val inittysu = if(!selected.isEmpty) selected.get.instlist.tysubst else Map.empty[kiv.expr.TyOv, kiv.expr.Type]
   val termlist = RuleIO.parse_instances(input)(Parse.parse_insttypedexprlist(_, vartypes, Some(inittysu),
                                   defvars, csig, vars))
   // Any mismatch is rejected, too many terms as well as too few.
   if(termlist.size != vars.size) {
     val s1 = "Expected " + vars.size + " terms, only " + termlist.size + " given"
     throw new Parsererror(s1::Nil)
   }
   val termtypes = termlist.map({
     case t => t.typ
                               })
   // None means no single type substitution fits all pairs, e.g. two variables sharing one type
   // variable given terms of different types.
   val opttysubst = kiv.expr.Acmatch.mtch_typelist(vartypes, termtypes, inittysu)
   if(opttysubst.isEmpty) {
            throw new Parsererror(Prettyprint.xformat("Types~%~{~A~^, ~}~%of terms~%~{~A~^, ~}~%are not type consistent " +
                                                     "instances of types~%~{~A~^, ~}~%of the variables~%~{~A~^, ~}~%",
                                                     termtypes, termlist,
                                                     vartypes, vars)::Nil)
   }
   val su = originalSubst(vars, termlist)
   val tysu = opttysubst.get
   // Free variables outside a non-empty defvars still give a result, but with a warning asking for
   // a second Ok to confirm.
   if(!defvars.isEmpty && !subsetp_eq(FreeVars.free_exprlist(termlist), defvars)) {
     // A selected result keeps its instantiated lhs, rest and used simplifications. Otherwise
     // origlhs is instantiated here with su and tysu, with no rest and no simplifications.
     val (selinstlhs, selrestlhs, selsimps) = if(!selected.isEmpty)
                                                (selected.get.instlhs, selected.get.restlhs, selected.get.usedsimps)
                                              else
                                                (origlhs.inst(su,tysu,true,false), None, Nil)
     (InstResult(new Instlist(su,tysu), selinstlhs, selrestlhs, selsimps),
      lformat("Warning: Variables ~A are not free in the sequent.\n                     Click Ok again to use this substitution anyway.",
                Primitive.detdifference_eq(FreeVars.free_exprlist(termlist), defvars)))
   }
   else {
     val (selinstlhs, selrestlhs, selsimps) = if(!selected.isEmpty)
                                                (selected.get.instlhs, selected.get.restlhs, selected.get.usedsimps)
                                              else
                                                (origlhs.inst(su,tysu,true,false), None, Nil)
     (InstResult(new Instlist(su,tysu), selinstlhs, selrestlhs, selsimps), "")
   }
 }
 /**
  * Only variables of originalvars that are bound in the substitution are printed, in originalvars
  * order, so extra variables never show.
  */
 def stringify(instres: InstResult) : String = {
  val su = instres.instlist.subst
  val termstrings = for(v <- originalvars; x <- su.get(v)) yield xpp(x)
  Prettyprint.xformat("~{~A~^, ~}", termstrings)
 }
}
