/*
 * A directed graph edge from a source node id to a target id, both plain strings.
 */
package kiv.communication

case class AxiomGraphEdge(source : String, target : String) extends Edge[String]
