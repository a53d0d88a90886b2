package kiv.dataasm

import kiv.prog.Assign

/* The mixin of the ghost-code checks of data ASMs on assignments. Nothing outside reads a member
   of it yet: it names the class it is mixed into. */
trait checkGhostcodeAssign { self: Assign => }
