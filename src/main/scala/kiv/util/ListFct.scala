package kiv.util

import scala.annotation.tailrec

import scala.collection.mutable
import scala.reflect.ClassTag

import kiv.rule.{Fmaloc, Fmapos}

object ListFct{
  /**
   * Only 0 is kept at 0; negative numbers go further down.
   */
  def dec(no : Int) = if (no==0) 0 else no-1

  /**
   * Indices count from 1.
   */
  def gets[A](li : List[Int], obj : List[A]) : List[A] = {li.map(x => obj(x-1))}

  /*
   * Triple-Operatoren. liste besteht aus triples, die Elemente rausgepickt
   */
  def triple1s[A,B,C] (trili : List[(A,B,C)]) : List[A] = {trili.map(x => x._1)}
  def triple2s[A,B,C] (trili : List[(A,B,C)]) : List[B] = {trili.map(x => x._2)}
  def triple3s[A,B,C] (trili : List[(A,B,C)]) : List[C] = {trili.map(x => x._3)}

  /* nodupfsts(nodupsnds) li. Vorraussetzung: li ist eine Liste von paaren. Ergebnis: Liste aller vorkommenden
      fst (snd) Elemente, aber ohne duplikate (equal). */
  def nodupfsts[A,B](li : List[(A,B)]) : List[A] = li.foldLeft(List[A]())((res,x) =>  Primitive.adjoin(x._1,res))
  def nodupsnds[A,B](li : List[(A,B)]) : List[B] = li.foldLeft(List[B]())((res,x) =>  Primitive.adjoin(x._2,res))

  /* map4 analog zu map3. Vorraussetzung: alle listen sind gleich lang */
  def Map4[A,B,C,D,E] (afun: (A,B,C,D) => E, li1 : List[A], li2 : List[B], li3 : List[C], li4 : List[D]) : List[E] =
    // The length of li1 decides; the other lists must be at least as long, or head of an empty
    // list throws.
    if (li1.isEmpty) List()
    else afun(li1.head, li2.head, li3.head, li4.head)::Map4(afun, li1.tail, li2.tail, li3.tail, li4.tail)

  /* maplist. Die Funktion wird auf alle Endstücke der Liste angewandt */
  def maplist[A,B](afun : List[A] => B, li : List[A]) : List[B] =
    if (li.isEmpty) List()
    else afun(li)::maplist(afun,li.tail)

  /* mapcount fun li. Wie mapcar, nur wird fun noch der index des jeweiligen Elements übergeben. fun muss also 2stellig sein
       (integer element). ACHTUNG: Erstes element bekommt den index 1.*/
  def mapcount[A,B] (fun : (Int,A) => B, li : List[A]) : List[B] =
  {val li2 = List.range(1,li.length+1); Primitive.Map2(fun,li2,li)}

  /* mapremove2. Wie mapcar2 (also fun: 2stellige Funktion), nur wird der Fall, dass eine der Listen
     Ende ist nicht als Abbruchkriterium, sondern als to-be-ignored-Fall gesehen. D.H. Elemente werden solange
     mit fun zusammengfügt, bis eine der Listen leer ist. Die anschließenden Elemente der nicht Leeren Liste wird
     ignoriert. (K"urzere Liste wirkt wie ein Filter) */

  def mapremove2[A,B,C] (fun : (A,B) => C, li1 : List[A], li2 : List[B]) : List[C] =
    if (li1.isEmpty) List()
    else if (li2.isEmpty) List()
    else Basicfuns.orl(fun(li1.head,li2.head)::mapremove2(fun,li1.tail, li2.tail),
                       mapremove2(fun,li1.tail, li2.tail))

  def mapremove3[A,B,C,D] (fun : (A,B,C) => D, x: List[A], y : List[B], z : List[C]) : List[D] =
    if (x.isEmpty) List()
    else   if (y.isEmpty) List()
    else if (z.isEmpty) List ()
    else Basicfuns.orl(fun(x.head,y.head, z.head) :: mapremove3(fun, x.tail, y.tail, z.tail),
                       mapremove3(fun, x.tail, y.tail, z.tail))


  def mapremovech[A,B] (fun : (Int, A) => B,pos : Int, li : List[A]) : List[B] =
          // pos is the index handed to fun; it goes up by one per element whether or not fun
          // fails.
          if (li.isEmpty) List()
          else Basicfuns.orl(fun(pos, li.head) :: mapremovech(fun, pos+1, li.tail),
                             mapremovech(fun, pos+1, li.tail))

  /* remove-elems to-remove list. Alle elemente in to-remove werden aus list (equal) entfernt. Also z.B. (REMOVE-ELEMS '(c b) '(a b c d e f g)) = (a d e f g). */
  def remove_elems[A](to_remove : List[A], remove_in : List[A]) : List[A] =
    remove_in.filterNot(to_remove contains _)

  /* detunion2-eq. detunion-2 mit eq statt equal */
  def detunion2_eq[A <: AnyRef](li1 : List[A], li2 : List[A]) : List[A] =
  if (li1.isEmpty) li2
  else li1.filterNot(Primitive.contains_eq(li2, _)) ::: li2

  /* detunion-reduce. Aufruf (mit B=(detunion l1 l2)): (detunion-reduce '(l1 l2 ... ln)) = (detunion (detunion (detunion l1 l2) l3) .... ln)*/

  def detunion_reduce[A] (li : List[List[A]]) : List[A] =
      (li foldLeft List[A]())(Primitive.detunion(_,_))

  /* detunion-reduce-eq analog zu detunion-reduce nur mit detunion-eq*/
  def detunion_reduce_eq[A <: AnyRef] (li : List[List[A]]) : List[A]=
    (li foldLeft List[A]())(Primitive.detunion_eq(_,_))

  /* foldl1: first is neutral element */
  def foldl1[A](func : (A,A) => A, l : List[A]) : A =
    ((l.tail) foldLeft ( l.head))(func)

  /* foldr1: last is neutral element */
  def foldr1[A] (func : (A,A) => A, l : List[A]): A =
    // An empty list throws on tail.
    if ((l.tail).isEmpty) l.head
    else func(l.head, foldr1(func,l.tail))

