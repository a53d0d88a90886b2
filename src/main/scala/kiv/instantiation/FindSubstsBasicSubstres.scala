/*
 * Mirrors the instantiation-result ranking for substitution results, whose lists are held as
 * parallel suvarlist and sutermlist. Quality is the sum_values of the unmatched formulas, and
 * lower is better. Merging goes through melt_substl, and equality through equal_substlp. The
 * insert methods keep a list bounded by resno, and insert_result and insert_cl_result poll
 * DialogFct.checkInterrupted on each recursive step.
 */
package kiv.instantiation

import kiv.expr.Xov
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.gui.DialogFct
import kiv.instantiation.FindSubstsBasic._
import kiv.instantiation.FindInstsBasic._

trait FindSubstsBasicSubstres { this : Substres => 
  
  def substresclosingp = substrescompletep && substresperfectp
		
  /**
   * Melts both substitutions and joins their unmatched formulas. It fails once the joint value
   * reaches border while the merged variables are not exactly vars. The result is perfect only
   * when both inputs are perfect.
   */
  def combine_fma_res(vars: List[Xov], res2: Substres, border: Int): Substres = {
    val substl1 = substreslist
    val substl2 = res2.substreslist
    val newsubstl = melt_substl(substl1.suvarlist, substl1.sutermlist,substl2.suvarlist, substl2.sutermlist)
    val notmatched = notmatchedfmas::: res2.notmatchedfmas
    if (sum_values(notmatched) >= border && !set_equal_eq(vars, newsubstl.suvarlist))
        fail
    else Substres(notmatched, newsubstl,
      substresperfectp && res2.substresperfectp, false)}

  def equal_substl(subres2 : Substres) = 
	  substreslist.equal_substlp(subres2.substreslist)

  /**
   * The new result is placed before the first entry with a strictly higher value, equal values
   * stay ahead of it, and the output is cut to resno entries.
   */
  def insert_fma_result(oldresults: List[Substres], resno : Int) : List[Substres] = 
	  oldresults match{
    case _ if (resno==0) => List()
    case List() => 
	  List(this)
    case _ if sum_values(notmatchedfmas)<sum_values(oldresults.head.notmatchedfmas) =>
      this::oldresults.take(resno-1)
    case _ => oldresults.head::insert_fma_result(oldresults.tail,resno-1)
  } 											      

  /**
   * When both results are perfect or both are imperfect, the shorter unmatched list wins, and on
   * equal length the second one; otherwise the perfect result's list is used. The merged result
   * counts as perfect if either input is.
   */
  def combine_res(res2:Substres) : Substres =  {
    val (substl1, substl2) = (substreslist, res2.substreslist)
    val newsubstl = melt_substl(substl1.suvarlist,substl1.sutermlist,substl2.suvarlist,substl2.sutermlist)
    val (notmatched1,notmatched2) = (notmatchedfmas,res2.notmatchedfmas)
    Substres(if (substresperfectp && res2.substresperfectp 
                 ||
                 !substresperfectp && !res2.substresperfectp) 
    if (notmatched1.length<notmatched2.length) notmatched1
    else notmatched2
    else if (substresperfectp) notmatched1
    else notmatched2,											       
    newsubstl,substresperfectp||res2.substresperfectp,false)
  }

  def insert_result(oldresults: List[Substres], resno : Int) : List[Substres] = 
    oldresults match{
    case _ if (resno==0) => List()
    case _ => 
      DialogFct.checkInterrupted()
      oldresults match{
      case List() => List(this)
      case _ =>{val (sv_new,sv_old) = (sum_values(notmatchedfmas),sum_values(oldresults.head.notmatchedfmas))
        // a lower value wins; on equal values the longer substitution wins
        if (sv_new<sv_old
            ||
            sv_new==sv_old&&oldresults.head.substreslist.suvarlist.length<substreslist.suvarlist.length)
          // Entries equal to the new substitution are removed before truncating to resno - 1.
          this::oldresults.filterNot(oldres => oldres.equal_substl(this)).take(resno-1)
        else if(equal_substl(oldresults.head)) oldresults
        else oldresults.head::insert_result(oldresults.tail,resno-1)
      }}}
  
  /**
   * The result is ignored unless its substitution covers every variable in vars. A perfect result
   * with no unmatched formulas discards all others; otherwise later positions are delegated to
   * insert_result.
   */
  def insert_cl_result(oldresults: List[Substres], resno : Int,vars : List[Xov]) : List[Substres]=
    oldresults match{
    case _ if (resno==0) => List()
    case _ => 
      DialogFct.checkInterrupted()
      if (!subsetp_eq(vars,substreslist.suvarlist)) oldresults
      else {
        oldresults match{
        case List() => List(this)
        case _ if sum_values(notmatchedfmas)<sum_values(oldresults.head.notmatchedfmas) =>
          this::oldresults.filterNot(oldres => oldres.equal_substl(this)).take(resno-1)
        // This check runs only after the strictly-better check above has failed.
        case _ if (notmatchedfmas==List()&&substresperfectp) => List(this)
        case _ if(equal_substl(oldresults.head)) => oldresults
        case _ => oldresults.head::insert_result(oldresults.tail,resno-1)}}}
}
