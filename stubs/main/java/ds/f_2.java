/* Stand-in for the analytics SDK (obfuscated name kept): the SDK's shared state object. */
package ds;

public class f_2 {
}