  /* firsts_n: splits ll into consecutive pieces of length no; the last piece holds the rest. */
  def firsts_n[A](no : Int, ll : List[A]) : List[List[A]] =
    // no must be positive: with no = 0 a non-empty list never gets shorter.
    if (no < ll.length) ll.take(no)::firsts_n(no,ll.drop(no))
    else List(ll)

  /* inrange: keeps the numbers of nos that lie in the range-th range (counted from 1) of all_ranges. */
  def inrange(range : Int, nos : List[Int], all_ranges : List[(Int,Int)]) : List[Int] = {
    val the_range = all_ranges(range-1)
    // Ranges are half-open: start belongs to the range, end does not.
    nos.filterNot(no => no < the_range._1 || no >= the_range._2)
  }

  /* getrange: the elements of li at the numbers of nos in the range-th range, counted relative to the range start. */
  def getrange[A](range : Int, nos : List[Int], all_ranges : List[(Int,Int)], li : List[A]) : List[A] = {
    val ok_nos = inrange(range,nos,all_ranges)
    // Example: range 2 = (3,6) gives offset 2, so number 4 picks li(1), the second element of li.
    val offset = all_ranges(range-1)._1 - 1
    ok_nos map (x => li(x-offset-1))
  }

  /* make_ranges_h: consecutive ranges (start, end) with the given lengths, beginning at pos. */
  def make_ranges_h(pos : Int, length_list : List[Int]) : List[(Int,Int)] =
    if (length_list.isEmpty) List()
    else (pos, pos+length_list.head)::make_ranges_h(pos+length_list.head, length_list.tail)

  /**
   * Example: lengths (2, 3) give (1,3) and (3,6), i.e. numbers 1-2 and 3-5.
   */
  def make_ranges(length_list : List[Int]) : List[(Int,Int)] = make_ranges_h(1,length_list)

  /* remove_element: removes the element at position no (counted from 1); no == 0 leaves the list unchanged. */
  def remove_element[A](no : Int,llist : List[A]) : List[A] = {
    // A position beyond the length throws on the tail of the empty list.
    if (no==0) llist
    else if (no==1) llist.tail
    else llist.head :: remove_element(no-1, llist.tail)
  }

  /* rempos: returns the element at position po (counted from 1) and the list without it; fails if there is none. */

  def rempos[A] (po : Int, li : List[A]) : (A,List[A]) =
    // A position of 0 or less is never matched, so the call walks to the end and fails.
    if (li.isEmpty) throw Basicfuns.fail
    else if (po == 1) (li.head, li.tail)
    else {val res = rempos(po-1, li.tail); (res._1, li.head::res._2)}

  /* increment_entry: increments the count of key by 1, or adds (key,1) if key has no entry. */
  def increment_entry[A] (key : A, li : List[(A,Int)]) : List[(A,Int)] =
    if (li.isEmpty) List((key,1))
    else if (key == li.head._1) (key, 1 + li.head._2) :: (li.tail)
    else li.head :: increment_entry(key,li.tail)

   /* add-to-entry ACHTUNG. Hier ist liste Assoc. liste der Form (liste (key values)), wobei list ne liste sein muss value wird am anfang von values hinzugefuegt. */
  def add_to_entry[A,B](key : A, value : B, li : List[(A,List[B])]) : List[(A,List[B])] =
    if (li.isEmpty) List((key, value::List()))
    else if (key == li.head._1) (key, value :: li.head._2)::li.tail
    else li.head :: add_to_entry(key,value, li.tail)

  /* adjoin-to-entry ACHTUNG. Hier ist liste Assoc. liste der Form (liste (key values)), wobei list ne liste sein muss value wird gadjoined in values */
  def adjoin_to_entry[A,B](key : A, value : B, li : List[(A,List[B])]) : List[(A,List[B])] =
    if (li.isEmpty) List((key, value::List()))
    else if (key == li.head._1) (key, Primitive.adjoin(value,li.head._2))::li.tail
    else li.head :: adjoin_to_entry(key,value, li.tail)

  /* union-to-entry: key value liste. Value wird hier als liste angenommen, und mit detunion in den existierenden
      eintrag integriert, bzw. falls er nicht existiert, wird (key,value) in die liste aufgenommen */
  def union_to_entry[A,B] (key : A, value : List[B], li : List[(A,List[B])]) : List[(A,List[B])] =
    if (li.isEmpty) List((key,value))
    else if (key == li.head._1) (key, Primitive.detunion(value,li.head._2)) :: li.tail
    else li.head::union_to_entry(key,value, li.tail)


  /* adjust_poslist: when the formula at oldpos on side left is moved to the front, every position
     on the same side before oldpos is increased by 1. */

  def adjust_poslist(oldpos : Int, left : Fmaloc, poslist : List[Fmapos]) : List[Fmapos] =
    if (poslist.isEmpty) List()
    else if (left == poslist.head.theloc)
    // Only positions before oldpos shift; positions after it keep their number because one element
    // left in front of them and one came in at the front.
    if (poslist.head.thepos < oldpos) new Fmapos(poslist.head.theloc, 1+poslist.head.thepos)::adjust_poslist(oldpos,left,poslist.tail)
    else poslist.head::adjust_poslist(oldpos,left,poslist.tail)
    else poslist.head::adjust_poslist(oldpos,left,poslist.tail)

  /* rotate-elem schiebt das element, das an pos-ter stelle in li steht, nach vorne.
     also liste = (a b c d e)  (rotate-elem 4 liste) => (d a b c e)
   */
  def rotate_elem[A](pos : Int, li : List[A]) : List[A] =
  // Position 1 or a position outside the list leaves li unchanged.
  if (pos > 1 && pos <= li.length) li(pos-1) :: remove_element(pos, li) else li

  /* rotate_fmaposlist: moves the formulas at the positions of pos_list to the front of left_list or right_list,
     adjusting the remaining positions; positions on neither side are ignored. */

