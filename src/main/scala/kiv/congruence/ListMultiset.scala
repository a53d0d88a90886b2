package kiv.congruence

import kiv.congruence.CongruenceDevUtils._
import kiv.congruence.IteratorRepeatedOps._
import kiv.util.Primitive

import scala.annotation.tailrec

/**Implements multisets using lists. All methods assume, that the input lists are
 * valid multisets, i.e. are ordered (isMultiset(l) == true). The resulting lists are also
 * valid multisets. */
object ListMultiset {

  /**Checks if a given list of numbers resembles a valid multiset (i.e. is ordered) */
  def isMultiset[A](multiset : List[A], ordering : Ordering[A]) :
  Boolean = multiset.iterator.sliding(2).withPartial(false).forall(seq => ordering.lteq(seq.head, seq(1)))

  /**Creates a new multiset as difference of the two input multisets */
  def differenceIter[A](multiset1 : BufferedIterator[A], multiset2 : BufferedIterator[A],
                   ordering : Ordering[A]) : BufferedIterator[A] = new SimpleBufferedIterator[A]{
    // Each equal pair drops one element from both inputs, so multiplicities subtract and elements
    // found only in multiset2 are ignored: [a,a,b] minus [a,c] gives [a,b]. Both iterators are
    // consumed as the result is read.
    protected def nextHeadOption() : Option[A] = {
      //skip similar elements in multiset1 and multiset2, at most as many as in m1
      while(!multiset1.isEmpty){
        //Skip all elements that are contained in multiset2 but not in multiset1
        while (multiset2.hasNext && ordering.lt(multiset2.head, multiset1.head))
          multiset2.next

        // After the skip loop, multiset2.head is never less than multiset1.head, so the else
        // branch only runs on equal heads.
        if(multiset2.isEmpty || ordering.lt(multiset1.head, multiset2.head))
          return Some(multiset1.next) //current element of multiset1 is strictly less than current element of multiset2
        else {//The current element is contained in both multisets. Skip the single instance of this element common to
          // both multisets
          multiset1.next
          multiset2.next
        }
      }
      None
    }
  }

  /**Creates a new multiset as difference of the two input multisets */
  def differenceIter[A](multiset1 : List[A], multiset2 : List[A],
                   ordering : Ordering[A]) : BufferedIterator[A] = {
    // These checks exist only in the List overloads. The iterator overloads take sortedness on
    // trust from the caller.
    assertCC(isMultiset[A](multiset1, ordering))
    assertCC(isMultiset[A](multiset2, ordering))
    differenceIter(multiset1.iterator.buffered, multiset2.iterator.buffered, ordering)
  }

  /**Creates a new multiset as intersection of the two input multisets */
  def intersectionIter[A](multiset1 : BufferedIterator[A], multiset2 : BufferedIterator[A],
               ordering : Ordering[A]) :
  BufferedIterator[A] = new SimpleBufferedIterator[A]{
    protected def nextHeadOption() : Option[A] = {
      //skip similar elements in multiset1 and multiset2, at most as many as in m1
      while(!multiset1.isEmpty && !multiset2.isEmpty){
        // Multiplicities take their minimum: [a,a,b] and [a,b,b] give [a,b].
        ordering.compare(multiset1.head, multiset2.head) match {
          case i if i < 0 => //multiset1.head < multiset2.head
            multiset1.next
          // Negative results are taken by the case above, so this case only matches zero.
          case i if i <= 0 => //The smaller value for multiset1 is equal to a value of multiset2
            val next1 = multiset1.next
            val next2 = multiset2.next
            // Equivalence under ordering must coincide with ==, or this assertion fails.
            assertCC(next1 == next2)
            return Some(next1)
          case _ => //multiset1.head > multiset2.head
            multiset2.next
        }
      }
      None
    }
  }

  /**Creates a new multiset as intersection of the two input multisets */
  def intersectionIter[A](multiset1 : List[A], multiset2 : List[A],
                   ordering : Ordering[A]) : BufferedIterator[A] = {
    assertCC(isMultiset[A](multiset1, ordering))
    assertCC(isMultiset[A](multiset2, ordering))
    intersectionIter(multiset1.iterator.buffered, multiset2.iterator.buffered, ordering)
  }

