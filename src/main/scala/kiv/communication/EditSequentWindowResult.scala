/*
 * Waitable result holding an optional sequent; constructing it requires an implicit ClassTag for
 * T.
 */
package kiv.communication
import scala.reflect.ClassTag

case class EditSequentWindowResult[T: ClassTag](val sequent: Option[T]) extends Command with WaitableCommand
