/*
 * Non-empty node behaviour: emptiness is fixed to false, and last walks the next links
 * recursively, taking linear time.
 */
package kiv.util

trait NERawListWrapperLike[T, This <: RawListWrapperLike[T, This]] {
  this: This =>

  def isEmpty : Boolean = false

  def nonEmpty : Boolean = true

  var prev : This

  var elem : T

  var next : This

  def last: T = if(next.isEmpty) elem else next.last

}
