package kiv.util

import scala.annotation.tailrec

import kiv.expr.Expr

/**
 * The list and set functions of the system. Lists stand for sets where the names say so; the
 * functions never remove duplicates that are already in their arguments. A suffix _eq compares
 * elements by reference (eq), no suffix by ==. Set results keep the order of their first argument
 * and put new elements behind it ("det" = deterministic order). Functions that fail call
 * Basicfuns.fail, so that orl can try an alternative. The s-prefixed variants share structure:
 * they return an argument itself when the result would be equal to it.
 */
object Primitive {

  private def same(x: Any, y: Any): Boolean = x.asInstanceOf[AnyRef] eq y.asInstanceOf[AnyRef]

  /* -------- membership, positions and lookup -------- */

  def contains_eq[A](li: List[A], x: Any): Boolean = li.exists(same(_, x))

  /** 0-based index of x (by eq) in li, -1 if x is absent. */
  def indexOf_eq[A](li: List[A], x: Any): Int = li.indexWhere(same(_, x))

  /** 1-based position of x in li, 0 if absent. */
  def position[A](x: Any, li: List[A]): Int = li.indexOf(x) + 1

  /** 1-based position of the first element satisfying test, 0 if there is none. */
  def position_test[A](test: A => Boolean, li: List[A]): Int = li.indexWhere(test) + 1

  /** 1-based position of x in li; fails if x is absent. */
  def posfail[A](x: Any, li: List[A]): Int = {
    val pos = li.indexOf(x)
    if (pos < 0) Basicfuns.fail else pos + 1
  }

  /** 1-based position of the first element satisfying test; fails if there is none. */
  def posfail_if[A](test: A => Boolean, li: List[A]): Int = {
    val pos = li.indexWhere(test)
    if (pos < 0) Basicfuns.fail else pos + 1
  }

  /**
   * The positions, counted from pos for the head of li, up to max of the elements satisfying
   * test. With first set only the first such position is returned.
   */
  def position_test_max_h[A](li: List[A], pos: Int, max: Int, test: A => Boolean, first: Boolean): List[Int] = {
    @tailrec
    def h(l: List[A], p: Int, acc: List[Int]): List[Int] =
      if (p > max || l.isEmpty) acc.reverse
      else if (test(l.head)) { if (first) List(p) else h(l.tail, p + 1, p :: acc) }
      else h(l.tail, p + 1, acc)
    h(li, pos, Nil)
  }

  /** The first element satisfying test; fails if there is none. */
  def find[A](test: A => Boolean, li: List[A]): A = li.find(test) match {
    case Some(x) => x
    case None => Basicfuns.fail
  }

  /** The first pair whose key is == key; fails if there is none. */
  def assoc[A, B](key: Any, alist: List[(A, B)]): (A, B) = find((pa: (A, B)) => pa._1 == key, alist)

  /** The value of the first pair whose key is == key, if any. */
  def assocsndbag[A, B](key: Any, alist: List[(A, B)]): Option[B] = alist.find(_._1 == key).map(_._2)

  /** The result of f on the first element where it does not fail; fails if it fails on all. */
  def tryf[A, B](f: A => B, li: List[A]): B = {
    @tailrec
    def h(l: List[A]): B =
      if (l.isEmpty) Basicfuns.fail
      else {
        val res = try { Some(f(l.head)) } catch { case Failure => None }
        if (res.isDefined) res.get else h(l.tail)
      }
    h(li)
  }

  /** The first defined result of f on the elements of li. */
  def tryo[A, B](f: A => Option[B], li: List[A]): Option[B] = {
    @tailrec
    def h(l: List[A]): Option[B] =
      if (l.isEmpty) None
      else { val res = f(l.head); if (res.isDefined) res else h(l.tail) }
    h(li)
  }

  /** The largest number of the list; 0 for the empty list (the callers measure lengths and heights). */
  def maxlist(li: List[Int]): Int = if (li.isEmpty) 0 else li.max

  /* -------- sets by == -------- */

  def adjoin[A](x: A, li: List[A]): List[A] = if (li.contains(x)) li else x :: li

  def detunion[A](li1: List[A], li2: List[A]): List[A] =
    if (li1.isEmpty) li2
    else {
      val news = li2.filterNot(li1.contains(_))
      if (news.isEmpty) li1 else li1 ::: news
    }

  def sdetunion[A](li1: List[A], li2: List[A]): List[A] = detunion(li1, li2)

  def detdifference[A](li1: List[A], li2: List[Any]): List[A] =
    if (li2.isEmpty || !li1.exists(li2.contains(_))) li1 else li1.filterNot(li2.contains(_))

  def detintersection[A](li1: List[A], li2: List[Any]): List[A] = li1.filter(li2.contains(_))

