package COM.ibm.jempower.applet;

/**
 * The console window of this package, titled from its own message handler.
 */
class Console extends COM.ibm.JEmpower.applet.Console {

    Console(AppletMessageHandler amh) {
        super(amh.getMessage("console.title"));
    }
}
