package kiv.spec

import java.io.File
import java.nio.file.Files

import kiv.communication._
import kiv.fileio.file
import kiv.kivstate.Devinfo
import kiv.parser.Parse
import kiv.printer.Prettyprint.xpp
import kiv.project.{Devgraph, Devspec, Specname, Unitcreated}
import kiv.util.GlobalOptions
import org.junit.Assert._
import org.junit.{After, Before, Test}

/**
 * A generic specification of lists over a parameter sort elem, instantiated and actualized with
 * nat from the development graph's menu: the new unit's file gets the head, the user writes the
 * mapping or morphism into it, and installing it reads it.
 */
class InstantiateTest {
  private val home = Files.createTempDirectory("kivhome").toFile
  private val oldProjects = GlobalOptions.get_kiv_projects_directory()
  private def path(name : String) = new File(home, "projects/p/specs/" + name + "/specification.utf8").toPath
  private def write(name : String, text : String) : Unit = { path(name).getParent.toFile.mkdirs(); Files.writeString(path(name), text) }
  private def choose(i : Int) : Unit = TheCommandQueue.send(MoreChoicesDialogCommand(Some((List(("", i)), "OK"))))
  private def answer(text : String) : Unit = TheCommandQueue.send(OwnchoiceDialogCommand[String](Some((text, "OK"))))
  private var dev : Devinfo = _

  @Before def project() : Unit = {
    GlobalOptions.set_kiv_projects_directory(home + "/projects")
    write("nat", "data specification\n  nat = zero | succ(pred : nat);\n  variables n, m : nat;\nend data specification\n")
    write("elem", "specification\n  sorts elem;\n  constants d : elem;\n  variables a : elem;\nend specification\n")
    write("list", "generic specification\n  parameter elem\n  target\n  sorts list;\n  constants nil : list;\n" +
      "  functions cons : elem × list → list;\n  predicates mem : elem × list;\n  variables l : list; a, b : elem;\n" +
      "  axioms\n    mem-nil : ¬ mem(a, nil);\n    mem-cons : mem(a, cons(b, l)) ↔ a = b ∨ mem(a, l);\nend generic specification\n")
    Files.writeString(new File(home, "projects/projects").toPath, "p ?/p user\n")
    file.cd("?/p")
    Devgraph("p", List(Devspec("nat", Nil, Unitcreated, None, ""), Devspec("elem", Nil, Unitcreated, None, ""),
                       Devspec("list", List("elem"), Unitcreated, None, "")), Nil).save_devgraph_til_ok()
    dev = InstallSpecificationsCommand(List(Specname("nat"), Specname("elem"), Specname("list")))(Devinfo.current_project_devinfo).asInstanceOf[Devinfo]
  }

  @After def leave() : Unit = {
    GlobalOptions.set_kiv_projects_directory(oldProjects)
    file.cd(System.getProperty("user.dir"))
  }

  /** The unit created by com, its head as written, installed with the body and printed and read again. */
  private def created(com : CosiCommand, name : String, head : String, body : String) : Spec = {
    answer(name)
    val dev1 = com(dev).asInstanceOf[Devinfo]
    val text = new String(Files.readAllBytes(path(name)), "UTF-8")
    assertTrue(text, text.startsWith(head))
    write(name, text.replaceFirst("\n\n", "\n" + body + "\n"))
    val dev2 = InstallSpecificationsCommand(List(Specname(name)))(dev1).asInstanceOf[Devinfo]
    val spec = dev2.devinfodvg.devget_spec(name).specspec.get
    assertEquals(spec, Parse.parse_spec(xpp(spec), name, dev2.devinfodvg.getokdevspecs(name)))
    spec
  }

  private def ops(spec : Spec) = spec.specsignature.oplist.map(op => op.opsym.name + " : " + xpp(op.typ)).sorted

  /** The target operations get the instantiated types, the axioms are mapped, and the mapping prints as it is read. */
  @Test(timeout = 120000) def instantiatedSpecificationHasTheMappedSignatureAndAxioms() : Unit = {
    choose(0); choose(0)    // parameter elem of (elem, nat), then actual nat
    val spec = created(InstantiateSpecificationCommand(Specname("list")), "natlist", "instantiate elem < list with nat by\n",
                       "  elem → nat; d → succ(zero); a → n;")
    assertEquals(List("cons : nat × list → list", "mem : nat × list → bool", "nil : list", "succ : nat → nat", "zero : nat"), ops(spec))
    assertTrue(spec.specaxioms.map(xpp(_)).toString, spec.specaxioms.map(xpp(_)).contains("⊦ mem(n0, cons(b, l)) <-> n0 = b or mem(n0, l)"))
  }

  /** The mapping renames the generic specification's own sort and operation; the printed mapping reads back to the same specification. */
  @Test(timeout = 120000) def instantiationRenamesTheGenericSymbols() : Unit = {
    choose(0); choose(0)
    val spec = created(InstantiateSpecificationCommand(Specname("list")), "natlist", "instantiate elem < list with nat by\n",
                       "  elem → nat; d → zero; a → n; list → natlist; cons → ncons;")
    assertEquals(List("mem : nat × natlist → bool", "ncons : nat × natlist → natlist", "nil : natlist", "succ : nat → nat", "zero : nat"), ops(spec))
  }

