/*
 * Holds raw class bytes, the slice from start of length len to define, the class name and optional
 * signers until AppletClassLoader defines the class; its hash follows the name.
 */
package COM.ibm.JEmpower.applet;

import java.security.Identity;

class AppletClassEntry {

  byte classBuf[];
  int start;
  int len;
  String name;
  Identity ids[];

  AppletClassEntry(byte classBuf[], int start, int len, String name, Identity ids[]) {
    this.classBuf = classBuf;
    this.start = start;
    this.len = len;
    this.name = name;
    this.ids = ids;
  }

  public int hashCode() {
    return name.hashCode();
  }

  public String toString() {
    return new StringBuffer("className=").append(name).toString();
  }
}
