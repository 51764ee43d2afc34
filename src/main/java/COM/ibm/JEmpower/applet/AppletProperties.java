package COM.ibm.JEmpower.applet;

import java.util.Properties;

/**
 * The system properties as they were, plus the runtime's own: the package of its URL protocol
 * handlers and the applets setting.
 */
class AppletProperties extends Properties {

    AppletProperties() {
        putAll(System.getProperties());
        String pkgs = getProperty("java.protocol.handler.pkgs");
        put("java.protocol.handler.pkgs",
                pkgs == null ? "COM.ibm.JEmpower.applet" : pkgs + "|COM.ibm.JEmpower.applet");
        if (getProperty(AppletSecurity.ENABLED) == null) {
            put(AppletSecurity.ENABLED, "true");
        }
    }
}
