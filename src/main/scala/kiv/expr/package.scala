package kiv

package object expr {
  /** a list of types, such as the argument types of a function type */
  type Types = List[Type]

  /** the matches of a pattern, computed as far as they are asked for (see Acmatch) */
  type ACIStream = LazyList[ACImatch]
}
