/*
 * Builds a variable renaming that carries a rule application from an old proof situation to a new
 * one. The renaming is two parallel lists, where the old variable at each index maps to the new
 * variable at the same index. adjust_renaming first keeps the pairs of the earlier renaming that
 * survive in both premises. It then pairs leftover premise variables that are alone of their type
 * on each side, and finally matches premise formulas modulo renaming and votes on each old
 * variable's most frequent partner. init_renaming and adjust_optren are the entry points that
 * supply the starting renaming.
 */
package kiv.proofreuse
import kiv.util.Primitive._
  
import kiv.expr._
import kiv.proof._
import kiv.rewrite.Simpllist
import kiv.util.ListFct

import scala.collection.mutable.HashMap

object AdjustRenaming {

/*Adjusts the renaming of old situation to new.
  All variables occurring free in oldseq and newseq must be in oldxovs resp newxovs. 
  Alus the free variables of oldprem must be in oldxovs (so for succedent splitting rule oldprem will usually be an oldseq.
  All free variables of oldconcl and newconcl must be in the intersection of oldxovs resp. newxovs.
  The renaming will map oldvs to corresponding newvs. In a situation like oldantv=old, oldsucv =old , newantv=old and newsucv=new
  this means that newvs==oldvs.  So we can run this for each succedent.
  Also the case for lemma application is covered. 

  The point is to process the antecedent, and admissible new vars are those not occurring in the corresponding succedent
  (with the old variable, or in the case of lemma application, corresponding new succedent) 
*/

  var verbose = true

  /**
   * Bumps the count of newx in an association list of (new variable, count) pairs, or appends newx
   * with count 1, keeping the order of existing entries; e.g. [(a,1),(b,2)] with b gives
   * [(a,1),(b,3)], and with c gives [(a,1),(b,2),(c,1)].
   */
  def addtonewvcnts(newx : Xov, newvcnts : List[(Xov,Int)]) : List[(Xov,Int)] =
  	  if (newvcnts.isEmpty) List((newx,1))
	  else if (newvcnts.head._1==newx) (newx,newvcnts.head._2+1)::newvcnts.tail
	  else newvcnts.head::addtonewvcnts(newx, newvcnts.tail)

  /**
   * Records one vote that oldx corresponds to newx by mutating hm in place; the returned hm is the
   * same map.
   */
  def addrenaming(oldx : Xov, newx : Xov, hm: HashMap[Xov, List[(Xov,Int)]]) = {
     val newvcnt = hm.getOrElse(oldx, List())
     hm(oldx) = addtonewvcnts(newx, newvcnt)
     hm
    }

  /**
   * Picks the entry with the highest count whose new variable is not in usednewvs, or None if all
   * are used. The list must be non-empty. On a tie the later entry wins only if its variable is
   * oldv itself, so keeping an unchanged name is preferred; otherwise the earlier entry wins.
   */
  def maxnewvcnt(oldv : Xov, entry : List[(Xov, Int)], usednewvs : List[Xov]) : Option[(Xov,Int)] = 
    if (entry.tail.isEmpty) if (usednewvs.contains(entry.head._1)) None else Some(entry.head)
    else {
      val opttailres = maxnewvcnt(oldv,entry.tail, usednewvs)
      if (usednewvs.contains(entry.head._1)) opttailres
      else if (opttailres.isEmpty) Some(entry.head)
      else (if (opttailres.get._2 > entry.head._2) opttailres 
            else if (opttailres.get._1==oldv) opttailres else Some(entry.head))
    }

  /**
   * Returns every unused entry that shares the highest count, in list order; e.g.
   * [(a,2),(b,2),(c,1)] gives [(a,2),(b,2)], so a result of length one means a unique winner. The
   * list must be non-empty.
   */
  def maxnewvcnts(entry : List[(Xov, Int)], usednewvs : List[Xov]) : List[(Xov,Int)] = 
    if (entry.tail.isEmpty) if (usednewvs.contains(entry.head._1)) Nil else entry
    else {
      val tailres = maxnewvcnts(entry.tail,usednewvs)
      if (usednewvs.contains(entry.head._1)) tailres
      else if (tailres.isEmpty) List(entry.head)
      else (if (tailres.head._2 > entry.head._2) tailres 
            else if (tailres.head._2 == entry.head._2) entry.head::tailres
            else List(entry.head))
    }

