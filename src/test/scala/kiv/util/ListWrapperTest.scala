package kiv.util

import org.junit.Assert._
import org.junit.Test

class ListWrapperTest {
  private def dll(elems: Int*): ListWrapper[Int] = {
    val list = new ListWrapper[Int](new DNull[Int], 0, new DNull[Int])
    elems.foreach(list += _)
    list
  }

  /** The joined part links back to the last node of this list: removing it again from the end leaves [1,2]. */
  @Test def joinedListsLinkBackToTheLastNode(): Unit = {
    val list = dll(1, 2)
    list ++:= dll(3, 4)
    list.removeLast(); list.removeLast()
    assertEquals("DLL(1,2)", list.toString)
  }

  /** Joining an empty list leaves this list as it is, so elements still attach at its end. */
  @Test def joiningAnEmptyListKeepsThisList(): Unit = {
    val list = dll(1, 2)
    list ++:= dll()
    list += 3
    assertEquals("DLL(1,2,3)", list.toString)
    assertEquals(3, list.length)
  }
}
