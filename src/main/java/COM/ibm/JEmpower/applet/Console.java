package COM.ibm.JEmpower.applet;

import java.awt.Frame;
import java.awt.TextArea;

/**
 * The console window: status lines that the host does not show.
 */
public class Console extends Frame {

    private TextArea text = new TextArea();

    Console(AppletMessageHandler amh) {
        this(amh.getMessage("console.title"));
    }

    protected Console(String title) {
        super(title);
        text.setEditable(false);
        add("Center", text);
        setSize(480, 320);
    }

    public void showStatus(String status) {
        text.append(status + "\n");
    }
}
