package kiv.congruence

// Union-Find data structure: union returns a new structure, find compresses paths in place
//
// Polymorphic type A is the type of items the disjoint sets contain (such as integers or strings)

final class DisjointSets[A](var parent : Map[A, A]) {

  /**
   * Returns the root together with a map in which every item on the path now points straight at
   * the root. An item with no entry is its own root.
   */
  private def find_aux(a : A, parent0 : Map[A, A]) : (A, Map[A, A]) = {
    val b = parent0.getOrElse(a, a)
    if (b == a) (a, parent0)
    else {
      val (r, parent1) = find_aux(b, parent0)
      (r, parent1 + (a -> r))
    }
  }
  
  def find(a : A) : A = {
    val (r, parent1) = find_aux(a, parent)
    // Path compression is kept in this instance even though union hands back a new one.
    parent = parent1
    return r
  }

  def union(a1 : A, a2 : A) : DisjointSets[A] = {
    val r1 = find(a1)
    val r2 = find(a2)
    // Links root r1 under root r2. When both are already one set this adds a harmless self-entry.
    return new DisjointSets[A](parent + (r1 -> r2))
  }
  
  /**
   * Groups only items stored as keys. After union(1, 2) on empty, the result is 2 -> List(1), with
   * 2 absent from its own list.
   */
  def setsByRep : Map[A, List[A]] = {
    val keys = parent.keys.toList
    keys.foldLeft(Map.empty[A, List[A]]){ (acc, key) =>
      val rep = find(key)
      val set = key :: acc.getOrElse[List[A]](rep, List())
      acc + (rep -> set)
    }
  }
  
  override def toString() : String = {
    val builder = new StringBuilder("DisjointSets(")
    for (((rep, set), index) <- setsByRep.iterator.zipWithIndex) {
      if (index > 0) builder ++= ", "
      if (set.length > 1) builder ++= "("
      for ((c, i) <- set.iterator.zipWithIndex) {
        if (i > 0) builder ++= " | "
        builder ++= c.toString()
      }
      if (set.length > 1) builder ++= ")"
      builder ++= " -> "
      builder ++= rep.toString()
    }
    builder ++= ")"
    return builder.toString()
  }
}

object DisjointSets {
  
  def empty[A] : DisjointSets[A] = new DisjointSets[A](Map.empty[A, A])
  
}
