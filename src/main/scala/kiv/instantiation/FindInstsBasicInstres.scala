/*
 * Keeps ranked, bounded lists of instantiation results, where a result's quality is the sum_values
 * of its unmatched formulas and lower is better. combine_fma_res and combine_res merge results
 * from separate formulas. The insert methods thread one candidate into an ordered list, and resno
 * counts the slots still free. insert_result and insert_cl_result poll DialogFct.checkInterrupted
 * at each step.
 */
package kiv.instantiation

import kiv.expr.Xov
import kiv.util.Basicfuns
import kiv.util.Primitive._
import kiv.gui.DialogFct
import kiv.instantiation.FindInstsBasic._

trait FindInstsBasicInstres { this : Instres => 
  
  def substresclosingp = substrescompletep && substresperfectp
  
  /**
   * Merges both instantiation lists and joins their unmatched formulas. It fails when the joint
   * value reaches border and the merged variables are not exactly vars. The result is perfect only
   * if both inputs are.
   */
  def combine_fma_res(vars: List[Xov], res2:Instres, border: Int): Instres = {
    val instl1 = instreslist
    val instl2 = res2.instreslist
    val newinstl = melt_instl(instl1, instl2)
    val notmatched = notmatchedfmas::: res2.notmatchedfmas
    if (sum_values(notmatched) >= border &&
      !set_equal_eq(vars, newinstl.instvarlist)) Basicfuns.fail
    else Instres(notmatched, newinstl,
      substresperfectp && res2.substresperfectp, false)
  }
    
  def equal_instl(subres2 : Instres) = 
    instreslist == subres2.instreslist

  /**
   * Sorted insertion: the new result goes before the first strictly worse entry, ties go after it,
   * and the list is cut to resno. Example: values [2,5] with resno 2 and a new value of 3 give
   * [2,3].
   */
  def insert_fma_result(oldresults: List[Instres], resno : Int) : List[Instres] = 
     oldresults match {
     case _ if resno == 0 => List()
     case List() => 
        List(this)
     case _ if sum_values(notmatchedfmas) < sum_values(oldresults.head.notmatchedfmas) =>
       this::oldresults.take(resno-1)
     case _ => oldresults.head::insert_fma_result(oldresults.tail, resno-1)
  }											      

  
  /**
   * If both results are perfect or neither is, the shorter unmatched list is kept, and on a tie
   * the second one; otherwise the perfect side's list is kept.
   */
  def combine_res(res2:Instres) : Instres =  {
     val (instl1, instl2) = (instreslist, res2.instreslist)
     val newinstl = melt_instl(instl1, instl2)
     val (notmatched1, notmatched2) = (notmatchedfmas, res2.notmatchedfmas)
     Instres(if (substresperfectp && res2.substresperfectp ||
                 (!substresperfectp && !res2.substresperfectp)) 
               if (notmatched1.length < notmatched2.length) notmatched1
               else notmatched2
             else if (substresperfectp) notmatched1
             else notmatched2,											       
             newinstl, substresperfectp || res2.substresperfectp, false)
  }

  def insert_result(oldresults: List[Instres], resno : Int) : List[Instres] = 
     oldresults match {
     case _ if resno == 0 => List()
     case _ => {DialogFct.checkInterrupted()
     oldresults match {
     case List() => List(this)
     case _ => {val (sv_new, sv_old) = (sum_values(notmatchedfmas), sum_values(oldresults.head.notmatchedfmas))
     // a lower value wins; on equal values the larger substitution wins
     if (sv_new < sv_old || (sv_new == sv_old && oldresults.head.instreslist.subst.size < instreslist.subst.size))
       // Copies of this instantiation further down are dropped before truncating, so the list
       // holds no duplicates.
       this::oldresults.filterNot(oldres => oldres.equal_instl(this)).take(resno - 1)
     else if (equal_instl(oldresults.head)) oldresults
     else oldresults.head::insert_result(oldresults.tail, resno-1)}}}}
     
  /**
   * A result whose instantiated variables do not include all of vars leaves the list untouched. If
   * it has no unmatched formulas and is perfect, it replaces the whole list; the rest of the list
   * is handled by insert_result.
   */
  def insert_cl_result(oldresults: List[Instres], resno : Int, vars : List[Xov]) : List[Instres]=
     oldresults match {
     case _ if resno == 0 => List()
     case _ => {DialogFct.checkInterrupted()
        if (!subsetp_eq(vars, instreslist.instvarlist)) oldresults
        else oldresults match {
     case List() => List(this)
     case _ if sum_values(notmatchedfmas) < sum_values(oldresults.head.notmatchedfmas) =>
        this ::oldresults.filterNot(oldres => oldres.equal_instl(this)).take(resno-1)
     case _ if notmatchedfmas.isEmpty && substresperfectp => List(this)
     case _ if equal_instl(oldresults.head) => oldresults
     case _ => oldresults.head::insert_result(oldresults.tail, resno-1)}}}
}