  def subsetp[A](li1: List[A], li2: List[A]): Boolean = li1.forall(li2.contains(_))

  def set_equal[A](li1: List[A], li2: List[A]): Boolean = subsetp(li1, li2) && subsetp(li2, li1)

  def disjoint[A](li1: List[A], li2: List[A]): Boolean = !li1.exists(li2.contains(_))

  def has_duplicates[A](li: List[A]): Boolean = li.distinct.lengthCompare(li.length) != 0

  /** Removes every element == x. */
  def remove[A](x: Any, li: List[A]): List[A] = if (li.contains(x)) li.filterNot(_ == x) else li

  /** Removes the first element == x. */
  def remove_equal_once[A](x: Any, li: List[A]): List[A] = {
    val pos = li.indexOf(x)
    if (pos < 0) li else li.take(pos) ::: li.drop(pos + 1)
  }

  /** The union of all lists, in the order of their elements. */
  def mk_union[A](lili: List[List[A]]): List[A] = lili.foldLeft(List[A]())(detunion(_, _))

  def detunionmap[A, B](f: A => List[B], li: List[A]): List[B] = li.foldLeft(List[B]())((res, x) => detunion(res, f(x)))
  def detunionmap[A, B](f: A => List[B])(li: List[A])(implicit d: DummyImplicit): List[B] = detunionmap(f, li)

  def sdetunionmap[A, B](f: A => List[B], li: List[A]): List[B] = detunionmap(f, li)
  def sdetunionmap[A, B](f: A => List[B])(li: List[A])(implicit d: DummyImplicit): List[B] = detunionmap(f, li)

  /* -------- sets by eq -------- */

  def adjoin_eq[A](x: A, li: List[A]): List[A] = if (contains_eq(li, x)) li else x :: li

  def detunion_eq[A](li1: List[A], li2: List[A]): List[A] =
    if (li1.isEmpty) li2
    else {
      val news = li2.filterNot(contains_eq(li1, _))
      if (news.isEmpty) li1 else li1 ::: news
    }

  def detdifference_eq[A](li1: List[A], li2: List[Any]): List[A] =
    if (li2.isEmpty || !li1.exists(contains_eq(li2, _))) li1 else li1.filterNot(contains_eq(li2, _))

  def detintersection_eq[A](li1: List[A], li2: List[Any]): List[A] = li1.filter(contains_eq(li2, _))

  def subsetp_eq[A](li1: List[A], li2: List[A]): Boolean = li1.forall(contains_eq(li2, _))

  def set_equal_eq[A](li1: List[A], li2: List[A]): Boolean = subsetp_eq(li1, li2) && subsetp_eq(li2, li1)

  def disjoint_eq[A](li1: List[A], li2: List[A]): Boolean = !li1.exists(contains_eq(li2, _))

  /** Same length and the same objects at each position. */
  def list_equals_eq[A](li1: List[A], li2: List[A]): Boolean =
    li1.lengthCompare(li2.length) == 0 && li1.lazyZip(li2).forall(same(_, _))

  /** Drops every element that occurs (eq) earlier in the list. */
  def distinct_eq[A](li: List[A]): List[A] = {
    val res = li.foldLeft(List[A]())((acc, x) => if (contains_eq(acc, x)) acc else x :: acc).reverse
    if (res.lengthCompare(li.length) == 0) li else res
  }

  /** The elements that occur (eq) earlier in the list, once for each repetition. */
  def get_duplicates_eq[A](li: List[A]): List[A] = {
    @tailrec
    def h(l: List[A], seen: List[A], acc: List[A]): List[A] =
      if (l.isEmpty) acc.reverse
      else if (contains_eq(seen, l.head)) h(l.tail, seen, l.head :: acc)
      else h(l.tail, l.head :: seen, acc)
    h(li, Nil, Nil)
  }

  def mk_union_eq[A](lili: List[List[A]]): List[A] = lili.foldLeft(List[A]())(detunion_eq(_, _))

  def detunionfold_eq[A](lis: List[A]*): List[A] = mk_union_eq(lis.toList)

  def detunionmap_eq[A, B](f: A => List[B], li: List[A]): List[B] = li.foldLeft(List[B]())((res, x) => detunion_eq(res, f(x)))
  def detunionmap_eq[A, B](f: A => List[B])(li: List[A])(implicit d: DummyImplicit): List[B] = detunionmap_eq(f, li)

  /** Folds f, which adds the elements of its first argument to its second, over li from init. */
  def adjoinmap[A, B](f: (A, List[B]) => List[B], li: List[A], init: List[B]): List[B] =
    li.foldLeft(init)((res, x) => f(x, res))

  /* -------- variable sets where None stands for all variables -------- */

  def det_tunion[A](vsb1: Option[List[A]], vsb2: Option[List[A]]): Option[List[A]] =
    if (vsb1.isEmpty || vsb2.isEmpty) None else Some(detunion_eq(vsb1.get, vsb2.get))

