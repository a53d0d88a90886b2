/*
 * Adds repeated(n) to iterators, yielding each source element n times in a row: a, b repeated(2)
 * gives a, a, b, b.
 */
package kiv.congruence

import scala.collection.AbstractIterator

object IteratorRepeatedOps {

  implicit final class IteratorRepeated[+A](val self: Iterator[A]) extends AnyVal {

    def repeated(n: Int): Iterator[A] = new AbstractIterator[A] {
      // Starting at n makes the first next() pull from the source; n of zero or less yields each
      // element once.
      private var _hdYielded: Int = n
      private var _hd: A = _

      override def hasNext: Boolean = _hdYielded < n || self.hasNext

      override def next(): A = if(_hdYielded < n) {
        _hdYielded += 1
        _hd
      } else {
        _hd = self.next()
        _hdYielded = 1
        _hd
      }
    }

  }

}
