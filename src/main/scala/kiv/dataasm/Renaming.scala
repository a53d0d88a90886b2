package kiv.dataasm

import kiv.spec.{DataASMSpec7, DataASMType, ReducedDataASMSpec}

/* The renaming mixins of data ASMs (a machine and its state renamed, as a data ASM renaming
   specification says). Nothing outside reads a member of them yet: each names the class it is
   mixed into. */
object Renaming {
  trait RenamingDataASMType { self: DataASMType => }
  trait RenamingReducedASM { self: ReducedDataASMSpec => }
  trait RenamingASM { self: DataASMSpec7 => }
}