  /**Creates a new multiset as union of the two input multisets
   * @param multiset1 The first list representing a multiset
   * @param multiset2 The second list representing a multiset
   * @param ordering An ordering on A
   * @return An iterator representing the union of the two input multisets
   * */
  def unionIter[A](multiset1 : BufferedIterator[A], multiset2 : BufferedIterator[A],
               ordering : Ordering[A]) : BufferedIterator[A] = new SimpleBufferedIterator[A]{
    protected def nextHeadOption = {
      // This is a sorted merge in which multiplicities add: [a,b] and [a] give [a,a,b]. On ties
      // lteq takes multiset1 first.
      if(multiset1.isEmpty && multiset2.isEmpty) None
      else if(multiset1.isEmpty && multiset2.nonEmpty) Some(multiset2.next) //m1 is shorter than m2
      else if(multiset2.isEmpty && multiset1.nonEmpty) Some(multiset1.next)//m2 is shorter than m1
      else if(ordering.lteq(multiset1.head, multiset2.head)) Some(multiset1.next) //first element of m1 comes before the first element of m2
      else Some(multiset2.next) //first element of m2 comes before the first element of m1
    }
  }

  /**Creates a new multiset as union of the two input multisets
   * @param multiset1 The first list representing a multiset
   * @param multiset2 The second list representing a multiset
   * @param ordering An ordering on A
   * @return An iterator representing the union of the two input multisets
   * */
  def unionIter[A](multiset1 : List[A], multiset2 : List[A],
                      ordering : Ordering[A]) : BufferedIterator[A] = {
    assertCC(isMultiset(multiset1, ordering))
    assertCC(isMultiset(multiset2, ordering))
    unionIter(multiset1.iterator.buffered, multiset2.iterator.buffered, ordering)
  }

  //Define some useful functions on multisets
  //--------------Checks, if given elements are contained in the multiset (at least n times)--------------------

  /**
   * Checks whether multiset1 is a subset of multiset2. That is, every number in multiset1 is also present in multiset2 (at least as many times as in multiset1)
   * multiset1 and multiset2 must both be ordered
   * @param multiset1 The first list
   * @param multiset2 The second list
   * @param ordering An ordering on A
   * @return true if multiset1 is a subset of multiset2; false otherwise
   */
  def isSubset[A](multiset1: Iterator[A], multiset2: BufferedIterator[A], ordering: Ordering[A]) : Boolean = {
    // Each element of multiset2 is consumed at most once, which makes multiplicities count. An
    // empty multiset1 returns true. multiset2 is advanced as a side effect.
    for (it1 <- multiset1) {
      if (multiset2.isEmpty)
        return false
      //Skip all elements in multiset2 that are strictly smaller than the current element in multiset1.
      var cmp = ordering.compare(multiset2.head, it1)
      while (cmp < 0) {
        multiset2.next
        if (multiset2.isEmpty)
          return false
        cmp = ordering.compare(multiset2.head, it1)
      }
      // Because both inputs are sorted, a head greater than it1 means it1 is absent from the
      // remaining multiset2.
      if (cmp > 0)
        return false

      //Now we know that the first of the remaining numbers in multiset2 is equal to the current element in multiset1.
      //Skip that element.
      val it2 = multiset2.next
      assertCC(it2 == it1)
    }
    true
  } //isSubset

  /**
   * Checks whether multiset1 is a subset of multiset2. That is, every number in multiset1 is also present in multiset2 (at least as many times as in multiset1)
   * multiset1 and multiset2 must both be ordered
   * @param multiset1 The first list
   * @param multiset2 The second list
   * @param ordering An ordering on A
   * @return true if multiset1 is a subset of multiset2; false otherwise
   */
  def isSubset[A](multiset1: List[A], multiset2: List[A], ordering: Ordering[A]) : Boolean = {
    // Unlike the other List overloads, this one does not assert that its inputs are sorted.
    isSubset(multiset1.iterator, multiset2.iterator.buffered, ordering)
  } //isSubset

  /**
   * Checks whether multiset contains el in at least one occurrence.
   * multiset must be ordered
   * To check whether numberList contains more than one element, use isSubset(List(el,el), numberList)
   * @param multiset The multiset
   * @param el The element to search for
   * @param ordering An ordering on A
   * @return true if el is contained in numberList; false otherwise
   */
  def contains[A](multiset: Iterator[A], el: A, ordering: Ordering[A]) : Boolean = {
    // The search stops at the first element greater than el. On unsorted input a later occurrence
    // is missed.
    for(e <- multiset){
      val cmp = ordering.compare(e, el)
      if(cmp == 0)
      //We found an occurrence of el. Return true
        return true;
      else if(cmp > 0)
      //We reached an element greater than el: Since multiset is sorted, we know that it does not contain el. Return false
        return false;
      //Else: The current element is smaller than el. Continue search.
    }
    false //The end of the list multiset was reached before any number >= el. Thus the multiset does not contain el. Return false.
  } //contains

