// Stand-in for the Facebook SDK's graph request method (g1.O_2).
package g1;

public enum O_2 {
    DELETE
}
