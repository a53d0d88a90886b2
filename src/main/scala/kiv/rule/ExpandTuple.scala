/*
 * Splits an equation between two tuple constructors, wherever it occurs in a sequent, into an
 * equation over their components. The test functions report whether such an equation is among the
 * sequent's atomic expressions. The rule without an argument picks the equation, asking the user
 * if there are several, and hands it to the argument form, which rewrites the sequent into a
 * single premise.
 */
package kiv.rule

import kiv.expr._
import kiv.proof._
import kiv.util.Basicfuns._
import kiv.rewrite.Simpllist._
import kiv.kivstate.Devinfo

object ExpandTuple {

  def expand_tuple_test(seq: Seq, info: Goalinfo, devinfo : Devinfo) : Testresult = {
    val atxprs = seq.atexprs_of_seq(true)
    if(atxprs.exists(_.is_tupleeq)) Oktestres else Notestres
  }

  def expand_tuple_test_arg(seq: Seq, info: Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    // The given formula must be a tuple equation and also one of the sequent's atomic expressions.
    if(arg.thefma.is_tupleeq && seq.atexprs_of_seq(true).contains(arg.thefma)) Oktestres else Notestres

  def expand_tuple_rule(seq: Seq, info: Goalinfo, testres: Testresult, devinfo : Devinfo) : Ruleresult = {
    val tupeqs = seq.atexprs_of_seq(true).filter(_.is_tupleeq)
    // fail is thrown when no tuple equation exists, and a button dialog appears only when there
    // are two or more.
    val tupeq = if(tupeqs.isEmpty) throw fail 
                else if(!tupeqs.tail.isEmpty) {
		  val expand_strings = kiv.gui.IOFunctions.format_buttons(tupeqs)
		  val titlestring = "Select the tuple to expand."
		  val (pos, _) = kiv.gui.OutputFunctions.print_buttonlist("Expand Tuple",
									    titlestring, 
									    expand_strings) 
		  // The chosen position is one-based, hence the minus one.
		  tupeqs(pos - 1)
                }
		else tupeqs.head
    expand_tuple_rule_arg(seq,info,testres,devinfo,Fmaarg(tupeq))
  }

  def expand_tuple_rule_arg(seq: Seq, info: Goalinfo, testres: Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val tupeq = arg.thefma
    // The replacement is built from the argument lists of both tuple constructors.
    val (coneq) = Exprfuns.mk_con_equation(tupeq.term1.termlist,tupeq.term2.termlist)
    // Every occurrence is replaced, inside programs too, on both sides of the sequent; only the
    // substituted formula from each result pair is kept.
    val prem = Seq(
      seq.ant.map( _.subst_term_even_in_prog(tupeq,coneq,null_acilist)._1 ),
      seq.suc.map( _.subst_term_even_in_prog(tupeq,coneq,null_acilist)._1 ))
    val tree = TreeConstrs.mkvtree(seq,List(prem),Text("expand tuple"))
    Ruleresult("expand tuple", tree, Refineredtype, arg, Emptyrestarg, testres)
  }

}