  @tailrec
  def rotate_fmaposlist[A,B] (pos_list : List[Fmapos], left_list: List[A], right_list: List[B]) : Tuple2[List[A],List[B]] =
  if (pos_list.isEmpty) (left_list,right_list)
  else {
    val the_loc = pos_list.head.theloc
    val the_pos = pos_list.head.thepos
    if (the_loc.leftlocp || the_loc.rightlocp) {
      // The remaining positions must be adjusted for this rotation before they are used on the
      // rotated list.
      val new_poslist = adjust_poslist(the_pos, the_loc, pos_list.tail)
      if (the_loc.leftlocp)
        rotate_fmaposlist(new_poslist, rotate_elem(the_pos,left_list), right_list)
      else
        rotate_fmaposlist(new_poslist, left_list, rotate_elem(the_pos,right_list))
    }
    else rotate_fmaposlist(pos_list.tail, left_list, right_list)
  }

  /* pre: goal sequent und fmaposses zeigen auf formeln in sequent.
   post: die jeweiligen formeln sind ganz nach vorne geschoben.
       */
  def rotate_rule(fmaposses : List[Fmapos], seq : kiv.proof.Seq) : kiv.proof.Tree = {
    val ant_suc = rotate_fmaposlist(fmaposses,seq.ant,seq.suc)
    val new_seq = kiv.proof.TreeConstrs.mkseq(ant_suc._1, ant_suc._2)
    kiv.proof.TreeConstrs.mkvtree(seq, List(new_seq), new kiv.proof.Text("Rotate rule"))
  }

  /* enumerate_if_h: pairs every element satisfying test_pred with its position, counting from no. */
  def enumerate_if_h[A](test_pred : A => Boolean, li : List[A], no : Int) : List[(A,Int)] =
    if (li.isEmpty) List()
    else if (test_pred(li.head)) (li.head,no):: enumerate_if_h(test_pred, li.tail, no+1)
    else enumerate_if_h(test_pred,li.tail,no+1)

  def enumerate_if[A](test_pred: A => Boolean, li : List[A]) : List[(A,Int)] = enumerate_if_h(test_pred, li,1)

  /* insert-ina-list: elem wird vor dem ersten element x von ll eingefügt, fuer das testpred(elem, x) gilt,
     sonst hinten angehaengt.
   */

  def insert_ina_list[A](testpred :(A,A) => Boolean, elem : A, ll : List[A]) : List[A] =
    if (ll.isEmpty) List(elem)
    else if (testpred(elem,ll.head)) elem::ll
    else ll.head :: insert_ina_list(testpred, elem, ll.tail)
/* sort-strings, ordnet liste von strings und liefert sortierte liste zurueck. nach < also alphabetisch */
  def sort_strings(li : List[String]) : List[String] =
    li.sortWith(_<_)

  /* sort_intpairs. Fuer listen der Form (key, int) gibt es
   eine sortierfunktion, die die Elemente absteigend nach der int-componente sortiert. */
  def sort_intpairs[A] (li : List[(A,Int)]) : List[(A,Int)] =
    // sortWith is stable, so pairs with equal counts keep their input order.
    li.sortWith(_._2 > _._2)

  /* sort_stringpairs, ordnet liste von paaren (string, A) und liefert sortierte liste zurueck. (alphabetisch nach erster komponente)  */
  def sort_stringpairs[A] (li : List[(String,A)]) : List[(String,A)] =
      li.sortWith(_._1 < _._1)

  /* sort_smessages, ordnet nach smstype und bei gleichem smstype nach smsmainmessage. */
  def sort_smessages(smss : List[Structuredmessage]) : List[Structuredmessage] =
    smss.sortWith((x, y) => x.smstype < y.smstype || (x.smstype == y.smstype && x.smsmainmessage < y.smsmainmessage))

  /* count_if2. wie count-if nur mit 2 listen. */
  def count_if2[A,B] (a_test : (A,B) => Boolean, li1 : List[A], li2 : List[B]) : Int =
  // li2 must be at least as long as li1.
  if (li1.isEmpty) 0
  else if (a_test(li1.head, li2.head)) 1+ count_if2(a_test,li1.tail,li2.tail)
  else count_if2(a_test, li1.tail, li2.tail)

  /* fuer listen prefix pre und li ist ergebnis genau dann true, wenn pre prefix von li. */
  @tailrec
  def is_prefix[A] (pre : List[A], li : List[A]) : Boolean =
    if (pre.isEmpty) true
    else if (li.isEmpty) false
    else if (pre.head != li.head) false
    else is_prefix(pre.tail, li.tail)

  @tailrec
  def is_true_prefix[A] (pre : List[A], li : List[A]) : Boolean =
  // True only if pre is strictly shorter than li.
  if (pre.isEmpty) !li.isEmpty
  else if (li.isEmpty) false
  else if (pre.head != li.head) false
  else is_true_prefix(pre.tail, li.tail)

  /* without-prefix. loescht den prefix pre von l. (fail wenn das nicht prefix ist. */
  @tailrec
  def without_prefix[A](l : List[A], pre : List[A]) : List[A] =
    if (pre.isEmpty) l
    else if (l.isEmpty) throw Basicfuns.fail
    else if (l.head != pre.head) throw Basicfuns.fail
    else without_prefix(l.tail, pre.tail)

  /* set-assoc. ersetzt den wert des ersten eintrags mit key durch value; gibt es keinen, wird (key, value)
  hinten angehaengt. */
  def set_assoc[A,B] (key: A, value : B, alist : List[(A,B)]) : List[(A,B)] =
      if (alist.isEmpty) List((key,value))
      else if (key == alist.head._1)(key, value) :: (alist.tail)
      else alist.head :: set_assoc(key,value, alist.tail)

  /* set-assoc-f. der wert des ersten eintrags mit key wird mit func aus altem wert und new_value berechnet;
  schlaegt func fehl, wird der eintrag entfernt. gibt es keinen eintrag, wird (key, new_value) hinten angehaengt. */
  def set_assoc_f[A,B](key : A, new_value : B, alist : List[(A,B)], func : (B,B) => B) : List[(A,B)] =
    if (alist.isEmpty) List((key,new_value))
    else if (key == alist.head._1) Basicfuns.orl((key, func(alist.head._2, new_value)) :: alist.tail,
      alist.tail)
    else alist.head :: set_assoc_f(key, new_value, alist.tail, func)

