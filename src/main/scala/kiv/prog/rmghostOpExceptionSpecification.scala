package kiv.prog

/**
 * Mixed into OpExceptionSpecification; no file names a member of it yet.
 */
trait rmghostOpExceptionSpecification { self: kiv.expr.OpExceptionSpecification => }