  /**
   * Partitions both lists by the typflex of the first old variable and recurses on the rest. A
   * type group is paired position by position only when both sides have equally many variables of
   * that type, and with trivialonly exactly one; e.g. old [x:nat] and new [u:nat, v:nat] yield no
   * pair for nat.
   */
  def find_simple_correspondences(oldxovs : List[Xov], newxovs : List[Xov], trivialonly : Boolean) : (List[Xov],List[Xov]) =
    if (oldxovs.isEmpty) (Nil,Nil)
    else {
      val oldtypflex = oldxovs.head.typflex
      val (oldxovstyp, oldxovsnontyp) = oldxovs.partition(_.typflex==oldtypflex)
      val (newxovstyp, newxovsnontyp) = newxovs.partition(_.typflex==oldtypflex)
      val res @ (restoldxovs, restnewxovs) = find_simple_correspondences(oldxovsnontyp, newxovsnontyp, trivialonly)
      val oldxovstyplen = oldxovstyp.length
      if (oldxovstyplen!=newxovstyp.length || trivialonly && oldxovstyplen != 1) res 
      else (oldxovstyp:::restoldxovs, newxovstyp:::restnewxovs)
    }

  def adjust_renaming(oldconcl : Seq, oldprem : Seq,oldxovs : List[Xov], newxovs : List[Xov],
  		      newconcl : Seq, newprem : Seq) : (List[Xov],List[Xov]) = {
    val oldconclxovs = oldconcl.free
    // Equal conclusions give the identity renaming on their free variables.
    if (oldconcl==newconcl) (oldconclxovs,oldconclxovs)
    else {
      val newconclxovs = newconcl.free
      val oldpremxovs = oldprem.free
      val newpremxovs = newprem.free
      // Variables introduced by the rule are those free in a premise but not in its conclusion.
      val addnew = detdifference_eq(newpremxovs, newconclxovs)
      val addold = detdifference_eq(oldpremxovs, oldconclxovs)
      // Keeps only those pairs of the incoming renaming whose two sides still occur in the
      // respective premises.
      val (keptoldxovs, keptnewxovs) = ListFct.Filter2((x : Xov, y : Xov) => oldpremxovs.contains(x) && newpremxovs.contains(y),oldxovs, newxovs)
      val (simpleoldxovs1, simplenewxovs1) = find_simple_correspondences(addold, addnew, true)
      val (oldxovs1, newxovs1) = (simpleoldxovs1:::keptoldxovs, simplenewxovs1:::keptnewxovs)
      // Premise variables still unmatched; if either side is exhausted, no further pairing is
      // attempted.
      val (restold1, restnew1) = (detdifference_eq(oldpremxovs, oldxovs1), detdifference_eq(newpremxovs, newxovs1))
      if (restold1.isEmpty || restnew1.isEmpty) (oldxovs1,newxovs1) 
      else {
        // Second pass over all leftovers, not only the introduced ones, again requiring a variable
        // that is alone of its type on both sides.
        val (simpleoldxovs2, simplenewxovs2) = find_simple_correspondences(restold1, restnew1, true)
        val (oldxovs2, newxovs2) = (simpleoldxovs2:::oldxovs1, simplenewxovs2:::newxovs1)
        val (restold2, restnew2) = (detdifference_eq(restold1, simpleoldxovs2), detdifference_eq(restnew1, simplenewxovs2))
        if (restold2.isEmpty || restnew2.isEmpty) (oldxovs2, newxovs2)
        else {
          // Only premise formulas that mention a still-unmatched variable take part in the
          // matching below.
          val oldpremant = oldprem.ant.flatMap(x => {
               val xv = x.free; if (disjoint_eq(xv,restold2)) None else Some(x,xv,xv.length)})
          val oldpremsuc = oldprem.suc.flatMap(x => {
               val xv = x.free; if (disjoint_eq(xv,restold2)) None else Some(x,xv,xv.length)})
          val newpremant = newprem.ant.flatMap(x => {
               val xv = x.free; if (disjoint_eq(xv,restnew2)) None else Some(x,xv,xv.length)})
          val newpremsuc = newprem.suc.flatMap(x => {
               val xv = x.free; if (disjoint_eq(xv,restnew2)) None else Some(x,xv,xv.length)})
          val hm = new HashMap[Xov, List[(Xov,Int)]]()
   
          val leneq = oldpremant.length==newpremant.length
          val initren = oldxovs2.zip(newxovs2)
   
          // Every old antecedent formula is compared with every new one under the renaming so far.
          // Each successful match casts a vote for the new variable at the same position as each
          // still-unmatched old variable.
          for ((oldphi,oldphivs,_) <- oldpremant; (newphi,newphivs,_) <- newpremant) {
            oldphi.equal_mod_renaming(newphi, Simpllist.null_acilist, initren)  match {
              case None =>
              case Some(((oldvs,newvs), _)) =>
                oldvs.foreach (oldv => { indexOf_eq(restold2, oldv); if (restold2.contains(oldv)) addrenaming(oldv, newvs(indexOf_eq(oldvs, oldv)),hm) })
            }
          }
          // Same voting for succedent formulas; antecedent formulas are never matched against
          // succedent ones.
          for ((oldphi,oldphivs,_) <- oldpremsuc; (newphi,newphivs,_) <- newpremsuc) {
            oldphi.equal_mod_renaming(newphi, Simpllist.null_acilist, initren) match {
              case None =>
              case Some(((oldvs,newvs), _)) =>
                oldvs.foreach (oldv => { indexOf_eq(restold2, oldv); if (restold2.contains(oldv)) addrenaming(oldv, newvs(indexOf_eq(oldvs, oldv)),hm) })
            }
          }
   
          var moldvs : List[Xov] = Nil
          var mnewvs : List[Xov] = Nil
          // first take the old variables with a unique most frequent new variable
          for ((oldv, newvcnts) <- hm) {
            val mnewvcnts = maxnewvcnts(newvcnts, mnewvs)
            // A unique winner is pushed onto mnewvs at once, so later old variables cannot choose
            // the same new variable.
            if (mnewvcnts.length == 1) {
              moldvs = oldv::moldvs
              mnewvs = mnewvcnts.head._1::mnewvs
              hm -= oldv
              }
            }
          // Remaining old variables take their best unused candidate, preferring their own name on
          // ties. An old variable whose candidates are all taken stays unmapped.
          for ((oldv, newvcnts) <- hm) {
            val opt_newvcnt = maxnewvcnt(oldv, newvcnts, mnewvs)
            if (!opt_newvcnt.isEmpty) {
              moldvs = oldv::moldvs
              mnewvs = opt_newvcnt.get._1::mnewvs
              }
          }
          (moldvs:::oldxovs2,mnewvs:::newxovs2)
        }
      }
    }
  }

