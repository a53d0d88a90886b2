/*
 * Sets up the main thread and expert mode, starts KIVSystem on its own thread, calls file.cd on a
 * series of project paths in the listed order, then runs StartKIV.startdcosi.
 */
import jkiv.{GlobalProperties, KIVSystem}
import kiv.fileio.file
import kiv.kivstate.StartKIV
import kiv.util.{GlobalOptions, KIVDynamicVariable}

object MyMain {
  def main(args : Array[String]) : Unit = {
    KIVDynamicVariable.setMainThread()
    GlobalOptions.expert = true

    // initStatic receives the expert flag, so the assignment above must come first or it would see
    // the old value.
    GlobalProperties.initStatic(GlobalOptions.expert)

    new Thread(new KIVSystem(Thread.currentThread())).start() // starten


    file.cd("?/Example-Sequential")
    file.cd("?/btree/btree")
    file.cd("?/verifythis2022/Challenge3")
    file.cd("?/test/leadingstm-test")
    file.cd("?/codegen-examples/operatorstest")
    file.cd("?/lib/polybasic")
    file.cd("?/codegen-examples/monokmaptest")
    file.cd("?/verifythis2021/Challenge1")
    file.cd("?/lib/polybasic")
    file.cd("?/codegen-examples/choosetest")
    file.cd("?/flashix-new/afs")
    file.cd("?/codegen-examples/choosetest")
    file.cd("?/codegen-examples/monokmaptest")
    file.cd("?/codegen-examples/choosetest")
    file.cd("?/btree/btree")
    file.cd("?/verifythis2022/Challenge3")
    file.cd("?/test/leadingstm-test")
    file.cd("?/codegen-examples/operatorstest")
    file.cd("?/tl/STARVATIONFREEDOM-THEORY/Starvation-Free")
    file.cd("?/tl/CASE-STUDIES/MIRROR")
    file.cd("?/flashix-simple/ConcurrentPOSIX")
    file.cd("?/VeriCode/VeriCodeLive")
    file.cd("/home/someuser/ws2425/elite-abgaben/blatt08/Exercise8")
    StartKIV.startdcosi()
    // System.exit ends the whole JVM, including the KIVSystem thread, once startdcosi returns.
    System.exit(0)
  }
}