  /**
   * Checks whether numberList contains el in at least one occurrence
   * @param multiset The multiset
   * @param el The element to search for
   * @param ordering An ordering on A
   * @return true if el is contained in numberList; false otherwise
   */
  def contains[A](multiset: List[A], el: A, ordering: Ordering[A]) : Boolean = {
    contains(multiset.iterator, el, ordering)
  } //contains

  /**
   * Returns the number of times el is present in multiset.
   * multiset must be ordered.
   * @param multiset The multiset
   * @param el The element to search for
   * @param ordering An ordering on A
   * @return The number of occurrences of el in multiset.
   */
  def numberOf[A](multiset : Iterator[A], el : A, ordering: Ordering[A]) : Int = {
    var n = 0
    // Only the contiguous run of el is counted, which relies on sorted input.
    for(e <- multiset){
      val cmp = ordering.compare(e, el)
      if(cmp == 0)
      //We found a matching number, increase the count of found numbers by one
        n = n + 1
      else if(cmp > 0)
      //We reached an element greater than el: Since multiset is sorted, we know that it does not contain more occurrences of el. Return current n
        return n;
      //Else: The current element is smaller than el. Continue search.
    }
    n //The end of multiset was reached. Return the current count.
  } //numberOf

  def numberOf[A](multiset: List[A], el: A, ordering: Ordering[A]) : Int = {
    numberOf(multiset.iterator, el, ordering)
  } //numberOf

  /**
   * Replaces every occurrence of the given element elt in the multiset by the elements of replacement.
   * Note that the exact positions of the occurrences of the element are very likely NOT preserved!
   * Both multiset, replacement, and the resulting multiset are ordered. multiset and replacement are NOT necessarily disjoint.
   * If elt is not contained in multiset, then multiset is returned.
   * @param multiset The multiset to remove the element from
   * @param elt The element to be removed
   * @param replacement The multiset `elt' is replaced by
   * @param ordering An ordering on A
   * @return A list resembling a multiset which is equal to multiset except that each occurrence of elt has been replaced
   *         by the numbers in replacement.
   */
  def replaceEltByMultiset[A](multiset : List[A], elt : A, replacement : List[A], ordering : Ordering[A]) : List[A] = {
    // When el is absent, the same list instance is returned without copying.
    val n = numberOf(multiset, elt, ordering)
    if(n == 0) multiset else {
      // Both iterators given to differenceIter and unionIter must yield ascending elements, or the
      // merge loses its order. For replacement this means its elements n times each, in ascending
      // order.
      val iter = differenceIter(multiset.iterator.buffered, Iterator.fill(n)(elt).buffered, ordering)
      unionIter(iter, replacement.iterator.repeated(n).buffered, ordering).toList
    }
  }

  /**Removes all `removeElts' from `multiset' */
  def removeElements[A](multiset : List[A], removeElts : List[A], ordering : Ordering[A]) : List[A]  = {
    assertCC(Primitive.isStrictlySorted(removeElts)(ordering), s"$removeElts is not strictly sorted.")
    //We compute for each a from removeElts the number of occurrences in multiset, and produce iterators
    // that return exactly as many of those.
    //More specifically, we remove all the numbers numberOf(multiset, n){n <- removeElts}
    val removeIter = removeElts.iterator.flatMap(elt => Iterator.fill(numberOf(multiset, elt, ordering))(elt))
    differenceIter(multiset.iterator.buffered, removeIter.buffered, ordering).toList
  }

  /**
   * Computes how many times the multiset subset fits into multiset. subset must not be empty.
   */
  def numberOf[A](multiset : BufferedIterator[A], subset : BufferedIterator[A], ordering : Ordering[A]) : Int = {
    require(subset.nonEmpty)
    // Since subset is non-empty, the loop runs at least once and lowers n. For [a,a,a,a,b,b,b]
    // with subset [a,a,b]: a gives 4/2=2, b gives 3/1=3, so the result is 2.
    var n = Int.MaxValue
    while(subset.nonEmpty){
      val curEltSubset = subset.next
      //Count how many times curEltSubset occurs in subset.
      var nSubset = 1
      while(subset.nonEmpty && ordering.equiv(curEltSubset, subset.head)){
        subset.next
        nSubset += 1
      }
      //Skip those numbers in multiset that are strictly smaller than curEltSubset.
      //An exhausted multiset counts as greater than curEltSubset.
      var cmp = 0
      // The condition sets cmp as a side effect. An exhausted multiset sets cmp to 1, so the
      // branch below returns 0.
      while(if(multiset.isEmpty) {cmp = 1; false} else {cmp = ordering.compare(multiset.head, curEltSubset); cmp < 0})
        multiset.next
      if(cmp > 0) //multiset.head > curEltSubset  ==>  curEltSubset is not contained in multiset ==> no occurrences of subset in multiset
        return 0 //n is reset to 0
      //Otherwise, the multiset contains at least one occurrence of curEltSubset
      multiset.next //Skip one occurrence of curEltSubset in multiset

      //Count how many times curEltSubset occurs in multiset.
      var nSet = 1
      while(multiset.nonEmpty && ordering.equiv(multiset.head, curEltSubset)){
        nSet += 1
        multiset.next
      }
      // This exits early. The integer division below would also yield 0 here.
      if(nSet < nSubset)
        return 0
      n = Math.min(n, nSet / nSubset) //We round down here since we only want to find out how many complete occurrences of subset are contained in set.
    }
    return n
  }