  /* del-assoc. entferne alle eintraege im assoc. schluessel key. */
  def del_assoc[A,B] (key : A, alist : List[(A,B)]) : List[(A,B)] =
    if (alist.isEmpty) alist
    else if (key==alist.head._1) del_assoc(key,alist.tail)
    else alist.head:: del_assoc(key, alist.tail)

  /* assocsnd. liefert die snd komponente des mit assoc zu comp gefundenen eintrags.
   */
  def assocsnd[A,B] (comp : A, tupel_list : List[(A,B)]) : B = Primitive.assoc(comp,tupel_list)._2

  /* assocsnds. gilt alist (eine assoc. liste), so ist (assocsnds key alist ) eine liste aller xi,
wobei (key . xi) ein eintrag in alist ist.
   */
  def assocsnds[A,B] (key : A, alist : List[(A,B)]) : List[B] =
   alist.flatMap(x => if (x._1==key) List(x._2) else List())

  /* get-dups-once ermittelt die elemente, die mehrfach in li vorkommen, und liefert jedes davon einmal zurueck.
 */
  def get_dups_once[A](li : List[A]) : List[A] = {
    if (li.isEmpty) li
    else if (li.tail contains(li.head)) Primitive.adjoin(li.head, get_dups_once(li.tail))
    else get_dups_once(li.tail)
  }

  /* remove-duplicates-if entfernt jedes element elem aus li, fuer das test_pred(elem, elem') fuer ein spaeteres elem' gilt.
  */
  def remove_duplicates_if[A](test_pred : (A,A) => Boolean, li : List[A]) : List[A] = {
      if (li.isEmpty) List()
      else if (!(li.tail exists (test_pred(li.head, _))))
        (li.head::remove_duplicates_if(test_pred, li.tail))
      else remove_duplicates_if(test_pred,li.tail)
  }

  // remove-dupplicates-eq, dabei aber rotated-eqs als das gleiche ansehen.
  def remove_duplicates_eq(llist : List[kiv.expr.Expr]) : List[kiv.expr.Expr] =
   if (llist.isEmpty) List()
   else if (llist.tail.contains(llist.head)) remove_duplicates_eq(llist.tail)
   else if (llist.head.eqp ) {
    // A rotated copy later in the list counts as a duplicate, so only the last form is kept.
    if (llist.tail.contains(llist.head.rotatedEq)) remove_duplicates_eq(llist.tail)
    else llist.head::remove_duplicates_eq(llist.tail)
   }
   else if (llist.head.negp && llist.head.fma.eqp) {
    if (llist.tail.contains(kiv.expr.Exprfuns.mkneg(llist.head.fma.rotatedEq))) remove_duplicates_eq(llist.tail)
    else llist.head::remove_duplicates_eq(llist.tail)
   }
   else llist.head::remove_duplicates_eq(llist.tail)

  /* Partition2. Das Ergebnis besteht aus zwei 2Tupel. Das erste besteht aus den Elementen aus li1 und li2, fuer die tst <true> liefert,
 das zweite aus denen, bei denen tst <false> liefert.
tst ist also eine 2stellige Funktion, deren eines Argument jeweils Elemente von li1 und eines Elemente von li2 jeweils mit gleichem Index
sind.
 */
  def Partition2[A,B](tst: (A,B) => Boolean, li1 : List[A], li2 : List[B]) : ((List[A],List[B]),(List[A],List[B])) = {
    val res1 = new mutable.ListBuffer[A]
    val res2 = new mutable.ListBuffer[B]
    val res3 = new mutable.ListBuffer[A]
    val res4 = new mutable.ListBuffer[B]
    var li1rest = li1
    var li2rest = li2
    // Stops at the end of the shorter list; surplus elements of the longer one appear in neither
    // result.
    while (!li1rest.isEmpty && !li2rest.isEmpty){
      val a1 = li1rest.head
      val a2 = li2rest.head
      if (tst(a1,a2)) {res1 += a1; res2 += a2}
      else {res3 += a1; res4 += a2}
      li1rest = li1rest.tail
      li2rest = li2rest.tail
    }
    ((res1.toList,res2.toList),(res3.toList,res4.toList))
  }

  def Filter2[A,B] (a_fun : (A,B) => Boolean, li1 : List[A], li2 : List[B]) : (List[A],List[B]) =
  {val res1 = new mutable.ListBuffer[A]
   val res2 = new mutable.ListBuffer[B]
   var li1rest = li1
   var li2rest = li2
   // Stops at the end of the shorter list; surplus elements are dropped.
   while (!li1rest.isEmpty && !li2rest.isEmpty){
     val a1 = li1rest.head
     val a2 = li2rest.head
     if (a_fun(a1,a2)) {res1 += a1; res2 += a2}
     li1rest = li1rest.tail
     li2rest = li2rest.tail
   }
   (res1.toList, res2.toList)
  }

  def FilterNot2[A,B] (a_fun : (A,B) => Boolean, li1 : List[A], li2 : List[B]) : (List[A],List[B]) =
  {val res1 = new mutable.ListBuffer[A]
   val res2 = new mutable.ListBuffer[B]
   var li1rest = li1
   var li2rest = li2
   // Stops at the end of the shorter list; surplus elements are dropped.
   while (!li1rest.isEmpty && !li2rest.isEmpty){
     val a1 = li1rest.head
     val a2 = li2rest.head
     if (!a_fun(a1,a2)) {res1 += a1; res2 += a2}
     li1rest = li1rest.tail
     li2rest = li2rest.tail
   }
   (res1.toList, res2.toList)
  }

  /* remove-elements entfernt die elemente an den positionen nos (zaehlung ab 1). */
  def remove_elements[A](nos : List[Int], li : List[A]) : List[A] =
      // Each element is paired with its position 1..length; only the element list is returned.
      FilterNot2(((ignoreit : A,pos : Int) => nos contains pos)
                 , li, List.range(1, li.length+1))._1

