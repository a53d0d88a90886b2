package kiv.communication

import kiv.expr.{Expr,FreeVars,Xov}
import kiv.instantiation.Substlist
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.rule.RuleIO
import kiv.signature.Currentsig
import kiv.util.{Parsererror, Primitive}

/**
* This is a validator for a substlist that corresponds to originalvars.
* The former, on which validate operates, is a superset of the latter
* */
class SubstlistValidator(val originalvars: List[Xov], val defvars: List[Xov], val csig: Currentsig,
                         optframes: Option[(List[Xov], List[Xov])] = None)
 extends InputValidator[Substlist] {

 /**
  * Takes, for each original variable, the term at its position in vars, so vars must contain every
  * original variable. Extra entries of vars are dropped from the result.
  */
 def originalSubstitution(vars: List[Xov], termlist: List[Expr]) : Substlist = {
   val originaltermlist = for(v <- originalvars) yield {
     val index = Primitive.indexOf_eq(vars, v)
     termlist(index)
   }
   new Substlist(originalvars, originaltermlist)
 }

 override def validate(input : String, selected: Option[Substlist]) : (Substlist, String) = {
   val vars = RuleIO.sortedSubstitutionVariables(originalvars, selected)
   if (input == "")
     throw new Parsererror("Empty input"::Nil)
   // The input is parsed as one list, each term typed by the variable at the same position in vars
   // (or the variable x that x := t names, the terms then in the order of vars).
   val termlist = RuleIO.parse_instances(input)(Parse.parse_typedexprlist(_,
                                   vars.map({case v => v.typ}),
                                   defvars, csig, vars))
   // Rejects both too few and too many terms, so vars and termlist can be paired by position.
   if(termlist.size != vars.size) {
     val s1 = "Expected " + vars.size + " terms, only " + termlist.size + " given"
     throw new Parsererror(s1::Nil)
   }

   optframes match {
     case Some((lemvs, goalvs)) => {
        // A lemma frame variable must be substituted by a goal frame variable. The offending lemma
        // variables are reported.
        val illegalvars = Primitive.fsts(vars zip termlist filter ({
          case (x, y) => lemvs.contains (x) && !goalvs.contains (y)
        }))
        if(!illegalvars.isEmpty)
          throw Parsererror(Prettyprint.xformat("Frame variables ~{~A~^, ~} are not substituted with frame variable of the goal",illegalvars))
     }
     case None =>
   }

   // Free variables outside defvars only warn; the same substitution is returned in both branches.
   if(!defvars.isEmpty && !Primitive.subsetp_eq(FreeVars.free_exprlist(termlist), defvars))
     (originalSubstitution(vars, termlist), Prettyprint.lformat("Warning: Variables ~A are not free in the sequent.\n                     Click Ok again to use this substitution anyway.",
                                                   Primitive.detdifference_eq(FreeVars.free_exprlist(termlist), defvars)))
   else
     (originalSubstitution(vars, termlist), "")
 }
 def stringify(substlist: Substlist) : String = {
  // tail.init drops the first and last printed characters, matching the brackets validate adds
  // around the input.
  Prettyprint.xpp(substlist.sutermlist).tail.init
 }
}
