package kiv.smt

import kiv.util._

// A node stands for a specification, given by its name.
case class SpecNode(spec: String)

// A directed edge between two specification nodes.
case class SpecEdge(override val source: SpecNode, override val target: SpecNode) extends GenericEdge[SpecNode]