  /* remove-equal-once, remove-equal fuer den fall das genau das erste auftretende element wegkommt., bei nicht-vorhandensein des elements return fail.
*/
  def remove_equal_once_fail[A](comp : A, ll : List[A]) : List[A] = {
    if (ll.isEmpty) throw Basicfuns.fail
    else if (comp == ll.head) ll.tail
    else ll.head :: remove_equal_once_fail(comp, ll.tail)
  }

  /* order_equal: true, wenn li1 und li2 dieselben elemente mit denselben vielfachheiten enthalten. */
  def order_equal[A](li1 : List[A], li2 : List[A]) : Boolean =
    if (li1.isEmpty) li2.isEmpty
    else Basicfuns.orl(order_equal(li1.tail, remove_equal_once_fail(li1.head,li2)),
                       false)

  /* insert element, fuegt element an stelle pos in list li ein. e0 e1 .. en insert enext pos ==> e0...epos-1 enext epos ... en. dabei beginnt
  die zaehlung der listenelemente mit 1. ist also pos == i, so kommt enext auf platz i (und e_i rutscht auf i+1). */
  def insert_element[A](pos : Int, vali : A, ll : List[A]) : List[A] =
     // pos = length+1 appends at the end; a larger pos throws on the head of the empty list.
     if (pos == 0) ll
     else if (pos==1) vali::ll
     else ll.head::insert_element(pos-1,vali,ll.tail)

  /* special_merge, ein spezielles reissverschlusverfahren. das erste element der liste kommt als erstes element rein, dann das erste element der zweiten liste dann zweites element der ersten,
zweites element zweiter liste,... Element i liste 1, element i liste 2.. also zb (1 3 4 6) (2 3 41 6) gibt (1 2 3 3 4 41 6 6).
*/
  def special_merge[A](list1 : List[A], list2 : List[A]) : List[A] =
    // Stops when list2 ends, so list1 must be at least as long as list2; surplus elements of list1
    // are dropped.
    if (list2.isEmpty) List()
    else list1.head::list2.head::special_merge(list1.tail, list2.tail)

  /* special_unmerge_h, verteilt die elemente von ll abwechselnd auf li1 und li2 (umkehrung von special_merge). */
  @tailrec
  def special_unmerge_h[A](ll : List[A], li1 : List[A], li2 : List[A]) : Tuple2[List[A], List[A]] =
    if (ll.isEmpty) (li1,li2)
    else special_unmerge_h(ll.tail.tail, li1:::List(ll.head), li2:::List(ll.tail.head))

  /* analog DIVIDE-LIST */
  @tailrec
  def divide_list_h[A](no : Int, ll : List[A], res : List[A]) : Tuple2[List[A], List[A]] =
    if (no == 0 || ll.isEmpty) (res,ll)
    else divide_list_h(no-1, ll.tail, res ::: List(ll.head))

  /* divide_list: splits ll after the first no elements; no must lie between 0 and the length of ll. */
  def divide_list[A](no : Int, ll : List[A]) : Tuple2[List[A], List[A]] = {
    if (no < 0 || no > ll.length)
      throw Usererror(kiv.printer.Prettyprint.lformat("divide-list: Illegal index ~A for list of length ~A.~%~A",
                                no, ll.length, kiv.util.StringFct.printstacktrace()))
    else divide_list_h(no,ll,Nil)
  }
  /* divide-list-at divides list after every n-th element. */
  def divide_list_at[A](no : Int, li : List[A]) : List[List[A]] =
    // no must be positive: with no = 0 a non-empty list never gets shorter.
    if (no >= li.length) List(li)
    else li.take(no)::divide_list_at(no,li.drop(no))

  /* divide-listsandcommons takes two lists. it returns three lists: the first is the list of elements of xs that do not occur in ys, the second is the list of elements of xs that occur in ys, and the third is the rest of ys after removing these common elements */

  def divide_listsandcommons[A](xs : List[A], ys : List[A]) : Tuple3[List[A], List[A], List[A]] =
    if (xs.isEmpty) (Nil, Nil, ys)
    else if (ys.isEmpty) (xs, Nil, Nil)
    else {
      val x = xs.head
      val commonp = ys contains x
      val res = divide_listsandcommons(xs.tail, if (commonp) Primitive.remove(x,ys) else ys)
      if (commonp) (res._1, x::res._2,res._3)
      else (x::res._1, res._2, res._3)
    }

  /* positions, analog position nur liefert es eine liste aller positionen zurueck, an denen comp vorkommt. */
  def positions[A](comp : A, ll : List[A]) : List[Int] =
    Primitive.position_test_max_h(ll, 1, ll.length, (x: A) => x == comp, false)

  /* positions-test */
  def positions_test[A] (testpred : A => Boolean, ll :List[A]) : List[Int] =
    Primitive.position_test_max_h(ll,1,ll.length,testpred,false)

  /* positions-if, nur fuer scala */
  def positions_if[A](x0: (A) => Boolean, x1: List[A]): List[Int] =
    positions_test(x0,x1)

  /* replace-equal-once. wie substitute-equal-once nur nicht mit liste */
  def replace_equal_once[A](old : A, newvar : A, ll : List[A]) : List[A] =
   if (ll.isEmpty) Nil
   else if (old == ll.head) newvar :: ll.tail
   else ll.head::replace_equal_once(old, newvar, ll.tail)

  /* subst-element-list, ersetzt das element an pos-ter stelle durch die elemente von valli. */
  def subst_element_list[A] (pos : Int, valli : List[A], ll : List[A]) : List[A] =
      if (pos==0) ll
      else if (pos==1) valli:::ll.tail
      else ll.head:: subst_element_list(pos-1,valli,ll.tail)

  def mk_list[A](len : Int, init : A) : List[A] =
    // A negative len never reaches 0.
    if (len == 0) Nil else init::mk_list(len-1, init)

