/*
 * Checks that two equal but distinct strings stay separate keys in an identity map.
 */
package kiv.compat

import org.junit.Assert.assertEquals
import org.junit.Test

class IdentityMapTest {
  @Test def keysAreComparedByReference(): Unit = {
    val m = IdentityMap.newIdentityMap[String, Int]()
    val a = new String("key")
    val b = new String("key")
    m(a) = 1
    m(b) = 2
    assertEquals(2, m.size)
    assertEquals(1, m(a))
  }
}
