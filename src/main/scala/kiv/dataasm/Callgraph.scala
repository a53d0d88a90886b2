package kiv.dataasm

import kiv.expr.PExpr
import kiv.prog.{Anydeclaration, Call, Prog, Proc}
import kiv.util.{DefaultEdge, MultiGraph}

/** A call that occurs in a program. */
case class CallOccurrence(call: Call)

/** The call graph of declarations: a node for each declared procedure, an edge from a procedure
 *  to each declared procedure that its body calls. */
object Callgraph {

  def apply(decls: List[Anydeclaration]): MultiGraph[Proc, DefaultEdge[Proc]] = {
    val graph = new MultiGraph[Proc, DefaultEdge[Proc]]()
    decls.foreach(decl => graph.add(decl.declprocdecl.proc))
    decls.foreach(decl =>
      getCalls(decl.declprocdecl.prog).map(_.call.proc).distinct.foreach(callee =>
        if (graph.contains(callee)) graph.add(DefaultEdge(decl.declprocdecl.proc, callee))))
    graph
  }

  /** The calls in prog, each once. */
  def getCalls(prog: PExpr): List[CallOccurrence] = prog match {
    case p: Prog => p.calls.map(CallOccurrence)
    case _ => Nil
  }
}
