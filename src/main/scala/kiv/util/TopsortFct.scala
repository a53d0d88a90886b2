package kiv.util

import kiv.spec.ASM
import Primitive.{snds, fsts, remove}
import Basicfuns.fail
import scala.collection.mutable.HashSet
import ListFct.nodupsnds

/*******************************************************
 Topologische Sortierungen, Ordnungen, Graphen
*******************************************************/

object TopsortFct {

  // picks the edge of the cycle path that occurs least often in pali
  def mincycle[A](path: List[A], pali: List[(A,A)]): (A,A) = {

    def mincycle_h(path: List[A], minpa: (A,A), occs: Int): (A,A) = {
      if (path.tail.isEmpty) minpa
      else {
 		// Edges run from the later to the earlier path element. On ties the earlier edge is kept,
 		// since only strictly fewer occurrences replace it.
 		val newpa = (path(1), path.head)
		val newoccs = pali.count(pa => pa == newpa)
		if (newoccs < occs) mincycle_h(path.tail, newpa, newoccs)
		else mincycle_h(path.tail, minpa, occs) }
    }
    val newpa = (path(1), path.head)
    if (path.tail.isEmpty) newpa
    else mincycle_h(path.tail, newpa, pali.count(pa => pa == newpa))
  }

  // Computes topsort and returns a pair consisting of the
  // sorted list and a list of "conflict pairs", i.e.,
  //  just those arcs that would have to be removed for the
  //  relation to be acyclic.

  //   CAUTION!! Might not terminate if resolvecyclefun does not return a searched pair!

  def extexttopsort[A,B](pali: List[(A,A)], resolvecyclefun: (List[A], List[(A,A)]) => (A,A),
                         addfun:(List[A], List[B])=>List[B], abortsortp: Boolean): (List[B], List[(A,A)]) = {

    def topsort_h(pali: List[(A,A)], order: List[B], conflli: List[(A,A)]): (List[B], List[(A,A)]) = {
     if(pali.isEmpty) (order,conflli)
       else{
          val greaters = fsts(pali).toSet
	  // Pairs whose second element is never a first element point at nodes with nothing below
	  // them. If no such pair is left, every remaining pair lies on or leads into a cycle.
	  val(rest,nogreaters) = pali.partition(pa1 => greaters.contains(pa1._2))
	  if (nogreaters.isEmpty) {
            // In abort mode the unsorted remainder itself becomes the conflict list, so
            // resolvecyclefun is never called.
            if (abortsortp) (order,pali)
            else{
              val revcycle = ASM.find_cycle(List(pali.head._2,pali.head._1), pali.tail)
              val carcycle = resolvecyclefun(revcycle,pali)
              // Recursion only shrinks pali if carcycle is one of its pairs.
              topsort_h(remove(carcycle,pali), order, carcycle :: conflli) }}
	  else {
            val restset = new HashSet[A]
            for (pa <- rest) {restset += pa._1; restset += pa._2}
            // Sources whose edges all ended in this round's sinks have no pair left in rest, so
            // they must be added now or they would be lost.
            val nomore = fsts(nogreaters).filterNot(x => restset.contains(x)).distinct
            // This round's sinks go in before their finished sources. Neither set can occur in
            // rest, so each element is added only once.
            val neworder = (addfun(nomore, (addfun(nodupsnds(nogreaters),order))))
            topsort_h(rest, neworder , conflli) }
       }
      }
  topsort_h(pali,List(),List())
  }

  def exttopsort[A](pali: List[(A,A)], resolvecyclefun: (List[A], List[(A,A)]) => (A,A)): (List[A], List[(A,A)]) = {
    extexttopsort(pali,resolvecyclefun, (li1: List[A], li2: List[A])=>Primitive.append(li1,li2), false)
  }

  // prepends li to lili unless li is empty
  def consifnonempty[A](li: List[A], lili: List[List[A]]): List[List[A]] = {
   if(li.isEmpty) lili
    else li :: lili
  }


  def extwtopsort[A](pali: List[(A,A)], resolvecyclefun: (List[A], List[(A,A)]) => (A,A)): (List[List[A]], List[(A,A)]) = {
   // Each round yields up to two layers, sinks then finished sources; empty layers are dropped.
   extexttopsort(pali,resolvecyclefun,(li: List[A], lili: List[List[A]]) =>consifnonempty(li,lili),false)
  }

  // topsort of pali together with list of conflict pairs (partial order edges that must be removed for a topsort)
  def topsort[A](pali: List[(A,A)]): (List[A], List[(A,A)]) = {
  exttopsort(pali,(path:List[A],p:List[(A,A)]) => mincycle(path,p))
  }

  // topsort into a list of layers together with the conflict pairs
  def wtopsort[A](pali: List[(A,A)]): (List[List[A]], List[(A,A)]) = {
   extexttopsort(pali,(path:List[A],p:List[(A,A)]) => mincycle(path,p), (li: List[A], lili: List[List[A]]) => consifnonempty(li,lili), false)
  }

  // returns topsort and list of elements which cannot be sorted due to cycle
  def topsort_abort[A](pali: List[(A,A)]): (List[A], List[(A,A)]) = {
 extexttopsort(pali,(x:List[A],y:List[(A,A)]) => fail, (li1: List[A], li2: List[A])=>Primitive.append(li1,li2), true)
 }

 // TopSort for a list of nodes (x, prednodes) instead of pairs (x,pred)
  // returns topsort and list of elements which cannot be sorted due to cycle
  def topsort_list_abort[A](gra: List[(A,List[A])]): (List[A], List[(A,A)]) = {
    val bots = fsts(gra.filter((x: (A, List[A])) => x._2.isEmpty))
    val pali = Primitive.FlatMap((x:(A, List[A])) => x._2.map((y: A) => (x._1, y)), gra)
    val allns = Primitive.detunion(fsts(pali), snds(pali))
    // Nodes without predecessors that occur in no pair would be absent from the sort, so they are
    // appended at the end.
    val sings = Primitive.detdifference(bots, allns)
    val res = topsort_abort(pali)
    (res._1 ::: sings, res._2)
  }

} // Fct Topsort
