package kiv.communication

/** What a TreeData carries beside its nodes: a new tree (TreeDataBegin) or an update. */
trait TreeDataData
