package kiv.communication

//#{ Command
case class CntexContinueInfoCommand() extends Command with CosiCommand with SubproofCommand
{def apply(kiv: KIVInterface) = kiv.CntexContinueInfo}
//#} Command