  /* mk-cut, bildet den schnitt ueber alle listen in lilist. */
  def mk_cut[A](lilist : List[List[A]]) : List[A] =
      if (lilist.isEmpty) Nil
      else if (lilist.tail.isEmpty) lilist.head
      else Primitive.detintersection(lilist.head, mk_cut(lilist.tail))

  /* hier member, intersection, difference, subset und mk-cut, wobei rotierte gleichungen (auch negiert)
als gleich angesehen werden.  */
  def member_eq(phi : kiv.expr.Expr, li : List[kiv.expr.Expr]) : Boolean =
    // && binds tighter than ||, so each rotated form is tried only for an equation or a negated
    // equation.
    li.contains(phi) ||
    phi.eqp && li.contains(phi.rotatedEq) ||
    phi.negp && phi.fma.eqp && li.contains(kiv.expr.FormulaPattern.Neg(phi.fma.rotatedEq))

  def intersection_eq(li1 : List[kiv.expr.Expr], li2 : List[kiv.expr.Expr]) : List[kiv.expr.Expr] =
   if (li1.isEmpty) Nil
   else if (member_eq(li1.head, li2)) li1.head :: intersection_eq(li1.tail, li2)
   else intersection_eq(li1.tail, li2)

  def difference_eq(li1 : List[kiv.expr.Expr], li2 : List[kiv.expr.Expr]) : List[kiv.expr.Expr] =
    if (li1.isEmpty) Nil
    else if (!(member_eq(li1.head, li2))) li1.head :: difference_eq(li1.tail, li2)
    else difference_eq(li1.tail, li2)

  @tailrec
  def subset_eq(li1 : List[kiv.expr.Expr], li2 : List[kiv.expr.Expr]) : Boolean =
  if (li1.isEmpty) true
  else if (member_eq(li1.head, li2)) subset_eq(li1.tail, li2)
  else false

  def mk_cut_eq(lilist : List[List[kiv.expr.Expr]]) : List[kiv.expr.Expr] =
   if (lilist.isEmpty) Nil
   else if (lilist.tail.isEmpty) lilist.head
   else intersection_eq(remove_duplicates_eq(lilist.head), mk_cut_eq(lilist.tail))

  /* partition mit maps statt selecten  */
  def PartitionMap[A,B](mapFn: A => Option[B], li : List[A]) : (List[B], List[A]) = {
    val res1 = new scala.collection.mutable.ListBuffer[B]
    val res2 = new scala.collection.mutable.ListBuffer[A]
    for (a <- li) {
      mapFn(a) match {
        case None => res2 += a
        case Some(b) => res1 += b
      }
    }
    (res1.toList,res2.toList)
  }

  /* Partition a list of type Y into the elements of runtime type X
     and the remaining elements. */
   def partitionByType[X <: Y : ClassTag, Y : ClassTag](xs: List[Y]): (List[X], List[Y]) =
     // The ClassTag of X lets the pattern x: X test the runtime class despite erasure. Both parts
     // keep the input order.
     xs.foldLeft(List[X]() -> List[Y]()) {
       case ((xs, ys), x: X) => (xs :+ x) -> ys
       case ((xs, ys), x) => xs -> (ys :+ x)
     }

  /* try. liefert das ergebnis der funktion fuer das erste element von li, fuer das sie nicht fehlschlaegt;
      fail, wenn sie fuer alle fehlschlaegt.
  */
  def try1[A,B,C] (fun : (A,B) => C, li : List[A], arg1 : B) : C = {
    if (li.isEmpty) throw Basicfuns.fail
    else Basicfuns.orl(fun(li.head,arg1), try1(fun,li.tail,arg1))}

  def try2[A,B,C,D] (fun : (A,B,C) => D, li : List[A], arg1 : B, arg2: C) : D = {
    if (li.isEmpty) throw Basicfuns.fail
    else Basicfuns.orl(fun(li.head,arg1,arg2), try2(fun, li.tail,arg1,arg2))}

  def try3[A,B,C,D,E] (fun: (A,B,C,D) => E, li : List[A], arg1 : B, arg2 : C, arg3 : D) : E = {
    if (li.isEmpty) throw Basicfuns.fail
    else Basicfuns.orl(fun(li.head, arg1, arg2, arg3), try3(fun, li.tail, arg1, arg2, arg3))}

  def try_rest[A,B] (fun: A => B, li : List[A]) : (B,List[A]) = {
    if (li.isEmpty) throw Basicfuns.fail
    else Basicfuns.orl((fun(li.head), li.tail), try_rest(fun, li.tail))}

  /* insert-merge fuegt elem in li ein: elem wird mit dem ersten element von li zusammengefuegt, fuer das merge_fun
nicht fehlschlaegt; gibt es keines, wird elem hinten angehaengt. */
  def insert_merge[A](elem : A, merge_fun: (A,A) => A, li: List[A]) : List[A] =
    if (li.isEmpty) List(elem)
    else Basicfuns.orl((merge_fun(elem,li.head)::li.tail),
                       li.head::insert_merge(elem, merge_fun, li.tail))

  /* merge fuegt alle elemente von li1 mit insert-merge in li2 ein.
   */
  def merge[A] (merge_fun: (A,A) => A, li1 : List[A], li2 : List[A]) : List[A] =
    // The elements of li1 are inserted from last to first.
    if (li1.isEmpty) li2
    else insert_merge(li1.head,merge_fun, merge(merge_fun,li1.tail,li2))

  /* add-entry a table (assoclist), with a number as entry to the table. if it already uses the key inc the value by number.

*/
   def add_entry[A](key : A, value : Int, li: List[(A,Int)]) : List[(A,Int)] =
    if (li.isEmpty) List((key,value))
    else if (key == li.head._1) (key,value+li.head._2)::li.tail
    else li.head::add_entry(key, value, li.tail)

  /* sameElems: true if list and iter yield equal elements in the same order */
  def sameElems[A](list: List[A], iter: Iterator[A]): Boolean = {
    var rest = list
    // rest is tested before iter, so no element of iter is consumed once the list ends. On a
    // mismatch, one element of iter has already been consumed.
    while (!rest.isEmpty && !iter.isEmpty && rest.head == iter.next()) rest = rest.tail
    rest.isEmpty && iter.isEmpty
  }

