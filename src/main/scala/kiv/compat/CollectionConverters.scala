package kiv.compat

import scala.collection.mutable.ListBuffer

/**
 * The conversions between Java and Scala collections (asScala, asJava ...), plus the two helpers
 * that the callers use in their place.
 */
object CollectionConverters extends scala.collection.convert.AsJavaExtensions with scala.collection.convert.AsScalaExtensions {

  /** A new ListBuffer holding the elements of it, in order. */
  def ListBufferFrom[A](it: IterableOnce[A]): ListBuffer[A] = ListBuffer.from(it)

  /** An immutable Scala list with the elements of the Java list, in order. */
  def javaListToScalaList[A](li: java.util.List[A]): List[A] = li.asScala.toList
}
