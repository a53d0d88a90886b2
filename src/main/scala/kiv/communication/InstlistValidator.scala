/*
 * Reads a list of terms and builds an Instlist for the instance variables. The steps run in order:
 * fix the variable order, parse typed terms, check the count, match types, then pair variables
 * with terms by position. stringify prints the bound terms of originalvars.
 */
package kiv.communication

import kiv.expr.Acmatch.mtch_typelist
import kiv.expr.{Expr,FreeVars,Xov}
import kiv.instantiation.Instlist
import kiv.parser.Parse
import kiv.printer.Prettyprint.{lformat, xformat, xpp}
import kiv.rule.RuleIO
import kiv.signature.Currentsig
import kiv.util.{Parsererror, Primitive}
import Primitive.subsetp_eq

/**
* This is a validator for an instlist that corresponds to originalvars.
* The former, on which validate operates, is a superset of the latter
* */
class InstlistValidator(val originalvars: List[Xov], val defvars: List[Xov],
                         val csig: Currentsig)
 extends InputValidator[Instlist] {
 def originalSubst(vars: List[Xov], termlist: List[Expr]) : Map[Xov,Expr] = {
   (vars zip termlist).toMap
 }
 /**
  * Throws a Parsererror on empty input, a wrong term count or inconsistent types. Free variables
  * outside defvars only add a warning.
  */
 override def validate(input : String, selected: Option[Instlist]) : (Instlist, String) = {
   val vars = RuleIO.sortedInstanceVariables(originalvars, selected)
   if (input == "")
     throw new Parsererror("Empty input"::Nil)
   val vartypes = vars.map({case v => v.typ})
   // A selected Instlist's type substitution seeds parsing and matching, so its type choices are
   // taken into account.
   val inittysu = if(!selected.isEmpty) selected.get.tysubst else Map.empty[kiv.expr.TyOv, kiv.expr.Type]
   val termlist = RuleIO.parse_instances(input)(Parse.parse_insttypedexprlist(_, vartypes, Some(inittysu),
                                   defvars, csig, vars))
   if(termlist.size != vars.size) {
     val s1 = "Expected " + vars.size + " terms, only " + termlist.size + " given"
     throw new Parsererror(s1::Nil)
   }
   val termtypes = termlist.map({
     case t => t.typ
                               })
   // Each term type must be an instance of its variable's type under one shared substitution, or
   // the input is rejected with a listing of both.
   val opttysubst = mtch_typelist(vartypes, termtypes, inittysu)
   if(opttysubst.isEmpty) {
            throw new Parsererror(xformat("Types~%~{~A~^, ~}~%of terms~%~{~A~^, ~}~%are not type consistent " +
                                                     "instances of types~%~{~A~^, ~}~%of the variables~%~{~A~^, ~}~%",
                                                     termtypes, termlist,
                                                     vartypes, vars)::Nil)
   }
   
   // The warning asks the user to press Ok again. The same Instlist is returned in both branches.
   if(!defvars.isEmpty && !subsetp_eq(FreeVars.free_exprlist(termlist), defvars))
     (new Instlist(originalSubst(vars, termlist), opttysubst.get), lformat("Warning: Variables ~A are not free in the sequent.\n                     Click Ok again to use this substitution anyway.",
                                                   Primitive.detdifference_eq(FreeVars.free_exprlist(termlist), defvars)))
   else
     (new Instlist(originalSubst(vars, termlist), opttysubst.get), "")
 }
 /**
  * Variables of originalvars without a binding are skipped, and the terms are joined with commas.
  */
 def stringify(instlist: Instlist) : String = {
  val su = instlist.subst
  val termstrings = for(v <- originalvars; x <- su.get(v)) yield xpp(x)
  xformat("~{~A~^, ~}", termstrings)
 }
}
