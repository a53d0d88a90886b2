package kiv.parser

/**
 * The renamings of a renamed or actualized spec, before they are checked against the signature.
 */
case class PreMorphism(presymrenlist: List[PreSymren])
