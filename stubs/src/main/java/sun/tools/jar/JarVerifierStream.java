/*
 * Stand-in for sun.tools.jar.JarVerifierStream, a JDK class that no JDK has any more: a zip
 * stream over a jar that hands reading and signature checking on to java.util.jar.JarInputStream.
 */
package sun.tools.jar;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.Identity;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarVerifierStream extends ZipInputStream {

    private JarInputStream jar;
    private JarEntry current;
    private Vector blocks = new Vector();
    private Hashtable signatures = new Hashtable();
    private Hashtable signers = new Hashtable();

    public JarVerifierStream(InputStream in) throws IOException {
        super(in);
        jar = new JarInputStream(in, true);
    }

    public ZipEntry getNextEntry() throws IOException {
        if (current != null) {
            addSigners(current);
        }
        current = jar.getNextJarEntry();
        if (current != null && current.getName().toUpperCase().matches("META-INF/[^/]*\\.(DSA|RSA|EC)")) {
            blocks.addElement(current);
        }
        return current;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return jar.read(b, off, len);
    }

    public void close() throws IOException {
        jar.close();
    }

    /**
     * The signers of an entry are known once it has been read to its end.
     */
    private void addSigners(JarEntry entry) {
        CodeSigner[] cs = entry.getCodeSigners();
        if (cs == null) {
            return;
        }
        Vector ids = new Vector();
        for (int i = 0; i < cs.length; i++) {
            X509Certificate cert = (X509Certificate) cs[i].getSignerCertPath().getCertificates().get(0);
            String name = cert.getSubjectX500Principal().getName();
            Identity id = (Identity) signers.get(name);
            if (id == null) {
                id = new Identity(name) {
                };
                try {
                    id.setPublicKey(cert.getPublicKey());
                } catch (java.security.KeyManagementException e) {
                }
                signers.put(name, id);
            }
            ids.addElement(id);
        }
        signatures.put(entry.getName(), ids);
    }

    /**
     * The signature block entries met, or null for an unsigned jar.
     */
    public Enumeration getBlocks() {
        return blocks.isEmpty() ? null : blocks.elements();
    }

    /**
     * Entry name to a Vector of Identity, one per verified signer of that entry.
     */
    public Hashtable getVerifiedSignatures() {
        if (current != null) {
            addSigners(current);
            current = null;
        }
        return signatures;
    }
}
