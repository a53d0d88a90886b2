/*
 * A graph node identified by a String id, holding its unit file and optional Lemmainfo0.
 */
package kiv.communication

import kiv.lemmabase.Lemmainfo0

case class AxiomGraphNode(id: String, unitFile: String, lemma: Option[Lemmainfo0]) extends Node[String]
