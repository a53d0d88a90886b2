/*
 * Builds a devgraph of four installed specifications: a plain base, a data ASM using it, a data
 * ASM reduction of that ASM, and a renaming of the ASM. It then checks the node type that
 * DevgraphListenable gives each of them.
 */
package kiv.gui

import java.io.File

import kiv.communication.{DataASMNode, DataASMReductionNode, DevGraphNode}
import kiv.parser.Parse
import kiv.project.{Devgraph, Devspec, Unitinstalled}
import org.junit.Assert._
import org.junit.Test

class DevgraphListenableTest {
  /** Each node has the type of its unit's specification: a data ASM (also a renamed one), a reduction of it, or none. */
  @Test def nodesHaveTheTypesOfTheirUnits(): Unit = {
    val base = Parse.parse_spec("specification\n  sorts elem;\n  constants e0 : elem;\n  variables X, T : elem;\nend specification", "base", Nil)
    // Each spec is parsed with the earlier specs it uses, given by name.
    val asm = Parse.parse_spec("data asm specification Counter using base\n  procedures init#();\n  state variables X;\n" +
      "  thread id T;\n  concurrent\n  declarations\n    initialization true init#() { X := e0 };\nend data asm specification",
      "counter", List("base" -> base))
    val red = Parse.parse_spec("data asm reduction using counter\nend data asm reduction", "red", List("base" -> base, "counter" -> asm))
    val other = Parse.parse_spec("rename counter by\n  Counter \u2192 Other;\nend rename", "other", List("base" -> base, "counter" -> asm))
    val specs = List("base" -> base, "counter" -> asm, "red" -> red, "other" -> other)
    // Every unit is marked installed and carries its parsed specification.
    val dvg = Devgraph("p", specs.map { case (n, s) => Devspec(n, Nil, Unitinstalled, Some(s), "") }, Nil)
    val nodes = new DevgraphListenable(dvg, new File("devgraph.hidden")).nodes
    // The types follow the order of specs: none for the plain base, and a data ASM node for the
    // renamed ASM as well.
    assertEquals(List(None, Some(DataASMNode), Some(DataASMReductionNode), Some(DataASMNode)), nodes.map(_.asInstanceOf[DevGraphNode].typ))
  }
}
