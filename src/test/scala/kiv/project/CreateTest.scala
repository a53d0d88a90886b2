/*
 * Writes three specification folders into a temporary project: nat, lem (which enriches nat), and
 * bad (whose axiom applies succ to two arguments). It then builds the development graph from the
 * folders. The flag is false because bad fails to read and is left out, nat is installed before
 * lem, and lem is nat's only user.
 */
package kiv.project

import java.io.File
import java.nio.file.Files

import kiv.fileio.file
import org.junit.Assert._
import org.junit.{After, Test}

class CreateTest {
  @After def leave() : Unit = file.cd(System.getProperty("user.dir"))

  /** The graph of a project's folders: a specification is read after those it uses; a broken one is left out. */
  @Test def devgraphOfTheFoldersReadsEachSpecificationAfterThoseItUses() : Unit = {
    val dir = Files.createTempDirectory("proj").toFile
    def write(name : String, text : String) : Unit = {
      new File(dir, "specs/" + name).mkdirs()
      Files.writeString(new File(dir, "specs/" + name + "/specification.utf8").toPath, text)
    }
    write("lem", "enrich nat with\n  variables n : nat;\nend enrich\n")
    write("nat", "data specification\n  nat = zero | succ(pred : nat);\n  variables n : nat;\nend data specification\n")
    write("bad", "enrich nat with\n  variables n : nat;\n  axioms ax : succ(n, n) = n;\nend enrich\n")
    file.cd(dir.getPath)
    val (ok, dvg) = Create.create_devgraph(dir.getPath)
    assertFalse(ok)
    assertEquals(dir.getName, dvg.projectname)
    assertEquals(List("nat", "lem"), dvg.devinstalledspecs)
    assertEquals(Set("lem", "nat"), dvg.devallusing("lem"))
    assertEquals(List("lem"), dvg.dvg_get_usersof_unit(dvg.devget_spec("nat")).map(_.specname))
  }
}
