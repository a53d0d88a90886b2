/*
 * Builds an operator precedence and a layered sort order for the SPASS prover from a specification
 * and its lemma bases. gen_ordering_new splits the spec, prefixes the lemma names of the
 * sub-bases, collects simplifier rules and the top and axiom signatures, and hands them to
 * gen_ordering_spass_new. That function turns rewrite equations into operator pairs via
 * firstdiffops and adds pairs ranking top-signature operators over the axiom-signature ones. It
 * then topologically sorts all pairs with extwtopsort, breaking cycles through resolve_confl. The
 * remaining helpers reorder operators by sort and arity, or compare terms by operator precedence.
 */
package kiv.util

import kiv.expr._
import kiv.spec.Spec
import kiv.proof.Seq
import kiv.signature._
import kiv.lemmabase._
import kiv.util.Basicfuns
import kiv.printer.Prettyprint._
import ListFct._
import Primitive._
import TopsortFct._
import GlobalSig.bool_sort
import Basicfuns._
import StringFct._
import MoreStringFct._
import scala.annotation.tailrec

object Provers {

/*** 1. Generate ordering for SPASS ***/

def thearity(aspecop : NumOp) = 
  // Constants have arity 0, and functions and predicates the number of their argument types; any
  // other kind of operator is reported as an error.
  if (aspecop.constp) 0 
  else if (aspecop.fctp) aspecop.argtypes.length 
  else if (aspecop.prdp) aspecop.argtypes.length 
  else print_error_anyfail ("Unknown specop in thearity")

/**
 * Returns the sort of the operator's type that comes earliest in sort_order; posfail fails for a
 * sort that is not listed.
 */
def maxso (aspecop : NumOp, sort_order : List[TyCo]) = {
   val soli = aspecop.typ.sorts_of_type
   // If the comparison fails, the fallbacks check x first, so an undefined y is named only when x
   // itself was found.
   soli.tail.foldLeft (soli.head) ((x,y) => orl (
                                    if (posfail(x, sort_order) > posfail(y, sort_order)) y 
                                    else x, 
                                    { posfail(x, sort_order)
                                      print_error_anyfail (lformat ("Undefined sort ~A in maxso", y)) },    
                                    print_error_anyfail (lformat ("Undefined sort ~A in maxso", x))))
}

/**
 * Yields false when fpa has no entry in ali, because the lookup failure falls through to the
 * second alternative.
 */
def pair_in_assocli[A,B] (fpa : A, spa : B, ali : List[(A, List[B])]) = 
  orl (assocsnd(fpa, ali).contains(spa),
       false)

/**
 * Inserts the operators of tord one by one into an accumulated list and reverses the result at the
 * end.
 */
def optimize_order (tord : List[NumOp], 
                    pord : List[(NumOp,List[NumOp])], pord2 : List[(NumOp,List[NumOp])], 
                    sort_order : List[TyCo]) = {
   // Walks the list and moves el past each element tel that it may follow, placing el in front of
   // the first tel that it may not.
   def insert_torder (tord : List[NumOp], el : NumOp) : List[NumOp] = {
     if (tord == Nil) List (el)
     else {
       val tel = tord.head
       val s_el = maxso(el, sort_order)
       val s_tel = maxso (tel, sort_order)
       // Adding 1 to both indexOf results leaves the comparison unchanged, and a sort that is
       // absent gets index -1. el passes tel when no pord or pord2 entry goes from tel to el, el's
       // sort is not later than tel's, and either pord2 lists tel under el, tel's sort is strictly
       // later, or el has the higher arity.
       if (!pair_in_assocli(tel, el, pord) && !pair_in_assocli(tel, el, pord2) &&
           sort_order.indexOf(s_el) + 1 <= sort_order.indexOf(s_tel) + 1 &&
           (pair_in_assocli (el, tel, pord2) || 
            sort_order.indexOf(s_tel) + 1 > sort_order.indexOf(s_el) + 1 ||
            thearity(el) > thearity(tel)))
          tel :: (insert_torder (tord.tail, el))
       else el::tord
     }
   }
   ((tord.foldLeft (Nil : List[NumOp])) (insert_torder)).reverse
}

@tailrec
def firstdiffops (te1 : Expr, te2 : Expr) : (NumOp,NumOp) = 
  // Fails unless each term is a constant or an application of a named operator.
  if (! te1.fcttermp || ! te1.fct.opp) 
    if (!te1.constp) fail 
    else if (te2.fcttermp && te2.fct.opp) 
      (te1.rawop,te2.fct.rawop)
    else if (!te2.constp) fail 
    else (te1.rawop,te2.rawop) 
  else {
    val fc1 = te1.fct
    if (te2.constp) (fc1.rawop,te2.rawop) 
    else if (! te2.fcttermp || ! te2.fct.opp) fail
    else if (fc1 != te2.fct) (fc1.rawop,te2.fct.rawop) 
    else {
      // Pairs the arguments of the two applications of the same function and drops the equal
      // pairs, then descends into the first pair that differs.
      val subte1_subte2 = Map2 ((x: Expr, y: Expr) => (x,y), te1.termlist, te2.termlist) filterNot (pa => pa._1 == pa._2)
      firstdiffops (subte1_subte2.head._1, subte1_subte2.head._2)
    }
  }

/**
 * Follows the cycle li, with el as the predecessor, for as long as allpas contains (next, el), and
 * returns the first such pair found only in pali; an exhausted list fails.
 */
@tailrec
def resolve_confl_h[A] (el : A, li : List[A], allpas : List[(A,A)], pali : List[(A,A)]) : (A,A) = 
  if (li==Nil) fail
  else if (allpas.contains((li.head, el))) 
    resolve_confl_h (li.head, li.tail, allpas, pali)
  else if (pali.contains((li.head, el))) 
    (li.head,el)
  else 
    print_error_anyfail("resolvconfl-h: strange situation (continuing with default)")

/**
 * If walking the cycle fails, mincycle chooses the pair instead.
 */
def resolve_confl[A] (li : List[A], pali : List[(A,A)], allpas : List[(A,A)]) =  
  orl (resolve_confl_h (li.head, li.tail, allpas, pali),
       mincycle (li, pali))

/**
 * Groups pairs by their first component, e.g. (a,b),(a,c),(d,e) gives (d,[e]) before (a,[c,b] via
 * adjoin); a key that is new is prepended.
 */
def pali_to_assocli[A,B] (pali : List[(A,B)]) = {
  def pali2ali1 (res : List[(A,List[B])], pa : (A,B)) : List[(A,List[B])] = {
    val fpa = pa._1
    orl({ val succs = assocsnd (fpa, res) 
          set_assoc(fpa, adjoin(pa._2, succs), res) },
        (fpa, List(pa._2)) :: res 
      )
  }  
  pali.foldLeft (Nil : List[(A,List[B])]) (pali2ali1) 
}

def gen_ordering_spass_new (simprules : List[Seq], topsigs : List[Signature], 
                            axsigs : List[Signature], spsorts : List[TyCo]) : 
                           (List[List[NumOp]],List[List[TyCo]]) = {
  /* rewfmas are those formulas that have been added via simplifier rules, special case: there could be
     an implication at the beginning, in this case use the consequence of the implication */
  val rewfmas = mapremove(
    (sr: Seq) => {if (sr.is_weak_rewrite_seq) sr.suc.head else fail},simprules)
  // For a conditional rule the equation is the conclusion of the implication.
  val reweqs = rewfmas map 
   (phi => {if (phi.impp) phi.fma2 else phi})
  val reweqs1 = reweqs filter 
   (x => (x.term2.constp || x.term2.fcttermp))
  // Drops equations whose right side is a subterm of the left side, along with non-term right
  // sides filtered just above.
  val reweqs2 = reweqs1 filterNot 
   (x => x.term2 weak_subtermp x.term1) 
  // mapremove drops the equations where firstdiffops fails, for example on variables.
  val rewpas0a = mapremove ((x: Expr) => firstdiffops (x.term1, x.term2), reweqs2)
  val rewpas0 = rewpas0a filter (x => (x._1.opp && x._2.opp))
  // Equality and if-then-else operators get no precedence.
  val rewpas = rewpas0 filterNot (pa => (pa._1.eqopp) || (pa._1.iteopp) || (pa._2.eqopp) || (pa._2.iteopp))
   
  /* specpas is lowerop <= higherop */ 
  val specpas = FlatMap2 ((topsig: Signature, axsig: Signature) => {   
    // Pairs each top-signature operator with every axiom operator that is not itself in the top
    // signature.
    val higherfcts = topsig.opsofsig
    val all_lowerfcts = axsig.opsofsig
    val lowerfcts = detdifference_eq (all_lowerfcts, higherfcts)
    FlatMap ((hfct : Op) => 
              mapremove ((lfct : Op) => if (hfct==lfct) fail else (hfct,lfct), 
                         lowerfcts), 
             higherfcts)},
           topsigs, axsigs) 

  val spas = FlatMap2 ((topsig: Signature, axsig: Signature) => {
    val lowersos = axsig.sortlist
    val highersos = topsig.sortlist 
    FlatMap ((hso : TyCo) => 
                mapremove ((lso : TyCo) => if (hso==lso) fail else (hso,lso), 
                           lowersos), 
             highersos)},
          topsigs, axsigs)
   // Sort layers come from top-sort pairs, and sorts in neither list, along with bool, form a
   // final layer.
   val sort_order0 = wtopsort (spas)._1

   val rest_sorts = detdifference_eq (spsorts :+ bool_sort, sort_order0.flatten)
   val sort_order = sort_order0 :+ rest_sorts
   val allpas = rewpas ++ specpas 
   // extwtopsort calls resolve_confl with each cycle it meets, and resolve_confl prefers to give
   // up a pair that occurs only among the pairs being sorted.
   val (totalorder, conflicts) = extwtopsort (allpas, ((li : List[NumOp], pali : List[(NumOp,NumOp)]) => resolve_confl (li, pali, allpas)))
   // Only dropped pairs that were real rewrite or signature pairs produce a warning.
   val realconfls = detintersection (conflicts,allpas)  
   if (realconfls != Nil) 
      println (lformat("Warning: Conflicting entries ~A when generating ordering.",realconfls))
   (totalorder, sort_order)
 }

/**
 * Each lemma is renamed to prefix, an underscore, and the ascii form of its old name.
 */
def add_prefix_to_lemmas (linfos : List[Lemmainfo0], prefix : String) : List[Lemmainfo0] = 
 linfos map 
  (linfo => { linfo.copy (concat(prefix::"_"::MoreStringFct.string_to_asciistring (linfo.lemmaname) :: Nil)) } )

def gen_ordering_new(specname : String, sp : Spec, base : Lemmabase, 
                     subbases : List[Speclemmabase], spsorts : List[TyCo]) = {
  val swais = sp.splitspec(specname, base, subbases, false)
  val topsigs = swais map (_.swai_topsig)
  val axsigs = swais map (_.swai_axsig)
  /* add prefixes to lemmas. for lemmabase x_y_... add prefix x_y */
  // not only base:lemmabase, but also subbases:speclemmabase have to be treated.
  // for each element of subbases, the base has to be treated.
  val allsublinfos = subbases flatMap 
       (x => { val instlbs = x.speclbbases
               val specname = string_to_asciistring (x.speclbname)
               instlbs flatMap 
                (y => { val instname = string_to_asciistring (y.instlbname)
                        val name12 = concat (specname::"_"::instname::Nil)
                        add_prefix_to_lemmas (y.instlbbase.theseqlemmas, name12) })  }) 

  // Sub-base lemmas add their simp rules, while only local simp rules are taken from the main
  // base.
  val sirus = mapremove ((linfo: Lemmainfo0) => if (linfo.is_simprule) linfo.thelemma else fail, allsublinfos) 
  val lsirus = mapremove ((linfo: Lemmainfo0) => if (linfo.is_localsimprule) linfo.thelemma else fail, base.theseqlemmas)  
 
  // Signatures of the instance bases are appended after the ones from splitting the spec.
  val alltopsigs = topsigs ++ (FlatMap ((splb: Speclemmabase) => FlatMap ((_: Instlemmabase).instlbtopsigs, splb.speclbbases), subbases))
  val allaxsigs = axsigs ++ (FlatMap ((splb: Speclemmabase) => FlatMap ((_: Instlemmabase).instlbaxsigs, splb.speclbbases), subbases))
  val simprules = lsirus ++ sirus
  gen_ordering_spass_new (simprules, alltopsigs, allaxsigs, spsorts)
}

def less(op1 : Op, op2: Op) : Boolean = ???
/**
 * For equal heads the argument lists are compared; otherwise the side with the lower head is
 * compared against the other side's arguments.
 */
def less (ter1 : Expr, ter2 : Expr) : Boolean = {
  (ter1, ter2) match {
    case (Ap(fc1, ters1), Ap(fc2, ters2)) => {
       if (fc1==fc2)
         less(ters1, ters2)
       else if (less(fc2, fc1))
         less (ters1, List(ter2)) 
       else
         less (List(ter1), ters2)
    }
    case _ => ???
  }
} 
/**
 * Multiset-style comparison after removing common elements; e.g. [a,b] vs [a,c] reduces to
 * less(b,c), and an empty diff12 with a non-empty diff21 yields true.
 */
def less (ters1 : List[Expr], ters2 : List[Expr]) : Boolean = {
  val diff12 = detdifference (ters1, ters2) 
  val diff21 = detdifference (ters2, ters1) 
  // equal term lists are not less than each other
  if (diff12.isEmpty && diff21.isEmpty) false
  else diff12 forall (b => diff21.exists (a => less(b,a)))
} 

}