  def det_tintersection[A](vsb1: Option[List[A]], vsb2: Option[List[A]]): Option[List[A]] =
    if (vsb1.isEmpty) vsb2 else if (vsb2.isEmpty) vsb1 else Some(detintersection_eq(vsb1.get, vsb2.get))

  def det_tdifference[A](vsb: Option[List[A]], vs: List[Any]): Option[List[A]] =
    if (vsb.isEmpty) None else Some(detdifference_eq(vsb.get, vs))

  /* -------- mapping -------- */

  /** Maps f over li and leaves out the elements on which f fails. */
  def mapremove[A, B](f: A => B, li: List[A]): List[B] = {
    val res = new scala.collection.mutable.ListBuffer[B]
    for (x <- li) try { res += f(x) } catch { case Failure => }
    res.toList
  }
  def mapremove[A, B](f: A => B)(li: List[A])(implicit d: DummyImplicit): List[B] = mapremove(f, li)

  /** map that returns li itself when f returns every element itself. */
  def smapcar[A](f: A => A, li: List[A]): List[A] = {
    val res = li.map(f)
    if (li.lazyZip(res).forall(same(_, _))) li else res
  }
  def smapcar[A](li: List[A])(f: A => A): List[A] = smapcar(f, li)
  /** the same with a result type of its own (callers name both types) */
  def smapcar[A, B](f: A => B, li: Seq[A]): List[B] = {
    val res = li.toList.map(f)
    if (li.lazyZip(res).forall(same(_, _))) li.toList.asInstanceOf[List[B]] else res
  }

  /** flatMap that returns li itself when f returns each element alone. */
  def smapcan[A, B](f: A => List[B], li: List[A]): List[B] = {
    val res = li.map(f)
    if (res.forall(r => r.lengthCompare(1) == 0) && li.lazyZip(res).forall((x, r) => same(x, r.head))) li.asInstanceOf[List[B]]
    else res.flatten
  }

  def sMap(li: List[Expr], f: Expr => Expr): List[Expr] = smapcar(f, li)
  def sMap[A](li: List[A])(f: A => A)(implicit d: DummyImplicit): List[A] = smapcar(f, li)

  /** The defined results of f, in order. */
  def filterMap[A, B](li: List[A], f: A => Option[B]): List[B] = li.flatMap(f(_))
  def filterMap[A, B](li: List[A])(f: A => Option[B])(implicit d: DummyImplicit): List[B] = filterMap(li, f)

  /** filterMap that returns li itself when f returns Some of every element itself. */
  def sFilterMap[A, B](li: List[A])(f: A => Option[B]): List[B] = {
    val res = li.map(f)
    if (li.lazyZip(res).forall((x, r) => r.isDefined && same(x, r.get))) li.asInstanceOf[List[B]] else res.flatten
  }

  /** Where an element stands in its list: the first, the last or one in between. */
  sealed abstract class FilterPos
  object FilterPos {
    case object First extends FilterPos
    case object Middle extends FilterPos
    case object Last extends FilterPos
  }

  /**
   * filter whose test also gets the position of the element (the head of the list is First, even
   * when it is the only one); returns li itself when nothing is removed.
   */
  def sFilterWithPos[A](li: List[A])(p: (A, FilterPos) => Boolean): List[A] = {
    val last = li.length - 1
    val keep = li.zipWithIndex.map(xi =>
      p(xi._1, if (xi._2 == 0) FilterPos.First else if (xi._2 == last) FilterPos.Last else FilterPos.Middle))
    if (keep.forall(b => b)) li else li.zip(keep).collect { case (x, true) => x }
  }

  /** The first defined result of f on the elements of li. */
  def mapFind[A, B](li: List[A])(f: A => Option[B]): Option[B] = tryo(f, li)

  /** The rest of li from the last occurrence of x on (li itself if that is its head), Nil without one. */
  def lastSuffixWithHead[A](li: List[A])(x: A): List[A] = {
    val pos = li.lastIndexOf(x)
    if (pos < 0) Nil else li.drop(pos)
  }

  /** filterNot that returns li itself when nothing is removed. */
  def sfilterNot[A](li: List[A])(p: A => Boolean): List[A] = if (li.exists(p)) li.filterNot(p) else li

  def FlatMap[A, B](f: A => List[B], li: List[A]): List[B] = li.flatMap(f)
  def FlatMap[A, B](f: A => List[B])(li: List[A])(implicit d: DummyImplicit): List[B] = li.flatMap(f)

  /** flatMap into a fresh list. */
  def FlatMapCopy[A, B](f: A => List[B], li: List[A]): List[B] = li.flatMap(f)

