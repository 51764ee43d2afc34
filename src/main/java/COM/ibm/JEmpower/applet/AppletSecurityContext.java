package COM.ibm.JEmpower.applet;

/**
 * The security context of one applet: its group, its host window and the last response the host
 * gave to a security question about it. AppletGroup.setSecurityResponse notifies waiters on it.
 */
class AppletSecurityContext {

    int groupId;
    int embeddingHwnd;
    int response;

    AppletSecurityContext(int groupId, int embeddingHwnd) {
        this.groupId = groupId;
        this.embeddingHwnd = embeddingHwnd;
    }

    void setResponse(int response) {
        this.response = response;
    }
}
