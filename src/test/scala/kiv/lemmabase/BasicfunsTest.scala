/*
 * Round-trips a theorem base through a temporary lemma directory. The axioms of a one-sort data
 * specification are added without checks, saved, and loaded back with load_lemmabase_til_ok, and
 * name, goal and simplifier features are compared in order. A fresh empty directory loads as a
 * base with no theorems.
 */
package kiv.lemmabase

import java.io.File
import java.nio.file.Files

import kiv.fileio.Directory
import kiv.parser.Parse
import kiv.util.Fileerror
import org.junit.Assert._
import org.junit.Test

class BasicfunsTest {
  /** A theorem base saved in a lemma directory loads back with its theorems; a damaged one fails without asking. */
  @Test def savedTheoremBaseLoadsBack() : Unit = {
    val spec = Parse.parse_spec("data specification\n  nat = zero | succ(pred : nat);\n  variables n : nat;\nend data specification\n", "nat", Nil)
    val dir = Directory(Files.createTempDirectory("lemmas").toString + "/")
    val base = Lemmabase.default_lemmabase.copy(lemmadir = dir).add_some_linfos_fast_nocheck(spec.get_all_axiom_linfos_spec(true))
    base.save_lemmabase(dir)
    val back = Basicfuns.load_lemmabase_til_ok(None, dir, false)
    assertEquals(base.thelemmas.map(l => (l.lemmaname, l.lemmagoal, l.simpfeatures)),
                 back.thelemmas.map(l => (l.lemmaname, l.lemmagoal, l.simpfeatures)))
    assertEquals(Nil, Basicfuns.load_lemmabase_til_ok(None, Directory(Files.createTempDirectory("none").toString + "/"), false).thelemmas)
    // After the Base file is overwritten with text that is not a base, the load must raise
    // Fileerror.
    Files.writeString(new File(dir.truename, "Base").toPath, "no base")
    try { Basicfuns.load_lemmabase_til_ok(None, dir, false); fail("loaded") } catch { case _ : Fileerror => }
  }
}