  /* merge entries, x and y are lists of entries, like (a . 3). entries in x with same key as in y are merges (added) */

  @tailrec
  def merge_entries[A] (x : List[(A,Int)], y : List[(A,Int)]) : List[(A,Int)] =
  if (x.isEmpty) y
  else merge_entries(x.tail, add_entry(x.head._1,x.head._2,y))

  /* union-assoclists, x and y are assoclists with lists as values;
values of equal keys are joined with detunion */
  @tailrec
  def union_assoclists[A,B] (x : List[(A,List[B])], y : List[(A,List[B])]) : List[(A,List[B])] =
  if (x.isEmpty) y
  else union_assoclists(x.tail, union_to_entry(x.head._1, x.head._2, y))

  /* join-duplicates-assoclist, li ist eine liste von paaren (schluessel attribut); die attribute
gleicher schluessel werden in einer liste zusammengefasst.
 */
  def join_duplicates_assoclist[A,B] (li : List[(A,B)]) : List[(A,List[B])] =
       (union_assoclists(li.map(x=> (x._1, List(x._2))), List[(A,List[B])]()))

  /*divide-assoclist-values. turns ((a . (x y)) (b . (c))) into ((a . x) (a . y) (b . c)). das ist also
im ergebnis keine assoclist mehr.. */
  def divide_assoclist_values[A,B] (li : List[(A,List[B])]) : List[(A,B)] =
    li.flatMap(kv => kv._2.map(v=> (kv._1,v)))

  /* resort-pairs kriegt liste von paaren (a . b), wobei b jeweils eine liste ist, und liefert eine assoclist,
   die jedem element x eines b die liste der a zuordnet, in deren b x vorkommt. */

  def resort_pairs[A,B](x : List[(A,List[B])]) : List[(B, List[A])] = {
    if (x.isEmpty) List()
    else union_assoclists(x.head._2.map(y => (y,x.head._1 :: List())),
                          resort_pairs(x.tail))
  }

  def split_on_predicate[A](fun : A => Boolean, li : List[A]) : (List[A],List[A]) = {
    if (li.isEmpty) (Nil,Nil)
    else {val res = split_on_predicate(fun, li.tail);
          val elem = li.head
          // Both parts keep the input order.
          if (fun(elem)) (elem::res._1, res._2) else (res._1, elem::res._2)}
  }

  /* crossproduct, angewandt auf eine liste von listen ergibt die cartesische multiplikation.
   */
  def crossproduct[A](lili : List[List[A]]) : List[List[A]] =
    // An empty list of lists gives one empty tuple; an empty inner list gives no tuples at all.
    if (lili.isEmpty) List(List())
    else {val cp = crossproduct(lili.tail)
          cp.flatMap(li => lili.head.map(x => x::li))}

  /* get-rows. die elemente von li werden reihum auf so viele listen verteilt, dass jede hoechstens cs
   elemente hat: erstes element auf die erste liste, zweites auf die zweite, ... */

  @tailrec
  def get_rows_h[A] (n : Int, r : Int, li : List[A], res : List[List[A]]) : List[List[A]] =
    if (li.isEmpty) res
    else
      // n cycles through 1..r, so element k goes to row ((k-1) mod r)+1.
      get_rows_h(if (n == r) 1 else (n+1) ,
                 r, li.tail,
                 Basicfuns.set(n, res(n-1) :+ li.head, res))

  def get_rows[A] (cs : Int, li : List[A]) : List[List[A]] = {
    val n = li.length
    val fr = n/cs
    val rr = n-fr*cs
    // r is the number of rows, n/cs rounded up, e.g. 7 elements with cs = 3 give r = 3. Dealing
    // round robin gives rows of 3, 2 and 2. cs = 0 throws on the division.
    val r = if (0 == rr) fr else (fr+1)
    get_rows_h(1, r, li, mk_list(r, Nil))
  }

   /* add-counts. paart jedes element von li mit p, an das seine position (ab 1) angehaengt ist. */

  def add_counts[A] (li : List[A], p : List[Int]) : List[(A,List[Int])] = {
    val l = li.length
    val nos= List.range(1, l+1)
    Primitive.Map2(((l1 : A, n : Int) => (l1,p:::List(n))), li, nos)
  }


  @tailrec
  def find_and_remove_h[A] (fun : A => Boolean, befli : List[A], afli : List[A]) :(A, List[A]) =
    // befli holds the skipped elements in reverse; reversing restores the original order.
    if (afli.isEmpty) throw Basicfuns.fail
    else if (fun(afli.head)) (afli.head, befli.reverse:::afli.tail)
    else find_and_remove_h(fun,afli.head::befli, afli.tail)

  def find_and_remove[A] (fun : A => Boolean, li : List[A]) : (A, List[A]) =
    find_and_remove_h(fun, List(), li)

  /* transusersof: fuegt resli transitiv alle schluessel hinzu, deren liste resli schneidet. */
  @tailrec
  def transusersof[A](resli : List[A], alist : List[(A,List[A])]) : List[A] =
    {val (res11, res21) = PartitionMap((x :(A,List[A])) => if (Primitive.disjoint(x._2,resli)) None else Some(x._1), alist)
     if (res11.isEmpty) resli
    else transusersof(Primitive.detunion(resli, res11), res21)}

  /* transuses: fuegt resli transitiv die listen aller eintraege hinzu, deren schluessel in resli liegt.
resli wird per Akkumulation zurueckgeliefert.
*/

  @tailrec
  def transuses[A](resli : List[A], alist : List[(A, List[A])]) : List[A] =
    {val (res11, res21) = PartitionMap((x : (A, List[A])) => if (resli.contains(x._1)) Some(x._2) else None, alist)
     val new1 = Primitive.mk_union(resli::res11)
     // Stops as soon as a round adds nothing new. Entries already used are left out of later
     // rounds.
     if (Primitive.set_equal(resli, new1)) resli
     else transuses(new1, res21)}

