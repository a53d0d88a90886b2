/*
 * Immutable, serializable record of a project's name, path and category.
 */
package kiv.fileio

case class Project(name: String, path: String, category : String) extends java.io.Serializable {}
