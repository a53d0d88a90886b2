package kiv.communication

import scala.reflect.ClassTag

/**
  * Used to request a dialog from GUI.
  */
case class OwnchoiceDialogCommand[T: ClassTag](item: Option[(T, String)]) extends Command with WaitableCommand
