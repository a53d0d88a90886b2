package kiv.communication

/** What the system is doing, as the windows show it: Busy, Idle or waiting for Input. */
trait SystemState
