package p;

/** A test class in a package. */
public class Q {
}
