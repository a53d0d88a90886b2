/*
 * Tests saving objects to files and loading them back: equal values with shared parts kept shared,
 * a failed Save that leaves the old file alone, and the Fileerror texts given for files that are
 * not saved objects.
 */
package kiv.fileio

import java.io.DataOutputStream
import java.nio.file.Files
import java.util.zip.GZIPOutputStream

import kiv.parser.Parse
import kiv.signature.GlobalSig
import kiv.util.Fileerror
import org.junit.Assert.{assertEquals, assertSame, fail}
import org.junit.Test

class SaveLoadTest {
  @Test def savedObjectLoadsBackEqualWithSharing(): Unit = {
    val fma = Parse.parse_expr("true and false", Nil, GlobalSig.readcurrentsig)
    val obj = List(fma, fma)
    val name = Files.createTempFile("kiv", ".obj").toString
    file.save_obj(obj, name)
    val back = file.load_obj(None, name).asInstanceOf[List[Any]]
    assertEquals(obj, back)
    // The formula appears twice, and it must load as one shared object rather than as two copies.
    assertSame(back.head, back(1))
  }

  @Test def failedSaveKeepsTheOldFile(): Unit = {
    val dir = Files.createTempDirectory("kiv")
    val name = dir.resolve("obj").toString
    Save(List("old"), name, true)
    // Saving a plain Object is expected to fail with a Fileerror.
    try { Save(new Object, name, true); fail("saved") } catch { case _: Fileerror => }
    assertEquals(List("old"), file.load_obj(None, name))
    // A single entry means that the failed save left no extra file in the directory.
    assertEquals(1, dir.toFile.list.length)
  }

  /** The texts that the converters test for, after the line of file.load_obj. */
  @Test def unloadableFilesGiveTheTextsTheConvertersTestFor(): Unit = {
    // Writes the bytes to a temporary file and returns the Fileerror lines after the first one.
    def errors(bytes: Array[Byte]): List[String] = {
      val name = Files.createTempFile("kiv", ".obj")
      Files.write(name, bytes)
      try { file.load_obj(None, name.toString); fail("loaded"); Nil }
      catch { case e: Fileerror => e.errorstringlist.tail }
    }
    // Builds a gzip stream that holds only two ints: a magic number and a version.
    def header(magic: Int, version: Int): Array[Byte] = {
      val bytes = new java.io.ByteArrayOutputStream
      val out = new DataOutputStream(new GZIPOutputStream(bytes))
      out.writeInt(magic); out.writeInt(version); out.close()
      bytes.toByteArray
    }
    assertEquals(List("Empty file"), errors(Array()))
    assertEquals(List("not a saved object"), errors("lemmas".getBytes))
    // The magic differs from Save.magic while the version is current, so the file is rejected as
    // not being a saved object.
    assertEquals(List("not a saved object"), errors(header(42, Save.current_version)))
    // The magic is right but version 99 is not accepted, and 99 is named among the error lines.
    assertEquals(List("invalid version", "99", "invalid version"), errors(header(Save.magic, 99)))
  }
}
