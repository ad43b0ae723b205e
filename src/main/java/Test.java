/*
 * Creates a RalroLix_2 instance, keeps it in a static field, and calls its onTest method.
 */
import RalroLix.RalroLix_2;

public class Test {

    public static RalroLix_2 ralroLix;
    
    public static void main(String[] args) {
        ralroLix = new RalroLix_2();
        ralroLix.onTest();
    }

}
