package kiv

package object expr {
  /** a list of types, such as the argument types of a function type */
  type Types = List[Type]
}