  /* Dependinglist und dependinglist-on, ordnen die schluessel einer liste von paaren (schluessel, abhaengigkeiten)
so, dass jeder schluessel nach allen seinen abhaengigkeiten kommt (das ergebnis ist in umgekehrter reihenfolge akkumuliert).
die liste muss entsprechend nicht-zyklisch sein, sonst fail.*/
  @tailrec
  def dependinglisth[A](todos: List[(A,List[A])], done : List[A]) : List[A] =
    if (todos.isEmpty) done
    else {
      // find_and_remove fails when no entry has all its dependencies in done. That happens for a
      // cycle, and also when an entry depends on something that is not a key.
      val res = find_and_remove((x : (A,List[A])) => Primitive.subsetp(x._2,done), todos)
      dependinglisth(res._2, res._1._1::done)}

  def dependinglist[A](alist : List[(A,List[A])]) : List[A] =
    dependinglisth(alist, List())

  def dependinglist_on[A](onli : List[A], alist : List[(A,List[A])]) : List[A] =
  {val us = transusersof(onli, alist)
   // Entries whose key is not in us are dropped by the failing branch. Dependencies outside us are
   // cut away so they cannot block the ordering.
   dependinglist(Primitive.mapremove(
           (x : (A,List[A])) => if (us.contains(x._1)) (x._1,Primitive.detintersection(x._2,us)) else throw Basicfuns.fail, alist))}

  /* bagify: fasst aufeinanderfolgende elemente zusammen; ein element kommt in die aktuelle gruppe,
     wenn test_fun(vorgaenger, element) gilt. */
  def bagify[A](test_fun: (A,A) => Boolean, li : List[A]) : List[List[A]] =
    if (li.isEmpty) Nil
    else if (li.tail.isEmpty) List(List(li.head))
    else
      (li.tail.foldLeft[Tuple2[List[List[A]],A]]((List(List(li.head)), li.head))
      ((res, entry) => if (test_fun(res._2, entry)) ((res._1.head:::List(entry))::res._1.tail, entry)
                       else (List(entry)::res._1, entry)))._1.reverse

  @tailrec
  def bagify_assoclist_h[A,B](ps : List[(A,B)],
                                res : List[(A,List[B])]) : List[(A,List[B])] =
    // add_to_entry puts values at the front, so each key's values come out in reverse input order.
    if (ps.isEmpty) res
    else bagify_assoclist_h(ps.tail, add_to_entry(ps.head._1,ps.head._2,res))

  def bagify_assoclist[A,B](ps : List[(A,B)]) : List[(A,List[B])] =
    bagify_assoclist_h(ps, Nil)

  /* compute_connected_components_h: unites node with every element of todos it depends on (also with
     elements rechecked after each union); returns the united node and the remaining elements. */
  @tailrec
  def compute_connected_components_h[A,B] (node : A, todos : List[B], done : List[B], depp : (A,B) => Boolean, unite : (A,B) => A) : (A,List[B]) =
    if (todos.isEmpty) (node, done)
    else if (depp(node, todos.head)) compute_connected_components_h(unite(node,todos.head), done:::(todos.tail),
                                                                    Nil, depp, unite)
    else compute_connected_components_h(node, todos.tail, todos.head::done, depp, unite)

  @tailrec
  def compute_connected_components[A] (todos : List[A], done : List[A],
                                       depp : (A,A) => Boolean,
                                       unite : (A,A) => A) : List[A] =
    if (todos.isEmpty) done
    else {val res = compute_connected_components_h(todos.head, todos.tail, Nil, depp, unite)
          // Each finished node is final: no remaining element depends on it.
          compute_connected_components(res._2, res._1::done, depp, unite)}

  /* depthfirst_sccs: strongly connected components of a graph given as list of (node, successors). */
  def depthfirst_sccs[A] (gra0 : List[(A,List[A])]) : List[List[A]] = {
    depthfirst_sccs_ht(mutable.HashMap(gra0: _*))
  }
  /* die position einer ecke v in done dient als nummer von v, mit der auf dfnums und lowlinks
zugegriffen wird; alle drei listen werden gleichzeitig vorne erweitert. */
  def depthfirst_sccs_ht[A] (gra : mutable.HashMap[A,List[A]]) : List[List[A]] = {
    var todos = gra.keys.toList; var done : List[A] = Nil
    var sccs : List[List[A]] = Nil; var stack : List[A] = Nil; var dfnums : List[Int] = Nil; var lowlinks : List[Int] = Nil
    def searchc(v : A) : Unit = {
      val count = done.length
      done = v::done; stack = v::stack; dfnums = count::dfnums; lowlinks = count::lowlinks
      search_succs(v, gra(v))
      // The position has to be looked up again after the recursive search, because done has grown
      // at the front meanwhile.
      val vpos = done.indexOf(v)
      if (dfnums(vpos) == lowlinks(vpos)) {
        // v and everything pushed after it lie in front of v on the stack; splitting just past v
        // takes them off as one component.
        val stpos = stack.indexOf(v) + 1
        val (newscc,reststack) = stack.splitAt(stpos)
        sccs = newscc::sccs;
        stack = reststack
      }
    }
    def search_succs(v : A, ws : List[A]) : Unit = {
      if (ws.isEmpty) ()
      else {val w = ws.head
            // Unvisited successor: search it first, then take over its lowlink.
            if (todos.contains(w)) {
              todos = Primitive.remove_equal_once(w, todos)
              searchc(w)
              val vpos = done.indexOf(v)
              val wpos = done.indexOf(w)
              // The tree edge case: v can reach whatever w reaches.
              lowlinks = lowlinks.updated(vpos, lowlinks(vpos) min lowlinks(wpos))
            }
            else if (stack.contains(w)) {
              val vpos = done.indexOf(v)
              val wpos = done.indexOf(w)
              lowlinks = lowlinks.updated(vpos, lowlinks(vpos) min lowlinks(wpos))
            }
            else ()
            search_succs(v, ws.tail)
          }
    }
    while (!todos.isEmpty) {
      val v = todos.head
      todos = todos.tail
      searchc(v)
    }
    sccs
  }

}
