/*
 * Checks that a cached nat variable the standard mapping does not name comes back as the very same
 * object, and that applying a mapping which sends the sort nat to bool throws a Typeerror.
 */
package kiv.spec

import scala.collection.mutable.HashMap

import kiv.expr.OpXovConstrs.mkcachedxov
import kiv.proofreuse.MakePolymorphic
import kiv.signature.GlobalSig.{bool_type, nat_sort, nat_type, true_op}
import kiv.signature.PrefixMap
import kiv.util.Typeerror
import org.junit.Assert._
import org.junit.Test

class ApplyMappingXovTest {
  /** A variable that the map lacks stays as it is, unless the mapping changes its sort. */
  @Test def unmappedVariableStaysUnlessItsSortIsMapped(): Unit = {
    val n = mkcachedxov(Symbol("n"), nat_type, false)
    assertSame(n, MakePolymorphic.ap_standardhmap(n))
    val natToBool = Sigmap(Map(nat_sort -> MappedSort(Nil, List(bool_type), true_op, true_op)), Map(), Map(),
                           HashMap(), HashMap(), new PrefixMap(Nil, Nil), new PrefixMap(Nil, Nil))
    // Only a Typeerror passes; any other exception propagates, and no exception reaches fail.
    try { n.ap_hmap_xov(natToBool); fail("no error") } catch { case _: Typeerror => }
  }
}