  /** The selectors of a generic data specification, partial operations, get the instantiated types and domains. */
  @Test(timeout = 120000) def instantiatedDataSpecificationMapsItsSelectors() : Unit = {
    val specs = dev.devinfodvg.getokdevspecs
    val pairs = Parse.parse_spec("data specification\n  parameter elem\n  pair = mkpair(fst : elem; snd : elem) | none;\n" +
                                 "  variables p : pair; a : elem;\nend data specification\n", "pair", specs)
    val spec = Parse.parse_spec("instantiate elem < pair with nat by\n  elem → nat; d → zero; a → n\nend instantiate\n", "natpair",
                                ("pair", pairs) :: specs)
    assertEquals(List("fst : pair → nat / λ p. not p = none", "pred : nat → nat / λ n. not n = zero", "snd : pair → nat / λ p. not p = none"),
                 spec.specsignature.poplist.map(op => op.opsym.name + " : " + xpp(op.typ) + " / " + xpp(op.optdomain.get)).sorted)
  }

  /** An actualization renames the parameter to the actual specification, and the target operations follow. */
  @Test(timeout = 120000) def actualizedSpecificationRenamesTheParameter() : Unit = {
    choose(1)    // nat of (elem, nat)
    val spec = created(ActualizeSpecificationCommand(Specname("list")), "natlist", "actualize list with nat by morphism\n",
                       "  elem → nat; d → zero; a → n;")
    assertEquals(List("cons : nat × list → list", "mem : nat × list → bool", "nil : list", "succ : nat → nat", "zero : nat"), ops(spec))
    assertTrue(spec.specaxioms.map(xpp(_)).contains("⊦ not mem(n, nil)"))
  }

  /**
   * A function defined over a generic data sort instantiated with nat is unfolded by its definition, and the
   * simplifier has the generic data sort's theorems mapped to the instance.
   */
  @Test(timeout = 120000) def unfoldOverAnInstantiatedDataSort() : Unit = {
    write("dlist", "data specification\n  parameter elem\n  list = nil | cons(hd : elem; tl : list);\n  variables x : list; a : elem;\nend data specification\n")
    write("natlist2", "instantiate elem < dlist with nat by\n  elem → nat; d → zero; a → n\nend instantiate\n")
    write("lem2", "enrich natlist2 with\n  functions len : list → nat;\n  variables n : nat; x : list;\n  axioms\n" +
          "    len-nil : len(nil) = zero;\n    len-cons : len(cons(n, x)) = succ(len(x));\nend enrich\n")
    Files.writeString(path("lem2").resolveSibling("sequents.utf8"), "lemmas\n  len1 : len(cons(n, nil)) = succ(zero);\n")
    Devgraph("p", dev.devinfodvg.devspeclist ::: List(Devspec("dlist", List("elem"), Unitcreated, None, ""),
      Devspec("natlist2", List("dlist", "nat"), Unitcreated, None, ""), Devspec("lem2", List("natlist2"), Unitcreated, None, "")), Nil)
      .save_devgraph_til_ok()
    val d = Devinfo.current_project_devinfo.InstallSpecifications(List("dlist", "natlist2", "lem2").map(Specname(_)))
      .WorkOnUnit(Some(Specname("lem2"))).LoadNewTheorems.BeginProofExt("len1", false, false, true)
    val term = Parse.parse_expr("len(cons(n, nil))", Nil, d.get_unitinfo.unitinfocursig)
    val d1 = d.ApplyRuleArg(kiv.command.Applyrulecmdparam(true, "unfold", kiv.rule.Termarg(term), "interactive", kiv.rule.Oktestres))
    // the two definition axioms (closed) and a case for each of them
    assertEquals(List("nil = cons(n, nil) ⊦ zero = succ(zero)", "cons(n0, x) = cons(n, nil) ⊦ succ(len(x)) = succ(zero)"),
                 d1.devinfoctree.prems.map(xpp(_)).drop(2))
    // the instantiated list's theorems: distinctness closes the first case, injectivity takes the second to len(nil)
    assertEquals(List("n = n0, nil = x, not len(nil) = zero ⊦ "),
                 d1.ApplyRule("simplifier").ApplyRule("simplifier").devinfoctree.prems.map(xpp(_)).drop(2))
  }

  /** A renaming uses the specification it renames, so a unit over it has that one's theorems, renamed, for the simplifier. */
  @Test(timeout = 120000) def unitOverARenamingHasTheRenamedTheorems() : Unit = {
    write("natren", "rename nat by morphism\n  nat → num; zero → z; succ → s; pred → p;\nend rename\n")
    write("renlem", "enrich natren with\n  variables u, v : num;\nend enrich\n")
    Files.writeString(path("renlem").resolveSibling("sequents.utf8"), "lemmas\n  rn1 : s(u) = s(v) -> u = v;\n")
    Devgraph("p", dev.devinfodvg.devspeclist ::: List(Devspec("natren", Nil, Unitcreated, None, ""),
      Devspec("renlem", List("natren"), Unitcreated, None, "")), Nil).save_devgraph_til_ok()
    val d = Devinfo.current_project_devinfo.InstallSpecifications(List("natren", "renlem").map(Specname(_)))
    assertEquals(List("nat"), d.devinfodvg.devget_spec("natren").specusing)
    assertTrue(d.WorkOnUnit(Some(Specname("renlem"))).LoadNewTheorems.BeginProofExt("rn1", false, false, true)
                .ApplyRule("simplifier").devinfoctree.prems.isEmpty)
  }
}