  /**
   * Computes how many times the multiset subset fits into multiset. subset must not be empty.
   */
  def numberOf[A](multiset : List[A], subset : List[A], ordering : Ordering[A]) : Int = {
    // An empty subset fails the require in the iterator overload with an IllegalArgumentException.
    // removeAllMultisets and replaceMultisetByElt inherit this.
    numberOf(multiset.iterator.buffered, subset.iterator.buffered, ordering)
  }

  /**Removes all full occurrences of `subset' in `multiset' */
  def removeAllMultisets[A](multiset : List[A], subset : List[A], ordering: Ordering[A]) : List[A] = {
    //If multiset does not contain every number from subset, then multiset is returned.
    val n = numberOf(multiset, subset, ordering)
    // n is 0 also when some element of subset is missing, so multiset comes back unchanged.
    if(n == 0)
      multiset
    else
      differenceIter(multiset.iterator.buffered, subset.iterator.repeated(n).buffered, ordering).toList
  } //removeAllMultisets

  /**Replaces every full occurrence of `subset' by `replacement' in `multiset', if present.
   * Both `multiset' and `subset' are assumed to be sorted. */
  def replaceMultisetByElt[A](multiset : List[A], subset : List[A], replacement : A, ordering: Ordering[A]) : List[A] = {
    val n = numberOf(multiset, subset, ordering)
    if(n == 0) multiset
    else
      // For [a,a,b,c] with subset [a,b] and replacement d: n=1, and [a,c] merged with [d] gives a
      // sorted list holding a, c and d.
      unionIter(differenceIter(multiset.iterator.buffered, subset.iterator.repeated(n).buffered, ordering),
                Iterator.fill(n)(replacement).buffered, ordering).toList
  }

  /**Replaces all occurrences of `find' in `multiset' by `replace' */
  def replaceEltByElt[A](multiset : List[A], find : A, replace : A, ordering : Ordering[A]) : List[A] = {
    // The check uses !=, not ordering equivalence.
    require(find != replace, s"Cannot replace $find by $replace.")
    val n = numberOf(multiset, find, ordering)
    if(n == 0) multiset else {
      unionIter(differenceIter(multiset.iterator.buffered, Iterator.fill(n)(find).buffered, ordering),
        Iterator.fill(n)(replace).buffered, ordering).toList
    }
  } //replaceEltByElt

  /**Replaces all occurrences of `find' in `multiset' by `replace'.
   * Precondition: `multiset', `find', and `replace' are sorted and `find' is not a subset of `replace'.
   * Postcondition: The resulting list is sorted */
  @tailrec
  def replaceMultisetByMultiset[A](multiset : List[A], find : List[A], replace : List[A], ordering : Ordering[A]) : List[A] = {
    // If find were a subset of replace, each round would recreate find, n would stay positive, and
    // the recursion would never end. With find [a] and replace [a,b], for example, it never
    // terminates.
    assertCC(!isSubset(find, replace, ordering))
    val n = numberOf(multiset, find, ordering) //The number of full occurrences of find in the current multiset
    if(n == 0) multiset else {
      val newMultiset = unionIter(differenceIter(multiset.iterator.buffered, find.iterator.repeated(n).buffered, ordering),
                                  replace.iterator.repeated(n).buffered, ordering).toList
      // For example, with [a,a,c], find [a,c] and replace [c]: the first round gives [a,c], and
      // the second gives [c].
      replaceMultisetByMultiset(newMultiset, find, replace, ordering) //Replacing may create new occurrences of find, so repeat
    }
  } //replaceMultisetByMultiset
}