  def init_renaming(oldseq : Seq, newseq : Seq) = {
    // Starts from the free variables of the formulas common to both sequents (antecedent with
    // antecedent, succedent with succedent), mapped to themselves. Each sequent serves as both its
    // own conclusion and premise.
    val intersectvars = (Seq(detintersection(oldseq.ant,newseq.ant),detintersection(oldseq.suc,newseq.suc))).free
    val ren = adjust_renaming(oldseq, oldseq, intersectvars, intersectvars, newseq, newseq)
    if (verbose!=true) ren 
    else { ListFct.Filter2((x : Xov, y : Xov) => x!=y,ren._1, ren._2);ren}
  }

  def adjust_optren(oldcncl : Seq, oldprm : Seq, old_optren : Option[(List[Xov],List[Xov])], 
      		    newcncl : Seq, newprm : Seq) : Option[(List[Xov], List[Xov])] =
    // Without a previous renaming, none is produced.
    old_optren match {
      case Some((oldxovs, newxovs)) =>
        val newren = adjust_renaming(oldcncl, oldprm, oldxovs, newxovs, newcncl, newprm)
        if (verbose!=true || old_optren.get==newren) Some(newren) 
        else { 
         ListFct.Filter2((x : Xov, y : Xov) => x!=y,newren._1, newren._2)
         Some(newren)
       }
     case None => None
     }

}