  def Map2[A, B, C](f: (A, B) => C, li1: List[A], li2: List[B]): List[C] = li1.lazyZip(li2).map(f)

  def Map3[A, B, C, D](f: (A, B, C) => D, li1: List[A], li2: List[B], li3: List[C]): List[D] =
    li1.lazyZip(li2).lazyZip(li3).map(f)

  def FlatMap2[A, B, C](f: (A, B) => List[C], li1: List[A], li2: List[B]): List[C] = li1.lazyZip(li2).flatMap(f)
  def FlatMap2[A, B, C](f: (A, B) => List[C])(li1: List[A], li2: List[B])(implicit d: DummyImplicit): List[C] = FlatMap2(f, li1, li2)

  def Forall2[A, B](f: (A, B) => Boolean, li1: List[A], li2: List[B]): Boolean = li1.lazyZip(li2).forall(f)
  def Forall2[A, B](f: (A, B) => Boolean)(li1: List[A], li2: List[B])(implicit d: DummyImplicit): Boolean = Forall2(f, li1, li2)

  def FlatMap3[A, B, C, D](f: (A, B, C) => List[D], li1: List[A], li2: List[B], li3: List[C]): List[D] =
    li1.lazyZip(li2).lazyZip(li3).flatMap(f)

  def zipForeach[A, B](li1: List[A], li2: List[B], f: (A, B) => Unit): Unit = li1.lazyZip(li2).foreach(f)

  def Exists2[A, B](f: (A, B) => Boolean, li1: List[A], li2: List[B]): Boolean = li1.lazyZip(li2).exists(f)

  /** Folds f over the elements of li1 and li2 at the same positions. */
  def foldLeft2[A, B, C](f: (A, B, C) => A, init: A, li1: List[B], li2: List[C]): A =
    li1.lazyZip(li2).foldLeft(init)((acc, bc) => f(acc, bc._1, bc._2))

  /** Maps f over li and appends the first and the second components of the results. */
  def list_tuple2_mapcan[A, B, C](f: A => (List[B], List[C]), li: List[A]): (List[B], List[C]) = {
    val res = li.map(f)
    (res.flatMap(_._1), res.flatMap(_._2))
  }

  def unzipMap[A, B](m: Iterable[(A, B)]): (List[A], List[B]) = m.toList.unzip

  /* -------- plain lists -------- */

  def fsts[A, B](li: List[(A, B)]): List[A] = li.map(_._1)

  def snds[A, B](li: List[(A, B)]): List[B] = li.map(_._2)

  def append[A](li1: List[A], li2: List[A]): List[A] = li1 ::: li2

  /** A new list with the same elements. */
  def copy_list[A](li: List[A]): List[A] = li.map(x => x)

  /** A list of n times x. */
  def make_list[A](n: Int, x: A): List[A] = List.fill(n)(x)

  /** Pairs each element with its 1-based position. */
  def enumerate[A](li: List[A]): List[(Int, A)] = li.zipWithIndex.map(p => (p._2 + 1, p._1))

  /** The elements from index start (0-based) up to, not including, index end. */
  def subseq[A](li: List[A], start: Int, end: Int): List[A] = li.slice(start, end)

  def isSorted[A](li: List[A], ord: Ordering[A]): Boolean =
    li.isEmpty || li.lazyZip(li.tail).forall(ord.lteq(_, _))

  def isStrictlySorted[A](li: List[A])(ord: Ordering[A]): Boolean =
    li.isEmpty || li.lazyZip(li.tail).forall(ord.lt(_, _))

  /** Compares the lengths of two lists without walking past the shorter one. */
  def lengthCompare[A, B](li1: List[A], li2: List[B]): Int = li1.lengthCompare(li2)

  def lengthMin[A, B](li1: List[A], li2: List[B]): Int = if (li1.lengthCompare(li2) <= 0) li1.length else li2.length

  /** Both lists without their longest common prefix. */
  @tailrec
  def dropCommonPrefix[A](li1: List[A], li2: List[A]): (List[A], List[A]) =
    if (li1.nonEmpty && li2.nonEmpty && li1.head == li2.head) dropCommonPrefix(li1.tail, li2.tail) else (li1, li2)

  /** li with its elements from index from up to, not including, index until replaced by repl. */
  def replaceRange[A](li: List[A], from: Int, until: Int, repl: List[A]): List[A] = li.take(from) ::: repl ::: li.drop(until)

  def lengthEq[A](li: List[A], n: Int): Boolean = li.lengthCompare(n) == 0
  def lengthNeq[A](li: List[A], n: Int): Boolean = li.lengthCompare(n) != 0
  def lengthLte[A](li: List[A], n: Int): Boolean = li.lengthCompare(n) <= 0
  def lengthGte[A](li: List[A], n: Int): Boolean = li.lengthCompare(n) >= 0
}
