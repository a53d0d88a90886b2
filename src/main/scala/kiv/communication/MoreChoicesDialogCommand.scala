package kiv.communication

/**
  * Used to request a dialog from GUI.
  */
case class MoreChoicesDialogCommand(items: Option[(List[(String,Int)], String)]) extends Command with WaitableCommand
