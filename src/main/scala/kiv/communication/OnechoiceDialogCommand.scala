package kiv.communication

/**
  * Used to request a dialog from GUI.
  */
case class OnechoiceDialogCommand(itemPosition: Option[((String,Int), String)]) extends Command with WaitableCommand
