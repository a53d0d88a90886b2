/*
 * Marks a type whose values can produce an independent copy of themselves through deepCopy.
 */
package kiv.util

trait DeepCopyable[T] {
  def deepCopy : T
}
