package kiv.communication

//view commands for proofs
case class viewLocalCutRulesCommand() extends Command with CosiCommand with SubproofCommand       {def apply(kiv : KIVInterface) = kiv.viewLocalCutRules}
