package kiv.dataasm.assertions

//Used to insert calls to wrapped Operations replacing variables
class VariableMapping(var lockParameterType: Int, var lockIndex: Int, var keyParameterType: Int, var keyIndex: Int) {

}
