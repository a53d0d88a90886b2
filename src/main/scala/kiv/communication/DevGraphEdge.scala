/*
 * A directed edge between two units, flagged when it is a parameter edge.
 */
package kiv.communication

import kiv.project.Unitname

case class DevGraphEdge(source : Unitname, target : Unitname, isParameter : Boolean) extends Edge[Unitname]
