/*
 * Keeps a circular doubly linked list of mutable nodes, where any node can act as the start;
 * inserts and removals relink neighbours in place and return the node to continue from.
 */
package kiv.util

// Doppelt verkettete, zyklische Liste
case class Cycle[A] (var prev:Cycle[A], var head:A, var next:Cycle[A]) {
	/**
	 * Links x just before this node, so x :: start appends at the cycle's end.
	 */
	def :: (x:A):Cycle[A] = {
	  var cyc = new Cycle[A](prev, x, this)
	  cyc.prev.next = cyc
	  prev = cyc
	  cyc
	}
	def ::: (xs:List[A]):Cycle[A] = xs match {
		case Nil => this
		case hd::tl => hd::(tl:::this)
	}
	def rmhead:Cycle[A] = {
		// A lone node links to itself, so removing it leaves nothing and null is returned.
		if (next eq this) return null
		next.prev = prev
		prev.next = next
		next
	}
	def replhead(xs:List[A]):Cycle[A] = xs match {
		case Nil => rmhead
		case hd::tl => {
			head = hd
			// tl goes before this node, so List(a,b,c) reads b, c, a going forward.
			tl:::this
		}
	}
	def toList:List[A] = {
		// Walks backward from the last node and prepends, so the list starts here in next order.
		var rest = prev
		var li = List(rest.head)
		while (!(rest eq this)) {
			rest = rest.prev
			li = rest.head::li
		}
		li
	}
	override def toString():String = {
	  var str = "Cycle("+head.toString
	  var rest = next
	  while (!(rest eq this)) {
	    str += ", "+rest.head
	    rest = rest.next
	  }
	  str+")"
	}
}

object Cycle {
  def apply[A](args:A*):Cycle[A] = {
    if (args.isEmpty) return null
    var cyc = Cycle[A](null, args.head, null)
    println("Adding "+args.head)
    cyc.prev = cyc
    cyc.next = cyc
    for (x <- args.tail) x::cyc
    cyc
  }
}
