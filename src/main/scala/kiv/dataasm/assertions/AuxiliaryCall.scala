package kiv.dataasm.assertions

//A call to an auxiliary operation.
class AuxiliaryCall(val name: String, val lockCall: Boolean, val openrange: Openrange, val variables: Option[VariableMapping])
