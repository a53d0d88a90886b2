package kiv.rule

import kiv.util.KivType

/**
 * The kind of induction an induction hypothesis argument (Indhyparg) was made for.
 */
abstract class Inductiontype extends KivType
