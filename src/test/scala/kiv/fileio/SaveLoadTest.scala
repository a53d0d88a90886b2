package kiv.fileio

import java.nio.file.Files

import kiv.parser.Parse
import kiv.signature.GlobalSig
import org.junit.Assert.{assertEquals, assertSame}
import org.junit.Test

class SaveLoadTest {
  @Test def savedObjectLoadsBackEqualWithSharing(): Unit = {
    val fma = Parse.parse_expr("true and false", Nil, GlobalSig.readcurrentsig)
    val obj = List(fma, fma)
    val name = Files.createTempFile("kiv", ".obj").toString
    file.save_obj(obj, name)
    val back = file.load_obj(None, name).asInstanceOf[List[Any]]
    assertEquals(obj, back)
    assertSame(back.head, back(1))
  }
}
